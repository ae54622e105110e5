/*
 * Collects a feedback category, contact email and message body, and sends them with the app
 * version and the stored phone and username through ServerRequestHelper.sendFeedback. The spinner
 * listener keeps the chosen position in category, and the submit button checks category, then
 * email, then body, showing a toast for the first one missing. A loading dialog stays up until the
 * server response passes Utils.checkError, then the activity closes. When the signed-in username
 * in AppCache is an email address, it fills the email field and hides it.
 */
package com.dorroria.couplete;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.models.Feedback;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Utils;

import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Kept so the anonymous listeners and the response handler can use the activity as a Context.
     */
    private Context ctx;
    private SharedPreferences pref;
    /**
     * Spinner position; 0 counts as no choice, so the first entry of R.array.feedback can never be
     * submitted.
     */
    private int category;
    private Spinner spinner;
    private EditText body, email;
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        ctx = this;
        pref = getSharedPreferences("SOGMAUM", 0);

        initActionBar();

        spinner = (Spinner) findViewById(R.id.feedback_spinner);
        submit = (Button) findViewById(R.id.feedback_submit);
        body = (EditText) findViewById(R.id.feedback_body);
        email = (EditText) findViewById(R.id.feedback_email);

        String username = AppCache.getInstance().getUser().username;
        // A hidden, prefilled email field cannot be edited, so feedback from such users always
        // uses their username as the contact address.
        if(username != null && Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            email.setText(username);
            email.setVisibility(View.GONE);
        }

        ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(this, R.array.feedback,
                android.R.layout.simple_spinner_item);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(categoryAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the selected position in the adapter, matching the order of
                // R.array.feedback.
                category = arg2;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Resetting to 0 makes submit ask for a category again.
                category = 0;
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Email and body are trimmed only for this emptiness check; the values put into
                // Feedback below keep their surrounding whitespace.
                if(category == 0)
                    Toast.makeText(ctx, getText(R.string.settings_feedback_category), Toast.LENGTH_LONG).show();
                else if(email.getText().toString().trim().equals(""))
                    Toast.makeText(ctx, getText(R.string.settings_feedback_email), Toast.LENGTH_LONG).show();
                else if(body.getText().toString().trim().equals(""))
                    Toast.makeText(ctx, getText(R.string.settings_feedback_body), Toast.LENGTH_LONG).show();
                else {
                    Feedback fb = new Feedback();
                    fb.category = category;
                    fb.email = email.getText().toString();
                    fb.body = body.getText().toString();
                    fb.version = Utils.getVersionName(FeedbackActivity.this);
                    // Phone and username come from the "SOGMAUM" preferences and are null when not
                    // stored; the username here is that preference, not the AppCache user's.
                    fb.phone = pref.getString("phone", null);
                    fb.username = pref.getString("username", null);

                    // A new dialog is created and shown for each submit press that passes
                    // validation.
                    final LoadingDialog pd = new LoadingDialog(ctx);
                    pd.setMessage(getText(R.string.settings_feedback_thanks));
                    pd.show();
                    ServerRequestHelper.sendFeedback(fb, new ServerResponseHandler() {
                        @Override
                        public void handleResponse(Object response) {
                            JSONObject res = (JSONObject) response;
                            // Only when checkError returns false is the dialog dismissed and the
                            // activity finished; for any other result neither step runs here.
                            if(!Utils.checkError(ctx, res)) {
                                pd.dismiss();
                                FeedbackActivity.this.finish();
                            }
                        }
                    });
                }
            }
        });
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getText(R.string.settings_cs_feedback));
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch(Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The toolbar's up arrow acts as back; the result of super is still returned for every
        // item.
        case android.R.id.home:
            onBackPressed();
            break;
        }
        return super.onOptionsItemSelected(item);
    }
}
