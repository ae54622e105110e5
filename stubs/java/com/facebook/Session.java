// Stand-in for the Facebook SDK 3.x, whose sign-in servers cannot be reached here: only the members
// this app calls. It signs in one local account, set by the system properties
// couplete.facebook.id and couplete.facebook.email (and couplete.facebook.gender).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A Facebook session. There is one active session per process. Opening it signs in the local
 * account when couplete.facebook.id is set, with an access token made locally; otherwise sign-in
 * fails and the session is closed. Callbacks hear of every state change on the main thread.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    static final String PROPERTY_ID = "couplete.facebook.id";
    static final String PROPERTY_EMAIL = "couplete.facebook.email";
    static final String PROPERTY_GENDER = "couplete.facebook.gender";

    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    /**
     * The process's session, created on first use.
     */
    public static synchronized Session getActiveSession() {
        if (activeSession == null) {
            activeSession = new Session();
        }
        return activeSession;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Signs in the local account, or fails when none is set. A closed session may be opened again.
     */
    public void openForRead(List<String> permissions) {
        String id = System.getProperty(PROPERTY_ID);
        if (id == null || id.isEmpty()) {
            accessToken = null;
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook sign-in is not available"));
        } else {
            accessToken = UUID.randomUUID().toString();
            setState(SessionState.OPENED, null);
        }
    }

    public void close() {
        if (!state.isClosed()) {
            setState(SessionState.CLOSED, null);
        }
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        close();
    }

    /**
     * Sign-in opens no activity, so there is never a result of this session's to take.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    void removeCallback(StatusCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        final List<StatusCallback> current;
        synchronized (callbacks) {
            current = new ArrayList<>(callbacks);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : current) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }
}
