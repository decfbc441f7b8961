/*
 * Edits a service goal for one period: an hours figure, a pioneer type, an optional LDC flag,
 * notes, and a weekly schedule of which days count and how many hours each. onCreateView reads the
 * period and mode from the fragment arguments, binds the views and fills them through
 * restoreState, either from the goal store or from saved instance state. The schedule is held in
 * fourteen fields. A dialog copies these into its day controls and copies them back only on OK,
 * while its listener computes week, month or year totals. save writes everything back to the
 * store, and input changes are reported to the hosting activity through GoalCallback.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.RecordFragment;

import java.util.ArrayList;
import java.util.List;

public class GoalEditFragment extends RecordFragment {
	/**
	 * Read from the arguments under ReportHelper.optionKey. It shapes the ServicePeriod and is
	 * passed to the callback, and a value of 1 makes the schedule dialog show a month total.
	 */
	private int mode;
	/**
	 * Publisher details built from the fragment arguments; used to open the goal store and to
	 * decide on and label the LDC checkbox.
	 */
	private ReportHelper.PublisherState args;
	/**
	 * Period being edited; loadPeriod replaces it, and its year and month are the key passed to
	 * the store on save.
	 */
	ReportHelper.ServicePeriod period;
	/**
	 * One flag per weekday, 1 when the day is part of the schedule; they start at 1, and
	 * describeDays treats any other value as not selected.
	 */
	private int mondaySelected = 1, tuesdaySelected = 1, wednesdaySelected = 1, thursdaySelected = 1,
			fridaySelected = 1, saturdaySelected = 1, sundaySelected = 1;
	private float mondayHours = 0f, tuesdayHours = 0f, wednesdayHours = 0f, thursdayHours = 0f, fridayHours = 0f,
			saturdayHours = 0f, sundayHours = 0f;
	/**
	 * hourBaseLabel sits in the fragment layout; the three total labels belong to the schedule
	 * dialog and are rebound each time it is shown.
	 */
	private TextView hourBaseLabel, totalCaption, totalWeekValue, totalPeriodValue;
	private EditText hoursEdit, notesEdit;
	private Button scheduleButton, clearPioneerButton;
	private RadioGroup pioneerGroup;
	private RadioButton publisherRadio, pioneerAuxRadio, pioneerRegRadio, pioneerSpeRadio;
	private CheckBox ldcCheck;
	/** Editing controls for the reporting week days in the schedule goal dialog */
	private EditGoal mondayGoal, tuesdayGoal, wednesdayGoal, thursdayGoal, fridayGoal, saturdayGoal, sundayGoal;
	/**
	 * Opened lazily by getGoalStore and closed in onDestroy.
	 */
	private ReportDatabase goalStore;
	/** A callback interface that all activities containing this fragment must implement. */
	public interface GoalCallback {
		/** Called when the goal input changes; receives the current mode. */
		void onGoalChanged(int newMode);
	}
	/**
	 * Set to the host activity in onAttach and cleared in onDetach, so notifyCallback does nothing
	 * while detached.
	 */
	public GoalCallback callback;

	/**
	 * Clears hours, pioneer type and notes and marks every day selected again. Callers that reload
	 * right away, as loadPeriod does, pass false so the host gets no change event for the interim
	 * empty state.
	 */
	private void reset(boolean notify) {
		hoursEdit.getText().clear();
		clearPioneerSelection();
		mondaySelected = tuesdaySelected = wednesdaySelected = thursdaySelected = fridaySelected = saturdaySelected = sundaySelected = 1;
		updateScheduleButton();
		notesEdit.getText().clear();

		if(notify)
			notifyCallback();
	}

	private void updateScheduleButton() {
		scheduleButton.setText(describeDays());
	}

	/**
	 * Builds the schedule button text. A count of 7 or 0 selected days both read as every day.
	 * Otherwise days are listed Monday first and Sunday last. Example: Monday, Wednesday and
	 * Friday give ", Monday, Wednesday", then the localised "and" plus Friday, and dropping the
	 * first two characters leaves "Monday, Wednesday and Friday"; with two days the loop runs
	 * once, giving "Monday and Friday".
	 */
	private String describeDays() {
		final int SELECTED = 1, ALL_DAYS = 7;
		int total = mondaySelected + tuesdaySelected + wednesdaySelected + thursdaySelected + fridaySelected
				+ saturdaySelected + sundaySelected;

		if(total == ALL_DAYS || total == 0) {
			return getString(R.string.loc_everyDay_2);
		}
		else {
			List<String> parts = new ArrayList<String>();
			// The array starts with Sunday, so Monday to Saturday use indexes 1 to 6 and Sunday
			// uses index 0.
			String[] days = context.getResources().getStringArray(R.array.array_weekDaysLong);

			if(mondaySelected == SELECTED)
				parts.add(days[1]);
			if(tuesdaySelected == SELECTED)
				parts.add(days[2]);
			if(wednesdaySelected == SELECTED)
				parts.add(days[3]);
			if(thursdaySelected == SELECTED)
				parts.add(days[4]);
			if(fridaySelected == SELECTED)
				parts.add(days[5]);
			if(saturdaySelected == SELECTED)
				parts.add(days[6]);
			if(sundaySelected == SELECTED)
				parts.add(days[0]);

			final int size = parts.size();

			if(size == 1)
				return parts.get(0);
			else {
				StringBuilder b = new StringBuilder();

				for(int i = 0; i < size - 1; i++) {
					b.append(", ");
					b.append(parts.get(i));
				}

				b.append(" ");
				b.append(context.getString(R.string.loc_and_2));
				b.append(" ");
				b.append(parts.get(size - 1));

				// Strips the ", " that the loop puts before the first name.
				return b.substring(2);
			}
		}
	}

	/**
	 * Determines whether or not the "LDC" checkbox should be shown to the user.
	 * @return True if the LDC checkbox should be shown to the user; false otherwise.
	 */
	private boolean shouldShowLdc() {
		// LDC is shown only when the prefLDC preference is on and either the current user is a
		// publisher user or the publisher state has a positive LDC use value.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(prefs.getBoolean("prefLDC", false)) { // User enabled LDC.
			return ReportHelper.isPublisherUser(context) || args.getUseLdc() > 0;
		}

		return false;
	}

	/**
	 * Creates and opens the store on first use, bound to this fragment's publisher state; later
	 * calls reuse the same open instance until onDestroy closes it.
	 */
	private ReportDatabase getGoalStore() {
		if(goalStore == null) {
			goalStore = new ReportDatabase(context, false, args);
			goalStore.open();
		}

		return goalStore;
	}

	/**
	 * Gets whether or not an option for the pioneer type has been selected.
	 * @return True if no pioneer type is selected; false otherwise.
	 */
	private boolean isNoneSelected() {
		return getSelectedType() == null;
	}

	private void notifyCallback() {
		if(callback != null)
			callback.onGoalChanged(mode);
	}

	/**
	 * Keeps the hour caption and the clear-type button in step with the radio group. Call it after
	 * any change to the checked radio, since the radio listeners run it only on click.
	 */
	private void updateHourBase() {
		hourBaseLabel.setText(isYearly() ? R.string.loc_perYear_2 : R.string.loc_perMonth_2);
		clearPioneerButton.setVisibility(isNoneSelected() ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Determines whether the goal is counted per service year.
	 * @return True if the regular pioneer option is checked and the period is a year range; false otherwise.
	 */
	private boolean isYearly() {
		return pioneerRegRadio.isChecked() && period.isYearRange();
	}

	/** Gets the value that is selected for the pioneer type radio group. */
	private Integer getSelectedType() {
		// Codes are 0 for publisher, 1 auxiliary, 2 regular and 3 special, matching the Pioneer
		// column read in restoreState; null means no radio is checked and is passed as such to the
		// store.
		int selected;

		if(pioneerAuxRadio.isChecked())
			selected = 1;
		else if(pioneerRegRadio.isChecked())
			selected = 2;
		else if(pioneerSpeRadio.isChecked())
			selected = 3;
		else if(publisherRadio.isChecked())
			selected = 0;
		else
			return null;

		return selected;
	}

	/**
	 * Opens the weekly schedule dialog. Its day controls are new each time and start from the
	 * fragment fields. Edits stay in the controls until OK copies them back, while Cancel discards
	 * them. The dialog is not cancelable, so it can only be left through its two buttons.
	 */
	private void showScheduleDialog() {
		final View view = AppUtils.inflateLayout(context, R.layout.dialog_goal);
		mondayGoal = (EditGoal)view.findViewById(R.id.goalMonday);
		tuesdayGoal = (EditGoal)view.findViewById(R.id.goalTuesday);
		wednesdayGoal = (EditGoal)view.findViewById(R.id.goalWednesday);
		thursdayGoal = (EditGoal)view.findViewById(R.id.goalThursday);
		fridayGoal = (EditGoal)view.findViewById(R.id.goalFriday);
		saturdayGoal = (EditGoal)view.findViewById(R.id.goalSaturday);
		sundayGoal = (EditGoal)view.findViewById(R.id.goalSunday);
		totalCaption = (TextView)view.findViewById(R.id.txtTotalCaption);
		totalWeekValue = (TextView)view.findViewById(R.id.txtTotalValueWeek);
		totalPeriodValue = (TextView)view.findViewById(R.id.txtTotalValuePeriod);

		// Restore state onto the dialog from the controls containing the parent data:
		mondayGoal.bind(mondaySelected, mondayHours);
		tuesdayGoal.bind(tuesdaySelected, tuesdayHours);
		wednesdayGoal.bind(wednesdaySelected, wednesdayHours);
		thursdayGoal.bind(thursdaySelected, thursdayHours);
		fridayGoal.bind(fridaySelected, fridayHours);
		saturdayGoal.bind(saturdaySelected, saturdayHours);
		sundayGoal.bind(sundaySelected, sundayHours);
		setupLongClickListeners();

		EditGoal.ChangeListener listener = new EditGoal.ChangeListener() {
			@Override
			public void onChanged(EditGoal source) {
				// Recomputes the totals from the dialog controls on every change; only days whose
				// control reports hours count, and selectedCount is how many such days there are.
				double totalHours = 0.0;
				int selectedCount = 0;

				if(mondayGoal.hasHours()) {
					selectedCount++;
					totalHours += mondayGoal.getHours();
				}

				if(tuesdayGoal.hasHours()) {
					selectedCount++;
					totalHours += tuesdayGoal.getHours();
				}

				if(wednesdayGoal.hasHours()) {
					selectedCount++;
					totalHours += wednesdayGoal.getHours();
				}

				if(thursdayGoal.hasHours()) {
					selectedCount++;
					totalHours += thursdayGoal.getHours();
				}

				if(fridayGoal.hasHours()) {
					selectedCount++;
					totalHours += fridayGoal.getHours();
				}

				if(saturdayGoal.hasHours()) {
					selectedCount++;
					totalHours += saturdayGoal.getHours();
				}

				if(sundayGoal.hasHours()) {
					selectedCount++;
					totalHours += sundayGoal.getHours();
				}

				// Hours become whole minutes, truncated: 1.5 and 2.25 hours sum to 3.75, which
				// gives 225 minutes.
				DateUtils.TimeOfDay total = new DateUtils.TimeOfDay(0, (int)(totalHours * 60.0));

				if(total.isZero() || selectedCount < 1) {
					totalWeekValue.setVisibility(View.GONE);
					totalPeriodValue.setVisibility(View.GONE);
					totalCaption.setVisibility(View.GONE);
				}
				else {
					// The weekly line is shown only when at least two days have hours.
					totalWeekValue.setVisibility(selectedCount > 1 ? View.VISIBLE : View.GONE);
					totalCaption.setVisibility(View.VISIBLE);

					// Mode 1 pairs the weekly total with a total for the calendar month. Otherwise
					// a year total is added only when isYearly holds, and in the remaining case
					// the bare total goes into the weekly label.
					if(mode == 1) {
						totalWeekValue.setText(StringUtils.format(context,
								R.string.com_Week_2, total.formatTime(context, true)));
						totalPeriodValue.setText(StringUtils.format(context, R.string.com_month_2,
								computeMonthTotal().formatTime(context, true)));
						totalPeriodValue.setVisibility(View.VISIBLE);
					}
					else {
						if(isYearly()) {
							totalWeekValue.setText(StringUtils.format(context,
									R.string.com_Week_2, total.formatTime(context, true)));
							totalPeriodValue.setText(StringUtils.format(context, R.string.com_year_2,
									computeYearTotal().formatTime(context, true)));
							totalPeriodValue.setVisibility(View.VISIBLE);
						}
						else
							totalWeekValue.setText(total.formatTime(context, true));
					}
				}
			}
		};

		mondayGoal.setOnChangeListener(listener);
		tuesdayGoal.setOnChangeListener(listener);
		wednesdayGoal.setOnChangeListener(listener);
		thursdayGoal.setOnChangeListener(listener);
		fridayGoal.setOnChangeListener(listener);
		saturdayGoal.setOnChangeListener(listener);
		sundayGoal.setOnChangeListener(listener);

		// Compute the totals once for the initial values:
		listener.onChanged(sundayGoal);

		new AlertDialog.Builder(context)
				.setTitle(R.string.loc_schedule_2)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Bind the values on the dialog back into state on the parent:
						mondaySelected = mondayGoal.getChecked();
						mondayHours = mondayGoal.getHours();
						tuesdaySelected = tuesdayGoal.getChecked();
						tuesdayHours = tuesdayGoal.getHours();
						wednesdaySelected = wednesdayGoal.getChecked();
						wednesdayHours = wednesdayGoal.getHours();
						thursdaySelected = thursdayGoal.getChecked();
						thursdayHours = thursdayGoal.getHours();
						fridaySelected = fridayGoal.getChecked();
						fridayHours = fridayGoal.getHours();
						saturdaySelected = saturdayGoal.getChecked();
						saturdayHours = saturdayGoal.getHours();
						sundaySelected = sundayGoal.getChecked();
						sundayHours = sundayGoal.getHours();
						// The button text is refreshed and the host told only after all fourteen
						// fields are updated.
						updateScheduleButton();
						notifyCallback();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false)
				.show();
	}

	/**
	 * Walks every date of the period's month from day 1, adding the hours of the matching dialog
	 * control. It therefore reads the dialog controls and must run only while the dialog is bound.
	 * Example: a month with five Mondays and 2 hours set for Monday gets 10 hours from Mondays.
	 * The sum is truncated to whole minutes.
	 */
	private DateUtils.TimeOfDay computeMonthTotal() {
		DateUtils.CalendarDate current = new DateUtils.CalendarDate(period.year, period.month, 1);
		double totalHours = 0.0;

		// Stops at the first date whose month differs, so the month's length comes from the
		// calendar.
		while(current.month == period.month) {
			// Day of week, 0 = Sunday
			switch(current.weekdayIndex()) {
				case 0:
					totalHours += sundayGoal.getHours();
					break;
				case 1:
					totalHours += mondayGoal.getHours();
					break;
				case 2:
					totalHours += tuesdayGoal.getHours();
					break;
				case 3:
					totalHours += wednesdayGoal.getHours();
					break;
				case 4:
					totalHours += thursdayGoal.getHours();
					break;
				case 5:
					totalHours += fridayGoal.getHours();
					break;
				case 6:
					totalHours += saturdayGoal.getHours();
					break;
			}

			current.addDays(1);
		}

		return new DateUtils.TimeOfDay(0, (int)(totalHours * 60.0));
	}

	/**
	 * Same day-by-day sum as computeMonthTotal, but over a service year; if the start date's
	 * service year already differs, the loop never runs and the total is zero.
	 */
	private DateUtils.TimeOfDay computeYearTotal() {
		// The walk starts on month 8 of period.year and continues for as long as serviceYear()
		// of the current date still equals period.year.
		DateUtils.CalendarDate current = new DateUtils.CalendarDate(period.year, 8, 1);
		double totalHours = 0.0;

		while(current.serviceYear() == period.year) {
			// Day of week, 0 = Sunday
			switch(current.weekdayIndex()) {
				case 0:
					totalHours += sundayGoal.getHours();
					break;
				case 1:
					totalHours += mondayGoal.getHours();
					break;
				case 2:
					totalHours += tuesdayGoal.getHours();
					break;
				case 3:
					totalHours += wednesdayGoal.getHours();
					break;
				case 4:
					totalHours += thursdayGoal.getHours();
					break;
				case 5:
					totalHours += fridayGoal.getHours();
					break;
				case 6:
					totalHours += saturdayGoal.getHours();
					break;
			}

			current.addDays(1);
		}

		return new DateUtils.TimeOfDay(0, (int)(totalHours * 60.0));
	}

	/**
	 * A long press on a day sets that day and every later day up to Sunday to the opposite of the
	 * pressed day's current state. For example, long-pressing a checked Thursday unchecks Thursday
	 * through Sunday and leaves Monday to Wednesday alone. Each handler returns true so the press
	 * is consumed.
	 */
	private void setupLongClickListeners() {
		mondayGoal.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Toggle check state of downstream checkboxes:
				boolean isChecked = !mondayGoal.isDayChecked();
				mondayGoal.setChecked(isChecked);
				tuesdayGoal.setChecked(isChecked);
				wednesdayGoal.setChecked(isChecked);
				thursdayGoal.setChecked(isChecked);
				fridayGoal.setChecked(isChecked);
				saturdayGoal.setChecked(isChecked);
				sundayGoal.setChecked(isChecked);
				return true;
			}
		});
		tuesdayGoal.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Toggle check state of downstream checkboxes:
				boolean isChecked = !tuesdayGoal.isDayChecked();
				tuesdayGoal.setChecked(isChecked);
				wednesdayGoal.setChecked(isChecked);
				thursdayGoal.setChecked(isChecked);
				fridayGoal.setChecked(isChecked);
				saturdayGoal.setChecked(isChecked);
				sundayGoal.setChecked(isChecked);
				return true;
			}
		});
		wednesdayGoal.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Toggle check state of downstream checkboxes:
				boolean isChecked = !wednesdayGoal.isDayChecked();
				wednesdayGoal.setChecked(isChecked);
				thursdayGoal.setChecked(isChecked);
				fridayGoal.setChecked(isChecked);
				saturdayGoal.setChecked(isChecked);
				sundayGoal.setChecked(isChecked);
				return true;
			}
		});
		thursdayGoal.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Toggle check state of downstream checkboxes:
				boolean isChecked = !thursdayGoal.isDayChecked();
				thursdayGoal.setChecked(isChecked);
				fridayGoal.setChecked(isChecked);
				saturdayGoal.setChecked(isChecked);
				sundayGoal.setChecked(isChecked);
				return true;
			}
		});
		fridayGoal.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Toggle check state of downstream checkboxes:
				boolean isChecked = !fridayGoal.isDayChecked();
				fridayGoal.setChecked(isChecked);
				saturdayGoal.setChecked(isChecked);
				sundayGoal.setChecked(isChecked);
				return true;
			}
		});
		saturdayGoal.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Toggle check state of downstream checkboxes:
				boolean isChecked = !saturdayGoal.isDayChecked();
				saturdayGoal.setChecked(isChecked);
				sundayGoal.setChecked(isChecked);
				return true;
			}
		});
		sundayGoal.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Toggle check state of clicked checkbox:
				boolean isChecked = !sundayGoal.isDayChecked();
				sundayGoal.setChecked(isChecked);
				return true;
			}
		});
	}

	/**
	 * With no saved state, loads the stored goal for the current period into every control. With
	 * saved state, only the fourteen schedule fields come from the bundle, under the keys
	 * onSaveInstanceState writes. Either way the schedule button text is refreshed at the end.
	 */
	private void restoreState(Bundle savedState) {
		if(savedState == null) {
			Cursor c = null;

			try {
				c = getGoalStore().queryGoals(period);

				// Reads only when the cursor is on a row; a null cursor or one still before the
				// first row leaves the controls as they are.
				if(c != null && !c.isBeforeFirst()) {
					int hours = c.getInt(c.getColumnIndex("Hours"));

					// A stored zero leaves the hours field empty rather than showing 0.
					if(hours > 0)
						hoursEdit.setText(String.valueOf(hours));

					// Read the pioneer type:
					int index = c.getColumnIndex("Pioneer");
					if(!c.isNull(index)) {
						// A code outside 0 to 3 checks no radio.
						switch(c.getInt(index)) {
							case 0:
								publisherRadio.setChecked(true);
								break;
							case 1:
								pioneerAuxRadio.setChecked(true);
								break;
							case 2:
								pioneerRegRadio.setChecked(true);
								break;
							case 3:
								pioneerSpeRadio.setChecked(true);
								break;
						}
					}

					// Runs after the radio is set, so the caption and clear button match the
					// loaded type.
					updateHourBase();
					ldcCheck.setChecked(c.getInt(c.getColumnIndex("IncludeLDC")) == 1);
					mondaySelected = c.getInt(c.getColumnIndex("Monday"));
					tuesdaySelected = c.getInt(c.getColumnIndex("Tuesday"));
					wednesdaySelected = c.getInt(c.getColumnIndex("Wednesday"));
					thursdaySelected = c.getInt(c.getColumnIndex("Thursday"));
					fridaySelected = c.getInt(c.getColumnIndex("Friday"));
					saturdaySelected = c.getInt(c.getColumnIndex("Saturday"));
					sundaySelected = c.getInt(c.getColumnIndex("Sunday"));
					mondayHours = c.getFloat(c.getColumnIndex("MondayHours"));
					tuesdayHours = c.getFloat(c.getColumnIndex("TuesdayHours"));
					wednesdayHours = c.getFloat(c.getColumnIndex("WednesdayHours"));
					thursdayHours = c.getFloat(c.getColumnIndex("ThursdayHours"));
					fridayHours = c.getFloat(c.getColumnIndex("FridayHours"));
					saturdayHours = c.getFloat(c.getColumnIndex("SaturdayHours"));
					sundayHours = c.getFloat(c.getColumnIndex("SundayHours"));
					notesEdit.setText(c.getString(c.getColumnIndex("Notes")));
				}
			}
			catch(Exception ex) {
				ErrorReporter.report(ex, context);
			}
			finally {
				if(c != null)
					c.close();
			}
		}
		else {
			mondaySelected = savedState.getInt("Monday");
			tuesdaySelected = savedState.getInt("Tuesday");
			wednesdaySelected = savedState.getInt("Wednesday");
			thursdaySelected = savedState.getInt("Thursday");
			fridaySelected = savedState.getInt("Friday");
			saturdaySelected = savedState.getInt("Saturday");
			sundaySelected = savedState.getInt("Sunday");
			mondayHours = savedState.getFloat("MondayHours");
			tuesdayHours = savedState.getFloat("TuesdayHours");
			wednesdayHours = savedState.getFloat("WednesdayHours");
			thursdayHours = savedState.getFloat("ThursdayHours");
			fridayHours = savedState.getFloat("FridayHours");
			saturdayHours = savedState.getFloat("SaturdayHours");
			sundayHours = savedState.getFloat("SundayHours");
		}

		updateScheduleButton();
	}

	/**
	 * Saves the values for the expected service goal.
	 * @return True if the goal was successfully saved; false otherwise.
	 */
	public boolean save() {
		try {
			// Writes every field for the period's year and month in one store call. The result is
			// the store's own success flag, and any exception is reported and turned into false.
			return getGoalStore().saveGoalDetails(period.year, period.month, AppUtils.parseIntField(hoursEdit), getSelectedType(),
					AppUtils.checkedAsInt(ldcCheck), mondaySelected, tuesdaySelected, wednesdaySelected, thursdaySelected,
					fridaySelected, saturdaySelected, sundaySelected, mondayHours, tuesdayHours, wednesdayHours,
					thursdayHours, fridayHours, saturdayHours, sundayHours, notesEdit.getText().toString());
		}
		catch(Exception ex) {
			ErrorReporter.report(ex, context);
			return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_goal_save, container, false);
		// Arguments are read first because period and args feed shouldShowLdc and restoreState
		// below.
		Bundle args = getArguments();
		this.args = new ReportHelper.PublisherState(args);
		DateUtils.CalendarDate d = new DateUtils.CalendarDate(args);
		mode = args.getInt(ReportHelper.optionKey);
		period = new ReportHelper.ServicePeriod(d, mode);
		hoursEdit = (EditText)view.findViewById(R.id.txtHours);
		hourBaseLabel = (TextView)view.findViewById(R.id.txtHourBase);
		pioneerGroup = (RadioGroup)view.findViewById(R.id.rdoGroup);
		publisherRadio = (RadioButton)view.findViewById(R.id.rdoPublisher);
		pioneerAuxRadio = (RadioButton)view.findViewById(R.id.rdoPioneerAux);
		pioneerRegRadio = (RadioButton)view.findViewById(R.id.rdoPioneerReg);
		pioneerSpeRadio = (RadioButton)view.findViewById(R.id.rdoPioneerSpe);
		ldcCheck = (CheckBox)view.findViewById(R.id.chkLDC);
		clearPioneerButton = (Button)view.findViewById(R.id.btnPioneerClear);
		scheduleButton = (Button)view.findViewById(R.id.btnSchedule);
		notesEdit = (EditText)view.findViewById(R.id.TxtNotes);

		// Only in a year range does the regular pioneer radio carry a tag, which the type click
		// listener copies into the hours field.
		if(period.isYearRange())
			pioneerRegRadio.setTag("840");

		// Show the LDC checkbox if that option is enabled and the current user can use it:
		if(shouldShowLdc()) {
			ldcCheck.setVisibility(View.VISIBLE);
			ldcCheck.setText(context.getString(R.string.loc_goal_TheocraticProjects_2, ReportHelper.formatPublisherTpUser(
					this.args, context)));
		}
		else
			ldcCheck.setVisibility(View.GONE);

		// Controls are filled before any listener below is attached, so loading triggers neither
		// the click listeners nor the text watcher.
		restoreState(savedInstanceState);

		// Listeners:
		View.OnClickListener typeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking a type replaces the hours with that radio's tag, or clears them when it
				// has none, then refreshes the caption and notifies the host.
				RadioButton source = (RadioButton)v;
				Object tag = source.getTag();

				if(tag != null)
					hoursEdit.setText((CharSequence)tag);
				else
					hoursEdit.getText().clear();

				updateHourBase();
				notifyCallback();
			}
		};

		publisherRadio.setOnClickListener(typeClickListener);
		pioneerAuxRadio.setOnClickListener(typeClickListener);
		pioneerRegRadio.setOnClickListener(typeClickListener);
		pioneerSpeRadio.setOnClickListener(typeClickListener);

		hoursEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* N/A */ }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Show the per month/year caption only when hours are entered:
				hourBaseLabel.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
			}
			@Override
			public void afterTextChanged(Editable s) { /* N/A */ }
		});

		((ImageButton)view.findViewById(R.id.btnClear)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears only the hours; the type and schedule stay.
				hoursEdit.getText().clear();
				notifyCallback();
			}
		});

		clearPioneerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the hours, the LDC flag and the type together; clearPioneerSelection then
				// hides this button again through updateHourBase.
				hoursEdit.getText().clear();
				ldcCheck.setChecked(false);
				clearPioneerSelection();
				notifyCallback();
			}
		});

		scheduleButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showScheduleDialog();
				}
			});

		return view;
	}

	@Override
	protected void onRecordChanged() { /* nop */ }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must implement GoalCallback; attaching to any other activity fails at once.
		if(!(activity instanceof GoalCallback))
			throw new IllegalStateException("Activity must implement fragment's callbacks.");

		callback = (GoalCallback)activity;
	}

	/**
	 * Switches to another period with the same mode. It clears the inputs without a callback, then
	 * reloads from the store for the new period. The views from onCreateView must already exist.
	 */
	public void loadPeriod(DateUtils.CalendarDate date) {
		reset(false);
		period = new ReportHelper.ServicePeriod(date, mode);
		restoreState(null);
	}

	/**
	 * Fails only when hours are entered but no type is chosen. In that case it marks the publisher
	 * radio with an error and focuses it; otherwise it clears any earlier error.
	 */
	public boolean validate() {
		boolean success = true;
		final String REQUIRED = getString(R.string.com_Required);

		if(!StringUtils.isEmpty(hoursEdit) && isNoneSelected()) {
			publisherRadio.setError(REQUIRED);

			if(success) // Request focus on the first item if not already set.
				publisherRadio.requestFocus();

			success = false;
		}
		else
			publisherRadio.setError(null);

		return success;
	}

	/** Clears all inputs and notifies the callback. */
	public void clear() {
		reset(true);
	}

	/** Clears the pioneer selection and refreshes the hour base caption. */
	public void clearPioneerSelection() {
		// After clearCheck no radio is checked, so getSelectedType returns null.
		pioneerGroup.clearCheck();
		updateHourBase();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves only the schedule fields; restoreState reads back exactly these keys.
		super.onSaveInstanceState(outState);
		outState.putInt("Monday", mondaySelected);
		outState.putInt("Tuesday", tuesdaySelected);
		outState.putInt("Wednesday", wednesdaySelected);
		outState.putInt("Thursday", thursdaySelected);
		outState.putInt("Friday", fridaySelected);
		outState.putInt("Saturday", saturdaySelected);
		outState.putInt("Sunday", sundaySelected);
		outState.putFloat("MondayHours", mondayHours);
		outState.putFloat("TuesdayHours", tuesdayHours);
		outState.putFloat("WednesdayHours", wednesdayHours);
		outState.putFloat("ThursdayHours", thursdayHours);
		outState.putFloat("FridayHours", fridayHours);
		outState.putFloat("SaturdayHours", saturdayHours);
		outState.putFloat("SundayHours", sundayHours);
	}

	@Override
	public void onDestroy() {
		// Closes the store and drops the reference so the closed instance is not reused.
		if(goalStore != null) {
			goalStore.close();
			goalStore = null;
		}

		super.onDestroy();
	}
}
