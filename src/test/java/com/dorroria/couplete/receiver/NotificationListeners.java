package com.dorroria.couplete.receiver;

import java.util.Collections;

/**
 * Test-only: the listener list is a static of the app, so screens of earlier tests stay registered
 * within one JVM. This leaves only the default listener, as in a new process.
 */
public class NotificationListeners {

    public static void reset() {
        synchronized (NotificationHandler.class) {
            NotificationHandler.sNotificationListeners.retainAll(
                    Collections.singleton(NotificationHandler.sDefaultNotificationListener));
        }
    }
}
