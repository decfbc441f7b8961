/*
 * Places, copies and shares exported files. Folders come from preferences or default to an
 * app-id-named subfolder of Downloads or Documents, and ensureDirectory creates them on demand. A
 * cursor export goes through exportCursor into a spreadsheet file, then down the send and export
 * wrappers into sendFileAs. sendFileAs calls buildAndNotify to post a notification with view and
 * share actions, then starts the view or send intent. Storage permission checks use per-action
 * request codes from actionCode, and the copy helpers check readability and writability, with
 * alerts, before touching any file.
 */
package com.service.common.files;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.norvevo.excel.SheetExporter;
import com.norvevo.excel.SheetExporter.ColumnMapping;
import com.norvevo.excel.SheetExporter.CursorCallback;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppResources.DrawableIds;
import com.service.common.AppResources.StringIds;
import com.service.common.AppUtils;
import com.service.common.CommonApplication;
import com.service.common.notification.NotificationHelper.NotificationBuilder;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileExporter {

    /**
     * Returns the target file and copies the named asset into it only when the file does not exist
     * yet, so an existing file is reused untouched. Without storage write permission it returns
     * null, and requestCode lets the caller match the permission result. A failed copy deletes the
     * partial file and yields null.
     */
    public static File copyAssetToFile(final Activity activity, File file, final String fileName, final int requestCode) {
        InputStream asset = null;
        try {
            if (!file.exists()) {
                if (AppUtils.checkPermission2(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    asset = activity.getAssets().open(fileName);
                    if (!copyStreamToFile(asset, file, activity, true)) {
                        file.delete();
                        return null;
                    }
                } else {
                    return null;
                }
            }
            return file;
        } catch (IOException ex) {
            // An IO failure while opening or copying is reported, the partial file is removed and
            // a not-found message is shown before null is returned.
            ErrorReporter.handleException(ex, activity);
            file.delete();
            if (file != null) {
                ErrorReporter.showMessageRes(activity, StringIds.com_FileNotFound_2);
            }
            return null;
        } finally {
            // The asset is closed here because copyStreamToFile leaves its input stream open; a
            // close failure is reported but does not change the returned value.
            if (asset != null) {
                try {
                    asset.close();
                } catch (IOException ex) {
                    ErrorReporter.handleException(ex, activity);
                }
            }
        }
    }

    /**
     * Uses the folder stored under the preference key when set, otherwise a "backups" folder at
     * the external storage root; the folder and its missing parents are created before returning.
     */
    public static File getBackupFolder(final Context context) {
        String backupFolderPath = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "prefDBLocalFolder", "");

        File folder = backupFolderPath.length() == 0 ? new File(Environment.getExternalStorageDirectory(), "backups") : new File(
                backupFolderPath);

        ensureDirectory(folder);
        return folder;
    }

    /**
     * A null or empty path selects an app-id-named subfolder of Downloads, through the public
     * Downloads lookup from Froyo and the legacy root-relative path below it; any other path is
     * used as given and created if missing.
     */
    public static File resolveFolder(final Context c, String folderPath) {
        File file;
        if (StringUtils.isNullOrEmpty(folderPath)) {
            File rootFolder = AppUtils.getSdkVersion() >= Build.VERSION_CODES.FROYO ? DownloadsDir.getDownloadsDir(c) : ExternalDirs.getLegacyDownloadsDir(c);
            // The application context must be a CommonApplication, or this cast throws
            // ClassCastException.
            CommonApplication app = (CommonApplication)c.getApplicationContext();
            file = new File(rootFolder, app.getAppId());
        } else {
            file = new File(folderPath);
        }
        ensureDirectory(file);
        return file;
    }

    public static File createPdfFileIn(File folder, String fileName) {
        return createNamedFileIn(folder, fileName, ".pdf");
    }

    /**
     * The extension is appended after illegal characters are stripped, so its own dot survives;
     * for example "Q1 / Sales.v2" with ".pdf" becomes "Q1  Salesv2.pdf".
     */
    public static File createNamedFileIn(File folder, String fileName, String ext) {
        String name = removeIllegalChars(fileName);
        return new File(folder, name.concat(ext));
    }

    public static File createPdfFileAt(String folderPath, String fileName) {
        return createNamedFileAt(folderPath, fileName, ".pdf");
    }

    /**
     * Works like createNamedFileIn but resolves the cleaned name against a path string instead of
     * a File.
     */
    public static File createNamedFileAt(String folderPath, String fileName, String ext) {
        String name = removeIllegalChars(fileName);
        return new File(folderPath, name.concat(ext));
    }

    /**
     * Returns true only when the file is absent or writable and its parent folder is writable. A
     * null file gives false with no alert, while an existing read-only file or an unwritable
     * parent shows an alert naming that path and gives false.
     */
    public static Boolean canWriteFile(File aFile, Context context, boolean showAlert) {
        File folder;
        if (aFile != null) {
            if (!aFile.exists() || aFile.canWrite()) {
                folder = aFile.getParentFile();
                if (!folder.canWrite()) {
                    ErrorReporter.showAlert(context, ErrorReporter.formatMessage(context, StringIds.com_CantWrite_2, folder.getAbsolutePath()));
                    return false;
                }
                return true;
            }
            ErrorReporter.showAlert(context, ErrorReporter.formatMessage(context, StringIds.com_CantWrite_2, aFile.getAbsolutePath()));
        }
        return false;
    }

    /**
     * Picks the largest unit not above the size by taking the logarithm in that base. For 1536
     * bytes with si false, unit is 1024, exp is 1 and the prefix is "Ki", giving "1.5 KiB"; with
     * si true, unit is 1000 and the result is "1.5 kB".
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int)(Math.log(bytes) / Math.log(unit));
        // For any long size at or above one unit, exp falls between 1 and 6, matching the six
        // prefix letters; the binary form adds "i".
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator can differ by device.
        return (String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre));
    }

    /**
     * @return path of the parent folder of a file, or the absolute path otherwise, or <code>null</code> if given parameter is empty or null.
     */
    public static String getFolderPath(String filePath) {
        // For "/data/x/report.xls" naming an existing regular file the result is "/data/x"; if
        // that path is a folder or does not exist, the full absolute path comes back instead.
        if (!StringUtils.isNullOrEmpty(filePath)) {
            final File file = new File(filePath);
            if (file.isFile()) {
                return file.getParent();
            } else {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Exports the cursor to a spreadsheet with no sheet name and no row listener, then hands the
     * file on as xls.
     */
    public static void shareCursor(ExportAction action, Cursor cursor, ColumnMapping mapping,
            Activity activity, String title, String text, int notificationId,
            int icon, Bitmap largeIcon) {
        shareCursorWithListener(
                action, cursor, mapping, null, null, activity, title, text, notificationId, icon, largeIcon);
    }

    public static void shareCursorWithListener(ExportAction action,
            Cursor cursor, ColumnMapping mapping, String sheetName, CursorCallback listener,
            Activity activity, final String title, final String text, final int notificationId,
            final int icon, final Bitmap largeIcon) {

        // actionCode(action) doubles as the storage permission request code; without permission
        // exportCursor yields null, and the send chain then does nothing for a null file.
        File file = exportCursor(activity, actionCode(action), sheetName, title, text, cursor, mapping, listener);

        // A failed export returns an empty-path file that does not exist, so the user gets the
        // no-file message instead of a notification.
        exportFileWithImage(action, file, activity, title, text, notificationId, icon, largeIcon);
    }

    public static void sendFile(ExportAction action, File file, Activity activity, String title, String text, int notificationId, int icon) {
        sendFileWithImage(action, file, activity, title, text, notificationId, icon, null);
    }

    /**
     * Sends the file with the pdf MIME type and no notification group, whatever the file's actual
     * content.
     */
    public static void sendFileWithImage(ExportAction action, File file, Activity activity, String title, String text, int notificationId, int icon, Bitmap largeIcon) {
        sendPdfFile(action, file, activity, title, text, notificationId, icon, largeIcon, "");
    }

    /**
     * Uses the xls MIME type and passes the group through to the notification.
     */
    public static void sendXlsFile(ExportAction action, File file, Activity activity, String title, String text, int notificationId, int icon, Bitmap largeIcon, String group) {
        sendFileAs(action, file, activity, title, text, notificationId, icon, largeIcon, "xls", group);
    }

    /**
     * Builds the notification first and starts an activity only if it was posted. Export opens the
     * viewer intent directly, while Share and Send start the plain ACTION_SEND intent filled in by
     * buildAndNotify. Any exception, including a missing handler activity, is reported rather than
     * thrown.
     */
    public static void sendFileAs(ExportAction action, File file, Activity activity,
            String title, String text, int notificationId, int icon, Bitmap largeIcon, String fileType, String group, String... to)
    {
        try {
            // Both intents start empty and are filled in place by buildAndNotify, so they can be
            // started here afterwards.
            Intent intent = new Intent(); // for notification
            Intent intentSend = new Intent();
            boolean notified = FileExporter.buildAndNotify(
                    intent, intentSend, file, activity, title, text, notificationId, icon, largeIcon, fileType, group, to);

            if (notified) {
                if (action == ExportAction.Export) {
                    activity.startActivity(intent);
                } else {
                    activity.startActivity(intentSend);
                }
            }
        } catch (Exception ex) {
            ErrorReporter.handleException(ex, activity);
        }
    }

    /**
     * The "pdf" type selects the MIME type, and any recipients in to go into the email extra of
     * the send intent.
     */
    public static void sendPdfFile(ExportAction action,
            File file, Activity activity, String title, String text, int notificationId,
            int icon, Bitmap largeIcon, String group, String... to) {

        sendFileAs(action, file, activity, title, text, notificationId, icon, largeIcon, "pdf", group, to);
    }

    public static void exportFile(ExportAction action, File file, Activity activity, String title, String text, int notificationId, int icon) {
        exportFileWithImage(action, file, activity, title, text, notificationId, icon, null);
    }

    /**
     * This is the spreadsheet path: the xls MIME type with no notification group.
     */
    public static void exportFileWithImage(ExportAction action, File file, Activity activity, String title, String text, int notificationId, int icon, Bitmap largeIcon) {
        sendXlsFile(action, file, activity, title, text, notificationId, icon, largeIcon, "");
    }

    /**
     * Uses the kml MIME type for both viewing and sending, with the given group.
     */
    public static void exportKml(ExportAction action, File file, Activity activity, String title, String text, int notificationId, int icon,
            Bitmap largeIcon, String group) {
        sendFileAs(action, file, activity, title, text, notificationId, icon, largeIcon, "kml", group);
    }

    public static void exportAsKml(ExportAction action, File file, Activity activity, String title, String text, int notificationId, int icon) {
        exportAsKmlWithImage(action, file, activity, title, text, notificationId, icon, null);
    }

    public static void exportAsKmlWithImage(ExportAction action, File file, Activity activity, String title, String text, int notificationId, int icon,
            Bitmap largeIcon) {
        // The "kml" type sets the MIME type used for viewing and sending.
        exportKml(action, file, activity, title, text, notificationId, icon, largeIcon, "");
    }

    /**
     * A null argument is ignored and every Throwable from close is swallowed, so callers never
     * learn that a close failed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ex) {
            // ignore
        }
    }

    /**
     * Opens an existing file through a chooser with the xls MIME type, whatever the file's real
     * type; a null or missing file shows a file error with an empty detail.
     */
    public static void openFile(File file, Activity activity, String title) {
        try {
            if ((file != null) && file.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                String ext = "xls";
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

                Uri fileUri = FileExporter.toUri(activity, file);
                intent.setDataAndType(fileUri, mimeType);
                // The read grant lets the chosen app open the FileProvider content URI, which it
                // could not read otherwise.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                activity.startActivity(Intent.createChooser(intent, title));
            } else {
                ErrorReporter.showMessage(activity, ErrorReporter.formatMessage(activity, StringIds.com_errorFile, ""));
            }
        } catch (Exception ex) {
            ErrorReporter.handleException(ex, activity);
        }
    }

    /**
     * Uses 4096 bytes buffer.
     *
     * @param in {@link InputStream}
     * @param out {@link OutputStream}
     * @throws IOException exceptions
     */
    public static void copyStream(final InputStream in, final OutputStream out)
            throws IOException {
        // Only the count returned by each read is written, so a short final read copies no stale
        // buffer bytes; neither stream is closed here.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * The authority is the package name plus ".provider" and must match a FileProvider declared
     * for this app whose paths cover the file, otherwise FileProvider throws
     * IllegalArgumentException.
     */
    public static Uri toUri(Context context, File file) {
        String authority = context.getApplicationInfo().packageName + ".provider";
        return FileProvider.getUriForFile(context, authority, file);
    }

    /**
     * Returns false without copying if the source is null, missing or unreadable, each case
     * raising an alert through canReadFile; otherwise the result is that of copyChannel.
     */
    public static boolean copyFile(File sourceFile, File destFile, Context context, boolean showAlert) throws IOException {
        boolean result = false;
        if (canReadFile(sourceFile, context, showAlert)) {
            // The input stream is also closed here, since copyChannel closes it only when the
            // write check passes.
            FileInputStream fis = new FileInputStream(sourceFile);
            try {
                result = copyChannel(fis, destFile, context, showAlert);
            } finally {
                closeQuietly(fis);
            }
        }
        return result;
    }

    /**
     * Copies the whole source channel from position 0 into destFile, which FileOutputStream
     * creates or truncates first. Copy errors are reported and give false, while errors from
     * closing the channels propagate as IOException.
     */
    public static boolean copyChannel(FileInputStream fis, File destFile, Context context, boolean showAlert) throws IOException {
        boolean result = false;
        if (canWriteFile(destFile, context, showAlert)) {
            FileChannel source = null;
            FileChannel destination = null;
            try {
                source = fis.getChannel();
                destination = new FileOutputStream(destFile).getChannel();
                destination.transferFrom(source, 0, source.size());
                result = true;
            } catch (Exception ex) {
                ErrorReporter.handleException(ex, context);
            } finally {
                if (source != null) {
                    // Closing the channel obtained from fis also closes fis itself.
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            }
        }
        return result;
    }
    
    /**
     * Overwrites the file with everything left in inStream and returns true once the copy
     * finishes; the caller keeps ownership of inStream and must close it. If canWriteFile refuses,
     * false is returned before the file is opened.
     */
    public static boolean copyStreamToFile(InputStream inStream, File file, Context context, boolean showAlert) throws IOException  {
        boolean result = false;
        if (canWriteFile(file, context, showAlert)) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                copyStream(inStream, out);
                result = true;
            } catch (Exception ex) {
                ErrorReporter.handleException(ex, context);
            } finally {
                if (out != null) {
                    // Flushing and closing in finally releases the file even after a failed write;
                    // an IOException from either call propagates to the caller.
                    out.flush();
                    out.close();
                }
            }
        }
        return result;        
    }

    /**
     * @param activity where error occurs
     * @param actionId used as permission request code
     * @param sheetName workbook sheet title
     * @param title Title of exported xls file
     * @param text subtitle
     * @return created exported xls file, <code>null</code> without storage permission
     */
    public static File exportCursor(final Activity activity,
            final int actionId, final String sheetName, String title, String text,
            Cursor cursor, ColumnMapping columns, CursorCallback listener) {
        // A null cursor skips everything and yields an empty-path file, the same value returned
        // when the workbook cannot be created or any step throws.
        if (cursor != null) {
            try {
                // The permission check comes first, so no message or folder is produced without
                // write access; returning here still runs the finally block, so the cursor is
                // closed on every path once it is non-null.
                if (!AppUtils.checkPermission2(activity, actionId, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return null;
                }
                ErrorReporter.showMessage(activity, activity.getString(StringIds.com_newFile));
                File exportFolder = getExportFolder(activity);

                // The file name is the title alone, or title and text joined by "_" when text is
                // non-empty.
                String fileName = FileExporter.appendSuffix(title, text);
                SheetExporter exporter = new SheetExporter(activity, exportFolder, fileName);
                if (exporter.createWorkbook(sheetName)) {
                    exporter.writeTitle(title);
                    exporter.writeSubTitle(text);
                    exporter.exportCursor(cursor, columns, listener);

                    // The saved file is what shareCursorWithListener hands on to the send and
                    // notify chain.
                    return exporter.saveToDefaultFile();
                }
            } catch (Exception ex) {
                ErrorReporter.handleException(ex, activity);
            } finally {
                cursor.close();
            }
        }
        return new File("");
    }

    /**
     * Uses the same request code as the export paths for this action, so a permission result can
     * be matched to the action that asked for it.
     */
    public static boolean hasStoragePermission(Activity activity, ExportAction action) {
        return AppUtils.checkPermission2(activity, actionCode(action), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Posts the view and share notification the same way as sendFileAs but starts no activity; the
     * return value tells whether the notification was posted.
     */
    public static boolean sendWithIntents(final File file, final Activity activity, final String title, final String text, final int notificationId,
            final int icon, final Bitmap largeIcon, final String fileType, final String group, final String... to) {
        Intent intent = new Intent(); // for notification
        Intent intentSend = new Intent();

        return buildAndNotify(intent, intentSend, file, activity, title, text, notificationId, icon, largeIcon, fileType, group, to);
    }

    /**
     * Fills the caller's two intents in place and posts a notification whose tap opens intent and
     * whose share button opens a chooser around intentSend. Returns true only after notify
     * succeeds; a null file gives false silently, a missing file shows a message, and exceptions
     * are reported.
     */
    private static boolean buildAndNotify(final Intent intent, final Intent intentSend, final File file, final Activity activity, final String title,
            final String text, final int notificationId, final int icon, final Bitmap largeIcon, final String fileType, final String group, final String... to) {
        boolean result = false;
        if (file != null) {
            try {
                if (file.exists()) {
                    Uri uri = toUri(activity, file);
                    // MimeTypeMap takes extensions such as "pdf", "xls" or "kml" without a leading
                    // dot; an unknown extension gives null.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
    
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, mimeType);
    
                    // The view pending intent uses the negated notification id as its request code
                    // and the share one uses the id itself, so they differ for any non-zero id;
                    // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching pending
                    // intent.
                    PendingIntent viewIntent = PendingIntent.getActivity(activity, -notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    intentSend.setAction(Intent.ACTION_SEND);
                    intentSend.setType(mimeType);
                    intentSend.putExtra(Intent.EXTRA_STREAM, uri);
                    // Recipients are added only when given, so an empty varargs leaves the send
                    // intent without an email extra.
                    if (to.length > 0) {
                        intentSend.putExtra(Intent.EXTRA_EMAIL, to);
                    }
    
                    PendingIntent shareIntent = PendingIntent.getActivity(activity, notificationId, Intent.createChooser(intentSend, title),
                            PendingIntent.FLAG_UPDATE_CURRENT);
    
                    String notChannel = "service";
                    String notChannelDesc = "Document";

                    NotificationCompat.Action shareAction =
                            new NotificationCompat.Action(
                                    DrawableIds.com_ic_share_white_24, activity.getString(StringIds.com_menu_share), shareIntent);
    
                    // Tapping the notification fires viewIntent and the share action fires the
                    // chooser; the group string lets notifications that share it be bundled
                    // together.
                    NotificationBuilder builder = new NotificationBuilder(activity, notChannel, StringIds.com_file_created)
                            .setContentTitle(title).setBigText(text).setContentText(text).setSmallIcon(icon)
                            .setColor(AppUtils.getAccentColor(activity))
                            .setContentIntent(viewIntent).addAction(shareAction)
                            .setChannelId(notChannel).setGroup(group)
                            .setWhen(System.currentTimeMillis());
    
                    if (largeIcon != null) {
                        builder.setLargeIcon(largeIcon);
                    }
                    Notification notification = builder.build();
    
                    NotificationManager notMan = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Posting under notificationId replaces any earlier notification this app
                    // posted with the same id.
                    notMan.notify(notificationId, notification);
                    result = true;
                } else {
                    ErrorReporter.showMessage(activity, activity.getString(StringIds.com_noFile));
                }
            } catch (Exception ex) {
                ErrorReporter.handleException(ex, activity);
            }
        }
        return result;
    }

    /**
     * Export views the file, while Share and Send start the send intent; each also maps to its own
     * permission request code in actionCode.
     */
    public enum ExportAction {Export, Share, Send}

    /**
     * @return parent folder name and file name, like "xls/File.xls"
     */
    public static String getParentAndName(File file) {
        // The two names are joined with "/" whatever the platform separator is.
        String parentName = file.getParentFile().getName();
        String name = parentName.concat("/").concat(file.getName());
        return name;
    }

    /**
     * Removes each listed character wherever it appears, including ".", so any extension in
     * fileName is lost; for example "a.b:c" becomes "abc". Callers append the extension
     * afterwards.
     */
    public static String removeIllegalChars(String fileName) {
        String name = fileName;
        String[] FILE_CHAR_TO_REMOVE = {"|", "\\", "?", "*", "<", "\"", "/", ":", ">", ";", ",", ".", "=", "+"};
        for (String c : FILE_CHAR_TO_REMOVE) {
            name = name.replace(c, "");
        }
        return name;
    }

    /**
     * For "Sales" and "March" the result is "Sales_March"; a null or empty suffix returns the
     * title unchanged.
     */
    private static String appendSuffix(String title, String suffix) {
        return StringUtils.isNullOrEmpty(suffix) ? title : title.concat("_").concat(suffix);
    }

    /**
     * Reads the export folder preference; an unset value falls back to the default folder chosen
     * by resolveExportFolder.
     */
    public static File getExportFolder(Context context) {
        String folderPath = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "prefExportXlsFolder", "");
        File exportFolder = resolveExportFolder(context, folderPath);
        return exportFolder;
    }

    /**
     * Works like resolveFolder but under Documents: the public Documents folder from KitKat and
     * the legacy root-relative Documents path below it, each with an app-id subfolder. A given
     * path is used as is and created if missing.
     */
    public static File resolveExportFolder(Context c, String folderPath) {
        File file;
        if (StringUtils.isNullOrEmpty(folderPath)) {
            File rootFolder = AppUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT
                    ? DocumentsDir.getDocumentsDir(c)
                    : ExternalDirs.getLegacyDocumentsDir(c);
            CommonApplication app = (CommonApplication)c.getApplicationContext();
            file = new File(rootFolder, app.getAppId());
        } else {
            file = new File(folderPath);
        }
        ensureDirectory(file);
        return file;
    }

    /**
     * Each failure shows an alert and returns false; for an unreadable file, a missing
     * READ_EXTERNAL_STORAGE permission gets its own message, separate from other read failures.
     */
    public static Boolean canReadFile(File aFile, Context context, boolean showAlert) {
        if (aFile == null) {
            ErrorReporter.showAlert(context,ErrorReporter.formatMessage(context, StringIds.com_FileNotFound_2, ""));
            return false;
        }
        if (!aFile.exists()) {
            ErrorReporter.showAlert(context,ErrorReporter.formatMessage(context, StringIds.com_FileNotFound_2, aFile.getAbsolutePath()));
            return false;
        } else if (!aFile.canRead()) {
            // An existing but unreadable file most often points to a missing read permission, so
            // that case gets the permission message instead of the path.
            if (!AppUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ErrorReporter.showAlertRes(context, StringIds.com_PermissionExternalStorage);
            } else {
                ErrorReporter.showAlert(context,ErrorReporter.formatMessage(context, StringIds.com_CantRead_2, aFile.getAbsolutePath()));
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates the folder and any missing parent folders.
     *
     * @param folderPath folder to create
     * @return <code>true</code> if the folder exists afterwards
     */
    public static boolean ensureDirectory(File folderPath) {
        // Recursion creates parents first: for /a/b/c where only /a exists, the calls descend to
        // /a (true), then create b, then c. A nonexistent bare relative name has a null parent and
        // so returns false, as does any failed mkdir.
        boolean ensured = false;
        File folder = folderPath;
        if (folder == null) {
            return false;
        }
        if (!folder.exists()) {
            if (!ensureDirectory(folder.getParentFile())) return false;
            ensured = folder.mkdir();
        } else {
            ensured = true;
        }
        return ensured;
    }

    /**
     * Maps each action to a distinct permission request code; any other value, including null,
     * gives 0.
     */
    private static int actionCode(ExportAction action) {
        if (action == ExportAction.Share) {
            return 8461;
        } else if (action == ExportAction.Export) {
            return 8460;
        } else if (action == ExportAction.Send) {
            return 8462;
        }
        return 0;
    }

    /**
     * Returns true only when an existing file was deleted; a missing file, a failed delete or a
     * thrown exception gives false, and the exception is reported.
     */
    public static boolean deleteFile(Context context, File file) {
        try {
            if (file.exists()) {
                return file.delete();
            }
        } catch (Exception ex) {
            ErrorReporter.handleException(ex, context);
        }
        return false;
    }
}
