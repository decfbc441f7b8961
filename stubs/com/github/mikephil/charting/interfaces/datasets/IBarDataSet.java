// Stand-in for MPAndroidChart v3.0's IBarDataSet (not served by any registry): what BarChart reads from a bar series.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public interface IBarDataSet {

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor();

    int getValueTextColor();

    float getValueTextSize();

    IValueFormatter getValueFormatter();
}
