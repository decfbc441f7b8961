/*
 * Shows the About preferences in a fragment: onCreate inflates the About XML before it creates
 * AboutPreference, which looks up those entries.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.AppResources;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AboutPreferenceFragment extends PreferenceFragmentBase
{
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(AppResources.XmlRes.com_preferences_about);
        setPreferenceBase(new AboutPreference(this));
	}
}
