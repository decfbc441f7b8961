/*
 * Preference fragment that inflates the secretary preference XML before creating the
 * SecretaryPreference that looks up and binds those preferences.
 */
package com.service.reports.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.reports.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SecretaryPreferenceFragment extends PreferenceFragmentBase
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_secretary);
        
		setPreferenceBase(new SecretaryPreference(this));
	}
}
