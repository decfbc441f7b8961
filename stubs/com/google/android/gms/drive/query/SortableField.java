// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): SortableField.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SortableMetadataField;

import java.util.Date;

public class SortableField {

    public static final SortableMetadataField<Date> MODIFIED_DATE = new SortableMetadataField<Date>();
}
