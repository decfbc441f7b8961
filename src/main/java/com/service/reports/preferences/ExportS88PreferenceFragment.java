/*
 * Hosts the S88 export settings as a fragment; the XML must be inflated before ExportS88Preference
 * is built, since its constructor looks up and casts entries by key right away, and the helper
 * then goes to the base class.
 */
package com.service.reports.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.reports.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExportS88PreferenceFragment extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_export_s88);

        setPreferenceBase(new ExportS88Preference(this));
    }
}
