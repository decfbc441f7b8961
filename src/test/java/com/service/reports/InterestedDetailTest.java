/*
 * Tests a person's detail screen and the visit page reached from a reminder. It covers marking a
 * favourite, deleting a visit or the whole person, the delete lock on a visit already counted in a
 * report, and sharing as text. annaWithTwoVisits builds the shared state: a person with a first
 * call and a second visit. openFromReminder reaches that second visit through the alarm and its
 * notification, as a user would. Results are checked in the database through assertRows or in the
 * intent the share starts.
 */
package com.service.reports;

import static com.service.reports.SettingsTest.settle;
import static com.service.reports.AttendanceTest.clickOk;
import static com.service.reports.InterestedListTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.service.common.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** A person's screen (favourite, deleting a visit and the person, the reminder's visit page); sharing as text. */
@RunWith(RobolectricTestRunner.class)
public class InterestedDetailTest {

    /** Anna with a first call and a visit whose next date is in ten days. */
    static Activity annaWithTwoVisits() throws Exception {
        Activity detail = InterestedVisitTest.openAnna("Left a tract");
        DateUtils.CalendarDate next = DateUtils.today();
        // The second visit's next date is set ten days after today.
        next.addDays(10);
        // addVisit returns the visit's save screen. back passes its result to the detail screen,
        // and settle lets the pages reload.
        back(detail, InterestedVisitTest.addVisit(detail, "Read Psalm 37", next, "17:30"));
        settle();
        return detail;
    }

    /** The reminder of visit 2 as the alarm delivers it, then the notification tapped. */
    static InterestedDetailActivity openFromReminder(Context context) throws Exception {
        // Builds the alarm PendingIntent for visit id 2, the second visit, and takes the intent
        // saved inside it, so the receiver gets what the alarm would deliver.
        Intent alarm = shadowOf(ReturnVisitSaveFragment.buildAlarmIntent(context, 2, 0)).getSavedIntent();
        // Runs the receiver directly, which posts the notification read next.
        new AlarmReceiver().onReceive(context, alarm);
        NotificationManager notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the id that ReportHelper.offsetForJob derives from
        // the visit id. The intents a tap would start are taken from its content PendingIntent.
        Intent[] tapped = shadowOf(shadowOf(notifier).getNotification(ReportHelper.offsetForJob(2)).contentIntent).getSavedIntents();
        // When several intents are saved, the last one is the screen shown on top, so that one is
        // built.
        InterestedDetailActivity visit = Robolectric.buildActivity(InterestedDetailActivity.class, tapped[tapped.length - 1]).setup().get();
        settle();
        return visit;
    }

    @Test
    public void favouriteAndDeletingAVisitAndThePerson() throws Exception {
        Activity detail = annaWithTwoVisits();
        // Menu item id 2 marks the person as a favourite, after which the stored flag reads 1.
        shadowOf(detail).clickMenuItem(2);
        assertRows("SELECT Favorite FROM interested WHERE FirstName = 'Anna'", "1");

        ListView visits = listOf(page(detail, ReturnVisitFragment.class));
        // The newest visit is the last row of the visits list. Long-clicking it opens the item
        // menu.
        visits.getChildAt(visits.getChildCount() - 1).performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = StartTest.texts(menu.getListView(), true);
        // The delete entry is found by its label, the delete text formatted with the return-visit
        // name, so the test does not depend on the menu's order.
        shadowOf(menu).clickOnItem(items.indexOf(detail.getString(R.string.com_menu_delete, detail.getString(R.string.loc_ReturnVisit))));
        clickOk();
        settle();
        // Only the first call's row must be left in returnvisits.
        assertRows("SELECT Description FROM returnvisits", "Left a tract");
        assertTrue(!StartTest.texts(visits, true).contains("Read Psalm 37"));

        tab(detail, 0);
        shadowOf(detail).clickMenuItem(R.id.com_menu_delete);
        clickOk();
        assertTrue(detail.isFinishing());
        // Deleting the person must finish the screen with RESULT_OK and remove the row.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertRows("SELECT count(*) FROM interested WHERE FirstName = 'Anna'", "0");
    }

    @Test
    public void reminderOpensTheVisitWhichCanBeDeleted() throws Exception {
        Activity detail = annaWithTwoVisits();
        InterestedDetailActivity visit = openFromReminder(detail);
        // The visit page opened from the reminder must show the person's full name as the toolbar
        // subtitle.
        assertEquals("Anna Berg", visit.getSupportActionBar().getSubtitle());
        List<String> shown = StartTest.texts(page(visit, ReturnVisitDetailFragment.class).getView(), false);
        assertTrue(shown.toString(), shown.contains("Read Psalm 37"));

        shadowOf(visit).clickMenuItem(R.id.com_menu_delete);
        clickOk();
        assertTrue(visit.isFinishing());
        assertRows("SELECT Description FROM returnvisits", "Left a tract");
    }

    /** A visit counted in a report can't be deleted from its page, yet the person still can from the detail tab. */
    @Test
    public void personOfAReportedVisitCanBeDeletedFromTheDetailTab() throws Exception {
        annaWithTwoVisits();
        Activity main = StartTest.startLauncher();
        ShadowLooper.idleMainLooper();
        ServiceDetailSave report = ServiceReportsTest.add(main);
        // Tapping plus on the return-visits counter opens a popup of visits that can be added to
        // the report.
        report.findViewById(R.id.placementReturnVisits).findViewById(R.id.BtnPlus).performClick();
        ShadowLooper.idleMainLooper();
        ServiceReportsTest.popup(report, "Anna Berg"); // today's visits not yet in a report, the latest first
        ServiceReportsTest.save(main, report);
        // Saving the report must link visit 2 to it through a positive idService.
        assertRows("SELECT count(*) FROM returnvisits WHERE _id = 2 AND idService > 0", "1");

        InterestedDetailActivity reported = openFromReminder(main);
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) reported.findViewById(R.id.toolbar)).getMenu();
        // On the reported visit's page the delete item is disabled. Switching to tab 0 must enable
        // it again for deleting the person.
        assertFalse(menu.findItem(R.id.com_menu_delete).isEnabled());
        tab(reported, 0);
        assertTrue("delete enabled on the person's tab", menu.findItem(R.id.com_menu_delete).isEnabled());
        shadowOf(reported).clickMenuItem(R.id.com_menu_delete);
        clickOk();
        assertTrue(reported.isFinishing());
        assertRows("SELECT count(*) FROM interested WHERE FirstName = 'Anna'", "0");
    }

    static String sharedText(Activity activity) {
        ShadowLooper.idleMainLooper();
        // The share must go through a chooser whose wrapped intent is ACTION_SEND.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // String.valueOf turns a missing text extra into "null", so the contains checks fail on
        // that text instead of a NullPointerException.
        return String.valueOf(send.getCharSequenceExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void personAndVisitAreSharedAsText() throws Exception {
        Activity detail = annaWithTwoVisits();
        tab(detail, 0);
        shadowOf(detail).clickMenuItem(R.id.com_menu_share);
        String person = sharedText(detail);
        assertTrue(person, person.contains("Anna") && person.contains("Berg"));

        InterestedDetailActivity visit = openFromReminder(detail);
        shadowOf(visit).clickMenuItem(R.id.com_menu_share);
        String text = sharedText(visit);
        // The visit text must hold the full name, the description and the next time as entered,
        // 17:30.
        assertTrue(text, text.contains("Anna Berg") && text.contains("Read Psalm 37") && text.contains("17:30"));
    }
}
