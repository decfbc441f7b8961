/*
 * Edits one service report record, as a monthly form or a daily form depending on the "IsMonthly"
 * argument, which also picks the layout. Values flow from the args Bundle into EditPlacement rows
 * through populateFields, and back out through putState, which feeds both onSaveInstanceState and
 * the state bundle sent to the host. Each button listener changes a row and then reports through
 * ServiceReportCallbacks, so the hosting activity tracks the form live. Storage goes through one
 * AttendanceSaver that getReportStore opens lazily and onStop closes. Leaving the form runs
 * handleBackPressed, then canCreateReport, then hasUnsavedChanges; that last step either saves at
 * once or shows an adjustments warning whose buttons continue the flow.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.PopupMenuHelper;
import com.service.common.PopupMenuHelper.MenuItemClickListener;
import com.service.common.RecordFragment;
import com.service.reports.EditPlacement.ButtonClickListener;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;

/**
 * Implementing ButtonClickListener lets plain counter rows report any button press through
 * onButtonClick, which only pushes the new state to the host.
 */
public class ServiceReportSaveFragment extends RecordFragment implements ButtonClickListener {
    /**
     * Starts as the no-op callbacks and goes back to them in onDetach, so listeners can call the
     * host before attach or after detach without null checks.
     */
    private ServiceReportCallbacks activity = sDummyCallbacks;
    /**
     * Created and opened on first use by getReportStore, then closed and nulled in onStop so the
     * next use reopens it.
     */
    private AttendanceSaver mData;
    /**
     * Built from the arguments in onCreate; it supplies the name, pioneer setting and display
     * preferences, and is copied into launched intents and state bundles.
     */
    private ReportHelper.PublisherState mReportSettings;
    private EditPlacement mHours;
    private EditPlacement mMinutes;
    private EditPlacement mMiles;
    private EditPlacement mPlacements;
    private EditPlacement mVideo;
    private EditPlacement mBooks;
    private EditPlacement mTracts;
    private EditPlacement mMagazines;
    private EditPlacement mReturnVisits;
    private EditPlacement mBibleStudies;
    /**
     * Separate LDC rows exist only in the monthly layout; in the daily layout these stay null and
     * the checkbox mLDC is used instead.
     */
    private EditPlacement mHoursLdc;
    private EditPlacement mMinutesLdc;
    private TextView mPublisher;
    private RadioButton mPubRadio;
    private RadioButton mPioAuxRadio;
    private RadioButton mPioRegRadio;
    private RadioButton mPioSpeRadio;
    private EditText mNotes;
    /**
     * Bound only in the daily layout; the getters below check mIsMonthly first, so a monthly form
     * never reads it.
     */
    private CheckBox mLDC;
    private DateUtils.CalendarDate mRecordDate;
    /**
     * Baseline values: first the fragment arguments, later replaced by saved instance state or
     * reloadFromBundle; populateFields reads it and hasUnsavedChanges compares the form against
     * it.
     */
    private Bundle args;
    private boolean mIsMonthly;
    /**
     * Set when the loaded minutes were negative: the minutes row shows the absolute value and
     * getSignedMinutes puts the sign back on save.
     */
    private boolean mNegativeMinutes;
    /**
     * True while onCreateView wires and fills the form, so the radio and checkbox listeners don't
     * push state for changes made by loading.
     */
    private boolean mInitializing;
    
    /**
     * Empty implementations, so calls made while no activity is attached are dropped.
     */
    private static ServiceReportCallbacks sDummyCallbacks = new ServiceReportCallbacks() {
        @Override
        public void onTimeChanged(int hours, int minutes) {
        }

        @Override
        public void onDateChanged(DateUtils.CalendarDate date) {
        }

        @Override
        public void onRecordChanged(boolean allowDelete) {
        }

        @Override
        public void onStateChanged(Bundle state) {
        }

        @Override
        public void onSaved() {
        }
    };
    
    /**
     * Opens a short-lived store to get the adjustment month and targets AdjustmentsDetailSave. If
     * this date already has an entry and forceAdd is false, it puts this report's values in
     * negated form under keys with the pioneer suffix. For example, type 0 with Hours 12 gives
     * "Hours" = -12 and "ReportCount" = -1, so the adjustments screen starts with the stored
     * report taken out. The finally block closes the store on every path.
     */
    public static Intent buildSaveIntent(Activity parent, Bundle args, boolean forceAdd) {
        AttendanceSaver data = new AttendanceSaver(parent, true);
        Intent intent;
        try {
            data.open();
            intent = new Intent(parent, AdjustmentsDetailSave.class);
            data.getAdjustmentMonth().putIntoIntent(intent);
            
            // createSaveIntent passes hasNoRecord() as forceAdd, so a record that was never saved
            // has nothing subtracted.
            if (!forceAdd && data.hasEntryForDate(new DateUtils.CalendarDate(args))) {
                String suffix = reportKeyFor(args.getInt("PioneerReport"));
                // Type 3 maps to a null suffix, and then no totals are written; the intent still
                // carries the adjustment month.
                if (suffix != null) {
                    intent.putExtra("ReportCount" + suffix, -1);
                    intent.putExtra("Hours" + suffix, -args.getInt("Hours"));
                    intent.putExtra("Minutes" + suffix, -args.getInt("Minutes"));
                    intent.putExtra("ReturnVisits" + suffix, -args.getInt("ReturnVisits"));
                    intent.putExtra("BibleStudies" + suffix, -args.getInt("BibleStudies"));
                    intent.putExtra("HasData", true);
                }
            }
        } finally {
            data.close();
        }
        return intent;
    }

    /**
     * Passes 0 as the person id and null as the name, so startReturnVisitDetail adds no person
     * extras and the detail screen opens without a preselected person.
     */
    private void selectRecord(int returnVisit, int bibleStudy, int requestCode) {
        startReturnVisitDetail(returnVisit, bibleStudy, 0, null, requestCode);
    }
    
    /**
     * Yes and No run the caller's listeners; the neutral Cancel has a null listener and only
     * dismisses the dialog, which ends the flow.
     */
    public static void showAdjustmentsWarning(Context c, DateUtils.CalendarDate date, DialogInterface.OnClickListener yes,
        DialogInterface.OnClickListener no) {
        
        new AlertDialog.Builder(c)
            .setTitle(R.string.loc_reportMonthly)
            .setIcon(AppUtils.resolveThemeResourceId(c, R.attr.com_ic_warning))
            .setMessage(ErrorReporter.joinMessages(
                c.getString(R.string.loc_adjustments_adding1, date.formatMonthAndYear(c)),
                c.getString(R.string.loc_adjustments_adding2)
            ))
            .setPositiveButton(R.string.com_yes, yes)
            .setNegativeButton(R.string.com_no, no)
            .setNeutralButton(android.R.string.cancel, null)
            .show();
    }

    // region Helpers
    private OnClickListener mHourIncrement = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The value changes first, so both notifications carry the new hours.
            mHours.increment();
            notifyTimeChanged();
            notifyDataChanged();
        }
    };
    private OnLongClickListener mHourIncrement10 = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // A long press adds ten hours in one step.
            mHours.addValue(10);
            notifyTimeChanged();
            notifyDataChanged();
            return true;
        }
    };
    private OnClickListener mHourDecrement = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Notifies only when decrement reports a change, so pressing minus at its lower limit
            // sends nothing.
            if (mHours.decrement()) {
                notifyTimeChanged();
                notifyDataChanged();
            }
        }
    };
    private OnLongClickListener mHourClear = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            mHours.clear();
            notifyTimeChanged();
            notifyDataChanged();
            return true;
        }
    };
    private OnLongClickListener mMinuteIncrement1 = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press on plus adds a single minute, wrapped at 60 by adjustMinutes.
            adjustMinutes(1);
            return true;
        }
    };
    private OnLongClickListener mMinuteClear = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press on minus zeroes the minutes; the hours are left as they are.
            mMinutes.clear();
            notifyTimeChanged();
            notifyDataChanged();
            return true;
        }
    };
    private OnClickListener mMinuteIncrement5 = new OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustMinutes(5);
        }
    };
    private OnClickListener mMinuteIncrement15 = new OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustMinutes(15);
        }
    };
    private OnClickListener mMinuteDecrement5 = new OnClickListener() {
        @Override
        public void onClick(View v) {
            subtractMinutes(5);
        }
    };
    private OnClickListener mMinuteDecrement15 = new OnClickListener() {
        @Override
        public void onClick(View v) {
            subtractMinutes(15);
        }
    };
    private OnClickListener mMinuteLdcIncrement5 = new OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustLdcMinutes(5);
        }
    };
    private OnClickListener mMinuteLdcDecrement5 = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Wraps below zero within the hour: 0 - 5 = -5 becomes 55. No hour is borrowed.
                int min = mMinutesLdc.getValue() - 5;
                if (min < 0) {
                    min = min + 60;
                }
                mMinutesLdc.setValue(min);
            } catch (Exception ex) {
                ErrorReporter.reportError(ex, context);
            }
        }
    };
    private OnLongClickListener mMinuteLdcIncrement1 = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            adjustLdcMinutes(1);
            return true;
        }
    };
    private OnClickListener mReturnVisitIncrement = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // A plain click on plus picks a person instead of just counting, so the visit is
            // stored as its own record linked to this report.
            showPersonMenu(mReturnVisits, RETURNVISIT);
        }
    };
    private OnClickListener mBibleStudyIncrement = new OnClickListener() {
        @Override
        public void onClick(View view) {
            showPersonMenu(mBibleStudies, BIBLESTUDY);
        }
    };
    private OnClickListener mReturnVisitDecrement = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only acts when the count is positive; deleteEntry removes a stored visit, not just
            // the number.
            if (mReturnVisits.getValue() > 0) {
                deleteEntry(false);
            }
        }
    };
    private OnClickListener mBibleStudyDecrement = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mBibleStudies.getValue() > 0) {
                deleteEntry(true);
            }
        }
    };
    private OnLongClickListener mReturnVisitClear = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (mReturnVisits.getValue() > 0) {
                // Clearing runs only from the confirmation dialog's listener; the dialog shows the
                // report summary.
                AppUtils.showConfirmDialogRes(context, getSummary(), R.string.loc_clearReturnVisits,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearEntries(false);
                        }
                    }
                );
            }
            return true;
        }
    };
    private OnLongClickListener mBibleStudyClear = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (mBibleStudies.getValue() > 0) {
                AppUtils.showConfirmDialogRes(context, getSummary(), R.string.loc_clearBibleStudies,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearEntries(true);
                        }
                    }
                );
            }
            return true;
        }
    };

    /**
     * These codes are also passed as the bibleStudy argument of startReturnVisitDetail and
     * updateReturnVisit, so BIBLESTUDY (1) doubles as the flag value 1.
     */
    private static final int RETURNVISIT = 0;
    private static final int BIBLESTUDY = 1;

    /**
     * Lists the interested people for the record date, students only for BIBLESTUDY, in a popup
     * under the row's plus button, together with the add and search items from R.menu.service.
     * With no rows, a null cursor or an error, it falls through to the search screen instead. The
     * return inside the try still runs finally, so the cursor is closed before any item is
     * clicked; the click listener therefore uses only data copied into the items.
     */
    private void showPersonMenu(final EditPlacement row, final int recordType) {
        Cursor people = null;
        PopupMenuHelper menu = null;
        try {
            people = getReportStore().queryInterested(recordType == BIBLESTUDY, mRecordDate);
            if (people != null && people.getCount() > 0) {
                menu = new PopupMenuHelper(context, row.getButtonPlus(), R.menu.service, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                int nameColumn = people.getColumnIndex("FullName");
                int idColumn = people.getColumnIndex("_id");
                int returnVisitColumn = people.getColumnIndex("ReturnVisit");
                int sortOrder = 0;
                
                do {
                    Menu men = menu.getMenu();
                    long id = people.getLong(idColumn); 
                    // The item id is the negated row id, so person items can be told apart from
                    // resource ids in the switch below. For example, row 42 becomes item -42, and
                    // the default branch negates it back to 42.
                    MenuItem item = men.add(Menu.NONE, (int)-id, sortOrder, people.getString(nameColumn));
                    // People without a linked return visit get a grey star and no intent. The
                    // others carry that visit's id in an intent, which the click handler uses to
                    // attach the existing visit directly.
                    if (people.isNull(returnVisitColumn)) {
                        item.setIcon(R.drawable.ic_star_grey_24px);
                    } else {
                        item.setIcon(R.drawable.ic_goals_24dp);
                        Intent intent = new Intent();
                        intent.putExtra("ReturnVisit", people.getLong(returnVisitColumn));
                        item.setIntent(intent);
                    }
                    sortOrder++;
                } while (people.moveToNext());
                
                menu.setItemClickListener(new MenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.com_menu_add:
                                Activity parent = getActivity();
                                Intent intent = new Intent(parent, InterestedDetailSave.class);
                                mReportSettings.putIntoIntent(intent);
                                intent.putExtra("Student", recordType == BIBLESTUDY);
                                // Request code 7 for a student and 6 otherwise; the host activity
                                // handles the result.
                                parent.startActivityForResult(intent, recordType == BIBLESTUDY ? 7 : 6);
                                return true;
                            case R.id.menu_search:
                                // Search opens the return-visit detail with no preset person, the
                                // same screen used as the fallback below.
                                selectRecord(1, recordType, 1);
                                return true;
                            default:
                                Intent data = item.getIntent(); 
                                if (data == null) {
                                    // A person with no existing visit opens the detail screen
                                    // prefilled with that person's id and name.
                                    startReturnVisitDetail(1, recordType, -item.getItemId(), item.getTitle().toString(), 1);
                                } else {
                                    // add visit:
                                    getReportStore().updateReturnVisit(
                                        data.getExtras().getLong("ReturnVisit"),
                                        recordId,
                                        1,
                                        recordType
                                    );
                                    // Adds one return visit in every case, and one Bible study
                                    // only when recordType is BIBLESTUDY (1), matching the flags
                                    // given to updateReturnVisit.
                                    setVisitCounts(1, recordType);
                                    ErrorReporter.showMessage(context, R.string.loc_ReturnVisit_added);
                                    activity.onRecordChanged(true);
                                }
                                return true;
                        }
                    }
                });
                menu.show();
                // Skips the fallback below; the popup handles the rest.
                return;
            }
        } catch (Exception ex) {
            ErrorReporter.reportError(ex, context);
        } finally {
            if (people != null) {
                people.close();
            }
        }
        // Reached when nobody matched or the query failed.
        selectRecord(1, recordType, 1);
    }

    /**
     * Uses the first detail row for this record. An idService of -1 deletes the visit row itself;
     * any other value resets its service id, which only unlinks it. On success, each counter whose
     * flag column is 1 goes down by one, so a row flagged as both lowers both counters.
     */
    private void deleteEntry(Boolean student) {
        Cursor enteredData = null;
        try {
            enteredData = getReportStore().getPublisherDetails(recordId, student);
            if (enteredData.getCount() == 0) {
                ErrorReporter.showNotice(getActivity(), R.string.com_NoRecordFound);
            } else {
                boolean success;
                if (enteredData.getLong(enteredData.getColumnIndex("idService")) == -1) {
                    success = getReportStore().deleteReturnVisit(enteredData.getLong(enteredData.getColumnIndex("_id")));
                } else {
                    success = getReportStore().resetServiceId(enteredData.getLong(enteredData.getColumnIndex("_id")));
                }
                if (success) {
                    if (enteredData.getInt(enteredData.getColumnIndex("ReturnVisit")) == 1) {
                        mReturnVisits.decrement();
                    }
                    if (enteredData.getInt(enteredData.getColumnIndex("BibleStudy")) == 1) {
                        mBibleStudies.decrement();
                    }
                    notifyDataChanged();
                    ErrorReporter.showNotice(getActivity(), student ? R.string.loc_BibleStudy_delete : R.string.loc_ReturnVisit_delete);
                }
            }
        } catch (Exception ex) {
            ErrorReporter.reportError(ex, context);
        } finally {
            if (enteredData != null) {
                enteredData.close();
            }
        }
        // Runs after every path, including failure and the no-record notice, so the host is told
        // that deleting the record is not allowed.
        activity.onRecordChanged(false);
    }
    
    /**
     * Returns true when the caller can go ahead at once. Returns false when an entry already
     * exists for the date: the warning is then shown and its Yes or No listener continues the
     * flow.
     */
    private boolean confirmOverwrite(DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        if (!getReportStore().hasEntryForDate(mRecordDate)) {
            return true;
        }
        showAdjustmentsWarning(context, mRecordDate, yes, no);
        return false;
    }
    
    /**
     * Reads the goals for the given period. Notes are only filled when the field is still empty,
     * so notes loaded earlier win. Returns true only when a row exists and its Pioneer value is 0
     * to 3 and has selected a radio; no row, an unknown code or an error returns false.
     */
    private boolean loadPeriod(ReportHelper.ServicePeriod period) {
        Cursor startPeriodRc = null;
        try {
            startPeriodRc = getReportStore().queryGoals(period);
            // A cursor already on a row counts as having data; one still before the first row
            // counts as empty.
            if (startPeriodRc != null && !startPeriodRc.isBeforeFirst()) {
                if (StringUtils.isEmptyText(mNotes)) {
                    mNotes.setText(startPeriodRc.getString(startPeriodRc.getColumnIndex("Notes")));
                }
                return selectPioneerType(startPeriodRc.getInt(startPeriodRc.getColumnIndex("Pioneer")));
            }
        } catch (Exception ex) {
            ErrorReporter.reportError(ex, context);
        } finally {
            if (startPeriodRc != null) {
                startPeriodRc.close();
            }
        }
        return false;
    }
    
    /**
     * Notes come from notesQuery first. Then the period built with 1 is tried, then the one built
     * with 5, for a pioneer type. If neither gives one, the publisher setting decides:
     * getPioneer() == 1 selects code 2 (regular), anything else selects 0 (publisher).
     */
    private void loadServiceNotes() {
        ReportHelper.ServicePeriod period = new ReportHelper.ServicePeriod(mRecordDate, 1);
        mNotes.setText(getReportStore().notesQuery(period));
        
        // if neither period yields a pioneer type, fall back to the publisher's setting:
        if (!loadPeriod(period) && !loadPeriod(new ReportHelper.ServicePeriod(mRecordDate, 5))) {
            selectPioneerType(mReportSettings.getPioneer() == 1 ? 2 : 0);
        }
    }
    
    /**
     * A daily report is always type 0. A monthly report gives 1, 2 or 3 by the checked pioneer
     * radio, and 0 when the publisher radio or no radio is checked. putState, saving and
     * reportKeyFor all use these codes.
     */
    private int getReportType() {
        if (!mIsMonthly)
            return 0;

        if (mPioAuxRadio.isChecked())
            return 1;

        if (mPioRegRadio.isChecked())
            return 2;

        if (mPioSpeRadio.isChecked())
            return 3;

        return 0;
    }
    
    /**
     * This order matters: the LDC checkbox must be set before populateFields, because the daily
     * branch there reads mLDC to pick which pair of keys to show in the time rows. In the monthly
     * form, an unknown PioneerReport leaves the radios unchanged.
     */
    private void restoreFormState() {
        if (mIsMonthly) {
            selectPioneerType(args.getInt("PioneerReport"));
        } else {
            mLDC.setChecked(
                args.getInt("HoursLDC") > 0 ||
                args.getInt("MinutesLDC") > 0
            );
        }
        populateFields();
        mNotes.setText(args.getString("Notes"));
    }
    
    private void updatePublisherLabel() {
        // The name line is shown only when the settings say to show others.
        mPublisher.setVisibility(mReportSettings.shouldShowOthers() ? View.VISIBLE : View.GONE);
        mPublisher.setText(mReportSettings.getFullName());
    }
    
    /**
     * Sets the date first, because setReportDate decides which placement rows are visible. In the
     * monthly form, regular and LDC time load into separate rows, and the LDC rows are shown when
     * positive. In the daily form, a running stopwatch wins: the time since ChronoStartTime2 is
     * split up and the seconds are written back into args. Otherwise the LDC or the regular pair
     * loads, by the checkbox.
     */
    private void populateFields() {
        setReportDate(new DateUtils.CalendarDate(args));
    
        int hours;
        int minutes;
        if (mIsMonthly) {
            hours = args.getInt("Hours");
            minutes = args.getInt("Minutes");

            int hoursLdcValue = args.getInt("HoursLDC");
            mHoursLdc.setValue(hoursLdcValue);
            if (hoursLdcValue > 0) {
                mHoursLdc.setVisibility(View.VISIBLE);
            }
            int minutesLdc = args.getInt("MinutesLDC");
            mMinutesLdc.setValue(minutesLdc);
            if (minutesLdc > 0) {
                mMinutesLdc.setVisibility(View.VISIBLE);
            }
        } else {
            if (args.getBoolean("ChronoStarted2", false)) {
                long startTime = args.getLong("ChronoStartTime2", 0);
                DateUtils.TimeOfDay time = Stopwatch.breakDown(System.currentTimeMillis() - startTime);
                hours = time.hours;
                minutes = time.minutes;
                args.putInt("Seconds", time.seconds);
            } else {
                if (mLDC.isChecked()) {
                    hours = args.getInt("HoursLDC");
                    minutes = args.getInt("MinutesLDC");
                } else {
                    hours = args.getInt("Hours");
                    minutes = args.getInt("Minutes");
                }
            }
        }
        // A zero clears the hours row instead of showing 0.
        if (hours == 0) {
            mHours.clear();
        } else {
            mHours.setValue(hours);
        }
        // Negative minutes show unsigned with hours disabled: -30 shows 30, sets mNegativeMinutes,
        // and saves back as -30 through getSignedMinutes.
        mMinutes.setValue(Math.abs(minutes));
        mNegativeMinutes = minutes < 0;
        mHours.setEnabled(!mNegativeMinutes);
        // Shows the minutes row when there are minutes, even if the 15-minute setting hid it in
        // onCreateView, which runs before this.
        if (minutes > 0 && mIsMonthly) {
            mMinutes.setVisibility(View.VISIBLE);
        }

        int miles = args.getInt("Miles");
        mMiles.setValue(miles);
        // The same override for distance: a stored positive value shows the row even when the
        // distance setting hid it.
        if (miles > 0) {
            mMiles.setVisibility(View.VISIBLE);
        }

        mBooks.setValue(args.getInt("Books"));
        mTracts.setValue(args.getInt("Brochures"));
        mMagazines.setValue(args.getInt("Magazines"));
        mPlacements.setValue(args.getInt("Placements"));
        mVideo.setValue(args.getInt("Video"));
        mReturnVisits.setValue(args.getInt("ReturnVisits"));
        mBibleStudies.setValue(args.getInt("BibleStudies"));
    }
    // Helpers
    // endregion

    // region Report Store
    private AttendanceSaver getReportStore() {
        // Needs context and mReportSettings from onCreate; the store built here is reused until
        // onStop closes it.
        if (mData == null) {
            mData = new AttendanceSaver(context, false, mReportSettings);
            mData.open();
        }
        return mData;
    }
    // Report Store
    // endregion

    // region Update utils
    private Bundle createStateBundle() {
        // The publisher settings plus the current form values; notifyDataChanged sends this to the
        // host.
        Bundle result = new Bundle();
        mReportSettings.putIntoBundle(result);
        putState(result);
        return result;
    }

    /**
     * In the daily form with LDC checked, the time rows count as LDC time, so regular time is 0.
     * For example, 3 h 20 min checked gives getHours 0 and getSignedMinutes 0, but getLdcHours 3
     * and getLdcMinutes 20.
     */
    private int getHours() {
        if (!mIsMonthly && mLDC.isChecked()) {
            return 0;
        }
        return mHours.getValue();
    }

    private int getSignedMinutes() {
        if (!mIsMonthly && mLDC.isChecked()) {
            return 0;
        }
        // Puts back the sign kept aside by populateFields.
        if (mNegativeMinutes) {
            return -mMinutes.getValue();
        }
        return mMinutes.getValue();
    }

    private int getLdcHours() {
        if (mIsMonthly) {
            return mHoursLdc.getValue();
        }
        // The daily form reuses the main rows for LDC time; the value is unsigned, whatever
        // mNegativeMinutes says.
        return mLDC.isChecked() ? mHours.getValue() : 0;
    }

    private int getLdcMinutes() {
        if (mIsMonthly) {
            return mMinutesLdc.getValue();
        }
        return mLDC.isChecked() ? mMinutes.getValue() : 0;
    }

    /**
     * A record not yet stored is inserted and the returned id is kept in recordId; success means
     * an id now exists. A stored record is updated in place by recordId. Any exception is reported
     * and counts as failure.
     */
    private boolean saveRecord() {
        try {
            if (hasNoRecord()) {
                recordId = getReportStore().addService(
                    mRecordDate,
                    getHours(),
                    getSignedMinutes(),
                    getLdcHours(),
                    getLdcMinutes(),
                    mMiles.getValue(),
                    mBooks.getValue(),
                    mTracts.getValue(),
                    mMagazines.getValue(),
                    mPlacements.getValue(),
                    mVideo.getValue(),
                    mReturnVisits.getValue(),
                    mBibleStudies.getValue(),
                    AppUtils.boolToInt(mIsMonthly),
                    getReportType(),
                    mNotes.getText().toString()
                );
                return !hasNoRecord();
            }
            return getReportStore().saveServiceRecord(
                recordId,
                mRecordDate,
                getHours(),
                getSignedMinutes(),
                getLdcHours(),
                getLdcMinutes(),
                mMiles.getValue(),
                mBooks.getValue(),
                mTracts.getValue(),
                mMagazines.getValue(),
                mPlacements.getValue(),
                mVideo.getValue(),
                mReturnVisits.getValue(),
                mBibleStudies.getValue(),
                AppUtils.boolToInt(mIsMonthly),
                getReportType(),
                mNotes.getText().toString()
            );
        } catch (Exception ex) {
            ErrorReporter.reportError(ex, context);
            return false;
        }
    }

    /**
     * Blocks saving when the store reports a duplicate service for this date, form type and record
     * id. The dialog names the publisher and the month, and returns false so the caller stops.
     */
    private boolean canCreateReport() {
        if (getReportStore().hasDuplicateService(
            mRecordDate,
            mIsMonthly,
            recordId)) {

            new AlertDialog.Builder(context)
                .setTitle(R.string.loc_reportMonthly)
                .setMessage(ErrorReporter.joinMessages(context.getString(R.string.loc_report_already_exist1),
                    " " + context.getString(R.string.loc_report_already_exist2, mReportSettings.getFullName()),
                    " " + context.getString(R.string.loc_report_already_exist3, mRecordDate.formatMonthAndYear(context))
                ))
                .setIcon(AppUtils.resolveThemeResourceId(context, R.attr.com_ic_warning))
                .setPositiveButton(android.R.string.ok, null)
                .show();
            
            return false;
        }
        return true;
    }

    /**
     * Returns true when the caller should save right away, false when a dialog has taken over. A
     * new record counts as changed unless it is a monthly special pioneer report (type 3). A
     * stored record counts as changed when hours, signed minutes, visits, studies, the monthly
     * report type or the month differ from args, unless both the form and the stored type are 3.
     * Note that the "mIsMonthly &&" term binds only to the report-type test.
     */
    private boolean hasUnsavedChanges() {
        boolean hasChanges = hasNoRecord() ?
                !mIsMonthly || !mPioSpeRadio.isChecked() :
                (!mIsMonthly || !mPioSpeRadio.isChecked() || args.getInt("PioneerReport") != 3) && (
                args.getInt("Hours") != getHours() ||
                args.getInt("Minutes") != getSignedMinutes() ||
                args.getInt("ReturnVisits") != mReturnVisits.getValue() ||
                args.getInt("BibleStudies") != mBibleStudies.getValue() ||
                mIsMonthly &&
                args.getInt("PioneerReport") != getReportType() ||
                !mRecordDate.isSameMonth(new DateUtils.CalendarDate(args)));

        if (!hasChanges) {
            // With no relevant change, no warning is needed and the caller saves directly.
            return true;
        }
        // When the date already has an entry, Yes opens the adjustments screen with request code
        // 4, and No saves without adjusting.
        if (!confirmOverwrite(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = createSaveIntent();
                String suffix = reportKeyFor(getReportType());
                if (suffix != null) {
                    // Adds this form's values onto the negated stored ones from buildSaveIntent.
                    // For example, stored Hours 10 gives -10, and form hours 12 make "Hours" 2 and
                    // ReportCount 0, the net change. A new record starts from the default 0, so
                    // its values go in as they are.
                    intent.putExtra("ReportCount" + suffix, intent.getIntExtra("ReportCount" + suffix, 0) + 1);
                    intent.putExtra("Hours" + suffix,
                        getHours() + intent.getIntExtra("Hours" + suffix, 0));
                    intent.putExtra("Minutes" + suffix,
                        getSignedMinutes() + intent.getIntExtra("Minutes" + suffix, 0));
                    intent.putExtra("ReturnVisits" + suffix,
                        mReturnVisits.getValue() + intent.getIntExtra("ReturnVisits" + suffix, 0));
                    intent.putExtra("BibleStudies" + suffix,
                        mBibleStudies.getValue() + intent.getIntExtra("BibleStudies" + suffix, 0));
                    intent.putExtra("HasData", true);
                }
                getActivity().startActivityForResult(intent, 4);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAndClose();
            }
        })) {
            return false;
        }
        return true;
    }

    /**
     * hasNoRecord() becomes forceAdd, so only stored records have their old values subtracted.
     */
    private Intent createSaveIntent() {
        return buildSaveIntent(getActivity(), args, hasNoRecord());
    }

    private boolean deleteCurrentRecord() {
        try {
            // Exceptions are reported and give false, so removeAndClose keeps the form open.
            return getReportStore().deleteService(mRecordDate, recordId);
        } catch (Exception ex) {
            ErrorReporter.reportError(ex, context);
            return false;
        }
    }
    // Update utils
    // endregion

    // region Callbacks
    private void notifyTimeChanged() {
        // Sends the raw row values: unsigned minutes, whatever the LDC checkbox says.
        activity.onTimeChanged(mHours.getValue(), mMinutes.getValue());
    }

    private void notifyDataChanged() {
        activity.onStateChanged(createStateBundle());
    }
    // Callbacks
    // endregion

    // region Business utils
    private void applyDate(DateUtils.CalendarDate date) {
        // A new monthly record reloads notes and pioneer type for the newly chosen month; stored
        // records and daily reports keep their current values.
        setReportDate(date);

        if (mIsMonthly && hasNoRecord())
            loadServiceNotes();
    }

    /**
     * The store clears the chosen kind of visit for this record. The other kind is then recounted
     * from the store, and the cleared row is zeroed. For example, student true sets the
     * return-visit row to the stored count of non-student visits and clears the Bible studies. The
     * host is told afterwards, even on error.
     */
    private void clearEntries(Boolean student) {
        try {
            getReportStore().clearReturnVisit(recordId, student);
            if (student) {
                mReturnVisits.setValue(getReportStore().countReturnVisits(recordId, !student));
                mBibleStudies.clear();
            } else {
                mBibleStudies.setValue(getReportStore().countReturnVisits(recordId, !student));
                mReturnVisits.clear();
            }
            notifyDataChanged();
        } catch (Exception ex) {
            ErrorReporter.reportError(ex, context);
        }
        activity.onRecordChanged(false);
    }

    /**
     * The year decides which placement rows appear: from 2016, Placements and Video; before 2016,
     * Books, Tracts and Magazines. Hidden rows keep their values, and putState and saving still
     * write them.
     */
    private void setReportDate(DateUtils.CalendarDate date) {
        mRecordDate = date;
        activity.onDateChanged(mRecordDate);

        boolean is2016Strategy = date.year >= 2016;
        mPlacements.setVisibility(is2016Strategy ? View.VISIBLE : View.GONE);
        mVideo.setVisibility(is2016Strategy ? View.VISIBLE : View.GONE);
        mBooks.setVisibility(!is2016Strategy ? View.VISIBLE : View.GONE);
        mTracts.setVisibility(!is2016Strategy ? View.VISIBLE : View.GONE);
        mMagazines.setVisibility(!is2016Strategy ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Maps a report type to the key suffix used in adjustment extras: 1 gives the auxiliary
     * suffix, 2 gives reportCode, 3 gives null (no totals), and anything else gives "", so a
     * publisher report uses plain keys such as "Hours".
     */
    private static String reportKeyFor(int reportType) {
        switch (reportType) {
            case 1:
                return AttendanceSaver.AUXILIARY_SUFFIX;
            case 2:
                return AttendanceSaver.reportCode;
            case 3:
                return null;
            default:
                return "";
        }
    }
    // Business utils
    // endregion

    // region Helpers
    private void adjustMinutes(int amount) {
        try {
            int min = (mMinutes.getValue() + amount) % 60;
            mMinutes.setValue(min);
            notifyTimeChanged();
            notifyDataChanged();
        } catch (Exception ex) {
            ErrorReporter.reportError(ex, context);
        }
    }

    /**
     * Wraps below zero without borrowing an hour: 10 - 15 = -5, which becomes 55.
     */
    private void subtractMinutes(int amount) {
        try {
            int min = mMinutes.getValue() - amount;
            if (min < 0) {
                min = min + 60;
            }
            mMinutes.setValue(min);
            notifyTimeChanged();
            notifyDataChanged();
        } catch (Exception ex) {
            ErrorReporter.reportError(ex, context);
        }
    }

    private void adjustLdcMinutes(int amount) {
        try {
            // Same wrap as adjustMinutes for the monthly LDC row: 58 + 5 gives 3.
            int min = (mMinutesLdc.getValue() + amount) % 60;
            mMinutesLdc.setValue(min);
        } catch (Exception ex) {
            ErrorReporter.reportError(ex, context);
        }
    }

    /**
     * Checks the radio for codes 0 to 3 and returns true. Other codes return false and leave the
     * radios as they are; loadPeriod relies on this to try the next source.
     */
    private boolean selectPioneerType(int reportCode) {
        RadioButton target;

        switch (reportCode) {
            case 0:
                target = mPubRadio;
                break;
            case 1:
                target = mPioAuxRadio;
                break;
            case 2:
                target = mPioRegRadio;
                break;
            case 3:
                target = mPioSpeRadio;
                break;
            default:
                return false;
        }
        target.setChecked(true);
        return true;
    }

    /**
     * Writes the same keys populateFields reads, so the form round-trips through
     * onSaveInstanceState and onActivityCreated. The parameter hides the args field. mLDC is
     * checked for null because the monthly layout has no checkbox.
     */
    private void putState(Bundle args) {
        args.putLong("_id", recordId);
        mRecordDate.writeToBundle(args);
        args.putInt("Hours", getHours());
        args.putInt("Minutes", getSignedMinutes());
        args.putInt("HoursLDC", getLdcHours());
        args.putInt("MinutesLDC", getLdcMinutes());
        args.putBoolean("IsLDC", mLDC != null && mLDC.isChecked());
        args.putInt("Miles", mMiles.getValue());
        args.putInt("Books", mBooks.getValue());
        args.putInt("Brochures", mTracts.getValue());
        args.putInt("Magazines", mMagazines.getValue());
        args.putInt("Placements", mPlacements.getValue());
        args.putInt("Video", mVideo.getValue());
        args.putInt("ReturnVisits", mReturnVisits.getValue());
        args.putInt("BibleStudies", mBibleStudies.getValue());
        args.putInt("PioneerReport", getReportType());
        args.putString("Notes", mNotes.getText().toString());
    }
    // Helpers
    // endregion

    public void handleBackPressed() {
        try {
            if (!canCreateReport()) {
                ErrorReporter.showError(context);
                return;
            }
            if (hasUnsavedChanges()) {
                saveAndClose();
            }
        } catch (Exception ex) {
            ErrorReporter.reportError(ex, context);
        }
    }

    // region Fragment overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The argument is an int flag; only 1 selects the monthly layout.
        mIsMonthly = getArguments().getInt("IsMonthly", 0) == 1;
        View root = inflater.inflate(mIsMonthly ? R.layout.fragment_service_monthly_save : R.layout.fragment_service_save, container, false);

        // prepare UI
        mInitializing = true;
        mHours = (EditPlacement) root.findViewById(R.id.placementHours);
        mMinutes = (EditPlacement) root.findViewById(R.id.placementMinutes);
        mMiles = (EditPlacement) root.findViewById(R.id.placementMiles);
        mPlacements = (EditPlacement) root.findViewById(R.id.placementValue);
        mVideo = (EditPlacement) root.findViewById(R.id.placementVideo);
        mBooks = (EditPlacement) root.findViewById(R.id.placementBooks);
        mTracts = (EditPlacement) root.findViewById(R.id.placementTracts);
        mMagazines = (EditPlacement) root.findViewById(R.id.placementMagazines);
        mReturnVisits = (EditPlacement) root.findViewById(R.id.placementReturnVisits);
        mBibleStudies = (EditPlacement) root.findViewById(R.id.placementBibleStudies);
        mPublisher = (TextView) root.findViewById(R.id.txtPublisher);
        mNotes = (EditText) root.findViewById(R.id.TxtNotes);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int distanceVisible = ReportHelper.getDistanceSetting(prefs);

        boolean ldcSetting = prefs.getBoolean("prefLDC", false);

        boolean isPublisher = ReportHelper.isPublisherUser(context);

        // LDC controls appear only with prefLDC on, and then only for a publisher user or when the
        // publisher's useLdc is positive. Distance follows the same rule with a non-zero distance
        // setting.
        boolean ldcVisible = ldcSetting && (isPublisher || mReportSettings.getUseLdc() > 0);
        boolean milesVisible = distanceVisible != 0 && (isPublisher || mReportSettings.getUseDistance() != 0);

        if (mIsMonthly) {
            mHoursLdc = (EditPlacement) root.findViewById(R.id.placementHoursLDC);
            mMinutesLdc = (EditPlacement) root.findViewById(R.id.placementMinutesLDC);
            mHoursLdc.setCaption(ReportHelper.getPublisherTimeLabel(mReportSettings, context));
            mPubRadio = (RadioButton) root.findViewById(R.id.rdoPublisher);
            mPioAuxRadio = (RadioButton) root.findViewById(R.id.rdoPioneerAux);
            mPioRegRadio = (RadioButton) root.findViewById(R.id.rdoPioneerReg);
            mPioSpeRadio = (RadioButton) root.findViewById(R.id.rdoPioneerSpe);
            // Monthly minutes step by 15 with no long press. The row is shown only when the
            // publisher's report15Increments is 1.
            mMinutes.setOnBtnPlusClickListener(mMinuteIncrement15);
            mMinutes.setOnBtnPlusLongClickListener(null);
            mMinutes.setOnBtnMinusClickListener(mMinuteDecrement15);
            mMinutes.setVisibility(mReportSettings.getReport15Increments() == 1 ? View.VISIBLE : View.GONE);
            mHoursLdc.setVisibility(ldcVisible ? View.VISIBLE : View.GONE);
            mMinutesLdc.setOnBtnPlusClickListener(mMinuteLdcIncrement5);
            mMinutesLdc.setOnBtnMinusClickListener(mMinuteLdcDecrement5);
            mMinutesLdc.setOnBtnPlusLongClickListener(mMinuteLdcIncrement1);
            // In the monthly form, visits and studies are plain counters that report through
            // onButtonClick; the daily form links them to people instead.
            mReturnVisits.setOnButtonClickListener(this);
            mBibleStudies.setOnButtonClickListener(this);

            // Pushes state only after setup, so selectPioneerType calls made while loading send
            // nothing.
            OnClickListener pioButtonListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mInitializing) {
                        notifyDataChanged();
                    }
                }
            };
            mPubRadio.setOnClickListener(pioButtonListener);
            mPioAuxRadio.setOnClickListener(pioButtonListener);
            mPioRegRadio.setOnClickListener(pioButtonListener);
            mPioSpeRadio.setOnClickListener(pioButtonListener);
        } else {
            mMinutes.setOnBtnPlusClickListener(mMinuteIncrement5);
            mMinutes.setOnBtnPlusLongClickListener(mMinuteIncrement1);
            mMinutes.setOnBtnMinusClickListener(mMinuteDecrement5);
            
            mLDC = (CheckBox) root.findViewById(R.id.ChkLDC);
            mLDC.setText(ReportHelper.getPublisherTimeLabel(mReportSettings, context));
            // A checked box disables every placement and visit row, since those values then belong
            // to no report time. Checking it also forces it visible, so a record loaded with LDC
            // time shows the box even when the setting hid it.
            mLDC.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mBooks.setEnabled(!isChecked);
                    mTracts.setEnabled(!isChecked);
                    mMagazines.setEnabled(!isChecked);
                    mPlacements.setEnabled(!isChecked);
                    mVideo.setEnabled(!isChecked);
                    mReturnVisits.setEnabled(!isChecked);
                    mBibleStudies.setEnabled(!isChecked);
                    
                    if (!mInitializing) {
                        notifyDataChanged();
                    }
                    if (isChecked) {
                        mLDC.setVisibility(View.VISIBLE);
                    }
                }
            });
            mLDC.setVisibility(ldcVisible ? View.VISIBLE : View.GONE);
            mReturnVisits.setOnBtnPlusClickListener(mReturnVisitIncrement);
            mReturnVisits.setOnBtnMinusClickListener(mReturnVisitDecrement);
            mReturnVisits.setOnBtnPlusLongClickListener(null);
            mReturnVisits.setOnBtnMinusLongClickListener(mReturnVisitClear);
            mBibleStudies.setOnBtnPlusClickListener(mBibleStudyIncrement);
            mBibleStudies.setOnBtnMinusClickListener(mBibleStudyDecrement);
            mBibleStudies.setOnBtnPlusLongClickListener(null);
            mBibleStudies.setOnBtnMinusLongClickListener(mBibleStudyClear);
        }

        if (!milesVisible) {
            mMiles.setVisibility(View.GONE);
        } else {
            mMiles.setVisibility(View.VISIBLE);
            mMiles.setOnButtonClickListener(this);
            mMiles.setCaption(ReportHelper.getDistanceUnitLabel(distanceVisible));
        }

        mBooks.setOnButtonClickListener(this);
        mTracts.setOnButtonClickListener(this);
        mMagazines.setOnButtonClickListener(this);
        mPlacements.setOnButtonClickListener(this);
        mVideo.setOnButtonClickListener(this);

        mHours.setOnBtnPlusClickListener(mHourIncrement);
        mHours.setOnBtnPlusLongClickListener(mHourIncrement10);
        mHours.setOnBtnMinusClickListener(mHourDecrement);
        mHours.setOnBtnMinusLongClickListener(mHourClear);
        // Flag read by EditPlacement for how it shows a zero hours value.
        mHours.clearOnZero = true;

        mMinutes.setOnBtnMinusLongClickListener(mMinuteClear);
        
        // A running chronometer from the arguments makes both time rows read-only; enableTextEdit
        // turns this off.
        if (args.getBoolean("chronoStarted", false)) {
            mHours.setTextReadonly(true);
            mMinutes.setTextReadonly(true);
        }

        // Typing reaches the host only while the notes field has focus, so setText calls from
        // loading don't trigger updates.
        mNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mNotes.isFocused()) {
                    notifyDataChanged();
                }
            }
        });

        // Only on first creation: arguments fill the form. A new monthly record without a
        // PioneerReport also loads notes and type for its month, and focus goes to placements.
        // After recreation, onActivityCreated refills the form from the saved state.
        if (savedInstanceState == null) {
            restoreFormState();

            if (!args.containsKey("_id") && mIsMonthly) {
                if (!args.containsKey("PioneerReport")) {
                    loadServiceNotes();
                }
                mPlacements.requestFocus();
            }
        }

        // Runs on every creation, since the settings come from onCreate and are never saved in
        // state.
        updatePublisherLabel();

        // Listeners may push state from here on.
        mInitializing = false;

        return root;
    }
    
    @Override
    protected void onRecordChanged() {
    }
    
    /**
     * Always passes this record's id with the RecordService flag. Only a non-zero person id adds
     * person id and name, so callers with 0 open the screen without a person. The result goes to
     * the activity by requestCode.
     */
    public void startReturnVisitDetail(int returnVisit, int bibleStudy, long idInterested, String name, int requestCode) {
        Intent intent = new Intent(context, ReturnVisitDetailSave.class);
        mReportSettings.putIntoIntent(intent);
        intent.putExtra("idService", recordId);
        intent.putExtra("RecordService", true);
        intent.putExtra("ReturnVisit", returnVisit);
        intent.putExtra("BibleStudy", bibleStudy);
        if (idInterested != 0) {
            intent.putExtra("idInterested", idInterested);
            intent.putExtra("FullName", name);
        }
        mRecordDate.writeToIntent(intent);
        getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof ServiceReportCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        this.activity = (ServiceReportCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Context, args and settings must exist before onCreateView and getReportStore use them.
        context = getActivity();
        args = getArguments();
        mReportSettings = new ReportHelper.PublisherState(args);
    }
    
    @Override
    public void onButtonClick(View button) {
        // Plain counter rows have already changed their value, so only the state needs sending.
        notifyDataChanged();
    }

    public void loadRecordInfo(DateUtils.CalendarDate date) {
        applyDate(date);
        notifyDataChanged();
    }

    /**
     * Sets the rows with no notifications; the caller already knows the time.
     */
    public void setTimeValues(DateUtils.TimeOfDay time) {
        mHours.setValue(time.hours);
        mMinutes.setValue(time.minutes);
    }

    /**
     * The rows become read-only in both states; the host is notified only when the stopwatch
     * starts.
     */
    public void onChronoStateChanged(Boolean started, Bundle args) {
        mHours.setTextReadonly(true);
        mMinutes.setTextReadonly(true);

        if (started) {
            activity.onTimeChanged(mHours.getValue(), mMinutes.getValue());
            notifyDataChanged();
        }
    }

    /**
     * The host is told only after a save succeeds; failures show a generic error and keep the form
     * open.
     */
    public void saveAndClose() {
        if (saveRecord()) {
            activity.onSaved();
        } else {
            ErrorReporter.showError(context);
        }
    }

    /**
     * Passes this record's id to the store's clearServiceId.
     */
    public void resetReportStore() {
        getReportStore().clearServiceId(recordId);
    }

    /**
     * With no entry for the date, the record is deleted at once. Otherwise Yes opens the
     * adjustments screen with request code 5, and No deletes without adjusting.
     */
    public void confirmAndDeleteRecord() {
        if (confirmOverwrite(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = createSaveIntent();
                getActivity().startActivityForResult(intent, 5);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeAndClose();
            }
        })) {
            removeAndClose();
        }
    }

    /**
     * deleteCurrentRecord reports its own errors, so a failure only leaves the form open.
     */
    public void removeAndClose() {
        if (deleteCurrentRecord()) {
            activity.onSaved();
        }
    }

    public String getSummary() {
        // Built from the unsigned row values, so negative minutes appear without a sign.
        return ReportHelper.formatServiceTime(mRecordDate, mIsMonthly, mHours.getValue(), mMinutes.getValue(), context);
    }

    public void showDatePicker() {
        DateUtils.showDatePicker(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // loadRecordInfo assigns the date again through setReportDate, which also tells
                // the host and updates row visibility.
                mRecordDate = new DateUtils.CalendarDate(year, month, day);
                loadRecordInfo(mRecordDate);
            }
        }, mRecordDate);
    }

    public void startNewVisit() {
        selectRecord(0, 0, 3);
    }

    public void clickPlacements() {
        // Guarded because the host may call this before the view exists.
        if (mPlacements != null) {
            mPlacements.performClick();
        }
    }

    public void clickVideo() {
        if (mVideo != null) {
            mVideo.performClick();
        }
    }

    public void enableTextEdit() {
        mHours.setTextReadonly(false);
        mMinutes.setTextReadonly(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so later callbacks don't reach a detached host.
        activity = sDummyCallbacks;
    }

    /**
     * Adds to the current counts instead of replacing them, then pushes state.
     */
    public void setVisitCounts(int returnVisits, int bibleStudies) {
        mReturnVisits.addValue(returnVisits);
        mBibleStudies.addValue(bibleStudies);
        notifyDataChanged();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        putState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved state replaces args, so later change checks compare against the form as saved,
            // not the original arguments.
            args = savedInstanceState;
            populateFields();
        }
    }
    
    public void reloadFromBundle(Bundle args) {
        // Swaps the baseline and refills the form, including the radio or checkbox state.
        this.args = args;
        restoreFormState();
    }
    
    @Override
    public void onStop() {
        // Closing here releases the store between visible sessions; getReportStore reopens it when
        // needed.
        if (mData != null) {
            mData.close();
            mData = null;
        }

        super.onStop();
    }
    // Fragment overrides
    // endregion

    // region Interfaces
    public interface ServiceReportCallbacks {
        void onTimeChanged(int hours, int minutes);
        void onDateChanged(DateUtils.CalendarDate date);
        void onRecordChanged(boolean allowDelete);
        void onStateChanged(Bundle extras);
        void onSaved();
    }
    // Interfaces
    // endregion
}
