/*
 * Shows a report entry's averages on a card: time, other time, distance, placements or video,
 * return visits, studies and a note. bind() hides the whole card when the entry has no average.
 * Otherwise it writes each value as a label, separator and one-decimal number, and picks which
 * placement lines show from the average's year. unitSettings must be assigned before bind(), which
 * reads its distance setting.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CardAverage extends LinearLayout {
	// Report settings
	public ReportDatabase.ReportEntry report;
	public ReportCardBase.ReportSettings unitSettings;

	// Data fields
	private Context context;

	// User interface
	private TextView timeText;
	private TextView timeLdcText;
	private TextView milesText;
	private TextView placementsText;
	private TextView videoText;
	private TextView booksText;
	private TextView tractsText;
	private TextView magazinesText;
	private TextView returnVisitsText;
	private TextView bibleStudiesText;
	private TextView notesText;

	public CardAverage(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.card_average, this, true);

		this.context = context;

		timeText = (TextView) findViewById(R.id.txtTime);
		timeLdcText = (TextView) findViewById(R.id.txtTimeLDC);
		milesText = (TextView) findViewById(R.id.txtMiles);
		placementsText = (TextView) findViewById(R.id.txtPlacements);
		videoText = (TextView) findViewById(R.id.txtVideo);
		booksText = (TextView) findViewById(R.id.txtBooks);
		tractsText = (TextView) findViewById(R.id.txtTracts);
		magazinesText = (TextView) findViewById(R.id.txtMagazines);

		returnVisitsText = (TextView) findViewById(R.id.txtReturnVisits);
		bibleStudiesText = (TextView) findViewById(R.id.txtBibleStudies);
		notesText = (TextView) findViewById(R.id.txtNotes);

	}

	/**
	 * Formats with the default locale, so 2.46 gives "2.5", with a comma instead of a point in
	 * locales that use one.
	 */
	public static String formatOneDecimal(float value) {
		return String.format("%.1f", value);
	}

	/**
	 * Builds the text as the resource string, the separator string, a space, then the value, e.g.
	 * "Books" + ":" + " " + "2.5".
	 */
	private String formatLabel(int stringResId, float value) {
		return context.getString(stringResId)
				+ context.getString(R.string.com_sep) + " "
				+ formatOneDecimal(value);
	}

	public void bind(ReportDatabase.ReportEntry newData, String timeTypePrefix) {

		// Update report
		report = newData;

		// Hide when there is no average data
		if (newData.average == null) {
			this.setVisibility(GONE);
			return;
		}

		this.setVisibility(VISIBLE);

		// Time data
		timeText.setText(newData.average.hours.toDisplayString(context));

		// The other-time line shows only for a non-zero amount, labelled with the caller's prefix.
		if (!newData.average.otherTime.isZero()) {
			timeLdcText.setText(timeTypePrefix + context.getString(R.string.com_sep) + " "
					+ newData.average.otherTime.toDisplayString(context));
			timeLdcText.setVisibility(VISIBLE);
		} else {
			timeLdcText.setVisibility(GONE);
		}

		// A distance setting of 0 hides the miles line; any other value shows it in the configured
		// unit.
		if (unitSettings.distance == 0) {
			milesText.setVisibility(GONE);
		} else {
			milesText.setVisibility(VISIBLE);
			milesText.setText(formatLabel(unitSettings.getDistanceUnit(),
					newData.average.miles));
		}

		// Placement total
		float placements = newData.average.placements + newData.average.books
				+ newData.average.tracts + newData.average.magazines;
		placementsText.setText(formatLabel(R.string.loc_Placements, placements));

		// Video given
		videoText.setText(formatLabel(R.string.loc_Video, newData.average.video));

		// Separate placements
		booksText.setText(formatLabel(R.string.loc_Books, newData.average.books));
		tractsText.setText(formatLabel(R.string.loc_Tracts, newData.average.tracts));
		magazinesText.setText(formatLabel(R.string.loc_Magazines, newData.average.magazines));

		// Show either aggregate placements or separate placements
		int totalListVisibility = GONE;
		int placementListVisibility = VISIBLE;
		// From 2016 on, the total and video lines show and the separate books, tracts and
		// magazines lines are hidden. Earlier years show the reverse.
		if (newData.average.date.year >= 2016) {
			totalListVisibility = VISIBLE;
			placementListVisibility = GONE;
		}
		placementsText.setVisibility(totalListVisibility);
		videoText.setVisibility(totalListVisibility);
		booksText.setVisibility(placementListVisibility);
		tractsText.setVisibility(placementListVisibility);
		magazinesText.setVisibility(placementListVisibility);

		milesText.setVisibility(unitSettings.distance == 0 ? GONE : VISIBLE);

		// Contacts
		returnVisitsText.setText(formatLabel(R.string.loc_ReturnVisit_plural,
				newData.average.returnVisits));
		bibleStudiesText.setText(formatLabel(R.string.loc_BibleStudy_plural,
				newData.average.bibleStudies));
		notesText.setText(newData.average.label2);
	}
}
