/*
 * Starts the app the way a launcher tap would and reads back the texts on its screen.
 * startLauncher resolves the MAIN/LAUNCHER intent within this package through the package manager,
 * loads the single matching class by name and drives it through Robolectric's setup. texts then
 * walks the resulting view tree. Both helpers are static because other test classes reuse them.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The start: the manifest's launcher activity, created with the manifest's Application. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the launcher as Android would and prints what the screen shows (the README's start command). */
    @Test
    public void launcherShowsReportsAndDrawer() throws Exception {
        Activity main = startLauncher();
        assertTrue(main.getApplication() instanceof MyApplication);
        assertTrue(main instanceof MainActivity);

        // Drawer texts are read with all set to true, so its entries count whatever their
        // visibility; the screen line below reads only visible views.
        List<String> drawer = texts(main.findViewById(R.id.navigation_drawer), true);
        System.out.println("Screen: " + texts(main.getWindow().getDecorView(), false));
        System.out.println("Drawer: " + drawer);
        for (int id : new int[]{R.string.loc_me, R.string.loc_Publisher_plural, R.string.loc_Interested_plural,
                R.string.com_menu_settings_2})
            assertTrue(drawer.contains(main.getString(id)));
        assertEquals(main.getString(R.string.loc_me), ((MainActivity) main).getSupportActionBar().getSubtitle());
    }

    static Activity startLauncher() throws Exception {
        // Restricting the intent to this package keeps launcher activities of other packages out
        // of the query.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // Exactly one launcher entry is required; none or several fail here.
        assertEquals(1, found.size());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    /** The texts of the visible text views below the view, list rows included when asked. */
    static List<String> texts(View view, boolean all) {
        List<String> out = new ArrayList<String>();
        // A null view yields an empty list. When all is false, a view that is not VISIBLE drops
        // its whole subtree: a GONE TextView B beside a visible A gives [A], and [A, B] with all
        // true.
        if (view == null || (!all && view.getVisibility() != View.VISIBLE))
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        // A ListView is read through its adapter, building each row with getView, so rows not yet
        // laid out are included; the else keeps its children from being counted a second time.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                out.addAll(texts(list.getAdapter().getView(i, null, list), true));
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i), all));
        return out;
    }
}
