/*
 * Date and time-of-day helpers for the app's Android screens. CalendarDate stores a date as year,
 * zero-based month and day. It loads that date from bundles, cursors, Date, Calendar, epoch
 * seconds or free-form user text, and writes it back under Year, Month and Day keys with an
 * optional suffix; its arithmetic goes through java.util.Calendar, so overflow is normalised.
 * TimeOfDay keeps hours, minutes, seconds and milliseconds and renormalises them in its
 * four-argument constructor. The static methods build on both: they parse typed times, format
 * dates and month names from resources and the user's date format preference, derive
 * September-based service years, and show a date picker that reports the chosen date through a
 * DatePickerDialog.OnDateSetListener.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import com.service.util.StringUtils;
import com.service.common.preferences.LanguagePreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.IllegalFormatConversionException;

public class DateUtils {

	/**
	 * Holds a date as three public int fields whose month is zero-based as in Calendar, and uses
	 * year 1870, month 0, day 1 as the marker for an unset date; every loader fills the same three
	 * fields and every writer uses the keys Year, Month and Day plus an optional suffix.
	 */
	public static class CalendarDate {

		/**
		 * Any year at or below baseYear makes isUnset true, so values from resetToDefault read as
		 * empty in the formatters and are stored as nulls by writeToValuesWithSuffix.
		 */
		private final int baseYear = 1870;
		private final int baseMonth = 0;
		private final int baseDay = 1;

		public int year;
		public int month;
		public int day;

		public CalendarDate() {
			resetToDefault();
		}

		/**
		 * A missing key reads as 0 from Bundle.getInt, so an absent date becomes year 0, which
		 * isUnset treats as unset.
		 */
		public CalendarDate(Bundle bundle, String suffix) {
			this(bundle.getInt("Year".concat(suffix)),
					 bundle.getInt("Month".concat(suffix)),
					 bundle.getInt("Day".concat(suffix)));
		}

		public CalendarDate(Bundle bundle) {
			this(bundle, "");
		}

		public CalendarDate(Cursor cursor, String suffix) {
			this(cursor, cursor.getColumnIndex("Year".concat(suffix)),
					 cursor.getColumnIndex("Month".concat(suffix)),
					 cursor.getColumnIndex("Day".concat(suffix)));
		}

		public CalendarDate(Cursor cursor, int yearColIndex, int monthColIndex, int dayColIndex) {
			this(cursor.getInt(yearColIndex),
					 cursor.getInt(monthColIndex),
					 cursor.getInt(dayColIndex));
		}

		public CalendarDate(Cursor cursor) {
			this(cursor, "");
		}

		public CalendarDate(Date date) {
			setFromDate(date);
		}

		public CalendarDate(Calendar calendar) {
			setFromCalendar(calendar);
		}

		public CalendarDate(Long seconds) {
			setFromSeconds(seconds);
		}

		public CalendarDate(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		/**
		 * Starts from the unset default, so an empty string, a split into more than three parts,
		 * or any exception while parsing leaves or restores the unset date.
		 */
		public CalendarDate(String value, Context context) {
			this();
			try {
				if (StringUtils.isEmpty(value))
					return;

				// --------------------------------------------------------------
				// Step 0: Replace common separators
				// --------------------------------------------------------------
				final String[] dateSeparators = { "-", " ", "." };
				// After this loop '5-3 24' and '5.3.24' both become '5/3/24', so only one
				// separator needs splitting.
				for (String sep : dateSeparators) {
					value = value.replace(sep, "/");
				}

				String[] parts = value.split("/");
				switch (parts.length) {
					// ------------------------------------------------------------
					// Step 1: Guess format without separators
					// ------------------------------------------------------------
					case 1:
						// Builds a digits-only pattern in the user's preferred field order; order
						// d, M, y gives 'ddMMyyyy'.
						StringBuilder format = new StringBuilder();
						for (char f : LanguagePreference.getDateFormatOrder(context)) {
							switch (f) {
								case 'y': format.append("yyyy"); break;
								case 'M': format.append("MM"); break;
								case 'd': format.append("dd"); break;
							}
						}
						// Handle specific cases
						switch (value.length()) {
							// A single digit is taken as the day: '5' becomes '05', then today's
							// month and year are spliced in at the positions of MM and yyyy.
							case 1:
								value = insertMonth("0".concat(value), format.toString());
								value = insertYear(value, format.toString());
								break;

							case 2:
								value = insertMonth(value, format.toString());
								value = insertYear(value, format.toString());
								break;

							// Three digits are read as a one-digit day plus a month; '503' with
							// 'dMMyyyy' gets today's year inserted at index 3 and parses as day 5,
							// month 3.
							case 3:
								format = new StringBuilder(format.toString().replace("dd", "d"));
								value = insertYear(value, format.toString());
								break;

							// Four digits are day and month, so only the current year is inserted.
							case 4:
								value = insertYear(value, format.toString());
								break;

							// Five digits are a one-digit day, the month and a two-digit year, so
							// '50324' parses with 'dMMyy'.
							case 5:
								format = new StringBuilder(format.toString().replace("dd", "d").replace("yyyy", "yy"));
								break;

							case 6:
								format = new StringBuilder(format.toString().replace("yyyy", "yy"));
								break;

							case 7:
								format = new StringBuilder(format.toString().replace("dd", "d"));
								break;
						}

						final SimpleDateFormat sdf = new SimpleDateFormat(format.toString());
						// Lenient parsing lets out-of-range fields roll over instead of throwing,
						// so day 32 moves into the following month.
						sdf.setLenient(true);

						final Date dateFromPattern = sdf.parse(value);

						setFromDate(dateFromPattern);
						break;

					// ------------------------------------------------------------
					// Step 2: Guess format using separators
					// ------------------------------------------------------------
					case 2:
					// Two or three parts; a part that is not a number makes parseInt throw, and
					// the catch then restores the unset date.
					case 3:
						final CalendarDate today = DateUtils.today();
						final int first = Integer.parseInt(parts[0]);
						// Values above 999 can only be a year and values above 12 only a day,
						// which settles the order before the preference is consulted; a missing
						// day or year takes today's value.
						if (first > 999) {
							// YMD
							year = first;
							month = Integer.parseInt(parts[1]) - 1;
							day = parts.length > 2
								? Integer.parseInt(parts[2])
								: today.day;
						} else if (first > 12) {
							// DMY
							year = parts.length > 2
								? Integer.parseInt(parts[2])
								: today.year;
							month = Integer.parseInt(parts[1]) - 1;
							day = first;
						} else {
							// With a preference order that is not exactly three fields, nothing is
							// assigned here and the fields keep the unset default.
							char[] dateFmt = LanguagePreference.getDateFormatOrder(context);
							if (dateFmt.length == 3) {
								// Try to guess based on length and position of parts
								// e.g. d/M, d/M/y, M/d/y, M/y, etc.
								int p = 0;
								// Walks the preferred order and consumes parts left to right, so
								// with order d, M, y the input '5/3' gives day 5, month index 2
								// and today's year; p only advances when a part was used.
								for (char f : dateFmt) {
									switch (f) {
										case 'd':
											day = parts.length > p ? Integer
												.parseInt(parts[p++]) : today.day;
											break;
										case 'M':
											month = parts.length > p ? Integer
														.parseInt(parts[p++]) - 1 : today.month;
											break;
										case 'y':
											year = parts.length > p ? Integer
												.parseInt(parts[p++]) : today.year;
											break;
									}
								}
							}
						}

						// Handle two digit year
						if (year < 100) {
							// poor man's convert two digit year to full year
							final int currentYear2Digit = today.year % 2000;
							// Two-digit years above the last two digits of the current year go to
							// the 1900s and the rest to the 2000s; with a current value of 25,
							// '30' becomes 1930 and '20' becomes 2020.
							if (year > currentYear2Digit)
								year += 1900;
							else
								year += 2000;
						}
						break;
				}
			} catch (Exception ex) {
				// The warning is logged under tag GetDate before the fields are reset, so a partly
				// parsed value never survives.
				Log.w("GetDate", ex.getMessage());
				resetToDefault(); //make sure we've got sane values
			}
		}

		/**
		 * Splices today's four-digit year into value at the index where yyyy sits in pattern;
		 * value must be at least that long or substring throws, and the constructor's catch turns
		 * that into the unset date.
		 */
		private String insertYear(String value, final String pattern) {
			final int index = pattern.indexOf("yyyy");
			value = value.substring(0, index).concat(String.valueOf(DateUtils.today().year)).concat(value.substring(index));
			return value;
		}

		private String insertMonth(String value, final String pattern) {
			// The index is taken with yyyy removed because insertMonth runs before insertYear,
			// when the year is not yet in value; for 'yyyyMMdd' the month goes at index 0.
			final int index = pattern.replace("yyyy", "").indexOf("MM");
			// the pattern's MM is one-based, the stored month is zero-based
			value = value.substring(0, index).concat(String.format("%02d", DateUtils.today().month + 1)).concat(value.substring(index));
			return value;
		}

		private void setFromSeconds(Long seconds) {
			// Seconds are scaled to milliseconds since the epoch, and setFromDate then splits the
			// result in the default time zone.
			setFromDate(new Date(seconds * 1000));
		}

		private void setFromCalendar(Calendar calendar) {
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
		}

		@SuppressWarnings("deprecation")
		private void setFromDate(Date date) {
			// Date.getYear counts from 1900 and getMonth is zero-based, which matches the month
			// convention of the fields.
			year = date.getYear() + 1900;
			month = date.getMonth();
			day = date.getDate();
		}

		private void resetToDefault() {
			year = baseYear;
			month = baseMonth;
			day = baseDay;
		}

		public Calendar toCalendar() {
			Calendar cal = Calendar.getInstance();
			// Time fields are zeroed so two calendars built from equal dates compare equal;
			// Calendar normalises out-of-range fields, so month 12 becomes January of the next
			// year.
			cal.set(year, month, day, 0, 0, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal;
		}

		public Date toDate() {
			// The deprecated Date constructor takes years since 1900, hence the subtraction.
			return new Date(year - 1900, month, day);
		}

		public void addDays(int days) {
			// Going through Calendar carries overflow into month and year; day 30 of month index
			// 11 plus 3 days gives day 2 of month 0 in the next year.
			Calendar calendar = toCalendar();
			calendar.add(Calendar.DAY_OF_MONTH, days);
			setFromCalendar(calendar);
		}

		public CalendarDate copy() {
			return new CalendarDate(year, month, day);
		}

		public Boolean isUnset() {
			// Any year at or below the base counts as unset even when month and day differ, so
			// dates read from a zero-filled Bundle or Cursor also report unset.
			return ((day == baseDay) && (month == baseMonth) && (year == baseYear)) || year <= baseYear;
		}

		public String toIsoString() {
			if (isUnset())
				return "";

			// Month is converted to one-based and nothing is zero-padded, so month index 2, day 5
			// prints as year-3-5.
			return String.valueOf(year).concat("-").concat(
					String.valueOf(month + 1)).concat("-").concat(
					String.valueOf(day));
		}

		public String formatDate(Context context) {
			if (isUnset())
				return "";

			Calendar calendar = toCalendar();

			// Uses getDateFormat, so the output follows the user's stored pattern or the locale
			// format widened to a four-digit year.
			return getDateFormat(context).format(calendar.getTime());
		}

		public String formatWithResource(Context context, int resId) {
			return StringUtils.formatWithResource(context, resId, formatDate(context));
		}

		public String formatWith(java.text.DateFormat sdf) {
			if (isUnset())
				return "";

			return sdf.format(toCalendar().getTime());
		}

		public String formatMonthAndYear(Context context) {
			return formatMonthWithYear(context, month, year).toString();
		}

		public int serviceYear() {
			// Months from September on belong to the service year that starts in this year, and
			// earlier months to the one that started the year before; an April date of year N
			// gives N - 1.
			return month >= Calendar.SEPTEMBER ? year : (year - 1);
		}

		public String serviceYearText() {
			int serviceYear = serviceYear();
			return String.valueOf(serviceYear).concat(" - ").concat(
					String.valueOf(serviceYear + 1));
		}

		public String formatServiceYearRange() {
			return String.valueOf(this.serviceYear()).concat(" - ").concat(String.valueOf(this.serviceYear() + 1));
		}

		public String toSeparatedString(String sep) {
			// Only the year and the one-based month are written; year N, month index 2 with sep
			// '-' gives 'N-03'.
			return String.valueOf(year).concat(sep).concat(AppUtils.formatZeroPadded(month + 1, 2));
		}

		public String toCompactString() {
			return toSeparatedString("");
		}

		public boolean isSameMonth(CalendarDate input) {
			return (month == input.month) && (year == input.year);
		}

		public boolean isSameDay(CalendarDate input) {
			return (day == input.day) && isSameMonth(input);
		}

		public void addMonths(int monthsDelta) {
			Calendar calendar = toCalendar();
			calendar.add(Calendar.MONTH, monthsDelta);
			setFromCalendar(calendar);
		}

		public void addYears(int years) {
			// Only the year field changes; month and day are not renormalised through Calendar.
			this.year += years;
		}

		public String getWeekdayLong(Context context) {
			return getWeekdayName(context, R.array.array_weekDaysLong);
		}

		public String getWeekdayShort(Context context) {
			return getWeekdayName(context, R.array.array_weekDaysShort);
		}

		public int weekdayIndex() {
			if (isUnset())
				return -1;

			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7, so the index is 0 to 6 starting at
			// Sunday, or -1 when the date is unset.
			return toCalendar().get(Calendar.DAY_OF_WEEK) - 1;
		}

		private String getWeekdayName(Context context, int resId) {
			if (isUnset())
				return "";

			CharSequence[] result = context.getResources().getTextArray(resId);
			Calendar dt = toCalendar();

			// The resource array is indexed the same way as weekdayIndex, so it must hold seven
			// entries starting with Sunday.
			return (String) result[dt.get(Calendar.DAY_OF_WEEK) - 1];
		}

		public void writeToValues(ContentValues values) {
			writeToValuesWithSuffix(values, "");
		}

		public void writeToValuesWithSuffix(ContentValues values, String suffix) {
			// An unset date is stored as three nulls rather than the 1870 marker, so database rows
			// never carry the sentinel values.
			if (isUnset()) {
				values.putNull("Year".concat(suffix));
				values.putNull("Month".concat(suffix));
				values.putNull("Day".concat(suffix));
			}
			else {
				values.put("Year".concat(suffix), year);
				values.put("Month".concat(suffix), month);
				values.put("Day".concat(suffix), day);
			}
		}

		public void writeToIntent(Intent intent) {
			writeToIntentWithSuffix(intent, "");
		}

		public void putIntoIntent(Intent intent) {
			writeToIntent(intent);
		}

		public void writeToIntentWithSuffix(Intent intent, String suffix) {
			// Unlike writeToValuesWithSuffix, intents and bundles always get the raw fields even
			// when the date is unset, so the marker round-trips through the Bundle constructor.
			intent.putExtra("Year".concat(suffix), year);
			intent.putExtra("Month".concat(suffix), month);
			intent.putExtra("Day".concat(suffix), day);
		}

		public void writeToBundle(Bundle bundle) {
			writeToBundleWithSuffix(bundle, "");
		}

		public void writeToBundleWithSuffix(Bundle bundle, String suffix) {
			bundle.putInt("Year".concat(suffix), year);
			bundle.putInt("Month".concat(suffix), month);
			bundle.putInt("Day".concat(suffix), day);
		}

		public boolean isOnOrAfter(CalendarDate input) {
			// Compares year, then month, then day on the raw fields, so all three must already be
			// in range for the result to match calendar order.
			return this.year > input.year
				|| this.year == input.year && this.month > input.month
				|| this.year == input.year && this.month == input.month && this.day >= input.day;
		}

		public boolean isAfter(CalendarDate input) {
			return this.year > input.year
				|| this.year == input.year && this.month > input.month
				|| this.year == input.year && this.month == input.month && this.day > input.day;
		}

		// counts the months stepped from this date until endDate is no longer after it
		public int monthsUntil(CalendarDate endDate) {
			// Works on a copy so this date is not moved; when endDate is not after this date the
			// loop never runs and 0 is returned.
			CalendarDate temp = copy();
			int months = 0;
			while (endDate.isAfter(temp)) {
				months++;
				temp.addMonths(1);
			}
			return months;
		}
	}

	/**
	 * Holds a duration or clock time in split fields; the four-argument constructor normalises
	 * them, and both add methods route through it.
	 */
	public static class TimeOfDay {
		public int millis;
		public int hours;
		public int minutes;
		public int seconds;

		public TimeOfDay() {		}

		public TimeOfDay(int minutes) {
			this(0, minutes, 0);
		}

		public TimeOfDay(int hours, int minutes) {
			this(hours, minutes, 0);
		}

		public TimeOfDay(int hours, int minutes, int seconds) {
			this(hours, minutes, seconds, 0);
		}

		public TimeOfDay(int hours, int minutes, int seconds, int milliseconds) {
			// Whole seconds carried inside milliseconds move into the seconds total, and only the
			// remainder stays in millis.
			millis = milliseconds % 1000;
			int totalSeconds = seconds + milliseconds / 1000;
			// With no seconds, hours and minutes are renormalised through total minutes, so 1 hour
			// 75 minutes gives 2:15; Java division truncates toward zero, so -75 minutes gives -1
			// hour and -15 minutes.
			if (totalSeconds == 0) {
				int totalMinutes = hours * 60 + minutes;
				this.hours = totalMinutes / 60;
				this.minutes = totalMinutes % 60;
				this.seconds = 0;
			} else {
				// Otherwise everything is folded into seconds; 0, 0, 3725 gives 1 hour, 2 minutes,
				// 5 seconds.
				totalSeconds = hours * 3600 + minutes * 60 + totalSeconds;
				this.hours = totalSeconds / 3600;
				int remainder = totalSeconds - this.hours * 3600;
				this.minutes = remainder / 60;
				this.seconds = remainder % 60;
			}
		}

		public TimeOfDay(String time) {
			// format of 13:48 or 13:48:00
			String[] parts = time.split(":");
			// Missing parts stay zero, so '13' becomes 13:00; each part goes through
			// AppUtils.parseIntOrZero, and unlike the numeric constructor no range normalisation
			// happens.
			hours = AppUtils.parseIntOrZero(parts[0]);
			minutes = 0;
			if (parts.length > 1) {
				minutes = AppUtils.parseIntOrZero(parts[1]);
			}
			seconds = 0;
			if (parts.length > 2) {
				seconds = AppUtils.parseIntOrZero(parts[2]);
			}
		}

		private String twoDigits(int value) {
			return String.format("%02d", Math.abs(value));
		}

		public String toDisplayString(Context context) {
			return formatTime(context, true);
		}

		public String formatTime(Context context, boolean hideZeros) {
			String sep = context.getString(R.string.com_sepHour_2);
			// Zero minutes are hidden only when the separator resource is not a colon, so
			// colon-style output always keeps two minute digits.
			hideZeros = hideZeros && !sep.equals(":");
			StringBuilder result = new StringBuilder();
			// The sign is written once and both fields are printed as absolute values, so -1 hour
			// -15 minutes shows as '-1', the separator, then '15'.
			if (isNegative()) {
				result.append("-");
			}
			result.append(Math.abs(hours));
			result.append(sep);
			if (minutes != 0 || !hideZeros) {
				result.append(twoDigits(Math.abs(minutes)));
			}
			return result.toString();
		}

		public boolean isNegative() {
			return toMinutes() < 0;
		}

		public float toRoundedHours() {
			if (minutes == 0) return hours;

			return (float) AppUtils.roundTo(toHoursFloat(), 2);
		}

		public float toHoursFloat() {
			// minutes * 100 / 6000 equals minutes / 60 in float, so 30 minutes adds 0.5.
			if (minutes == 0) return hours;

			float fMins = minutes;
			return hours + fMins * 100 / 6000;
		}

		public String formatClock() {
			StringBuilder builder = new StringBuilder();
			// Hours are not padded and seconds only appear when non-zero; 9, 5, 0 gives '9:05' and
			// 9, 5, 7 gives '9:05:07'.
			builder.append(hours).append(":").append(twoDigits(minutes));
			if (seconds != 0) {
				builder.append(":").append(twoDigits(seconds));
			}
			return builder.toString();
		}

		@Override
		public String toString() {
			return "";
		}

		public TimeOfDay copy() {
			return new TimeOfDay(hours, minutes, seconds, millis);
		}

		public int toMillis() {
			// The sum uses int arithmetic, so it overflows beyond Integer.MAX_VALUE milliseconds,
			// about 596 hours.
			return hours * 3600000 + minutes * 60000 + seconds * 1000 + millis;
		}

		public int toMinutes() {
			return hours * 60 + minutes;
		}

		public boolean isZero() {
			return hours == 0 && minutes == 0 && seconds == 0 && millis == 0;
		}

		public void addTime(TimeOfDay other) {
			// Folds this time's hours into minutes and lets the constructor carry milliseconds
			// into seconds and seconds into minutes; 1:50 plus 0:20 gives 2:10.
			TimeOfDay added = new TimeOfDay(other.hours, other.minutes + toMinutes(),
					other.seconds + seconds, other.millis + millis);
			hours = added.hours;
			minutes = added.minutes;
			seconds = added.seconds;
			millis = added.millis;
		}

		public void addHoursMinutes(int hours, int minutes) {
			// Uses the same folding as addTime, keeping this time's own seconds and milliseconds.
			TimeOfDay added = new TimeOfDay(hours, minutes + toMinutes(),
					seconds, millis);
			this.hours = added.hours;
			this.minutes = added.minutes;
			this.seconds = added.seconds;
			this.millis = added.millis;
		}
	}

	public static CalendarDate today() {
		// Uses the current date in the default time zone; every call builds a new instance.
		return new CalendarDate(Calendar.getInstance());
	}

	public static CalendarDate startOfServiceYear(CalendarDate input) {
		// Calendar.SEPTEMBER is month index 8, the same start that shiftDate uses for mode 5.
		return new CalendarDate(input.serviceYear(), Calendar.SEPTEMBER, 1);
	}

	/**
	 * Returns 'HH:MM' or null, with dashes and dots counted as colons: '9.5' gives '09:05', '930'
	 * gives '09:30' and '7' gives '07:00', while '25', '12:75', '12:30:00' or five digits give
	 * null.
	 */
	public static String normalizeTime(String time, Context context) {
		try {
			if (StringUtils.isEmpty(time))
				return null;

			time = time.replace("-", ":").replace(".", ":");
			String hours, min;
			String[] parts = time.split(":");
			switch (parts.length) {
				case 1:
					// format of 1234, 123, 12 or 1 with separators removed
					switch (time.length()) {
						// no separators, other than missing ':' so fix up here to HH:MM
						case 1:
							hours = "0".concat(time);
							min = "00";
							break;
						case 2:
							hours = time;
							min = "00";
							break;
						case 3:
							hours = "0".concat(time.substring(0, 1));
							min = time.substring(1, 3);
							break;
						case 4:
							hours = time.substring(0, 2);
							min = time.substring(2, 4);
							break;
						default:
							hours = "";
							min = "";
					}
					break;
				case 2:
					hours = parts[0];
					min = parts[1];
					// ensure two chars both parts
					if (hours.length() == 1) hours = "0".concat(hours);
					if (min.length() == 1) min = "0".concat(min);
					break;
				default:
					return null;
			}

			// Both parts must be exactly two characters and pass StringUtils.isNumeric before the
			// range check; any exception is logged under GetTime and also yields null.
			if (hours.length() == 2 && min.length() == 2 && StringUtils.isNumeric(hours) && StringUtils.isNumeric(min)) {
				// check hours < 24 and minutes < 60 otherwise invalid time
				if ((Integer.valueOf(hours) < 24) && (Integer.valueOf(min) < 60)) {
					return hours.concat(":").concat(min);
				}
			}
		} catch (Exception ex) {
			Log.w("GetTime", ex.getMessage());
		}
		return null;
	}

	public static Long currentTimeSeconds() {
		// Gives seconds since the epoch, truncated, which is the unit setFromSeconds expects.
		return Calendar.getInstance().getTimeInMillis() / 1000;
	}

	public static String currentTimeString(Context context) {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		// Uses the 24-hour clock with both fields zero-padded, giving '07:05' for five past seven.
		return String.format("%02d", hour).concat(":").concat(String.format("%02d", minute));
	}

	private static String formatLongDateNow(Context context) {
		java.text.DateFormat longDateFormat = DateFormat.getLongDateFormat(context.getApplicationContext());
		Calendar now = Calendar.getInstance();
		// Goes through CalendarDate.toDate, so the formatted value is today at midnight.
		return longDateFormat.format(new CalendarDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE)).toDate());
	}


	public static String formatTimestamp(Long date) {
		// date is in milliseconds, not the seconds returned by currentTimeSeconds.
		return new Date(date).toLocaleString();
	}

	public static String getMonthName(Context context, int monthIndex) {
		// Indices outside 0 to 11 give '?' instead of an array index exception.
		if ((monthIndex < Calendar.JANUARY) || (monthIndex > Calendar.DECEMBER))
			return "?";

		return context.getResources().getStringArray(R.array.array_months)[monthIndex];
	}

	public static CharSequence formatMonth(Context context, CalendarDate date) {
		return getMonthName(context, date.month);
	}

	public static CharSequence formatServiceYear(CalendarDate startOfYear) {
		int year = startOfYear.serviceYear();
		return year + " - " + (year + 1);
	}

	public static CharSequence formatMonthYear(Context context, CalendarDate date) {
		return new StringBuilder(formatMonth(context, date)).append(" ").append(date.year).toString();
	}

	public static CharSequence formatMonthWithYear(Context context, int month, int year) {
		return formatMonthWithSuffix(context, month, String.valueOf(year));
	}

	public static CharSequence formatMonthWithSuffix(Context context, int month, String suffix) {
		return getMonthName(context, month).concat(" ").concat(suffix);
	}

	private static CharSequence formatDateFrom(Context context, CalendarDate date, int mode) {
		// The date is shifted by mode first, so mode 2 shows the month that lies three months
		// before the month of date.
		final CalendarDate shiftedDate = shiftDate(date, mode);
		return context.getString(R.string.com_dateFrom, formatMonth(context, shiftedDate));
	}

	private static CharSequence formatDateTo(Context context, CalendarDate date) {
		return context.getString(R.string.com_dateTo, formatMonthYear(context, date));
	}

	private static CharSequence formatDateFromLabel(Context context, CalendarDate date) {
		return context.getString(R.string.com_dateFrom, date.formatDate(context));
	}

	private static CharSequence formatWeekTo(Context context, CalendarDate date) {
		CalendarDate endDate = date.copy();
		// The end date is six days after date, found through addDays so that month ends roll over.
		endDate.addDays(6);
		return context.getString(R.string.com_dateTo, endDate.formatDate(context));
	}

	private static CharSequence formatShiftedDate(Context context, CalendarDate date, int mode) {
		CalendarDate shiftedDate = withOffset(date, mode);
		return formatDateTo(context, shiftedDate);
	}

	private static CharSequence formatFullDate(Context context, CalendarDate date) {
		return date.formatDate(context);
	}

	/**
	 * Mode 7 recurses with mode 0 on startOfServiceYear, so it prints the full September 1 date
	 * that begins the service year of date; mode 1 and any unlisted value fall through to the
	 * month name.
	 */
	public static CharSequence formatDateByMode(Context context, CalendarDate date, int mode) {
		switch (mode) {
			case 0:
				return formatFullDate(context, date);

			case 2:
			case 3:
				return formatDateFrom(context, date, mode);

			case 4:
				return context.getString(R.string.com_year_2);

			case 5:
				return formatServiceYear(date);

			case 6:
				return formatDateFromLabel(context, date);

			case 7:
				return formatDateByMode(context, startOfServiceYear(date), 0);

			default:
				return formatMonth(context, date);
		}
	}

	/**
	 * Uses the same mode numbers as formatDateByMode; unlisted modes, including 1, give the bare
	 * year.
	 */
	public static CharSequence formatDateShort(Context context, CalendarDate date, int mode) {
		switch (mode) {
			case 0:
				return formatWeekdayLong(context, date);

			case 2:
			case 3:
				return formatShiftedDate(context, date, mode);

			case 4:
				return String.valueOf(date.year);

			case 5:
				return context.getString(R.string.com_serviceYear);

			case 6:
				return formatWeekTo(context, date);

			case 7:
				return formatDateTo(context, date);

			default:
				return String.valueOf(date.year);
		}
	}

	private static CharSequence formatWeekdayLong(Context context, CalendarDate date) {
		return date.getWeekdayLong(context);
	}

	private static CalendarDate withOffset(CalendarDate date, int shiftMode) {
		return date;
	}

	public static CalendarDate shiftDate(CalendarDate date, int shiftMode) {
		// result starts at the first of the month and is returned only for modes that need a new
		// instance; modes 0 and 6 return the caller's object itself, so changing the result also
		// changes date.
		CalendarDate result = new CalendarDate(date.year, date.month, 1);

		switch (shiftMode) {
			case 0:
			case 6:
				return date;
			case 1:
				return result;
			case 2:
				// addMonths crosses year boundaries, so month index 1 shifted by -3 becomes month
				// index 10 of the previous year.
				result.addMonths(-3);
				break;
			case 3:
				result.addMonths(-5);
				break;
			case 4:
				return new CalendarDate(date.year, 0, 1);
			case 5:
				// Month 8 is September, giving the same date as startOfServiceYear.
				return new CalendarDate(date.serviceYear(), 8, 1);
			default:
				return result;
		}

		return result;
	}

	public static SimpleDateFormat getDateFormat(Context context) {
		String pattern = LanguagePreference.getDateFormatPattern(context);
		SimpleDateFormat sdfMain;

		// Without a stored pattern the locale's short format is used and a two-letter year is
		// widened, so 'M/d/yy' becomes 'M/d/yyyy'; the cast requires the platform to return a
		// SimpleDateFormat.
		if (pattern == null) {
			sdfMain = (SimpleDateFormat) DateFormat.getDateFormat(context);
			if (!sdfMain.toPattern().contains("yyyy"))
				sdfMain.applyPattern(sdfMain.toPattern().replaceAll("y{2}", "yyyy"));

			if (!sdfMain.toPattern().contains("yyyy"))
				sdfMain.applyPattern(sdfMain.toPattern().replaceAll("y{2}", "yyyy"));
		} else {
			sdfMain = new SimpleDateFormat(pattern);
		}

		return sdfMain;
	}

	public static void showDatePicker(Context context, DatePickerDialog.OnDateSetListener dateSetListener, CalendarDate startDate) {
		showDatePickerWithTitle(context, dateSetListener, startDate, null, null);
	}

	public static void showDatePickerWithTitle(Context context, DatePickerDialog.OnDateSetListener dateSetListener, CalendarDate startDate, String title, String message) {
		// Before Honeycomb the platform DatePickerDialog is used; later versions get an
		// AlertDialog built around a DatePicker layout.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			showDatePickerDialog(context, dateSetListener, startDate.year, startDate.month, startDate.day, title, message);
		} else {
			showDatePickerDialogCompat(context, dateSetListener, startDate.year, startDate.month, startDate.day, title, message);
		}
	}

	public static void showDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener dateSetListener, int year, int month, int day, String title, String message) {
		DatePickerDialog datePickerDialog = new DatePickerDialog(context, dateSetListener, year, month, day);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			datePickerDialog.setTitle(formatLongDateNow(context));

		// On versions before Lollipop an empty title is replaced by today's long date; otherwise
		// title is applied as given, including null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && StringUtils.isEmpty(title)) {
			datePickerDialog.setTitle(formatLongDateNow(context));
		} else
			datePickerDialog.setTitle(title);

		datePickerDialog.setMessage(message);
		datePickerDialog.show();
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void showDatePickerDialogCompat(Context context, final DatePickerDialog.OnDateSetListener dateSetListener, int year, int month, int day, String title, String message) {

		if (isSamsungLollipop()) { // getString() fix, needs to be done before calling new LayoutInflater
			// The wrapper builds its Resources lazily on the first getResources call and reuses it
			// for all later calls.
			context = new ContextWrapper(context) {
				private Resources wrappedResources;

				@Override
				public Resources getResources() {
					if (wrappedResources == null) {
						wrappedResources = wrapResources(super.getResources());
					}
					return wrappedResources;
				}

				public Resources wrapResources(Resources resources) {
					return new Resources(
							resources.getAssets(),
							resources.getDisplayMetrics(),
							resources.getConfiguration()) {
						@Override
						public String getString(int id, Object... formatArgs) {
							try {
								return super.getString(id, formatArgs);
							} catch (IllegalFormatConversionException ifce) {
								// On an IllegalFormatConversionException the raw template is
								// formatted again with the offending conversion turned into %s, so
								// '%d' given a String argument becomes '%s', using the
								// configuration locale.
								Log.i("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", ifce);
								String template = super.getString(id);
								template = template.replaceAll("%" + ifce.getConversion(), "%s");
								return String.format(getConfiguration().locale, template, formatArgs);
							}
						}
					};
				}
			};
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.com_calendar, null);

		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		// No change listener is attached; the chosen values are read only when OK is pressed.
		datePicker.init(year, month, day, null);

		AlertDialog.Builder buildDialog = new AlertDialog.Builder(context);
		buildDialog.setView(view);
		buildDialog.setMessage(message);
		buildDialog.setTitle(title);
		buildDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// DatePicker.getMonth is zero-based, matching CalendarDate.month, so the listener
				// gets the same convention as the start date.
				dateSetListener.onDateSet(datePicker, datePicker.getYear(), datePicker
					.getMonth(), datePicker.getDayOfMonth());
			}
		});
		// A null listener means cancel only dismisses the dialog and never calls dateSetListener.
		buildDialog.setNegativeButton(android.R.string.cancel, null);

		boolean isLandscape = context.getResources().getBoolean(R.bool.com_isLandscape);
		boolean isLargeScreen = context.getResources().getBoolean(R.bool.com_isLarge);

		// Before Lollipop the title becomes today's long date unless the screen is landscape and
		// not large, replacing any title passed in.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			if (!isLandscape || isLargeScreen)
				buildDialog.setTitle(formatLongDateNow(context));

		// In landscape the layout params are set after the dialog is shown; otherwise the
		// NoMinWidth style is applied to the builder's theme before show, because the style must
		// already be on the theme when the dialog is created.
		if (isLandscape) {
			buildDialog.create().show();
			view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		} else {
			buildDialog.getContext().getTheme().applyStyle(R.style.com_Theme_Window_NoMinWidth, true);
			buildDialog.show();
		}
	}

	private static boolean isSamsungLollipop() {
		// True only when AppUtils.isSdkInRange accepts the LOLLIPOP to LOLLIPOP_MR1 bounds and
		// Build.MANUFACTURER equals the literal, ignoring case; this gates the Resources wrapper
		// in showDatePickerDialogCompat.
		return AppUtils.isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1) && Build.MANUFACTURER.equalsIgnoreCase("samsung");
	}
}
