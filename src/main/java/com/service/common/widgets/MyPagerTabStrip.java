/*
 * A PagerTabStrip that takes its indicator colour from the app's accent colour, and its background
 * and text colours from resources.
 */
package com.service.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerTabStrip;
import android.util.AttributeSet;

import com.service.common.AppUtils;
import com.service.common.R;

public class MyPagerTabStrip extends PagerTabStrip {

	public MyPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
        // The context is cast to Activity, so inflating this with any other context throws
        // ClassCastException.
        setTabIndicatorColor(AppUtils.getAccentColor((Activity)context));
        setBackgroundColor(context.getResources().getColor(R.color.com_background_PagerTabStrip));
        setTextColor(context.getResources().getColor(R.color.com_textcolor_PagerTabStrip));
	}

}
