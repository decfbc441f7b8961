/*
 * Holds int resource identifiers in three nested holder classes, Strings, Layouts and Ids, with no
 * methods and no instance state; other code reads the fields by their qualified names. Most fields
 * have constant initializers, so they are compile-time constants that javac copies into every
 * class that uses them, and reading one does not initialize its holder. Nine fields are blank
 * finals set in static initializers instead; the first read of one of those runs its own holder's
 * static block. Within each holder the values rise in declaration order, and the three holders'
 * value ranges never overlap.
 */
package com.service.pdfform;

/**
 * Resource identifiers for strings, layouts and views.
 */
public final class Resources2 {

	/**
	 * Strings
	 */
	public static final class Strings {
		/**
		 * Every initialized field in Strings is a compile-time constant. If a value here changes,
		 * classes compiled against the old one keep the old number until they are recompiled too.
		 * The values run from 2131623950 here up to 2131624999 at the end of the holder and rise
		 * strictly in declaration order, with gaps: the next value after this one is 2131623955,
		 * not 2131623951.
		 */
		public static final int LicensesApachePOI = 2131623950;
		public static final int OpenSourceLicenses = 2131623955;
		/**
		 * The abc_ fields form an unbroken run from 2131623972 here to
		 * abc_toolbar_collapse_description at 2131624002, one value per field. That adjacency is
		 * only how the numbers fall. No field refers to its neighbour, and code that steps from
		 * one id to the next by adding 1 relies on nothing the declarations guarantee.
		 */
		public static final int abc_action_bar_home_description = 2131623972;
		public static final int abc_action_bar_home_description_format = 2131623973;
		public static final int abc_action_bar_home_subtitle_description_format = 2131623974;
		public static final int abc_action_bar_up_description = 2131623975;
		public static final int abc_action_menu_overflow_description = 2131623976;
		public static final int abc_action_mode_done = 2131623977;
		public static final int abc_activity_chooser_view_see_all = 2131623978;
		public static final int abc_activitychooserview_choose_application = 2131623979;
		public static final int abc_capital_off = 2131623980;
		public static final int abc_capital_on = 2131623981;
		public static final int abc_font_family_body_1_material = 2131623982;
		public static final int abc_font_family_body_2_material = 2131623983;
		public static final int abc_font_family_button_material = 2131623984;
		public static final int abc_font_family_caption_material = 2131623985;
		public static final int abc_font_family_display_1_material = 2131623986;
		public static final int abc_font_family_display_2_material = 2131623987;
		public static final int abc_font_family_display_3_material = 2131623988;
		public static final int abc_font_family_display_4_material = 2131623989;
		public static final int abc_font_family_headline_material = 2131623990;
		public static final int abc_font_family_menu_material = 2131623991;
		public static final int abc_font_family_subhead_material = 2131623992;
		public static final int abc_font_family_title_material = 2131623993;
		public static final int abc_search_hint = 2131623994;
		public static final int abc_searchview_description_clear = 2131623995;
		public static final int abc_searchview_description_query = 2131623996;
		public static final int abc_searchview_description_search = 2131623997;
		public static final int abc_searchview_description_submit = 2131623998;
		public static final int abc_searchview_description_voice = 2131623999;
		public static final int abc_shareactionprovider_share_with = 2131624000;
		public static final int abc_shareactionprovider_share_with_application = 2131624001;
		public static final int abc_toolbar_collapse_description = 2131624002;
		/**
		 * base_activityNotHandled is 2131624004 and base_error is 2131624006.
		 * base_contact_developer, declared between them, receives 2131624005 in the static block
		 * below, so once Strings is initialized the base_ values 2131624004 to 2131624009 form an
		 * unbroken run.
		 */
		public static final int base_activityNotHandled = 2131624004;
		/**
		 * This blank final has no initializer, so it must be assigned exactly once in a static
		 * initializer of Strings or the class does not compile. It is not a constant expression,
		 * so a switch case label or an annotation element cannot name it. javac reads it through
		 * the field at run time instead of copying the number into callers, and the first such
		 * read triggers Strings' static initialization.
		 */
		public static final int base_contact_developer;
		public static final int base_error = 2131624006;
		public static final int base_notSave1 = 2131624007;
		public static final int base_notSave2 = 2131624008;
		public static final int base_sep = 2131624009;
		public static final int com_BackupAvailable = 2131624010;
		public static final int com_BackupFailed = 2131624011;
		public static final int com_BackupNotFound = 2131624012;
		public static final int com_BackupRestored = 2131624013;
		public static final int com_BackupRestoring1_2 = 2131624014;
		public static final int com_BackupRestoring2_2 = 2131624015;
		public static final int com_BackupSaved = 2131624016;
		public static final int com_Canceled = 2131624017;
		public static final int com_CantRead_2 = 2131624018;
		public static final int com_CantWrite_2 = 2131624019;
		public static final int com_ClearSearchHistoryDone = 2131624020;
		public static final int com_ClearSearchHistorySummary = 2131624021;
		public static final int com_ClearSearchHistoryTitle = 2131624022;
		public static final int com_Configuration = 2131624023;
		public static final int com_Day = 2131624024;
		public static final int com_Detail_2 = 2131624025;
		public static final int com_Downloading = 2131624026;
		public static final int com_ErrorOpenExcel1 = 2131624027;
		public static final int com_ErrorOpenExcel2 = 2131624028;
		public static final int com_ExternalMemory = 2131624029;
		public static final int com_FileNotFound_2 = 2131624030;
		public static final int com_Group = 2131624031;
		public static final int com_Group_new = 2131624032;
		public static final int com_Help = 2131624033;
		public static final int com_Invalid = 2131624034;
		public static final int com_Left = 2131624035;
		public static final int com_LeftAbrev = 2131624036;
		/**
		 * The month fields are ordered by name, not by calendar. January is 2131624041, February
		 * is 2131624040 and March is 2131624044, so the twelve values from 2131624037 to
		 * 2131624048 are consecutive but scrambled relative to month number. Adding 1 to the
		 * January value gives 2131624042, which is com_MonthsJuly_2, so mapping a month number to
		 * one of these fields takes an explicit table of the constants, not an offset from one
		 * base.
		 */
		public static final int com_MonthsApril_2 = 2131624037;
		public static final int com_MonthsAugust_2 = 2131624038;
		public static final int com_MonthsDecember_2 = 2131624039;
		public static final int com_MonthsFebruary_2 = 2131624040;
		public static final int com_MonthsJanuary_2 = 2131624041;
		public static final int com_MonthsJuly_2 = 2131624042;
		public static final int com_MonthsJune_2 = 2131624043;
		public static final int com_MonthsMarch_2 = 2131624044;
		public static final int com_MonthsMay_2 = 2131624045;
		public static final int com_MonthsNovember_2 = 2131624046;
		public static final int com_MonthsOctober_2 = 2131624047;
		public static final int com_MonthsSeptember_2 = 2131624048;
		public static final int com_NoBackupFound_2 = 2131624049;
		public static final int com_NoRecordFound = 2131624050;
		public static final int com_NoRecordSelected = 2131624051;
		public static final int com_NotAvailable = 2131624052;
		public static final int com_NotConnected = 2131624053;
		public static final int com_OutOfMemory = 2131624054;
		public static final int com_PermissionDenied_2 = 2131624055;
		public static final int com_PermissionExternalStorage = 2131624056;
		public static final int com_PermissionNeeded = 2131624057;
		public static final int com_PrefAboutAppsSummary_2 = 2131624058;
		public static final int com_PrefAboutAppsTitle_2 = 2131624059;
		public static final int com_PrefAboutCategory_2 = 2131624060;
		public static final int com_PrefAboutDeveloperSummary_2 = 2131624061;
		public static final int com_PrefAboutDeveloperTitle_2 = 2131624062;
		public static final int com_PrefAboutRateSummary_2 = 2131624063;
		public static final int com_PrefAboutRateTitle_2 = 2131624064;
		public static final int com_PrefAboutRecommendSummary_2 = 2131624065;
		public static final int com_PrefAboutRecommendTitle_2 = 2131624066;
		public static final int com_PrefAboutVersionTitle_2 = 2131624067;
		public static final int com_PrefAppDonationSummary_2 = 2131624068;
		public static final int com_PrefAppDonationTitle_2 = 2131624069;
		public static final int com_PrefDBBackupAutoTitle_2 = 2131624070;
		public static final int com_PrefDBBackupSummaryEmpty_2 = 2131624071;
		public static final int com_PrefDBBackupSummaryNenhum_2 = 2131624072;
		public static final int com_PrefDBBackupSummaryUltima_2 = 2131624073;
		public static final int com_PrefDBBackupTitle_2 = 2131624074;
		public static final int com_PrefDBBackupWarning_2 = 2131624075;
		public static final int com_PrefDBLocalBackupAutoDisabled = 2131624076;
		public static final int com_PrefDBMakeSendEmailSummary_2 = 2131624077;
		public static final int com_PrefDBMakeSendSummary_2 = 2131624078;
		public static final int com_PrefDBOnlineBackupAutoDisabled = 2131624079;
		public static final int com_PrefDBOnlineBackupSummary = 2131624080;
		public static final int com_PrefDBRestoreMenuTitle = 2131624081;
		public static final int com_PrefDBRestoreSummary = 2131624082;
		public static final int com_PrefDBRestoreSummary1_2 = 2131624083;
		public static final int com_PrefDBRestoreTitle_2 = 2131624084;
		public static final int com_PrefDBSendEmailTitle_2 = 2131624085;
		public static final int com_PrefDBSendTitle = 2131624086;
		public static final int com_PrivacyPolicy_2 = 2131624087;
		public static final int com_ProtectedApps_Notification_2 = 2131624088;
		public static final int com_RateMeMessage1_2 = 2131624089;
		public static final int com_RateMeMessage2_2 = 2131624090;
		public static final int com_Refresh = 2131624091;
		public static final int com_Required = 2131624092;
		public static final int com_Reset = 2131624093;
		public static final int com_RestoreBackup = 2131624094;
		public static final int com_Right = 2131624095;
		public static final int com_RightAbrev = 2131624096;
		public static final int com_RunBackground_Title_2 = 2131624097;
		public static final int com_RunBackground_xApp_2 = 2131624098;
		public static final int com_ShowNewApp_2 = 2131624099;
		public static final int com_ShowTerritoryApp_2 = 2131624100;
		public static final int com_ShowWaterConsumptionApp_2 = 2131624101;
		public static final int com_Success = 2131624102;
		public static final int com_TranslateFrom = 2131624103;
		public static final int com_TranslateTo = 2131624104;
		public static final int com_TryIt_2 = 2131624105;
		public static final int com_Updating = 2131624106;
		public static final int com_UploadingFile = 2131624107;
		public static final int com_Warning_2 = 2131624108;
		/**
		 * Short and long weekday names interleave: com_WeekDaysFri_2 is 2131624109,
		 * com_WeekDaysFriday_2 is 2131624110 and com_WeekDaysMon_2 is 2131624111. The fourteen
		 * values from 2131624109 to 2131624122 are therefore neither grouped by length nor in week
		 * order. Sunday is 2131624116 and Monday is 2131624112, so a day index cannot be turned
		 * into one of these values by arithmetic.
		 */
		public static final int com_WeekDaysFri_2 = 2131624109;
		public static final int com_WeekDaysFriday_2 = 2131624110;
		public static final int com_WeekDaysMon_2 = 2131624111;
		public static final int com_WeekDaysMonday_2 = 2131624112;
		public static final int com_WeekDaysSat_2 = 2131624113;
		public static final int com_WeekDaysSaturday_2 = 2131624114;
		public static final int com_WeekDaysSun_2 = 2131624115;
		public static final int com_WeekDaysSunday_2 = 2131624116;
		public static final int com_WeekDaysThu_2 = 2131624117;
		public static final int com_WeekDaysThursday_2 = 2131624118;
		public static final int com_WeekDaysTue_2 = 2131624119;
		public static final int com_WeekDaysTuesday_2 = 2131624120;
		public static final int com_WeekDaysWed_2 = 2131624121;
		public static final int com_WeekDaysWednesday_2 = 2131624122;
		public static final int com_Week_2 = 2131624123;
		public static final int com_Week_plural = 2131624124;
		public static final int com_WithoutGroup = 2131624125;
		public static final int com_activityNotHandled = 2131624126;
		public static final int com_address = 2131624127;
		public static final int com_all = 2131624128;
		public static final int com_alphabet = 2131624129;
		public static final int com_askSave = 2131624130;
		public static final int com_biannual = 2131624131;
		public static final int com_cancelRecord_2 = 2131624132;
		public static final int com_city = 2131624133;
		public static final int com_clear_2 = 2131624134;
		public static final int com_contact = 2131624135;
		public static final int com_contactConnect = 2131624136;
		public static final int com_contactDisconect = 2131624137;
		public static final int com_contactRefresh = 2131624138;
		public static final int com_contact_developer = 2131624139;
		public static final int com_continue_2 = 2131624140;
		public static final int com_dataReset_Warning = 2131624141;
		public static final int com_dataReset_prefEnabledTitle = 2131624142;
		public static final int com_dataReset_prefWarning = 2131624143;
		public static final int com_data_reset = 2131624144;
		public static final int com_date = 2131624145;
		public static final int com_dateBegin = 2131624146;
		public static final int com_dateEnd = 2131624147;
		public static final int com_dateFrom = 2131624148;
		public static final int com_dateTo = 2131624149;
		public static final int com_date_plural = 2131624150;
		public static final int com_dateformat_system = 2131624151;
		public static final int com_deleteRecord_2 = 2131624152;
		public static final int com_description = 2131624153;
		public static final int com_disabled = 2131624154;
		public static final int com_disabled_plural = 2131624155;
		public static final int com_dont_show_again_2 = 2131624156;
		public static final int com_drive_Connecting = 2131624157;
		public static final int com_drive_Error = 2131624158;
		public static final int com_drive_NotConnected = 2131624159;
		public static final int com_emptylist_addRecord = 2131624160;
		public static final int com_enabledAutoBackupOnline1 = 2131624161;
		public static final int com_enabledAutoBackupOnline2 = 2131624162;
		public static final int com_error = 2131624163;
		public static final int com_errorFile = 2131624164;
		public static final int com_excel_file = 2131624165;
		public static final int com_excel_file_plural = 2131624166;
		public static final int com_export_PrefDBTitle = 2131624167;
		public static final int com_failed = 2131624168;
		/**
		 * com_file_Result_one at 2131624169 and com_file_Result_other at 2131624170 are adjacent.
		 * com_import_Result_one and com_import_Result_other, at 2131624187 and 2131624188, come
		 * right after com_import_ResultZero at 2131624186. The suffixes exist only in the names,
		 * and nothing in this code ties one of these fields to another.
		 */
		public static final int com_file_Result_one = 2131624169;
		public static final int com_file_Result_other = 2131624170;
		public static final int com_file_created = 2131624171;
		public static final int com_fingerprint_icon_description = 2131624172;
		public static final int com_fingerprint_status_not_recognized = 2131624173;
		public static final int com_fingerprint_status_success = 2131624174;
		public static final int com_home = 2131624175;
		public static final int com_import_Column = 2131624176;
		public static final int com_import_Failed_one = 2131624177;
		public static final int com_import_Failed_other = 2131624178;
		public static final int com_import_Gender = 2131624179;
		public static final int com_import_Gender_MW = 2131624180;
		public static final int com_import_Importing = 2131624181;
		public static final int com_import_PrefDBHelpSummary = 2131624182;
		public static final int com_import_PrefDBHelpTitle = 2131624183;
		public static final int com_import_PrefDBSummary = 2131624184;
		public static final int com_import_PrefDBTitle = 2131624185;
		public static final int com_import_ResultZero = 2131624186;
		public static final int com_import_Result_one = 2131624187;
		public static final int com_import_Result_other = 2131624188;
		public static final int com_import_YesNo = 2131624189;
		/**
		 * The howto values run from 2131624190 to 2131624199, with two lettered entries after the
		 * bare one: com_import_howto1a is 2131624191 and com_import_howto1b is 2131624192, which
		 * pushes com_import_howto2 to 2131624193. A loop that takes step N as com_import_howto
		 * plus N would land on com_import_howto1b for N equal to 2.
		 */
		public static final int com_import_howto = 2131624190;
		public static final int com_import_howto1a = 2131624191;
		public static final int com_import_howto1b = 2131624192;
		public static final int com_import_howto2 = 2131624193;
		public static final int com_import_howto3 = 2131624194;
		public static final int com_import_howto4 = 2131624195;
		public static final int com_import_howto5 = 2131624196;
		public static final int com_import_howto6 = 2131624197;
		public static final int com_import_howto7 = 2131624198;
		public static final int com_import_howto8 = 2131624199;
		public static final int com_import_uniqueNumber = 2131624200;
		public static final int com_last = 2131624201;
		public static final int com_loading = 2131624202;
		/**
		 * com_menu_add here is 2131624203, while Ids declares a field with the same name holding
		 * 2131230837. The same holds for com_menu_delete, com_menu_export, com_menu_send,
		 * com_menu_share and com_menu_sort. The simple name does not pick a holder, so callers
		 * must qualify it. Statically importing the members of both Strings and Ids makes an
		 * unqualified use ambiguous, and that use fails to compile.
		 */
		public static final int com_menu_add = 2131624203;
		public static final int com_menu_close_2 = 2131624204;
		public static final int com_menu_delete = 2131624205;
		public static final int com_menu_edit = 2131624206;
		public static final int com_menu_exit = 2131624207;
		public static final int com_menu_exitBackup = 2131624208;
		public static final int com_menu_export = 2131624209;
		public static final int com_menu_export_item = 2131624210;
		public static final int com_menu_next = 2131624211;
		public static final int com_menu_open = 2131624212;
		public static final int com_menu_open_xls = 2131624213;
		public static final int com_menu_previous = 2131624214;
		public static final int com_menu_select = 2131624215;
		public static final int com_menu_selectall = 2131624216;
		public static final int com_menu_send = 2131624217;
		public static final int com_menu_sendbackup_2 = 2131624218;
		public static final int com_menu_settings_2 = 2131624219;
		public static final int com_menu_share = 2131624220;
		public static final int com_menu_share_item = 2131624221;
		public static final int com_menu_showDisabled = 2131624222;
		public static final int com_menu_sort = 2131624223;
		public static final int com_menu_sort_data = 2131624224;
		public static final int com_menu_unselectall = 2131624225;
		public static final int com_month_2 = 2131624226;
		public static final int com_monthly = 2131624227;
		public static final int com_moreInformation_2 = 2131624228;
		public static final int com_nameFirst = 2131624229;
		public static final int com_nameLast = 2131624230;
		public static final int com_nameLast_useFirst = 2131624231;
		public static final int com_nameLast_useFirst_summary = 2131624232;
		public static final int com_nameMiddle = 2131624233;
		public static final int com_name_2 = 2131624234;
		public static final int com_navigation_drawer_close = 2131624235;
		public static final int com_navigation_drawer_open = 2131624236;
		public static final int com_never_2 = 2131624237;
		public static final int com_newFile = 2131624238;
		public static final int com_new_2 = 2131624239;
		public static final int com_new_folder = 2131624240;
		public static final int com_no = 2131624241;
		public static final int com_noFile = 2131624242;
		public static final int com_notEditRecord = 2131624243;
		public static final int com_notNow = 2131624244;
		public static final int com_notSave1 = 2131624245;
		public static final int com_notSave2 = 2131624246;
		public static final int com_notes_2 = 2131624247;
		public static final int com_number = 2131624248;
		public static final int com_options_2 = 2131624249;
		public static final int com_prefAddShortcut = 2131624250;
		public static final int com_prefConfCategory_2 = 2131624251;
		public static final int com_prefDBLocalCategory = 2131624252;
		public static final int com_prefDBLocalFolderTitle_2 = 2131624253;
		public static final int com_prefDBOnlineAccountDefaultOff = 2131624254;
		public static final int com_prefDBOnlineAccountDefaultTitle = 2131624255;
		public static final int com_prefDBOnlineAppFolderTitle = 2131624256;
		public static final int com_prefDBOnlineBackupClearSummary = 2131624257;
		public static final int com_prefDBOnlineCategory_2 = 2131624258;
		public static final int com_prefDateFormatTitle = 2131624259;
		public static final int com_prefExportFolderTitle = 2131624260;
		public static final int com_prefLanguageCategory_2 = 2131624261;
		public static final int com_prefLanguageTitle_2 = 2131624262;
		public static final int com_prefLanguageTranslateSummary = 2131624263;
		public static final int com_prefLanguageTranslateTitle_2 = 2131624264;
		public static final int com_quartely = 2131624265;
		public static final int com_record = 2131624266;
		public static final int com_recordsCount = 2131624267;
		public static final int com_save = 2131624268;
		public static final int com_security = 2131624269;
		public static final int com_security_pin_incorrect = 2131624270;
		public static final int com_security_pin_insert = 2131624271;
		public static final int com_security_pin_insert_fingerprint = 2131624272;
		public static final int com_security_pin_new = 2131624273;
		public static final int com_security_pin_new_confirm = 2131624274;
		public static final int com_security_prefEnabledTitle = 2131624275;
		public static final int com_security_prefFingerprintTitle = 2131624276;
		public static final int com_security_prefTimelimitTitle = 2131624277;
		public static final int com_security_prefWarning = 2131624278;
		public static final int com_sep = 2131624279;
		public static final int com_sepHour_2 = 2131624280;
		public static final int com_serviceYear = 2131624281;
		public static final int com_shortcut_added = 2131624282;
		public static final int com_since = 2131624283;
		public static final int com_size = 2131624284;
		public static final int com_street = 2131624285;
		public static final int com_summaryOff_2 = 2131624286;
		public static final int com_summaryOn_2 = 2131624287;
		public static final int com_thumbnails_update = 2131624288;
		public static final int com_time_2 = 2131624289;
		public static final int com_time_hour = 2131624290;
		public static final int com_time_hour_2_plural = 2131624291;
		public static final int com_time_minutes_2 = 2131624292;
		public static final int com_timelimit_minutes = 2131624293;
		public static final int com_timelimit_seconds = 2131624294;
		public static final int com_tip_2 = 2131624295;
		public static final int com_try_again = 2131624296;
		public static final int com_try_again_later = 2131624297;
		public static final int com_update_app = 2131624298;
		public static final int com_validPlayStore = 2131624299;
		public static final int com_weekly = 2131624300;
		public static final int com_year_2 = 2131624301;
		public static final int com_yearly_2 = 2131624302;
		public static final int com_yes = 2131624303;
		/**
		 * The fourteen common_google_play_services_ fields run without a break from 2131624304 to
		 * 2131624317. Three more common_ fields follow, up to 2131624320, and then database_name
		 * at 2131624321.
		 */
		public static final int common_google_play_services_enable_button = 2131624304;
		public static final int common_google_play_services_enable_text = 2131624305;
		public static final int common_google_play_services_enable_title = 2131624306;
		public static final int common_google_play_services_install_button = 2131624307;
		public static final int common_google_play_services_install_text = 2131624308;
		public static final int common_google_play_services_install_title = 2131624309;
		public static final int common_google_play_services_notification_ticker = 2131624310;
		public static final int common_google_play_services_unknown_issue = 2131624311;
		public static final int common_google_play_services_unsupported_text = 2131624312;
		public static final int common_google_play_services_update_button = 2131624313;
		public static final int common_google_play_services_update_text = 2131624314;
		public static final int common_google_play_services_update_title = 2131624315;
		public static final int common_google_play_services_updating_text = 2131624316;
		public static final int common_google_play_services_wear_update_text = 2131624317;
		public static final int common_open_on_phone = 2131624318;
		public static final int common_signin_button_text = 2131624319;
		public static final int common_signin_button_text_long = 2131624320;
		/**
		 * database_name, at 2131624321, is followed by font_fontFamily_medium at 2131624452, a
		 * jump of 131, and then by loc_app_name at 2131624580. Values in this holder are sparse in
		 * places, so the number of fields says nothing about the span of values.
		 */
		public static final int database_name = 2131624321;
		public static final int font_fontFamily_medium = 2131624452;
		public static final int loc_app_name = 2131624580;
		/**
		 * pdf_autosize through pdf_prefExportConfSize are five blank finals that the static block
		 * below sets to 2131624749 through 2131624753. With pdf_prefExportConfSummary at
		 * 2131624754, the pdf_ fields cover 2131624749 to 2131624758 without a break, in
		 * declaration order.
		 */
		public static final int pdf_autosize;
		public static final int pdf_hasNoField;
		public static final int pdf_notRecognized_send;
		public static final int pdf_notRecognized_title;
		public static final int pdf_prefExportConfSize;
		public static final int pdf_prefExportConfSummary = 2131624754;
		public static final int pdf_prefExportConfTitle = 2131624755;
		public static final int pdf_prefExportPDFSummary = 2131624756;
		public static final int pdf_prefExportResetSummary = 2131624757;
		public static final int pdf_prefExportResetTitle = 2131624758;
		/**
		 * place_autocomplete_clear_button here is 2131624759, and Ids has a field of the same name
		 * holding 2131230956. Which number a caller gets depends entirely on the holder it names.
		 */
		public static final int place_autocomplete_clear_button = 2131624759;
		public static final int place_autocomplete_search_hint = 2131624760;
		public static final int search_menu_title = 2131624997;
		/**
		 * This value, 2131624999, is the largest in the file and lies 15858648 below
		 * Integer.MAX_VALUE, which is 2147483647. Every value here is a positive int, but adding
		 * an offset such as 20000000 to this one would overflow to a negative number.
		 */
		public static final int status_bar_notification_info_overflow = 2131624999;

		// Assigned at class initialization, so these are not compile-time constants
		static {
			// Each assignment in this block runs once, when Strings is initialized. That happens
			// on the first read of any of these six fields; reads of the constant fields above are
			// inlined and do not trigger it. Deleting a line leaves a blank final unassigned, and
			// adding a second assignment to the same field also causes a compile error.
			base_contact_developer = 2131624005;
			pdf_autosize = 2131624749;
			pdf_hasNoField = 2131624750;
			pdf_notRecognized_send = 2131624751;
			pdf_notRecognized_title = 2131624752;
			// pdf_prefExportConfSize gets 2131624753, one below pdf_prefExportConfSummary at
			// 2131624754, so Strings stays strictly rising in declaration order once its static
			// block has run.
			pdf_prefExportConfSize = 2131624753;
		}
	}

	/**
	 * Layouts
	 */
	public static final class Layouts {
		/**
		 * Layouts spans 2131361792 to 2131361935. That range lies entirely below the lowest
		 * Strings value, 2131623950, and above the highest Ids value, 2131231204, so a number from
		 * one holder never equals a number from another holder.
		 */
		public static final int abc_action_bar_title_item = 2131361792;
		public static final int abc_action_bar_up_container = 2131361793;
		public static final int abc_action_bar_view_list_nav_layout = 2131361794;
		public static final int abc_action_menu_item_layout = 2131361795;
		public static final int abc_action_menu_layout = 2131361796;
		public static final int abc_action_mode_bar = 2131361797;
		public static final int abc_action_mode_close_item_material = 2131361798;
		public static final int abc_activity_chooser_view = 2131361799;
		public static final int abc_activity_chooser_view_list_item = 2131361800;
		public static final int abc_alert_dialog_button_bar_material = 2131361801;
		public static final int abc_alert_dialog_material = 2131361802;
		public static final int abc_alert_dialog_title_material = 2131361803;
		public static final int abc_dialog_title_material = 2131361804;
		public static final int abc_expanded_menu_layout = 2131361805;
		public static final int abc_list_menu_item_checkbox = 2131361806;
		public static final int abc_list_menu_item_icon = 2131361807;
		public static final int abc_list_menu_item_layout = 2131361808;
		public static final int abc_list_menu_item_radio = 2131361809;
		public static final int abc_popup_menu_header_item_layout = 2131361810;
		public static final int abc_popup_menu_item_layout = 2131361811;
		public static final int abc_screen_content_include = 2131361812;
		public static final int abc_screen_simple = 2131361813;
		public static final int abc_screen_simple_overlay_action_mode = 2131361814;
		public static final int abc_screen_toolbar = 2131361815;
		public static final int abc_search_dropdown_item_icons_2line = 2131361816;
		public static final int abc_search_view = 2131361817;
		public static final int abc_select_dialog_material = 2131361818;
		/**
		 * After abc_select_dialog_material at 2131361818 the next value is 2131361833, so no
		 * Layouts field holds 2131361819 through 2131361832. The com_ layouts then run from here
		 * to com_viewpager at 2131361883, skipping 2131361864 and 2131361882.
		 */
		public static final int com_actionbar_dropdown_item = 2131361833;
		public static final int com_actionbar_selected_item = 2131361834;
		public static final int com_activity_authentication = 2131361835;
		public static final int com_activity_authentication_keyboard = 2131361836;
		public static final int com_activity_authentication_pin = 2131361837;
		public static final int com_activity_authentication_twopanes = 2131361838;
		public static final int com_activity_drawer = 2131361839;
		public static final int com_activity_drawer_twopanes = 2131361840;
		public static final int com_activity_file_list = 2131361841;
		public static final int com_activity_file_twopane = 2131361842;
		public static final int com_activity_toolbar_arquivado = 2131361843;
		public static final int com_activity_toolbar_fab = 2131361844;
		public static final int com_activity_toolbar_viewpager_fab = 2131361845;
		public static final int com_activity_toolbar_viewpager_fab2 = 2131361846;
		public static final int com_autocompletetextview_search = 2131361847;
		public static final int com_bottom_navigation_item = 2131361848;
		public static final int com_bottom_navigation_sep = 2131361849;
		public static final int com_bottom_navigation_view = 2131361850;
		public static final int com_calendar = 2131361851;
		public static final int com_caption_date = 2131361852;
		public static final int com_caption_hour = 2131361853;
		public static final int com_card_bottom = 2131361854;
		public static final int com_dialog_checkbox = 2131361855;
		public static final int com_drawer_list_appheader = 2131361856;
		public static final int com_drawer_list_header = 2131361857;
		public static final int com_drawer_list_item = 2131361858;
		public static final int com_drawer_list_item_image = 2131361859;
		public static final int com_drawer_list_item_text = 2131361860;
		public static final int com_drawer_list_null = 2131361861;
		public static final int com_drawer_list_separator = 2131361862;
		public static final int com_edit_date = 2131361863;
		public static final int com_fragment_list = 2131361865;
		public static final int com_fragment_list_fastscroll_arquivado = 2131361866;
		public static final int com_fragment_navigation_drawer = 2131361867;
		public static final int com_image_check = 2131361868;
		public static final int com_input_group = 2131361869;
		public static final int com_layout_nofocus = 2131361870;
		public static final int com_notes_edittext = 2131361871;
		public static final int com_row_bottom = 2131361872;
		public static final int com_row_file = 2131361873;
		public static final int com_row_header = 2131361874;
		public static final int com_row_month_year = 2131361875;
		public static final int com_row_summary_header_arquivado = 2131361876;
		public static final int com_search_dropdown_item_icons_2line = 2131361877;
		public static final int com_simple_list_item_2 = 2131361878;
		public static final int com_textview_licence = 2131361879;
		public static final int com_toolbar = 2131361880;
		public static final int com_view_caption = 2131361881;
		public static final int com_viewpager = 2131361883;
		/**
		 * The notification_ fields form one unbroken run from 2131361897 here to
		 * notification_template_part_time at 2131361911, one value per field in declaration order.
		 */
		public static final int notification_action = 2131361897;
		public static final int notification_action_tombstone = 2131361898;
		public static final int notification_media_action = 2131361899;
		public static final int notification_media_cancel_action = 2131361900;
		public static final int notification_template_big_media = 2131361901;
		public static final int notification_template_big_media_custom = 2131361902;
		public static final int notification_template_big_media_narrow = 2131361903;
		public static final int notification_template_big_media_narrow_custom = 2131361904;
		public static final int notification_template_custom_big = 2131361905;
		public static final int notification_template_icon_group = 2131361906;
		public static final int notification_template_lines_media = 2131361907;
		public static final int notification_template_media = 2131361908;
		public static final int notification_template_media_custom = 2131361909;
		public static final int notification_template_part_chronometer = 2131361910;
		public static final int notification_template_part_time = 2131361911;
		/**
		 * pdf_dialog_sizefont is the only blank final in Layouts. The static block below sets it
		 * to 2131361912, between notification_template_part_time at 2131361911 and
		 * place_autocomplete_fragment at 2131361913. Because it is not a constant, it cannot be a
		 * case label, and the first read of it initializes Layouts.
		 */
		public static final int pdf_dialog_sizefont;
		public static final int place_autocomplete_fragment = 2131361913;
		public static final int place_autocomplete_item_powered_by_google = 2131361914;
		public static final int place_autocomplete_item_prediction = 2131361915;
		/**
		 * place_autocomplete_progress is 2131361916 in Layouts and 2131230960 in Ids. Because the
		 * holders share no values, comparing a number from one holder with the same-named field of
		 * the other never finds them equal.
		 */
		public static final int place_autocomplete_progress = 2131361916;
		public static final int ref_activity_authentication = 2131361918;
		public static final int seekbar_pref = 2131361931;
		public static final int select_dialog_item_material = 2131361932;
		public static final int select_dialog_multichoice_material = 2131361933;
		public static final int select_dialog_singlechoice_material = 2131361934;
		/**
		 * At 2131361935, this is the highest Layouts value. Strings values start far above it and
		 * Ids values end far below it, so a value added after this one keeps the three ranges
		 * apart only while it stays below 2131623950.
		 */
		public static final int support_simple_spinner_dropdown_item = 2131361935;

		static {
			// This assignment runs when Layouts is initialized, which the first read of
			// pdf_dialog_sizefont triggers. Initializing Layouts does not initialize Strings or
			// Ids, because each nested holder is a separate class with its own static initializer.
			pdf_dialog_sizefont = 2131361912;
		}
	}

	/**
	 * Ids
	 */
	public static final class Ids {
		/**
		 * Ids holds the lowest values of the three holders, from 2131230721 here to 2131231204 at
		 * the end. Fields whose names begin with a capital come first, and the values keep rising
		 * across the change to lower-case names, from ViewCaptionNotes at 2131230761 to action0 at
		 * 2131230778.
		 */
		public static final int BtnData = 2131230721;
		public static final int BtnProc = 2131230725;
		public static final int BtnSearch = 2131230726;
		public static final int DividerVertical = 2131230729;
		public static final int ImgFingerprint = 2131230732;
		public static final int LayoutItem = 2131230735;
		public static final int LayoutKeyboard = 2131230736;
		public static final int RelativeLayout1 = 2131230743;
		public static final int TxtFingerprintStatus = 2131230757;
		public static final int TxtNotes = 2131230758;
		public static final int ViewCaptionNotes = 2131230761;
		public static final int action0 = 2131230778;
		public static final int action_bar = 2131230779;
		public static final int action_bar_activity_content = 2131230780;
		public static final int action_bar_container = 2131230781;
		public static final int action_bar_root = 2131230782;
		public static final int action_bar_spinner = 2131230783;
		public static final int action_bar_subtitle = 2131230784;
		public static final int action_bar_title = 2131230785;
		public static final int action_container = 2131230786;
		public static final int action_context_bar = 2131230787;
		public static final int action_divider = 2131230788;
		public static final int action_image = 2131230789;
		public static final int action_menu_divider = 2131230790;
		public static final int action_menu_presenter = 2131230791;
		public static final int action_mode_bar = 2131230792;
		public static final int action_mode_bar_stub = 2131230793;
		public static final int action_mode_close_button = 2131230794;
		public static final int action_text = 2131230795;
		public static final int actions = 2131230796;
		public static final int activity_chooser_view_content = 2131230797;
		public static final int add = 2131230798;
		public static final int adjust_height = 2131230799;
		public static final int adjust_width = 2131230800;
		public static final int alertTitle = 2131230801;
		public static final int always = 2131230802;
		public static final int auto = 2131230803;
		public static final int beginning = 2131230804;
		public static final int bottom = 2131230805;
		public static final int btnDelete = 2131230807;
		public static final int buttonPanel = 2131230814;
		public static final int cancel_action = 2131230815;
		public static final int checkbox = 2131230816;
		/**
		 * chkAutosize is the first of two blank finals in Ids. The static block sets it to
		 * 2131230818, between checkbox at 2131230816 and chronometer at 2131230834, so Ids stays
		 * in rising order. Unlike its neighbours, it cannot be a switch case label, and the first
		 * read of it initializes Ids.
		 */
		public static final int chkAutosize;
		public static final int chronometer = 2131230834;
		public static final int collapseActionView = 2131230835;
		public static final int com_ImageCheck = 2131230836;
		/**
		 * This com_menu_add, 2131230837, is a different number from Strings.com_menu_add,
		 * 2131624203. The com_menu_ fields here run from 2131230837 to 2131230846 but skip
		 * 2131230843 between com_menu_save and com_menu_send, so the group is not a dense block.
		 */
		public static final int com_menu_add = 2131230837;
		public static final int com_menu_cancel = 2131230838;
		public static final int com_menu_delete = 2131230839;
		public static final int com_menu_export = 2131230840;
		public static final int com_menu_home = 2131230841;
		public static final int com_menu_save = 2131230842;
		public static final int com_menu_send = 2131230844;
		public static final int com_menu_share = 2131230845;
		public static final int com_menu_sort = 2131230846;
		public static final int com_pTabStrip = 2131230848;
		public static final int container = 2131230849;
		public static final int contentPanel = 2131230850;
		public static final int custom = 2131230851;
		public static final int customPanel = 2131230852;
		public static final int dark = 2131230853;
		public static final int datePicker = 2131230854;
		public static final int decor_content_parent = 2131230855;
		public static final int default_activity_button = 2131230856;
		public static final int disableHome = 2131230857;
		public static final int drawer_layout = 2131230858;
		public static final int edit_query = 2131230861;
		public static final int end = 2131230862;
		public static final int end_padder = 2131230863;
		public static final int expand_activities_button = 2131230864;
		public static final int expanded_menu = 2131230865;
		public static final int fab = 2131230866;
		public static final int fabAction = 2131230867;
		public static final int fabAdd = 2131230868;
		public static final int fabCheck = 2131230869;
		public static final int file_detail_container = 2131230870;
		public static final int file_list2 = 2131230871;
		public static final int fragmentList = 2131230872;
		public static final int home = 2131230882;
		public static final int homeAsUp = 2131230883;
		public static final int hybrid = 2131230884;
		public static final int icon = 2131230885;
		public static final int icon_group = 2131230886;
		public static final int icon_only = 2131230887;
		public static final int ifRoom = 2131230888;
		public static final int image = 2131230889;
		public static final int imageIcon = 2131230890;
		public static final int imageResIcon = 2131230892;
		public static final int info = 2131230893;
		public static final int layoutCaption = 2131230895;
		public static final int layoutNotesEdit = 2131230897;
		public static final int layoutTitles = 2131230899;
		public static final int layoutToolbar = 2131230900;
		public static final int light = 2131230901;
		public static final int line1 = 2131230902;
		public static final int line3 = 2131230903;
		public static final int lineHeader = 2131230904;
		public static final int linearLayout = 2131230905;
		public static final int linearLayout0 = 2131230906;
		public static final int listMode = 2131230907;
		public static final int list_item = 2131230908;
		public static final int media_actions = 2131230909;
		public static final int menu_search = 2131230931;
		public static final int middle = 2131230945;
		public static final int mini = 2131230946;
		public static final int multiply = 2131230947;
		public static final int navigation_drawer = 2131230948;
		public static final int never = 2131230949;
		public static final int none = 2131230950;
		public static final int normal = 2131230951;
		public static final int notification_background = 2131230952;
		public static final int notification_main_column = 2131230953;
		public static final int notification_main_column_container = 2131230954;
		public static final int parentPanel = 2131230955;
		/**
		 * Ids.place_autocomplete_clear_button is 2131230956 and Ids.place_autocomplete_progress is
		 * 2131230960; both names also appear in Strings or Layouts with other values. The
		 * place_autocomplete_ run here is consecutive from 2131230956 to 2131230963.
		 */
		public static final int place_autocomplete_clear_button = 2131230956;
		public static final int place_autocomplete_powered_by_google = 2131230957;
		public static final int place_autocomplete_prediction_primary_text = 2131230958;
		public static final int place_autocomplete_prediction_secondary_text = 2131230959;
		public static final int place_autocomplete_progress = 2131230960;
		public static final int place_autocomplete_search_button = 2131230961;
		public static final int place_autocomplete_search_input = 2131230962;
		public static final int place_autocomplete_separator = 2131230963;
		public static final int progress_circular = 2131230985;
		public static final int progress_horizontal = 2131230986;
		public static final int radio = 2131230988;
		public static final int right_icon = 2131230997;
		public static final int right_side = 2131230998;
		public static final int satellite = 2131230999;
		public static final int screen = 2131231000;
		public static final int scrollIndicatorDown = 2131231001;
		public static final int scrollIndicatorUp = 2131231002;
		public static final int scrollView = 2131231003;
		public static final int search_badge = 2131231004;
		public static final int search_bar = 2131231005;
		public static final int search_button = 2131231006;
		public static final int search_close_btn = 2131231007;
		public static final int search_edit_frame = 2131231008;
		public static final int search_go_btn = 2131231009;
		public static final int search_mag_icon = 2131231010;
		public static final int search_plate = 2131231011;
		public static final int search_src_text = 2131231012;
		public static final int search_voice_btn = 2131231013;
		public static final int seekBar = 2131231014;
		public static final int select_dialog_listview = 2131231015;
		public static final int sepHorizontal = 2131231017;
		public static final int sepView = 2131231018;
		public static final int shortcut = 2131231019;
		public static final int showCustom = 2131231020;
		public static final int showHome = 2131231021;
		public static final int showTitle = 2131231022;
		public static final int spacer = 2131231023;
		public static final int split_action_bar = 2131231025;
		public static final int src_atop = 2131231026;
		public static final int src_in = 2131231027;
		public static final int src_over = 2131231028;
		public static final int standard = 2131231029;
		public static final int status_bar_latest_event_content = 2131231030;
		public static final int submenuarrow = 2131231031;
		public static final int submit_area = 2131231032;
		public static final int tabMode = 2131231033;
		public static final int terrain = 2131231043;
		public static final int text = 2131231044;
		public static final int text2 = 2131231045;
		public static final int textCaption = 2131231046;
		public static final int textSpacerNoButtons = 2131231047;
		public static final int textSpacerNoTitle = 2131231048;
		public static final int time = 2131231049;
		public static final int title = 2131231050;
		public static final int titleDividerNoCustom = 2131231051;
		public static final int title_template = 2131231052;
		public static final int toolbar = 2131231053;
		public static final int top = 2131231054;
		public static final int topPanel = 2131231055;
		public static final int txtAutoComplete = 2131231066;
		public static final int txtBottom = 2131231079;
		public static final int txtCaption = 2131231081;
		public static final int txtData = 2131231083;
		public static final int txtHeader = 2131231108;
		/**
		 * txtInput is the second blank final in Ids. The static block sets it to 2131231117, which
		 * places it between txtHeader at 2131231108 and txtInsertPin at 2131231118.
		 */
		public static final int txtInput;
		public static final int txtInsertPin = 2131231118;
		public static final int txtLastModified = 2131231122;
		public static final int txtLength = 2131231124;
		public static final int txtMonth = 2131231136;
		public static final int txtName = 2131231137;
		public static final int txtNameFile = 2131231138;
		public static final int txtPath = 2131231142;
		public static final int txtPin = 2131231144;
		public static final int txtSubTitle = 2131231166;
		public static final int txtTitle = 2131231172;
		public static final int txtView = 2131231183;
		public static final int txtYear = 2131231188;
		public static final int up = 2131231189;
		public static final int useLogo = 2131231190;
		public static final int viewBotton = 2131231192;
		public static final int viewLayout = 2131231193;
		/**
		 * viewPin1 to viewPin4 hold the consecutive values 2131231195 to 2131231198, so with the
		 * numbers as they stand, viewPin1 plus 3 equals viewPin4. Nothing in the declarations
		 * enforces that. viewSep, at 2131231201, shows that the neighbouring values are not
		 * contiguous.
		 */
		public static final int viewPin1 = 2131231195;
		public static final int viewPin2 = 2131231196;
		public static final int viewPin3 = 2131231197;
		public static final int viewPin4 = 2131231198;
		public static final int viewSep = 2131231201;
		public static final int wide = 2131231202;
		public static final int withText = 2131231203;
		/**
		 * wrap_content, at 2131231204, is the highest Ids value. It is 130588 below the lowest
		 * Layouts value, 2131361792, and that gap is what keeps Ids and Layouts numbers from
		 * colliding.
		 */
		public static final int wrap_content = 2131231204;

		static {
			// Both assignments in this block run on the first read of chkAutosize or txtInput, or
			// on anything else that initializes Ids. The constant fields above are copied into
			// callers at compile time and do not trigger it. Each of the two fields must be
			// assigned exactly once here for the class to compile.
			chkAutosize = 2131230818;
			txtInput = 2131231117;
		}
	}

}
