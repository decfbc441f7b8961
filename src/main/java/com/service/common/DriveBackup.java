package com.service.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.b;
import com.google.android.gms.drive.d;
import com.google.android.gms.drive.e;
import com.service.a.ErrorReporter;
import com.service.a.StringUtils;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.files.FileExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * Connects to Google Drive for one account and backs up or restores the default database file;
 * each public entry point builds a fresh client whose connect callbacks drive the rest of the
 * flow.
 */
public class DriveBackup
{
	private Activity activity;
	private Context context;

	private boolean replaceExisting;
	/**
	 * Boxed and only set by setAutoBackup, so reportError and handleStatus unbox it and would
	 * throw if another entry point reaches them first.
	 */
	private Boolean silent;
	
	private com.google.android.gms.common.api.c driveClient;
	private String accountName;
	
	private ProgressDialog progressDialog;
	private DatabaseAdapter.BackupCallback password;
	
	private static String backupTag = "Backup";
	
	/**
	 * Returns an empty string unless the "use default account" preference is on; buildClient
	 * treats an empty name as "do nothing".
	 */
	public static String getDefaultAccount(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences.getBoolean("prefDBOnlineAccountDefault", false))
			return preferences.getString("prefAccounDefault", "");
		return "";
	}
	public DriveBackup(Context context)
	{
		this(context, getDefaultAccount(context));
	}
	
	public DriveBackup(Activity activity)
	{
		this (activity, getDefaultAccount(activity));
	}
	
	/**
	 * The password callback is handed to DatabaseAdapter.restoreFromStream when a downloaded
	 * backup is applied.
	 */
	public DriveBackup(Activity activity, DatabaseAdapter.BackupCallback password)
	{
		this(activity);
		this.password = password;
	}
	
	/**
	 * With only a Context there is no activity, so dialogs for Play Services and connection
	 * resolution are skipped.
	 */
	public DriveBackup(Context context, String accountName)
	{
		this.activity = null;
		this.context = context;
		this.accountName = accountName;
	}
	
	public DriveBackup(Activity activity, String accountName)
	{
		this.activity = activity;
		this.context = activity;
		this.accountName = accountName;
	}
	
	/**
	 * Null when the intent or its extras are missing, as when the account picker was cancelled.
	 */
	public static String getAuthAccount(Intent intent)
	{
		if (intent == null || intent.getExtras() == null)
			return null;
		
		return intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	}
	
	/**
	 * Every outcome re-enables the preference; it is only checked once the connection succeeds.
	 */
	public void connectPreference(final CheckBoxPreference preference)
	{
		connect(new com.google.android.gms.common.api.c.b()
		{
			@Override
			public void a(int i)
			{
				preference.setEnabled(true);
				preference.setSummaryOff(AppResources.StringIds.com_summaryOff);
			}

			@Override
			public void a(Bundle bundle)
			{
				preference.setEnabled(true);
				preference.setSummaryOff(AppResources.StringIds.com_summaryOff);
				preference.setChecked(true);
			}
		}
		, new com.google.android.gms.common.api.c.c_2()
		{
			@Override
			public void a(com.google.android.gms.common.b connectionResult)
			{
				preference.setEnabled(true);
				preference.setSummaryOff(AppResources.StringIds.com_summaryOff);
				resolveConnectionError(connectionResult, 1009);
			}
		});
	}

	public static Intent chooseAccountIntent()
	{
		return accountIntent(null);
	}

	public static Intent accountIntent(String selectedAccountName)
	{
		// A blank name means no preselected account in the picker.
		Account selectedAccount = StringUtils.b(selectedAccountName) ? null : new Account(selectedAccountName, "com.google");
		// From API 23 the framework's account chooser is used; older releases go through the Play
		// Services helper.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return AccountManager.newChooseAccountIntent(selectedAccount, null, new String[]{"com.google"},
					null, null, null, null);
		}
		return com.google.android.gms.common.a_2.a(selectedAccount, null, new String[]{"com.google"},
				false, null, null, null, null);
	}

	/**
	 * The progress dialog is closed first so the resolution screen is not hidden behind it.
	 */
	private void resolveConnectionError(com.google.android.gms.common.b connectionResult, int requestCode)
	{
		try
		{
			dismissProgressDialog();
			connectionResult.a(activity, requestCode);
			// A message is shown only when the client is not connected and the result had no
			// resolution to start.
			if (!getClient().e() && !connectionResult.a())
			{
				ErrorReporter.a((Context) activity, (CharSequence) getConnectionErrorMessage(connectionResult));
			}
		}
		catch (IntentSender.SendIntentException e)
		{
			ErrorReporter.a(e, activity);
		}
	}
	
	private com.google.android.gms.common.api.c.c_2 createConnectionFailedListener(final int requestCode)
	{
		return new com.google.android.gms.common.api.c.c_2()
		{
			@Override
			public void a(com.google.android.gms.common.b connectionResult)
			{
				resolveConnectionError(connectionResult, requestCode);
			}			
		};
	}


	/**
	 * Returns true only when Play Services reports status 0; otherwise it shows the platform's
	 * recovery dialog when it can, or a generic message.
	 */
	private boolean checkPlayServices()
	{
		com.google.android.gms.common.d api = com.google.android.gms.common.d.a();
		if (api != null)
		{
			int error = api.a(context);

			if (error != 0)
			{
				try
				{
					if (activity != null && api.a(error))
					{
						api.a(activity, error, 1010).show();
						return false;
					}
				}
				catch (Exception e)
				{
					// fall through to the generic message below
				}
			}
			else
				return true;
		}
		
		if (activity != null)
			ErrorReporter.b(activity, "Latest version of Google Play Service not found!");
		return false;
	}
	
	private String getConnectionErrorMessage(com.google.android.gms.common.b connectionResult)
	{
		// Status 7 gets the "not connected" text instead of the library's message.
		if (connectionResult.c() == 7)
			return context.getString(AppResources.StringIds.com_NotConnected);
		
		String error = connectionResult.e();
		if (StringUtils.b(error))
		{
			return ErrorReporter.a(context, AppResources.StringIds.com_drive_Error,
				new int[] {AppResources.StringIds.com_try_again_later});
		}
		return error;
	}
	
	/**
	 * A blank account name leaves driveClient unchanged, so a later getClient() may be null or a
	 * client left from an earlier call.
	 */
	private void buildClient(Scope scope, com.google.android.gms.common.api.c.b connectionCallbacks 
			, com.google.android.gms.common.api.c.c_2 connectionFailedListener)
	{
		try
		{
			if (StringUtils.b(accountName))
				;
			else
			{
				driveClient = new com.google.android.gms.common.api.c.a(context)
				.a(connectionCallbacks)
				.a(connectionFailedListener)
				.a(com.google.android.gms.drive.a_2.f)
				.a(scope)
				.a(accountName)
				.b();
				
				// Connection is asynchronous; the work happens in the supplied callbacks.
				driveClient.b();
			}
		}
		catch (Error e)
		{
			ErrorReporter.a(e, context);
		}
		catch (Exception e)
		{
			ErrorReporter.a(e, context);
		}
	}


	private void connect(com.google.android.gms.common.api.c.b connectionCallbacks
			, com.google.android.gms.common.api.c.c_2 connectionFailedListener)
	{
		buildClient(com.google.android.gms.drive.a_2.c, connectionCallbacks, connectionFailedListener);		
	}
	
	private com.google.android.gms.common.api.c getClient()
	{
		return driveClient;
	}

	private e getDriveApi()
	{
		return com.google.android.gms.drive.a_2.h.b(getClient());
	}
	
	private void requestSync()
	{
		com.google.android.gms.common.api.g<com.google.android.gms.common.api.f> sync =
                new com.google.android.gms.common.api.g<com.google.android.gms.common.api.f>()
		{
			@Override
			public void a(com.google.android.gms.common.api.f f)
			{
				// The query runs only after the sync request completes, so it sees the latest
				// Drive state.
				queryFiles(onDriveFileLoaded);
			}
		};
		com.google.android.gms.drive.a_2.h.c(getClient()).a(sync);
		Log.i("**DRIVE**", "requestSync");		
	}
	
	/**
	 * Disconnects the client even when silent, so every failure path ends the session.
	 */
	private void reportError(String error)
	{
		if (!silent)
			ErrorReporter.a((Context) activity, (CharSequence) ErrorReporter.a(context, AppResources.StringIds.com_BackupFailed, error));
		getClient().d();
	}

	private void reportStatusError(Status status)
	{
		reportError(status.c());
	}
	
	private void handleError(Error e)
	{
		reportError(e.getMessage());
	}

	private void handleError(Exception e)
	{
		reportError(e.getMessage());
	}
	
	/**
	 * Returns true only if the contents opened and the whole file was copied; any failure is
	 * already reported.
	 */
	private boolean copyFileToContents(b.a contentsResult, File file)
	{
		try
		{
			if (contentsResult.b().d())
			{
				FileExporter.copyStream(new FileInputStream(file), contentsResult.c().c());
				return true;
			}
			else
				reportStatusError(contentsResult.b());
		}
		catch (Error e)
		{
			handleError(e);
		}
		catch (Exception e)
		{
			handleError(e);
		}

		return false;
	}
	
	/**
	 * Runs off the main thread because copying the database and committing are blocking calls.
	 */
	private void downloadContents(final b.b_2 driveFile)
	{
		final b.b_2 finalFiles = driveFile;
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Opens the first matching file in write-only mode and blocks until the
					// contents are ready.
					b.a contentsResult = getDriveFile(driveFile)
							.a(getClient(), 536870912, null).a();
					
					File file = DatabaseAdapter.getDefaultDatabaseFile(context);
					if (copyFileToContents(contentsResult, file))
					{
						com.google.android.gms.drive.h options =
								new com.google.android.gms.drive.h.a().a(0).b();
						com.google.android.gms.drive.k changeSet =
								new com.google.android.gms.drive.k.a().a(getDeviceName()).a();
						contentsResult.c().a(getClient(), changeSet, options).a(onUploaded);
					}
				}
				catch (Error e)
				{
					handleError(e);
				}
				catch (Exception e)
				{
					handleError(e);
				}
				
				// Releases the query result whether or not the upload succeeded.
				finalFiles.a();
			}
		};
		
		thread.start();
	}
	
	
	/**
	 * Always takes the first match, so callers must check that the result count is not zero.
	 */
	private static d getDriveFile(b.b_2 driveFile)
	{
		return driveFile.c().b(0).b().b();
	}
	
	private void saveContents(b.a contentResult)
	{
		try
		{
			InputStream in = contentResult.c().b();
			DatabaseAdapter.restoreFromStream(activity, password, in);
		}
		catch (Exception e)
		{
			ErrorReporter.a(e, context);
		}
		
		
	}
	
	private String getDriveLabel()
	{
		// For example account "a@b" gives "My App Drive (a@b)".
		return "My App Drive (".concat(accountName).concat(")");
	}
	
	private void handleStatus(Status status)
	{
		String message = null;
		Activity activity = this.activity;
		// A null status is reported as a generic error even when silent.
		if (status == null)
		{
			message = context.getString(AppResources.StringIds.com_error, "");
		}
		else if (status.d())
		{
			if (!silent)
				message = ErrorReporter.a(context, AppResources.StringIds.com_BackupSaved, getDriveLabel());
		}
		else
		{
			reportStatusError(status);
			return;
		}
		
		if (message != null)
			ErrorReporter.a((Context) activity, (CharSequence) message);
	}
	
	private com.google.android.gms.common.api.g<Status> onUploaded =
            new com.google.android.gms.common.api.g<Status>()
	{
		@Override
		public void a(Status status)
		{
			handleStatus(status);
		}
	};
	
	final private com.google.android.gms.common.api.g<e.a> onFileCreated = 
            new com.google.android.gms.common.api.g<e.a>()
	{
		@Override
		public void a(e.a result)
		{
			if (result == null)
				handleStatus(null);
			else
				handleStatus(result.b());
			
		}
	};

	private void queryFiles(com.google.android.gms.common.api.g<b.b_2> callback)
	{
		try
		{
			e eDrive = null;
			e tmpDrive = getDriveApi();
			com.google.android.gms.drive.query.e query = new com.google.android.gms.drive.query.e.a()
			.a(com.google.android.gms.drive.query.f.c)
			.a();
			com.google.android.gms.drive.query.c queryRequest = new com.google.android.gms.drive.query.c.a().a(query).a();
			// Locking the API object serialises queries made through it.
			synchronized (tmpDrive)
			{
				eDrive = getDriveApi();
				eDrive.a(getClient(), queryRequest)
							.a(callback);
			}
			 
		}
		catch (Error e)
		{
			handleError(e);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	private String getDeviceName()
	{
		return Build.BRAND + " - " + Build.MODEL;
	}

	private void showProgressDialog()
	{
		dismissProgressDialog();
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setIcon(AppUtils.resolveThemeResourceId(context, AppResources.ColorRes.com_ic_file_download));
		progressDialog.setTitle(AppResources.StringIds.com_prefDBOnlineCategory);
		progressDialog.setMessage(context.getString(AppResources.StringIds.com_Downloading));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				context.getString(android.R.string.ok), (DialogInterface.OnClickListener)null);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dismissProgressDialog();
			}
		});

		progressDialog.show();
		// The OK button stays hidden until the download finishes and the backup details are shown.
		progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
	}

	private boolean isActivityFinishing() {
		if (activity == null)
			return false;

		return activity.isFinishing();
	}

	/**
	 * Skipped while the activity is finishing, since dismissing then can fail.
	 */
	private void dismissProgressDialog()
	{
		if (progressDialog != null && progressDialog.isShowing()
			&& !isActivityFinishing())
		{
			progressDialog.dismiss();
		}
	}
	private com.google.android.gms.common.api.g<b.b_2> onDriveFileLoaded =
            new com.google.android.gms.common.api.g<b.b_2>()
	{
		@Override
		public void a(b.b_2 driveFile)
		{
			// When driveFile is null this branch runs, but driveFile.a() after the branch then
			// throws.
			if (driveFile == null || driveFile.c().b() == 0)
			{
				String defaultErrorMessage = ErrorReporter.a(context, AppResources.StringIds.com_BackupNotFound, getDriveLabel());
				ErrorReporter.b(activity, ErrorReporter.a(defaultErrorMessage,
						context.getString(AppResources.StringIds.com_try_again_later)));
				dismissProgressDialog();
			}
			else
			{
				// Without a dialog there is nothing to update, so no progress listener is passed.
				d.a listener = progressDialog == null ? null : new d.a() {
					@Override
					public void a(long l, long l1) {
						// Bytes so far times 100 over total; for example 512 of 2048 gives 25.
						int progress = (int)(l * 100L / l1);
						progressDialog.setProgress(progress);
					}
				};
				getDriveFile(driveFile).a(getClient(), 268435456, listener)
						.a(onContentsOpened);
			}

			driveFile.a();
		}
	};

	private com.google.android.gms.common.api.g<b.a> onContentsOpened =
            new com.google.android.gms.common.api.g<b.a>()
	{
		@Override
		public void a(final b.a contentsResult)
		{
			if (contentsResult == null || !contentsResult.b().d())
			{
				ErrorReporter.b(activity, ErrorReporter.a(context, AppResources.StringIds.com_errorFile, getDriveLabel()));
				dismissProgressDialog();
			}
			else if (progressDialog == null)
				saveContents(contentsResult);
			else
			{
				contentsResult.c().a().b().a(getClient())
						.a(new com.google.android.gms.common.api.g<com.google.android.gms.drive.g.a>() {
					
					@Override
					public void a(com.google.android.gms.drive.g.a metaResult)
					{
						StringBuilder text = new StringBuilder(
								context.getString(AppResources.StringIds.com_PrefDBRestoreSummary));
						if (metaResult.b().d())
						{
							text.append(context.getString(AppResources.StringIds.com_sep));
							// The description line is shown only when it differs from the default
							// tag.
							if (!StringUtils.c(metaResult.a().a(), backupTag))
							{
								text.append("\n   • ").append(metaResult.a().a());
							}
							java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
							java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
							Date date = metaResult.a().c();
							text.append("\n   • ").append(dateFormat.format(date))
									.append("  ").append(timeFormat.format(date));
						}

						progressDialog.setProgress(100);
						progressDialog.setMessage(text.toString());
						Button positiveButton = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
						positiveButton.setVisibility(View.VISIBLE);
						positiveButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								saveContents(contentsResult);
								dismissProgressDialog();
							}
						});
					}
				});
			}
		}
	};
	
	private final com.google.android.gms.common.api.g<b.b_2> onSynced =
            new com.google.android.gms.common.api.g<b.b_2>()
	{
		@Override
		public void a(final b.b_2 driveFile)
		{
			if (driveFile == null)
				return;

			// No backup exists yet, so a new file is created; otherwise the existing one is
			// overwritten.
			if (driveFile.c().b() == 0)
			{
				com.google.android.gms.drive.a_2.h.a(getClient()).a(onContentsReady);
				driveFile.a();
			}
			else
				downloadContents(driveFile);
		}
	};
	
	private com.google.android.gms.common.api.g<b.a> onContentsReady = 
            new com.google.android.gms.common.api.g<b.a>()
	{
		@Override
		public void a(final b.a contentsResult)
		{
			if (contentsResult != null)
			{
				Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							File file = DatabaseAdapter.getDefaultDatabaseFile(context);
							if (copyFileToContents(contentsResult, file))
							{
								// The MIME type uses the app's authority so that backups from
								// other apps are not picked up.
								String uniqueAppType = "application/".concat(((CommonApplication)context.getApplicationContext()).getAuthority());
								com.google.android.gms.drive.k metaData = new com.google.android.gms.drive.k.a().b(uniqueAppType)
										.c(file.getName())
										.a(getDeviceName())
										.a();
								getDriveApi().a(getClient(), metaData, contentsResult.c())
										.a(onFileCreated);
							}
						}
						catch (Error e)
						{
							handleError(e);
						}
						catch (Exception e)
						{
							handleError(e);
						}
					}
				};
				thread.start();
			}

		}
	};
	
	final private com.google.android.gms.common.api.g<b.b_2> onSetSyncMode =
            new com.google.android.gms.common.api.g<b.b_2>()
	{
		@Override
		public void a(b.b_2 result)
		{
			// No matching file means nothing to do, but result.a() below still runs and throws on
			// null.
			if (result == null || result.c().b() == 0)
				;
			else
			{
				d file = getDriveFile(result);
				com.google.android.gms.common.api.d<Status> com;
				Log.i("**DRIVE**", "Drive id: " + file.a().a());
				// The flag set by restore chooses which of the two file operations is applied.
				if (replaceExisting)
				{
					com = file.c(driveClient);
					final com.google.android.gms.common.api.g<com.google.android.gms.common.api.f> callback =
							new com.google.android.gms.common.api.g<com.google.android.gms.common.api.f>()
					{
						@Override
						public void a(com.google.android.gms.common.api.f status)
						{
							Log.i("**DRIVE**", "True onResult " + status.b().toString());
							status.b().d();
						}
					};
					com.a(callback);
				}
				else
				{
					com = file.d(driveClient);
					final com.google.android.gms.common.api.g<com.google.android.gms.common.api.f> callback =
							new com.google.android.gms.common.api.g<com.google.android.gms.common.api.f>()
					{
						@Override
						public void a(com.google.android.gms.common.api.f status)
						{
							Log.i("**DRIVE**", "false onResult " + status.b().toString());
							status.b().d();
						}
					};
					com.a(callback);
				}
			}
			result.a();
		}
	};

	private com.google.android.gms.common.api.g<b.b_2> onDeleted =
            new com.google.android.gms.common.api.g<b.b_2>() {
		@Override
		public void a(b.b_2 result) {
			// An empty result only shows the "no backup" message; nothing is deleted.
			if (result == null || result.c().b() == 0)
				ErrorReporter.a(context, AppResources.StringIds.com_PrefDBBackupSummaryNenhum);
			else {
				d file = getDriveFile(result);
				file.b(getClient()).a(new com.google.android.gms.common.api.g<Status>() {
					@Override
					public void a(Status status) {
						ErrorReporter.a(context, status.d() ?
								AppResources.StringIds.com_Success : AppResources.StringIds.com_Canceled);
					}
				});
			}
		}
	};
	
	public void setAutoBackup(Boolean silent)
	{
		if (checkPlayServices())
		{
			this.silent = silent;
			connect(new com.google.android.gms.common.api.c.b()
			{
				@Override
				public void a(int i)
				{
				}

				@Override
				public void a(Bundle bundle)
				{
					queryFiles(onSynced);
				}
			}
			, new com.google.android.gms.common.api.c.c_2()
			{
				@Override
				public void a(com.google.android.gms.common.b connectionResult)
				{
					// In silent mode a failure turns auto backup off instead of asking the user,
					// but only when the context is an activity.
					if (!DriveBackup.this.silent)
					{
						resolveConnectionError(connectionResult, 1006);
					}
					else if (context instanceof Activity)
					{
						ErrorReporter.a(context, (CharSequence) ErrorReporter.a(context,
								AppResources.StringIds.com_PrefDBOnlineBackupAutoDisabled, getConnectionErrorMessage(connectionResult)));
						
						SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = preference.edit();
						editor.putBoolean("prefDBOnlineBackupAuto", false);
						editor.commit();
					}
					
				}
			});
		}
	}

	public void backupWithProgress()
	{
		backup(true);
	}

	public void backup(boolean showProgress)
	{
		if (checkPlayServices())
		{
			if (showProgress)
				showProgressDialog();

			connect(new com.google.android.gms.common.api.c.b()
			{
				@Override
				public void a(int i)
				{
				}

				@Override
				public void a(Bundle bundle)
				{
					requestSync();
				}
			}
			, createConnectionFailedListener(1007));
		}
	}
	
	public void restore(boolean replaceExisting)
	{
		if (checkPlayServices())
		{
			this.replaceExisting = replaceExisting;
			connect(new com.google.android.gms.common.api.c.b()
			{
				@Override
				public void a(int i)
				{
				}

				@Override
				public void a(Bundle bundle)
				{
					queryFiles(onSetSyncMode);
				}
			}
			, createConnectionFailedListener(1008));
		}
	}

	/**
	 * No Play Services check is made before connecting, unlike the other entry points.
	 */
	public void deleteBackup()
	{
		connect(new com.google.android.gms.common.api.c.b()
		{
			@Override
			public void a(int i)
			{
			}

			@Override
			public void a(Bundle bundle)
			{
				queryFiles(onDeleted);
			}
		}
				, createConnectionFailedListener(0));
	}

}
