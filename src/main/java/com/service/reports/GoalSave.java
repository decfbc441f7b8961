/*
 * Activity for editing a publisher's monthly and yearly goals, shown as two tabs that each hold a
 * GoalEditFragment. Settings and the calendar date are read from the launching intent's extras and
 * passed into each fragment's arguments, along with an option key: 1 for month, 5 for year. The
 * action-bar header shows a month spinner and a subtitle describing the goal for the current tab.
 * Choosing a month reloads the monthly fragment. Save validates every created fragment before
 * saving any, then returns RESULT_OK. Whether the month spinner may reappear is kept in
 * monthSelected, which is saved across recreation.
 */
package com.service.reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.actionbar.NavigationSpinnerAdapter;
import com.service.common.actionbar.TabPagerAdapter;
import com.service.util.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

public class GoalSave extends android.support.v7.app.AppCompatActivity implements GoalEditFragment.GoalCallback {

  /**
   * Tab adapter that creates or reattaches the two goal fragments and keeps references to them for
   * validation, saving, clearing and month reloading.
   */
  public static class GoalPagerAdapter extends TabPagerAdapter {

    private GoalEditFragment monthFragment = null;
    private GoalEditFragment yearFragment = null;
    private ReportHelper.PublisherState settings;
    private DateUtils.CalendarDate calendarDate;


    public GoalPagerAdapter(android.support.v7.app.AppCompatActivity activity, ViewPager viewPager, ReportHelper.PublisherState settings, DateUtils.CalendarDate calendarDate) {
      super(activity, viewPager);
      this.settings = settings;
      this.calendarDate = calendarDate;
    }

    private Bundle createArguments(int optionKey) {
      Bundle result = new Bundle();
      settings.putIntoBundle(result);
      calendarDate.writeToBundle(result);
      result.putInt(ReportHelper.optionKey, optionKey);
      return result;
    }

    /**
     * Checks month before year; either fragment may be null if its tab was never created, and a
     * null fragment counts as valid.
     */
    private boolean allFragmentsValid() {
      if (monthFragment != null)
        if (!monthFragment.validate())
          return false;
      if (yearFragment != null)
        if (!yearFragment.validate())
          return false;
      return true;
    }

    @Override
    public void configureFragment(android.support.v4.app.Fragment fragment, int position) {
      switch (position) {
        case 0:
          monthFragment = (GoalEditFragment) fragment;
          break;
        case 1:
          yearFragment = (GoalEditFragment) fragment;
          break;
      }
    }

    public void loadMonth(DateUtils.CalendarDate monthDate) {
      if (monthFragment != null)
        monthFragment.loadPeriod(monthDate);
    }

    @Override
    public android.support.v4.app.Fragment createFragment(int position) {
      android.support.v4.app.Fragment result;
      switch (position) {
        case 0:
          // Option key 1 marks the monthly fragment and 5 the yearly one, matching the mode values
          // read in onCreate and ServicePeriod.
          result = monthFragment = new GoalEditFragment();
          result.setArguments(createArguments(1));
          break;
        case 1:
          result = yearFragment = new GoalEditFragment();
          result.setArguments(createArguments(5));
          break;
        default:
          result = new android.support.v4.app.Fragment();
      }
      return result;
    }

    public boolean saveAll() {
      if (!allFragmentsValid()) return false;
      // Both saves run even if the first fails; the result is false if either fails.
      boolean saved = monthFragment == null || monthFragment.save();
      if (yearFragment != null && !yearFragment.save())
        saved = false;
      return saved;
    }

    public void deleteCurrent() {
      GoalEditFragment f;
      // Tab ids are the ones passed to addTabFromResource: 0 for monthly, 1 for yearly.
      switch (getCurrentTabId()) {
        case 0:
          if (monthFragment == null) return;
          f = monthFragment;
          break;
        case 1:
          if (yearFragment == null) return;
          f = yearFragment;
          break;
        default:
          return;
      }
      f.clear();
    }
  }

  private Bundle extras;
  private ReportHelper.PublisherState goalSettings;
  private android.support.v7.app.ActionBar actionBar;
  private NavigationSpinnerAdapter headerController;
  private List<AppUtils.GroupFilter> items;
  private Context activity;
  private GoalPagerAdapter pagerAdapter;
  private ReportHelper.ServicePeriod monthlyGoal, yearlyGoal;
  /**
   * Once a monthly goal has been changed, this stays true and keeps the month spinner hidden on
   * the monthly tab.
   */
  private boolean monthSelected;

  /**
   * The spinner shows only on the monthly tab and only while monthSelected is false; the yearly
   * tab always hides it.
   */
  private void updateHeader(int id) {
    boolean spinnerVisible;
    String goalsText;
    if (id == 0) {
      goalsText = monthlyGoal.describe(this);
      spinnerVisible = !monthSelected;
    } else {
      goalsText = yearlyGoal.describe(this);
      spinnerVisible = false;
    }
    headerController.setVisibleWithSubtitle(spinnerVisible, goalsText);
  }


  @Override
  public void onGoalChanged(int mode) {
    // A change to any goal hides the spinner at once, but only a monthly change (mode 1) keeps it
    // hidden when the tabs are switched later.
    if (mode == 1) monthSelected = true;
    headerController.setVisible(false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    extras = getIntent().getExtras();
    goalSettings = new ReportHelper.PublisherState(extras);
    // The theme has to be set before super.onCreate and the content view are created, or it would
    // not apply.
    if(!goalSettings.isFromMain()) setTheme(R.style.loc_themePublisherWithoutActionbar);
    super.onCreate(savedInstanceState);
    AppUtils.setupActivityToolbar(this, R.layout.com_activity_toolbar_viewpager_fab, R.string.loc_goals, true);
    findViewById(R.id.fab).setVisibility(View.GONE);

    activity = this;

    final DateUtils.CalendarDate calendarDate = new DateUtils.CalendarDate(extras);
    monthlyGoal = new ReportHelper.ServicePeriod(calendarDate, 1);
    yearlyGoal = new ReportHelper.ServicePeriod(calendarDate, 5);

    int mode = extras.getInt(ReportHelper.optionKey);
    int initialSelectedPosition = 0;
    // Opening with mode 5 starts on the yearly tab; any other mode starts on the monthly tab.
    if (mode == 5) initialSelectedPosition = 1;

    actionBar = getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(false);
    headerController = new NavigationSpinnerAdapter(this);
    headerController.setOnNavigationListener(new NavigationSpinnerAdapter.OnNavigationListener() {
      @Override
      public void onNavigationSelected(int position, long id, boolean reselection) {
        if (!reselection) {
          // The spinner item id and the service year give the chosen month, which is pushed both
          // to the monthly fragment and to the monthlyGoal shown in the subtitle. pagerAdapter is
          // read when the callback runs, so it must already be assigned by then.
          final DateUtils.CalendarDate monthDate = ServiceDetailSave.createMonthForCount(id, calendarDate.serviceYear());
          pagerAdapter.loadMonth(monthDate);
          monthlyGoal.month = monthDate.month;
          monthlyGoal.year = monthDate.year;
          actionBar.setSubtitle(monthlyGoal.describe(activity));
        }
      }
    });
    items = new ArrayList<AppUtils.GroupFilter>();
    int defaultSelectedPosition = ServiceDetailSave.addMonthItems(this, calendarDate, items);
    headerController.setTitleAndItems(getString(R.string.loc_goals), items);
    // The month list marks a default position, which is selected here without treating it as a
    // user choice.
    headerController.selectPositionSilently(defaultSelectedPosition, true);


    final ViewPager viewPager = (ViewPager) findViewById(R.id.container);

    pagerAdapter = new GoalPagerAdapter(this, viewPager, goalSettings, calendarDate);
    pagerAdapter.addTabFromResource(R.string.com_monthly, 0);
    pagerAdapter.addTabFromResource(R.string.com_yearly_2, 1);
    pagerAdapter.selectPosition(initialSelectedPosition);
    pagerAdapter.setTabChangeListener(new TabPagerAdapter.TabChangeListener() {
      @Override
      public void onTabChanged(int index, int id, boolean suppressSelection) {
        updateHeader(id);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.com_save_cancel, menu);
    // Sets the header for whichever tab is current once the menu exists.
    updateHeader(pagerAdapter.getCurrentTabId());
    return true;
  }


  @Override
  public void onDestroy() {
    if (headerController != null) headerController.clear();
    items.clear();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    switch (id) {
      case R.id.com_menu_delete:
        pagerAdapter.deleteCurrent();
        return true;
      case R.id.com_menu_save:
        // On failure the activity stays open so the user can correct the input.
        if (!pagerAdapter.saveAll()) {
          ErrorReporter.report(this);
          return true;
        }
        setResult(RESULT_OK, new Intent());
        finish();
        return true;
      case R.id.com_menu_cancel:
        // Cancel finishes without calling setResult, so the caller gets the default cancelled
        // result.
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }


  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    monthSelected = savedInstanceState.getBoolean("Month");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("Month", monthSelected);
  }
}
