/*
 * Shows one return visit record and can export it. onRecordChanged loads the record's bundle
 * through ReportHelper into the arguments field and fills the views, hiding the parts that are
 * empty. showDetailsDialog reads the same arguments field to build an HTML summary for an export
 * action, so it relies on onRecordChanged having filled it first. The "Next" fields describe the
 * next appointment and share one caption.
 */
package com.service.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.HtmlBuilder;
import com.service.common.RecordFragment;
import com.service.common.files.FileExporter.ExportAction;
import com.service.common.widgets.ViewCaption;

public class ReturnVisitDetailFragment extends RecordFragment {
    private TextView descriptionView;
    private TextView dateView;
    private TextView hourView;
    private View descriptionNextCaption;
    private TextView descriptionNextView;
    private TextView dateNextView;
    private TextView hourNextView;
    private ViewCaption notesCaption;
    private TextView notesView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_returnvisit_detail, container, false);

        descriptionView = (TextView) view.findViewById(R.id.txtDescription);
        dateView = (TextView) view.findViewById(R.id.txtDate);
        hourView = (TextView) view.findViewById(R.id.txtHour);

        descriptionNextCaption = view.findViewById(R.id.ViewDescriptionNextCaption);
        descriptionNextView = (TextView) view.findViewById(R.id.txtDescriptionNext);
        dateNextView = (TextView) view.findViewById(R.id.txtDateNext);
        hourNextView = (TextView) view.findViewById(R.id.txtHourNext);

        notesCaption = (ViewCaption) view.findViewById(R.id.ViewNotesCaption);
        notesView = (TextView) view.findViewById(R.id.txtNotes);

        // Fills the views as soon as they are found, since onRecordChanged writes to these fields
        // and they exist only from here on.
        onRecordChanged();
        return view;
    }

    @Override
    protected void onRecordChanged() {
        // A null bundle becomes an empty one, so the getString calls below find nothing and the
        // optional parts hide instead of failing.
        arguments = ReportHelper.loadReturnVisitBundle(recordId, context);
        if (arguments == null) {
            arguments = new Bundle();
        }

        DateUtils.CalendarDate date = new DateUtils.CalendarDate(arguments);
        // When the date is unset, the hour text is cleared too, even if the bundle stores an hour.
        if (date.isUnset()) {
            dateView.setText("");
            hourView.setText("");
        } else {
            // The date text is the formatted date, two spaces, then the long weekday name.
            dateView.setText(StringUtils.formatString(context, R.string.com_date, date.formatDate(context).concat("  ").concat(date.getWeekdayLong(context))));
            hourView.setText(StringUtils.formatString(context, R.string.com_time_hour, arguments.getString("Hour")));
        }

        String description = arguments.getString("Description");
        if (StringUtils.isEmpty(description)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        }

        // The next-visit caption appears if any one of the next description, date or hour is
        // present. For example, an hour alone still shows it.
        boolean hasNextAppointment = false;

        String descriptionNext = arguments.getString("DescriptionNext");
        if (StringUtils.isEmpty(descriptionNext)) {
            descriptionNextView.setVisibility(View.GONE);
        } else {
            hasNextAppointment = true;
            descriptionNextView.setVisibility(View.VISIBLE);
            descriptionNextView.setText(descriptionNext);
        }

        // The "Next" suffix reads the next appointment's date from the same bundle as the visit
        // date.
        DateUtils.CalendarDate dateNext = new DateUtils.CalendarDate(arguments, "Next");
        if (dateNext.isUnset()) {
            dateNextView.setVisibility(View.GONE);
        } else {
            hasNextAppointment = true;
            dateNextView.setVisibility(View.VISIBLE);
            dateNextView.setText(StringUtils.formatString(context, R.string.com_date, dateNext.formatDate(context).concat("  ").concat(dateNext.getWeekdayLong(context))));
        }

        String hourNext = arguments.getString("HourNext");
        if (StringUtils.isEmpty(hourNext)) {
            hourNextView.setVisibility(View.GONE);
        } else {
            hasNextAppointment = true;
            hourNextView.setVisibility(View.VISIBLE);
            hourNextView.setText(StringUtils.formatString(context, R.string.com_time_hour, hourNext));
        }

        descriptionNextCaption.setVisibility(hasNextAppointment ? View.VISIBLE : View.GONE);

        // setTextOrHide's result decides whether the notes caption is shown.
        boolean notesVisible = AppUtils.setTextOrHide(notesView, arguments.getString("Notes"));
        notesCaption.setVisibility(notesVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds an HTML summary of the visit and hands it to the export action with the given
     * subject header.
     */
    public void showDetailsDialog(ExportAction action, String subjectHeader) {
        // Looks up the person's name from the record's idInterested value for the first bullet.
        long idInterested = arguments.getLong("idInterested");
        String interestedName = ReportHelper.getInterestedNameById(idInterested, context);
        HtmlBuilder builder = new HtmlBuilder(context);

        builder.addTitleRes(R.string.loc_ReturnVisit);
        builder.addBullet(interestedName);

        builder.addTitleRes(R.string.com_description);
        builder.addBullet(arguments.getString("Description"));
        builder.addRecordFromBundle(arguments);
        builder.addTime(arguments.getString("Hour"));

        String descriptionNext = arguments.getString("DescriptionNext");
        DateUtils.CalendarDate dateNext = new DateUtils.CalendarDate(arguments, "Next");
        // The next-visit section is added when there is a next description or a set next date. A
        // next hour alone does not add it, unlike the on-screen caption.
        if (!StringUtils.isEmpty(descriptionNext) || dateNext.isUnset() == false) {
            builder.addTitleRes(R.string.loc_nextReturnVisit);
            builder.addBullet(descriptionNext);
            builder.addRecordInfo(dateNext);
            builder.addTime(arguments.getString("HourNext"));
        }

        builder.addNotes(arguments.getString("Notes"));

        // Show report
        builder.sendReportNoUri(action, subjectHeader, new String[0]);
    }
}
