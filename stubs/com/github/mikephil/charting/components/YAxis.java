// Stand-in for MPAndroidChart v3.0's YAxis (not served by any registry): a vertical axis, its top space and labels.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private float spacePercentTop = 10f;
    /** The label values computed from the data (see calculate). */
    public final List<Float> entries = new ArrayList<Float>();

    /** Space above the highest value, in percent of the range. */
    public void setSpaceTop(float percent) {
        this.spacePercentTop = percent;
    }

    /** Sets the range for values from dataMin to dataMax and computes about 6 round labels. */
    public void calculate(float dataMin, float dataMax) {
        float min = customAxisMin ? mAxisMinimum : dataMin;
        float range = Math.max(dataMax - min, 1f);
        mAxisMinimum = min;
        mAxisMaximum = dataMax + range * spacePercentTop / 100f;
        entries.clear();
        float step = (float) Math.max(granularity, Math.ceil((mAxisMaximum - mAxisMinimum) / 6f));
        for (float v = (float) (Math.ceil(mAxisMinimum / step) * step); v <= mAxisMaximum; v += step) {
            entries.add(v);
        }
    }

    public String getLongestLabel() {
        String longest = "";
        for (Float v : entries) {
            String text = getFormattedLabel(v);
            if (text != null && longest.length() < text.length()) {
                longest = text;
            }
        }
        return longest;
    }
}
