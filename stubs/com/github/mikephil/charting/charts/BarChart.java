// Stand-in for MPAndroidChart v3.0's BarChart (not served by any registry): a View that draws plain bars
// from the BarData it is given (value texts, x labels from the axis formatter, left/right y labels and a
// description), lets a tap select a bar (OnChartValueSelectedListener), zooms horizontally with two
// fingers and drags when dragging is enabled, and reports these gestures to its OnChartGestureListener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChart extends View {

    private BarData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final XAxisRenderer xAxisRenderer = new XAxisRenderer(viewPortHandler);
    private boolean fitBars = false;
    private boolean dragEnabled = true;
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener selectionListener;
    private Highlight[] highlighted;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final float density;
    private final int touchSlop;

    // zoom (>= 1) and horizontal offset in pixels
    private float scaleX = 1f;
    private float transX = 0f;
    private float downX, downY, lastX, lastDist;
    private ChartTouchListener.ChartGesture gesture = ChartTouchListener.ChartGesture.NONE;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(density);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public XAxisRenderer getRendererXAxis() {
        return xAxisRenderer;
    }

    public void setFitBars(boolean enabled) {
        this.fitBars = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        this.gestureListener = l;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        this.selectionListener = l;
    }

    public void setData(BarData data) {
        this.data = data;
        highlighted = null;
        notifyDataSetChanged();
    }

    public BarData getData() {
        return data;
    }

    /** Marks the given bars as selected (null clears the selection) and redraws. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
        invalidate();
    }

    /** Recomputes the axis ranges and labels from the data and redraws. */
    public void notifyDataSetChanged() {
        if (data != null) {
            // The y range here always includes zero, because yMin and yMax start at 0, and both y
            // axes get the same range. MPAndroidChart instead starts from the data's lowest value,
            // less its bottom space, unless an axis minimum is set. It also ranges each y axis
            // from the data sets that depend on it.
            float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = 0f, yMax = 0f;
            for (IBarDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
            if (xMin > xMax) {
                xMin = 0f;
                xMax = 0f;
            }
            // Without fitBars this stub pads half an x unit on each side. MPAndroidChart pads
            // nothing in that case, so its first and last bars are cut in half; with fitBars it
            // pads half the bar width, as here.
            float margin = fitBars ? data.getBarWidth() / 2f : 0.5f;
            xAxis.mAxisMinimum = xMin - margin;
            xAxis.mAxisMaximum = xMax + margin;
            axisLeft.calculate(yMin, yMax);
            axisRight.calculate(yMin, yMax);
        }
        invalidate();
    }

    private float dp(float v) {
        return v * density;
    }

    private RectF contentRect() {
        RectF rect = viewPortHandler.getContentRect();
        textPaint.setTextSize(dp(10));
        float labelWidth = textPaint.measureText(axisLeft.getLongestLabel()) + dp(6);
        rect.set(getPaddingLeft() + (axisLeft.isEnabled() ? labelWidth : dp(4)),
                getPaddingTop() + dp(12),
                getWidth() - getPaddingRight() - (axisRight.isEnabled() ? labelWidth : dp(4)),
                getHeight() - getPaddingBottom() - dp(20));
        return rect;
    }

    private float xToPixel(RectF rect, float x) {
        float range = Math.max(xAxis.mAxisMaximum - xAxis.mAxisMinimum, 1e-3f);
        return rect.left + transX + (x - xAxis.mAxisMinimum) / range * rect.width() * scaleX;
    }

    private float pixelToX(RectF rect, float px) {
        float range = Math.max(xAxis.mAxisMaximum - xAxis.mAxisMinimum, 1e-3f);
        return xAxis.mAxisMinimum + (px - rect.left - transX) / (rect.width() * scaleX) * range;
    }

    private float yToPixel(RectF rect, float y) {
        float range = Math.max(axisLeft.mAxisMaximum - axisLeft.mAxisMinimum, 1e-3f);
        return rect.bottom - (y - axisLeft.mAxisMinimum) / range * rect.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            textPaint.setTextSize(dp(12));
            textPaint.setColor(Color.GRAY);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        RectF rect = contentRect();
        textPaint.setColor(Color.DKGRAY);

        // y grid and labels
        for (Float v : axisLeft.entries) {
            float y = yToPixel(rect, v);
            canvas.drawLine(rect.left, y, rect.right, y, gridPaint);
            if (axisLeft.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getFormattedLabel(v), rect.left - dp(3), y + dp(3), textPaint);
            }
            if (axisRight.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.getFormattedLabel(v), rect.right + dp(3), y + dp(3), textPaint);
            }
        }

        // bars and their values
        canvas.save();
        canvas.clipRect(rect.left, 0, rect.right, getHeight());
        float halfWidth = data.getBarWidth() / 2f;
        for (int s = 0; s < data.getDataSets().size(); s++) {
            IBarDataSet set = data.getDataSets().get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                barPaint.setColor(isHighlighted(e, s) ? Color.rgb(255, 187, 115) : set.getColor());
                float top = yToPixel(rect, Math.max(e.getY(), 0f));
                float bottom = yToPixel(rect, Math.min(e.getY(), 0f));
                float left = xToPixel(rect, e.getX() - halfWidth);
                float right = xToPixel(rect, e.getX() + halfWidth);
                canvas.drawRect(left, top, right, bottom, barPaint);
                String text = set.getValueFormatter() != null
                        ? set.getValueFormatter().getFormattedValue(e.getY(), e, s, viewPortHandler)
                        : String.valueOf(e.getY());
                textPaint.setTextSize(dp(set.getValueTextSize()));
                textPaint.setColor(set.getValueTextColor());
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, (left + right) / 2f, top - dp(2), textPaint);
            }
        }

        // x labels, thinned out so that they do not overlap
        textPaint.setTextSize(dp(10));
        textPaint.setColor(Color.DKGRAY);
        float step = Math.max(xAxis.getGranularity(), 1e-3f);
        float first = (float) (Math.ceil(xAxis.mAxisMinimum / step) * step);
        float labelWidth = textPaint.measureText(xAxis.getFormattedLabel(first)) + dp(8);
        int every = Math.max(1, (int) Math.ceil(labelWidth / Math.max(xToPixel(rect, first + step) - xToPixel(rect, first), 1f)));
        float labelY = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? rect.bottom + dp(13) : rect.top - dp(2);
        int n = 0;
        for (float x = first; x <= xAxis.mAxisMaximum; x += step, n++) {
            if (n % every == 0) {
                canvas.drawText(xAxis.getFormattedLabel(x), xToPixel(rect, x), labelY, textPaint);
            }
        }
        canvas.restore();
        canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, gridPaint);

        String desc = description.getText();
        if (desc != null && desc.length() > 0) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(desc, rect.right, getHeight() - getPaddingBottom() - dp(2), textPaint);
        }
    }

    private boolean isHighlighted(BarEntry e, int dataSetIndex) {
        if (highlighted == null) {
            return false;
        }
        for (Highlight h : highlighted) {
            if (h != null && h.getDataSetIndex() == dataSetIndex && h.getX() == e.getX()) {
                return true;
            }
        }
        return false;
    }

    private static float distance(MotionEvent ev) {
        float dx = ev.getX(0) - ev.getX(1);
        float dy = ev.getY(0) - ev.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (data == null) {
            return super.onTouchEvent(ev);
        }
        RectF rect = contentRect();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                gesture = ChartTouchListener.ChartGesture.NONE;
                if (gestureListener != null) gestureListener.onChartGestureStart(ev, gesture);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (ev.getPointerCount() >= 2) {
                    lastDist = distance(ev);
                    gesture = ChartTouchListener.ChartGesture.PINCH_ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (gesture == ChartTouchListener.ChartGesture.PINCH_ZOOM && ev.getPointerCount() >= 2) {
                    float dist = distance(ev);
                    if (lastDist > 0 && dist > 0) {
                        float factor = dist / lastDist;
                        // Only the x scale changes, and onChartScale always gets 1 for y.
                        // MPAndroidChart's pinch zooms both axes by default.
                        scaleX = Math.max(1f, scaleX * factor);
                        transX = Math.max(Math.min(transX, 0f), -(scaleX - 1f) * rect.width());
                        if (gestureListener != null) gestureListener.onChartScale(ev, factor, 1f);
                        invalidate();
                    }
                    lastDist = dist;
                } else if (gesture == ChartTouchListener.ChartGesture.DRAG
                        || Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    gesture = ChartTouchListener.ChartGesture.DRAG;
                    float dX = ev.getX() - lastX;
                    if (dragEnabled) {
                        // Dragging moves only along x, and onChartTranslate always gets 0 for y.
                        // The library's drag can also pan vertically.
                        transX = Math.max(Math.min(transX + dX, 0f), -(scaleX - 1f) * rect.width());
                        invalidate();
                    }
                    if (gestureListener != null) gestureListener.onChartTranslate(ev, dX, 0f);
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (gesture == ChartTouchListener.ChartGesture.NONE) {
                    gesture = ChartTouchListener.ChartGesture.SINGLE_TAP;
                    if (gestureListener != null) gestureListener.onChartSingleTapped(ev);
                    // Tapping the bar that is already selected keeps it selected here.
                    // MPAndroidChart clears the selection on such a repeated tap.
                    selectAt(rect, ev.getX());
                    performClick();
                }
                if (gestureListener != null) gestureListener.onChartGestureEnd(ev, gesture);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (gestureListener != null) gestureListener.onChartGestureEnd(ev, gesture);
                break;
        }
        return true;
    }

    /** Selects the bar under the pixel px (or none) and tells the selection listener. */
    private void selectAt(RectF rect, float px) {
        float x = pixelToX(rect, px);
        float halfWidth = data.getBarWidth() / 2f;
        for (int s = 0; s < data.getDataSets().size(); s++) {
            IBarDataSet set = data.getDataSets().get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (Math.abs(x - e.getX()) <= halfWidth) {
                    Highlight h = new Highlight(e.getX(), e.getY(), s);
                    highlightValues(new Highlight[] { h });
                    if (selectionListener != null) selectionListener.onValueSelected(e, h);
                    return;
                }
            }
        }
        highlightValues(null);
        if (selectionListener != null) selectionListener.onNothingSelected();
    }
}
