/*
 * Adapts a cursor to list rows of two kinds. Rows whose "_id" is 0 are inflated from a separate
 * layout, report view type 0 and are disabled. All other rows use the normal binding, report view
 * type 1 and are enabled. The adapter keeps its own copy of the cursor reference and of the "_id"
 * column index, refreshed by the constructor and by swapCursor; getCount, getItemViewType and
 * isEnabled all read that copy.
 */
package com.service.common.actionbar;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.service.util.ErrorReporter;

public class CursorListAdapter extends SimpleCursorAdapter {
	private int layoutId;
	private int idColumnIndex;
	private int dataViewType = 1;
	/**
	 * Kept in step with the base adapter's cursor so counts and view types come from the same
	 * rows; null means an empty list.
	 */
	private Cursor cursor;
	private LayoutInflater inflater;

	
	public CursorListAdapter(Context context, int layout, int emptyLayout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
		updateCursor(c);
		
		inflater = LayoutInflater.from(context);
		layoutId = emptyLayout;
	}

	public static Boolean isZeroId(long id) {
		return (id == Long.valueOf(0L).longValue());
	}

	// Rows with id 0 use the separate layout.
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if (isZeroIdAt(cursor)) {
			return inflater.inflate(layoutId, parent, false);
		}
		return super.newView(context, cursor, parent);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		updateCursor(cursor);
		return super.swapCursor(cursor);
	}

	@Override
	public int getCount() {
		if (cursor == null)
			return 0;
		return cursor.getCount();
	}

	@Override
	public int getItemViewType(int position) {
		try {
			// moveToPosition puts the cursor on this row so isZeroIdAt reads its id; a failed move
			// falls through to type 0, which makes the row disabled.
			if (cursor != null && cursor.moveToPosition(position)) {
				if (!isZeroIdAt(cursor))
					return dataViewType;
			}
			return 0;
		} catch (Exception e) {
			ErrorReporter.handleException(e, mContext);
			return 0;
		}
	}

	private void updateCursor(Cursor cursor) {
		this.cursor = cursor;
		// Cursor.getColumnIndex gives -1 when there is no "_id" column; a null cursor leaves the
		// previous index in place.
		if (cursor != null)
			idColumnIndex = cursor.getColumnIndex("_id");
	}

	private Boolean isZeroIdAt(Cursor cursor) {
		return isZeroId(cursor.getLong(idColumnIndex));
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		if (cursor != null) {
			try {
				// Type 0 covers both zero-id rows and positions that could not be read, so only
				// data rows can be clicked.
				return getItemViewType(position) != 0;
			} catch (Exception e) {
				ErrorReporter.handleException(e, mContext);
				return false;
			}
		}
		return false;
	}
}
