// Stand-in internals for the legacy Google Drive Android API (play-services-drive, not served by any
// registry; the service is shut down): the Api.Client that Drive.API builds (it connects at once, without
// Play services) and the account's app folder kept as plain files in the app's files dir: <id> holds a
// file's data, <id>.properties its title, MIME type, description, modified time and change subscription.
// Results are delivered through the real Play services PendingResults, so callbacks run on the main looper.
package com.google.android.gms.drive;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SortableField;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps a Drive app folder as plain files in the app's files directory, where the real API works
 * through Google Play services and the Drive servers. Each Drive.API client owns one folder per
 * account and becomes connected when that folder exists or can be created. Every call first checks
 * the connection through folder(apiClient), then reads or writes the file's data and its
 * .properties file, and returns an already completed PendingResult.
 */
final class LocalDrive {

    private LocalDrive() {
    }

    /** The client of Drive.API: "connecting" only makes sure the account's folder exists. */
    static final class Client implements com.google.android.gms.common.api.Api.Client {
        final Context context;
        final File folder;
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        private boolean connected;

        Client(Context context, Looper looper, String accountName, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            this.context = context;
            this.handler = new Handler(looper);
            this.connectionCallbacks = connectionCallbacks;
            this.folder = new File(new File(context.getFilesDir(), "drive"), accountName == null ? "default" : accountName);
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            // The real client binds to the Play services Drive service. Here connecting only makes
            // sure the account folder exists: success is reported on the handler and onConnected
            // is posted after it, and if the folder cannot be created an INTERNAL_ERROR result is
            // reported and onConnected is never called.
            connected = folder.isDirectory() || folder.mkdirs();
            // like a bound service, the binding and then the connection are reported on the
            // client's handler thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(connected ? ConnectionResult.RESULT_SUCCESS
                            : new ConnectionResult(ConnectionResult.INTERNAL_ERROR));
                    if (connected) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectionCallbacks.onConnected(null);
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return context.getPackageName();
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }

    /** The app folder of the client's account; like the real API, the client must be connected. */
    static File folder(GoogleApiClient apiClient) {
        Client client = apiClient.getClient(Drive.CLIENT_KEY);
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return client.folder;
    }

    static Status failure(Exception e) {
        return new Status(CommonStatusCodes.INTERNAL_ERROR, String.valueOf(e.getMessage()));
    }

    static File dataFile(DriveId id) {
        return new File(id.folder, id.resourceId);
    }

    static File metaFile(DriveId id) {
        return new File(id.folder, id.resourceId + ".properties");
    }

    static Properties readMeta(DriveId id) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(metaFile(id));
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    static void writeMeta(DriveId id, Properties p) throws IOException {
        OutputStream out = new FileOutputStream(metaFile(id));
        try {
            p.store(out, null);
        } finally {
            out.close();
        }
    }

    /** Sets the given fields and the modified time. */
    static void apply(Properties p, MetadataChangeSet changeSet) {
        if (changeSet != null) {
            if (changeSet.title != null) p.setProperty("title", changeSet.title);
            if (changeSet.mimeType != null) p.setProperty("mimeType", changeSet.mimeType);
            if (changeSet.description != null) p.setProperty("description", changeSet.description);
        }
        p.setProperty("modified", String.valueOf(System.currentTimeMillis()));
    }

    static Metadata metadata(DriveId id) throws IOException {
        Properties p = readMeta(id);
        return new Metadata(id, p.getProperty("description"), new Date(Long.parseLong(p.getProperty("modified", "0"))));
    }

    /** Moves the written data of the contents into the file's data. */
    static void store(Contents contents, DriveId id) throws IOException {
        File target = dataFile(id);
        if (contents.pending == null) {
            throw new IOException("No contents were written");
        }
        if (target.exists() && !target.delete() || !contents.pending.renameTo(target)) {
            throw new IOException("Cannot write " + target);
        }
        contents.pending = null;
    }

    static final class Api implements DriveApi {
        @Override
        public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient) {
            DriveContentsResult result = new Result(Status.RESULT_SUCCESS,
                    new Contents(folder(apiClient), null, DriveFile.MODE_WRITE_ONLY));
            return PendingResults.immediatePendingResult(result);
        }

        @Override
        public DriveFolder getAppFolder(GoogleApiClient apiClient) {
            return new Folder(folder(apiClient));
        }

        @Override
        public PendingResult<Status> requestSync(GoogleApiClient apiClient) {
            // The real requestSync asks the Drive service to sync with the server. This one only
            // checks that the client is connected and returns success at once, so no sync ever
            // happens and no rate limit applies.
            folder(apiClient);
            // the local folder is always in sync
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }

    /** The result of a call: its status and the contents, files or metadata it gives. */
    static final class Result implements DriveApi.DriveContentsResult, DriveApi.MetadataBufferResult,
            DriveFolder.DriveFileResult, DriveResource.MetadataResult {
        private final Status status;
        private final Object value;

        Result(Status status, Object value) {
            this.status = status;
            this.value = value;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public DriveContents getDriveContents() {
            return (DriveContents) value;
        }

        @Override
        public MetadataBuffer getMetadataBuffer() {
            return (MetadataBuffer) value;
        }

        @Override
        public Metadata getMetadata() {
            return (Metadata) value;
        }

        @Override
        public void release() {
            if (value instanceof MetadataBuffer) ((MetadataBuffer) value).release();
        }
    }

    static final class Contents implements DriveContents {
        private final File folder;
        private final DriveId driveId;
        private final int mode;
        File pending;

        Contents(File folder, DriveId driveId, int mode) {
            this.folder = folder;
            this.driveId = driveId;
            this.mode = mode;
        }

        @Override
        public DriveId getDriveId() {
            return driveId;
        }

        @Override
        public InputStream getInputStream() {
            if (mode != DriveFile.MODE_READ_ONLY) {
                throw new IllegalStateException("getInputStream() can only be called on contents opened with MODE_READ_ONLY.");
            }
            try {
                return new FileInputStream(dataFile(driveId));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public OutputStream getOutputStream() {
            if (mode != DriveFile.MODE_WRITE_ONLY) {
                throw new IllegalStateException("getOutputStream() can only be called on contents opened with MODE_WRITE_ONLY.");
            }
            try {
                pending = new File(folder, ".pending-" + UUID.randomUUID());
                return new FileOutputStream(pending);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public PendingResult<Status> commit(GoogleApiClient apiClient, MetadataChangeSet changeSet, ExecutionOptions executionOptions) {
            folder(apiClient);
            Status status = Status.RESULT_SUCCESS;
            try {
                store(this, driveId);
                Properties p = readMeta(driveId);
                apply(p, changeSet);
                writeMeta(driveId, p);
            } catch (Exception e) {
                status = failure(e);
            }
            return PendingResults.immediatePendingResult(status);
        }
    }

    static final class Folder implements DriveFolder {
        private final File folder;

        Folder(File folder) {
            this.folder = folder;
        }

        @Override
        public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient apiClient, Query query) {
            folder(apiClient);
            DriveApi.MetadataBufferResult result;
            try {
                List<Metadata> items = new ArrayList<Metadata>();
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.getName().endsWith(".properties")) {
                            String id = f.getName().substring(0, f.getName().length() - ".properties".length());
                            items.add(metadata(new DriveId(folder, id)));
                        }
                    }
                }
                if (query != null && query.getSortOrder() != null
                        && query.getSortOrder().getField() == SortableField.MODIFIED_DATE) {
                    Collections.sort(items, new Comparator<Metadata>() {
                        @Override
                        public int compare(Metadata a, Metadata b) {
                            return b.getModifiedDate().compareTo(a.getModifiedDate());
                        }
                    });
                }
                result = new Result(Status.RESULT_SUCCESS, new MetadataBuffer(items));
            } catch (Exception e) {
                result = new Result(failure(e), new MetadataBuffer(null));
            }
            return PendingResults.immediatePendingResult(result);
        }

        @Override
        public PendingResult<DriveFileResult> createFile(GoogleApiClient apiClient, MetadataChangeSet changeSet, DriveContents driveContents) {
            folder(apiClient);
            DriveId id = new DriveId(folder, UUID.randomUUID().toString());
            Status status = Status.RESULT_SUCCESS;
            try {
                store((Contents) driveContents, id);
                Properties p = new Properties();
                apply(p, changeSet);
                writeMeta(id, p);
            } catch (Exception e) {
                status = failure(e);
            }
            DriveFileResult result = new Result(status, null);
            return PendingResults.immediatePendingResult(result);
        }
    }

    static final class FileResource implements DriveFile {
        private final DriveId driveId;

        FileResource(DriveId driveId) {
            this.driveId = driveId;
        }

        @Override
        public DriveId getDriveId() {
            return driveId;
        }

        @Override
        public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient apiClient, int mode, DownloadProgressListener listener) {
            File folder = folder(apiClient);
            DriveApi.DriveContentsResult result;
            File data = dataFile(driveId);
            if (!data.isFile()) {
                result = new Result(new Status(CommonStatusCodes.ERROR, "File not found"), null);
            } else {
                // The real API reports progress as a download goes on. Here the data is already
                // local, so a read-only open reports one call with the full length as both bytes
                // downloaded and bytes expected, and write-only opens report nothing.
                if (listener != null && mode == MODE_READ_ONLY) {
                    listener.onProgress(data.length(), data.length());
                }
                result = new Result(Status.RESULT_SUCCESS, new Contents(folder, driveId, mode));
            }
            return PendingResults.immediatePendingResult(result);
        }

        @Override
        public PendingResult<MetadataResult> getMetadata(GoogleApiClient apiClient) {
            folder(apiClient);
            MetadataResult result;
            try {
                result = new Result(Status.RESULT_SUCCESS, metadata(driveId));
            } catch (Exception e) {
                result = new Result(failure(e), null);
            }
            return PendingResults.immediatePendingResult(result);
        }

        @Override
        public PendingResult<Status> delete(GoogleApiClient apiClient) {
            folder(apiClient);
            boolean deleted = dataFile(driveId).delete() & metaFile(driveId).delete();
            return PendingResults.immediatePendingResult(deleted ? Status.RESULT_SUCCESS
                    : new Status(CommonStatusCodes.ERROR, "File not found"));
        }

        /**
         * Here a subscription only stores the flag in the file's properties. Nothing here reads
         * that flag again, so no change events are delivered as they would be by the real service.
         */
        @Override
        public PendingResult<Status> addChangeSubscription(GoogleApiClient apiClient) {
            return setSubscribed(apiClient, true);
        }

        @Override
        public PendingResult<Status> removeChangeSubscription(GoogleApiClient apiClient) {
            return setSubscribed(apiClient, false);
        }

        private PendingResult<Status> setSubscribed(GoogleApiClient apiClient, boolean subscribed) {
            folder(apiClient);
            Status status = Status.RESULT_SUCCESS;
            try {
                Properties p = readMeta(driveId);
                p.setProperty("subscribed", String.valueOf(subscribed));
                writeMeta(driveId, p);
            } catch (Exception e) {
                status = failure(e);
            }
            return PendingResults.immediatePendingResult(status);
        }
    }
}
