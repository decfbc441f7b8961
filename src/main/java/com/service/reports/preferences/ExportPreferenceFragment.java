/*
 * Preference screen fragment that loads the export preferences from XML and passes click handling
 * and summaries to an ExportPreference helper built with this fragment.
 */
package com.service.reports.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.reports.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExportPreferenceFragment extends PreferenceFragmentBase {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_export);
		setPreferenceBase(new ExportPreference(this));
    }
}
