/*
 * Wires the S1 export preference screen. Three font-size entries share the size click listener
 * from FontSizePreferences. A reset entry asks for confirmation before it writes the default sizes
 * back. Five congregation text entries share one string-edit listener built with the congregation
 * label. Both constructors run the same setup, and their summaries show the stored values at
 * startup and again after a reset.
 */
package com.service.reports.preferences;

import android.app.AlertDialog;
import android.content.Context;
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

@SuppressWarnings("deprecation")
public class ExportS1Preference extends FontSizePreferences {	
	// Field names
	public static final String KEY_prefExportS1ConfSizeHeader = "prefExportS1ConfSizeHeader";
	public static final String KEY_prefExportS1ConfSizeReports = "prefExportS1ConfSizeReports";
	public static final String KEY_prefExportS1ConfSizeSignature = "prefExportS1ConfSizeSignature";

	public static final String KEY_prefExportS1ConfCongregationName = "prefExportS1ConfCongregationName";
	public static final String KEY_prefExportS1ConfCongregationCity = "prefExportS1ConfCongregationCity";
	public static final String KEY_prefExportS1ConfCongregationProvince = "prefExportS1ConfCongregationProvince";
	public static final String KEY_prefExportS1ConfCongregationNumber = "prefExportS1ConfCongregationNumber";
	// Key to the field holding the name of the congregation secretary
	public static final String KEY_prefCongregationSecretary = "prefCongregationSecretary";

	public ExportS1Preference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public ExportS1Preference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	/**
	 * Each key looked up here except the province must exist in the loaded XML; a missing entry
	 * comes back null and the chained setOnPreferenceClickListener call throws
	 * NullPointerException.
	 */
	private void LoadPreferences() {
		Preference.OnPreferenceClickListener sizeListeer = getSizeClickListener();

		((PreferenceScreen) findPreference(KEY_prefExportS1ConfSizeHeader))
				.setOnPreferenceClickListener(sizeListeer);
		((PreferenceScreen) findPreference(KEY_prefExportS1ConfSizeReports))
				.setOnPreferenceClickListener(sizeListeer);
		((PreferenceScreen) findPreference(KEY_prefExportS1ConfSizeSignature))
				.setOnPreferenceClickListener(sizeListeer);
		// Fills the size summaries once at setup; the reset handler calls this again after it
		// writes the defaults.
		setSummarySize();

		((PreferenceScreen) findPreference("prefExportS1Reset"))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Nothing is written unless OK is pressed; Cancel has no listener and only
						// closes the dialog.
						AlertDialog.Builder warning = new AlertDialog.Builder(mContext)
								.setIcon(AppUtils.resolveThemeResourceId(mContext, R.attr.com_ic_warning))
								.setTitle(R.string.pdf_prefExportResetTitle)
								.setMessage(R.string.pdf_prefExportResetSummary)
								.setCancelable(true)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences prefs = PreferenceManager
												.getDefaultSharedPreferences(mContext);
										SharedPreferences.Editor editor = prefs.edit();

										// The default sizes come from string resources and are
										// stored as strings under the same keys the size entries
										// use.
										editor.putString(
												KEY_prefExportS1ConfSizeHeader,
												mContext.getString(R.string.DefaultS1SizeHeader));
										editor.putString(
												KEY_prefExportS1ConfSizeReports,
												mContext.getString(R.string.DefaultS1SizeReports));
										editor.putString(
												KEY_prefExportS1ConfSizeSignature,
												mContext.getString(R.string.DefaultS1SizeSignature));

										// commit writes synchronously, so setSummarySize on the
										// next line reads the new defaults.
										editor.commit();
										setSummarySize();
									}
								}).setNegativeButton(android.R.string.cancel, null);
						warning.show();

						return true;
					}
				});

		@SuppressWarnings("deprecation")
		Preference.OnPreferenceClickListener stringListener = getStringClickListener(R.string.loc_congregation);
		((PreferenceScreen) findPreference(KEY_prefExportS1ConfCongregationName))
				.setOnPreferenceClickListener(stringListener);
		((PreferenceScreen) findPreference(KEY_prefExportS1ConfCongregationCity))
				.setOnPreferenceClickListener(stringListener);
		// Province may be only optional, so we might not have it in the views list.
		PreferenceScreen provinceScreen = ((PreferenceScreen) findPreference(KEY_prefExportS1ConfCongregationProvince));
		// The province entry may be missing from the screen, so the listener is attached only when
		// it is found.
		if (provinceScreen != null)
			provinceScreen.setOnPreferenceClickListener(stringListener);
		((PreferenceScreen) findPreference(KEY_prefExportS1ConfCongregationNumber))
				.setOnPreferenceClickListener(stringListener);
		((PreferenceScreen) findPreference(KEY_prefCongregationSecretary))
				.setOnPreferenceClickListener(stringListener);
		// set initial summary
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
		setSummaryValue(sp, KEY_prefExportS1ConfCongregationName);
		setSummaryValue(sp, KEY_prefExportS1ConfCongregationCity);
		setSummaryValue(sp, KEY_prefExportS1ConfCongregationProvince);
		setSummaryValue(sp, KEY_prefExportS1ConfCongregationNumber);
		setSummaryValue(sp, KEY_prefCongregationSecretary);
	}

	/**
	 * Returns an empty string when no name has been stored.
	 */
	public static String getCongregationName(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				KEY_prefExportS1ConfCongregationName, "");
	}

	/**
	 * Reads the current stored sizes and refreshes the summaries of the three size entries, each
	 * paired with its default string resource.
	 */
	private void setSummarySize() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);

		setSummarySize(sp, KEY_prefExportS1ConfSizeHeader, R.string.DefaultS1SizeHeader);
		setSummarySize(sp, KEY_prefExportS1ConfSizeReports, R.string.DefaultS1SizeReports);
		setSummarySize(sp, KEY_prefExportS1ConfSizeSignature, R.string.DefaultS1SizeSignature);
	}
}
