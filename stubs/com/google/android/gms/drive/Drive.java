// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): Drive. Drive.API is a real Play services Api whose client connects locally
// without Play services; the account's app folder is kept in the app's files dir (files/drive/<account>/)
// so that upload, listing, download and delete do their real work (see LocalDrive).
package com.google.android.gms.drive;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;

public final class Drive {

    static final Api.ClientKey<LocalDrive.Client> CLIENT_KEY = new Api.ClientKey<LocalDrive.Client>();

    private static final Api.AbstractClientBuilder<LocalDrive.Client, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<LocalDrive.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public LocalDrive.Client buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new LocalDrive.Client(context, looper, settings.getAccountName(), callbacks);
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Drive.API", CLIENT_BUILDER, CLIENT_KEY);

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    public static final DriveApi DriveApi = new LocalDrive.Api();

    private Drive() {
    }
}
