/*
 * A numeric EditText that forces a number input type and clears itself at construction. It calls
 * the change listener once after each run of typing, when focus is lost or an editor action
 * occurs, and selects its text on focus gain. Parsing is left to AppUtils when one of the typed
 * getters is called.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.service.common.AppUtils;

public class EditTextNumber extends EditText {
	private Context context;
	private AppUtils.ViewBinder changeListener = null;
	private boolean textEdited;

	public EditTextNumber(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Only the exact combination of number class plus decimal flag is kept. Any other input
		// type, including a signed one, becomes the plain number class.
		if (getInputType() != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL))
			setInputType(InputType.TYPE_CLASS_NUMBER);

		addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textEdited = true;
			}
		});

		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					if (!validate())
						clearValue();
					else
						;
				else if (!isEmpty())
					selectAllText();
			}
		});

		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return !validate();
			}
		});

		// clearValue fires the watcher, and it resets the flag after clearing.
		clearValue();
	}

	public void clearValue() {
		getText().clear();
		textEdited = false;
	}

	/**
	 * No parsing happens here, and the result is true in every branch. Its only effect is one
	 * listener call per run of edits.
	 */
	private Boolean validate() {
		if (!textEdited)
			return true;

		textEdited = false;
		notifyChanged();
		return true;
	}

	private void selectAllText() {
		selectAll();
	}

	private void notifyChanged() {
		if (changeListener != null)
			changeListener.bindView(this);
	}

	public boolean isEmpty() {
		return getText().length() == 0;
	}

	public double getDouble() {
		// Parsing of the text, and its handling of an empty field, is done entirely by
		// AppUtils.parseDoubleField.
		return AppUtils.parseDoubleField(this);
	}

	public float getFloat() {
		return (float) getDouble();
	}

	public int getInt() {
		return AppUtils.parseIntField(this);
	}

	public void setOnChangedListener(AppUtils.ViewBinder changeListener) {
		this.changeListener = changeListener;
	}
	public void setValue(double value) {
		// setText leaves textEdited true, so the next focus loss or editor action notifies the
		// listener.
		setText(String.valueOf(value));		
	}

	public void setValue(float value) {
		// Going through Float.toString shows the float's shortest decimal form. For example, 0.1f
		// gives "0.1" instead of the widened double 0.10000000149011612.
		setValue(Double.parseDouble(Float.toString(value)));
		
	}

	public void setValue(int value) {
		setText(String.valueOf(value));		
	}
}
