/*
 * Static helpers for the reports screens: they derive integer codes, build and start the intents
 * that open the detail and save screens, and load single database rows into Bundles. Most loaders
 * follow one pattern: open a ReportDatabase, fetch a cursor, copy it with
 * AppUtils.cursorToBundleNoClose, then close the cursor and database in finally. The loaders
 * return null after reporting an error. PublisherState carries the current publisher between
 * screens under the "publishers" key, and ServicePeriod names either one month or a whole service
 * year. The static pendingListIds holds list ids from onPublisherListResult until a later insert
 * or update links them to a record.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.AppUtils.StarItem;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DrawerListAdapter.DrawerItem;
import com.service.common.actionbar.SectionedCursorAdapter;
import com.service.common.widgets.ButtonContact;

import java.io.File;
import java.text.DateFormat;

/**
 * Every method and field here is static; the nested ServicePeriod and PublisherState classes are
 * the only types that keep per-instance state.
 */
public class ReportHelper {

    /**
     * Each offsetFor method adds a fixed base to an id, giving each kind of item its own band of
     * integers. For example, offsetForId(7) is 10007 and offsetForVisit(7) is 100007.
     */
    public static int offsetForId(long id) {
        return addOffset(id, 10000);
    }

    // Shifts an id into its own numeric range
    private static int addOffset(long id, int offset) {
        // The cast applies to id alone, so the long is narrowed to int first and the offset is
        // then added in int arithmetic.
        return (int) id + offset;
    }

    /**
     * The fixed codes pass id 0, so each one returns its bare base. For example, auxiliaryOffset()
     * is 300000 and pioneerOffset() is 320000.
     */
    public static int auxiliaryOffset() {
        return addOffset(0, 300000);
    }

    public static int regularOffset() {
        return addOffset(0, 310000);
    }

    public static int mainOffset() {
        return addOffset(0, 330000);
    }

    /**
     * The request codes use 340000, 350000, 360000 and 370000. The method order in the file
     * differs from the numeric order, since chronoRequestCode (350000) sits between the content
     * and placements codes.
     */
    public static int contentRequestCode() {
        return addOffset(0, 340000);
    }

    public static int placementsRequestCode() {
        return addOffset(0, 360000);
    }

    public static int chronoRequestCode() {
        return addOffset(0, 350000);
    }

    public static int videosRequestCode() {
        return addOffset(0, 370000);
    }

    public static int pioneerOffset() {
        return addOffset(0, 320000);
    }

    /**
     * The distance is the added value, so distance 12 gives 200012.
     */
    public static int offsetForDistance(int distance) {
        return addOffset(distance, 200000);
    }

    public static int offsetForVisit(long id) {
        return addOffset(id, 100000);
    }

    /**
     * SENTINEL_9 (-9) is added to the id before the 15000 base. For id 20, that gives 20 - 9 = 11,
     * then 11 + 15000 = 15011.
     */
    public static int offsetForReturn(long id) {
        return addOffset(ReportHelper.SENTINEL_9 + id, 15000);
    }

    public static int offsetForImport(long id) {
        return addOffset(id, 20000);
    }

    /**
     * For index 3 the result is 500003.
     */
    public static int offsetForIndex(int index) {
        return addOffset(index, 500000);
    }

    /**
     * The year is multiplied by 100 and the month added, so the month fills the last two digits.
     * For example, year y with month 7 gives y*100 + 7.
     */
    public static int getPeriodOffset(CalendarDate date) {
        return addOffset(date.year * 100, date.month);
    }

    /**
     * The bases 400000 to 430000 and 510000 to 550000 are 10000 apart. Ids that differ only by
     * kind therefore get distinct codes, e.g. offsetForRecord(5) is 410005 and offsetForGroup(5)
     * is 430005.
     */
    public static int offsetForYear(long id) {
        return addOffset(id, 400000);
    }

    public static int offsetForRecord(long id) {
        return addOffset(id, 410000);
    }

    public static int offsetForTalk(long id) {
        return addOffset(id, 420000);
    }

    public static int offsetForGroup(long id) {
        return addOffset(id, 430000);
    }

    public static int offsetForSpecial(long id) {
        return addOffset(id, 510000);
    }

    public static int offsetForJob(long id) {
        return addOffset(id, 520000);
    }

    public static int offsetForSchedule(long id) {
        return addOffset(id, 530000);
    }

    public static int offsetForTerm(long id) {
        return addOffset(id, 540000);
    }

    public static int offsetForGroupTerm(long id) {
        return addOffset(id, 550000);
    }

    /**
     * The result is the drawer item's group id plus serviceAddType plus period. For example, group
     * id 2 with serviceAddType 1000 and period 3 gives 1005.
     */
    public static int getServiceOffset(DrawerItem ad, int serviceAddType, int period) {
        return addOffset(ad.getGroupId(), serviceAddType + period);
    }

    /**
     * The result is group id + year * period + month. With period 102, year y and month 4 give
     * 102*y + 4, plus the group id.
     */
    private static int computeServiceOffset(DrawerItem ad, CalendarDate date, int period) {
        return addOffset(ad.getGroupId(), date.year * period + date.month);
    }

    /**
     * Uses multiplier 102; serviceOffsetForMonth uses 106 and pioneerServiceOffset uses 107. This
     * way the same item and date produce different codes for each kind of service screen.
     */
    public static int getPeriodServiceOffset(DrawerItem ad, CalendarDate date) {
        return computeServiceOffset(ad, date, 102);
    }

    public static int serviceOffsetForMonth(DrawerItem ad, CalendarDate date) {
        return computeServiceOffset(ad, date, 106);
    }

    /**
     * Negative notification ids, -1 to -12. The offset methods above return positive values for
     * non-negative ids, so these stay out of those bands. SENTINEL_9 fills the -9 slot and is also
     * used as an addend in offsetForReturn.
     */
    public static int NOTIFICATION_ID = -1;
    public static int TOTALS_EXPORT_NOTIFICATION_ID = -2;
    public static int EXPORT_NOTIFICATION_ID = -3;
    public static int GROUPS_EXPORT_NOTIFICATION_ID = -4;
    public static int CONTACTS_EXPORT_NOTIFICATION_ID = -5;
    public static int RETURN_VISITS_EXPORT_NOTIFICATION_ID = -6;
    public static int INTERESTED_EXPORT_NOTIFICATION_ID = -7;
    public static int PUBLISHER_REPORT_NOTIFICATION_ID = -8;
    public static int SENTINEL_9 = -9;
    public static int PLACES_EXPORT_NOTIFICATION_ID = -10;
    public static int INTERESTED_PLACES_NOTIFICATION_ID = -11;
    public static int ACTIVITY_ANALYSIS_NOTIFICATION_ID = -12;

    public static int pioneerServiceOffset(DrawerItem ad, CalendarDate date) {
        return computeServiceOffset(ad, date, 107);
    }

    /**
     * Shared between onPublisherListResult, which stores the ids, and the two link methods below,
     * which apply them to a newly added group and then reset the field to empty.
     */
    public static String pendingListIds = "";
    public static String optionKey = "Option";

    /**
     * Adds the interested group first, then links any pending list ids to the new id. Nothing is
     * linked when no ids are pending or the insert returned -1. After a successful link the
     * pending ids are cleared, so they are applied only once.
     */
    public static long insertRecordLinkPending(String content, ReportDatabase db) {
        long id = db.addInterestedGroup(content);
        if (pendingListIds.length() != 0 && id != -1) {
            db.updateInterestedField(pendingListIds, id);
            pendingListIds = "";
        }

        return id;
    }

    /**
     * This is the publisher-side counterpart of insertRecordLinkPending. It adds a publisher group
     * and links the pending ids to it with updatePublisherField.
     */
    public static long updateRecordLinkPending(String content, ReportDatabase db) {
        long idRet = db.addPublisherGroup(content);
        if (pendingListIds.length() != 0 && idRet != -1) {
            db.updatePublisherField(pendingListIds, idRet);
            pendingListIds = "";
        }

        return idRet;
    }

    /**
     * getLaunchIntentForPackage returns null when that package has no launchable activity, so
     * callers must handle a null intent. Otherwise the intent carries IMPORT=true and
     * FLAG_ACTIVITY_SINGLE_TOP.
     */
    public static Intent createImportIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.servico.relatorios");
        if (intent != null) {
            intent.putExtra("IMPORT", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return intent;
    }

    /**
     * Packs the publisher state, its record id as "_id" and the date into one intent. Both
     * startPublisherDetail variants build on this and then add their own flag.
     */
    private static Intent newPublisherDetailIntent(PublisherState publisherState, Activity activity, CalendarDate date) {
        Intent intent = new Intent(activity, PublisherDetailActivity.class);
        publisherState.putIntoIntent(intent);
        intent.putExtra("_id", publisherState.getId());
        date.writeToIntent(intent);
        return intent;
    }

    /**
     * Sets ForSelection, Interested and Student all to true, so the list opens as a picker for
     * students.
     */
    public static Intent newInterestedListIntent(PublisherState publisherState, Context ctx) {
        Intent intent = new Intent(ctx, InterestedListActivity.class);
        publisherState.putIntoIntent(intent);
        intent.putExtra("ForSelection", true);
        intent.putExtra("Interested", true);
        intent.putExtra("Student", true);
        return intent;
    }


    /**
     * Carries the ids of the return visit and the service alongside the interested person's name
     * and flags. This lets the detail screen know which visit and service it was opened from.
     */
    public static Intent newInterestedDetailIntent(PublisherState publisherState, Context ctx, long id, String name, int student, int favorite, long idReturn, long idService, boolean recordService) {
        Intent intent = new Intent(ctx, InterestedDetailActivity.class);
        publisherState.putIntoIntent(intent);
        intent.putExtra("_id", id);
        intent.putExtra("FullName", name);
        intent.putExtra("Student", student);
        intent.putExtra("Favorite", favorite);
        intent.putExtra("idReturnVisit", idReturn);
        intent.putExtra("idService", idService);
        intent.putExtra("RecordService", recordService);
        return intent;
    }

    /**
     * The name is looked up by the "idInterested" entry of the bundle. If that lookup fails, the
     * name passed on is null.
     */
    public static void startServiceSaveForInterested(PublisherState publisherState, Activity activity, Bundle interestedBundle, int requestCode, boolean recordService) {
        String name = getInterestedNameById(interestedBundle.getLong("idInterested"), activity);
        startReturnVisitSave(publisherState, activity, name, interestedBundle, requestCode, recordService);
    }

    /**
     * The publisher is reloaded from the database using the bundle's "idPublisher", rather than
     * reusing inPublisherState. Only the fromMain and hasOthers flags are carried over from the
     * incoming state.
     */
    public static void startReturnVisitSave(PublisherState inPublisherState, Activity activity, String interestedName, Bundle interestedBundle,
                                       int requestCode, boolean recordService) {

        PublisherState pubState = new PublisherState(activity, interestedBundle.getLong("idPublisher"), inPublisherState);
        pubState.hasOthers = inPublisherState.hasOthers;
        Intent intent = new Intent(activity, ReturnVisitDetailSave.class);
        pubState.putIntoIntent(intent);
        // This writes FullName into the caller's own bundle before its entries are copied into the
        // intent.
        interestedBundle.putString("FullName", interestedName);
        intent.putExtras(interestedBundle);
        intent.putExtra("RecordService", recordService);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Loads one interested row as a Bundle; on any exception it reports the error and returns
     * null.
     */
    public static Bundle loadInterestedBundle(long id, Context context) {
        ReportDatabase db = new ReportDatabase(context, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.getInterested(id);
            // NoClose leaves the cursor open so that finally can close it together with the
            // database, whether or not the copy succeeded.
            return AppUtils.cursorToBundleNoClose(cursor);

        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
            return null;

        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Loads a publisher row for the given date. This follows the same open, copy, close pattern,
     * and returns null on error.
     */
    public static Bundle loadPeriodBundle(long id, CalendarDate date, Context context) {
        ReportDatabase db = new ReportDatabase(context, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.getPublisher(id, date);
            return AppUtils.cursorToBundleNoClose(cursor);

        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
            return null;

        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Every FromMenu loader casts menuInfo to AdapterContextMenuInfo and uses the long-pressed row
     * id. They only work for menus raised from an AdapterView.
     */
    public static Bundle loadInterestedFromMenu(ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return loadInterestedBundle(info.id, context);
    }

    public static Bundle loadPeriodFromMenu(ContextMenuInfo menuInfo, Context context, CalendarDate date) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return loadPeriodBundle(info.id, date, context);
    }

    public static Bundle loadStatsFromMenu(ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return loadRecordNoAux(info.id, context);
    }

    public static Bundle loadReturnVisitFromMenu(ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return loadReturnVisitBundle(info.id, context);
    }

    public static Bundle loadServiceReportFromMenu(ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return loadServiceReportBundle(info.id, context);
    }

    public static Bundle loadAttendanceFromMenu(ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return loadAttendanceBundle(info.id, context);
    }

    private static Bundle loadServiceFromMenu(PublisherState inPublisherState, ContextMenuInfo menuInfo, Context context, CalendarDate date) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return loadServiceBundle(inPublisherState, info.id, context, date);
    }

    /**
     * Unlike the other loaders, this opens the database with the publisher state, so the service
     * cursor for the given id and date is read in that publisher's context.
     */
    public static Bundle loadServiceBundle(PublisherState inPublisherState, long id, Context context, CalendarDate date) {
        ReportDatabase db = new ReportDatabase(context, true, inPublisherState);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.getServiceCursor(id, date);
            return AppUtils.cursorToBundleNoClose(cursor);

        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
            return null;

        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Pseudo ids are skipped unless the row is a monthly record. For those rows nothing is started
     * and the caller gets no result.
     */
    public static void startServiceSave(PublisherState publisherState, Activity activity, Bundle serviceBundle, int requestCode) {
        long id = serviceBundle.getLong("_id");
        if (!ReportDatabase.isPseudoId(id) || serviceBundle.getInt("IsMonthly") == 1) {
            Intent intent = new Intent(activity, ServiceDetailSave.class);
            publisherState.putIntoIntent(intent);
            intent.putExtras(serviceBundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The attendance row is read together with its group.
     */
    public static Bundle loadAttendanceBundle(long id, Context context) {
        ReportDatabase db = new ReportDatabase(context, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.getAttendanceWithGroup(id);
            return AppUtils.cursorToBundleNoClose(cursor);

        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
            return null;

        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }


    /**
     * Each of the remaining loaders repeats the pattern: one cursor per id, copied to a Bundle,
     * and null after a reported error.
     */
    public static Bundle loadReturnVisitDetailsBundle(long id, Context context) {
        ReportDatabase db = new ReportDatabase(context, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.getReturnVisitDetails(id);
            return AppUtils.cursorToBundleNoClose(cursor);

        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
            return null;

        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    public static Bundle loadServiceReportBundle(long id, Context context) {
        ReportDatabase db = new ReportDatabase(context, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.getServiceReport(id);
            return AppUtils.cursorToBundleNoClose(cursor);

        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
            return null;

        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    public static Bundle loadReturnVisitBundle(long id, Context context) {
        ReportDatabase db = new ReportDatabase(context, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.getReturnVisit(id);
            return AppUtils.cursorToBundleNoClose(cursor);

        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
            return null;

        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Passes false as the second argument to getPublisherWithGroup. The PublisherState
     * constructors use this loader to rebuild a publisher from its id.
     */
    public static Bundle loadRecordNoAux(long id, Context context) {
        ReportDatabase db = new ReportDatabase(context, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.getPublisherWithGroup(id, false);
            return AppUtils.cursorToBundleNoClose(cursor);

        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
            return null;

        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Fills the long-press menu and returns the loaded bundle, so the caller can act on the chosen
     * item. It returns null, adding no items, when the row could not be loaded. Item ids are 10
     * open month, 11 edit, 12 delete, 16 notes and 17 goals.
     */
    public static Bundle populateContextMenu(PublisherState inPublisherState, ContextMenu menu, View v, ContextMenuInfo menuInfo, boolean pubsMonths, CalendarDate date, Context context) {
        Bundle bundle = null;
        // In the per-record view the row is a service report, headed by its time. Otherwise the
        // row is a month of service, headed by month and year.
        if (pubsMonths) {
            bundle = loadServiceReportFromMenu(menuInfo, context);
            if (bundle != null) {
                menu.setHeaderTitle(formatServiceTimeFromBundle(bundle, context));
                String str = context.getString(R.string.com_record).toLowerCase();
                menu.add(0, 11, 0, context.getString(R.string.com_menu_edit, str));
                menu.add(0, 12, 0, context.getString(R.string.com_menu_delete, str));
            }
        }
        else {
            bundle = loadServiceFromMenu(inPublisherState, menuInfo, context, date);
            if (bundle != null) {
                menu.setHeaderTitle(formatMonthYearFromBundle(bundle, context));
                // A non-monthly month row can only be opened. A monthly row is itself one record,
                // so it gets edit and delete instead.
                if (bundle.getInt("IsMonthly") == 0) {
                    menu.add(0, 10, 0, context.getString(R.string.com_menu_open, context.getString(R.string.com_month_2).toLowerCase()));
                } else {
                    String str = context.getString(R.string.com_record).toLowerCase();
                    menu.add(0, 11, 0, context.getString(R.string.com_menu_edit, str));
                    menu.add(0, 12, 0, context.getString(R.string.com_menu_delete, str));
                }
                // Notes and goals appear for every month row, whichever branch above was taken.
                menu.add(0, 16, 0, context.getString(R.string.com_notes_2));
                menu.add(0, 17, 0, context.getString(R.string.loc_goals));
            }
        }
        return bundle;
    }

    /**
     * With a null month, no "Month" extra is put, so the save screen gets only the year. IsMonthly
     * is copied from the publisher state.
     */
    public static void startServiceDetail(PublisherState publisherState, Activity activity, int year,
                                          Integer month, int requestCode) {
        Intent intent = new Intent(activity, ServiceDetailSave.class);
        publisherState.putIntoIntent(intent);
        intent.putExtra("Year", year);
        if (month != null)
            intent.putExtra("Month", month.intValue());
        intent.putExtra("IsMonthly", publisherState.getIsMonthly());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The boolean is passed as "LastTab". startPublisherDetail below sets "Service" instead.
     */
    public static void startPublisherDetailWithTab(PublisherState publisherState, Activity activity, int requestCode, boolean addGoals, CalendarDate date) {
        Intent intent = newPublisherDetailIntent(publisherState, activity, date);
        intent.putExtra("LastTab", addGoals);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startPublisherDetail(PublisherState publisherState, Activity activity, int requestCode, CalendarDate date) {
        Intent intent = newPublisherDetailIntent(publisherState, activity, date);
        intent.putExtra("Service", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Loads the interested row by id to get name, student and favorite values, then opens the
     * detail screen through startInterestedDetailWith.
     */
    public static void startInterestedDetail(PublisherState publisherState, Activity activity, long id, int requestCode) {
        Bundle bundle = loadInterestedBundle(id, activity);
        startInterestedDetailWith(publisherState, activity, id, bundle.getString("FullName"), bundle.getInt("Student"), bundle.getInt("Favorite"), requestCode);
    }

    /**
     * Same lookup as startInterestedDetail, but the intent also carries the return visit id,
     * service id and RecordService flag, and is always started for a result.
     */
    public static void startInterestedDetailForService(PublisherState publisherState, Activity activity, long id, long idReturn, long idService, int requestCode, boolean recordService) {
        Bundle bundle = loadInterestedBundle(id, activity);
        Intent intent = newInterestedDetailIntent(publisherState, activity, id, bundle.getString("FullName"), bundle.getInt("Student"), bundle.getInt("Favorite"), idReturn, idService, recordService);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startInterestedDetailWith(PublisherState publisherState, Activity activity, long id, String name, int student, int favorite, int requestCode) {
        Intent intent = new Intent(activity, InterestedDetailActivity.class);
        intent.putExtra("_id", id);
        intent.putExtra("FullName", name);
        intent.putExtra("Student", student);
        intent.putExtra("Favorite", favorite);
        publisherState.putIntoIntent(intent);
        // A requestCode of 0 starts the screen without expecting a result; any other value uses
        // startActivityForResult.
        if (requestCode == 0)
            activity.startActivity(intent);
        else
            activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The date comes from the bundle through the CalendarDate(Bundle) constructor. IsMonthly == 1
     * selects the month-and-year form, and Hours and Minutes are used only otherwise.
     */
    public static String formatServiceTimeFromBundle(Bundle bundle, Context context) {
        return formatServiceTime(new CalendarDate(bundle), bundle.getInt("IsMonthly") == 1,
                bundle.getInt("Hours"), bundle.getInt("Minutes"), context);
    }

    public static String formatMonthYearFromBundle(Bundle bundle, Context context) {
        return DateUtils.formatMonthWithYear(context, bundle.getInt("Month"), bundle.getInt("Year")).toString();
    }

    /**
     * For a monthly record only the formatted month and year are returned. Otherwise the result is
     * the long weekday, a space, the day number, the R.string.com_sep text, a space and the time
     * of day.
     */
    public static String formatServiceTime(CalendarDate date, boolean isMonthly, int hours, int minutes, Context context) {
        StringBuilder sb = new StringBuilder();

        String time;
        if (isMonthly) {
            time = date.formatMonthAndYear(context);
        }
        else {
            sb.append(date.getWeekdayLong(context)).append(" ").append(date.day).append(context.getString(R.string.com_sep)).append(" ");
            time = new TimeOfDay(hours, minutes).toDisplayString(context);
        }

        return sb.append(time).toString();
    }

    /**
     * Joins the bundle's formatted date and its "Hour" string with two spaces.
     */
    public static String formatPublisherHour(Bundle bundle, Context context) {
        CalendarDate date = new CalendarDate(bundle);
        return new StringBuilder(date.formatDate(context)).append("  ").append(bundle.getString("Hour")).toString();
    }

    /**
     * Reads the "prefConfProfile2" preference and falls back to the publisher profile value.
     * isPublisherUser and isSecretaryUser compare against this.
     */
    public static String getProfileName(Context context) {
        String defProfile = context.getString(R.string.publisher_value);
        return PreferenceManager.getDefaultSharedPreferences(context).getString("prefConfProfile2", defProfile);
    }

    public static boolean isPublisher(Context context, String profile) {
        return profile.equals(context.getString(R.string.publisher_value));
    }

    public static boolean isSecretary(Context context, String profile) {
        return profile.equals(context.getString(R.string.secretary_value));
    }

    /**
     * Display type 1 is one month, 2 a range starting four months earlier, 3 a range starting six
     * months earlier, and 5 a service year. Any other type, including 4, returns an empty string.
     */
    public static CharSequence formatAgeOrDate(CalendarDate date, int displayType, Context context) {
        switch (displayType) {
            case 1:
                return DateUtils.formatMonthYear(context, date);

            case 2:
                return formatDateRange(-4, date, context);

            case 3:
                return formatDateRange(-6, date, context);

            case 5:
                return DateUtils.formatServiceYear(date);
        }

        return "";
    }

    /**
     * The start is months added to date, so -4 moves it four months back. The text is the
     * from-month then the to-month, each wrapped in its own string resource and joined by a space.
     */
    private static CharSequence formatDateRange(int months, CalendarDate date, Context context) {
        // addMonths is applied to the object returned by copy(), and date is used unchanged for
        // the end of the range.
        CalendarDate startDate = date.copy();
        startDate.addMonths(months);

        CharSequence fromText = context.getString(R.string.com_dateFrom, DateUtils.formatMonthYear(context, startDate));
        CharSequence toText = context.getString(R.string.com_dateTo, DateUtils.formatMonthYear(context, date));
        return new StringBuilder(fromText).append(" ").append(toText);
    }

    /**
     * Reads the date from the cursor columns named with key, then formats its age.
     */
    public static String formatAgeFromCursor(Context context, int format, Cursor cursor, String key) {
        CalendarDate date = new CalendarDate(cursor, key);
        return formatAge(context, format, date);
    }

    /**
     * Returns null for an unset date. Otherwise it computes whole years and months between the
     * date and today, and passes the text to StringUtils.formatAgeCell.
     */
    public static String formatAge(Context context, int format, CalendarDate standardDate) {
        if (standardDate.isUnset())
            return null;

        CalendarDate today = DateUtils.today();

        int dYear = today.year - standardDate.year;
        int dMonth = today.month - standardDate.month;
        // If this year's anniversary has not come yet, one year is borrowed as 12 months. For
        // example, today month 3 day 10 against stored month 5 day 20, four years apart, gives
        // dYear 4 and dMonth -2, which becomes 3 and 10.
        if (today.month < standardDate.month || (today.month == standardDate.month && today.day < standardDate.day)) {
            dYear--;
            dMonth += 12;
        }

        // An incomplete month is then dropped. The example above ends at 3 years 9 months. When
        // both months are equal and today is earlier in the month, dMonth goes 0, then 12, then
        // 11.
        if (today.day < standardDate.day)
            dMonth--;

        String age;
        // Under a year, the months form the plural; from one year on, the whole years choose the
        // plural form while a fractional value is formatted. For example, 3 years 9 months passes
        // 3.75.
        if (dYear == 0) {
            age = context.getResources().getQuantityString(R.plurals.plurals_ageMonth, dMonth, dMonth);

        }
        else {
            float age_f = ((float) dYear) + ((float) dMonth) / 12f;
            age = context.getResources().getQuantityString(R.plurals.plurals_ageYear, dYear, age_f);
        }

        return StringUtils.formatAgeCell(context, format, age);
    }

    /**
     * A setting of 1 selects miles; every other value, including the 0 default of
     * getDistanceSetting, selects kilometres.
     */
    public static int getPioneerDistanceLabel(int pioneerDistance) {
        if (isMilesUnit(pioneerDistance))
            return R.string.loc_prefDistance_Miles;
        else
            return R.string.loc_prefDistance_Km;
    }

    /**
     * Returns the "prefTPUser" preference, or the LDC resource string when it is blank.
     */
    public static String getTpUserName(Context context) {
        return orLdcDefault(PreferenceManager.getDefaultSharedPreferences(context).getString("prefTPUser", ""), context);
    }

    public static String orLdcDefault(String name, Context context) {
        return orDefault(name, context.getString(R.string.loc_LDC_2));
    }

    /**
     * Shared by the or...Default helpers: a blank name, as judged by StringUtils.isBlank, is
     * replaced by defName.
     */
    private static String orDefault(String name, String defName) {
        return StringUtils.isBlank(name) ? defName : name;
    }

    /**
     * Prefers the publisher's own title, then the "prefTPUser" preference, and finally the
     * time-label resource when both are blank.
     */
    public static String getPublisherTimeLabel(PublisherState publisherState, Context ctx) {
        String tpUser = PreferenceManager.getDefaultSharedPreferences(ctx).getString("prefTPUser", "");
        return orTimeLdcDefault(publisherState.titleOrDefault(tpUser), ctx);
    }

    private static String orTimeLdcDefault(String name, Context context) {
        return orDefault(name, context.getString(R.string.loc_TimeLDC_2));
    }

    public static String getPublisherSummary(PublisherState publisherState, Context context) {
        return formatPublisherTpUser(publisherState, context);
    }

    /**
     * Same chain as getPublisherTimeLabel but ends at the LDC resource; getPublisherSummary
     * returns just this.
     */
    public static String formatPublisherTpUser(PublisherState publisherState, Context context) {
        return orLdcDefault(publisherState.titleOrDefault(PreferenceManager.getDefaultSharedPreferences(context).getString("prefTPUser", "")), context);
    }

    /**
     * Uses the first non-blank of titleTheocUser and titleLdc, else the theocratic projects
     * resource string.
     */
    public static String orTheocraticDefault(String titleTheocUser, String titleLdc, Context context) {
        return orDefault(StringUtils.isBlank(titleTheocUser) ? titleLdc : titleTheocUser, context.getString(R.string.loc_prefFields_TheocraticProjects_2));
    }

    public static boolean isMilesUnit(int pioneerDistance) {
        return pioneerDistance == 1;
    }

    /**
     * Types 1, 2 and 3 map to the auxiliary, regular and special abbreviations. Any other type
     * returns null.
     */
    public static String getPioneerAbbrev(int pioneerType, Context context) {
        int id;
        switch (pioneerType) {
            default: return null;
            case 1: id = R.string.loc_PioneerAux_abrev; break;
            case 2: id = R.string.loc_PioneerReg_abrev; break;
            case 3: id = R.string.loc_PioneerSpe_abrev; break;
        }
        return context.getString(id);
    }

    /**
     * Types 1 to 3 start the text with the full pioneer label; any other type leaves it empty. The
     * title is then added by appendIfPresent.
     */
    public static String buildPioneerLabel(int pioneerType, String title, Context context) {
        StringBuilder builder = new StringBuilder();
        int id;
        switch (pioneerType) {
            default: break;
            case 1: id = R.string.loc_PioneerAux_2;
                builder.append(context.getString(id)); break;

            case 2: id = R.string.loc_PioneerReg_2;
                builder.append(context.getString(id)); break;

            case 3: id = R.string.loc_PioneerSpe_2;
                builder.append(context.getString(id)); break;
        }

        return StringUtils.appendIfPresent(builder.toString(), title);
    }

    public static void showAvailableSoon(Context context) {
        Toast.makeText(context, "Available soon!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the result of the list picker; data must not be null. The picked ids are stored in
     * pendingListIds first, so they survive if they cannot be applied now.
     */
    public static void onPublisherListResult(int requestCode, int resultCode, Intent data, Activity activity) {

        Bundle extras = data.getExtras();
        ReportHelper.pendingListIds = extras.getString("ListIds");
        long idPublisher = extras.getLong("IdParent");

        // An IdParent of -2 skips the database step and leaves the ids pending.
        // insertRecordLinkPending or updateRecordLinkPending then link them once the parent record
        // is added.
        if (idPublisher != -2L) {

            boolean successful = true;
            ReportDatabase db = new ReportDatabase(activity, false);
            try {
                db.open();
                // Request 1015 links the ids to an interested record and 1016 to a publisher
                // record. Any other code writes nothing but still counts as successful.
                switch (requestCode) {
                    case 1015:
                        if (!db.updateInterestedField(ReportHelper.pendingListIds, idPublisher))
                            successful = false;
                        break;

                    case 1016:
                        if (!db.updatePublisherField(ReportHelper.pendingListIds, idPublisher))
                            successful = false;
                        break;
                }
            }
            catch (Exception ex) {
                ErrorReporter.report(ex, activity);
                successful = false;
            }
            finally {
                db.close();
            }

            // The pending ids are cleared only after success. After a failed update or an
            // exception they stay pending for the next insert.
            if (successful) {
                ErrorReporter.showToast(activity, R.string.com_Success);
                ReportHelper.pendingListIds = "";
            }
        }
    }

    public static boolean isSecretaryUser(Context context) {
        return isSecretary(context, getProfileName(context));
    }

    public static boolean isPublisherUser(Context context) {
        return isPublisher(context, getProfileName(context));
    }

    /**
     * Reads the name column for the id; it returns null after reporting an error.
     */
    public static String getInterestedNameById(long idInterested, Context context) {
        ReportDatabase db = new ReportDatabase(context, true);
        try {
            db.open();
            return db.getInterestedColumnById(idInterested);

        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
            return null;

        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * This only acts for monthly publishers. It loads the month's record id for date.month and
     * opens the save screen when that row is monthly, returning true. In every other case nothing
     * starts and it returns false.
     */
    public static boolean startServiceIfMonthly(PublisherState publisherState, Activity activity, CalendarDate date, int autoOption, int requestCode) {
        if (publisherState.getIsMonthly() == 1) {
            Bundle serviceBundle = loadServiceBundle(publisherState, ReportDatabase.monthRecordId(date.month), activity, date);
            if (serviceBundle != null && serviceBundle.getInt("IsMonthly") == 1) {
                startServiceSave(publisherState, activity, serviceBundle, requestCode);
                return true;
            }
        }

        return false;
    }

    /**
     * Reads "prefDistance" and maps it to the miles or kilometres label.
     */
    public static int getDistanceUnitIdFromPrefs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return getDistanceUnitLabel(ReportHelper.getDistanceSetting(prefs));
    }

    public static int getDistanceUnitLabel(int distanceSetting) {
        if (isMilesUnit(distanceSetting))
            return R.string.loc_Miles;
        else
            return R.string.loc_Km;
    }

    /**
     * A missing setting reads as 0, which isMilesUnit treats as kilometres.
     */
    public static int getDistanceSetting(SharedPreferences prefs) {
        return prefs.getInt("prefDistance", 0);
    }

    /**
     * There is no catch here, so a failure in deleteAllTables reaches the caller after the
     * database is closed.
     */
    public static void clearPublisherTable(Context context) {
        ReportDatabase db = new ReportDatabase(context, false);
        try {
            db.open();
            db.deleteAllTables();
        }
        finally {
            db.close();
        }
    }

    /**
     * The restore runs only when AppUtils.checkPermissionFragment returns true for
     * READ_EXTERNAL_STORAGE with permCode; otherwise this returns false without reading the file.
     */
    public static boolean importFileWithPermission(String path, Activity activity, PreferenceFragment fragment, DatabaseAdapter.BackupCallback callback, int permCode) {
        if (AppUtils.checkPermissionFragment(activity, fragment, permCode, Manifest.permission.READ_EXTERNAL_STORAGE))
            return DatabaseAdapter.restoreFromFile(activity, callback, new File(path));
        else
            return false;
    }

    /**
     * Either one calendar month or a whole service year. periodType 5 marks the year case; month
     * is -1 there in the first constructor and negative in the second.
     */
    static public class ServicePeriod {
        public int year;
        public int month;
        private int periodType;

        /**
         * A periodType of 5 selects a whole service year, with the month set to -1. Any other value
         * keeps the calendar month and year.
         */
        public ServicePeriod(CalendarDate date, int periodType) {
            this.periodType = periodType;
            if (periodType != 5) {
                year = date.year;
                month = date.month;
            }
            else {
                month = -1;
                // In the year case, the year comes from date.serviceYear(), not date.year.
                year = date.serviceYear();
            }
        }

        public ServicePeriod(int year, int month) {
            this.year = year;
            this.month = month;
            // a negative month stands for a whole service year (5)
            periodType = month >= 0 ? 1 : 5;
        }

        public boolean isYearRange() {
            return periodType == 5;
        }

        /**
         * A service year prints as year, " - ", and year + 1; a month prints as month and year
         * through DateUtils.
         */
        public String describe(Context context) {
            StringBuilder sb = new StringBuilder();
            if (isYearRange()) {
                sb.append(year).append(" - ").append(year + 1);
            }
            else
                sb.append(DateUtils.formatMonthWithYear(context, month, year));

            return sb.toString();
        }
    }

    /**
     * Snapshot of the current publisher. It is written under the same key names to an intent or
     * bundle, shared preferences, and a PersistableBundle, so each of those forms can restore it.
     */
    static public class PublisherState {
        private long recordId;
        private String fullName;
        private int pioneer;
        private int isMonthly;
        private int report15Increments;
        private int useLdc;
        private String titleLdc;
        private int useDistance;
        private int favorite;
        private boolean fromMain;
        private boolean hasOthers;

        /**
         * Expects the state nested under "publishers", as putIntoBundle and putIntoIntent write
         * it.
         */
        public PublisherState(Bundle bundle) {
            loadFromBundle(bundle);
        }

        public PublisherState(long recordId, String fullName, int isMonthly, int pioneer, int report15Increments, int useLdc, String titleLdc, int useDistance, int favorite, boolean fromMain, boolean hasOthers) {
            this.recordId = recordId;
            this.fullName = fullName;
            this.isMonthly = isMonthly;
            this.pioneer = pioneer;
            this.report15Increments = report15Increments;
            this.useLdc = useLdc;
            this.titleLdc = titleLdc;
            this.useDistance = useDistance;
            this.favorite = favorite;
            this.fromMain = fromMain;
            this.hasOthers = hasOthers;
        }


        /**
         * Loads another publisher by id but keeps the fromMain and hasOthers flags of the given
         * state.
         */
        public PublisherState(Context context, long idPublisher, PublisherState original) {
            this(context, idPublisher, original.isFromMain(), original.hasOthers);
        }


        /**
         * The row bundle from loadRecordNoAux supplies the fields. hasOthers is set afterwards, so
         * the caller's value replaces whatever the row bundle supplied.
         */
        public PublisherState(Context context, long idPub, boolean fromMain, boolean hasOthers) {
            this(ReportHelper.loadRecordNoAux(idPub, context), fromMain);
            this.hasOthers = hasOthers;
        }

        public PublisherState(Bundle bundle, boolean fromMain) {
            loadFromBundleWithFlag(bundle, fromMain);
        }

        /**
         * The defaults are used when a key is missing: fromMain defaults to true, while the other
         * flags and numbers default to false or 0.
         */
        public PublisherState(SharedPreferences sp) {
            recordId = sp.getLong("_id", 0);
            fullName = sp.getString("FullName", "");
            isMonthly = sp.getInt("IsMonthly", 0);
            pioneer = sp.getInt("Pioneer", 0);
            report15Increments = sp.getInt("Report15Increments", 0);
            useLdc = sp.getInt("UseLDC", 0);
            titleLdc = sp.getString("TitleLDC", null);
            useDistance = sp.getInt("UseDistance", 0);
            favorite = sp.getInt("Favorite", 0);
            fromMain = sp.getBoolean("fromMain", true);
            hasOthers = sp.getBoolean("hasOthers", false);
        }

        /**
         * Writes the same keys the SharedPreferences constructor reads back.
         */
        public void saveToPreferences(SharedPreferences sp) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putLong("_id", recordId);
            ed.putString("FullName", fullName);
            ed.putInt("IsMonthly", isMonthly);
            ed.putInt("Pioneer", pioneer);
            ed.putInt("Report15Increments", report15Increments);
            ed.putInt("UseLDC", useLdc);
            ed.putString("TitleLDC", titleLdc);
            ed.putInt("UseDistance", useDistance);
            ed.putInt("Favorite", favorite);
            ed.putBoolean("fromMain", fromMain);
            ed.putBoolean("hasOthers", hasOthers);
            // commit writes synchronously, so the values are stored before this method returns.
            ed.commit();
        }

        private void loadFromPersistable(PersistableBundle pb) {
            recordId = pb.getLong("_id");
            fullName = pb.getString("FullName");
            pioneer = pb.getInt("Pioneer");
            isMonthly = pb.getInt("IsMonthly");
            report15Increments = pb.getInt("Report15Increments");
            useLdc = pb.getInt("UseLDC");
            titleLdc = pb.getString("TitleLDC");
            useDistance = pb.getInt("UseDistance");
            favorite = pb.getInt("Favorite");
            hasOthers = pb.getBoolean("hasOthers");
            fromMain = pb.getBoolean("fromMain");
        }

        /**
         * A nested Bundle under "publishers" is read directly, with its own fromMain entry.
         * Otherwise, on API 22 and later, the same key is read as a PersistableBundle; below that
         * level the fields keep their defaults.
         */
        public void loadFromBundle(Bundle bundle) {
            Bundle pb = bundle.getBundle("publishers");
            if (pb != null) {
                loadFromBundleWithFlag(pb, pb.getBoolean("fromMain"));
            }
            else {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                    loadFromPersistable((PersistableBundle) bundle.get("publishers"));
            }
        }

        /**
         * fromMain comes from the argument rather than the bundle, so callers can override it.
         */
        private void loadFromBundleWithFlag(Bundle bundle, boolean fromMain) {
            recordId = bundle.getLong("_id");
            fullName = bundle.getString("FullName");
            pioneer = bundle.getInt("Pioneer");
            isMonthly = bundle.getInt("IsMonthly");
            report15Increments = bundle.getInt("Report15Increments");
            useLdc = bundle.getInt("UseLDC");
            titleLdc = bundle.getString("TitleLDC");
            useDistance = bundle.getInt("UseDistance");
            favorite = bundle.getInt("Favorite");
            hasOthers = bundle.getBoolean("hasOthers");
            this.fromMain = fromMain;
        }

        /**
         * Writes all eleven fields under the keys the loaders above read back.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putLong("_id", recordId);
            bundle.putString("FullName", fullName);
            bundle.putInt("IsMonthly", isMonthly);
            bundle.putInt("Pioneer", pioneer);
            bundle.putInt("Report15Increments", report15Increments);
            bundle.putInt("UseLDC", useLdc);
            bundle.putString("TitleLDC", titleLdc);
            bundle.putInt("UseDistance", useDistance);
            bundle.putInt("Favorite", favorite);
            bundle.putBoolean("fromMain", fromMain);
            bundle.putBoolean("hasOthers", hasOthers);
            return bundle;
        }

        public void putIntoBundle(Bundle bundle) {
            bundle.putBundle("publishers", toBundle());
        }

        public void putIntoIntent(Intent intent) {
            intent.putExtra("publishers", toBundle());
        }

        /**
         * The stored title wins unless it is blank, in which case defaultTitle is returned.
         */
        public String titleOrDefault(String defaultTitle) {
            return StringUtils.isBlank(this.titleLdc) ? defaultTitle : this.titleLdc;
        }

        public long getId() {
            return recordId;
        }

        public String getFullName() {
            return fullName;
        }

        public int getIsMonthly() {
            return isMonthly;
        }

        public int getPioneer() {
            return pioneer;
        }

        public int getReport15Increments() {
            return report15Increments;
        }

        public int getFavorite() {
            return favorite;
        }

        public void setFavorite(int favorite) {
            this.favorite = favorite;
        }

        public int getUseLdc() {
            return useLdc;
        }

        public String getTitleLdc() {
            return titleLdc;
        }

        public int getUseDistance() {
            return useDistance;
        }

        public void setFromMain(boolean fromMain) {
            this.fromMain = fromMain;
        }

        public boolean isFromMain() {
            return fromMain;
        }

        /**
         * Others are shown whenever the state was not opened from the main screen, or when
         * hasOthers is set.
         */
        public boolean shouldShowOthers() {
            return !isFromMain() || hasOthers;
        }
    }

    /**
     * Builds the sectioned list adapter for interested rows. It starts without a cursor, and a
     * custom ViewBinder hides views whose values are empty.
     */
    public static SectionedCursorAdapter createInterestedAdapter(final Context context, String selection) {
        String array[] = new String[] {
                "Day",
                "Hour",
                "IdContact",
                "FullName",
                "Street",
                "City",
                "Favorite",
                "Description",
                "DescriptionNext",
                "DayNext",
                "HourNext"
        };
        // The view ids match the column names above by position, e.g. "Day" binds to R.id.txtDate
        // and "Favorite" to R.id.ImageFavorite.
        int ids[] = new int[] { R.id.txtDate, R.id.txtHour, R.id.quickContactBg, R.id.txtFullName, R.id.txtStreet, R.id.txtCity,
                R.id.ImageFavorite,
                R.id.txtDescription, R.id.txtDescriptionNext, R.id.txtDateNext, R.id.txtHourNext };
        // The permission is checked once, when the adapter is created. A change while the list is
        // shown does not affect the contact badge binding.
        final boolean has_permission = AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS);
        final DateFormat df = DateUtils.getDateFormat(context);
        SectionedCursorAdapter adapter = new SectionedCursorAdapter(context, R.layout.row_interested, null, array, ids, 0, selection);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                // Returning true means the binder handled the view. The contact badge is bound
                // from IdContact and the "thumbnailUri" column only when contacts may be read.
                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                    if (has_permission)
                        ButtonContact.tryBindBadge(context, view, cursor.getString(columnIndex),
                                cursor.getString(cursor.getColumnIndex("thumbnailUri")));
                    return true;
                }

                else if (columnIndex == cursor.getColumnIndex("Day")) {
                    // The row date is read from the cursor; an unset date hides the view.
                    // Otherwise it shows the long weekday and the date in the system date format.
                    CalendarDate d = new CalendarDate(cursor);
                    if (d.isUnset()) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else
                        view.setVisibility(View.VISIBLE);
                    String date = d.getWeekdayLong(context).concat(" ").concat(d.formatWith(df));
                    ((TextView) view).setText(date);
                    return true;
                }

                else if (columnIndex == cursor.getColumnIndex("DayNext")) {
                    // The next visit date comes from the columns with the "Next" suffix, and shows
                    // only the weekday and day number.
                    CalendarDate d = new CalendarDate(cursor, "Next");
                    if (d.isUnset()) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else
                        view.setVisibility(View.VISIBLE);
                    String date = d.getWeekdayLong(context).concat(" ").concat(String.valueOf(d.day));
                    ((TextView) view).setText(date);
                    return true;
                }

                else if (columnIndex == cursor.getColumnIndex("Street")) {
                    if (StringUtils.isBlank(cursor.getString(columnIndex))) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else
                        view.setVisibility(View.VISIBLE);

                    ((TextView) view).setText(cursor.getString(columnIndex));
                    return true;
                }

                else if (columnIndex == cursor.getColumnIndex("City")) {
                    // The city is hidden when the row has a LastReturnVisit value or the city is
                    // blank.
                    if (!cursor.isNull(cursor.getColumnIndex("LastReturnVisit")) ||
                            StringUtils.isBlank(cursor.getString(columnIndex))) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else
                        view.setVisibility(View.VISIBLE);

                    ((TextView) view).setText(cursor.getString(columnIndex));
                    return true;
                }

                else if (columnIndex == cursor.getColumnIndex("Favorite")) {
                    // The row's _id and favorite state are stored on the star as a StarItem tag.
                    // The icon is chosen from that state.
                    ImageView star = (ImageView) view;
                    StarItem item =  new StarItem();
                    item.itemId = cursor.getLong(cursor.getColumnIndex("_id"));
                    item.starState = cursor.getInt(columnIndex);
                    star.setTag(item);
                    star.setImageResource(item.getStarIcon());
                    return true;
                }

                else if (columnIndex == cursor.getColumnIndex("Description")) {
                    if (StringUtils.isBlank(cursor.getString(columnIndex))) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else
                        view.setVisibility(View.VISIBLE);

                    ((TextView) view).setText(cursor.getString(columnIndex));
                    return true;
                }

                else if (columnIndex == cursor.getColumnIndex("DescriptionNext") ||
                        columnIndex == cursor.getColumnIndex("Hour") ||
                        columnIndex == cursor.getColumnIndex("HourNext")) {
                    // For DescriptionNext, Hour and HourNext, null or empty values hide the view.
                    // A non-empty value only makes the view visible and then falls through to
                    // return false.
                    if (cursor.isNull(columnIndex) ||
                            cursor.getString(columnIndex).length() == 0) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else
                        view.setVisibility(View.VISIBLE);
                }

                // false hands the view back to the adapter's default binding, which sets the text
                // for the fields that fell through above.
                return false;
            }
        });
        return adapter;
    }
}
