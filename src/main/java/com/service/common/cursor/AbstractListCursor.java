/*
 * Exposes an in-memory List through the read-only Cursor interface, keeping track of a position
 * that runs from -1 (before the first row) to getCount() (after the last). Subclasses supply
 * columnNames and read the row at position, since this class implements no value getters. The
 * movement methods clamp any out-of-range target to -1 or getCount() and return false. The
 * observer, notification URI and respond calls do nothing, so changes to the list are never
 * reported.
 */
package com.service.common.cursor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public abstract class AbstractListCursor implements Cursor {
    private List rows = null;
    /**
     * Subclasses read the current row through this index, which is valid only from 0 to getCount()
     * - 1.
     */
    protected int position = -1;
    private boolean deactivated = false;
    private Bundle extras;
    /**
     * Must be set by the subclass before any column method is called; list order defines the
     * column indexes.
     */
    protected List<String> columnNames;

    public AbstractListCursor(List contacts) {
        this.rows = contacts;
    }

    /**
     * For example, with 3 rows only positions 0, 1 and 2 are valid.
     */
    private boolean isValidPosition(int position) {
        if (getCount() == 0) {
            return false;
        } else if (position < 0) {
            return false;
        } else return position <= getCount() - 1;
    }

    /* *
     * Cursor interface
     */
    @Override
    public void close() {
        // The list passed to the constructor is left intact; only this reference is dropped.
        // Afterwards getCount() throws NullPointerException and isClosed() returns true.
        this.rows = null;
    }

    @Override
    public void deactivate() {
        // Only sets the flag; rows stay readable and requery clears it.
        this.deactivated = true;
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Returns -1 for an unknown name, as List.indexOf does.
        return columnNames.indexOf(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        if (!columnNames.contains(columnName))
            throw new IllegalArgumentException("Column " + columnName + " not found!)");
        return columnNames.indexOf(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames.get(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        // Returns a fresh array, so changing it does not change the columns.
        return columnNames.toArray(new String[0]);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public boolean isAfterLast() {
        // With 3 rows this is true from position 3 on; on an empty cursor at -1 it stays false.
        return this.position > this.getCount() - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        return this.position == -1;
    }

    @Override
    public boolean isClosed() {
        return this.rows == null;
    }

    @Override
    public boolean isFirst() {
        return this.position == 0;
    }

    @Override
    public boolean isLast() {
        return this.position == this.getCount() - 1;
    }

    @Override
    public boolean move(int offset) {
        // A move out of range returns false and leaves the position at -1 or getCount(),
        // so moveToNext on the last row makes isAfterLast() true.
        if (!this.isValidPosition(this.position + offset)) {
            // For example, with 3 rows at position 2, move(1) sets the position to 3; at position
            // 0, move(-5) sets it to -1.
            this.position = this.position + offset < 0 ? -1 : this.getCount();
            return false;
        } else {
            this.position += offset;
            return true;
        }
    }

    @Override
    public boolean moveToFirst() {
        // On an empty cursor the position is left as it was.
        if (this.getCount() > 0) {
            this.position = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean moveToLast() {
        if (this.getCount() > 0) {
            this.position = this.getCount() - 1;
            return true;
        }
        return false;
    }

    @Override
    public boolean moveToNext() {
        return this.move(1);
    }

    @Override
    public boolean moveToPosition(int position) {
        if (!isValidPosition(position)) {
            this.position = position < 0 ? -1 : getCount();
            return false;
        } else {
            this.position = position;
            return true;
        }
    }

    @Override
    public boolean moveToPrevious() {
        return move(-1);
    }

    /**
     * Observers are ignored, so nothing is notified when the list changes.
     */
    @Override
    public void registerContentObserver(ContentObserver observer) {
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public boolean requery() {
        // Succeeds as long as close has not dropped the list.
        this.deactivated = false;
        return this.rows != null;
    }

    @Override
    public Bundle respond(Bundle extras) {
        return null;
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }
}
