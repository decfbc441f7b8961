/*
 * Drives the general settings screen: profile choice, distance unit, a theocratic-projects
 * checkbox with a user-entered title, the interested and publisher group pickers, and the report
 * reminder. LoadPreferences, run by both constructors, looks up each entry by key, sets its first
 * summary and attaches listeners that persist values through the inherited saveSettings or react
 * to changes. The two group pickers are static and take the activity as an argument; their list
 * screens come back through onActivityResult under request codes 1015 and 1016. A lazily opened
 * ReportDatabase serves the interested picker and is released in close.
 */
package com.service.reports.preferences;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.service.util.ErrorReporter;
import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SimpleMenuPreference;
import com.service.reports.AlarmReceiver;
import com.service.reports.InterestedListActivity;
import com.service.reports.PublisherListActivity;
import com.service.reports.R;
import com.service.reports.ReportDatabase;
import com.service.reports.ReportHelper;

public class GeneralPreference extends PreferenceBase implements AppUtils.TextInputCallback {

    /**
     * The distance unit is stored as an int, the profile as a string index into
     * R.array.userProfile_list, and the custom projects title under KEY_prefTPUser.
     */
    public static final String KEY_prefDistance = "prefDistance";
    public static final String KEY_prefConfProfile = "prefConfProfile2";
    public static final String KEY_prefLDC = "prefLDC";
    public static final String KEY_prefTPUser = "prefTPUser";
    public static final String KEY_prefConfRemindReport = "prefConfRemindReport";
    private ListPreference prefConfProfile;
    private SimpleMenuPreference prefDistance;
    private CheckBoxPreference prefTheocraticProjects;
    private String prefTitleLDC;
    /**
     * Opened on first use by getmDbHelper and closed and cleared by close.
     */
    private ReportDatabase mDbHelper;

    public GeneralPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public GeneralPreference(PreferenceFragment fragment) {
        super(fragment);
        LoadPreferences();
    }

    private void LoadPreferences() {
        //Setup Profile
        prefConfProfile = (ListPreference) findPreference(KEY_prefConfProfile);
        setSummaryConfProfile();
        prefConfProfile.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the new profile be stored; the inherited restartActivity is
                // called instead of updating the summary here.
                restartActivity();
                return true;
            }
        });

        // Distance use
        prefDistance = (SimpleMenuPreference) findPreference(KEY_prefDistance);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The projects title falls back to the R.string.loc_LDC_2 text until the user enters one
        // through the dialog.
        prefTitleLDC = preferences.getString(KEY_prefTPUser, mContext.getString(R.string.loc_LDC_2));
        // Theocratic Projects
        prefTheocraticProjects = (CheckBoxPreference) findPreference(KEY_prefLDC);
        setSummaryTheocraticProjects();
        prefTheocraticProjects.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the box on is vetoed by returning false and replaced by a title dialog;
                // onOkClicked checks it later without reaching this listener again, because
                // setChecked on a preference does not call its change listener. If onOkClicked
                // never runs, the box stays unchecked; turning it off is accepted as is.
                if (newValue.equals(true)) {
                    // Checked state is set after Ok is clicked in the dialog
                    AppUtils.showNamedInputDialogRes(prefTitleLDC, R.string
                            .loc_prefFields, R
                            .string.loc_prefFields_TheocraticProjects_2, mActivity, 0,
                            GeneralPreference.this);
                    return false;
                }
                return true;
            }
        });

        // Distance use
        setDistanceSummary(preferences.getInt(KEY_prefDistance, DONT_USE_ID));
        prefDistance.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Menu menu = prefDistance.getSimpleMenu();
                // The menu item ids are the same constants that get stored, so the clicked id can
                // be shown and saved directly.
                menu.add(0, DONT_USE_ID, 0, R.string.loc_prefFields_NotUsed_2);
                menu.add(0, USE_MILES_ID, 0, R.string.loc_prefDistance_Miles);
                menu.add(0, USE_KM_ID, 0, R.string.loc_prefDistance_Km);

                prefDistance.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // For example, picking Km shows the Km label and stores 2.
                        setDistanceSummary(id);
                        savePrefDistance(id);
                        return true;
                    }
                });
                prefDistance.showSimpleMenu();
                return true;
            }
        });

        // Manage Interested
        PreferenceScreen pref = (PreferenceScreen) findPreference("prefConfInterestedGroups");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Uses the cached helper, opening it on the first click; it stays open until
                // close.
                OpenListGroupsInterested(getmDbHelper(), mActivity);
                return true;
            }
        });

        // Manage Publishers
        pref = (PreferenceScreen) findPreference("prefConfPublisherGroups");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                OpenListGroupsService(mActivity);
                return true;
            }
        });

        CheckBoxPreference cbPref = (CheckBoxPreference) findPreference(KEY_prefConfRemindReport);
        cbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.equals(true)) {
                    // Checking schedules the reminder and shows the protected-apps notice;
                    // unchecking cancels it. Returning true stores the new state either way.
                    AlarmReceiver.scheduleReportReminder(mContext, true);
                    AppUtils.showProtectedAppsNotice(mContext);
                } else {
                    AlarmReceiver.cancelReportReminder(mContext);
                }
                return true;
            }
        });
    }

    /**
     * Distance menu ids and stored values; 0 is also the default when nothing is stored.
     */
    public static final int DONT_USE_ID = 0;
    public static final int USE_MILES_ID = 1;
    public static final int USE_KM_ID = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; 1015 and 1016 are the codes used by the interested
        // and publisher list launches below, and both go to ReportHelper, with any exception
        // reported instead of propagated.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1015:
                case 1016:
                    try {
                        ReportHelper.onPublisherListResult(requestCode, resultCode, data, mActivity);
                    } catch (Exception ex) {
                        ErrorReporter.report(ex, mActivity);
                    }
                    break;
            }
        }
    }

    /**
     * Shows the interested groups in a cursor picker backed by the caller's helper, which must
     * already be open; delete, rename and new-group actions go straight to that helper, and
     * searching opens the interested list in multi-selection mode for that group id under request
     * code 1015.
     */
    public static void OpenListGroupsInterested(final ReportDatabase mDbHelper, final Activity mActivity) {
        // Resets the shared pending list ids before a new picker session starts.
        ReportHelper.pendingListIds = "";

        AppUtils.showCursorPickerRes(mDbHelper.queryInterestedGroups(false, true, false, false), R.string.loc_prefConfInterestedGroupsTitle, mActivity, new AppUtils.GroupSearchListener() {
            @Override
            public boolean onDeleteGroup(long id) {
                return mDbHelper.deleteInterestedGroup(id);
            }

            @Override
            public boolean onEditGroup(long id, String name, View v) {
                return mDbHelper.saveInterestedGroup(id, name);
            }

            @Override
            public void onSearchClick(long id) {
                Intent interestedListIntent = new Intent(mActivity, InterestedListActivity.class);
                interestedListIntent.putExtra("ForMultiSelection", true);
                interestedListIntent.putExtra("Interested", true);
                interestedListIntent.putExtra("Student", true);
                interestedListIntent.putExtra("IdParent", id);
                mActivity.startActivityForResult(interestedListIntent, 1015);
            }

            @Override
            public long onNewGroup(String groupName, View v) {
                return ReportHelper.insertRecordLinkPending(groupName, mDbHelper);
            }
        });
    }

    /**
     * Unlike the interested picker, this one owns its databases: one helper supplies the picker's
     * query and is closed in finally once showCursorPickerRes returns, while each delete, rename
     * or new-group callback opens its own helper, closes it in finally, and on error reports and
     * returns false or -1 instead of throwing. Search uses request code 1016.
     */
    public static void OpenListGroupsService(final Activity mActivity) {
        ReportHelper.pendingListIds = "";

        final ReportDatabase dbHelper = new ReportDatabase(mActivity, true);
        try {
            dbHelper.open();
            AppUtils.showCursorPickerRes(dbHelper.queryPublisherGroups(false, true, false, false), R.string.loc_ServiceGroup_plural, mActivity, new AppUtils.GroupSearchListener() {
                @Override
                public boolean onDeleteGroup(long id) {
                    ReportDatabase dbHelper = new ReportDatabase(mActivity, false);
                    try {
                        dbHelper.open();
                        return dbHelper.deletePublisherGroup(id);
                    } catch (Exception ex) {
                        ErrorReporter.report(ex, mActivity);
                        return false;
                    } finally {
                        dbHelper.close();
                    }
                }

                @Override
                public boolean onEditGroup(long id, String name, View v) {
                    ReportDatabase dbHelper = new ReportDatabase(mActivity, false);
                    try {
                        dbHelper.open();
                        return dbHelper.renamePublisherGroup(id, name);
                    } catch (Exception ex) {
                        ErrorReporter.report(ex, mActivity);
                        return false;
                    } finally {
                        dbHelper.close();
                    }
                }

                @Override
                public void onSearchClick(long id) {
                    Intent publisherListIntent = new Intent(mActivity, PublisherListActivity.class);
                    publisherListIntent.putExtra("ForMultiSelection", true);
                    publisherListIntent.putExtra("IdParent", id);
                    mActivity.startActivityForResult(publisherListIntent, 1016);
                }

                @Override
                public long onNewGroup(String groupName, View v) {
                    ReportDatabase dbHelper = new ReportDatabase(mActivity, false);
                    try {
                        dbHelper.open();
                        return ReportHelper.updateRecordLinkPending(groupName, dbHelper);
                    } catch (Exception ex) {
                        ErrorReporter.report(ex, mActivity);
                        return -1;
                    } finally {
                        dbHelper.close();
                    }
                }
            });
        } catch (Exception ex) {
            ErrorReporter.report(ex, mActivity);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Ids other than the three constants leave the summary unchanged.
     */
    private void setDistanceSummary(int id) {
        switch (id) {
            case USE_KM_ID:
                prefDistance.setSummary(R.string.loc_prefDistance_Km);
                break;
            case USE_MILES_ID:
                prefDistance.setSummary(R.string.loc_prefDistance_Miles);
                break;
            case DONT_USE_ID:
                prefDistance.setSummary(R.string.loc_prefFields_NotUsed_2);
                break;
        }
    }

    private void savePrefDistance(int value) {
        saveSettings(KEY_prefDistance, value);
    }

    //region Theocratic Projects
    @Override
    public void onOkClicked(int id, String text) {
        // Dialog callback for the projects title; the id argument is unused here. Stores and
        // persists the title, then checks the box and rebuilds the checked summary so it shows the
        // new title.
        this.prefTitleLDC = text;
        saveSettings(KEY_prefTPUser, text);
        prefTheocraticProjects.setChecked(true);
        setSummaryTheocraticProjects();
    }

    private void setSummaryTheocraticProjects() {
        prefTheocraticProjects.setSummaryOn(mContext.getString(R.string.loc_prefFields_TheocraticProjectsOn_2, prefTitleLDC));
    }
    //endregion

    //region Profile
    private void setSummaryConfProfile() {
        setSummaryConfProfile(prefConfProfile.getValue());
    }

    private void setSummaryConfProfile(String value) {
        // Maps the stored string to an index into R.array.userProfile_list, e.g. "1" shows the
        // second entry; a negative index or one past the end, such as "5" with three entries, sets
        // a null summary.
        int pos = AppUtils.parseIntOrZero(value);
        String[] entries = null;
        if (pos >= 0) {
            entries = mContext.getResources().getStringArray(R.array.userProfile_list);
            if (pos < entries.length)
                value = entries[pos];
            else
                value = null;
        } else {
            value = null;
        }
        prefConfProfile.setSummary(value);
    }
    //endregion

    private ReportDatabase getmDbHelper() {
        // Creates and opens the helper only once; later calls reuse it until close clears the
        // field.
        if (mDbHelper == null) {
            mDbHelper = new ReportDatabase(mActivity, false);
            mDbHelper.open();
        }
        return mDbHelper;
    }

    @Override
    public void close() {
        // Calls the inherited dispose first, then closes the cached helper and nulls it so a later
        // getmDbHelper call would open a fresh one.
        dispose();
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }
 }
