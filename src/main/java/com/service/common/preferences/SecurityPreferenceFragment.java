/*
 * Inflates the security preferences XML and then wraps itself in a SecurityPreference, whose
 * constructor looks up those preferences, so inflation must come first.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.AppResources;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SecurityPreferenceFragment extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(AppResources.Xml.com_preferences_security);
        setPreferenceBase(new SecurityPreference(this));
    }
}
