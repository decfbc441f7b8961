/*
 * Preference screen fragment that loads the S1 export preferences from XML and wires them through
 * an ExportS1Preference built with this fragment.
 */
package com.service.reports.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.reports.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExportS1PreferenceFragment extends PreferenceFragmentBase {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_export_s1);
		setPreferenceBase(new ExportS1Preference(this));
    }
}
