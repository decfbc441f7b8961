/*
 * Binds the secretary preference screen: the reminder message texts for mobile and email, a
 * publisher shortcut, and, only for the secretary profile, the second attendance meeting checkbox
 * with its title and an attendance shortcut. For other profiles the secretary category is retitled
 * by profile and the attendance category is removed. Dialog input comes back through onOkClicked,
 * keyed by the KEY_ codes. Shortcut creation is repeated from onRequestPermissionsResult using the
 * PERMISSION_SHORTCUT_ codes.
 */
package com.service.reports.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.reports.AttendanceListActivity;
import com.service.reports.PublisherListActivity;
import com.service.reports.R;
import com.service.reports.ReportHelper;

public class SecretaryPreference extends PreferenceBase implements AppUtils.TextInputCallback
{
	// STATIC
	public static final int PERMISSION_SHORTCUT_PUBLISHER = 10, 
							PERMISSION_SHORTCUT_ATTENDANCE = 20; 

	// Key
	public static final int KEY_TITLE_ATTENDANCE2 = 1,
							KEY_MESSAGE_MOBILE = 2,
							KEY_MESSAGE_EMAIL = 3;
	
	public static final String KEY_prefSecretaryAttendance2 = "prefSecretaryAttendance2",
							   KEY_prefTitleAttendance2 = "prefTitleAttendance2";
	
	public static final String KEY_prefRemindMessageEmail = "prefRemindMessageEmail";
	public static final String KEY_prefRemindMessageMobile = "prefRemindMessageMobile";
	
	public static String GetMessageEmail(Context mContext)
	{		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Both reminder getters fall back to the same loc_prefRemindMessage default while their
		// key is unset.
		return sharedPref.getString(KEY_prefRemindMessageEmail, mContext.getString(R.string.loc_prefRemindMessage));
	}
	
	public static String GetMessageMobile(Context mContext)
	{		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sharedPref.getString(KEY_prefRemindMessageMobile, mContext.getString(R.string.loc_prefRemindMessage));
	}
	
	/**
	 * Maps a profile to a title resource: secretary_value gives loc_prefSecretary,
	 * ServiceGroupOverseer_value gives loc_prefGroupOverseer, and any other value gives
	 * loc_prefGroupServant. profile must be non-null because equals is called on it.
	 */
	public static int getResTitleSecretary(Context mContext, String profile)
	{
		// Secretary
		int resTitle;
		if(profile.equals(mContext.getString(R.string.secretary_value)))
		{
			resTitle = R.string.loc_prefSecretary;
		}// Group Overseer
		else if(profile.equals(mContext.getString(R.string.ServiceGroupOverseer_value)))
		{
			resTitle = R.string.loc_prefGroupOverseer;
		}// Group Servant
		else
		{
			resTitle = R.string.loc_prefGroupServant;
		}
		return resTitle;
	}
	
	//**** LOCAL ***
	
	private CheckBoxPreference prefAttendance2;
	/**
	 * Cached attendance title, "" until one is saved; it is loaded only in the secretary branch
	 * and updated by onOkClicked.
	 */
	private String prefTitleAttendance2;
	
	private PreferenceScreen prefRemindMessageMobile;
	private PreferenceScreen prefRemindMessageEmail;
	
	public SecretaryPreference(PreferenceActivity mActivity)
    {
		super(mActivity);
		LoadPreferences();
    }
	
	public SecretaryPreference(PreferenceFragment fragment)
    {
		super(fragment);
		LoadPreferences();
    }
	
	private void LoadPreferences()
	{
        // The publisher shortcut is bound for every profile.
        PreferenceScreen fShortcutPublisher = (PreferenceScreen) findPreference("prefConfPublisherShortcut");
		fShortcutPublisher.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference arg0) 
			{
				addShortCutPublisher();
				return true;
			}
		});
		
		prefRemindMessageMobile = (PreferenceScreen) findPreference(KEY_prefRemindMessageMobile);
		SetSummaryMessageMobile();
		prefRemindMessageMobile.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference preference) 
			{
				AppUtils.showTextInputDialog(GetMessageMobile(mContext), R.string.loc_prefRemindMessageTitle, R.string.loc_phoneMobile, mActivity, KEY_MESSAGE_MOBILE, SecretaryPreference.this);
				return true;
			}
		});
		
		prefRemindMessageEmail = (PreferenceScreen) findPreference(KEY_prefRemindMessageEmail);
		SetSummaryMessageEmail();
		prefRemindMessageEmail.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference preference) 
			{
				AppUtils.showTextInputDialog(GetMessageEmail(mContext), R.string.loc_prefRemindMessageTitle, R.string.loc_email_2, mActivity, KEY_MESSAGE_EMAIL, SecretaryPreference.this);
				return true;
			}
		});
        
        String profile = ReportHelper.getProfileName(mContext);
        // In this branch only, prefAttendance2 and the attendance shortcut are bound; otherwise
        // prefAttendance2 stays null.
        if(ReportHelper.isSecretary(mContext, profile))
        {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
			// The title is read before setSummaryAttendance2, which shows the field's value.
			prefTitleAttendance2 = sharedPref.getString(KEY_prefTitleAttendance2, "");
			prefAttendance2 = (CheckBoxPreference) findPreference(KEY_prefSecretaryAttendance2);
			setSummaryAttendance2();
			prefAttendance2.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if(newValue.equals(true))
					{
						
						// Returning false keeps the box unchecked; onOkClicked checks it once a
						// title is entered.
						AppUtils.showNamedInputDialogRes(prefTitleAttendance2, R.string.loc_meeting_attendance, R.string.loc_meeting_attendance2, mActivity, KEY_TITLE_ATTENDANCE2, SecretaryPreference.this);
						return false;
					}
					return true;
				}
			});
		
	        // Shortcut Attendance
	        PreferenceScreen fShortcutAttendance = (PreferenceScreen) findPreference("prefSecretaryAttendanceShortcut");
	        fShortcutAttendance.setOnPreferenceClickListener(new OnPreferenceClickListener() 
			{
				public boolean onPreferenceClick(Preference arg0) 
				{
					addShortCutAttendance();
					return true;
				}
			});
        }
        else
        {
        	PreferenceCategory fCatSecretary = (PreferenceCategory) findPreference("prefSecretary");
        	// Non-secretary profiles see the category titled by getResTitleSecretary, for example
        	// loc_prefGroupOverseer for the overseer profile.
        	fCatSecretary.setTitle(getResTitleSecretary(mContext, profile));
        	
        	PreferenceCategory fCatMeetingAttendance = (PreferenceCategory) findPreference("prefMeetingAttendance");
        	removePreference(fCatMeetingAttendance);
        }
	}
	
	private void saveMessageEmail(String message) 
	{
		prefRemindMessageEmail.setSummary(message);
		saveSettings(KEY_prefRemindMessageEmail, message);
	}
	
	private void saveMessageMobile(String message) 
	{
		prefRemindMessageMobile.setSummary(message);
		saveSettings(KEY_prefRemindMessageMobile, message);
	}

	private void SetSummaryMessageEmail()
	{
		prefRemindMessageEmail.setSummary(GetMessageEmail(mContext));
	}
	
	private void SetSummaryMessageMobile()
	{
		prefRemindMessageMobile.setSummary(GetMessageMobile(mContext));
	}

	private void setSummaryAttendance2()
	{
		// Only the checked-state summary shows the title; the unchecked summary comes from the
		// XML.
		prefAttendance2.setSummaryOn(prefTitleAttendance2);
	}

	private void addShortCutPublisher() 
	{
		AppUtils.addShortcut(mActivity, fPreference, PERMISSION_SHORTCUT_PUBLISHER, PublisherListActivity.class, R.string.loc_Publisher_plural, R.mipmap.ic_launcher_publishers);
	}
	
	private void addShortCutAttendance()
	{
		AppUtils.addShortcut(mActivity, fPreference, PERMISSION_SHORTCUT_ATTENDANCE, AttendanceListActivity.class, R.string.loc_meeting_attendance, R.mipmap.ic_launcher_attendance);
	}
	
	@Override
	public void onOkClicked(int inputType, String value)
	{
		switch (inputType) 
		{
			case KEY_TITLE_ATTENDANCE2:
				// The field is updated before setSummaryAttendance2, which reads it; this case is
				// reached only from the dialog opened in the secretary branch.
				this.prefTitleAttendance2 = value;
				saveSettings(KEY_prefTitleAttendance2, prefTitleAttendance2);
				prefAttendance2.setChecked(true);
				setSummaryAttendance2();
				break;
			case KEY_MESSAGE_EMAIL:
				saveMessageEmail(value);
				break;
			case KEY_MESSAGE_MOBILE:
				saveMessageMobile(value);
				break;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// The shortcut is retried only when AppUtils.onPermissionResult accepts the grant results;
		// request codes it does not know are ignored.
		if(AppUtils.onPermissionResult(mActivity, grantResults))
		{
			switch (requestCode) 
			{
				case PERMISSION_SHORTCUT_PUBLISHER:
					addShortCutPublisher();
					break;
				case PERMISSION_SHORTCUT_ATTENDANCE:
					addShortCutAttendance();
					break;
			}
		}
	}
}
