/*
 * Shows a team information popup whose contact text and two logos hand off to other apps.
 */
package com.dorroria.couplete.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorroria.couplete.R;

public class TeamDialog extends Dialog {

	Context ctx;
	SharedPreferences pref;
	
	TextView  email;
	ImageView wonderLogo;
	ImageView mashupLogo;
	
	public TeamDialog(Context context) {
		super(context, R.style.SogmaumTheme_Dialog);
		ctx = context;
		// Preferences are opened from the same SOGMAUM file that the other dialogs read.
		pref = ctx.getSharedPreferences("SOGMAUM", 0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_team);
		email = (TextView) findViewById(R.id.popup_team_email);
		
		email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_SEND with the message/rfc822 type offers the chooser apps that handle
				// mail, with the support address filled in as the recipient.
				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_EMAIL, new String[] {"helpdesk@company.example"});
				email.setType("message/rfc822");
				ctx.startActivity(Intent.createChooser(email, ctx.getText(R.string.settings_team_email)));
			}
		});
		
		wonderLogo = (ImageView)findViewById(R.id.wonder_logo);
		mashupLogo = (ImageView)findViewById(R.id.mashup_logo);
		
		// Each logo opens its own web page through ACTION_VIEW, so the system picks an app able to
		// show it.
		wonderLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it= new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example"));
				ctx.startActivity(it);
			}
		});
		mashupLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it= new Intent(Intent.ACTION_VIEW, Uri.parse("http://partner.example"));
				ctx.startActivity(it);				
			}
		});
	}
	
}
