/*
 * Shows a web notice page in a dialog, loading the page for the device's language, and sends an
 * empty message 0 to the caller's Handler once the page has finished loading. The later button
 * stays hidden until then. Pressing it stores the given version under newest_notice_version in the
 * "SOGMAUM" preferences and closes the dialog.
 */
package com.dorroria.couplete.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.dorroria.couplete.R;

import java.util.Locale;

public class NoticeDialog extends Dialog {
	
	public NoticeDialog(final Context context, final String versionCloud, final Handler handler) {
		
		super(context, R.style.SogmaumTheme_Dialog);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_notice_web);
        
        final Button later 	= (Button)findViewById(R.id.popup_notice_later);
        final WebView wv	= (WebView)findViewById(R.id.popup_notice_webview);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
        	
        	@Override
        	public void onPageFinished (WebView view, String url) {
        		
        		later.setVisibility(View.VISIBLE);
        		handler.sendEmptyMessage(0);
        		
        	}
        	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links tapped in the page open in an outside app through ACTION_VIEW; returning
                // true keeps the WebView on the notice.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(i);
                return true;
        	}
        	
        });
        // The page name ends with the language code, for example -en.html for English.
        wv.loadUrl("https://notice.example/notice_popup_android-" + Locale.getDefault().getLanguage() + ".html");
		
        // Loading runs asynchronously, so the button is hidden here before onPageFinished makes it
        // visible.
        later.setVisibility(View.GONE);
        later.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				context.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE).edit()
						.putString("newest_notice_version", versionCloud).commit();
				dismiss();
				
			}
		});
		
	};
	
}
