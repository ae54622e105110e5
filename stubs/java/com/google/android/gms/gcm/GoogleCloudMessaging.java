// Stand-in for Google Cloud Messaging (push), which no registry serves: only the members this app
// calls. No push service is reached; registration answers an id made locally.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Registration gives one id per process, made locally, so nothing will be pushed to it by a push
 * service. getMessageType reads the type an incoming intent carries.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static GoogleCloudMessaging instance;
    private static String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            if (registrationId == null) {
                registrationId = UUID.randomUUID().toString();
            }
            return registrationId;
        }
    }

    /**
     * The intent's "message_type" extra; a message when there is none.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
