/*
 * Opens without a transition animation, starts LockScreenService when the "settings_locker_onoff"
 * preference is set, and finishes immediately, so it never shows any interface.
 */
package com.dorroria.couplete.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorroria.couplete.services.LockScreenService;

public class AvoidSmartManagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(0, 0);

        boolean isLockerOn = getSharedPreferences("SOGMAUM", MODE_PRIVATE).getBoolean("settings_locker_onoff", false);

        if(isLockerOn){
            startService(new Intent(this, LockScreenService.class));
        }

        finish();
    }

}
