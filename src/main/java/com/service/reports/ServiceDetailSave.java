/*
 * Runs the screen for creating or editing one service record, and can also run as a monthly
 * variant. The normal variant has a detail tab, a return-visit tab and a timer backed by a bound
 * StopwatchService. The monthly variant has only the detail tab, plus a month spinner. A new
 * record is kept as a draft in its own SharedPreferences file. Each fragment state change writes
 * that draft, the next launch merges it into the intent extras, and a save or discard clears it.
 * The fragments call back through onStateChanged, onDateChanged and onSaved. The activity sends
 * commands back through DetailPagerAdapter, which holds the fragments it created or reattached.
 * Broadcasts from the service toggle the timer UI or forward clicks to the detail fragment.
 */
package com.service.reports;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.util.ErrorReporter;
import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.CursorListFragment;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.actionbar.NavigationSpinnerAdapter;
import com.service.common.actionbar.TabPagerAdapter;
import com.service.common.actionbar.TabPagerAdapter.TabChangeListener;
import com.service.reports.ReportHelper.PublisherState;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the callback target for both the return-visit list and the detail fragment, so
 * selections and state changes from either tab arrive here.
 */
public class ServiceDetailSave extends AppCompatActivity implements CursorListFragment.CursorItemCallbacks,
        ServiceReportSaveFragment.ServiceReportCallbacks {

    /**
     * Built from the intent extras. It is passed into the service intent, set as the service
     * callback, and given to every helper that opens another screen.
     */
    private ReportHelper.PublisherState recordArgs;
    private Boolean isNewRecord;
    /**
     * Working state bundle. It starts as the intent extras, is replaced by the fragment's bundle
     * in onStateChanged or by the service's bundle on reconnect, and is the only source saveState
     * reads from.
     */
    private Bundle args;
    /**
     * Holds the return-visit row last picked in the list or context menu. The add, edit, delete
     * and open actions all read their ids and counts from it.
     */
    private Bundle returnVisitData;
    private Context context;
    private ActionBar actionBar;
    private DetailPagerAdapter pagerAdapter;
    private FloatingActionButton timerFab;
    private FloatingActionButton addFab;
    private NavigationSpinnerAdapter monthAdapter;
    /**
     * Opened lazily by getRecordDb and closed in onDestroy.
     */
    private AttendanceSaver recordDb;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Service year of the month spinner, needed to turn a selected month id back into a full date.
     */
    private int displayedYear;
    private boolean isMonthly;
    /**
     * Set true by every fragment state change. It decides whether cancel asks for confirmation,
     * and it survives recreation through the saved instance state and, for new records, through
     * the draft.
     */
    private Boolean dataChanged = false;
    /**
     * Non-null only for new records, so saveState and clearPreferences do nothing when an existing
     * record is edited.
     */
    private SharedPreferences.Editor prefsEditor = null;
    private StopwatchService stopwatchService;
    private ServiceConnection stopwatchConnection;
    private BroadcastReceiver stopwatchReceiver;
    /**
     * Tracks the UI state set by showTimerState and showStoppedState, not the service's own
     * running state.
     */
    private boolean timerRunning = false;
    // Refreshes the elapsed time once a second while the timer runs
    private Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateSecondsFromStopwatch();
            if (isTimerRunning()) {
                // Rescheduling only while the flag is set means that, once stopped, the loop ends
                // at this tick. stopTimer and onDestroy remove pending messages of the same code
                // 2.
                sendMessageDelayed(Message.obtain(this, 2), 1000);
            }
        }
    };

    // Fills the list with the months 8..11 of the service year, then 0..7 of the following year
    public static int addMonthItems(Context context, CalendarDate startDate, List<GroupFilter> targetList) {
        // i follows the insertion position, so the returned index matches the list order. For
        // example, month 10 returns 2, and month 0 returns 4 because months 8 to 11 come first.
        // All twelve months are added, so any month from 0 to 11 is matched.
        int i = 0;
        int selectedIndex = 0;
        String year = String.valueOf(startDate.serviceYear());
        for (int m = 8; m < 12; m++) {
            targetList.add(new GroupFilter(m, formatMonthLabel(context, m, year)));
            if (m == startDate.month) {
                selectedIndex = i;
            }
            i++;
        }
        year = String.valueOf(startDate.serviceYear() + 1);
        for (int m = 0; m < 8; m++) {
            // These entries are labeled with the following year. The extra flag is true only for m
            // == 0, the first entry of that year.
            targetList.add(new GroupFilter(m, formatMonthLabel(context, m, year), m == 0));
            if (m == startDate.month) {
                selectedIndex = i;
            }
            i++;
        }
        return selectedIndex;
    }

    public static SharedPreferences getRecordPreferences(Context context, PublisherState args) {
        // One preferences file per record id, so drafts for different records never share keys.
        return context.getSharedPreferences("NewRecord" + args.getId(), MODE_PRIVATE);
    }

    /**
     * The editor is kept in a field and written later by saveState or clearPreferences, hence the
     * lint suppression.
     */
    @SuppressLint("CommitPrefEdits")
    private void initEditor(SharedPreferences prefs) {
        prefsEditor = prefs.edit();
    }

    private void restoreState(SharedPreferences prefs, Bundle outState) {
        try {
            // The start date is written first, from the extras' Year and Month. Any stored Year,
            // Month or Day read below then overwrites it. An exception is reported, and the keys
            // after the failing one are left unrestored.
            resolveStartMonth(outState).writeToBundle(outState);
            restoreInt(outState, prefs, "Year");
            restoreInt(outState, prefs, "Month");
            restoreInt(outState, prefs, "Day");
            restoreInt(outState, prefs, "Hours");
            restoreInt(outState, prefs, "Minutes");
            restoreInt(outState, prefs, "Seconds");
            restoreInt(outState, prefs, "HoursLDC");
            restoreInt(outState, prefs, "MinutesLDC");
            restoreBoolean(outState, prefs, "ChronoStarted2");
            restoreLong(outState, prefs, "ChronoStartTime2");
            restoreInt(outState, prefs, "Miles");
            restoreInt(outState, prefs, "Books");
            restoreInt(outState, prefs, "Brochures");
            restoreInt(outState, prefs, "Magazines");
            restoreInt(outState, prefs, "Placements");
            restoreInt(outState, prefs, "Video");
            restoreInt(outState, prefs, "ReturnVisits");
            restoreInt(outState, prefs, "BibleStudies");
            restoreInt(outState, prefs, "PioneerReport");
            restoreString(outState, prefs, "Notes");
            restoreBoolean(outState, prefs, "dataChanged");
        } catch (Exception e) {
            ErrorReporter.report(e, this);
        }
    }

    private void restoreInt(Bundle bundle, SharedPreferences prefs, String key) {
        // The contains check leaves the bundle's existing value alone when the draft lacks the
        // key. Otherwise the default 0 would overwrite it.
        if (prefs.contains(key)) {
            bundle.putInt(key, prefs.getInt(key, 0));
        }
    }

    private void restoreLong(Bundle bundle, SharedPreferences prefs, String key) {
        if (prefs.contains(key)) {
            bundle.putLong(key, prefs.getLong(key, 0L));
        }
    }

    private void restoreBoolean(Bundle bundle, SharedPreferences prefs, String key) {
        if (prefs.contains(key)) {
            bundle.putBoolean(key, prefs.getBoolean(key, false));
        }
    }

    /**
     * The button passes true, which drives the service through start or resume. The Chrono2
     * broadcast passes false, which only switches the UI and the tick loop.
     */
    private void toggleTimer(Boolean vibrate) {
        if (isTimerRunning()) {
            stopTimer(vibrate);
        } else {
            startStopwatch(vibrate);
        }
    }

    private void saveInt(String key) {
        // Bundle.getInt returns 0 for a missing key, so an absent value is stored in the draft as
        // 0.
        prefsEditor.putInt(key, args.getInt(key));
    }

    private CalendarDate resolveStartMonth(Bundle args) {
        int year = args.getInt("Year");
        // With an explicit month: the same month as today gives today, a later month gives its
        // first day, and an earlier month gives its last day. For example, month 3 of year Y, when
        // today is later, becomes day 1, then day 1 of month 4, then one day back, which is the
        // last day of month 3.
        if (args.containsKey("Month")) {
            CalendarDate argsDate = new CalendarDate(year, args.getInt("Month"), 1);
            CalendarDate currentDate = DateUtils.today();
            if (argsDate.isSameMonth(currentDate)) {
                return currentDate;
            }
            if (argsDate.isAfter(currentDate)) {
                return argsDate;
            }
            argsDate.addMonths(1);
            argsDate.addDays(-1);
            return argsDate;
        } else {
            // The service year starts at month 8. The database is asked for the last reported
            // month from day 1 of month 8 of the given year.
            int yearStartMonth = 8;
            CalendarDate date = new CalendarDate(year, yearStartMonth, 1);
            Integer lastMonth = getRecordDb().getLastReportedMonth(date);
            if (lastMonth == null) {
                CalendarDate currentDate = DateUtils.today();
                if (year == currentDate.serviceYear()) {
                    // In the current service year, before day 10 and outside month 8, stepping
                    // back by the day number lands on the last day of the previous month. For
                    // example, day 6 minus 6 days is day 0, the previous month's end.
                    if (currentDate.day < 10 && currentDate.month != yearStartMonth) {
                        currentDate.addDays(-currentDate.day);
                    }
                    // A year other than the current service year with nothing reported falls
                    // through and returns day 1 of month 8 of that year.
                    return currentDate;
                }
            } else {
                // Month 7 is the last month of the service year, so the result is pinned to day 31
                // of month 7 of year + 1 instead of moving into the next service year.
                if (lastMonth == 7) {
                    return new CalendarDate(year + 1, lastMonth, 31);
                }
                // Months below 8 belong to year + 1. Day 1 of lastMonth, plus two months, minus
                // one day gives the last day of the month after lastMonth. For example, lastMonth
                // 2 of year Y gives the last day of month 3 of Y + 1.
                date = new CalendarDate((lastMonth < yearStartMonth) ? year + 1 : year, lastMonth, 1);
                date.addMonths(2);
                date.addDays(-1);
            }
            return date;
        }
    }

    /**
     * Fills the spinner with the twelve months of the date's service year and selects the date's
     * month. onDateChanged calls it only while the adapter is empty.
     */
    private void showMonthly(CalendarDate currentDate) {
        ArrayList<GroupFilter> items = new ArrayList<GroupFilter>();
        int selectedIndex = addMonthItems(this, currentDate, items);
        displayedYear = currentDate.serviceYear();
        monthAdapter.setTitleAndItems(getString(R.string.loc_reportMonthly), items);
        monthAdapter.selectPosition(selectedIndex);
    }

    private void onTimerButtonClick() {
        toggleTimer(true);
    }

    private boolean isTimerRunning() {
        return timerRunning;
    }

    private boolean isStopwatchRunning() {
        // Reflects the service's notification, unlike isTimerRunning, which reflects the local UI
        // flag.
        return (stopwatchService != null && stopwatchService.isNotificationShown());
    }

    /**
     * The binding is made on the application context, which lets onDestroy leave it in place while
     * the timer runs.
     */
    private void bindStopwatchService() {
        Intent intent = new Intent(this, StopwatchService.class);
        recordArgs.putIntoIntent(intent);
        stopwatchConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                stopwatchService = ((StopwatchService.LocalBinder) service).getService();
                Bundle state = stopwatchService.getState();
                // The running stopwatch belongs to another record
                if (state != null && state.getLong("_id", -1) != args.getLong("_id", -1)) {
                    // The reference is dropped before unbinding, so later calls such as
                    // startStopwatch, onTimeChanged and updateSecondsFromStopwatch do nothing. The
                    // timer button is disabled for this record.
                    stopwatchService = null;
                    unbindStopwatch();
                    timerFab.setEnabled(false);
                    return;
                }
                stopwatchService.setPublisherState(recordArgs);
                // The service is already counting, so only the UI and tick loop are started, with
                // vibrate false so the service is not started again.
                if (stopwatchService.isRunning()) {
                    startStopwatch(false);
                }
                // A bundle held by a service that shows its notification takes over args and the
                // detail fragment. Otherwise the service is reset and seeded from the current
                // args.
                if (state != null && isStopwatchRunning()) {
                    args = state;
                    pagerAdapter.setStopwatchBundle(state);
                    dataChanged = args.getBoolean("dataChanged", false);
                } else {
                    stopwatchService.reset();
                    stopwatchService.restoreState(args);
                    stopwatchService.restoreTime();
                }
                // Registered once per activity and unregistered in onDestroy.
                if (stopwatchReceiver == null) {
                    stopwatchReceiver = createReceiver();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("Chrono2");
                    intentFilter.addAction("Placements2");
                    intentFilter.addAction("Videos2");
                    registerReceiver(stopwatchReceiver, intentFilter);
                }
                // A ChronoStarted2 flag restored from the draft starts the service itself, because
                // vibrate is true here.
                if (args.getBoolean("ChronoStarted2", false)) {
                    startStopwatch(true);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Stops the service and drops the reference, so timer calls become no-ops until
                // the next bind.
                releaseStopwatch();
            }
        };
        getApplicationContext().bindService(intent, stopwatchConnection, Context.BIND_AUTO_CREATE);
    }

    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Chrono2 switches only the UI state. Placements2 and Videos2 trigger the detail
                // fragment's placements and video clicks.
                if (action.equals("Chrono2")) {
                    toggleTimer(false);
                } else if (action.equals("Placements2")) {
                    pagerAdapter.clickPlacements();
                } else if (action.equals("Videos2")) {
                    pagerAdapter.clickVideo();
                }
            }
        };
    }

    private void unbindStopwatch() {
        // Nulling the connection makes a second call do nothing. Both the mismatch path and
        // onDestroy can reach this method.
        if (stopwatchConnection != null) {
            getApplicationContext().unbindService(stopwatchConnection);
            stopwatchConnection = null;
        }
    }

    private void releaseStopwatch() {
        if (stopwatchService != null) {
            stopwatchService.stop();
            stopwatchService = null;
        }
    }

    private void startStopwatch(Boolean vibrate) {
        // Without a bound service nothing happens, which covers monthly mode, where the service is
        // never bound.
        if (stopwatchService == null) return;
        // If the detail fragment does not exist yet, args are stored for it with a chronoStarted
        // flag; see DetailPagerAdapter.forwardStart.
        pagerAdapter.forwardStart(vibrate, args);
        if (vibrate) {
            stopwatchService.start();
            AppUtils.hideSoftKeyboard(this);
        }
        // The first tick is one second away, and showTimerState sets the flag that makes each tick
        // reschedule itself.
        tickHandler.sendMessageDelayed(Message.obtain(tickHandler, 2), 1000);
        showTimerState();
    }

    private void stopTimer(Boolean vibrate) {
        // Only the button path calls pause on the service. The broadcast path just updates the
        // UI.
        if (vibrate) {
            stopwatchService.pause();
        }
        tickHandler.removeMessages(2);
        showStoppedState();
        // Once stopped, the detail fragment's text editing is turned back on.
        pagerAdapter.enableTextEdit();
    }

    private void showTimerState() {
        // The flag and the icon change together, so isTimerRunning always matches what the button
        // shows.
        timerRunning = true;
        timerFab.setIcon(R.drawable.ic_timer_off_white_24px);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void showStoppedState() {
        timerRunning = false;
        timerFab.setIcon(R.drawable.ic_timer_white_24px);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    private void saveBoolean(String key) {
        prefsEditor.putBoolean(key, args.getBoolean(key));
    }

    private boolean handleBack() {
        // While the timer runs, leaving keeps the draft and the service binding, and no
        // confirmation is shown. Otherwise the cancel flow runs. Always returns true so the key is
        // consumed.
        if (isTimerRunning()) {
            finishCancelled();
        } else {
            confirmCancel();
        }
        return true;
    }

    private boolean confirmCancel() {
        // Unsaved changes bring up a yes/no dialog, and only "yes" discards. It returns false
        // because the discard may happen later, from the dialog.
        if (dataChanged) {
            new AlertDialog.Builder(this).setTitle(R.string.loc_serviceRecord)
                    .setIcon(AppUtils.resolveThemeResourceId(this, R.attr.com_ic_warning))
                    .setMessage(R.string.com_cancelRecord_2)
                    .setPositiveButton(R.string.com_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            discardAndFinish();
                        }
                    }).setNegativeButton(R.string.com_no, null).show();
            return false;
        }
        discardAndFinish();
        return true;
    }

    private void discardAndFinish() {
        // Stops the service, resets the fragment's report store with errors reported, deletes the
        // draft, then finishes with RESULT_CANCELED.
        releaseStopwatch();
        pagerAdapter.resetReportStore();
        clearPreferences();
        finishCancelled();
    }

    private void finishCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void confirmDelete() {
        // The dialog text comes from the detail fragment's summary. On confirmation the fragment's
        // confirmAndDeleteRecord runs.
        AppUtils.showDeleteConfirm(this, pagerAdapter.getSummary(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pagerAdapter.confirmAndDeleteRecord();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read and the theme is set before super.onCreate, because the theme must
        // be in place before any views are inflated.
        args = getIntent().getExtras();
        recordArgs = new PublisherState(args);
        if (!recordArgs.isFromMain()) {
            setTheme(R.style.loc_themePublisherWithoutActionbar);
        }
        super.onCreate(savedInstanceState);
        context = this;
        // A missing or -1 _id marks a new record, which controls the draft and the visibility of
        // the delete item.
        isNewRecord = (args.getLong("_id", -1) == -1);
        isMonthly = args.getInt("IsMonthly", 0) == 1;
        AppUtils.setupActivityToolbar(this, R.layout.com_activity_toolbar_viewpager_fab2, R.string.loc_service, !isMonthly);

        if (isNewRecord) {
            SharedPreferences prefs = getRecordPreferences(this, recordArgs);
            initEditor(prefs);
            // The draft is merged into the extras only on a fresh start. After recreation the
            // fragments bring back their own state.
            if (savedInstanceState == null) {
                restoreState(prefs, args);
            }
        }
        timerFab = (FloatingActionButton) findViewById(R.id.fabAction);
        timerFab.setIcon(R.drawable.ic_timer_white_24px);
        timerFab.setVisibility(View.VISIBLE);
        timerFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimerButtonClick();
                // After the toggle, a running timer also brings up the background-apps dialog.
                if (isTimerRunning()) {
                    AppUtils.showBackgroundAppsDialog(context, R.string.loc_ProtectedApps_Timer_2);
                }
            }
        });
        addFab = (FloatingActionButton) findViewById(R.id.fabAdd);
        addFab.setVisibility(View.GONE);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerAdapter.startNewVisit();
            }
        });
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // Monthly mode picks a month from a spinner, and each non-keyboard selection loads that
        // month's last day into the detail fragment. The other mode puts a clickable date title
        // into the toolbar that opens the fragment's date picker.
        if (isMonthly) {
            monthAdapter = new NavigationSpinnerAdapter(this);
            monthAdapter.setOnNavigationListener(new NavigationSpinnerAdapter.OnNavigationListener() {
                @Override
                public void onNavigationSelected(int selectedIndex, long itemId, boolean suppressCallback) {
                    if (!suppressCallback) {
                        pagerAdapter.loadRecordInfo(ServiceDetailSave.createMonthForCount(itemId, displayedYear));
                    }
                }
            });
        } else {
            View firstCustomView = NavigationSpinnerAdapter.createSelectedView(actionBar.getThemedContext());
            firstCustomView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            firstCustomView.setClickable(true);
            titleView = (TextView) firstCustomView.findViewById(R.id.txtTitle);
            subtitleView = (TextView) firstCustomView.findViewById(R.id.txtSubTitle);
            firstCustomView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pagerAdapter.showDatePicker();
                }
            });
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.addView(firstCustomView);
        }
        ViewPager pager = (ViewPager) findViewById(R.id.container);
        // The adapter receives args after the draft merge, so the detail fragment's arguments
        // include the restored values.
        pagerAdapter = new DetailPagerAdapter(this, pager, recordArgs, args);
        pagerAdapter.addTabFromResource(R.string.loc_Detail, 0);
        // Monthly mode keeps only the detail tab and hides both buttons.
        if (isMonthly) {
            timerFab.setVisibility(View.GONE);
            addFab.setVisibility(View.GONE);
        } else {
            pagerAdapter.addTabFromResource(R.string.loc_ReturnVisit_plural, 1);
        }
        pagerAdapter.selectPosition(0);
        pagerAdapter.setTabChangeListener(new TabChangeListener() {
            @Override
            public void onTabChanged(int index, int id, boolean suppressSelection) {
                FloatingActionButton hideFab;
                // Tab 0 shows the timer button and hides the add button, and any other tab does
                // the reverse.
                if (id == 0) {
                    timerFab.setVisibility(View.VISIBLE);
                    hideFab = addFab;
                } else {
                    addFab.setVisibility(View.VISIBLE);
                    hideFab = timerFab;
                }
                hideFab.setVisibility(View.GONE);
            }
        });
        // After recreation the saved flag wins. For a new record on a fresh start, the flag comes
        // from the extras, which may include the draft's value.
        if (savedInstanceState != null) {
            dataChanged = savedInstanceState.getBoolean("dataChanged", false);
        } else if (isNewRecord) {
            dataChanged = args.getBoolean("dataChanged", false);
            // The shortcut is created only for new, non-monthly records, and only on a fresh
            // start.
            if (recordArgs.getIsMonthly() == 0) {
                AttendanceSaver.reportShortcutUsed(this, recordArgs.getId());
            }
        }
        // The stopwatch exists only outside monthly mode. In monthly mode stopwatchService stays
        // null, and every timer call returns early.
        if (!isMonthly) {
            bindStopwatchService();
        }
    }

    public static CalendarDate createMonthForCount(long monthId, int year) {
        // monthId is a month id from addMonthItems, and ids below 8 belong to year + 1. The result is
        // the month's last day. For example, monthId 2 and year Y give the last day of month 2 of Y +
        // 1, while monthId 9 gives the last day of month 9 of Y.
        CalendarDate newDate = new CalendarDate((monthId < 8L) ? year + 1 : year, (int) monthId, 1);
        newDate.addMonths(1);
        newDate.addDays(-1);
        return newDate;
    }

    private static String formatMonthLabel(Context context, int m, String year) {
        CharSequence label = DateUtils.formatMonthWithSuffix(context, m, year);
        return label.toString();
    }

    public void updateSecondsFromStopwatch() {
        // Pushes the service time into the detail fragment and keeps Seconds in args, so the next
        // saveState writes the current value.
        if (stopwatchService != null) {
            TimeOfDay time = stopwatchService.getTimeData();
            pagerAdapter.updateStopwatch(time);
            args.putInt("Seconds", time.seconds);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 2 is handled whatever the result code. The row is reloaded by idReturnVisit, and
        // its counts go to the adapter when it is found.
        if (requestCode == 2) {
            pagerAdapter.refreshReturnVisits();
            returnVisitData = ReportHelper.loadReturnVisitBundle(intent.getExtras().getLong("idReturnVisit"), this);
            if (returnVisitData != null) {
                pagerAdapter.setReturnVisitCounts(returnVisitData.getInt("ReturnVisit"), returnVisitData.getInt("BibleStudy"));
                return;
            }
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    pagerAdapter.refreshReturnVisits();
                    Bundle publisherArgs = intent.getExtras();
                    pagerAdapter.setReturnVisitCounts(publisherArgs.getInt("ReturnVisit"), publisherArgs.getInt("BibleStudy"));
                    break;
                }
                case 3: {
                    pagerAdapter.refreshReturnVisits();
                    break;
                }
                case 4: {
                    pagerAdapter.saveAndClose();
                    break;
                }
                case 5: {
                    pagerAdapter.removeAndClose();
                    break;
                }
                case 7: {
                    // Codes 7 and 6 pass the returned id and name to the detail fragment, with 1
                    // and 0 as its bibleStudy flag.
                    pagerAdapter.startFromIntent(intent, 1);
                    break;
                }
                case 6: {
                    pagerAdapter.startFromIntent(intent, 0);
                    break;
                }
            }
        }
    }

    /**
     * Opened on first use, either by resolveStartMonth or by deleteRecord, and reused until
     * onDestroy.
     */
    private AttendanceSaver getRecordDb() {
        if (recordDb == null) {
            recordDb = new AttendanceSaver(this, false, recordArgs);
            recordDb.initialize();
        }
        return recordDb;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // These ids match the items added in onItemContextMenu.
        switch (item.getItemId()) {
            case 10:
                addReturnVisit();
                return true;
            case 11:
                editReturnVisit();
                return true;
            case 12:
                deleteReturnVisit();
                return true;
            case 14:
                openInterested();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    private void addReturnVisit() {
        // The selected row's counts are passed negated before the detail opens with request code
        // 2. The result handler then passes the reloaded row's counts.
        updateCounters();
        ReportHelper.startInterestedDetailForService(recordArgs, this, returnVisitData.getLong("idInterested"), returnVisitData.getLong("_id"), returnVisitData.getLong("idService"), 2, true);
    }

    private void editReturnVisit() {
        // Request code 1. On RESULT_OK, the counts in the returned extras are passed to the
        // adapter.
        ReportHelper.startServiceSaveForInterested(recordArgs, this, returnVisitData, 1, true);
    }

    private void deleteReturnVisit() {
        AppUtils.showDeleteConfirm(this, ReportHelper.formatPublisherHour(returnVisitData, this), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list is refreshed only when the database reset succeeded.
                if (deleteRecord()) {
                    pagerAdapter.refreshReturnVisits();
                }
            }
        });
    }

    private boolean deleteRecord() {
        try {
            // On success the row's counts are passed negated. Any exception is reported, and false
            // is returned.
            if (getRecordDb().resetServiceId(returnVisitData.getLong("_id"))) {
                updateCounters();
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.report(e, this);
        }
        return false;
    }

    private void updateCounters() {
        // Passes the current row's visit and study counts negated.
        pagerAdapter.setReturnVisitCounts(-returnVisitData.getInt("ReturnVisit"), -returnVisitData.getInt("BibleStudy"));
    }

    private void openInterested() {
        // Request code 3 refreshes the return-visit list on RESULT_OK.
        ReportHelper.startInterestedDetail(recordArgs, this, returnVisitData.getLong("idInterested"), 3);
    }

    private void clearPreferences() {
        if (prefsEditor != null) {
            // commit writes synchronously, so the draft is gone before the activity finishes.
            prefsEditor.clear().commit();
        }
    }

    private void saveState() {
        // Rewrites every draft key from args on each state change. apply writes in the background.
        if (prefsEditor != null) {
            saveInt("Year");
            saveInt("Month");
            saveInt("Day");
            saveInt("Hours");
            saveInt("Minutes");
            saveInt("Seconds");
            saveInt("HoursLDC");
            saveInt("MinutesLDC");
            saveInt("Miles");
            saveInt("Books");
            saveInt("Brochures");
            saveInt("Magazines");
            saveInt("Placements");
            saveInt("Video");
            saveInt("ReturnVisits");
            saveInt("BibleStudies");
            saveInt("PioneerReport");
            saveString("Notes");
            saveBoolean("dataChanged");
            prefsEditor.apply();
        }
    }

    private void saveString(String key) {
        prefsEditor.putString(key, args.getString(key));
    }

    private void restoreString(Bundle bundle, SharedPreferences prefs, String key) {
        // Like the other restore helpers, an absent key leaves the bundle unchanged.
        if (prefs.contains(key)) {
            bundle.putString(key, prefs.getString(key, ""));
        }
    }

    @Override
    public void onSaved() {
        // A successful save stops the service, deletes the draft and returns RESULT_OK.
        releaseStopwatch();
        clearPreferences();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);
        MenuItem deleteItem = menu.findItem(R.id.com_menu_delete);
        // A new record has nothing to delete, so the item is hidden.
        if (isNewRecord) {
            deleteItem.setVisible(false);
        } else {
            deleteItem.setTitle(getString(R.string.com_menu_delete, getString(R.string.loc_service)));
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Closes the database, clears the month list, and unregisters the receiver registered in
        // bindStopwatchService.
        if (recordDb != null) {
            recordDb.close();
            recordDb = null;
        }
        if (monthAdapter != null) {
            monthAdapter.clear();
        }
        if (stopwatchReceiver != null) {
            unregisterReceiver(stopwatchReceiver);
        }
        // A running timer keeps the service alive
        if (!isTimerRunning()) {
            unbindStopwatch();
            releaseStopwatch();
        }
        tickHandler.removeMessages(2);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the back key through the same timer-aware flow as the home button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return handleBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.com_menu_delete: {
                confirmDelete();
                return true;
            }
            case android.R.id.home:
                return handleBack();
            case R.id.com_menu_cancel: {
                confirmCancel();
                return true;
            }
            // Save is delegated to the detail fragment's handleBackPressed, and that fragment
            // reports completion through onSaved.
            case R.id.com_menu_save: {
                pagerAdapter.saveRecord();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTimeChanged(int hours, int minutes) {
        // Keeps the service's counted hours and minutes in step with manual edits. It does nothing
        // while unbound.
        if (stopwatchService != null) {
            stopwatchService.setHoursMinutes(hours, minutes);
        }
    }

    @Override
    public void onItemSelected(Cursor cursor, int position, boolean checked) {
        // The row is copied without closing the cursor, because the list still owns it.
        returnVisitData = AppUtils.cursorToBundleNoClose(cursor);
        addReturnVisit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the change flag is stored here, and onCreate reads it back ahead of the extras.
        outState.putBoolean("dataChanged", dataChanged);
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // When no row can be loaded, no items are added and the menu stays empty.
        returnVisitData = ReportHelper.loadReturnVisitFromMenu(menuInfo, this);
        if (returnVisitData != null) {
            menu.setHeaderTitle(ReportHelper.formatPublisherHour(returnVisitData, this));
            String returnVisitName = getString(R.string.loc_ReturnVisit);
            menu.add(0, 10, 0, getString(R.string.com_menu_open, returnVisitName));
            menu.add(0, 11, 0, getString(R.string.com_menu_edit, returnVisitName));
            menu.add(0, 12, 0, getString(R.string.com_menu_delete, returnVisitName));
            menu.add(0, 14, 0, getString(R.string.com_menu_open, getString(R.string.loc_Interested)));
        }
    }

    @Override
    public void onDateChanged(CalendarDate date) {
        // Outside monthly mode the toolbar shows the date and weekday. Monthly mode builds its
        // spinner only the first time.
        if (!isMonthly) {
            titleView.setText(date.formatDate(this));
            subtitleView.setText(date.getWeekdayLong(this));
        } else if (monthAdapter.getCount() == 0) {
            showMonthly(date);
        }
    }

    @Override
    public void onStateChanged(Bundle state) {
        // The flag is stamped into the fragment's bundle before that bundle replaces args. The
        // draft and the service therefore both carry it.
        dataChanged = true;
        state.putBoolean("dataChanged", dataChanged);
        args = state;
        saveState();
        if (stopwatchService != null) {
            stopwatchService.restoreState(args);
        }
    }

    @Override
    public void onRecordChanged(boolean newRecord) {
        // A newly created return visit switches to page 1, the return-visit tab.
        pagerAdapter.refreshReturnVisits();
        if (newRecord) {
            pagerAdapter.selectPage(1);
        }
    }

    /**
     * Creates the two tab fragments, or takes them back after recreation, and keeps references so
     * the activity can forward calls to them. savedState serves as the detail fragment's
     * arguments.
     */
    public static class DetailPagerAdapter extends TabPagerAdapter {
        private PublisherState recordArgs;
        private ServiceReportSaveFragment stopwatchFragment = null;
        private ReturnVisitFragment returnVisitFragment = null;
        private boolean pendingCounts = false;
        private int returnVisitCount;
        private int bibleStudyCount;

        public DetailPagerAdapter(AppCompatActivity ctx, ViewPager pager, PublisherState recordArgs, Bundle recordInfo) {
            super(ctx, pager);
            this.recordArgs = recordArgs;
            // The record bundle becomes savedState, the arguments of the detail fragment.
            setSavedState(recordInfo);
        }

        private Bundle createArgs() {
            // A new record has no _id, so the return-visit tab gets idService -1.
            long id = -1;
            if (savedState.containsKey("_id")) {
                id = savedState.getLong("_id");
            }
            Bundle args = new Bundle();
            args.putLong("idService", id);
            return args;
        }

        public void loadRecordInfo(CalendarDate countDate) {
            // Loads the detail fragment with the record for the given date.
            stopwatchFragment.loadRecordInfo(countDate);
        }

        public void updateStopwatch(TimeOfDay timeData) {
            if (stopwatchFragment != null) {
                stopwatchFragment.setTimeValues(timeData);
            }
        }

        public void forwardStart(Boolean vibrate, Bundle args) {
            // Before the detail fragment exists, args become savedState with chronoStarted set,
            // and createFragment hands them over when the fragment is built.
            if (stopwatchFragment != null) {
                stopwatchFragment.onChronoStateChanged(vibrate, args);
            } else {
                savedState = args;
                savedState.putBoolean("chronoStarted", true);
            }
        }

        public void setStopwatchBundle(Bundle state) {
            // Follows the same rule: the fragment reloads at once, or the bundle waits in
            // savedState.
            if (stopwatchFragment != null) {
                stopwatchFragment.reloadFromBundle(state);
            } else {
                savedState = state;
            }

        }

        public void setReturnVisitCounts(int returnCount, int bibleCount) {
            // Only the latest pair is kept, so a later call replaces counts not yet applied. They
            // are applied at once when the return-visit fragment is attached, and otherwise when
            // the detail fragment is configured.
            pendingCounts = true;
            returnVisitCount = returnCount;
            bibleStudyCount = bibleCount;
            if (returnVisitFragment != null) {
                applyPendingCounts();
            }
        }

        public void startFromIntent(Intent intent, int bibleStudy) {
            // Starts the detail fragment's return-visit flow with the returned _id and FullName.
            Bundle args = intent.getExtras();
            stopwatchFragment.startReturnVisitDetail(1, bibleStudy, args.getLong("_id"), args.getString("FullName"), 1);
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    stopwatchFragment = new ServiceReportSaveFragment();
                    stopwatchFragment.setArguments(savedState);
                    return stopwatchFragment;
                case 1:
                    returnVisitFragment = new ReturnVisitFragment();
                    returnVisitFragment.setVisitStateFromBundle(recordArgs, createArgs());
                    return returnVisitFragment;
            }
            return new Fragment();
        }

        @Override
        public void configureFragment(Fragment fragment, int position) {
            // Runs for fragments reattached after recreation, restoring the references. Pending
            // counts are flushed once the detail fragment is known.
            switch (position) {
                case 0: {
                    stopwatchFragment = (ServiceReportSaveFragment) fragment;
                    if (pendingCounts) {
                        applyPendingCounts();
                    }
                    break;
                }
                case 1: {
                    returnVisitFragment = (ReturnVisitFragment) fragment;
                    break;
                }
            }
        }

        public void saveRecord() {
            stopwatchFragment.handleBackPressed();
        }

        public void saveAndClose() {
            stopwatchFragment.saveAndClose();
        }

        public void removeAndClose() {
            stopwatchFragment.removeAndClose();
        }

        public void resetReportStore() {
            try {
                stopwatchFragment.resetReportStore();
            } catch (Exception e) {
                ErrorReporter.report(e, activity);
            }
        }

        public void refreshReturnVisits() {
            // Does nothing until the return-visit tab has been created.
            if (returnVisitFragment != null) {
                returnVisitFragment.updateCountText();
            }
        }

        public void applyPendingCounts() {
            // The counts are written to the detail fragment, and the pending flag is cleared so
            // the same pair is not applied twice.
            stopwatchFragment.setVisitCounts(returnVisitCount, bibleStudyCount);
            pendingCounts = false;
        }

        public void confirmAndDeleteRecord() {
            // Called from the delete confirmation dialog.
            stopwatchFragment.confirmAndDeleteRecord();
        }

        public void showDatePicker() {
            stopwatchFragment.showDatePicker();
        }

        public String getSummary() {
            // Supplies the text shown in the delete confirmation dialog.
            return stopwatchFragment.getSummary();
        }

        public void enableTextEdit() {
            // Guarded, because stopTimer can run before the detail fragment exists.
            if (stopwatchFragment != null) {
                stopwatchFragment.enableTextEdit();
            }
        }

        public void startNewVisit() {
            stopwatchFragment.startNewVisit();
        }

        public void clickPlacements() {
            stopwatchFragment.clickPlacements();
        }

        public void clickVideo() {
            stopwatchFragment.clickVideo();
        }
    }
}
