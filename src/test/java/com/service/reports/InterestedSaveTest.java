/*
 * Robolectric tests of the interested-person form, covering the first call saved with a new
 * person, a refused save, editing, and groups. Each test starts from openList and the helpers
 * shared from InterestedListTest. It then drives the list's add button or a person's screen, saves
 * through the menu, and checks the stored rows with SQL queries or reads the text on the screen.
 * Screens hand results back with back, and settle waits for background loading between steps.
 */
package com.service.reports;

import static com.service.reports.SettingsTest.settle;
import static com.service.reports.InterestedListTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;

import com.service.common.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding an interested person with the first call, the refused form, editing. */
@RunWith(RobolectricTestRunner.class)
public class InterestedSaveTest {

    @Test
    public void newPersonIsSavedWithFirstCall() throws Exception {
        Activity list = openList();
        // A non-empty description makes the save also store a first return visit, dated today.
        addPerson(list, "Anna", "Berg", "Left a tract");
        DateUtils.CalendarDate today = DateUtils.today();
        // In SQLite a comparison gives 1 when it holds, so the last column shows that the person's
        // LastReturnVisit points to the visit that was just written.
        assertRows("SELECT i.FirstName, i.LastName, r.Description, r.Day, r.Month, r.Year, i.LastReturnVisit = r._id"
                        + " FROM interested i JOIN returnvisits r ON r.idInterested = i._id",
                "Anna|Berg|Left a tract|" + today.day + "|" + today.month + "|" + today.year + "|1");
    }

    @Test
    public void formRefusesPersonWithoutName() throws Exception {
        Activity list = openList();
        list.findViewById(R.id.fab).performClick();
        Activity save = next(list);
        // Only the description is filled in, so the save is refused for the missing first name.
        type(page(save, ReturnVisitSaveFragment.class), R.id.txtDescription, "Left a tract");
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        // A refused save leaves the screen open, so the activity is not finishing.
        assertFalse(save.isFinishing());
        assertEquals(save.getString(R.string.com_Required), String.valueOf(field(page(save, InterestedSaveFragment.class), R.id.txtFirstName).getError()));
        // The count of 4 is the number the test expects once the refused save has added no person
        // and no visit.
        assertRows("SELECT count(*) FROM interested", "4");
        assertRows("SELECT count(*) FROM returnvisits", "0");
    }

    @Test
    public void editedPhoneIsSavedAndShown() throws Exception {
        // Opens Anna Berg, added with an empty first call, and the add button there opens her edit
        // form.
        Activity detail = InterestedVisitTest.openAnna("");
        detail.findViewById(R.id.fab).performClick();
        Activity edit = next(detail);
        // The edit form arrives filled with the stored person, so typing in the phone field
        // changes only that field.
        assertEquals("Anna", field(page(edit, InterestedSaveFragment.class), R.id.txtFirstName).getText().toString());
        type(page(edit, InterestedSaveFragment.class), R.id.txtMobile, "555 0101");
        shadowOf(edit).clickMenuItem(R.id.com_menu_save);
        back(detail, edit);
        assertRows("SELECT FirstName, PhoneMobile FROM interested WHERE LastName = 'Berg'", "Anna|555 0101");
        // The detail fragment shows the saved mobile number under its label, so the new value
        // reached the screen after returning.
        assertTrue(StartTest.texts(page(detail, InterestedDetailFragment.class).getView(), false)
                .contains(detail.getString(R.string.loc_phoneMobile) + ": 555 0101"));
    }

    @Test
    public void groupCreatedInTheFormIsTheNewPersonsGroup() throws Exception {
        Activity list = openList();
        list.findViewById(R.id.fab).performClick();
        Activity save = next(list);
        settle();
        type(page(save, InterestedSaveFragment.class), R.id.txtFirstName, "Emil");
        // The group is created from the spinner's own "new group" entry, which picks it for the
        // person being entered.
        SettingsTest.newGroup((Spinner) page(save, InterestedSaveFragment.class).getView().findViewById(R.id.spinGrupo), "Street B");
        settle();
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        // The result extra "ActionBarRefresh" asks the list to reload after a save made through
        // the form.
        assertTrue(shadowOf(save).getResultIntent().getBooleanExtra("ActionBarRefresh", false));
        assertRows("SELECT i.FirstName, g.Name FROM interested i JOIN interested_groups g ON i.idGroup = g._id", "Emil|Street B");

        // "add" on Emil's screen: the new person starts in Emil's group, and the new person's screen opens
        back(list, save);
        settle();
        Activity detail = openPerson(list, "Emil");
        // The add menu item on Emil's screen starts the form with Emil's group already selected,
        // so Frida is saved without choosing one.
        shadowOf(detail).clickMenuItem(R.id.com_menu_add);
        Activity add = next(detail);
        settle();
        type(page(add, InterestedSaveFragment.class), R.id.txtFirstName, "Frida");
        shadowOf(add).clickMenuItem(R.id.com_menu_save);
        back(detail, add);
        // Saving from the person's screen closes that screen and starts the screen of the new
        // person, whose name is passed in "FullName".
        assertTrue(detail.isFinishing());
        assertEquals("Frida", shadowOf(detail).getNextStartedActivity().getStringExtra("FullName"));
        assertRows("SELECT i.FirstName, g.Name FROM interested i JOIN interested_groups g ON i.idGroup = g._id ORDER BY 1",
                "Emil|Street B", "Frida|Street B");
    }
}
