package com.ralvanor.ralvanor;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public abstract class RetryableExceptions {
    public static Object[] exceptionTypes = null;

    /**
     * Built lazily on first use. The index order is what GraphqlCallback's switch relies on, so it
     * must not change.
     */
    public static Object[] getExceptionTypes() {
        if (exceptionTypes == null) {
            exceptionTypes = new Object[] {UnknownHostException.class, SocketTimeoutException.class, SSLException.class};
        }
        return exceptionTypes;
    }
}
