/*
 * Wires the S21 export settings screen: three font-size entries share one click listener taken
 * from the FontSizePreferences base, and a reset entry restores all three stored sizes after a
 * confirmation dialog. Both constructors run LoadPreferences right after the base constructor, so
 * the preference hierarchy must already be inflated with these keys when an instance is built.
 * Summaries are refreshed through setSummarySize at load time and again after a reset, so the
 * shown sizes match the stored strings.
 */
package com.service.reports.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.AppUtils;
import com.service.pdfform.FontSizePreferences;
import com.service.reports.R;

public class ExportS21Preference extends FontSizePreferences {
    /**
     * Keys under which the three S21 font sizes are stored as strings; the reset handler writes
     * these same keys, so the XML entries, the default resources and this class must agree.
     */
    public static final String KEY_prefExportS21ConfSizeHeader = "prefExportS21ConfSizeHeader";
    public static final String KEY_prefExportS21ConfSizeReports = "prefExportS21ConfSizeReports";
    public static final String KEY_prefExportS21ConfSizeRemarks = "prefExportS21ConfSizeRemarks";

    public ExportS21Preference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public ExportS21Preference(PreferenceFragment fragment) {
        super(fragment);
        LoadPreferences();
    }

    private void LoadPreferences() {
        // Font Size
        PreferenceScreen pref;
        // Fetched once and attached to all three size entries rather than built per entry.
        Preference.OnPreferenceClickListener onPreferenceClickListener = getSizeClickListener();
        // Each result is cast to PreferenceScreen, so every key must exist in the inflated XML as
        // that type; an absent key makes findPreference return null and the following call throw.
        pref = (PreferenceScreen) findPreference(KEY_prefExportS21ConfSizeHeader);
        pref.setOnPreferenceClickListener(onPreferenceClickListener);
        pref = (PreferenceScreen) findPreference(KEY_prefExportS21ConfSizeReports);
        pref.setOnPreferenceClickListener(onPreferenceClickListener);
        pref = (PreferenceScreen) findPreference(KEY_prefExportS21ConfSizeRemarks);
        pref.setOnPreferenceClickListener(onPreferenceClickListener);
        setSummarySize();

        pref = (PreferenceScreen) findPreference("prefExportS21Reset");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                new AlertDialog.Builder(mContext)
                        .setIcon(AppUtils.resolveThemeResourceId(mContext, R.attr.com_ic_warning))
                        .setTitle(R.string.pdf_prefExportResetTitle)
                        .setMessage(R.string.pdf_prefExportResetSummary)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK writes each default string and commits synchronously, so the
                                // setSummarySize call below reads the restored values; Cancel has
                                // no listener and only dismisses the dialog.
                                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                                edit.putString(KEY_prefExportS21ConfSizeHeader, mContext.getString(R.string.DefaultS21SizeHeader));
                                edit.putString(KEY_prefExportS21ConfSizeReports, mContext.getString(R.string.DefaultS21SizeReports));
                                edit.putString(KEY_prefExportS21ConfSizeRemarks, mContext.getString(R.string.DefaultS21SizeRemarks));
                                edit.commit();
                                setSummarySize();
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
                // Returning true marks the click as handled.
                return true;
            }
        });

    }

    /**
     * Refreshes each size entry by passing the stored preferences, its key and its default string
     * resource to the inherited three-argument overload.
     */
    private void setSummarySize() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        setSummarySize(preferences, KEY_prefExportS21ConfSizeHeader, R.string.DefaultS21SizeHeader);
        setSummarySize(preferences, KEY_prefExportS21ConfSizeReports, R.string.DefaultS21SizeReports);
        setSummarySize(preferences, KEY_prefExportS21ConfSizeRemarks, R.string.DefaultS21SizeRemarks);
    }
}
