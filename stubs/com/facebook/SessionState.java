// Stand-in for the Facebook SDK SessionState.
package com.facebook;

public enum SessionState {
    OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
