// Stand-in for the Facebook SDK 3.x, whose sign-in servers cannot be reached here: only the members
// this app calls. It signs in one local account, set by the system properties
// couplete.facebook.id and couplete.facebook.email (and couplete.facebook.gender).
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
