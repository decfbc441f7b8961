/*
 * Exposes a list of monthly attendance summaries through the Android Cursor interface, one row per
 * ReportData2 entry, so code that expects a cursor can read them. The constructor fixes thirteen
 * columns: an id, year and month, then for the midweek and the weekend meetings a count, two
 * totals and two averages. getInt, getLong and getString map each column index to a period,
 * midWeek or weekEnd value of the row at the inherited position. isNull marks the four averages
 * when they are missing, and getType reports an integer type for every defined column.
 */
package com.service.reports;

import android.database.CharArrayBuffer;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import com.service.common.cursor.AbstractListCursor;

public class AttendanceCursor extends AbstractListCursor {
    /**
     * The same list is handed to the base class, which receives it in super(results); this typed
     * reference is what the getters index by position.
     */
    private List<AttendanceSaver.ReportData2> results = null;

    public AttendanceCursor(List<AttendanceSaver.ReportData2> results) {
        super(results);
        this.results = results;

        // The order of these names fixes the column indexes used by every getter switch: for
        // example index 5 (AverageMidWeek) reads midWeek.averageHours() and index 12
        // (Average2WeekEnd) reads weekEnd.averageMinutes().
        this.columnNames = new ArrayList<String>();
        this.columnNames.add(BaseColumns._ID);
        this.columnNames.add("Year");
        this.columnNames.add("Month");
        this.columnNames.add("Meetings" + "MidWeek");
        this.columnNames.add("Attendance" + "MidWeek");
        this.columnNames.add("Average" + "MidWeek");
        this.columnNames.add("Attendance2" + "MidWeek");
        this.columnNames.add("Average2" + "MidWeek");
        this.columnNames.add("Meetings" + "WeekEnd");
        this.columnNames.add("Attendance" + "WeekEnd");
        this.columnNames.add("Average" + "WeekEnd");
        this.columnNames.add("Attendance2" + "WeekEnd");
        this.columnNames.add("Average2" + "WeekEnd");
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        return;
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return new byte[0];
    }

    @Override
    public double getDouble(int columnIndex) {
        if (isNull(columnIndex)) {
            return 0;
        }

        return 0;
    }

    @Override
    public float getFloat(int columnIndex) {
        if (isNull(columnIndex)) {
            return 0;
        }

        return 0;
    }

    @Override
    public int getInt(int columnIndex) {
        // This guard matters because the averages are objects that can be null, and returning one
        // as an int would unbox it and throw; for example, with weekEnd.averageHours() null,
        // getInt(10) returns 0 here.
        if (isNull(columnIndex)) {
            return 0;
        }

        switch (columnIndex) {
            case 0:
                return results.get(position).period.month;
            case 1:
                return results.get(position).period.year;
            case 2:
                return results.get(position).period.month;
            case 3:
                return results.get(position).midWeek.count;
            case 4:
                return results.get(position).midWeek.sumHours();
            case 5:
                return results.get(position).midWeek.averageHours();
            case 6:
                return results.get(position).midWeek.sumMinutes();
            case 7:
                return results.get(position).midWeek.averageMinutes();
            case 8:
                return results.get(position).weekEnd.count;
            case 9:
                return results.get(position).weekEnd.sumHours();
            case 10:
                return results.get(position).weekEnd.averageHours();
            case 11:
                return results.get(position).weekEnd.sumMinutes();
            case 12:
                return results.get(position).weekEnd.averageMinutes();
        }
        // Any index outside 0 to 12 falls through to 0.
        return 0;
    }

    @Override
    public long getLong(int columnIndex) {
        switch (columnIndex) {
            case 0:
            case 2:
                return results.get(position).period.month;
            case 1:
                return results.get(position).period.year;
            case 3:
                return results.get(position).midWeek.count;
            case 4:
                return results.get(position).midWeek.sumHours();
            case 5:
                return results.get(position).midWeek.averageHours();
            case 6:
                return results.get(position).midWeek.sumMinutes();
            case 7:
                return results.get(position).midWeek.averageMinutes();
            case 8:
                return results.get(position).weekEnd.count;
            case 9:
                return results.get(position).weekEnd.sumHours();
            case 10:
                return results.get(position).weekEnd.averageHours();
            case 11:
                return results.get(position).weekEnd.sumMinutes();
            case 12:
                return results.get(position).weekEnd.averageMinutes();
        }
        return 0;
    }

    @Override
    public short getShort(int columnIndex) {
        return 0;
    }

    @Override
    public String getString(int columnIndex) {
        // Without this check a missing average would go through String.valueOf and come back as
        // the text "null" instead of a null value.
        if (isNull(columnIndex)) {
            return null;
        }

        switch (columnIndex) {
            case 0:
                return String.valueOf(results.get(position).period.month);
            case 1:
                return String.valueOf(results.get(position).period.year);
            case 2:
                return String.valueOf(results.get(position).period.month);
            case 3:
                return String.valueOf(results.get(position).midWeek.count);
            case 4:
                return String.valueOf(results.get(position).midWeek.sumHours());
            case 5:
                return String.valueOf(results.get(position).midWeek.averageHours());
            case 6:
                return String.valueOf(results.get(position).midWeek.sumMinutes());
            case 7:
                return String.valueOf(results.get(position).midWeek.averageMinutes());
            case 8:
                return String.valueOf(results.get(position).weekEnd.count);
            case 9:
                return String.valueOf(results.get(position).weekEnd.sumHours());
            case 10:
                return String.valueOf(results.get(position).weekEnd.averageHours());
            case 11:
                return String.valueOf(results.get(position).weekEnd.sumMinutes());
            case 12:
                return String.valueOf(results.get(position).weekEnd.averageMinutes());
        }
        // Indexes outside 0 to 12 give null.
        return null;
    }

    @Override
    public int getType(int columnIndex) {
        // Indexes 0 to 12 are all integers; anything else, for example 13 or -1, reports
        // FIELD_TYPE_NULL.
        switch (columnIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return FIELD_TYPE_INTEGER;
            default:
                return FIELD_TYPE_NULL;
        }
    }

    @Override
    public boolean isNull(int columnIndex) {
        // only the averages may be missing
        switch (columnIndex) {
            case 5:
                return results.get(position).midWeek.averageHours() == null;
            case 7:
                return results.get(position).midWeek.averageMinutes() == null;
            case 10:
                return results.get(position).weekEnd.averageHours() == null;
            case 12:
                return results.get(position).weekEnd.averageMinutes() == null;
        }

        // Every other index, including ones outside the column range, counts as present.
        return false;
    }
}
