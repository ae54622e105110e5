package com.dorroria.couplete.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorroria.couplete.secret.SecretRestClient;
import com.dorroria.couplete.secret.SecretUser;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Keeps the device's push registration id known to the servers. The id the app server holds is
 * kept under "registration_id" and the one the secret board's server holds under
 * "registration_id_secret", both in the preferences given (the "SOGMAUM" file). Each is stored
 * only once its server has accepted it, so a failed post is retried on the next sync.
 */
public class GcmManager {
    private static final String TAG = "GcmManager";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_REG_ID_SECRET = "registration_id_secret";

    private Context context;
    private SharedPreferences pref;

    public GcmManager(Context context, SharedPreferences pref) {
        this.context = context;
        this.pref = pref;
    }

    /**
     * Registers with the push service off the main thread and posts the id to the app server when
     * it is new or has changed.
     */
    public void ensureRegistrationIdSync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String regId = register();
                if (regId != null && !regId.equals(pref.getString(PROPERTY_REG_ID, null))) {
                    postRegistrationId(regId);
                }
                return null;
            }
        }.execute();
    }

    /**
     * The same for the secret board: the id goes to its server as the push id of the board's
     * user. Nothing is sent before the board's profile exists (ProfileActivity stores its token).
     */
    public void ensureRegistrationIdSyncForSecret() {
        if (PreferenceManager.getDefaultSharedPreferences(context).getString("secret_token", null) == null) {
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return register();
            }

            // The board's client answers on the thread that sends, which must have a looper.
            @Override
            protected void onPostExecute(final String regId) {
                if (regId != null && !regId.equals(pref.getString(PROPERTY_REG_ID_SECRET, null))) {
                    SecretUser user = new SecretUser();
                    user.pushId = regId;
                    // The board's server knows its user by "couplete_" plus the app user id, the
                    // key ProfileActivity puts the profile with.
                    SecretRestClient.putUser("couplete_" + pref.getString("user_id", null), user, new ServerResponseHandler() {
                        @Override
                        public void handleResponse(Object response) {
                            JSONObject res = (JSONObject) response;
                            if (res != null && !res.has("error")) {
                                pref.edit().putString(PROPERTY_REG_ID_SECRET, regId).apply();
                            }
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * Posts the id to the app server and keeps it once the server has accepted it. It may be
     * called from a background thread.
     */
    public void postRegistrationId(final String regId) {
        ServerRequestHelper.setPushRegistrationId(regId, new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject) response;
                if (res != null && !res.has("error")) {
                    pref.edit().putString(PROPERTY_REG_ID, regId).apply();
                } else {
                    Utils.LOG(TAG, "push registration id not accepted: " + res);
                }
            }
        });
    }

    /**
     * Blocks; returns null when the push service cannot be reached.
     */
    private String register() {
        try {
            return GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
        } catch (IOException e) {
            Utils.LOG(TAG, "push registration failed: " + e.getMessage());
            return null;
        }
    }
}
