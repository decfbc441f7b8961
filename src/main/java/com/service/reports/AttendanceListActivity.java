/*
 * Shows meeting attendance records for one publisher group at a time, with a drawer of groups, a
 * monthly/yearly period selector and two tabs driven by AttendancePagerAdapter. A background
 * AttendanceLoader reads the groups through AttendanceSaver into drawer items. onLoadFinished
 * hands those items to the drawer, and switchGroup pushes the chosen group into the pager and
 * saves it to the "attendance" preferences so the next launch reopens it. Period changes go
 * through selectPeriod, which retitles the selector and forwards the period id (1 monthly, 5
 * yearly) and its date to both fragments. Drilling from a yearly row or a calendar day into a
 * month records the previous view in pendingChange, which one back press restores.
 */
package com.service.reports;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.CursorListFragment;
import com.service.common.DateUtils;
import com.service.common.DriveBackup;
import com.service.common.NavigationDrawerFragment;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DrawerListAdapter;
import com.service.common.actionbar.NavigationSpinnerAdapter;
import com.service.common.actionbar.TabPagerAdapter;
import com.service.common.files.FileExporter;
import com.service.common.security.SecurityGateActivity;
import com.service.reports.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer, list and fragment callbacks below all work on shared state: the current group, the
 * period selected in the selector, the two anchor dates and the arguments bundle. loaderCallbacks
 * is set to this instance in onCreate.
 */
public class AttendanceListActivity
        extends SecurityGateActivity
        implements LoaderManager.LoaderCallbacks<List<DrawerListAdapter.DrawerItem>>,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        CursorListFragment.CursorItemCallbacks,
        AppUtils.Refreshable,
        AttendanceFragment.AttendanceListener
{
    /**
     * Remembers the view to return to after a drill-down from the yearly view or from a calendar
     * day. onKeyUp consumes it on back, and it is saved and restored with the instance state.
     */
    private PendingChange pendingChange = new PendingChange();
    /**
     * Row data of the record last clicked or long-pressed. Edit, delete and the context menu
     * header all read this shared bundle, so it must hold a record before those actions run.
     */
    private Bundle arguments;
    /**
     * Set to this activity in onCreate and kept so that restartLoader passes the same callbacks as
     * initLoader.
     */
    private LoaderManager.LoaderCallbacks<List<DrawerListAdapter.DrawerItem>> loaderCallbacks;
    /**
     * Group whose records are shown. It starts from preferences in onCreate and afterwards changes
     * only through selectGroup, which also persists it.
     */
    private DrawerListAdapter.DrawerItem currentGroup;
    private NavigationSpinnerAdapter selector;
    private NavigationDrawerFragment navigationDrawer;
    /**
     * Anchor dates for the monthly (period 1) and yearly (period 5) views; getDateFor picks
     * between them by period id.
     */
    private DateUtils.CalendarDate monthDate;
    private DateUtils.CalendarDate yearDate;
    private AttendancePagerAdapter pagerAdapter;
    /**
     * These menu items are cached in onCreateOptionsMenu so updateMenuForPage can show or hide
     * them on tab changes. They stay null until the menu is created, hence the null checks there.
     */
    private MenuItem shareMenuItem = null;
    private MenuItem exportMenuItem = null;
    private MenuItem sortMenuItem;
    /**
     * Item id 6, added to the sort submenu at runtime. Its icon encodes the current sort
     * direction.
     */
    private MenuItem dateSortItem;
    /**
     * Kept alongside setResult so that RESULT_OK survives recreation through onSaveInstanceState.
     */
    private int resultCode = Activity.RESULT_CANCELED;

    /**
     * Builds the drawer entries off the main thread. The class does not override onStartLoading,
     * so the activity starts every load explicitly with forceLoad.
     */
    private static final class AttendanceLoader extends AsyncTaskLoader<List<DrawerListAdapter.DrawerItem>>
    {
        /**
         * Used for string lookups and error reporting, while getContext() supplies the context for
         * the database adapter.
         */
        private Activity activity;

        public AttendanceLoader(Activity activity)
        {
            super(activity);

            this.activity = activity;
        }

        @Override
        public List<DrawerListAdapter.DrawerItem> loadInBackground()
        {
            return loadGroups();
        }

        /**
         * Produces the entries in a fixed order: two headers, the congregation with id 0, one
         * entry per stored group keyed by its row id, the manage entry (-2), a separator, restore
         * (-3) only when online backup is enabled, and settings (-4). Negative ids mark actions
         * and ids of 0 and above mark groups. If an exception occurs it is reported, and the
         * entries built so far are returned.
         */
        public List<DrawerListAdapter.DrawerItem> loadGroups()
        {
            List<DrawerListAdapter.DrawerItem> navigationItems = new ArrayList<DrawerListAdapter.DrawerItem>();
            Cursor cursor = null;
            AttendanceSaver adapter = new AttendanceSaver(getContext(), true);
            try
            {
                adapter.open();

                // Add title
                navigationItems.add(new DrawerListAdapter.DrawerItem(this.activity.getString(R.string.loc_meeting_attendance), true));
                navigationItems.add(new DrawerListAdapter.DrawerItem(this.activity.getString(R.string.loc_meeting_groups_plural)));

                // Add congregation
                navigationItems.add(new DrawerListAdapter.DrawerItem(0, this.activity.getString(R.string.loc_congregation), R.drawable.ic_sofa));

                // Get groups
                cursor = adapter.queryPublisherGroups(false, false, Boolean.valueOf(false), false);
                // Add groups
                if (cursor != null && cursor.moveToFirst())
                {
                    // Column indexes are looked up once, before the row loop.
                    int idIndex = cursor.getColumnIndex("_id");
                    int nameIndex = cursor.getColumnIndex("Name");
                    do
                    {
                        long id = cursor.getLong(idIndex);
                        String name = cursor.getString(nameIndex);

                        // The row id is narrowed to int because drawer items carry int group ids.
                        navigationItems.add(new DrawerListAdapter.DrawerItem((int) id, name, R.drawable.ic_group_white_24px));
                    }
                    while (cursor.moveToNext());
                }

                // Add manage option
                navigationItems.add(new DrawerListAdapter.DrawerItem(-2, this.activity.getString(R.string.loc_ServiceGroup_plural), R.drawable.ic_account_multiple_plus));
                // Add separator
                navigationItems.add(new DrawerListAdapter.DrawerItem());
                // Add backup/restore
                if (AppUtils.isOnlineBackupRestoreEnabled(activity))
                    navigationItems.add(new DrawerListAdapter.DrawerItem(-3, this.activity.getString(R.string.com_RestoreBackup), R.drawable.com_ic_system_update_alt_white_24px));
                // Add settings
                navigationItems.add(new DrawerListAdapter.DrawerItem(-4, this.activity.getString(R.string.com_menu_settings_2), R.drawable.com_ic_settings_white_24dp));
				
                return navigationItems;
            } catch (Exception ex)
            {
                ErrorReporter.report(ex, this.activity);
            } finally
            {
                // Runs on both the success return and the exception path, so the cursor and the
                // database adapter are released either way.
                if (cursor != null)
                    cursor.close();
                adapter.close();
            }
            return navigationItems;
        }
    }

    /**
     * A single level of undo. lastChanged is a flag, not a stack, so once one back press has
     * restored the view, a second back press falls through to the default handling.
     */
    private class PendingChange
    {
        public boolean lastChanged = false;
        public DateUtils.CalendarDate lastDate;
        public long lastPeriod;

        public void restoreState(Bundle savedInstanceState)
        {
            // Writes through the outer pendingChange field. If nothing was saved, the period
            // defaults to 1 (monthly); the period is stored under the key "lastGroup".
            pendingChange.lastChanged = savedInstanceState.getBoolean("lastChanged", false);
            pendingChange.lastDate = new DateUtils.CalendarDate(savedInstanceState, "lastDate");
            pendingChange.lastPeriod = savedInstanceState.getLong("lastGroup", 1);
        }

        public void saveState(Bundle bundle)
        {
            bundle.putBoolean("lastChanged", lastChanged);
            // lastDate is null until the first drill-down, so it is written only when set.
            if (lastDate != null)
                lastDate.writeToBundleWithSuffix(bundle, "lastDate");
            bundle.putLong("lastGroup", lastPeriod);
        }
    }

    /**
     * Retrieve from the SharePreferences the group to load data
     *
     * @return the group previously saved.
     */
    private DrawerListAdapter.DrawerItem getCurrentGroup()
    {
        // If nothing is stored yet, this yields id 0 with the congregation title, which matches
        // the congregation entry the loader adds. A first launch therefore shows the whole
        // congregation.
        SharedPreferences prefs = getSharedPreferences("attendance", MODE_PRIVATE);
        return new DrawerListAdapter.DrawerItem((int) prefs.getLong("_id", 0), prefs.getString("Name", getString(R.string.loc_congregation)));
    }

    @Override
    public Loader<List<DrawerListAdapter.DrawerItem>> onCreateLoader(int id, Bundle args)
    {
        // Every loader id gets the same loader type; onLoadFinished ignores results for ids other
        // than 0.
        return new AttendanceLoader(this);
    }

    public CharSequence formatTitle(DateUtils.CalendarDate date, long periodId)
    {
        return DateUtils.formatDateByMode(this, date, (int) periodId);
    }

    @Override
    public void onCardClick()
    {
        // Opens the rename/delete dialog for the group currently shown.
        showGroupOptions(currentGroup);
    }

    @Override
    public void onItemSelected(Cursor cursor, int position, boolean wasSelected)
    {
        // The row is copied into arguments before branching, so both paths read it. In the yearly
        // view (period 5) a row stands for a month: the current month date and period are saved
        // for the back key, and monthDate becomes day 1 of the row's Year and Month columns. The
        // selector then moves to position 0, the monthly filter. In any other period the row is a
        // record, and it opens for editing.
        arguments = AppUtils.cursorToBundleNoClose(cursor);
        if (getSelectedPeriod().groupId == 5)
        {
            pendingChange.lastChanged = true;
            pendingChange.lastDate = monthDate;
            pendingChange.lastPeriod = getSelectedPeriod().groupId;
            monthDate = new DateUtils.CalendarDate(arguments.getInt("Year"), arguments.getInt("Month"), 1);
            selector.selectPositionSilently(0, false); // go to month view on month
        } else
            editAttendance();
    }

    @Override
    public void onLoaderReset(Loader<List<DrawerListAdapter.DrawerItem>> listLoader)
    {
        selector.clear();
    }

    @Override
    public void onLoadFinished(Loader<List<DrawerListAdapter.DrawerItem>> loader, final List<DrawerListAdapter.DrawerItem> drawerItems)
    {
        // Only loader 0, the drawer loader started in onCreate, is handled.
        if (loader.getId() != 0)
            return;

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, drawerItems);

        // If there is no selection, or the selection is an action entry, openDrawer reselects the
        // current group or falls back to the congregation. The group to show is then read back
        // from the drawer rather than taken from this local.
        DrawerListAdapter.DrawerItem selected = navigationDrawer.getSelectedItem();
        if (selected == null || selected.getGroupId() < 0)
            openDrawer();
        switchGroup(navigationDrawer.getSelectedItem());
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // A row of the yearly view (period id 5) is a month, whose id is the month number and not
        // a record id, so it has no record menu.
        if (getSelectedPeriod().groupId == 5)
            return;
        // Loads the long-pressed record into arguments; menu items 11 and 12 act on it later in
        // onContextItemSelected.
        arguments = ReportHelper.loadAttendanceFromMenu(menuInfo, this);
        if (arguments == null)
            return;

        // The header reuses the delete message, which names the record's date and group.
        menu.setHeaderTitle(getDeleteMessage());
        String lowercase = getString(R.string.com_record).toLowerCase();
        menu.add(0, 11, Menu.NONE, getString(R.string.com_menu_edit, lowercase));
        menu.add(0, 12, Menu.NONE, getString(R.string.com_menu_delete, lowercase));
    }

    @Override
    public void onDataClick(DateUtils.CalendarDate date, int currentDay)
    {
        // Same bookkeeping as the yearly drill-down in onItemSelected: the current view is
        // remembered for the back key, then the clicked date's month is shown. selectId(1) moves
        // the selector to the monthly filter, and selectPeriod(1) retitles it and forwards the new
        // month to both fragments.
        pendingChange.lastChanged = true;
        pendingChange.lastDate = monthDate;
        pendingChange.lastPeriod = getSelectedPeriod().groupId;
        monthDate = date.copy();
        selector.selectId(1);
        selectPeriod(1);
    }

    @Override
    public void onNavigationDrawerItemSelected(DrawerListAdapter.DrawerItem drawerItem)
    {
        // For an action entry (negative id), the drawer selection is put back on the current
        // group, so the highlighted entry keeps matching the data on screen.
        if (drawerItem.getGroupId() < 0)
            openDrawer();

        // Handle special menu options
        switch (drawerItem.getGroupId())
        {
            case -4: // Settings
                openSettings();
                break;
            case -3: // Restore
                restoreBackup();
                return;
            case -2: // Manage
                openGroupsList();
                return;
            default:
                if (drawerItem.getGroupId() >= 0)
                {
                    Toast.makeText(this, getString(R.string.loc_changedTo, drawerItem.getTitle()), Toast.LENGTH_SHORT).show();
                    switchGroup(drawerItem);
                    return;
                }
        }
    }

    @Override
    public boolean onNavigationDrawerItemLongClicked(DrawerListAdapter.DrawerItem drawerItem)
    {
        // Only stored groups (ids above 0) offer rename and delete. The congregation (id 0) and
        // the action entries are excluded, and for them the long click is reported as unhandled.
        if (drawerItem.getGroupId() > 0)
        {
            showGroupOptions(drawerItem);
            return true;
        }
        return false;
    }

    @Override
    public void refresh()
    {
        // Marks the result as changed and reloads the drawer so that group changes appear in it.
        setResultOk();
        restartLoader();
    }

    private void updateSelectorTitle(long periodId)
    {
        // Both the title and the subtitle are formatted from the date anchored to the given
        // period.
        DateUtils.CalendarDate date = getDateFor(periodId);
        selector.setTitle(formatTitle(date, periodId));
        selector.setSubtitle(formatSubtitle(date, periodId));
    }

    private void startDetailEdit(Bundle bundle)
    {
        Intent intent = new Intent(AttendanceListActivity.this, AttendanceDetailSave.class);
        // idGroup is held in arguments as a long but passed to the editor as an int.
        intent.putExtra("idGroup", (int) arguments.getLong("idGroup"));
        intent.putExtra("GroupDesc", arguments.getString("GroupDesc"));
        intent.putExtras(arguments);
        // With request code 5, onActivityResult refreshes the tabs after a successful save.
        startActivityForResult(intent, 5);
    }

    private void toggleSortOrder(MenuItem item)
    {
        // The new direction is worked out from the item's current look: applySortState leaves the
        // item checked with no icon for ascending and checked with an icon for descending. So an
        // icon (descending now) yields true, checked without an icon yields false, and an item
        // never checked starts ascending.
        Boolean sortAscending = item.getIcon() != null || !item.isChecked();
        setSortAscending(sortAscending);

        // Save user preference for later
        SharedPreferences.Editor editor = getSharedPreferences("attendance", MODE_PRIVATE).edit();
        editor.putBoolean("sortASC", sortAscending);
        // commit writes synchronously, so the choice is stored before onCreate next reads sortASC,
        // whose default is false (descending).
        editor.commit();

        applySortState(item, sortAscending);
    }

    private void applySortState(MenuItem item, boolean sortAscending)
    {
        // The date item is the only sort option created here, so it is always left checked. Only
        // the icon carries the direction: it is cleared first and set again only for descending.
        item.setChecked(true);
        dateSortItem.setIcon(null);
        if (!sortAscending)
            item.setIcon(R.drawable.com_ic_expand_less_grey);
    }

    private void performAction(FileExporter.ExportAction action)
    {
        // Delegates to the pager, which acts only while tab id 0 is current.
        pagerAdapter.performAction(action);
    }

    private void setSortAscending(boolean sortAscending)
    {
        pagerAdapter.setSortOrder(sortAscending);
    }

    private CharSequence formatSubtitle(DateUtils.CalendarDate date, long periodId)
    {
        return DateUtils.formatDateShort(this, date, (int) periodId);
    }

    private void updateSortItem()
    {
        // Called from onCreateOptionsMenu so the sort direction read in onCreate shows as soon as
        // the menu exists.
        applySortState(dateSortItem, pagerAdapter.sortAscending);
    }

    private void setupSelector(long periodId)
    {
        // The selector offers exactly two periods, id 1 (monthly) and id 5 (yearly), and every
        // period check in this class compares against these ids.
        List<AppUtils.GroupFilter> filters = new ArrayList<AppUtils.GroupFilter>();
        filters.add(new AppUtils.GroupFilter(1, getString(R.string.com_monthly)));
        filters.add(new AppUtils.GroupFilter(5, getString(R.string.com_yearly_2)));
        DateUtils.CalendarDate date = getDateFor(periodId);
        selector.setTitleAndSubtitle(formatTitle(date, periodId), formatSubtitle(date, periodId), filters);
    }

    private void openGroupsList()
    {
        GeneralPreference.OpenListGroupsService(this);
    }

    private void selectPeriod(long periodId)
    {
        // Routing period changes through here keeps the selector title and both fragments on the
        // same period and date.
        updateSelectorTitle(periodId);
        pagerAdapter.updatePeriod(new AppUtils.GroupFilter(periodId), getDateFor(periodId));
    }

    private DateUtils.CalendarDate getDateFor(long periodId)
    {
        // Any period other than 5 maps to monthDate. The field object itself is returned, so
        // callers that shift it change the activity's state.
        return ((int) periodId == 5) ? yearDate : monthDate;
    }

    private void restoreBackup()
    {
        // If the restore succeeds, the tabs reload and the result is marked as changed; if it
        // fails, the screen is left as it was.
        new DriveBackup(this, new DatabaseAdapter.BackupCallback() {
            @Override
            public void onRestoreSucceeded()
            {
                pagerAdapter.refreshFragments();
                setResultOk();
            }

            @Override
            public void onRestoreFailed()
            {
            }
        }).restoreWithProgress();
    }

    private void addNewAttendance()
    {
        Intent intent = new Intent(AttendanceListActivity.this, AttendanceDetailSave.class);
        // A new record starts in the month being viewed and in the current group. With request
        // code 5, a successful save refreshes the tabs.
        this.monthDate.writeToIntent(intent);
        this.currentGroup.writeToIntent(intent);
        startActivityForResult(intent, 5);
    }

    private void switchGroup(DrawerListAdapter.DrawerItem drawer)
    {
        // onLoadFinished can pass null when the drawer has no selection.
        if (drawer == null)
            return;

        // Switch group and reload data if needed
        if (selectGroup(drawer))
            pagerAdapter.refreshFragments();
    }

    private AppUtils.GroupFilter getSelectedPeriod()
    {
        return selector.getSelectedItem();
    }

    private boolean selectGroup(DrawerListAdapter.DrawerItem drawerItem)
    {
        // Returns true when the group changed. A group counts as the same only when both its id
        // and its name match, so a renamed group with the same id is taken again and its new name
        // is stored.
        if (currentGroup == null || !isCurrentGroup(drawerItem))
        {
            currentGroup = drawerItem;
            // Save the current group
            SharedPreferences.Editor editor = getSharedPreferences("attendance", MODE_PRIVATE).edit();
            // Stored under the same keys that getCurrentGroup reads, so the next launch reopens
            // this group.
            editor.putLong("_id", this.currentGroup.getGroupId());
            editor.putString("Name", this.currentGroup.getTitle());
            editor.commit();

            // Load data
            this.pagerAdapter.setCurrentGroup(this.currentGroup);
            return true;
        }
        return false;
    }

    private DateUtils.CalendarDate getCurrentDate()
    {
        return getDateFor(getSelectedPeriod().groupId);
    }

    private void moveToPreviousPeriod()
    {
        // The monthly view steps back one month and the yearly view one year; selectPeriod then
        // pushes the shifted date to the title and the fragments.
        DateUtils.CalendarDate date = getCurrentDate();
        int selectedPeriod = (int) getSelectedPeriod().groupId;
        if (selectedPeriod != 5)
            date.addMonths(-1);
        else
            date.addYears(-1);
        selectPeriod(selectedPeriod);
    }

    private void moveToNextPeriod()
    {
        // The date is shifted in place, exactly as in moveToPreviousPeriod.
        DateUtils.CalendarDate date = getCurrentDate();
        int selectedPeriod = (int) getSelectedPeriod().groupId;
        if (selectedPeriod != 5)
            date.addMonths(1);
        else
            date.addYears(1);
        selectPeriod(selectedPeriod);
    }

    private void editAttendance()
    {
        startDetailEdit(arguments);
    }

    private String getDeleteMessage()
    {
        // Reads the record's date fields and GroupDesc from arguments, so arguments must already
        // hold a record.
        return StringUtils.buildDeleteMessage(this, new DateUtils.CalendarDate(arguments).formatDate(this), arguments.getString("GroupDesc"));
    }

    private void confirmDelete()
    {
        AppUtils.showDeleteConfirm(this, getDeleteMessage(), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The tabs reload only when the delete reports success.
                if (deleteAttendance())
                    pagerAdapter.refreshFragments();
            }
        });
    }

    private boolean deleteAttendance()
    {
        // A delete that throws is reported and treated as false, and the adapter is closed in
        // every case.
        AttendanceSaver adapter = new AttendanceSaver(this, false);
        boolean result;
        try
        {
            adapter.open();
            result = adapter.deleteFromBundle(arguments);
        } catch (Exception ex)
        {
            ErrorReporter.report(ex, this);
            result = false;
        } finally
        {
            adapter.close();
        }
        return result;
    }

    private void setResultOk()
    {
        // Kept in the field as well as set, so onSaveInstanceState can carry RESULT_OK across
        // recreation; nothing in this class sets it back to canceled.
        this.resultCode = Activity.RESULT_OK;
        setResult(this.resultCode);
    }

    private void openSettings()
    {
        AppUtils.openPreferences(this);
    }

    private void openDrawer()
    {
        // If the current group is no longer in the drawer, this falls back to the congregation at
        // position 2 (positions 0 and 1 are the app header and the groups header).
        if (!navigationDrawer.setSelectedId(currentGroup.getGroupId(), true))
            navigationDrawer.setSelectedPosition(2, true);
    }

    private void restartLoader()
    {
        // Any running load is dropped before a fresh load with id 0 starts. forceLoad is needed
        // because AttendanceLoader does not start loading on its own.
        LoaderManager loaderManager = getSupportLoaderManager();
        if (loaderManager.hasRunningLoaders())
            loaderManager.destroyLoader(0);

        loaderManager.restartLoader(0, null, loaderCallbacks).forceLoad();
    }

    public boolean isCurrentGroup(DrawerListAdapter.DrawerItem selectedItem)
    {
        // currentGroup must be non-null, which selectGroup checks before calling. Names are
        // compared with StringUtils.sameName rather than equals.
        return selectedItem.getGroupId() == currentGroup.getGroupId() && StringUtils.sameName(selectedItem.getTitle(), currentGroup.getTitle());
    }

    public void showGroupOptions(final DrawerListAdapter.DrawerItem selectedItem)
    {
        // Delete and rename each open their own AttendanceSaver and report any failure as false to
        // the dialog helper.
        AppUtils.showGroupDialogDefault(selectedItem.getTitle(), selectedItem.getGroupId(), this, new AppUtils.GroupActionListener()
        {
            @Override
            public boolean onDeleteGroup(long id)
            {
                boolean result;
                AttendanceSaver adapter = new AttendanceSaver(AttendanceListActivity.this, false);
                try
                {
                    adapter.open();
                    result = adapter.deletePublisherGroup(id);
                } catch (Exception ex)
                {
                    ErrorReporter.report(ex, AttendanceListActivity.this);
                    result = false;
                } finally
                {
                    adapter.close();
                }
                return result;
            }

            @Override
            public boolean onEditGroup(long id, String newName, View view)
            {
                boolean result;
                AttendanceSaver adapter = new AttendanceSaver(AttendanceListActivity.this, false);
                try
                {
                    adapter.open();
                    result = adapter.renamePublisherGroup(id, newName);
                } catch (Exception ex)
                {
                    ErrorReporter.report(ex, AttendanceListActivity.this);
                    result = false;
                } finally
                {
                    adapter.close();
                }
                return result;
            }

            @Override
            public long onNewGroup(String groupName, View v)
            {
                return 0;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing result intent is replaced by an empty one, so the handlers below never receive
        // null.
        if (data == null)
        {
            data = new Intent();
        }
        else if (data.getBooleanExtra("RESTART_ACTIVITY", false)) // restart the activity when requested
        {
            // When a child asks for a restart, its result is forwarded to this activity's caller.
            // This activity then finishes and relaunches with its own intent, and nothing else is
            // handled.
            Intent intent = getIntent();
            setResult(resultCode, data);
            finish();
            startActivity(intent);
            return;
        }

        if (resultCode == Activity.RESULT_OK)
        {
            // Only successful results are handled here. Code 5 (the attendance editor) refreshes
            // the tabs, 1007 starts restoreBackup, and 1016 goes to
            // ReportHelper.onPublisherListResult and marks the result as changed.
            switch (requestCode)
            {
                case 5:
                case 1007:
                    if (requestCode == 5)
                    {
                        pagerAdapter.refreshFragments();
                    } else
                    {
                        restoreBackup();
                        return;
                    }
                    break;
                case 1016:
                    ReportHelper.onPublisherListResult(requestCode, resultCode, data, this);
                    setResultOk();
                    break;
            }
        }

        // For request code 0, the tabs refresh and the result is marked as changed, whatever
        // result code came back.
        switch (requestCode)
        {
            case 0:
                pagerAdapter.refreshFragments();
                setResultOk();
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Both actions read the arguments bundle that was filled when the context menu was
            // built.
            case 11: // Edit
                editAttendance();
                return true;
            case 12: // Delete
                confirmDelete();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order of steps matters. The toolbar layout must be set before views are looked up,
        // and the dates and currentGroup must exist before the pager adapter is built. The
        // adapter's public fields must be set before any fragment is created, since createFragment
        // configures each new fragment from them.
        super.onCreate(savedInstanceState);

        // Set actionbar
        AppUtils.setupActivityToolbar(this, R.layout.com_activity_drawer, R.string.loc_meeting_attendance, true);

        ViewPager viewPager = (ViewPager) this.findViewById(R.id.container);

        // Load previously saved data
        if (savedInstanceState != null)
        {
            // Restores both anchor dates, the result code (reapplied through setResult if it was
            // OK) and the pending back-key state. A fresh start anchors both dates on today.
            monthDate = new DateUtils.CalendarDate(savedInstanceState, "Month");
            yearDate = new DateUtils.CalendarDate(savedInstanceState, "Year");
            resultCode = savedInstanceState.getInt("ResultOk");
            if (resultCode == Activity.RESULT_OK)
                this.setResult(resultCode);
            pendingChange.restoreState(savedInstanceState);
        } else
        {
            monthDate = DateUtils.today();
            yearDate = DateUtils.today();
        }

        currentGroup = getCurrentGroup();

        this.pagerAdapter = new AttendancePagerAdapter(this, viewPager, currentGroup);
        // Tab id 0 is the attendance list, which has the sort, share and export items; tab id 1 is
        // the totals view. These are the ids that updateMenuForPage and performAction switch on.
        pagerAdapter.addTabFromResource(R.string.loc_attendance, 0);
        pagerAdapter.addTabFromResource(R.string.loc_Total_2, 1);

        // The 1 passed here is the monthly period id.
        selector = new NavigationSpinnerAdapter(this, pagerAdapter, 1 /* monthly */);
        selector.setOnNavigationListener(new NavigationSpinnerAdapter.OnNavigationListener()
        {
            @Override
            public void onNavigationSelected(int position, long id, boolean cached)
            {
                // Only non-cached selections trigger selectPeriod. On tab id 1 the chosen id is
                // also handed to saveId with 0.
                if (!cached)
                {
                    selectPeriod(id);
                    if (pagerAdapter.getCurrentTabId() == 1)
                        selector.saveId(0, id);
                }
            }
        });
        // The adapter starts from the selector's id at position 1. Its monthDate is the activity's
        // date object for that period, and its yearDate is the result of copy().
        pagerAdapter.periodId = selector.getIdAt(1);
        SharedPreferences preferences = getSharedPreferences("attendance", MODE_PRIVATE);
        // Sorting is descending until the user toggles it.
        pagerAdapter.sortAscending = preferences.getBoolean("sortASC", false);
        pagerAdapter.monthDate = getDateFor(pagerAdapter.periodId);
        pagerAdapter.yearDate = pagerAdapter.monthDate.copy();
        pagerAdapter.selectPosition(1);
        pagerAdapter.setTabChangeListener(new TabPagerAdapter.TabChangeListener()
        {
            @Override
            public void onTabChanged(int index, int id, boolean suppressSelection)
            {
                // Each tab change updates which action bar items are visible.
                updateMenuForPage(id);
            }
        });

        // Setup drawer
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Fills the selector with the two period filters and the title for the starting period.
        setupSelector(pagerAdapter.periodId);

        // Setup floating button
        AddFloatingActionButton addButton = (AddFloatingActionButton) findViewById(R.id.fabAdd);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The floating button always adds a record to the current group and the viewed
                // month.
                addNewAttendance();
            }
        });

        // Create loader callback
        this.loaderCallbacks = this;
        // Loader id 0 is the only one onLoadFinished accepts, and forceLoad starts it right away.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks).forceLoad();
    }

    private void updateMenuForPage(int newPosition)
    {
        // Only tab ids 0 and 1 change anything. The items are null before onCreateOptionsMenu
        // runs, and a null export item ends the update early.
        switch (newPosition)
        {
            case 0: // calendar
                if (sortMenuItem != null)
                    sortMenuItem.setVisible(true);

                if (shareMenuItem != null)
                    shareMenuItem.setVisible(true);

                if (exportMenuItem == null)
                    return;

                exportMenuItem.setVisible(true);
                break;
            case 1: // table
                if (sortMenuItem != null)
                    sortMenuItem.setVisible(false);

                if (shareMenuItem != null)
                    shareMenuItem.setVisible(false);

                if (exportMenuItem == null)
                    return;

                exportMenuItem.setVisible(false);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_attendance, menu);

        shareMenuItem = menu.findItem(R.id.menu_share);
        exportMenuItem = menu.findItem(R.id.menu_export);
        sortMenuItem = menu.findItem(R.id.menu_sort);
        // Item id 6: sort by date
        dateSortItem = sortMenuItem.getSubMenu().add(Menu.NONE, 6, 2, R.string.com_date);
        dateSortItem.setCheckable(true);
        // Once the items exist, they are made to match the saved sort direction and the tab
        // already showing.
        updateSortItem();
        updateMenuForPage(pagerAdapter.getCurrentTabId());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        // The null checks cover an onCreate that did not get as far as building these.
        if (selector != null)
            selector.clear();
        if (pagerAdapter != null)
            pagerAdapter.clearTabs();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back undoes one drill-down: monthDate returns to the saved date, the selector
                // moves back to the saved period if it differs, and returning true keeps the key
                // from reaching the default handling. With no pending change, back behaves
                // normally.
                if (pendingChange.lastChanged)
                {
                    pendingChange.lastChanged = false;
                    monthDate = pendingChange.lastDate.copy();
                    if (pendingChange.lastPeriod != getSelectedPeriod().groupId)
                        selector.selectId(pendingChange.lastPeriod);
                    selectPeriod(pendingChange.lastPeriod);
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 6: // Sort by date
                toggleSortOrder(item);
                return true;
            case R.id.menu_settings:
                AppUtils.openPreferences(this);
                return true;
            case R.id.menu_export:
                performAction(FileExporter.ExportAction.Export);
                return true;
            case R.id.menu_share:
                performAction(FileExporter.ExportAction.Share);
                return true;
            case R.id.menu_restore:
                restoreBackup();
                return true;
            case R.id.menu_previous:
                moveToPreviousPeriod();
                return true;
            case R.id.menu_next:
                moveToNextPeriod();
                return true;
            case R.id.menu_groups:
                openGroupsList();
                return true;
            case android.R.id.home:
                // Home closes the activity only when the drawer is disabled; otherwise the event
                // falls through to the default handling.
                if (!navigationDrawer.isDrawerEnabled())
                    finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Nothing runs unless AppUtils accepts the grant results. Code 24219 resumes the database
        // export, and codes 8460 and 8461 replay the export or share action that needed the
        // permission.
        if (AppUtils.onPermissionResult(this, grantResults))
        {
            switch (requestCode)
            {
                case 24219:
                    DatabaseAdapter.exportDatabase(this);
                    break;
                case 8460:
                case 8461:
                    FileExporter.ExportAction action;
                    switch (requestCode)
                    {
                        case 8460: // Export
                            action = FileExporter.ExportAction.Export;
                            break;
                        case 8461: // Share
                            action = FileExporter.ExportAction.Share;
                            break;
                        default:
                            return;
                    }
                    performAction(action);
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The dates are written with the suffixes "Month" and "Year", the same ones onCreate reads
        // back.
        outState.putInt("ResultOk", resultCode);
        if (monthDate != null)
            monthDate.writeToBundleWithSuffix(outState, "Month");
        if (yearDate != null)
            yearDate.writeToBundleWithSuffix(outState, "Year");
        pendingChange.saveState(outState);
    }

    /**
     * Holds the parameters both tabs are built with and forwards later changes to whichever
     * fragments exist. Each fragment field can be null until the pager creates or reattaches that
     * fragment, so every forward checks for null.
     */
    public static class AttendancePagerAdapter extends TabPagerAdapter
    {
        private AttendanceReportFragment monthFragment = null;
        private AttendanceFragment yearFragment = null;
        public boolean sortAscending;
        public long periodId;
        private DrawerListAdapter.DrawerItem currentGroup;
        public DateUtils.CalendarDate monthDate;
        public DateUtils.CalendarDate yearDate;

        public AttendancePagerAdapter(android.support.v7.app.AppCompatActivity activity, ViewPager viewPager, DrawerListAdapter.DrawerItem currentGroup)
        {
            super(activity, viewPager);

            this.currentGroup = currentGroup;
        }

        public void performAction(FileExporter.ExportAction action)
        {
            // Export and share apply only to tab id 0; on the totals tab the call does nothing.
            switch (getCurrentTabId())
            {
                case 0:
                    this.monthFragment.exportReport(action);
                    break;
            }
        }

        public void setCurrentGroup(DrawerListAdapter.DrawerItem currentGroup)
        {
            this.currentGroup = currentGroup;
            if (monthFragment != null)
                monthFragment.setCongregation(currentGroup);
            if (yearFragment != null)
                yearFragment.setParams(currentGroup);
        }

        public void setSortOrder(boolean sortAscending)
        {
            this.sortAscending = sortAscending;
            // Only the report fragment is sorted; the value is also kept for fragments created
            // later.
            if (monthFragment != null)
                monthFragment.setSortAscending(sortAscending);
        }

        public void updatePeriod(AppUtils.GroupFilter appFilter, DateUtils.CalendarDate date)
        {
            if (monthFragment != null)
                monthFragment.setPeriod(appFilter, date);
            if (yearFragment != null)
                yearFragment.updateDay(appFilter, date);
        }

        @Override
        public android.support.v4.app.Fragment createFragment(int position)
        {
            android.support.v4.app.Fragment fragment;
            // Positions 0 and 1 build the report and totals fragments from the adapter's current
            // fields; any other position gets an empty Fragment.
            switch (position)
            {
                case 0:
                    this.monthFragment = new AttendanceReportFragment();
                    this.monthFragment.configure(this.currentGroup, new AppUtils.GroupFilter(this.periodId), this.monthDate, this.sortAscending);
                    fragment = this.monthFragment;
                    break;
                case 1:
                    this.yearFragment = new AttendanceFragment();
                    this.yearFragment.setParamsAndDay(this.currentGroup, new AppUtils.GroupFilter(this.periodId), this.yearDate);
                    fragment = this.yearFragment;
                    break;
                default:
                    fragment = new android.support.v4.app.Fragment();
                    break;
            }
            return fragment;
        }

        @Override
        public void configureFragment(android.support.v4.app.Fragment fragment, int position)
        {
            // An already existing fragment is registered again for its position, so later forwards
            // reach it instead of a field left null.
            switch (position)
            {
                case 0:
                    this.monthFragment = (AttendanceReportFragment) fragment;
                    break;
                case 1:
                    this.yearFragment = (AttendanceFragment) fragment;
                    break;
            }
        }

        public void refreshFragments()
        {
            // The report fragment only updates its count text, while the totals fragment reloads
            // its data.
            if (monthFragment != null)
                monthFragment.updateCountText();
            if (yearFragment != null)
                yearFragment.reloadData();
        }
    }
}
