/*
 * A drop-down row that implements Checkable so a list can mark it as selected. setChecked swaps
 * the row background and the label colour, using the app accent colour for the checked state. The
 * label is the child with the standard text1 id.
 */
package com.service.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ActionbarDropDownItemClickable extends RelativeLayout implements Checkable {
	private boolean checked;
	private TextView labelView;
	private Context context;

	public ActionbarDropDownItemClickable(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ActionbarDropDownItemClickable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		labelView = (TextView) findViewById(android.R.id.text1);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so this lookup is the one setChecked relies on for
		// labelView.
		labelView = (TextView) findViewById(android.R.id.text1);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checked) {
			setBackgroundResource(R.color.com_actionbar_dropdown_item_selected);
			labelView.setTextColor(AppUtils.getAccentColor(context));
		} else {
			setBackgroundResource(android.R.color.transparent);
			labelView.setTextColor(getResources().getColor(R.color.com_drawer_item_text));
		}
	}

	@Override
	public void toggle() {
		// Only flips the flag: background and label colour change only through setChecked.
		checked = !checked;
	}
}
