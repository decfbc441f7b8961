/*
 * Settings activity that shows one preference fragment, chosen from the launching intent's action,
 * and forwards instance state, permission results and activity results to it. With no action the
 * main fragment is shown. Known actions map to built-in fragments, and any other action is
 * resolved by CommonApplication, so extra screens can be plugged in. mPreference is set in
 * onCreate, and every forwarding method checks it for null first.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.service.common.AppResources.StringIds;
import com.service.common.AppUtils;
import com.service.common.CommonApplication;

/**
 * Lida com as preferencias da aplicação. As preferencias base já são incluídas , mas outras podem ser adicionadas, por exemplo de um plugin
 * 
 */
@TargetApi(11)
public class MainPreferencesBase extends android.support.v7.app.AppCompatActivity {

	public PreferenceFragmentBase mPreference;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mPreference != null)
			mPreference.onRestoreInstanceStateBase(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mPreference != null)
			mPreference.onSaveInstanceStateBase(outState);
	};

	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (mPreference != null)
			mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyLanguagePref(this);
		setTitle(StringIds.com_menu_settings_2);
		mPreference = getFragment(getIntent().getAction());
		// Replaces the content on every onCreate, so a recreated activity holds a fresh fragment
		// in mPreference.
		getFragmentManager().beginTransaction().replace(android.R.id.content, mPreference).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go home
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 96 with RESTART_ACTIVITY true passes the result on to the caller, finishes, and
		// relaunches with the same intent; request 96 never reaches the fragment, while other
		// codes go to mPreference.
		if (requestCode == 96) {
			if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false)) {
				Intent intent = getIntent();
				setResult(resultCode, data); // passo o resultado em frerntena
				finish();
				startActivity(intent);
			}
		} else if (mPreference != null)
			mPreference.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Unknown actions are delegated to CommonApplication.getFragment, whose result is used as
	 * given.
	 */
	private PreferenceFragmentBase getFragment(String action) {
		PreferenceFragmentBase result;
		if (action == null)
			result = new MainPreferencesBaseFragment();
		else if (action.equals("PREFS_LANGUAGES"))
			result = new LanguagePreferenceFragment();
		else if (action.equals("PREFS_ONLINEBD"))
			result = new OnlineBDPreferenceFragment();
		else if (action.equals("PREFS_LOCALBD"))
			result = new LocalBDPreferenceFragment();
		else if (action.equals("PREFS_SECURITY"))
			result = new SecurityPreferenceFragment();
		else if (action.equals("PREFS_ABOUT"))
			result = new AboutPreferenceFragment();
		else
			result = getCommonApplication().getFragment(action);
		return result;
	}

	private CommonApplication getCommonApplication() {
		// The cast throws if the application object is not a CommonApplication.
		return (CommonApplication) getApplicationContext();
	}
}
