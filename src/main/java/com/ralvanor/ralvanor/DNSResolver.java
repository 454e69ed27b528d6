/*
 * Wraps one blocking InetAddress lookup in a Runnable, so it can run on its own thread while
 * another thread reads the stored result through get().
 */
package com.ralvanor.ralvanor;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves one host name on the thread that runs it. get() gives the address once the lookup has
 * succeeded, and null before that or when the name does not resolve.
 */
public class DNSResolver implements Runnable {
    private final String domain;
    private InetAddress inetAddr;

    public DNSResolver(String domain) {
        this.domain = domain;
    }

    @Override
    public void run() {
        try {
            set(InetAddress.getByName(domain));
        } catch (UnknownHostException e) {
        }
    }

    /**
     * Both accessors lock the instance, so an address written on the lookup thread is visible to
     * whichever thread later calls get().
     */
    private synchronized void set(InetAddress inetAddr) {
        this.inetAddr = inetAddr;
    }

    public synchronized InetAddress get() {
        return inetAddr;
    }
}
