/*
 * Shows app settings backed by the SharedPreferences file named SOGMAUM, either as one long
 * composite screen or as a single preference XML chosen by a "resourceId" argument. A
 * "showToolbar" flag, taken from the constructor or the arguments, decides whether the layout's
 * toolbar is titled or hidden. While resumed, the fragment listens for preference changes and asks
 * any changed preference that implements PreferenceValueInterface to refresh its shown value. An
 * optional listener is told once the preferences have been added in onCreate.
 */
package com.dorroria.couplete.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorroria.couplete.R;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.widgets.PreferenceValueInterface;

public class PreferencesFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Android resource ids are never 0, so 0 marks "no specific resource", which selects the
     * composite screen.
     */
    public final int DEFAULT_PREFERENCE_RESOURCE = 0;
    private OnFragmentAttachedListener onFragmentAttachedListener;
    private boolean showToolbar = false;
    private int resourceId = 0;


    public PreferencesFragment() {
        this(false);
    }

    public PreferencesFragment(boolean show) {
        this.showToolbar = show;
        // Going through setArguments writes the current toolbar flag into the bundle, so it is
        // restored if the framework recreates the fragment with the no-argument constructor.
        setArguments(new Bundle());

    }

    @Override
    public void setArguments(Bundle args) {
        // A null bundle, as SettingsActivity passes without extras, is replaced so the flag is kept.
        if (args == null)
            args = new Bundle();
        resourceId = args.getInt("resourceId", DEFAULT_PREFERENCE_RESOURCE);
        // An explicit argument wins over the constructor flag; otherwise the field's value is
        // written back so both stay in agreement.
        if (args.containsKey("showToolbar"))
            showToolbar = args.getBoolean("showToolbar");
        else
            args.putBoolean("showToolbar", showToolbar);
        super.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any XML is added, so every preference reads and writes the SOGMAUM file
        // instead of the default one.
        getPreferenceManager().setSharedPreferencesName("SOGMAUM");

        if (resourceId == DEFAULT_PREFERENCE_RESOURCE) {

            addPreferencesFromResource(R.xml.settings_security);
            addPreferencesFromResource(R.xml.settings_cover);
            addPreferencesFromResource(R.xml.settings_notification);
            addPreferencesFromResource(R.xml.settings_chat);
            // Female users get the menstrual-calendar variant of the calendar section; every other
            // gender value, including null, gets the plain one.
            if ("female".equals(AppCache.getInstance().getUser().gender))
                addPreferencesFromResource(R.xml.settings_calendar_menses);
            else
                addPreferencesFromResource(R.xml.settings_calendar);

            addPreferencesFromResource(R.xml.settings_anniversary);
            addPreferencesFromResource(R.xml.settings_locker);
            addPreferencesFromResource(R.xml.settings_customer);
        } else {
            addPreferencesFromResource(resourceId);
        }
        // Runs after the preferences are added, so the listener can look them up; it must be set
        // before onCreate to be called.
        if (onFragmentAttachedListener != null) {
            onFragmentAttachedListener.onFragmentAttached(PreferencesFragment.this);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preference_settings, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (showToolbar) {
            toolbar.setTitle(getString(R.string.settings));
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        } else {
            toolbar.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so changes are only handled while visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen, and the instanceof check then
        // ignores them.
        updatePreferenceValue(findPreference(key));
    }

    private void updatePreferenceValue(Preference preference) {
        if (preference instanceof PreferenceValueInterface) {
            PreferenceValueInterface preferenceInterface = (PreferenceValueInterface) preference;
            preferenceInterface.updateValue();
        }
    }

    public void setOnFragmentAttachedListener(OnFragmentAttachedListener onFragmentAttachedListener) {
        this.onFragmentAttachedListener = onFragmentAttachedListener;
    }

    public interface OnFragmentAttachedListener {
        void onFragmentAttached(PreferencesFragment preferencesFragment);
    }
}
