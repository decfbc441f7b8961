/*
 * PreferenceFragment that owns one PreferenceBase helper and forwards activity results, permission
 * results and saved-state calls to it. Subclasses create the helper in onCreate and pass it to
 * setPreferenceBase. Every forward is skipped while no helper is set, and the helper is closed on
 * destroy.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferenceFragmentBase extends PreferenceFragment {
	
	private PreferenceBase mPreference;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mPreference != null)
			mPreference.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// The helper is disposed before the fragment's own onDestroy runs.
		if (mPreference != null)
			mPreference.close();
		super.onDestroy();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (mPreference != null)
			mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	protected void onRestoreInstanceStateBase(Bundle savedInstanceState) {
		if (mPreference != null)
			mPreference.onRestoreInstanceState(savedInstanceState);
	}
	
	public void onSaveInstanceStateBase(Bundle outState) {
		if (mPreference != null)
			mPreference.onSaveInstanceState(outState);
	}
	
	/**
	 * Also stores the helper on a MainPreferencesBaseHeader host activity, so that activity holds
	 * the same instance.
	 */
	public void setPreferenceBase(PreferenceBase preference)
	{
		mPreference = preference;
		if (getActivity() instanceof MainPreferencesBaseHeader)
			((MainPreferencesBaseHeader)getActivity()).mPreference = mPreference;
	}
}
