/*
 * Preference fragment that inflates the reports preference XML first and then attaches a
 * ReportsPreference, which looks up those inflated preferences.
 */
package com.service.reports.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.reports.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReportsPreferenceFragment extends PreferenceFragmentBase
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_reports);
        
		setPreferenceBase(new ReportsPreference(this));
	}
}
