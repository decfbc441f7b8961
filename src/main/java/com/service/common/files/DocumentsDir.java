/*
 * Returns the public shared Documents folder on external storage, a constant available from KitKat
 * onward; the context argument goes unused.
 */
package com.service.common.files;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class DocumentsDir {

    public static File getDocumentsDir(Context context) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }
}
