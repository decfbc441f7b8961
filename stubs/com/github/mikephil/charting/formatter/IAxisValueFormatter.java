// Stand-in for MPAndroidChart v3.0's IAxisValueFormatter (not served by any registry): text of an axis label.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
