/*
 * Builds and drives the security settings screen, covering the PIN, fingerprint, lock timeout and
 * data-reset PIN options. The constructors run LoadPreferences, which finds the preferences, fills
 * in the timeout labels and attaches change listeners. Turning the PIN on or off, enabling
 * fingerprint, or enabling the reset PIN does not change the checkbox at once. Each starts
 * AuthenticationActivity with an operation ordinal and a request code, and onActivityResult sets
 * the checkbox only on RESULT_OK. Whether a PIN exists decides if the dependent options are
 * enabled and if the data-reset category is shown.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.util.ErrorReporter;
import com.service.common.AppResources;
import com.service.common.security.AuthenticationActivity;
import com.service.common.security.FingerprintHandler;

public class SecurityPreference extends PreferenceBase {
    public static final String Key_prefSecurityPin = "prefSecurityPin";
    private static final String Key_prefSecurityFingerprint = "prefSecurityFingerprint";
    /**
     * Key for the saved list position of the chosen timeout, while the list preference itself is
     * stored under Key_prefSecurityTimeout.
     */
    public static final String Key_prefSecurityTimeoutIndex = "prefSecurityTimeoutIndex";
    private static final String Key_prefSecurityTimeout = "prefSecurityTimeout";

    public static final String Key_prefDataResetPin= "prefDataResetPin";
    public static final String Key_prefDataReset = "prefDataReset";

    /**
     * Request codes sent with startActivityForResult and matched in onActivityResult, so they must
     * stay distinct.
     */
    private static final int DEFINE_PIN = 2;
    private static final int REMOVE_PIN = 3;
    private static final int ENABLED_FINGERPRINT = 4;
    private static final int DEFINE_RESETPIN =5;

    private CheckBoxPreference prefSecurityPin;
    private CheckBoxPreference prefSecurityFingerprint;
    private ListPreference prefSecurityTimeout;
    private CheckBoxPreference prefDataResetPin;
    private PreferenceCategory prefDataReset;

    public SecurityPreference(PreferenceActivity preferenceActivity) {
        super(preferenceActivity);
        LoadPreferences();
    }
    public SecurityPreference(PreferenceFragment preferenceFragment) {
        super(preferenceFragment);
        LoadPreferences();
    }

    /**
     * Static read that works without this screen and returns false when the key was never written.
     */
    public static boolean GetFingerprintEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(Key_prefSecurityFingerprint, false);
    }

    /**
     * True only on API 23 or higher when FingerprintHandler reports fingerprint as available; any
     * exception is reported and counts as unavailable.
     */
    private boolean IsFingerPrintAvailable() {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                FingerprintManager fpManager = mContext.getSystemService(FingerprintManager.class);
                FingerprintHandler fingerprintHandler = new FingerprintHandler(fpManager, null, null, null);
                if (fingerprintHandler.isFingerprintAvailable())
                    return true;
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e, mActivity);
        }
        return false;
    }

    private void LoadPreferences()
    {
        prefSecurityPin = (CheckBoxPreference)findPreference(Key_prefSecurityPin);
        prefSecurityFingerprint = (CheckBoxPreference)findPreference(Key_prefSecurityFingerprint);
        prefSecurityTimeout = (ListPreference)findPreference(Key_prefSecurityTimeout);
        prefDataResetPin = (CheckBoxPreference)findPreference(Key_prefDataResetPin);
        prefDataReset = (PreferenceCategory) findPreference(Key_prefDataReset);

        // The eleven display labels, in order; the list's stored entry values must match them in
        // count and order, because the summary indexes these entries by the value's position.
        CharSequence[] timeouts = {
                mContext.getResources().getString(AppResources.StringIds.com_timelimit_seconds,1),
                mContext.getResources().getString(AppResources.StringIds.com_timelimit_seconds,15),
                mContext.getResources().getString(AppResources.StringIds.com_timelimit_seconds,30),
                mContext.getResources().getString(AppResources.StringIds.com_timelimit_seconds,60),
                mContext.getResources().getString(AppResources.StringIds.com_timelimit_minutes,2),
                mContext.getResources().getString(AppResources.StringIds.com_timelimit_minutes,3),
                mContext.getResources().getString(AppResources.StringIds.com_timelimit_minutes,5),
                mContext.getResources().getString(AppResources.StringIds.com_timelimit_minutes,10),
                mContext.getResources().getString(AppResources.StringIds.com_timelimit_minutes,15),
                mContext.getResources().getString(AppResources.StringIds.com_timelimit_minutes,30),
                mContext.getResources().getString(AppResources.StringIds.com_timelimit_minutes,60)
        };
        prefSecurityTimeout.setEntries(timeouts);
        // Shows the summary for the stored value at once, which also saves its index.
        setSummarySecurityTimeout();
        prefSecurityTimeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the entry value string of the picked item, and returning true lets
                // the list store it.
                setSummarySecurityTimeout((String) newValue);
                return true;
            }
        });

        // The initial checkbox and dependent options follow whether a PIN is stored, not the saved
        // checkbox value.
        if (AuthenticationActivity.hasPin(mContext)) {
            prefSecurityPin.setChecked(true);
            setEnabledPreferenceSecurity(true);
        } else {
            prefSecurityPin.setChecked(false);
            setEnabledPreferenceSecurity(false);
        }

        prefDataResetPin.setChecked(AuthenticationActivity.hasResetPin(mContext));

        prefSecurityPin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is a Boolean, so equals(true) matches the autoboxed Boolean.TRUE.
                if(newValue.equals(true)) {
                    //define pin
                    Intent intent = new Intent(mActivity, AuthenticationActivity.class);
                    // The mode is passed as an enum ordinal, so AuthenticationActivity must read
                    // it back using the same enum order.
                    intent.putExtra("operation", AuthenticationActivity.AuthMode.DefinePin.ordinal());
                    startActivityForResult(intent, DEFINE_PIN);
                    //返回false表示需要等待pin输入框处理才更改
                } else {
                    //remove pin
                    Intent intent = new Intent(mActivity, AuthenticationActivity.class);
                    intent.putExtra("operation", AuthenticationActivity.AuthMode.RemovePin.ordinal());
                    startActivityForResult(intent, REMOVE_PIN);
                    //返回false表示需要等待pin输入框处理才更改
                }
                return false;
            }
        });
        if (IsFingerPrintAvailable()) {
            prefSecurityFingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Enabling first requires a confirmation in AuthenticationActivity, while
                    // unchecking is accepted immediately by returning true.
                    if(newValue.equals(true)) {
                        //define fingerprint
                        Intent intent = new Intent(mActivity, AuthenticationActivity.class);
                        intent.putExtra("operation", AuthenticationActivity.AuthMode.ConfirmOperation.ordinal());
                        startActivityForResult(intent, ENABLED_FINGERPRINT);
                        return false;
                    }

                    return true;
                }
            });
        } else {
            // Without fingerprint support, the option is removed from the "prefSecurity" category
            // so it cannot be toggled.
            Preference prefSecurityFingerprint = findPreference(Key_prefSecurityFingerprint);
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("prefSecurity");
            preferenceCategory.removePreference(prefSecurityFingerprint);
        }

        prefDataResetPin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning this on first shows a warning, and only the positive button starts
                // AuthenticationActivity, so cancelling leaves the box unchecked; turning it off
                // clears the stored reset-PIN data and accepts the change at once.
                if(newValue.equals(true)) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(AppResources.StringIds.com_Warning_2)
                            .setMessage(ErrorReporter.formatString(mContext, AppResources.StringIds.com_dataReset_Warning, new int[]{AppResources.StringIds.com_continue_2}))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //单击“确定”按钮，启动认证界面
                                    Intent intent = new Intent(mActivity, AuthenticationActivity.class);
                                    intent.putExtra("operation", AuthenticationActivity.AuthMode.DefineResetPin.ordinal());
                                    startActivityForResult(intent, DEFINE_RESETPIN);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();

                    return false;
                } else {
                    AuthenticationActivity.clearResetPinData(mContext);
                    return true;
                }
            }
        });
    }

    /**
     * Enables the fingerprint, timeout and reset-PIN options only when a PIN exists, and adds or
     * removes the whole data-reset category to match.
     */
    private void setEnabledPreferenceSecurity(boolean hasPin) {
        prefSecurityFingerprint.setEnabled(hasPin);
        prefSecurityTimeout.setEnabled(hasPin);
        prefDataResetPin.setEnabled(hasPin);
        if (hasPin) {
            addPreference(prefDataReset);
        } else {
            removePreference(prefDataReset);
        }
    }
    private void setSummarySecurityTimeout() {
        String val = prefSecurityTimeout.getValue();
        setSummarySecurityTimeout(val);
    }

    /**
     * Maps a stored value to its label; a null or unknown value gives -1 from findIndexOfValue and
     * falls back to index 2, the label built from 30 seconds.
     */
    private void setSummarySecurityTimeout(String val) {
        int index = prefSecurityTimeout.findIndexOfValue(val);
        if (index == -1) index = 2;
        // The index is saved each time the summary is refreshed, including on first load.
        saveSettings(Key_prefSecurityTimeoutIndex, index);
        prefSecurityTimeout.setSummary(prefSecurityTimeout.getEntries()[index]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When authentication is cancelled or fails, every checkbox stays as it was, because its
        // change listener had returned false.
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    case DEFINE_PIN:
                        // setChecked stores the new state without calling the change listener
                        // again, so no second AuthenticationActivity is started.
                        prefSecurityPin.setChecked(true);
                        setEnabledPreferenceSecurity(true);
                        break;
                    case REMOVE_PIN:
                        prefSecurityPin.setChecked(false);
                        setEnabledPreferenceSecurity(false);
                        break;
                    // Only the checked state is set here, since unchecking fingerprint is handled
                    // directly in its listener.
                    case ENABLED_FINGERPRINT:
                        prefSecurityFingerprint.setChecked(true);
                        break;
                    case DEFINE_RESETPIN:
                        prefDataResetPin.setChecked(true);
                        break;
                }
            } catch (Exception e) {
                ErrorReporter.reportError(e, mActivity);
            }
        }
    }
}
