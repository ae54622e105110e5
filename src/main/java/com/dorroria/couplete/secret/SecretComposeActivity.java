/*
 * Lets the user write a new anonymous post, or edit an existing one when a SecretItem arrives in
 * the "item" extra. On submit, title and content must both be non-empty. The post is then sent
 * with SecretRestClient.compose or editPost using secret_token from the default preferences. After
 * a reply that Utils.checkError does not flag, SecretActivity is reopened with refresh=true and
 * this screen finishes. The banner ad follows the same "ad_on" switch as the list screen.
 */
package com.dorroria.couplete.secret;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melnykov.fab.FloatingActionButton;
import com.dorroria.couplete.AppConstants;
import com.dorroria.couplete.R;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.Utils;

import org.json.JSONObject;

public class SecretComposeActivity extends AppCompatActivity {
    private EditText title, content;
    private FloatingActionButton fab;
    private SharedPreferences pref;
    /**
     * A non-null value puts the screen in edit mode, and its id names the post to update. It is
     * assigned after the click listener is attached, which is fine because clicks only arrive
     * later.
     */
    private SecretItem si;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A null bundle means typed text is not restored from saved state by this call.
        super.onCreate(null);
        setContentView(R.layout.activity_secret_compose);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.secret_title));

        title = (EditText) findViewById(R.id.title);
        content = (EditText) findViewById(R.id.content);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        pref = PreferenceManager.getDefaultSharedPreferences(this);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are not trimmed, so a title or body of only spaces passes this check.
                if (!title.getText().toString().isEmpty() && !content.getText().toString().isEmpty()) {

                    if (si == null) {
                        // A reply returns to the list with refresh=true and closes this screen; a
                        // failure keeps the screen and its text.
                        SecretRestClient.compose(pref.getString("secret_token", null), title.getText().toString(), content.getText().toString(), new ServerResponseHandler() {
                            @Override
                            public void handleResponse(Object response) {
                                // When Utils.checkError reports an error for the reply, the method
                                // returns and the screen stays open with its text.
                                if (Utils.checkError(SecretComposeActivity.this, (JSONObject) response)) return;
                                startActivity(new Intent(SecretComposeActivity.this, SecretActivity.class).putExtra("refresh", true));
                                finish();
                            }
                        });
                    } else {
                        // Editing sends the stored post id with the new title and content, and
                        // uses the same success path as composing.
                        SecretRestClient.editPost(pref.getString("secret_token", null), si.id, title.getText().toString(), content.getText().toString(), new ServerResponseHandler() {
                            @Override
                            public void handleResponse(Object response) {
                                if (Utils.checkError(SecretComposeActivity.this, (JSONObject) response)) return;
                                startActivity(new Intent(SecretComposeActivity.this, SecretActivity.class).putExtra("refresh", true));
                                finish();
                            }
                        });
                    }
                } else {
                    Toast.makeText(SecretComposeActivity.this, "제목과 내용을 입력해주세요.", Toast.LENGTH_LONG).show();
                }
            }
        });

        Intent it = getIntent();
        if (it != null) {
            // Title and content are prefilled from the passed item. A content left null by the
            // sender shows an empty body.
            si = (SecretItem) it.getSerializableExtra("item");
            if (si != null) {
                title.setText(si.title);
                content.setText(si.content);
            }
        }

        initAd();
    }

    private void initAd() {
        // The shared static AD_ON flag is re-read from the "SOGMAUM" preferences on each screen,
        // defaulting to showing ads.
        AppConstants.AD_ON = getSharedPreferences("SOGMAUM", MODE_PRIVATE).getBoolean("ad_on", true);
        if (AppConstants.AD_ON) {
            AdRequest adRequest = new AdRequest.Builder().build();
            final AdView adViewBanner = (AdView)findViewById(R.id.adView);
            adViewBanner.loadAd(adRequest);
            adViewBanner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adViewBanner.startAnimation(AnimationUtils.loadAnimation(SecretComposeActivity.this, R.anim.slide_in_bottom));
                    adViewBanner.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
    }
}
