/*
 * Hosts the local backup screen as a fragment: it inflates the local database preference XML
 * first, because the LocalBDPreference constructor looks those preferences up at once.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Bundle;

import com.service.common.AppResources.XmlIds;

@TargetApi(11)
public class LocalBDPreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(XmlIds.com_preferences_localbd);
		setPreferenceBase(new LocalBDPreference(this));
	}

}
