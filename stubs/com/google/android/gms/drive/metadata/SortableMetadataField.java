// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): SortableMetadataField: a metadata field a
// query can sort by.
package com.google.android.gms.drive.metadata;

public class SortableMetadataField<T> {
}
