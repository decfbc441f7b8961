/*
 * Wraps a cursor adapter with fast-scroll sections from a ReversibleAlphabetIndexer. The indexer
 * is built over alphaColumn, using the alphabet string from resources. Every section query is
 * handed to the indexer, which is kept pointed at the same cursor the adapter shows.
 */
package com.service.common.actionbar;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.SectionIndexer;

import com.service.common.AppResources.StringIds;
import com.service.common.ReversibleAlphabetIndexer;

public class SectionedCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	private ReversibleAlphabetIndexer indexer;

	public SectionedCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags, String alphaColumn) {
		super(context, layout, c, from, to, flags);
		indexer = new ReversibleAlphabetIndexer(c, alphaColumn,
				context.getString(StringIds.com_alphabet));
	}

	public void setAlphabet(String sortColumn) {
		indexer.setSortColumn(sortColumn);
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// The indexer switches first, so section lookups match the new rows as soon as the swap
		// completes.
		indexer.setCursor(c);
		return super.swapCursor(c);
	}

	@Override
	public int getPositionForSection(int section) {
		return indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Positions beyond the current cursor size map to the first section.
		if (getCount() <= position)
			return 0;
		return indexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		return indexer.getSections();
	}
}
