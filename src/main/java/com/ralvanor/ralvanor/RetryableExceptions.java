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
        Object[] types = exceptionTypes;
        if (types != null) {
            return types;
        }
        Object[] created = new Object[3];
        created[0] = UnknownHostException.class;
        created[1] = SocketTimeoutException.class;
        created[2] = SSLException.class;
        exceptionTypes = created;
        return created;
    }
}
