/*
 * Edits an interested record, or creates one when the start extras contain no _id, in which case a
 * second tab for an initial call is added. Save checks the detail page and then any initial call
 * page, selecting the first one that fails. It then saves the detail and passes the new id to the
 * initial call page. The favorite flag lives on the activity and survives recreation. Creating a
 * group sets a flag that is sent back as ActionBarRefresh, and activity results and permission
 * grants are passed through the adapter to the detail fragment.
 */
package com.service.reports;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.service.common.AppUtils;
import com.service.common.actionbar.TabPagerAdapter;
import com.service.util.ErrorReporter;

/**
 * onNewGroup is called when the user creates a group.
 */
public class InterestedDetailSave extends AppCompatActivity implements AppUtils.GroupCreateListener
{
    private MenuItem favoriteItem;
    public boolean favorite;
    public boolean groupCreated = false;
    private InterestedDetailSavePagerAdapter pagerAdapter;
    private ReportHelper.PublisherState params;
    
    /**
     * The favorite item is shown only on the detail page; before the menu exists this does
     * nothing.
     */
    private void updateMenuForPage(int currentTab)
    {
        if (favoriteItem != null) {
            switch (currentTab) {
                case 0: 
                    favoriteItem.setVisible(true); break;
                case 1: 
                    favoriteItem.setVisible(false); break;
            }
        }
    }
    
    private void loadFavorite(Bundle savedInstanceState)
    {
        this.favorite = AppUtils.intToBoolean(savedInstanceState.getInt("Favorite"));
    }
    
    /**
     * There is no null check, so this must run only after onCreateOptionsMenu has assigned
     * favoriteItem.
     */
    private void updateFavoriteIcon()
    {
        this.favoriteItem.setIcon(this.favorite ? R.drawable.ic_star_white_36px : R.drawable.ic_star_border_white_36px);
    }
    
    /**
     * Each call replaces the result, so the latest groupCreated value always reaches the caller.
     */
    public void returnResult()
    {
        Intent resultIntent = buildResultIntent();
        setResult(0, resultIntent);
    }
    
    public Intent buildResultIntent()
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("ActionBarRefresh", this.groupCreated);
        return resultIntent;
    }
    
    /**
     * Request code 627 goes to the detail page's place handler and 78 to its contact handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        
            case 627: 
                this.pagerAdapter.forwardSecondaryResult(resultCode, data); break;
            case 78: 
                this.pagerAdapter.forwardResult(resultCode, data); break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The start extras feed both the PublisherState and the adapter's saved state, which the
        // pages receive.
        Bundle extras = getIntent().getExtras();
        this.params = new ReportHelper.PublisherState(extras);
        if (!this.params.isFromMain()) {
            setTheme(R.style.loc_themePublisherWithoutActionbar);
        }
        // Without an id this is a new record, which also gets an initial call page
        boolean isNew = extras.containsKey("_id") ^ true;
        super.onCreate(savedInstanceState);
        
        AppUtils.setupActivityToolbar(this, R.layout.com_activity_toolbar_viewpager_fab, R.string.loc_Interested, isNew);
        View saveBut = findViewById(R.id.fab);
        saveBut.setVisibility(8);
        ViewPager viewPager = (ViewPager)findViewById(R.id.container);
        this.pagerAdapter = new InterestedDetailSavePagerAdapter(this, viewPager, extras);
        this.pagerAdapter.addTabFromResource(R.string.loc_Detail, 0);
        // Only new records get the initial call tab, so initialCallFragment stays null when
        // editing.
        if (isNew) {
            this.pagerAdapter.addTabFromResource(R.string.loc_InitialCall, 1);
        }
        this.pagerAdapter.selectPosition(0);
        this.pagerAdapter.setTabChangeListener(new TabPagerAdapter.TabChangeListener()
        {
            @Override
            public void onTabChanged(int index, int id, boolean suppressSelection)
            {
                InterestedDetailSave.this.updateMenuForPage(id);
            }
        });
        // On recreation, favorite is restored in onRestoreInstanceState instead, which runs after
        // onCreate.
        if (savedInstanceState == null) {
            loadFavorite(extras);
        }
        if (isNew) {
            getSupportActionBar().setSubtitle(R.string.com_new_2);
        } else {
            getSupportActionBar().setSubtitle(getResources().getString(R.string.com_menu_edit, ""));
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.com_save_cancel, menu);
        this.favoriteItem = menu.add(0, 2, 0, R.string.loc_favorite);
        MenuItemCompat.setShowAsAction(this.favoriteItem, 2);
        updateFavoriteIcon();
        updateMenuForPage(this.pagerAdapter.getCurrentTabId());
        return true;
    }
    
    /**
     * The flag is set and the result rewritten before the group is saved, so the caller refreshes
     * even if this screen is canceled later. Returns -1 when the detail page does not exist yet.
     */
    @Override
    public long onNewGroup(String groupName, View view)
    {
        this.groupCreated = true;
        returnResult();
        return this.pagerAdapter.saveGroup(groupName);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.com_menu_save: 
                // Saving happens only when every page passes validation.
                if (this.pagerAdapter.canSave()) {
                    this.pagerAdapter.saveRecord();
                }
                return true;
            case R.id.com_menu_cancel: 
                returnResult();
                finish();
                return true;
            // Only the field and the icon change here; the value is read from the activity
            // elsewhere.
            case 2: 
                this.favorite = (!this.favorite);
                updateFavoriteIcon();
                return true;
            default: 
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes run only when AppUtils.onPermissionResult accepts the grant results.
        if (AppUtils.onPermissionResult(this, grantResults)) {
            switch (requestCode) {
                case 78: 
                    this.pagerAdapter.applyPickedContact();
                    break;
                case 780: 
                    this.pagerAdapter.refreshContact();
                    break;
            }
        }
    }
    
    /**
     * The keys match those written in onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            loadFavorite(savedInstanceState);
            this.groupCreated = savedInstanceState.getBoolean("ActionBarRefresh", false);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("Favorite", AppUtils.boolToInt(this.favorite));
        outState.putBoolean("ActionBarRefresh", this.groupCreated);
    }
    
    /**
     * Keeps references to the detail and initial call fragments so that save, validation and
     * results can reach them.
     */
    public static class InterestedDetailSavePagerAdapter
            extends TabPagerAdapter
    {
        private InterestedSaveFragment detailFragment = null;
        private ReturnVisitSaveFragment initialCallFragment = null;
        
        public InterestedDetailSavePagerAdapter(AppCompatActivity activity, ViewPager viewPager, Bundle extras)
        {
            super(activity, viewPager);
            setSavedState(extras);
        }
        
        public long saveGroup(String groupName)
        {
            // Returns -1 when the detail page has not been created yet.
            return detailFragment != null ? detailFragment.addGroup(groupName) : -1L;
        }
        
        public void forwardResult(int resultCode, Intent data)
        {
            if (detailFragment != null) {
                detailFragment.onContactResult(resultCode, data);
            }
        }
        
        @Override
        public void configureFragment(Fragment fragment, int position)
        {
            switch (position) {
                case 0: 
                    detailFragment = ((InterestedSaveFragment)fragment);
                    break;
                case 1: 
                    initialCallFragment = ((ReturnVisitSaveFragment)fragment);
                    break;
            }
        }
        
        public void forwardSecondaryResult(int resultCode, Intent data)
        {
            if (detailFragment != null) {
                detailFragment.onPlaceResult(resultCode, data);
            }
        }
        
        @Override
        public Fragment createFragment(int position)
        {
            switch (position) {
                case 0: 
                    detailFragment = new InterestedSaveFragment();
                    detailFragment.setArguments(savedState);
                    return detailFragment;
                case 1: 
                    // Marks the saved state bundle with InterestedNew before it is passed to the
                    // initial call page.
                    savedState.putBoolean("InterestedNew", true);
                    initialCallFragment = new ReturnVisitSaveFragment();
                    initialCallFragment.setArguments(savedState);
                    return initialCallFragment;
            }
            return new Fragment();
        }
        
        /**
         * The detail page is checked first, then the initial call page if it exists; the first
         * failure selects its page and stops. For example, a valid detail page with an invalid
         * initial call selects page 1 and returns false.
         */
        public boolean canSave()
        {
            if (!detailFragment.validate())
            {
                selectPage(0);
                return false;
            }
            if (initialCallFragment == null) {
                return true;
            }
            if (!initialCallFragment.validateFields())
            {
                selectPage(1);
                return false;
            }
            return true;
        }
        
        /**
         * The initial call is saved with the detail's savedId only after the detail save succeeds,
         * and the detail fragment then ends the screen; a failed save only shows an error.
         */
        public void saveRecord()
        {
            boolean success = detailFragment.save();
            if (success)
            {
                if (this.initialCallFragment != null) {
                    this.initialCallFragment.setInterested(this.detailFragment.recordId);
                }
                this.detailFragment.finishWithResult();
            }
            else
            {
                ErrorReporter.showError(activity);
            }
        }
        
        public void applyPickedContact()
        {
            if (this.detailFragment != null) {
                this.detailFragment.applyPickedContact();
            }
        }
        
        public void refreshContact()
        {
            if (this.detailFragment != null) {
                this.detailFragment.refreshContact();
            }
        }
    }
}
