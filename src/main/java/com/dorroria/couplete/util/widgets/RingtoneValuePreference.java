/*
 * Shows the user's chosen ringtone title in the value text view of a custom preference row, while
 * the inherited ringtone preference handles picking and storing it. The text view is cached when
 * the row is bound and then refreshed after a save or on an updateValue call. Before the first
 * bind, or if the layout lacks the value view, those refreshes do nothing.
 */
package com.dorroria.couplete.util.widgets;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dorroria.couplete.R;

public class RingtoneValuePreference extends RingtonePreference implements PreferenceValueInterface {

    private TextView textView;

    public RingtoneValuePreference(Context context) {
        super(context);
        // All three constructors swap in this layout, and it must contain R.id.preference_value
        // for any title to appear.
        setLayoutResource(R.layout.preference_item);
    }

    public RingtoneValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_item);
    }

    public RingtoneValuePreference(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_item);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Kept so later saves and updateValue calls can change the text without rebinding the row.
        textView = (TextView) view.findViewById(R.id.preference_value);
        if (textView != null) {
            textView.setText(getRingtoneTitle(onRestoreRingtone()));
        }
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        // The superclass persists the uri first, so a later onRestoreRingtone returns this same
        // choice.
        super.onSaveRingtone(ringtoneUri);
        if (textView != null) {
            textView.setText(getRingtoneTitle(ringtoneUri));
        }
    }

    public String getRingtoneTitle(Uri ringtoneUri){
        // A null uri, or any exception from looking up the ringtone or its title, falls through to
        // the default sound label below.
        if(ringtoneUri != null){
            try {
                Ringtone ringtone = RingtoneManager.getRingtone(getContext(), ringtoneUri);
                return ringtone.getTitle(getContext());
            }catch(Exception e){
                //Silent.
            }
        }
        return getContext().getString(R.string.settings_noti_sound_default);
    }

    @Override
    public void updateValue() {
        if (textView != null) {
            textView.setText(getRingtoneTitle(onRestoreRingtone()));
        }
    }

}
