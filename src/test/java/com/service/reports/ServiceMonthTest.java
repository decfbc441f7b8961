package com.service.reports;

import static com.service.reports.SettingsTest.settle;
import static com.service.reports.AttendanceTest.find;
import static com.service.reports.ServiceReportsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.service.common.DateUtils;
import com.service.common.preferences.MainPreferencesBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Visits within a report, month notes, rounding, sending, the adjustment prompt. */
@RunWith(RobolectricTestRunner.class)
public class ServiceMonthTest {

    static void options(Activity main, int item) {
        main.findViewById(R.id.ReportTotal).findViewById(R.id.btnOptions).performClick();
        ShadowLooper.idleMainLooper();
        popup(main, main.getString(item));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static Intent inner(Intent chooser) {
        return (Intent) chooser.getExtras().get(Intent.EXTRA_INTENT);
    }

    /** Marks the month of the two days' reports as counted and opens the first of them. */
    static ServiceDetailSave openInCountedMonth(Activity main) {
        AttendanceSaver db = new AttendanceSaver(main, false);
        db.open();
        db.lockMonth(DateUtils.today());
        db.close();
        return openFirst(main);
    }

    /** Saves the form the host started with the intent as it opens, and hands its result back. */
    static void saveStarted(Activity host, Intent intent, Class<? extends Activity> type) {
        Activity started = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(started).clickMenuItem(R.id.com_menu_save);
        shadowOf(host).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        settle();
    }

    /** A favourite person picked from the report's person menu gets a return visit counted in the report. */
    @Test
    public void returnVisitWithinReport() throws Exception {
        Activity main = StartTest.startLauncher();
        ShadowLooper.idleMainLooper();
        AttendanceSaver db = new AttendanceSaver(main, false, new ReportHelper.PublisherState(main, 0, true, false));
        db.open();
        db.addInterested("Carl", "Dahl", null, null, 0L, 0, 1, 0, "", "", "", "", new com.service.placepicker.EditTextPlace(main, null), "");
        db.close();

        ServiceDetailSave form = add(main);
        form.findViewById(R.id.placementReturnVisits).findViewById(R.id.BtnPlus).performClick();
        ShadowLooper.idleMainLooper();
        popup(form, "Carl Dahl");
        saveStarted(form, shadowOf(form).getNextStartedActivityForResult().intent, ReturnVisitDetailSave.class);
        assertTrue(screen(form), screen(form).contains("Return visits, 1, Bible studies, Carl Dahl")); // the count and the list tab

        plus(form, R.id.placementHours, 1);
        save(main, form);
        assertTrue(list(main).contains("1:00, Return visits: 1, Carl Dahl"));
        assertTrue(card(main).contains("Return visits: 1"));
    }

    /** The month's notes entered from the totals card, then changed from the service year's row menu. */
    @Test
    public void monthNotes() throws Exception {
        Activity main = twoDays();
        options(main, R.string.com_notes_2);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Cart witnessing");
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertTrue(card(main).contains("Cart witnessing"));

        spinner(main.findViewById(R.id.toolbar)).setSelection(1); // Yearly
        settle();
        rowMenu(main, main.getString(R.string.com_notes_2));
        EditText text = find(dialog().getWindow().getDecorView(), EditText.class);
        assertEquals("Cart witnessing", text.getText().toString());
        text.setText("Cart witnessing at the station");
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertTrue(list(main).contains("Cart witnessing at the station"));
    }

    /** The 5 leftover minutes rounded up: +55 minutes on the month's last day, -55 on the next month's first. */
    @Test
    public void roundLeftoverMinutes() throws Exception {
        Activity main = twoDays();
        options(main, R.string.loc_round_2);
        shadowOf(dialog()).clickOnItem(0); // round up
        settle();
        assertTrue(card(main).startsWith("[4:00"));
        assertEquals(3, rows(main));
        assertTrue(list(main).contains("0:55, " + main.getString(R.string.loc_Rounding_2)));
        shadowOf(main).clickMenuItem(R.id.menu_next);
        settle();
        assertTrue(list(main), list(main).contains("-0:55"));
    }

    /** E-mail turned on in Settings > Reports, the report goes by e-mail (as formatted text) to its address, after the round offer; text stays offered. */
    @Test
    public void sendReportByEmail() throws Exception {
        MainPreferencesBase reports = SettingsTest.open(SettingsTest.openSettings(StartTest.startLauncher()), "PREFS_REPORTS");
        SettingsTest.click(reports, "prefReportsSendEmail");
        SettingsTest.enter("sec@example.org");
        Activity main = twoDays();
        main.findViewById(R.id.ReportTotal).findViewById(R.id.btnSend).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(dialog()).clickOnItem(2); // do not round
        ShadowLooper.idleMainLooper();
        assertEquals(2, dialog().getListView().getAdapter().getCount()); // e-mail and text
        shadowOf(dialog()).clickOnItem(0); // e-mail
        ShadowLooper.idleMainLooper();
        Intent mail = inner(shadowOf(main).getNextStartedActivity());
        assertEquals("sec@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(String.valueOf(DateUtils.today().year)));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Placements: 3") && body.contains("Hours: 3:05") && !body.contains("null") && !body.contains("<"));
    }

    /** With only SMS on, the report goes at once to the number of the settings. */
    @Test
    public void sendReportBySmsOnly() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefReportsSendText", false).putBoolean("prefReportsSendSMS", true)
                .putString("prefReportsSMS", "5551234").commit();
        Activity main = StartTest.startLauncher();
        ShadowLooper.idleMainLooper();
        ServiceDetailSave form = add(main);
        plus(form, R.id.placementHours, 2);
        save(main, form);
        main.findViewById(R.id.ReportTotal).findViewById(R.id.btnSend).performClick();
        ShadowLooper.idleMainLooper();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertTrue(String.valueOf(sms), sms.getDataString().contains("5551234"));
        assertTrue(sms.getStringExtra("sms_body").contains("2:00"));
    }

    /** A report of a month already counted changes: Yes records the difference as adjustments of the open month. */
    @Test
    public void adjustmentPromptForCountedMonth() throws Exception {
        Activity main = twoDays();
        ServiceDetailSave form = openInCountedMonth(main);
        plus(form, R.id.placementHours, 1);
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        ShadowLooper.idleMainLooper();
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent adjust = shadowOf(form).getNextStartedActivityForResult().intent;
        DateUtils.CalendarDate next = DateUtils.today();
        next.addMonths(1);
        assertTrue(new DateUtils.CalendarDate(adjust.getExtras()).isSameMonth(next));
        assertEquals(1, adjust.getIntExtra("Hours", 0)); // -2 of the old report, +3 of the new
        assertEquals(0, adjust.getIntExtra("ReportCount", -9));
        saveStarted(form, adjust, AdjustmentsDetailSave.class);
        back(main, form);
        assertTrue(list(main).contains("3:00, Placements: 3"));
        AttendanceSaver db = new AttendanceSaver(main, false);
        db.open();
        android.database.Cursor stored = db.getAdjustments(next);
        assertTrue(stored.moveToFirst());
        assertEquals(1, stored.getInt(stored.getColumnIndex("Hours")));
        stored.close();
        db.close();
    }

    /** Deleting a report of a counted month: Yes takes it off the open month's totals as adjustments. */
    @Test
    public void deleteInCountedMonth() throws Exception {
        Activity main = twoDays();
        ServiceDetailSave form = openInCountedMonth(main);
        shadowOf(form).clickMenuItem(R.id.com_menu_delete);
        ShadowLooper.idleMainLooper();
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE); // delete
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE); // as an adjustment
        Intent adjust = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(-1, adjust.getIntExtra("ReportCount", 0));
        assertEquals(-2, adjust.getIntExtra("Hours", 0));
        saveStarted(form, adjust, AdjustmentsDetailSave.class);
        back(main, form);
        assertEquals(1, rows(main));
    }

    /** The monthly reminder opens the main screen on last month's totals and starts sending (as text, the default). */
    @Test
    public void reminderSendsLastMonth() throws Exception {
        Activity main = StartTest.startLauncher();
        ShadowLooper.idleMainLooper();
        DateUtils.CalendarDate last = DateUtils.today();
        last.addMonths(-1);
        ServiceDetailSave form = add(main);
        pickDate(form, last.year, last.month, 10);
        plus(form, R.id.placementHours, 4);
        save(main, form);

        Intent reminder = new Intent(main, MainActivity.class).putExtra("com.service.report.notify", true);
        Activity opened = Robolectric.buildActivity(MainActivity.class, reminder).setup().get();
        settle();
        Intent share = shadowOf(opened).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(last.formatMonthAndYear(main)) && text.contains("Hours: 4:00"));
    }
}
