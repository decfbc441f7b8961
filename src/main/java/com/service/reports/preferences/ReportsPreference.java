/*
 * Binds the reports preference screen to the default SharedPreferences. The static getters read
 * the saved email, SMS number, message begin and end texts, and the S4 file, each with its own
 * fallback. Turning on the email, SMS or S4 checkbox does not check it straight away. It opens an
 * input dialog or FileListActivity, and the box is checked only once a value comes back through
 * onOkClicked or onActivityResult. The contact Uri in data is shared by the activity-result,
 * permission-result and instance-state callbacks, so a contact can still be read after a
 * permission grant or after the screen is recreated.
 */
package com.service.reports.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.FileListActivity;
import com.service.common.preferences.PreferenceBase;
import com.service.reports.R;

public class ReportsPreference extends PreferenceBase implements AppUtils.TextInputCallback
{
	//***** STATIC *****

	private static final int GET_S4_FILE = 34;
	// Request codes of the contact pickers
	private static final int GET_CONTACT_MAIL = 30003;
	private static final int GET_CONTACT_SMS = 30005;
	// Key
	public static final String KeyEmailCheck = "prefReportsSendEmail",
							   KeyEmail = "prefReportsEmail",
							   KeySMSCheck = "prefReportsSendSMS",
							   KeyTextCheck = "prefReportsSendText",
							   KeySMS = "prefReportsSMS", 
							   KeyMessageBegin = "prefReportsMessageBegin", 
							   KeyMessageEnd = "prefReportsMessageEnd";
	/**
	 * Input-type codes passed to showTextInputDialog and matched in onOkClicked; they must stay
	 * distinct from GET_CONTACT_MAIL and GET_CONTACT_SMS because onOkClicked switches on all four.
	 */
	public static final int KEY_MESSAGEBEGIN = 2,
							KEY_MESSAGEEND = 3;
	
	// Data
	public static final String Key_Data = "data";
	public static final String KEY_prefReportS4 = "prefReportS4";
	/**
	 * Derived key, giving "prefReportS4File"; KEY_prefReportS4 stores only the enabled flag, while
	 * this key stores the chosen file name.
	 */
	public static final String KEY_prefExportS4File = KEY_prefReportS4 + "File";
	
	
	/**
	 * Returns "" when no address was ever saved; the value serves both as the checkbox summary and
	 * as the dialog's prefilled text.
	 */
	public static String GetDefaultSendEmail(Context mContext)
	{		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sharedPref.getString(KeyEmail, "");
	}
	
	public static String GetDefaultSendSMS(Context mContext)
	{		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sharedPref.getString(KeySMS, "");
	}
	
	public static String GetMessageBegin(Context mContext)
	{		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The localized default applies only while the key is absent; a stored empty string is
		// returned as it is.
		return sharedPref.getString(KeyMessageBegin, mContext.getString(R.string.loc_prefReportsMessageBeginDefault_2));
	}
	
	public static String GetMessageEnd(Context mContext)
	{		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sharedPref.getString(KeyMessageEnd, mContext.getString(R.string.loc_prefReportsMessageEndDefault_2));
	}
	
	public static String GetS4File(Context mContext)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sharedPref.getString(KEY_prefExportS4File, "");
	}
	
	/**
	 * False until the S4 checkbox has been enabled and persisted.
	 */
	public static boolean GetS4Enabled(Context mContext)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sharedPref.getBoolean(KEY_prefReportS4, false);
	}
		
	//**** LOCAL ***
	
	private Uri data;

	private CheckBoxPreference prefReportsSendEmail;
	private CheckBoxPreference prefReportsSendSMS;
	private PreferenceScreen prefReportsMessageBegin;
	private PreferenceScreen prefReportsMessageEnd;
	private CheckBoxPreference prefConfS4;
	private CheckBoxPreference prefReportsSendS4;
	
	/**
	 * Both constructors bind listeners at once, so the preference XML must already be loaded, as
	 * ReportsPreferenceFragment does before constructing this.
	 */
	public ReportsPreference(PreferenceActivity mActivity)
    {
		super(mActivity);
		LoadPreferences();
    }
	
	public ReportsPreference(PreferenceFragment fragment)
    {
		super(fragment);
		LoadPreferences();
    }
	
	/**
	 * Each key must exist in the loaded XML with the type it is cast to; the summaries are filled
	 * from stored values before any listener is attached.
	 */
	private void LoadPreferences()
	{
		prefReportsSendEmail = (CheckBoxPreference) findPreference(KeyEmailCheck);
		SetSummarySendEmail();
		prefReportsSendEmail.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// A true newValue means the user is checking the box; returning false rejects the
				// change so the box stays unchecked until SaveSendEmail(String) checks it.
				if(newValue.equals(true))
				{
					AppUtils.showNamedInputDialogShort(GetDefaultSendEmail(mContext), R.string.loc_prefReportsSend_2, R.string.loc_email_2, mActivity, ReportsPreference.this);
					return false;
				}
				// Unchecking is applied directly, and the stored address under KeyEmail is kept
				// for the next time.
				return true;
			}
		});
		
		prefReportsSendSMS = (CheckBoxPreference) findPreference(KeySMSCheck);
		SetSummarySendSMS();
		prefReportsSendSMS.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if(newValue.equals(true))
				{
					AppUtils.showPhoneInputDialog(GetDefaultSendSMS(mContext), R.string.loc_prefReportsSend_2, R.string.loc_SMS_2, mActivity, ReportsPreference.this);
					// Returning false keeps the box unchecked until SaveSendSMS(String) stores a
					// number and checks it.
					return false;
				}
				return true;
			}
		});
		
		prefReportsMessageBegin = (PreferenceScreen) findPreference(KeyMessageBegin);
		SetSummaryMessageBegin();
		prefReportsMessageBegin.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference preference) 
			{
				// The dialog is prefilled with the current text, and the edit comes back to
				// onOkClicked tagged KEY_MESSAGEBEGIN.
				AppUtils.showTextInputDialog(GetMessageBegin(mContext), R.string.loc_prefReportsMessage_2, R.string.loc_prefReportsMessageBeginTitle_2, mActivity, KEY_MESSAGEBEGIN, ReportsPreference.this);
				return true;
			}
		});
		
		prefReportsMessageEnd = (PreferenceScreen) findPreference(KeyMessageEnd);
		SetSummaryMessageEnd();
		prefReportsMessageEnd.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference preference) 
			{
				AppUtils.showTextInputDialog(GetMessageEnd(mContext), R.string.loc_prefReportsMessage_2, R.string.loc_prefReportsMessageEndTitle_2, mActivity, KEY_MESSAGEEND, ReportsPreference.this);
				return true;
			}
		});
		
        prefConfS4 = (CheckBoxPreference) findPreference(KEY_prefReportS4); 
        // The off summary is the PDF export hint formatted with the S4 label; the on summary is
        // set separately from the stored file name.
        prefConfS4.setSummaryOff(mContext.getString(R.string.pdf_prefExportPDFSummary, mContext.getString(R.string.loc_S4)));
        SetSummarySendS4();		
        prefConfS4.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        {
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				if (newValue.equals(true)) 
				{
					Intent i = new Intent(mContext, FileListActivity.class);
					// The stored file is handed over as the starting "DefaultFolder", and the list
					// is filtered to ".pdf".
					i.putExtra("DefaultFolder", GetS4File(mContext));
					i.putExtra("FilterExtension", ".pdf");
					startActivityForResult(i, GET_S4_FILE);
					// The box stays off until onActivityResult receives a file and checks it.
					return false;
				}
				return true;
			}
		});

	}
	
	/**
	 * Resolves the email address behind the stored contact Uri; an empty result leaves the
	 * summary, the checkbox and the settings untouched.
	 */
	private void SaveSendEmail()
	{
		String email = AppUtils.getContactEmail(mActivity, data);
		if(!StringUtils.isEmpty(email)) SaveSendEmail(email);
	}
	
	/**
	 * Updates the summary, checks the box and persists the value; setChecked does not call the
	 * change listener, so the dialog does not reopen.
	 */
	private void SaveSendEmail(String email) 
	{
		prefReportsSendEmail.setSummary(email);
		prefReportsSendEmail.setChecked(true);
		saveSettings(KeyEmail, email);
	}

	private void SaveSendSMS()
	{
		String phone = AppUtils.getContactPhone(mActivity, data);
		if(!StringUtils.isEmpty(phone)) SaveSendSMS(phone);
	}
	
	private void SaveSendSMS(String sms) 
	{
		prefReportsSendSMS.setSummary(sms);
		prefReportsSendSMS.setChecked(true);
		saveSettings(KeySMS, sms);
	}
	
	private void SetSummaryMessageBegin()
	{
		prefReportsMessageBegin.setSummary(GetMessageBegin(mContext));
	}
	
	private void SetSummaryMessageEnd()
	{
		prefReportsMessageEnd.setSummary(GetMessageEnd(mContext));
	}
	
	private void SetSummarySendEmail()
	{
		prefReportsSendEmail.setSummary(GetDefaultSendEmail(mContext));
	}
	
	private void SetSummarySendS4()
	{
		String fileName = GetS4File(mContext);
		// summaryOn is only overwritten when a name is stored, so with none the XML's own on
		// summary stays.
		if(!StringUtils.isEmpty(fileName)) prefConfS4.setSummaryOn(fileName);
	}
	
	private void SetSummarySendSMS()
	{
		prefReportsSendSMS.setSummary(GetDefaultSendSMS(mContext));
	}
	
	private void saveMessageBegin(String beginMessage) 
	{
		prefReportsMessageBegin.setSummary(beginMessage);
		saveSettings(KeyMessageBegin, beginMessage);
	}
	
	private void saveMessageEnd(String endMessage) 
	{
		prefReportsMessageEnd.setSummary(endMessage);
		saveSettings(KeyMessageEnd, endMessage);
		
	}
	
 	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
 	{
        // Cancelled or failed results are ignored, leaving every preference as it was.
        if(resultCode==Activity.RESULT_OK)
        {
        	switch (requestCode) 
    		{
    		case GET_CONTACT_MAIL:
    			try
    			{
    				// The Uri is stored before it is read, so a later permission result can repeat
    				// SaveSendEmail on the same contact.
    				this.data = data.getData();
    				SaveSendEmail();
    			}
    			catch(Exception err)
    			{
    				// Any exception during the lookup, such as a null result Intent, is reported
    				// instead of ending the activity.
    				ErrorReporter.report(err, mActivity);
    			}
    			break;
    		case GET_CONTACT_SMS:
    			try
    			{
    				this.data = data.getData();
    				SaveSendSMS();
    			}
    			catch(Exception err)
    			{
    				ErrorReporter.report(err, mActivity);
    			}
    			break;
    		
    		case GET_S4_FILE:
    			try
    			{
    				// The name is saved first because SetSummarySendS4 reads it back from
    				// preferences; missing extras throw and end up in the catch.
    				saveSettings(KEY_prefExportS4File, data.getExtras().getString("FileName"));
        			SetSummarySendS4();
        			prefConfS4.setChecked(true);
    			}
    			catch(Exception err)
    			{
    				ErrorReporter.report(err, mActivity);
    			}
    			break;
        	}
        }
	}

	/**
	 * Dispatches dialog results by input type: the contact codes save an address or number, and
	 * codes 2 and 3 save the message texts. Any other code is ignored.
	 */
	@Override
	public void onOkClicked(int inputType, String value)
	{
		switch (inputType) 
		{
		case GET_CONTACT_MAIL:
			SaveSendEmail(value);
			break;
		case GET_CONTACT_SMS:
			SaveSendSMS(value);
			break;
		case KEY_MESSAGEBEGIN:
			saveMessageBegin(value);
			break;
		case KEY_MESSAGEEND:
			saveMessageEnd(value);
			break;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Retries the contact lookup only when AppUtils.onPermissionResult accepts the grant
		// results; it reads the contact Uri already stored in data.
		if(AppUtils.onPermissionResult(mActivity, grantResults))
		{
			switch (requestCode) 
			{
			case GET_CONTACT_MAIL:
				SaveSendEmail();
				break;
			case GET_CONTACT_SMS:
				SaveSendSMS();
				break;
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
        // A missing or empty entry leaves data as it was, normally null.
        String uri = savedInstanceState.getString(Key_Data);
        if(!StringUtils.isEmpty(uri)) 
        {
        	data = Uri.parse(uri);
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Nothing is written while data is null, which matches the empty check in
		// onRestoreInstanceState.
		if(data!=null) outState.putString(Key_Data, data.toString());
	}
}
