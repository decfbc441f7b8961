/*
 * Supplies the hooks the shared application layer asks of this app: an opened report database,
 * reflective access to resource tables, and the settings screens. Settings entries are produced in
 * two forms: headers carrying a fragment class name for the header-based activity, or clickable
 * preferences carrying a PREFS_ key for the screen-list path. A chosen key is later resolved
 * either to a fragment or to an XML screen loaded into the activity plus its wrapper object. The
 * current profile decides whether the export and secretary entries are offered at all.
 */
package com.service.reports;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.service.common.CommonApplication;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.reports.preferences.ExportPreference;
import com.service.reports.preferences.ExportPreferenceFragment;
import com.service.reports.preferences.ExportS1Preference;
import com.service.reports.preferences.ExportS1PreferenceFragment;
import com.service.reports.preferences.ExportS21ExcelPreference;
import com.service.reports.preferences.ExportS21ExcelPreferenceFragment;
import com.service.reports.preferences.ExportS21Preference;
import com.service.reports.preferences.ExportS21PreferenceFragment;
import com.service.reports.preferences.ExportS88Preference;
import com.service.reports.preferences.ExportS88PreferenceFragment;
import com.service.reports.preferences.GeneralPreference;
import com.service.reports.preferences.GeneralPreferenceFragment;
import com.service.reports.preferences.ImportPreference;
import com.service.reports.preferences.ImportPreferenceFragment;
import com.service.reports.preferences.ReportsPreference;
import com.service.reports.preferences.ReportsPreferenceFragment;
import com.service.reports.preferences.SecretaryPreference;
import com.service.reports.preferences.SecretaryPreferenceFragment;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Maps the "PREFS_*" keys to preference screens; getFragmentClassName, getPreference and getFragment
 * must list the same nine keys, and each returns null for an unknown key.
 */
public class MyApplication extends CommonApplication {

    /**
     * Returns the fully qualified fragment class name for a key, the same form the headers store
     * in header.fragment, so a header and its key lead to one fragment. A null key throws
     * NullPointerException because equals is called on it.
     */
    @Override
    public String getFragmentClassName(String key) {
        if (key.equals("PREFS_GENERAL")) {
            return GeneralPreferenceFragment.class.getName();
        } else if (key.equals("PREFS_REPORTS")) {
            return ReportsPreferenceFragment.class.getName();
        } else if (key.equals("PREFS_IMPORT")) {
            return ImportPreferenceFragment.class.getName();
        } else if (key.equals("PREFS_EXPORT")) {
            return ExportPreferenceFragment.class.getName();
        } else if (key.equals("PREFS_SECRETARY")) {
            return SecretaryPreferenceFragment.class.getName();
        } else if (key.equals("PREFS_EXPORT_S21")) {
            return ExportS21PreferenceFragment.class.getName();
        } else if (key.equals("PREFS_EXPORT_S21_EXCEL")) {
            return ExportS21ExcelPreferenceFragment.class.getName();
        }else if (key.equals("PREFS_EXPORT_S1")) {
            return ExportS1PreferenceFragment.class.getName();
        }else if (key.equals("PREFS_EXPORT_S88")) {
            return ExportS88PreferenceFragment.class.getName();
        } else {
            return null;
        }
    }

    @Override
    public String getAuthority() {
        return "bkr";
    }

    /**
     * Builds a new ReportDatabase on every call and opens it before returning, so callers receive
     * an adapter that is already open; the writable flag goes straight to the constructor.
     */
    @Override
    public DatabaseAdapter getDatabase(Context context, boolean writable) {
        ReportDatabase db = new ReportDatabase(context, writable);
        db.open();

        return db;
    }

    /**
     * Each of these three getters returns the public fields of the R class it names (arrays,
     * strings, plurals); keep the pairing when changing either side.
     */
    @Override
    public Field[] getArrayFields() {
        // Class.getFields returns only public fields, inherited ones included, in no guaranteed
        // order.
        return R.array.class.getFields();
    }

    @Override
    public Field[] getStringFields() {
        return R.string.class.getFields();
    }

    @Override
    public Field[] getPluralsFields() {
        return R.plurals.class.getFields();
    }

    /**
     * Adds the two entries offered on every profile, General and Reports, for the screen-list
     * path; each carries its PREFS_ key, the activity class to open and the click listener.
     * loadHeaders adds the same two entries with the same titles for the header path, so change
     * both together.
     */
    @Override
    public void bindPreference(PreferenceScreen root, Activity context, Class<?> actualClass, Preference.OnPreferenceClickListener listener) {
        root.addPreference(PreferenceBase.getPreference(R.string.com_prefConfCategory_2, "PREFS_GENERAL", context, actualClass, listener));
        root.addPreference(PreferenceBase.getPreference(R.string.loc_prefConfReports, "PREFS_REPORTS", context, actualClass, listener));
    }

    /**
     * Header-path counterpart of bindPreference: each header names its fragment class directly, so
     * that class must be one getFragmentClassName also returns. A fresh Header is created per
     * entry because target keeps the reference, and reusing one object would make both entries
     * identical.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void loadHeaders(List<PreferenceActivity.Header> target) {
        PreferenceActivity.Header header;
        header = new PreferenceActivity.Header();
        header.fragment = GeneralPreferenceFragment.class.getName();
        header.titleRes = R.string.com_prefConfCategory_2;
        target.add(header);
        header = new PreferenceActivity.Header();
        header.fragment = ReportsPreferenceFragment.class.getName();
        header.titleRes = R.string.loc_prefConfReports;
        target.add(header);
    }

    /**
     * Loads the key's XML into the container first and then wraps the container, so the wrapper is
     * built around a container that already holds that screen's preferences.
     * addPreferencesFromResource adds to the existing hierarchy, so a second call on the same
     * container adds the screen again.
     */
    @Override
    public PreferenceBase getPreference(PreferenceActivity container, String key) {
        if (key.equals("PREFS_GENERAL")) {
            container.addPreferencesFromResource(R.xml.preferences_general);
            return new GeneralPreference(container);
        } else if (key.equals("PREFS_REPORTS")) {
            container.addPreferencesFromResource(R.xml.preferences_reports);
            return new ReportsPreference(container);
        } else if (key.equals("PREFS_IMPORT")) {
            container.addPreferencesFromResource(R.xml.preferences_import);
            return new ImportPreference(container);
        } else if (key.equals("PREFS_EXPORT")) {
            container.addPreferencesFromResource(R.xml.preferences_export);
            return new ExportPreference(container);
        } else if (key.equals("PREFS_SECRETARY")) {
            container.addPreferencesFromResource(R.xml.preferences_secretary);
            return new SecretaryPreference(container);
        } else if (key.equals("PREFS_EXPORT_S21")) {
            container.addPreferencesFromResource(R.xml.preferences_export_s21);
            return new ExportS21Preference(container);
        } else if (key.equals("PREFS_EXPORT_S21_EXCEL")) {
            container.addPreferencesFromResource(R.xml.preferences_export_s21_excel);
            return new ExportS21ExcelPreference(container);
        } else if (key.equals("PREFS_EXPORT_S1")) {
            container.addPreferencesFromResource(R.xml.preferences_export_s1);
            return new ExportS1Preference(container);
        } else if (key.equals("PREFS_EXPORT_S88")) {
            container.addPreferencesFromResource(R.xml.preferences_export_s88);
            return new ExportS88Preference(container);
        } else {
            return null;
        }
    }

    /**
     * Creates a new fragment on each call; the chain mirrors getFragmentClassName, so a key added
     * there without a branch here yields null here.
     */
    @Override
    public PreferenceFragmentBase getFragment(String key) {
        if (key.equals("PREFS_GENERAL")) {
            return new GeneralPreferenceFragment();
        } else if (key.equals("PREFS_REPORTS")) {
            return new ReportsPreferenceFragment();
        } else if (key.equals("PREFS_IMPORT")) {
            return new ImportPreferenceFragment();
        } else if (key.equals("PREFS_EXPORT")) {
            return new ExportPreferenceFragment();
        } else if (key.equals("PREFS_SECRETARY")) {
            return new SecretaryPreferenceFragment();
        } else if (key.equals("PREFS_EXPORT_S21")) {
            return new ExportS21PreferenceFragment();
        } else if (key.equals("PREFS_EXPORT_S21_EXCEL")) {
            return new ExportS21ExcelPreferenceFragment();
        }
        else if (key.equals("PREFS_EXPORT_S1")) {
            return new ExportS1PreferenceFragment();
        }
        else if (key.equals("PREFS_EXPORT_S88")) {
            return new ExportS88PreferenceFragment();
        } else {
            return null;
        }
    }

    /**
     * Profile-dependent headers: Import is always added, while Export and Secretary are added only
     * when ReportHelper does not treat the profile as a publisher. The profile name is read once
     * and used both for that check and for the secretary title, which depends on it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void loadHeadersWithContext(List<PreferenceActivity.Header> target, Context context) {
        PreferenceActivity.Header header;
        String profile = ReportHelper.getProfileName (context);
        header = new PreferenceActivity.Header();
        header.fragment = ImportPreferenceFragment.class.getName();
        header.titleRes = R.string.com_import_PrefDBTitle;
        target.add(header);
        if (!ReportHelper.isPublisher (context, profile)) {
            header = new PreferenceActivity.Header();
            header.fragment = ExportPreferenceFragment.class.getName();
            header.titleRes = R.string.com_export_PrefDBTitle;
            target.add(header);
            header = new PreferenceActivity.Header();
            header.fragment = SecretaryPreferenceFragment.class.getName();
            header.titleRes = SecretaryPreference.getResTitleSecretary (context, profile);
            target.add(header);
        }
    }

    /**
     * Screen-list counterpart of loadHeadersWithContext, with the same profile rule and titles;
     * keep the two in step so both paths offer the same entries.
     */
    @Override
    public void bindPreferenceListener(PreferenceScreen root, Activity context, Class<?> actualClass, Preference.OnPreferenceClickListener listener) {
        root.addPreference(PreferenceBase.getPreference(R.string.com_import_PrefDBTitle, "PREFS_IMPORT", context, actualClass, listener));
        String profile = ReportHelper.getProfileName (context);
        if (!ReportHelper.isPublisher (context, profile)) {
            root.addPreference(PreferenceBase.getPreference(R.string.com_export_PrefDBTitle, "PREFS_EXPORT", context, actualClass, listener));
            root.addPreference(PreferenceBase.getPreference(SecretaryPreference.getResTitleSecretary (context, profile), "PREFS_SECRETARY", context, actualClass, listener));
        }
    }

    /**
     * Constant app identifier handed to the shared layer.
     */
    @Override
    public String getAppId() {
        return "ServiceReports";
    }

    /**
     * Returns a resource id, not the array itself; the names and values arrays are supplied
     * together and should be edited together.
     */
    @Override
    public int getLanguageNamesArray() {
        return R.array.LanguagesName;
    }

    @Override
    public int getLanguageValuesArray() {
        return R.array.LanguagesValues;
    }
}
