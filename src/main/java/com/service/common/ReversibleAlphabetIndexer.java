/*
 * Extends AlphabetIndexer so fast-scroll sections work for descending as well as ascending
 * cursors. Each new cursor is checked by comparing its first and last rows. When the direction
 * changes, the alphabet and section order are reversed and the compare result is flipped. The sort
 * column can be given by name and is re-resolved on every setCursor. Without a usable cursor or
 * column name, the section queries return 0 or null.
 */
package com.service.common;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// AlphabetIndexer that also handles cursors sorted in descending order
//
public class ReversibleAlphabetIndexer extends AlphabetIndexer {
	/**
	 * True when the current cursor is judged descending, so that compare inverts its result.
	 */
	boolean reversed;
	private String sortColumnName = null;

	public ReversibleAlphabetIndexer(Cursor cursor, int indexColumnIndex,
		CharSequence alphabet) {
		super(cursor, indexColumnIndex, alphabet);
		// An alphabet that runs high to low, such as "ZYXA", starts the indexer as reversed.
		reversed = alphabet.length() > 0
			&& alphabet.charAt(0) > alphabet.charAt(alphabet.length()-1);
	}

	/**
	 * Starts at column 0 and then resolves the named column. The index becomes -1 if the cursor is
	 * null or closed, or lacks that column.
	 */
	public ReversibleAlphabetIndexer(Cursor cursor, String columnName, CharSequence alphabet) {
		this(cursor, 0, alphabet);
		setSortColumn(columnName);
	}

	private int getSortColumnIndex() {
		if (mDataCursor == null || mDataCursor.isClosed() || sortColumnName == null) {
			return -1;
		}
		return mDataCursor.getColumnIndex(sortColumnName);
	}

	public void setColumnIndex(int colIndex) {
		mColumnIndex = colIndex;
	}

	public void setSortColumn(String column) {
		sortColumnName = column;
		setColumnIndex(getSortColumnIndex());
	}

	@Override
	protected int compare(String word, String letters) {
		if (word == null) {
			return reversed ? -1 : 1;
		} else if (letters == null) {
			return reversed ? 1 : -1;
		}
		return super.compare(word, letters) * (reversed ? -1 : 1);
	}

	@Override
	public int getPositionForSection(int sLetterIndex) {
		if (mDataCursor == null || mDataCursor.isClosed() || sortColumnName == null) {
			return 0;
		}
		return super.getPositionForSection(sLetterIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		if (mDataCursor == null || mDataCursor.isClosed() || sortColumnName == null) {
			return 0;
		}
		return super.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		if (mDataCursor == null || mDataCursor.isClosed() || sortColumnName == null) {
			return null;
		}
		return super.getSections();
	}

	@Override
	public void setCursor(Cursor cursor) {
		// Re-resolves the named column because the new cursor may place it at a different index.
		super.setCursor(cursor);
		if (cursor != null) {
			if (sortColumnName != null) {
				setColumnIndex(getSortColumnIndex());
			}
			if (mColumnIndex >= 0) {
				// only compare the first and last rows, assuming the list is sorted
				final int savedPosition = cursor.getPosition();
				boolean rev = false;
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String first = cursor.getString(mColumnIndex);
					if (first != null) {
						cursor.moveToLast();
						String last = cursor.getString(mColumnIndex);
						// A null last value also counts as descending. For example, a first row of
						// "Zoe" and a last row of "Adam" give a positive compareTo, so rev becomes
						// true.
						if (last == null || first.compareTo(last) > 0) {
							rev = true;
						}
					}
					// Restores the caller's row so the direction check leaves the cursor where it
					// was.
					cursor.moveToPosition(savedPosition);
				}
				// sort direction changed: reverse the alphabet and the sections
				//
				if (reversed != rev) {
					reversed = rev;
					mAlphabet = (new StringBuilder(mAlphabet)).reverse().toString();
					// reverse the sections array returned by 'super' in place:
					//
					String[] sections = (String[])super.getSections();
					// Arrays.asList writes through to sections, so Collections.reverse already
					// reverses that array. toArray then copies the same order back into it.
					List<String> sectionsList = Arrays.asList(sections);
					Collections.reverse(sectionsList);
					sectionsList.toArray(sections);
				}
			}
		}
	}
}
