// Stand-in for the Facebook SDK 3.x, whose sign-in servers cannot be reached here: only the members
// this app calls. It signs in one local account, set by the system properties
// couplete.facebook.id and couplete.facebook.email (and couplete.facebook.gender).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Ties an activity's callback to the active session for the activity's life.
 */
public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (callback != null) {
            Session.getActiveSession().addCallback(callback);
        }
    }

    public void onResume() {
        if (callback != null) {
            Session.getActiveSession().addCallback(callback);
        }
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onDestroy() {
        if (callback != null) {
            Session.getActiveSession().removeCallback(callback);
        }
    }
}
