/*
 * Robolectric tests that drive the publisher list, editor and detail screens through their views
 * and menus, then check the app's database with SQL through rows(). Screens reach each other as
 * activities started for a result: start() builds the activity the host just asked for and
 * remembers its intent in pending, and handBack() later gives that activity's result back to the
 * host, which is how the list learns of saves and deletes. Setup saves Anna Berg and Carl Dahl
 * besides the user's own record Me, so each test expects its next new publisher to get _id 3.
 */
package com.service.reports;

import static com.service.reports.SettingsTest.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.service.common.DateUtils.CalendarDate;
import com.service.common.actionbar.DrawerListAdapter;
import com.service.common.widgets.EditTextDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Publishers and the contact button, from the start screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class PublishersTest {

    /**
     * A new instance per test, since JUnit builds a fresh test object for each test method.
     */
    private PublisherListActivity list;

    @Before
    public void openListAndEnterTwo() throws Exception {
        // Each save goes through the real editor and is handed back, so the list already holds
        // both names when a test starts.
        list = openList();
        save(list, "Anna", "Berg");
        save(list, "Carl", "Dahl");
        settle();
    }

    /** The drawer opens the list, which shows what was entered and narrows to a search. */
    @Test
    public void listShowsEnteredPublishersAndSearches() throws Exception {
        // The two entered names plus the user's own record, which exists before any publisher is
        // entered.
        assertEquals(Arrays.asList("Anna Berg", "Carl Dahl", "Me"), shown(listOf(list)));
        search(list, "Car");
        assertEquals(Arrays.asList("Carl Dahl"), shown(listOf(list)));
        search(list, "ar"); // under three letters the name must start with it
        assertTrue(shown(listOf(list)).isEmpty());
        // Three letters are enough to match inside the name, so "arl" finds Carl Dahl.
        search(list, "arl");
        assertEquals(Arrays.asList("Carl Dahl"), shown(listOf(list)));
    }

    /** A full record is saved, an empty first name is refused, an edit keeps the other fields. */
    @Test
    public void editorSavesRefusesEmptyNameAndEdits() throws Exception {
        // The list's button opens the editor for a new record.
        Activity edit = editor(list);
        text(edit, R.id.txtFirstName, "Eva");
        text(edit, R.id.txtLastName, "Lund");
        ((EditTextDate) edit.findViewById(R.id.txtDateBirth)).setDate(new CalendarDate(1990, 2, 5));
        ((EditTextDate) edit.findViewById(R.id.txtDateBapt)).setDate(new CalendarDate(2005, 6, 9));
        // Pioneer stays ticked, so the stored Pioneer column below reads 1.
        edit.findViewById(R.id.chkPioneer).performClick();
        edit.findViewById(R.id.chkServant).performClick(); // servant and elder exclude each other, both are men
        edit.findViewById(R.id.chkElder).performClick();
        // Ticking elder after servant cleared servant and forced the male button on.
        assertFalse(((CheckBox) edit.findViewById(R.id.chkServant)).isChecked());
        assertTrue(((android.widget.RadioButton) edit.findViewById(R.id.rdoMale)).isChecked());
        // Elder is cleared again before female is picked, and the stored SexMF comes out 0.
        edit.findViewById(R.id.chkElder).performClick();
        edit.findViewById(R.id.rdoFemale).performClick();
        text(edit, R.id.txtMobile, "555-1234");
        text(edit, R.id.txtNumber, "7");
        finishEditor(list, edit);
        // Column by column: names, birth 1990/2/5 kept as given, baptism year 2005, SexMF 0 for
        // female, Pioneer 1, mobile, and Numero 7 from the number field.
        assertEquals("[Eva Lund 1990 2 5 2005 0 1 555-1234 7]",
                rows("select FirstName, LastName, YearBirth, MonthBirth, DayBirth, YearBapt, SexMF, Pioneer, PhoneMobile, Numero from publishers where _id=3").toString());

        // An empty first name keeps the editor open, so finishEditor hands nothing back and no row
        // is written.
        Activity refused = save(list, "", "Nobody");
        assertFalse(refused.isFinishing());
        assertEquals(list.getString(R.string.com_Required), ((EditText) refused.findViewById(R.id.txtFirstName)).getError());
        assertEquals(0, rows("select _id from publishers where LastName='Nobody'").size());

        // The detail's button opens the same editor class, loaded with the stored record.
        PublisherDetailActivity detail = openDetail(list, "Eva Lund");
        Activity again = editor(detail);
        // The editor is filled from the database, so the pioneer tick from the first save is back.
        assertTrue(((CheckBox) again.findViewById(R.id.chkPioneer)).isChecked());
        text(again, R.id.txtLastName, "Berg");
        finishEditor(detail, again);
        // After the hand-back, the detail's title shows the edited name.
        assertTrue(StartTest.texts(detail.findViewById(R.id.toolbar), false).contains("Eva Berg"));
        // Only the last name changed; birth year, phone and pioneer survive the second save.
        assertEquals("[Berg 1990 555-1234 1]", rows("select LastName, YearBirth, PhoneMobile, Pioneer from publishers where _id=3").toString());

        // a privilege taken away is gone from the shared summary too
        again = editor(detail);
        // Clearing the pioneer tick and saving again.
        again.findViewById(R.id.chkPioneer).performClick();
        finishEditor(detail, again);
        // Share starts a chooser; the actual send intent is its EXTRA_INTENT.
        shadowOf(detail).clickMenuItem(R.id.com_menu_share);
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The summary no longer holds the regular-pioneer text once the tick was cleared.
        assertFalse(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(detail.getString(R.string.loc_PioneerReg_2)));
    }

    /** A baptism in the last year schedules the newly-baptized reminder; marking the publisher disabled cancels it. */
    @Test
    public void recentBaptismSchedulesReminderUntilDisabled() throws Exception {
        // A new publisher with only a first name and a baptism two months before today.
        Activity edit = editor(list);
        text(edit, R.id.txtFirstName, "Eva");
        CalendarDate baptism = com.service.common.DateUtils.today();
        baptism.addMonths(-2);
        ((EditTextDate) edit.findViewById(R.id.txtDateBapt)).setDate(baptism);
        finishEditor(list, edit);
        android.app.job.JobScheduler jobs = (android.app.job.JobScheduler) list.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        // The reminder's job id is derived from the record id, here 3.
        int reminder = ReportHelper.offsetForRecord(3);
        // Saving the recent baptism scheduled that job.
        assertNotNull(jobs.getPendingJob(reminder));

        PublisherDetailActivity detail = openDetail(list, "Eva");
        Activity again = editor(detail);
        // Marking the publisher disabled and saving cancels the job.
        again.findViewById(R.id.chkDisabled).performClick();
        finishEditor(detail, again);
        assertNull(jobs.getPendingJob(reminder));
        assertEquals("[1]", rows("select Disabled from publishers where _id=3").toString());
        // The list reloads only after the detail's result is handed back and settled.
        handBack(list, detail);
        settle();
        // The row shows just "Eva", as no last name was entered, and the default view leaves
        // disabled publishers out.
        assertFalse(shown(listOf(list)).contains("Eva"));
        // The disabled group lists Eva but not the active Carl Dahl.
        pickGroup(list, list.getString(R.string.com_disabled));
        List<String> disabled = shown(listOf(list));
        assertTrue(disabled.toString(), disabled.contains("Eva") && !disabled.contains("Carl Dahl"));
    }

    /** The detail shows the record and shares its summary. */
    @Test
    public void detailShowsRecordAndSharesSummary() throws Exception {
        // Phone, e-mail, notes and a two-line place, each of which the detail shows or links.
        Activity edit = editor(list);
        text(edit, R.id.txtFirstName, "Eva");
        text(edit, R.id.txtMobile, "555-1234");
        text(edit, R.id.txtEmail, "eva@example.org");
        text(edit, R.id.TxtNotes, "Needs a ride");
        ((EditText) edit.findViewById(R.id.editTextPlace).findViewById(R.id.txtStreet)).setText("Main St 5");
        ((EditText) edit.findViewById(R.id.editTextPlace).findViewById(R.id.txtCity)).setText("Springfield");
        finishEditor(list, edit);
        PublisherDetailActivity detail = openDetail(list, "Eva");
        // The detail's pager shows labelled lines for phone and e-mail and the notes as entered.
        List<String> shown = StartTest.texts(detail.findViewById(R.id.container), false);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Mobile phone: 555-1234", "E-mail: eva@example.org", "Needs a ride")));
        detail.findViewById(R.id.txtMobile).performClick();
        // Tapping the phone starts a dial intent on a tel: URI.
        assertEquals(Uri.parse("tel:555-1234"), shadowOf(detail).getNextStartedActivity().getData());
        detail.findViewById(R.id.txtEmail).performClick();
        // The e-mail goes through a chooser whose inner intent carries the mailto: URI.
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:eva@example.org"), mail.getData());
        detail.findViewById(R.id.viewPlace).findViewById(R.id.txtStreet).performClick();
        // Street and city are joined by a newline and URL-encoded into a geo query: spaces become
        // %20 and the newline %0A.
        assertEquals("geo:0,0?q=Main%20St%205%0ASpringfield", shadowOf(detail).getNextStartedActivity().getDataString());
        shadowOf(detail).clickMenuItem(R.id.com_menu_share);
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share subject is the publisher's name, here just the first name.
        assertEquals("Eva", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String summary = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(summary, summary.contains("Mobile phone: 555-1234") && summary.contains("Needs a ride"));
    }

    /** The detail's delete, once confirmed, removes the publisher from the list. */
    @Test
    public void deleteFromDetailRemovesPublisher() throws Exception {
        // Anna Berg, entered in setup.
        PublisherDetailActivity detail = openDetail(list, "Anna Berg");
        shadowOf(detail).clickMenuItem(R.id.com_menu_delete);
        // The delete asks first; the positive button confirms.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        handBack(list, detail);
        settle();
        // Once handed back, the list keeps Carl Dahl and Me.
        assertEquals(Arrays.asList("Carl Dahl", "Me"), shown(listOf(list)));
        assertEquals(0, rows("select _id from publishers where FirstName='Anna'").size());

        // Opening Me's detail for the same delete.
        PublisherDetailActivity me = openDetail(list, "Me"); // the user's own record stays
        shadowOf(me).clickMenuItem(R.id.com_menu_delete);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming delete on _id 0 leaves the screen open and the row in place.
        assertFalse(me.isFinishing());
        assertEquals(1, rows("select _id from publishers where _id=0").size());
    }

    /** The star marks a favourite, which the start screen's drawer then offers and switches to. */
    @Test
    public void starMakesFavouriteOfferedInDrawer() throws Exception {
        // The star image in Carl Dahl's row toggles his Favorite column.
        row(listOf(list), "Carl Dahl").findViewById(R.id.ImageFavorite).performClick();
        assertEquals("[1]", rows("select Favorite from publishers where FirstName='Carl'").toString());
        // A fresh start screen, so its drawer is built after the favourite was set.
        MainActivity main = (MainActivity) StartTest.startLauncher();
        // The favourite appears as a drawer entry; picking it switches the start screen to him.
        clickDrawer(main, "Carl Dahl");
        ShadowLooper.idleMainLooper();
        assertTrue(StartTest.texts(main.findViewById(R.id.toolbar), false).contains("Carl Dahl"));
        // A second tap on the same star clears the favourite again.
        row(listOf(list), "Carl Dahl").findViewById(R.id.ImageFavorite).performClick();
        assertEquals("[0]", rows("select Favorite from publishers where FirstName='Carl'").toString());
    }

    /** The contact button picks a phone contact whose name, phone and e-mail fill the editor. */
    @Test
    public void contactButtonFillsEditorFromPickedContact() throws Exception {
        // The fake provider answers contact 7 with name, mobile and e-mail rows.
        Activity edit = editorWithPickedContact(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
        assertEquals("Eva", ((EditText) edit.findViewById(R.id.txtFirstName)).getText().toString());
        assertEquals("555-9876", ((EditText) edit.findViewById(R.id.txtMobile)).getText().toString());
        finishEditor(list, edit);
        // Last name and e-mail come from the contact too, and IdContact stores the picked URI as
        // given.
        assertEquals("[Eva Lund eva@example.org content://com.android.contacts/contacts/7]",
                rows("select FirstName, LastName, Email, IdContact from publishers where _id=3").toString());
    }

    /** The contact's refresh keeps the stored lookup path and puts the id the contacts provider now reports at its end. */
    @Test
    public void contactRefreshStoresCurrentIdInLookupUri() throws Exception {
        // Picked by a lookup URI, whose trailing 7 is the stale id.
        Activity edit = editorWithPickedContact(Uri.parse("content://com.android.contacts/contacts/lookup/x/7"));
        // A linked contact makes the button offer a choice list instead of the pick.
        edit.findViewById(R.id.BtnContact).performClick(); // now linked: connect, disconnect, refresh
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Position 2 is the third choice, refresh.
        choices.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        finishEditor(list, edit);
        // Lookup path kept, trailing id replaced by the 123 the fake provider reports for lookup
        // URIs.
        assertEquals("[Eva content://com.android.contacts/contacts/lookup/x/123]",
                rows("select FirstName, IdContact from publishers where _id=3").toString());
    }

    /** A new publisher's editor, with the contact button's pick answered by the given contact of the fake provider. */
    private Activity editorWithPickedContact(Uri contact) throws Exception {
        // Registers the fake Contacts provider under the real contacts authority, so queries on
        // contacts URIs reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The contact button needs READ_CONTACTS granted to read the picked contact.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Activity edit = editor(list);
        edit.findViewById(R.id.BtnContact).performClick();
        // The button starts a pick for a result; this test checks it is ACTION_PICK.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers that pick as the contacts app would, with the chosen contact's URI as the data.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        return edit;
    }

    /** The tooltip on "only monthly report" comes back until its don't-show-again is confirmed. */
    @Test
    public void monthlyHintShownUntilDismissedForGood() throws Exception {
        Activity edit = editor(list);
        // The hint is posted, so the main looper is run before it is looked for.
        ShadowLooper.idleMainLooper();
        android.widget.PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(((android.widget.TextView) hint.getContentView()).getText().toString().contains(edit.getString(R.string.com_moreInformation_2)));
        // Tapping the tooltip opens a dialog with a don't-show-again checkbox.
        hint.getContentView().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(android.R.id.checkbox)).setChecked(true);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming with the box ticked stores this preference as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(edit).getBoolean("report_monthly_hint3", false));
        editor(list);
        ShadowLooper.idleMainLooper();
        // Reopening the editor posts no new popup: the latest one is still the first.
        assertSame(hint, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    /** A phone contact: name, mobile phone and e-mail rows of contact 7, whose lookup URIs now report _id 123. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns are whatever the caller projects; RowBuilder.add(column, value) skips
            // columns not in the projection.
            MatrixCursor c = new MatrixCursor(projection);
            // Only a lookup-URI query asking for just _id gets a row, holding 123.
            if (uri.getPath().startsWith("/contacts/lookup/") && Arrays.asList("_id").equals(Arrays.asList(projection)))
                c.addRow(new Object[]{"123"});
            // Any URI but the data table returns here, empty unless the lookup row was added.
            if (!uri.equals(ContactsContract.Data.CONTENT_URI))
                return c;
            // One row per data kind, as mimetype, data1, data2, data3: name has given name in
            // data2 and family name in data3, phone has number and TYPE_MOBILE, e-mail has the
            // address.
            Object[][] rows = {
                    {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, "Eva", "Lund"},
                    {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555-9876", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null},
                    {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "eva@example.org", null, null}};
            for (Object[] data : rows) {
                // All three rows share raw contact 5.
                MatrixCursor.RowBuilder b = c.newRow().add(ContactsContract.Data.RAW_CONTACT_ID, 5)
                        .add(ContactsContract.Data.MIMETYPE, data[0]);
                b.add("data1", data[1]).add("data2", data[2]).add("data3", data[3]);
            }
            return c;
        }

        /**
         * Returning true lets the provider be used; the write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // ---- the way through the app ----

    /** The start screen, with the profile the settings screen stores, and the drawer's publisher list. */
    static PublisherListActivity openList() throws Exception {
        SettingsTest.secretary();
        // The profile is in place before the start screen is created.
        return openList(StartTest.startLauncher());
    }

    /** The publisher list from the start screen's drawer. */
    static PublisherListActivity openList(Activity main) throws Exception {
        // The drawer starts the list for a result, which start() picks up next.
        SettingsTest.drawer(main, -5);
        PublisherListActivity list = (PublisherListActivity) start(main, PublisherListActivity.class);
        settle();
        return list;
    }

    /** Clicks the drawer's entry of that title (the last one: the list entry, not the section header). */
    static void clickDrawer(Activity main, String title) {
        // The loop does not break, so the last entry with that title wins; found stays -1 when
        // none matches.
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        DrawerListAdapter adapter = (DrawerListAdapter) drawer.getAdapter();
        int found = -1;
        for (int i = 0; i < adapter.getCount(); i++)
            if (title.equals(adapter.getItemAt(i).getTitle()))
                found = i;
        drawer.performItemClick(null, found, found);
    }

    /** Creates the activity the host just started for a result. */
    static Activity start(Activity host, Class<? extends Activity> type) {
        // Takes the host's most recent start-for-result and checks it targets the expected class.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume with the host's intent.
        Activity started = Robolectric.buildActivity(type, intent).setup().get();
        // Kept so handBack can give the result to the host against the same intent.
        pending.put(started, intent);
        return started;
    }

    /**
     * Keyed weakly by activity, so entries go once a started activity can be collected.
     */
    private static final java.util.Map<Activity, Intent> pending = new java.util.WeakHashMap<Activity, Intent>();

    /** Hands the result of an activity back to the host that started it. */
    static void handBack(Activity host, Activity started) {
        // Passes on whatever result code and data the started activity set before finishing.
        shadowOf(host).receiveResult(pending.get(started), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Saves the editor and hands its result back to the host. */
    static void finishEditor(Activity host, Activity edit) throws Exception {
        // The editor finishes only on a save it accepts; a refused save leaves it open and nothing
        // is handed back.
        shadowOf(edit).clickMenuItem(R.id.com_menu_save);
        if (edit.isFinishing())
            handBack(host, edit);
        // Lets the host reload after the result.
        settle();
    }

    /** The editor the host's button opens (the list's new publisher, the detail's edit). */
    static Activity editor(Activity host) {
        // List and detail both open the editor through a button with this id.
        host.findViewById(R.id.fab).performClick();
        return start(host, PublisherDetailSave.class);
    }

    /** Enters the names in the editor the host's button opens, saves and hands the result back. */
    static Activity save(Activity host, String first, String last) throws Exception {
        Activity edit = editor(host);
        text(edit, R.id.txtFirstName, first);
        text(edit, R.id.txtLastName, last);
        finishEditor(host, edit);
        // Returned so a caller can check a refused save, which left it open.
        return edit;
    }

    /** Adds Anna Berg, who hands in monthly reports, in the publisher list and opens her reports page. */
    static PublisherDetailActivity monthlyPublisher() throws Exception {
        PublisherListActivity list = openList();
        Activity edit = editor(list);
        text(edit, R.id.txtFirstName, "Anna");
        text(edit, R.id.txtLastName, "Berg");
        // Ticks the monthly-report box before saving.
        edit.findViewById(R.id.chkIsMonthly).performClick();
        finishEditor(list, edit);
        PublisherDetailActivity detail = openDetail(list, "Anna Berg");
        ((android.support.v4.view.ViewPager) detail.findViewById(R.id.container)).setCurrentItem(1);
        settle();
        return detail;
    }

    static void clickRow(ListView view, String name) {
        // Needs the row to be laid out, which row() does first.
        View row = row(view, name);
        int position = view.getPositionForView(row);
        // The item id comes from the adapter, as on a real tap, so the list opens the right
        // record.
        view.performItemClick(row, position, view.getAdapter().getItemId(position));
    }

    static PublisherDetailActivity openDetail(PublisherListActivity list, String name) throws Exception {
        clickRow(listOf(list), name);
        // The row click starts the detail for a result.
        PublisherDetailActivity detail = (PublisherDetailActivity) start(list, PublisherDetailActivity.class);
        settle();
        return detail;
    }

    /** Lists one service group, chosen from the list's menu. */
    static void pickGroup(PublisherListActivity list, String name) throws Exception {
        // The group menu opens a dialog listing the groups.
        shadowOf(list).clickMenuItem(R.id.menu_group);
        ListView groups = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Position of that group's title in the dialog's list; -1 if it is absent.
        int position = StartTest.texts(groups, true).indexOf(name);
        groups.performItemClick(null, position, position);
        settle();
    }

    static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    static void click(AlertDialog dialog, int button) {
        // The button's handler may post work; idling the main looper runs it.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void search(PublisherListActivity list, String query) throws Exception {
        Toolbar toolbar = (Toolbar) list.findViewById(R.id.toolbar);
        ((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_search))).setQuery(query, false);
        settle();
    }

    static ListView listOf(FragmentActivity a) {
        // The list lives in a PublisherListFragment; null if the activity has none.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof PublisherListFragment)
                return ((ListFragment) f).getListView();
        return null;
    }

    /** The list row that shows the text (its child views, attached to the list). */
    static View row(ListView list, String text) {
        // Measuring and laying out with a fixed size makes the ListView create its child rows;
        // only those children are searched.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (StartTest.texts(list.getChildAt(i), true).contains(text))
                return list.getChildAt(i);
        // Fails the test with the list's texts when no child row shows the text.
        fail(text + " not in " + StartTest.texts(list, true));
        return null;
    }

    /** The visible texts of the list's rows. */
    static List<String> shown(ListView list) {
        List<String> out = new ArrayList<String>();
        // Builds a view for every adapter position, so it does not depend on which rows are laid
        // out.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.addAll(StartTest.texts(list.getAdapter().getView(i, null, list), false));
        return out;
    }

    /** The rows of a query on the app's database, each as its values joined by spaces. */
    static List<String> rows(String sql) {
        // With toString() the result reads like "[Eva Lund]": brackets round each row's values
        // joined by a space.
        return SettingsTest.query(" ", sql);
    }
}
