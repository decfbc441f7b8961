// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): DriveResource.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface DriveResource {

    DriveId getDriveId();

    PendingResult<MetadataResult> getMetadata(GoogleApiClient apiClient);

    PendingResult<Status> delete(GoogleApiClient apiClient);

    PendingResult<Status> addChangeSubscription(GoogleApiClient apiClient);

    PendingResult<Status> removeChangeSubscription(GoogleApiClient apiClient);

    interface MetadataResult extends Result {
        Metadata getMetadata();
    }
}
