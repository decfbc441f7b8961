/*
 * Extends the auto-complete field so that it suggests e-mail addresses from the contacts provider.
 * The search button opens the system e-mail picker. When READ_CONTACTS is granted, a cursor
 * adapter runs queryEmails for each filter constraint and puts the chosen address into the field.
 * Before Android M, a missing permission hides the search button. The picker result comes back to
 * the hosting activity under the request code used in startPicker.
 */
package com.service.common.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FilterQueryProvider;

import com.service.util.ErrorReporter;
import com.service.common.AppUtils;
import com.service.common.R;

public class EmailAutoComplete extends EditTextAutoComplete {
	private Activity activity;
	private SimpleCursorAdapter contactAdapter;

	public EmailAutoComplete(Activity activity, AttributeSet attrs) {
		super(activity, attrs);
		this.activity = activity;
		// The click listener is attached only when setupContacts returns true.
		if (setupContacts()) {
			setOnClickSearchListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The registered dialog is cancelled only after the picker has actually
					// launched.
					if (startPicker()) {
						dismissDialog();
					}
				}
			});
		}
	}

	private Cursor queryEmails(CharSequence constraint) {
		StringBuilder selection = new StringBuilder();
		// GLOB in SQLite is case-sensitive, so both the columns and the arguments are upper-cased.
		selection.append("UPPER(").append(ContactsContract.CommonDataKinds.Email.DATA).append(") GLOB ?");
		selection.append(" OR UPPER(").append("display_name").append(") GLOB ?");
		String upperText = constraint.toString().toUpperCase();

		// Worked example: typing "jo" gives "JO*", matching addresses that start with JO, and
		// "*JO*", matching names that contain JO.
		String[] args = new String[] { upperText + "*", "*" + upperText + "*" };
		// CursorAdapter needs the _id column in the projection.
		String[] proj = new String[] { Email._ID, "display_name", Email.DATA };
		return context.getContentResolver().query(Email.CONTENT_URI, proj, selection.toString(), args, null);
	}

	private boolean setupContacts() {
		// Replaces the inherited input type with the text class and the e-mail variation.
		autoCompleteText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		if (AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
			final String[] fieldsFrom = { "display_name", Email.DATA };
			final int[] fieldsTo = { android.R.id.text1, android.R.id.text2 };
			// The adapter starts with no cursor. Each filter pass supplies a new cursor from
			// queryEmails.
			contactAdapter = new SimpleCursorAdapter(context, R.layout.com_simple_list_item_2, null, fieldsFrom, fieldsTo, 0);
			contactAdapter.setFilterQueryProvider(new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) {
					return queryEmails(constraint);
				}
			});
			contactAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
				@Override
				public CharSequence convertToString(Cursor cursor) {
					// Choosing a suggestion puts the address itself into the field, not the
					// display name.
					return cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				}
			});
			setAdapter(contactAdapter);
			return true;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			hideSearchButton();
			return false;
		}
		// On M and later without the permission, the picker button stays active but no suggestion
		// adapter is set.
		return true;
	}

	public static Intent getIntentPickEmail() {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Email.CONTENT_URI);
		contactPickerIntent.setType(Email.CONTENT_TYPE);
		return contactPickerIntent;
	}

	public boolean startPicker() {
		try {
			// 30003: request code for the e-mail picker result
			activity.startActivityForResult(getIntentPickEmail(), 30003);
			return true;
		} catch (Exception e) {
			// Any failure to launch is reported, and false keeps the dialog open.
			ErrorReporter.report(e, activity);
		}
		return false;
	}
}
