/*
 * Wires the online database backup settings screen to DriveBackup through click and change
 * listeners on preferences looked up by key. These listeners handle backup, restore, choosing a
 * default account, automatic backup and clearing the remote backup. When no default account is
 * stored, an account chooser is started for result. onActivityResult, forwarded by the host, then
 * resumes the interrupted action by its request code. The chosen account is held in myDriveAccount
 * between the click and the result, and it is written under prefAccounDefault when picked as the
 * default.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DriveBackup;
import com.service.common.AppResources;
import com.service.common.actionbar.DatabaseAdapter;

public class OnlineBDPreference extends PreferenceBase {
	public static final String KeyPrefDBOnlineBackupAuto = "prefDBOnlineBackupAuto";
	public static final String KeyPrefDBOnlineRestoreMenu = "prefDBOnlineRestoreMenu";
	
	/**
	 * Account for the next backup or restore; readAccount or readDefaultAccount set it just before
	 * saveFileToDrive or restoreFileFromDrive reads it.
	 */
	private String myDriveAccount;
	
	private CheckBoxPreference prefDBOnlineAccountDefault, prefDBOnlineBackupAuto, prefDBOnlineRestoreMenu;
	private Preference prefDBOnlineBackupClear;
	
	public OnlineBDPreference(PreferenceActivity activity) {
		super(activity);
		// LoadPreferences looks up preferences through findPreference, so the base constructor
		// must have stored the host first.
		LoadPreferences();
	}
	
	public OnlineBDPreference(PreferenceFragment activity) {
		super(activity);
		LoadPreferences();
	}
	
	private String GetAccountDefault() {
		return DriveBackup.getDefaultAccount(mContext);
	}
	
	/**
	 * Each findPreference result is cast and used directly, so the loaded preference XML must
	 * contain every key used here.
	 */
	private void LoadPreferences() {
		PreferenceScreen pref = ((PreferenceScreen)findPreference("prefDBOnlineBackup"));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// The message shows when hasNoBackupData returns true; only a false result goes on
				// to check the account and upload.
				if (DatabaseAdapter.hasNoBackupData(mActivity))
					ErrorReporter.showMessage(mContext, AppResources.string.com_PrefDBBackupSummaryEmpty_2);
				else if (readDefaultAccount(1003))
					saveFileToDrive();
				return true;
			}
		});
		// Restore needs only an account, with no empty-data check; request code 1004 lets
		// onActivityResult resume the restore after a chooser.
		pref = ((PreferenceScreen)findPreference("prefDBOnlineRestore"));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				if (readDefaultAccount(1004))
					restoreFileFromDrive();
				return true;
			}
		});
		prefDBOnlineAccountDefault = (CheckBoxPreference)findPreference("prefDBOnlineAccountDefault");
		prefDBOnlineAccountDefault.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Returning false keeps the box unchecked while the chooser runs; case 1005 in
				// onActivityResult checks it only once an account is read.
				if (newValue.equals(true))
				{
					chooseDefaultAccount();
					return false;
				}
				else
				{
					// Turning the default account off also unchecks automatic backup, which relies
					// on that account.
					SetAccountDefault(false);
					prefDBOnlineBackupAuto.setChecked(false);
					return true;
				}
			}
		});
		prefDBOnlineBackupAuto = (CheckBoxPreference)findPreference(KeyPrefDBOnlineBackupAuto);
		prefDBOnlineBackupAuto.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Enabling never checks the box here: with a default account connectAutoBackup
				// hands the preference to DriveBackup, otherwise the chooser runs and case 1005
				// connects afterwards.
				if (newValue.equals(true))
				{
					if (prefDBOnlineAccountDefault.isChecked())
						connectAutoBackup();
					else
						chooseDefaultAccount();
					return false;
				}
				return true;
			}
		});
		prefDBOnlineRestoreMenu = (CheckBoxPreference)findPreference(KeyPrefDBOnlineRestoreMenu);
		prefDBOnlineRestoreMenu.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				return true;
			}
		});
		prefDBOnlineBackupClear = findPreference("prefDBOnlineBackupClear");
		prefDBOnlineBackupClear.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Deletion runs only from the positive button; the click itself returns false.
				new AlertDialog.Builder(mContext)
			    .setIcon(AppUtils.resolveThemeResourceId(mContext, AppResources.attr.com_ic_warning)).setTitle(AppResources.string.com_Warning_2)
			    .setMessage(AppResources.string.com_prefDBOnlineBackupClearSummary)
				.setPositiveButton(
						android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new DriveBackup(mActivity).deleteBackup();
							}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
				return false;
			}
		});
		// Runs after every field above is assigned, since SetAccountDefault reads three of them.
		SetAccountDefault();
	}
	
	private void SetAccountDefault()
	{
		SetAccountDefault(prefDBOnlineAccountDefault.isChecked());
	}
	
	/**
	 * The summary always shows the stored default account; only the restore-menu and clear-backup
	 * items follow the flag.
	 */
	private void SetAccountDefault(boolean enabled)
	{
		prefDBOnlineAccountDefault.setSummaryOn(GetAccountDefault());
		prefDBOnlineRestoreMenu.setEnabled(enabled);
		prefDBOnlineBackupClear.setEnabled(enabled);
	}
	
	private void chooseDefaultAccount()
	{
		startActivityForResult(
				DriveBackup.chooseAccountIntent(),
				1005);
	}
	
	private void connectAutoBackup()
	{
		// The checkbox is disabled and shows a connecting summary before
		// DriveBackup.connectPreference receives the preference itself.
		prefDBOnlineBackupAuto.setEnabled(false);
		prefDBOnlineBackupAuto.setSummaryOff(AppResources.string.com_drive_Connecting);
		new DriveBackup(mActivity).connectPreference(prefDBOnlineBackupAuto);
	}
	
	/**
	 * True only when the chooser result yields a non-empty account; myDriveAccount is overwritten
	 * even when it is empty.
	 */
	private boolean readAccount(Intent data)
	{
		myDriveAccount = DriveBackup.getAuthAccount(data);
		return !StringUtils.isEmpty(myDriveAccount);
	}
	
	/**
	 * Returns true when a default account is stored, so the caller proceeds at once; otherwise it
	 * starts the chooser with reqCode and returns false. For example, a backup click with no
	 * stored account starts the chooser with 1003, and case 1003 uploads once an account comes
	 * back.
	 */
	private boolean readDefaultAccount(int reqCode)
	{
		myDriveAccount = GetAccountDefault();
		if (StringUtils.isEmpty(myDriveAccount))
		{
			startActivityForResult(DriveBackup.chooseAccountIntent(), reqCode);
			return false;
		}
		return true;
	}
	private void restoreFileFromDrive()
	{
		new DriveBackup(mActivity, myDriveAccount).restoreWithProgress();
	}
	
	private void saveFileToDrive() {
		ErrorReporter.showMessage(mActivity,
				AppResources.string.com_UploadingFile);
		new DriveBackup(mActivity, myDriveAccount).backup(false);
	}
	
	private void setRestoreAutoFromDrive(boolean subscribe)
	{
		new DriveBackup(mActivity).setChangeSubscription(subscribe);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled chooser, drops the pending action.
		if (resultCode == Activity.RESULT_OK)
			switch (requestCode) {
				// default account chosen
				case 1005:
					if (readAccount(data))
					{
						saveDefaultAccount();
						prefDBOnlineAccountDefault.setChecked(true);
						connectAutoBackup();
					}
					// Runs even when no account was read, refreshing the summary and enabled state
					// from the checkbox.
					SetAccountDefault();
					return;
				case 1009:
					prefDBOnlineBackupAuto.setChecked(true);
					return;
				// account chosen for a backup
				case 1003:
					if (readAccount(data))
						saveFileToDrive();
					return;
				case 1006:
					saveFileToDrive();
					return;
				// account chosen for a restore
				case 1004:
					if (readAccount(data))
						restoreFileFromDrive();
					return;
				case 1007:
					restoreFileFromDrive();
					return;
				default:
					return;
			}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Proceeds only when AppUtils.onPermissionResult accepts the grant results; 24219 then
		// exports the database.
		if (AppUtils.onPermissionResult(mActivity, grantResults))
			switch (requestCode) {
				case 24219:
					DatabaseAdapter.exportDatabase(mContext);
					return;
				default:
					return;
			}
	}
	
	/**
	 * Writes myDriveAccount to the default shared preferences under prefAccounDefault.
	 */
	public void saveDefaultAccount()
	{
		saveSettings("prefAccounDefault", myDriveAccount);
	}
}
