// Stand-in for MPAndroidChart v3.0's Description (not served by any registry): the text drawn in the chart's corner.
package com.github.mikephil.charting.components;

public class Description {

    private String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
