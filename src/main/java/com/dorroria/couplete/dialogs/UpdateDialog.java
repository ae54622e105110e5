/*
 * Shows the installed app version beside the newest known version, and the button sends the user
 * to the app's store listing.
 */
package com.dorroria.couplete.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dorroria.couplete.R;
import com.dorroria.couplete.util.Utils;

public class UpdateDialog extends Dialog {

	Context ctx;
	SharedPreferences pref;
	
	TextView curVer;
	TextView newVer;
	Button   updateButton;
	
	public UpdateDialog(Context context) {
		super(context, R.style.SogmaumTheme_Dialog);
		ctx = context;
		pref = ctx.getSharedPreferences("SOGMAUM", 0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_version);
		curVer = (TextView) findViewById(R.id.popup_update_cur);
		newVer = (TextView) findViewById(R.id.popup_update_new);
		updateButton = (Button) findViewById(R.id.popup_update_button);
		
		try {
			PackageInfo i = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			// The newest version comes from the stored newest_version preference and falls back to
			// the no-data string.
			String newVerStr = pref.getString("newest_version", ctx.getText(R.string.no_data).toString());
			String curVerStr = i.versionName;
			// Versions are compared as floats: with 1.3 installed and 1.2 stored, both fields show
			// 1.3. If either string does not parse, such as the no-data fallback, the exception
			// skips both setText calls and the fields keep their layout text.
			if (Float.valueOf(curVerStr) > Float.valueOf(newVerStr)) {
				newVerStr = curVerStr;
			}
			curVer.setText(curVerStr);
			newVer.setText(newVerStr);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorroria.couplete"));
				// When no app handles the market scheme, the same listing is opened as a web page
				// instead.
				if (!Utils.isIntentAvailable(ctx, intent)) {
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dorroria.couplete"));
				}
				ctx.startActivity(intent);
			}
		});
	}
	
}
