// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): DriveFile.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveFile extends DriveResource {

    int MODE_READ_ONLY = 268435456;
    int MODE_WRITE_ONLY = 536870912;

    PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient apiClient, int mode, DownloadProgressListener listener);

    interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
