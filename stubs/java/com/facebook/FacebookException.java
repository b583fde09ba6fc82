// Stand-in for the Facebook SDK class FacebookException: a plain unchecked exception.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
