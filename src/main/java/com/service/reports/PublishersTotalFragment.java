/*
 * Shows the service totals for one period and group as a set of report cards. The day, periodIndex
 * and group fields are shared state: setGroup, updateDay and updateGroup change them, and
 * saveExtraState and restoreExtraState keep them across recreation. TotalReportLoader reads the
 * same bundle keys to build ReportData in the background. onLoadFinished then fills the
 * per-category cards, adds up the stats, averages the totals and passes the result to the total
 * card. Card clicks go to the host activity as numeric codes, and the AttendanceSaver is opened on
 * first use and closed in onDestroy.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.service.common.AppUtils;
import com.service.common.ContentLoaderBase;
import com.service.common.DateUtils;
import com.service.common.ScrollAwareFragment;

public class PublishersTotalFragment extends ScrollAwareFragment implements LoaderManager.LoaderCallbacks<AttendanceSaver.ReportData> {

    private CardReportTotal totalCard;
    private CardReportTotal publishersCard;
    private CardReportS10 s10Card;
    private CardReportTotal pioneerAuxCard;
    private CardReportTotal pioneerRegCard;
    private CardReportTotal pioneerSpeCard;
    private AttendanceSaver reportProvider;
    private int periodIndex;
    private DateUtils.CalendarDate day;
    private AppUtils.GroupFilter group;
    /**
     * Bundle key for the group filter, shared by saveExtraState, restoreExtraState and the loader
     * constructor, so all three must keep using it.
     */
    private static String groupKey = "Group";

    /**
     * Starts as the no-op callback, so a click before onAttach or after onDetach does nothing
     * instead of hitting a null reference.
     */
    private CardClickCallback callback = noOpCallback;
    private static CardClickCallback noOpCallback = new CardClickCallback() {
        @Override
        public void onCardClick(int code) {
        }
    };

    public static interface CardClickCallback {
        public void onCardClick(int code);
    }

    /**
     * Builds a per-report average over the four groups: addTotals turns each group's per-report
     * values into sums weighted by its report count, and this method divides by the combined
     * count. For example, 2 publisher reports at 600 minutes and 1 regular report at 900 minutes
     * give (1200 + 900) / 3 = 700 minutes. When no group has reports, every value stays zero and
     * label2 is left unset.
     */
    private AttendanceSaver.ReportTotals computeTotals(AttendanceSaver.ReportData data) {
        AttendanceSaver.ReportTotals result = new AttendanceSaver.ReportTotals();
        result.hours = new DateUtils.TimeOfDay();
        result.otherTime = new DateUtils.TimeOfDay();
        result.reportCount = 0;
        result.label = context.getString(R.string.com_all);

        addTotals(data.publishersTotals, result);
        addTotals(data.auxiliaryTotals, result);
        addTotals(data.regularTotals, result);
        addTotals(data.specialTotals, result);

        if (result.reportCount != 0) {
            result.hours = new DateUtils.TimeOfDay(result.hours.toMinutes() / result.reportCount);
            result.otherTime = new DateUtils.TimeOfDay(result.otherTime.toMinutes() / result.reportCount);

            // The averaged counts keep their fraction, for example 7 / 2 gives 3.5.
            result.placements /= result.reportCount;
            result.video /= result.reportCount;

            result.books /= result.reportCount;
            result.tracts /= result.reportCount;

            result.magazines /= result.reportCount;
            result.returnVisits /= result.reportCount;

            result.bibleStudies /= result.reportCount;
            result.miles /= result.reportCount;

            // label2 is set only when at least one report exists, so an empty result has just the
            // generic label.
            result.label2 = AttendanceSaver.getReportTitle(context, day, periodIndex);
        }
        return result;
    }

    /**
     * Stores day.copy() rather than the caller's object, so later edits to the caller's date do
     * not change the fragment's state.
     */
    private void setDay(int periodIndex, DateUtils.CalendarDate day) {
        this.periodIndex = periodIndex;
        this.day = day.copy();
    }

    // Adds the values of one group, weighted by its report count
    private void addTotals(AttendanceSaver.ReportTotals data, AttendanceSaver.ReportTotals result) {
        // A missing group, or one whose hours are null, adds nothing to the sums or to
        // reportCount, so it does not dilute the average.
        if (data == null || data.hours == null) {
            return;
        }
        // The minutes are multiplied by the group's reportCount before being added. For example, 2
        // reports averaging 300 minutes add 600 minutes.
        result.hours = new DateUtils.TimeOfDay(result.hours.toMinutes() + data.hours.toMinutes() * data.reportCount);
        result.otherTime = new DateUtils.TimeOfDay(result.otherTime.toMinutes() + data.otherTime.toMinutes() * data.reportCount);
        result.placements += data.placements * data.reportCount;
        result.video += data.video * data.reportCount;
        result.books += data.books * data.reportCount;
        result.tracts += data.tracts * data.reportCount;
        result.magazines += data.magazines * data.reportCount;
        result.returnVisits += data.returnVisits * data.reportCount;
        result.bibleStudies += data.bibleStudies * data.reportCount;
        result.miles += data.miles * data.reportCount;
        // reportCount is added last, and computeTotals divides by this combined count.
        result.reportCount += data.reportCount;
    }

    /**
     * Plain sums with no weighting, unlike addTotals. onLoadFinished feeds it the publishers,
     * auxiliary and regular stats.
     */
    private void addStats(AttendanceSaver.ReportStats data, AttendanceSaver.ReportStats result) {
        if (data == null || data.time == null) {
            return;
        }
        result.time = new DateUtils.TimeOfDay(result.time.toMinutes() + data.time.toMinutes());
        result.otherTime = new DateUtils.TimeOfDay(result.otherTime.toMinutes() + data.otherTime.toMinutes());
        result.placements += data.placements;
        result.videos += data.videos;
        result.books += data.books;
        result.tracts += data.tracts;
        result.magazines += data.magazines;
        result.returnVisits += data.returnVisits;
        result.bibleStudies += data.bibleStudies;
        result.miles += data.miles;
        result.reportCount += data.reportCount;
    }

    /**
     * Reads the date from the args bundle through CalendarDate, the period from
     * ReportHelper.optionKey and the group from groupKey. It builds the report once and keeps it
     * in total.
     */
    public static final class TotalReportLoader extends ContentLoaderBase {
        private AttendanceSaver reportProvider;
        private DateUtils.CalendarDate dateRange;
        private AppUtils.GroupFilter group;
        private int periodIndex;
        private AttendanceSaver.ReportData total;

        public TotalReportLoader(Context context, AttendanceSaver reportProvider, Bundle args) {
            super(context);
            this.reportProvider = reportProvider;
            this.total = null;
            this.dateRange = new DateUtils.CalendarDate(args);
            this.periodIndex = args.getInt(ReportHelper.optionKey);
            this.group = (AppUtils.GroupFilter) args.getSerializable(groupKey);
        }

        @Override
        public Object loadInBackground() {
            final AttendanceSaver.ReportData report = getTotal();
            return report;
        }

        public AttendanceSaver.ReportData getTotal() {
            if (total == null) {
                // buildReport runs at most once per loader instance, and later calls return the
                // cached total.
                total = reportProvider.buildReport(dateRange, periodIndex, group);
            }
            return total;
        }
    }

    /**
     * Opens the AttendanceSaver on first use. onDestroy closes it and clears the field, so a later
     * call opens a new one.
     */
    private AttendanceSaver getReportProvider() {
        if (reportProvider == null) {
            reportProvider = new AttendanceSaver(context, true);
            reportProvider.open();
        }
        return reportProvider;
    }

    private void assignCardReports() {
        // The five total-style cards share one loaded settings object.
        ReportCardBase.ReportSettings settings = ReportCardBase.loadSettings(context);
        totalCard.settings = settings;
        publishersCard.settings = settings;
        pioneerAuxCard.settings = settings;
        pioneerRegCard.settings = settings;
        pioneerSpeCard.settings = settings;
    }

    /**
     * Settings are reassigned before the reload, so the new data is drawn with the new settings.
     */
    public void reloadSettingsAndReport() {
        assignCardReports();
        loadReport();
    }

    public void loadReport() {
        restartLoader(createStateBundle());
    }

    @Override
    public Loader<AttendanceSaver.ReportData> onCreateLoader(int id, Bundle args) {
        return new TotalReportLoader(context, getReportProvider(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_publishers_total, container, false);

        bindScrollView(view, R.id.scrollView);

        totalCard = (CardReportTotal) view.findViewById(R.id.ReportTotal);
        publishersCard = (CardReportTotal) view.findViewById(R.id.ReportPublishers);
        pioneerAuxCard = (CardReportTotal) view.findViewById(R.id.ReportPioneerAux);
        pioneerRegCard = (CardReportTotal) view.findViewById(R.id.ReportPioneerReg);
        pioneerSpeCard = (CardReportTotal) view.findViewById(R.id.ReportPioneerSpe);
        s10Card = (CardReportS10) view.findViewById(R.id.ReportS10);

        // Settings are assigned before startLoader runs below, so the cards already hold them when
        // data arrives.
        assignCardReports();

        totalCard.setButtonVisible(true);

        totalCard.setOnClickCardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each card passes its own fixed code to the host activity: 10 for the total card
                // and 13 to 16 for the publisher and pioneer cards.
                callback.onCardClick(10);
            }
        });

        publishersCard.setOnClickCardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCardClick(13);
            }
        });

        pioneerAuxCard.setOnClickCardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCardClick(14);
            }
        });

        pioneerRegCard.setOnClickCardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCardClick(15);
            }
        });

        pioneerSpeCard.setOnClickCardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCardClick(16);
            }
        });

        startLoader(createStateBundle());
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here at attach time means the cast below always succeeds.
        if (!(activity instanceof CardClickCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callback = (CardClickCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited loaderCallbacks field in onCreate, before onCreateView calls
        // startLoader.
        loaderCallbacks = this;
    }

    @Override
    public void onLoaderReset(Loader<AttendanceSaver.ReportData> loader) {
    }

    @Override
    public void onLoadFinished(Loader<AttendanceSaver.ReportData> loader, AttendanceSaver.ReportData data) {
        // Only results from the loader with id 0 are applied.
        if (loader.getId() != 0) {
            return;
        }

        publishersCard.setReportData(data.publishersStats, data.publishersTotals);
        pioneerAuxCard.setReportData(data.auxiliaryStats, data.auxiliaryTotals);
        pioneerRegCard.setReportData(data.regularStats, data.regularTotals);
        pioneerSpeCard.setReportData(data.specialStats, data.specialTotals);
        s10Card.bindReport(data.summary);

        // Visibility is counted after setReportData, which runs first and may change each card's
        // visibility.
        int visibleCards = 0;
        if (publishersCard.getVisibility() == View.VISIBLE) {
            visibleCards++;
        }
        if (pioneerAuxCard.getVisibility() == View.VISIBLE) {
            visibleCards++;
        }
        if (pioneerRegCard.getVisibility() == View.VISIBLE) {
            visibleCards++;
        }
        if (pioneerSpeCard.getVisibility() == View.VISIBLE) {
            visibleCards++;
        }

        // With exactly one category card visible, all four are hidden. With zero, two, three or
        // four visible, nothing changes here.
        if (visibleCards == 1) {
            // Hide the breakdown when only one card is visible
            publishersCard.setVisibility(View.GONE);
            pioneerAuxCard.setVisibility(View.GONE);
            pioneerRegCard.setVisibility(View.GONE);
            pioneerSpeCard.setVisibility(View.GONE);
        }

        // totalStats is built fresh on each load, using the fragment's own day and periodIndex for
        // its date, period and name.
        data.totalStats = new AttendanceSaver.ReportStats();
        data.totalStats.reportDate = day;
        data.totalStats.periodType = periodIndex;
        data.totalStats.time = new DateUtils.TimeOfDay();
        data.totalStats.otherTime = new DateUtils.TimeOfDay();
        data.totalStats.reportCount = 0;
        data.totalStats.name = day.formatMonthAndYear(context);
        data.totalStats.isTotal = true;

        addStats(data.publishersStats, data.totalStats);
        addStats(data.auxiliaryStats, data.totalStats);
        addStats(data.regularStats, data.totalStats);

        // Averages are computed after the cards have been filled, and the result is stored on data
        // before setData reads it.
        data.publisherTotals = computeTotals(data);

        totalCard.setData(data, group);
    }

    /**
     * Keeps the current period, replaces the day and always reloads, even when the day is
     * unchanged.
     */
    public void updateDay(DateUtils.CalendarDate day) {
        setDay(periodIndex, day);
        this.loadReport();
    }

    /**
     * Only changes state and does not load. Unlike updateGroup, it needs no earlier day or group.
     */
    public void setGroup(AppUtils.GroupFilter group, DateUtils.CalendarDate day, int periodIndex) {
        setDay(periodIndex, day);
        this.group = group;
    }

    public void setAdjustmentsVisible(boolean enable) {
        totalCard.setHasAdjustments(enable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = noOpCallback;
    }

    /**
     * Reloads only when the period, the day or the group's groupId differs. Two GroupFilter
     * objects with the same groupId count as equal, so no reload happens. day and group must
     * already be set.
     */
    public void updateGroup(AppUtils.GroupFilter newGroup, DateUtils.CalendarDate newDay, int newPeriodIndex) {
        if (periodIndex != newPeriodIndex
                || !day.isSameDay(newDay)
                || group.groupId != newGroup.groupId) {
            setDay(newPeriodIndex, newDay);
            group = newGroup;
            loadReport();
        }
    }

    @Override
    public void saveExtraState(Bundle outState) {
        day.writeToBundle(outState);
        outState.putInt(ReportHelper.optionKey, periodIndex);
        outState.putSerializable(groupKey, group);
    }

    @Override
    public void restoreExtraState(Bundle savedInstanceState) {
        // day and periodIndex are kept unless their keys are present. group is always read, so it
        // becomes null when the key is absent.
        if (savedInstanceState.containsKey("Day")) {
            day = new DateUtils.CalendarDate(savedInstanceState);
        }
        if (savedInstanceState.containsKey(ReportHelper.optionKey)) {
            periodIndex = savedInstanceState.getInt(ReportHelper.optionKey);
        }
        group = (AppUtils.GroupFilter) savedInstanceState.getSerializable(groupKey);
    }

    @Override
    public void onDestroy() {
        // Closes the provider before the base class is destroyed and clears the field, so a later
        // getReportProvider call reopens it.
        if (reportProvider != null) {
            reportProvider.close();
            reportProvider = null;
        }
        super.onDestroy();
    }

}
