// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): DriveFolder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

public interface DriveFolder {

    PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient apiClient, Query query);

    PendingResult<DriveFileResult> createFile(GoogleApiClient apiClient, MetadataChangeSet changeSet, DriveContents driveContents);

    interface DriveFileResult extends Result {
    }
}
