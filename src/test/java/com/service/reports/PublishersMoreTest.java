/*
 * Robolectric tests of publishers: service groups, launcher shortcuts, the reminder to publishers
 * who have not reported, the report totals card, and the inactive mark. Before each test, the list
 * opens with Anna Berg, entered with a mobile number, an e-mail address and the favourite flag,
 * and with Carl Dahl. The private helpers at the end enter reports through the publisher's detail
 * screen and its report form. enterMonth moves its CalendarDate forward after each save, so calls
 * in a row fill consecutive months. Every helper hands its screens back to the shared list and
 * waits for it to reload.
 */
package com.service.reports;

import static com.service.reports.SettingsTest.settle;
import static com.service.reports.PublishersTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;
import android.widget.TextView;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.preferences.MainPreferencesBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** Publishers: service groups, shortcuts, reminders and the irregular flag. */
@RunWith(RobolectricTestRunner.class)
public class PublishersMoreTest {

    /**
     * Set before each test and shared by the tests and the helpers, which hand every screen back
     * to it.
     */
    private PublisherListActivity list;

    @Before
    public void openListAndEnterTwo() throws Exception {
        list = openList();
        Activity edit = editor(list);
        text(edit, R.id.txtFirstName, "Anna");
        text(edit, R.id.txtLastName, "Berg");
        // The reminder test sends its SMS to this number and its e-mail to the address below.
        text(edit, R.id.txtMobile, "555-1234");
        text(edit, R.id.txtEmail, "anna@example.org");
        // The shortcut test finds a dynamic shortcut for Anna only because she is a favourite.
        shadowOf(edit).clickMenuItem(2); // favourite
        finishEditor(list, edit);
        save(list, "Carl", "Dahl");
    }

    /** The report categories: the totals count a new report, and their card lists who reported what. */
    @Test
    public void totalsCardListsTheMonthsReports() throws Exception {
        reportThisMonth("Carl Dahl", 2);
        ViewPager pages = (ViewPager) list.findViewById(R.id.container);
        // Page 1 shows the report totals; a click on the totals card goes back to page 0, listing
        // the month's reports.
        pages.setCurrentItem(1);
        settle();
        assertTrue(StartTest.texts(list.findViewById(R.id.ReportTotal), false).contains("Reported: 1"));
        list.findViewById(R.id.ReportTotal).performClick();
        settle();
        assertEquals(0, pages.getCurrentItem());
        CalendarDate today = DateUtils.today();
        // The list shows a month header and then each report with its time and placements; one
        // placement comes from the single plus click in saveReport.
        assertEquals(Arrays.asList(DateUtils.getMonthName(list, today.month) + " " + today.year, "Carl Dahl", "Hours: 2:00", "Placements: 1"),
                shown(listOf(list)));
    }

    /** The settings' service groups: a new group with members picked from the list, renamed, deleted. */
    @Test
    public void serviceGroupsCreateRenameAndDelete() throws Exception {
        MainPreferencesBase general = SettingsTest.open(SettingsTest.openSettings(StartTest.startLauncher()), "PREFS_GENERAL");
        AlertDialog group = SettingsTest.openGroup(general, "prefConfPublisherGroups", general.getString(R.string.com_Group_new));
        ((TextView) group.findViewById(R.id.txtInput)).setText("North");
        // Picking members opens the publisher list in a picking mode, and the picks come back to
        // the settings screen through handBack.
        group.findViewById(R.id.BtnProc).performClick(); // pick the members
        PublisherListActivity pick = (PublisherListActivity) start(general, PublisherListActivity.class);
        settle();
        clickRow(listOf(pick), "Anna Berg");
        clickRow(listOf(pick), "Carl Dahl");
        shadowOf(pick).clickMenuItem(R.id.menu_done);
        handBack(general, pick);
        click(group, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[1 North]", rows("select _id, Name from publishers_groups").toString());
        // "Me" is a publisher that was never picked, so it keeps no group.
        assertEquals("[Anna 1, Carl 1, Me null]", rows("select FirstName, idGroup from publishers order by FirstName").toString());

        SettingsTest.openGroup(general, "prefConfPublisherGroups", "North");
        SettingsTest.enter("South");
        assertEquals("[South]", rows("select Name from publishers_groups").toString());

        // The neutral button asks to delete the group, and the positive button of the confirmation
        // that follows carries out the deletion.
        click(SettingsTest.openGroup(general, "prefConfPublisherGroups", "South"), DialogInterface.BUTTON_NEUTRAL);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows("select Name from publishers_groups").size());
        // Deleting the group clears the group of its members instead of removing the members.
        assertEquals("[Anna null]", rows("select FirstName, idGroup from publishers where _id=1").toString());
    }

    /** The editor's group list: its "New group" entry creates the group the new publisher joins. */
    @Test
    public void editorCreatesGroupForNewPublisher() throws Exception {
        Activity edit = editor(list);
        settle();
        SettingsTest.newGroup((Spinner) edit.findViewById(R.id.spinGrupo), "West");
        settle();
        text(edit, R.id.txtFirstName, "Gus");
        finishEditor(list, edit);
        assertEquals("[Gus West]", rows("select FirstName, Name from publishers join publishers_groups g on idGroup=g._id").toString());
        assertTrue(StartTest.texts(openDetail(list, "Gus").findViewById(R.id.container), false).contains("West"));
        pickGroup(list, "West");
        assertEquals(Arrays.asList("Gus"), shown(listOf(list)));
        // The "without group" filter lists every publisher not in a group, Me included.
        pickGroup(list, list.getString(R.string.com_WithoutGroup));
        assertEquals(Arrays.asList("Anna Berg", "Carl Dahl", "Me"), shown(listOf(list)));
    }

    /** A favourite gets a launcher shortcut that opens its reports; the settings pin the list's shortcut. */
    @Test
    public void shortcutsOpenFavouriteAndList() throws Exception {
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        ShortcutInfo anna = null;
        // Dynamic shortcuts are matched by their short label, which holds the publisher's full
        // name.
        for (ShortcutInfo s : shortcuts.getDynamicShortcuts())
            if ("Anna Berg".equals(String.valueOf(s.getShortLabel())))
                anna = s;
        Intent[] intents = anna.getIntents();
        // The shortcut holds two intents: the first starts MainActivity and the second opens the
        // report form.
        assertEquals(ServiceDetailSave.class.getName(), intents[1].getComponent().getClassName());
        // Building MainActivity from the first intent alone is enough to show the publisher's name
        // in the toolbar.
        Activity main = Robolectric.buildActivity(MainActivity.class, intents[0]).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(StartTest.texts(main.findViewById(R.id.toolbar), false).contains("Anna Berg"));

        // the manifest asks for INSTALL_SHORTCUT, a normal permission granted at install
        String shortcut = "com.android.launcher.permission.INSTALL_SHORTCUT";
        assertTrue(Arrays.asList(main.getPackageManager().getPackageInfo(main.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(shortcut));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(shortcut);
        SettingsTest.click(SettingsTest.open(SettingsTest.openSettings(main), "PREFS_SECRETARY"), "prefConfPublisherShortcut");
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        // The settings entry pins exactly one shortcut, and it opens the publisher list.
        assertEquals(1, pinned.size());
        assertEquals(PublisherListActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
    }

    /** The month's unreported publishers, from the totals' options, get the settings' message by SMS or e-mail. */
    @Test
    public void reminderGoesToUnreportedBySmsAndEmail() throws Exception {
        SettingsTest.click(SettingsTest.open(SettingsTest.openSettings(StartTest.startLauncher()), "PREFS_SECRETARY"), "prefRemindMessageMobile");
        // This sets the message for SMS, and the SMS check expects this same text.
        SettingsTest.enter("Report, please");
        reportThisMonth("Carl Dahl", 2);

        ((ViewPager) list.findViewById(R.id.container)).setCurrentItem(1);
        settle();
        // The reminder is reached through the options button inside the totals card, not through
        // the card itself.
        list.findViewById(R.id.ReportTotal).findViewById(R.id.btnOptions).performClick();
        TotalsGoalsTest.popupClick(list.getString(R.string.loc_reminder_2));
        PublisherListActivity remind = Robolectric.buildActivity(PublisherListActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        settle();
        List<String> shown = shown(listOf(remind));
        // Carl reported this month and is left out, while Anna is listed with her e-mail address.
        assertTrue(shown.toString(), shown.contains("anna@example.org") && !shown.contains("Carl Dahl"));

        clickRow(listOf(remind), "Anna Berg");
        shadowOf(remind).clickMenuItem(R.id.menu_done);
        // The list's first entry sends an SMS, as an smsto intent to the stored mobile number with
        // the message in "sms_body".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent sms = shadowOf(remind).getNextStartedActivity();
        assertEquals("smsto:555-1234", sms.getDataString());
        assertEquals("Report, please", sms.getStringExtra("sms_body"));
        shadowOf(remind).clickMenuItem(R.id.menu_done);
        // The second entry sends an e-mail; the started intent is a chooser, and the real e-mail
        // intent is inside it under EXTRA_INTENT.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent email = shadowOf(remind).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"anna@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The e-mail text is the default reminder string, not the SMS message set above.
        assertEquals(remind.getString(R.string.loc_prefRemindMessage), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Six trailing months without time mark a publisher inactive: out of "All", under the "Inactive" filter. */
    @Test
    public void sixEmptyMonthsMarkInactive() throws Exception {
        CalendarDate month = DateUtils.today();
        month.addMonths(-8);
        // Starting eight months back, the months after the 2 are five empty ones, which gives the
        // count of 5 checked next.
        for (int hours : new int[]{3, 0, 2, 0, 0, 0, 0, 0})
            enterMonth("Carl Dahl", month, hours);
        assertEquals("[5]", rows("select Irregular from publishers where FirstName='Carl'").toString());
        // The loop left the date at the current month, so this enters a sixth empty month in a row
        // and the count reaches 6.
        enterMonth("Carl Dahl", month, 0);
        assertEquals("[6]", rows("select Irregular from publishers where FirstName='Carl'").toString());
        settle();
        // A publisher with the count at 6 drops out of the list's default view.
        assertFalse(shown(listOf(list)).contains("Carl Dahl"));

        shadowOf(list).clickMenuItem(R.id.menu_filter);
        AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
        // Chooses the filter entry at position 10 in the filter dialog's list.
        filters.getListView().performItemClick(null, 10, 10);
        settle();
        // enterMonth moved the date one month past the last entry, so stepping back one month
        // gives the current month, the last one entered.
        month.addMonths(-1);
        String last = DateUtils.getMonthName(list, month.month) + " " + month.year;
        List<String> shown = shown(listOf(list));
        assertTrue(shown.toString(), shown.contains("Carl Dahl") && shown.contains(last) && !shown.contains("Anna Berg"));
    }

    // ---- the way through the app ----

    /** Opens the publisher's detail, its reports page and, with its button, the report of the month. */
    private void reportThisMonth(String name, int hours) throws Exception {
        PublisherDetailActivity detail = openDetail(list, name);
        ((ViewPager) detail.findViewById(R.id.container)).setCurrentItem(1);
        settle();
        detail.findViewById(R.id.fab).performClick();
        saveReport(detail, hours);
        handBack(list, detail);
        settle();
    }

    /** A month's report entered on the form the publisher's reports page opens for that month. */
    private void enterMonth(String name, CalendarDate month, int hours) throws Exception {
        PublisherDetailActivity detail = openDetail(list, name);
        // Opens the report form for the given year and month directly, without going through the
        // reports page.
        ReportHelper.startServiceDetail(new ReportHelper.PublisherState(detail.getIntent().getExtras()), detail, month.year, month.month, 2);
        saveReport(detail, hours);
        // Advances the caller's date, so the next call enters the following month.
        month.addMonths(1);
        handBack(list, detail);
        settle();
    }

    private static void saveReport(Activity host, int hours) throws Exception {
        ServiceReportsTest.bindStopwatch(host);
        Activity form = start(host, ServiceDetailSave.class);
        ((EditPlacement) form.findViewById(R.id.placementHours)).setValue(hours);
        form.findViewById(R.id.placementValue).findViewById(R.id.BtnPlus).performClick();
        finishEditor(host, form);
    }
}
