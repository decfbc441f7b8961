/*
 * Returns the public shared Downloads folder on external storage through the Froyo-level lookup;
 * the context argument goes unused.
 */
package com.service.common.files;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

@TargetApi(Build.VERSION_CODES.FROYO)
public class DownloadsDir {

    public static File getDownloadsDir(Context context) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }
}
