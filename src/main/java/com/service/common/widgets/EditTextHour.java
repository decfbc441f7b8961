/*
 * A time-of-day EditText that normalizes typed text through DateUtils.normalizeTime when focus is
 * lost, on an editor action or on validation. A watcher sets textEdited on every change, and
 * validateHour parses only while it is set. A successful parse writes the normalized time back,
 * clears the flag and calls the change listener. Text that cannot be normalized is cleared on
 * focus loss, and validateRequired reports it as invalid, or reports blank text as required.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.R;

public class EditTextHour extends EditText {
	AppUtils.ViewBinder changeListener = null;
	private Context context;
	private boolean textEdited;

	public EditTextHour(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This also fires for programmatic setText and clear. Those paths reset the flag
				// afterwards.
				textEdited = true;
			}
		});

		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On leaving focus invalid text is cleared; on gaining focus the text of a filled
				// field is selected.
				if (!hasFocus)
					if (!validateHour())
						clearHour();
					else
						;
				else if (!isBlank())
					selectAllText();
			}
		});

		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the editor action while the time is invalid.
				return !validateHour();
			}
		});

		// The field starts empty and not edited.
		clearHour();
	}

	private void selectAllText() {
		selectAll();
	}

	private Boolean validateHour() {
		if (!textEdited)
			return true;
		// A null result means the text could not be normalized. Blank text still counts as valid,
		// while any other text fails.
		String time = DateUtils.normalizeTime(getText().toString(), context);
		if (time == null)
			return StringUtils.isBlank(this);
		else {
			setText(time);
			// The flag is reset after setText, because setText has just set it through the
			// watcher.
			textEdited = false;
			notifyChanged();
		}
		return true;
	}

	private void notifyChanged() {
		if (changeListener != null)
			changeListener.bindView(this);
	}

	public Boolean validate(boolean focus) {
		return validateRequired(focus, false);
	}

	public Boolean validateRequired(boolean focus, boolean required) {
		if (!validateHour()) {
			setError(context.getString(R.string.com_Invalid));
			if (focus)
				requestFocus();
			return false;
		} else if (isBlank() && required) {
			setError(context.getString(R.string.com_Required));
			if (focus)
				requestFocus();
			return false;
		} else
			setError(null);
		return true;
	}

	public void setDefaultHour() {
		// textEdited stays set after this, so the next validation normalizes the time string and
		// notifies the listener.
		setText(DateUtils.currentTimeString(context));
	}

	public void clearHour() {
		getText().clear();
		// This must come after clear, which fires the watcher.
		textEdited = false;
	}

	public boolean isBlank() {
		return StringUtils.isBlank(this);
	}

	public void setOnChangedListener(AppUtils.ViewBinder changeListener) {
		this.changeListener = changeListener;
	}
}
