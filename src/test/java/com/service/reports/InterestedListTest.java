/*
 * Tests the list of interested people, its search and its filter menu, and holds the static
 * helpers the other Interested tests build on. The helpers follow the app's screen flow by hand. A
 * click makes a host start an activity, and next builds it from the recorded intent. The test then
 * fills fields in its fragments and saves, and back returns the finished screen's result to the
 * host. Fragments are found by type, rows by the texts they show, and database state is compared
 * through queries whose columns are joined with "|".
 */
package com.service.reports;

import static com.service.reports.SettingsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.service.common.DateUtils.CalendarDate;
import com.service.common.actionbar.DrawerListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The list of interested people, from the start screen's drawer; helpers for the other Interested tests. */
@RunWith(RobolectricTestRunner.class)
public class InterestedListTest {

    @Test
    public void listShowsPeopleWithLastVisitAndSearchNarrowsIt() throws Exception {
        Activity list = openList();
        addPerson(list, "Anna", "Berg", "Left a tract");
        addPerson(list, "Carl", "Dahl", "");
        // The first person's row shows the first-call description next to the full name.
        List<String> shown = StartTest.texts(listOf(page(list, StudentReportFragment.class)), true);
        assertTrue(shown.toString(), shown.contains("Anna Berg") && shown.contains("Left a tract") && shown.contains("Carl Dahl"));

        MenuItem search = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // The search view exists only once the action view is expanded. setQuery with false
        // filters the list without submitting.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("dah", false);
        // settle lets the narrowed list reload before its rows are read.
        settle();
        shown = StartTest.texts(listOf(page(list, StudentReportFragment.class)), true);
        assertTrue(shown.toString(), shown.contains("Carl Dahl") && !shown.contains("Anna Berg") && !shown.contains("Family"));
    }

    @Test
    public void filterListsFavouritesOrPeopleWithANextVisit() throws Exception {
        Activity list = openList();
        addPerson(list, "Anna", "Berg", "Left a tract");
        list.findViewById(R.id.fab).performClick();
        Activity save = next(list);
        // This person gets only a first name and a next-visit date a week ahead, so the list shows
        // the first name alone.
        type(page(save, InterestedSaveFragment.class), R.id.txtFirstName, "Carl");
        CalendarDate next = com.service.common.DateUtils.today();
        next.addDays(7);
        typeDate(page(save, ReturnVisitSaveFragment.class), R.id.txtDateNext, next);
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        back(list, save);

        // Filter entry 2 must leave only the person with a next visit. Entries 1 and 3 must give
        // the lists asserted next.
        assertEquals("[Carl]", filtered(list, R.id.menu_filter, 2).toString());
        assertEquals("[Coworkers, Family, Neighbors]", filtered(list, R.id.menu_filter, 1).toString());
        assertEquals("[Anna Berg, Coworkers, Family, Neighbors, Schoolmates]", filtered(list, R.id.menu_filter, 3).toString());
    }

    /** The names the page lists after the item of the menu's list (filter or group) was chosen. */
    static List<String> filtered(Activity list, int menu, int item) throws Exception {
        // Opens the menu's choice dialog and clicks the entry at the given position. Idling and
        // settle let the list reload with that choice.
        shadowOf(list).clickMenuItem(menu);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
        settle();
        ListView rows = listOf(page(list, StudentReportFragment.class));
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built through the adapter, so rows not laid out on screen are covered
            // too. Rows without a full-name view are skipped.
            TextView name = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.txtFullName);
            if (name != null)   // not the count row
                names.add(name.getText().toString());
        }
        return names;
    }

    // ---- helpers shared by the Interested tests ----

    /** The start screen, then the drawer's "Interested people". */
    static Activity openList() throws Exception {
        Activity main = StartTest.startLauncher();
        // Every drawer entry whose group id is -6 is clicked. The activity started this way must
        // be the interested list.
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        DrawerListAdapter adapter = (DrawerListAdapter) drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItemAt(i).getGroupId() == -6)
                drawer.performItemClick(null, i, i);
        Activity list = next(main);
        assertTrue(list instanceof InterestedListActivity);
        settle();
        return list;
    }

    /** The list's add button, the names and the first call's description entered, saved, handed back. */
    static Activity addPerson(Activity list, String first, String last, String firstCall) throws Exception {
        // The add button starts the save screen. One of its pages holds the person's fields and
        // another the first visit's fields.
        list.findViewById(R.id.fab).performClick();
        Activity save = next(list);
        type(page(save, InterestedSaveFragment.class), R.id.txtFirstName, first);
        type(page(save, InterestedSaveFragment.class), R.id.txtLastName, last);
        type(page(save, ReturnVisitSaveFragment.class), R.id.txtDescription, firstCall);
        // Saving must finish the save screen, which back asserts. The save activity is returned so
        // callers can inspect it.
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        back(list, save);
        settle();
        return save;
    }

    /** Taps the person in the list and opens the detail screen. */
    static Activity openPerson(Activity list, String name) throws Exception {
        clickRow(listOf(page(list, StudentReportFragment.class)), name);
        Activity detail = next(list);
        settle();
        return detail;
    }

    /** Starts what the host started last (for a result or not). */
    static Activity next(Activity host) {
        // A start for a result is preferred; otherwise the last plain start is used. Either way
        // the intent must name a component, since the activity class is loaded from that name.
        ShadowActivity.IntentForResult forResult = shadowOf(host).getNextStartedActivityForResult();
        Intent intent = forResult != null ? forResult.intent : shadowOf(host).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the new activity through create, start and resume, and idling runs the
            // work it posts.
            Activity started = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return started;
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    /** Hands the finished activity's result back to the host. */
    static void back(Activity host, Activity done) {
        assertTrue(done.isFinishing());
        // receiveResult matches the result to the host's request by the finished screen's own
        // intent. done must therefore be the activity that next built from that request.
        shadowOf(host).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    static <T> T page(Activity activity, Class<T> type) {
        // Returns the first attached fragment of the type. Matching uses isInstance, so subclasses
        // match too; when none matches, the test fails with the type's name.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Switches the pager with id container to the position, then settles so the new page is ready.
     */
    static void tab(Activity activity, int position) throws Exception {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(position);
        settle();
    }

    static TextView field(Fragment page, int id) {
        return (TextView) page.getView().findViewById(id);
    }

    static void type(Fragment page, int id, String text) {
        field(page, id).setText(text);
    }

    /** Types the date as the user would, in the app's date format, into an EditTextDate. */
    static void typeDate(Fragment page, int id, CalendarDate date) {
        ((TextView) page.getView().findViewById(id).findViewById(R.id.txtData)).setText(date == null ? "" : date.formatDate(page.getActivity()));
    }

    static ListView listOf(Object page) {
        // Works only for pages that are ListFragments; anything else throws ClassCastException.
        return ((ListFragment) page).getListView();
    }

    static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter and matches when one of its texts equals
            // the given text exactly. The first match is clicked with its position and item id.
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (StartTest.texts(row, true).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // On failure, every text in the list is shown.
        throw new AssertionError(text + " not in " + StartTest.texts(list, true));
    }

    static List<String> rows(String sql) {
        // Each result row is one string of its columns joined by "|", so a name and a group read
        // as "Anna|Street A".
        return SettingsTest.query("|", sql);
    }

    static void assertRows(String sql, String... expected) {
        // The comparison depends on order, so queries returning several rows need an ORDER BY.
        assertEquals(java.util.Arrays.asList(expected), rows(sql));
    }
}
