/*
 * Shows one interested person in a tabbed pager with a detail page (tab id 0), a list of return
 * visits (tab id 1) and, only when an idReturnVisit arrives in the extras, a single return visit
 * page (tab id 2). Menu items and the floating button change with the current tab id, and the
 * actions launch save screens with request codes 0 to 4, whose results come back through
 * onActivityResult. Refresh flags, the visit ids and the result code build up over the session and
 * are written into the result intent again after each change. The nested adapter keeps references
 * to the page fragments and passes export actions and refreshes to the page that is showing.
 */
package com.service.reports;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.CursorListFragment;
import com.service.common.actionbar.TabPagerAdapter;
import com.service.common.files.FileExporter;
import com.service.util.ErrorReporter;

/**
 * List rows on the return visits page report taps and context menu requests through the
 * CursorItemCallbacks methods below.
 */
public class InterestedDetailActivity extends com.service.common.security.SecurityGateActivity implements CursorListFragment.CursorItemCallbacks {

    /**
     * Created lazily by getManager and closed in onDestroy, so other code must reach it only
     * through getManager.
     */
    private AttendanceSaver helper;
    private ReportHelper.PublisherState params;
    FloatingActionButton fab;
    private Bundle selectedRecord;
    /**
     * Zero in returnVisitId or serviceId means no such record; several branches test for that
     * value.
     */
    private long interestedId;
    private long returnVisitId;
    private long serviceId;
    /**
     * Read from the start extras; it hides the open service item on tab 2 and is passed on to the
     * return visit save screen.
     */
    private boolean recordService;
    private String fullName;
    private int student;
    private MenuItem openServiceItem;
    private MenuItem favoriteItem;
    private boolean favorite;
    private String title;
    private boolean returnVisitRefreshed = false;
    private boolean actionBarRefresh = false;
    /**
     * Starts as canceled and becomes RESULT_OK after any successful save, delete or favorite
     * change; it is saved across recreation.
     */
    private int resultCode = RESULT_CANCELED;
    /**
     * These items stay null until onCreateOptionsMenu runs, so code that uses them must check
     * first.
     */
    private MenuItem addItem = null;
    private MenuItem deleteItem = null;
    private ActionBar actionBar;
    private MenuItem exportItem = null;
    private MenuItem sendItem = null;
    private InterestedDetailPagerAdapter pagerAdapter;

    /**
     * The first call builds the saver with the current params and schedules an automatic backup,
     * so both happen at most once until onDestroy clears the field.
     */
    private AttendanceSaver getManager() {

        if (helper == null) {
            helper = new AttendanceSaver(this, false, params);
            helper.open();
        }
        return helper;
    }

    /**
     * Sets menu item visibility and the floating button icon for a tab id. For example, on tab 2
     * with serviceId 5 the delete item is disabled and open service is shown unless recordService
     * is set; with serviceId 0, delete is enabled and open service is hidden.
     */
    private void updateMenuForPage(int currentTab) {

        // The tab listener can fire before the menu exists; all items are assigned together, so a
        // null addItem means none of them exist yet.
        if (addItem == null) {
            return;
        }
        MenuItem hide;

        switch (currentTab) {
            case 0:
                updateMenuTitles(title, false);
                deleteItem.setEnabled(true);
                openServiceItem.setVisible(false);
                favoriteItem.setVisible(true);
                break;

            case 1:
                setActionTitle(R.string.loc_ReturnVisit, true);
                exportItem.setVisible(true);
                openServiceItem.setVisible(false);
                hide = favoriteItem;
                hide.setVisible(false);
                break;

            case 2:
                setActionTitle(R.string.loc_ReturnVisit, false);
                favoriteItem.setVisible(false);

                // A return visit linked to a service can't be deleted here, only opened
                if (serviceId == 0) {

                    deleteItem.setEnabled(true);
                    hide = openServiceItem;
                    hide.setVisible(false);
                } else {

                    deleteItem.setEnabled(false);
                    openServiceItem.setVisible(!recordService);
                }
                break;
        }
    }

    private void setActionTitle(int titleId, boolean showTitle) {
        updateMenuTitles(getString(titleId), showTitle);
    }

    /**
     * Loads the service's share bundle; when that service belongs to a different publisher, it
     * builds a new PublisherState for that publisher from the current params. Request code 4 makes
     * the result refresh the return visits.
     */
    private void openServiceRecord(long serviceId) {

        Bundle shareParams = ReportHelper.loadServiceReportBundle(serviceId, this);

        if (shareParams == null) {
            ErrorReporter.showMessage(this, R.string.com_NoRecordFound);
            return;
        }

        ReportHelper.PublisherState startParams = (shareParams.getLong("idPublisher") != params.getId() ? new ReportHelper.PublisherState(this, shareParams.getLong("idPublisher"), params) : params);
        ReportHelper.startServiceSave(startParams, this, shareParams, 4);
    }

    /**
     * Reads the keys _id, FullName and Favorite, where 1 means favorite. The bundle can be the
     * start extras, saved state or the extras returned by the edit screen.
     */
    private void loadRecord(Bundle detailRecord) {

        interestedId = detailRecord.getLong("_id");
        fullName = detailRecord.getString("FullName");
        favorite = (detailRecord.getInt("Favorite") == 1);
        updateFavoriteIcon();
    }

    /**
     * After confirmation and a successful delete, the result is marked OK. If the deleted visit is
     * the one shown on tab 2, the activity closes because that page has nothing left to show;
     * otherwise only the list count is refreshed.
     */
    private void showDeleteDialog(final Bundle visitRecord, String text) {

        AppUtils.showConfirmDialog(InterestedDetailActivity.this, ReportHelper.formatPublisherHour(visitRecord, this),
                text , new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (deleteRecord(visitRecord)) {

                            markResultOk();

                            if (visitRecord.getLong("_id") == returnVisitId) {
                                finish();
                            } else {
                                pagerAdapter.refreshReturnVisits();
                            }
                        }
                    }
                });
    }

    private void performAction(FileExporter.ExportAction action) {
        pagerAdapter.perform(action, fullName);
    }

    /**
     * With hideAddAndSend true, add, delete and send are hidden, export is shown and the button
     * shows the add icon; with false it is the reverse and the button shows the edit icon. The
     * button's click handler relies on this by checking whether add is visible.
     */
    private void updateMenuTitles(String title, boolean hideAddAndSend) {

        addItem.setTitle(getResources().getString(R.string.com_menu_add, title));
        deleteItem.setTitle(getResources().getString(R.string.com_menu_delete, title));
        deleteItem.setVisible(!hideAddAndSend);
        addItem.setVisible(!hideAddAndSend);
        exportItem.setVisible(hideAddAndSend);
        sendItem.setVisible(!hideAddAndSend);
        fab.setIcon(hideAddAndSend ? R.drawable.com_ic_add_white : R.drawable.com_ic_edit_white);
    }

    /**
     * Marks the result as OK and rewrites the result intent; it does not finish the activity.
     */
    private void markResultOk() {
        resultCode = RESULT_OK;
        setResultIntent();
    }

    private void restoreReturnVisitIds(Bundle detailRecord) {
        returnVisitId = detailRecord.getLong("idReturnVisit", 0);
        serviceId = detailRecord.getLong("idService", 0);
    }

    /**
     * Extras are added only when a flag is true or the id is nonzero, so the caller must treat a
     * missing key as false or zero. Each call replaces the previous result.
     */
    private void setResultIntent() {

        Intent goBack = new Intent();

        if (returnVisitRefreshed) {
            goBack.putExtra("ReturnVisitRefresh", returnVisitRefreshed);
        }

        if (actionBarRefresh) {
            goBack.putExtra("ActionBarRefresh", actionBarRefresh);
        }

        if (returnVisitId != 0) {
            goBack.putExtra("idReturnVisit", returnVisitId);
        }
        setResult(resultCode, goBack);
    }

    private void startReturnVisitEdit(Bundle visitRecord) {
        ReportHelper.startReturnVisitSave(params, this, fullName, visitRecord, 2, recordService);
    }

    private void updateFavoriteIcon() {

        if (favoriteItem != null) {
            favoriteItem.setIcon(this.favorite ? R.drawable.ic_star_white_36px : R.drawable.ic_star_border_white_36px);
        }
    }

    private void promptDeleteRecord(final Bundle visitRecord) {
        showDeleteDialog(visitRecord, getString(R.string.com_deleteRecord_2));
    }

    /**
     * The caller has already flipped favorite, so the toast reflects the new state; on success the
     * result becomes OK.
     */
    private void saveFavorite() {

        boolean saveSuccess = getManager().setInterestedFavorite(interestedId, AppUtils.boolToInt(favorite));

        if (saveSuccess) {

            Toast.makeText(this, favorite ? R.string.loc_favorite_setAs : R.string.loc_favorite_remove, Toast.LENGTH_SHORT).show();
            markResultOk();
        }
    }

    /**
     * Exceptions are reported and count as failure, so the dialog's success branch does not run.
     */
    private boolean deleteRecord(Bundle visitRecord) {

        try {
            return getManager().deleteReturnVisit(visitRecord.getLong("_id"));
        } catch (Exception e) {
            ErrorReporter.reportException(e, this);
            return false;
        }
    }

    /**
     * On tab 0 this opens the interested save screen with request code 1, adding Student and
     * idGroup but no _id of its own. On tabs 1 and 2 it opens the return visit save screen for
     * this person with request code 3.
     */
    private void startAddRecord() {

        switch (pagerAdapter.getCurrentTabId()) {

            case 0:

                Bundle interested = getInterestedBundle();
                Intent add = new Intent(this, InterestedDetailSave.class);
                params.putIntoIntent(add);
                add.putExtra("Student", AppUtils.intToBoolean(interested.getInt("Student")));
                add.putExtra("idGroup", interested.getLong("idGroup"));
                this.startActivityForResult(add, 1);
                break;

            case 1:
            case 2:

                Intent addVisit = new Intent(this, ReturnVisitDetailSave.class);
                params.putIntoIntent(addVisit);
                addVisit.putExtra("idInterested", interestedId);
                addVisit.putExtra("FullName", fullName);
                this.startActivityForResult(addVisit, 3);
                break;
        }
    }

    /**
     * Tab 0 passes the whole interested bundle with request code 0. Tab 1 does nothing because add
     * is hidden there, so the button calls startAddRecord instead.
     */
    private void startEditRecord() {

        switch (pagerAdapter.getCurrentTabId()) {

            case 0:

                Intent edit = new Intent(this, InterestedDetailSave.class);
                params.putIntoIntent(edit);
                edit.putExtras(getInterestedBundle());
                this.startActivityForResult(edit, 0);
                break;

            case 1:
                break;

            case 2:
                startReturnVisitEdit(getReturnVisitBundle());
                break;
        }
    }

    /**
     * Tab 1 has no delete action; its delete item is hidden by updateMenuTitles.
     */
    private void onDeleteClicked() {

        switch (pagerAdapter.getCurrentTabId()) {

            case 0:
                showDeleteConfirm();
                break;

            case 1:
                break;

            case 2:
                promptDeleteRecord(getReturnVisitBundle());
                break;
        }
    }

    private void showDeleteConfirm() {

        AppUtils.showDeleteConfirm(this, fullName, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (deleteInterested()) {
                    markResultOk();
                    finish();
                }
            }
        });
    }

    /**
     * Uses its own saver, closed in the finally block, separate from the shared helper.
     */
    private boolean deleteInterested() {

        AttendanceSaver saver = new AttendanceSaver(this, false);

        try {
            saver.open();
            return saver.deleteInterested(interestedId);
        } catch (Exception e) {
            ErrorReporter.reportException(e, this);
            return false;
        } finally {
            saver.close();
        }
    }

    private Bundle getInterestedBundle() {

        return ReportHelper.loadInterestedBundle(interestedId, this);
    }

    private Bundle getReturnVisitBundle() {
        return ReportHelper.loadReturnVisitBundle(returnVisitId, this);
    }

    /**
     * Tapping a visit in the list opens it for editing with request code 2.
     */
    @Override
    public void onItemSelected(Cursor selectedCursor, int position, boolean checked) {

        selectedRecord = AppUtils.cursorToBundleNoClose(selectedCursor);
        startReturnVisitEdit(selectedRecord);
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, View cell, ContextMenu.ContextMenuInfo menuInfo) {

        // The record loaded here is kept in selectedRecord for onContextItemSelected, whose cases
        // match the item ids added below. Menu.FIRST + 12 is also the id of the options menu's
        // open service item.
        selectedRecord = ReportHelper.loadReturnVisitFromMenu(menuInfo, this);

        if (selectedRecord != null) {

            menu.setHeaderTitle(ReportHelper.formatPublisherHour(selectedRecord, this));

            String visit = getString(R.string.loc_ReturnVisit);

            menu.add(Menu.NONE, Menu.FIRST + 10, 0, getString(R.string.com_menu_edit, visit));

            // Visits recorded with a service offer opening the service instead of deleting
            if (selectedRecord.getLong("idService") == 0) {
                menu.add(Menu.NONE, Menu.FIRST + 11, 0, getString(R.string.com_menu_delete, visit));
            } else {
                menu.add(Menu.NONE, Menu.FIRST + 12, 0, getString(R.string.com_menu_open, getString(R.string.loc_service)));
            }
        }
    }

    /**
     * An ActionBarRefresh flag in the returned extras is kept even when the result is not OK,
     * because the save screen can return it after creating a group and then being canceled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        Bundle detailRecord = null;
        if (resultData != null) {

            detailRecord = resultData.getExtras();
            if (detailRecord != null) {
                if (detailRecord.getBoolean("ActionBarRefresh", false)) {
                    actionBarRefresh = true;
                    setResultIntent();
                }
            }

        }

        if (resultCode == android.app.Activity.RESULT_OK) {

            this.resultCode = android.app.Activity.RESULT_OK;

            switch (requestCode) {

                // The edit screen returns the updated record, which reloads the name, favorite
                // state and detail page.
                case 0:
                    loadRecord(detailRecord);
                    updateFavoriteIcon();
                    this.actionBar.setSubtitle(this.fullName);
                    pagerAdapter.setDetailRecord(interestedId);
                    break;


                // A new interested record was saved: a fresh detail screen opens for the returned
                // id and this one finishes.
                case 1:

                    loadRecord(detailRecord);
                    ReportHelper.startInterestedDetailWith(params, this, interestedId, fullName, this.student, AppUtils.boolToInt(this.favorite), 0);
                    setResultIntent();
                    finish();
                    break;

                // A visit or service was edited: the single visit page and the list count are
                // refreshed.
                case 2:
                case 4:

                    returnVisitRefreshed = true;
                    pagerAdapter.setReturnVisit(returnVisitId);
                    pagerAdapter.refreshReturnVisits();
                    break;

                // A visit was added. If the single visit page exists, it switches to the returned
                // id and serviceId is cleared so the menu treats that visit as not linked to a
                // service.
                case 3:
                    if (returnVisitId != 0) {
                        returnVisitId = detailRecord.getLong("_id");
                        serviceId = 0;
                        updateMenuForPage(pagerAdapter.getCurrentTabId());
                    }
                    returnVisitRefreshed = true;
                    pagerAdapter.setReturnVisit(returnVisitId);
                    pagerAdapter.refreshReturnVisits();
                    break;
            }
        }
        // Runs for every result, so the caller always gets the latest flags and ids.
        setResultIntent();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case Menu.FIRST + 10:
                startReturnVisitEdit(selectedRecord);
                return true;

            case Menu.FIRST + 11:
                promptDeleteRecord(selectedRecord);
                return true;

            case Menu.FIRST + 12:

                openServiceRecord(selectedRecord.getLong("idService"));

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The start extras are read before super.onCreate because the theme must be set before
        // then.
        Bundle startIntent = getIntent().getExtras();
        params = new ReportHelper.PublisherState(startIntent);
        recordService = startIntent.getBoolean("RecordService", false);
        student = startIntent.getInt("Student");

        if (!params.isFromMain()) {
            setTheme(R.style.loc_themePublisherWithoutActionbar);
        }

        super.onCreate(savedInstanceState);
        AppUtils.setupActivityToolbar(this, R.layout.com_activity_toolbar_viewpager_fab, R.string.loc_Interested, true);

        // Saved state takes precedence over the start extras for the record and ids; student and
        // the title always come from the start extras.
        if (savedInstanceState != null) {

            returnVisitRefreshed = savedInstanceState.getBoolean("ReturnVisitRefresh");
            actionBarRefresh = savedInstanceState.getBoolean("ActionBarRefresh", false);
            resultCode = savedInstanceState.getInt("ResultOk");
            loadRecord(savedInstanceState);
            restoreReturnVisitIds(savedInstanceState);
        } else {
            loadRecord(startIntent);
            restoreReturnVisitIds(startIntent);
        }

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        // Student 0 gives the interested label; any other value gives the student label.
        title = (startIntent.getInt("Student") == 0 ? getString(R.string.loc_Interested) : getString(R.string.loc_Student));
        actionBar.setTitle(title);
        actionBar.setSubtitle(fullName);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            // The add menu item is visible on editable pages, where the button edits
            @Override
            public void onClick(View view) {

                if (addItem.isVisible()) {
                    startEditRecord();
                } else {
                    startAddRecord();
                }
            }
        });

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        // recordId and interestedId are set before any tab is added, so the fragments created for
        // those tabs get them.
        pagerAdapter = new InterestedDetailPagerAdapter(this, viewPager, this.params, startIntent);
        pagerAdapter.recordId = returnVisitId;
        pagerAdapter.interestedId = interestedId;
        pagerAdapter.addTabFromResource(R.string.loc_Detail, 0);

        // With a visit id, tab positions and ids differ: position 1 holds the single visit (id 2)
        // and is selected, and the list (id 1) comes last. Without one, the last used tab is
        // restored.
        if (returnVisitId != 0) {
            pagerAdapter.addTabFromResource(R.string.loc_ReturnVisit, 2);
            pagerAdapter.addTabFromResource(R.string.loc_ReturnVisit_plural, 1);
            pagerAdapter.selectPosition(1);
        } else {
            pagerAdapter.addTabFromResource(R.string.loc_ReturnVisit_plural, 1);
            pagerAdapter.restoreLastTab(0);

        }
        setResultIntent();
        // The second argument is used as the tab id for updating the menu.
        pagerAdapter.setTabChangeListener(new TabPagerAdapter.TabChangeListener() {

            @Override
            public void onTabChanged(int index, int id, boolean suppressSelection) {
                updateMenuForPage(id);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.com_activity_detail, menu);
        addItem = menu.findItem(R.id.com_menu_add);
        deleteItem = menu.findItem(R.id.com_menu_delete);
        exportItem = menu.findItem(R.id.com_menu_export);
        sendItem = menu.findItem(R.id.com_menu_send);
        // The open service item goes right after delete, and favorite gets id 2, which
        // onOptionsItemSelected matches. The menu is then set up for the current tab.
        openServiceItem = menu.add(0, Menu.FIRST + 12, deleteItem.getOrder() + 1, getString(R.string.com_menu_open, getString(R.string.loc_service)));
        MenuItemCompat.setShowAsAction(openServiceItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        favoriteItem = menu.add(0, 2, 0, R.string.loc_favorite);
        MenuItemCompat.setShowAsAction(favoriteItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        updateFavoriteIcon();
        updateMenuForPage(pagerAdapter.getCurrentTabId());
        return true;
    }

    @Override
    public void onDestroy() {

        if (helper != null) {
            helper.close();
            helper = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            case R.id.com_menu_add:
                startAddRecord();
                return true;

            case R.id.com_menu_delete:
                onDeleteClicked();
                return true;

            case R.id.com_menu_share:
                performAction(FileExporter.ExportAction.Share);
                return true;

            case R.id.com_menu_export:
                performAction(FileExporter.ExportAction.Export);
                return true;

            case R.id.com_menu_send:
                performAction(FileExporter.ExportAction.Send);
                return true;

            case Menu.FIRST + 12:
                openServiceRecord(serviceId);
                return true;

            // Flips favorite, updates the icon, then saves the new value.
            case 2:

                favorite = !favorite;
                updateFavoriteIcon();
                saveFavorite();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The record keys match those read by loadRecord and restoreReturnVisitIds, so onCreate can
     * restore from either bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt("ResultOk", resultCode);
        outState.putBoolean("ReturnVisitRefresh", returnVisitRefreshed);
        outState.putBoolean("ActionBarRefresh", actionBarRefresh);

        outState.putLong("_id", interestedId);
        outState.putString("FullName", fullName);
        outState.putInt("Favorite", AppUtils.boolToInt(this.favorite));

        outState.putLong("idReturnVisit", returnVisitId);
        outState.putLong("idService", serviceId);
    }

    /**
     * Holds references to whichever fragments exist, whether created here or restored and handed
     * back through configureFragment.
     */
    public static class InterestedDetailPagerAdapter extends TabPagerAdapter {

        private InterestedDetailFragment detailPage = null;
        private ReturnVisitFragment visitsPage = null;
        private ReturnVisitDetailFragment returnVisitPage = null;
        private ReportHelper.PublisherState params;
        /**
         * Set by the activity before tabs are added; createFragment reads them when building page
         * arguments.
         */
        public long recordId;
        public long interestedId;

        public InterestedDetailPagerAdapter(AppCompatActivity activity, ViewPager paramViewPager, ReportHelper.PublisherState params, Bundle savedInstanceState) {

            super(activity, paramViewPager);
            setSavedState(savedInstanceState);
            this.params = params;
        }

        private Bundle buildRecordArgs() {

            Bundle args = new Bundle();
            params.putIntoBundle(args);
            args.putLong("_id", recordId);
            return args;
        }

        private Bundle buildInterestedArgs() {

            Bundle args = new Bundle();
            args.putLong("idInterested", interestedId);
            return args;
        }

        public void setDetailRecord(long recordId) {

            if (detailPage != null) {
                detailPage.setRecordId(recordId);
            }
        }

        /**
         * Restored fragments are cast and stored by the same numbering createFragment uses, so
         * later calls reach the live pages.
         */
        @Override
        public void configureFragment(Fragment fragment, int position) {

            switch (position) {

                case 0:
                    detailPage = (InterestedDetailFragment) fragment;
                    break;

                case 1:
                    visitsPage = (ReturnVisitFragment) fragment;
                    break;

                case 2:
                    returnVisitPage = (ReturnVisitDetailFragment) fragment;
                    break;
            }
        }

        /**
         * Sends the share, export or send action to the page for the current tab id.
         */
        public void perform(FileExporter.ExportAction action, String fullName) {

            switch (getCurrentTabId()) {
                case 0:
                    detailPage.share(action, fullName);
                    break;

                case 1:
                    visitsPage.startExport(action, fullName);
                    break;

                case 2:
                    returnVisitPage.showDetailsDialog(action, fullName);
                    break;
            }
        }

        public void setReturnVisit(long id) {

            if (returnVisitPage != null) {
                returnVisitPage.setRecordId(id);
            }
        }

        /**
         * The detail page gets savedState, the list gets only the interested id, and the single
         * visit page gets params with recordId as _id. Any other value yields an empty Fragment.
         */
        @Override
        public Fragment createFragment(int position) {

            switch (position) {

                case 0:
                    detailPage = new InterestedDetailFragment();
                    detailPage.setArguments(savedState);
                    return detailPage;

                case 1:
                    visitsPage = new ReturnVisitFragment();
                    visitsPage.setVisitStateFromBundle(params, buildInterestedArgs());
                    return visitsPage;

                case 2:
                    returnVisitPage = new ReturnVisitDetailFragment();
                    returnVisitPage.setArguments(buildRecordArgs());
                    return returnVisitPage;
            }
            return new Fragment();
        }

        /**
         * Refreshes only the list page's count text, and only if that page exists.
         */
        public void refreshReturnVisits() {

            if (visitsPage != null) {
                visitsPage.updateCountText();
            }
        }
    }
}
