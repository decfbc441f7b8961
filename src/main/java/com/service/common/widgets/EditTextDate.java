/*
 * A date field with a picker button that keeps a parsed CalendarDate as the model and the EditText
 * as its display. textEdited marks text typed since the last render. parseInput turns that text
 * into the date on focus loss, on an editor action, on getDate or on validation. updateText
 * formats the date back into the field, clears the flag and calls the change listener. The picker
 * writes its result through the same updateText path, and the date can be saved to and restored
 * from a Bundle under a key suffix.
 */
package com.service.common.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.R;
import com.service.common.preferences.LanguagePreference;

public class EditTextDate extends RelativeLayout {
	private EditText dateText;
	private ImageButton dateButton;
	private CalendarDate date;
	private AppUtils.ViewBinder changeListener = null;
	private Context context;
	private int viewId;
	private boolean textEdited;

	public EditTextDate(Context context, AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.com_edit_date, this, true);

		dateText = (EditText) findViewById(R.id.txtData);
		dateButton = (ImageButton) findViewById(R.id.BtnData);

		// Without the inner field the constructor stops here: no listeners are set, and context
		// and date stay null.
		if (dateText == null)
			return;

		if (attrs != null) {
			// Only the hint is read, using the same styleable as the auto-complete widget.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_AutoCompleteView);
			dateText.setHint(a.getString(R.styleable.com_AutoCompleteView_android_hint));
			a.recycle();
		}

		dateText.addTextChangedListener(new TextWatcher() {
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

		dateText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus loss, text that does not parse is replaced by the current date. On
				// focus gain, a filled field gets its day digits selected.
				if (!hasFocus)
					if (!parseInput())
						setDateToNow();
					else
						;
				else if (!isEmpty())
					selectDayPart();
			}
		});

		dateText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the editor action while the text is invalid, so the
				// field is not left.
				return !parseInput();
			}
		});

		this.context = context;
		viewId = getId();
		// This runs after context is assigned, because updateText needs the context to format the
		// date.
		setDateToNow();

		dateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Typed text is parsed first so that the picker opens on that date, or on now if
				// the text is invalid.
				if (!parseInput())
					setDateToNow();

				DateUtils.showDatePicker(EditTextDate.this.context, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The month comes from DatePickerDialog, which counts months from 0.
						date = new CalendarDate(year, monthOfYear, dayOfMonth);
						updateText();
					}
				}, getDateForPicker());
			}
		});

		dateButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// A long press resets the date to now and moves focus into the text.
				setDateToNow();
				dateText.requestFocus();
				return true;
			}
		});
	}

	public Boolean validate(boolean focus) {
		return validateRequired(focus, false);
	}

	public Boolean validateRequired(boolean focus, boolean required) {
		// Unparseable text fails before the required check; an empty date only fails when
		// required is true.
		if (!parseInput()) {
			setError(context.getString(R.string.com_Invalid));
			if (focus)
				requestFocus();
			return false;
		} else if (isEmpty() && required) {
			setError(context.getString(R.string.com_Required));
			if (focus)
				requestFocus();
			return false;
		} else
			setError(null);
		return true;
	}

	public void setDateToToday() {
		// This sets today's date, not an empty one.
		date = DateUtils.today();
		updateText();
	}

	private Boolean parseInput() {
		// If nothing was typed since the last render, the text already matches the date.
		if (!textEdited)
			return true;
		date = new CalendarDate(dateText.getText().toString(), context);
		// Text that does not parse leaves the date unset. Blank text still passes as an empty
		// date, while anything else fails and keeps textEdited set.
		if (date.isUnset())
			return StringUtils.isBlank(dateText);
		else
			updateText();
		return true;
	}

	public void saveState(Bundle savedInstanceState) {
		saveState(savedInstanceState, "");
	}

	public void restoreState(Bundle savedInstanceState, String suffix) {
		date = new CalendarDate(savedInstanceState, suffix);
		updateText();
	}

	private DateUtils.CalendarDate getDateForPicker() {
		// The picker always needs a concrete date, so today's date stands in for an empty field.
		return isEmpty() ? DateUtils.today() : date;
	}

	public void setDateToNow() {
		date = new CalendarDate();
		updateText();
	}

	public void saveState(Bundle savedInstanceState, String suffix) {
		date.writeToBundleWithSuffix(savedInstanceState, suffix);
	}

	public boolean isEmpty() {
		// date is null only when the constructor returned early for lack of the inner field.
		return date == null || date.isUnset();
	}

	public CalendarDate getDate() {
		// Invalid typed text is replaced by now rather than returned as unset.
		if (!parseInput())
			setDateToNow();
		return date;
	}

	public void focusDayPart() {
		selectDayPart();
		requestFocus();
	}

	@Override
	public int getBaseline() {
		if (dateText == null)
			return getTop() + getHeight();
		return dateText.getBaseline();
	}

	public void setDate(Bundle savedInstanceState) {
		restoreState(savedInstanceState, "");
	}

	public void setDate(String value) {
		// setText triggers the watcher, so the parseInput call below really parses the value.
		dateText.setText(value);
		parseInput();
	}

	public void setDate(Long dateInMS) {
		date = new CalendarDate(dateInMS);
		updateText();
	}

	public void setDate(CalendarDate date) {
		this.date = date;
		updateText();
	}

	public void setError(CharSequence error) {
		dateText.setError(error);
	}

	public void setOnChangedListener(AppUtils.ViewBinder changeListener) {
		this.changeListener = changeListener;
	}

	@Override
	public String toString() {
		return dateText.getText().toString();
	}

	private void updateText() {
		dateText.setText(date.formatDate(context));
		// This is reset after setText, whose watcher has just set it to true.
		textEdited = false;
		notifyChanged();
	}

	private void notifyChanged() {
		if (changeListener != null)
			changeListener.bindView(this);
	}

	// Selects the day part of the displayed date, following the locale's date order.
	private void selectDayPart() {
		// This works only when the locale order has three parts and the text splits on "/" into
		// three parts. Otherwise the selection is left unchanged.
		try {
			char[] dateFormat = LanguagePreference.getDateFormatOrder(context);
			if (dateFormat.length == 3) {
				String[] dateValues = dateText.getText().toString().split("/");
				if (dateValues.length == 3) {
					int i = 0, start = 0;
					while (i < 3 && dateFormat[i] != 'd') {
						// Worked example: with order m,d,y and text 03/15/2024, skipping "03/"
						// gives start 3, and the loop stops at index 1, which is the day.
						start += dateValues[i].length() + 1;
						i++;
					}
					if (i < 3) {
						// Selects the day digits only, whatever their count.
						dateText.setSelection(start, start + dateValues[i].length());
						return;
					}
				}
			}
		} catch (Exception e) {
			// Any failure is reported, and the field keeps its previous selection.
			ErrorReporter.report(e, context);
		}
	}
}
