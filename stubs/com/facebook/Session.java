// Stand-in for the Facebook SDK Session: only the status callback type is kept.
package com.facebook;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }
}
