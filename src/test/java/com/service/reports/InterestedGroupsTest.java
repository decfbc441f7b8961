/*
 * Creates an interested group from the general settings and assigns members in the list screen
 * that the group dialog opens. It then renames the group and deletes it. Membership is checked
 * both in a database join and in the interested list narrowed to the group through its menu.
 * Deleting the group must also clear every person's link to it.
 */
package com.service.reports;

import static com.service.reports.SettingsTest.settle;
import static com.service.reports.InterestedListTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.service.common.preferences.MainPreferencesBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Interested groups managed from the general settings, members picked from the list of interested people; the list narrowed to a group. */
@RunWith(RobolectricTestRunner.class)
public class InterestedGroupsTest {

    @Test
    public void groupCreatedWithMembersRenamedAndDeleted() throws Exception {
        Activity list = openList();
        addPerson(list, "Anna", "Berg", "");
        addPerson(list, "Carl", "Dahl", "");
        MainPreferencesBase general = SettingsTest.open(SettingsTest.openSettings(StartTest.startLauncher()), "PREFS_GENERAL");

        AlertDialog named = SettingsTest.openGroup(general, "prefConfInterestedGroups", general.getString(R.string.com_Group_new));
        ((TextView) named.findViewById(R.id.txtInput)).setText("Street A");
        // With the name typed, this button opens the member picker as a started activity, which
        // next then builds.
        named.findViewById(R.id.BtnProc).performClick();
        Activity members = next(general);
        settle();
        // Tapping a person's row marks them as a member. menu_done closes the picker, and back
        // hands its result to the settings screen.
        clickRow(listOf(page(members, StudentReportFragment.class)), "Anna Berg");
        clickRow(listOf(page(members, StudentReportFragment.class)), "Carl Dahl");
        shadowOf(members).clickMenuItem(R.id.menu_done);
        back(general, members);
        // The positive button stores the group together with the chosen members.
        named.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertRows("SELECT i.FirstName, g.Name FROM interested i JOIN interested_groups g ON i.idGroup = g._id ORDER BY 1",
                "Anna|Street A", "Carl|Street A");
        // the group menu lists All, Without group, Street A, then the disabled people
        assertEquals("[Anna Berg, Carl Dahl]", filtered(openList(), R.id.menu_group, 2).toString());

        SettingsTest.openGroup(general, "prefConfInterestedGroups", "Street A");
        SettingsTest.enter("Street B");
        // Reopening the group and entering a new name renames it in place: the table still holds a
        // single row.
        assertRows("SELECT Name FROM interested_groups", "Street B");

        // The neutral button asks for deletion, and the positive button of the confirmation that
        // follows deletes the group.
        SettingsTest.openGroup(general, "prefConfInterestedGroups", "Street B").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertRows("SELECT count(*) FROM interested_groups", "0");
        // No person may keep an idGroup once the group is gone.
        assertRows("SELECT count(*) FROM interested WHERE idGroup IS NOT NULL", "0");
    }
}
