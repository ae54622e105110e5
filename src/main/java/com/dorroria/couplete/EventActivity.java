/*
 * Shows a web page whose address comes from the "url" extra of the launching intent, in a WebView
 * kept hidden behind a progress bar until a page finishes loading. Links to the Play store, the
 * market: scheme, install hosts or pages ending in outbound.html are handed to another app through
 * ACTION_VIEW, and every other link loads in the same view. Back steps through the WebView history
 * before leaving. Leaving by back, or destroying the activity, records the current time as the
 * last unlock time in AppCache.
 */
package com.dorroria.couplete;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.dorroria.couplete.util.AppCache;

import org.joda.time.DateTime;

public class EventActivity extends AppCompatActivity {

    private String homeUrl;
    private WebView wb;
    private ProgressBar mProgress;

    /**
     * Inner client that reads the outer fields wb and mProgress, so it works only once onCreate
     * has assigned them; it is attached after those assignments.
     */
    private class EventWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Store and install links are handed to an external app
            if(url.startsWith("https://play.google.com") ||
                    url.startsWith("http://play.google.com") ||
                    url.startsWith("market:") ||
                    url.startsWith("http://install") ||
                    url.startsWith("https://install") ||
                    url.endsWith("outbound.html")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else {
                view.loadUrl(url);
            }
            // Returning true tells the WebView the client took the URL; either another activity
            // was started or the else branch called loadUrl itself.
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page load, not only the first; later calls just keep the same
            // visible state.
            mProgress.setVisibility(View.GONE);
            wb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice);
        initActionBar(getString(R.string.eventbox));

        Intent it = getIntent();
        // All view setup, including finding wb and mProgress, happens only when a launching intent
        // exists.
        if(it != null) {
            homeUrl = it.getStringExtra("url");
            wb = (WebView) findViewById(R.id.notice_webview);
            mProgress = (ProgressBar) findViewById(R.id.notice_progress);
            // Kept invisible until onPageFinished, so the user sees the spinner instead of a
            // half-drawn page.
            wb.setVisibility(View.INVISIBLE);
            wb.getSettings().setJavaScriptEnabled(true);
            wb.getSettings().setDomStorageEnabled(true);
            // LOAD_NO_CACHE sends each load to the network, so the event page always reflects the
            // server's current copy.
            wb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            wb.loadUrl(homeUrl);
            wb.setWebViewClient(new EventWebViewClient());
        }
    }

    @Override
    protected void onDestroy() {
        // Backing out stamps the unlock time once in onBackPressed and again here when the
        // activity is destroyed.
        AppCache.getInstance().setLastUnlockTime(DateTime.now());
        super.onDestroy();
    }

    /**
     * Sets the toolbar title, installs it as the support action bar with an up arrow, and logs any
     * exception from that setup to Crashlytics instead of failing creation.
     */
    private void initActionBar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch(Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees when this screen starts and
        // stops.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onBackPressed() {
        // Only when the WebView has no earlier page does back stamp the unlock time and close the
        // activity.
        if(wb.canGoBack())
            wb.goBack();
        else {
            AppCache.getInstance().setLastUnlockTime(DateTime.now());
            super.onBackPressed();
        }
    }
}
