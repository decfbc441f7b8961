/*
 * Creates or edits one publisher record. onCreate reads preferences, binds the form and, when an
 * _ID extra is present, fills it from intent extras using the same keys that onSaveInstanceState
 * writes. It then starts loader 0 to fill the group spinner. Saving writes through the lazily
 * opened ReportDatabase, schedules or cancels the reminder derived from the baptism date, and
 * returns a result intent carrying PublisherState. groupId, favorite, ldcTitle and refreshNeeded
 * are shared between the restore code, the callbacks and the save path. The database stays open
 * until onDestroy.
 */
package com.service.reports;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.tooltip.Tooltip;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextNumber;
import com.service.placepicker.EditTextPlace;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;

import java.util.Calendar;

public class PublisherDetailSave extends AppCompatActivity
        implements LoaderCallbacks<Cursor>, AppUtils.TextInputCallback, AppUtils.GroupCreateListener
{
	/**
	 * Runs the publisher group query for loader 0 off the main thread; the params bundle is
	 * accepted but not used.
	 */
	public static final class PublisherCursorLoader extends CursorLoader {
		private ReportDatabase database;

		public PublisherCursorLoader(Context context, ReportDatabase dataSource, Bundle params) {
			super(context);
			this.database = dataSource;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor c = database.queryPublisherGroups(false, true, true, false);
			// The query may return null, so only a non-null cursor is touched before it is handed
			// to onLoadFinished.
			if (c != null)
				c.getCount(); // Loads the whole result set
			return c;
		}
	}

	private Context context;

	private EditText firstNameInput;
	private EditText middleNameInput;
	private EditText lastNameInput;
	private ButtonContact contactButton;
	private Spinner groupSpinner;
	private CheckBox pioneerCheck;
	private CheckBox servantCheck;
	private CheckBox elderCheck;
	private CheckBox anointedCheck;
	private CheckBox disfellowshipCheck;
	private EditTextDate birthDate;
	private EditTextDate baptismDate;
	private EditTextNumber numberInput;
	private RadioButton maleRadio;
	private RadioButton femaleRadio;
	private CheckBox deafCheck;
	private CheckBox blindCheck;
	private CheckBox disabledCheck;
	private CheckBox monthlyCheck;
	private CheckBox report15Check;
	private CheckBox ldcCheck;
	private String ldcTitle;
	private CheckBox distanceCheck;
	private EditText mobileInput;
	private EditText homeInput;
	private EditText workInput;
	private EditText emailInput;
	private EditTextPlace placePicker;
	private EditText notesInput;
 		
	private SharedPreferences prefs;
	private boolean useLdc;
	private String tpUser;
	private int distance;
	/**
	 * Set only inside setLdcChecked, so a check made by code skips the ldcCheck listener and does
	 * not reopen the input dialog.
	 */
	private boolean ignoreLdcChange = false;

	/**
	 * True when no _ID extra arrived and publisherId kept -1; it picks insert or update in
	 * saveRecord.
	 */
	private boolean isNew = false;
	private long publisherId = -1;
	/**
	 * Group row to preselect once the spinner cursor loads; 0 means none.
	 */
	private long groupId = 0;
	/**
	 * Becomes true after a group is created here and is returned under ActionBarRefresh in every
	 * result intent, including on cancel.
	 */
	private boolean refreshNeeded = false;
	
	private SimpleCursorAdapter adapter;
	private LoaderCallbacks<Cursor> loaderCallbacks;
	
	private MenuItem favoriteItem;
	private boolean favorite;
	private Tooltip hintDialog = null;

	/**
	 * Keeps the raw title for saving and the result, but shows the label
	 * ReportHelper.orTheocraticDefault builds from that title and the tpUser preference.
	 */
	private void setLdcTitle(String ldcTitle) {
		this.ldcTitle = ldcTitle;
		ldcCheck.setText(ReportHelper.orTheocraticDefault(ldcTitle, tpUser, context));
	}

	/**
	 * Wraps setChecked in the ignoreLdcChange guard so the listener treats the change as coming
	 * from code.
	 */
	private void setLdcChecked(boolean value) {
		ignoreLdcChange = true;
		ldcCheck.setChecked(value);
		ignoreLdcChange = false;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new PublisherCursorLoader(this, getPresenter(), args);
	}

	/**
	 * The adapter starts with a null cursor and receives rows only in onLoadFinished. initLoader
	 * reuses an existing loader 0 instead of querying again.
	 */
	public void loadGroupSpinner() {
		try {
			adapter = AppUtils.createNameAdapter(this, null);
			groupSpinner.setAdapter(adapter);
			groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Id -2 is the create-group row; selecting it opens the new-group dialog
					// instead of choosing a group.
					if (id == -2)
						resetGroupSelection();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});

			// Kept in a field so onNewGroup can restart loader 0 with the same callbacks.
			loaderCallbacks = this;
			getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() != 0)
			return;
		
		adapter.swapCursor(cursor);
		// Scans rows for the stored groupId and stops at the first match. If no row matches, the
		// selection is left unchanged. When groupId is 0 or the cursor is empty, the selection is
		// cleared with -1.
		if (groupId != 0 && cursor.moveToFirst()) {
			do {
				int index = cursor.getColumnIndex(BaseColumns._ID);
				if (groupId == cursor.getLong(index)) {
					groupSpinner.setSelection(cursor.getPosition());
					break;
				}
			}
			while (cursor.moveToNext());
		}
		else {
			groupSpinner.setSelection(-1);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 78 belongs to the contact picker and 627 to the place picker; results for
		// any other code are ignored.
		switch (requestCode) {
			case 78:
				contactButton.onActivityResult(resultCode, data);
				break;
			case 627:
				placePicker.onPlaceResult(resultCode, data);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setTitleWithLanguage(this, R.string.loc_Publisher_2);
		setContentView(R.layout.activity_publisher_save);

		context = this;		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The LDC checkbox is hidden unless prefLDC is set, and a prefDistance of 0 hides the
		// distance checkbox below.
		useLdc = prefs.getBoolean("prefLDC", false);
		tpUser = prefs.getString("prefTPUser", "");
		distance = prefs.getInt("prefDistance", 0);
		
		firstNameInput = (EditText) findViewById(R.id.txtFirstName);
		middleNameInput = ((EditText) findViewById(R.id.txtMiddleName));
		lastNameInput = ((EditText) findViewById(R.id.txtLastName));
		contactButton = ((ButtonContact) findViewById(R.id.BtnContact));
		groupSpinner = (Spinner) findViewById(R.id.spinGrupo);
		pioneerCheck = ((CheckBox) findViewById(R.id.chkPioneer));
		servantCheck = ((CheckBox) findViewById(R.id.chkServant));
		elderCheck = ((CheckBox) findViewById(R.id.chkElder));
		anointedCheck = ((CheckBox) findViewById(R.id.chkAnointed));
		disfellowshipCheck = ((CheckBox) findViewById(R.id.chkDisfellowshipped));
		birthDate = ((EditTextDate) findViewById(R.id.txtDateBirth));
		baptismDate = ((EditTextDate) findViewById(R.id.txtDateBapt));
		numberInput = ((EditTextNumber) findViewById(R.id.txtNumber));
		maleRadio = ((RadioButton) findViewById(R.id.rdoMale));
		femaleRadio = ((RadioButton) findViewById(R.id.rdoFemale));
		deafCheck = ((CheckBox) findViewById(R.id.chkDeaf));
		blindCheck = ((CheckBox) findViewById(R.id.chkBlind));
		disabledCheck = ((CheckBox) findViewById(R.id.chkDisabled));
		monthlyCheck = ((CheckBox) findViewById(R.id.chkIsMonthly));
		report15Check = ((CheckBox) findViewById(R.id.chkReport15Increments));
		ldcCheck = ((CheckBox) findViewById(R.id.chkUseLDC));
		distanceCheck  = ((CheckBox) findViewById(R.id.chkUseDistance));
		if (distance == 0)
			distanceCheck.setVisibility(View.GONE);
		else distanceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// While checked, the label shows the distance from preferences; unchecking
				// restores the plain field name.
				distanceCheck.setText(
						isChecked ? ReportHelper.getPioneerDistanceLabel(distance) : R.string.loc_prefFields_Distance);
			}
		});
		mobileInput = ((EditText) findViewById(R.id.txtMobile));
		homeInput = ((EditText) findViewById(R.id.txtHome));
		workInput = ((EditText) findViewById(R.id.txtWork));
		emailInput = ((EditText) findViewById(R.id.txtEmail));
		placePicker = (EditTextPlace) findViewById(R.id.editTextPlace);
		notesInput = ((EditText) findViewById(R.id.TxtNotes));

		String currentProfile = ReportHelper.getProfileName(this);
		boolean isPublisher = ReportHelper.isPublisher(this, currentProfile);
		// A publisher profile hides the layoutS21 section. Other profiles see the monthly-report
		// tooltip, and non-secretaries also lose the deaf and blind boxes.
		if (isPublisher) {
			findViewById(R.id.layoutS21).setVisibility(View.GONE);
		}
		else {
			// The tooltip keeps appearing on each open until the user confirms the
			// don't-show-again dialog, which stores report_monthly_hint3.
			if (!prefs.getBoolean("report_monthly_hint3", false)) {
				hintDialog = new Tooltip.Builder(this)
						.anchorView(monthlyCheck).text(R.string.com_moreInformation_2).gravity(getResources().getBoolean(R.bool.com_isLandscape) ? Gravity.END : Gravity.BOTTOM)
						.cancelable(false).showArrow(true).animated(true)
						.clickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppUtils.showDontShowAgainDialog(
										PublisherDetailSave.this,
										R.string.loc_only_monthly_report,
										ErrorReporter.joinStrings(PublisherDetailSave.this, R.string.loc_only_monthly_report_tooltip1,
												new int[]{R.string.loc_only_monthly_report_tooltip2}),
										new AppUtils.ConfirmCallback() {
									@Override
									public void onConfirmed() {
										SharedPreferences.Editor prefsEdit = prefs.edit();
										prefsEdit.putBoolean("report_monthly_hint3", true);
										// commit writes synchronously, so the flag is stored
										// before the dialog closes.
										prefsEdit.commit();
									}
								});
							}
						})
						.build();
				hintDialog.show();
				AppUtils.hideKeyboardOnStart(this);
			}
			
			if (!ReportHelper.isSecretary(this, currentProfile)) {
				deafCheck.setVisibility(View.GONE);
				blindCheck.setVisibility(View.GONE);
			}
		}
		
		// For each phone, email and birthday field, a value from the picked contact overwrites the
		// form. When the contact lacks a value, a non-empty form value is copied into the contact
		// data instead. The two sides therefore end up merged.
		contactButton.attach(this, new ButtonContact.ContactEditListener() {
			@Override
			public void onContactEdited(ButtonContact.ContactData originalContact, ButtonContact.ContactData contact) {
				ButtonContact.bindContactNameFields(originalContact, contact,
						firstNameInput, middleNameInput, lastNameInput);
				if (originalContact.mobilePhone != null)
					mobileInput.setText(originalContact.mobilePhone);
				else if (!StringUtils.isEmpty(mobileInput))
					contact.mobilePhone = mobileInput.getText().toString();
				if (originalContact.homePhone != null)
					homeInput.setText(originalContact.homePhone);
				else if (!StringUtils.isEmpty(homeInput))
					contact.homePhone = homeInput.getText().toString();
				if (originalContact.workPhone != null)
					workInput.setText(originalContact.workPhone);
				else if (!StringUtils.isEmpty(workInput))
					contact.workPhone = workInput.getText().toString();
				if (originalContact.email != null)
					emailInput.setText(originalContact.email);
				else if (!StringUtils.isEmpty(emailInput))
					contact.email = emailInput.getText().toString();
				placePicker.syncFields(originalContact, contact);
				// A birthday counts only when present and set; an unset one lets the form's date
				// flow back to the contact.
				if (originalContact.birthday != null && !originalContact.birthday.isUnset())
					birthDate.setDate(originalContact.birthday);
				else if (!birthDate.isEmpty())
					contact.birthday = birthDate.getDate();
			}
		});

		Bundle extras = getIntent().getExtras();    	
		// Without an _ID extra the activity stays in create mode.
		if (extras != null && extras.containsKey(BaseColumns._ID))
			publisherId = extras.getLong(BaseColumns._ID);

		isNew = (publisherId == -1);
		// On recreation only the LDC state is restored here, and nothing is reread from the
		// extras. The remaining saved fields come back in onRestoreInstanceState.
		if (savedInstanceState != null) {
			restoreLdcChecked(savedInstanceState);
			restoreLdcTitle(savedInstanceState);
		} else if (isNew) {
			contactButton.resetContact();
			// Only a new record reads idGroup from the extras, which may be absent;
			// -2 is mapped to 0 so the create-group entry is never preselected.
			if (extras != null && extras.containsKey("idGroup")) {
				groupId = extras.getLong("idGroup");
				if (groupId == -2)
					groupId = 0;
			}
			// A new record starts as a favorite only under a publisher profile.
			favorite = isPublisher;
		}
		else {
			// Reads Favorite, idGroup and both dates from the extras, so the caller must pass them
			// with the same keys used for saved state.
			restoreState(extras);
			contactButton.setContactUris(
					extras.getString("IdContact"),
					extras.getString("thumbnailUri"));
			firstNameInput.setText(extras.getString("FirstName"));
			middleNameInput.setText(extras.getString("MiddleName"));
			lastNameInput.setText(extras.getString("LastName"));
			pioneerCheck.setChecked(AppUtils.intToBoolean(extras.getInt("Pioneer")));
			servantCheck.setChecked(AppUtils.intToBoolean(extras.getInt("Servant")));
			elderCheck.setChecked(AppUtils.intToBoolean(extras.getInt("Elder")));
			anointedCheck.setChecked(AppUtils.intToBoolean(extras.getInt("Anointed")));
			disfellowshipCheck.setChecked(AppUtils.intToBoolean(extras.getInt("disfellowshipped")));
			// A missing Numero leaves the number field empty instead of showing 0.
			if (extras.containsKey("Numero"))
				numberInput.setText(String.valueOf(extras.getInt("Numero")));
			else numberInput.getText().clear();
			// SexMF 1 checks male and 0 checks female; a missing value gives -1, so neither is
			// checked.
			maleRadio.setChecked((extras.getInt("SexMF", -1)) == 1);
			femaleRadio.setChecked((extras.getInt("SexMF", -1)) == 0);
			deafCheck.setChecked(AppUtils.intToBoolean(extras.getInt("Deaf")));
			blindCheck.setChecked(AppUtils.intToBoolean(extras.getInt("Blind")));
			disabledCheck.setChecked(AppUtils.intToBoolean(extras.getInt("Disabled")));
			monthlyCheck.setChecked(AppUtils.intToBoolean(extras.getInt("IsMonthly")));
			report15Check.setChecked(AppUtils.intToBoolean(extras.getInt("Report15Increments")));
			restoreLdcChecked(extras);
			restoreLdcTitle(extras);
			distanceCheck.setChecked(AppUtils.intToBoolean(extras.getInt("UseDistance")));
			mobileInput.setText(extras.getString("PhoneMobile"));
			homeInput.setText(extras.getString("PhoneHome"));
			workInput.setText(extras.getString("PhoneWork"));
			emailInput.setText(extras.getString("Email"));
			placePicker.setText(extras);
			notesInput.setText(extras.getString("Notes"));
			AppUtils.hideKeyboardOnStart(this);
		}
		
	    // Runs after groupId is settled so onLoadFinished can preselect that group.
	    loadGroupSpinner();
	    
	    // The servant and elder listeners are attached only after the fields are filled, so loaded
	    // values do not trigger them. Checking either box forces male and clears the other;
	    // unchecking changes nothing.
	    servantCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		if (isChecked) {
	    			maleRadio.setChecked(true);
			        if (elderCheck.isChecked())
			        	elderCheck.setChecked(false);
	    		}
	    	}
		});
	    
	    elderCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		if (isChecked) {
	    			maleRadio.setChecked(true);
			        if (servantCheck.isChecked())
			        	servantCheck.setChecked(false);
	    		}
	    	}
		});
	    
	    if (!useLdc)
			ldcCheck.setVisibility(View.GONE);
		else
			ldcCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton view, boolean isChecked) {
					// A user check is undone at once and replaced by an input dialog. onOkClicked
					// then stores the title and checks the box through the guard. Unchecking needs
					// no dialog.
					if (isChecked && !ignoreLdcChange) {
						view.setChecked(false);
						AppUtils.showNamedInputDialogRes(
								PublisherDetailSave.this.currentTitle(),
								R.string.loc_prefFields,
								R.string.loc_prefFields_TheocraticProjects_2,
								PublisherDetailSave.this, 0, PublisherDetailSave.this);
					}
				}
			});
		
		// The disabled checkbox appears only when editing an existing record.
		if (isNew) {
            getSupportActionBar().setSubtitle(R.string.com_new_2);
			disabledCheck.setVisibility(View.GONE);
		}
		else {
			getSupportActionBar().setSubtitle(getResources().getString(R.string.com_menu_edit, ""));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.com_save_cancel, menu);
		// Menu id 2 is the favorite toggle handled in onOptionsItemSelected.
		favoriteItem = menu.add(0, 2, 0, R.string.loc_favorite);
		MenuItemCompat.setShowAsAction(favoriteItem,
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Needs favoriteItem, which exists only after this menu is created.
		updateFavoriteIcon();
		return true;
	}

	@Override
	public void onDestroy() {
		releaseHint();
		// The database is opened lazily by getPresenter and closed here, after loader 0, which
		// queries it, is destroyed.
		getSupportLoaderManager().destroyLoader(0);
		if (presenter != null) {
			presenter.close();
			presenter = null;
		}
		super.onDestroy();
	}

	/**
	 * Inserts the group and makes it the current groupId. Loader 0 is then restarted so the
	 * spinner reloads and onLoadFinished selects the new row. The CANCELED result carries
	 * refreshNeeded, so the caller learns of the new group even if the user backs out.
	 */
	@Override
	public long onNewGroup(String name, View calledView) {
		groupId = getPresenter().addPublisherGroup(name);
		LoaderManager loaderManager = getSupportLoaderManager();
		if (loaderManager.hasRunningLoaders())
			loaderManager.destroyLoader(0);
		loaderManager.restartLoader(0, null, loaderCallbacks);
		refreshNeeded = true;
		setResult(RESULT_CANCELED, createResultIntent());
		return groupId;
	}

	@Override
	public void onOkClicked(int actionCode, String input) {
		setLdcTitle(input);
		setLdcChecked(true);
		ldcCheck.requestFocus();
		AppUtils.hideSoftKeyboard(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.com_menu_save:
			// saveRecord runs first because for a new record it assigns publisherId, which the
			// alarm and result intent then use.
			if (saveRecord()) {
				scheduleAlarmForRecord();
				Intent data = createResultIntent();
				data.putExtra(BaseColumns._ID, publisherId);
				new ReportHelper.PublisherState(
					publisherId,
					AppUtils.joinNameFieldsFull(context, firstNameInput, middleNameInput, lastNameInput),
					AppUtils.boolToInt(monthlyCheck.isChecked()),
					AppUtils.boolToInt(pioneerCheck.isChecked()),
					AppUtils.boolToInt(report15Check.isChecked()),
					AppUtils.boolToInt(ldcCheck.isChecked()),
					ldcTitle,
					AppUtils.boolToInt(distanceCheck.isChecked()),
					AppUtils.boolToInt(favorite),
					false, true)
				.putIntoIntent(data);
				setResult(RESULT_OK, data);
				finish();
				return true;
			}
			else
				ErrorReporter.showSaveFailed(this);
			return true;
		case R.id.com_menu_cancel:
			setResult(RESULT_CANCELED, createResultIntent());
			finish();
			return true;
		case 2:
			favorite = !favorite;
			updateFavoriteIcon();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
		// Request code 78 finishes a contact pick and 780 resolves the stored contact URI. Nothing
		// happens unless AppUtils.onPermissionResult accepts the grant results.
		if (AppUtils.onPermissionResult(this, grantResults)) {
			switch (requestCode) {
				case 78:
					contactButton.applyPickedContact();
					break;
				case 780:
					contactButton.resolveContactUri();
					break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Restores favorite, groupId and both dates through the same restoreState used for edit
		// extras, plus the contact and place widgets.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
			contactButton.restoreState(savedInstanceState);
			placePicker.restoreState(savedInstanceState);
			refreshNeeded = savedInstanceState.getBoolean("ActionBarRefresh", false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("Favorite", AppUtils.boolToInt(favorite));
		// Saves the group currently selected in the spinner rather than the groupId field, so a
		// selection changed by the user survives recreation.
		outState.putLong("idGroup", AppUtils.getSelectedSpinnerId(groupSpinner));
		outState.putBoolean("ActionBarRefresh", refreshNeeded);
		contactButton.saveState(outState);
		placePicker.saveState(outState);
		birthDate.saveState(outState, "Birth");
		baptismDate.saveState(outState, "Bapt");
		// These keys match the ones restoreLdcChecked and restoreLdcTitle read in onCreate.
		outState.putInt("UseLDC", AppUtils.checkedAsInt(ldcCheck));
		outState.putString("TitleLDC", ldcTitle);
	}

	/**
	 * Returns false when the first name fails validation or an exception is reported. A new record
	 * succeeds when the insert returns an id other than -1; an edit returns the result of
	 * updatePublisher.
	 */
	private boolean saveRecord() {
		try {
			if (validateNameInput()) {
				if (isNew) {
					publisherId = getPresenter().addPublisher(
						firstNameInput.getText().toString(),
						middleNameInput.getText().toString(),
						lastNameInput.getText().toString(),
						contactButton.getContactUri(),
						contactButton.getThumbnailUri(),
						AppUtils.getSelectedSpinnerId(groupSpinner),
						AppUtils.boolToInt(favorite),
						AppUtils.checkedAsInt(pioneerCheck),
						AppUtils.checkedAsInt(servantCheck),
						AppUtils.checkedAsInt(elderCheck),
						birthDate.getDate(),
						maleRadio.isChecked(),
						femaleRadio.isChecked(),
						AppUtils.checkedAsInt(deafCheck),
						AppUtils.checkedAsInt(blindCheck),
						baptismDate.getDate(),
						AppUtils.checkedAsInt(anointedCheck),
						AppUtils.checkedAsInt(disfellowshipCheck),
						AppUtils.checkedAsInt(disabledCheck),
						AppUtils.checkedAsInt(monthlyCheck),
						AppUtils.checkedAsInt(report15Check),
						AppUtils.checkedAsInt(ldcCheck),
						ldcTitle,
						AppUtils.checkedAsInt(distanceCheck),
						mobileInput.getText().toString(),
						homeInput.getText().toString(),
						workInput.getText().toString(),
						emailInput.getText().toString(),
						placePicker,
						numberInput.getText().toString(),
						notesInput.getText().toString());
					return (publisherId != -1);
				}
				else {
					return getPresenter().updatePublisher(
						publisherId,
						firstNameInput.getText().toString(),
						middleNameInput.getText().toString(),
						lastNameInput.getText().toString(),
						contactButton.getContactUri(),
						contactButton.getThumbnailUri(),
						AppUtils.getSelectedSpinnerId(groupSpinner),
						AppUtils.boolToInt(favorite),
						AppUtils.checkedAsInt(pioneerCheck),
						AppUtils.checkedAsInt(servantCheck),
						AppUtils.checkedAsInt(elderCheck),
						birthDate.getDate(),
						maleRadio.isChecked(),
						femaleRadio.isChecked(),
						AppUtils.checkedAsInt(deafCheck),
						AppUtils.checkedAsInt(blindCheck),
						baptismDate.getDate(),
						AppUtils.checkedAsInt(anointedCheck),
						AppUtils.checkedAsInt(disfellowshipCheck),
						AppUtils.checkedAsInt(disabledCheck),
						AppUtils.checkedAsInt(monthlyCheck),
						AppUtils.checkedAsInt(report15Check),
						AppUtils.checkedAsInt(ldcCheck),
						ldcTitle,
						AppUtils.checkedAsInt(distanceCheck),
						mobileInput.getText().toString(),
						homeInput.getText().toString(),
						workInput.getText().toString(),
						emailInput.getText().toString(),
						placePicker,
						numberInput.getText().toString(),
						notesInput.getText().toString());
				}
			}
		}
		catch(Exception e) {
			ErrorReporter.report(e, PublisherDetailSave.this);
		}
		return false;
	}

	private boolean validateNameInput() {
		return AppUtils.validateRequired(
				firstNameInput, this, true);
	}
	
	/**
	 * When the checkbox still shows the default theocratic-projects label, returns tpUser, or null
	 * if that is empty. Otherwise it returns the label text. The result is passed to the LDC input
	 * dialog.
	 */
	private String currentTitle() {
		if (ldcCheck.getText().toString().equals(
				getString(R.string.loc_prefFields_TheocraticProjects_2))) {
			if (!StringUtils.isNullOrEmpty(tpUser))
				return tpUser;
			else
				return null;
		}
		else return ldcCheck.getText().toString();
	}
	
	private void releaseHint() {
		if (hintDialog != null) {
			hintDialog.dismiss();
			hintDialog = null;
		}
	}

	private void resetGroupSelection() {
		AppUtils.createNewGroupDialog(this);
		// Clears the selection so the create-group row does not stay chosen while the dialog is
		// open.
		groupSpinner.setSelection(AdapterView.INVALID_POSITION);
	}

	private Intent createResultIntent() {
		Intent intent = new Intent();
		intent.putExtra("ActionBarRefresh", refreshNeeded);
		return intent;
	}

	/**
	 * Shared by edit extras and saved state. Missing keys give 0, which means not favorite and no
	 * group.
	 */
	private void restoreState(Bundle map) {
		favorite = AppUtils.intToBoolean(map.getInt("Favorite"));
		groupId = map.getLong("idGroup");
		birthDate.restoreState(map, "Birth");
		baptismDate.restoreState(map, "Bapt");
	}

	private void restoreLdcChecked(Bundle extras) {
		setLdcChecked(AppUtils.intToBoolean(
				extras.getInt("UseLDC")));
	}

	private void restoreLdcTitle(Bundle savedInstanceState) {
		setLdcTitle(savedInstanceState.getString(
				"TitleLDC"));
	}
	
	private void scheduleAlarmForRecord() {
		// The date is copied because scheduleAlarm shifts it in place with addYears and addMonths.
		scheduleAlarm(this, publisherId, baptismDate.getDate().copy(), disabledCheck.isChecked());
	}

	private void updateFavoriteIcon() {
		favoriteItem.setIcon(favorite ? R.drawable.ic_star_white_36px 
				: R.drawable.ic_star_border_white_36px);
	}

	private ReportDatabase presenter;
	/**
	 * Opens the database on first use; onDestroy closes it and clears the field.
	 */
	private ReportDatabase getPresenter() {
		if (presenter == null) { 
			presenter = new ReportDatabase(this, false);
			presenter.open();
		}
		return presenter;
	}

	/**
	 * Must match the scheduling path. On API 21 and above it cancels the job with id
	 * offsetForRecord. Older versions cancel the PendingIntent built by createAlarmIntent with the
	 * same request code.
	 */
	public static void cancelAlarm(Context context, long recordId) {
		if (Build.VERSION.SDK_INT >= 21)
			AlarmReceiver.getJobScheduler(context)
					.cancel(ReportHelper.offsetForRecord(recordId));
		else {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
			am.cancel(PublisherDetailSave.createAlarmIntent(context, recordId)); 
		}
	}

	/**
	 * For a baptism in month M of year Y, the cut-off is month M+1 of year Y+1. If the cut-off is
	 * before today or the record is disabled, any reminder is cancelled. Otherwise the trigger is
	 * month M-1 of year Y+1.
	 */
	public static void scheduleAlarm(Context context, long recordId,
			DateUtils.CalendarDate baptismDate, boolean disabled) {
		baptismDate.addYears(1);
		baptismDate.addMonths(1);
		if (!baptismDate.isOnOrAfter(DateUtils.today()) || disabled)
			cancelAlarm(context, recordId);
		else {
			// trigger one month before the first anniversary of the baptism
			baptismDate.addMonths(-2); 
			long time = baptismDate.toCalendar().getTimeInMillis();
			Calendar now = Calendar.getInstance();
			// Covers the case where the trigger date has passed but the cut-off has not, so the
			// reminder still fires shortly.
			if (time < now.getTimeInMillis()) // do not set in past
				time = now.getTimeInMillis() + 5000; // a few seconds from now
			if (Build.VERSION.SDK_INT >= 21) {
				now.setTimeInMillis(time);
				AlarmReceiver.scheduleNewlyBaptizedJob(context, now, 60 * 6, recordId);
			}
			else {
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
				// RTC fires at the given wall-clock time but does not wake a sleeping device.
				am.set(AlarmManager.RTC, time, PublisherDetailSave.createAlarmIntent(context, recordId));
			}
		}
	}

	public static PendingIntent createAlarmIntent(Context context, long recordId) {
		Intent intent = new Intent(context, AlarmReceiver.class); 
		intent.setAction("com.service.newlybaptized.notify");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("idPublisher", recordId);
		// Using offsetForRecord as the request code keeps one PendingIntent per record.
		// FLAG_UPDATE_CURRENT refreshes its extras when it is built again.
		return PendingIntent.getBroadcast(context, ReportHelper.offsetForRecord(recordId), intent, PendingIntent.FLAG_UPDATE_CURRENT); 
	}
}
