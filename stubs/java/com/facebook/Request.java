// Stand-in for the Facebook SDK 3.x, whose sign-in servers cannot be reached here: only the members
// this app calls. It signs in one local account, set by the system properties
// couplete.facebook.id and couplete.facebook.email (and couplete.facebook.gender).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

/**
 * A request about the signed-in user, answered from the local account.
 */
public class Request {

    public interface GraphUserCallback {
        /** user is null when the session is not open. */
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * Answers on the main thread: the account's id, and its e-mail and gender when they are set.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = null;
                if (session != null && session.isOpened()) {
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("id", System.getProperty(Session.PROPERTY_ID));
                    putIfSet(properties, "email", Session.PROPERTY_EMAIL);
                    putIfSet(properties, "gender", Session.PROPERTY_GENDER);
                    user = new LocalGraphUser(properties);
                }
                callback.onCompleted(user, new Response());
            }
        });
    }

    private static void putIfSet(Map<String, Object> properties, String name, String systemProperty) {
        String value = System.getProperty(systemProperty);
        if (value != null && !value.isEmpty()) {
            properties.put(name, value);
        }
    }

    private static class LocalGraphUser implements GraphUser {
        private final Map<String, Object> properties;

        LocalGraphUser(Map<String, Object> properties) {
            this.properties = properties;
        }

        @Override
        public String getId() {
            return (String) properties.get("id");
        }

        @Override
        public Object getProperty(String propertyName) {
            return properties.get(propertyName);
        }
    }
}
