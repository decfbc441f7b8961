// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): Metadata of a file.
package com.google.android.gms.drive;

import java.util.Date;

public class Metadata {

    private final DriveId driveId;
    private final String description;
    private final Date modifiedDate;

    Metadata(DriveId driveId, String description, Date modifiedDate) {
        this.driveId = driveId;
        this.description = description;
        this.modifiedDate = modifiedDate;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getDescription() {
        return description;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }
}
