/*
 * Lets the user pick a gender with a radio group and forwards each choice to the caller's handler.
 */
package com.dorroria.couplete.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Window;
import android.widget.RadioGroup;

import com.dorroria.couplete.R;

public class GenderDialog extends Dialog {
    SharedPreferences pref;
    Context ctx;
    RadioGroup genderRadioGroup;

    public GenderDialog(Context context, final Handler handler) {
        super(context, R.style.SogmaumTheme_Dialog);
        ctx = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_gender);

        genderRadioGroup = (RadioGroup) findViewById(R.id.popup_gender_radiogroup_gender);

        genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The checked radio button's view id is sent as the message's what value. The
                // dialog does not dismiss itself, so it stays open until the caller closes it.
                handler.sendEmptyMessage(checkedId);
            }
        });

    }
}
