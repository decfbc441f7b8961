/*
 * Signals the platform backup service that this package's data changed. The static initializer
 * turns a missing BackupManager into a RuntimeException at class load, so calling the empty
 * ensureLoaded first tests whether the class is available.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.app.backup.BackupManager;
import android.content.Context;

@TargetApi(8)
public class BackupHelper {
    static {
        try {
            // This will throw java.lang.ClassNotFoundException if it's not
            // available.
            Class.forName("android.app.backup.BackupManager");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Context context;
    private BackupManager backupManager;

    public BackupHelper(Context context) {
        this.context = context;
        backupManager = new BackupManager(context);
    }

    public static void ensureLoaded() {
    }

    public void dataChanged()
    {
        backupManager.dataChanged(context.getPackageName());
    }
}
