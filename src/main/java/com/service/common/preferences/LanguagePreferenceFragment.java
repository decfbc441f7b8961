/*
 * Preference fragment that loads the language preferences XML and then attaches a
 * LanguagePreference, which wires its lists, listeners and export.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.AppResources;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LanguagePreferenceFragment extends PreferenceFragmentBase 
{
	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(AppResources.XmlIds.com_preferences_language);
		setPreferenceBase(new LanguagePreference(this));
	}
}
