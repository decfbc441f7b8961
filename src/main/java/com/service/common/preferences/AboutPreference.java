/*
 * Wires the entries of an About preference screen to their actions: a license dialog, a companion
 * package or its store listing, an email to the developer, the app's own store page, sharing the
 * app, a version summary and a privacy policy page. Both constructors call LoadPreferences right
 * after the base constructor, so every key it looks up must already be in the loaded preference
 * hierarchy. Each lookup is cast to PreferenceScreen and used with no null check. The
 * name-and-version helpers build a label such as "MyApp (1.2)" from the application label and
 * ErrorReporter's version name.
 */
package com.service.common.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;

import com.service.util.ErrorReporter;
import com.service.common.AppUtils;
import com.service.common.AppResources;
import com.service.common.CommonApplication;

public class AboutPreference extends PreferenceBase {

    public AboutPreference(PreferenceActivity context) {
		super(context);
		LoadPreferences();
	}

    public AboutPreference(PreferenceFragment context) {
        super(context);
        LoadPreferences();
    }

	/**
	 * Each click listener below returns true, so the framework treats the click as handled and
	 * does no further processing of its own.
	 */
	private void LoadPreferences() {
        PreferenceScreen prefAboutLicense = (PreferenceScreen) this.findPreference("PrefAboutLicense");
        prefAboutLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LayoutInflater li = mActivity.getLayoutInflater();
                // The layout is inflated with a null parent because the dialog attaches it through
                // setView.
                View view = li.inflate(AppResources.LayoutRes.com_textview_licence, null);

                AlertDialog.Builder ad = new AlertDialog.Builder(mContext).setTitle(preference.getTitle()).setView(view);
                // A negative button with a null listener only dismisses the dialog; the built-in
                // OK text is used as its label.
                ad.setNegativeButton(android.R.string.ok, null);
                ad.show();
                return true;
            }
        });

        PreferenceScreen prefDonation = (PreferenceScreen) this.findPreference("PrefAppDonation");
        prefDonation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // getLaunchIntentForPackage returns null when the companion package is not
                // installed, and the store listing is opened in that case.
                Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage("com.service.contribution");
                if (intent == null) {
                    AppUtils.openStoreListing(mActivity, "com.service.contribution");
                } else {
                    // With SINGLE_TOP, an instance of the target activity that is already at the
                    // top of its task is reused instead of a new one being started.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mActivity.startActivity(intent);
                }
                return true;
            }
        });

        PreferenceScreen prefAboutDeveloper = (PreferenceScreen) this.findPreference("PrefAboutDeveloper");
        prefAboutDeveloper.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The mail subject is the "name (version)" label from getAppNameVersion.
                ErrorReporter.sendEmail(mContext, "contact@developer.example", getAppNameVersion(), null);
                return true;
            }
        });

        PreferenceScreen prefAboutRate = (PreferenceScreen) this.findPreference("PrefAboutRate");
        prefAboutRate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.openOwnPlayStore(mActivity);
                return true;
            }
        });

        PreferenceScreen prefAboutRecommend = (PreferenceScreen) this.findPreference("PrefAboutRecommend");
        prefAboutRecommend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	((CommonApplication)mContext.getApplicationContext()).share(mContext);
                return true;
            }
        });

        PreferenceScreen prefAboutVersion = (PreferenceScreen) this.findPreference("PrefAboutVersion");
        // The version summary is set once, when the screen loads.
        prefAboutVersion.setSummary(getVersionName());

        PreferenceScreen prefAboutPrivacyPolicy = (PreferenceScreen) this.findPreference("PrefAboutPrivacyPolicy");
        prefAboutPrivacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                try {
                	// The com_hasAds resource flag picks which of the two policy pages is opened,
                	// so builds with ads get a different page.
                	String url = mContext.getResources().getBoolean(AppResources.BoolIds.com_hasAds) ?
		        			"https://policy.example/privacy-ads" :
		        			"https://policy.example/privacy";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NO_HISTORY keeps the opened viewer activity out of the back stack once the
                    // user leaves it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    mActivity.startActivity(intent);
                } catch (Exception ex) {
                    ErrorReporter.reportError(ex, mActivity);
                }

                return true;
            }
        });

        // Only builds with ads hand the About category and the privacy policy entry to the
        // application's configureCategory.
        if (mContext.getResources().getBoolean(AppResources.BoolIds.com_hasAds)) {
            PreferenceCategory prefAbout = (PreferenceCategory) this.findPreference("PrefAbout");
            ((CommonApplication) mContext.getApplicationContext()).configureCategory(mContext, prefAbout, prefAboutPrivacyPolicy);
        }
    }

    private String getAppName() {
        return getAppName(mContext);
    }

    /**
     * The name comes from the labelRes resource id in the application info.
     */
    private static String getAppName(Context context) {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    private String getAppNameVersion() {
        return getAppName().concat(" (").concat(getVersionName()).concat(")");
    }

    /**
     * Static form for callers without an instance; it gives the same "name (version)" format but
     * reads the version through the given context.
     */
    public static String getAppNameVersion(Context context) {
        return getAppName(context).concat(" (").concat(ErrorReporter.getVersionName(context)).concat(")");
    }

    private String getVersionName() {
        // The version is read through mActivity, while the app name is read through mContext.
        return ErrorReporter.getVersionName(mActivity);
    }
}
