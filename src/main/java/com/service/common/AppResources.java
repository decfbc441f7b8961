package com.service.common;

/**
 * Resource ids of the common layer, grouped by the holder names its classes read. Each field is
 * the com.service.common.R id of the same name, so the fields are compile-time constants.
 */
public final class AppResources {

    /** Strings. */
    public static final class StringIds {
        public static final int com_all = R.string.com_all;
        public static final int com_alphabet = R.string.com_alphabet;
        public static final int com_BackupFailed = R.string.com_BackupFailed;
        public static final int com_BackupNotFound = R.string.com_BackupNotFound;
        public static final int com_BackupRestored = R.string.com_BackupRestored;
        public static final int com_BackupRestoring1_2 = R.string.com_BackupRestoring1_2;
        public static final int com_BackupRestoring2_2 = R.string.com_BackupRestoring2_2;
        public static final int com_BackupSaved = R.string.com_BackupSaved;
        public static final int com_Canceled = R.string.com_Canceled;
        public static final int com_CantRead_2 = R.string.com_CantRead_2;
        public static final int com_CantWrite_2 = R.string.com_CantWrite_2;
        public static final int com_contact = R.string.com_contact;
        public static final int com_contactConnect = R.string.com_contactConnect;
        public static final int com_contactDisconect = R.string.com_contactDisconect;
        public static final int com_contactRefresh = R.string.com_contactRefresh;
        public static final int com_continue_2 = R.string.com_continue_2;
        public static final int com_dataReset_Warning = R.string.com_dataReset_Warning;
        public static final int com_dateformat_system = R.string.com_dateformat_system;
        public static final int com_disabled = R.string.com_disabled;
        public static final int com_Downloading = R.string.com_Downloading;
        public static final int com_drive_Error = R.string.com_drive_Error;
        public static final int com_error = R.string.com_error;
        public static final int com_errorFile = R.string.com_errorFile;
        public static final int com_ErrorOpenExcel1 = R.string.com_ErrorOpenExcel1;
        public static final int com_ErrorOpenExcel2 = R.string.com_ErrorOpenExcel2;
        public static final int com_file_created = R.string.com_file_created;
        public static final int com_FileNotFound_2 = R.string.com_FileNotFound_2;
        public static final int com_fingerprint_status_not_recognized = R.string.com_fingerprint_status_not_recognized;
        public static final int com_fingerprint_status_success = R.string.com_fingerprint_status_success;
        public static final int com_Group_new = R.string.com_Group_new;
        public static final int com_menu_settings_2 = R.string.com_menu_settings_2;
        public static final int com_menu_share = R.string.com_menu_share;
        public static final int com_navigation_drawer_close = R.string.com_navigation_drawer_close;
        public static final int com_navigation_drawer_open = R.string.com_navigation_drawer_open;
        public static final int com_newFile = R.string.com_newFile;
        public static final int com_noFile = R.string.com_noFile;
        public static final int com_NotConnected = R.string.com_NotConnected;
        public static final int com_notes_2 = R.string.com_notes_2;
        public static final int com_OutOfMemory = R.string.com_OutOfMemory;
        public static final int com_PermissionDenied_2 = R.string.com_PermissionDenied_2;
        public static final int com_PermissionExternalStorage = R.string.com_PermissionExternalStorage;
        public static final int com_PrefAboutCategory_2 = R.string.com_PrefAboutCategory_2;
        public static final int com_PrefDBBackupSummaryEmpty_2 = R.string.com_PrefDBBackupSummaryEmpty_2;
        public static final int com_PrefDBBackupSummaryNenhum = R.string.com_PrefDBBackupSummaryNenhum;
        public static final int com_PrefDBBackupSummaryNenhum_2 = R.string.com_PrefDBBackupSummaryNenhum_2;
        public static final int com_PrefDBBackupSummaryUltima_2 = R.string.com_PrefDBBackupSummaryUltima_2;
        public static final int com_PrefDBBackupWarning_2 = R.string.com_PrefDBBackupWarning_2;
        public static final int com_PrefDBLocalBackupAutoDisabled = R.string.com_PrefDBLocalBackupAutoDisabled;
        public static final int com_prefDBLocalCategory = R.string.com_prefDBLocalCategory;
        public static final int com_PrefDBMakeSendEmailSummary_2 = R.string.com_PrefDBMakeSendEmailSummary_2;
        public static final int com_PrefDBOnlineBackupAutoDisabled = R.string.com_PrefDBOnlineBackupAutoDisabled;
        public static final int com_prefDBOnlineCategory = R.string.com_prefDBOnlineCategory;
        public static final int com_prefDBOnlineCategory_2 = R.string.com_prefDBOnlineCategory_2;
        public static final int com_PrefDBRestoreSummary = R.string.com_PrefDBRestoreSummary;
        public static final int com_PrefDBRestoreSummary1_2 = R.string.com_PrefDBRestoreSummary1_2;
        public static final int com_PrefDBRestoreTitle_2 = R.string.com_PrefDBRestoreTitle_2;
        public static final int com_PrefDBSendEmailTitle_2 = R.string.com_PrefDBSendEmailTitle_2;
        public static final int com_PrefDBSendTitle = R.string.com_PrefDBSendTitle;
        public static final int com_prefLanguageCategory_2 = R.string.com_prefLanguageCategory_2;
        public static final int com_prefLanguageTranslateTitle_2 = R.string.com_prefLanguageTranslateTitle_2;
        public static final int com_security = R.string.com_security;
        public static final int com_security_pin_incorrect = R.string.com_security_pin_incorrect;
        public static final int com_security_pin_insert_fingerprint = R.string.com_security_pin_insert_fingerprint;
        public static final int com_security_pin_new = R.string.com_security_pin_new;
        public static final int com_security_pin_new_confirm = R.string.com_security_pin_new_confirm;
        public static final int com_sep = R.string.com_sep;
        public static final int com_Success = R.string.com_Success;
        public static final int com_summaryOff = R.string.com_summaryOff;
        public static final int com_timelimit_minutes = R.string.com_timelimit_minutes;
        public static final int com_timelimit_seconds = R.string.com_timelimit_seconds;
        public static final int com_TranslateTo = R.string.com_TranslateTo;
        public static final int com_try_again = R.string.com_try_again;
        public static final int com_try_again_later = R.string.com_try_again_later;
        public static final int com_update_app = R.string.com_update_app;
        public static final int com_Warning_2 = R.string.com_Warning_2;
        public static final int com_WithoutGroup = R.string.com_WithoutGroup;
        public static final int database_name = R.string.database_name;
    }

    /** Strings (lower-case holder name used by the preference screens). */
    public static final class string {
        public static final int com_drive_Connecting = R.string.com_drive_Connecting;
        public static final int com_PrefAboutCategory_2 = R.string.com_PrefAboutCategory_2;
        public static final int com_PrefDBBackupSummaryEmpty_2 = R.string.com_PrefDBBackupSummaryEmpty_2;
        public static final int com_prefDBLocalCategory = R.string.com_prefDBLocalCategory;
        public static final int com_prefDBOnlineBackupClearSummary = R.string.com_prefDBOnlineBackupClearSummary;
        public static final int com_prefDBOnlineCategory_2 = R.string.com_prefDBOnlineCategory_2;
        public static final int com_prefLanguageCategory_2 = R.string.com_prefLanguageCategory_2;
        public static final int com_security = R.string.com_security;
        public static final int com_tip_2 = R.string.com_tip_2;
        public static final int com_UploadingFile = R.string.com_UploadingFile;
        public static final int com_Warning_2 = R.string.com_Warning_2;
    }

    /** View ids. */
    public static final class IdRes {
        public static final int btnDelete = R.id.btnDelete;
        public static final int com_pTabStrip = R.id.com_pTabStrip;
        public static final int imageIcon = R.id.imageIcon;
        public static final int imageResIcon = R.id.imageResIcon;
        public static final int ImgFingerprint = R.id.ImgFingerprint;
        public static final int LayoutKeyboard = R.id.LayoutKeyboard;
        public static final int sepView = R.id.sepView;
        public static final int toolbar = R.id.toolbar;
        public static final int TxtFingerprintStatus = R.id.TxtFingerprintStatus;
        public static final int txtInsertPin = R.id.txtInsertPin;
        public static final int txtSubTitle = R.id.txtSubTitle;
        public static final int txtTitle = R.id.txtTitle;
        public static final int viewPin1 = R.id.viewPin1;
        public static final int viewPin2 = R.id.viewPin2;
        public static final int viewPin3 = R.id.viewPin3;
        public static final int viewPin4 = R.id.viewPin4;
    }

    /** Layouts. */
    public static final class LayoutRes {
        public static final int com_actionbar_dropdown_item = R.layout.com_actionbar_dropdown_item;
        public static final int com_actionbar_selected_item = R.layout.com_actionbar_selected_item;
        public static final int com_drawer_list_appheader = R.layout.com_drawer_list_appheader;
        public static final int com_drawer_list_header = R.layout.com_drawer_list_header;
        public static final int com_drawer_list_item = R.layout.com_drawer_list_item;
        public static final int com_drawer_list_item_image = R.layout.com_drawer_list_item_image;
        public static final int com_drawer_list_item_text = R.layout.com_drawer_list_item_text;
        public static final int com_drawer_list_null = R.layout.com_drawer_list_null;
        public static final int com_drawer_list_separator = R.layout.com_drawer_list_separator;
        public static final int com_fragment_navigation_drawer = R.layout.com_fragment_navigation_drawer;
        public static final int com_textview_licence = R.layout.com_textview_licence;
        public static final int ref_activity_authentication = R.layout.ref_activity_authentication;
    }

    /** Colours, and theme attributes that hold colours or icons. */
    public static final class ColorRes {
        public static final int colorPrimary = R.attr.colorPrimary;
        public static final int com_ic_file_download = R.attr.com_ic_file_download;
        public static final int com_ic_info = R.attr.com_ic_info;
        public static final int com_ic_warning = R.attr.com_ic_warning;
        public static final int com_success_color = R.color.com_success_color;
        public static final int com_tertiary_text_dark = R.color.com_tertiary_text_dark;
        public static final int com_warning_color = R.color.com_warning_color;
    }

    /** Drawables. */
    public static final class DrawableIds {
        public static final int com_ic_insert_drive_file_white = R.drawable.com_ic_insert_drive_file_white;
        public static final int com_ic_person_grey_24dp = R.drawable.com_ic_person_grey_24dp;
        public static final int com_ic_share_white_24 = R.drawable.com_ic_share_white_24;
    }

    /** Drawables. */
    public static final class DrawableRes {
        public static final int com_ic_fingerprint_error = R.drawable.com_ic_fingerprint_error;
        public static final int com_ic_fingerprint_success = R.drawable.com_ic_fingerprint_success;
        public static final int com_security_pin = R.drawable.com_security_pin;
        public static final int com_security_unpin = R.drawable.com_security_unpin;
        public static final int ic_fp_40px = R.drawable.ic_fp_40px;
    }

    /** Booleans. */
    public static final class BoolIds {
        public static final int com_hasAds = R.bool.com_hasAds;
        public static final int com_useDateFormat = R.bool.com_useDateFormat;
        public static final int DefaultAutoBackupEnabled = R.bool.DefaultAutoBackupEnabled;
        public static final int DefaultLastNameFirst = R.bool.DefaultLastNameFirst;
    }

    /** Arrays. */
    public static final class ArrayIds {
        public static final int all_LanguagesName = R.array.all_LanguagesName;
        public static final int all_LanguagesValues = R.array.all_LanguagesValues;
    }

    /** Arrays. */
    public static final class ArrayRes {
        public static final int TimeLimitValues = R.array.TimeLimitValues;
    }

    /** Preference screens. */
    public static final class XmlIds {
        public static final int com_preferences_about = R.xml.com_preferences_about;
        public static final int com_preferences_language = R.xml.com_preferences_language;
        public static final int com_preferences_localbd = R.xml.com_preferences_localbd;
        public static final int com_preferences_onlinebd = R.xml.com_preferences_onlinebd;
        public static final int com_preferences_security = R.xml.com_preferences_security;
    }

    /** Preference screens. */
    public static final class XmlRes {
        public static final int com_preferences_about = R.xml.com_preferences_about;
    }

    /** Preference screens. */
    public static final class Xml {
        public static final int com_preferences_security = R.xml.com_preferences_security;
    }

    /** Preference screens. */
    public static final class xml {
        public static final int com_preferences_onlinebd = R.xml.com_preferences_onlinebd;
    }

    /** Theme attributes. */
    public static final class attr {
        public static final int com_ic_warning = R.attr.com_ic_warning;
    }
}
