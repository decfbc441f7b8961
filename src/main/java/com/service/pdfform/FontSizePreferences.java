/*
 * Builds click listeners for preference screens that edit string preferences in dialogs and keep
 * each summary in step with the saved value. The size listener opens a dialog with a text box and
 * an autosize checkbox that exclude each other: ticking the box clears the text, and typing
 * unticks the box. On OK the text is saved under the preference key and becomes the summary, with
 * an empty value or "0" shown as the autosize label. The string listener does the same through a
 * plain text input.
 */
package com.service.pdfform;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceBase;

public class FontSizePreferences extends PreferenceBase {
	public FontSizePreferences(PreferenceActivity preferenceActivity) {
		super(preferenceActivity);
	}

	public FontSizePreferences(PreferenceFragment preferenceFragment) {
		super(preferenceFragment);
	}

	protected Preference.OnPreferenceClickListener getSizeClickListener() {
		return new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				// The current summary is the fallback when nothing is stored yet, so the
				// preference needs a non-null summary here.
				String currentValue = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
						preference.getKey(), preference.getSummary().toString());

				View dialogView = AppUtils.inflateLayout(mActivity, R.layout.pdf_dialog_sizefont);
				final EditText input = (EditText) dialogView.findViewById(R.id.txtInput);
				final AppCompatCheckBox chkAutosize = (AppCompatCheckBox) dialogView.findViewById(R.id.chkAutosize);
				// A stored "" or "0" opens the dialog with the box ticked; a stored "12" opens it
				// unticked.
				chkAutosize.setChecked(isAutosize(currentValue));
				chkAutosize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
						// Clearing the text calls onTextChanged with length 0, which leaves the
						// box ticked.
						if (isChecked)
							input.getText().clear();
					}
				});

				AppUtils.TextInputCallback inputCallback = new AppUtils.TextInputCallback() {
					@Override
					public void onOkClicked(int which, String text) {
						// The text is saved as typed, so an empty entry stores "", which later
						// reads back as autosize.
						saveSettings(preference.getKey(), text);
						setSummarySize(text, preference);
					}
				};
				AppUtils.showEditDialog(dialogView, input, currentValue, mActivity.getString(R.string.pdf_prefExportConfSize),
						preference.getTitle().toString(), mActivity, 0, inputCallback);
				input.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Any non-empty text unticks autosize, so the box and the text never both
						// set the size.
						if (s.length() > 0) {
							chkAutosize.setChecked(false);
						}
					}

					@Override
					public void afterTextChanged(Editable s) {}
				});
				// Returning true marks the click as handled.
				return true;
			}
		};
	}

	protected Preference.OnPreferenceClickListener getStringClickListener(final int titleResId) {
		return new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				String currentValue = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
						preference.getKey(), "");
				AppUtils.TextInputCallback inputCallback = new AppUtils.TextInputCallback() {
					@Override
					public void onOkClicked(int which, String text) {
						saveSettings(preference.getKey(), text);
						setSummary(text, preference);
					}
				};
				AppUtils.showPlainTextInput(currentValue, mActivity.getString(titleResId), preference.getTitle()
						.toString(), mActivity, 0, inputCallback);
				return true;
			}
		};
	}

	private void setSummary(String value, Preference preference) {
		preference.setSummary(value);
	}

	private void setSummarySize(String value, Preference preference) {
		// For example "0" shows the autosize label, while "14" shows "14".
		preference.setSummary(isAutosize(value) ? mContext.getString(R.string.pdf_autosize) : value);
	}

	/**
	 * Reads the stored value, using the string resource as the default, and formats the summary of
	 * the preference with that key.
	 */
	protected void setSummarySize(SharedPreferences sharedPreferences, String key, int defaultValueResId) {
		String value = sharedPreferences.getString(key, mContext.getString(defaultValueResId));
		Preference preference = findPreference(key);
		setSummarySize(value, preference);
	}

	// an empty value or "0" means the text size is chosen automatically
	private boolean isAutosize(String value) {
		return StringUtils.isEmpty(value) || value.equals("0");
	}
}
