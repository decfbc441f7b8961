package com.service.common;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.widget.ListView;

// column types via Cursor.getType(int); id columns are reported as 8,
// float columns prefixed with "dbl" as 9
//
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CursorColumnTypes {
	protected static int getCheckedCount(ListView listView) {
		return listView.getCheckedItemCount();
	}

	public static int getColumnType(Cursor cursor, String columnName, int columnIndex) {
		final int colType = cursor.getType(columnIndex);

		switch (colType) {
		case Cursor.FIELD_TYPE_NULL:
			return colType;
		case Cursor.FIELD_TYPE_INTEGER:
			// "Disabled" stays a plain integer. "_id" and names starting with "id" fall through to
			// 8.
			switch (columnName) {
			default:
				if (!columnName.startsWith("id")) {
					return Cursor.FIELD_TYPE_INTEGER;
				}
				// fall-through
			case "_id":
				return 8;
			case "Disabled":
				return Cursor.FIELD_TYPE_INTEGER;
			}
		case Cursor.FIELD_TYPE_FLOAT:
			if (columnName.startsWith("dbl")) {
				return 9;
			}
			return colType;
		case Cursor.FIELD_TYPE_STRING:
			return colType;
		default:
			return -1;
		}
	}

	public static int[] getColumnTypes(Cursor cursor) {
		final int[] columnTypes = new int[cursor.getColumnCount()];

		// The loop fills by position, so columns that share a name each get their own slot.
		final String[] columnNames = cursor.getColumnNames();
		for (int columnIndex = 0; columnIndex < columnNames.length; columnIndex++) {
			String columnName = columnNames[columnIndex];
			columnTypes[columnIndex] = getColumnType(cursor, columnName, columnIndex);
		}
		return columnTypes;
	}
}
