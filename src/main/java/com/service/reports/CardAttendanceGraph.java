/*
 * Draws a ReportData2 as a monthly bar chart and turns a tapped bar into a date and period passed
 * to the card's data listener. bindGraph() stores the start date and count before building chart
 * data, and the tap listener reads those stored values, so a tap always refers to the last bind.
 * The chart is built in two passes, one with chartEntries alone and one with chartEntries plus
 * minuteEntries. Whenever the second pass produces any set, its data replaces the first.
 * Exceptions while binding go to ErrorReporter and are not thrown.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.mpandroidchart.GraphCard;
import com.service.util.ErrorReporter;

import java.util.ArrayList;

public class CardAttendanceGraph extends GraphCard {

	// Data
	private int periodType;
	private DateUtils.CalendarDate sourceData;

	public CardAttendanceGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onNothingSelected() {
				Log.e("TAG", "onValueSelected: ");
			}

			@Override
			public void onValueSelected(Entry e, Highlight h) {
				// The tap works on a copy so that addMonths does not move sourceData. The bar's x
				// is rounded to a whole month: a bar at x 2 yields the start date plus two months.
				DateUtils.CalendarDate newDate = sourceData.copy();
				newDate.addMonths((int) AppUtils.roundTo(e.getX(), 0));
				dataListener.onDataClick(CardAttendanceGraph.this,
						newDate, periodType);
			}
		});
	}

	public void bindGraph(ReportDatabase.ReportData2 newData) {
		// These are stored before the try block, so the tap listener has them even if building the
		// chart fails.
		sourceData = newData.startDate;
		periodType = newData.count;

		try {
			// Clears any highlight left from the previous data so it does not point at a bar of
			// the new data.
			chart.highlightValues(null);

			// The card stays hidden unless one of the passes below sets chart data.
			int visibility = View.GONE;

			// This pass needs at least two entries; a single entry or none leaves it out.
			if (newData.chartEntries != null && newData.chartEntries.size() > 1) {

				BarDataSet midDataSet = new BarDataSet(newData.chartEntries,
						context.getString(R.string.loc_meeting_midweek));
				midDataSet.setColor(AppUtils.getAccentColor(context));
				midDataSet.setValueTextColor(AppUtils.getColorCompat(context,
						R.color.com_secundary_text_dark));
				midDataSet.setValueFormatter(new WholeValueFormatter());
				int count = newData.chartEntries.size();
				// Value labels shrink as bars get narrower: under 10 bars use 7, 10 to 19 use 6,
				// and 20 or more use 5, so 12 entries get size 6.
				if (count < 10) {
					midDataSet.setValueTextSize(7.0f);
				} else if (count < 20) {
					midDataSet.setValueTextSize(6.0f);
				} else {
					midDataSet.setValueTextSize(5.0f);
				}
				ArrayList<IBarDataSet> sets = new ArrayList<IBarDataSet>();
				sets.add(midDataSet);

				BarData simpleData = new BarData(sets);
				chart.setData(simpleData);
				chart.getXAxis().setValueFormatter(new GraphCard.MonthAxisFormatter(context,
						sourceData, needsLabelScroll()));

				chart.invalidate();
				visibility = View.VISIBLE;
			}

			// Second pass: each non-empty list becomes its own coloured set, so even one entry of
			// either kind gives a chart.
			ArrayList<IBarDataSet> barDataList = new ArrayList<IBarDataSet>();

			if (newData.chartEntries != null && newData.chartEntries.size() > 0) {
				BarDataSet midDataSet = new BarDataSet(newData.chartEntries,
						context.getString(R.string.loc_meeting_midweek));
				midDataSet.setColor(AppUtils.getColorCompat(context,
						R.color.loc_meeting_midweek));
				midDataSet.setValueTextColor(AppUtils.getColorCompat(context,
						R.color.com_secundary_text_dark));
				midDataSet.setValueFormatter(new WholeValueFormatter());
				if (newData.chartEntries.size() < 10) {
					midDataSet.setValueTextSize(7.0f);
				} else {
					midDataSet.setValueTextSize(6.0f);
				}
				barDataList.add(midDataSet);
			}

			if (newData.minuteEntries != null && newData.minuteEntries.size() > 0) {
				BarDataSet weekendDataSet = new BarDataSet(newData.minuteEntries,
						context.getString(R.string.loc_meeting_weekend));
				weekendDataSet.setColor(AppUtils.getColorCompat(context,
						R.color.loc_meeting_weekend));
				weekendDataSet.setValueTextColor(AppUtils.getColorCompat(context,
						R.color.com_secundary_text_dark));
				weekendDataSet.setValueFormatter(new WholeValueFormatter());
				if (newData.minuteEntries.size() < 10) {
					weekendDataSet.setValueTextSize(7.0f);
				} else {
					weekendDataSet.setValueTextSize(6.0f);
				}
				barDataList.add(weekendDataSet);
			}

			if (barDataList.size() > 0) {

				BarData data = new BarData(barDataList);

				// With both sets present, the bars are grouped. Two bars of width 0.42 with no bar
				// space plus 0.16 group space gives (0.42 + 0) × 2 + 0.16 = 1.0, so each group
				// fills exactly one x unit, starting at x -0.5.
				if (barDataList.size() > 1) {

					// Setup grouped bar chart
					data.setBarWidth(0.42f);
					data.groupBars(-0.5f, 0.16f, 0f);
				}

				chart.setData(data);
				chart.getXAxis().setValueFormatter(new GraphCard.MonthAxisFormatter(context,
						sourceData, needsLabelScroll()));

				chart.invalidate();
				visibility = View.VISIBLE;
			}

			// Apply visibility
			this.setVisibility(visibility);

			chart.notifyDataSetChanged();
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}
	}

	/**
	 * Zero values show no label, and other values are cut to whole numbers, so 12.7 shows as "12".
	 */
	public class WholeValueFormatter implements IValueFormatter {

		@Override
		public String getFormattedValue(float value, Entry entry, int dataSetIndex,
				ViewPortHandler viewPortHandler) {
			if (value == 0) {
				return "";
			}

			return String.valueOf((int) value);
		}
	}
}
