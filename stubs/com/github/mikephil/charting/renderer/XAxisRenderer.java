// Stand-in for MPAndroidChart v3.0's XAxisRenderer (not served by any registry): only the clipping rect
// of the grid, i.e. the content area (empty until the chart has been laid out).
package com.github.mikephil.charting.renderer;

import android.graphics.RectF;

import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer {

    private final ViewPortHandler viewPortHandler;
    private final RectF gridClippingRect = new RectF();

    public XAxisRenderer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    public RectF getGridClippingRect() {
        gridClippingRect.set(viewPortHandler.getContentRect());
        return gridClippingRect;
    }
}
