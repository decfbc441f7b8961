/*
 * A database adapter that reads and writes the app's service, attendance, publisher,
 * interested-person and return-visit tables. loadAttendanceRows groups attendance rows by month
 * and by week-of-month slot. buildReport adds one report period's monthly service rows into a
 * summary for the month being reported, and into averages and chart points for the other months,
 * then hands the summary to loadReport. The other methods are small single-table updates, deletes
 * and queries built on the DatabaseAdapter helpers. The shared listener field supplies the
 * publisher details that buildReport reads, so it must be non-null before buildReport is called.
 */
package com.service.reports;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.github.mikephil.charting.d.c;
import com.service.app.Messages;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DrawerItem;
import com.service.reports.ReportHelper.PublisherState;
import com.service.reports.ReportHelper.ServicePeriod;

import java.util.ArrayList;
import java.util.List;

public class AttendanceSaver extends DatabaseAdapter {
	public static String reportCode = "PR";
	public static final String baptismYearColumn = "Year" + "Bapt";
	/**
	 * Read by buildReport for the name, pioneer flag and monthly flag. buildReport dereferences it
	 * with no null check.
	 */
	private PublisherState listener;

	/**
	 * Per-meeting attendance figures for one month, held in six week-of-month slots. A null slot
	 * means no row fell in that week.
	 */
	public static class Totals {
		/**
		 * Filled from the Attendance column by loadAttendanceRows, while minutes is filled from
		 * Attendance2 in the same slots.
		 */
		public Integer[] hours = new Integer[6];
		public Integer[] minutes = new Integer[6];
		/**
		 * Counts the slots that hold a value, not the rows, because it is only raised the first
		 * time a slot is filled. The averages therefore divide by the number of weeks that have
		 * any data.
		 */
		public int count = 0;
		/** Get the sum of a row */
		public int sumHours() {
			int i = 0;
			for (Integer t : hours) {
				if (t != null) {
					i += t;
				}
			}
			return i;
		}
		/** Get the sum of a row */
		public int sumMinutes() {
			int i = 0;
			for (Integer t : minutes) {
				if (t != null) {
					i += t;
				}
			}
			return i;
		}
		/**
		 * Returns null rather than zero when no slot was filled, so callers can tell "no data"
		 * apart from an average of zero.
		 */
		public Integer averageHours() {
			if (count == 0) {
				return null;
			}
			return AppUtils.divideInt(sumHours(), count);
		}
		public Integer averageMinutes() {
			if (count == 0) {
				return null;
			}
			return AppUtils.divideInt(sumMinutes(), count);
		}
	}

	/**
	 * One month of grouped attendance: hourTotals collects Meeting 0 rows and minuteTotals
	 * collects all other Meeting values. loadAttendanceRows always sets count to 1, and period to
	 * the first day of the month.
	 */
	public static class ReportData2 {
		public Totals hourTotals = new Totals();
		public Totals minuteTotals = new Totals();
		public CalendarDate period;
		public List<c> chartEntries;
		public List<c> minuteEntries;
		public int count;
		public CalendarDate endDate;
		public DrawerItem group;
	}

	public static class ReportTotals {
		public int count, count2;
		public float width, height, width2, height2;
		public float averageMiles;
		public float averageBooks;
		public float averageBrochures;
		public float averageMagazines;
		public TimeOfDay hours = new TimeOfDay();
		public TimeOfDay minutes = new TimeOfDay();
		public String label, label2;
		public CalendarDate date;
	}

	public static class DateCode {
		public int year, month, day;
		public int hour, minute, second;
		public int studies, bibleStudies;
		/**
		 * Uses only year; the other fields are ignored. Month 8, day 1 is the same anchor that
		 * buildReport uses as the start of a service year.
		 */
		public String formatDate() {
			return new CalendarDate(year, 8, 1).formatServiceYearRange();
		}
	}

	public static class ReportStats {
		public int minutes, hoursLdc;
		public int hours2;
		public int bibleStudies;
		public int miles, returnVisitCount;
		public int bibleStudyCount, bookCount, auxBibleStudies;
		public int status;
		public String name, notes;
		public boolean isActive, isPioneer;
		public TimeOfDay hours = new TimeOfDay(), minutes2 = new TimeOfDay();
		public CalendarDate date;

		/**
		 * False both when hours is null and when it holds zero minutes.
		 */
		public boolean hasData() {
			return hours != null && hours.toMinutes() > 0;
		}
	}

	public class ReportData {
		public ReportStats hours, auxStats, previous, publisher, average;
		public ReportTotals chartTotals, chartReturns, chartHours, chartGoals, chartAverage;
		public Integer sortOrder;
		public DateCode totals;
		public boolean hasData, isLocked;
	}

	/**
	 * An inner, non-static class, so it can only be created through an AttendanceSaver instance,
	 * as buildReport does.
	 */
	public class ReportEntry {
		public ReportStats summary = new ReportStats();
		public PublisherState listener;
		public CalendarDate date;
		public ReportCounters details = new ReportCounters();
		public List<c> entries;
		public ReportTotals summary2;

		public ReportEntry(PublisherState publisher) {
			listener = publisher;
		}
	}

	/**
	 * The result holds one ReportData2 per calendar month from the first row's month to the last
	 * row's month, including empty months with no rows. If a query or indexing error occurs, it is
	 * reported and the months gathered so far are still returned.
	 */
	public List<ReportData2> loadAttendanceRows(DrawerItem groupFilter, CalendarDate center, int scope) {
		List<ReportData2> results = new ArrayList<>();
		ReportData2 currentSummary = null;
		Cursor c = null;
		try {
			String query = buildMeetingWhere(groupFilter, center, scope);
			String[] queryArgs = selectionArgs(groupFilter, center, scope);
			ColumnList cols = new ColumnList("attendance");
			cols.addSum("Attendance");
			cols.addSum("Attendance2");
			cols.addColumn("Meeting");
			cols.addDatePartsAll();
			String sql = " SELECT " + cols.toString() + " FROM " + "attendance" +
					" WHERE " + query + " GROUP BY Meeting,Year,Month,Day ORDER BY Year,Month,Day";
			c = rawQuery(sql, queryArgs);
			if (c != null && c.moveToFirst()) {
				int pos1 = c.getColumnIndex("Attendance");
				int pos2 = c.getColumnIndex("Attendance2");
				int pos3 = c.getColumnIndex("Meeting");
				int pos4 = c.getColumnIndex("Year");
				int pos5 = c.getColumnIndex("Month");
				int pos6 = c.getColumnIndex("Day");
				// Starts one month before the first row's month, so the first row always fails the
				// same-month test and opens the first summary.
				CalendarDate cd3 = new CalendarDate(c.getInt(pos4), c.getInt(pos5), 1);
				cd3.addMonths(-1);
				do {
					CalendarDate cd2 = new CalendarDate(c.getInt(pos4), c.getInt(pos5), 1);
					if (!cd3.isSameMonth(cd2)) {
						// one summary for every month up to the month of this row
						do {
							// Example: with rows in months 3 and 5, the month 3 row creates a
							// summary for month 3. The month 5 row then creates summaries for
							// month 4, left empty, and month 5. Rows ordered by Year, Month, Day
							// keep cd3 moving forward only.
							cd3.addMonths(1);
							currentSummary = new ReportData2();
							currentSummary.group = groupFilter;
							currentSummary.period = cd3.copy();
							currentSummary.count = 1;
							results.add(currentSummary);
						} while (cd2.isAfter(cd3));
						cd3 = cd2.copy();
					}
					// currentSummary is never null here, because the first row always creates a
					// summary before reaching this line.
					Totals totals = c.getInt(pos3) == 0 ? currentSummary.hourTotals : currentSummary.minuteTotals;
					int dayCode = AttendanceReportFragment.weekNumber(c.getInt(pos4), c.getInt(pos5), c.getInt(pos6));
					// Slots are zero-based and the arrays hold six, so a week number outside 1 to
					// 6 throws. That exception ends the loop through the catch below.
					int col = dayCode - 1;
					// The SQL groups by day, so several meeting days in the same week add up into
					// one slot.
					if (totals.hours[col] == null) {
						totals.count++;
						totals.hours[col] = c.getInt(pos1);
					} else {
						totals.hours[col] += c.getInt(pos1);
					}
					if (totals.minutes[col] == null) {
						totals.minutes[col] = c.getInt(pos2);
					} else {
						totals.minutes[col] += c.getInt(pos2);
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Messages.report(e, context);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return results;
	}

	/**
	 * An id of 0 is rejected with a message before any delete runs.
	 */
	public boolean deletePublisher(long teachId) {
		if (teachId == 0) {
			Messages.showMessage(context, R.string.loc_delete_publisher_zero);
			return false;
		}
		boolean result = deleteById("publishers", teachId);
		// The alarm and the shortcut are removed only after the row was actually deleted.
		if (result) {
			PublisherDetailSave.cancelAlarm(context, teachId);
			removeShortcut(teachId);
		}
		return result;
	}

	public boolean updateReturnVisit(long visitId, long teachId, int isVisit, int isStudy) {
		ContentValues cv = new ContentValues();
		// An idService of -1 sets this visit apart from the 0 written by clearReturnVisit and from
		// the null that getServicesForMonth selects.
		cv.put("idService", -1);
		cv.put("ReturnVisit", isVisit);
		cv.put("BibleStudy", isStudy);
		return updateRowById("returnvisits", cv, visitId);
	}

	public boolean setInterestedFavorite(long id, Integer isFavorite) {
		ContentValues cv = new ContentValues();
		cv.put("Favorite", isFavorite);
		return updateRowById("interested", cv, id);
	}

	public boolean renamePublisherGroup(long groupId, String groupName) {
		return updateNameById("publishers_groups", groupId, groupName);
	}

	public boolean clearReturnVisit(long teachId, boolean returnVisitOnly) {
		ContentValues cv = new ContentValues();
		cv.put("idService", 0);
		// Resets idService to 0 on every return visit of teachId that matches the selection, not
		// on a single row.
		return updateRowsWhere("returnvisits", cv, buildVisitSelection(teachId, returnVisitOnly), idArgs(teachId));
	}

	public boolean deleteFromBundle(Bundle bundle) {
		long id = bundle.getLong("_id");
		return hasAttendance(id);
	}

	public boolean updateInterestedField(String field, long id) {
		return moveToGroup("interested", field, id);
	}

	public int countReturnVisits(long interestedId, boolean previous) {
		// SQL Count of a column counts only non-null values. previous picks both the counted
		// column, BibleStudy or ReturnVisit, and the selection.
		String sql = "SELECT Count(" + (previous ? "BibleStudy" : "ReturnVisit") + ")" +
				" FROM " + "returnvisits" + " WHERE " + buildVisitSelection(interestedId, previous);
		return countQuery(sql, idArgs(interestedId));
	}

	public String getThumbnailUri(long teachId) {
		return queryValueWhere("publishers", "thumbnailUri", "_id" + "=?", new String[] { AppUtils.longToString(teachId) });
	}

	/**
	 * Stores a service entry for the month whose numbers are all zero except mode, labelled with
	 * the localized rounding text.
	 */
	public void saveMonthRounding(CalendarDate date, int mode) {
		addService(date, 0, mode, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, context.getString(R.string.loc_Rounding_2));
	}

	public boolean updatePublisherField(String field, long id) {
		return moveToGroup("publishers", field, id);
	}

	public Cursor getPublisherDetails(long interestedId, boolean previous) {
		String[] cols = new String[] { "_id", "idService", "BibleStudy", "ReturnVisit" };
		String selection = buildVisitSelection(interestedId, previous);
		String[] selArgs = idArgs(interestedId);
		String order = "_id" + " DESC";
		// Sorting by _id descending with a limit of "1" returns only the most recently inserted
		// matching visit.
		return queryFirstMatching("returnvisits", cols, selection, selArgs, order, "1");
	}

	public Cursor getServiceListing(CalendarDate date, int mode) {
		return queryServiceSummaries(date, mode, ReportHelper.isMilesUnit(mode), false, false);
	}

	public boolean deleteInterested(long id) {
		return deleteById("interested", id);
	}

	public Cursor getInterested(long id) {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ").append(interestedTable().toString()).append(",");
		sb.append("interested_groups").append(".").append("Name").append(" AS ").append("GroupDesc");
		sb.append(" FROM ").append("interested");
		// The outer join keeps interested rows that have no group; for them, GroupDesc comes back
		// null.
		sb.append("  LEFT OUTER JOIN ").append("interested_groups").append(" ON ").append("interested");
		sb.append(".").append("idGroup").append("=");
		sb.append("interested_groups").append(".").append("_id");
		return queryById("interested", sb, id);
	}

	public Cursor getServicesForMonth(CalendarDate date) {
		StringBuilder sb = new StringBuilder();
		String[] arg2 = dateArgsNoDay(date);
		sb.append(" SELECT ").append(returnVisitsTable().toString()).append(",");

		sb.append(interestedColumns()).append(" AS ").append("FullName");
		sb.append(",").append("interested").append(".").append("IdContact").append(" AS ").append("IdContact");
		sb.append(",").append("interested").append(".").append("thumbnailUri").append(" AS ").append("thumbnailUri");
		sb.append(", 1 AS ").append("ReturnVisits");
		sb.append(" FROM ").append("returnvisits").append("  LEFT OUTER JOIN ").append("interested").append(" ON ");
		sb.append("returnvisits").append(".").append("idInterested").append("=");
		sb.append("interested").append(".").append("_id");
		// Only visits not yet tied to a service entry are listed. The date clause supplies the
		// only placeholders, so arg2 is the whole argument set.
		sb.append(" WHERE ").append("returnvisits").append(".").append("idService").append(" Is Null ");
		sb.append("   AND ").append(exactDateClauseDefault("returnvisits")).append(" ORDER BY ");
		sb.append("Hour").append(" DESC, ").append("returnvisits").append(".").append("_id").append(" DESC");
		return rawQuery(sb.toString(), arg2);
	}

	/** Collects the totals, the averages and the chart entries of a report period.
	 * @param date Month the report is for
	 * @param reportType 5 for a whole service year */
	public ReportEntry buildReport(CalendarDate date, int reportType) {
		// Example for the summary fields below: reportType 1 for a publisher whose getIsMonthly()
		// is 0 gives isActive true.
		ReportEntry result = new ReportEntry(listener);
		result.summary.date = date.copy();
		result.summary.status = reportType;
		result.summary.name = listener.getFullName();
		result.summary.notes = periodLabel(new ServicePeriod(date, reportType));
		result.summary.isPioneer = listener.shouldShowOthers();
		result.summary.isActive = reportType == 1 && listener.getIsMonthly() == 0;
		CalendarDate today = DateUtils.today();
		today.addMonths(-1);
		// today.day is compared after moving back one month. If today is the 15th and date is last
		// month, isActive is forced true; from the 21st on, it is not.
		if (today.year == date.year && today.month == date.month && today.day <= 20) {
			result.summary.isActive = true;
		}
		CalendarDate end;
		CalendarDate start;
		CalendarDate fromDate;
		// rows of this month are added to the summary, all others go to the chart and the averages
		CalendarDate compareMonth = date;
		// For a service year, the range runs from month 8 of serviceYear() to month 8 of the next
		// year. Only rows of the current month go to the summary at first, and the rest are merged
		// back in further down.
		if (reportType == 5) {
			start = new CalendarDate(date.serviceYear(), 8, 1);
			end = new CalendarDate(date.serviceYear() + 1, 8, 1);
			fromDate = DateUtils.today();
			fromDate.addMonths(-1);
			compareMonth = DateUtils.today();
		} else {
			// Example: for date in month 7, start is day 1 of month 1 and end is day 1 of month 8.
			// Rows of month 7 form the summary, and months 1 to 6 feed the chart and the averages.
			start = date.copy();
			start.addMonths(-6);
			start.day = 1;
			end = date.copy();
			end.addMonths(1);
			end.day = 1;
			fromDate = date.copy();
			fromDate.addMonths(-1);
		}
		Cursor c = null;
		try {
			List<String> queryArgs = new ArrayList<>();
			String query = buildMonthlyQuery(start, end, queryArgs);
			c = rawQuery(query, queryArgs.toArray(new String[0]));
			if (c != null && c.moveToFirst()) {
				int pos1 = c.getColumnIndex("Hours");
				int pos2 = c.getColumnIndex("Minutes");
				int pos7 = c.getColumnIndex("HoursLDC");
				int pos8 = c.getColumnIndex("MinutesLDC");
				int pos3 = c.getColumnIndex("Miles");
				int pos4 = c.getColumnIndex("Books");
				int pos5 = c.getColumnIndex("Brochures");
				int pos6 = c.getColumnIndex("Magazines");
				int pos10 = c.getColumnIndex("Placements");
				int pos11 = c.getColumnIndex("Video");
				int pos8b = c.getColumnIndex("ReturnVisits");
				int pos9 = c.getColumnIndex("BibleStudies");
				int pos9b = c.getColumnIndex("Year");
				int pos10b = c.getColumnIndex("Month");
				ReportStats others = new ReportStats();
				result.entries = new ArrayList<>();
				result.date = start;
				do {
					ReportStats summary;
					if (!compareMonth.isSameMonth(new CalendarDate(c.getInt(pos9b), c.getInt(pos10b), 1))) {
						TimeOfDay tod = new TimeOfDay(c.getInt(pos1), c.getInt(pos2));
						// The chart x value is the number of days from start to the first day of
						// the row's month, and the y value is that month's hours as a float.
						c cxy = new c(start.daysUntil(new CalendarDate(c.getInt(pos9b), c.getInt(pos10b), 1)), tod.toHoursFloat());
						result.entries.add(cxy);
						summary = others;
					} else {
						summary = result.summary;
					}
					// Each cursor column adds into the ReportStats field paired with it here. The
					// field names do not match the column names, so averages and merges must keep
					// this same pairing.
					summary.hours.addHoursMinutes(c.getInt(pos1), c.getInt(pos2));
					summary.minutes2.addHoursMinutes(c.getInt(pos7), c.getInt(pos8));
					summary.hours2 += c.getInt(pos3);
					summary.minutes += c.getInt(pos4);
					summary.hoursLdc += c.getInt(pos5);
					summary.bibleStudies += c.getInt(pos6);
					summary.miles += c.getInt(pos10);
					summary.returnVisitCount += c.getInt(pos11);
					summary.bibleStudyCount += c.getInt(pos8b);
					summary.auxBibleStudies += c.getInt(pos9);
					// Raised once per cursor row, so for others it is the number of months that
					// are averaged below.
					summary.bookCount += 1;
				} while (c.moveToNext());
				// The averages are built only when at least one row fell outside the compared
				// month, which avoids dividing by zero.
				if (others.bookCount != 0) {
					result.summary2 = new ReportTotals();
					result.summary2.date = date;
					result.summary2.count2 = reportType;
					result.summary2.count = others.bookCount;
					result.summary2.label = result.summary.name;
					// Integer division of total minutes truncates. Example: 10:30 and 11:00 over
					// two months give 1290 / 2 = 645 minutes, which is 10:45.
					result.summary2.hours = new TimeOfDay(others.hours.toMinutes() / others.bookCount);
					result.summary2.minutes = new TimeOfDay(others.minutes2.toMinutes() / others.bookCount);
					result.summary2.averageMiles = (float) others.hours2 / (float) others.bookCount;
					result.summary2.averageBooks = (float) others.minutes / (float) others.bookCount;
					result.summary2.averageBrochures = (float) others.hoursLdc / (float) others.bookCount;
					result.summary2.averageMagazines = (float) others.bibleStudies / (float) others.bookCount;
					result.summary2.width = (float) others.miles / (float) others.bookCount;
					result.summary2.height = (float) others.returnVisitCount / (float) others.bookCount;
					result.summary2.width2 = (float) others.bibleStudyCount / (float) others.bookCount;
					result.summary2.height2 = (float) others.auxBibleStudies / (float) others.bookCount;
					result.summary2.label2 = getPeriodTitle(context, start, fromDate, reportType);
				}
				// For a whole service year, the summary has to cover every month in the range, so
				// the other months are added back into it after the averages are taken.
				if (reportType == 5) {
					result.summary.hours.addTime(others.hours);
					result.summary.minutes2.addTime(others.minutes2);
					result.summary.hours2 += others.hours2;
					result.summary.minutes += others.minutes;
					result.summary.hoursLdc += others.hoursLdc;
					result.summary.bibleStudies += others.bibleStudies;
					result.summary.miles += others.miles;
					result.summary.returnVisitCount += others.returnVisitCount;
					result.summary.bibleStudyCount += others.bibleStudyCount;
					result.summary.auxBibleStudies += others.auxBibleStudies;
					result.summary.bookCount += others.bookCount;
				}
			}
		} catch (Exception e) {
			// If a query fails, the failure is reported and the partially filled result is still
			// passed on to loadReport below.
			Messages.report(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Runs even when the query failed, using whatever summary was accumulated.
		result.details = loadReport(date, reportType, result.summary);
		return result;
	}

	/**
	 * Returns only the Month of the newest matching service row, ordered by Year then Month
	 * descending, without its year. Returns null when there is no matching row.
	 */
	public Integer getLastReportedMonth(CalendarDate endDate) {
		Cursor c = null;
		try {
			String selection = serviceSelection(endDate, 5);
			String[] args = buildPublisherArgs(endDate, 5);
			String orderBy = "Year" + " DESC," + "Month" + " DESC";
			c = queryDistinct(false, "service", new String[] { "Month" }, selection, args, null, null, orderBy, "1");
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	public String getInterestedColumnById(long id) {
		String result = queryValueWhere("interested", interestedColumns(), "_id" + "=?", new String[] { AppUtils.longToString(id) });
		return result;
	}

	public boolean deleteInterestedGroup(long id) {
		return deleteById("interested_groups", id);
	}

	/** Marks the month as locked unless it already is */
	public void lockMonth(CalendarDate date) {
		// A row is inserted only when lockMonth2 returns false.
		if (!lockMonth2(date)) {
			ContentValues cv = new ContentValues();
			cv.put("Year", date.year);
			cv.put("Month", date.month);
			insertInto("months_locked", cv);
		}
	}

	@Override
	public boolean isLoaded() {
		return isTableEmpty("service") && isTableEmpty("interested");
	}

	public boolean deletePublisherGroup(long id) {
		return deleteById("publishers_groups", id);
	}

	@Override
	public void refreshShortcuts() {
		addDynamicShortcuts(context, database);
	}

	/** Clear the "month is locked" indicator */
	public void loadPeriod(CalendarDate date) {
		deleteWhere("months_locked", yearMonthClause(), monthArgs(date));
	}

	public boolean clearReturnVisitInterested(long visitId) {
		ContentValues cv = new ContentValues();
		// Writes a newly constructed CalendarDate into the Next-suffixed date columns and clears
		// HourNext.
		new CalendarDate().writeToValuesWithSuffix(cv, "Next");
		cv.putNull("HourNext");
		return updateRowById("returnvisits", cv, visitId);
	}
}
