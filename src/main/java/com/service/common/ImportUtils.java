/*
 * Drives a spreadsheet import and its help texts. showProgressDialog must run first: it creates
 * the shared static progress dialog and handler that openWorkbook, sendProgressTick and
 * updateProgress use. Workers post ticks through that handler to advance the bar, then call
 * updateProgress once to post a final result message. The handler shows that result and notifies
 * the Activity if it implements ImportCompletionListener. The other methods match imported emails
 * or phone numbers to contact lookup URIs and build the help and choice dialogs.
 */
package com.service.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import com.norvevo.excel.SheetExporter;
import com.service.common.widgets.ButtonContact;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;

import java.io.File;

public class ImportUtils {
	/**
	 * Called once the result message is shown, on an Activity that implements it.
	 */
	public interface ImportCompletionListener {
		void onFinished();
	}

	private static ProgressDialog progressDialog;

	/**
	 * Builds the column-layout text for the import help. Each addItem labels a line with the next
	 * letter of the com_alphabet resource. The other appenders add text to the current line.
	 */
	public static class ImportMessageBuilder {
		private Context context;

		private StringBuilder builder;
		private String alphabet;

		/**
		 * Counts the addItem calls so far; more items than the alphabet has letters makes charAt
		 * throw.
		 */
		private int columnIndex;

		public ImportMessageBuilder(Context context) {
			this.context = context;
			this.builder = new StringBuilder();
			this.columnIndex = 0;
			this.alphabet = context.getString(R.string.com_alphabet);
		}

		private String currentColumnLabel() {
			return context.getString(R.string.com_import_Column, alphabet.charAt(columnIndex));
		}

		public ImportMessageBuilder addYesNo() {
			return appendParenResource(R.string.com_import_YesNo);
		}

		public ImportMessageBuilder appendResourceText(int resourceId) {
			builder.append(context.getString(resourceId))
				.append(context.getString(R.string.com_sep));
			return this;
		}

		public ImportMessageBuilder addItem(String item) {
			builder.append("\n")
				.append(" \u2022 ").append(currentColumnLabel())
				.append(context.getString(R.string.com_sep))
				.append(" ").append(item);
			columnIndex++;
			return this;
		}

		public ImportMessageBuilder addGenderMW() {
			return appendParenResource(R.string.com_import_Gender_MW);
		}

		public ImportMessageBuilder appendParenResource(int resourceId) {
			builder.append(" (").append(context.getString(resourceId)).append(")");
			return this;
		}

		public ImportMessageBuilder appendSemicolonLine(int resourceId) {
			builder.append(";\n   ").append(context.getString(resourceId));
			return this;
		}

		public ImportMessageBuilder addItemResource(int resourceId) {
			return addItem(context.getString(resourceId));
		}

		@Override
		public String toString() {
			return builder.toString();
		}
	}

	/**
	 * Opens the file chooser limited to ".xls" files through the "FilterExtension" extra.
	 */
	public static Intent createFileListIntent(Context context) {
		Intent fl = new Intent(context, FileListActivity.class);
		fl.putExtra("FilterExtension", ".xls");
		return fl;
	}

	/**
	 * Returns the opened exporter, or null when opening fails or throws. Errors, as well as
	 * exceptions, are reported instead of propagated. It sizes the progress bar to the sheet's row
	 * count, so showProgressDialog must have been called first.
	 */
	public static SheetExporter openWorkbook(String path, Activity context) {
		SheetExporter se = new SheetExporter(context);
		try {
			if (se.openWorkbook(new File(path))) {
				progressDialog.setMax(se.getRowCount());
				return se;
			}
		} catch (Error e) {
			ErrorReporter.reportError(e, context);
		} catch (Exception ex) {
			ErrorReporter.reportError(ex, context);
		}
		return null;
	}

	/**
	 * Tries the email first, then each non-null phone in order, and stops at the first one that
	 * resolves to a contact. It returns null if none does.
	 */
	public static String lookupContactUri(Activity context, String email, String... phones) {
		String contactUri = (email == null ? null : lookupContactByEmail(email, context));
		if (contactUri == null) {
			for (String phone : phones) {
				if (phone != null) {
					if ((contactUri = lookupContactByPhone(phone, context)) != null) {
						break;
					}
				}
			}
		}
		return contactUri;
	}

	/**
	 * Builds a lookup URI from the first row's lookup key and appends that row's contact id. It
	 * returns null when there is no row, and also when the query fails or gives no cursor, since
	 * any exception is reported and swallowed. The cursor is always closed in finally.
	 */
	private static String queryContactUri(final Uri uri, final Context context) {
		String contactUri = null;
		Cursor c = null;
		try {
			String[] projection = new String[] {
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.Contacts._ID
			};
			c = context.getContentResolver().query(uri, projection, null, null, null);
			if (c.moveToFirst()) {
				Uri lookupUri = Uri.withAppendedPath(
					ContactsContract.Contacts.CONTENT_LOOKUP_URI,
					c.getString(0)
					);
				Uri contactContentUri = ContentUris.withAppendedId(
					lookupUri,
					c.getInt(1)
					);
				contactUri = contactContentUri.toString();
			}
		} catch (Exception ex) {
			ErrorReporter.reportError(ex, context);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return contactUri;
	}

	/**
	 * Turns dots and hyphens into spaces, then trims. For example, "J.-P. " becomes "J  P", and
	 * "..." becomes null. Null or empty input is returned unchanged.
	 */
	public static String normalizeName(String name) {
		if (!StringUtils.isEmpty(name)) {
			name = name.replace(".", " ").replace("-", " ").trim();
			if (name.equals("")) {
				name = null;
			}
		}
		return name;
	}

	public static String lookupContactByEmail(String email, Context context) {
		Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(email));
		return queryContactUri(uri, context);
	}

	/**
	 * Posts a message whose arg1 stays 0, which the handler reads as one step of progress.
	 */
	public static void sendProgressTick() {
		handler.sendMessage(handler.obtainMessage());
	}

	private static Handler handler;

	public static void updateProgress(int successes, int failures) {
		if (progressDialog != null) progressDialog.dismiss();
		Message msg = handler.obtainMessage();
		// Adds one to the failure count so that arg1 is always above 0, even with no failures. For
		// example, 5 successes and 0 failures post arg1=1 and arg2=5, which the handler tells
		// apart from a tick.
		msg.arg1 = failures + 1;
		msg.arg2 = successes;
		handler.sendMessage(msg);
	}

	/**
	 * Must run on the UI thread before the workbook is opened or any tick is sent. It replaces the
	 * shared dialog and handler, so only one import can be tracked at a time.
	 */
	public static void showProgressDialog(final Activity context, int titleResourceId) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setIcon(AppUtils.resolveThemeResourceId(context, R.attr.com_ic_file_download));
		progressDialog.setTitle(titleResourceId);
		progressDialog.setMessage(context.getString(R.string.com_import_Importing));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.show();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// arg1 > 0 marks the final result message (failures + 1), otherwise it is a progress tick
				if (msg.arg1 > 0) {
					int successes = msg.arg2;
					int failures = msg.arg1 - 1;
					String resultMessage = "";
					// Successes take priority. The zero-result text appears only when there were
					// neither successes nor failures. A failure count is added on its own line
					// after any other text.
					if (successes > 0) {
						resultMessage = context.getResources().getQuantityString(R.plurals.plurals_import_Result, successes, successes);
					} else if (failures == 0) {
						resultMessage = context.getString(R.string.com_import_ResultZero);
					}
					if (failures > 0) {
						if (resultMessage.length() > 0) {
							resultMessage += "\n";
						}
						resultMessage += context.getResources().getQuantityString(R.plurals.plurals_import_Failed, failures, failures);
					}
					ErrorReporter.showMessage(context, resultMessage);
					if (context instanceof ImportCompletionListener) {
						((ImportCompletionListener)context).onFinished();
					}
				} else {
					progressDialog.incrementProgressBy(1);
				}
			}
		};
	}

	/**
	 * The choices and messages must match in order and count. The first choice is preselected, and
	 * OK shows the help built from the message at the checked position.
	 */
	public static void showChoiceDialog(
		final Activity context,
		CharSequence[] choices,
		final ImportMessageBuilder... messages
	) {
		AlertDialog.Builder d = new AlertDialog.Builder(context);
		d.setTitle(R.string.com_import_PrefDBHelpTitle)
			.setIcon(AppUtils.resolveThemeResourceId(context, R.attr.com_ic_info))
			.setSingleChoiceItems(choices, 0, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int pos = AppUtils.getCheckedPosition(dialog);
					showImportHelp(context, messages[pos].toString());
				}
			})
			.setCancelable(true)
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * Places step3, the caller's column layout, unnumbered between steps 2 and 3.
	 */
	public static void showImportHelp(Context context, String step3) {
		new AlertDialog.Builder(context)
			.setMessage(new StringBuilder(context.getString(R.string.com_import_howto))
				.append("\n\n1- ")
				.append(ErrorReporter.formatString(context, R.string.com_import_howto1a, new int[]{R.string.com_import_howto1b}))
				.append("\n\n2- ")
				.append(context.getString(R.string.com_import_howto2))
				.append("\n\n")
				.append(step3)
				.append("\n\n3- ")
				.append(context.getString(R.string.com_import_howto3))
				.append("\n\n4- ")
				.append(context.getString(R.string.com_import_howto4))
				.append("\n\n5- ")
				.append(context.getString(R.string.com_import_howto5))
				.append("\n\n6- ")
				.append(context.getString(R.string.com_import_howto6))
				.append("\n\n7- ")
				.append(context.getString(R.string.com_import_howto7))
				.append("\n\n8- ")
				.append(context.getString(R.string.com_import_howto8))
				.toString()
			)
			.setTitle(R.string.com_import_PrefDBHelpTitle)
			.setIcon(AppUtils.resolveThemeResourceId(context, R.attr.com_ic_info))
			.setPositiveButton(android.R.string.ok, null)
			.setCancelable(true)
			.show();
	}

	/**
	 * Starts with nothing selected, so buttonListener must read the checked position itself. The
	 * file's name goes on a new line of the title.
	 */
	public static void showSingleChoiceDialog(
		final String fileName,
		Activity context,
		CharSequence[] choices,
		DialogInterface.OnClickListener buttonListener
	) {
		AlertDialog.Builder d2 = new AlertDialog.Builder(context);
		d2.setTitle(StringUtils.format(context, R.string.com_import_PrefDBTitle, "\n" + (new File(fileName)).getName()))
			.setIcon(AppUtils.resolveThemeResourceId(context, R.attr.com_ic_file_download))
			.setSingleChoiceItems(choices, -1, null)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setCancelable(true)
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * Treats the cell as a contact URI and returns its thumbnail URI. It returns null for an empty
	 * cell or when no thumbnail is found.
	 */
	public static String parseContactUri(Context context, String cell) {
		if (!StringUtils.isEmpty(cell)) {
			Uri thumbnailUri = ButtonContact.queryThumbnailUri(context, Uri.parse(cell));
			if (thumbnailUri != null) {
				return thumbnailUri.toString();
			}
		}
		return null;
	}

	public static String lookupContactByPhone(String phone, Context context) {
		Uri uri = Uri.withAppendedPath(
			ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
			Uri.encode(phone)
			);
		return queryContactUri(uri, context);
	}
}
