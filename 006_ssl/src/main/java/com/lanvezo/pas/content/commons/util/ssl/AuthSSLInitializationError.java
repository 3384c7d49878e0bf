package com.lanvezo.pas.content.commons.util.ssl;

public class AuthSSLInitializationError extends Error {

    /**
     * Creates a new AuthSSLInitializationError.
     *
     */
    public AuthSSLInitializationError() {
        super();
    }

    /**
     * Creates a new AuthSSLInitializationError.
     *
     * @param message error message
     */
    public AuthSSLInitializationError(String message) {
        super(message);
    }

}
