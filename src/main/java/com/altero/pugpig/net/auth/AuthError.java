package com.altero.pugpig.net.auth;

/**
 * An authorisation failure: a code (-1 general, -2 network, -3 cancelled, -4 expired, -5 invalid
 * product, -6 unknown product) and, when known, a message for the reader.
 */
public class AuthError extends Exception {
    private final int code;

    public AuthError(int code) {
        this(code, null);
    }

    public AuthError(int code, String message) {
        super(message != null ? message : String.format("The request could not be completed (error %d).", code));
        this.code = code;
    }

    public int code() {
        return code;
    }
}
