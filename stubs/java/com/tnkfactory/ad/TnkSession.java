// Stand-in for the Tnk ad-offerwall SDK, which no registry serves: only the members this app
// calls. No offerwall is reached and no points are ever earned.
package com.tnkfactory.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The offerwall is not available: it shows no offers, the point balance is always 0, and spending
 * points fails, so purchaseItem never answers.
 */
public class TnkSession {

    private static final String TAG = "TnkSession";

    public static void setUserName(Context context, String userName) {
    }

    public static void showAdList(Context context, String title) {
        Log.i(TAG, "no offerwall: " + title);
    }

    /**
     * Answers 0 points on the main thread.
     */
    public static void queryPoint(final Context context, boolean showProgress, final ServiceCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onReturn(context, Integer.valueOf(0));
            }
        });
    }

    public static void purchaseItem(Context context, int point, String itemName, boolean showProgress, ServiceCallback callback) {
        Log.i(TAG, "no points to spend: " + point + " for " + itemName);
    }
}
