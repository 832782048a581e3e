// Stand-in for the Facebook SDK's session states; OPENED_TOKEN_UPDATED follows a permission grant.
package com.facebook;

public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

    boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }
}
