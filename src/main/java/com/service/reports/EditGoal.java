/*
 * Pairs a day checkbox with an hours field and keeps them in step. Unchecking the box clears the
 * hours, and typing any hours checks the box. Every text change notifies the registered
 * ChangeListener, including the clear caused by unchecking.
 */
package com.service.reports;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.service.common.AppUtils;
import com.service.common.widgets.EditTextNumber;
import com.service.util.StringUtils;

public class EditGoal extends RelativeLayout
{
	public EditGoal(Context context, AttributeSet set)
	{
		super(context, set);

		LayoutInflater.from(context).inflate(R.layout.goal_edit, this, true);

		this.context = context;
		checkBox = findViewById(R.id.chkDay);
		hoursField = findViewById(R.id.editHours);

		// The checkbox label is read from index 1 of the Placement styleable in the layout
		// attributes.
		TypedArray a = context.obtainStyledAttributes(set, ResourceIds.Styleable.Placement);
		String text = a.getString(1);
		a.recycle();

		checkBox.setText(text);

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked == false)
				{
					hoursField.setText(null);
				}
			}
		});

		hoursField.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				// Non-empty text checks the box; clearing the text leaves the box as it is.
				if (s.length() > 0)
				{
					checkBox.setChecked(true);
					checkBox.clearFocus();
				}

				if (changeListener != null)
				{
					changeListener.onChanged(EditGoal.this);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
	}

	private ChangeListener changeListener = null;
	private Context context;
	private CheckBox checkBox;
	private EditTextNumber hoursField;

	/**
	 * Zero hours shows an empty field instead of "0.0".
	 */
	public void bind(int day, float hours)
	{
		checkBox.setChecked(AppUtils.intToBoolean(day));
		hoursField.setText(hours == 0 ? null : String.valueOf(hours));
	}

	public boolean isDayChecked()
	{
		return checkBox.isChecked();
	}

	public boolean hasHours()
	{
		return StringUtils.isFieldEmpty(hoursField) == false;
	}

	public int getChecked()
	{
		return AppUtils.checkedAsInt(checkBox);
	}

	public float getHours()
	{
		return AppUtils.parseFloatField(hoursField);
	}

	public void setChecked(boolean checked)
	{
		checkBox.setChecked(checked);
	}

	public void setOnChangeListener(ChangeListener listener)
	{
		changeListener = listener;
	}

	/**
	 * Long clicks go only to the checkbox, not to the whole layout.
	 */
	@Override
	public void setOnLongClickListener(View.OnLongClickListener l)
	{
		checkBox.setOnLongClickListener(l);
	}

	public interface ChangeListener
	{
		void onChanged(EditGoal editGoal);
	}
}
