// Stand-in for MPAndroidChart v3.0's ChartTouchListener (not served by any registry): only the gesture kinds.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {

    public enum ChartGesture {
        NONE, DRAG, PINCH_ZOOM, SINGLE_TAP, LONG_PRESS
    }
}
