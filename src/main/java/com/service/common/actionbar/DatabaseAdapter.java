/*
 * Provides the base for this app's SQLite access. It opens a named database through a nested
 * SQLiteOpenHelper and offers query, insert, update and delete helpers. It also builds SQL
 * fragments for names, dates, groups and sort order. Row-changing helpers (insertRow, deleteWhere,
 * updateRowsWhere, executeSql) call scheduleAutoBackup, which notifies the backup helper and then
 * either posts a delayed automatic backup on a handler or marks one pending for close() to run.
 * Static methods copy the database file to and from a backup folder, and a successful restore
 * hands off to the application's migrateData. Each date clause builder must be paired with its
 * argument builder for the same mode, because the '?' placeholders are filled strictly in order.
 */
package com.service.common.actionbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.service.common.AppResources;
import com.service.common.AppUtils;
import com.service.common.AppUtils.DatabaseMigrator;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.BackupHelper;
import com.service.common.CommonApplication;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DriveBackup;
import com.service.common.files.FileExporter;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.widgets.ButtonContact;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses supply table creation and per-version upgrade steps, which the nested helper calls.
 * They also supply shortcut refreshing, initialization and data checks. This base keeps the open
 * connection in database and the automatic backup state shared by every write helper.
 */
public abstract class DatabaseAdapter  implements DatabaseMigrator {

    /**
     * Passed unchanged through the restore methods to the application's migrateData after a
     * successful file or stream restore; nothing in this class calls its methods directly.
     */
    public static interface BackupCallback {
        public void onRestoreSucceeded();
        public void onRestoreFailed();
    }

    /**
     * Connects the SQLiteOpenHelper lifecycle to the owning adapter. A new file first gets the
     * security tables and then the adapter's own schema, and a version change is replayed one step
     * at a time through the adapter.
     */
    private static class DatabaseOpenHelper extends SQLiteOpenHelper {
        private final Context context;
        private final DatabaseAdapter adapter;
        private final int version;

        /**
         * The adapter's context must already be set, which holds because openDatabase is only
         * reachable after the DatabaseAdapter constructor has finished; a null cursor factory
         * means the default cursors.
         */
        DatabaseOpenHelper(DatabaseAdapter adapter, String name, int newVersion) {
            super(adapter.context, name, null, newVersion);
            this.context = adapter.context;
            this.adapter = adapter;
            version = newVersion;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The security tables are created before the subclass schema, so adapter.onCreate can
            // rely on them; an SQLException from either is printed and not rethrown, so opening
            // the database does not fail because of it.
            try {
                createSecurityTables(db);
                adapter.onCreate(db);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Upgrade steps run only when adapter.onDowngrade returns true for this version pair.
            if (adapter.onDowngrade(db, oldVersion, newVersion)) {
                Log.w("DbAdapter", "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will ???");
                // oldVersion is incremented before each call, so adapter.onUpgrade receives the
                // version being reached: going from 3 to 5 it is called with 4 and then 5. A
                // failing step is reported and the loop continues with the next one.
                while (oldVersion < newVersion) {
                    try {
                        oldVersion++;
                        adapter.onUpgrade(db, oldVersion);
                    } catch (Exception e) {
                        ErrorReporter.showError(e, context);
                    }
                }
            }

        }


    }
    /**
     * The application context or activity used for resources, preferences, error reporting and the
     * helper.
     */
    protected final Context context;
    /**
     * Set by openDatabase. It stays null until the first successful open, and the query helpers
     * check it and return null cursors instead of throwing.
     */
    protected SQLiteDatabase database;
    private DatabaseOpenHelper openHelper = null;
    /**
     * Fixed at construction; a read-only adapter skips all backup setup and opens with
     * getReadableDatabase.
     */
    private boolean readOnly = false;
    /**
     * Left null unless the API check passes and BackupHelper.ensureLoaded succeeds;
     * scheduleAutoBackup checks it before notifying.
     */
    private BackupHelper localBackup = null;
    /**
     * Created only when automatic online backup is on, and the backup runnable touches it only
     * under that same flag.
     */
    private DriveBackup onlineBackup;
    private boolean autoLocalBackup = false;
    private boolean autoOnlineBackup = false;
    /**
     * Set when a change is made but no handler exists to post the backup; close() clears it and
     * runs the backup synchronously.
     */
    private boolean pendingBackup = false;
    /**
     * Non-null only when the adapter was built on the main thread with automatic backup enabled.
     */
    private Handler handler = null;
    /**
     * Built only when an automatic backup is enabled, which is also the only case where
     * scheduleAutoBackup can set pendingBackup, so close() never runs it while it is null.
     */
    private Runnable backupRunnable;

    /**
     * Reads the backup preferences once, so preference changes take effect only for adapters
     * created afterwards.
     */
    public DatabaseAdapter(Context newContext, boolean readOnly) {
        context = newContext;
        this.readOnly = readOnly;
        if (!readOnly) {
            if (AppUtils.isApiAboveSeven()) {
                // Throwable is caught so that any failure while loading the backup support,
                // including errors that are not exceptions, only leaves localBackup null.
                Boolean backupAvailable = false;
                try {
                    BackupHelper.ensureLoaded();
                    backupAvailable = true;
                } catch (Throwable ignored) {

                }
                if (backupAvailable) localBackup = new BackupHelper(context);
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(newContext);
            autoLocalBackup = preferences.getBoolean("prefDBLocalBackupAuto",
                    context.getResources().getBoolean(AppResources.BoolIds.DefaultAutoBackupEnabled));
            // Automatic online backup needs both the default online account preference and the
            // automatic online preference set.
            autoOnlineBackup = preferences.getBoolean("prefDBOnlineAccountDefault", false)
                && preferences.getBoolean("prefDBOnlineBackupAuto", false);

            // Without write permission for external storage, automatic local backup is turned off
            // for this adapter. The preference is written back as false only when showMessage
            // returns true, so otherwise the setting stays on and the check repeats next time.
            if (autoLocalBackup && !AppUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                autoLocalBackup = false;
                if (ErrorReporter.showMessage(context, ErrorReporter.formatString(context,
                        AppResources.StringIds.com_PrefDBLocalBackupAutoDisabled,
                            context.getString(AppResources.StringIds.com_PermissionDenied_2)))){
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("prefDBLocalBackupAuto", false);
                    editor.commit();
                }
            }
            if (autoOnlineBackup) onlineBackup = new DriveBackup(context);

            if (isAutoBackupEnabled())
            {
                // A no-argument Handler binds to the calling thread's Looper, so one is created
                // only on the main thread; adapters built on other threads fall back to
                // pendingBackup.
                if (ErrorReporter.isMainThread()) handler = new Handler();
                backupRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.w("Backup!", "Backup auto");
                        // automatic=true and showMessage=false, so the local copy runs without
                        // copy dialogs and without the saved-path toast.
                        if (autoLocalBackup) backupToDefault(context,true,false);
                        if (autoOnlineBackup) onlineBackup.backup(true);
                    }
                };
            }
        }
    }

    // Notifies the backup service and runs the automatic backups, delayed when a handler is available
    // or else when the adapter is closed.
    private void scheduleAutoBackup() {
        if (localBackup != null) {
            localBackup.dataChanged();
        }
        // Only the backup helper notification happens when automatic backup is off.
        if (isAutoBackupEnabled()) {
            if (handler != null) {
                // Removing the earlier post before posting again debounces writes: several changes
                // within two seconds lead to a single backup two seconds after the last one.
                handler.removeCallbacks(backupRunnable);
                handler.postDelayed(backupRunnable, 2000L);
                return;
            }
            pendingBackup = true;
        }
    }

    private boolean isAutoBackupEnabled() {
        return autoLocalBackup || autoOnlineBackup;
    }

    /**
     * Callers must handle null, which is returned when the adapter was never opened, failed to
     * open or has been closed.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        if (database != null && database.isOpen()) {
            return database.rawQuery(sql, selectionArgs);
        } else {
            return null;
        }
    }

    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy ) {
        if (database != null && database.isOpen()) {
            return database.query(table, columns, selection, selectionArgs,
                    groupBy, having, orderBy);
        } else {
            return null;
        }
    }

    /**
     * Must be called before any instance query or write helper, since those use the database field
     * that this sets.
     */
    public DatabaseAdapter open(int newVersion) {
        return openDatabase(newVersion);
    }

    private DatabaseAdapter openDatabase(int newVersion) {
        // A new helper is created on each call and replaces the previous reference without closing
        // it.
        openHelper = new DatabaseOpenHelper(this, getDatabaseName(context), newVersion);
        try {
            // getWritableDatabase creates or upgrades the file through DatabaseOpenHelper before
            // returning, so migration code runs before the database field is assigned.
            if (readOnly) {
                database = openHelper.getReadableDatabase();
            } else {
                database = openHelper.getWritableDatabase();
                // SQLite leaves foreign-key enforcement off by default and the setting lasts only
                // for the current connection, so it is issued on every writable open.
                database.execSQL("PRAGMA foreign_keys = ON");
            }
        } catch (SQLiteException ex) {
            // On failure the user sees a toast, the app's store page opens and an Activity context
            // is finished. The method still returns this, so database keeps its earlier value,
            // null on a first open, and queries then return null.
            ErrorReporter.showToast(context,AppResources.StringIds.com_update_app);
            AppUtils.openOwnPlayStore(context);
            if (context instanceof Activity) {
                ((Activity)context).finish();
            }
        }
        return this;
    }


    /**
     * A null table gives the bare column; qualify("p", "Name") gives "p.Name".
     */
    protected static String qualify( String table, String column ) {
        return  (table == null) ? column : new String(table).concat(".").concat(column);
    }

    protected boolean isLastNameFirst() {
        return DatabaseAdapter.isLastNameFirst(context);
    }
    /**
     * Builds a projection of "table.column AS alias" entries, with the constructor's table
     * qualifying the columns added without an explicit table.
     */
    public static class ColumnList {

        private String table;
        public class Column{
            private String table;
            private String column;
            private String alias;

            public Column(String table,String column,String alias){
                this.table=table;
                this.column=column;
                this.alias=alias;
            }

            /**
             * Column("p", "Name", "N") renders as "p.Name AS N", and a null table renders "Name AS
             * N"; raw expressions and sums use a null table so they are not qualified again.
             */
            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                if (table != null) builder.append(table).append(".");
                builder.append(column);
                builder.append(" AS ").append(alias);
                return builder.substring(0);
            }
        }
        private List<Column> columns;
        /**
         * A null table leaves the plain column helpers unqualified.
         */
        public ColumnList( ) {
            this(null);
        }
        public ColumnList( String table ) {
            this.table = table;
            columns = new ArrayList<Column>();
        }

        /**
         * The column name doubles as its alias, so the cursor column keeps the plain name even
         * when it is qualified.
         */
        public void addColumn( String name ) {
            addAliasedColumn(name,name);
        }
        public void addDateParts( ) {
            addDateParts("") ;
        }

        public void addDateParts(String suffix) {
            addDatePartsNamed(table,suffix);
        }

        /**
         * With table "e" and suffix "2" this adds "e.Year2 AS Year2", "e.Month2 AS Month2" and
         * "e.Day2 AS Day2"; the date clause and sort builders use the same Year/Month/Day naming.
         */
        public void addDatePartsNamed(String tableName, String suffix) {
            addColumnAlias(tableName,"Year" + suffix, "Year" + suffix);
            addColumnAlias(tableName,"Month" + suffix, "Month" + suffix);
            addColumnAlias(tableName,"Day" + suffix, "Day" + suffix);
        }
        public void addAddressColumns( ) {
            addColumn( "Street" );
            addColumn( "City" );
            addColumn( "dbl_NE_Latitude" );
            addColumn( "dbl_NE_Longitude" );
            addColumn( "dbl_SW_Latitude" );
            addColumn( "dbl_SW_Longitude" );
        }

        /**
         * The expression is used as written, with no table prefix.
         */
        public void addRaw(String sqlColumnExpression, String alias) {
            columns.add(new Column(null,sqlColumnExpression,alias));
        }

        public void addSum( String name ) {
            addSumOf(name,name);
        }
        public void addSumOf( String colName,String alias ) {
            addSumAliased(table,colName,alias);
        }

        /**
         * addSumAliased("t", "Hours", "Total") adds "Sum(t.Hours) AS Total".
         */
        public void addSumAliased( String tableName,String colName,String alias ) {
            columns.add(new Column(null,"Sum(" + qualify(tableName,colName) +  ")",alias));
        }

        public void addAliasedColumn( String name, String alias ) {
            addColumnAlias(table, name,alias);
        }
        public void addColumnAlias( String tableName, String colName , String alias ) {
          columns.add(new Column(tableName,colName,alias));
        }
        /**
         * fallbackColName is also qualified with the table, so it names a column rather than a literal. For
         * example, "IfNull(p.A,p.B) AS X".
         */
        public void addIfNull(String colName,  String fallbackColName, String newAlias) {
            columns.add(new Column(
                    null, "IfNull(" + qualify(table,colName) + ","
                            +   qualify(table,fallbackColName) + ")",newAlias));
        }
        /**
         * Each column is prefixed with a comma and substring(1) drops the first one, so at least
         * one column must be added before calling this, because substring(1) throws on an empty
         * builder.
         */
        public String toString() {
            StringBuilder builder = new StringBuilder( );
            for (Column column:columns )
            {
                builder.append(",").append(column.toString());
            }
            return builder.substring(1);
        }
        /**
         * Gives one entry per column for the projection array of SQLiteDatabase.query, as
         * updateNames and fillThumbnailUris use it.
         */
        public String[] toArray() {
            List<String> array = new ArrayList<String>();
            for (Column column:columns )
            {
                array.add(column.toString());
            }
            return array.toArray(new String[0]);
        }
    }

    public abstract boolean needsUpgrade();

    /**
     * Called by addShortcut when the dynamic shortcut limit is already reached and by
     * removeShortcut when the count still equals the limit.
     */
    public abstract void refreshShortcuts();

    public abstract boolean initialize();

    public abstract boolean isDataEmpty();

    public abstract void onBackupRestored();

    /**
     * A null shortcut is ignored. When the limit is reached, the given shortcut is not added here
     * and refreshShortcuts is called instead, and any exception is reported rather than thrown.
     */
    protected void addShortcut(ShortcutInfo shortcut) {
        if (shortcut!=null) try {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager.getDynamicShortcuts().size()
                    < shortcutManager.getMaxShortcutCountPerActivity()) {
                shortcutManager.addDynamicShortcuts(Arrays.asList(shortcut));
            } else {
                refreshShortcuts();
            }
        } catch (Exception ex) {
            ErrorReporter.showError(ex, context);
        }
    }

    /**
     * Dynamic shortcut ids are the decimal string of the row id, matching reportShortcutUsed.
     * Below API N_MR1 nothing happens.
     */
    protected void removeShortcut(long idShortcut) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                shortcutManager.removeDynamicShortcuts(Arrays.asList(String.valueOf(idShortcut)));
                // If the count still equals the per-activity maximum after the removal,
                // refreshShortcuts rebuilds the set.
                if (shortcutManager.getDynamicShortcuts().size()
                        == shortcutManager.getMaxShortcutCountPerActivity()) {
                    refreshShortcuts();
                }
            }
        } catch (Exception ex) {
            ErrorReporter.showError(ex, context);
        }
    }

    /**
     * Uses the same decimal id string as removeShortcut; does nothing below API N_MR1, and errors
     * are reported, not thrown.
     */
    public static void reportShortcutUsed(Context context, final long idShortcut) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                shortcutManager.reportShortcutUsed(String.valueOf(idShortcut));
            }
        } catch (Exception ex) {
            ErrorReporter.showError(ex, context);
        }
    }

    /**
     * "if exists" plus logging any error lets upgrade code drop tables that may not be present
     * without aborting the step.
     */
    protected void dropTable( SQLiteDatabase db, String tableName ) {
        try {
            db.execSQL("  DROP TABLE if exists " + tableName);
        } catch (Exception ignored)
        {
            ErrorReporter.logError(ignored);
        }
    }

    /**
     * ("t", "Notes", "text") runs "ALTER TABLE t ADD Notes text". Errors propagate, so a failure
     * inside an upgrade step is reported by the helper's loop.
     */
    protected void addColumnOfType(SQLiteDatabase db, String tableName, String columnName,
                                   String columnType) {
        db.execSQL("ALTER TABLE " + tableName + " ADD "+columnName + " " + columnType);
    }

    /**
     * Rebuilds a table through a table named tmp. Any leftover tmp is dropped, tmp is created from
     * createSql (the part after the table name), and rows are copied by mapping sourceValues onto
     * destValues by position, so both lists need the same count and order. The original table is
     * then dropped and tmp renamed.
     */
    protected void recreateTable(SQLiteDatabase db, String tableName, String sourceValues, String destValues, String createSql) {
        dropTable(db, "tmp");
        db.execSQL(" Create table tmp " + createSql);
        db.execSQL("INSERT INTO tmp (" + destValues + ")  SELECT " + sourceValues + " FROM " + tableName);
        db.execSQL("  DROP TABLE " + tableName);
        db.execSQL(" ALTER TABLE tmp RENAME TO " + tableName);
    }

    protected void addNullableIntegerColumn(SQLiteDatabase db, String tableName, String columnName) {
        addIntegerColumn(db, tableName, columnName, true);
    }

    /**
     * isNull true adds "integer null", false adds "integer not null".
     */
    protected void addIntegerColumn(SQLiteDatabase db, String tableName, String columnName, boolean isNull) {
        addColumnOfType(db, tableName, columnName, "integer " + (isNull ? "null" : "not null"));
    }


    /**
     * The size is read once before the loop, so only the original items are appended: [a, b]
     * becomes [a, b, a, b]. Reading size() in the loop condition would never end.
     */
    public void duplicateItems(List<String> stringList) {
        int size = stringList.size();
        for (int a=0; a < size; a++) stringList.add(stringList.get(a));
    }

    /**
     * A null varargs array is ignored.
     */
    public void appendAll(List<String> array,String...items){
        if (items!=null) {
            for (String item: items)  {
                array.add(item);
            }
        }
    }

    /**
     * Appends the whole sequence and then repeats it: ("x", "y") gives x, y, x, y, for SQL that
     * uses the same placeholders twice.
     */
    public void appendAllTwice(List<String> array,String...items){
        if (items!=null) {
            for (String item: items)  {
                array.add(item);
            }
            for (String item: items)  {
                array.add(item);
            }
        }
    }


    /**
     * Instance form of fullNameExpression using this adapter's context.
     */
    protected String fullNameSort( final String tableName) {
        return fullNameExpression(context,tableName);
    }

    protected String fullNameWithMiddleSort( final String tableName) {
        return fullNameWithMiddle(context,tableName);
    }

    /**
     * The preference default comes from a boolean resource, so each app can choose its own
     * default.
     */
    public static boolean isLastNameFirst(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).
                        getBoolean("prefConfLastNameFirst",
                                context.getResources().getBoolean(AppResources.BoolIds.DefaultLastNameFirst));
    }


    /**
     * With last name first and table "p" this gives rTrim(IfNull(p.LastName,'') || ' ' ||
     * IfNull(p.FirstName,'')). IfNull stops a missing part from making the whole concatenation
     * NULL, and rTrim removes the trailing space when the second part is empty.
     */
    protected static String fullNameExpression( Context context, final String tableName ) {
        String lastField, firstField;
        boolean lastNameFirst = isLastNameFirst(context);
        if (lastNameFirst) {
            firstField = "LastName";
            lastField = "FirstName";
        } else  {
            firstField = "FirstName";
            lastField = "LastName";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("rTrim(IfNull(").append(tableName).append(".").append(firstField).append(",'') || ' ' || ");
        builder.append("IfNull(").append(tableName).append(".").append(lastField).append(",''))");
        return builder.toString();
    }


    /**
     * The space sits inside IfNull(' ' || column, ''), and ' ' || NULL is NULL in SQLite, so a
     * null middle or last name adds no space: first "Ann", middle null, last "Lee" gives "Ann
     * Lee".
     */
    protected static String fullNameWithMiddle( Context context,String tableName ) {
        String lastField;
        String firstField;
        boolean isLastNameFirst = isLastNameFirst(context);
        if (isLastNameFirst) {
            firstField = "LastName";
            lastField = "FirstName";
        } else  {
            firstField = "FirstName";
            lastField = "LastName";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("rTrim(IfNull(");
        builder.append(tableName).append(".").append(firstField).append(",'') ");
        builder.append("||  IfNull(' ' || ").append(tableName).append(".").append("MiddleName").append(", '')");
        builder.append("||  IfNull(' ' || ").append(tableName).append(".").append(lastField).append(", ''))");
        return builder.toString();
    }

    /**
     * Gets an adapter from the application, runs its initialize and always closes it in finally,
     * which also runs any pending automatic backup. Only SQLException is caught and reported.
     */
    public static void exportDatabase(Context context) {
        DatabaseAdapter dbBackup = null;
        try
        {
            dbBackup = ((CommonApplication)context.getApplicationContext()).getDatabase(context,false);
            dbBackup.initialize();

        } catch( SQLException ex){
          ErrorReporter.showError(ex,context);
        } finally {
            if (dbBackup!=null) dbBackup.close();
        }

    }

    /**
     * Returns without doing anything when checkPermission2 returns false. Otherwise it emails the
     * restore file, which is the authority-named backup or the .bkp fallback, as a Uri to the
     * default sending address when FileExporter says the file is readable.
     */
    public static void exportBackup(Activity activity, final int idRequest) {
        try {
            if (!AppUtils.checkPermission2(activity, idRequest, "android.permission.WRITE_EXTERNAL_STORAGE")) return;
            File dbDefaultFullName = getBackupFileForRestore(activity);
            if (FileExporter.canReadFile(dbDefaultFullName, activity, true)) {
                String defaultAddress = LocalBDPreference.GetDefaultEmailSending(activity);

                ErrorReporter.sendEmail(activity,
                        AppResources.StringIds.com_PrefDBSendTitle,
                        activity.getText(activity.getApplicationInfo().labelRes).toString(),
                        "",FileExporter.toUri(activity, dbDefaultFullName),
                        new String[]{defaultAddress});
            }
        } catch (Exception ex) {
            ErrorReporter.showError(ex, activity);
        }
    }


    /**
     * Shows the file as its parent folder and name, as given by FileExporter.getParentAndName.
     */
    public static String describeBackup(final Context context, File sourceDB) {
        String dbFullName = FileExporter.getParentAndName(sourceDB);
        return buildBackupMessage(context, dbFullName);
    }

    /**
     * The restore runs only after the user presses OK and the read permission check passes; cancel
     * simply closes the dialog.
     */
    public static void showRestoreDialog(final Activity activity, final BackupCallback callback, final int idRequest, final File sourceDB) {
        new AlertDialog.Builder(activity)
                .setIcon(AppUtils.resolveThemeResourceId(activity, AppResources.ColorRes.com_ic_warning))
                .setTitle(AppResources.StringIds.com_PrefDBRestoreTitle_2)
                .setMessage(describeBackup(activity,sourceDB))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AppUtils.checkPermission2(activity, idRequest, "android.permission.READ_EXTERNAL_STORAGE")) {
                            restoreFromFile(activity, callback, sourceDB);
                        }

                    }

                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }


    /**
     * The path line is prefixed with "> " and separated from the second text by a blank line.
     */
    public static String buildBackupMessage(Context context, String dbFullName) {
        return ErrorReporter.joinLines(
                context.getString(AppResources.StringIds.com_BackupRestoring1_2),
                "> ".concat(dbFullName),
                "",
                context.getString(AppResources.StringIds.com_BackupRestoring2_2));
    }

    /**
     * Restores with no confirmation dialog and no permission check, unlike restoreBackupAt.
     */
    public static void restoreBackup(Activity activity, BackupCallback callback) {
        File sourceDB = getBackupFileForRestore(activity);
        restoreFromFile(activity, callback, sourceDB);

    }
    public static void restoreBackupAt(final Activity activity, final BackupCallback callback,final int idRequest) {
        File sourceDB = getBackupFileForRestore(activity);
        showRestoreDialog(activity, callback, idRequest, sourceDB);

    }

    /**
     * Overwrites the live database file with sourceDB. A missing source gives a toast with its
     * absolute path and returns false; true is returned only after the copy succeeds and
     * onRestored has run, and exceptions are reported and give false.
     */
    public static boolean restoreFromFile(Activity activity, BackupCallback callback, File sourceDB) {
        try {
            if (!sourceDB.exists()) {
                Toast.makeText(activity,
                        activity.getString(
                                AppResources.StringIds.com_BackupNotFound,
                                sourceDB.getAbsolutePath()),
                        Toast.LENGTH_LONG).show();
                return false;
            }
            File destDB = getDefaultDatabaseFile(activity);

            if (FileExporter.copyFile(sourceDB, destDB, activity, true)) {
                onRestored(activity, callback);
                return true;
            }
        } catch (Exception ex) {
            ErrorReporter.showError(ex, activity);
        }
        return false;
    }

    /**
     * After the toast, the application's migrateData receives the callback.
     */
    private static void onRestored(Activity activity, BackupCallback callback) {
        ErrorReporter.showToast(
                activity,
                AppResources.StringIds.com_BackupRestored);
        ((CommonApplication)activity.getApplicationContext()).migrateData(activity,callback);

    }
    /**
     * Same as restoreFromFile but with no existence check. The stream is only passed to
     * FileExporter.copyStreamToFile and is not closed here.
     */
    public static boolean restoreFromStream(Activity activity, BackupCallback callback, InputStream sourceDB) {
        try {
            File destDB = getDefaultDatabaseFile(activity);

            if (FileExporter.copyStreamToFile(sourceDB, destDB, activity, true)) {
                onRestored(activity, callback);
                return true;
            }
        } catch (Exception ex) {
            ErrorReporter.showError(ex, activity);
        }
        return false;
    }

    /**
     * Asks the application, not an adapter instance, whether there is any data to back up.
     */
    public static boolean hasNoBackupData(Context context) {
        return ((CommonApplication)context.getApplicationContext()).isDataEmpty(context);
    }

    /**
     * Manual backup: it copies only when checkPermission2 returns true, and automatic=false keeps
     * the copy dialogs on.
     */
    public static boolean backupDatabase(Activity activity, int idRequest, Boolean showMessage) {
        if (AppUtils.checkPermission2(activity, idRequest, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return backupToDefault(activity, false, showMessage);
        }
        return false;
    }

    /**
     * Always writes to getBackupFile, the authority-named file, never to the .bkp fallback name.
     */
    private static boolean backupToDefault(Context context, Boolean automatic, Boolean showMessage) {
        File dbDefault = getBackupFile(context);
        return backupToFile(context, automatic, showMessage, dbDefault);
    }

    /**
     * A copy is made only when hasNoBackupData returns false. When it returns true, a manual backup
     * shows a message and nothing is copied. Automatic backups show no copy dialogs and never show
     * the message.
     */
    private static boolean backupToFile(Context context, Boolean automatic, Boolean showMessage, File destFile) {
        try {
            if (hasNoBackupData(context)) {
                if (!automatic) {
                    ErrorReporter.showMessageId(context, AppResources.StringIds.com_PrefDBBackupSummaryEmpty_2);
                }
            } else if (FileExporter.copyFile(getDefaultDatabaseFile(context), destFile, context, !automatic)) {
                Log.w("Backup!", "Backup succeed");
                // The toast with the destination path appears only when showMessage is true. False
                // is returned when there is no data, when the copy fails or after a reported
                // exception.
                if (showMessage) {
                    ErrorReporter.showToastText(context, ErrorReporter.formatString(context,
                            AppResources.StringIds.com_BackupSaved, destFile.getAbsolutePath()));
                }
                return true;
            }
        } catch (Exception ex) {
            ErrorReporter.showError(ex, context);
        }
        return false;
    }

    /**
     * The name is the app id, a dot and then the authority, in the backup folder. For restores, if
     * that file is missing, the app id followed by ".bkp" is used instead, so an app id "x" with
     * authority "y" tries "x.y" and then "x.bkp".
     */
    protected static File backupFile(Context context, Boolean forRestore) {
        CommonApplication applicationContext = (CommonApplication)context.getApplicationContext();
        String fileName = new StringBuilder(applicationContext.getAppId()).append(".").toString();
        File dbDefaultDir = FileExporter.getBackupFolder(context);
        File newFile =  new File(dbDefaultDir, fileName.concat(applicationContext.getAuthority()));
        if (forRestore && (!newFile.exists())) newFile =   new File(dbDefaultDir,fileName.concat("bkp"));
        return newFile;
    }

    /**
     * Resolves the same file name the helper opens, so file restores replace the live database.
     */
    public static File getDefaultDatabaseFile(Context context) {
        return context.getDatabasePath(getDatabaseName(context));
    }

    public static File getBackupFile(Context context) {
        return  DatabaseAdapter.backupFile(context,false);
    }

    public static File getBackupFileForRestore(Context context) {
        return  DatabaseAdapter.backupFile(context,true);
    }

    /**
     * Falls back to "datas" when the resource string is null or empty.
     */
    private static String getDatabaseName(Context context) {
        String databaseName = context.getString(AppResources.StringIds.database_name);
        if (StringUtils.isNullOrEmpty(databaseName)) databaseName = "datas";
        return databaseName;
    }

    /**
     * Takes the database explicitly so upgrade code can use the SQLiteDatabase passed to
     * onUpgrade, before the database field is set. Each row is written back by _id through the
     * static update helpers, which schedule no backup; errors are reported and the cursor is
     * always closed.
     */
    protected void updateNames(Context context,final SQLiteDatabase database, final String tableName, final boolean useMiddleName) {
        Cursor cursor = null;
        try {
            ColumnList columns = new ColumnList(tableName);
            columns.addColumn("_id");
            columns.addColumn("FirstName");
            columns.addColumn("LastName");

            if (useMiddleName) columns.addColumn("MiddleName");
            cursor = database.query(tableName, columns.toArray(), null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {

                int idxId = cursor.getColumnIndex("_id");
                int idxFirstName = cursor.getColumnIndex("FirstName");
                int idxLastName = cursor.getColumnIndex("LastName");
                // -1 stays unused when useMiddleName is false, because the middle name is only
                // read under that same flag.
                int idxMiddleName = -1;
                if (useMiddleName) {
                    idxMiddleName = cursor.getColumnIndex("MiddleName");
                }
                do {
                    ContentValues baseValues = new ContentValues();
                    baseValues.put("FirstName", trimOrNull(cursor.getString(idxFirstName)));
                    baseValues.put("LastName", trimOrNull(cursor.getString(idxLastName)));
                    if (useMiddleName) {
                        baseValues.put("MiddleName", trimOrNull(cursor.getString(idxMiddleName)));
                    }
                    updateById(database, tableName, baseValues, cursor.getLong(idxId));

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ErrorReporter.showError(ex, context);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Null or empty becomes null, and other values are trimmed, so " Ann " becomes "Ann".
     */
    protected String trimOrNull(String value){
        return  StringUtils.isNullOrEmpty(value) ? null : value.trim();
    }

    /**
     * Static update chain used by migration code: it runs on the given database and never
     * schedules a backup.
     */
    protected static boolean updateById(SQLiteDatabase database, String tableName, ContentValues initialValues, long id) {
        return updateByColumn(database,tableName, initialValues, "_id", id);
    }

    /**
     * The value is bound as a string argument to "column=?" rather than written into the SQL.
     */
    protected static boolean updateByColumn(SQLiteDatabase database, String tableName, ContentValues initialValues, String columnName, long value) {
        StringBuilder where = new StringBuilder();
        where.append(columnName).append("=?");
        String[] whereArgs = new String[]{AppUtils.longToString(value)};
        return updateWhere(database,tableName,initialValues,where.toString(),whereArgs);
    }

    /**
     * True when at least one row changed.
     */
    protected static boolean updateWhere(SQLiteDatabase database, String tableName, ContentValues initialValues, String where, String...whereArgs) {
        return database.update(tableName, initialValues, where, whereArgs) > 0;
    }

    /**
     * Called from the helper's onCreate before the subclass schema. Each table holds Password and
     * Salt, and the save methods keep at most one row by clearing before inserting.
     */
    public static void createSecurityTables(SQLiteDatabase db) {
        db.execSQL("create table security(Password text not null, Salt text not null)");
        db.execSQL("create table datareset(Password text not null, Salt text not null)");
    }


    /**
     * Lists every table in sqlite_master and deletes its rows without dropping the table; this
     * includes the security and datareset tables. Each delete that removes rows schedules an
     * automatic backup, and the work uses the open database field.
     */
    public void deleteAllTables() {
        Cursor cursor = null;
        try {
            cursor = queryFirstWhere("sqlite_master",
                    new String[]{"name"}, "type", "table", "", "");
            // queryFirstMatching has already moved to the first row, so isFirst is true only when
            // at least one table was found.
            if (cursor != null && cursor.isFirst()) {
                do {
                    deleteAll(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns false at once without READ_CONTACTS. For each row with an IdContact, the stored
     * value is parsed as a Uri, and the contact's thumbnail Uri string, or null, is saved by _id.
     * True only when at least one row was processed.
     */
    protected boolean fillThumbnailUris(Context context,SQLiteDatabase database, String tableName) {
        if (!AppUtils.hasPermission(context, "android.permission.READ_CONTACTS")) return false;
        Cursor cursor = null;
        try {
            StringBuilder where = new StringBuilder();
            where.append(" Not ").append("IdContact").append(" Is null ");
            ColumnList columns = new ColumnList(tableName);
            columns.addColumn("_id");
            columns.addColumn("IdContact");
            cursor = database.query(tableName, columns.toArray(), where.toString(), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {

                int idxId = cursor.getColumnIndex("_id");
                int idxIdContact = cursor.getColumnIndex("IdContact");
                do {
                    ContentValues baseValues = new ContentValues();
                    Uri thumbnailUri = ButtonContact.queryThumbnailUri(context,
                            AppUtils.parseUriOrNull(cursor.getString(idxIdContact)));
                    if (thumbnailUri == null) {
                        baseValues.put("thumbnailUri", (String) null);
                    } else {
                        baseValues.put("thumbnailUri", thumbnailUri.toString());
                    }

                    updateById(database, tableName, baseValues, cursor.getLong(idxId));

                } while (cursor.moveToNext());
                return true;
            }
        } catch (Exception ex) {
            ErrorReporter.showError(ex, context);
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    protected boolean hasContactRows(Context context,SQLiteDatabase database, String tableName) {
        // Only looked up while the contacts can't be read
        if (AppUtils.hasPermission(context, "android.permission.READ_CONTACTS")) return false;
        Cursor cursor = null;
        try {
            StringBuilder where = new StringBuilder();
            where.append(" Not ").append("IdContact").append(" Is null ");
            // The limit "1" is used because only the existence of one such row matters.
            cursor = database.query(tableName, new String[]{"_id"},
                    where.toString(), null, null, null, null, "1");

            return cursor != null && cursor.moveToFirst();
        } catch (Exception ex) {
            ErrorReporter.showError(ex, context);
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    /**
     * Reads the first column of the first row as an int, so column is normally an aggregate such
     * as "Count(*)"; no matching row or an unopened adapter gives 0.
     */
    protected int countRows(String tableName,String column, String where, String[] whereArgs) {
        return countRowsOrDefault(tableName,column,where,whereArgs,0);
    }
    protected int countRowsOrDefault(String tableName, String column, String where, String[] whereArgs, int defaultValue) {
        return countRowsOrdered(tableName, column, where, whereArgs, null, null, defaultValue);
    }
    /**
     * defaultValue is returned when there is no row or when queryDistinct returns null because the
     * database is not open; query errors are not caught.
     */
    protected int countRowsOrdered(String tableName, String column, String where, String[] whereArgs, String orderBy, String limit, int defaultValue) {
        Cursor cursor = null;
        int count = defaultValue;
        try {
            cursor =  queryDistinct(false, tableName, new String[]{column}, where, whereArgs, null, null, orderBy, limit);
            if (cursor!=null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor!=null) cursor.close();
        }
        return count;
    }

    /**
     * Returns null instead of throwing when the database is absent or closed.
     */
    public Cursor queryDistinct(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        if (database != null && database.isOpen()) {
            return database.query(distinct, table, columns, selection, selectionArgs,
                    groupBy, having, orderBy, limit);

        } else {
            return null;
        }
    }


    /**
     * Always closes the cursor, so callers must not use it afterwards.
     */
    private long queryLongDefault(Cursor cursor, long defaultValue) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            } else {
                return defaultValue;
            }
        } finally {
            if (cursor!=null) cursor.close();
        }

    }
    protected long queryLongWhere(String tableName, String column, String where, String[] whereArgs, long defaultValue) {
        Cursor cursor = queryDistinct(false, tableName, new String[]{column}, where, whereArgs, null, null, null, null);
        return queryLongDefault(cursor, defaultValue);
    }



    /**
     * SQLiteDatabase.insert returns -1 on failure, so a backup is scheduled only after a row was
     * actually inserted.
     */
    protected long insertRow(SQLiteDatabase database, String table, ContentValues initialValues) {
        long idRow = database.insert(table, null, initialValues);
        if (idRow != -1) scheduleAutoBackup();
        return idRow;
    }

    protected Cursor queryById(String tableName, StringBuilder builder, long idValue) {
        return queryByIdString(tableName, builder, String.valueOf(idValue));
    }

    /**
     * Appends to the caller's builder, which must hold a query with no WHERE yet: "SELECT * FROM
     * t" becomes "SELECT * FROM t WHERE t._id=?". The returned cursor is already on its first row.
     */
    protected Cursor queryByIdString(String tableName, StringBuilder builder, String idValue) {
        builder.append(" WHERE ");
        builder.append(tableName).append(".");
        builder.append("_id");
        builder.append("=?");
        return queryFirst(builder.toString(), new String[]{idValue});
    }

    public String dateClause(String table, CalendarDate currentDate, int dateMode) {
        return dateClauseWithSuffix(table,"",currentDate, dateMode);
    }

    /**
     * Every mode starts with " AND " so it follows an existing condition. Mode 0 is an exact day,
     * 2 and 3 go back three or five months, and 4 is a whole year. Mode 5 is a year split at month
     * 8, 6 is seven days starting at the date, and 7 runs from the service-year start. Any other
     * mode, 1 included, is year plus month. dateArgsFor must get the same mode.
     */
    public String dateClauseWithSuffix(String table, String suffix, CalendarDate currentDate, int dateMode) {
        StringBuilder where = new StringBuilder();
        if (dateMode==0) {
            where.append(" AND ");
            where.append(exactDateClause(table, suffix));
        } else {
            switch (dateMode) {
                case 2: {
                    where.append(dateRangeClause(table, suffix, -3, currentDate));
                    break;
                }
                case 3: {
                    where.append(dateRangeClause(table, suffix, -5, currentDate));
                    break;
                }
                case 4: {
                    where.append(" AND ").append(table).append(".").append("Year").append(suffix).append("=?");
                    break;
                }
                // The two years are bound from serviceYear() and serviceYear() + 1 in dateArgsFor.
                case 5: {
                    // months from 8 on in the first year, months before 8 in the following year
                    where.append(" AND ((").append(table).append(".").append("Year").append(suffix).append("=?");
                    where.append(" AND ").append(table).append(".").append("Month").append(suffix).append(">=8");
                    where.append("  ) OR (").append(table).append(".").append("Year").append(suffix).append("=?");
                    where.append(" AND ").append(table).append(".").append("Month").append(suffix).append("<8");
                    where.append("       ))");
                    break;
                }
                case 6: {
                    where.append(" AND ");
                    where.append(dateRangeExpression(table, suffix));
                    break;
                }
                case 7: {
                    CalendarDate beginDate = DateUtils.startOfServiceYear(currentDate);
                    where.append(buildDateRange(table,suffix,beginDate,currentDate));
                    break;
                }
                default: {
                    where.append(" AND ").append(table).append(".").append("Year").append(suffix).append("=?");
                    where.append(" AND ").append(table).append(".").append("Month").append(suffix).append("=?");
                    break;
                }
            }
        }
        return where.toString();
    }

    /**
     * Bound with dateArgs, in year, month, day order.
     */
    protected StringBuilder exactDateClause(String table,String suffix ) {
        return new StringBuilder().append(" (").append(table).append(".").append("Year").append(suffix).append("=?")
                .append(" AND ").append(table).append(".").append("Month").append(suffix).append("=?")
                .append(" AND ").append(table).append(".").append("Day").append(suffix).append("=?")
                .append(")");
    }

    protected StringBuilder exactDateClauseDefault(String table) {
        return exactDateClause(table,"");
    }

    /**
     * " (t.Year<? Or (t.Year=? And t.Month<?))", bound with dateArgsWithYear.
     */
    protected static StringBuilder monthLess(String table,String suffix) {
        return monthMatchClause(table, suffix, "<", false);
    }
    protected static StringBuilder monthLessDefault(String table) {
        return monthLess(table,"");
    }

    /**
     * The inclusive flag adds "=" only to the month test: " (t.Year>? Or (t.Year=? And
     * t.Month>=?))".
     */
    protected static StringBuilder monthGreaterOrEqual(String table, String suffix) {
        return monthMatchClause(table, suffix, ">", true);
    }
    protected static StringBuilder monthGreaterOrEqualDefault(String table) {
        return monthGreaterOrEqual(table, "");
    }

    /**
     * Checks year, then month, then day: " (Y<? Or (Y=? And M<?) Or (Y=? And M=? And D<=?))",
     * bound with dateMatchArgs.
     */
    protected static StringBuilder dateLessOrEqual(String table,String suffix) {
        return dateMatchClause(table, suffix, "<", true);
    }

    protected static StringBuilder dateGreaterOrEqual(String table,String suffix) {
        return dateMatchClause(table, suffix, ">", true);
    }

    protected static StringBuilder dateGreater(String table,String suffix) {
        return dateMatchClause(table, suffix, ">", false);
    }

    /**
     * Moves back beginOffSet months from the end date; month 6 with offset -3 gives month 3 of the
     * same year.
     */
    private String dateRangeClause(String table,String suffix, int beginOffSet, CalendarDate endDate) {
        CalendarDate beginDate = endDate.copy();
        beginDate.addMonths(beginOffSet);
        return buildDateRange(table, suffix, beginDate, endDate);
    }

    /**
     * In one year the result is "Year=? AND Month>=? AND Month<=?". Across years it is ((Year=?
     * AND Month>=?) OR Year>?) AND ((Year=? AND Month<=?) OR Year<?). From month 11 of year Y-1 to
     * month 2 of year Y the arguments are Y-1, 11, Y-1, Y, 2, Y, which is the order
     * appendRangeDate produces.
     */
    private String buildDateRange(String table, String suffix, CalendarDate beginDate, CalendarDate endDate) {
        StringBuilder clause = new StringBuilder();

        if (beginDate.year == endDate.year) {
            clause.append(" AND ")
                    .append(table).append(".").append("Year").append(suffix).append("=?")
                    .append(" AND ")
                    .append(table).append(".").append("Month").append(suffix).append(">=?").append(" AND ")
                    .append(table).append(".").append("Month").append(suffix).append("<=?");

        } else {
            clause.append(" AND ((")
                    .append(table).append(".").append("Year").append(suffix).append("=?")
                    .append(" AND ")
                    .append(table).append(".").append("Month").append(suffix).append(">=?")
                    .append(") OR ")
                    .append(table).append(".").append("Year").append(suffix).append(">?")
                    .append(")")
                    .append(" AND ((")
                    .append(table).append(".").append("Year").append(suffix).append("=?")
                    .append(" AND ")
                    .append(table).append(".").append("Month").append(suffix).append("<=?")
                    .append(") OR ")
                    .append(table).append(".").append("Year").append(suffix).append("<?")
                    .append(")");
        }
        return clause.toString();
    }

    /**
     * Matches dates from the first date to the second date inclusive. Its twelve arguments come
     * from dateArgsWithDay, six for each bound.
     */
    private String dateRangeExpression(String table, String suffix) {
        StringBuilder clause = new StringBuilder();
        clause.append(dateGreaterOrEqual(table, suffix))
            .append(" AND ")
            .append(dateLessOrEqual(table, suffix));
        return clause.toString();
    }

    public static String[] concatArrays(String[] source, String... target) {
        return mergeArrays(source,target);
    }

    /**
     * Returns the other array itself when one side is null, and null when both are; otherwise {a}
     * and {b, c} give {a, b, c}.
     */
    public static String[] mergeArrays(String[] source, String[] target) {
        if (target == null) return source;
        if (source == null) return target;
        String[] newList = new String[source.length+target.length];
        int index=0;
        for (String s:source) newList[index++]=s;
        for (String s:target) newList[index++]=s;
        return newList;
    }

    protected static String[] dateArgs(CalendarDate currentDate) {
        return new String[]{String.valueOf(currentDate.year), String.valueOf(currentDate.month),
                String.valueOf(currentDate.day)};
    }

    // Selection arguments for dateMatchClause
    protected static String[] dateMatchArgs(CalendarDate currentDate) {
        return new String[]{String.valueOf(currentDate.year), String.valueOf(currentDate.year),
                String.valueOf(currentDate.month), String.valueOf(currentDate.year),
                String.valueOf(currentDate.month), String.valueOf(currentDate.day)};
    }

    // Selection arguments for monthMatchClause
    protected static String[] dateArgsWithYear(CalendarDate currentDate) {
        return new String[]{String.valueOf(currentDate.year), String.valueOf(currentDate.year),
                String.valueOf(currentDate.month)};
    }

    /**
     * The upper bound is six days after the current date, so mode 6 covers seven days including
     * the current one.
     */
    private String[] dateArgsWithDay(CalendarDate currentDate) {
        CalendarDate lastDate = currentDate.copy();
        lastDate.addDays(6);
        return mergeArrays(dateMatchArgs(currentDate),dateMatchArgs(lastDate));
    }

    // Selection arguments matching dateClauseWithSuffix
    public String[] dateArgsFor(CalendarDate currentDate, int dateMode) {
        if (dateMode==0) {
            return dateArgs(currentDate);
        } else {
            switch (dateMode) {
                case 2: {

                    return appendRangeDate(-3,currentDate);
                }
                case 3: {

                    return appendRangeDate(-5,currentDate);
                }
                case 4: {
                    return new String[]{AppUtils.integerToString(currentDate.year)};
                }
                case 5: {
                    // The first year covers months 8 and later, and the next year covers months
                    // before 8, matching the mode 5 clause.
                    int serviceYear = currentDate.serviceYear();
                    return new String[]{AppUtils.integerToString(serviceYear), AppUtils.integerToString(serviceYear+1)};

                }
                case 6: {
                    return dateArgsWithDay(currentDate);
                }
                case 7: {
                    CalendarDate startOfServiceYear = DateUtils.startOfServiceYear(currentDate);
                    return appendRangeDate(startOfServiceYear,currentDate);
                }
                default: {
                    return new String[]{AppUtils.integerToString(currentDate.year), AppUtils.integerToString(currentDate.month)};
                }
            }
        }


    }

    private String[] appendRangeDate(int beginOffSet, CalendarDate currentDate) {

        CalendarDate beginDate = currentDate.copy();
        beginDate.addMonths(beginOffSet);
        return  appendRangeDate(beginDate,currentDate);

    }

    /**
     * The argument order follows the placeholders of buildDateRange: three values within one year
     * and six across years.
     */
    private String[] appendRangeDate(CalendarDate beginDate, CalendarDate endDate) {
        if (beginDate.year == endDate.year) {
            return new String[]{AppUtils.integerToString(beginDate.year),
                    AppUtils.integerToString(beginDate.month),
                    AppUtils.integerToString(endDate.month)};
        }
        return new String[]{AppUtils.integerToString(beginDate.year),
                AppUtils.integerToString(beginDate.month),
                AppUtils.integerToString(beginDate.year),
                AppUtils.integerToString(endDate.year),
                AppUtils.integerToString(endDate.month),
                AppUtils.integerToString(endDate.year)};
    }

    /**
     * The order is the LIKE pattern if present, then the group's arguments, then the non-null
     * restArgs. That matches SQL where likeClause comes before the group condition, since both
     * skip an empty like value.
     */
    protected String[] buildArgs(String likeFieldValue, GroupFilter group, String ...restArgs){
        List<String> filterArgs = new ArrayList<String>( );
        if (!StringUtils.isNullOrEmpty(likeFieldValue)) filterArgs.add(likePattern(likeFieldValue));
        if (group!=null) group.addSelectionArgs(filterArgs);
        for (String item : restArgs) {
            if (item!=null) filterArgs.add(item);
        }
        return filterArgs.toArray(new String[0]);
    }

    /**
     * A non-empty likeFieldValue goes in first, as a LIKE pattern.
     */
    protected String[] projection(String likeFieldValue, String... restArgs) {
        return buildArgs(likeFieldValue,null,restArgs);
    }

    // Returns the arguments followed by the same arguments again
    protected String[] doubleArgs(String[] args) {
        // {a, b} becomes {a, b, a, b}, for a clause whose placeholders appear twice in the same
        // order.
        int length = args.length;
        String[] doubled = new String[length * 2];
        for (int index = 0; index < length; index++) {
            doubled[index] = args[index];
            doubled[index + length] = args[index];
        }
        return doubled;
    }


    /**
     * Drops the first four characters when the name has at least five, so "abcdName" gives "Name".
     * Shorter names and null are returned unchanged.
     */
    protected String stripPrefix(String columnName) {
        return columnName!=null && columnName.length() >=5 ? columnName.substring(4) : columnName;
    }
    protected String stripPrefixOf(StringBuilder builder) {
        return stripPrefix(builder.toString()) ;
    }


    /**
     * Only the month test takes the inclusive "="; the year test always uses the bare operator,
     * and the arguments are year, year, month.
     */
    private static StringBuilder monthMatchClause(String table, String suffix, String operator, boolean isInclusive) {
        StringBuilder builder = new StringBuilder();
        String yearCol = table + "." + "Year" + suffix;
        String monthCol = table + "." + "Month" + suffix;

        builder.append(" (").append(yearCol).append(operator).append("?")
                .append(" Or (")
                .append(yearCol).append("=?")
                .append(" And ").append(monthCol).append(operator).append(isInclusive ? "=" : "").append("?)")
                .append(")");
        return builder;
    }


    /**
     * The argument order is year, year, month, year, month, day, as produced by dateMatchArgs.
     */
    private static StringBuilder dateMatchClause(String table, String suffix, String operator, boolean isInclusive) {
        StringBuilder builder = new StringBuilder();
        String yearCol = table + "." + "Year" + suffix;
        String monthCol = table + "." + "Month" + suffix;
        String dayCol = table + "." + "Day" + suffix;

        builder.append(" (").append(yearCol).append(operator).append("?")
                .append(" Or (").append(yearCol).append("=?")
                .append(" And ").append(monthCol).append(operator).append("?)")
                .append(" Or (").append(yearCol).append("=?")
                .append(" And ").append(monthCol).append("=?")
                .append(" And ").append(dayCol).append(operator).append(isInclusive ? "=" : "").append("?)")
                .append(")");
        return builder;
    }

    /**
     * Adds " And <full name expression> LIKE ?" only for a non-empty value, the same condition
     * under which buildArgs adds the pattern, so the placeholder count and arguments stay aligned.
     */
    protected String likeClause( final String tableName,String likeFieldValue, boolean useMiddleName) {
        StringBuilder where = new StringBuilder();
        if (!StringUtils.isNullOrEmpty(likeFieldValue)) {
            if (useMiddleName) {
               where.append(" And ").append(fullNameWithMiddleSort(tableName))
                       .append(" LIKE ?");
            } else {
                where.append(" And ").append(fullNameSort(tableName))
                        .append(" LIKE ?");
            }
        }
        return where.toString();
    }

    /**
     * Under three characters a prefix match is used: "an" gives "an%". Otherwise each space is
     * followed by "%" and the value is wrapped in "%", so "ann lee" gives "%ann %lee%". A trailing
     * space means no final "%": "ann lee " gives "%ann %lee %".
     */
    private String likePattern(String value) {
        StringBuilder newValue;
        if (value.length()<3) {
            newValue = new StringBuilder(value).append("%");
        } else if (value.endsWith(" ")) {
            newValue =  new StringBuilder().append("%").append(value.replace(" ", " %"));
        } else {
            newValue = new StringBuilder().append("%").append(value.replace(" ", " %")).append("%");
        }
        return newValue.toString();
    }

    /**
     * The cursor is closed, and 0 is returned when there is no row or the database is not open.
     */
    protected int countQuery(String query,String[] selectionArgs){
        Cursor cursor= rawQuery(query,selectionArgs);
        return queryInt(cursor);
    }

    private int queryInt(Cursor cursor) {
        return queryIntDefault(cursor,0);
    }
    private int queryIntDefault(Cursor cursor, int defaultValue) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return defaultValue;
            }
        } finally {
            if (cursor!=null) cursor.close();
        }

    }
    private long queryLong(Cursor cursor) {
        return queryLongDefault(cursor,0);
    }

    /**
     * With every flag false the result holds only the table's rows.
     */
    protected Cursor queryGroups(final String tableName, Boolean isLocalizable, Boolean hasNew, Boolean hasWithout, Boolean hasDisabled) {
        return queryGroupsAll(tableName,"","",
                isLocalizable, hasNew, hasWithout, hasDisabled);
    }

    protected Cursor queryGroupsAll(final String tableName,String groupSuffix, String tableSuffix, Boolean isLocalizable,Boolean hasNew, Boolean hasWithout, Boolean hasDisabled) {
        return queryGroupsOrdered(tableName, groupSuffix, tableSuffix, AppResources.StringIds.com_all, isLocalizable, hasNew, hasWithout, hasDisabled);
    }

    protected Cursor queryGroupsOrdered(final String tableName, String groupSuffix, String tableSuffix,
                                        int idCaption, Boolean isLocalizable, Boolean hasNew, Boolean hasWithout, Boolean hasDisabled) {
        // Sorting by idGroup places the synthetic rows around the real ones. The order is 0 for
        // the all row, 1 for without group, 2 for table rows, 3 for new and 4 for disabled, with
        // Name breaking ties.
        String sql = buildGroupQuery(tableName, groupSuffix, tableSuffix,
                idCaption, isLocalizable, hasNew, hasWithout, hasDisabled) +
                " ORDER BY " + "idGroup" + "," + "Name";

        return rawQuery(
                sql,
                new String[]{}
        );
    }

    /**
     * ids is a comma-separated list of ids placed into the SQL. An empty list changes
     * nothing and returns false. This update does not schedule a backup.
     */
    public boolean moveToGroup(String tableName, String ids, long idGroup) {
        try {
            if (ids.length() > 0) {
                // ids "3,7" gives "... Where _id IN (3,7)".
                database.execSQL("UPDATE " + tableName + " Set idGroup=" + idGroup + " Where _id IN (" + ids + ")");
                return true;
            }
        } catch (SQLException ex) {
            ErrorReporter.showError(ex, context);
        }
        return false;
    }

    /**
     * Every SELECT of the UNION yields _id, Name, Caption and a group-order number, and the
     * synthetic rows use localized texts inside single quotes. tableSuffix is appended after each
     * synthetic row's order number.
     */
    protected String buildGroupQuery(String tableName, String groupSuffix, String tableSuffix, int idCaption,
                                     Boolean isLocalizable, Boolean hasNew, Boolean hasWithout, Boolean hasDisabled) {
        StringBuilder sql = new StringBuilder("SELECT ");

        sql.append("_id").append(",");
        sql.append("Name").append(",");
        sql.append("Name").append(" AS ").append("Caption").append(",");
        sql.append( " 2 AS ").append("idGroup").append(groupSuffix).append(" FROM ").append(tableName);

        if (isLocalizable) sql.append(" UNION ALL SELECT ").append(-2).append(", ")
                .append(" '").append(context.getString(AppResources.StringIds.com_all)).append("',")
                .append(" '").append(context.getString(idCaption)).append("',")
                .append(" 0 ").append(tableSuffix);

        if (hasWithout) sql.append(" UNION ALL SELECT ").append("0, ")
                .append(" '").append(context.getString(AppResources.StringIds.com_WithoutGroup)).append("',")
                .append(" '").append(context.getString(AppResources.StringIds.com_WithoutGroup)).append("',")
                .append(" 1 ").append(tableSuffix);


        if (hasNew) sql.append(" UNION ALL SELECT ").append(-2).append(", ")
                .append(" '").append(context.getString(AppResources.StringIds.com_Group_new)).append("',")
                .append(" '").append(context.getString(AppResources.StringIds.com_Group_new)).append("',")
                .append(" 3 ").append(tableSuffix);

        if (hasDisabled) sql.append(" UNION ALL SELECT ").append(-3).append(", ")
                .append(" '").append(context.getString(AppResources.StringIds.com_disabled)).append("',")
                .append(" '").append(context.getString(AppResources.StringIds.com_disabled)).append("',")
                .append(" 4 ").append(tableSuffix);

        return sql.toString();
    }

    /**
     * Uses the open database field, so it works only after open(); insertRow schedules the backup.
     */
    protected long insertInto(String tableName, ContentValues initialValues) {
        return insertRow(database, tableName, initialValues);
    }

    protected Cursor queryByRowId(String tableName, String[] projection, long idValue) {
        return queryByColumnId(tableName, projection, "_id", idValue);
    }

    protected Cursor queryByColumnId(String tableName, String[] projection, String columnName, long idValue) {
        return queryFirstWhere(tableName, projection, columnName, String.valueOf(idValue), null, null);
    }

    /**
     * The value is bound as the single argument of "column=?".
     */
    private Cursor queryFirstWhere(String table,  String[] projection, String columnName, String whereArg, String orderBy, String limit) {
        StringBuilder builder = new StringBuilder();
        builder.append(columnName).append("=?");
        return queryFirstMatching(table, projection, builder.toString(), new String[] { whereArg }, orderBy, limit);
    }

    /**
     * The cursor comes back already moved to its first row, or null when the database is not open,
     * so callers check it for null and for emptiness.
     */
    protected Cursor queryFirstMatching( String table, String[] projection, String selection,
            String[] selectionArgs, String orderBy, String limit ) {
        Cursor cursor = queryDistinct(false, table, projection, selection, selectionArgs,null, null, orderBy, limit);
        if (cursor!=null) cursor.moveToFirst();
        return cursor;
    }

    protected Cursor queryFirst( String query, String[] selectionArgs ) {
        Cursor cursor = rawQuery(query,selectionArgs);
        if (cursor!=null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * A null where clause deletes every row, and it returns true when any row was removed.
     */
    protected boolean deleteAll(String table) {
        return deleteWhere(table, null, null);
    }

    protected boolean deleteById(String table, long idValue) {
        return deleteByColumn(table, "_id", idValue);
    }
    protected boolean deleteByColumn(String table, String columnName, long value) {
        StringBuilder where = new StringBuilder();
        where.append(columnName).append("=?");
        String[] whereArgs = new String[]{AppUtils.longToString(value)};
        return deleteWhere(table, where.toString(), whereArgs);
    }

    /**
     * A backup is scheduled only when at least one row was deleted.
     */
    protected boolean deleteWhere(String table, String where, String[] whereArgs) {
        boolean deleted = (database.delete(table, where, whereArgs) > 0);
        if (deleted) scheduleAutoBackup();
        return deleted;
    }

    /**
     * A backup is scheduled after every statement that does not throw, whether or not rows
     * changed. Errors are only logged and give false.
     */
    protected boolean executeSql(String sql, Object[] bindArgs) {
        try {
            if (bindArgs == null) {
                database.execSQL(sql);
            } else {
                database.execSQL(sql, bindArgs);
            }
            scheduleAutoBackup();
            return true;
        } catch (Exception ex) {
            ErrorReporter.logError(ex);
            return false;
        }
    }

    protected boolean updateNameById(String table,long idValue, String name) {
        ContentValues values = nameValues(name);
        return updateRowById( table, values, idValue);
    }

    private ContentValues nameValues(String name) {
        ContentValues values = new ContentValues();
        values.put("Name",name);
        return values;
    }

    protected long insertNamed(String table, String name) {
        return insertInto(table, nameValues(name));
    }

    /**
     * Null is returned when no row matches or the database is not open, and the cursor is always
     * closed.
     */
    protected String queryString(String tableName, String column,  String where, String[] whereArgs) {

        Cursor cursor = queryDistinct(false, tableName, new String[]{column}, where, whereArgs,null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            if (cursor!=null) cursor.close();
        }
    }

    protected Long findIdOf(String tableName, String column, String value) {
        return findIdWhere(tableName, column, value,(String)null);
    }


    /**
     * Returns 0 when value is null or nothing matches. An extra where is joined with AND, so
     * column "Name" with where "Active=1" gives "Name = ? AND Active=1".
     */
    protected Long findIdWhere(String tableName, String column, String value, String where) {
        Long idValue = 0L;
        if (value!=null){
            String builtWhere = column + " = ?";
            if (where!=null) builtWhere+=" AND " + where;
            Cursor cursor = queryDistinct(false, tableName, new String[]{"_id"}, builtWhere, new String[]{value}, null, null,null,null);
            idValue = queryLong(cursor);
        }
        return idValue;
    }

    public Long findIdByName(String table, String name) {
        return findIdOf(table, "Name",name);
    }



    protected boolean updateRowById(String table, ContentValues values, long idValue) {
        return updateRowByColumn( table,  values, "_id", idValue) ;
    }

    protected boolean updateRowByColumn(String table, ContentValues values,String column, long idValue) {
        StringBuilder where = new StringBuilder();
        where.append(column).append("=?");
        // The id is bound as a string through AppUtils.longToString.
        String[] whereArgs = new String[]{AppUtils.longToString(idValue)};
        return updateRowsWhere( table, values, where.toString(), whereArgs);
    }

    /**
     * Unlike the static updateWhere, this schedules a backup, and it does so only when rows
     * changed.
     */
    protected boolean updateRowsWhere(String table, ContentValues values, String where, String... whereArgs) {
        Boolean updated = updateWhere(database, table, values, where, whereArgs);
        if (updated) scheduleAutoBackup();
        return updated;
    }

    /**
     * The result starts with All (-2), then Without group (0) only when localizableGroups is set,
     * then the extra groups and the table's rows by name, and it ends with Disabled (-3). The
     * first table row alone passes true as the third GroupFilter argument.
     */
    public List<GroupFilter> listGroups(String tableName, Boolean localizableGroups, GroupFilter... extraGroups) {
        List<GroupFilter> groups=new ArrayList<GroupFilter>( );
        groups.add(new GroupFilter(-2L, context.getString(AppResources.StringIds.com_all)));
        if (localizableGroups) groups.add(new GroupFilter(0L, context.getString(AppResources.StringIds.com_WithoutGroup)));
        if (extraGroups.length > 0) {
            for (GroupFilter item: extraGroups) {
                groups.add(item);

            }
        }
        Cursor cursor = null;
        try {
            cursor = queryGroups(tableName, false, false, false,false);
            if (cursor!=null && cursor.moveToFirst()) {
                boolean isFirst = true;
                do {
                    groups.add(new GroupFilter(
                            cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("Name")),
                            isFirst
                    ));
                    isFirst = false;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        groups.add(new GroupFilter(-3L, context.getString(AppResources.StringIds.com_disabled),true));
        return groups;
    }

    public List<GroupFilter> listGroupsAll(String tableName, GroupFilter... extraGroups) {
        return listGroups(tableName, true, extraGroups);
    }

    /**
     * The cursor is already on its first row, unlike rawQueryList.
     */
    protected Cursor queryList(String query, List<String> parameters) {
        return queryFirst(query, parameters.toArray(new String[0]));
    }



    public Cursor rawQueryList(String query, List<String> parameters) {
        return rawQuery(query, parameters.toArray(new String[0]));
    }


    /**
     * A pending backup runs synchronously before the helper closes. The database field is not
     * cleared, but its isOpen check makes the query helpers return null after this.
     */
    public void close() {
        if (pendingBackup) {
            pendingBackup = false;
            backupRunnable.run();
        }
        if (openHelper!=null) {
            openHelper.close();
            openHelper = null;
        }
    }

    public void closeDatabase() {
        close();
    }

    /**
     * Reads the single password row that savePassword keeps; the cursor is already on its first
     * row when one exists.
     */
    public Cursor getSecurity() {
        return queryFirstMatching("security",new String[]{"Password", "Salt"},"",new String[0], "","");
    }

    public void clearSecurity() {
        deleteAll("security");
    }

    /**
     * Clearing before inserting keeps at most one row, and each step can schedule an automatic
     * backup.
     */
    public void savePassword(String password, String salt) {
        clearSecurity();
        ContentValues values = new ContentValues();
        values.put("Password", password);
        values.put("Salt", salt);
        insertInto("security", values);
    }

    public Cursor getDataReset() {
        return queryFirstMatching("datareset", new String[]{"Password", "Salt"}, "", new String[0], "", "");
    }

    public void clearDataReset() {
        deleteAll("datareset");
    }

    /**
     * Same single-row pattern as savePassword, on the datareset table.
     */
    public void saveDataReset(String password, String salt) {
        clearDataReset();
        ContentValues values = new ContentValues();
        values.put("Password", password);
        values.put("Salt", salt);
        insertInto("datareset", values);
    }

    /**
     * Counts the rows with "SELECT Count(*) FROM" plus the table name; an unopened database also
     * counts as 0 and so reads as empty.
     */
    public boolean isTableEmpty(String tableName) {
        String query = "SELECT Count(*) FROM " + tableName;
        int count = countQuery(query, null);
        return count==0;
    }

    /**
     * Collects sort clauses and joins them with commas. The direction given to the constructor
     * applies to every clause except those added with addOrder, and like ColumnList it needs at
     * least one clause before toString.
     */
    public static class OrderBuilder {

        /**
         * Table "e", empty suffix and descending give "e.Year DESC,e.Month DESC,e.Day DESC".
         */
        private class YearMonthDaySort extends OrderClause {
            private String suffix;
            public YearMonthDaySort(String table,String suffix, String direction) {
                super(table,null,direction);
                this.suffix = suffix;
            }

            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                String yearCol =  table  + "." + "Year" + suffix;
                String monthCol =  table  + "." + "Month" + suffix;
                String dayCol =  table  + "." + "Day" + suffix;
                builder.append(yearCol).append(direction).append(",");
                builder.append(monthCol).append(direction).append(",");
                builder.append(dayCol).append(direction);
                return builder.toString();
            }
        }

        /**
         * Sorts each name part with COLLATE LOCALIZED, Android's locale-aware collation. nameFirst
         * picks FirstName, the optional MiddleName, then LastName; otherwise LastName comes first.
         */
        private class NameCollation extends OrderClause {
            private boolean nameFirst;
            private boolean useMiddleName;
            public NameCollation(String table, boolean nameFirst, boolean useMiddleName, String direction) {
                super(table,null,direction);
                this.nameFirst = nameFirst;
                this.useMiddleName = useMiddleName;
            }

            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                if (nameFirst) {
                    builder.append(table).append(".").append("FirstName");
                    builder.append(" COLLATE LOCALIZED ").append(direction).append(",");
                    if (useMiddleName) {
                        builder.append(table).append(".").append("MiddleName");
                        builder.append(" COLLATE LOCALIZED ").append(direction).append(",");
                    }
                    builder.append(table).append(".").append("LastName");
                } else {
                    builder.append(table).append(".").append("LastName");
                    builder.append(" COLLATE LOCALIZED ").append(direction).append(",");
                    if (useMiddleName) {
                        builder.append(table).append(".").append("MiddleName");
                        builder.append(" COLLATE LOCALIZED ").append(direction).append(",");
                    }
                    builder.append(table).append(".").append("FirstName");
                }
                builder.append(" COLLATE LOCALIZED ").append(direction);
                return builder.toString();
            }
        }

        private class OrderClause {
            protected String table;
            private String column;
            protected String direction;
            private boolean localized = false;

            public OrderClause(String table,String column, String direction) {
                this.table = table;
                this.column = column;
                this.direction = direction;
            }

            /**
             * An empty or null table gives the bare column, so addHour("Hour") with descending
             * order gives "Hour DESC".
             */
            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                if (!StringUtils.isNullOrEmpty(table)) builder.append(table).append(".");
                builder.append(column);
                if (localized) builder.append(" COLLATE LOCALIZED ");
                builder.append(direction);
                return builder.toString();
            }
        }

        private List<OrderClause> clauses;
        private String sortDirection;
        private String table;
        private boolean ascending;

        public OrderBuilder(String table, boolean ascending) {
            this.table = table;
            this.ascending = ascending;
            this.sortDirection = sortDirection(ascending);
            clauses  = new ArrayList<OrderClause>();
        }

        public void addNameSortOnTable(Context context, boolean useMiddleName) {
            addNameSort(context, table, useMiddleName);
        }

        /**
         * Returns an empty string or " DESC", with the leading space so it can follow a column
         * name directly.
         */
        private static String sortDirection(boolean ascending) {
            return ascending ? "" : " DESC";
        }

        /**
         * Passes !isLastNameFirst, so the sort follows the user's name-order preference.
         */
        public void addNameSort(Context context, String table, boolean useMiddleName) {
            clauses.add(new NameCollation(table,!DatabaseAdapter.isLastNameFirst(context), useMiddleName,sortDirection));
        }

        /**
         * Always sorts by last name first, regardless of the preference; addFullNameOrder always
         * sorts first name first.
         */
        public void addNameOrder(boolean useMiddleName) {
            clauses.add(new NameCollation(table,false, useMiddleName,sortDirection));
        }
        public void addFullNameOrder(boolean useMiddleName) {
            clauses.add(new NameCollation(table,true, useMiddleName,sortDirection));
        }

        public void addDate(String suffix) {
            addYearMonthDay(table, suffix);
        }

        public void addYearMonthDay(String table, String suffix) {
            clauses.add(new YearMonthDaySort(table,suffix, sortDirection));
        }
        public void addDateTime(String table) {
            addDateTimeWithSuffix(table, "");
        }

        /**
         * The Hour column takes the table but not the suffix.
         */
        public void addDateTimeWithSuffix(String table, String suffix) {
            addYearMonthDay(table, suffix);
            addOrderColumn(table, "Hour");
        }

        public void addHour(String column) {
            addOrderColumn(null, column);
        }

        public void addOrderColumn(String table, String column) {
            clauses.add(new OrderClause(table, column, sortDirection));
        }

        public void addOrder(String table, String column, boolean ascending) {
            clauses.add(new OrderClause(table, column, sortDirection(ascending)));
        }

        /**
         * Each clause is prefixed with a comma, and substring(1) removes the first one.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for (OrderClause clause:clauses) builder.append(",").append(clause.toString());
            return builder.substring(1);
        }

    }

}
