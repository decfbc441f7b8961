/*
 * Fills a card with meeting and publisher counts and a date title from one
 * ReportDatabase.DateCode, or hides the card when that value is null.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CardReportS10 extends LinearLayout
{
	public CardReportS10(Context context, AttributeSet set)
	{
		super(context, set);

		LayoutInflater.from(context).inflate(R.layout.card_report_s10, this, true);
		this.context = context;

		weekEndView = findViewById(R.id.txtWeekEnd);
		midWeekView = findViewById(R.id.txtMidWeek);
		publishersActiveView = findViewById(R.id.txtPublishersActive);
		publishersInactiveView = findViewById(R.id.txtPublishersInactive);
		publishersReactivatedView = findViewById(R.id.txtPublishersReactivated);
		publishersDeafView = findViewById(R.id.txtPublishersDeaf);
		publishersBlindView = findViewById(R.id.txtPublishersBlind);
		titleView = findViewById(R.id.txtTitle);
		notesView = findViewById(R.id.txtNotes);
	}

	private Context context;
	private ReportDatabase.DateCode report = null;
	private TextView publishersActiveView;
	private TextView publishersReactivatedView;
	private TextView publishersDeafView;
	private TextView publishersBlindView;
	private TextView midWeekView;
	private TextView publishersInactiveView;
	private TextView titleView;
	private TextView notesView;
	private TextView weekEndView;

	/**
	 * Formats a label with its count through ReportCardBase.formatLabel.
	 */
	private String formatString(int label, int value)
	{
		return ReportCardBase.formatLabel(context, label, value);
	}

	/**
	 * Binding null hides the whole card. Otherwise each view shows one field of the DateCode as it
	 * stands: weekendAttendance for weekend, midweekAttendance for midweek, then activePublishers,
	 * inactivePublishers, reactivatedPublishers, deafPublishers and blindPublishers for the publisher counts.
	 */
	public void bindReport(ReportDatabase.DateCode report)
	{
		this.report = report;

		if (report == null)
		{
			setVisibility(View.GONE);
		}
		else
		{
			setVisibility(View.VISIBLE);

			weekEndView.setText(formatString(R.string.loc_meeting_weekend, report.weekendAttendance));
			midWeekView.setText(formatString(R.string.loc_meeting_midweek, report.midweekAttendance));
			publishersActiveView.setText(formatString(R.string.loc_Publishers_Active, report.activePublishers));
			publishersInactiveView.setText(formatString(R.string.loc_Publishers_inactive, report.inactivePublishers));
			publishersReactivatedView.setText(formatString(R.string.loc_Publishers_reactivated, report.reactivatedPublishers));
			publishersDeafView.setText(formatString(R.string.loc_Publishers_deaf, report.deafPublishers));
			publishersBlindView.setText(formatString(R.string.loc_Publishers_blind, report.blindPublishers));

			titleView.setText(report.formatDate());
		}
	}
}
