/*
 * Displays one publisher record and can export it as an HTML summary. onCreateView binds every
 * view, then calls onRecordChanged, which loads the record into the inherited arguments bundle
 * through ReportHelper.loadRecordNoAux. It writes each value into its view, then hides empty views
 * and the caption of any section left with nothing shown. The phone labels dial and the email
 * label starts a message when tapped. showSummary reads both the bundle and the label texts, so it
 * reflects whatever onRecordChanged last rendered.
 */
package com.service.reports;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.HtmlBuilder;
import com.service.common.RecordFragment;
import com.service.common.files.FileExporter;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.ViewCaption;
import com.service.placepicker.ViewPlace;

/**
 * Shows the details of a single publisher record.
 */
public class PublisherDetailFragment extends RecordFragment {

	@Override
	public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
	{
		View localView = paramLayoutInflater.inflate(R.layout.fragment_publisher_detail, paramViewGroup, false);

		this.firstName = ((TextView)localView.findViewById(R.id.txtFirstName));
		this.middleName = ((TextView)localView.findViewById(R.id.txtMiddleName));
		this.lastName = ((TextView)localView.findViewById(R.id.txtLastName));
		this.contactBadge = ((QuickContactBadge)localView.findViewById(R.id.quickContactBg));

		this.disabledLabel = ((TextView)localView.findViewById(R.id.txtDisabled));

		this.groupCaption = ((ViewCaption)localView.findViewById(R.id.ViewGroupCaption));
		this.groupLabel = ((TextView)localView.findViewById(R.id.txtGroup));
		this.privilegeLabel = ((TextView)localView.findViewById(R.id.txtPrivilege));

		this.reportsCaption = ((ViewCaption)localView.findViewById(R.id.ViewReportsCaption));
		this.monthlyLabel = ((TextView)localView.findViewById(R.id.txtIsMonthly));
		this.increments15Label = ((TextView)localView.findViewById(R.id.txtReport15Increments));
		this.ldcLabel = ((TextView)localView.findViewById(R.id.txtUseLDC));
		this.distanceLabel = ((TextView)localView.findViewById(R.id.txtUseDistance));

		this.infoCaption = ((ViewCaption)localView.findViewById(R.id.ViewInfoCaption));
		this.baptDateLabel = ((TextView)localView.findViewById(R.id.txtDateBapt));
		this.birthDateLabel = ((TextView)localView.findViewById(R.id.txtDateBirth));
		this.numberLabel = ((TextView)localView.findViewById(R.id.txtNumber));
		this.sexLabel = ((TextView)localView.findViewById(R.id.txtMF));
		this.deafBlindLabel = ((TextView)localView.findViewById(R.id.txtDeafBlind));

		this.phonesCaption = ((ViewCaption)localView.findViewById(R.id.ViewPhonesCaption));
		this.mobileLabel = ((TextView)localView.findViewById(R.id.txtMobile));
		this.homeLabel = ((TextView)localView.findViewById(R.id.txtHome));
		this.workLabel = ((TextView)localView.findViewById(R.id.txtWork));
		this.emailLabel = ((TextView)localView.findViewById(R.id.txtEmail));

		this.placeView = ((ViewPlace)localView.findViewById(R.id.viewPlace));

		this.notesCaption = ((ViewCaption)localView.findViewById(R.id.ViewNotesCaption));
		this.notesLabel = ((TextView)localView.findViewById(R.id.txtNotes));

		// Every view field must be bound before this call, because onRecordChanged writes to all
		// of them and would hit a null view otherwise.
		onRecordChanged();

		// One listener serves all three phone labels; dialPhone receives the tapped view, so each
		// label dials the number it currently shows.
		View.OnClickListener localOnClickListener = new View.OnClickListener() {
			public void onClick(View paramAnonymousView)
			{
				AppUtils.dialPhone(context, paramAnonymousView);
			}
		};

		this.mobileLabel.setOnClickListener(localOnClickListener);
		this.homeLabel.setOnClickListener(localOnClickListener);
		this.workLabel.setOnClickListener(localOnClickListener);

		this.emailLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramAnonymousView)
			{
				AppUtils.sendEmailTo(context, paramAnonymousView);
			}
		});

		return localView;
	}

	/**
	 * All view fields below are assigned in onCreateView and read by onRecordChanged and
	 * showSummary.
	 */
	private TextView disabledLabel;
	private QuickContactBadge contactBadge;
	private TextView firstName;
	private TextView middleName;
	private TextView lastName;
	private ViewCaption groupCaption;
	private TextView groupLabel;
	private TextView privilegeLabel;
	private ViewCaption infoCaption;
	private TextView birthDateLabel;
	private TextView baptDateLabel;
	private TextView numberLabel;
	private TextView sexLabel;
	private TextView deafBlindLabel;
	private ViewCaption phonesCaption;
	private TextView mobileLabel;
	private TextView homeLabel;
	private TextView workLabel;
	private TextView emailLabel;
	private ViewPlace placeView;
	private ViewCaption reportsCaption;
	private TextView monthlyLabel;
	private TextView increments15Label;
	private TextView ldcLabel;
	private TextView distanceLabel;
	private ViewCaption notesCaption;
	private TextView notesLabel;

	@Override
	protected void onRecordChanged()
	{
		// The record is reloaded on each change, so the views always follow the current recordId
		// rather than a cached copy.
		this.arguments = ReportHelper.loadRecordNoAux(this.recordId, this.context);

		// On a null result the views keep their previous contents unchanged.
		if (this.arguments == null)
			return;

		this.firstName.setText(arguments.getString("FirstName"));
		this.middleName.setText(arguments.getString("MiddleName"));
		this.lastName.setText(arguments.getString("LastName"));
		// The middle name is checked after its text is set, so the check sees the new value and a
		// blank middle name leaves no gap between the other names.
		this.middleName.setVisibility((StringUtils.isEmpty(this.middleName)) ? View.GONE : View.VISIBLE);

		int disabled = this.arguments.getInt("Disabled");
		this.disabledLabel.setVisibility((disabled == 1) ? View.VISIBLE : View.GONE);

		boolean showCaption;

		// The boolean from setTextOrHide starts the group-caption decision; the privileges branch
		// below can only turn it on, never off.
		showCaption = AppUtils.setTextOrHide(this.groupLabel, this.arguments.getString("GroupDesc"));

		// Each matching flag appends ", " plus its label, so the string always starts with a
		// separator that substring(2) removes later. For example, Pioneer and Elder give ", P, E",
		// shown as "P, E".
		String privileges = "";

		if (this.arguments.getInt("Pioneer") == 1)
			privileges = privileges + ", " + getString(R.string.loc_PioneerReg_2);

		if (this.arguments.getInt("Servant") == 1)
			privileges = privileges + ", " + getString(R.string.loc_Servant);

		if (this.arguments.getInt("Elder") == 1)
			privileges = privileges + ", " + getString(R.string.loc_Elder);

		if (this.arguments.getInt("Anointed") == 1)
			privileges = privileges + ", " + getString(R.string.loc_Anointed);

		if (this.arguments.getInt("disfellowshipped") == 1)
			privileges = privileges + ", " + getString(R.string.loc_disfellowshipped);

		// Clearing the text as well as hiding it matters, because showSummary reads this label's
		// text directly.
		if (privileges.equals("")) {
			this.privilegeLabel.setVisibility(View.GONE);
			this.privilegeLabel.setText("");
		}
		else {
			this.privilegeLabel.setVisibility(View.VISIBLE);
			this.privilegeLabel.setText(privileges.substring(2));
			showCaption = true;
		}

		this.groupCaption.setVisibility((showCaption) ? View.VISIBLE : View.GONE);

		boolean isMonthly = this.arguments.getInt("IsMonthly") == 1;
		boolean is15Increments = this.arguments.getInt("Report15Increments") == 1;

		this.monthlyLabel.setVisibility((isMonthly) ? View.VISIBLE : View.GONE);
		this.increments15Label.setVisibility((is15Increments) ? View.VISIBLE : View.GONE);

		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);

		// The LDC line needs both the app-wide preference and the record's UseLDC flag; the
		// preferred title is passed to orTheocraticDefault along with the record's TitleLDC.
		boolean isLDC = sPrefs.getBoolean("prefLDC", false);
		String ldcTitle = sPrefs.getString("prefTPUser", "");
		int pioneerDistance = sPrefs.getInt("prefDistance", 0);

		ldcTitle = ReportHelper.orTheocraticDefault(this.arguments.getString("TitleLDC"), ldcTitle, this.context);

		isLDC = isLDC && (this.arguments.getInt("UseLDC") == 1);
		// A distance preference of 0 disables the line for every record; otherwise the record must
		// have UseDistance above 0.
		boolean useDistance = (pioneerDistance != 0) && (this.arguments.getInt("UseDistance") > 0);

		this.ldcLabel.setVisibility((isLDC) ? View.VISIBLE : View.GONE);
		// The texts are set even when the labels are hidden, so making a label visible later needs
		// no extra text update.
		this.ldcLabel.setText(ldcTitle);

		this.distanceLabel.setVisibility((useDistance) ? View.VISIBLE : View.GONE);
		this.distanceLabel.setText(ReportHelper.getPioneerDistanceLabel(pioneerDistance));

		// The reports caption is shown when at least one of its four lines is visible.
		showCaption = (isMonthly) || (is15Increments) || isLDC || useDistance;

		this.reportsCaption.setVisibility((showCaption) ? View.VISIBLE : View.GONE);

		AppUtils.bindStatus(this.birthDateLabel, new DateUtils.CalendarDate(this.arguments, "Birth"), this.context, R.string.loc_BirthDate);
		AppUtils.bindStatus(this.baptDateLabel, new DateUtils.CalendarDate(this.arguments, "Bapt"), this.context, R.string.loc_BaptismDate);

		// containsKey is needed here because getInt returns 0 for a missing key, and a missing
		// number would otherwise show as 0.
		if (this.arguments.containsKey("Numero")) {
			this.numberLabel.setText(StringUtils.format(this.context, R.string.com_number, String.valueOf(this.arguments.getInt("Numero"))));
			this.numberLabel.setVisibility(View.VISIBLE);
		}
		else {
			this.numberLabel.setVisibility(View.GONE);
		}

		// -1 marks a missing value. 0 shows the female label and any other value shows the male
		// label. The line stays hidden whenever isPublisherUser is true.
		int sexMF = this.arguments.getInt("SexMF", -1);

		if ((sexMF != -1) && (!ReportHelper.isPublisherUser(this.context))) {
			String sex = getString((sexMF == 0) ? R.string.loc_female : R.string.loc_male);

			sexLabel.setText(sex);
			sexLabel.setVisibility(View.VISIBLE);
		}
		else {
			sexLabel.setText("");
			sexLabel.setVisibility(View.GONE);
		}

		String disability = "";

		if (this.arguments.getInt("Deaf") == 1)
			disability = disability + ", " + getString(R.string.loc_deaf);

		if (this.arguments.getInt("Blind") == 1)
			disability = disability + ", " + getString(R.string.loc_blind);

		if (disability.equals("")) {
			this.deafBlindLabel.setVisibility(View.GONE);
			this.deafBlindLabel.setText("");
		}
		else {
			this.deafBlindLabel.setVisibility(View.VISIBLE);
			this.deafBlindLabel.setText(disability.substring(2));
		}

		// The visibility of the info caption comes from the texts now in the labels, after
		// bindStatus has filled the two date labels. The number label is not counted.
		showCaption = (!StringUtils.isEmpty(this.sexLabel)) || (!StringUtils.isEmpty(this.baptDateLabel)) || (!StringUtils.isEmpty(this.birthDateLabel)) || (!StringUtils.isEmpty(this.deafBlindLabel));

		this.infoCaption.setVisibility((showCaption) ? View.VISIBLE : View.GONE);

		// every field must be filled in, so no short-circuit here
		showCaption = AppUtils.setTextOrHideFormatted(this.mobileLabel, this.arguments.getString("PhoneMobile"), this.context, R.string.loc_phoneMobile)
				| AppUtils.setTextOrHideFormatted(this.homeLabel, this.arguments.getString("PhoneHome"), this.context, R.string.loc_phoneHome)
				| AppUtils.setTextOrHideFormatted(this.workLabel, this.arguments.getString("PhoneWork"), this.context, R.string.loc_phoneWork)
				| AppUtils.setTextOrHideFormatted(this.emailLabel, this.arguments.getString("Email"), this.context, R.string.loc_email_2);

		// The phones caption is shown if any one of the four contact lines reported a value.
		this.phonesCaption.setVisibility((showCaption) ? View.VISIBLE : View.GONE);

		this.placeView.setText(this.arguments);

		showCaption = AppUtils.setTextOrHide(this.notesLabel, this.arguments.getString("Notes"));

		this.notesCaption.setVisibility((showCaption) ? View.VISIBLE : View.GONE);

		// The badge gets both the stored contact id and thumbnail URI from the record.
		ButtonContact.setContactBadge(this.context, this.contactBadge, this.arguments.getString("IdContact"), this.arguments.getString("thumbnailUri"));
	}

	/**
	 * Must run after onRecordChanged has loaded the record, because it reads this.arguments and
	 * the rendered label texts. The privilege, date, sex and contact lines are taken from the
	 * views, so they carry the same formatting as on screen.
	 */
	public void showSummary(FileExporter.ExportAction action, String title)
	{
		HtmlBuilder builder = new HtmlBuilder(this.context);

		builder.addTitleRes(R.string.com_name_2);
		builder.addBullet(this.arguments.getString("FirstName"));
		builder.addBullet(this.arguments.getString("MiddleName"));
		builder.addBullet(this.arguments.getString("LastName"));
		builder.addBulletsIfAny(R.string.loc_ServiceGroup, this.arguments.getString("GroupDesc"), this.privilegeLabel.getText().toString());
		builder.addBulletsIfAny(R.string.loc_info, this.baptDateLabel.getText().toString(), this.birthDateLabel.getText().toString(), this.sexLabel.getText().toString());
		builder.addBulletsIfAny(R.string.com_contact, this.mobileLabel.getText().toString(), this.homeLabel.getText().toString(), this.workLabel.getText().toString(), this.emailLabel.getText().toString());
		builder.addBulletsIfAny(R.string.com_address, this.arguments.getString("Street"), this.arguments.getString("City"));
		builder.addNotes(this.arguments.getString("Notes"));

		// The caller's action and title decide how the built HTML report is delivered.
		builder.sendReportNoUri(action, title);
	}

}
