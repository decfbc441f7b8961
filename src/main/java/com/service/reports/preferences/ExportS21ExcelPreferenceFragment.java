/*
 * Loads the preference screen for exporting S21 data to Excel from an XML resource, then passes an
 * ExportS21ExcelPreference built on this fragment to setPreferenceBase.
 */
package com.service.reports.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.reports.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExportS21ExcelPreferenceFragment extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_export_s21_excel);

        // The resource is loaded first, so its preferences already exist when this fragment is
        // handed to ExportS21ExcelPreference.
        setPreferenceBase(new ExportS21ExcelPreference(this));
    }
}
