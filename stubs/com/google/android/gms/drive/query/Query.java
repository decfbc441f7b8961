// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): Query of a folder's children.
package com.google.android.gms.drive.query;

public class Query {

    private final SortOrder sortOrder;

    Query(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public static class Builder {
        private SortOrder sortOrder;

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(sortOrder);
        }
    }
}
