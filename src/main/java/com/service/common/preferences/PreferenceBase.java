/*
 * Shared base for settings screens that can be hosted by either a PreferenceActivity or a
 * PreferenceFragment. Each constructor sets one host field. The instance methods for finding,
 * adding and removing preferences and for starting activities dispatch to whichever host is
 * non-null, so subclasses need not know which one they have. Static helpers build the top-level
 * screen of category entries, each carrying an intent back to the main preferences class with an
 * action string. dispose clears every reference, after which lookups return null.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.CommonApplication;
import com.service.common.AppResources;

public abstract class PreferenceBase {
	/**
	 * Request code for every launch made from buildPreferenceScreen entries and from
	 * openPreference.
	 */
	public static final int RESULT_INTENT_PREFERENCE = 96;
	/**
	 * Extra set to true by setActivityRestart on the result intent.
	 */
	public static final String KEY_RESTART_ACTIVITY = "RESTART_ACTIVITY";
	/**
	 * Each action is both the key of a category entry and the action of its intent.
	 */
	public static final String ACTION_PREFS_LANGUAGES = "PREFS_LANGUAGES";
	public static final String ACTION_PREFS_LOCALBD = "PREFS_LOCALBD";
	public static final String ACTION_PREFS_ONLINEBD = "PREFS_ONLINEBD";
	public static final String ACTION_PREFS_SECURITY = "PREFS_SECURITY";
	public static final String ACTION_PREFS_ABOUT = "PREFS_ABOUT";
	
	/**
	 * Set only by the activity constructor, while fPreference is set only by the fragment one, so
	 * at most one host is non-null.
	 */
	private PreferenceActivity aPreference;
	protected PreferenceFragment fPreference;
	public Context mContext;
    public Activity mActivity;
    
    public PreferenceBase(PreferenceActivity activity)
    {
    	aPreference = activity;
    	mActivity = activity;
    	mContext = activity;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PreferenceBase(PreferenceFragment fragment)
    {
    	fPreference = fragment;
    	// mActivity is whatever getActivity returns at construction; OnlineBDPreferenceFragment
    	// constructs its helper in onCreate.
    	mActivity = fragment.getActivity();
    	mContext = mActivity;
    }
    
    /**
     * Adds entries in a fixed order: languages, app entries from bindPreference, online database,
     * local database, app entries from bindPreferenceListener, security, about. All entries share
     * one listener that starts the entry's intent for RESULT_INTENT_PREFERENCE. The application
     * context must be a CommonApplication, or the cast throws.
     */
    public static PreferenceScreen buildPreferenceScreen(PreferenceScreen ps, final Activity activity, Class<?> mainPreferences) {
		OnPreferenceClickListener click = new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				activity.startActivityForResult(preference.getIntent(), RESULT_INTENT_PREFERENCE);
				return true;
			}
		};
		
		ps.addPreference(getPreference(AppResources.string.com_prefLanguageCategory_2, ACTION_PREFS_LANGUAGES, activity, mainPreferences, click));
		
		CommonApplication commonApplication = (CommonApplication)activity.getApplicationContext();
		commonApplication.bindPreference(ps, activity, mainPreferences, click);
		
		ps.addPreference(getPreference(AppResources.string.com_prefDBOnlineCategory_2, ACTION_PREFS_ONLINEBD, activity, mainPreferences, click));
		ps.addPreference(getPreference(AppResources.string.com_prefDBLocalCategory, ACTION_PREFS_LOCALBD, activity, mainPreferences, click));
		
		commonApplication.bindPreferenceListener(ps, activity, mainPreferences, click);
		
		ps.addPreference(getPreference(AppResources.string.com_security, ACTION_PREFS_SECURITY, activity, mainPreferences, click));
		
		ps.addPreference(getPreference(AppResources.string.com_PrefAboutCategory_2, ACTION_PREFS_ABOUT, activity, mainPreferences, click));
		return ps;
	}
    
    public static Intent getIntentPreference(String action, Context context, Class<?> mainPreferences)
	{
		Intent intent = new Intent(context, mainPreferences);
        intent.setAction(action);
        return intent;
	}
    
    public static Preference getPreference(int titleRes, String action, Activity activity, Class<?> mainPreferences, OnPreferenceClickListener click) {
		return getPreference(activity.getString(titleRes), action, activity, mainPreferences, click);
	}
    
    /**
     * Key and intent action are the same string, so an entry can be found by the action it
     * launches.
     */
    public static Preference getPreference(String title, String action, Activity activity,
			Class<?> mainPreferences,
			OnPreferenceClickListener click) {
		Preference preference = new Preference(activity);
		preference.setKey(action);
		preference.setTitle(title);
		preference.setIntent(getIntentPreference(action, activity, mainPreferences));
		preference.setOnPreferenceClickListener(click);
		return preference;
	}
    
    private String getSummaryTip(int title, int message)
	{
		return getTipSummary(title, message, AppResources.string.com_tip_2);
	}
	
	private String getSummaryWarning(int title, int message)
	{
		return getTipSummary(title, message, AppResources.string.com_Warning_2);
	}
	
	private String getTipSummary(int title, int message, int tip)
	{
		return getTipSummary(mContext.getString(title), mContext.getString(message), tip);
	}
	
	/**
	 * Builds the title, then the tip or warning label, then the message, through two nested
	 * StringUtils.join calls.
	 */
	private String getTipSummary(String title, String message, int tip)
	{
		return StringUtils.join(title, StringUtils.join(StringUtils.getString(mContext, tip), message));
	}
	
	/**
	 * Reuses the activity's own intent when present, so its extras go back with the restart flag;
	 * the result is RESULT_OK and the activity finishes.
	 */
	public static void setActivityRestart(Activity activity)
	{
		Intent intent = activity.getIntent();
		if (intent == null)
			intent = new Intent();
		intent.putExtra(KEY_RESTART_ACTIVITY, true);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
    
	/**
	 * No-op hooks; PreferenceFragmentBase forwards results here and subclasses override what they
	 * need.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	public void addPreference(PreferenceCategory category)
	{
		// The fragment path also requires Honeycomb or later, since PreferenceFragment exists only
		// from that API level.
		if (aPreference != null)
			aPreference.getPreferenceScreen().addPreference(category);
		else if (fPreference != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			fPreference.getPreferenceScreen().addPreference(category);
	}
	
	public void close()
	{
		dispose();
	}
	
	/**
	 * After this, findPreference returns null and the add, remove and start methods do nothing,
	 * because both hosts are null.
	 */
	public void dispose() {
		mActivity = null;
		mContext = null;
		aPreference = null;
		fPreference = null;
	}
	
	public Preference findPreference(CharSequence key) {
		if (aPreference != null)
			return aPreference.findPreference(key);
		else if (fPreference != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return fPreference.findPreference(key);
		return null;
	}
	
	protected String getSummaryTip(String title, String message)
	{
		return getTipSummary(title, message, AppResources.string.com_tip_2);
	}
	
	protected String getSummaryWarning(String title, String message)
	{
		return getTipSummary(title, message, AppResources.string.com_Warning_2);
	}
	
	/**
	 * Tablet layouts open MainPreferencesBase, and older devices open MainPreferencesBaseHeader.
	 * Non-tablets on Honeycomb or later start nothing and return false. True means an activity was
	 * started with RESULT_INTENT_PREFERENCE.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean openPreference(String key)
	{
		Class<?> mainPreferences;
		if (AppUtils.isTabletLayout(mContext))
			mainPreferences = MainPreferencesBase.class;
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return false;
		else
			mainPreferences = MainPreferencesBaseHeader.class;
		mActivity.startActivityForResult(getIntentPreference(key, mContext, mainPreferences), RESULT_INTENT_PREFERENCE);
		return true;
	}
	
	public void removePreference(PreferenceCategory category)
	{
		if (aPreference != null)
			aPreference.getPreferenceScreen().removePreference(category);
		else if (fPreference != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			fPreference.getPreferenceScreen().removePreference(category);
	}
	
	public void restartActivity()
	{
		// The intent is captured before setActivityRestart finishes the activity, and is then
		// started again through the host.
		Intent intent = mActivity.getIntent();
		setActivityRestart(mActivity);
		startActivity(intent);
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		
	}
	
	/**
	 * commit writes synchronously before returning.
	 */
	protected void saveSettings(String key, int value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	protected void saveSettings(String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Only non-checkbox preferences receive their stored string as summary; a missing key gives an
	 * empty summary, and an absent preference is skipped.
	 */
	public void setSummaryValue(SharedPreferences sharedPreferences, String key)
	{
		Preference pref = findPreference(key);
		if (pref != null)
			if (!(pref instanceof CheckBoxPreference))
				pref.setSummary(sharedPreferences.getString(key, "")); // eg: settings for EditTextPreference
		
	}
	
	public void startActivity(Intent intent)
	{
		if (aPreference != null)
			aPreference.startActivity(intent);
		else if (fPreference != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			fPreference.startActivity(intent);
	}
	
	/**
	 * Any exception from starting the activity, such as no handler for the intent, goes to
	 * ErrorReporter instead of propagating.
	 */
	public void startActivityForResult(Intent intent, int requestCode)
	{
		try {
			if (aPreference != null)
				aPreference.startActivityForResult(intent, requestCode);
			else if (fPreference != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				fPreference.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			ErrorReporter.report(e, mActivity);
		}
	}
}
