package com.dorroria.couplete;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorroria.couplete.util.Utils;

/**
 * Opened from a push ad notification (GCMBroadcastReceiver.sendPushAd). It counts the click
 * under the push's "version" (the campaign key, as the impression events are), opens the push's
 * "uri" and finishes. It has no layout.
 */
public class PushClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String uri = getIntent().getStringExtra("uri");
        String version = getIntent().getStringExtra("version");

        Utils.logEventGA("PUSH_CLICK", "PUSH_CLICK_" + version, null);

        if (uri != null && !uri.isEmpty()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            } catch (ActivityNotFoundException e) {
                Utils.LOG("PushClickActivity", "no app for " + uri);
            }
        }
        finish();
    }
}
