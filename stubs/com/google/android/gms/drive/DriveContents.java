// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): DriveContents: the data of a file opened
// for reading (getInputStream) or of a new/opened-for-writing file (getOutputStream, then commit or createFile).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContents {

    DriveId getDriveId();

    InputStream getInputStream();

    OutputStream getOutputStream();

    PendingResult<Status> commit(GoogleApiClient apiClient, MetadataChangeSet changeSet, ExecutionOptions executionOptions);
}
