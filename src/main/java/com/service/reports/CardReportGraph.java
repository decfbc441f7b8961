/*
 * Draws a report entry's hours as a monthly bar chart and turns a tapped bar into a month date and
 * period type for the card's data listener. bindGraph() stores the start date and period type
 * before building the chart, and the tap listener offsets a copy of that date by the bar's x
 * value. Fewer than two hour entries leave the card hidden. Exceptions while binding go to
 * ErrorReporter and are not thrown.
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

public class CardReportGraph extends GraphCard {

	// Data
	private int periodType;
	private DateUtils.CalendarDate startDate;

	public CardReportGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onNothingSelected() {
				Log.e("TAG", "onValueSelected: ");
			}

			@Override
			public void onValueSelected(Entry e, Highlight h) {
				// The start date is copied so that taps do not move the stored startDate.
				DateUtils.CalendarDate newDate = startDate
						.copy();
				// The x value is cut to an int, so a bar at x 3 maps to three months after the
				// start date.
				newDate.addMonths((int) e.getX());
				dataListener.onDataClick(
						CardReportGraph.this, newDate, periodType);
			}
		});

	}

	// Update graph from report
	public void bindGraph(ReportDatabase.ReportEntry newData) {
		startDate = newData.startDate;
		// Stored before the try block, so taps still report the right period even if building the
		// chart fails.
		periodType = newData.summary.periodType;

		try {
			chart.highlightValues(null);

			int visibility = View.GONE;
			// At least two hour entries are needed; with one or none the card keeps GONE and is
			// hidden.
			if (newData.hourEntries != null && newData.hourEntries.size() > 1) {
				BarDataSet dataSet = new BarDataSet(
						newData.hourEntries, context.getString(R.string.com_time_hour_2_plural));

				dataSet.setColor(AppUtils.getAccentColor(context));
				dataSet.setValueTextColor(AppUtils.getColorCompat(context,
						R.color.com_secundary_text_dark));
				dataSet.setValueFormatter(new DecimalValueFormatter());
				int count = newData.hourEntries.size();
				// Labels shrink with more bars: size 7 under 10, 6 from 10 to 19, 5 from 20 on.
				if (count < 10) {
					dataSet.setValueTextSize(7.0f);
				} else if (count < 20) {
					dataSet.setValueTextSize(6.0f);
				} else {
					dataSet.setValueTextSize(5.0f);
				}

				ArrayList<IBarDataSet> sets = new ArrayList<IBarDataSet>();
				sets.add(dataSet);

				BarData simpleData = new BarData(sets);
				chart.setData(simpleData);
				chart.getXAxis().setValueFormatter(new GraphCard.MonthAxisFormatter(context,
						startDate, needsLabelScroll()));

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
	 * Whole values print without decimals and others with two, so 4.0 shows "4" and 2.5 shows
	 * "2.50", using the default locale's separator.
	 */
	public class DecimalValueFormatter implements IValueFormatter {

		@Override
		public String getFormattedValue(float value, Entry entry, int dataSetIndex,
				ViewPortHandler viewPortHandler) {
			if (value%1 == 0) {
				return String.valueOf((int) value);
			}

			return String.format("%.2f", value);
		}
	}
}
