/*
 * Shows the FAQ page in a WebView, loading the Korean page when the default locale's language is
 * "ko" and the English page otherwise. The view stays hidden behind a progress bar until a page
 * finishes loading, and every link opens inside the same view. Back closes the screen, stamps the
 * last unlock time and returns to BaseActivity.
 */
package com.dorroria.couplete;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.dorroria.couplete.util.AppCache;

import java.util.Locale;

import org.joda.time.DateTime;

public class FAQActivity extends AppCompatActivity {

    private WebView wb;
    private ProgressBar mProgress;

    /**
     * Keeps all navigation in the WebView by loading each URL itself and returning true;
     * onPageFinished swaps the progress bar for the page.
     */
    private class NoticeWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            mProgress.setVisibility(View.GONE);
            wb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice);
        initActionBar();

        getSharedPreferences("SOGMAUM", 0).getString("gender", "unknown");

        wb = (WebView) findViewById(R.id.notice_webview);
        mProgress = (ProgressBar) findViewById(R.id.notice_progress);
        wb.setVisibility(View.INVISIBLE);
        wb.getSettings().setJavaScriptEnabled(true);
        // LOAD_DEFAULT lets the WebView serve cached copies when they are valid, unlike the event
        // page's no-cache mode.
        wb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        if(Locale.getDefault().getLanguage().equals("ko"))
            wb.loadUrl("http://feedback.app.example/faq.html");
        else
            wb.loadUrl("https://s3-ap-northeast-1.amazonaws.com/feedback.app.example/faq_en.html");
        wb.setWebViewClient(new NoticeWebViewClient());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity; unlike the event page, back here does not
        // walk the WebView history.
        super.onBackPressed();
        AppCache.getInstance().setLastUnlockTime(DateTime.now());
        Intent it = new Intent(this, BaseActivity.class);
        // CLEAR_TOP removes any activities above an existing BaseActivity in the task and brings
        // it to the front.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        finish();
    }

    /**
     * Titles the toolbar with settings_cs_faq and logs any support action bar setup exception to
     * Crashlytics.
     */
    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getText(R.string.settings_cs_faq));
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch(Exception e) {
            Crashlytics.logException(e);
        }
    }
}
