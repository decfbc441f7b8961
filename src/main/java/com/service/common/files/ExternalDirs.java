/*
 * Builds Download and Documents folder paths directly under the external storage root, used where
 * the public-directory lookups are unavailable; contexts go unused.
 */
package com.service.common.files;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ExternalDirs {

    public static File getLegacyDownloadsDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "/Download");
    }

    public static File getLegacyDocumentsDir(Context c) {
        return new File(Environment.getExternalStorageDirectory(), "/Documents");
    }

}
