/*
 * Shows progress toward a publisher's goal on a card: time so far, what is still due in hours,
 * days or months, the average needed per day or month, how far ahead or behind the publisher is,
 * and notes. bind() stores the entry and its publisher state. It hides the card unless the goal is
 * due, then sets each optional line from the goal status fields. Tapping the card calls
 * startGoalSave() with that state, so a tap is only valid after bind() has stored a report.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.DateUtils;
import com.service.util.StringUtils;

public class CardGoal extends LinearLayout {
	// Report settings
	public ReportDatabase.ReportEntry report;

	// Data fields
	private ReportHelper.PublisherState goal;
	private Context context;

	// User interface
	private TextView timeText;
	private TextView goalText;
	private TextView dueHoursText;
	private TextView dueDaysText;
	private TextView dueMonthsText;
	private TextView dueAverageDayText;
	private TextView dueAverageMonthText;
	private TextView advanceTimeText;
	private TextView notesText;

	public CardGoal(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.card_goal, this, true);

		timeText = (TextView) findViewById(R.id.txtTime);
		goalText = (TextView) findViewById(R.id.txtGoal);
		dueHoursText = (TextView) findViewById(R.id.txtDueHours);
		dueDaysText = (TextView) findViewById(R.id.txtDueDays);
		dueMonthsText = (TextView) findViewById(R.id.txtDueMonths);
		dueAverageDayText = (TextView) findViewById(R.id.txtDueAverageDay);
		dueAverageMonthText = (TextView) findViewById(R.id.txtDueAverageMonth);
		advanceTimeText = (TextView) findViewById(R.id.txtAdvanceTime);
		notesText = (TextView) findViewById(R.id.txtNotes);

		this.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				onCardClick();
			}
		});

	}

	/**
	 * Label helpers: resource text, separator string and a space, followed by a number or by
	 * already formatted text.
	 */
	private String formatLabelInt(int stringResId, int value) {
		return context.getString(stringResId)
				+ context.getString(R.string.com_sep) + " "
				+ value;
	}
	
	private String formatLabelText(int stringResId, String value) {
		return context.getString(stringResId)
				+ context.getString(R.string.com_sep) + " "
				+ value;
	}

	private void onCardClick() {
		// Casts the context to an Activity because startGoalSave starts the goal screen for a
		// result.
		startGoalSave(goal, (Activity) context,
				report.goalStatus.date, report.goalStatus.page);
	}

	/**
	 * Status 1, 2 and 3 pick the auxiliary, regular and special pioneer colours. Any other value,
	 * such as 0, keeps the publisher goal colour.
	 */
	public static void tintByPioneerType(TextView textview, int pioneerType,
			Context context) {
		int colorResId = R.color.loc_publisher_goal;
		switch (pioneerType) {
		case 1:
			colorResId = R.color.loc_pioneerAux;
			break;
		case 2:
			colorResId = R.color.loc_pioneerReg;
			break;
		case 3:
			colorResId = R.color.loc_pioneerSpe;
		}
		textview.setTextColor(context.getResources().getColor(colorResId));
	}

	public static void startGoalSave(ReportHelper.PublisherState goal, Activity activity,
			DateUtils.CalendarDate date, int pageNum) {

		// The intent carries the publisher state, the date and the page number under optionKey.
		// Request code 11 is what the starting activity receives back with the result.
		Intent intent = new Intent(activity, GoalSave.class);
		goal.putIntoIntent(intent);
		date.writeToIntent(intent);
		intent.putExtra(ReportHelper.optionKey, pageNum);
		activity.startActivityForResult(intent, 11);
	}

	// Update view
	public void bind(ReportDatabase.ReportEntry newData) {

		report = newData;
		goal = report.publisher;

		// Time column
		if (report.goalStatus.isDue()) {
			this.setVisibility(VISIBLE);
		} else {
			this.setVisibility(GONE);
			return;
		}
		
		timeText.setText(report.goalStatus.time.toDisplayString(context));
		dueHoursText = (TextView) findViewById(R.id.txtDueHours);
		dueDaysText = (TextView) findViewById(R.id.txtDueDays);
		dueMonthsText = (TextView) findViewById(R.id.txtDueMonths);
		dueAverageDayText = (TextView) findViewById(R.id.txtDueAverageDay);
		dueAverageMonthText = (TextView) findViewById(R.id.txtDueAverageMonth);

		// Due hours
		dueHoursText.setText(formatLabelText(R.string.loc_dueHours,
				report.goalStatus.dueHours.toDisplayString(context)));

		// Due days
		boolean monthly = goal.getIsMonthly() == 1;
		int dueDaysVisibility = GONE;
		// Due days appear only for goals that are not monthly and have a positive count; a count
		// of 0 hides the line.
		if (!monthly
				&& report.goalStatus.count > 0) {
			dueDaysText.setText(formatLabelInt(R.string.loc_dueDays, report.goalStatus.count));
			dueDaysVisibility = VISIBLE;
		}

		// Due averages
		int dueAverageDayVisibility = GONE;
		// The daily average target needs both a first date and a positive count.
		if (report.goalStatus.firstDate != null
				&& report.goalStatus.count > 0) {
			dueAverageDayText.setText(formatLabelText(
					R.string.loc_dueAverageDay, report.goalStatus.firstDate.toDisplayString(context)));
			dueAverageDayVisibility = VISIBLE;
		}

		// Due months
		int dueMonthsVisibility = GONE;
		// Due months appear only for monthly, yearly goals with a code above 1, so a code of 1
		// keeps the line hidden.
		if (monthly
				&& report.goalStatus.code > 1
				&& report.goalStatus.isYearly()) {
			dueMonthsText.setText(formatLabelInt(R.string.loc_dueMonths,
					report.goalStatus.code));
			dueMonthsVisibility = VISIBLE;
		}

		// Due averages
		int dueAverageMonthVisibility = GONE;
		if (report.goalStatus.lastDate != null) {
			dueAverageMonthText.setText(formatLabelText(
					R.string.loc_dueAverageMonth, report.goalStatus.lastDate.toDisplayString(context)));
			dueAverageMonthVisibility = VISIBLE;
		}
		
		// Advance time
		int advanceTimeVisibility = GONE;
		if (report.goalStatus.endTime != null) {
			// The label switches between delayed and ahead wording depending on the sign of the
			// time difference, so the time shows without its sign.
			advanceTimeText.setText(formatLabelText(
					report.goalStatus.endTime.isNegative() ? R.string.loc_timeDelayed_2
							: R.string.loc_timeAhead_2, report.goalStatus.endTime.toDisplayString(context).replace("-", "")));
			advanceTimeVisibility = VISIBLE;
		}
			
		// Visibilities are applied together after all texts are set, each defaulting to GONE
		// unless its condition matched above.
		dueDaysText.setVisibility(dueDaysVisibility);
		dueMonthsText.setVisibility(dueMonthsVisibility);
		dueAverageDayText.setVisibility(dueAverageDayVisibility);
		dueAverageMonthText.setVisibility(dueAverageMonthVisibility);
		advanceTimeText.setVisibility(advanceTimeVisibility);

		goalText.setText(report.goalStatus.describe(context));

		// Theme goal text by pioneer type
		tintByPioneerType(goalText, report.goalStatus.status,
				context);

		notesText.setText(report.goalStatus.notes);
		// Empty notes hide the notes line instead of leaving a blank gap.
		notesText.setVisibility(StringUtils.isEmpty(report.goalStatus.notes) ? GONE : VISIBLE);

	}
}
