/*
 * Asks the user to confirm removing all chat messages and returns the choice as the activity
 * result. Yes calls setAllRecordsRemoved on StateMessageDbAdapter, shows a toast and returns
 * RESULT_OK. No or cancelling returns RESULT_CANCELED, and every path finishes the activity.
 */
package com.dorroria.couplete;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.dorroria.couplete.persistent.StateMessageDbAdapter;

public class RemoveChatActivity extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes the window title so only the dialog is visible; this must come before any
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // This activity listens to both buttons and to cancel, so back or a touch outside the
        // dialog reaches onCancel and still sets a result.
        Dialog d = new AlertDialog.Builder(this)
                .setIcon(null)
                .setMessage(R.string.remove_message_confirm).setCancelable(true)
                .setOnCancelListener(this)
                .setPositiveButton(R.string.yes_real, this)
                .setNegativeButton(R.string.no_real, this).create();
        d.show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            StateMessageDbAdapter.getInstance().setAllRecordsRemoved();
            Toast.makeText(this, R.string.remove_chat_done, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

}
