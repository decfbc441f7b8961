/*
 * A Toolbar whose title and subtitle can be hidden and later restored through
 * setDisplayShowTitleEnabled. While hidden, setTitle and setSubtitle store the text in fields
 * instead of showing it, and enabling the title again pushes the stored text back to the Toolbar.
 */
package com.service.common.widgets;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

public class MyToolbar extends Toolbar {
	private CharSequence title;
	private CharSequence subtitle;
	private boolean titleShown = true;

	public MyToolbar(Context context) {
		super(context);
		showTextSetDuringConstruction();
	}

	public MyToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		showTextSetDuringConstruction();
	}

	public MyToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		showTextSetDuringConstruction();
	}

	/**
	 * Overridden setters called by the superclass constructor run before field initializers, while
	 * titleShown is still false, so any text they set lands in the fields. This pushes that text
	 * to the real toolbar.
	 */
	private void showTextSetDuringConstruction() {
		if (title != null)
			super.setTitle(title);
		if (subtitle != null)
			super.setSubtitle(subtitle);
	}

	public void setDisplayShowTitleEnabled(boolean value) {
		// Returning early on an unchanged value keeps a second hide from overwriting the saved
		// text with the already-cleared null title.
		if (titleShown == value)
			return;
		
		titleShown = value;
		CharSequence title2 = null, subtitle2 = null;
		if (titleShown) {
			title2 = title;
			subtitle2 = subtitle;
		} else {
			// The visible text is saved before both are cleared, so that showing the title again
			// restores it.
			title = getTitle();
			subtitle = getSubtitle();
		}
		super.setTitle(title2);
		super.setSubtitle(subtitle2);
	}

	public void setSubtitle(int resId) {
		if (titleShown)
			super.setSubtitle(resId);
		else
			subtitle = getContext().getText(resId);
	}

	public void setSubtitle(CharSequence subtitle) {
		if (titleShown)
			super.setSubtitle(subtitle);
		else
			this.subtitle = subtitle;
	}

	public void setTitle(int resId) {
		if (titleShown)
			super.setTitle(resId);
		else
			title = getContext().getText(resId);
	}

	public void setTitle(CharSequence title) {
		if (titleShown)
			super.setTitle(title);
		else
			this.title = title;
	}
}
