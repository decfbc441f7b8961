// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): DriveId: a file of the local app folder.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {

    final File folder;
    final String resourceId;

    DriveId(File folder, String resourceId) {
        this.folder = folder;
        this.resourceId = resourceId;
    }

    public DriveFile asDriveFile() {
        return new LocalDrive.FileResource(this);
    }

    public String encodeToString() {
        return "DriveId:" + resourceId;
    }
}
