/*
 * Settings fragment for online backup: inflates the preference XML first, because
 * OnlineBDPreference looks up those keys on construction, then registers the helper for forwarded
 * results.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.AppResources;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OnlineBDPreferenceFragment extends PreferenceFragmentBase {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(AppResources.xml.com_preferences_onlinebd);
		setPreferenceBase(new OnlineBDPreference(this));
	}
	
}
