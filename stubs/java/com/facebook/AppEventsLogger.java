// Stand-in for the Facebook SDK 3.x, whose sign-in servers cannot be reached here: only the members
// this app calls. It signs in one local account, set by the system properties
// couplete.facebook.id and couplete.facebook.email (and couplete.facebook.gender).
package com.facebook;

import android.content.Context;

/**
 * App-event logging; nothing is sent.
 */
public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }
}
