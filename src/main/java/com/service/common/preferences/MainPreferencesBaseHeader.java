/*
 * Header-style settings activity: onBuildHeaders lists the built-in screens around headers
 * supplied by the application, and isValidFragment admits only fragment class names found in that
 * list. Below Honeycomb, onCreate instead inflates the screen for the intent action into the
 * activity itself and keeps its PreferenceBase in mPreference. That object then receives
 * permission results, instance state, activity results and close on destroy. On newer versions
 * this class never sets mPreference, so those forwards are skipped unless someone else assigns it.
 */
package com.service.common.preferences;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.service.common.AppResources.StringIds;
import com.service.common.AppResources.XmlIds;
import com.service.common.AppUtils;
import com.service.common.CommonApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Lida com as preferencias da aplicação. As preferencias base já são incluídas , mas outras podem ser adicionadas, por exemplo de um plugin. Versão para Header.
 * 
 */
@SuppressLint("NewApi")
public class MainPreferencesBaseHeader extends AppCompatPreferenceActivity {

	public PreferenceBase mPreference;


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.PreferenceActivity#isValidFragment(java.lang.String)
	 */
	@Override
	public boolean isValidFragment(String fragmentName) {
		// Só são válidos os fragmentos dos headers desta activity
		List<Header> headers = new ArrayList<Header>();
		// Rebuilds the header list on every check so application-supplied fragments are accepted
		// too; a header with no fragment never matches.
		onBuildHeaders(headers);
		for (Header header : headers) {
			if (header.fragment != null && header.fragment.equals(fragmentName))
				return true;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (mPreference != null)
			mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mPreference != null)
			mPreference.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mPreference != null)
			mPreference.onSaveInstanceState(outState);
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyLanguagePref(this);
		setTitle(StringIds.com_menu_settings_2);
		// Older versions get the single-screen layout directly; newer versions rely on the headers
		// from onBuildHeaders.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			addPreferences7(getIntent().getAction());

		// Ligo o up navigation para as activities de settings.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onDestroy() {
		// Lets the PreferenceBase release what it holds before the activity is destroyed.
		if (mPreference != null)
			mPreference.close();
		super.onDestroy();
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

	@TargetApi(11)
	@Override
	public void onBuildHeaders(List<Header> target) {

		// The add order is the display order: language, application headers, online and local
		// database, context-dependent application headers, security, about.
		CommonApplication commonApplication = getCommonApplication();
		Context context = getApplicationContext();
		target.add(getHeader(StringIds.com_prefLanguageCategory_2, "PREFS_LANGUAGES", context));
		commonApplication.loadHeaders(target);
		target.add(getHeader(StringIds.com_prefDBOnlineCategory_2, "PREFS_ONLINEBD", context));
		target.add(getHeader(StringIds.com_prefDBLocalCategory, "PREFS_LOCALBD", context));
		commonApplication.loadHeadersWithContext(target, this);
		target.add(getHeader(StringIds.com_security, "PREFS_SECURITY", context));
		target.add(getHeader(StringIds.com_PrefAboutCategory_2, "PREFS_ABOUT", context));
	}

	/**
	 * A header carries only a fragment name and a title resource, and that name is what
	 * isValidFragment compares against.
	 */
	public static Header getHeader(int titleId, String action, Context context) {
		Header result = new Header();
		result.fragment = getPreferenceFragmentName(action, context);
		result.titleRes = titleId;
		return result;
	}

	public static String getPreferenceFragmentName(String action, Context context) {
		String fragmentName;
		if (action.equals("PREFS_LANGUAGES"))
			fragmentName = LanguagePreferenceFragment.class.getName();
		else if (action.equals("PREFS_ONLINEBD"))
			fragmentName = OnlineBDPreferenceFragment.class.getName();
		else if (action.equals("PREFS_LOCALBD"))
			fragmentName = LocalBDPreferenceFragment.class.getName();
		else if (action.equals("PREFS_SECURITY"))
			fragmentName = SecurityPreferenceFragment.class.getName();
		else if (action.equals("PREFS_ABOUT"))
			fragmentName = AboutPreferenceFragment.class.getName();
		else {
			CommonApplication commonApplication = (CommonApplication) context.getApplicationContext();
			// For any other action, the fragment class name is the string getFragmentClassName returns
			// for that action.
			fragmentName = commonApplication.getFragmentClassName(action);

		}
		return fragmentName;
	}

	private void addPreferences7(String action) {
		// With no action, the main screen is built in code and no PreferenceBase is attached. Each
		// known action inflates its XML before constructing its PreferenceBase, since
		// LocalBDPreference, for one, looks up preferences in its constructor. Other actions get
		// their PreferenceBase from the application.
		if (action == null) {
			addMainPreferencesMain7();
			mPreference = null;
		} else if (action.equals("PREFS_LANGUAGES")) {
			addPreferencesFromResource(XmlIds.com_preferences_language);
			mPreference = new LanguagePreference(this);
		} else if (action.equals("PREFS_ONLINEBD")) {
			addPreferencesFromResource(XmlIds.com_preferences_onlinebd);
			mPreference = new OnlineBDPreference(this);
		} else if (action.equals("PREFS_LOCALBD")) {
			addPreferencesFromResource(XmlIds.com_preferences_localbd);
			mPreference = new LocalBDPreference(this);
		} else if (action.equals("PREFS_SECURITY")) {
			addPreferencesFromResource(XmlIds.com_preferences_security);
			mPreference = new SecurityPreference(this);
		} else if (action.equals("PREFS_ABOUT")) {
			addPreferencesFromResource(XmlIds.com_preferences_about);
			mPreference = new AboutPreference(this);
		} else {
			mPreference = getCommonApplication().getPreference(this, action);
		}
	}

	private void addMainPreferencesMain7() {

		PreferenceManager pm = getPreferenceManager();
		PreferenceScreen pmainScreen = pm.createPreferenceScreen(this);
		pmainScreen = PreferenceBase.buildPreferenceScreen(pmainScreen, this, MainPreferencesBaseHeader.class);
		setPreferenceScreen(pmainScreen);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Same handling as MainPreferencesBase: request 96 with RESTART_ACTIVITY passes the result
		// on, finishes and relaunches with the same intent, and other results go to mPreference
		// when it is set.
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

	private CommonApplication getCommonApplication() {
		return (CommonApplication) getApplicationContext();
	}
}
