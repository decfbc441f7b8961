/*
 * Shows one month's report card and routes its actions: filling the views, sending the report by
 * email, SMS or text share, rounding leftover minutes, and exporting to PDF or spreadsheet.
 * updateReport must run first, because it stores the goal, averages and publisher entry that every
 * later action reads. Send starts at onSendClick, which goes to showSendChoices and then
 * onSendOption. That path may first detour through showRoundDialog and applyRound, which return to
 * showSendChoices with rounding turned off. The other share and export actions come in through the
 * base class's onOptionSelected and onShare hooks.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.HtmlBuilder;
import com.service.common.PopupMenuHelper;
import com.service.common.files.FileExporter;
import com.service.reports.preferences.ExportPreference;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Card view for a single publisher's report; the notes, goal and send views are wired to their
 * handlers in the constructor.
 */
public class CardReportPublisher extends ReportCardBase
{
	public CardReportPublisher(Context context, AttributeSet set)
	{
		super(context, set);

		inflateViews(R.layout.card_report);

		notesView = findViewById(R.id.txtNotes);

		notesView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				fireNotesClick();
			}
		});

		goalView = findViewById(R.id.txtGoal);

		goalView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				openGoal();
			}
		});

		sendButton = findViewById(R.id.btnSend);

		sendButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onSendClick();
			}
		});
	}

	/**
	 * Publisher entry used for database access, exports and label formatting; it is replaced by
	 * each updateReport call and by setPublisherChanged.
	 */
	private ReportHelper.PublisherState publisher;
	/**
	 * Average figures for the share body; null leaves out the whole averages section.
	 */
	private ReportDatabase.ReportTotals totals;
	/**
	 * Goal details from the last report; null or a null startDate leaves out the goal section of
	 * the share body.
	 */
	private ReportDatabase.ReportCounters goal;

	private Button sendButton;
	/**
	 * Told after rounding changes the stored data, so the owner can rebind this card.
	 */
	private AppUtils.ViewBinder changeListener = null;
	private View.OnClickListener notesClickListener = null;
	private TextView goalView;
	protected TextView notesView;

	/**
	 * Refreshes the card from a report entry and keeps its parts for later send and export
	 * actions.
	 */
	public void updateReport(ReportDatabase.ReportEntry report)
	{
		goal = report.goalStatus;
		totals = report.average;
		publisher = report.publisher;

		// The send button appears only for the main publisher's sendable report, and only if some
		// channel is on. attachPdf counts as a channel here, although it adds no item to the send
		// list.
		if (publisher.isFromMain() && report.summary.canSend)
		{
			boolean shareEnabled = settings.sendEmail || settings.sendSms || settings.sendText || settings.attachPdf;
			sendButton.setVisibility(shareEnabled ? View.VISIBLE : View.GONE);
			shareButton.setVisibility(View.GONE);
		}
		else
		{
			sendButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.VISIBLE);
		}

		// Mileage shows only when a mileage mode is set and the user is a publisher user or this
		// entry uses distance.
		boolean showMileage =
			settings.distance != 0 &&
				(ReportHelper.isPublisherUser(context) || publisher.getUseDistance() != 0);

		bindSummary(report.summary, ReportHelper.formatPublisherTpUser(publisher, context), showMileage);

		timeView.setText(summary.time.toDisplayString(context));
		notesView.setText(summary.notes);
		// An empty note hides the notes view entirely rather than leaving a blank line.
		notesView.setVisibility(StringUtils.isEmpty(summary.notes) ? View.GONE : View.VISIBLE);

		// The goal line is shown only for a pending goal and is tinted by the goal's status.
		if (report.goalStatus.isPending())
		{
			goalView.setVisibility(View.VISIBLE);
			goalView.setText(goal.describe(context));
			CardGoal.tintByPioneerType(goalView, goal.status, context);
		}
		else
		{
			goalView.setVisibility(View.GONE);
		}
	}

	// Moves the leftover minutes between the last day of the month and the first day of the next one.
	private void applyRound(int titleId, final boolean fromSend)
	{
		// The database is opened for this publisher and closed in finally, so a failed write still
		// releases it.
		ReportDatabase database = new ReportDatabase(context, false, publisher);

		try
		{
			database.open();

			// start becomes the last day of the report's month (first day, plus a month, minus a
			// day), and end becomes the first day of the next month.
			DateUtils.CalendarDate start = new DateUtils.CalendarDate(summary.reportDate.year, summary.reportDate.month, 1);
			DateUtils.CalendarDate end = new DateUtils.CalendarDate(summary.reportDate.year, summary.reportDate.month, 1);

			start.addMonths(1);
			start.addDays(-1);
			end.addMonths(1);

			// Round down with 40 leftover minutes stores -40 on the last day and +40 on the next
			// month's first day. Round up stores +20 and -20 and adds an hour. Any other choice,
			// such as not rounding, writes nothing.
			if (titleId == R.string.loc_RoundDown_2)
			{
				int rounded = -summary.time.minutes;

				database.saveMonthRounding(start, rounded);
				database.saveMonthRounding(end, -rounded);

				summary.time.minutes = 0;
			}
			else if (titleId == R.string.loc_RoundUp_2)
			{
				int rounded = 60 - summary.time.minutes;

				database.saveMonthRounding(start, rounded);
				database.saveMonthRounding(end, -rounded);

				summary.time.minutes = 0;
				summary.time.hours += 1;
			}
		}
		catch (Exception e)
		{
			// A failed write is only printed; the listener is still told below and the send flow
			// goes on.
			e.printStackTrace();
		}
		finally
		{
			database.close();
		}

		notifyChanged();

		// Coming back into the send flow with showRound false keeps the round dialog from opening
		// a second time.
		if (fromSend)
		{
			showSendChoices(false);
		}
	}

	/**
	 * Leftover minutes are offered for rounding before the send choices. The send list is built
	 * from the enabled channels, and its item titles double as option ids for onSendOption.
	 */
	private void showSendChoices(boolean showRound)
	{
		if (showRound && summary.time.minutes > 0)
		{
			showRoundDialog(true);
		}
		else
		{
			final List<ShareItem> list = new ArrayList<>();

			if (settings.sendEmail)
			{
				String fallback = settings.emailAddress;

				// With no saved address, the email item shows a generic share text as its subtitle
				// instead.
				if (StringUtils.isEmpty(settings.emailAddress))
				{
					fallback = context.getString(R.string.loc_email_share);
				}

				list.add(new ShareItem(R.string.loc_email_2, fallback));
			}

			if (settings.sendSms)
			{
				list.add(new ShareItem(R.string.loc_SMS_2, settings.smsNumber));
			}

			if (settings.sendText)
			{
				list.add(new ShareItem(R.string.loc_prefReportsSendTextTitle_2,
					context.getString(R.string.loc_prefReportsSendTextSummary_2)));
			}

			int selected;

			// No channel passes -1, which falls back to the PDF share. A single channel runs at
			// once, and two or more open a picker whose click runs the chosen channel.
			switch (list.size())
			{
				case (0):
				{
					selected = -1;
					break;
				}

				case (1):
				{
					selected = list.get(0).titleRes;
					break;
				}

				default:
				{
					new AlertDialog.Builder(context).setTitle(R.string.loc_SendReport_2)
						.setIcon(R.drawable.ic_export)
						.setAdapter(createAdapter(list), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								onSendOption(list.get(which).titleRes);
							}
						})
						.setCancelable(true)
						.setNegativeButton(android.R.string.cancel, null)
						.show();

					return;
				}
			}

			onSendOption(selected);
		}
	}

	/**
	 * The up item shows +(60 - minutes) this month and the same amount taken from the next month;
	 * the down item shows the reverse with the minutes themselves. With 40 minutes that is +20/-20
	 * and -40/+40. The not-round item is offered only inside the send flow.
	 */
	private void showRoundDialog(final boolean fromSend)
	{
		String up = String.valueOf(60 - summary.time.minutes);
		String down = String.valueOf(summary.time.minutes);
		final List<ShareItem> list = new ArrayList<>();

		list.add(new ShareItem(R.string.loc_RoundUp_2,
			ErrorReporter.formatRoundText(context.getString(R.string.loc_RoundContent1, "    +".concat(up)), context.getString(R.string.loc_RoundContent2, "    -".concat(up)))));

		list.add(new ShareItem(R.string.loc_RoundDown_2,
			ErrorReporter.formatRoundText(context.getString(R.string.loc_RoundContent1, "    -".concat(down)), context.getString(R.string.loc_RoundContent2, "    +".concat(down)))));

		if (fromSend)
		{
			list.add(new ShareItem(R.string.loc_RoundNot_2, context.getString(R.string.loc_RoundNotContent)));
		}

		String time = summary.time.toDisplayString(context);

		new AlertDialog.Builder(context).setTitle(StringUtils.formatString(context, R.string.com_time_2, time))
			.setIcon(R.drawable.ic_history_grey300)
			.setAdapter(createAdapter(list), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					applyRound(list.get(which).titleRes, fromSend);
				}
			})
			.setCancelable(true)
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * Returns true at once when no PDF is attached. Otherwise the result depends on the storage
	 * permission check, and each caller passes its own request id.
	 */
	private boolean checkStoragePermission(int requestId)
	{
		return settings.attachPdf == false ||
			AppUtils.checkPermission2(activity, requestId, "android.permission.WRITE_EXTERNAL_STORAGE");
	}

	/**
	 * Returns null when PDF attachment is off, when no export file comes back, or when export
	 * fails; a failure is also reported.
	 */
	private Uri getAttachmentUri()
	{
		try
		{
			if (settings.attachPdf)
			{
				File export = ReportExporter.exportS4(publisher, activity, summary, settings);

				if (export != null)
				{
					return FileExporter.toUri(activity, export);
				}
			}
		}
		catch (Exception e)
		{
			ErrorReporter.report(e, context);
		}

		return null;
	}

	/**
	 * Builds the HTML email body. The optional header comes first, and the footer is always
	 * appended raw at the end.
	 */
	private String getBodyReportEmail()
	{
		HtmlBuilder builder = new HtmlBuilder(context);

		if (StringUtils.isEmpty(settings.header) == false)
		{
			builder.appendLine(settings.header);
		}

		if (summary.showName)
		{
			builder.addField(context.getString(R.string.com_name_2), summary.name);
		}

		builder.addField(context.getString(R.string.com_month_2), summary.reportDate.formatMonthAndYear(context));
		builder.addLineBreak();

		addCountRow(builder, R.string.loc_Placements, summary.placements);
		addCountRow(builder, R.string.loc_Video, summary.videos);
		addCountRow(builder, R.string.loc_Books, summary.books);
		addCountRow(builder, R.string.loc_Tracts, summary.tracts);
		addRow(builder, context.getString(R.string.com_time_hour_2_plural), summary.time.toDisplayString(context));
		addCountRow(builder, R.string.loc_Magazines, summary.magazines);
		addCountRow(builder, R.string.loc_ReturnVisit_plural, summary.returnVisits);
		addCountRow(builder, R.string.loc_BibleStudy_plural, summary.bibleStudies);

		// Mileage and other-time rows appear only when they hold a value.
		if (summary.miles > 0)
		{
			addCountRow(builder, settings.getDistanceUnit(), summary.miles);
		}

		if (summary.otherTime.isZero() == false)
		{
			addRow(builder, ReportHelper.formatPublisherTpUser(publisher, context), summary.otherTime.toDisplayString(context));
		}

		addStringRow(builder, R.string.com_notes_2, summary.notes);
		builder.addLineBreak();

		builder.appendRaw(settings.footer);

		return builder.toString();
	}

	/**
	 * Builds the plain-text SMS body as "label: value" lines. The month is sent by name only,
	 * without the year.
	 */
	private String getBodyReportSMS()
	{
		StringBuilder body = new StringBuilder();

		if (StringUtils.isEmpty(settings.header) == false)
		{
			body.append(settings.header).append("\n");
		}

		if (summary.showName)
		{
			body.append(context.getString(R.string.SMS_name)).append(context.getString(R.string.com_sep)).append(" ").append(summary.name).append("\n");
		}

		body.append(context.getString(R.string.SMS_month)).append(context.getString(R.string.com_sep)).append(" ").append(DateUtils.getMonthName(context, summary.reportDate.month)).append("\n");
		appendIntLine(body, R.string.SMS_Placements, summary.placements);
		appendIntLine(body, R.string.SMS_Video, summary.videos);
		appendIntLine(body, R.string.loc_Books, summary.books);
		appendIntLine(body, R.string.loc_Tracts, summary.tracts);
		body.append(context.getString(R.string.SMS_hours)).append(context.getString(R.string.com_sep)).append(" ").append(summary.time.toDisplayString(context)).append("\n");
		appendIntLine(body, R.string.loc_Magazines, summary.magazines);
		appendIntLine(body, R.string.SMS_ReturnVisits, summary.returnVisits);
		appendIntLine(body, R.string.SMS_BibleStudies, summary.bibleStudies);

		if (summary.miles > 0)
		{
			// The mileage line copies the text already shown in the miles view instead of
			// formatting it again.
			body.append(milesView.getText()).append("\n");
		}

		if (summary.otherTime.isZero() == false)
		{
			body.append(ReportHelper.getPublisherSummary(publisher, context));
			body.append(context.getString(R.string.com_sep)).append(" ").append(summary.otherTime.toDisplayString(context)).append("\n");
		}

		appendStringLine(body, R.string.com_notes_2, summary.notes);
		body.append(settings.footer);

		return body.toString();
	}

	/**
	 * Builds the share body with the same counts, plus goal and average sections when those are
	 * present. The mileage row here is always written, even at zero.
	 */
	private String getBodyReportShare()
	{
		HtmlBuilder builder = new HtmlBuilder(context);

		if (summary.showName)
		{
			builder.addField(context.getString(R.string.com_name_2), summary.name);
		}

		String label;
		String field;

		// A periodType of 5 uses the service-year label and text instead of month and year;
		// getSubjectShare makes the same choice.
		if (summary.periodType == 5)
		{
			label = context.getString(R.string.com_serviceYear);
			field = summary.reportDate.serviceYearText();
		}
		else
		{
			label = context.getString(R.string.com_month_2);
			field = summary.reportDate.formatMonthAndYear(context);
		}

		builder.addField(label, field);

		addCountRow(builder, R.string.loc_Placements, summary.placements);
		addCountRow(builder, R.string.loc_Video, summary.videos);
		addCountRow(builder, R.string.loc_Books, summary.books);
		addCountRow(builder, R.string.loc_Tracts, summary.tracts);
		addStringRow(builder, R.string.com_time_hour_2_plural, summary.time.toDisplayString(context));
		addCountRow(builder, R.string.loc_Magazines, summary.magazines);
		addCountRow(builder, R.string.loc_ReturnVisit_plural, summary.returnVisits);
		addCountRow(builder, R.string.loc_BibleStudy_plural, summary.bibleStudies);
		addCountRow(builder, settings.getDistanceUnit(), summary.miles);

		if (summary.otherTime.isZero() == false)
		{
			addRow(builder, ReportHelper.formatPublisherTpUser(publisher, context), summary.otherTime.toDisplayString(context));
		}

		builder.addLineBreak();

		if ((goal != null) && (goal.time != null))
		{
			builder.addBoldLine(StringUtils.formatString(context, R.string.loc_goals, goal.time.toDisplayString(context)));
			builder.addBullet(goal.describe(context));

			// Monthly entries show the due months only once the goal is complete and its code is
			// above 1. Other entries show due days when the count is positive.
			boolean monthly = publisher.getIsMonthly() == 1;

			if ((monthly == false) && (goal.count > 0))
			{
				addCountRow(builder, R.string.loc_dueDays, goal.count);
			}

			if (monthly && (goal.code > 1) && goal.isYearly())
			{
				addCountRow(builder, R.string.loc_dueMonths, goal.code);
			}

			if (goal.firstDate != null && goal.count > 0)
			{
				addStringRow(builder, R.string.loc_dueAverageDay, goal.firstDate.toDisplayString(context));
			}

			if (goal.lastDate != null)
			{
				addStringRow(builder, R.string.loc_dueAverageMonth, goal.lastDate.toDisplayString(context));
			}

			// The end-time row is labelled delayed or ahead according to goal.endTime.isNegative(),
			// so the time shows without its sign.
			if (goal.endTime != null)
			{
				addStringRow(builder,
					goal.endTime.isNegative() ? R.string.loc_timeDelayed_2 : R.string.loc_timeAhead_2,
					goal.endTime.toDisplayString(context).replace("-", ""));
			}

			builder.addLineBreak();
		}

		if (totals != null)
		{
			builder.addField(context.getString(R.string.loc_average), totals.label2);
			addFloatRow(builder, R.string.loc_Placements, totals.placements);
			addFloatRow(builder, R.string.loc_Video, totals.video);
			addFloatRow(builder, R.string.loc_Books, totals.books);
			addFloatRow(builder, R.string.loc_Tracts, totals.tracts);
			addStringRow(builder, R.string.com_time_hour_2_plural, totals.hours.toDisplayString(context));
			addFloatRow(builder, R.string.loc_Magazines, totals.magazines);
			addFloatRow(builder, R.string.loc_ReturnVisit_plural, totals.returnVisits);
			addFloatRow(builder, R.string.loc_BibleStudy_plural, totals.bibleStudies);
			addFloatRow(builder, settings.getDistanceUnit(), totals.miles);

			if (totals.otherTime.isZero() == false)
			{
				addRow(builder, ReportHelper.formatPublisherTpUser(publisher, context), totals.otherTime.toDisplayString(context));
			}

			builder.addLineBreak();
		}

		return builder.toString();
	}

	private String getSubject()
	{
		// The subject is filled with the month name, the year and the name; the name part is empty
		// when the name is hidden.
		return context.getString(
			R.string.loc_reportSubject_2,
			DateUtils.getMonthName(context, summary.reportDate.month),
			summary.reportDate.year,
			getSubjectNamePublisher());
	}

	private String getSubjectNamePublisher()
	{
		return (summary.showName == false) ? "" : summary.name;
	}

	private String getSubjectShare()
	{
		StringBuilder subject = new StringBuilder();

		if (summary.showName)
		{
			subject.append(summary.name).append(" ");
		}

		subject.append(summary.periodType == 5 ? summary.reportDate.serviceYearText() : summary.reportDate.formatMonthAndYear(context));

		return subject.toString();
	}

	private void exportS21()
	{
		ReportExporter.startS21PersonExport(publisher, FileExporter.ExportAction.Export, activity, summary.reportDate);
	}

	private void openGoal()
	{
		// Opens the goal editor for this publisher and period with request code 11, so the result
		// returns to the activity.
		Intent intent = new Intent(activity, GoalSave.class);
		publisher.putIntoIntent(intent);
		summary.reportDate.writeToIntent(intent);
		intent.putExtra(ReportHelper.optionKey, summary.periodType);
		activity.startActivityForResult(intent, 11);
	}

	private void notifyChanged()
	{
		if (changeListener != null)
		{
			changeListener.bindView(this);
		}
	}

	private void fireNotesClick()
	{
		if (notesClickListener != null)
		{
			notesClickListener.onClick(this);
		}
	}

	@Override
	protected void onOptionSelected(int option)
	{
		// Option ids are the string resources of the share items, so these cases must match the
		// titles built in onShare and by the share dialog.
		switch (option)
		{
			case (R.string.loc_S4):
			{
				exportS4();
				break;
			}

			case (R.string.loc_S21):
			{
				exportS21();
				break;
			}

			case (R.string.loc_excel):
			{
				ReportFragment.runReportAsync(publisher, FileExporter.ExportAction.Export,
					summary.name, activity, summary.reportDate, summary.periodType);
				break;
			}

			case (R.string.loc_email_2):
			{
				ErrorReporter.sendEmail(context, true, getSubjectShare(), getBodyReportShare(), (Uri) null);
				break;
			}

			case (R.string.loc_prefReportsSendTextTitle_2):
			{
				shareText(getBodyReportShare());
				break;
			}
		}
	}

	@Override
	protected void onShare()
	{
		ShareItem item;

		// Only one PDF item is offered: S21 for periodType 5 when S21 export is enabled, otherwise
		// S4 when PDF attachment is on. When neither applies, the array holds a single null.
		if (summary.periodType == 5)
		{
			item = ExportPreference.GetS21Enabled(context) ?
				new ShareItem(R.string.loc_S21, context.getString(R.string.loc_pdf_share)) : null;
		}
		else
		{
			item = settings.attachPdf ?
				new ShareItem(R.string.loc_S4, context.getString(R.string.loc_pdf_share)) : null;
		}

		showShareDialog(new ShareItem[] { item });
	}

	@Override
	protected void onOptions()
	{
		PopupMenuHelper menu = new PopupMenuHelper(context, optionsButton, R.menu.report_options, Gravity.END);

		// The round entry shows only when there are leftover minutes and periodType is 1; it opens
		// the round dialog outside the send flow.
		if ((summary.time.minutes > 0) && (summary.periodType == 1))
		{
			menu.getMenu().findItem(R.id.menu_round).setVisible(true);
		}

		menu.setItemClickListener(new PopupMenuHelper.MenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId())
				{
					case (R.id.menu_notes):
					{
						fireNotesClick();
						break;
					}

					case (R.id.menu_goal):
					{
						openGoal();
						break;
					}

					case (R.id.menu_round):
					{
						showRoundDialog(false);
						break;
					}
				}

				return true;
			}
		});

		menu.show();
	}

	public void onSendOption(int option)
	{
		switch (option)
		{
			case (-1):
			{
				// No send channel is enabled: share the PDF report instead
				if (settings.attachPdf)
				{
					shareReport();
				}
				break;
			}

			case (R.string.loc_SMS_2):
			{
				// A null SMS number is replaced in settings with an empty string before sending.
				if (settings.smsNumber == null)
				{
					settings.smsNumber = "";
				}

				ErrorReporter.sendSms(context, settings.smsNumber, getBodyReportSMS());
				break;
			}

			case (R.string.loc_email_2):
			{
				// Email and text sharing first pass the storage check, since either may build a
				// PDF attachment. If the check fails, nothing is sent.
				if (checkStoragePermission(704))
				{
					ErrorReporter.sendEmail(context, true, getSubject(), getBodyReportEmail(), getAttachmentUri(), settings.emailAddress);
				}

				break;
			}

			case (R.string.loc_prefReportsSendTextTitle_2):
			{
				if (checkStoragePermission(604))
				{
					shareText(getBodyReportEmail(), getAttachmentUri());
				}

				break;
			}
		}
	}

	public void onSendClick()
	{
		showSendChoices(true);
	}

	public void shareReport()
	{
		// Shares the S4 PDF after the storage check. This is the fallback used when no send
		// channel is enabled.
		if (checkStoragePermission(804))
		{
			ReportExporter.startS4Export(publisher, FileExporter.ExportAction.Share, activity, summary, settings);
		}
	}

	public void exportS4()
	{
		if (checkStoragePermission(904))
		{
			ReportExporter.startS4Export(publisher, FileExporter.ExportAction.Export, activity, summary, settings);
		}
	}

	public void setOnChangedListener(AppUtils.ViewBinder listener)
	{
		changeListener = listener;
	}

	public void setOnClickNotesListener(View.OnClickListener onClick)
	{
		notesClickListener = onClick;
	}

	public void setPublisherChanged(ReportHelper.PublisherState publisher)
	{
		this.publisher = publisher;
	}
}
