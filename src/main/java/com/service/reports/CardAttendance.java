/*
 * Shows one report group's meeting statistics on a card, with midweek and weekend rows for meeting
 * count, attendance total and average, plus a second attendance row shown in minutes. The
 * constructor inflates the layout and reads two preferences: one sets the second row's title, the
 * other forces that row to stay visible. bind() fills every text from a ReportData2 and decides
 * the second row's visibility. The share button offers a spreadsheet export and, when enabled, an
 * S88 export; both read the report stored by bind(), so bind() must run before sharing.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.files.FileExporter;
import com.service.reports.preferences.ExportPreference;

import java.util.ArrayList;
import java.util.List;

public class CardAttendance extends LinearLayout {
	// Report settings
	public ReportDatabase.ReportData2 report;

	// Data fields
	private Context context;
	private Activity activity;

	// User interface
	private TextView hallMeetingText;

	private TextView meetingsMidWeekText;
	private TextView attendanceMidWeekText;
	private TextView averageMidWeekText;
	private TextView attendance2MidWeekText;
	private TextView average2MidWeekText;

	private TextView meetingsWeekEndText;
	private TextView attendanceWeekEndText;
	private TextView averageWeekEndText;
	private TextView attendance2WeekEndText;
	private TextView average2WeekEndText;

	private Button shareButton;
	private boolean secretaryAttendance;
	private String attendanceTitle;

	public CardAttendance(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The cast requires this view to be inflated with an Activity context, because both export
		// paths need an Activity.
		activity = (Activity) context;

		LayoutInflater.from(context).inflate(R.layout.card_attendance, this,
				true);

		hallMeetingText = (TextView) findViewById(R.id.txtHallMeeting);
		hallMeetingText.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				dispatchClick();
			}
		});

		meetingsMidWeekText = (TextView) findViewById(R.id.txtMeetingsMidWeek);
		attendanceMidWeekText = (TextView) findViewById(R.id.txtAttendanceMidWeek);
		averageMidWeekText = (TextView) findViewById(R.id.txtAverageMidWeek);
		attendance2MidWeekText = (TextView) findViewById(R.id.txtAttendance2MidWeek);
		average2MidWeekText = (TextView) findViewById(R.id.txtAverage2MidWeek);

		meetingsWeekEndText = (TextView) findViewById(R.id.txtMeetingsWeekEnd);
		attendanceWeekEndText = (TextView) findViewById(R.id.txtAttendanceWeekEnd);
		averageWeekEndText = (TextView) findViewById(R.id.txtAverageWeekEnd);
		attendance2WeekEndText = (TextView) findViewById(R.id.txtAttendance2WeekEnd);
		average2WeekEndText = (TextView) findViewById(R.id.txtAverage2WeekEnd);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// When true, the second rows are made visible here and bind() skips its own visibility
		// rule, so they stay visible for every report.
		secretaryAttendance = prefs.getBoolean("prefSecretaryAttendance2",
				false);
		attendanceTitle = prefs.getString("prefTitleAttendance2",
				context.getString(R.string.loc_meeting_attendance2));

		// Sets the bare preference title so the row reads sensibly before the first bind(); bind()
		// later replaces it with the title plus a count.
		attendance2WeekEndText.setText(attendanceTitle);
		attendance2MidWeekText.setText(attendanceTitle);
		if (secretaryAttendance) {
			setAttendanceWeekEndVisible(View.VISIBLE);
			setAttendanceMidWeekVisible(View.VISIBLE);
		}

		shareButton = (Button) findViewById(R.id.btnShare);
		// Reuses the menu's share string without its ellipsis, so "Share..." becomes "Share".
		shareButton.setText(context.getString(R.string.com_menu_share).replace(
				"...", ""));
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showShareOptions();
			}
		});

	}

	private String formatCount(int stringResId, int count) {
		return ReportCardBase.formatLabel(context, stringResId, count);
	}

	/**
	 * A null value keeps the label but shows two spaces in place of a number, so the row keeps its
	 * shape when there is no value.
	 */
	private String formatCount(int stringResId, Integer value) {
		if (value == null) {
			return ReportCardBase.formatLabel(context, stringResId, "  ");
		}
		return ReportCardBase.formatLabel(context, stringResId, value.intValue());
	}

	/**
	 * Takes a plain string instead of a resource id because the title comes from preferences.
	 */
	private String formatTitleCount(String title, int count) {
		return ReportCardBase.formatLabel(context, title, String.valueOf(count));
	}

	/**
	 * The share item's string resource id doubles as its action key. A single-period report (count
	 * 1) uses the shorter startExport overload; any other count passes an extra true flag.
	 */
	private void handleShareChoice(int titleResId) {
		switch (titleResId) {
		case R.string.loc_excel:
			if (report.count == 1) {
				AttendanceReportFragment.startExport(
						FileExporter.ExportAction.Export, activity, report.group,
						report.period, report.count);
			} else {
				AttendanceReportFragment.startExport(
						FileExporter.ExportAction.Export, activity, report.group,
						report.period, report.count, true);
			}
			break;
		case R.string.loc_S88:
			exportS88();
			break;
		default:
			break;
		}
	}

	/**
	 * Excel is always offered and S88 only when enabled in preferences. With a single option the
	 * dialog is skipped and that export runs at once. Otherwise the dialog's `which` index maps
	 * back into the same list, which is why the list is final.
	 */
	private void showShareOptions() {
		final List<ReportCardBase.ShareItem> items = new ArrayList<ReportCardBase.ShareItem>();
		items.add(new ReportCardBase.ShareItem(R.string.loc_excel, context
				.getString(R.string.loc_excel_share)));
		if (ExportPreference.GetS88Enabled(context)) {
			items.add(new ReportCardBase.ShareItem(R.string.loc_S88, context
					.getString(R.string.loc_pdf_share)));
		}
		if (items.size() == 1) {
			handleShareChoice(items.get(0).titleRes);
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(shareButton.getText())
				.setIcon(R.drawable.ic_share_grey400_24dp)
				.setAdapter(ReportCardBase.createShareAdapter(context, items),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								handleShareChoice(items.get(which).titleRes);
							}
						}).setCancelable(true)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	private void exportS88() {
		ReportExporter.startS88Export(FileExporter.ExportAction.Export,
				activity, report.group, report.period, 5);
	}

	/**
	 * Title and average of a second row always change visibility together, so a row is never half
	 * shown.
	 */
	private void setAttendanceMidWeekVisible(int visibility) {
		attendance2MidWeekText.setVisibility(visibility);
		average2MidWeekText.setVisibility(visibility);
	}

	private void setAttendanceWeekEndVisible(int visibility) {
		attendance2WeekEndText.setVisibility(visibility);
		average2WeekEndText.setVisibility(visibility);
	}

	// Listener Methods
	private OnClickListener clickListener = null;

	protected void dispatchClick() {
		if (clickListener != null) {
			clickListener.onClick(this);
		}
	}

	/**
	 * The card is made visible and report replaced even for null input; in that case the method
	 * returns early and the texts keep their previous values.
	 */
	public void bind(ReportDatabase.ReportData2 newData) {

		// Update report
		report = newData;
		this.setVisibility(VISIBLE);

		if (newData == null) {
			return;
		}

		// Group id 0 hides the hall line; any other group shows its title.
		if (newData.group.getGroupId() == 0) {
			hallMeetingText.setVisibility(GONE);
		} else {
			hallMeetingText.setText(newData.group.getTitle());
			hallMeetingText.setVisibility(VISIBLE);
		}

		meetingsMidWeekText.setText(formatCount(R.string.loc_meetings,
				newData.midWeek.count));
		attendanceMidWeekText.setText(formatCount(R.string.loc_attendance,
				newData.midWeek.sumHours()));
		averageMidWeekText.setText(formatCount(R.string.loc_average,
				newData.midWeek.averageHours()));

		meetingsWeekEndText.setText(formatCount(R.string.loc_meetings,
				newData.weekEnd.count));
		attendanceWeekEndText.setText(formatCount(R.string.loc_attendance,
				newData.weekEnd.sumHours()));
		averageWeekEndText.setText(formatCount(R.string.loc_average,
				newData.weekEnd.averageHours()));

		// Set 2nd attendance
		attendance2WeekEndText.setText(formatTitleCount(attendanceTitle,
				newData.weekEnd.sumMinutes()));
		average2WeekEndText.setText(formatCount(R.string.loc_average,
				newData.weekEnd.averageMinutes()));

		attendance2MidWeekText.setText(formatTitleCount(attendanceTitle,
				newData.midWeek.sumMinutes()));
		average2MidWeekText.setText(formatCount(R.string.loc_average,
				newData.midWeek.averageMinutes()));

		// Without the preference, each half is decided on its own. For example, weekend minutes of
		// 0 hide the weekend second row, while midweek minutes of 12 show the midweek one.
		if (!secretaryAttendance) {
			if (newData.weekEnd.sumMinutes() > 0) {
				setAttendanceWeekEndVisible(VISIBLE);
			} else {
				setAttendanceWeekEndVisible(GONE);
			}
			if (newData.midWeek.sumMinutes() > 0) {
				setAttendanceMidWeekVisible(VISIBLE);
			} else {
				setAttendanceMidWeekVisible(GONE);
			}
		}
	}

	public void setOnClickCardListener(OnClickListener listener) {
		clickListener = listener;
	}
}
