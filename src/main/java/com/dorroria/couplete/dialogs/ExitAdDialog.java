/*
 * Asks the user to confirm leaving while showing a banner ad view inside the dialog. Confirming
 * dismisses the dialog and sends an empty message with what 0 to the caller's handler; cancelling
 * only dismisses. When the ad view cannot be added, the error is logged to Crashlytics, and the
 * dialog dismisses and sends the same message at once.
 */
package com.dorroria.couplete.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdView;
import com.dorroria.couplete.R;

import java.util.Locale;

public class ExitAdDialog extends Dialog {

    private Button cancel;
    private Button confirm;
    /**
     * Public so the caller can reach the ad container and title after construction.
     */
    public FrameLayout container;
    public TextView title;

    public ExitAdDialog(final Context context, AdView adview, final Handler handler) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_ad);
        cancel = (Button) findViewById(R.id.cancel);
        confirm = (Button) findViewById(R.id.confirm);
        container = (FrameLayout) findViewById(R.id.ad_container);
        title = (TextView) findViewById(R.id.title);
        // addView throws when the ad view already has a parent, for example if it is still
        // attached elsewhere. The dialog then goes straight to the confirm message instead of
        // crashing.
        try {
            container.addView(adview);
        }catch (Exception e){
            Crashlytics.logException(e);
            dismiss();
            handler.sendEmptyMessage(0);
        }
        // Math.random is below 1, so rand is 0 to 9 and picks one of ten captions. Only Korean
        // gets a random caption; other languages always get the exit title.
        int rand = (int)(Math.random()*10);
        if(Locale.getDefault().getLanguage().equals("ko")) {
            switch (rand) {
                case 0:
                    title.setText(context.getString(R.string.ad_dialog_loading0));
                    break;
                case 1:
                    title.setText(context.getString(R.string.ad_dialog_loading1));
                    break;
                case 2:
                    title.setText(context.getString(R.string.ad_dialog_loading2));
                    break;
                case 3:
                    title.setText(context.getString(R.string.ad_dialog_loading3));
                    break;
                case 4:
                    title.setText(context.getString(R.string.ad_dialog_loading4));
                    break;
                case 5:
                    title.setText(context.getString(R.string.ad_dialog_loading5));
                    break;
                case 6:
                    title.setText(context.getString(R.string.ad_dialog_loading6));
                    break;
                case 7:
                    title.setText(context.getString(R.string.ad_dialog_loading7));
                    break;
                case 8:
                    title.setText(context.getString(R.string.ad_dialog_loading8));
                    break;
                case 9:
                    title.setText(context.getString(R.string.ad_dialog_loading9));
                    break;
            }
        }else{
            title.setText(context.getString(R.string.action_exit));
        }

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();

                handler.sendEmptyMessage(0);
            }
        });
    }

}
