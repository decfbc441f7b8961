/*
 * Phone-number field whose dropdown suggests entries from the contacts provider's phone rows and
 * whose search button launches the system phone picker. The constructor runs setupAutoComplete and
 * installs the search listener only when it returns true. With READ_CONTACTS granted, each filter
 * pass runs queryPhones, and a selected row puts its number into the field. A picked phone comes
 * back to the host activity's onActivityResult under request code 30005.
 */
package com.service.common.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FilterQueryProvider;

import com.service.common.AppUtils;
import com.service.util.ErrorReporter;

public class PhoneContactAutoComplete extends EditTextAutoComplete {

	private SimpleCursorAdapter adapter;
	private Activity activity;
	
	public PhoneContactAutoComplete(Activity context, AttributeSet attrs) {
		super(context, attrs);
		activity = context;

		// True when contacts are readable, or on API 23 and above; below 23 without the
		// permission, the search button is hidden and gets no listener.
		if (setupAutoComplete()) {
			setOnClickSearchListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog closes only if the picker actually launched.
					if (pickPhone())
						dismissDialog();
				}
			});
		}
	}

	private Cursor queryPhones(CharSequence constraint) {
		StringBuilder where = new StringBuilder();
		where.append(CommonDataKinds.Phone.NUMBER);
		where.append(" GLOB ?").append(" OR ").append("UPPER(");
		where.append(CommonDataKinds.Phone.DISPLAY_NAME);
		where.append(") GLOB ?");
		String word = constraint.toString().toUpperCase();
		// GLOB is case-sensitive, so both the name column and the typed text are uppercased. The
		// number must start with the text, while the name may contain it anywhere; typing "ann"
		// gives "ANN*" and "*ANN*".
		String[] selectionArgs = new String[] { word + "*", "*" + word + "*" };
		String[] projection = new String[] { 
				CommonDataKinds.Phone._ID,
				CommonDataKinds.Phone.DISPLAY_NAME, 
				CommonDataKinds.Phone.NUMBER };
		ContentResolver cr = context.getContentResolver();
		return cr.query(CommonDataKinds.Phone.CONTENT_URI, projection, where.toString(), selectionArgs, null);
	}

	private boolean setupAutoComplete() {
		autoCompleteText.setInputType(InputType.TYPE_CLASS_PHONE);

		if (AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
			// create the adapter
			adapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_2, null, new String[] {
					CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER },
					new int[] { 
					android.R.id.text1,
					android.R.id.text2 }, 0);
			adapter.setFilterQueryProvider(new FilterQueryProvider() {
				public Cursor runQuery(CharSequence constraint) {
					return queryPhones(constraint);
				}
			});

			// Selecting a row puts the number, not the name, into the field.
			adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
				public CharSequence convertToString(Cursor cursor) {
					return cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				}
			});

			// set the adapter
			setAdapter(adapter);
			return true;
		}
		else if (Build.VERSION.SDK_INT < 23){
			hideSearchButton();
			return false;
		}
		// API 23 and above without the permission: no adapter is set, but the search button stays.
		return true;
	}

	public static Intent getIntentPickPhone() {
		return new Intent(Intent.ACTION_PICK, CommonDataKinds.Phone.CONTENT_URI);
	}

	public boolean pickPhone() {
		try {
			activity.startActivityForResult(getIntentPickPhone(), 30005);
			return true;
		}
		catch (Exception e) {
			ErrorReporter.report(e, activity);
			return false;
		}
	}
}
