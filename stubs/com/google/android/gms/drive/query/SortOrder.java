// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): SortOrder of a query.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SortableMetadataField;

public class SortOrder {

    private final SortableMetadataField<?> field;

    SortOrder(SortableMetadataField<?> field) {
        this.field = field;
    }

    /** The field sorted by, largest value first (the builder only sorts descending). */
    public SortableMetadataField<?> getField() {
        return field;
    }

    public static class Builder {
        private SortableMetadataField<?> field;

        public Builder addSortDescending(SortableMetadataField<?> sortField) {
            this.field = sortField;
            return this;
        }

        public SortOrder build() {
            return new SortOrder(field);
        }
    }
}
