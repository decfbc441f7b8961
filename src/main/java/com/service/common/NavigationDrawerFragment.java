package com.service.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.service.common.actionbar.DrawerListAdapter;

import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends android.support.v4.app.Fragment {

    /**
     * Callbacks interface that all activities using this fragment must
     * implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         *
         * @param drawerItem
         *         the {@link DrawerListAdapter.DrawerItem} of the selected item
         */
        void onNavigationDrawerItemSelected(DrawerListAdapter.DrawerItem drawerItem);

        /**
         * Called when an item in the navigation drawer is long-clicked.
         *
         * @param drawerItem
         *         the {@link DrawerListAdapter.DrawerItem} of the long-clicked item
         * @return the value of the return boolean represents whether the long
         * click should be consumed or not
         */
        boolean onNavigationDrawerItemLongClicked(DrawerListAdapter.DrawerItem drawerItem);
    }

    private NavigationDrawerCallbacks callbacks;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private View fragmentContainer;
    private DrawerListAdapter adapter;
    private boolean drawerLocked = false;
    public boolean closeOnSelect = true;
    private int selectedPosition = 0;
    private boolean hasSavedState;
    /**
     * Preference key remembering whether the user has seen the navigation
     * drawer. If not, the drawer is shown open for them to learn about its
     * existence.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "pnavigation_drawer_learned";

    /**
     * A pointer to whether or not the user has seen the navigation drawer
     * before.
     */
    private boolean learnedDrawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        learnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            // The same key is written in the state-saving method below; the two must stay
            // identical.
            selectedPosition = savedInstanceState.getInt(
                    "selected_navigation_drawer_position");
            // Marks a restore so the first-run drawer reveal is skipped after rotation or process
            // recreation.
            hasSavedState = true;
        }

        // Runs before any adapter is attached, so callbacks receive nothing here; only the
        // position is stored and, if the list already exists, checked.
        selectItem(selectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment as having options menu items, so home-button presses reach the
        // toggle through the menu item handler.
        setHasOptionsMenu(true);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast is checked on attach so a wrong host activity fails immediately with a
            // clear message instead of later in a click handler.
            callbacks = (NavigationDrawerCallbacks) activity;
        }
        catch (ClassCastException cce) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        // Inflate the list view
        drawerList = (ListView) inflater.inflate(AppResources.LayoutRes.com_fragment_navigation_drawer,
                container,
                false);

        // Apply click listener
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectItem(position);
            }
        });

        drawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                if (callbacks == null || adapter == null) {
                    return false;
                }

                // Returns false when not yet set up, so the platform treats the long press as
                // unconsumed.
                return callbacks.onNavigationDrawerItemLongClicked(adapter.getItemAt(position));
            }
        });

        return drawerList;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // If the drawer toggle exists, apply config changes to it
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach so stale activity references are not kept. Every dispatch site checks
        // for null.
        callbacks = null;
    }

    public void selectItemById(long id) {
        int position = getPositionForId(id);

        // Dispatches only when the id was found and the list exists. Unlike selectItem, this never
        // closes the drawer.
        if (setSelectedPosition(position, true) && callbacks != null && adapter != null) {
            callbacks.onNavigationDrawerItemSelected(adapter.getItemAt(position));
        }
    }

    /**
     * Returns the selected DrawerItem from the current list.
     *
     * @return {@link DrawerListAdapter.DrawerItem} the selected item, or null if none.
     */
    public DrawerListAdapter.DrawerItem getSelectedItem() {
        // This bounds check keeps a position restored from saved state from pointing past a
        // shorter item list.
        if (selectedPosition != ListView.INVALID_POSITION && drawerList != null && selectedPosition < drawerList.getCount()) {
            return (DrawerListAdapter.DrawerItem) drawerList.getItemAtPosition(selectedPosition);
        }

        return null;
    }

    /**
     * Returns whether the drawer is unlocked and has a toggle.
     *
     * @return the enabled state of the drawer.
     */
    public boolean isDrawerEnabled() {
        return !drawerLocked && drawerToggle != null;
    }

    public void refreshItems() {
        // Throws if called before setUp has created the adapter.
        adapter.notifyDataSetChanged();
    }

    public int getPositionForId(long id) {
        // Assumes drawerList exists, meaning onCreateView has run, and that every entry is a
        // DrawerItem. The first item whose group id matches wins when ids are duplicated.
        int size = drawerList.getCount() - 1;

        for (int i = 0; i <= size; i++) {
            if (((DrawerListAdapter.DrawerItem) drawerList.getItemAtPosition(i)).getGroupId() == id) {
                return i;
            }
        }

        return ListView.INVALID_POSITION;
    }

    public void setDrawerLocked(boolean lockDrawer) {
        if(drawerLayout != null) {
            drawerLayout.setDrawerLockMode(lockDrawer ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
            // drawerToggle is created together with drawerLayout in setUpDrawer, so it is non-null
            // whenever this branch runs. The flag is still recorded without a layout, so
            // isDrawerEnabled reflects it later.
            drawerToggle.setDrawerIndicatorEnabled(!lockDrawer);
        }

        drawerLocked = lockDrawer;
    }

    public boolean setSelectedPosition(int position, boolean fromClick) {
        // INVALID_POSITION is ignored and keeps the old selection. The position is stored even
        // when the list view does not exist yet, but true is returned only when the list was
        // actually checked.
        if (position != ListView.INVALID_POSITION) {
            selectedPosition = position;
            if (drawerList != null) {
                drawerList.setItemChecked(selectedPosition, true);
                return true;
            }
        }

        return false;
    }

    public boolean setSelectedId(long id, boolean fromClick) {
        return setSelectedPosition(getPositionForId(id), fromClick);
    }

    /**
     * Gets the id of the selected item.
     *
     * @return the id of the currently selected item, or -1 if none.
     */
    public long getSelectedId() {
        DrawerListAdapter.DrawerItem selected = getSelectedItem();
        if (selected != null) {
            return selected.getGroupId();
        }

        // -1 doubles as the "none selected" marker, so a real group id of -1 cannot be told apart
        // from no selection.
        return -1L;
    }

    /**
     * Sets up the navigation drawer, keeping the currently selected position.
     */
    public void setUp(int fragmentId,
                      DrawerLayout drawerLayout,
                      List<DrawerListAdapter.DrawerItem> navigationDrawerItems) {
        setUp(fragmentId, drawerLayout, navigationDrawerItems, selectedPosition);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId
     *         The android:id of this fragment in its activity's layout.
     * @param drawerLayout
     *         The DrawerLayout containing this fragment's UI.
     * @param navigationDrawerItems
     *         list of {@link DrawerListAdapter.DrawerItem} to be set as
     *         the items in the navigation drawer.
     * @param initialSelectedPos
     *         The position of the item which is selected by default
     */
    public void setUp(int fragmentId,
                      DrawerLayout drawerLayout,
                      List<DrawerListAdapter.DrawerItem> navigationDrawerItems,
                      int initialSelectedPos) {
        setUpDrawer(fragmentId, drawerLayout, navigationDrawerItems, initialSelectedPos, -1);
    }

    public void setUpById(int fragmentId,
                          DrawerLayout drawerLayout,
                          List<DrawerListAdapter.DrawerItem> navigationDrawerItems,
                          int id) {
        setUpDrawer(fragmentId, drawerLayout, navigationDrawerItems, -1, id);
    }

    private void setUpDrawer(int fragmentId,
                             DrawerLayout drawerLayout,
                             List<DrawerListAdapter.DrawerItem> navigationDrawerItems,
                             int initialSelectedPos,
                             int initialSelectedId) {
        // Without a drawer layout the app header entry is hidden
        if (drawerLayout == null && navigationDrawerItems.get(0)
                .getType() == DrawerListAdapter.ItemType.AppHeader) {
            navigationDrawerItems.get(0).setVisible(false);
        }

        // Get the support action bar
        android.support.v7.app.ActionBar drawerActionBar = getActionBar();

        // Compile the adapter and add to list
        adapter = new DrawerListAdapter(drawerActionBar.getThemedContext(),
                navigationDrawerItems);

        drawerList.setAdapter(adapter);
        // A non-negative position wins over the id. setUpById passes -1 for the position to force
        // an id lookup, and the two position-based overloads pass -1 as the id. An id that is not
        // found yields INVALID_POSITION, which leaves the current selection unchanged.
        setSelectedPosition(initialSelectedPos >= 0 ? initialSelectedPos : getPositionForId(initialSelectedId),
                true);

        // Get the fragment container
        fragmentContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // Configure the action bar's home button
        drawerActionBar.setDisplayHomeAsUpEnabled(true);
        drawerActionBar.setHomeButtonEnabled(true);

        // Check if the drawer is null
        if (this.drawerLayout != null) {

            // Set up the drawer toggle
            drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(getActivity(),
                    this.drawerLayout,
                    AppResources.StringIds.com_navigation_drawer_open,
                    AppResources.StringIds.com_navigation_drawer_close) {

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);

                    // Validate adding to the context
                    if (!NavigationDrawerFragment.this.isAdded()) {
                        return;
                    }

                    // Set that the user has learned how to use the drawer
                    if (!learnedDrawer) {
                        learnedDrawer = true;
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                        // Written at most once per instance, because learnedDrawer short-circuits
                        // later opens.
                        sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);

                    // Validate adding to the context
                    if (!NavigationDrawerFragment.this.isAdded()) {
                        return;
                    }
                }
            };

            // If the user hasn't learned of the drawer AND we don't have a
            // saved state, show the drawer
            if (!learnedDrawer && !hasSavedState) {
                // The first launch shows the drawer open once. After the user opens it,
                // learnedDrawer becomes true and it stays closed. A restored state never reopens
                // it, even if the drawer was not yet learned.
                this.drawerLayout.openDrawer(fragmentContainer);
            }

            // Update the toggle from the drawer layout's message queue
            this.drawerLayout.post(new Runnable() {

                @Override
                public void run() {
                    // Deferred to the drawer layout's message queue so the toggle syncs after the
                    // layout has restored its open or closed state.
                    drawerToggle.syncState();
                }
            });

            // Register the toggle as the drawer listener
            this.drawerLayout.setDrawerListener(drawerToggle);
        }
    }

    private void selectItem(int position) {
        // Set the selected position for the adapter
        setSelectedPosition(position, true);

        // Close the drawer when a layout exists and closeOnSelect is set
        if (drawerLayout != null && closeOnSelect) {
            // Close the navigation drawer
            drawerLayout.closeDrawer(fragmentContainer);
        }

        // If the callbacks are null, or the adapter is null fail out
        if (callbacks == null || adapter == null) {
            return;
        }

        // Dispatch the click to the registered callbacks
        callbacks.onNavigationDrawerItemSelected(adapter.getItemAt(position));
    }

    private android.support.v7.app.ActionBar getActionBar() {
        return ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
    }
}
