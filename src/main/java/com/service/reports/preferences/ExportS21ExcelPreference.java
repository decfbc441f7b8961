/*
 * Keeps the spreadsheet cell positions (column and row numbers) and related options for an Excel
 * export in the default SharedPreferences, and drives the preference screen that edits them. Every
 * value is saved as a string under one of the key constants below. GetSettingsS21Excel reads them
 * back as integers into a SettingsS21Excel snapshot, falling back to integer resources for keys
 * never saved, and ResetS21 writes those same resource defaults back. On the screen, built by
 * either constructor, each entry is labelled with its current value, some titles are built, and an
 * email address is taken from a text dialog or from a contact result that arrives under request
 * code 30003.
 */
package com.service.reports.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.pdfform.FontSizePreferences;
import com.service.reports.R;

public class ExportS21ExcelPreference extends FontSizePreferences {
	/**
	 * Each key names both a SharedPreferences entry and a preference on the screen, because
	 * LoadPreferences passes the same string to setSummaryValue and setTitleSep.
	 */
	private static final String prefExportS21ExcelPublishersCount = "prefExportS21ExcelPublishersCount";
	/**
	 * Holds the email text on its own, apart from the checkbox's boolean. ResetS21 never touches
	 * it.
	 */
	private static final String KeyEmail = "prefExportS21ExcelEmail";
	private static final String prefExport21NameCol = "prefExport21NameCol";
	private static final String prefExport21NameRow = "prefExport21NameRow";
	private static final String prefExport21MaleCol = "prefExport21MaleCol";
	private static final String prefExport21MaleRow = "prefExport21MaleRow";
	private static final String prefExport21FemaleCol = "prefExport21FemaleCol";
	private static final String prefExport21FemaleRow = "prefExport21FemaleRow";
	private static final String prefExport21AddressCol = "prefExport21AddressCol";
	private static final String prefExport21AddressRow = "prefExport21AddressRow";
	private static final String prefExport21PhoneHomeCol = "prefExport21PhoneHomeCol";
	private static final String prefExport21PhoneHomeRow = "prefExport21PhoneHomeRow";
	private static final String prefExport21PhoneMobileCol = "prefExport21PhoneMobileCol";
	private static final String prefExport21PhoneMobileRow = "prefExport21PhoneMobileRow";
	private static final String prefExport21BirthDateCol = "prefExport21BirthDateCol";
	private static final String prefExport21BirthDateRow = "prefExport21BirthDateRow";
	private static final String prefExport21BaptismDateCol = "prefExport21BaptismDateCol";
	private static final String prefExport21BaptismDateRow = "prefExport21BaptismDateRow";
	private static final String prefExport21AnointedOSCol = "prefExport21AnointedOSCol";
	private static final String prefExport21AnointedOSRow = "prefExport21AnointedOSRow";
	private static final String prefExport21ElderCol = "prefExport21ElderCol";
	private static final String prefExport21ElderRow = "prefExport21ElderRow";
	private static final String prefExport21ServantCol = "prefExport21ServantCol";
	private static final String prefExport21ServantRow = "prefExport21ServantRow";
	private static final String prefExport21PioneerRegCol = "prefExport21PioneerRegCol";
	private static final String prefExport21PioneerRegRow = "prefExport21PioneerRegRow";
	private static final String prefExport21ServiceYearCol = "prefExport21ServiceYearCol";
	private static final String prefExport21ServiceYearRow = "prefExport21ServiceYearRow";
	private static final String prefExport21PlacementsCol = "prefExport21PlacementsCol";
	private static final String prefExport21VideosCol = "prefExport21VideosCol";
	private static final String prefExport21SeptemberRow = "prefExport21SeptemberRow";
	private static final String prefExport21HoursCol = "prefExport21HoursCol";
	private static final String prefExport21ReturnVisitsCol = "prefExport21ReturnVisitsCol";
	private static final String prefExport21BibleStudiesCol = "prefExport21BibleStudiesCol";
	private static final String prefExport21NotesCol = "prefExport21NotesCol";
	/**
	 * Key of the checkbox itself, which stores only a boolean. The address it controls lives under
	 * KeyEmail.
	 */
	private static final String KEY_prefExportS21ExcelSendEmail = "prefExportS21ExcelSendEmail";
	/**
	 * Contact Uri kept from onActivityResult, so that SaveSendEmail() can read it again after a
	 * permission grant arrives in onRequestPermissionsResult.
	 */
	private Uri data;
	private CheckBoxPreference prefExportS21ExcelSendEmail;

	/**
	 * LoadPreferences looks up screen preferences with findPreference and dereferences the results
	 * at once, so the superclass must have the screen ready by the time it returns.
	 */
	public ExportS21ExcelPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public ExportS21ExcelPreference(PreferenceFragment activity) {
		super(activity);
		LoadPreferences();
	}

	/**
	 * Returns an empty string when no address was ever saved, so the checkbox summary then shows
	 * nothing.
	 */
	private static String GetDefaultSendEmail(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyEmail, "");
	}

	/**
	 * Builds a fresh snapshot on each call; nothing is cached. Each position reads its column key
	 * and row key, using the resource integer when a key is absent. For example, with nothing
	 * saved and a default name column of 2 and row of 5, Name becomes Col 2, Row 5.
	 */
	public static SettingsS21Excel GetSettingsS21Excel(Context context) {
		SettingsS21Excel s = new SettingsS21Excel(context);
		s.Name = s.GetPosition(prefExport21NameCol, prefExport21NameRow,
				R.integer.DefaultS21ExcelNameCol,
				R.integer.DefaultS21ExcelNameRow);

		s.Male = s.GetPosition(prefExport21MaleCol, prefExport21MaleRow,
				R.integer.DefaultS21ExcelMaleCol,
				R.integer.DefaultS21ExcelMaleRow);
		s.Female = s.GetPosition(prefExport21FemaleCol, prefExport21FemaleRow,
				R.integer.DefaultS21ExcelFemaleCol,
				R.integer.DefaultS21ExcelFemaleRow);
		s.Address = s.GetPosition(prefExport21AddressCol, prefExport21AddressRow,
				R.integer.DefaultS21ExcelAddressCol,
				R.integer.DefaultS21ExcelAddressRow);
		s.PhoneHome = s.GetPosition(prefExport21PhoneHomeCol,
				prefExport21PhoneHomeRow, R.integer.DefaultS21ExcelPhoneHomeCol,
				R.integer.DefaultS21ExcelPhoneHomeRow);
		s.PhoneMobile = s.GetPosition(prefExport21PhoneMobileCol,
				prefExport21PhoneMobileRow,
				R.integer.DefaultS21ExcelPhoneMobileCol,
				R.integer.DefaultS21ExcelPhoneMobileRow);
		s.BirthDate = s.GetPosition(prefExport21BirthDateCol,
				prefExport21BirthDateRow, R.integer.DefaultS21ExcelBirthDateCol,
				R.integer.DefaultS21ExcelBirthDateRow);
		s.BaptismDate = s.GetPosition(prefExport21BaptismDateCol,
				prefExport21BaptismDateRow,
				R.integer.DefaultS21ExcelBaptismDateCol,
				R.integer.DefaultS21ExcelBaptismDateRow);
		s.AnointedOS = s.GetPosition(prefExport21AnointedOSCol,
				prefExport21AnointedOSRow,
				R.integer.DefaultS21ExcelAnointedOSCol,
				R.integer.DefaultS21ExcelAnointedOSRow);
		s.Elder = s.GetPosition(prefExport21ElderCol, prefExport21ElderRow,
				R.integer.DefaultS21ExcelElderCol,
				R.integer.DefaultS21ExcelElderRow);
		s.Servant = s.GetPosition(prefExport21ServantCol, prefExport21ServantRow,
				R.integer.DefaultS21ExcelServantCol,
				R.integer.DefaultS21ExcelServantRow);
		s.PioneerReg = s.GetPosition(prefExport21PioneerRegCol,
				prefExport21PioneerRegRow,
				R.integer.DefaultS21ExcelPioneerRegCol,
				R.integer.DefaultS21ExcelPioneerRegRow);
		s.ServiceYear = s.GetPosition(prefExport21ServiceYearCol,
				prefExport21ServiceYearRow,
				R.integer.DefaultS21ExcelServiceYearCol,
				R.integer.DefaultS21ExcelServiceYearRow);

		// These entries are single numbers rather than positions and go through GetValue, so a
		// blank stored value yields 0 instead of an exception.
		s.SeptemberRow = s.GetValue(prefExport21SeptemberRow,
				R.integer.DefaultS21ExcelSeptemberRow);
		s.PlacementsCol = s.GetValue(prefExport21PlacementsCol,
				R.integer.DefaultS21ExcelPlacementsCol);
		s.VideosCol = s.GetValue(prefExport21VideosCol,
				R.integer.DefaultS21ExcelVideosCol);
		s.HoursCol = s.GetValue(prefExport21HoursCol,
				R.integer.DefaultS21ExcelHoursCol);
		s.ReturnVisitsCol = s.GetValue(prefExport21ReturnVisitsCol,
				R.integer.DefaultS21ExcelReturnVisitsCol);
		s.BibleStudiesCol = s.GetValue(prefExport21BibleStudiesCol,
				R.integer.DefaultS21ExcelBibleStudiesCol);
		s.NotesCol = s.GetValue(prefExport21NotesCol,
				R.integer.DefaultS21ExcelNotesCol);

		// The stored address is copied whether or not the send-email checkbox is ticked; the
		// checkbox state is not part of the snapshot.
		s.sendToEmail = GetDefaultSendEmail(context);
		s.publishersCount = s.GetValue(prefExportS21ExcelPublishersCount,
				R.integer.DefaultS21ExcelPublishersCount);

		return s;
	}

	/**
	 * Wires the screen in a fixed order: first the info dialog, then the email checkbox and its
	 * summary, then summaries for all numeric entries, and last the built titles. Any key missing
	 * from the screen makes findPreference return null and this method throw.
	 */
	private void LoadPreferences() {
		// more info
		PreferenceScreen moreInfo = (PreferenceScreen) findPreference("prefExportS21ExcelMoreInfo");
		// Shows the dialog using the same text as getMessageMoreInfo, so the static method and the
		// screen stay in step.
		moreInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(mContext)
						.setTitle(R.string.loc_pref_print_S21)
						.setIcon(
								AppUtils.resolveThemeResourceId(mContext,
										R.attr.com_ic_info))
						.setMessage(ExportS21ExcelPreference.getMessageMoreInfo(mContext))
						.setPositiveButton(android.R.string.ok, null).show();
				return false;
			}
		});
		
		// send email
		prefExportS21ExcelSendEmail = (CheckBoxPreference) findPreference(KEY_prefExportS21ExcelSendEmail);
		SetSummarySendEmail();
		prefExportS21ExcelSendEmail
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// newValue arrives as a boxed Boolean, so equals(true) matches a tick. A
						// tick opens the dialog prefilled with the stored address, and returning
						// false rejects the change. The box stays unticked unless onOkClicked runs
						// SaveSendEmail, which ticks it; cancelling leaves it unticked.
						if (newValue.equals(true)) {
							AppUtils.showNamedInputDialogShort(
									GetDefaultSendEmail(mContext),
									R.string.loc_S21_T, R.string.loc_email_2,
									mActivity, new AppUtils.TextInputCallback() {
										public void onOkClicked(int requestId, String value) {
											SaveSendEmail(value);
										}
									});
							return false;
						}
						// Unticking is accepted as is. The address under KeyEmail and the summary
						// are left unchanged.
						return true;
					}
				});

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		
		// publishers count
		setSummaryValue(preferences, prefExportS21ExcelPublishersCount);
		
		// name
		setSummaryValue(preferences, prefExport21NameCol);
		setSummaryValue(preferences, prefExport21NameRow);
		
		// sex
		setSummaryValue(preferences, prefExport21MaleCol);
		setSummaryValue(preferences, prefExport21MaleRow);
		setSummaryValue(preferences, prefExport21FemaleCol);
		setSummaryValue(preferences, prefExport21FemaleRow);
		
		// address
		setSummaryValue(preferences, prefExport21AddressCol);
		setSummaryValue(preferences, prefExport21AddressRow);
		
		// phone
		setSummaryValue(preferences, prefExport21PhoneHomeCol);
		setSummaryValue(preferences, prefExport21PhoneHomeRow);
		setSummaryValue(preferences, prefExport21PhoneMobileCol);
		setSummaryValue(preferences, prefExport21PhoneMobileRow);
		
		// dates
		setSummaryValue(preferences, prefExport21BirthDateCol);
		setSummaryValue(preferences, prefExport21BirthDateRow);
		setSummaryValue(preferences, prefExport21BaptismDateCol);
		setSummaryValue(preferences, prefExport21BaptismDateRow);
		
		// privileges
		setSummaryValue(preferences, prefExport21AnointedOSCol);
		setSummaryValue(preferences, prefExport21AnointedOSRow);
		setSummaryValue(preferences, prefExport21ElderCol);
		setSummaryValue(preferences, prefExport21ElderRow);
		setSummaryValue(preferences, prefExport21ServantCol);
		setSummaryValue(preferences, prefExport21ServantRow);
		setSummaryValue(preferences, prefExport21PioneerRegCol);
		setSummaryValue(preferences, prefExport21PioneerRegRow);
		
		// date info
		setSummaryValue(preferences, prefExport21ServiceYearCol);
		setSummaryValue(preferences, prefExport21ServiceYearRow);
		setSummaryValue(preferences, prefExport21SeptemberRow);
		
		// report values
		setSummaryValue(preferences, prefExport21PlacementsCol);
		setSummaryValue(preferences, prefExport21VideosCol);
		setSummaryValue(preferences, prefExport21HoursCol);
		setSummaryValue(preferences, prefExport21ReturnVisitsCol);
		setSummaryValue(preferences, prefExport21BibleStudiesCol);
		setSummaryValue(preferences, prefExport21NotesCol);
		
		// titles
		// anointed os
		PreferenceCategory anointedOS = ((PreferenceCategory) findPreference("prefExport21AnointedOS"));
		anointedOS.setTitle(StringUtils.toTitle(mContext,
				StringUtils.joinParts(
						mContext.getString(R.string.loc_Anointed),
						" / ",
						mContext.getString(R.string.loc_OtherSheep))));
		
		// Titles for these seven entries are built at runtime from a value string and a unit
		// string ("Row" or "Column") instead of being fixed.
		setTitleSep(prefExport21SeptemberRow, R.string.com_MonthsSeptember_2,
				R.string.loc_Row);
		setTitleSep(prefExport21PlacementsCol, R.string.loc_Placements,
				R.string.loc_Column);
		setTitleSep(prefExport21VideosCol, R.string.loc_Video,
				R.string.loc_Column);
		setTitleSep(prefExport21HoursCol, R.string.com_time_hour_2_plural,
				R.string.loc_Column);
		setTitleSep(prefExport21ReturnVisitsCol, R.string.loc_ReturnVisit_plural,
				R.string.loc_Column);
		setTitleSep(prefExport21BibleStudiesCol, R.string.loc_BibleStudy_plural,
				R.string.loc_Column);
		setTitleSep(prefExport21NotesCol, R.string.com_notes_2,
				R.string.loc_Column);
	}
	// set title cap and separator
	private void setTitleSep(String prefKey, int valueId, int unitId) {
		Preference pref = findPreference(prefKey);
		pref.setTitle(StringUtils.toTitle(mContext, valueId, mContext.getString(unitId)));
	}

	/**
	 * Overwrites every numeric key with its resource default, written as a string.
	 * GetSettingsS21Excel reads them with getString, which throws ClassCastException on a value
	 * stored under another type. It touches no preference views, so summaries already on screen
	 * keep their old text, and the email and checkbox keys stay as they are.
	 */
	public static void ResetS21(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

		Resources res = context.getResources();

		editor.putString(prefExportS21ExcelPublishersCount,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelPublishersCount)));

		editor.putString(prefExport21NameCol,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelNameCol)));
		editor.putString(prefExport21NameRow,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelNameRow)));

		editor.putString(prefExport21MaleCol,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelMaleCol)));
		editor.putString(prefExport21MaleRow,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelMaleRow)));

		editor.putString(prefExport21FemaleCol,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelFemaleCol)));
		editor.putString(prefExport21FemaleRow,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelFemaleRow)));

		editor.putString(prefExport21AddressCol,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelAddressCol)));
		editor.putString(prefExport21AddressRow,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelAddressRow)));

		editor.putString(prefExport21PhoneHomeCol,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelPhoneHomeCol)));
		editor.putString(prefExport21PhoneHomeRow,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelPhoneHomeRow)));

		editor.putString(prefExport21PhoneMobileCol,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelPhoneMobileCol)));
		editor.putString(prefExport21PhoneMobileRow,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelPhoneMobileRow)));

		editor.putString(prefExport21BirthDateCol,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelBirthDateCol)));
		editor.putString(prefExport21BirthDateRow,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelBirthDateRow)));

		editor.putString(prefExport21BaptismDateCol,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelBaptismDateCol)));
		editor.putString(prefExport21BaptismDateRow,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelBaptismDateRow)));

		editor.putString(prefExport21AnointedOSCol,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelAnointedOSCol)));
		editor.putString(prefExport21AnointedOSRow,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelAnointedOSRow)));

		editor.putString(prefExport21ElderCol,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelElderCol)));
		editor.putString(prefExport21ElderRow,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelElderRow)));

		editor.putString(prefExport21ServantCol,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelServantCol)));
		editor.putString(prefExport21ServantRow,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelServantRow)));

		editor.putString(
				prefExport21PioneerRegCol,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelPioneerRegCol)));
		editor.putString(
				prefExport21PioneerRegRow,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelPioneerRegRow)));

		editor.putString(
				prefExport21ServiceYearCol,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelServiceYearCol)));
		editor.putString(
				prefExport21ServiceYearRow,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelServiceYearRow)));

		editor.putString(prefExport21SeptemberRow,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelSeptemberRow)));

		editor.putString(
				prefExport21PlacementsCol,
				String.valueOf(res
						.getInteger(R.integer.DefaultS21ExcelPlacementsCol)));
		editor.putString(prefExport21VideosCol,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelVideosCol)));
		editor.putString(prefExport21HoursCol,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelHoursCol)));
		editor.putString(prefExport21ReturnVisitsCol, String.valueOf(res
				.getInteger(R.integer.DefaultS21ExcelReturnVisitsCol)));
		editor.putString(prefExport21BibleStudiesCol, String.valueOf(res
				.getInteger(R.integer.DefaultS21ExcelBibleStudiesCol)));
		editor.putString(prefExport21NotesCol,
				String.valueOf(res.getInteger(R.integer.DefaultS21ExcelNotesCol)));
		// commit writes the changes synchronously before returning, unlike apply.
		editor.commit();
	}

	/**
	 * Reads an address from the contact Uri kept in data. A blank result saves nothing and leaves
	 * the checkbox as it was.
	 */
	private void SaveSendEmail() {
		String email = AppUtils.getContactEmail(mActivity, data);
		if (!StringUtils.isBlank(email)) {
			SaveSendEmail(email);
		}
	}

	/**
	 * Updates the summary, ticks the box, then saves the address through the inherited
	 * saveSettings. The text is not checked, so whatever the dialog returns, including an empty
	 * string, is stored.
	 */
	private void SaveSendEmail(String value) {
		prefExportS21ExcelSendEmail.setSummary(value);
		prefExportS21ExcelSendEmail.setChecked(true);
		saveSettings(KeyEmail, value);
	}

	/**
	 * Only RESULT_OK with request code 30003 is handled. Any exception while reading the Uri,
	 * including one from a null Intent, is caught and passed to ErrorReporter, so the screen stays
	 * open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 30003: {
			try {
				this.data = data.getData();
				SaveSendEmail();
			} catch (Exception ex) {
				ErrorReporter.report(ex, mActivity);
			}
		}
			break;
		}
	}

	/**
	 * When the permission helper reports a grant for request 30003, the contact read is tried
	 * again using the Uri stored earlier in data.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (!AppUtils.onPermissionResult(mActivity, grantResults)) {
			return;
		}
		switch (requestCode) {
		case 30003:
			SaveSendEmail();
			break;
		}
	}

	/**
	 * Shows the stored address even when the box is unticked, since the summary does not depend on
	 * the checkbox value.
	 */
	private void SetSummarySendEmail() {
		prefExportS21ExcelSendEmail.setSummary(GetDefaultSendEmail(mContext));
	}

	/**
	 * The dialog text is built from one leading string resource plus two further resources passed
	 * as an array.
	 */
	public static String getMessageMoreInfo(Context context) {
		return ErrorReporter.buildMessage(context, R.string.loc_pref_print_S21_warning1, new int[] {
				R.string.loc_pref_print_S21_warning2,
				R.string.loc_pref_print_S21_warning3 });
	}

	/**
	 * Plain snapshot of the settings taken when GetSettingsS21Excel runs. Later edits on the
	 * screen do not update an object already built.
	 */
	public static class SettingsS21Excel {
		private Context context;
		private SharedPreferences settings;
		/**
		 * Used only to turn default resource ids into integers for keys that were never saved.
		 */
		private Resources Res;

		public SettingsS21Excel(Context context) {
			this.context = context;
			settings = PreferenceManager.getDefaultSharedPreferences(context);
			Res = context.getResources();
		}

		/**
		 * Both strings are parsed with Integer.valueOf. A blank or non-numeric value throws
		 * NumberFormatException, because here there is no blank-to-0 rule as in GetValue. For
		 * example, "3" and "7" give Col 3 and Row 7.
		 */
		public static class Position {
			public int Col;
			public int Row;

			public Position(String col, String row) {
				Col = Integer.valueOf(col);
				Row = Integer.valueOf(row);
			}
		}

		/**
		 * The default is turned into a string first, so stored values and defaults go through the
		 * same parsing in Position.
		 */
		private Position GetPosition(String keyCol, String keyRow, int defCol,
				int defRow) {
			return new Position(settings.getString(keyCol,
					String.valueOf(Res.getInteger(defCol))), settings
					.getString(keyRow, String.valueOf(Res.getInteger(defRow))));
		}

		/**
		 * Returns 0 for a blank stored string and otherwise parses it. For example, a stored "12"
		 * gives 12, and an absent key whose resource default is 4 gives 4. Non-numeric text throws
		 * NumberFormatException.
		 */
		private int GetValue(String key, int def) {
			String value = settings.getString(key,
					String.valueOf(Res.getInteger(def)));
			if (StringUtils.isBlank(value)) {
				return 0;
			} else {
				return Integer.valueOf(value);
			}
		}

		/**
		 * Read from its own key through GetValue; ResetS21 restores it along with the cell
		 * positions.
		 */
		public int publishersCount;
		/**
		 * One column and row pair for each field. The names match the key pairs read in
		 * GetSettingsS21Excel.
		 */
		public Position Name, Male, Female, Address, PhoneHome, PhoneMobile,
				BirthDate, BaptismDate, AnointedOS, Elder, Servant, PioneerReg,
				ServiceYear;
		/**
		 * Single numbers, all read through GetValue: SeptemberRow is a row, and each of the others
		 * is a column.
		 */
		public int SeptemberRow, PlacementsCol, VideosCol, HoursCol,
				ReturnVisitsCol, BibleStudiesCol, NotesCol;
		/**
		 * The address saved under KeyEmail, or an empty string when none was ever saved.
		 */
		public String sendToEmail;
	}
}
