// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): SortOrder of a query.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SortableMetadataField;

public class SortOrder {

    private final SortableMetadataField<?> field;
    private final boolean descending;

    SortOrder(SortableMetadataField<?> field, boolean descending) {
        this.field = field;
        this.descending = descending;
    }

    public SortableMetadataField<?> getField() {
        return field;
    }

    public boolean isDescending() {
        return descending;
    }

    public static class Builder {
        private SortableMetadataField<?> field;
        private boolean descending;

        public Builder addSortDescending(SortableMetadataField<?> sortField) {
            this.field = sortField;
            this.descending = true;
            return this;
        }

        public SortOrder build() {
            return new SortOrder(field, descending);
        }
    }
}
