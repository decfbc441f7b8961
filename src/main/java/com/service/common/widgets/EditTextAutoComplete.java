/*
 * Wraps an inflated layout holding an auto-complete text field and a search button, and forwards
 * text, error, adapter and validator calls to the inner field. A text watcher sets textEdited on
 * every change, and setText clears it afterwards, so the flag is true only after typing. Losing
 * focus runs the validator given to setValidator. Callers can register a dialog with
 * setCurrentDialog so that dismissDialog can cancel it.
 */
package com.service.common.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.service.util.StringUtils;
import com.service.common.R;

public class EditTextAutoComplete extends RelativeLayout {
	public AutoCompleteTextView autoCompleteText;
	private ImageButton searchButton;
	public Context context;
	private AutoCompleteTextView.Validator validator;
	private AlertDialog dialog = null;
	public boolean textEdited;

	public EditTextAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.com_autocompletetextview_search, this, true);

		autoCompleteText = (AutoCompleteTextView) findViewById(R.id.txtAutoComplete);
		searchButton = (ImageButton) findViewById(R.id.BtnSearch);
		// A threshold of 1 makes suggestions appear after the first typed character.
		autoCompleteText.setThreshold(1);

		autoCompleteText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					AutoCompleteTextView view = (AutoCompleteTextView) v;
					// This runs the validator passed to setValidator. If none was set,
					// AutoCompleteTextView does nothing here.
					view.performValidation();
				}
			}
		});

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_AutoCompleteView);
			// Input type defaults to the inner field's own type when the attribute is absent.
			autoCompleteText.setInputType(a.getInt(R.styleable.com_AutoCompleteView_android_inputType, autoCompleteText.getInputType()));
			autoCompleteText.setHint(a.getString(R.styleable.com_AutoCompleteView_android_hint));
			a.recycle();
		}

		autoCompleteText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This also fires for programmatic setText calls. That is why setText below resets
				// the flag after setting the text.
				textEdited = true;
			}
		});

		this.context = context;
	}

	public Boolean validateRequired(boolean focus, long id) {
		// An id of 0 counts as no selection, and any other id passes. For example, id 0 shows the
		// Required error and can request focus, while id 42 clears the error.
		Boolean result = id != 0;
		if (!result) {
			setError(context.getString(R.string.com_Required));
			if (focus)
				requestFocus();
		} else
			setError(null);
		return result;
	}

	public void hideSearchButton() {
		searchButton.setVisibility(View.GONE);
	}

	public Boolean isBlank() {
		return StringUtils.isBlank(autoCompleteText);
	}

	public void dismissDialog() {
		if (dialog != null)
			dialog.cancel();
	}

	@Override
	public int getBaseline() {
		return autoCompleteText.getBaseline();
	}

	public CharSequence getText() {
		return autoCompleteText.getText();
	}

	public EditText getTextView() {
		return autoCompleteText;
	}

	public void setAdapter(SimpleCursorAdapter simpleCursorAdapter) {
		autoCompleteText.setAdapter(simpleCursorAdapter);
		// The adapter is refreshed right after it is attached so that the field uses its current
		// data.
		simpleCursorAdapter.notifyDataSetChanged();
	}

	public void setCurrentDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void setError(CharSequence str) {
		autoCompleteText.setError(str);
	}

	public void setOnClickSearchListener(OnClickListener l) {
		searchButton.setOnClickListener(l);
	}

	public void setOnLongClickSearchListener(OnLongClickListener l) {
		searchButton.setOnLongClickListener(l);
	}

	public void setText(CharSequence str) {
		autoCompleteText.setText(str);
		// Setting the text can start filtering and open the suggestion list, so the list is closed
		// afterwards.
		autoCompleteText.dismissDropDown();
		// This must run after setText, because the watcher has just set the flag to true.
		textEdited = false;
	}

	public void setValidator(AutoCompleteTextView.Validator validator) {
		this.validator = validator;
		autoCompleteText.setValidator(validator);
	}
}
