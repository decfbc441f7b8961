/*
 * Fills PDF form templates with report data and passes each finished file to an export action for
 * sharing or saving. Every start method spawns a Thread that runs a Runnable from a private task
 * factory. That task shows a "new file" message, reads the template path from preferences, opens
 * it with PdfFormFiller and writes values into named fields. S4Labels and S21Labels probe the
 * opened template for known field names, settle on a FormVariant, and then turn each logical field
 * into that layout's field name; the S-1 and S-88 paths write to fixed "Text" and "Year" field
 * names instead. Exceptions go to ErrorReporter, and whichever task opens a cursor, database or
 * form also closes it.
 */
package com.service.reports;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.lowagie.text.DocumentException;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.actionbar.DrawerListAdapter;
import com.service.common.files.FileExporter;
import com.service.common.files.FileExporter.ExportAction;
import com.service.common.notification.NotificationHelper;
import com.service.common.widgets.ButtonContact;
import com.service.pdfform.PdfFormFiller;
import com.service.reports.AttendanceSaver.Totals;
import com.service.reports.AttendanceSaver.ReportStats;
import com.service.reports.AttendanceSaver.ReportData2;
import com.service.reports.AttendanceSaver.PeriodTotals;
import com.service.reports.AttendanceSaver.ReportData;
import com.service.reports.ReportHelper.PublisherState;
import com.service.reports.preferences.ExportPreference;
import com.service.reports.preferences.ExportS1Preference;
import com.service.reports.preferences.ReportsPreference;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds only static methods and nested types, so no state carries over from one export to the
 * next. Each export builds its own form filler and, where it reads data, its own database handle.
 */
public class ReportExporter {

    /**
     * Template layouts are told apart by which field names the opened form contains. S4Labels only
     * ever chooses normal, russian, spain1, spain2 or notRecognized, while S21Labels can also
     * choose spain3 and greek. On notRecognized the callers skip filling the form.
     */
    public enum FormVariant {
        normal,
        russian,
        spain1,
        spain2,
        spain3,
        greek,
        notRecognized
    }

    // Exports the month report as a pdf file
    public static File exportS4(PublisherState args, Activity activity, ReportStats group, ReportCardBase.ReportSettings rs) {

        // Created before the try so that the close after the catch runs whether open succeeded,
        // failed or threw.
        PdfFormFiller form = new PdfFormFiller(activity);
        File pdfFile = null;

        try {
            // open the template file
            File templateFile = new File(ReportsPreference.GetS4File(activity));
            // When the template cannot be read, no output file is created and the method returns
            // null.
            if (FileExporter.canReadFile(templateFile, activity, true)) {
                File folder = FileExporter.resolveFolder(activity, null);
                // The name handed to createPdfFileIn is "S4_" plus the group name, for example
                // S4_North for a group named North.
                pdfFile = FileExporter.createPdfFileIn(folder, "S4_".concat(group.name));

                // Fields can only be probed and filled after open succeeds, which is why the
                // labels object is built inside this branch.
                if (form.open(templateFile, pdfFile, true)) {
                    S4Labels labels = new S4Labels(activity, form, templateFile);
                    // With an unrecognized layout no field is written; the form is still closed
                    // after the try and the created file is still returned.
                    if (!labels.isNotRecognized()) {
                        // fill in the header
                        form.setTextField(labels.getName(), group.name);
                        // The month header comes from the group's reportDate, formatted by
                        // CalendarDate with the activity as context.
                        form.setTextField(labels.getMonth(), group.reportDate.formatMonthAndYear(activity));

                        // fill in the totals
                        form.setIntField(labels.getPlacements(), group.placements);
                        form.setIntField(labels.getVideos(), group.videos);
                        // Unlike the neighbouring counts, which go through setIntField, the time
                        // total goes in as the text from toDisplayString.
                        form.setTextField(labels.getHours(), group.time.toDisplayString(activity));
                        form.setIntField(labels.getReturnVisits(), group.returnVisits);
                        form.setIntField(labels.getBibleStudies(), group.bibleStudies);

                        // The comments field joins up to three parts. The distance label and the
                        // publisher-time label are separated by "; ", and the notes start on a new
                        // line. For example, a distance of 3, 90 minutes and a note give "<distance
                        // label 3>; <time label>" then a newline and the note. Each part is added
                        // only when it has content, so an empty group leaves the field blank.
                        StringBuilder comments = new StringBuilder();
                        // A zero distance is left out rather than printed as 0.
                        if (group.miles > 0) {
                            // The distance unit comes from the report settings rs, so the S-4
                            // follows the per-report unit, while buildEntryNote reads its unit
                            // from preferences.
                            comments.append(StringUtils.formatLabel(
                                activity,
                                rs.getDistanceUnit(),
                                String.valueOf(group.miles)
                            ));
                        }
                        // Other time counts only when it has at least one minute. The "; "
                        // separator is added only if a distance was already written, so other time
                        // on its own starts the field with no leading separator.
                        if (group.otherTime.toMinutes() > 0) {
                            if (comments.length() > 0) {
                                comments.append("; ");
                            }
                            // The label around the time value depends on the publisher through
                            // getPublisherTimeLabel, which is the only place args is used in this
                            // method.
                            comments.append(StringUtils.formatLabel(
                                activity,
                                ReportHelper.getPublisherTimeLabel(args, activity),
                                group.otherTime.toDisplayString(activity)
                            ));
                        }

                        // Notes go on their own line only when something precedes them, so a group
                        // with only notes gets exactly the note text.
                        if (!StringUtils.isEmpty(group.notes)) {
                            if (comments.length() > 0) {
                                comments.append("\n");
                            }
                            comments.append(group.notes);
                        }

                        form.setTextField(labels.getComments(), comments.toString());
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure while opening or filling is reported and swallowed. The method then
            // closes the form and returns whatever pdfFile holds, which may be a partly filled
            // file.
            ErrorReporter.reportError(ex, activity);
        }

        // Runs on every path, including when the template was unreadable or open failed, so close
        // is called on a filler that may never have opened a file.
        form.close();
        // Null only when the template could not be read or file creation threw. s4ExportTask
        // passes the result straight to sendFileWithImage.
        return pdfFile;
    }

    /**
     * Picks the S-4 layout once, in the constructor, by probing the opened form for each layout's
     * hours field in a fixed order, and then answers every field-name request from that stored
     * variant. A template has to contain one of the probed hours fields to be recognized; the name
     * field only splits the two Spanish layouts.
     */
    public static class S4Labels {
        /**
         * Used only to turn string resource ids into the field names of the chosen layout.
         */
        private Context context;
        /**
         * Set once by the constructor and read by every getter. Each getter's default branch
         * covers normal and any variant the getter gives no case of its own.
         */
        private FormVariant variant;

        public S4Labels(Activity activity, PdfFormFiller form, File templateFile) {
            this.context = activity;

            // The normal hours field is checked first, so a template carrying both the normal and
            // a localized hours field counts as normal.
            boolean hasHours = form.hasField(context.getString(R.string.s4_Hours));
            if (hasHours) {
                variant = FormVariant.normal;
            }
            else {
                // Russian is tried only when the normal hours field is absent.
                hasHours = form.hasField(context.getString(R.string.ru_s4_Hours));
                if (hasHours) {
                    variant = FormVariant.russian;
                }
                else {
                    hasHours = form.hasField(context.getString(R.string.es1_s4_Hours));
                    if (hasHours) {
                        // Both Spanish layouts are found through the es1 hours field. The es1 name
                        // field marks spain1; without it the layout is spain2, whose getters then
                        // return es2 names throughout.
                        if (form.hasField(context.getString(R.string.es1_s4_Name))) {
                            variant = FormVariant.spain1;
                        }
                        else {
                            variant = FormVariant.spain2;
                        }
                    }
                    else {
                        // No probed hours field was found. The getters would fall back to normal
                        // names, but exportS4 checks isNotRecognized before calling any of them.
                        variant = FormVariant.notRecognized;
                    }
                }
            }

            // Tells the form filler about the unknown template, in addition to the flag that
            // callers read through isNotRecognized.
            if (isNotRecognized()) {
                form.reportUnrecognized();
            }
        }

        /**
         * exportS4 checks this before writing any field and fills nothing when it is true.
         */
        public boolean isNotRecognized() {
            return variant == FormVariant.notRecognized;
        }

        /**
         * Russian has no case here, so a Russian template uses the normal name field; getMonth
         * does the same for the month.
         */
        public String getName() {
            int nameId;
            switch (variant) {
                case spain1:
                    nameId = R.string.es1_s4_Name;
                    break;

                case spain2:
                    nameId = R.string.es2_s4_Name;
                    break;

                default:
                    nameId = R.string.s4_Name;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * Same split as getName: only the two Spanish layouts get their own month field names.
         */
        public String getMonth() {
            int nameId;
            switch (variant) {
                case spain1:
                    nameId = R.string.es1_s4_Month;
                    break;

                case spain2:
                    nameId = R.string.es2_s4_Month;
                    break;

                default:
                    nameId = R.string.s4_Month;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * From this getter on, Russian has its own field name, so among recognized layouts only
         * normal reaches the default.
         */
        public String getPlacements() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s4_Placements;
                    break;

                case spain1:
                    nameId = R.string.es1_s4_Placements;
                    break;

                case spain2:
                    nameId = R.string.es2_s4_Placements;
                    break;

                default:
                    nameId = R.string.s4_Placements;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * Video field of each layout, with the same case pattern as getPlacements.
         */
        public String getVideos() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s4_Video;
                    break;

                case spain1:
                    nameId = R.string.es1_s4_Video;
                    break;

                case spain2:
                    nameId = R.string.es2_s4_Video;
                    break;

                default:
                    nameId = R.string.s4_Video;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * For normal, Russian and spain1 these are the same ids the constructor probes, so
         * detection and writing must stay in step. spain2 is detected through the es1 hours field
         * but written through the es2 one.
         */
        public String getHours() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s4_Hours;
                    break;

                case spain1:
                    nameId = R.string.es1_s4_Hours;
                    break;

                case spain2:
                    nameId = R.string.es2_s4_Hours;
                    break;

                default:
                    nameId = R.string.s4_Hours;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * Return-visit field of each layout, following the getPlacements pattern.
         */
        public String getReturnVisits() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s4_ReturnVisits;
                    break;

                case spain1:
                    nameId = R.string.es1_s4_ReturnVisits;
                    break;

                case spain2:
                    nameId = R.string.es2_s4_ReturnVisits;
                    break;

                default:
                    nameId = R.string.s4_ReturnVisits;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * Bible-study field of each layout, following the getPlacements pattern.
         */
        public String getBibleStudies() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s4_BibleStudies;
                    break;

                case spain1:
                    nameId = R.string.es1_s4_BibleStudies;
                    break;

                case spain2:
                    nameId = R.string.es2_s4_BibleStudies;
                    break;

                default:
                    nameId = R.string.s4_BibleStudies;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * Receives the joined distance, time and notes text that exportS4 builds.
         */
        public String getComments() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s4_Comments;
                    break;

                case spain1:
                    nameId = R.string.es1_s4_Comments;
                    break;

                case spain2:
                    nameId = R.string.es2_s4_Comments;
                    break;

                default:
                    nameId = R.string.s4_Comments;
                    break;
            }
            return context.getString(nameId);
        }

    }

    // Exports the S-4 report on a background thread and passes the file to the action
    public static void startS4Export(PublisherState args, final ExportAction action, final Activity activity,
        final ReportStats group, ReportCardBase.ReportSettings rs) {

        // Copies to final locals for the anonymous Runnable. The thread starts and this method
        // returns at once, so the action later runs on the worker thread, not on the caller's.
        final PublisherState fargs = args;
        final ReportCardBase.ReportSettings frs = rs;
        new Thread(s4ExportTask(fargs, action, activity, group, frs)).start();
    }

    /**
     * Runs on the worker thread in a fixed order: shows the new-file message, builds the S-4 with
     * exportS4, loads the publisher's photo, and hands file, title, group name and photo to
     * sendFileWithImage. The id from args drives both the photo lookup and
     * ReportHelper.offsetForImport.
     */
    private static Runnable s4ExportTask(final PublisherState args, final ExportAction action, final Activity activity,
        final ReportStats group, final ReportCardBase.ReportSettings rs) {

        return new Runnable() {
            @Override
            public void run() {
                ErrorReporter.showMessage(activity, R.string.com_newFile);
                // Can be null when the template was unreadable; the value is passed on unchanged.
                File pdfFile = ReportExporter.exportS4(args, activity, group, rs);
                long personId = args.getId();
                // The photo is loaded only after the file is written, and it is used only for the
                // sending step.
                Bitmap profileBitmap = PublisherDetailActivity.loadContactPhoto(
                    personId,
                    activity);
                FileExporter.sendFileWithImage(action,
                    pdfFile,
                    activity,
                    activity.getString(R.string.loc_S4),
                    group.name,
                    ReportHelper.offsetForImport(personId),
                    R.drawable.ic_person_white_24px,
                    profileBitmap);
            }
        };
    }

    /**
     * Index of the first cell of a service-year total row. Each year in the sheet spans 13 rows of
     * 3 cells, that is 12 months plus a total, so 39 cells. The total row starts 36 cells, 12
     * rows, into the year. The serviceYear argument is a service year and baseYear the base
     * service year. For example, a row base of 10 gives 11, and the second year (offset 1) gives
     * 11 + 39 + 36 = 86.
     */
    private static int yearTotalCellIndex(int section, int baseMidWeek, int baseWeekEnd, int baseYear, int serviceYear) {
        return rowIndex(section, baseMidWeek, baseWeekEnd) + ((serviceYear - baseYear) * 13 * 3) + 36;
    }

    /**
     * Gives the first of a month's three cells. The result is the row base, plus 39 cells for each
     * service year after baseYear, plus three cells per month counted from month 8. For a row base
     * of 10 in the base service year, month 11 gives 11 + 0 + 9 = 20, and month 7 gives 11 + 33 =
     * 44, the last month slot before the total cell at 47.
     */
    private static int monthCellIndex(int section, int baseMidWeek, int baseWeekEnd, int baseYear, int wYear, int wMonth) {
        int index = rowIndex(section, baseMidWeek, baseWeekEnd);
        // Whole 39-cell year blocks are skipped, so the service year after baseYear adds 39 and
        // the one after that adds 78.
        int monthStartIndex = ((serviceYearOf(wYear, wMonth) - baseYear) * 13 * 3);
        // position of the month within the service year, which starts with month 8
        int monthOffset = ((wMonth >= 8) ? (wMonth - 8) : (wMonth + 4)) * 3;
        return index + monthStartIndex + monthOffset;
    }

    /**
     * Section 0 selects the midweek base and any other value the weekend base. The result is one
     * past the base, so a base of 10 yields cell 11.
     */
    private static int rowIndex(int section, int baseMidWeek, int baseWeekEnd) {
        return ((section == 0) ? baseMidWeek : baseWeekEnd) + 1;
    }

    /**
     * Returns the service year of the given month. Callers use it both to
     * group rows by year and to find year blocks.
     */
    private static int serviceYearOf(int wYear, int wMonth) {
        // Day 1 is used because only year and month decide the service year here.
        return new DateUtils.CalendarDate(wYear, wMonth, 1).serviceYear();
    }

    /**
     * Writes one row of three adjacent TextN cells: meeting count, total attendance, and the
     * average from AppUtils.divideInt. For cell 11 these are Text11, Text12 and Text13.
     */
    private static void writeCountRow(PdfFormFiller form, int cellIndex, int meetings, int attendance, float sizeReports) throws DocumentException, IOException {
        form.setIntFieldSized(textColumnName(cellIndex), meetings, sizeReports);
        form.setIntFieldSized(textColumnName(cellIndex + 1), attendance, sizeReports);

        // The average is written only for a positive meeting count, so a zero count never reaches
        // the division and the third cell keeps whatever the template holds.
        if (meetings > 0) {
            form.setIntFieldSized(textColumnName(cellIndex + 2), AppUtils.divideInt(attendance, meetings), sizeReports);
        }
    }

    /**
     * Writes the month rows and the year total for one section, with typeIndex 0 for midweek and
     * any other value for weekend, from one service year's month array. Null slots and months
     * without meetings are skipped, and the year total sums only the written months. For example,
     * months of 4 meetings with 200 attendance and 5 meetings with 300 give a total row of 9 and
     * 500, with divideInt(500, 9) as the average.
     */
    private static void writeS88Totals(PdfFormFiller form, ReportData2[] monthEntries, int typeIndex, int baseMidWeek, int baseWeekEnd, int baseYear, float sizeReports) throws DocumentException, IOException{
        int serviceYear = 0;
        int yearMeetings = 0;
        int yearAttendance = 0;

        // Each month works out its own cell from its period, so placement does not depend on the
        // order of the slots.
        for (ReportData2 monthEntry : monthEntries) {
            if (monthEntry == null) {
                continue;
            }

            Totals counts = typeIndex == 0 ? monthEntry.midWeek : monthEntry.weekEnd;
            if (counts.count > 0) {
                // Taken from the first month with meetings. The caller starts a fresh array at
                // each service-year change, so every entry in one array shares this year.
                if (serviceYear == 0) {
                    serviceYear = monthEntry.period.serviceYear();
                }

                int cellIndex = monthCellIndex(typeIndex, baseMidWeek, baseWeekEnd, baseYear, monthEntry.period.year, monthEntry.period.month);
                // In S-88 data the hours slots of Totals hold weekly attendance sums, so sumHours
                // gives the month's total attendance.
                int attendance = counts.sumHours();
                writeCountRow(form, cellIndex, counts.count, attendance, sizeReports);

                yearMeetings += counts.count;
                yearAttendance += attendance;
            }
        }

        // Zero means no month of this section had meetings, and then no total row is written.
        if (serviceYear > 0) {
            int cellIndex = yearTotalCellIndex(typeIndex, baseMidWeek, baseWeekEnd, baseYear, serviceYear);
            writeCountRow(form, cellIndex, yearMeetings, yearAttendance, sizeReports);
        }
    }

    // Helper to geneate a text column field name identifier
    private static String textColumnName(int index) {
        // Index 11 gives "Text11"; every S-88 count cell is addressed through a name built here.
        return "Text".concat(String.valueOf(index));
    }

    // Exports the S-21 totals card on a background thread
    public static void startS21Export(final ExportAction action, final Activity activity, final CalendarDate cd, final int stringResId, final int indexPos) {
        // Starts the worker and returns at once. The task shows the new-file message and then runs
        // the whole of exportS21Totals, sending included, on that thread.
        new Thread(s21ExportTask(action, activity, cd, stringResId, indexPos)).start();
    }

    // Exports an S-21 card for every publisher found and shares all files at once
    public static void startS21GroupExport(final ExportAction action, final Activity activity, final CalendarDate cd, final String query,
        final AppUtils.GroupFilter selection, final int indexPos, final String groups) {
        // Returns at once. The task queries the publishers, exports one card per row, and shares
        // all the cards together.
        new Thread(s21GroupTask(action, activity, cd, query, selection, indexPos, groups)).start();
    }

    private static Runnable s21ExportTask(final ExportAction action, final Activity activity, final CalendarDate cd, final int stringResId, final int indexPos) {
        return new Runnable() {
            @Override
            public void run() {
                ErrorReporter.showMessage(activity, R.string.com_newFile);

                exportS21Totals(action, activity, stringResId, cd, indexPos);
            }
        };
    }

    /**
     * Walks the publisher cursor once, calling exportS21 for each row and collecting a content Uri
     * for each file produced, while a progress notification counts the rows. After the walk it
     * shows how many files were made and offers all of them in one SEND_MULTIPLE share. The
     * finally block releases the cursor, the database and the notification whether or not anything
     * failed.
     */
    private static Runnable s21GroupTask(final ExportAction action, final Activity activity, final CalendarDate cd, final String query,
        final AppUtils.GroupFilter selection, final int indexPos, final String groups) {
        return new Runnable() {
            @Override
            public void run() {
                ErrorReporter.showMessage(activity, R.string.com_newFile);

                // Opened inside the try and closed in the finally, even if open itself threw.
                ReportDatabase db = new ReportDatabase(activity, true);
                String subject = null;
                Cursor c = null;
                NotificationManager manager = null;

                try {
                    db.open();
                    // With no groups string the query is narrowed by selection and indexPos; with
                    // one, the groups string is passed instead and selection plays no part in the
                    // query.
                    if (groups == null) {
                        c = db.query(query, "", selection, indexPos, cd, true);
                    }
                    else {
                        c = db.query(query, groups, cd, true);
                    }

                    // An empty result ends the task with no notification, no result message and no
                    // share.
                    if (c != null && c.moveToFirst()) {
                        // "notification" is the value of Context.NOTIFICATION_SERVICE. manager
                        // stays null when no rows were found, and the finally block relies on
                        // that.
                        manager = (NotificationManager) activity.getSystemService("notification");
                        NotificationHelper.NotificationBuilder builder = new NotificationHelper.NotificationBuilder(activity, "S21", R.string.loc_S21);
                        // The builder is configured once and rebuilt with the new progress for
                        // each publisher.
                        builder.setContentTitle(activity.getString(R.string.loc_S21))
                                .setContentText(activity.getString(R.string.com_newFile))
                                .setSmallIcon(R.drawable.com_ic_file_download_white)
                                .setColor(AppUtils.getAccentColor(activity)).setCategory("service")
                                .setWhen(System.currentTimeMillis()).setSubText("").setPriority(2);

                        // The row count is the progress maximum.
                        int count = c.getCount();
                        AppUtils.hasPermission(activity, "android.permission.READ_CONTACTS");
                        c.getColumnIndex("thumbnailUri");
                        // Holds only files that were produced; a row whose export returned null
                        // still counts in progress but adds nothing here.
                        ArrayList<Uri> uris = new ArrayList<>();
                        int doneCount = 0;
                        do {
                            // exportS21 reads header fields from c at its current row, so the
                            // cursor has to stay on this row until the call returns. The
                            // PublisherState is built from the same row.
                            File pdfFile = exportS21(new PublisherState(AppUtils.cursorToBundleNoClose(c), false), activity, cd, c);
                            if (pdfFile != null) {
                                uris.add(FileExporter.toUri(activity, pdfFile));
                            }
                            doneCount++;
                            // Progress is posted after each publisher under one fixed id, so each
                            // post replaces the previous notification instead of adding another.
                            builder.setProgress(count, doneCount, false);
                            manager.notify(ReportHelper.EXPORT_NOTIFICATION_ID, builder.build());
                        } while (c.moveToNext());

                        // The message counts files produced, so 5 rows with one failed export
                        // report 4.
                        int size = uris.size();
                        ErrorReporter.showText(activity,
                            activity.getResources().getQuantityString(R.plurals.plurals_file_Result, size, size));
                        // The share subject is the selection's display name, or null when no
                        // selection was given.
                        if (selection != null) {
                            subject = selection.getDisplayName();
                        }

                        // One intent carries every Uri; the MIME type is looked up for the "pdf"
                        // extension through MimeTypeMap.
                        Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
                        intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"));
                        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                        ErrorReporter.shareIntent(intent, true, activity, R.string.com_menu_share, subject, null, new String[0]);
                    }
                } catch (Exception ex) {
                    // exportS21 catches its own exceptions, so only a failure outside it stops the
                    // walk, and in that case nothing is shared.
                    ErrorReporter.reportError(ex, activity);
                }
                finally {
                    if (c != null) {
                        c.close();
                    }

                    db.close();
                    // Removes the progress notification once the walk is over or has failed.
                    if (manager != null) {
                        manager.cancel(ReportHelper.EXPORT_NOTIFICATION_ID);
                    }
                }
            }
        };
    }

    // Exports the S-21 card of the given publisher on a background thread
    public static void startS21PersonExport(PublisherState args, final ExportAction action, final Activity activity, final CalendarDate cd, final String... groups) {
        // Copied to a final local for the Runnable; the export itself happens on the new thread.
        final PublisherState fargs = args;
        new Thread(s21PersonTask(fargs, action, activity, cd, groups)).start();
    }

    /**
     * On the worker thread, loads the publisher's row, builds the card with exportS21, loads the
     * contact photo when allowed, and hands everything to sendPdfFile.
     */
    private static Runnable s21PersonTask(final PublisherState args, final ExportAction action, final Activity activity, final CalendarDate cd, final String[] groups) {
        return new Runnable() {
            @Override
            public void run() {
                ErrorReporter.showMessage(activity, R.string.com_newFile);

                // This handle serves only the publisher lookup; exportS21 opens its own handle for
                // the report rows.
                ReportDatabase db = new ReportDatabase(activity, true, args);
                // Read before the try so the same id and name serve the lookup and the send.
                final long personId = args.getId();
                final String personName = args.getFullName();

                Cursor c = null;
                Bitmap profileBitmap = null;

                try {
                    db.open();
                    // Supplies both the header columns that exportS21 reads and the thumbnailUri
                    // column used for the photo.
                    c = db.getPublisherWithGroup(personId, true);
                    if (c != null && c.moveToFirst()) {
                        // Can be null when the template is unreadable or its layout unknown; the
                        // value is still passed to sendPdfFile.
                        File pdfFile = exportS21(args, activity, cd, c);

                        // Without READ_CONTACTS the photo stays null and the file is sent without
                        // it.
                        if (AppUtils.hasPermission(activity, "android.permission.READ_CONTACTS")) {
                            profileBitmap = ButtonContact.loadCircleBitmap(
                                activity,
                                c.getString(c.getColumnIndex("thumbnailUri")));
                        }

                        FileExporter.sendPdfFile(
                                action,
                                pdfFile,
                                activity,
                                activity.getString(R.string.loc_S21),
                                personName,
                                ReportHelper.offsetForId(personId),
                                R.drawable.ic_person_white_24px,
                                profileBitmap,
                                "",
                                groups);
                    }
                } catch (Exception ex) {
                    ErrorReporter.reportError(ex, activity);
                }
                finally {
                    // Cursor and database are closed only after the send, since exportS21 reads
                    // from c before that.
                    if (c != null) {
                        c.close();
                    }

                    db.close();
                }
            }
        };
    }

    /**
     * Probes the opened S-21 template for a service-year field in the order normal, Russian, first
     * Spanish and second Spanish, then for name fields, to settle on one FormVariant. Every getter
     * then turns a logical field, or a month and column pair, into that layout's field name. The
     * first matching probe wins, so the order of the checks decides between layouts that share
     * names.
     */
    public static class S21Labels {
        private Context context;
        /**
         * Written only by the constructor. spain1 and greek reach the default branch in most
         * getters.
         */
        private FormVariant variant;
        /**
         * Read only for the Russian variant. A value of 2 marks the second Russian layout and
         * switches the placement, video and hours cells to ru2 names, while the other columns keep
         * the first Russian names.
         */
        private int subVariant = 0;

        public S21Labels(Activity activity, PdfFormFiller form, File templateFile) {
            this.context = activity;

            // The flag holds the result of each probe in turn, starting with the normal
            // service-year field.
            boolean hasHours = form.hasField(context.getString(R.string.s21_ServiceYear));
            if (hasHours) {
                variant = FormVariant.normal;
            }
            else {
                hasHours = form.hasField(context.getString(R.string.ru_s21_ServiceYear));
                if (hasHours) {
                    variant = FormVariant.russian;
                    // A Russian service-year field alone is not enough: the template also needs
                    // either the ru2 or the ru 09 hours field, or it is treated as unrecognized.
                    hasHours = form.hasField(context.getString(R.string.ru2_s21_09Hours));
                    if (hasHours) {
                        subVariant = 2;
                    }
                    else {
                        hasHours = form.hasField(context.getString(R.string.ru_s21_09Hours));
                        if (!hasHours) {
                            variant = FormVariant.notRecognized;
                        }
                    }
                }
                else {
                    // The first Spanish layout is accepted on its service-year field alone.
                    hasHours = form.hasField(context.getString(R.string.es1_s21_ServiceYear));
                    if (hasHours) {
                        variant = FormVariant.spain1;
                    }
                    else {
                        hasHours = form.hasField(context.getString(R.string.es2_s21_ServiceYear));
                        if (hasHours) {
                            // The es2 service-year field is shared by the second and third Spanish
                            // layouts; an es3 name field selects spain3.
                            hasHours = form.hasField(context.getString(R.string.es3_s21_Name));
                            if (hasHours) {
                                variant = FormVariant.spain3;
                            }
                            else {
                                variant = FormVariant.spain2;
                            }
                        }
                        else {
                            // The last two checks look for name fields, so a normal template
                            // without the normal service-year field is still recognized by its
                            // name field.
                            hasHours = form.hasField(context.getString(R.string.el_s21_Name));
                            if (hasHours) {
                                variant = FormVariant.greek;
                            }
                            else {
                                hasHours = form.hasField(context.getString(R.string.s21_Name));
                                if (hasHours) {
                                    variant = FormVariant.normal;
                                }
                                else {
                                    // Nothing matched, and the form filler is told below.
                                    variant = FormVariant.notRecognized;
                                }
                            }
                        }
                    }
                }
            }

            if (isNotRecognized()) {
                form.reportUnrecognized();
            }
        }

        /**
         * Maps a month index to the normal layout's placement field: 0 gives the 01 field and 11
         * the 12 field. 12 and every other value, including the -1 from getLabel, give the total
         * field, because default shares the last case.
         */
        private int placementLabel(int month) {
            switch (month) {
                case 0:
                    return R.string.s21_01Placements;

                case 1:
                    return R.string.s21_02Placements;

                case 2:
                    return R.string.s21_03Placements;

                case 3:
                    return R.string.s21_04Placements;

                case 4:
                    return R.string.s21_05Placements;

                case 5:
                    return R.string.s21_06Placements;

                case 6:
                    return R.string.s21_07Placements;

                case 7:
                    return R.string.s21_08Placements;

                case 8:
                    return R.string.s21_09Placements;

                case 9:
                    return R.string.s21_10Placements;

                case 10:
                    return R.string.s21_11Placements;

                case 11:
                    return R.string.s21_12Placements;

                default:
                case 12:
                    return R.string.s21_TotPlacements;
            }
        }

        /**
         * Same index mapping as placementLabel, using the first Russian layout's names.
         */
        private int placementLabelRussian(int month) {
            switch (month) {
                case 0:
                    return R.string.ru_s21_01Placements;

                case 1:
                    return R.string.ru_s21_02Placements;

                case 2:
                    return R.string.ru_s21_03Placements;

                case 3:
                    return R.string.ru_s21_04Placements;

                case 4:
                    return R.string.ru_s21_05Placements;

                case 5:
                    return R.string.ru_s21_06Placements;

                case 6:
                    return R.string.ru_s21_07Placements;

                case 7:
                    return R.string.ru_s21_08Placements;

                case 8:
                    return R.string.ru_s21_09Placements;

                case 9:
                    return R.string.ru_s21_10Placements;

                case 10:
                    return R.string.ru_s21_11Placements;

                case 11:
                    return R.string.ru_s21_12Placements;

                default:
                case 12:
                    return R.string.ru_s21_TotPlacements;
            }
        }

        /**
         * Same mapping for the second Russian layout, chosen when subVariant is 2.
         */
        private int placementLabelRussian2(int month) {
            switch (month) {
                case 0:
                    return R.string.ru2_s21_01Placements;

                case 1:
                    return R.string.ru2_s21_02Placements;

                case 2:
                    return R.string.ru2_s21_03Placements;

                case 3:
                    return R.string.ru2_s21_04Placements;

                case 4:
                    return R.string.ru2_s21_05Placements;

                case 5:
                    return R.string.ru2_s21_06Placements;

                case 6:
                    return R.string.ru2_s21_07Placements;

                case 7:
                    return R.string.ru2_s21_08Placements;

                case 8:
                    return R.string.ru2_s21_09Placements;

                case 9:
                    return R.string.ru2_s21_10Placements;

                case 10:
                    return R.string.ru2_s21_11Placements;

                case 11:
                    return R.string.ru2_s21_12Placements;

                default:
                case 12:
                    return R.string.ru2_s21_TotPlacements;
            }
        }

        /**
         * Same mapping for the es2 names, which serve both spain2 and spain3.
         */
        private int placementLabelSpain(int month) {
            switch (month) {
                case 0:
                    return R.string.es2_s21_01Placements;

                case 1:
                    return R.string.es2_s21_02Placements;

                case 2:
                    return R.string.es2_s21_03Placements;

                case 3:
                    return R.string.es2_s21_04Placements;

                case 4:
                    return R.string.es2_s21_05Placements;

                case 5:
                    return R.string.es2_s21_06Placements;

                case 6:
                    return R.string.es2_s21_07Placements;

                case 7:
                    return R.string.es2_s21_08Placements;

                case 8:
                    return R.string.es2_s21_09Placements;

                case 9:
                    return R.string.es2_s21_10Placements;

                case 10:
                    return R.string.es2_s21_11Placements;

                case 11:
                    return R.string.es2_s21_12Placements;

                default:
                case 12:
                    return R.string.es2_s21_TotPlacements;
            }
        }


        /**
         * Video fields of the normal layout, also used by spain1 and greek; out-of-range months
         * fall to the total.
         */
        private int videoLabel(int month) {
            switch (month) {
                case 0:
                    return R.string.s21_01Videos;

                case 1:
                    return R.string.s21_02Videos;

                case 2:
                    return R.string.s21_03Videos;

                case 3:
                    return R.string.s21_04Videos;

                case 4:
                    return R.string.s21_05Videos;

                case 5:
                    return R.string.s21_06Videos;

                case 6:
                    return R.string.s21_07Videos;

                case 7:
                    return R.string.s21_08Videos;

                case 8:
                    return R.string.s21_09Videos;

                case 9:
                    return R.string.s21_10Videos;

                case 10:
                    return R.string.s21_11Videos;

                case 11:
                    return R.string.s21_12Videos;

                default:
                case 12:
                    return R.string.s21_TotVideos;
            }
        }
        /**
         * Video fields of the first Russian layout.
         */
        private int videoLabelRussian(int month) {
            switch (month) {
                case 0:
                    return R.string.ru_s21_01Videos;

                case 1:
                    return R.string.ru_s21_02Videos;

                case 2:
                    return R.string.ru_s21_03Videos;

                case 3:
                    return R.string.ru_s21_04Videos;

                case 4:
                    return R.string.ru_s21_05Videos;

                case 5:
                    return R.string.ru_s21_06Videos;

                case 6:
                    return R.string.ru_s21_07Videos;

                case 7:
                    return R.string.ru_s21_08Videos;

                case 8:
                    return R.string.ru_s21_09Videos;

                case 9:
                    return R.string.ru_s21_10Videos;

                case 10:
                    return R.string.ru_s21_11Videos;

                case 11:
                    return R.string.ru_s21_12Videos;

                default:
                case 12:
                    return R.string.ru_s21_TotVideos;
            }
        }

        /**
         * Video fields of the second Russian layout.
         */
        private int videoLabelRussian2(int month) {
            switch (month) {
                case 0:
                    return R.string.ru2_s21_01Videos;

                case 1:
                    return R.string.ru2_s21_02Videos;

                case 2:
                    return R.string.ru2_s21_03Videos;

                case 3:
                    return R.string.ru2_s21_04Videos;

                case 4:
                    return R.string.ru2_s21_05Videos;

                case 5:
                    return R.string.ru2_s21_06Videos;

                case 6:
                    return R.string.ru2_s21_07Videos;

                case 7:
                    return R.string.ru2_s21_08Videos;

                case 8:
                    return R.string.ru2_s21_09Videos;

                case 9:
                    return R.string.ru2_s21_10Videos;

                case 10:
                    return R.string.ru2_s21_11Videos;

                case 11:
                    return R.string.ru2_s21_12Videos;

                default:
                case 12:
                    return R.string.ru2_s21_TotVideos;
            }
        }

        /**
         * es2 video fields for spain2 and spain3.
         */
        private int videoLabelSpain(int month) {
            switch (month) {
                case 0:
                    return R.string.es2_s21_01Videos;

                case 1:
                    return R.string.es2_s21_02Videos;

                case 2:
                    return R.string.es2_s21_03Videos;

                case 3:
                    return R.string.es2_s21_04Videos;

                case 4:
                    return R.string.es2_s21_05Videos;

                case 5:
                    return R.string.es2_s21_06Videos;

                case 6:
                    return R.string.es2_s21_07Videos;

                case 7:
                    return R.string.es2_s21_08Videos;

                case 8:
                    return R.string.es2_s21_09Videos;

                case 9:
                    return R.string.es2_s21_10Videos;

                case 10:
                    return R.string.es2_s21_11Videos;

                case 11:
                    return R.string.es2_s21_12Videos;

                default:
                case 12:
                    return R.string.es2_s21_TotVideos;
            }
        }

        /**
         * Hours fields of the default layouts. The total entry is the same id that
         * isTotalHoursLabelEmpty tests for these layouts.
         */
        private int hoursLabel(int month) {
            switch (month) {
                case 0:
                    return R.string.s21_01Hours;

                case 1:
                    return R.string.s21_02Hours;

                case 2:
                    return R.string.s21_03Hours;

                case 3:
                    return R.string.s21_04Hours;

                case 4:
                    return R.string.s21_05Hours;

                case 5:
                    return R.string.s21_06Hours;

                case 6:
                    return R.string.s21_07Hours;

                case 7:
                    return R.string.s21_08Hours;

                case 8:
                    return R.string.s21_09Hours;

                case 9:
                    return R.string.s21_10Hours;

                case 10:
                    return R.string.s21_11Hours;

                case 11:
                    return R.string.s21_12Hours;

                default:
                case 12:
                    return R.string.s21_TotHours;
            }
        }

        /**
         * Hours fields of the first Russian layout. Its total is the id isTotalHoursLabelEmpty
         * tests for Russian, even when subVariant is 2.
         */
        private int hoursLabelRussian(int month) {
            switch (month) {
                case 0:
                    return R.string.ru_s21_01Hours;

                case 1:
                    return R.string.ru_s21_02Hours;

                case 2:
                    return R.string.ru_s21_03Hours;

                case 3:
                    return R.string.ru_s21_04Hours;

                case 4:
                    return R.string.ru_s21_05Hours;

                case 5:
                    return R.string.ru_s21_06Hours;

                case 6:
                    return R.string.ru_s21_07Hours;

                case 7:
                    return R.string.ru_s21_08Hours;

                case 8:
                    return R.string.ru_s21_09Hours;

                case 9:
                    return R.string.ru_s21_10Hours;

                case 10:
                    return R.string.ru_s21_11Hours;

                case 11:
                    return R.string.ru_s21_12Hours;

                default:
                case 12:
                    return R.string.ru_s21_TotHours;
            }
        }

        /**
         * Hours fields of the second Russian layout, chosen in getCellLabel when subVariant is 2.
         */
        private int hoursLabelRussian2(int month) {
            switch (month) {
                case 0:
                    return R.string.ru2_s21_01Hours;

                case 1:
                    return R.string.ru2_s21_02Hours;

                case 2:
                    return R.string.ru2_s21_03Hours;

                case 3:
                    return R.string.ru2_s21_04Hours;

                case 4:
                    return R.string.ru2_s21_05Hours;

                case 5:
                    return R.string.ru2_s21_06Hours;

                case 6:
                    return R.string.ru2_s21_07Hours;

                case 7:
                    return R.string.ru2_s21_08Hours;

                case 8:
                    return R.string.ru2_s21_09Hours;

                case 9:
                    return R.string.ru2_s21_10Hours;

                case 10:
                    return R.string.ru2_s21_11Hours;

                case 11:
                    return R.string.ru2_s21_12Hours;

                default:
                case 12:
                    return R.string.ru2_s21_TotHours;
            }
        }

        /**
         * es2 hours fields; the total is the one isTotalHoursLabelEmpty tests for both spain2 and
         * spain3.
         */
        private int hoursLabelSpain(int month) {
            switch (month) {
                case 0:
                    return R.string.es2_s21_01Hours;

                case 1:
                    return R.string.es2_s21_02Hours;

                case 2:
                    return R.string.es2_s21_03Hours;

                case 3:
                    return R.string.es2_s21_04Hours;

                case 4:
                    return R.string.es2_s21_05Hours;

                case 5:
                    return R.string.es2_s21_06Hours;

                case 6:
                    return R.string.es2_s21_07Hours;

                case 7:
                    return R.string.es2_s21_08Hours;

                case 8:
                    return R.string.es2_s21_09Hours;

                case 9:
                    return R.string.es2_s21_10Hours;

                case 10:
                    return R.string.es2_s21_11Hours;

                case 11:
                    return R.string.es2_s21_12Hours;

                default:
                case 12:
                    return R.string.es2_s21_TotHours;
            }
        }

        /**
         * Return-visit fields of the default layouts.
         */
        private int returnVisitsLabel(int month) {
            switch (month) {
                case 0:
                    return R.string.s21_01ReturnVisits;

                case 1:
                    return R.string.s21_02ReturnVisits;

                case 2:
                    return R.string.s21_03ReturnVisits;

                case 3:
                    return R.string.s21_04ReturnVisits;

                case 4:
                    return R.string.s21_05ReturnVisits;

                case 5:
                    return R.string.s21_06ReturnVisits;

                case 6:
                    return R.string.s21_07ReturnVisits;

                case 7:
                    return R.string.s21_08ReturnVisits;

                case 8:
                    return R.string.s21_09ReturnVisits;

                case 9:
                    return R.string.s21_10ReturnVisits;

                case 10:
                    return R.string.s21_11ReturnVisits;

                case 11:
                    return R.string.s21_12ReturnVisits;

                default:
                case 12:
                    return R.string.s21_TotReturnVisits;
            }
        }

        /**
         * Russian return-visit fields, used for both Russian layouts because this column has no
         * ru2 table.
         */
        private int returnVisitsLabelRussian(int month) {
            switch (month) {
                case 0:
                    return R.string.ru_s21_01ReturnVisits;

                case 1:
                    return R.string.ru_s21_02ReturnVisits;

                case 2:
                    return R.string.ru_s21_03ReturnVisits;

                case 3:
                    return R.string.ru_s21_04ReturnVisits;

                case 4:
                    return R.string.ru_s21_05ReturnVisits;

                case 5:
                    return R.string.ru_s21_06ReturnVisits;

                case 6:
                    return R.string.ru_s21_07ReturnVisits;

                case 7:
                    return R.string.ru_s21_08ReturnVisits;

                case 8:
                    return R.string.ru_s21_09ReturnVisits;

                case 9:
                    return R.string.ru_s21_10ReturnVisits;

                case 10:
                    return R.string.ru_s21_11ReturnVisits;

                case 11:
                    return R.string.ru_s21_12ReturnVisits;

                default:
                case 12:
                    return R.string.ru_s21_TotReturnVisits;
            }
        }

        /**
         * es2 return-visit fields for spain2 and spain3.
         */
        private int returnVisitsLabelSpain(int month) {
            switch (month) {
                case 0:
                    return R.string.es2_s21_01ReturnVisits;

                case 1:
                    return R.string.es2_s21_02ReturnVisits;

                case 2:
                    return R.string.es2_s21_03ReturnVisits;

                case 3:
                    return R.string.es2_s21_04ReturnVisits;

                case 4:
                    return R.string.es2_s21_05ReturnVisits;

                case 5:
                    return R.string.es2_s21_06ReturnVisits;

                case 6:
                    return R.string.es2_s21_07ReturnVisits;

                case 7:
                    return R.string.es2_s21_08ReturnVisits;

                case 8:
                    return R.string.es2_s21_09ReturnVisits;

                case 9:
                    return R.string.es2_s21_10ReturnVisits;

                case 10:
                    return R.string.es2_s21_11ReturnVisits;

                case 11:
                    return R.string.es2_s21_12ReturnVisits;

                default:
                case 12:
                    return R.string.es2_s21_TotReturnVisits;
            }
        }

        /**
         * Bible-study fields of the default layouts.
         */
        private int bibleStudiesLabel(int month) {
            switch (month) {
                case 0:
                    return R.string.s21_01BibleStudies;

                case 1:
                    return R.string.s21_02BibleStudies;

                case 2:
                    return R.string.s21_03BibleStudies;

                case 3:
                    return R.string.s21_04BibleStudies;

                case 4:
                    return R.string.s21_05BibleStudies;

                case 5:
                    return R.string.s21_06BibleStudies;

                case 6:
                    return R.string.s21_07BibleStudies;

                case 7:
                    return R.string.s21_08BibleStudies;

                case 8:
                    return R.string.s21_09BibleStudies;

                case 9:
                    return R.string.s21_10BibleStudies;

                case 10:
                    return R.string.s21_11BibleStudies;

                case 11:
                    return R.string.s21_12BibleStudies;

                default:
                case 12:
                    return R.string.s21_TotBibleStudies;
            }
        }

        /**
         * Russian Bible-study fields, used for both Russian layouts.
         */
        private int bibleStudiesLabelRussian(int month) {
            switch (month) {
                case 0:
                    return R.string.ru_s21_01BibleStudies;

                case 1:
                    return R.string.ru_s21_02BibleStudies;

                case 2:
                    return R.string.ru_s21_03BibleStudies;

                case 3:
                    return R.string.ru_s21_04BibleStudies;

                case 4:
                    return R.string.ru_s21_05BibleStudies;

                case 5:
                    return R.string.ru_s21_06BibleStudies;

                case 6:
                    return R.string.ru_s21_07BibleStudies;

                case 7:
                    return R.string.ru_s21_08BibleStudies;

                case 8:
                    return R.string.ru_s21_09BibleStudies;

                case 9:
                    return R.string.ru_s21_10BibleStudies;

                case 10:
                    return R.string.ru_s21_11BibleStudies;

                case 11:
                    return R.string.ru_s21_12BibleStudies;

                default:
                case 12:
                    return R.string.ru_s21_TotBibleStudies;
            }
        }

        /**
         * es2 Bible-study fields for spain2 and spain3.
         */
        private int bibleStudiesLabelSpain(int month) {
            switch (month) {
                case 0:
                    return R.string.es2_s21_01BibleStudies;

                case 1:
                    return R.string.es2_s21_02BibleStudies;

                case 2:
                    return R.string.es2_s21_03BibleStudies;

                case 3:
                    return R.string.es2_s21_04BibleStudies;

                case 4:
                    return R.string.es2_s21_05BibleStudies;

                case 5:
                    return R.string.es2_s21_06BibleStudies;

                case 6:
                    return R.string.es2_s21_07BibleStudies;

                case 7:
                    return R.string.es2_s21_08BibleStudies;

                case 8:
                    return R.string.es2_s21_09BibleStudies;

                case 9:
                    return R.string.es2_s21_10BibleStudies;

                case 10:
                    return R.string.es2_s21_11BibleStudies;

                case 11:
                    return R.string.es2_s21_12BibleStudies;

                default:
                case 12:
                    return R.string.es2_s21_TotBibleStudies;
            }
        }

        /**
         * Remarks fields of the default layouts. Month rows receive buildEntryNote text on the
         * publisher card and a report count on the totals card.
         */
        private int remarksLabel(int month) {
            switch (month) {
                case 0:
                    return R.string.s21_01Remarks;

                case 1:
                    return R.string.s21_02Remarks;

                case 2:
                    return R.string.s21_03Remarks;

                case 3:
                    return R.string.s21_04Remarks;

                case 4:
                    return R.string.s21_05Remarks;

                case 5:
                    return R.string.s21_06Remarks;

                case 6:
                    return R.string.s21_07Remarks;

                case 7:
                    return R.string.s21_08Remarks;

                case 8:
                    return R.string.s21_09Remarks;

                case 9:
                    return R.string.s21_10Remarks;

                case 10:
                    return R.string.s21_11Remarks;

                case 11:
                    return R.string.s21_12Remarks;

                default:
                case 12:
                    return R.string.s21_TotRemarks;
            }
        }

        /**
         * Russian remarks fields, used for both Russian layouts.
         */
        private int remarksLabelRussian(int month) {
            switch (month) {
                case 0:
                    return R.string.ru_s21_01Remarks;

                case 1:
                    return R.string.ru_s21_02Remarks;

                case 2:
                    return R.string.ru_s21_03Remarks;

                case 3:
                    return R.string.ru_s21_04Remarks;

                case 4:
                    return R.string.ru_s21_05Remarks;

                case 5:
                    return R.string.ru_s21_06Remarks;

                case 6:
                    return R.string.ru_s21_07Remarks;

                case 7:
                    return R.string.ru_s21_08Remarks;

                case 8:
                    return R.string.ru_s21_09Remarks;

                case 9:
                    return R.string.ru_s21_10Remarks;

                case 10:
                    return R.string.ru_s21_11Remarks;

                case 11:
                    return R.string.ru_s21_12Remarks;

                default:
                case 12:
                    return R.string.ru_s21_TotRemarks;
            }
        }

        /**
         * es2 remarks fields for spain2 and spain3.
         */
        private int remarksLabelSpain(int month) {
            switch (month) {
                case 0:
                    return R.string.es2_s21_01Remarks;

                case 1:
                    return R.string.es2_s21_02Remarks;

                case 2:
                    return R.string.es2_s21_03Remarks;

                case 3:
                    return R.string.es2_s21_04Remarks;

                case 4:
                    return R.string.es2_s21_05Remarks;

                case 5:
                    return R.string.es2_s21_06Remarks;

                case 6:
                    return R.string.es2_s21_07Remarks;

                case 7:
                    return R.string.es2_s21_08Remarks;

                case 8:
                    return R.string.es2_s21_09Remarks;

                case 9:
                    return R.string.es2_s21_10Remarks;

                case 10:
                    return R.string.es2_s21_11Remarks;

                case 11:
                    return R.string.es2_s21_12Remarks;

                default:
                case 12:
                    return R.string.es2_s21_TotRemarks;
            }
        }

        /**
         * Passes month -1, which every table maps through its default case to the total field.
         * getLabel(2), for example, is the total hours field of the current layout.
         */
        public String getLabel(int column) {
            return getCellLabel(-1, column);
        }

        /**
         * Column 0 is placements, 1 videos, 2 hours, 3 return visits, 4 Bible studies and 5
         * remarks; the month picks the row within the chosen table. A column outside 0 to 5 leaves
         * nameId at 0.
         */
        public String getCellLabel(int month, int column) {
            int nameId = 0;

            switch (variant) {
                case russian:
                    switch (column) {
                        case 0:
                            // Only the first three columns have second-layout tables; the other
                            // Russian columns ignore subVariant.
                            nameId = (subVariant == 2) ? placementLabelRussian2(month) : placementLabelRussian(month);
                            break;

                        case 1:
                            nameId = (subVariant == 2) ? videoLabelRussian2(month) : videoLabelRussian(month);
                            break;

                        case 2:
                            nameId = (subVariant == 2) ? hoursLabelRussian2(month) : hoursLabelRussian(month);
                            break;

                        case 3:
                            nameId = returnVisitsLabelRussian(month);
                            break;

                        case 4:
                            nameId = bibleStudiesLabelRussian(month);
                            break;

                        case 5:
                            nameId = remarksLabelRussian(month);
                            break;
                    }
                    break;

                // spain2 and spain3 share the es2 cell names, while spain1 and greek fall to the
                // default tables.
                case spain2:
                case spain3:
                    switch (column) {
                        case 0:
                            nameId = placementLabelSpain(month);
                            break;

                        case 1:
                            nameId = videoLabelSpain(month);
                            break;

                        case 2:
                            nameId = hoursLabelSpain(month);
                            break;

                        case 3:
                            nameId = returnVisitsLabelSpain(month);
                            break;

                        case 4:
                            nameId = bibleStudiesLabelSpain(month);
                            break;

                        case 5:
                            nameId = remarksLabelSpain(month);
                            break;

                    }
                    break;

                default:
                    switch (column) {
                        case 0:
                            nameId = placementLabel(month);
                            break;

                        case 1:
                            nameId = videoLabel(month);
                            break;

                        case 2:
                            nameId = hoursLabel(month);
                            break;

                        case 3:
                            nameId = returnVisitsLabel(month);
                            break;

                        case 4:
                            nameId = bibleStudiesLabel(month);
                            break;

                        case 5:
                            nameId = remarksLabel(month);
                            break;

                    }
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * exportS21 and exportS21Totals check this before writing any field.
         */
        public boolean isNotRecognized() {
            return variant == FormVariant.notRecognized;
        }

        /**
         * The personal-detail getters switch the same way: Russian, spain2, spain3 and greek have
         * their own field names, while normal and spain1 use the default. When the female name is
         * empty, exportS21 writes the sex into this single field as a state instead of checking a
         * box.
         */
        public String getMaleLabel() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s21_Male;
                    break;

                case spain2:
                    nameId = R.string.es2_s21_Male;
                    break;

                case spain3:
                    nameId = R.string.es3_s21_Male;
                    break;

                case greek:
                    nameId = R.string.el_s21_Male;
                    break;

                default:
                    nameId = R.string.s21_Male;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * exportS21 treats an empty result here as a layout with one sex field that has states,
         * and then never writes to this name.
         */
        public String getFemaleLabel() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s21_Female;
                    break;

                case spain2:
                    nameId = R.string.es2_s21_Female;
                    break;

                case spain3:
                    nameId = R.string.es3_s21_Female;
                    break;

                case greek:
                    nameId = R.string.el_s21_Female;
                    break;

                default:
                    nameId = R.string.s21_Female;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * The totals card reuses this field for the card title.
         */
        public String getNameLabel() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s21_Name;
                    break;

                case spain2:
                    nameId = R.string.es2_s21_Name;
                    break;

                case spain3:
                    nameId = R.string.es3_s21_Name;
                    break;

                case greek:
                    nameId = R.string.el_s21_Name;
                    break;

                default:
                    nameId = R.string.s21_Name;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * The totals card writes the congregation name into this field.
         */
        public String getHomeAddressLabel() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s21_HomeAddress;
                    break;

                case spain2:
                    nameId = R.string.es2_s21_HomeAddress;
                    break;

                case spain3:
                    nameId = R.string.es3_s21_HomeAddress;
                    break;

                case greek:
                    nameId = R.string.el_s21_HomeAddress;
                    break;

                default:
                    nameId = R.string.s21_HomeAddress;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * Receives the PhoneHome column unchanged.
         */
        public String getHomeTelephoneLabel() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s21_HomeTelephone;
                    break;

                case spain2:
                    nameId = R.string.es2_s21_HomeTelephone;
                    break;

                case spain3:
                    nameId = R.string.es3_s21_HomeTelephone;
                    break;

                case greek:
                    nameId = R.string.el_s21_HomeTelephone;
                    break;

                default:
                    nameId = R.string.s21_HomeTelephone;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * Receives the PhoneMobile column unchanged.
         */
        public String getHomeMobileLabel() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s21_HomeMobile;
                    break;

                case spain2:
                    nameId = R.string.es2_s21_HomeMobile;
                    break;

                case spain3:
                    nameId = R.string.es3_s21_HomeMobile;
                    break;

                case greek:
                    nameId = R.string.el_s21_HomeMobile;
                    break;

                default:
                    nameId = R.string.s21_HomeMobile;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * Receives the date CalendarDate builds from the Birth column, formatted with the
         * activity.
         */
        public String getBirthDateLabel() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s21_DateOfBirth;
                    break;

                case spain2:
                    nameId = R.string.es2_s21_DateOfBirth;
                    break;

                case spain3:
                    nameId = R.string.es3_s21_DateOfBirth;
                    break;

                case greek:
                    nameId = R.string.el_s21_DateOfBirth;
                    break;

                default:
                    nameId = R.string.s21_DateOfBirth;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * Receives the formatted date built from the Bapt column.
         */
        public String getImmersedDateLabel() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s21_DateImmersed;
                    break;

                case spain2:
                    nameId = R.string.es2_s21_DateImmersed;
                    break;

                case spain3:
                    nameId = R.string.es3_s21_DateImmersed;
                    break;

                case greek:
                    nameId = R.string.el_s21_DateImmersed;
                    break;

                default:
                    nameId = R.string.s21_DateImmersed;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * Position, within the states array of the anointed field, of the anointed choice. spain2
         * has its own integer resource, and every other layout, spain3 included, uses the default.
         */
        public int getAnointedIndex() {
            switch (variant) {
                case spain2:
                    return context.getResources().getInteger(R.integer.es2_s21_AnointedIndex);

                default:
                    return context.getResources().getInteger(R.integer.s21_AnointedIndex);
            }
        }

        /**
         * Counterpart of getAnointedIndex for the other-sheep choice; exportS21 picks one of the
         * two from the Anointed column.
         */
        public int getOtherSheepIndex() {
            switch (variant) {
                case spain2:
                    return context.getResources().getInteger(R.integer.es2_s21_OtherSheepIndex);

                default:
                    return context.getResources().getInteger(R.integer.s21_OtherSheepIndex);
            }
        }

        /**
         * exportS21 reads this field's states first, and writes localized text into it only when
         * it has none.
         */
        public String getAnointedOrOtherSheepLabel() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s21_AnointedOrOtherSheep;
                    break;

                case spain2:
                    nameId = R.string.es2_s21_AnointedOrOtherSheep;
                    break;

                case spain3:
                    nameId = R.string.es3_s21_AnointedOrOtherSheep;
                    break;

                case greek:
                    nameId = R.string.el_s21_AnointedOrOtherSheep;
                    break;

                default:
                    nameId = R.string.s21_AnointedOrOtherSheep;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * From here on spain3 shares the es2 names, unlike the personal-detail getters above,
         * where it has es3 ones.
         */
        public String getElderLabel() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s21_Elder;
                    break;

                case spain2:
                case spain3:
                    nameId = R.string.es2_s21_Elder;
                    break;

                case greek:
                    nameId = R.string.el_s21_Elder;
                    break;

                default:
                    nameId = R.string.s21_Elder;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * Filled from the Servant column through setCheckFromCursor.
         */
        public String getMinisterialServantLabel() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s21_MinisterialServant;
                    break;

                case spain2:
                case spain3:
                    nameId = R.string.es2_s21_MinisterialServant;
                    break;

                case greek:
                    nameId = R.string.el_s21_MinisterialServant;
                    break;

                default:
                    nameId = R.string.s21_MinisterialServant;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * Filled from the Pioneer column through setCheckFromCursor.
         */
        public String getRegularPioneerLabel() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s21_RegularPioneer;
                    break;

                case spain2:
                case spain3:
                    nameId = R.string.es2_s21_RegularPioneer;
                    break;

                case greek:
                    nameId = R.string.el_s21_RegularPioneer;
                    break;

                default:
                    nameId = R.string.s21_RegularPioneer;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * The only getter with a case for spain1, whose service-year field is also the one the
         * constructor probes.
         */
        public String getServiceYearLabel() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s21_ServiceYear;
                    break;

                case spain2:
                case spain3:
                    nameId = R.string.es2_s21_ServiceYear;
                    break;

                case greek:
                    nameId = R.string.el_s21_ServiceYear;
                    break;

                case spain1:
                    nameId = R.string.es1_s21_ServiceYear;
                    break;

                default:
                    nameId = R.string.s21_ServiceYear;
                    break;
            }
            return context.getString(nameId);
        }

        /**
         * True when this layout's total hours name resolves to an empty string. Both exports then
         * skip the whole total row, and exportS21Totals also switches the monthly hours from
         * display text to numbers. Greek and spain1 are tested against the normal total name.
         */
        boolean isTotalHoursLabelEmpty() {
            int nameId;
            switch (variant) {
                case russian:
                    nameId = R.string.ru_s21_TotHours;
                    break;

                case spain2:
                case spain3:
                    nameId = R.string.es2_s21_TotHours;
                    break;

                default:
                    nameId = R.string.s21_TotHours;
                    break;
            }
            return StringUtils.isEmpty(context.getString(nameId));
        }
    }

    // Exports the publisher's S-21 card for the service year as a pdf file
    private static File exportS21(PublisherState args, Activity activity, CalendarDate cd, Cursor c) {

        // The database handle is separate from any handle the caller uses for the publisher row;
        // this one is opened only for the report rows and closed before returning.
        PdfFormFiller form = new PdfFormFiller(activity);
        ReportDatabase db = new ReportDatabase(activity, true, args);
        Cursor reportCursor = null;
        File pdfFile = null;

        try {
            // open the template file
            File templateFile = new File(ExportPreference.GetS21File(activity));
            if (FileExporter.canReadFile(templateFile, activity, true)) {
                // The file is named "S21_" plus the publisher's full name, in the configured S-21
                // folder.
                String sFileName = args.getFullName();
                pdfFile = FileExporter.createPdfFileIn(ExportPreference.GetExportS21Folder(activity), "S21_".concat(sFileName));

                // labels is null when the template cannot be opened. Both that and an unknown
                // layout make the method return null, the same result as an unreadable template.
                S21Labels labels = form.open(templateFile, pdfFile, true) ? new S21Labels(activity, form, templateFile) : null;
                if (labels == null || labels.isNotRecognized()) {
                    pdfFile = null;
                }
                else {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                    // Sizes are stored as strings; the resource defaults apply only when the key
                    // has never been set.
                    float sizeHeader = AppUtils.parseFloatOrZero(settings.getString("prefExportS21ConfSizeHeader", activity.getString(R.string.DefaultS21SizeHeader)));
                    float sizeReports = AppUtils.parseFloatOrZero(settings.getString("prefExportS21ConfSizeReports", activity.getString(R.string.DefaultS21SizeReports)));
                    float sizeRemarks = AppUtils.parseFloatOrZero(settings.getString("prefExportS21ConfSizeRemarks", activity.getString(R.string.DefaultS21SizeRemarks)));

                    // SexMF
                    if (StringUtils.isEmpty(labels.getFemaleLabel())) {
                        // With no female field, the male field takes a state from its list:
                        // position 2 when SexMF is 1, position 4 otherwise.
                        String[] states = form.getStates(labels.getMaleLabel());
                        if (states != null && states.length > 0) {
                            String state = c.getInt(c.getColumnIndex("SexMF")) == 1 ? states[2] : states[4];
                            form.setTextField(labels.getMaleLabel(), state);
                        }
                    }
                    else if (c.getInt(c.getColumnIndex("SexMF")) == 1) {
                        form.clearField(labels.getFemaleLabel());
                        if (!form.setCheckState(labels.getMaleLabel(), true)) {
                            form.setTextField(labels.getMaleLabel(), "x");
                        }
                    }
                    else {
                        form.clearField(labels.getMaleLabel());
                        if (!form.setCheckState(labels.getFemaleLabel(), true)) {
                            form.setTextField(labels.getFemaleLabel(), "x");
                        }
                    }

                    // FullName
                    form.setTextFieldSized(labels.getNameLabel(), c.getString(c.getColumnIndex("FullName")), sizeHeader);

                    // Street City
                    form.setTextFieldSized(labels.getHomeAddressLabel(), StringUtils.join(
                            c.getString(c.getColumnIndex("Street")),
                            c.getString(c.getColumnIndex("City"))),
                            sizeHeader);

                    // PhoneHome
                    form.setTextFieldSized(labels.getHomeTelephoneLabel(), c.getString(c.getColumnIndex("PhoneHome")), sizeHeader);

                    // PhoneMobile
                    form.setTextFieldSized(labels.getHomeMobileLabel(), c.getString(c.getColumnIndex("PhoneMobile")), sizeHeader);

                    // Birth
                    form.setTextFieldSized(labels.getBirthDateLabel(), new CalendarDate(c, "Birth").formatDate(activity), sizeHeader);

                    // Bapt
                    form.setTextFieldSized(labels.getImmersedDateLabel(), new CalendarDate(c, "Bapt").formatDate(activity), sizeHeader);

                    // use the field's states when it has any
                    String[] states = form.getStates(labels.getAnointedOrOtherSheepLabel());
                    // An Anointed value of 0 selects the other-sheep index and any other value the
                    // anointed index, both read from the layout's integer resources.
                    if (states != null && states.length != 0) {
                        int nState = c.getInt(c.getColumnIndex("Anointed")) == 0 ?
                            labels.getOtherSheepIndex() : labels.getAnointedIndex();
                        form.setTextFieldSized(labels.getAnointedOrOtherSheepLabel(), states[nState], sizeHeader);
                    }
                    else {
                        // Without states, the field gets the localized text for the same choice.
                        int stateId = c.getInt(c.getColumnIndex("Anointed")) == 0 ?
                            R.string.loc_OtherSheep : R.string.loc_Anointed;
                        String state = activity.getString(stateId);
                        form.setTextFieldSized(labels.getAnointedOrOtherSheepLabel(), state, sizeHeader);
                    }

                    // Elder
                    form.setCheckFromCursor(labels.getElderLabel(), c, "Elder");

                    // MinisterialServant
                    form.setCheckFromCursor(labels.getMinisterialServantLabel(), c, "Servant");

                    // RegularPioneer
                    form.setCheckFromCursor(labels.getRegularPioneerLabel(), c, "Pioneer");

                    // fill in the service year cell
                    form.setIntFieldSized(labels.getServiceYearLabel(), cd.serviceYear() + 1, sizeReports);

                    // open the report DB and process all the results
                    db.open();
                    // Opened only after the header is written. An empty cursor leaves every month
                    // cell untouched, and the file is still returned.
                    reportCursor = db.getReport(cd, 5, true);
                    if (reportCursor != null && reportCursor.moveToFirst()) {
                        // Totals accumulate over every returned row. Hours and minutes are summed
                        // separately and combined only when written.
                        int month, totalMonthCnt = 0;
                        int totalPlacementCnt = 0, totalVideoCnt = 0, totalHourCnt = 0, totalMinCnt = 0, totalVisitCnt = 0, totalStudyCnt = 0;

                        // Column indexes are looked up once, before the row loop.
                        int colMonth = reportCursor.getColumnIndex("Month");
                        int colPlacements = reportCursor.getColumnIndex("Placements");
                        int colBooks = reportCursor.getColumnIndex("Books");
                        int colBrochures = reportCursor.getColumnIndex("Brochures");
                        int colMagazines = reportCursor.getColumnIndex("Magazines");
                        int colVideos = reportCursor.getColumnIndex("Video");
                        int colHours = reportCursor.getColumnIndex("Hours");
                        int colMinutes = reportCursor.getColumnIndex("Minutes");
                        int colReturnVisits = reportCursor.getColumnIndex("ReturnVisits");
                        int colBibleStudies = reportCursor.getColumnIndex("BibleStudies");
                        int colNotes = reportCursor.getColumnIndex("Notes");
                        int colPioneer = reportCursor.getColumnIndex("PioneerReport");
                        int colHoursLdc = reportCursor.getColumnIndex("HoursLDC");
                        int colMinLdc = reportCursor.getColumnIndex("MinutesLDC");
                        int colMiles = reportCursor.getColumnIndex("Miles");

                        while (true) {
                            // The Month value selects the row of cells through getCellLabel; a
                            // value outside 0 to 11 lands in the total row.
                            month = reportCursor.getInt(colMonth);
                            int placementCnt = reportCursor.getInt(colPlacements);
                            // A zero Placements count falls back to the sum of the separate
                            // counts, so 0 placements with 2 books, 1 brochure and 3 magazines
                            // writes 6.
                            if (placementCnt == 0) {
                                placementCnt = reportCursor.getInt(colBooks) + reportCursor.getInt(colBrochures) +
                                        reportCursor.getInt(colMagazines);
                            }

                            int videoCnt = reportCursor.getInt(colVideos);
                            int hourCnt = reportCursor.getInt(colHours);
                            int minCnt = reportCursor.getInt(colMinutes);
                            int visitCnt = reportCursor.getInt(colReturnVisits);
                            int studyCnt = reportCursor.getInt(colBibleStudies);

                            totalPlacementCnt += placementCnt;
                            totalVideoCnt += videoCnt;
                            totalHourCnt += hourCnt;
                            totalMinCnt += minCnt;
                            totalVisitCnt += visitCnt;
                            totalStudyCnt += studyCnt;
                            // Counts rows, not distinct months, for the check after the loop.
                            ++totalMonthCnt;

                            form.setIntFieldWithSize(labels.getCellLabel(month, 0), placementCnt, sizeReports);
                            form.setIntFieldWithSize(labels.getCellLabel(month, 1), videoCnt, sizeReports);

                            TimeOfDay hoursMinutes = new TimeOfDay(hourCnt, minCnt);
                            // Whole hours are written as an integer; otherwise the hours rounded to
                            // two decimals are written.
                            if (hoursMinutes.minutes == 0) {
                                form.setIntFieldWithSize(labels.getCellLabel(month, 2), hoursMinutes.hours, sizeReports);
                            }
                            else {
                                form.setFloatField(labels.getCellLabel(month, 2), hoursMinutes.toRoundedHours(), sizeReports);
                            }

                            form.setIntFieldWithSize(labels.getCellLabel(month, 3), visitCnt, sizeReports);
                            form.setIntFieldWithSize(labels.getCellLabel(month, 4), studyCnt, sizeReports);

                            // Remarks combine the HoursLDC and MinutesLDC time, the distance, the
                            // PioneerReport flag and the notes. A month with none of these gets
                            // null, which is written as is.
                            String note = buildEntryNote(activity, args, reportCursor.getString(colNotes),
                                reportCursor.getInt(colPioneer), reportCursor.getInt(colHoursLdc),
                                reportCursor.getInt(colMinLdc), reportCursor.getInt(colMiles));

                            form.setTextFieldSized(labels.getCellLabel(month, 5), note, sizeRemarks);

                            // moveToFirst above guarantees at least one pass, and the loop ends
                            // after the last row.
                            if (!reportCursor.moveToNext()) {
                                break;
                            }
                        }

                        // A single row leaves the total row empty, and so does a layout whose
                        // total hours name is empty.
                        if (totalMonthCnt > 1) {
                            if (!labels.isTotalHoursLabelEmpty()) {
                                // getLabel gives each column's total field; this export does not
                                // write a remarks total.
                                form.setIntFieldSized(labels.getLabel(0), totalPlacementCnt, sizeReports);
                                form.setIntFieldSized(labels.getLabel(1), totalVideoCnt, sizeReports);

                                // Because hours and minutes are summed separately, 1:40 plus 2:30
                                // reaches TimeOfDay as 3 hours and 70 minutes.
                                TimeOfDay totalHoursMinutes = new TimeOfDay(totalHourCnt, totalMinCnt);
                                if (totalHoursMinutes.minutes == 0) {
                                    form.setIntFieldWithSize(labels.getLabel(2), totalHoursMinutes.hours, sizeReports);
                                }
                                else {
                                    form.setFloatField(labels.getLabel(2), totalHoursMinutes.toRoundedHours(), sizeReports);
                                }

                                form.setIntFieldSized(labels.getLabel(3), totalVisitCnt, sizeReports);
                                form.setIntFieldSized(labels.getLabel(4), totalStudyCnt, sizeReports);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure drops the file reference, so callers treat a partly filled card as not
            // produced.
            ErrorReporter.reportError(ex, activity);
            pdfFile = null;
        }

        // Reached after success or after any caught exception; the report cursor, this method's
        // database and the form are all closed here.
        if (reportCursor != null) {
            reportCursor.close();
        }
        db.close();

        form.close();
        return pdfFile;
    }

    // Fills the S-21 totals card for the given service year and passes the file to the action
    private static void exportS21Totals(ExportAction action, Activity activity, int stringResId, CalendarDate cd, int indexPos) {
        // The title resource names the card; it fills the name field and is also passed to
        // sendFile.
        String title = activity.getString(stringResId);
        // Built from loc_S21_Total and the service year text. The label forms the file name after
        // "S21_" and is the subtitle passed to sendFile.
        String totalLabel = StringUtils.formatLabel(activity, R.string.loc_S21_Total, cd.serviceYearText());

        PdfFormFiller form = new PdfFormFiller(activity);
        // A single database handle for the aggregated rows, closed in the finally.
        ReportDatabase db = new ReportDatabase(activity, true);
        Cursor reportCursor = null;

        try {
            // open the template file
            File templateFile = new File(ExportPreference.GetS21File(activity));
            if (FileExporter.canReadFile(templateFile, activity, true)) {
                File pdfFile = FileExporter.createPdfFileIn(ExportPreference.GetExportS21Folder(activity), "S21_".concat(totalLabel));

                S21Labels labels = form.open(templateFile, pdfFile, true) ? new S21Labels(activity, form, templateFile) : null;
                // With an unknown layout nothing is filled or sent, although the output file was
                // already created.
                if (labels != null && !labels.isNotRecognized()) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                    float sizeHeader = AppUtils.parseFloatOrZero(settings.getString("prefExportS21ConfSizeHeader", activity.getString(R.string.DefaultS21SizeHeader)));
                    float sizeReports = AppUtils.parseFloatOrZero(settings.getString("prefExportS21ConfSizeReports", activity.getString(R.string.DefaultS21SizeReports)));
                    float sizeRemarks = AppUtils.parseFloatOrZero(settings.getString("prefExportS21ConfSizeRemarks", activity.getString(R.string.DefaultS21SizeRemarks)));

                    // The header reuses personal fields: the name field carries the title and the
                    // address field the congregation name.
                    form.setTextFieldSized(labels.getNameLabel(), title, sizeHeader);
                    form.setTextFieldSized(labels.getHomeAddressLabel(), ExportS1Preference.getCongregationName(activity), sizeHeader);
                    form.setIntFieldSized(labels.getServiceYearLabel(), cd.serviceYear() + 1, sizeReports);

                    db.open();
                    // Rows come from queryReportRows for cd and indexPos, and each carries a
                    // ReportCount column besides the activity counts.
                    reportCursor = db.queryReportRows(cd, indexPos, false);
                    // An empty cursor still reaches the send below, sharing a card with only its
                    // header filled.
                    if (reportCursor != null && reportCursor.moveToFirst()) {
                        int month, totalMonthCnt = 0;
                        int totalPlacementCnt = 0, totalVideoCnt = 0, totalHourCnt = 0, totalMinCnt = 0, totalVisitCnt = 0, totalStudyCnt = 0, totalReportCnt = 0;

                        int colMonth = reportCursor.getColumnIndex("Month");
                        int colPlacements = reportCursor.getColumnIndex("Placements");
                        int colBooks = reportCursor.getColumnIndex("Books");
                        int colBrochures = reportCursor.getColumnIndex("Brochures");
                        int colMagazines = reportCursor.getColumnIndex("Magazines");
                        int colVideos = reportCursor.getColumnIndex("Video");
                        int colHours = reportCursor.getColumnIndex("Hours");
                        int colMinutes = reportCursor.getColumnIndex("Minutes");
                        int colReturnVisits = reportCursor.getColumnIndex("ReturnVisits");
                        int colBibleStudies = reportCursor.getColumnIndex("BibleStudies");
                        int colReportCount = reportCursor.getColumnIndex("ReportCount");

                        while (true) {
                            month = reportCursor.getInt(colMonth);
                            int placementCnt = reportCursor.getInt(colPlacements);
                            // Same fallback as on the publisher card when Placements is zero.
                            if (placementCnt == 0) {
                                placementCnt = reportCursor.getInt(colBooks) + reportCursor.getInt(colBrochures) +
                                        reportCursor.getInt(colMagazines);
                            }

                            int videoCnt = reportCursor.getInt(colVideos);
                            int hourCnt = reportCursor.getInt(colHours);
                            int minCnt = reportCursor.getInt(colMinutes);
                            int visitCnt = reportCursor.getInt(colReturnVisits);
                            int studyCnt = reportCursor.getInt(colBibleStudies);
                            int reportCnt = reportCursor.getInt(colReportCount);

                            totalPlacementCnt += placementCnt;
                            totalVideoCnt += videoCnt;
                            totalHourCnt += hourCnt;
                            totalMinCnt += minCnt;
                            totalVisitCnt += visitCnt;
                            totalStudyCnt += studyCnt;
                            totalReportCnt += reportCnt;
                            ++totalMonthCnt;

                            form.setIntFieldWithSize(labels.getCellLabel(month, 0), placementCnt, sizeReports);
                            form.setIntFieldWithSize(labels.getCellLabel(month, 1), videoCnt, sizeReports);

                            TimeOfDay hoursMinutes = new TimeOfDay(hourCnt, minCnt);
                            // When the layout has a total hours name, the monthly hours go in as
                            // display text. Otherwise they are written as numbers: whole hours as
                            // an integer and the rest rounded.
                            if (!labels.isTotalHoursLabelEmpty()) {
                                form.setTextFieldSized(labels.getCellLabel(month, 2), hoursMinutes.toDisplayString(activity), sizeReports);
                            }
                            else if (hoursMinutes.minutes == 0) {
                                form.setIntFieldWithSize(labels.getCellLabel(month, 2), hoursMinutes.hours, sizeReports);
                            }
                            else {
                                form.setFloatField(labels.getCellLabel(month, 2), hoursMinutes.toRoundedHours(), sizeReports);
                            }

                            form.setIntFieldWithSize(labels.getCellLabel(month, 3), visitCnt, sizeReports);
                            form.setIntFieldWithSize(labels.getCellLabel(month, 4), studyCnt, sizeReports);

                            // The remarks cell shows how many reports the month covers; a
                            // reportCnt of 12 formats loc_Total_2 with "12".
                            String note = StringUtils.formatLabel(activity, R.string.loc_Total_2, String.valueOf(reportCnt));
                            form.setTextFieldSized(labels.getCellLabel(month, 5), note, sizeRemarks);

                            if (!reportCursor.moveToNext()) {
                                break;
                            }
                        }

                        // Unlike on the publisher card, the total row here also fills the remarks
                        // column, with the summed report count.
                        if (totalMonthCnt > 1) {
                            if (!labels.isTotalHoursLabelEmpty()) {
                                form.setIntFieldSized(labels.getLabel(0), totalPlacementCnt, sizeReports);
                                form.setIntFieldSized(labels.getLabel(1), totalVideoCnt, sizeReports);

                                TimeOfDay totalHoursMinutes = new TimeOfDay(totalHourCnt, totalMinCnt);
                                if (totalHoursMinutes.minutes == 0) {
                                    form.setIntFieldWithSize(labels.getLabel(2), totalHoursMinutes.hours, sizeReports);
                                }
                                else {
                                    form.setFloatField(labels.getLabel(2), totalHoursMinutes.toRoundedHours(), sizeReports);
                                }

                                form.setIntFieldSized(labels.getLabel(3), totalVisitCnt, sizeReports);
                                form.setIntFieldSized(labels.getLabel(4), totalStudyCnt, sizeReports);

                                String note = StringUtils.formatLabel(activity, R.string.loc_Total_2, String.valueOf(totalReportCnt));
                                form.setTextFieldSized(labels.getLabel(5), note, sizeRemarks);
                            }
                        }
                    }

                    // Closed before sendFile so the file is complete when it is handed on.
                    form.close();
                    FileExporter.sendFile(action, pdfFile, activity, title, totalLabel,
                            ReportHelper.offsetForIndex(indexPos), R.drawable.ic_person_white_24px);
                }
            }
        }
        catch (Exception ex) {
            // An exception before the send means nothing is sent.
            ErrorReporter.reportError(ex, activity);
        }
        finally {
            if (reportCursor != null) {
                reportCursor.close();
            }
            db.close();
        }

        // Runs on every path, including after the close before sending.
        form.close();
    }

    /**
     * Builds one S-21 month's remarks from up to four parts in a fixed order: HoursLDC and
     * MinutesLDC time, distance, the loc_PioneerAux_2 text, then the remarks. Each present part is
     * prefixed with ", " and the first two characters are cut off at the end. A row with distance
     * 15 and remarks "ill" gives the formatted distance, then ", ill". Returns null when no part
     * is present.
     */
    public static String buildEntryNote(Context context, PublisherState args, String remarks, int pioneerReport,
        int hoursLdc, int minutesLdc, int miles) {

        StringBuilder note = new StringBuilder();

        TimeOfDay hoursMinutesLdc = new TimeOfDay(hoursLdc, minutesLdc);
        // The time part is added only when the TimeOfDay is not zero; its label comes from the
        // publisher through formatPublisherTpUser.
        if (!hoursMinutesLdc.isZero()) {
            note.append(", ");

            String hours = StringUtils.formatLabel(
                context,
                ReportHelper.formatPublisherTpUser(args, context),
                hoursMinutesLdc.toDisplayString(context));

            note.append(hours);
        }
        // The distance unit comes from preferences here, not from report settings as on the S-4.
        if (miles > 0) {
            note.append(", ");

            String distance = StringUtils.formatLabel(
                context,
                ReportHelper.getDistanceUnitIdFromPrefs(context),
                String.valueOf(miles));

            note.append(distance);
        }
        // Only the value 1 adds the text; other non-zero values do not.
        if (pioneerReport == 1) {
            note.append(", ");
            note.append(context.getString(R.string.loc_PioneerAux_2));
        }
        if (!StringUtils.isEmpty(remarks)) {
            note.append(", ");
            note.append(remarks);
        }

        // Returns null rather than an empty string, so the remarks field receives null for a month
        // with nothing to add.
        if (note.length() == 0) {
            return null;
        }

        return note.toString().substring(2); // remove the leading ", "
    }

    /**
     * Builds the three-year meeting attendance sheet. It rounds cd's service year down to a
     * multiple of three, writes the year headers, reads the attendance rows for that span, and
     * groups them per service year into a 12-slot month array of weekly sums per meeting type.
     * Whenever the service year changes, and once after the last row, both sections of the
     * finished year are written through writeS88Totals. The form is closed before sendFile and
     * again after the finally.
     */
    private static Runnable s88ExportTask(final ExportAction action, final Activity activity, final DrawerListAdapter.DrawerItem item, final CalendarDate cd, final int threeYears) {
        return new Runnable() {
            @Override
            public void run() {

                // An alias of the activity, used for the preference and resource lookups.
                Context context = activity;
                ErrorReporter.showMessage(activity, R.string.com_newFile);

                final PdfFormFiller form = new PdfFormFiller(activity);
                final ReportDatabase db = new ReportDatabase(activity, true);
                Cursor c = null;

                try {
                    // open the template file
                    File templateFile = new File(ExportPreference.GetS88File(context));
                    if (FileExporter.canReadFile(templateFile, activity, true)) {
                        // The file is named "S88_" plus cd's compact string, in the configured
                        // S-88 folder.
                        File pdfFile = FileExporter.createPdfFileIn(new File(ExportPreference.GetExportS88Folder(activity)), "S88_".concat(cd.toCompactString()));

                        // Opened with false as the third argument, where the S-4, S-21 and S-1
                        // exports pass true.
                        if (form.open(templateFile, pdfFile, false)) {
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                            // A single size preference applies to every cell of this sheet.
                            float sizeReports = AppUtils.parseFloatOrZero(settings.getString("prefExportS88ConfSizeReports", context.getString(R.string.DefaultS88SizeReports)));

                            // write headers
                            int baseYear = cd.serviceYear() - (cd.serviceYear() % 3);
                            form.setIntFieldSized("Year1", baseYear + 1, sizeReports);
                            form.setIntFieldSized("Year2", baseYear + 2, sizeReports);
                            form.setIntFieldSized("Year3", baseYear + 3, sizeReports);
                            // The second group of three header cells repeats the same three years.
                            form.setIntFieldSized("Year4", baseYear + 1, sizeReports);
                            form.setIntFieldSized("Year5", baseYear + 2, sizeReports);
                            form.setIntFieldSized("Year6", baseYear + 3, sizeReports);

                            db.open();
                            // Rows for service years baseYear to baseYear + 2, for the drawer
                            // item.
                            c = db.getAttendanceByYears(item, baseYear, baseYear + 2);
                            if (c != null && c.moveToFirst()) {
                                int colMeeting = c.getColumnIndex("Meeting");
                                int colYear = c.getColumnIndex("Year");
                                int colMonth = c.getColumnIndex("Month");
                                int colDay = c.getColumnIndex("Day");
                                int colAttendance = c.getColumnIndex("Attendance");
                                // Seeded from the first row so the first comparison in the loop
                                // does not flush an empty array.
                                int currentServiceYear = serviceYearOf(c.getInt(colYear), c.getInt(colMonth));

                                // Row bases of the midweek and weekend sections, read from integer
                                // resources; rowIndex adds one to each.
                                int baseMidWeek = context.getResources().getInteger(R.integer.s88_BaseMidWeek);
                                int baseWeekEnd = context.getResources().getInteger(R.integer.s88_BaseWeekEnd);

                                // Slots are indexed by the cursor's Month value, so that value has
                                // to lie between 0 and 11.
                                ReportData2[] monthEntries = new ReportData2[12];
                                do {
                                    int rowServiceYear = serviceYearOf(c.getInt(colYear), c.getInt(colMonth));
                                    // A change of service year writes both sections of the
                                    // finished year and starts a fresh array, so rows of one
                                    // service year must arrive together.
                                    if (currentServiceYear != rowServiceYear) {
                                        writeS88Totals(form, monthEntries, 0, baseMidWeek, baseWeekEnd, baseYear, sizeReports);
                                        writeS88Totals(form, monthEntries, 1, baseMidWeek, baseWeekEnd, baseYear, sizeReports);
                                        currentServiceYear = serviceYearOf(c.getInt(colYear), c.getInt(colMonth));
                                        monthEntries = new ReportData2[12];
                                    }

                                    int month = c.getInt(colMonth);
                                    // The first row of a month creates its entry, with period set
                                    // to day 1 of that month; writeS88Totals takes cell positions
                                    // and the service year from this period.
                                    ReportData2 monthEntry = monthEntries[month];
                                    if (monthEntry == null) {
                                        monthEntry = new ReportData2();
                                        monthEntry.period = new CalendarDate(c.getInt(colYear), month, 1);
                                        monthEntry.count = 1;
                                        monthEntries[month] = monthEntry;
                                    }

                                    // A non-zero Meeting value counts as weekend and zero as
                                    // midweek, matching typeIndex 1 and 0 in writeS88Totals.
                                    Totals counts = (c.getInt(colMeeting) != 0) ? monthEntry.weekEnd : monthEntry.midWeek;
                                    // weekNumber is used as 1-based here: week 1 lands in slot 0.
                                    int week = AttendanceReportFragment.weekNumber(c.getInt(colYear), c.getInt(colMonth), c.getInt(colDay));
                                    // The first row of a week counts one meeting, and later rows
                                    // of that week only add attendance. Rows of 40 and 45 in week
                                    // 2 leave hours[1] at 85 and add one to count.
                                    if (counts.hours[week - 1] == null) {
                                        counts.hours[week - 1] = 0;
                                        ++counts.count;
                                    }
                                    counts.hours[week - 1] += c.getInt(colAttendance);

                                } while (c.moveToNext());

                                // Writes the last service year, which no year change flushed.
                                writeS88Totals(form, monthEntries, 0, baseMidWeek, baseWeekEnd, baseYear, sizeReports);
                                writeS88Totals(form, monthEntries, 1, baseMidWeek, baseWeekEnd, baseYear, sizeReports);
                            }

                            // The subtitle for the share, such as "99 - 101" for a base year of
                            // 99.
                            String prefix = String.valueOf(baseYear) + " - " + String.valueOf(baseYear + 2);
                            // A non-zero group id wraps the span in the item's title through
                            // formatLabel.
                            if (item.getGroupId() != 0) {
                                prefix = StringUtils.formatLabel(activity, item.getTitle(), prefix);
                            }
                            // The stamper writes the file on close, so it is closed before the file is handed on.
                            form.close();
                            FileExporter.sendFile(action, pdfFile, activity,
                                    activity.getString(R.string.loc_S88), prefix, ReportHelper.getServiceOffset(item, baseYear, baseYear + 2), R.drawable.ic_sofa);
                        }
                    }
                }
                catch (Exception ex) {
                    // An exception before the send means nothing is sent.
                    ErrorReporter.reportError(ex, activity);
                }
                finally {
                    if (c != null) {
                        c.close();
                    }
                    db.close();
                }

                // Runs on every path, including after the close before sending.
                form.close();
            }
        };
    }

    /**
     * Fills the congregation summary: header text from preferences, thirteen figures from a
     * PeriodTotals built on reportTotals, and the secretary's name, all into fixed TextN fields.
     * It then closes the form and sends the file with pubList as the subtitle.
     */
    private static Runnable s1ExportTask(final ExportAction action, final Activity activity, final String pubList, final CalendarDate cd, final int periodType, final ReportData reportTotals){
        return new Runnable() {
            @Override
            public void run() {
                ErrorReporter.showMessage(activity, R.string.com_newFile);

                PdfFormFiller form = new PdfFormFiller(activity);

                try {
                    // open the template file
                    File templateFile = new File(ExportPreference.GetS1File(activity));
                    if (FileExporter.canReadFile(templateFile, activity, true)) {
                        File folder = new File(ExportPreference.GetExportS1Folder(activity));
                        // Named from cd joined with "-", plus "-S1", in the configured S-1 folder.
                        File pdfFile = FileExporter.createPdfFileIn(folder, cd.toSeparatedString("-").concat("-S1"));

                        if (form.open(templateFile, pdfFile, true)) {
                            // fill in the header
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                            // Three separate sizes, for header, report numbers and signature, each
                            // with a string-resource default.
                            float sizeHeader = AppUtils.parseFloatOrZero(settings.getString("prefExportS1ConfSizeHeader", activity.getString(R.string.DefaultS1SizeHeader)));
                            float sizeReports = AppUtils.parseFloatOrZero(settings.getString("prefExportS1ConfSizeReports", activity.getString(R.string.DefaultS1SizeReports)));
                            float sizeSignature = AppUtils.parseFloatOrZero(settings.getString("prefExportS1ConfSizeSignature", activity.getString(R.string.DefaultS1SizeSignature)));

                            // Header values default to an empty string when the preference was
                            // never set.
                            form.setTextFieldSized("Text1", settings.getString("prefExportS1ConfCongregationName", ""), sizeHeader);
                            form.setTextFieldSized("Text2", settings.getString("prefExportS1ConfCongregationCity", ""), sizeHeader);
                            form.setTextFieldSized("Text3", settings.getString("prefExportS1ConfCongregationProvince", ""), sizeHeader);
                            form.setTextFieldSized("Text4", cd.formatMonthAndYear(activity), sizeHeader);
                            form.setTextFieldSized("Text5", settings.getString("prefExportS1ConfCongregationNumber", ""), sizeHeader);

                            // fill in the summary totals
                            PeriodTotals summary = new PeriodTotals(reportTotals, activity);

                            // Text6 to Text18 are the template's fixed cells for the summary:
                            // extra first, then reports, hours, return visits and Bible studies
                            // for the plain, aux and reg fields of PeriodTotals in turn.
                            form.setIntFieldSized("Text6", summary.extra, sizeReports);
                            form.setIntFieldSized("Text7", summary.reports, sizeReports);
                            form.setIntFieldSized("Text8", summary.hours, sizeReports);
                            form.setIntFieldSized("Text9", summary.returnVisits, sizeReports);
                            form.setIntFieldSized("Text10", summary.bibleStudies, sizeReports);
                            form.setIntFieldSized("Text11", summary.auxReports, sizeReports);
                            form.setIntFieldSized("Text12", summary.auxHours, sizeReports);
                            form.setIntFieldSized("Text13", summary.auxReturnVisits, sizeReports);
                            form.setIntFieldSized("Text14", summary.auxBibleStudies, sizeReports);
                            form.setIntFieldSized("Text15", summary.regReports, sizeReports);
                            form.setIntFieldSized("Text16", summary.regHours, sizeReports);
                            form.setIntFieldSized("Text17", summary.regReturnVisits, sizeReports);
                            form.setIntFieldSized("Text18", summary.regBibleStudies, sizeReports);

                            // fill in the signature
                            form.setTextFieldSized("Text29", settings.getString("prefCongregationSecretary", ""), sizeSignature);
                            // Closed before sendFile so the file is complete when it is handed on.
                            form.close();

                            FileExporter.sendFile(action,pdfFile,activity,
                                activity.getString(R.string.loc_S1), pubList,
                                ReportHelper.getPeriodOffset(cd),
                                R.drawable.ic_group_white_24px);
                        }
                    }
                }
                catch (Exception ex) {
                    // A failure is reported and nothing is sent.
                    ErrorReporter.reportError(ex, activity);
                }

                // Reached on every path, after the earlier close as well.
                form.close();
            }
        };
    }

    // Exports the congregation summary (S-1) on a background thread
    public static void startS1Export(final ExportAction action, final CharSequence pubListText, final Activity activity, final CalendarDate cd, final int periodType, final ReportData reportTotals) {
        // The cast needs pubListText to be a String at runtime; any other CharSequence
        // implementation throws ClassCastException here, on the caller's thread.
        final String fpubListText = (String) pubListText;
        Runnable t = s1ExportTask(action, activity, fpubListText, cd, periodType, reportTotals);
        // Returns at once; the export and the send run on the new thread.
        new Thread(t).start();
    }

    // Exports the meeting attendance record (S-88) on a background thread
    public static void startS88Export(final ExportAction action, final Activity activity, final DrawerListAdapter.DrawerItem item, final CalendarDate cd, final int threeYears) {
        // Runs s88ExportTask on a new thread and returns at once; cd decides which three-year span
        // is exported.
        Runnable t = s88ExportTask(action, activity, item, cd, threeYears);
        new Thread(t).start();
    }
}
