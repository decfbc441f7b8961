/*
 * Abstract Application base that gives its subclass shared database maintenance and a data
 * migration flow. The subclass supplies the DatabaseAdapter, the preference screens and the
 * reflected resource fields. Each database helper opens an adapter through getDatabase, does its
 * work and closes the adapter in a finally block, reporting and swallowing any SQLException.
 * migrateData first copies the security rows into SharedPreferences on the calling thread. It then
 * starts MigrationTask, which re-initializes the database in the background and afterwards
 * notifies the listener and rechecks authentication.
 */
package com.service.common;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.common.security.AuthenticationActivity;
import com.service.util.ErrorReporter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

public abstract class CommonApplication extends Application {

    /**
     * Shares the app label together with a store link under a fixed subject string, with no extra
     * lines. The link is prefixed by a newline so it lands on its own line.
     */
    public static void shareApp(Context context) {
        String appName = context.getString(context.getApplicationInfo().labelRes);
        String appUrl = "\n" + "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        int sharingSubject = R.string.com_PrefAboutRecommendTitle_2;
        ErrorReporter.shareText(context, sharingSubject, appName, appUrl, new String[0]);
    }

    /**
     * Instance entry point that delegates to the static shareApp; it is not final, so a subclass
     * may override it.
     */
    public void share(Context context) {
        CommonApplication.shareApp(context);
    }

    /**
     * Opens the database with data loaded only to read whether it is empty. Any SQLException is
     * reported and the method then returns false.
     */
    public boolean isDataEmpty(Context context) {
        boolean result = false;
        DatabaseAdapter dal = null;
        try {
            dal = getDatabase(context, true);
            result = dal.isDataEmpty();
        } catch (SQLException e) {
            ErrorReporter.report(e, context);
        } finally {
            if (dal != null) {
                dal.closeDatabase();
            }
        }
        return result;
    }

    /**
     * Runs onBackupRestored and then refreshShortcuts on an adapter opened with data loaded. An
     * SQLException is reported, and the database is still closed.
     */
    public void clearData(Context context) {
        DatabaseAdapter dal = null;
        try {
            dal = getDatabase(context, true);
            dal.onBackupRestored();
            dal.refreshShortcuts();
        } catch (SQLException e) {
            ErrorReporter.report(e, context);
        } finally {
            if (dal != null) {
                dal.closeDatabase();
            }
        }
    }

    /**
     * In the shown code every caller closes the returned adapter with closeDatabase. loadData is
     * true everywhere except in MigrationTask, which passes false before calling initialize.
     */
    public abstract DatabaseAdapter getDatabase(Context context, boolean loadData);

    public abstract Field[] getPluralsFields();

    /**
     * Called by BootReceiver on boot; unlike clearData, it runs onBackupRestored without
     * refreshing shortcuts.
     */
    public void migrateDatabase(Context context) {
        DatabaseAdapter dal = null;
        try {
            dal = getDatabase(context, true);
            dal.onBackupRestored();
        } catch (SQLException e) {
            ErrorReporter.report(e, context);
        } finally {
            if (dal != null) {
                dal.closeDatabase();
            }
        }
    }

    /**
     * The background task starts even when reading the security rows throws SQLException, because
     * execute is called after the try block.
     */
    public void migrateData(final Activity activity, final DatabaseAdapter.BackupCallback listener) {
        // Copy the stored passwords from the database into the security preferences
        DatabaseAdapter dal = null;
        Cursor cursor = null;
        try {
            dal = getDatabase(activity, true);
            cursor = dal.getSecurity();
            // Only a cursor standing on its first row is read, so a null or empty result leaves
            // the preferences untouched, and only that one row is copied.
            if (cursor != null && cursor.isFirst()) {
                int saltCol = cursor.getColumnIndex("Salt");
                int passwordCol = cursor.getColumnIndex("Password");
                String passwordSalt = cursor.getString(saltCol);
                String hashedPassword = cursor.getString(passwordCol);
                SharedPreferences.Editor editor = AuthenticationActivity.getSecurityPrefs(activity).edit();
                editor.putString("password", hashedPassword);
                editor.putString("salt", passwordSalt);
                // Only the security copy sets needFirstPin; the data-reset copy further down
                // stores the password and salt alone.
                editor.putBoolean("needFirstPin", true);
                // commit writes synchronously, so the preferences are stored before MigrationTask
                // is started.
                editor.commit();
            }
            // The first cursor is closed here because the variable is reassigned next, and the
            // finally block closes only the cursor it holds at that point.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            cursor = dal.getDataReset();
            if (cursor != null && cursor.isFirst()) {
                int saltCol = cursor.getColumnIndex("Salt");
                int passwordCol = cursor.getColumnIndex("Password");
                String passwordSalt = cursor.getString(saltCol);
                String hashedPassword = cursor.getString(passwordCol);
                SharedPreferences.Editor editor = AuthenticationActivity.getDataResetPrefs(activity).edit();
                editor.putString("password", hashedPassword);
                editor.putString("salt", passwordSalt);
                editor.commit();
            }
        } catch (SQLException e) {
            ErrorReporter.report(e, activity);
        } finally {
            // Closes the data-reset cursor, or the security cursor if an exception struck before
            // that cursor was released.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            if (dal != null) {
                dal.closeDatabase();
            }
        }
        // The task runs asynchronously and notifies the listener when the background work
        // finishes.
        new MigrationTask(activity, listener).execute();
    }

    // Initializes the database in the background and notifies the callback afterwards
    protected class MigrationTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * A weak reference lets the activity be collected if the task outlives it. The listener is
         * held until the task has told it, since nothing else may keep it.
         */
        private final WeakReference<Activity> activityRef;
        private final DatabaseAdapter.BackupCallback listener;

        public MigrationTask(Activity activity, DatabaseAdapter.BackupCallback listener) {
            activityRef = new WeakReference<Activity>(activity);
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... backups) {
            // The result is true only when initialize succeeds; if the activity has been
            // collected, all work is skipped and the result is false.
            boolean result = false;
            if (activityRef != null) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    DatabaseAdapter dal = null;
                    try {
                        dal = getDatabase(activity, false);
                        if (dal.initialize()) {
                            result = true;
                        } else if (dal.needsUpgrade()) {
                            AppUtils.checkPermission2(activity, 24219, Manifest.permission.READ_CONTACTS);
                        }
                        // These two steps run whether or not initialize succeeded.
                        dal.onBackupRestored();
                        dal.refreshShortcuts();
                    } catch (SQLException e) {
                        ErrorReporter.report(e, activity);
                    } finally {
                        if (dal != null) {
                            dal.closeDatabase();
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The restored file is in place whatever initialize() returned, which only tells
            // whether contact thumbnails were refreshed.
            if (listener != null) {
                listener.onRestoreSucceeded();
            }
            // Authentication is checked only while the activity is still alive, whereas a non-null
            // listener above is told regardless of the activity.
            if (activityRef != null) {
                Activity activity = activityRef.get();

                if (activity != null) {
                    AuthenticationActivity.checkAuthentication(activity);
                }
            }
        }
    }

    /**
     * Subclass hooks for the preference UI: mapping a name to a fragment class name, filling
     * header lists, binding click listeners, and resolving fragments or preferences by name.
     */
    public abstract String getFragmentClassName(String name);

    // Fragment Preferences

    public abstract void loadHeaders(List<PreferenceActivity.Header> target);

    public abstract void loadHeadersWithContext(List<PreferenceActivity.Header> target, Context context);

    public abstract void bindPreference(PreferenceScreen screen, Activity activity, Class<?> preferenceClass, Preference.OnPreferenceClickListener listener);

    public abstract PreferenceFragmentBase getFragment(String fragName);

    // Preferences

    public void configureCategory(Context context, PreferenceCategory category, PreferenceScreen prefScreen) {}

    public abstract void bindPreferenceListener(PreferenceScreen screen, Activity activity, Class<?> activityClass, Preference.OnPreferenceClickListener listener);

    public abstract PreferenceBase getPreference(PreferenceActivity activity, String settingName);

    /**
     * The subclass supplies an int for the language values array, paired with
     * getLanguageNamesArray below.
     */
    public abstract int getLanguageValuesArray();

    public abstract Field[] getStringFields();

    /**
     * getAppId and getAuthority return identifying strings that the subclass must provide.
     */
    public abstract String getAppId();

    public abstract String getAuthority();

    public abstract int getLanguageNamesArray();

    public abstract Field[] getArrayFields();
}
