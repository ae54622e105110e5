/*
 * Shows a remote notice page in a WebView under a toolbar with an up button. The WebView stays
 * invisible, with a progress bar in its place, until NoticeWebViewClient reports that the page has
 * finished loading. Any link the page tries to follow is handed to another app instead of loading
 * in place. Leaving with the back key stamps the last unlock time in AppCache, as
 * PasswordLockActivity does after a successful unlock.
 */
package com.dorroria.couplete;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.dorroria.couplete.util.AppCache;

import org.joda.time.DateTime;

public class NoticeActivity extends AppCompatActivity {


  private WebView wb;
  private ProgressBar mProgress;

  private ActionBar mActionBar;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    this.setContentView(R.layout.notice);
    
    initActionBar(getString(R.string.settings_cs_notice));
    
    getSharedPreferences("SOGMAUM", MODE_PRIVATE).getString("gender", "unknown");
    
    wb = (WebView)findViewById(R.id.notice_webview);
    mProgress = (ProgressBar) findViewById(R.id.notice_progress);
    // Kept hidden until onPageFinished swaps it with the progress bar, so a half-drawn page is
    // never shown.
    wb.setVisibility(View.INVISIBLE);
    wb.getSettings().setJavaScriptEnabled(true);
    wb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wb.loadUrl("https://notice.app-vendor.example/notice.html");
		wb.setWebViewClient(new NoticeWebViewClient());
  }


  private class NoticeWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	startActivity(i);
    	return true;
    }
  	@Override
  	public void onPageFinished(WebView view, String url) {
  		 mProgress.setVisibility(View.GONE);
  		 wb.setVisibility(View.VISIBLE);
  	}
  }
  	
  @Override
  protected void onDestroy() {

    super.onDestroy();
  }
  
  private void initActionBar(String title) {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(title);
    // A failure to install the toolbar as the action bar is logged to Crashlytics rather than
    // crashing the screen; the title set above stays.
    try {
      this.setSupportActionBar(toolbar);
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }
  
  @Override
  public void onBackPressed() {
    AppCache.getInstance().setLastUnlockTime(DateTime.now());

    super.onBackPressed();
  }

}
