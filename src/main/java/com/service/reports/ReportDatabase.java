package com.service.reports;

import android.content.Context;

/**
 * The name most screens open the database by (MyApplication.getDatabase). It is the same adapter
 * as AttendanceSaver, which holds the schema, the legacy migration and every query and write.
 */
public class ReportDatabase extends AttendanceSaver {

    public ReportDatabase(Context context, boolean writable) {
        super(context, writable);
    }

    public ReportDatabase(Context context, boolean writable, ReportHelper.PublisherState state) {
        super(context, writable, state);
    }
}
