/*
 * A RelativeLayout row that implements Checkable: the checked state is kept in a field and shown
 * as a selected-colour background, which is removed when unchecked.
 */
package com.service.common.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.service.common.R;

public class ListItemClickable extends RelativeLayout implements Checkable {

	protected boolean checked;
	protected Context context;

	public ListItemClickable(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setChecked(final boolean checked) {
		this.checked = checked;
		if (checked) {
			setBackgroundResource(R.color.com_drawer_item_selected);
		} else {
			// setBackground exists only from Jelly Bean, so older versions use the deprecated
			// setter.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				setBackground(null);
			else
				setBackgroundDrawable(null);
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
