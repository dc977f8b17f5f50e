/*
 * The callback that receives a product's credentials or an authorisation error.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

public interface AuthCompletionHandler {
    void run(String identifier, String username, String password, Dictionary headers, AuthError error);
}
