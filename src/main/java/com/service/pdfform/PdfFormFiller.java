/*
 * Fills the AcroForm fields of a PDF template with an iText stamper and writes the result to a new
 * file. open must succeed before any setter, since it creates the reader, stamper and field map
 * that the other methods use. close then writes out the stamper and releases the stream and
 * reader, in that order. The guarded setters skip empty strings and zero numbers, so those fields
 * keep their template content. Dialogs run on the UI thread, and reportUnrecognized can offer to
 * email the filled output.
 */
package com.service.pdfform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.files.FileExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PdfFormFiller {
	private PdfReader pdfReader = null;
	private PdfStamper pdfStamper = null;
	private OutputStream outputStream = null;
	private AcroFields acroFields;
	private Activity activity;
	private File inputFile;
	private File outputFile;

	public PdfFormFiller(Activity activity) {
		this.activity = activity;
	}

	private void showNoFieldDialog(final File file) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle(file.getName()).setMessage(R.string.pdf_hasNoField)
						.setCancelable(false).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	private BaseFont loadFont() throws DocumentException, IOException {
		// Identity-H encoding with embedding, added in open as a substitution font so field text
		// can use glyphs from this TrueType asset.
		return BaseFont.createFont("assets/OpenSans-Regular.ttf", BaseFont.IDENTITY_H, true);
	}

	public void close() {
		try {
			if (pdfStamper != null) {
				// Closing the stamper writes the filled PDF into outputStream, so it must come
				// before the stream is closed.
				pdfStamper.close();
				pdfStamper = null;
			}
			FileExporter.closeQuietly(outputStream);
			if (pdfReader != null) {
				pdfReader.close();
				pdfReader = null;
			}
		} catch (DocumentException | IOException ex) {
			ErrorReporter.report(ex, activity);
		}
	}

	public void setFloatField(String fieldName, float fieldValue, float textSize) throws DocumentException, IOException {
		// Zero counts as no value and is left blank: 0f writes nothing, while 2.5f writes "2.5".
		if (fieldValue != 0)
			setTextFieldSized(fieldName, String.valueOf(fieldValue), textSize);
	}

	public void setIntField(String fieldName, int fieldValue) throws DocumentException, IOException {
		setIntFieldSized(fieldName, fieldValue, null);
	}

	public void setIntFieldWithSize(String fieldName, int fieldValue, float textSize) throws DocumentException, IOException {
		if (fieldValue != 0)
			setIntFieldSized(fieldName, fieldValue, textSize);
	}

	/**
	 * A null size keeps the field's own text size. Unlike the guarded setters, zero is written
	 * here as "0".
	 */
	public void setIntFieldSized(String fieldName, int fieldValue, Float textSize) throws DocumentException, IOException {
		if (textSize != null)
			acroFields.setFieldProperty(fieldName, "textsize", textSize, null);
		acroFields.setField(fieldName, String.valueOf(fieldValue));
	}

	public void setTextField(String fieldName, String fieldValue) throws DocumentException, IOException {
		setTextFieldSized(fieldName, fieldValue, null);
	}

	public void setTextFieldSized(String fieldName, String fieldValue, Float textSize) throws DocumentException, IOException {
		// Empty values are skipped, so the field keeps whatever the template holds.
		if (!StringUtils.isEmpty(fieldValue)) {
			if (textSize != null)
				acroFields.setFieldProperty(fieldName, "textsize", textSize, null);
			acroFields.setField(fieldName, fieldValue);
		}
	}

	public boolean open(File inputFile, File outputFile, boolean embedFont) {
		try {
			this.inputFile = inputFile;
			this.outputFile = outputFile;

			// Nothing is opened unless FileExporter reports the output as writable; otherwise open
			// returns false.
			if (FileExporter.canWriteFile(outputFile, activity, true)) {
				outputStream = new FileOutputStream(outputFile);
				pdfReader = new PdfReader(inputFile.getAbsolutePath());
				pdfStamper = new PdfStamper(pdfReader, outputStream);
				acroFields = pdfStamper.getAcroFields();

				// A form without fields shows the dialog and returns false, leaving the reader and
				// stamper for close to release.
				if (acroFields.getFields().size() == 0) {
					showNoFieldDialog(inputFile);
				} else {
					if (embedFont)
						acroFields.addSubstitutionFont(loadFont());
					return true;
				}
			}
		} catch (Exception ex) {
			// Any failure while opening is reported, and open returns false.
			ErrorReporter.report(ex, activity);
		}
		return false;
	}

	public boolean hasField(Object value) {
		return acroFields.getFields().containsKey(value);
	}

	public boolean setCheckFromCursor(String fieldName, Cursor cursor, String fieldCursorName) throws DocumentException, IOException {
		// Only a column value of exactly 1 counts as checked; 0, 2 or any other number unchecks.
		boolean value = cursor.getInt(cursor.getColumnIndex(fieldCursorName)) == 1;
		return setCheckState(fieldName, value);
	}

	public boolean setCheckState(String fieldName, boolean value) throws DocumentException, IOException {
		if (value) {
			String states[] = getStates(fieldName);
			// Picks the "on" state: {"Off","Yes"} gives "Yes", {"On","Off"} gives "On", and a
			// single {"X"} gives "X".
			if (states != null && states.length > 0) {
				// some checkboxes have only one state
				String onValue = states.length == 1 ? states[0] : StringUtils.equalsIgnoreCase(states[0], "Off") ? states[1]
						: states[0];
				acroFields.setField(fieldName, onValue);
				return true;
			}
		} else {
			// Unchecking writes an empty value and returns true without looking at the states.
			acroFields.setField(fieldName, "");
			return true;
		}
		// False means a checked box had no appearance states to choose from.
		return false;
	}

	public String[] getStates(String fieldName) {
		String states[] = acroFields.getAppearanceStates(fieldName);
		return states;
	}

	public void reportUnrecognized() {
		try {
			// Writing the names into text fields and then closing turns outputFile into a labelled
			// map of the form, which the email below attaches.
			dumpFields();
			close();
		} catch (Exception ex) {
			ErrorReporter.report(ex, activity);
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle(R.string.pdf_notRecognized_title)
						.setMessage(ErrorReporter.formatMessage(activity, R.string.pdf_notRecognized_send, new int[] { R.string.base_contact_developer }))
						.setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									// The subject is the title with the app version in brackets,
									// and outputFile is attached through a URI.
									ErrorReporter.sendReportEmail(activity, R.string.pdf_notRecognized_title, activity.getString(
											R.string.pdf_notRecognized_title).concat(" (").concat(ErrorReporter.getAppVersion(activity)).concat(
											")"), activity.getString(R.string.pdf_notRecognized_send), FileExporter.toUri(activity,
											outputFile), new String[] { "support@mail.example" });
								} catch (Exception ex) {
									ErrorReporter.report(ex, activity);
								}
							}
						}).setNegativeButton(android.R.string.no, null).show();
			}
		});
	}

	public void clearField(String fieldName) throws DocumentException, IOException {
		acroFields.setField(fieldName, "");
	}

	// prints every field name and writes each text field's own name into it
	public void dumpFields() throws DocumentException, IOException {
		// Iterates over every field name in the form, whatever its type.
		for (String fieldName : acroFields.getAllFields().keySet()) {
			System.out.println(fieldName);

			int type = acroFields.getFieldType(fieldName);
			switch (type) {
			case AcroFields.FIELD_TYPE_NONE:
				break;
			case AcroFields.FIELD_TYPE_CHECKBOX:
			case AcroFields.FIELD_TYPE_COMBO:
				// Checkboxes and combos are only read here; their values stay as they are.
				acroFields.getField(fieldName);
				break;
			case AcroFields.FIELD_TYPE_TEXT:
				// Each text field gets its own name as its value, so a field called "name" shows
				// "name".
				acroFields.setField(fieldName, fieldName);
				break;
			}
		}
	}
}
