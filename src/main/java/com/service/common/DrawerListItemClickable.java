/*
 * A drawer row that shows selection by colour: setChecked sets a highlighted or transparent
 * background, colours the title and tints the icon drawable. Both colours and tint behaviour can
 * be set from XML attributes. A missing accent attribute falls back to the app accent colour,
 * which is looked up on first use. The title and icon views are found in onFinishInflate, so
 * setChecked needs a finished inflation before it is called.
 */
package com.service.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.widgets.ListItemClickable;

public class DrawerListItemClickable extends ListItemClickable {
	private TextView titleView;
	private ImageView iconView;
	/**
	 * Zero stands for "not resolved yet". getAccentColor replaces any 0 with the app accent, so an
	 * XML accent whose value is 0 is replaced too.
	 */
	private int accentColor = 0;
	private boolean clearColorFilter = false;

	public DrawerListItemClickable(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		if (attributeSet != null) {
			TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.com_DrawerListItemClickable);
			clearColorFilter = a.getBoolean(R.styleable.com_DrawerListItemClickable_ClearColorFilter, false);
			// The default passed here is the current accentColor, 0, so an absent attribute leaves
			// the colour unresolved.
			accentColor = a.getColor(R.styleable.com_DrawerListItemClickable_ColorAccent, accentColor);
			a.recycle();
		}
	}

	/**
	 * Resolves the accent once and caches it in accentColor, so later calls skip the AppUtils
	 * lookup.
	 */
	private int getAccentColor() {
		if (accentColor == 0)
			accentColor = AppUtils.getAccentColor(context);
		return accentColor;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		titleView = (TextView) findViewById(android.R.id.text1);
		iconView = (ImageView) findViewById(R.id.imageResIcon);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;

		setBackgroundResource(checked ? R.color.com_drawer_item_selected : android.R.color.transparent);
		// Context.getColor exists from API 23 on; older releases use the Resources lookup for the
		// same colour.
		titleView.setTextColor(checked ? getAccentColor() : Build.VERSION.SDK_INT >= 23 ? context.getColor(R.color.com_drawer_item_text)
				: getResources().getColor(R.color.com_drawer_item_text));

		if (iconView != null) {
			Drawable drawable = iconView.getDrawable();
			if (drawable != null) {
				if (checked) {
					// mutate gives this drawable its own state, so the tint does not spread to
					// other views that share the same drawable resource.
					drawable.mutate().setColorFilter(getAccentColor(), PorterDuff.Mode.SRC_ATOP);
				} else {
					// With ClearColorFilter set, an unchecked icon shows its own colours;
					// otherwise it is tinted with the drawer icon colour.
					if (clearColorFilter)
						drawable.mutate().clearColorFilter();
					else {
						drawable.mutate().setColorFilter(getResources().getColor(R.color.com_drawer_icon), PorterDuff.Mode.SRC_ATOP);
					}
				}
				iconView.setImageDrawable(drawable);
			}
		}
	}

	private int colorIndex = -1;
}
