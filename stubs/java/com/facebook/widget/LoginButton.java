// Stand-in for the Facebook SDK 3.x, whose sign-in servers cannot be reached here: only the members
// this app calls. It signs in one local account, set by the system properties
// couplete.facebook.id and couplete.facebook.email (and couplete.facebook.gender).
package com.facebook.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

/**
 * A button that signs in: a click opens the active session with the read permissions set.
 */
public class LoginButton extends Button {

    private List<String> readPermissions;

    public LoginButton(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session.getActiveSession().openForRead(readPermissions);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        this.readPermissions = permissions;
    }
}
