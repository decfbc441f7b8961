/*
 * Card that inflates a bar chart beside a vertical unit label and sets up its axes so bars start
 * at zero and x labels fall on whole steps. It also sizes the chart's height from the screen
 * height. Dragging stays off until a pinch zoom enlarges the chart. needsLabelScroll estimates
 * whether the x labels fit the plot width, and MonthAxisFormatter turns each x index into a month
 * name counted from a base date. dataListener is only stored here; being protected, it is
 * reachable from subclasses.
 */
package com.service.mpandroidchart;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;

public class GraphCard extends LinearLayout {

	public BarChart chart;
	protected Context context;
	private Activity activity;
	protected VerticalTextView unitLabel;
	protected OnDataClickListener dataListener = null;

	public GraphCard(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		// Throws ClassCastException unless the card is created with an Activity context.
		this.activity = (Activity) context;
		
		// attachToRoot true makes the inflated views children of this card, so the findViewById
		// calls below find them.
		LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.card_graph, this, true);
		unitLabel = (VerticalTextView) findViewById(ResourceIds.ViewIds.txtLabelUnit);
		chart = (BarChart) findViewById(ResourceIds.ViewIds.graph);
		
		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

		chart.getAxis(YAxis.AxisDependency.RIGHT).setEnabled(false);

		YAxis yAxisLeft = chart.getAxisLeft();
		YAxis yAxisRight = chart.getAxisRight();
		yAxisLeft.setAxisMinimum(0f);
		yAxisRight.setAxisMinimum(0f);
		// A minimum of 0 keeps bars anchored at zero; spaceTop 20 leaves 20 percent of the range
		// as headroom above the tallest bar.
		yAxisLeft.setSpaceTop(20f);
		yAxisRight.setSpaceTop(20f);
		// A step of 1 keeps labels on whole x indices, which MonthAxisFormatter truncates to month
		// offsets.
		xAxis.setGranularity(1f);

		chart.setFitBars(true); // make the x-axis fit exactly all bars

		chart.getDescription().setText("");

		chart.setDragEnabled(false);
		chart.setOnChartGestureListener(new OnChartGestureListener() {

			@Override
			public void onChartLongPressed(MotionEvent me) {
			}

			@Override
			public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
			}

			@Override
			public void onChartDoubleTapped(MotionEvent me) {
			}

			@Override
			public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
			}

			@Override
			public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
			}

			@Override
			public void onChartScale(MotionEvent me, float dX, float dY) {
				// dX and dY are this gesture step's scale factors, so a zoom-in step turns
				// dragging on (1.2 gives true). A zoom-out step where both are at most 1 turns it
				// off again (0.9 and 0.9 give false).
				chart.setDragEnabled(dX > 1 || dY > 1);
			}

			@Override
			public void onChartTranslate(MotionEvent me, float dX, float dY) {
			}

			@Override
			public void onChartSingleTapped(MotionEvent me) {
			}

		});
		// The height starts as the screen height in dp minus 384, clamped to 200..350. For
		// example, 640 dp gives 256, 500 gives 200 and 800 gives 350. The result is passed through
		// AppUtils.dpToPxFloat before being used as the layout height.
		int h = AppUtils.getScreenHeightDp(context) - 384;
		if (h < 200 ) h = 200;
		else if (h > 350) h = 350;
		ViewGroup.LayoutParams paramsChart = chart.getLayoutParams();
		// The cast truncates the pixel value toward zero.
		paramsChart.height = (int) AppUtils.dpToPxFloat(context, h);
		chart.setLayoutParams(paramsChart);
		
		chart.notifyDataSetChanged();
	}

	protected boolean needsLabelScroll() {
        // The grid clipping rect is measured in pixels and is empty until the chart has been laid
        // out.
        float contentWidthPixels = chart.getRendererXAxis().getGridClippingRect().width();
        if(contentWidthPixels <= 0){
        	// Before layout, estimate from the screen width in dp: subtract 40 dp for each three
        	// characters of the longest left-axis label, plus one more 40, then 48. A 360 dp
        	// screen with a four-character label gives 360 - 80 - 48 = 232.
        	contentWidthPixels = AppUtils.getScreenWidthDp(context) - (1 + (chart.getAxisLeft().getLongestLabel().length() / 3)) * 40 - 48;
        } else {
        	contentWidthPixels = AppUtils.pxToDp(context, contentWidthPixels);
        }
        // each label needs about 72dp
        int maxLabelsForWidth = (int) (contentWidthPixels / 72f);
        // Dividing the width by 72 and truncating gives how many labels fit; 232 dp fits 3, so an
        // axis spanning 0 to 11 needs scrolling because 3 < 11.
        return maxLabelsForWidth < (int) (chart.getXAxis().getAxisMaximum() - chart.getXAxis().getAxisMinimum());		
	}
	
	/**
	 * Formato do texto mostrado no rodapé do grafico
	 */
	public class MonthAxisFormatter implements IAxisValueFormatter
	{
		private Context context;
		private CalendarDate sourceModel;
		private boolean abbreviate;
		
		public MonthAxisFormatter(Context context, CalendarDate sourceModel, boolean abbreviate) {
			this.context = context;
			this.sourceModel = sourceModel;
			this.abbreviate = abbreviate;
		}

	    @Override
	    public String getFormattedValue(float value, AxisBase axis)
	    {
	    	// Working on a copy keeps the shared base date from moving on every call; the float
	    	// index is truncated, so 2.7 adds two months.
	    	CalendarDate model = sourceModel.copy();
	    	model.addMonths((int) value);

	     	String month = DateUtils.getMonthName(context, model.month);
	    	// Cuts the name to three characters only when abbreviating and the name is longer than
	    	// that.
	    	return abbreviate && month.length() > 3 ? month.substring(0, 3) : month;
	    }
	    
	}

    public interface OnDataClickListener {
        public void onDataClick(View v, CalendarDate calendar, int index);
    }
    
    public void setOnClickDataListener(OnDataClickListener listener) {
		this.dataListener = listener;        
    }
}
