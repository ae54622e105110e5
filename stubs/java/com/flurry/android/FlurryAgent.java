// Stand-in for the Flurry analytics SDK (the served one lacks onStartSession(Context, String)):
// only the members this app calls. They do nothing; no analytics are sent.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, boolean timed) {
    }

    public static void endTimedEvent(String eventId) {
    }
}
