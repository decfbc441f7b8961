/*
 * Extends the checkable row with a check icon, found by id among its children, that is visible
 * only while the row is checked.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.service.common.R;

public class RowCheckClickable extends ListItemClickable {

	private ImageView checkImage = null;

	public RowCheckClickable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(final boolean checked) {
		super.setChecked(checked);

		// The icon is looked up lazily because the children may not be present at construction.
		// Once found, it is cached. If it is missing, only the background changes.
		if (checkImage == null) {
			checkImage = (ImageView) findViewById(R.id.com_ImageCheck);
			if (checkImage == null)
				return;
				checkImage.setVisibility(checked ? VISIBLE : GONE);
		} else
			checkImage.setVisibility(checked ? VISIBLE : GONE);
	}
}
