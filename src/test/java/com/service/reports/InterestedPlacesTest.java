/*
 * Robolectric tests of the place field on the interested-person and publisher forms, from picking
 * a place to exporting places as KML. pickPlace drives the place button's popup menu, catches the
 * map picker the form starts for a result, and answers it with a LatLng and an address.
 * addPersonAt wraps that in a full add-person round trip from the list's add button. The tests
 * then check the saved bounding box in the database, the geo intent the detail screen starts, the
 * street prompt shown when a second place differs, and the KML that exportPlaces reads back from
 * the export folder. Before each test, the device is given a GL ES configuration and the
 * write-storage permission.
 */
package com.service.reports;

import static com.service.reports.SettingsTest.settle;
import static com.service.reports.AttendanceTest.find;
import static com.service.reports.InterestedListTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.android.gms.maps.model.LatLng;
import com.service.common.files.FileExporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** An address with a place picked on the map; the places of interested people and publishers written as KML. */
@RunWith(RobolectricTestRunner.class)
public class InterestedPlacesTest {

    @Before
    public void deviceWithMapsAndStorage() {
        // Robolectric's ActivityManager shadow returns this configuration to anything that asks
        // the device for its GL ES support.
        ConfigurationInfo gl = new ConfigurationInfo();
        // The major version sits in the high 16 bits and the minor in the low 16, so this value
        // reads as version 2.0.
        gl.reqGlEsVersion = 0x20000;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // The KML export writes into the export folder on external storage, so the permission is
        // granted before any test runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** The place button's menu, "Pick with Google Maps", and the place the picker hands back. */
    static void pickPlace(Activity form, View place, LatLng at, String address) {
        place.findViewById(R.id.btnPicker).performClick();
        // Lets the click's queued work run, so the popup exists before the shadow is asked for the
        // latest one.
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Finds the ListView inside the popup's content and clicks the row whose text matches the
        // "use Google Maps" string.
        clickRow(find(popup.getContentView(), ListView.class), form.getString(R.string.gps_useGooglemaps));
        // The picker is never really started; its request intent is taken off the shadow's queue
        // only to be answered.
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        // The extras "selected_place_latlng" and "selected_place_address" are the keys the form
        // reads from the picker's result.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("selected_place_latlng", at).putExtra("selected_place_address", address));
        // Runs whatever the result queued, so the form shows the picked place before the caller
        // goes on.
        ShadowLooper.idleMainLooper();
    }

    static void addPersonAt(Activity list, String first, LatLng at, String address) throws Exception {
        list.findViewById(R.id.fab).performClick();
        // The add button opens the save screen as the next started activity, and the form fragment
        // is taken from it.
        Activity save = next(list);
        InterestedSaveFragment form = page(save, InterestedSaveFragment.class);
        type(form, R.id.txtFirstName, first);
        pickPlace(save, form.getView().findViewById(R.id.editTextPlace), at, address);
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        // Hands the save screen's result back to the list, then waits for the list to reload.
        back(list, save);
        settle();
    }

    /** Chooses the export menu's item and waits for the export thread to show the file. */
    static String exportPlaces(Activity list) throws Exception {
        shadowOf(list).clickMenuItem(R.id.menu_export_places);
        ExportPdfTest.viewed(list);
        // Reads the file named "addresses.kml" as UTF-8 and returns its whole text for string
        // checks.
        return new String(Files.readAllBytes(new File(FileExporter.getExportFolder(list), "addresses.kml").toPath()), "UTF-8");
    }

    @Test
    public void placePickedIsSavedAsBoxAroundItAndOpensTheMap() throws Exception {
        Activity list = openList();
        addPersonAt(list, "Anna", new LatLng(52.52, 13.405), "Main St 5, 10115 Berlin, Germany");
        // The rows helper joins the columns with "|", and split takes a regex, so the bar has to
        // be escaped.
        String[] box = rows("SELECT Street, City, dbl_SW_Latitude, dbl_SW_Longitude, dbl_NE_Latitude, dbl_NE_Longitude"
                + " FROM interested WHERE FirstName = 'Anna'").get(0).split("\\|");
        assertEquals("Main St 5", box[0]);
        // The address "Main St 5, 10115 Berlin, Germany" is split at its first comma: the street
        // gets "Main St 5" and the city gets the rest.
        assertEquals("10115 Berlin, Germany", box[1]);
        double sw = Double.parseDouble(box[2]), ne = Double.parseDouble(box[4]);
        // The picked point should be the centre of the box, so the mean of the south-west and
        // north-east latitudes must give back 52.52.
        assertEquals(52.52, (sw + ne) / 2, 1e-6);
        assertEquals(13.405, (Double.parseDouble(box[3]) + Double.parseDouble(box[5])) / 2, 1e-6);
        // 111195 is the length in metres of one degree of latitude on a sphere of 6371 km, so this
        // converts the box's latitude span into metres.
        assertEquals(400, (ne - sw) * 111195, 5);   // about 200 m each side

        Activity detail = openPerson(list, "Anna");
        // On the detail screen the same place button opens the stored place instead of the picker.
        detail.findViewById(R.id.viewPlace).findViewById(R.id.btnPicker).performClick();
        String geo = shadowOf(detail).getNextStartedActivity().getData().toString();
        // Checks a geo URI with the latitude, the longitude and the street, whose spaces are
        // percent-encoded as %20.
        assertTrue(geo, geo.startsWith("geo:52.5") && geo.contains(",13.40") && geo.contains("Main%20St%205"));
    }

    @Test
    public void secondPlaceWithOtherStreetAsksWhichStreetToKeep() throws Exception {
        Activity list = openList();
        list.findViewById(R.id.fab).performClick();
        Activity save = next(list);
        InterestedSaveFragment form = page(save, InterestedSaveFragment.class);
        type(form, R.id.txtFirstName, "Anna");
        View place = form.getView().findViewById(R.id.editTextPlace);
        pickPlace(save, place, new LatLng(52.52, 13.405), "Main St 5, 10115 Berlin");
        // A second pick whose street differs from the first makes the form ask which street to
        // keep.
        pickPlace(save, place, new LatLng(53.55, 9.99), "Oak Rd 2, 20095 Hamburg");
        AlertDialog which = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(java.util.Arrays.asList("Main St 5", "Oak Rd 2"), StartTest.texts(which.getListView(), true));
        // Position 0 is the first street offered, "Main St 5".
        which.getListView().performItemClick(null, 0, 0);   // keeps the street typed first
        which.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        // The street and city kept come from the first pick, while the box is read to see whether
        // it moved to the second place.
        String[] saved = rows("SELECT Street, City, dbl_NE_Latitude FROM interested WHERE FirstName = 'Anna'").get(0).split("\\|");
        assertEquals("Main St 5", saved[0]);
        assertEquals("10115 Berlin", saved[1]);
        assertEquals(53.55, Double.parseDouble(saved[2]), 0.01);   // the new place is kept
    }

    @Test
    public void kmlHoldsThePlacesOfInterestedPeople() throws Exception {
        Activity list = openList();
        addPersonAt(list, "Anna", new LatLng(52.52, 13.405), "Main St 5, 10115 Berlin");
        addPerson(list, "Carl", "", "");
        String kml = exportPlaces(list);
        // KML writes coordinates as longitude first, so the text after the tag starts with 13.405
        // and not with the latitude.
        assertTrue(kml, kml.contains("<name>Anna</name>") && kml.contains("<coordinates>13.405") && kml.endsWith("</Document></kml>"));
        // Carl is added without a place, so the export leaves him out completely.
        assertFalse(kml, kml.contains("Carl"));
    }

    @Test
    public void kmlHoldsThePlacesOfPublishers() throws Exception {
        Activity list = PublishersTest.openList();
        Activity save = PublishersTest.editor(list);
        PublishersTest.text(save, R.id.txtFirstName, "Paul");
        // The publisher's editor uses the same place view and picker flow as the interested-person
        // form.
        pickPlace(save, save.findViewById(R.id.editTextPlace), new LatLng(48.137, 11.575), "Marienplatz 1, 80331 Munich");
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        back(list, save);
        settle();
        // The export is run from the publisher list, and it writes the same file name as the one
        // for interested people.
        String kml = exportPlaces(list);
        assertTrue(kml, kml.contains("<name>Paul</name>") && kml.contains("Marienplatz 1") && kml.contains("<coordinates>11.57"));
    }
}
