/*
 * Drives the local database backup screen: it binds listeners to the backup, restore, send,
 * send-address, auto-backup and folder preferences, and keeps their summaries in step with the
 * backup files and stored settings. Actions that need storage permission go through AppUtils or
 * DatabaseAdapter with a request code. When the host forwards onRequestPermissionsResult, that
 * same code picks which action to resume. The backup folder and send address live in the default
 * SharedPreferences; the static getters read them, and saveSettings writes them back after a
 * folder pick or an address entry. The chosen contact Uri in mData outlives recreation through the
 * instance-state hooks.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppResources.StringIds;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.FileListActivity;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.files.FileExporter;

import java.io.File;

public class LocalBDPreference extends PreferenceBase implements AppUtils.TextInputCallback {

	/**
	 * Request codes handed to permission checks; onRequestPermissionsResult switches on them to
	 * resume the matching action, so each must stay distinct from GET_FOLDER and the other codes
	 * handled there.
	 */
	public final static int PERMISSION_BACKUP_REQUEST = 3;
	public final static int PERMISSION_RESTORE_REQUEST = 4;
	public final static int PERMISSION_SEND_REQUEST = 5;
	public final static int PERMISSION_AUTOBACKUP_REQUEST = 6;

	/**
	 * SharedPreferences keys; the folder and auto-backup keys are public so other code can read
	 * the same settings.
	 */
	public static final String KeyPrefDBLocalFolder = "prefDBLocalFolder";
	public final static String KeyPrefDBLocalBackupAuto = "prefDBLocalBackupAuto";
	private final static String KeyPrefDBLocalSendEmail = "prefDBLocalSendEmail";
	/**
	 * Request code for the FileListActivity folder picker, matched in onActivityResult.
	 */
	private final static int GET_FOLDER = 2;

	private PreferenceScreen prefDBLocalBackup;
	private PreferenceScreen prefDBLocalRestore;
	private PreferenceScreen prefDBLocalSendEmail;
	private CheckBoxPreference prefDBLocalBackupAuto;
	private PreferenceScreen prefBackupFolder;

	/**
	 * Both constructors call LoadPreferences right after the base is built, so the host must
	 * already have inflated the preference XML, as LocalBDPreferenceFragment does before
	 * constructing this.
	 */
	public LocalBDPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public LocalBDPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	// Carrega as preferencias
	private void LoadPreferences() {
		// Each lookup is cast and used at once, so a key missing from the XML throws here instead
		// of failing later.
		prefDBLocalBackup = (PreferenceScreen) findPreference("prefDBLocalBackup");
		SetSummaryprefDBLocalBackup();
		prefDBLocalBackup.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Se não não permissões perguntará agora pela permissão, se já
				// existirem avançará
				BackupFile();
				return true;
			}
		});

		prefDBLocalRestore = (PreferenceScreen) findPreference("prefDBLocalRestore");
		SetSummaryprefDBLocalRestore();
		prefDBLocalRestore.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Se não não permissões perguntará agora pela permissão, se já
				// existirem avançará
				RestoringFile();
				return true;
			}
		});

		PreferenceScreen prefDBLocalSend = (PreferenceScreen) findPreference("prefDBLocalSend");
		prefDBLocalSend.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				SendBackupFile();
				return true;
			}
		});

		prefDBLocalSendEmail = (PreferenceScreen) findPreference("prefDBLocalSendEmail");
		SetSummarySendEmail();
		prefDBLocalSendEmail.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens a short text dialog pre-filled with the stored address; the entered text
				// comes back through onOkClicked because LocalBDPreference.this is the callback.
				AppUtils.showNamedInputDialogShort(LocalBDPreference.GetDefaultEmailSending(mContext), StringIds.com_prefDBLocalCategory,
						StringIds.com_PrefDBSendEmailTitle_2, mActivity, LocalBDPreference.this);
				return true;
			}
		});

		prefDBLocalBackupAuto = (CheckBoxPreference) findPreference(KeyPrefDBLocalBackupAuto);
		prefDBLocalBackupAuto.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning false vetoes the change, so ticking the box while permission is
				// missing leaves it unchecked; the request carries PERMISSION_AUTOBACKUP_REQUEST,
				// so a later grant ticks it in onRequestPermissionsResult. Unticking never asks
				// for permission.
				if (newValue.equals(true)) // Se for para
											// auto-backup precisso de
											// permissão
				{
					if (!AppUtils.checkPermission2(mActivity, PERMISSION_AUTOBACKUP_REQUEST, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
						return false;
					return true;
				} else // senão não precisa
					return true;
			}
		});
		prefBackupFolder = (PreferenceScreen) findPreference(KeyPrefDBLocalFolder);
		SetSummaryBackupFolder();
		prefBackupFolder.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent fileFolder = new Intent(mContext, FileListActivity.class);
				// The summary holds the current folder's absolute path, set by
				// SetSummaryBackupFolder, so the picker opens there.
				String defaulFolder = prefBackupFolder.getSummary().toString();
				fileFolder.putExtra("DefaultFolder", defaulFolder);
				fileFolder.putExtra("FilterExtension", ".");
				startActivityForResult(fileFolder, GET_FOLDER);
				return true;
			}

		});

	}

	private void SetSummaryBackupFolder() {
		prefBackupFolder.setSummary(GetBackupFolder(mContext).getAbsolutePath());
	}

	/**
	 * An empty or absent setting falls back to "backups" under external storage; for example, an
	 * unset key gives <external storage>/backups. ensureDirectory runs on every call, including
	 * summary refreshes.
	 */
	public static File GetBackupFolder(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String folder = pref.getString(KeyPrefDBLocalFolder, "");
		File result;
		if (folder.length() == 0)
			result = new File(Environment.getExternalStorageDirectory(), "backups");
		else
			result = new File(folder);
		FileExporter.ensureDirectory(result);
		return result;

	}

	/**
	 * Returns an empty string when no address has been saved, which SetSummarySendEmail treats as
	 * the no-address case.
	 */
	public static String GetDefaultEmailSending(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String result = pref.getString(KeyPrefDBLocalSendEmail, "");
		return result;
	}

	// Ação dos Botões
	private void RestoringFile() {
		// Passes PERMISSION_RESTORE_REQUEST so that, if permission must be asked for, the grant
		// branch in onRequestPermissionsResult calls restoreBackup.
		DatabaseAdapter.restoreBackupAt(mActivity, null, PERMISSION_RESTORE_REQUEST); // pergunto
																						// instantaneamente
	}

	private boolean BackupFile() {
		return BackupFile(PERMISSION_BACKUP_REQUEST, true);
	}

	/**
	 * checkBackupPermission gets the request code so a later grant resumes the right action. On
	 * true, both summaries are refreshed because the last-backup date and restore file may have
	 * changed. A false result or any exception, which is reported, yields false. The button path
	 * passes force true and the send path false.
	 */
	private Boolean BackupFile(int permissionRequestCode, Boolean force) {
		// Se não não permissões perguntará agora pela permissão, se já existirem avançará
		try {
			if (DatabaseAdapter.backupDatabase(mActivity, permissionRequestCode, force)) {
				SetSummaryprefDBLocalBackup(); // atualizo a data do ultimo backup
				// Se havia um backup (mesmo antes) então posso atualizar a referencia a ultima versão do backup
				SetSummaryprefDBLocalRestore();
				return true;
			}
		} catch (Exception e) {
			ErrorReporter.report(e, mActivity);
		}
		return false;

	}

	private void SendBackupFile() {
		// Exports only after the backup step returns true; if permission is pending,
		// PERMISSION_SEND_REQUEST routes the grant back here so both steps run again.
		if (BackupFile(PERMISSION_SEND_REQUEST, false)) {
			DatabaseAdapter.exportBackup(mActivity, PERMISSION_SEND_REQUEST);
		}
	}

	// Sumary das preferencias
	private void SetSummarySendEmail() {
		String email = GetDefaultEmailSending(mContext);
		SetSummarySendEmail(email);
	}

	/**
	 * An empty address shows the hint string instead of a blank summary.
	 */
	private void SetSummarySendEmail(String email) {
		if (email.length() == 0)
			prefDBLocalSendEmail.setSummary(StringIds.com_PrefDBMakeSendEmailSummary_2);
		else
			prefDBLocalSendEmail.setSummary(email);
	}

	private String GetBackupLocalSummary() {
		// The restore file's modification time serves as the last-backup date: an existing file
		// shows its formatted lastModified timestamp, otherwise the "none" string is shown.
		File backupFile = DatabaseAdapter.getBackupFileForRestore(mContext);
		if (backupFile.exists())
			// TODO: Medir o tamanho do backup?
			return mActivity.getString(StringIds.com_PrefDBBackupSummaryUltima_2, DateUtils.formatTimestamp(backupFile.lastModified()));
		else
			return mActivity.getString(StringIds.com_PrefDBBackupSummaryNenhum_2);
	}

	private void SetSummaryprefDBLocalBackup() {
		String sumary = GetBackupLocalSummary();
		String warning = mContext.getString(StringIds.com_PrefDBBackupWarning_2);
		CharSequence warningSummary = getSummaryWarning(sumary, warning);
		prefDBLocalBackup.setSummary(warningSummary);
	}

	private void SetSummaryprefDBLocalRestore() {
		// The restore summary names the file getBackupFile proposes and adds its absolute path as
		// a tip.
		File backupProposedFile = DatabaseAdapter.getBackupFile(mContext);
		String message = mContext.getString(StringIds.com_PrefDBRestoreSummary1_2, backupProposedFile.getName());
		CharSequence tipSummary = getSummaryTip(backupProposedFile.getAbsoluteFile().toString(), message);
		prefDBLocalRestore.setSummary(tipSummary);
	}

	// Requests
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled, so a cancelled pick leaves the settings untouched.
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == GET_FOLDER) {
				try {
					Bundle extras = data.getExtras();
					// The picker returns the chosen folder under "FileName"; after saving it, the
					// folder, backup and restore summaries are all rebuilt.
					String folder = extras.getString("FileName");
					saveSettings(KeyPrefDBLocalFolder, folder);
					SetSummaryBackupFolder();
					SetSummaryprefDBLocalBackup();
					SetSummaryprefDBLocalRestore();
				} catch (Exception e) {
					ErrorReporter.report(e, mActivity);
				}
			} else if (requestCode == 30003) { // contacto escolhido para o e-mail de envio
				try {
					// The contact Uri is kept in mData so SaveSendEmail can read it again when a
					// grant for request 30003 arrives later, and so it survives recreation through
					// the instance-state hooks.
					Uri contactData = data.getData();
					mData = contactData;
					SaveSendEmail();
				} catch (Exception e) {
					ErrorReporter.report(e, mActivity);
				}
			}
		}
	};

	@Override
	public void onOkClicked(int requestCode, String text) {
		// Called by the dialog opened from prefDBLocalSendEmail; the text is stored as given, and
		// an empty string brings the hint summary back.
		SaveSendEmail(text);
	}

	private void SaveSendEmail() {
		// Looks up the address picked at mData (asking for contacts with 30003, which
		// onRequestPermissionsResult resumes); a null or empty result saves nothing.
		String email = AppUtils.getContactEmail(mActivity, mData);
		if (!StringUtils.isNullOrEmpty(email))
			SaveSendEmail(email);
	}

	private void SaveSendEmail(String email) {
		// Updates the summary before the setting so the screen shows the new address at once.
		SetSummarySendEmail(email);
		saveSettings(KeyPrefDBLocalSendEmail, email);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Stops when onPermissionResult returns false, so no action resumes for rejected grant
		// results.
		if (!AppUtils.onPermissionResult(mActivity, grantResults))
			return;

		switch (requestCode) {
		case PERMISSION_BACKUP_REQUEST: {
			// o Backup agora tem permissão
			BackupFile();
			return;
		}
		case PERMISSION_RESTORE_REQUEST: {
			DatabaseAdapter.restoreBackup(mActivity, null);
			return;
		}
		case PERMISSION_AUTOBACKUP_REQUEST: {
			// Ticking the box in code completes the change the listener vetoed while permission
			// was missing.
			prefDBLocalBackupAuto.setChecked(true);
			return;
		}
		case PERMISSION_SEND_REQUEST: {
			// Reruns the whole send path, backup then export.
			SendBackupFile();
			return;
		}
		case 24219: {
			DatabaseAdapter.exportDatabase(mContext);
			return;
		}
		case 30003: { // permissão para ler o contacto escolhido
			SaveSendEmail();
			return;
		}

		}
	}

	public static final String Key_Data = "data";

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Restores the contact Uri saved under Key_Data; a null or empty string leaves mData as it
		// was.
		String data = state.getString(Key_Data);
		if (!StringUtils.isNullOrEmpty(data))
			mData = Uri.parse(data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mData != null)
			outState.putString(Key_Data, mData.toString());

	}

	/**
	 * Contact Uri picked for the send address, kept between onActivityResult and a later
	 * permission result.
	 */
	private Uri mData;

}
