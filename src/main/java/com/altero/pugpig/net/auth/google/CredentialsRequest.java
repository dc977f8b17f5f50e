/*
 * Pairs a product identifier with the handler that waits for its credentials, and turns each
 * outcome into one handler call that carries that identifier. On success the handler gets the
 * username, password and headers; on failure it gets null credentials and an AuthError. A failure
 * is shown to the reader first, unless it goes through runFailureWithoutDisplay.
 */
package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.util.Dictionary;

/**
 * A request for one product's credentials, waiting for its answer.
 */
public class CredentialsRequest {
    final String identifier;
    private final AuthCompletionHandler handler;

    public CredentialsRequest(String identifier, AuthCompletionHandler handler) {
        this.identifier = identifier;
        this.handler = handler;
    }

    public void runSuccess(String username, String password, Dictionary headers) {
        handler.run(identifier, username, password, headers, null);
    }

    public void runFailure(int code) {
        runFailure(code, null);
    }

    /** Shows the error, then hands it to the handler. */
    public void runFailure(int code, String message) {
        AuthError error = new AuthError(code, message);
        AuthHelper.displayAuthError(error);
        handler.run(identifier, null, null, null, error);
    }

    /**
     * The handler sees the same kind of failure as from runFailure, but the error has no message
     * and AuthHelper.displayAuthError is skipped.
     */
    public void runFailureWithoutDisplay(int code) {
        handler.run(identifier, null, null, null, new AuthError(code));
    }
}
