/*
 * Wires the S88 export settings screen, a single-size counterpart of the S21 screen: one font-size
 * entry gets the click listener from the FontSizePreferences base, and a reset entry restores its
 * default after confirmation. Both constructors run LoadPreferences immediately, so the entries
 * must already be inflated, and the summary is refreshed at load and after each reset.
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

public class ExportS88Preference extends FontSizePreferences {
    public static final String KEY_prefExportS88ConfSizeReports = "prefExportS88ConfSizeReports";

    public ExportS88Preference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public ExportS88Preference(PreferenceFragment fragment) {
        super(fragment);
        LoadPreferences();
    }

    private void LoadPreferences() {
        // Font Size
        PreferenceScreen pref;
        Preference.OnPreferenceClickListener onPreferenceClickListener = getSizeClickListener();
        // The cast requires this key to be a PreferenceScreen in the inflated XML; an absent key
        // makes findPreference return null and the next line throw.
        pref = (PreferenceScreen) findPreference(KEY_prefExportS88ConfSizeReports);
        pref.setOnPreferenceClickListener(onPreferenceClickListener);
        setSummarySize();

        pref = (PreferenceScreen) findPreference("prefExportS88Reset");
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
                                // Commits the default string synchronously before refreshing the
                                // summary, so the summary shows the restored size; Cancel only
                                // dismisses.
                                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                                edit.putString(KEY_prefExportS88ConfSizeReports, mContext.getString(R.string.DefaultS88SizeReports));
                                edit.commit();
                                setSummarySize();
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
                return true;
            }
        });

    }

    /**
     * Passes the stored preferences, the key and the default resource to the inherited overload
     * that sets the summary.
     */
    private void setSummarySize() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        setSummarySize(preferences, KEY_prefExportS88ConfSizeReports, R.string.DefaultS88SizeReports);
    }
}
