// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): MetadataBuffer: the files a query found.
package com.google.android.gms.drive;

import java.util.List;

public class MetadataBuffer {

    private List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public Metadata get(int row) {
        return items.get(row);
    }

    public void release() {
        items = null;
    }
}
