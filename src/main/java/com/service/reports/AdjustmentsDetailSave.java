/*
 * Edits one month's adjustment counts and notes, then saves them to the report database or deletes
 * them. The month comes from the launching intent's extras, and those extras may also carry
 * amounts to add to the stored ones. On a fresh start, onCreate reads the stored row, adds any
 * passed amounts and fills thirteen counter widgets plus a notes field. On recreation, the
 * counters and the delete-menu flag are restored from the instance-state bundle instead. Save and
 * delete both finish with RESULT_OK and a "HasData" extra; cancel finishes with RESULT_CANCELED.
 * The database is opened lazily through getStore and closed in onDestroy.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.service.util.ErrorReporter;
import com.service.common.AppUtils;
import com.service.common.DateUtils;

public class AdjustmentsDetailSave extends android.support.v7.app.AppCompatActivity
{
    private Context context;
    private EditPlacement reportCount;
    private EditPlacement hours, minutes, returnVisits, bibleStudies;
    /**
     * The AUXILIARY_SUFFIX group and the reportCode group below have no minutes counter, so only
     * the first group stores minutes.
     */
    private EditPlacement reportCountPA, hoursPA, returnVisitsPA, bibleStudiesPA;
    private EditPlacement reportCountPR, hoursPR, returnVisitsPR, bibleStudiesPR;
    private EditText notes;
    private ReportDatabase store;
    /**
     * Recomputed by computeHasData before every save and forced to false after a delete; it is
     * sent back to the caller as the "HasData" result extra.
     */
    private boolean hasData = true;
    private com.service.common.DateUtils.CalendarDate monthDate;
    /**
     * Cleared when no row is stored for the month or when the caller passes amounts to add.
     * onCreateOptionsMenu reads it, and it survives recreation under the key "ShowDeleteMenu".
     */
    private boolean showDeleteMenu = true;

    /**
     * Opens the database on first use and keeps that one instance until onDestroy closes it and
     * resets the field.
     */
    private ReportDatabase getStore()
    {
        if (store == null)
        {
            store = new ReportDatabase(this, false);
            store.open();
        }
        return store;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppUtils.setTitleWithLanguage(this, R.string.loc_adjustments);
        setContentView(R.layout.activity_adjustments_save);
        context = this;

        reportCount = (EditPlacement) findViewById(R.id.placementReportCount);
        hours = (EditPlacement) findViewById(R.id.placementHours);
        minutes = (EditPlacement) findViewById(R.id.placementMinutes);
        returnVisits = (EditPlacement) findViewById(R.id.placementReturnVisits);
        bibleStudies = (EditPlacement) findViewById(R.id.placementBibleStudies);
        // The plus button adds a fixed 15 minutes instead of using the widget's own step, so 30
        // becomes 45.
        minutes.setOnBtnPlusClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    minutes.setValue(minutes.getValue() + 15);
                }
            });
        // Clears the plus button's long-click listener, which leaves the 15-minute click as its
        // only handler.
        minutes.setOnBtnPlusLongClickListener(null);
        // Subtracts 15, so 45 becomes 30; this listener applies no lower bound itself.
        minutes.setOnBtnMinusClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    minutes.setValue(minutes.getValue() - 15);
                }
            });

        reportCountPA = (EditPlacement) findViewById(R.id.placementReportCountPA);
        hoursPA = (EditPlacement) findViewById(R.id.placementHoursPA);
        returnVisitsPA = (EditPlacement) findViewById(R.id.placementReturnVisitsPA);
        bibleStudiesPA = (EditPlacement) findViewById(R.id.placementBibleStudiesPA);

        reportCountPR = (EditPlacement) findViewById(R.id.placementReportCountPR);
        hoursPR = (EditPlacement) findViewById(R.id.placementHoursPR);
        returnVisitsPR = (EditPlacement) findViewById(R.id.placementReturnVisitsPR);
        bibleStudiesPR = (EditPlacement) findViewById(R.id.placementBibleStudiesPR);

        notes = (EditText) findViewById(R.id.TxtNotes);

        Bundle extras = getIntent().getExtras();
        // The same extras also carry the "HasData" flag and the amounts that addAdjustments reads.
        monthDate = new DateUtils.CalendarDate(extras);

        // Runs only on a fresh start. After recreation, onRestoreInstanceState refills the
        // widgets, so skipping this block keeps the caller's amounts from being added a second
        // time.
        if (savedInstanceState == null)
        {
            // A null result means nothing is stored for the month. The empty bundle then makes
            // every getInt return 0, and the delete option is hidden.
            Bundle bundleToUse = AppUtils.getRowData(getStore().getAdjustments(monthDate), true);
            if (bundleToUse == null)
            {
                bundleToUse = new Bundle();
                showDeleteMenu = false;
            }
            // Adding happens before restoreCounts, so the widgets show the sums. For example, a
            // stored Hours of 3 plus a passed Hours of 2 shows 5.
            addAdjustments(bundleToUse, extras);
            restoreCounts(bundleToUse);
            // A new empty bundle has no "Notes" key, so the field is set from null, which a
            // TextView shows as empty.
            notes.setText(bundleToUse.getString("Notes"));
        }
        getSupportActionBar().setSubtitle(monthDate.formatMonthAndYear(this));
        // Uses the same help text that the Help menu item shows on demand.
        AppUtils.showOnceDialog(this, R.string.loc_adjustments, ErrorReporter.buildHelpText(this, R.string.loc_adjustments_help1, new int[] { R.string.loc_adjustments_help2, R.string.loc_adjustments_help3 }), "KEY_ADJUSTEMENTS");
    }

    /**
     * Reads the thirteen counters by the same keys that onSaveInstanceState writes and the stored
     * row uses. A missing key reads as 0, and notes and the delete flag are not handled here.
     */
    private void restoreCounts(Bundle bundle)
    {
        reportCount.setValue(bundle.getInt("ReportCount"));
        hours.setValue(bundle.getInt("Hours"));
        minutes.setValue(bundle.getInt("Minutes"));
        returnVisits.setValue(bundle.getInt("ReturnVisits"));
        bibleStudies.setValue(bundle.getInt("BibleStudies"));

        reportCountPA.setValue(bundle.getInt("ReportCount".concat(ReportDatabase.AUXILIARY_SUFFIX)));
        hoursPA.setValue(bundle.getInt("Hours".concat(ReportDatabase.AUXILIARY_SUFFIX)));
        returnVisitsPA.setValue(bundle.getInt("ReturnVisits".concat(ReportDatabase.AUXILIARY_SUFFIX)));
        bibleStudiesPA.setValue(bundle.getInt("BibleStudies".concat(ReportDatabase.AUXILIARY_SUFFIX)));

        reportCountPR.setValue(bundle.getInt("ReportCount".concat(ReportDatabase.reportCode)));
        hoursPR.setValue(bundle.getInt("Hours".concat(ReportDatabase.reportCode)));
        returnVisitsPR.setValue(bundle.getInt("ReturnVisits".concat(ReportDatabase.reportCode)));
        bibleStudiesPR.setValue(bundle.getInt("BibleStudies".concat(ReportDatabase.reportCode)));
    }

    // Adds the amounts passed by the caller to the stored ones
    private void addAdjustments(Bundle bundle, Bundle argumentsBundle)
    {
        // If the flag is false or missing, the bundle is left unchanged and the delete option
        // keeps the state onCreate gave it.
        if (argumentsBundle.getBoolean("HasData", false))
        {
            // Hides delete whenever the caller passes amounts, even if a row is already stored.
            showDeleteMenu = false;
            addValue(bundle, argumentsBundle, "ReportCount");
            addValue(bundle, argumentsBundle, "Hours");
            addValue(bundle, argumentsBundle, "Minutes");
            addValue(bundle, argumentsBundle, "ReturnVisits");
            addValue(bundle, argumentsBundle, "BibleStudies");
            addValue(bundle, argumentsBundle, "ReportCount".concat(ReportDatabase.AUXILIARY_SUFFIX));
            addValue(bundle, argumentsBundle, "Hours".concat(ReportDatabase.AUXILIARY_SUFFIX));
            addValue(bundle, argumentsBundle, "ReturnVisits".concat(ReportDatabase.AUXILIARY_SUFFIX));
            addValue(bundle, argumentsBundle, "BibleStudies".concat(ReportDatabase.AUXILIARY_SUFFIX));
            addValue(bundle, argumentsBundle, "ReportCount".concat(ReportDatabase.reportCode));
            addValue(bundle, argumentsBundle, "Hours".concat(ReportDatabase.reportCode));
            addValue(bundle, argumentsBundle, "ReturnVisits".concat(ReportDatabase.reportCode));
            addValue(bundle, argumentsBundle, "BibleStudies".concat(ReportDatabase.reportCode));
        }
    }

    private void addValue(Bundle bundle, Bundle argumentsBundle, String key)
    {
        // A key absent from either bundle counts as 0. For example, a stored ReturnVisits of 4
        // plus a passed 1 gives 5, and a key absent from both still writes an explicit 0.
        bundle.putInt(key, bundle.getInt(key, 0) + argumentsBundle.getInt(key, 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);
        MenuItem deleteItem = menu.findItem(R.id.com_menu_delete);
        // The delete title is formatted with the localized adjustments label.
        if (showDeleteMenu)
            deleteItem.setTitle(getString(R.string.com_menu_delete, getString( R.string.loc_adjustments)));
        else
            deleteItem.setVisible(false);
        // The Help item uses the literal id 11 with order 150, and the case 11 in
        // onOptionsItemSelected matches it.
        menu.add(0, 11, 150, R.string.com_Help);
        return true;
    }

    @Override
    public void onDestroy()
    {
        // The store is closed only if getStore opened it. Resetting the field stops a closed
        // instance from being reused.
        if (store != null)
        {
            store.close();
            store = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.com_menu_save:
            {
                // On success the activity returns its result and finishes. On failure it stays
                // open with an error, so the user's edits are kept for another try.
                if (saveAdjustments())
                    returnResult();
                else
                    ErrorReporter.showSaveError(this);
                return true;
            }
            case R.id.com_menu_delete:
            {
                confirmDelete();
                return true;
            }
            case R.id.com_menu_cancel:
            {
                finishCancelled();
                return true;
            }
            case 11:
                // Shows the same help text as the one-time dialog in onCreate.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.loc_adjustments).setIcon(AppUtils.resolveThemeResourceId(this, R.attr.com_ic_info)).setMessage(ErrorReporter.buildHelpText(this, R.string.loc_adjustments_help1, new int[] { R.string.loc_adjustments_help2, R.string.loc_adjustments_help3 })).setPositiveButton(android.R.string.ok, null).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void returnResult()
    {
        Intent resultIntent = new Intent();
        // After a save, this is the value just computed from the counters; after a delete, it is
        // false.
        resultIntent.putExtra("HasData", hasData);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void finishCancelled()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void confirmDelete()
    {
        // Deletion runs only when the user confirms. If deleteAdjustments returns false, the
        // screen stays open; any exception has already been reported inside deleteAdjustments.
        AppUtils.showDeleteConfirm(this, monthDate.formatMonthAndYear(this), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (deleteAdjustments())
                    {
                        hasData = false;
                        returnResult();
                    }
                }
            });
    }

    private boolean deleteAdjustments()
    {
        try
        {
            // Any exception is reported and turned into false, so the caller only has to check the
            // result.
            return getStore().deleteAdjustments(monthDate);
        }
        catch (Exception ex)
        {
            ErrorReporter.report(ex, this);
            return false;
        }
    }

    private boolean saveAdjustments()
    {
        try
        {
            // The condition runs before the arguments are evaluated, so the hasData argument
            // already holds the value that computeHasData just set. The values are passed in
            // widget-group order, with notes last.
            if (computeHasData())
                return getStore().saveReportValues(monthDate, hasData,
                        reportCount.getValue(), hours.getValue(), minutes.getValue(), returnVisits.getValue(), bibleStudies.getValue(),
                        reportCountPA.getValue(), hoursPA.getValue(), returnVisitsPA.getValue(), bibleStudiesPA.getValue(),
                        reportCountPR.getValue(), hoursPR.getValue(), returnVisitsPR.getValue(), bibleStudiesPR.getValue(), notes.getText().toString());
        }
        catch (Exception ex)
        {
            ErrorReporter.report(ex, this);
        }
        // Reached when the store throws; the exception has already been reported.
        return false;
    }

    // Updates hasData from the current values; saving always goes ahead
    private boolean computeHasData()
    {
        // True if any of the thirteen counters is non-zero; notes are ignored. With all counters
        // at 0 and some notes typed, hasData is false but the row is still saved.
        hasData = reportCount.getValue() != 0 || hours.getValue() != 0 || minutes.getValue() != 0 || returnVisits.getValue() != 0 || bibleStudies.getValue() != 0 ||
                  reportCountPA.getValue() != 0 || hoursPA.getValue() != 0 || returnVisitsPA.getValue() != 0 || bibleStudiesPA.getValue() != 0 ||
                  reportCountPR.getValue() != 0 || hoursPR.getValue() != 0 || returnVisitsPR.getValue() != 0 || bibleStudiesPR.getValue() != 0;
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate skips its loading block on recreation, so the delete flag it set on the first
        // run comes back from here.
        showDeleteMenu = savedInstanceState.getBoolean("ShowDeleteMenu");
        // Notes are not restored here; their text relies on the EditText's own saved view state.
        restoreCounts(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys must match the ones restoreCounts reads, or a restored counter would fall
        // back to 0.
        outState.putBoolean("ShowDeleteMenu", showDeleteMenu);
        outState.putInt("ReportCount", reportCount.getValue());
        outState.putInt("Hours", hours.getValue());
        outState.putInt("Minutes", minutes.getValue());
        outState.putInt("ReturnVisits", returnVisits.getValue());
        outState.putInt("BibleStudies", bibleStudies.getValue());
        outState.putInt("ReportCount".concat(ReportDatabase.AUXILIARY_SUFFIX), reportCountPA.getValue());
        outState.putInt("Hours".concat(ReportDatabase.AUXILIARY_SUFFIX), hoursPA.getValue());
        outState.putInt("ReturnVisits".concat(ReportDatabase.AUXILIARY_SUFFIX), returnVisitsPA.getValue());
        outState.putInt("BibleStudies".concat(ReportDatabase.AUXILIARY_SUFFIX), bibleStudiesPA.getValue());
        outState.putInt("ReportCount".concat(ReportDatabase.reportCode), reportCountPR.getValue());
        outState.putInt("Hours".concat(ReportDatabase.reportCode), hoursPR.getValue());
        outState.putInt("ReturnVisits".concat(ReportDatabase.reportCode), returnVisitsPR.getValue());
        outState.putInt("BibleStudies".concat(ReportDatabase.reportCode), bibleStudiesPR.getValue());
    }
}
