/*
 * Reads the type of each column straight from the SQLiteCursor's CursorWindow at the current row,
 * instead of asking the Cursor. It returns the same type codes as the Cursor.getType-based helper,
 * including the extra 8 and 9 codes. It also offers checked-row helpers that scan every ListView
 * position. Because of the cast on the window line, the cursor must be an SQLiteCursor. It must
 * also sit on a valid row before the call.
 */
package com.service.common;

import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.widget.ListView;

// column types read from the CursorWindow of the current row; id columns are
// reported as 8, float columns prefixed with "dbl" as 9
//
public class CursorWindowColumnTypes {
	public static int[] getColumnTypes(Cursor cursor) {
		int[] columnTypes = new int[cursor.getColumnCount()];
		// The cast throws ClassCastException for any cursor that is not an SQLiteCursor.
		CursorWindow window = ((SQLiteCursor)cursor).getWindow();
		int position = cursor.getPosition();
		final String[] columnNames = cursor.getColumnNames();
		for (int columnIndex = 0; columnIndex < columnNames.length; columnIndex++) {
			String columnName = columnNames[columnIndex];
			// The types are read from the current row only, so a value that is null in this row
			// gives FIELD_TYPE_NULL even if other rows hold data.
			if (window.isNull(position, columnIndex)) {
				columnTypes[columnIndex] = Cursor.FIELD_TYPE_NULL;
			} else if (window.isString(position, columnIndex)) {
				columnTypes[columnIndex] = Cursor.FIELD_TYPE_STRING;
			} else if (window.isLong(position, columnIndex)) {
				switch (columnName) {
					// The default branch falls into "_id" when the name starts with "id". For
					// example, "idOwner" gives 8, "count" gives FIELD_TYPE_INTEGER, and "Disabled"
					// is pinned to FIELD_TYPE_INTEGER.
					default:
						if (!columnName.startsWith("id")) {
							columnTypes[columnIndex] = Cursor.FIELD_TYPE_INTEGER;
							break;
						}
						// fall-through
					case "_id":
						columnTypes[columnIndex] = 8;
						break;
					case "Disabled":
						columnTypes[columnIndex] = Cursor.FIELD_TYPE_INTEGER;
						break;
				}
			} else if (window.isFloat(position, columnIndex)) {
				if (columnName.startsWith("dbl")) {
					columnTypes[columnIndex] = 9;
				} else {
					columnTypes[columnIndex] = Cursor.FIELD_TYPE_FLOAT;
				}
			} else if (window.isBlob(position, columnIndex)) {
				columnTypes[columnIndex] = Cursor.FIELD_TYPE_BLOB;
			}
		}
		return columnTypes;
	}

	protected static int getCheckedCount(ListView listView) {
		int checkedCount = 0;
		for (int i = listView.getCount() - 1; i >= 0; i--) {
			if (listView.isItemChecked(i)) {
				checkedCount++;
			}
		}
		return checkedCount;
	}

	/**
	 * Walks the positions from last to first, so the ids come out in descending position order.
	 * For example, id 10 at position 1 and id 30 at position 3 give "30,10". With nothing checked
	 * it returns "".
	 */
	protected static String getCheckedIdsString(ListView listView) {
		String ids = "";
		for (int i = listView.getCount() - 1; i >= 0; i--) {
			if (listView.isItemChecked(i)) {
				ids += "," + String.valueOf(listView.getItemIdAtPosition(i));
			}
		}
		// Drops the leading comma that each append adds.
		return (ids.length() != 0 ? ids.substring(1) : ids);
	}
}
