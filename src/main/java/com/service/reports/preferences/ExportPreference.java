/*
 * Builds the export settings screen and offers static readers for the stored export values. On
 * construction, LoadPreferences finds preferences by key and attaches listeners to them. Folder
 * entries and enable checkboxes start FileListActivity with a request code, and onActivityResult
 * saves the returned "FileName" under the matching key, refreshes the summary and, for checkboxes,
 * checks them. The S21 spreadsheet is created on first open by copying a bundled asset and writing
 * localized labels and cell comments into it, and reset deletes it so the next open rebuilds it.
 * Opening and resetting the spreadsheet both pass through a storage-permission check, and
 * onRequestPermissionsResult repeats the action once the permission is granted.
 */
package com.service.reports.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.norvevo.excel.SheetExporter;
import com.service.common.AppUtils;
import com.service.common.FileListActivity;
import com.service.common.files.FileExporter;
import com.service.common.preferences.PreferenceBase;
import com.service.reports.R;
import com.service.reports.ReportHelper;

import java.io.File;

/**
 * Relies on PreferenceBase for mContext, mActivity, findPreference, saveSettings, openPreference
 * and startActivityForResult. Results come back only through the two overridden callbacks at the
 * end.
 */
public class ExportPreference extends PreferenceBase {

    //#region Variables

    private static final int GET_S21_FILE = 30;
    /**
     * Request codes for FileListActivity. onActivityResult switches on them, so each must differ
     * from the others and from any other code routed to this screen. The *_FILE codes end with a
     * checkbox being checked, while the *_FOLDER codes only store a path.
     */
    private static final int GET_S21_FOLDER = 31;
    private static final int GET_S1_FILE = 32;
    private static final int GET_S1_FOLDER = 33;
    private static final int GET_S88_FILE = 35;
    private static final int GET_S88_FOLDER = 36;
    /**
     * Picker code for the general export folder, whose value is stored under
     * "prefExportXlsFolder".
     */
    private static final int GET_XLS_FOLDER = 10;

    /**
     * Keys into the default SharedPreferences. The public static getters read the same keys, so
     * other code can get these values without building this screen.
     */
    public static final String KEY_prefExportS1 = "prefExportS1";
    public static final String KEY_prefExportS1File = "prefExportS1File";
    public static final String KEY_prefExportS1Folder = "prefExportS1Folder";
    public static final String KEY_prefExportS21 = "prefExportS21";
    public static final String KEY_prefExportS21File = "prefExportS21File";
    public static final String KEY_prefExportS21Folder = "prefExportS21Folder";

    /**
     * Only this screen uses this key, to find the spreadsheet entry, and only inside the secretary
     * branch of LoadPreferences.
     */
    private static final String KEY_prefExportS21Excel = "prefExportS21Excel";

    public static final String KEY_prefExportS88 = "prefExportS88";
    public static final String KEY_prefExportS88File = "prefExportS88File";
    public static final String KEY_prefExportS88Folder = "prefExportS88Folder";

    /**
     * Permission request codes. onRequestPermissionsResult maps them back to openS21Excel and
     * ResetS21Excel, so a granted prompt resumes the action that asked for it.
     */
    public static final int PERMISSION_OPEN_S21EXCEL = 210;
    public static final int PERMISSION_RESET_S21EXCEL = 212;

    /**
     * Widgets cached by LoadPreferences. prefConfS1, prefConfS88, prefExportS1Folder,
     * prefExportS88Folder and prefExportS21Excel are assigned only for secretary users and stay
     * null otherwise, so code that touches them must only be reachable from listeners installed in
     * that same branch.
     */
    private CheckBoxPreference prefConfS1;
    private CheckBoxPreference prefConfS21;
    private CheckBoxPreference prefConfS88;
    private PreferenceScreen prefExportS1Folder;
    private PreferenceScreen prefExportS21Excel;
    private PreferenceScreen prefExportS21ExcelFolder;
    private PreferenceScreen prefExportS21Folder;
    private PreferenceScreen prefExportS88Folder;
    private PreferenceScreen prefExportXlsFolder;

    //#endregion

    //#region Constructor

    @SuppressWarnings("deprecation")
    public ExportPreference (PreferenceActivity activity){
        // LoadPreferences runs after super because it uses mContext and findPreference, which come
        // from the base class.
        super(activity);

        LoadPreferences();
    }

    public ExportPreference (PreferenceFragment fragment)
    {
        // Same setup as the activity constructor, for a fragment host.
        super(fragment);

        LoadPreferences();
    }

    //#endregion

    //#region Methods

    //#region DeleteFiles

    private boolean DeleteFilesS21Excel(){

        // An absent file counts as already deleted, so a reset also succeeds before the
        // spreadsheet was ever created. Otherwise the result is whatever FileExporter.deleteFile
        // reports.
        File file = GetFileS21Excel(mContext);

        return !file.exists() || FileExporter.deleteFile(mContext, file);
    }

    //#endregion

    //#region Get

    public static String GetExportS1Folder (Context context){

        // Reads the stored folder string, or an empty string when unset, and lets
        // FileExporter.resolveFolder turn it into a File. Its absolute path becomes the folder
        // entry's summary.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String folder = preferences.getString(KEY_prefExportS1Folder, "");

        return FileExporter.resolveFolder(context, folder).getAbsolutePath();
    }
    /**
     * Same lookup as GetExportS1Folder, but the key is written as a literal equal to
     * KEY_prefExportS21Folder and the File itself is returned. SetSummaryExportS21Folder takes its
     * absolute path.
     */
    public static File GetExportS21Folder(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String folder = prefs.getString("prefExportS21Folder", "");

        return FileExporter.resolveFolder(context, folder);
    }
    /**
     * Same lookup as GetExportS1Folder, using the S88 folder key.
     */
    public static String GetExportS88Folder(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String folder = prefs.getString(KEY_prefExportS88Folder, "");

        return FileExporter.resolveFolder(context, folder).getAbsolutePath();
    }
    
    /**
     * Passes permissionCode through to FileExporter.copyAssetToFile. The copy can return null, and
     * every caller here checks for that.
     */
    private static File GetFileAsset(Activity context, File to, String ASSET_FILE, int permissionCode){
      return FileExporter.copyAssetToFile(context, to, ASSET_FILE, permissionCode);
    }

    /**
     * Returns the S21 spreadsheet and creates it when absent. An existing file is returned
     * untouched, so the labels below are written only once, when the asset is first copied. To get
     * fresh labels the file must be removed, as ResetS21Excel does.
     */
    public static File GetFileS21Excel(Activity activity, int permissionCode){

        File to = GetFileS21Excel(activity);

        if (!to.exists()){
            to = GetFileAsset(activity, to, "PrintToS21.xls", permissionCode);

            // The if has no braces, so the whole try/catch is skipped when the copy returned null,
            // and null is then returned.
            if (to != null)
            try{
                SheetExporter exporter = new SheetExporter(activity);

                // If the workbook cannot be opened, the copied asset is kept without labels and is
                // still returned.
                if (exporter.openWorkbook(to))
                {
                    // Each label is fetched once and used twice: as fixed text in the template and
                    // as a comment on the cell the user's settings assign to that field.
                    String title = activity.getString(R.string.loc_prefExportS21Title);
                    String male = activity.getString(R.string.loc_male);
                    String female = activity.getString(R.string.loc_female);
                    String name = StringUtils.getLabel(activity, R.string.com_name_2);
                    String address = StringUtils.getLabel(activity, R.string.com_address);
                    String phoneHome = StringUtils.getLabel(activity, R.string.loc_phoneNumber);
                    String phoneMobile = StringUtils.getLabel(activity, R.string.loc_phoneMobile);
                    String birthDate = StringUtils.getLabel(activity, R.string.loc_BirthDate);
                    String baptismDate = StringUtils.getLabel(activity, R.string.loc_BaptismDate);
                    String anointedOS = StringUtils.formatLabel(activity, StringUtils.concat(activity.getString(R.string.loc_Anointed), " / ", activity.getString(R.string.loc_OtherSheep)));
                    String elder = activity.getString(R.string.loc_Elder);
                    String servant = activity.getString(R.string.loc_Servant);
                    String pioneerReg = activity.getString(R.string.loc_PioneerReg_2);

                    // These coordinates are constants tied to the bundled template, not to the
                    // user's cell settings.
                    exporter.setTextAt(9, 0, title);

                    exporter.setTextAt(48, 0, male);
                    exporter.setTextAt(48, 3, female);

                    exporter.setTextAt(1, 6, name);
                    exporter.setTextAt(1, 7, address);
                    exporter.setTextAt(1, 8, phoneHome);
                    exporter.setTextAt(25, 8, phoneMobile);
                    exporter.setTextAt(46, 8, birthDate);

                    exporter.setTextAt(1, 11, baptismDate);
                    exporter.setTextAt(33, 11, anointedOS);
                    exporter.setTextAt(44, 11, pioneerReg);
                    exporter.setTextAt(44, 10, elder);
                    exporter.setTextAt(49, 10, servant);

                    // Column headings and month names, written in their fixed places in the
                    // template.
                    String serviceYear = activity.getString(R.string.com_serviceYear);

                    String placements = activity.getString(R.string.loc_Placements);
                    String videos = activity.getString(R.string.loc_Video);
                    String hours = activity.getString(R.string.com_time_hour_2_plural);
                    String returnVisits = activity.getString(R.string.loc_ReturnVisit_plural);
                    String bibleStudies = activity.getString(R.string.loc_BibleStudy_plural);
                    String notes = activity.getString(R.string.com_notes_2);

                    String september = activity.getString(R.string.com_MonthsSeptember_2);
                    String october = activity.getString(R.string.com_MonthsOctober_2);
                    String november = activity.getString(R.string.com_MonthsNovember_2);
                    String december = activity.getString(R.string.com_MonthsDecember_2);
                    String january = activity.getString(R.string.com_MonthsJanuary_2);
                    String february = activity.getString(R.string.com_MonthsFebruary_2);
                    String march = activity.getString(R.string.com_MonthsMarch_2);
                    String april = activity.getString(R.string.com_MonthsApril_2);
                    String may = activity.getString(R.string.com_MonthsMay_2);
                    String june = activity.getString(R.string.com_MonthsJune_2);
                    String july = activity.getString(R.string.com_MonthsJuly_2);
                    String august = activity.getString(R.string.com_MonthsAugust_2);
                    String total = activity.getString(R.string.loc_Total_2);

                    exporter.setTextAt(1, 13, serviceYear);

                    exporter.setTextAt(9, 13, placements);
                    exporter.setTextAt(16, 13, videos);
                    exporter.setTextAt(23, 13, hours);
                    exporter.setTextAt(26, 13, returnVisits);
                    exporter.setTextAt(33, 13, bibleStudies);
                    exporter.setTextAt(38, 13, notes);

                    // Twelve months from September to August, then the total, fill thirteen
                    // consecutive positions, 15 through 27 in the second argument.
                    exporter.setTextAt(1, 15, september);
                    exporter.setTextAt(1, 16, october);
                    exporter.setTextAt(1, 17, november);
                    exporter.setTextAt(1, 18, december);
                    exporter.setTextAt(1, 19, january);
                    exporter.setTextAt(1, 20, february);
                    exporter.setTextAt(1, 21, march);
                    exporter.setTextAt(1, 22, april);
                    exporter.setTextAt(1, 23, may);
                    exporter.setTextAt(1, 24, june);
                    exporter.setTextAt(1, 25, july);
                    exporter.setTextAt(1, 26, august);
                    exporter.setTextAt(1, 27, total);

                    // Comment positions come from ExportS21ExcelPreference's settings as they are
                    // when the file is created. Later changes to those settings do not move
                    // comments already saved in the file.
                    ExportS21ExcelPreference.SettingsS21Excel settings = ExportS21ExcelPreference.GetSettingsS21Excel(activity);

                    exporter.setCellComment(settings.Name.Col, settings.Name.Row, name);
                    exporter.setCellComment(settings.Male.Col, settings.Male.Row, male);
                    exporter.setCellComment(settings.Female.Col, settings.Female.Row, female);
                    exporter.setCellComment(settings.Address.Col, settings.Address.Row, address);
                    exporter.setCellComment(settings.PhoneHome.Col, settings.PhoneHome.Row, phoneHome);
                    exporter.setCellComment(settings.PhoneMobile.Col, settings.PhoneMobile.Row, phoneMobile);
                    exporter.setCellComment(settings.BirthDate.Col, settings.BirthDate.Row, birthDate);
                    exporter.setCellComment(settings.BaptismDate.Col, settings.BaptismDate.Row, baptismDate);
                    exporter.setCellComment(settings.AnointedOS.Col, settings.AnointedOS.Row, anointedOS);
                    exporter.setCellComment(settings.Elder.Col, settings.Elder.Row, elder);
                    exporter.setCellComment(settings.Servant.Col, settings.Servant.Row, servant);
                    exporter.setCellComment(settings.PioneerReg.Col, settings.PioneerReg.Row, pioneerReg);
                    exporter.setCellComment(settings.ServiceYear.Col, settings.ServiceYear.Row, serviceYear);

                    // Monthly fields get a comment only in the September row, labelled with the
                    // field text, a space, then the September text. The other month rows carry no
                    // comment.
                    exporter.setCellComment(settings.PlacementsCol, settings.SeptemberRow, placements + " " + september);
                    exporter.setCellComment(settings.VideosCol, settings.SeptemberRow, videos + " " + september);
                    exporter.setCellComment(settings.HoursCol, settings.SeptemberRow, hours + " " + september);
                    exporter.setCellComment(settings.ReturnVisitsCol, settings.SeptemberRow, returnVisits + " " + september);
                    exporter.setCellComment(settings.BibleStudiesCol, settings.SeptemberRow, bibleStudies + " " + september);
                    exporter.setCellComment(settings.NotesCol, settings.SeptemberRow, notes + " " + september);

                    // Saving writes the labels into the same file the copy produced. If this or
                    // any step above throws, that copied file stays and is still returned.
                    exporter.saveWorkbook(to);
                }
            } catch (Error r){
                // Both Error and Exception are caught and reported, so a failure while filling the
                // sheet never reaches the caller.
                ErrorReporter.report(r, activity);
            } catch (Exception r){
                ErrorReporter.report(r, activity);
            }
        }

        return to;
    }

    /**
     * Builds the path only and creates nothing. It serves the summary and deletion, so it works
     * whether or not the file exists.
     */
    public static File GetFileS21Excel(Context context) {

        return new File(GetFolderS21Excel(context), "PrintToS21.xls");
    }
    /**
     * The spreadsheet's folder comes from FileExporter.resolveExportFolder, not from the S21
     * folder preference, so changing that preference does not move the file.
     */
    private static File GetFolderS21Excel(Context context) {

        return FileExporter.resolveExportFolder(context, "");
    }

    /**
     * Enable flags default to false and file paths default to an empty string. Callers therefore
     * see a disabled export with no path until the user picks a file.
     */
    public static boolean GetS1Enabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_prefExportS1, false);
    }

    public static String GetS1File(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(KEY_prefExportS1File, "");
    }

    public static boolean GetS21Enabled(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_prefExportS21, false);
    }
    /**
     * The chosen PDF path. SetSummarySendS21 shows it, and the checkbox listener opens the picker
     * at it.
     */
    public static String GetS21File(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(KEY_prefExportS21File, "");
    }

    public static boolean GetS88Enabled(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_prefExportS88, false);
    }
    public static String GetS88File(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(KEY_prefExportS88File, "");
    }

    //#endregion

    //#region Initialize

    private void LoadPreferences ()
    {

        // Folder Prefs
        prefExportXlsFolder = (PreferenceScreen)findPreference("prefExportXlsFolder");
        // The summary must be set before the click listener can fire, because the listener passes
        // the summary text to the picker as its starting folder. A null summary would fail in
        // toString.
        SetSummaryExportXlsFolder();

        prefExportXlsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The folder pickers pass FilterExtension ".", while the checkbox pickers pass
                // ".pdf".
                Intent intent = new Intent(mContext, FileListActivity.class);
                intent.putExtra("DefaultFolder", prefExportXlsFolder.getSummary().toString());
                intent.putExtra("FilterExtension", ".");

                startActivityForResult(intent, GET_XLS_FOLDER);
                return true;
            }
        });

        // S21
        prefConfS21 = (CheckBoxPreference)findPreference(KEY_prefExportS21);
        // The off-summary is the formatted export text with the form name inserted. The on-summary
        // is replaced only when a file path is stored.
        prefConfS21.setSummaryOff(mContext.getString(R.string.pdf_prefExportPDFSummary,
                mContext.getString(R.string.loc_S21)));
        SetSummarySendS21();
        // Checking the box never takes effect here. The listener opens the picker and returns
        // false, and the box is checked in onActivityResult only after a file comes back, so
        // cancelling leaves it unchecked. Unchecking returns true and keeps the stored path.
        prefConfS21.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = true;
                // newValue is a boxed Boolean, so equals(true) compares it against an autoboxed
                // true.
                if (newValue.equals(true)) {
                    Intent i = new Intent(mContext, FileListActivity.class);
                    i.putExtra("DefaultFolder", GetS21File(mContext));
                    i.putExtra("FilterExtension", ".pdf");

                    startActivityForResult(i, GET_S21_FILE);

                    result = false;
                }

                return result;
            }
        });

        // Same folder-picker pattern as the export folder, storing the result under
        // KEY_prefExportS21Folder via GET_S21_FOLDER.
        prefExportS21Folder = (PreferenceScreen)findPreference("prefExportS21Folder");
        SetSummaryExportS21Folder();
        prefExportS21Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(mContext, FileListActivity.class);
                intent.putExtra("DefaultFolder", prefExportS21Folder.getSummary().toString());
                intent.putExtra("FilterExtension", ".");

                startActivityForResult(intent, GET_S21_FOLDER);
                return true;
            }
        });

        ((PreferenceScreen)findPreference("prefExportS21Conf")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                // The click result is whatever openPreference returns for the named nested
                // settings. The S21 spreadsheet, S1 and S88 settings entries use the same pattern.
                return openPreference("PREFS_EXPORT_S21");
            }
        });

        // Everything in this branch exists only for secretary users. The else branch removes the
        // three categories that hold these entries instead, so for other users only the general
        // folder and the S21 checkbox, folder and settings remain.
        if (ReportHelper.isSecretaryUser(mContext)){
            prefExportS21Excel = (PreferenceScreen) findPreference(KEY_prefExportS21Excel);
            // The summary can show the spreadsheet path before the file exists, because
            // GetFileS21Excel(Context) only builds the path.
            SetSummaryExportS21ExcelFile();
            prefExportS21Excel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Opening may create the file and may stop at a permission check. See
                    // openS21Excel.
                    openS21Excel();
                    return true;
                }
            });
            ((PreferenceScreen) findPreference("prefExportS21ExcelConf")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    return openPreference("PREFS_EXPORT_S21_EXCEL");
                }
            });
            ((PreferenceScreen) findPreference("prefExportS21ExcelReset")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Reset deletes the spreadsheet, so it runs only after the user confirms with
                    // OK. Cancel dismisses the dialog and does nothing else.
                    new AlertDialog.Builder(mContext)
                            .setIcon(AppUtils.resolveThemeResourceId(mContext, R.attr.com_ic_warning))
                            .setTitle(R.string.loc_S21_T).setMessage(
                            ErrorReporter.formatMessage(mContext, R.string.loc_SReportWaring, new int[]{R.string.com_continue_2}))
                            .setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ResetS21Excel();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
                    return true;
                }
            });

            // S1
            prefConfS1 = (CheckBoxPreference) findPreference("prefExportS1");
            prefConfS1.setSummaryOff(mContext.getString(R.string.pdf_prefExportPDFSummary,
                    mContext.getString(R.string.loc_S1)));
            SetSummarySendS1();
            // Same deferred-check pattern as the S21 checkbox, completed through GET_S1_FILE.
            prefConfS1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean result = true;

                    if (newValue.equals(true)) {
                        Intent i = new Intent(mContext, FileListActivity.class);
                        i.putExtra("DefaultFolder", GetS1File(mContext));
                        i.putExtra("FilterExtension", ".pdf");

                        startActivityForResult(i, GET_S1_FILE);

                        result = false;
                    }

                    return result;
                }
            });

            // Folder picker for S1, with the result stored through GET_S1_FOLDER.
            prefExportS1Folder = (PreferenceScreen) findPreference(KEY_prefExportS1Folder);
            SetSummaryExportS1Folder();
            prefExportS1Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference paramAnonymousPreference) {
                    Intent i = new Intent(mContext, FileListActivity.class);
                    i.putExtra("DefaultFolder", prefExportS1Folder.getSummary().toString());
                    i.putExtra("FilterExtension", ".");

                    startActivityForResult(i, GET_S1_FOLDER);
                    return true;
                }
            });

            ((PreferenceScreen) findPreference("prefExportS1Conf")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference paramAnonymousPreference) {
                    return openPreference("PREFS_EXPORT_S1");
                }
            });

            // S88
            prefConfS88 = (CheckBoxPreference) findPreference(KEY_prefExportS88);
            prefConfS88.setSummaryOff(mContext.getString(R.string.pdf_prefExportPDFSummary,
                    mContext.getString(R.string.loc_S88)));
            SetSummarySendS88();
            // Same deferred-check pattern as the S21 checkbox, completed through GET_S88_FILE.
            prefConfS88.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean res = true;
                    if (newValue.equals(true)) {
                        Intent i = new Intent(mContext, FileListActivity.class);
                        i.putExtra("DefaultFolder", GetS88File(mContext));
                        i.putExtra("FilterExtension", ".pdf");

                        startActivityForResult(i, GET_S88_FILE);

                        res = false;
                    }
                    return res;
                }
            });

            // Folder picker for S88, with the result stored through GET_S88_FOLDER.
            prefExportS88Folder = (PreferenceScreen) findPreference(KEY_prefExportS88Folder);
            SetSummaryExportS88Folder();
            prefExportS88Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(mContext, FileListActivity.class);
                    i.putExtra("DefaultFolder", prefExportS88Folder.getSummary().toString());
                    i.putExtra("FilterExtension", ".");

                    startActivityForResult(i, GET_S88_FOLDER);
                    return true;
                }
            });

            ((PreferenceScreen) findPreference("prefExportS88Conf")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference paramAnonymousPreference) {
                    return openPreference("PREFS_EXPORT_S88");
                }
            });
        } else {

            // For other users these categories are removed from the screen, and the fields
            // belonging to them are never assigned.
            removePreference((PreferenceCategory)findPreference("prefExportS21ExcelCat"));
            removePreference((PreferenceCategory)findPreference("prefExportS1Cat"));
            removePreference((PreferenceCategory)findPreference("prefExportS88Cat"));
        }
    }

    //#endregion

    //#region Reset

    private void ResetS21Excel() {

        // When checkPermission2 returns false, nothing happens now. A later grant reported under
        // PERMISSION_RESET_S21EXCEL calls this method again.
        if (AppUtils.checkPermission2(mActivity, PERMISSION_RESET_S21EXCEL, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            int string_resource = R.string.com_failed;

            // The cell settings are reset only after the file is gone, so the next open rebuilds
            // the file with comments at the reset positions. If deletion fails, both the file and
            // the settings stay as they were.
            if (DeleteFilesS21Excel()){
                ExportS21ExcelPreference.ResetS21(mContext);

                string_resource = R.string.com_Success;
            }

            // The user gets one message either way: success or failure.
            ErrorReporter.showMessage(mContext, string_resource);
        }
    }

    //#endregion

    //#region SetSummary
    private void SetSummaryExportS1Folder(){

        prefExportS1Folder.setSummary(ExportPreference.GetExportS1Folder(mContext));
    }
    /**
     * Each SetSummary helper re-reads the stored value. It is called both at load and after
     * onActivityResult saves a new value.
     */
    private void SetSummaryExportS21ExcelFile() {

        prefExportS21Excel.setSummary(ExportPreference.GetFileS21Excel(mContext).getAbsolutePath());
    }
    private void SetSummaryExportS21Folder() {

        prefExportS21Folder.setSummary(ExportPreference.GetExportS21Folder(mContext).getAbsolutePath());
    }
    private void SetSummaryExportS88Folder(){

        prefExportS88Folder.setSummary(ExportPreference.GetExportS88Folder(mContext));
    }
    private void SetSummaryExportXlsFolder(){

        prefExportXlsFolder.setSummary(FileExporter.getExportFolder(mContext).getAbsolutePath());
    }
    /**
     * With no stored path, setSummaryOn is not called and the checkbox keeps the on-summary it
     * already had.
     */
    private void SetSummarySendS1(){

        String value = GetS1File(mContext);
        if (!StringUtils.isEmpty(value)) {
            prefConfS1.setSummaryOn(value);
        }
    }
    private void SetSummarySendS21(){

        String value = GetS21File(mContext);

        if (!StringUtils.isEmpty(value)) {
            prefConfS21.setSummaryOn(value);
        }
    }
    private void SetSummarySendS88() {

        String value = GetS88File(mContext);
        if (!StringUtils.isEmpty(value)) {
            prefConfS88.setSummaryOn(value);
        }
    }

    //#endregion

    //#region Open Files
    private void openS21Excel(){
        // Passes PERMISSION_OPEN_S21EXCEL so a granted prompt retries this method through
        // onRequestPermissionsResult. A null result means there is no file to open, and nothing is
        // shown.
        File route = ExportPreference.GetFileS21Excel(mActivity, PERMISSION_OPEN_S21EXCEL);
        if (route != null)
            FileExporter.openFile(route, mActivity, (String) prefExportS21Excel.getTitle());
    }

    //#endregion

    //#endregion

    //#region Events

    //#region Activity Results
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results other than RESULT_OK are ignored, which is what leaves a checkbox unchecked when
        // its picker is dismissed.
        if (resultCode == Activity.RESULT_OK){
            // A missing extras bundle, or any other failure while saving, is caught and reported
            // instead of escaping the callback.
            try{
                switch (requestCode){
                    case GET_XLS_FOLDER:
                        saveSettings("prefExportXlsFolder", data.getExtras().getString("FileName"));
                        SetSummaryExportXlsFolder();
                        break;
                    case GET_S21_FILE:
                        // The file cases save the path, refresh the on-summary, then check the
                        // box. setChecked does not go through the change listener, so the picker
                        // does not reopen.
                        saveSettings(KEY_prefExportS21File, data.getExtras().getString("FileName"));
                        SetSummarySendS21();
                            prefConfS21.setChecked(true);
                        break;
                    case GET_S21_FOLDER:
                        // The folder cases only save the value and refresh the summary.
                        saveSettings(KEY_prefExportS21Folder, data.getExtras().getString("FileName"));
                        SetSummaryExportS21Folder();
                        break;
                    case GET_S1_FILE:
                        // The S1 and S88 cases use fields that are set only for secretary users.
                        // Their request codes are started only from listeners installed in that
                        // same branch.
                        saveSettings(KEY_prefExportS1File, data.getExtras().getString("FileName"));
                        SetSummarySendS1();
                            prefConfS1.setChecked(true);
                        break;
                    case GET_S1_FOLDER:
                        saveSettings(KEY_prefExportS1Folder, data.getExtras().getString("FileName"));
                        SetSummaryExportS1Folder();
                        break;
                    case GET_S88_FILE:
                        saveSettings(KEY_prefExportS88File, data.getExtras().getString("FileName"));
                        SetSummarySendS88();
                            prefConfS88.setChecked(true);
                        break;
                    case GET_S88_FOLDER:
                        saveSettings(KEY_prefExportS88Folder, data.getExtras().getString("FileName"));
                        SetSummaryExportS88Folder();
                        break;
                }
            }catch (Exception r){
                ErrorReporter.report(r, mActivity);
            }
        }
    }

    //#endregion

    //#region Permissions Requests

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Proceeds only when AppUtils.onPermissionResult reports the grant. It then reruns the
        // action that asked for the permission, and unknown codes fall through the switch doing
        // nothing.
        if (AppUtils.onPermissionResult(mActivity, grantResults)) {

            switch (requestCode){
                case PERMISSION_OPEN_S21EXCEL:
                    openS21Excel();
                    break;
                case PERMISSION_RESET_S21EXCEL:
                    ResetS21Excel();
                    break;
            }
        }
    }

    //#endregion

    //#endregion
}
