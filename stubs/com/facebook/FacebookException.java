// Stand-in for the Facebook SDK's exception: the error a stand-in request or dialog answers with.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
