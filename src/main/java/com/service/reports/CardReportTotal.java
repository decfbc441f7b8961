/*
 * Shows a card with a month's report totals and per-group averages, and runs the month's share,
 * export, lock and adjustment actions from it. setData stores the ReportData and group filter and
 * fills the views through showReportSummary and showAverages; setReportData fills the same views
 * without storing a report. The share dialog and the options menu pass the chosen resource id to
 * onOptionSelected or run a menu action, which builds an HTML or text body from the stored report,
 * opens another activity or starts a worker thread. Each worker thread builds a spreadsheet with
 * SheetExporter, either from the stored report or from a cursor read through AttendanceSaver, and
 * hands the file or cursor to FileExporter. setMonthClosed locks or unlocks the month in
 * AttendanceSaver, moves any carried-over totals into the next month and then refreshes the lock
 * icon.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevo.excel.SheetExporter;
import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.HtmlBuilder;
import com.service.common.PopupMenuHelper;
import com.service.common.files.FileExporter;
import com.service.reports.AttendanceSaver.ReportData;
import com.service.reports.AttendanceSaver.ReportStats;
import com.service.reports.AttendanceSaver.ReportTotals;
import com.service.reports.AttendanceSaver.PeriodTotals;
import com.service.reports.preferences.ExportPreference;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Card subclass of ReportCardBase; fields used here but not declared, such as summary, settings,
 * activity, optionsButton and the per-counter views, come from ReportCardBase.
 */
public class CardReportTotal extends ReportCardBase {

    /**
     * Report passed to setData; it stays null until then. The share, menu, lock and adjustment
     * methods all dereference it, so setData must run before any of them, and setReportData does
     * not assign it.
     */
    private ReportData report = null;
    /**
     * Lock overlay whose drawable is loaded lazily, the first time updateLockIcon shows it.
     */
    private ImageView lockedImage;
    private TextView reportsText, publishersActiveText;
    private TextView adjustmentsText, averageText;
    private TextView totalText, reportsAvgText, publishersActiveAvgText, placementsAvgText, videoAvgText, booksAvgText,
            tractsAvgText, magazinesAvgText, timeAvgText, returnVisitsAvgText, bibleStudiesAvgText, milesAvgText, timeLdcAvgText;
    /**
     * Filter stored by setData; shareS21Export passes it to the activity analysis export task.
     */
    private AppUtils.GroupFilter groupFilter;

    /**
     * Inflates the card layout and binds each view once. The click listeners send the adjustments
     * label to openAdjustments and the whole card to fireCardClick.
     */
    public CardReportTotal(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inflateViews(R.layout.card_report_total);
        totalText = (TextView) findViewById(R.id.txtTotal);
        totalText.setText(R.string.loc_Total_2);
        reportsText = (TextView) findViewById(R.id.txtReports);
        publishersActiveText = (TextView) findViewById(R.id.txtPublishersActive);
        lockedImage = (ImageView) findViewById(R.id.imageLocked);
        adjustmentsText = (TextView) findViewById(R.id.txtAdjustments);
        adjustmentsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openAdjustments();
            }
        });

        averageText = (TextView) findViewById(R.id.txtAverage);
        // The heading is the localized word for average followed by " *", with the same separator
        // prefix as every average cell.
        averageText.setText(withSeparator(context.getString(R.string.loc_average).concat(" *")));
        reportsAvgText = (TextView) findViewById(R.id.txtReportsAvg);
        publishersActiveAvgText = (TextView) findViewById(R.id.txtPublishersActiveAvg);
        placementsAvgText = (TextView) findViewById(R.id.txtPlacementsAvg);
        videoAvgText = (TextView) findViewById(R.id.txtVideoAvg);
        booksAvgText = (TextView) findViewById(R.id.txtBooksAvg);
        tractsAvgText = (TextView) findViewById(R.id.txtTractsAvg);
        magazinesAvgText = (TextView) findViewById(R.id.txtMagazinesAvg);
        timeAvgText = (TextView) findViewById(R.id.txtTimeAvg);
        returnVisitsAvgText = (TextView) findViewById(R.id.txtReturnVisitsAvg);
        bibleStudiesAvgText = (TextView) findViewById(R.id.txtBibleStudiesAvg);
        milesAvgText = (TextView) findViewById(R.id.txtMilesAvg);
        timeLdcAvgText = (TextView) findViewById(R.id.txtTimeLDCAvg);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                fireCardClick();
            }
        });
    }

    /**
     * Stores the report and filter, then fills totals and averages. report, report.totalStats and
     * report.publisherTotals must be non-null, because each is dereferenced here without a check.
     */
    public void setData(final ReportData report, final AppUtils.GroupFilter groupFilter) {
        this.report = report;
        this.groupFilter = groupFilter;

        // showReportSummary also makes the card visible, which undoes a GONE set earlier by
        // setReportData.
        showReportSummary(report.totalStats);
        showAverages(report.publisherTotals);

        // Publishers active
        if (report.publishersActive == null) {
            // With no active-publisher count, the total and average headings are hidden together
            // with the count.
            publishersActiveText.setVisibility(View.GONE);
            totalText.setVisibility(View.GONE);
            averageText.setVisibility(View.GONE);
        } else {
            publishersActiveText.setVisibility(View.VISIBLE);
            publishersActiveText.setText(formatLabel(R.string.loc_Publishers_Active, report.publishersActive.intValue()));
            publisherView.setTextColor(context.getResources().getColor(R.color.loc_publisherName));
            totalText.setVisibility(View.VISIBLE);
            averageText.setVisibility(View.VISIBLE);
        }
        // The active-count average cell copies the visibility of the count, so both show or hide
        // together.
        publishersActiveAvgText.setVisibility(publishersActiveText.getVisibility());

        // The lock icon and adjustments label read report.locked and report.hasAdjustments, so
        // these calls come after report is stored.
        updateLockIcon();
        updateAdjustmentsVisibility();
    }

    /**
     * Fills the card from a separate stats and totals pair and leaves the stored report untouched.
     */
    public void setReportData(final ReportStats summary, final ReportTotals aggr) {
        // && binds tighter than ||, so the card hides when summary is null, or when its time is
        // zero minutes and there is either no totals object or one with no reports. Example: zero
        // minutes with aggr.reportCount 3 keeps the card shown and fills the averages.
        if (summary == null || summary.time.toMinutes() == 0 && (aggr == null || aggr.reportCount == 0)) {
            setVisibility(GONE);
            return;
        }

        showReportSummary(summary);
        // Without a totals object, the average cells keep whatever text they had before.
        if (aggr != null)
            showAverages(aggr);
    }

    /**
     * Writes the report count and time into their views and leaves the other counters to
     * bindSummary. Its third argument is true when settings.distance is non-zero.
     */
    private void showReportSummary(final ReportStats summary) {
        setVisibility(VISIBLE);
        reportsText.setText(formatLabel(R.string.loc_Reported, summary.reportCount));

        timeView.setText(formatLabel(context.getString(R.string.com_time_hour_2_plural), summary.time));
        bindSummary(summary, settings.tpUser, settings.distance != 0);
    }

    /**
     * Fills the average column from a totals object. Each publication average cell takes the
     * visibility of its matching total view, so a counter hidden in the totals is also hidden in
     * the averages.
     */
    private void showAverages(final ReportTotals aggregate) {
        // Report count and active publishers have no average, so their cells show only the
        // separator.
        reportsAvgText.setText(withSeparator(""));
        publishersActiveAvgText.setText(withSeparator(""));

        placementsAvgText.setText(formatAverage(aggregate.placements));
        videoAvgText.setText(formatAverage(aggregate.video));
        booksAvgText.setText(formatAverage(aggregate.books));
        tractsAvgText.setText(formatAverage(aggregate.tracts));
        magazinesAvgText.setText(formatAverage(aggregate.magazines));
        // Apply visibility
        placementsAvgText.setVisibility(placementsView.getVisibility());
        videoAvgText.setVisibility(videoView.getVisibility());
        booksAvgText.setVisibility(booksView.getVisibility());
        tractsAvgText.setVisibility(tractsView.getVisibility());
        magazinesAvgText.setVisibility(magazinesView.getVisibility());

        // Time averages go through formatDuration, which shows a TimeOfDay as display text instead
        // of a one-decimal number.
        timeAvgText.setText(formatDuration(aggregate.hours));
        returnVisitsAvgText.setText(formatAverage(aggregate.returnVisits));
        bibleStudiesAvgText.setText(formatAverage(aggregate.bibleStudies));

        // The LDC average cell follows ldcTimeView's visibility, but its text is set only when
        // otherTime is not zero.
        timeLdcAvgText.setVisibility(ldcTimeView.getVisibility());
        if (!aggregate.otherTime.isZero())
            timeLdcAvgText.setText(formatDuration(aggregate.otherTime));

        milesAvgText.setVisibility(milesView.getVisibility());
        milesAvgText.setText(formatAverage(aggregate.miles));
    }

    /**
     * Formats an average to one decimal through CardAverage and adds the separator in front.
     */
    private String formatAverage(final float value) {
        return withSeparator(CardAverage.formatOneDecimal(value));
    }

    private String formatDuration(final TimeOfDay value) {
        return withSeparator(value.toDisplayString(context));
    }

    /**
     * Each average cell starts with two spaces, a bar and two spaces; an empty text gives the
     * separator alone.
     */
    private String withSeparator(final String text) {
        return "  |  " + text;
    }

    /**
     * Builds up to four share entries and passes them to showShareDialog, which receives null for
     * any entry that does not apply.
     */
    @Override
    protected void onShare() {
        final String secretaryId = ReportHelper.getProfileName(context);

        ShareItem itemS1 = null;
        // The enabled export preference takes priority. The Excel variant is offered when that
        // preference is off and the current profile is a secretary; if neither holds, itemS1 stays
        // null.
        if (ExportPreference.GetS1Enabled(context))
            // S-1 Export enabled
            itemS1 = new ShareItem(R.string.loc_S1, context.getString(R.string.loc_prefExportS1Title));
        else if (ReportHelper.isSecretary(context, secretaryId))
            // S-1 Excel Export enabled
            itemS1 = new ShareItem(R.string.loc_S1_Excel, context.getString(R.string.loc_prefExportS1Title));

        ShareItem itemS21 = null;
        // Same choice as for itemS1: the preference first, then the Excel variant for a secretary
        // profile, otherwise null.
        if (ExportPreference.GetS21Enabled(context))
            // S-21 Export enabled
            itemS21 = new ShareItem(R.string.loc_S21, context.getString(R.string.loc_S21_Total));
        // Excel export enabled?
        else if (ReportHelper.isSecretary(context, secretaryId))
            // S-21 Excel Export enabled
            itemS21 = new ShareItem(R.string.loc_S21_Excel, context.getString(R.string.loc_S21_Total));

        // S-10 available?
        ShareItem itemS10 = null;
        // The S10 entry is offered only when the report carries a summary, which getReportS10Share
        // dereferences.
        if (report.summary != null)
            itemS10 = new ShareItem(R.string.loc_S10, context.getString(R.string.loc_congregation_analysis_report));

        // The first ShareItem argument is the resource id that comes back through
        // onOptionSelected; there, the regular-pioneer id starts the activity analysis export.
        showShareDialog(itemS1, itemS21, new ShareItem(R.string.loc_PioneerReg_plural, context.getString(R.string.loc_activity_analyse)), itemS10);
    }

    /**
     * Lets the user pick one of four groups for the S21 total. With forView true the pick goes to
     * ReportExporter; otherwise an Excel export runs on a worker thread.
     */
    private void showS21ChoiceDialog(final boolean forView) {
        // get the correct resource id for the title
        final int titleRes = forView ? R.string.loc_S21 : R.string.loc_S21_Excel;

        // The clicked position, 0 to 3, is passed on unchanged as the index argument, so
        // reordering these entries changes what is exported.
        final List<ShareItem> items = new ArrayList<ShareItem>();
        items.add(new ShareItem(R.string.loc_Publisher_plural, context.getString(titleRes)));
        items.add(new ShareItem(R.string.loc_PioneerAux_plural, context.getString(titleRes)));
        items.add(new ShareItem(R.string.loc_PioneerReg_plural, context.getString(titleRes)));
        items.add(new ShareItem(R.string.loc_PioneerSpe_plural, context.getString(titleRes)));

        final AlertDialog dlg = new AlertDialog.Builder(context)
                .setTitle(R.string.loc_S21_Total)
                .setIcon(R.drawable.ic_share_grey400_24dp)
                .setAdapter(createAdapter(items), null)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // The click listener is set on the dialog's ListView after the dialog is built, because
        // setAdapter was given a null listener.
        dlg.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int index, final long id) {
                final ShareItem item = items.get(index);

                // get the correct action
                if (forView)
                    ReportExporter.startS21Export(FileExporter.ExportAction.Export, activity, summary.reportDate, item.titleRes, index);
                else
                    startExportThread(FileExporter.ExportAction.Export, activity, summary.reportDate, item.titleRes, index);
            }
        });
        dlg.show();
    }

    /**
     * Builds the HTML body used by both e-mail and text message: a bold month heading, one section
     * per group that has time, the active count, then average sections from the pioneer and
     * publisher totals.
     */
    private String getBodyReportShare() {
        final HtmlBuilder builder = new HtmlBuilder(context);
        builder.addBoldLine(StringUtils.formatResource(context, R.string.loc_reports, summary.reportDate.formatMonthAndYear(context)));
        builder.addLineBreak();

        // Groups are appended in a fixed order: publishers, auxiliary, regular, special. Each call
        // skips a group that is null or has no time.
        appendGroupSection(builder, report.publishersStats);
        appendGroupSection(builder, report.auxiliaryStats);
        appendGroupSection(builder, report.regularStats);
        appendGroupSection(builder, report.specialStats);

        builder.addLineBreak();
        // The active count is written only when publishersActive is set; setData hides this value when it is null.
        if (report.publishersActive != null)
            addFloatRow(builder, R.string.loc_Publishers_Active, report.publishersActive.intValue());

        builder.addLineBreak();
        builder.addLineBreak();
        builder.addLineBreak();

        // The averages heading takes its text from publisherTotals.label2, so publisherTotals must
        // be non-null even though it is not one of the sections below.
        builder.addBoldLine(StringUtils.formatResource(context, R.string.loc_average_plural, report.publisherTotals.label2));

        // Each totals section is skipped when it is null or has no reports; publishersTotals comes
        // last.
        appendPioneerSection(builder, report.auxiliaryTotals);
        appendPioneerSection(builder, report.regularTotals);
        appendPioneerSection(builder, report.specialTotals);
        appendPioneerSection(builder, report.publishersTotals);

        return builder.toString();
    }

    /**
     * Writes one group's counters as bullets under its name. Time is rendered through
     * TimeOfDay.toDisplayString rather than as a count.
     */
    private void appendGroupSection(final HtmlBuilder builder, final ReportStats stats) {
        // A group is written only when it has time; null groups are skipped.
        if (stats == null || !stats.hasTime())
            return;

        builder.addSection(stats.name);
        addCountRow(builder, R.string.loc_Reported, stats.reportCount);
        addCountRow(builder, R.string.loc_Placements, stats.placements);
        addCountRow(builder, R.string.loc_Video, stats.videos);
        addCountRow(builder, R.string.loc_Books, stats.books);
        addCountRow(builder, R.string.loc_Tracts, stats.tracts);
        builder.addBullet(StringUtils.formatResource(context, R.string.com_time_hour_2_plural, stats.time.toDisplayString(context)));
        addCountRow(builder, R.string.loc_Magazines, stats.magazines);
        addCountRow(builder, R.string.loc_ReturnVisit_plural, stats.returnVisits);
        addCountRow(builder, R.string.loc_BibleStudy_plural, stats.bibleStudies);
    }

    /**
     * Same layout as appendGroupSection but for float averages, with no report-count row.
     */
    private void appendPioneerSection(final HtmlBuilder builder, final ReportTotals aggregate) {
        if (aggregate == null || aggregate.reportCount <= 0)
            return;

        // The section heading comes from aggregate.label, while group sections use stats.name.
        builder.addSection(aggregate.label);
        addFloatRow(builder, R.string.loc_Placements, aggregate.placements);
        addFloatRow(builder, R.string.loc_Video, aggregate.video);
        addFloatRow(builder, R.string.loc_Books, aggregate.books);
        addFloatRow(builder, R.string.loc_Tracts, aggregate.tracts);
        builder.addBullet(StringUtils.formatResource(context, R.string.com_time_hour_2_plural, aggregate.hours.toDisplayString(context)));
        addFloatRow(builder, R.string.loc_Magazines, aggregate.magazines);
        addFloatRow(builder, R.string.loc_ReturnVisit_plural, aggregate.returnVisits);
        addFloatRow(builder, R.string.loc_BibleStudy_plural, aggregate.bibleStudies);
    }

    /**
     * Builds the S10 text from report.summary. onShare offers this entry only when report.summary
     * is non-null, so this method is reached only with a summary present.
     */
    private String getReportS10Share() {
        final HtmlBuilder builder = new HtmlBuilder(context);
        builder.addBoldLine(context.getString(R.string.loc_congregation_analysis_report));
        builder.addTextLine(report.summary.formatDate());

        builder.addLineBreak();
        // Attendance figures and publisher counts are written as plain integers through
        // appendIntRowWithLabel, with a blank line between the two blocks.
        appendIntRowWithLabel(builder, R.string.loc_meeting_weekend, report.summary.weekendAttendance);
        appendIntRowWithLabel(builder, R.string.loc_meeting_midweek, report.summary.midweekAttendance);

        builder.addLineBreak();
        appendIntRowWithLabel(builder, R.string.loc_Publishers_Active, report.summary.activePublishers);
        appendIntRowWithLabel(builder, R.string.loc_Publishers_inactive, report.summary.inactivePublishers);
        appendIntRowWithLabel(builder, R.string.loc_Publishers_reactivated, report.summary.reactivatedPublishers);

        appendIntRowWithLabel(builder, R.string.loc_Publishers_deaf, report.summary.deafPublishers);
        appendIntRowWithLabel(builder, R.string.loc_Publishers_blind, report.summary.blindPublishers);

        return builder.toString();
    }

    /**
     * Subject line for the e-mail share; it repeats the bold heading of getBodyReportShare.
     */
    private String getSubjectShare() {
        return StringUtils.formatResource(context, R.string.loc_reports, summary.reportDate.formatMonthAndYear(context));
    }

    /**
     * Offers twelve months of the service year and opens the publisher selection for the chosen
     * one.
     */
    private void showPioneerAuxDialog() {
        final List<GroupFilter> months = new ArrayList<GroupFilter>();
        // addMonthItems fills months and returns the index to preselect. The loop below reads the
        // first twelve entries, so the list must hold at least twelve or get(i) throws.
        final int defaultMonth = ServiceDetailSave.addMonthItems(context, getBaseDate(), months);

        final String[] items = new String[12];
        for (int i = 0; i < items.length; i++)
            items[i] = months.get(i).getDisplayName();

        // show selection dialog
        new AlertDialog.Builder(context).setTitle(R.string.loc_PioneerAux_plural)
                .setSingleChoiceItems(items, defaultMonth, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final ListView listView = ((AlertDialog) dialog).getListView();
                        // The checked position is read from the list because the single-choice
                        // listener is null and which is the OK button id.
                        final int index = listView.getCheckedItemPosition();
                        // getDateForMonth turns the list position into the first day of that month
                        // in the service year.
                        final CalendarDate date = getDateForMonth(index);

                        PublisherListActivity.startForSelection(activity, 13, date, 4);
                    }
                }).setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Opens the publisher list in reminder mode with multi-selection allowed and this month's date
     * written into the intent.
     */
    private void sendReminder() {
        Intent intent = new Intent(activity, PublisherListActivity.class);
        intent.putExtra(PublisherListFragment.listModeKey, PublisherListFragment.ListMode.ForSendingRemind.getValue());
        intent.putExtra("ForMultiSelection", true);
        intent.putExtra(ReportHelper.optionKey, 11);
        summary.reportDate.writeToIntent(intent);
        activity.startActivity(intent);
    }

    /**
     * Shows or hides the faint lock overlay according to report.locked.
     */
    private void updateLockIcon() {
        if (!report.locked) {
            // remove lock icon overlay
            lockedImage.setVisibility(GONE);
        } else {
            lockedImage.setVisibility(VISIBLE);

            // The drawable is loaded once and kept in the view, so later calls only toggle
            // visibility.
            if (lockedImage.getDrawable() == null) {
                Drawable icon = getContext().getResources().getDrawable(R.drawable.ic_lock_outline_grey600_24dp);
                // mutate() gives this drawable its own state, so the alpha of 40 out of 255 does
                // not change other users of the same resource.
                icon.mutate().setAlpha(40);
                lockedImage.setImageDrawable(icon);
            }
        }
    }

    /**
     * Updates the stored flag and the label together; report must already be set.
     */
    public void setHasAdjustments(final boolean hasAdjustments) {
        report.hasAdjustments = hasAdjustments;
        updateAdjustmentsVisibility();
    }

    /**
     * Share button, separator and options button are shown or removed together.
     */
    public void setButtonVisible(final boolean visible) {
        shareButton.setVisibility(visible ? VISIBLE : GONE);
        buttonSeparator.setVisibility(visible ? VISIBLE : GONE);
        optionsButton.setVisibility(visible ? VISIBLE : GONE);
    }

    private void updateAdjustmentsVisibility() {
        adjustmentsText.setVisibility(report.hasAdjustments ? VISIBLE : GONE);
    }

    /**
     * Locks or unlocks the report month. When locking, any carried-over values are subtracted from
     * this month and added to the next, so their sum over both months is unchanged. Example: an
     * overflow of 3 reports is saved as -3 for this month and +3 for the next.
     */
    private void setMonthClosed(final boolean closed) {
        final AttendanceSaver saver = new AttendanceSaver(context, false);

        // The saver is closed in finally whether the work succeeds or throws.
        try {
            saver.open();
            if (closed) {
                saver.lockMonth(summary.reportDate);
                // PeriodTotals is built from the report before the saves below, so its overflow
                // reflects the state before the carry-over.
                final PeriodTotals oldSummary = new PeriodTotals(report, context);
                if (oldSummary.hasOverflow) {
                    // take the carried-over values out of this month
                    saver.saveReport(summary.reportDate, -oldSummary.overflow.reports, -oldSummary.overflow.hours, -oldSummary.overflow.minutes, -oldSummary.overflow.returnVisits, -oldSummary.overflow.bibleStudies, -oldSummary.overflow.auxReports, -oldSummary.overflow.auxHours, -oldSummary.overflow.auxReturnVisits, -oldSummary.overflow.auxBibleStudies, -oldSummary.overflow.regReports, -oldSummary.overflow.regHours, -oldSummary.overflow.regReturnVisits, -oldSummary.overflow.regBibleStudies, null, report);
                    // Re-applies the adjustments label from report.hasAdjustments after the save
                    // that was given this report.
                    setHasAdjustments(report.hasAdjustments);

                    // get the next month
                    CalendarDate nextMonth = summary.reportDate.copy();
                    // addMonths is applied to the value returned by copy(), not to
                    // summary.reportDate itself.
                    nextMonth.addMonths(1);

                    // and add them to the next month
                    saver.saveReport(nextMonth, oldSummary.overflow.reports, oldSummary.overflow.hours, oldSummary.overflow.minutes, oldSummary.overflow.returnVisits, oldSummary.overflow.bibleStudies, oldSummary.overflow.auxReports, oldSummary.overflow.auxHours, oldSummary.overflow.auxReturnVisits, oldSummary.overflow.auxBibleStudies, oldSummary.overflow.regReports, oldSummary.overflow.regHours, oldSummary.overflow.regReturnVisits, oldSummary.overflow.regBibleStudies, context.getString(R.string.loc_month_previous), null);
                }
                // Close month
                ErrorReporter.showMessage(context, R.string.loc_month_closed);
            } else {
                // open month again
                saver.unlockMonth(summary.reportDate);
                ErrorReporter.showMessage(context, R.string.loc_month_opened);
            }
            // update data
            report.locked = closed;

            // update lock icon
            updateLockIcon();
        } catch (final Exception ex) {
            // A failure skips the report.locked update and icon refresh and is shown to the user
            // instead.
            ErrorReporter.showError(ex, context);
        } finally {
            saver.close();
        }
    }

    /**
     * Shows the options popup. Close and open are mutually exclusive by lock state, and
     * adjustments appears only for a secretary user.
     */
    @Override
    protected void onOptions() {
        final PopupMenuHelper helper = new PopupMenuHelper(context, optionsButton, R.menu.total_options, Gravity.END);

        if (!report.locked)
            helper.getMenu().findItem(R.id.menu_month_close).setVisible(true);
        if (report.locked)
            helper.getMenu().findItem(R.id.menu_month_open).setVisible(true);
        if (ReportHelper.isSecretaryUser(context))
            helper.getMenu().findItem(R.id.menu_adjustments).setVisible(true);

        // Every branch returns true, including the default for unlisted ids.
        helper.setItemClickListener(new PopupMenuHelper.MenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_pioneers_aux:
                        showPioneerAuxDialog();
                        return true;
                    case R.id.menu_reminder:
                        sendReminder();
                        return true;

                    case R.id.menu_adjustments:
                        openAdjustments();
                        return true;
                    case R.id.menu_month_close:
                        setMonthClosed(true);
                        return true;
                    case R.id.menu_month_open:
                        setMonthClosed(false);
                        return true;

                    default:
                        return true;
                }
            }
        });
        helper.show();
    }

    /**
     * Dispatches the resource id picked in the share dialog. The S21 ids open the group choice
     * dialog, true for the direct export path and false for the Excel path; ids not listed do
     * nothing.
     */
    @Override
    protected void onOptionSelected(final int option) {
        switch (option) {
            case R.string.loc_S1_Excel:
                shareS1ExcelExport();
                break;
            case R.string.loc_S1:
                exportS1();
                break;

            case R.string.loc_S21_Excel:
                showS21ChoiceDialog(false);
                break;
            case R.string.loc_S21:
                showS21ChoiceDialog(true);
                break;

            case R.string.loc_PioneerReg_plural:
                shareS21Export();
                break;
            // E-mail and text share both use the HTML from getBodyReportShare; the e-mail gets no
            // attachment and an empty extra array.
            case R.string.loc_email_2:
                // send as e-mail
                ErrorReporter.sendEmail(context, true, getSubjectShare(), getBodyReportShare(), (Uri) null, new String[0]);
                break;
            case R.string.loc_excel:
                // share as Excel
                shareCongregationExport();
                break;

            case R.string.loc_prefReportsSendTextTitle_2:
                // send info as a text message
                shareText(getBodyReportShare());
                break;
            case R.string.loc_S10:
                // send info as a text message
                shareText(getReportS10Share());
                break;
        }
    }

    /**
     * Opens the adjustments screen for this month with request code 8, so its result reaches the
     * activity's onActivityResult with that code.
     */
    private void openAdjustments() {
        Intent intent = new Intent(activity, AdjustmentsDetailSave.class);
        summary.reportDate.writeToIntent(intent);
        activity.startActivityForResult(intent, 8);
    }

    /**
     * Returns what copy() gives for the report's total date; getDateForMonth reads its service
     * year.
     */
    private CalendarDate getBaseDate() {
        return report.totalStats.reportDate.copy();
    }

    /**
     * Maps a list position to a month. Positions 0 to 3 use the service year with month index + 8,
     * and later ones use the following year with index - 4. Example: position 2 gives month 10 of
     * year; position 5 gives month 1 of year + 1.
     */
    private CalendarDate getDateForMonth(final int index) {
        int year = getBaseDate().serviceYear();
        if (index < 4)
            return new CalendarDate(year, index + 8, 1);
        else
            return new CalendarDate(year + 1, index - 4, 1);
    }

    /**
     * Writes an integer as text through addStringRow.
     */
    private void appendIntRowWithLabel(final HtmlBuilder builder, final int id, final int count) {
        addStringRow(builder, id, String.valueOf(count));
    }

    /**
     * Runs the S1 Excel export on a new thread with the current summary and report.
     */
    private void shareS1ExcelExport() {
        new Thread(createS1ExportTask(activity, summary, report)).start();
    }

    /**
     * Builds the S1 sheet: title, two congregation lines, a header row, one row each for
     * publishers, auxiliary and regular pioneers, a total row and an extra value, then exports the
     * saved file. Error is caught as well as Exception, so failures such as OutOfMemoryError are
     * shown instead of ending the thread uncaught.
     */
    private Runnable createS1ExportTask(final Activity activity, final ReportStats summary, final ReportData data) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    final int requestCode = 0;
                    // Without storage permission nothing is written; checkPermission2 is given
                    // request code 0.
                    if (AppUtils.checkPermission2(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        final String reportTitle = activity.getString(R.string.loc_prefExportS1Title);

                        SheetExporter excel = new SheetExporter(activity, reportTitle);
                        // If the workbook cannot be created, the task ends without writing or
                        // reporting anything.
                        if (excel.createDefaultWorkbook()) {
                            excel.writeTitle(reportTitle);

                            // Congregation details
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                            String congregationName = sp.getString("prefExportS1ConfCongregationName", "");
                            String congregationNumber = sp.getString("prefExportS1ConfCongregationNumber", "");
                            String congregationCity = sp.getString("prefExportS1ConfCongregationCity", "");
                            String congregationProvince = sp.getString("prefExportS1ConfCongregationProvince", "");
                            // With a non-empty province the location reads "City, Province";
                            // otherwise it is the city alone. Unset preferences give empty
                            // strings.
                            String congregationLocation = !StringUtils.isEmpty(congregationProvince) ? congregationCity.concat(", ").concat(congregationProvince) : congregationCity;
                            String period = ReportHelper.formatAgeOrDate(summary.reportDate, summary.periodType, activity).toString();

                            // Write "Congregation", new line: "Period" + "No: xxx"
                            excel.writeLabelAt(congregationName, congregationLocation, 4);
                            excel.writeLabelAt(period, StringUtils.formatResource(activity, R.string.com_number, congregationNumber), 4);

                            // Add the field row
                            excel.appendRow(new String[]{"", activity.getString(R.string.loc_Reported),
                                    activity.getString(R.string.com_time_hour_2_plural),
                                    activity.getString(R.string.loc_ReturnVisit_plural),
                                    activity.getString(R.string.loc_BibleStudy_plural)});
                            // set column widths
                            excel.setColumnWidths(new double[]{2.5, 2.0, 2.0, 2.0, 2.0});

                            // PeriodTotals supplies the counts for rows 7 to 9 and the value
                            // written at row 12.
                            final PeriodTotals dataEx = new PeriodTotals(data, context);

                            // publishers (row 7)
                            excel.setTextAt(0, 7, context.getString(R.string.loc_Publisher_plural));
                            excel.setIntAt(1, 7, dataEx.reports);
                            excel.setIntAt(2, 7, dataEx.hours);
                            excel.setIntAt(3, 7, dataEx.returnVisits);
                            excel.setIntAt(4, 7, dataEx.bibleStudies);

                            // auxiliary pioneers (row 8)
                            excel.setTextAt(0, 8, context.getString(R.string.loc_PioneerAux_plural));
                            excel.setIntAt(1, 8, dataEx.auxReports);
                            excel.setIntAt(2, 8, dataEx.auxHours);
                            excel.setIntAt(3, 8, dataEx.auxReturnVisits);
                            excel.setIntAt(4, 8, dataEx.auxBibleStudies);

                            // regular pioneers (row 9)
                            excel.setTextAt(0, 9, context.getString(R.string.loc_PioneerReg_plural));
                            excel.setIntAt(1, 9, dataEx.regReports);
                            excel.setIntAt(2, 9, dataEx.regHours);
                            excel.setIntAt(3, 9, dataEx.regReturnVisits);
                            excel.setIntAt(4, 9, dataEx.regBibleStudies);

                            // Row 10 is the total row: applyFooterRange covers columns 0 to 4
                            // there, and each setIntAboveRow gets row 10 together with the first
                            // data row 7.
                            excel.applyFooterRange(0, 4, 10);

                            excel.setTextAt(0, 10, activity.getString(R.string.loc_Total_2));
                            excel.setIntAboveRow(1, 10, 7);
                            excel.setIntAboveRow(2, 10, 7);
                            excel.setIntAboveRow(3, 10, 7);
                            excel.setIntAboveRow(4, 10, 7);

                            excel.setTextAt(0, 12, activity.getString(R.string.loc_Publishers_Active));
                            // The extra value goes two rows below the total, which leaves row 11
                            // empty.
                            excel.setIntAt(1, 12, dataEx.extra);
                            // Save it
                            File file = excel.saveToDefaultFile();

                            // Export and save file
                            FileExporter.exportFile(FileExporter.ExportAction.Export, file, activity, activity.getString(R.string.loc_S1_Excel), period, ReportHelper.getPeriodOffset(summary.reportDate), R.drawable.ic_group_white_24px);
                        }
                    }
                } catch (final Error err) {
                    ErrorReporter.showError(err, activity);
                } catch (final Exception ex) {
                    ErrorReporter.showError(ex, activity);
                }
            }
        };
    }

    /**
     * Starts the direct S1 export with the summary's name, date and period type and the stored
     * report.
     */
    private void exportS1() {
        ReportExporter.startS1Export(FileExporter.ExportAction.Export, summary.name, activity, summary.reportDate, summary.periodType, report);
    }

    /**
     * Runs createMonthlyExportTask on a new thread.
     */
    private void startExportThread(final FileExporter.ExportAction exportAction, final Activity activity, final CalendarDate reportDate, final int titleRes, final int indexPos) {
        new Thread(createMonthlyExportTask(exportAction, activity, reportDate, titleRes, indexPos)).start();
    }

    /**
     * Exports one group's monthly rows for the report's service year as a sheet built from a
     * cursor; indexPos picks the group and also the notification offset.
     */
    private static Runnable createMonthlyExportTask(final FileExporter.ExportAction exportAction, final Activity activity, final CalendarDate reportDate, final int titleRes, final int indexPos) {
        return new Runnable() {
            @Override
            public void run() {
                final AttendanceSaver db = new AttendanceSaver(activity, true);
                try {
                    // The database stays open through the share call and is closed in finally
                    // after it returns.
                    db.open();

                    Cursor data = db.queryReportRows(reportDate, indexPos, true);
                    // get the list title
                    final String listTitle = activity.getString(titleRes);
                    final String period = StringUtils.formatResource(activity, R.string.loc_S21_Total, reportDate.formatServiceYearRange());

                    SheetExporter.ColumnMapping fm = new SheetExporter.ColumnMapping(activity, data);
                    fm.addColumnByResource("Month", R.string.com_month_2, 1.7);
                    // Service years from 2015 on export placements, video and hours; earlier years
                    // export books, brochures, hours and magazines. Example: service year 2014
                    // gets the four older columns.
                    if (reportDate.serviceYear() >= 2015) {
                        fm.addColumnByResource("Placements", R.string.loc_Placements_short, 1.2);
                        fm.addColumnByResource("Video", R.string.loc_Video_short, 1.2);
                        fm.addColumnByResource("Hours", R.string.com_time_hour_2_plural, 1.1);
                    } else {
                        fm.addColumnByResource("Books", R.string.loc_Books_short, 1.2);
                        fm.addColumnByResource("Brochures", R.string.loc_Tracts_short, 1.2);
                        fm.addColumnByResource("Hours", R.string.com_time_hour_2_plural, 1.1);
                        fm.addColumnByResource("Magazines", R.string.loc_Magazines_short, 1.2);
                    }
                    // These three columns follow whichever set was chosen above.
                    fm.addColumnByResource("ReturnVisits", R.string.loc_ReturnVisits_short, 1.2);
                    fm.addColumnByResource("BibleStudies", R.string.loc_BibleStudies_short, 1.2);
                    fm.addColumnByResource("ReportCount", R.string.loc_reports, 1.2);

                    FileExporter.shareCursorWithListener(exportAction, data, fm, null, ReportFragment.buildTableCallback(activity, null, false), activity, listTitle, period,
                            ReportHelper.offsetForDistance(indexPos), R.drawable.ic_person_white_24px, null);

                } catch (final Exception ex) {
                    ErrorReporter.showError(ex, activity);
                } finally {
                    db.close();
                }
            }
        };
    }

    /**
     * Runs the congregation totals Excel export on a new thread.
     */
    private void shareCongregationExport() {
        // Start thread
        new Thread(createCongregationExportTask(activity, summary, report)).start();
    }

    /**
     * Builds the congregation totals sheet: a header row, one row per group with reports, a total
     * row, the active count, then a block of average rows. The column layout depends on the report
     * year.
     */
    private Runnable createCongregationExportTask(final Activity activity, final ReportStats summary, final ReportData data) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    final int requestCode = 0;
                    if (AppUtils.checkPermission2(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Create the excel
                        String period = ReportHelper.formatAgeOrDate(summary.reportDate, summary.periodType, activity).toString();

                        final SheetExporter excel = new SheetExporter(activity, period);
                        if (excel.createDefaultWorkbook()) {

                            excel.writeTitle(period);

                            // Find out if we support the old or new table header fields
                            final boolean hasNewFields = summary.reportDate.year >= 2016;
                            // Field names
                            String[] fieldNames;
                            double[] row2Widths;
                            // Years from 2016 on use seven columns with placements and video;
                            // earlier years use eight with books, tracts and magazines. Each
                            // widths array matches its header length.
                            if (hasNewFields) {
                                fieldNames = new String[]{"",
                                        activity.getString(R.string.loc_Reported_abrev),
                                        activity.getString(R.string.loc_Placements_short),
                                        activity.getString(R.string.loc_Video_short),
                                        activity.getString(R.string.com_time_hour_2_plural),
                                        activity.getString(R.string.loc_ReturnVisits_short),
                                        activity.getString(R.string.loc_BibleStudies_short)};
                                row2Widths = new double[]{2.4, 0.8, 1.3, 1.3, 1.1, 1.3, 1.3};
                            } else {
                                fieldNames = new String[]{"",
                                        activity.getString(R.string.loc_Reported_abrev),
                                        activity.getString(R.string.loc_Books_short),
                                        activity.getString(R.string.loc_Tracts_short),
                                        activity.getString(R.string.com_time_hour_2_plural),
                                        activity.getString(R.string.loc_Magazines_short),
                                        activity.getString(R.string.loc_ReturnVisits_short),
                                        activity.getString(R.string.loc_BibleStudies_short)};
                                row2Widths = new double[]{2.4, 0.8, 1.3, 1.3, 1.1, 1.3, 1.3, 1.3};
                            }

                            // Group details
                            excel.appendRow(fieldNames);
                            excel.setColumnWidths(row2Widths);

                            // Write the groups only if there are reports
                            int row = 3;
                            // Group rows start at row 3, and row advances only when a group is
                            // written.
                            ReportStats[] groups = new ReportStats[]{data.publishersStats, data.auxiliaryStats, data.regularStats, data.specialStats};

                            // A group is written when it is non-null and has reports; the
                            // publishers group is written even with zero reports.
                            for (ReportStats group : groups)
                                if (group != null && (group.reportCount > 0 || group == data.publishersStats)) {
                                    // group name
                                    excel.setTextAt(0, row, group.name);
                                    excel.setIntAt(1, row, group.reportCount);

                                    // write data rows per group
                                    if (hasNewFields) {
                                        excel.setIntAt(2, row, group.placements);
                                        excel.setIntAt(3, row, group.videos);
                                    } else {
                                        excel.setIntAt(2, row, group.books);
                                        excel.setIntAt(3, row, group.tracts);
                                    }
                                    // Time is written as display text, not a number, in column 4
                                    // in both layouts.
                                    excel.setTextAt(4, row, group.time.toDisplayString(activity));

                                    if (hasNewFields) {
                                        excel.setIntAt(5, row, group.returnVisits);
                                        excel.setIntAt(6, row, group.bibleStudies);
                                    } else {
                                        excel.setIntAt(5, row, group.magazines);
                                        excel.setIntAt(6, row, group.returnVisits);
                                        excel.setIntAt(7, row, group.bibleStudies);
                                    }

                                    row++;
                                }

                            // After the loop, row points at the first unused line, which becomes
                            // the total row. Example: groups written at rows 3 and 4 put the total
                            // at row 5.
                            excel.applyFooterRange(0, hasNewFields ? 6 : 7, row);

                            // total row below the groups
                            excel.setTextAt(0, row, activity.getString(R.string.loc_Total_2));
                            excel.setIntAboveRow(1, row, 3);
                            excel.setIntAboveRow(2, row, 3);
                            excel.setIntAboveRow(3, row, 3);
                            // The time total is the summary's time as text, unlike the other
                            // columns, which are filled with setIntAboveRow from row 3.
                            excel.setTextAt(4, row, summary.time.toDisplayString(activity));
                            if (hasNewFields) {
                                excel.setIntAboveRow(5, row, 3);
                                excel.setIntAboveRow(6, row, 3);
                            } else {
                                excel.setIntAboveRow(5, row, 3);
                                excel.setIntAboveRow(6, row, 3);
                                excel.setIntAboveRow(7, row, 3);
                            }
                            // The active count goes two rows below the total, and the averages
                            // header five rows after that.
                            row += 2;     // offset of + 2

                            if (data.publishersActive != null) {
                                excel.setTextAt(0, row, activity.getString(R.string.loc_Publishers_Active));
                                excel.setIntAt(1, row, data.publishersActive);
                            }
                            row += 5;
                            /*
                             * Average rows
                             */
                            fieldNames[0] = context.getString(R.string.loc_average_plural);
                            // The header row is reused for averages: its first cell becomes the
                            // averages label and the report-count cell is blanked, so column 1
                            // stays empty in these rows.
                            fieldNames[1] = "";
                            excel.writeRow(row, fieldNames);
                            row++;

                            // Five totals are listed, and each is skipped when it is null or has
                            // no reports. Averages are written with one decimal, and hours as
                            // display text.
                            ReportTotals[] rtAvgs = new ReportTotals[]{data.auxiliaryTotals, data.regularTotals, data.specialTotals, data.publishersTotals, data.publisherTotals};
                            // Add rows if not null
                            for (ReportTotals rtAvg : rtAvgs) {
                                if (rtAvg == null || rtAvg.reportCount <= 0)
                                    continue;
                                excel.setTextAt(0, row, rtAvg.label);

                                if (hasNewFields) {
                                    excel.setDecimalAt(2, row, rtAvg.placements, 1);
                                    excel.setDecimalAt(3, row, rtAvg.video, 1);
                                } else {
                                    excel.setDecimalAt(2, row, rtAvg.books, 1);
                                    excel.setDecimalAt(3, row, rtAvg.tracts, 1);
                                }
                                excel.setTextAt(4, row, rtAvg.hours.toDisplayString(activity));

                                if (hasNewFields) {
                                    excel.setDecimalAt(5, row, rtAvg.returnVisits, 1);
                                    excel.setDecimalAt(6, row, rtAvg.bibleStudies, 1);
                                } else {
                                    excel.setDecimalAt(5, row, rtAvg.magazines, 1);
                                    excel.setDecimalAt(6, row, rtAvg.returnVisits, 1);
                                    excel.setDecimalAt(7, row, rtAvg.bibleStudies, 1);
                                }

                                row++;
                            }

                            File file = excel.saveToDefaultFile();

                            FileExporter.exportFile(FileExporter.ExportAction.Export, file, activity, activity.getString(R.string.loc_Total_2), period, ReportHelper.TOTALS_EXPORT_NOTIFICATION_ID, R.drawable.ic_group_white_24px);
                        }
                    }
                } catch (final Error err) {
                    ErrorReporter.showError(err, activity);
                } catch (final Exception ex) {
                    ErrorReporter.showError(ex, activity);
                }
            }
        };
    }

    /**
     * Runs the activity analysis export for the stored group filter on a new thread.
     */
    private void shareS21Export() {
        // start the detail thread
        new Thread(createReportDetailTask(FileExporter.ExportAction.Export, activity, groupFilter, summary.reportDate)).start();
    }

    /**
     * Builds the per-publisher activity analysis sheet. It scans the cursor to decide which
     * optional columns to add, then a CursorCallback writes computed cells and formulas and leaves
     * the remaining cells to the exporter's default.
     */
    private Runnable createReportDetailTask(final FileExporter.ExportAction action, final Activity activity, final GroupFilter group, final CalendarDate reportDate) {
        return new Runnable() {
            @Override
            public void run() {
                final AttendanceSaver db = new AttendanceSaver(activity, true);
                try {
                    // months already passed in the current service year
                    final CalendarDate today = DateUtils.today();
                    // Counts months from today's month: month 8 and later give month - 7, earlier
                    // months give month + 5, then one is subtracted. Example: month 10 gives 3,
                    // then 2; month 2 gives 7, then 6.
                    int monthsAhead = today.month >= 8 ? today.month - 7 : today.month + 5;
                    monthsAhead--;
                    // The count is embedded as the text "(70 * n)" in the formula for the _id
                    // column. Example: n = 2 gives "(70 * 2)".
                    final String monthsAheadS = "(70 * ".concat(String.valueOf(monthsAhead)).concat(")");
                    // That column appears only for the current service year with a positive count;
                    // in month 8 the count is 0 and the column stays hidden.
                    final boolean monthsAheadVisible = reportDate.serviceYear() == today.serviceYear() && monthsAhead > 0;

                    // Query data first
                    db.open();
                    Cursor data = db.queryPublisherHours(group, reportDate);

                    boolean showLdcName = false;
                    boolean hasLdcCredit = false;
                    // Only a non-null cursor with at least one row enters the scan. With no rows,
                    // showLdcName and hasLdcCredit stay false and no LDC or credit columns are added.
                    if (data != null && data.moveToFirst()) {
                        // Find out which fields use LDC time
                        final int ldcHoursIndex = data.getColumnIndex("HoursLDC");
                        final int ldcMinutesIndex = data.getColumnIndex("MinutesLDC");
                        final int ldcCreditIndex = data.getColumnIndex("IncludeLDC");

                        do {
                            // Has LDC time?
                            if (!data.isNull(ldcHoursIndex) && data.getInt(ldcHoursIndex) > 0 || !data.isNull(ldcMinutesIndex) && data.getInt(ldcMinutesIndex) > 0)
                                showLdcName = true;

                            // Has LDC credit?
                            if (!data.isNull(ldcCreditIndex) && data.getInt(ldcCreditIndex) == 1)
                                hasLdcCredit = true;

                        } while (data.moveToNext());
                    }

                    // Stays -1 unless the credit column is added; the formulas check it with > 0.
                    int hrUserCol = -1;

                    final SheetExporter.ColumnMapping fieldSet = new SheetExporter.ColumnMapping(activity, data);
                    fieldSet.addColumnByResource("FullName", R.string.com_name_2, 2.7);
                    fieldSet.addColumnByResource("Hours", R.string.com_time_hour_2_plural, 1.1);
                    if (showLdcName)
                        fieldSet.addTitledColumn("HoursLDC", ReportHelper.getTpUserName(activity), 1.1);
                    if (hasLdcCredit) {
                        // The column count taken before adding IncludeLDC is that column's
                        // position, which the formulas turn into a letter.
                        hrUserCol = fieldSet.getColumnCount();
                        fieldSet.addColumnByResource("IncludeLDC", R.string.loc_credit, 1.1);
                    }
                    // Goal must stay directly before Minutes, because the Minutes formula reads
                    // column colNr - 1 as the goal.
                    fieldSet.addColumnByResource("Goal", R.string.loc_goals, 1.1);
                    fieldSet.addColumnByResource("Minutes", R.string.loc_dueHours_short, 1.1);
                    if (monthsAheadVisible)
                        fieldSet.addColumnByResource("_id", R.string.loc_timeAhead_short, 1.1);
                    fieldSet.addColumnByResource("Notes", R.string.com_notes_2, 5.0);

                    // Copied into a final local so the anonymous callback can read it.
                    final int hourUserCol = hrUserCol;
                    final SheetExporter.CursorCallback callback = new SheetExporter.CursorCallback() {
                        @Override
                        public void beforeCell(SheetExporter exporter, Cursor data, int col, int colNr, int rowNr) {
                        }

                        @Override
                        public void afterCell(SheetExporter exporter, Cursor data, int col, int colNr, int rowNr) {
                        }

                        // Returning true means this method wrote the cell or chose to leave it
                        // empty; returning false lets the exporter write the cursor value itself.
                        @Override
                        public boolean handleCell(SheetExporter exporter, Cursor data, int col, int colNr, int rowNr) {
                            // HOURS
                            if (col == data.getColumnIndex("Hours")) {
                                // Hours and minutes are combined into decimal hours; when both are
                                // null, the cell is left empty.
                                int mIndex = data.getColumnIndex("Minutes");
                                if (!data.isNull(col) || !data.isNull(mIndex)) {
                                    int h = data.getInt(col);
                                    int m = data.getInt(mIndex);
                                    exporter.setDoubleAt(colNr, rowNr, new TimeOfDay(h, m).toRoundedHours());
                                }
                                return true;
                            }
                            // Hours LDC
                            else if (col == data.getColumnIndex("HoursLDC")) {
                                int mIndex = data.getColumnIndex("MinutesLDC");
                                if (!data.isNull(col) || !data.isNull(mIndex)) {
                                    int h = data.getInt(col);
                                    int m = data.getInt(mIndex);
                                    exporter.setDoubleAt(colNr, rowNr, new TimeOfDay(h, m).toRoundedHours());
                                }
                                return true;
                            } else if (col == data.getColumnIndex("Goal")) {
                                if (data.isNull(col)) {
                                    // A null goal is written as 14 * 60 = 840. A non-null goal
                                    // falls through to return false and is written as stored.
                                    exporter.setIntAt(colNr, rowNr, 14 * 60);
                                    return true;
                                }
                            } else if (col == data.getColumnIndex("Minutes")) {
                                // Formula rows are one-based, so cursor row rowNr becomes row
                                // rowNr + 1. Example: rowNr 1 with Goal in column E gives "E2-B2".
                                String r = String.valueOf(1 + rowNr);
                                // goal column minus the reported hours
                                String f = exporter.getColumnLetter(colNr - 1).concat(r).concat("-B").concat(r);
                                // With a credit column, its value is also subtracted, as in
                                // "E2-B2-D2", and the IF below turns negative results into 0.
                                if (hourUserCol > 0)
                                    f = f.concat("-").concat(exporter.getColumnLetter(hourUserCol)).concat(r);
                                // Write out
                                exporter.setFormulaAt(colNr, rowNr, "IF(".concat(f).concat("<0, 0 ,").concat(f).concat(")"));
                                return true;
                            } else if (col == data.getColumnIndex("_id")) {
                                final String r = String.valueOf(1 + rowNr);
                                // Column B holds Hours, which is added second, after FullName.
                                String f = "B".concat(r);
                                if (hourUserCol > 0)
                                    f = f.concat("+").concat(exporter.getColumnLetter(hourUserCol)).concat(r);
                                // The formula is hours plus credit minus the months-ahead term,
                                // for example "B2+D2-(70 * 2)".
                                exporter.setFormulaAt(colNr, rowNr, f.concat("-").concat(monthsAheadS));
                                return true;
                            } else if (col == data.getColumnIndex("IncludeLDC")) {
                                // Write the credited time beyond the reported time
                                if (data.getInt(col) == 1) {
                                    // A separate AttendanceSaver is opened for each credited row
                                    // and closed in finally; the outer db is not used by the
                                    // callback.
                                    AttendanceSaver db = new AttendanceSaver(activity, true);
                                    try {
                                        db.open();
                                        final long eid = data.getLong(data.getColumnIndex("_id"));

                                        // hoursCredit is treated as minutes: the reported Hours *
                                        // 60 + Minutes is subtracted from it. Example: 600 - (8 *
                                        // 60 + 30) = 90 minutes, written as decimal hours.
                                        final int hoursCredit = db.countRecords(reportDate, true, eid);
                                        // Publisher total minutes, minus reported minutes
                                        int calculated = hoursCredit - (data.getInt(data.getColumnIndex("Hours")) * 60 + data.getInt(data.getColumnIndex("Minutes")));

                                        // convert to decimal value
                                        exporter.setDoubleAt(colNr, rowNr, new TimeOfDay(0, calculated).toRoundedHours());
                                    }
                                    finally {
                                        db.close();
                                    }
                                }
                                // Rows without credit leave the cell empty but still return true.
                                return true;
                            }
                            // write the default information
                            return false;
                        }
                    };

                    final String title = activity.getString(R.string.loc_activity_analyse);
                    String period;
                    // A new group has no name, so the congregation name from preferences is
                    // used as the period text; an empty string results if that preference was
                    // never set.
                    if (group.isNewGroup())
                        period = PreferenceManager.getDefaultSharedPreferences(activity).getString("prefExportS1ConfCongregationName", "");
                    else
                        period = group.toString();
                    // formatText combines the group or congregation name with the service year
                    // range to form the period text.
                    period = StringUtils.formatText(activity, period, reportDate.formatServiceYearRange());

                    // The cursor, column set and callback are handed over together; db is closed
                    // in finally after this call returns.
                    FileExporter.shareCursorWithListener(action, data, fieldSet, null, callback, activity, title, period, ReportHelper.ACTIVITY_ANALYSIS_NOTIFICATION_ID, R.drawable.ic_table_search_24px, null);
                } catch (final Exception ex) {
                    ErrorReporter.showError(ex, activity);
                } finally {
                    db.close();
                }
            }
        };
    }

}
