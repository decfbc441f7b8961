/*
 * A list row that, while checked, hides its favorite icon and its baptism and birthday texts. It
 * looks those views up lazily on the first setChecked call.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.widgets.RowCheckClickable;
import com.service.util.StringUtils;

public class PublisherRowClickable extends RowCheckClickable {	
	private ImageView favoriteIcon = null;
	private TextView baptismText = null;
	private TextView birthdayText = null;
	
	public PublisherRowClickable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * A text shows only when the row is unchecked and the text is non-empty; otherwise it is gone.
	 */
	private void setTextVisibility(TextView textBox) {
		textBox.setVisibility(
				(!this.checked && !StringUtils.isEmpty(textBox)) ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void setChecked(boolean value) {
		super.setChecked(value);
		if (favoriteIcon == null)
			favoriteIcon = (ImageView) findViewById(R.id.ImageFavorite);
		favoriteIcon.setVisibility(value ? View.GONE : View.VISIBLE);
		if (baptismText == null)
			baptismText = (TextView) findViewById(R.id.txtBaptism);
		setTextVisibility(baptismText);
		if (birthdayText == null)
			birthdayText = (TextView) findViewById(R.id.txtBirthday);
		setTextVisibility(birthdayText);
	}
}
