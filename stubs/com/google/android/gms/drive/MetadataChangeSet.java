// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): MetadataChangeSet: title, MIME type and
// description to set on a file.
package com.google.android.gms.drive;

public final class MetadataChangeSet {

    final String title;
    final String mimeType;
    final String description;

    MetadataChangeSet(String title, String mimeType, String description) {
        this.title = title;
        this.mimeType = mimeType;
        this.description = description;
    }

    public static class Builder {
        private String title;
        private String mimeType;
        private String description;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, mimeType, description);
        }
    }
}
