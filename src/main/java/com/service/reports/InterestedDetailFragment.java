/*
 * Shows one interested person's record read-only and can export it as an HTML report. onCreateView
 * binds every view, calls onRecordChanged to fill them, then makes the phone rows dial and the
 * email row send mail. onRecordChanged reloads the record's Bundle by recordId into arguments.
 * share() reads that Bundle together with the phone and email text already placed in the views, so
 * it reflects the most recent fill. When loading returns null, nothing is filled and share()
 * produces no report.
 */
package com.service.reports;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.HtmlBuilder;
import com.service.common.RecordFragment;
import com.service.common.files.FileExporter.ExportAction;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.ViewCaption;
import com.service.placepicker.ViewPlace;

public class InterestedDetailFragment extends RecordFragment {
	private TextView firstNameText;
	private TextView lastNameText;
	private TextView disabledText;
	private QuickContactBadge contactBadge;
	private ViewCaption phonesCaption;
	private TextView groupText;
	private TextView mobileText;
	private TextView homeText;
	private TextView workText;
	private TextView emailText;
	private ViewPlace placeView;
	private ViewCaption notesCaption;
	private TextView notesText;
	private ViewCaption groupCaption;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_interested_detail, container, false);

		firstNameText = (TextView) view.findViewById(R.id.txtFirstName);
		lastNameText = (TextView) view.findViewById(R.id.txtLastName);
		contactBadge = (QuickContactBadge) view.findViewById(R.id.quickContactBg);
		disabledText = (TextView) view.findViewById(R.id.txtDisabled);

		groupCaption = (ViewCaption) view.findViewById(R.id.ViewGroupCaption);
		groupText = (TextView) view.findViewById(R.id.txtGroup);

		phonesCaption = (ViewCaption) view.findViewById(R.id.ViewPhonesCaption);
		mobileText = (TextView) view.findViewById(R.id.txtMobile);
		homeText = (TextView) view.findViewById(R.id.txtHome);
		workText = (TextView) view.findViewById(R.id.txtWork);
		emailText = (TextView) view.findViewById(R.id.txtEmail);
		placeView = (ViewPlace) view.findViewById(R.id.viewPlace);

		notesCaption = (ViewCaption) view.findViewById(R.id.ViewNotesCaption);
		notesText = (TextView) view.findViewById(R.id.txtNotes);
		// All views are looked up before this call because onRecordChanged writes to each of them;
		// listeners are attached afterwards.
		onRecordChanged();

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// One listener serves all three phone views; the clicked view is passed so the
				// helper works from whichever row was tapped.
				AppUtils.dialPhone(context, view);
			}
		};
		mobileText.setOnClickListener(clickListener);
		homeText.setOnClickListener(clickListener);
		workText.setOnClickListener(clickListener);

		emailText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.sendEmailTo(context, view);
			}
		});

		return view;
	}

	@Override
	protected void onRecordChanged() {
		// arguments is replaced on every call, and share() reads this same field, so an export
		// always uses the latest load.
		arguments = ReportHelper.loadInterestedBundle(recordId, context);

		if (arguments == null) {
			Log.e("TAG", "FillData: ");
			return;
		}

		firstNameText.setText(arguments.getString("FirstName"));
		lastNameText.setText(arguments.getString("LastName"));

		// A Disabled value of 0 hides the label; any other value shows it.
		if (arguments.getInt("Disabled") == 0)
			disabledText.setVisibility(View.GONE);
		else
			disabledText.setVisibility(View.VISIBLE);

		// hasContact ends up true if any of the four phone or email setters reports that it showed
		// text.
		boolean hasContact = false;
		boolean hasGroup = AppUtils.setTextOrHide(groupText, arguments.getString("GroupDesc"));
		groupCaption.setVisibility(hasGroup ? View.VISIBLE : View.GONE);
		// The call comes before "|| hasContact" so every setter still runs after an earlier one
		// returned true; reversing the operands would short-circuit and leave later views
		// unfilled.
		hasContact = AppUtils.setTextOrHideFormatted(mobileText, arguments.getString("PhoneMobile"), context, R.string.loc_phoneMobile) || hasContact;
		hasContact = AppUtils.setTextOrHideFormatted(homeText, arguments.getString("PhoneHome"), context, R.string.loc_phoneHome) || hasContact;
		hasContact = AppUtils.setTextOrHideFormatted(workText, arguments.getString("PhoneWork"), context, R.string.loc_phoneWork) || hasContact;
		hasContact = AppUtils.setTextOrHideFormatted(emailText, arguments.getString("Email"), context, R.string.loc_email_2) || hasContact;
		// For example, with only Email set, three setters return false and one returns true, so
		// the caption stays visible.
		phonesCaption.setVisibility(hasContact ? View.VISIBLE : View.GONE);

		placeView.setText(arguments);

		boolean hasNotes = AppUtils.setTextOrHide(notesText, arguments.getString("Notes"));
		notesCaption.setVisibility(hasNotes ? View.VISIBLE : View.GONE);

		ButtonContact.setContactBadge(context, contactBadge, arguments.getString("IdContact"),
				arguments.getString("thumbnailUri"));
	}

	/**
	 * Produces nothing until onRecordChanged has loaded a Bundle.
	 */
	public void share(ExportAction action, String shareTo) {
		if (arguments == null)
			return;
		HtmlBuilder html = new HtmlBuilder(context);

		html.addTitleRes(R.string.com_name_2);

		html.addBullet(arguments.getString("FirstName"));
		html.addBullet(arguments.getString("LastName"));
		html.addBulletsIfAny(R.string.com_Group, arguments.getString("GroupDesc"));

		// Reads the text currently in the views, as set by onRecordChanged, rather than the raw
		// values in arguments.
		html.addBulletsIfAny(R.string.com_contact, mobileText.getText().toString(), homeText.getText().toString(), workText.getText().toString(),
				emailText.getText().toString());

		html.addBulletsIfAny(R.string.com_address, arguments.getString("Street"), arguments.getString("City"));

		html.addNotes(arguments.getString("Notes"));

		html.sendReportNoUri(action, shareTo);
	}
}
