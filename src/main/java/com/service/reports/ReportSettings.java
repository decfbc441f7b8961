package com.service.reports;

/**
 * The return-visit list's settings keys. Its request offsets and notification ids (offsetForSpecial,
 * RETURN_VISITS_EXPORT_NOTIFICATION_ID) are ReportHelper's, reached through this name.
 */
public class ReportSettings extends ReportHelper {

    /** Bundle key of the selected return-visit filter. */
    public static final String KEY_FILTER_INDEX = "FilterIndex";
}
