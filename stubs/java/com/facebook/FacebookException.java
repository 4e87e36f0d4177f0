// Stand-in for Facebook sign-in's error (Facebook's sign-in service can't be had here).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
