/*
 * Hosts the import settings as a fragment: the XML is inflated first, then an ImportPreference is
 * built from this fragment and handed to the base class through setPreferenceBase.
 */
package com.service.reports.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.reports.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImportPreferenceFragment extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_import);

        setPreferenceBase(new ImportPreference(this));
    }
}
