/*
 * Hosts the general settings as a fragment; the XML is inflated before GeneralPreference is built,
 * because its constructor immediately finds and casts entries by key, and the helper is then
 * passed to the base class.
 */
package com.service.reports.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.reports.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GeneralPreferenceFragment extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_general);

        setPreferenceBase(new GeneralPreference(this));
    }
}
