// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): DriveApi.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface DriveApi {

    PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient);

    DriveFolder getAppFolder(GoogleApiClient apiClient);

    PendingResult<Status> requestSync(GoogleApiClient apiClient);

    interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    interface MetadataBufferResult extends Result, Releasable {
        MetadataBuffer getMetadataBuffer();
    }
}
