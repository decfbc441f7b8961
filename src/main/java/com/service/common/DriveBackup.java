/*
 * Backs up the app's default database file to the app folder of a Drive account and restores it
 * from there, using the Play services Drive API. Each public operation builds and connects a fresh
 * client for the stored account. Once connected, it lists the app folder's children newest first
 * and passes the result to one of the ResultCallback fields. A backup creates a new file or
 * overwrites the newest one on a worker thread. A restore syncs, opens the newest file, can show
 * progress and metadata in a dialog, and then hands the stream to
 * DatabaseAdapter.restoreFromStream. The fields silent, subscribe, progressDialog and driveClient
 * carry state from each public call into its asynchronous callbacks, so they are set before
 * connect is called.
 */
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

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.files.FileExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

public class DriveBackup
{
	/**
	 * Null when built through the Context overloads; alerts, error dialogs and connection
	 * resolution pass it along, while context serves strings, preferences and the client builder.
	 */
	private Activity activity;
	private Context context;

	/**
	 * Set by setChangeSubscription before connecting and read by onSetSyncMode when the query
	 * result arrives.
	 */
	private boolean subscribe;
	/**
	 * Boxed and only set by backup, so handleStatus unboxes it and would throw if another
	 * entry point reaches it first.
	 */
	private Boolean silent;
	
	/**
	 * Replaced by every buildClient call that has a non-blank account name and left as it was
	 * otherwise; every Drive call and reportError's disconnect go through it.
	 */
	private GoogleApiClient driveClient;
	/**
	 * Taken from getDefaultAccount unless a constructor is given a name explicitly.
	 */
	private String accountName;
	
	/**
	 * Created only by restore(true); the download callbacks test it for null to decide between
	 * restoring at once and showing progress plus a confirm button.
	 */
	private ProgressDialog progressDialog;
	private DatabaseAdapter.BackupCallback restoreCallback;
	
	/**
	 * A backup whose Drive description equals this tag gets no description line in the restore
	 * summary; backups written here store the device name instead.
	 */
	private static String backupTag = "Backup";
	
	/**
	 * Returns the saved account name only while the prefDBOnlineAccountDefault flag is set, so
	 * clearing that flag makes every later connection fall back to the default value regardless of
	 * the stored name.
	 */
	public static String getDefaultAccount(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences.getBoolean("prefDBOnlineAccountDefault", false))
			return preferences.getString("prefAccounDefault", "");
		return "";
	}
	/**
	 * A Context-only instance has no activity, so checkPlayServices shows no dialog or alert and
	 * simply returns false when services are missing.
	 */
	public DriveBackup(Context context)
	{
		this(context, getDefaultAccount(context));
	}
	
	public DriveBackup(Activity activity)
	{
		this (activity, getDefaultAccount(activity));
	}
	
	/**
	 * The restore callback is handed to DatabaseAdapter.restoreFromStream when a downloaded
	 * backup is applied.
	 */
	public DriveBackup(Activity activity, DatabaseAdapter.BackupCallback callback)
	{
		// Delegation runs first so the activity and default account are in place before the
		// callback is stored.
		this(activity);
		this.restoreCallback = callback;
	}
	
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
	 * Reads the account name from the chooser result built by accountIntent; returns null when the
	 * intent or its extras are absent.
	 */
	public static String getAuthAccount(Intent intent)
	{
		if (intent == null || intent.getExtras() == null)
			return null;
		
		return intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	}
	
	/**
	 * Connects with the appfolder scope to test access for a settings checkbox, re-enabling it and
	 * resetting its off summary in every outcome; it is checked only on success, and on failure
	 * resolution starts with request code 1009.
	 */
	public void connectPreference(final CheckBoxPreference preference)
	{
		connect(new GoogleApiClient.ConnectionCallbacks()
		{
			@Override
			public void onConnectionSuspended(int i)
			{
				preference.setEnabled(true);
				preference.setSummaryOff(AppResources.StringIds.com_summaryOff);
			}

			@Override
			public void onConnected(Bundle bundle)
			{
				preference.setEnabled(true);
				preference.setSummaryOff(AppResources.StringIds.com_summaryOff);
				preference.setChecked(true);
			}
		}
		, new GoogleApiClient.OnConnectionFailedListener()
		{
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult)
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

	/**
	 * Preselects the named account when the name is not blank; from API 23 the platform
	 * AccountManager chooser is used, and before that the Play services AccountPicker, both
	 * limited to the "com.google" account type.
	 */
	public static Intent accountIntent(String selectedAccountName)
	{
		Account selectedAccount = StringUtils.isBlank(selectedAccountName) ? null : new Account(selectedAccountName, "com.google");
		if (Build.VERSION.SDK_INT >= 23)
		{
			return AccountManager.newChooseAccountIntent(selectedAccount, null, new String[]{"com.google"},
					null, null, null, null);
		}
		return AccountPicker.newChooseAccountIntent(selectedAccount, null, new String[]{"com.google"},
				false, null, null, null, null);
	}

	/**
	 * Dismisses any progress dialog first so the resolution screen is not covered, then starts
	 * resolution under the given request code; the message is shown only when the client is still
	 * unconnected and the failure offers no resolution.
	 */
	private void resolveConnectionError(ConnectionResult connectionResult, int requestCode)
	{
		try
		{
			dismissProgressDialog();
			connectionResult.startResolutionForResult(activity, requestCode);
			if (!getClient().isConnected() && !connectionResult.hasResolution())
			{
				ErrorReporter.showMessage(activity, getConnectionErrorMessage(connectionResult));
			}
		}
		catch (IntentSender.SendIntentException e)
		{
			ErrorReporter.reportError(e, activity);
		}
	}
	
	/**
	 * Binds a request code into a listener so the activity result can tell which operation's
	 * resolution returned.
	 */
	private GoogleApiClient.OnConnectionFailedListener createConnectionFailedListener(final int requestCode)
	{
		return new GoogleApiClient.OnConnectionFailedListener()
		{
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult)
			{
				resolveConnectionError(connectionResult, requestCode);
			}			
		};
	}


	/**
	 * Returns true only when the availability check yields zero. A user-resolvable problem with an
	 * activity shows the Play services dialog (request code 1010) and returns false; any other
	 * problem, an exception while showing the dialog, or a missing instance reaches the generic
	 * alert, shown only when an activity exists.
	 */
	private boolean checkPlayServices()
	{
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		if (api != null)
		{
			int error = api.isGooglePlayServicesAvailable(context);

			if (error != 0)
			{
				try
				{
					if (activity != null && api.isUserResolvableError(error))
					{
						api.getErrorDialog(activity, error, 1010).show();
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
			ErrorReporter.showAlert(activity, "Latest version of Google Play Service not found!");
		return false;
	}
	
	/**
	 * Maps error code 7 to the not-connected string; otherwise uses the library's own message,
	 * falling back to the generic Drive error joined with try-again-later when that message is
	 * blank.
	 */
	private String getConnectionErrorMessage(ConnectionResult connectionResult)
	{
		if (connectionResult.getErrorCode() == 7)
			return context.getString(AppResources.StringIds.com_NotConnected);
		
		String error = connectionResult.getErrorMessage();
		if (StringUtils.isBlank(error))
		{
			return ErrorReporter.formatMessage(context, AppResources.StringIds.com_drive_Error,
				new int[] {AppResources.StringIds.com_try_again_later});
		}
		return error;
	}
	
	/**
	 * Builds and connects a new client only for a non-blank account name; with a blank name
	 * nothing connects and none of the callbacks ever run, so the caller's flow silently stops.
	 * Builder or connect failures, including Errors, are reported through context instead of
	 * propagating.
	 */
	private void buildClient(Scope scope, GoogleApiClient.ConnectionCallbacks connectionCallbacks 
			, GoogleApiClient.OnConnectionFailedListener connectionFailedListener)
	{
		try
		{
			if (StringUtils.isBlank(accountName))
				;
			else
			{
				driveClient = new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(connectionCallbacks)
				.addOnConnectionFailedListener(connectionFailedListener)
				.addApi(Drive.API)
				.addScope(scope)
				.setAccountName(accountName)
				.build();
				
				driveClient.connect();
			}
		}
		catch (Error e)
		{
			ErrorReporter.reportError(e, context);
		}
		catch (Exception e)
		{
			ErrorReporter.reportError(e, context);
		}
	}


	/**
	 * Every operation uses the appfolder scope, so only the app's hidden Drive folder is
	 * reachable.
	 */
	private void connect(GoogleApiClient.ConnectionCallbacks connectionCallbacks
			, GoogleApiClient.OnConnectionFailedListener connectionFailedListener)
	{
		buildClient(Drive.SCOPE_APPFOLDER, connectionCallbacks, connectionFailedListener);		
	}
	
	private GoogleApiClient getClient()
	{
		return driveClient;
	}

	private DriveFolder getAppFolder()
	{
		return Drive.DriveApi.getAppFolder(getClient());
	}
	
	/**
	 * Asks Drive to refresh its local cache before listing, so a restore sees backups made from
	 * other devices; the sync result is not inspected, and the query with onDriveFileLoaded runs
	 * either way.
	 */
	private void requestSync()
	{
		ResultCallback<Result> sync =
                new ResultCallback<Result>()
		{
			@Override
			public void onResult(Result f)
			{
				queryFiles(onDriveFileLoaded);
			}
		};
		Drive.DriveApi.requestSync(getClient()).setResultCallback(sync);
		Log.i("**DRIVE**", "requestSync");		
	}
	
	/**
	 * Shows the formatted backup-failed message unless silent is exactly TRUE, so a null silent
	 * from the restore path still shows it; the client is always disconnected, ending the session
	 * after any failure.
	 */
	private void reportError(String error)
	{
		if (!Boolean.TRUE.equals(silent))
			ErrorReporter.showMessage(activity, ErrorReporter.formatMessage(context, AppResources.StringIds.com_BackupFailed, error));
		getClient().disconnect();
	}

	private void reportStatusError(Status status)
	{
		reportError(status.getStatusMessage());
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
	 * Returns true only when the contents opened successfully and the whole file was copied into
	 * their output stream. A failed status or any thrown Error or Exception goes through
	 * reportError, which also disconnects, and the result is false; the local input stream is
	 * closed in every case.
	 */
	private boolean copyFileToContents(DriveApi.DriveContentsResult contentsResult, File file)
	{
		try
		{
			if (contentsResult.getStatus().isSuccess())
			{
				FileInputStream in = new FileInputStream(file);
				try {
					FileExporter.copyStream(in, contentsResult.getDriveContents().getOutputStream());
				} finally {
					FileExporter.closeQuietly(in);
				}
				return true;
			}
			else
				reportStatusError(contentsResult.getStatus());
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
	 * Overwrites the newest existing backup. await blocks, so the open, copy and commit run on a
	 * new thread. The commit result reaches onUploaded, and the metadata buffer is released after
	 * the attempt even when it failed, because both catch blocks return normally.
	 */
	private void uploadContents(final DriveApi.MetadataBufferResult driveFile)
	{
		final DriveApi.MetadataBufferResult finalFiles = driveFile;
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					DriveApi.DriveContentsResult contentsResult = getDriveFile(driveFile)
							.open(getClient(), 536870912, null).await();
					
					File file = DatabaseAdapter.getDefaultDatabaseFile(context);
					if (copyFileToContents(contentsResult, file))
					{
						ExecutionOptions options =
								new ExecutionOptions.Builder().setConflictStrategy(0).build();
						// The device name becomes the Drive description, shown later in the
						// restore summary.
						MetadataChangeSet changeSet =
								new MetadataChangeSet.Builder().setDescription(getDeviceName()).build();
						contentsResult.getDriveContents().commit(getClient(), changeSet, options).setResultCallback(onUploaded);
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
				
				finalFiles.release();
			}
		};
		
		thread.start();
	}
	
	
	/**
	 * Takes entry 0, which is the most recently modified file because queryFiles sorts descending;
	 * callers check that the buffer is not empty first.
	 */
	private static DriveFile getDriveFile(DriveApi.MetadataBufferResult driveFile)
	{
		return driveFile.getMetadataBuffer().get(0).getDriveId().asDriveFile();
	}
	
	/**
	 * Restores through the activity, which is null for Context-built instances, and the stored
	 * restoreCallback. A failure is reported through context without reportError, so the client is
	 * not disconnected here.
	 */
	private void saveContents(DriveApi.DriveContentsResult contentResult)
	{
		try
		{
			InputStream in = contentResult.getDriveContents().getInputStream();
			DatabaseAdapter.restoreFromStream(activity, restoreCallback, in);
		}
		catch (Exception e)
		{
			ErrorReporter.reportError(e, context);
		}
		
		
	}
	
	/**
	 * For an account named x this gives "My App Drive (x)", used in saved, not-found and
	 * file-error messages.
	 */
	private String getDriveLabel()
	{
		return "My App Drive (".concat(accountName).concat(")");
	}
	
	/**
	 * Called only when a backup upload or creation finishes. A null status shows the generic
	 * error, success shows the saved message naming the Drive label unless silent, and a failed
	 * status goes to reportStatusError, which also disconnects.
	 */
	private void handleStatus(Status status)
	{
		String message = null;
		if (status == null)
		{
			message = context.getString(AppResources.StringIds.com_error, "");
		}
		else if (status.isSuccess())
		{
			if (!silent)
				message = ErrorReporter.formatMessage(context, AppResources.StringIds.com_BackupSaved, getDriveLabel());
		}
		else
		{
			reportStatusError(status);
			return;
		}
		
		if (message != null)
			ErrorReporter.showMessage(activity, message);
	}
	
	/**
	 * Receives the commit result when an existing backup was overwritten.
	 */
	private ResultCallback<Status> onUploaded =
            new ResultCallback<Status>()
	{
		@Override
		public void onResult(Status status)
		{
			handleStatus(status);
		}
	};
	
	/**
	 * Receives the result of creating the first backup file; a null result is passed on as a null
	 * status.
	 */
	final private ResultCallback<DriveFolder.DriveFileResult> onFileCreated = 
            new ResultCallback<DriveFolder.DriveFileResult>()
	{
		@Override
		public void onResult(DriveFolder.DriveFileResult result)
		{
			if (result == null)
				handleStatus(null);
			else
				handleStatus(result.getStatus());
			
		}
	};

	/**
	 * Lists every child of the app folder, newest modification first, with no filter, and hands
	 * the buffer to the given callback. The lock is taken on the folder object from the first
	 * getAppFolder call, so it only orders threads that hold that same object. Setup failures go
	 * through reportError.
	 */
	private void queryFiles(ResultCallback<DriveApi.MetadataBufferResult> callback)
	{
		try
		{
			DriveFolder appFolder = null;
			DriveFolder lockFolder = getAppFolder();
			SortOrder sortOrder = new SortOrder.Builder()
			.addSortDescending(SortableField.MODIFIED_DATE)
			.build();
			Query queryRequest = new Query.Builder().setSortOrder(sortOrder).build();
			synchronized (lockFolder)
			{
				appFolder = getAppFolder();
				appFolder.queryChildren(getClient(), queryRequest)
							.setResultCallback(callback);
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

	/**
	 * Brand "acme" and model "X1" give "acme - X1".
	 */
	private String getDeviceName()
	{
		return Build.BRAND + " - " + Build.MODEL;
	}

	/**
	 * Replaces any showing dialog with a non-cancelable horizontal bar running from 0 to 100. The
	 * OK button is hidden right after show, because dialog buttons exist only once it is shown;
	 * onContentsOpened reveals it after the download. Cancel only dismisses the dialog.
	 */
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
		progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
	}

	/**
	 * Without an activity, nothing is considered finishing.
	 */
	private boolean isActivityFinishing() {
		if (activity == null)
			return false;

		return activity.isFinishing();
	}

	/**
	 * Skips dismissal while the owning activity is finishing. The field keeps its reference after
	 * dismissal, so later null checks still treat progress as enabled.
	 */
	private void dismissProgressDialog()
	{
		if (progressDialog != null && progressDialog.isShowing()
			&& !isActivityFinishing())
		{
			progressDialog.dismiss();
		}
	}
	private ResultCallback<DriveApi.MetadataBufferResult> onDriveFileLoaded =
            new ResultCallback<DriveApi.MetadataBufferResult>()
	{
		@Override
		public void onResult(DriveApi.MetadataBufferResult driveFile)
		{
			// When driveFile is null this branch runs, but driveFile.release() after the branch then
			// throws.
			if (driveFile == null || driveFile.getMetadataBuffer().getCount() == 0)
			{
				// Shown when the app folder holds no files: the not-found message with the Drive
				// label, joined with try-again-later.
				String defaultErrorMessage = ErrorReporter.formatMessage(context, AppResources.StringIds.com_BackupNotFound, getDriveLabel());
				ErrorReporter.showAlert(activity, ErrorReporter.joinMessages(defaultErrorMessage,
						context.getString(AppResources.StringIds.com_try_again_later)));
				dismissProgressDialog();
			}
			else
			{
				// A listener is attached only when a progress dialog exists.
				DriveFile.DownloadProgressListener listener = progressDialog == null ? null : new DriveFile.DownloadProgressListener() {
					@Override
					public void onProgress(long bytesDownloaded, long bytesExpected) {
						// The product is taken in long before narrowing: 512 of 2048 bytes gives
						// 51200 / 2048 = 25 percent.
						int progress = (int)(bytesDownloaded * 100L / bytesExpected);
						progressDialog.setProgress(progress);
					}
				};
				// Opens the newest backup for download; the contents arrive in onContentsOpened.
				getDriveFile(driveFile).open(getClient(), 268435456, listener)
						.setResultCallback(onContentsOpened);
			}

			driveFile.release();
		}
	};

	/**
	 * Handles the downloaded backup. A failed or missing result shows the file error and closes
	 * the dialog. Without a dialog the data is restored at once. With a dialog, the file's
	 * metadata is fetched, a summary is shown, and restoring waits until the user presses OK.
	 */
	private ResultCallback<DriveApi.DriveContentsResult> onContentsOpened =
            new ResultCallback<DriveApi.DriveContentsResult>()
	{
		@Override
		public void onResult(final DriveApi.DriveContentsResult contentsResult)
		{
			if (contentsResult == null || !contentsResult.getStatus().isSuccess())
			{
				ErrorReporter.showAlert(activity, ErrorReporter.formatMessage(context, AppResources.StringIds.com_errorFile, getDriveLabel()));
				dismissProgressDialog();
			}
			else if (progressDialog == null)
				saveContents(contentsResult);
			else
			{
				contentsResult.getDriveContents().getDriveId().asDriveFile().getMetadata(getClient())
						.setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
					
					@Override
					public void onResult(DriveResource.MetadataResult metaResult)
					{
						StringBuilder text = new StringBuilder(
								context.getString(AppResources.StringIds.com_PrefDBRestoreSummary));
						// When the metadata lookup fails, only the summary header is shown, but OK
						// is still revealed and still restores.
						if (metaResult.getStatus().isSuccess())
						{
							text.append(context.getString(AppResources.StringIds.com_sep));
							// The description line is skipped when it matches backupTag; the date
							// and time are formatted with the device's medium date and time
							// formats.
							if (!StringUtils.areEqual(metaResult.getMetadata().getDescription(), backupTag))
							{
								text.append("\n   • ").append(metaResult.getMetadata().getDescription());
							}
							java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
							java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
							Date date = metaResult.getMetadata().getModifiedDate();
							text.append("\n   • ").append(dateFormat.format(date))
									.append("  ").append(timeFormat.format(date));
						}

						// Forces the bar to full, since the download is complete whatever the
						// listener last reported.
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
	
	/**
	 * The backup path's query result. A null result ends the backup with no message. An empty
	 * folder requests new contents for onContentsReady and releases the buffer here; otherwise
	 * uploadContents overwrites the newest file and releases the buffer itself.
	 */
	private final ResultCallback<DriveApi.MetadataBufferResult> onSynced =
            new ResultCallback<DriveApi.MetadataBufferResult>()
	{
		@Override
		public void onResult(final DriveApi.MetadataBufferResult driveFile)
		{
			if (driveFile == null)
				return;

			if (driveFile.getMetadataBuffer().getCount() == 0)
			{
				Drive.DriveApi.newDriveContents(getClient()).setResultCallback(onContentsReady);
				driveFile.release();
			}
			else
				uploadContents(driveFile);
		}
	};
	
	/**
	 * Creates the first backup. On a worker thread it copies the database file into the new
	 * contents, whose status copyFileToContents checks, then creates the file in the app folder
	 * with a per-app MIME type, the file's name as title and the device name as description. A
	 * null result does nothing.
	 */
	private ResultCallback<DriveApi.DriveContentsResult> onContentsReady = 
            new ResultCallback<DriveApi.DriveContentsResult>()
	{
		@Override
		public void onResult(final DriveApi.DriveContentsResult contentsResult)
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
								// Authority "com.x.provider" gives "application/com.x.provider".
								// If the application object is not a CommonApplication, the cast
								// throws and handleError reports it.
								String uniqueAppType = "application/".concat(((CommonApplication)context.getApplicationContext()).getAuthority());
								MetadataChangeSet metaData = new MetadataChangeSet.Builder().setMimeType(uniqueAppType)
										.setTitle(file.getName())
										.setDescription(getDeviceName())
										.build();
								getAppFolder().createFile(getClient(), metaData, contentsResult.getDriveContents())
										.setResultCallback(onFileCreated);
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
	
	final private ResultCallback<DriveApi.MetadataBufferResult> onSetSyncMode =
            new ResultCallback<DriveApi.MetadataBufferResult>()
	{
		@Override
		public void onResult(DriveApi.MetadataBufferResult result)
		{
			// No matching file means nothing to do, but result.release() below still runs and throws on
			// null.
			if (result == null || result.getMetadataBuffer().getCount() == 0)
				;
			else
			{
				DriveFile file = getDriveFile(result);
				PendingResult<Status> pendingResult;
				// Only the newest file's subscription is changed; both result callbacks below just
				// log the status.
				Log.i("**DRIVE**", "Drive id: " + file.getDriveId().encodeToString());
				// The flag set by setChangeSubscription chooses which of the two file operations is applied.
				if (subscribe)
				{
					pendingResult = file.addChangeSubscription(driveClient);
					final ResultCallback<Result> callback =
							new ResultCallback<Result>()
					{
						@Override
						public void onResult(Result status)
						{
							Log.i("**DRIVE**", "True onResult " + status.getStatus().toString());
							status.getStatus().isSuccess();
						}
					};
					pendingResult.setResultCallback(callback);
				}
				else
				{
					pendingResult = file.removeChangeSubscription(driveClient);
					final ResultCallback<Result> callback =
							new ResultCallback<Result>()
					{
						@Override
						public void onResult(Result status)
						{
							Log.i("**DRIVE**", "false onResult " + status.getStatus().toString());
							status.getStatus().isSuccess();
						}
					};
					pendingResult.setResultCallback(callback);
				}
			}
			result.release();
		}
	};

	/**
	 * Deletes only the newest backup, so older files in the folder stay. Messages go through
	 * context, and the buffer is released only when it exists.
	 */
	private ResultCallback<DriveApi.MetadataBufferResult> onDeleted =
            new ResultCallback<DriveApi.MetadataBufferResult>() {
		@Override
		public void onResult(DriveApi.MetadataBufferResult result) {
			if (result == null || result.getMetadataBuffer().getCount() == 0)
				ErrorReporter.showMessage(context, AppResources.StringIds.com_PrefDBBackupSummaryNenhum);
			else {
				DriveFile file = getDriveFile(result);
				file.delete(getClient()).setResultCallback(new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						ErrorReporter.showMessage(context, status.isSuccess() ?
								AppResources.StringIds.com_Success : AppResources.StringIds.com_Canceled);
					}
				});
			}
			if (result != null)
				result.release();
		}
	};
	
	/**
	 * Stores silent before connecting so the connection callbacks read this call's value. On
	 * connection failure, a non-silent backup starts resolution with request code 1006. A silent
	 * backup from an Activity context shows why it failed and turns off the automatic backup
	 * preference; a silent backup from any other context drops the failure.
	 */
	public void backup(Boolean silent)
	{
		if (checkPlayServices())
		{
			this.silent = silent;
			connect(new GoogleApiClient.ConnectionCallbacks()
			{
				@Override
				public void onConnectionSuspended(int i)
				{
				}

				@Override
				public void onConnected(Bundle bundle)
				{
					queryFiles(onSynced);
				}
			}
			, new GoogleApiClient.OnConnectionFailedListener()
			{
				@Override
				public void onConnectionFailed(ConnectionResult connectionResult)
				{
					if (!DriveBackup.this.silent)
					{
						resolveConnectionError(connectionResult, 1006);
					}
					else if (context instanceof Activity)
					{
						ErrorReporter.showMessage(context, ErrorReporter.formatMessage(context,
								AppResources.StringIds.com_PrefDBOnlineBackupAutoDisabled, getConnectionErrorMessage(connectionResult)));
						
						SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = preference.edit();
						editor.putBoolean("prefDBOnlineBackupAuto", false);
						// commit writes synchronously, so the preference is off before the
						// callback returns.
						editor.commit();
					}
					
				}
			});
		}
	}

	public void restoreWithProgress()
	{
		restore(true);
	}

	/**
	 * The dialog is shown before connecting so it is visible during the connection and sync. Once
	 * connected the chain runs requestSync, onDriveFileLoaded and then onContentsOpened;
	 * connection failures resolve with request code 1007. If Play services are unavailable,
	 * nothing is shown or started.
	 */
	public void restore(boolean showProgress)
	{
		if (checkPlayServices())
		{
			if (showProgress)
				showProgressDialog();

			connect(new GoogleApiClient.ConnectionCallbacks()
			{
				@Override
				public void onConnectionSuspended(int i)
				{
				}

				@Override
				public void onConnected(Bundle bundle)
				{
					requestSync();
				}
			}
			, createConnectionFailedListener(1007));
		}
	}
	
	/**
	 * The flag is stored before connecting because onSetSyncMode reads it later; connection
	 * failures resolve with request code 1008.
	 */
	public void setChangeSubscription(boolean subscribe)
	{
		if (checkPlayServices())
		{
			this.subscribe = subscribe;
			connect(new GoogleApiClient.ConnectionCallbacks()
			{
				@Override
				public void onConnectionSuspended(int i)
				{
				}

				@Override
				public void onConnected(Bundle bundle)
				{
					queryFiles(onSetSyncMode);
				}
			}
			, createConnectionFailedListener(1008));
		}
	}

	/**
	 * Unlike the other operations, no Play services check runs first, and connection failures
	 * resolve with request code 0.
	 */
	public void deleteBackup()
	{
		connect(new GoogleApiClient.ConnectionCallbacks()
		{
			@Override
			public void onConnectionSuspended(int i)
			{
			}

			@Override
			public void onConnected(Bundle bundle)
			{
				queryFiles(onDeleted);
			}
		}
				, createConnectionFailedListener(0));
	}

}
