package com.dorroria.couplete;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorroria.couplete.server.ServerRequestHelper;

/**
 * The launcher. Without a stored token it opens the walkthrough; while the stored login says the
 * e-mail is not yet validated and the user is not in a couple, it opens EmailAuthActivity;
 * otherwise BaseApplication.doLogin routes the user and finishes this screen. Screens that lose
 * their state or token come back here with FLAG_ACTIVITY_CLEAR_TOP.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        SharedPreferences pref = getSharedPreferences("SOGMAUM", 0);
        // "email_validation" is the login reply's mail_validation ("valid" once confirmed;
        // Facebook logins store "valid").
        String emailValidation = pref.getString("email_validation", null);

        if (ServerRequestHelper.accessToken == null) {
            startActivity(new Intent(this, WalkThroughActivity.class));
            finish();
        } else if (emailValidation != null && !emailValidation.equals("valid")
                && !"couple".equals(pref.getString("status", null))) {
            startActivity(new Intent(this, EmailAuthActivity.class));
            finish();
        } else {
            BaseApplication.doLogin(this);
        }
    }
}
