/*
 * Lets the user set or edit the anonymous nickname and gender used by the secret board. On submit,
 * the form is checked and sent with SecretRestClient.putUser under an id built from the cached app
 * user. The server's reply is stored in the default SharedPreferences as secret_nickname,
 * secret_gender, secret_id and secret_token, and then SecretActivity is opened with refresh=true.
 * When launched with the extra back=true, the form is prefilled from those preferences and the
 * back key works; otherwise the back key does nothing until a profile is saved.
 */
package com.dorroria.couplete.secret;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dorroria.couplete.R;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Utils;

import org.json.JSONObject;

/**
 * 익명 프로필
 */
public class ProfileActivity extends Activity {

    private RadioGroup genderRadio;
    private RadioButton genderFemale;
    private RadioButton genderMale;
    private EditText nickname;
    private Button submit;
    private SharedPreferences pref;

    /**
     * Set from the "back" extra. It decides both whether the form is prefilled in onCreate and
     * whether onBackPressed lets the user leave, so it stays false when there is no intent or no
     * extra.
     */
    private boolean shouldBack = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no saved view state is restored when
        // the activity is recreated.
        super.onCreate(null);
        setContentView(R.layout.activity_secret_profile);

        genderRadio = (RadioGroup) findViewById(R.id.gender_radio);
        genderFemale = (RadioButton) findViewById(R.id.gender_female);
        genderMale = (RadioButton) findViewById(R.id.gender_male);
        nickname = (EditText) findViewById(R.id.nickname);
        submit = (Button) findViewById(R.id.submit);

        pref = PreferenceManager.getDefaultSharedPreferences(this);

        Intent it = getIntent();
        if (it != null) {
            shouldBack = it.getBooleanExtra("back", false);
            if (shouldBack) {
                // These keys are written by the submit handler below after a successful reply.
                String nn = pref.getString("secret_nickname", null);
                nickname.setText(nn);
                nickname.setSelection(nn.length());
                String gender = pref.getString("secret_gender", null);
                if (gender != null) {
                    // Any stored gender other than "male" checks the female button.
                    if (gender.equals("male")) {
                        genderMale.setChecked(true);
                    } else {
                        genderFemale.setChecked(true);
                    }
                }
            }
        }



        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // user.gender is set to "female" even when neither radio button is checked, but
                // the check below stops such a form from being sent.
                SecretUser user = new SecretUser();
                user.nickname = nickname.getText().toString();
                if (genderMale.isChecked()) {
                    user.gender = "male";
                } else {
                    user.gender = "female";
                }

                // The nickname must contain at least one non-whitespace character, so "  " is
                // rejected, and one of the two gender buttons must be checked.
                if (!user.nickname.trim().isEmpty() && (genderMale.isChecked() || genderFemale.isChecked())) {
                    Utils.LOG("SECRET", "couplete_"+AppCache.getInstance().getUser().id);
                    // The remote user id is "couplete_" followed by the id of the user held in
                    // AppCache, so each app account maps to one anonymous profile.
                    SecretRestClient.putUser("couplete_" + AppCache.getInstance().getUser().id, user, new ServerResponseHandler() {
                        @Override
                        public void handleResponse(Object response) {
                            JSONObject res = (JSONObject) response;
                            // Only the NicknameExistsError type produces a message. Other error
                            // types, or an error object without a "type", fail silently, with the
                            // exception logged, and the user stays on this screen.
                            if (res.has("error")) {
                                try {
                                    if (res.getJSONObject("error").getString("type").equals("NicknameExistsError")) {
                                        Toast.makeText(ProfileActivity.this, "이미 존재하는 닉네임 입니다.", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            } else {
                                try {
                                    JSONObject jo = res.getJSONObject("result");

                                    // Each field is saved only when present and non-null, so a
                                    // reply without a token keeps any token saved earlier.
                                    // secret_token is what SecretActivity uses to decide whether a
                                    // profile exists and to authenticate list requests.
                                    if (!jo.isNull("nickname")) {
                                        pref.edit().putString("secret_nickname", jo.getString("nickname")).apply();
                                    }
                                    if (!jo.isNull("gender")) {
                                        pref.edit().putString("secret_gender", jo.getString("gender")).apply();
                                    }
                                    if (!jo.isNull("_id")) {
                                        pref.edit().putString("secret_id", jo.getString("_id")).apply();
                                    }
                                    if (!jo.isNull("token")) {
                                        pref.edit().putString("secret_token", jo.getString("token")).apply();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // This runs even if reading "result" failed. SecretActivity's
                                // onNewIntent reloads the list when it sees refresh=true.
                                startActivity(new Intent(ProfileActivity.this, SecretActivity.class).putExtra("refresh", true));
                            }
                        }
                    });
                } else {
                    Toast.makeText(ProfileActivity.this, "익명 프로필을 입력해 주세요.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Without the back flag the key press is swallowed, which keeps a first-time user here
        // until a profile is submitted.
        if (shouldBack) {
            super.onBackPressed();
        }
    }
}
