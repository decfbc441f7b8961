/*
 * Creates or edits an interested person. onAttach keeps the host activity, and onCreate takes the
 * arguments and builds the PublisherState used to open the ReportDatabase. onCreateView fills the
 * form from saved state, from an existing record (arguments holding "_id") or from defaults for a
 * new one, then starts loader 0, which lists groups in the spinner. onLoadFinished selects the
 * spinner row whose _id equals groupId. save() validates and then inserts or updates through the
 * same lazily opened database, which onDestroy closes only after destroying the loader that
 * queries it.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.RecordFragment;
import com.service.common.widgets.ButtonContact;
import com.service.placepicker.EditTextPlace;

public class InterestedSaveFragment extends RecordFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Stores the new id in groupId so that onLoadFinished selects the new group once the reload
	 * finishes. A running loader is destroyed first so the restart begins a fresh query.
	 */
	public long addGroup(String name)
	{
		// Create the group
		groupId = getDataStore().addInterestedGroup(name);

		// Refresh the groups list
		LoaderManager manager = activity.getSupportLoaderManager();
		if (manager.hasRunningLoaders())
			manager.destroyLoader(0);
		manager.restartLoader(0, null, loaderCallbacks);

		// Return the new group id
		return groupId;
	}

	private ButtonContact contactView;
	private EditText firstNameEdit;
	private EditText lastNameEdit;
	private CheckBox disabledCheck;
	private CheckBox studentCheck;
	private EditText mobileEdit;
	private EditText homeEdit;
	private EditText workEdit;
	private EditText emailEdit;
	private EditTextPlace placeEdit;
	private EditText notesEdit;
	private Spinner groupSpinner;
	/**
	 * Zero means no group; onLoadFinished then clears the spinner selection.
	 */
	private long groupId = 0;
	private ReportHelper.PublisherState paramsHolder;
	private ReportDatabase dataStore;
	private InterestedDetailSave activity;
	/**
	 * Assigned in initGroupSpinner. addGroup passes it to restartLoader, so it must be set by
	 * then.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
	private SimpleCursorAdapter groupAdapter;

	/**
	 * Opened lazily and closed in onDestroy(); the loader holds this same instance.
	 */
	private ReportDatabase getDataStore()
	{
		// Only the first call opens the store; later calls, including from the loader, share that
		// instance.
		if (dataStore == null)
		{
			dataStore = new ReportDatabase(context, false, paramsHolder);
			dataStore.open();
		}
		return dataStore;
	}

	private String getFullName()
	{
		return AppUtils.joinNameFields(context, firstNameEdit, lastNameEdit);
	}

	private void showNewGroupDialog()
	{
		AppUtils.createNewGroupDialog(activity);
		// Moves the selection off the row that opened the dialog.
		groupSpinner.setSelection(-1);
	}

	private void restoreGroupId(Bundle savedInstanceState)
	{
		// Bundle.getLong returns 0 for a missing key, which means no group.
		groupId = savedInstanceState.getLong("idGroup");
	}

	public void finishWithResult()
	{
		// The result carries the record id, the name built from the two edit fields and favorite
		// as an int.
		Intent data = activity.buildResultIntent();
		data.putExtra("_id", recordId);
		data.putExtra("FullName", getFullName());
		data.putExtra("Favorite", AppUtils.boolToInt(activity.favorite));
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The loader receives the shared store instead of opening its own.
		return new InterestedLoader(context, getDataStore(), args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_interested_save, container, false);

		firstNameEdit = (EditText) view.findViewById(R.id.txtFirstName);
		lastNameEdit = (EditText) view.findViewById(R.id.txtLastName);
		contactView = (ButtonContact) view.findViewById(R.id.BtnContact);
		groupSpinner = (Spinner) view.findViewById(R.id.spinGrupo);
		disabledCheck = (CheckBox) view.findViewById(R.id.chkDisabled);
		studentCheck = (CheckBox) view.findViewById(R.id.chkStudent);
		mobileEdit = (EditText) view.findViewById(R.id.txtMobile);
		homeEdit = (EditText) view.findViewById(R.id.txtHome);
		workEdit = (EditText) view.findViewById(R.id.txtWork);
		emailEdit = (EditText) view.findViewById(R.id.txtEmail);
		placeEdit = (EditTextPlace) view.findViewById(R.id.editTextPlace);
		notesEdit = (EditText) view.findViewById(R.id.TxtNotes);

		// For each phone and the email, a value from the new contact overwrites the field. When
		// the new contact has none and the field holds text, that text is copied into contactOld.
		contactView.attach(activity, new ButtonContact.ContactEditListener() {
			@Override
			public void onContactEdited(ButtonContact.ContactData contactNew, ButtonContact.ContactData contactOld) {
				// Set names
				ButtonContact.bindContactFields(contactNew, contactOld, firstNameEdit, lastNameEdit);
				
				// Set phones
				if (contactNew.mobilePhone != null)
					mobileEdit.setText(contactNew.mobilePhone);
				else if (!StringUtils.isEmpty(mobileEdit))
					contactOld.mobilePhone = mobileEdit.getText().toString();

				if (contactNew.homePhone != null)
					homeEdit.setText(contactNew.homePhone);
				else if (!StringUtils.isEmpty(homeEdit))
					contactOld.homePhone = homeEdit.getText().toString();

				if (contactNew.workPhone != null)
					workEdit.setText(contactNew.workPhone);
				else if (!StringUtils.isEmpty(workEdit))
					contactOld.workPhone = workEdit.getText().toString();

				if (contactNew.email != null)
					emailEdit.setText(contactNew.email);
				else if (!StringUtils.isEmpty(emailEdit))
					contactOld.email = emailEdit.getText().toString();
				
				placeEdit.syncFields(contactNew, contactOld);
			}
		});

		studentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The action bar title switches between the student and interested captions as the
				// box is toggled.
				activity.getSupportActionBar().setTitle(isChecked ? R.string.loc_Student : R.string.loc_Interested);
			}
		});

		// When recreated, only groupId and the contact button state are restored here.
		if (savedInstanceState != null)
		{
			restoreGroupId(savedInstanceState);
			this.contactView.restoreState(savedInstanceState);
		}
		else if (arguments.containsKey("_id"))
		{
			restoreGroupId(arguments);
			this.contactView.setContactUris(arguments.getString("IdContact"), arguments.getString("thumbnailUri"));

			firstNameEdit.setText(arguments.getString("FirstName"));
			lastNameEdit.setText(arguments.getString("LastName"));
			disabledCheck.setChecked(AppUtils.intToBoolean(arguments.getInt("Disabled")));
			studentCheck.setChecked(AppUtils.intToBoolean(arguments.getInt("Student")));
			groupId = arguments.getLong("idGroup");
			mobileEdit.setText(arguments.getString("PhoneMobile"));
			homeEdit.setText(arguments.getString("PhoneHome"));
			workEdit.setText(arguments.getString("PhoneWork"));
			emailEdit.setText(arguments.getString("Email"));
			placeEdit.setText(arguments);
			notesEdit.setText(arguments.getString("Notes"));

			AppUtils.hideKeyboardOnStart(activity);
		}
		else
		{
			this.contactView.resetContact();
			
			groupId = arguments.getLong("idGroup");
			// -2 is the id that onItemSelected treats as the new-group row, so a new record starts
			// with no group instead.
			if (groupId == -2L)
				groupId = 0L;

			// favorite follows whether the Student key is present, not its value.
			if (arguments.containsKey("Student")) {
				studentCheck.setChecked(arguments.getBoolean("Student"));
				activity.favorite = true;
			}
			else {
				activity.favorite = false;	
			}
			
			if (arguments.containsKey("FirstName"))
				firstNameEdit.setText(arguments.getString("FirstName"));
		}
		// Runs after groupId is settled so that onLoadFinished can select the matching row.
		initGroupSpinner();

		// New records hide the disabled and student boxes.
		if (hasNoRecord())
		{
			disabledCheck.setVisibility(View.GONE);
			studentCheck.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	protected void onRecordChanged()
	{
	}

	public void onContactResult(int resultCode, Intent data)
	{
		contactView.onActivityResult(resultCode, data);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = (InterestedDetailSave) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = getActivity();
		arguments = getArguments();
		paramsHolder = new ReportHelper.PublisherState(arguments);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		groupAdapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// Only loader 0, the group list, is handled.
		if (loader.getId() != 0)
			return;

		groupAdapter.swapCursor(data);

		// Walks the rows comparing each _id with groupId. For example, with groupId 7 and rows
		// whose _id values are 3 and 7, position 1 is selected. If no row matches, the selection
		// is left unchanged.
		if (groupId != 0L && data.moveToFirst())
		{
			// Search correct data
			do
			{
				if (groupId == data.getLong(data.getColumnIndex("_id")))
				{
					// Set corresponding position
					groupSpinner.setSelection(data.getPosition());
					break;
				}
			} while (data.moveToNext());
		}
		else
		{
			groupSpinner.setSelection(-1);
		}
	}

	public boolean save()
	{
		try
		{
			// A failed validation falls through to the final return false.
			if (validate())
			{
				if (hasNoRecord())
				{
					recordId = getDataStore().addInterested(
							firstNameEdit.getText().toString(),
							lastNameEdit.getText().toString(),
							contactView.getContactUri(),
							contactView.getThumbnailUri(),
							AppUtils.getSelectedSpinnerId(groupSpinner),
							AppUtils.boolToInt(studentCheck.isChecked()),
							AppUtils.boolToInt(activity.favorite),
							AppUtils.boolToInt(disabledCheck.isChecked()),
							mobileEdit.getText().toString(),
							homeEdit.getText().toString(),
							workEdit.getText().toString(),
							emailEdit.getText().toString(),
							placeEdit,
							notesEdit.getText().toString());
					// An insert that returns -1 reports failure.
					return recordId != -1L;
				}
				else
				{
					return getDataStore().updateInterested(recordId, firstNameEdit.getText().toString(), lastNameEdit.getText().toString(), contactView.getContactUri(),
							contactView.getThumbnailUri(), AppUtils.getSelectedSpinnerId(groupSpinner), AppUtils.checkedAsInt(studentCheck),
							AppUtils.boolToInt(activity.favorite), AppUtils.checkedAsInt(disabledCheck), mobileEdit.getText().toString(),
							homeEdit.getText().toString(), workEdit.getText().toString(), emailEdit.getText().toString(), placeEdit, notesEdit.getText().toString());
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception is reported, and save then returns false.
			ErrorReporter.report(ex, context);
		}

		return false;
	}

	public boolean validate()
	{
		boolean res = true;

		// The running result is passed in and returned, so further required fields could be
		// chained; only the first name is checked.
		res = AppUtils.validateRequired(firstNameEdit, context, res);

		return res;
	}

	public void initGroupSpinner()
	{
		try
		{
			groupAdapter = AppUtils.createNameAdapter(context, null);
			groupSpinner.setAdapter(groupAdapter);
			groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Choosing the row with id -2 opens the new-group dialog.
					if (id == -2L)
						InterestedSaveFragment.this.showNewGroupDialog();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			loaderCallbacks = this;
			// initLoader reuses loader 0 if it already exists, whereas addGroup forces a reload.
			activity.getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
		}
		catch (Exception ex)
		{
			ErrorReporter.report(ex, context);
		}
	}

	public void applyPickedContact()
	{
		this.contactView.applyPickedContact();
	}

	public void refreshContact()
	{
		this.contactView.resolveContactUri();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		activity = null;
	}

	public void onPlaceResult(int resultCode, Intent data)
	{
		placeEdit.onPlaceResult(resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the spinner's current id rather than the groupId field, so a choice the user made
		// survives recreation.
		outState.putLong("idGroup", AppUtils.getSelectedSpinnerId(groupSpinner));
	}

	@Override
	public void onDestroy()
	{
		// The loader is destroyed before the store that it queries is closed.
		activity.getSupportLoaderManager().destroyLoader(0);
		// The reference is cleared after closing, so a later getDataStore call would open a fresh
		// store.
		if (dataStore != null)
		{
			dataStore.close();
			dataStore = null;
		}

		super.onDestroy();
	}
	
	/**
	 * Runs the group query on the store it was given, off the main thread.
	 */
	public static final class InterestedLoader extends CursorLoader
	{
		private ReportDatabase store;

		public InterestedLoader(Context context, ReportDatabase store, Bundle arguments)
		{
			super(context);
			this.store = store;
		}

		@Override
		public Cursor loadInBackground()
		{
			Cursor c = store.queryInterestedGroups(false, true, true, false);

			if (c != null)
				c.getCount(); // Activate execution immediately
			return c;
		}
	}
}
