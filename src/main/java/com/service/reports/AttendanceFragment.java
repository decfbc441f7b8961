/*
 * Shows an attendance summary card and an attendance graph, both filled from one ReportData2 that
 * a loader builds in the background through AttendanceSaver.buildSummary. The fragment keeps the
 * drawer params, a day and a period type; saveExtraState writes them into a Bundle, and the loader
 * reads the same entries back to know what to summarise. updateDay and reloadData restart the
 * loader when the day or period changes, and onLoadFinished binds the result to both cards. Clicks
 * on the cards are forwarded to the host activity, which must implement AttendanceListener. The
 * AttendanceSaver is opened lazily, shared with every loader and closed in onDestroy.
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
import com.service.common.actionbar.DrawerListAdapter;
import com.service.mpandroidchart.GraphCard;

public class AttendanceFragment extends ScrollAwareFragment implements LoaderManager.LoaderCallbacks<AttendanceSaver.ReportData2> {
    private AttendanceSaver model;
    private DrawerListAdapter.DrawerItem params;

    private CardAttendance attendanceCard;
    private CardAttendanceGraph graphCard;

    private DateUtils.CalendarDate day;
    private int periodType;

    /**
     * Starting from the no-op listener lets the click handlers call listener without a null check
     * before onAttach and after onDetach.
     */
    private AttendanceListener listener = noOpListener;

    private static AttendanceListener noOpListener = new AttendanceListener() {
        @Override
        public void onCardClick() {
        }

        @Override
        public void onDataClick(DateUtils.CalendarDate day, int periodType) {
        }
    };

    /**
     * Opens the saver on first use and reuses it; onDestroy closes it and clears the field, so a
     * later call would open a new one.
     */
    private AttendanceSaver getModel() {
        if (model == null) {
            model = new AttendanceSaver(this.context, true);
            model.open();
        }

        return model;
    }

    public interface AttendanceListener {
        void onCardClick();

        void onDataClick(DateUtils.CalendarDate date, int periodType);
    }

    /**
     * Loader that computes the summary once and caches it; a new AttendanceLoader, created when
     * the loader is restarted, is needed to get fresh data.
     */
    public static final class AttendanceLoader extends ContentLoaderBase {
        private AttendanceSaver model;
        private AttendanceSaver.ReportData2 result;

        private DrawerListAdapter.DrawerItem params;
        private DateUtils.CalendarDate day;
        private int periodType;

        public AttendanceLoader(Context context, AttendanceSaver model, Bundle state) {
            super(context);
            this.model = model;
            this.result = null;
            this.params = new DrawerListAdapter.DrawerItem(state);
            this.day = new DateUtils.CalendarDate(state);
            // Bundle.getInt gives 0 when the key is absent, so a bundle without the option yields
            // period type 0.
            this.periodType = state.getInt(ReportHelper.optionKey);
        }

        public AttendanceSaver.ReportData2 loadData() {
            if (result == null) {
                result = model.buildSummary(params, day, this.periodType);
            }

            return result;
        }

        @Override
        public Object loadInBackground() {
            return loadData();
        }
    }

    private void setDay(int option, DateUtils.CalendarDate day) {
        this.periodType = option;
        // The day is copied so later changes to the caller's object do not alter the stored day.
        this.day = day.copy();
    }

    private void setDayFrom(AppUtils.GroupFilter filter, DateUtils.CalendarDate day) {
        // The group id is narrowed to int to serve as the period type.
        setDay((int) filter.groupId, day);
    }

    public void reloadData() {
        restartLoader(createStateBundle());
    }


    // loader callbacks
    @Override
    public Loader<AttendanceSaver.ReportData2> onCreateLoader(int id, Bundle state) {
        // Every loader receives the fragment's single opened saver, not a new one.
        return new AttendanceLoader(this.context, getModel(), state);
    }

    @Override
    public void onLoaderReset(Loader<AttendanceSaver.ReportData2> loader) {
    }

    // lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View layout = inflater.inflate(R.layout.fragment_attendance_total, container, false);
        bindScrollView(layout, R.id.scrollView);

        attendanceCard = (CardAttendance) layout.findViewById(R.id.ReportAttendance);
        graphCard = (CardAttendanceGraph) layout.findViewById(R.id.GraphAttendance);

        attendanceCard.setOnClickCardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCardClick();
            }
        });

        graphCard.setOnClickDataListener(new GraphCard.OnDataClickListener() {
            @Override
            public void onDataClick(View layout, DateUtils.CalendarDate day, int index) {
                listener.onDataClick(day, index);
            }
        });

        // The first load starts once the cards exist, since onLoadFinished binds directly into
        // them.
        startLoader(createStateBundle());
        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity that does not implement the callbacks fails at once.
        if (!(activity instanceof AttendanceListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        listener = (AttendanceListener) activity;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The fragment is set as its own loader callbacks before any loader is started in
        // onCreateView.
        this.loaderCallbacks = this;
    }

    @Override
    public void onLoadFinished(Loader<AttendanceSaver.ReportData2> loader, AttendanceSaver.ReportData2 data) {
        // Only the loader with id 0 updates the cards.
        if (loader.getId() != 0) {
            return;
        }

        attendanceCard.bind(data);
        graphCard.bindGraph(data);
    }

    public void setParams(DrawerListAdapter.DrawerItem params) {
        this.params = params;
    }

    public void setParamsAndDay(DrawerListAdapter.DrawerItem params, AppUtils.GroupFilter filter, DateUtils.CalendarDate day) {
        this.params = params;
        setDayFrom(filter, day);
    }

    public void updateDay(AppUtils.GroupFilter filter, DateUtils.CalendarDate day) {
        // Skips the reload when neither input changed: with periodType 2, a filter whose groupId
        // is 2 and the same calendar day, nothing happens; a different day or group id stores the
        // new values and restarts the loader.
        if (this.periodType == (int) filter.groupId && this.day.isSameDay(day)) {
            return;
        }

        setDayFrom(filter, day);
        reloadData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Returns to the no-op listener so clicks after detaching reach no activity.
        listener = noOpListener;
    }

    @Override
    public void saveExtraState(Bundle state) {
        // params and day must both be set before this runs, as both are written without null
        // checks.
        params.writeToBundle(state);

        day.writeToBundle(state);
        state.putInt(ReportHelper.optionKey, periodType);
    }

    @Override
    public void restoreExtraState(Bundle state) {
        // params are always rebuilt from the bundle, while day and period type are replaced only
        // when their keys are present and otherwise keep their current values.
        params = new DrawerListAdapter.DrawerItem(state);

        if (state.containsKey("Day")) {
            day = new DateUtils.CalendarDate(state);
        }
        if (state.containsKey(ReportHelper.optionKey)) {
            periodType = state.getInt(ReportHelper.optionKey);
        }
    }

    @Override
    public void onDestroy() {
        // Closing only when opened and then clearing the field keeps a second onDestroy from
        // closing twice.
        if (model != null) {
            model.close();
            model = null;
        }

        super.onDestroy();
    }
}
