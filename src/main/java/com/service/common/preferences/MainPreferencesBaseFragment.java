package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceScreen;

/**
 * Main settings screen shown by MainPreferencesBase when its intent has no action: one entry per
 * settings screen, each opening MainPreferencesBase with that screen's action.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainPreferencesBaseFragment extends PreferenceFragmentBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
		setPreferenceScreen(PreferenceBase.buildPreferenceScreen(screen, getActivity(), MainPreferencesBase.class));
	}
}
