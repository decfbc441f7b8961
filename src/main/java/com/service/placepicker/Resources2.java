/*
 * Holds fixed int constants in three static nested classes, Ids, Layouts and Strings, with no
 * methods, no instance fields and no logic beyond the field declarations. Each constant is public
 * static final with a literal initialiser, which makes it a compile-time constant: javac copies
 * the value into every class that names it instead of reading it from here at run time. Changing a
 * value here therefore reaches a caller only when that caller is recompiled too. Callers always
 * name a value through its group, as in Resources2.Strings.com_street, and that qualification is
 * what keeps fields of the same name in different groups apart.
 */
package com.service.placepicker;

/**
 * Declared final, so it cannot be subclassed, but it declares no constructor, so Java supplies a
 * public no-argument one and instances can still be made. Such an instance holds nothing, since
 * every member is a static nested class. All real use goes through those nested classes, which
 * need no enclosing instance because they are static.
 */
public final class Resources2 {

    /**
     * Every value in this group has the upper sixteen bits 0x7f08, while every value in Layouts
     * has 0x7f0a and every value in Strings has 0x7f0e. An Ids value can therefore never equal a
     * value from the other two groups, even where the field names match. The compiler does not
     * check that values within this group are distinct.
     */
    public final static class Ids {

        /**
         * Declaration order in this group does not follow numeric order: 0x7f080028 here is
         * followed by 0x7f080059, then 0x7f08016a, then 0x7f080001. Code must not infer a value
         * from a field's position in the list. In decimal, as it appears when printed as a plain
         * int, 0x7f080028 is 2131230760. The high byte 0x7f keeps every value in this file
         * positive as a Java int.
         */
        public static final int ViewAddressCaption = 0x7f080028;

        /**
         * These fields are constant expressions, so they can serve as case labels in a switch. If
         * two labels in one switch ever resolve to the same number, the switch fails to compile
         * with a duplicate case label error, not at run time.
         */
        public static final int btnPicker = 0x7f080059;

        public static final int txtCity = 0x7f08016a;

        /**
         * At 0x7f080001 this is the smallest value in Ids. The next declared values, 0x7f080005
         * and 0x7f080006, show that the numbers are not contiguous. The group therefore can't be
         * walked as a numeric range from a start value with a fixed count.
         */
        public static final int BtnData = 0x7f080001;


        public static final int BtnProc = 0x7f080005;


        public static final int BtnSearch = 0x7f080006;


        public static final int DividerVertical = 0x7f080009;


        public static final int ImgFingerprint = 0x7f08000c;
        /**
         * LayoutItem (0x7f08000f) and LayoutKeyboard (0x7f080010) are adjacent numbers. Adjacency
         * like this holds only for some pairs in the group, so no code should add one to a value
         * to reach a neighbouring field.
         */
        public static final int LayoutItem = 0x7f08000f;
        public static final int LayoutKeyboard = 0x7f080010;

        public static final int RelativeLayout1 = 0x7f080017;


        public static final int TxtFingerprintStatus = 0x7f080025;
        public static final int TxtNotes = 0x7f080026;
        public static final int ViewCaptionNotes = 0x7f080029;
        /**
         * From here the declarations are mostly in ascending value order: action0 is 0x7f08003a
         * and action_bar is 0x7f08003b. The entries above this point break that order, so the
         * order is not a rule for the whole group.
         */
        public static final int action0 = 0x7f08003a;
        public static final int action_bar = 0x7f08003b;
        public static final int action_bar_activity_content = 0x7f08003c;
        public static final int action_bar_container = 0x7f08003d;
        public static final int action_bar_root = 0x7f08003e;
        public static final int action_bar_spinner = 0x7f08003f;
        public static final int action_bar_subtitle = 0x7f080040;
        public static final int action_bar_title = 0x7f080041;
        public static final int action_container = 0x7f080042;
        public static final int action_context_bar = 0x7f080043;
        public static final int action_divider = 0x7f080044;
        public static final int action_image = 0x7f080045;
        public static final int action_menu_divider = 0x7f080046;
        public static final int action_menu_presenter = 0x7f080047;
        public static final int action_mode_bar = 0x7f080048;
        public static final int action_mode_bar_stub = 0x7f080049;
        public static final int action_mode_close_button = 0x7f08004a;
        public static final int action_text = 0x7f08004b;
        public static final int actions = 0x7f08004c;
        public static final int activity_chooser_view_content = 0x7f08004d;
        public static final int add = 0x7f08004e;
        public static final int adjust_height = 0x7f08004f;
        public static final int adjust_width = 0x7f080050;
        public static final int alertTitle = 0x7f080051;
        public static final int always = 0x7f080052;
        public static final int auto = 0x7f080053;
        public static final int beginning = 0x7f080054;
        public static final int bottom = 0x7f080055;
        /**
         * btnDelete is 0x7f080057, and the next declared field, buttonPanel, is 0x7f08005e.
         * btnPicker, declared near the top, holds 0x7f080059, which falls inside that gap.
         */
        public static final int btnDelete = 0x7f080057;
        public static final int buttonPanel = 0x7f08005e;
        public static final int cancel_action = 0x7f08005f;
        public static final int checkbox = 0x7f080060;
        public static final int chronometer = 0x7f080072;
        public static final int collapseActionView = 0x7f080073;
        public static final int com_ImageCheck = 0x7f080074;
        /**
         * The same name, com_menu_add, appears in Strings with the value 0x7f0e010b, while this
         * one is 0x7f080075. The two are separate fields that can only be told apart by their
         * group qualifier. Statically importing both Ids.* and Strings.* into one file and then
         * using the bare name causes an ambiguous-reference compile error.
         */
        public static final int com_menu_add = 0x7f080075;
        public static final int com_menu_cancel = 0x7f080076;
        public static final int com_menu_delete = 0x7f080077;
        public static final int com_menu_export = 0x7f080078;
        public static final int com_menu_home = 0x7f080079;
        public static final int com_menu_save = 0x7f08007a;
        /**
         * com_menu_save is 0x7f08007a and com_menu_send is 0x7f08007c, so the value 0x7f08007b is
         * not declared in this group. Gaps like this one recur throughout the file.
         */
        public static final int com_menu_send = 0x7f08007c;
        public static final int com_menu_share = 0x7f08007d;
        public static final int com_menu_sort = 0x7f08007e;
        public static final int com_pTabStrip = 0x7f080080;
        public static final int container = 0x7f080081;
        public static final int contentPanel = 0x7f080082;
        public static final int custom = 0x7f080083;
        public static final int customPanel = 0x7f080084;
        public static final int dark = 0x7f080085;
        public static final int datePicker = 0x7f080086;
        public static final int decor_content_parent = 0x7f080087;
        public static final int default_activity_button = 0x7f080088;
        public static final int disableHome = 0x7f080089;
        public static final int drawer_layout = 0x7f08008a;
        public static final int edit_query = 0x7f08008d;
        public static final int end = 0x7f08008e;
        public static final int end_padder = 0x7f08008f;
        public static final int expand_activities_button = 0x7f080090;
        public static final int expanded_menu = 0x7f080091;
        public static final int fab = 0x7f080092;
        public static final int fabAction = 0x7f080093;
        public static final int fabAdd = 0x7f080094;
        public static final int fabCheck = 0x7f080095;
        public static final int file_detail_container = 0x7f080096;
        public static final int file_list2 = 0x7f080097;
        public static final int fragmentList = 0x7f080098;
        public static final int home = 0x7f0800a2;
        public static final int homeAsUp = 0x7f0800a3;
        public static final int hybrid = 0x7f0800a4;
        public static final int icon = 0x7f0800a5;
        public static final int icon_group = 0x7f0800a6;
        public static final int icon_only = 0x7f0800a7;
        public static final int ifRoom = 0x7f0800a8;
        public static final int image = 0x7f0800a9;
        public static final int imageIcon = 0x7f0800aa;
        public static final int imageResIcon = 0x7f0800ac;
        public static final int info = 0x7f0800ad;
        public static final int layoutCaption = 0x7f0800af;
        public static final int layoutNotesEdit = 0x7f0800b1;
        public static final int layoutTitles = 0x7f0800b3;
        public static final int layoutToolbar = 0x7f0800b4;
        public static final int light = 0x7f0800b5;
        public static final int line1 = 0x7f0800b6;
        public static final int line3 = 0x7f0800b7;
        public static final int lineHeader = 0x7f0800b8;
        public static final int linearLayout = 0x7f0800b9;
        public static final int linearLayout0 = 0x7f0800ba;
        public static final int listMode = 0x7f0800bb;
        public static final int list_item = 0x7f0800bc;
        public static final int media_actions = 0x7f0800bd;
        public static final int menu_search = 0x7f0800d3;
        public static final int middle = 0x7f0800e1;
        public static final int mini = 0x7f0800e2;
        public static final int multiply = 0x7f0800e3;
        public static final int navigation_drawer = 0x7f0800e4;
        public static final int never = 0x7f0800e5;
        public static final int none = 0x7f0800e6;
        public static final int normal = 0x7f0800e7;
        public static final int notification_background = 0x7f0800e8;
        public static final int notification_main_column = 0x7f0800e9;
        public static final int notification_main_column_container = 0x7f0800ea;
        public static final int parentPanel = 0x7f0800eb;
        /**
         * The name place_autocomplete_clear_button also exists in Strings as 0x7f0e0337. This
         * field is 0x7f0800ec, so code that reads a bare name after static-importing both groups
         * will not compile.
         */
        public static final int place_autocomplete_clear_button = 0x7f0800ec;
        public static final int place_autocomplete_powered_by_google = 0x7f0800ed;
        public static final int place_autocomplete_prediction_primary_text = 0x7f0800ee;
        public static final int place_autocomplete_prediction_secondary_text = 0x7f0800ef;
        /**
         * The name place_autocomplete_progress also exists in Layouts as 0x7f0a007c. This field is
         * 0x7f0800f0, and the two are distinguished only by the Ids or Layouts qualifier.
         */
        public static final int place_autocomplete_progress = 0x7f0800f0;
        public static final int place_autocomplete_search_button = 0x7f0800f1;
        public static final int place_autocomplete_search_input = 0x7f0800f2;
        public static final int place_autocomplete_separator = 0x7f0800f3;
        /**
         * After place_autocomplete_separator (0x7f0800f3), the next declared value jumps to
         * 0x7f080109. Values between the two are not declared in this group.
         */
        public static final int progress_circular = 0x7f080109;
        public static final int progress_horizontal = 0x7f08010a;
        public static final int radio = 0x7f08010c;
        public static final int right_icon = 0x7f080115;
        public static final int right_side = 0x7f080116;
        public static final int satellite = 0x7f080117;
        public static final int screen = 0x7f080118;
        public static final int scrollIndicatorDown = 0x7f080119;
        public static final int scrollIndicatorUp = 0x7f08011a;
        public static final int scrollView = 0x7f08011b;
        public static final int search_badge = 0x7f08011c;
        public static final int search_bar = 0x7f08011d;
        public static final int search_button = 0x7f08011e;
        public static final int search_close_btn = 0x7f08011f;
        public static final int search_edit_frame = 0x7f080120;
        public static final int search_go_btn = 0x7f080121;
        public static final int search_mag_icon = 0x7f080122;
        public static final int search_plate = 0x7f080123;
        public static final int search_src_text = 0x7f080124;
        public static final int search_voice_btn = 0x7f080125;
        public static final int seekBar = 0x7f080126;
        public static final int select_dialog_listview = 0x7f080127;
        public static final int sepHorizontal = 0x7f080129;
        public static final int sepView = 0x7f08012a;
        public static final int shortcut = 0x7f08012b;
        public static final int showCustom = 0x7f08012c;
        public static final int showHome = 0x7f08012d;
        public static final int showTitle = 0x7f08012e;
        public static final int spacer = 0x7f08012f;
        public static final int split_action_bar = 0x7f080131;
        public static final int src_atop = 0x7f080132;
        public static final int src_in = 0x7f080133;
        public static final int src_over = 0x7f080134;
        public static final int standard = 0x7f080135;
        public static final int status_bar_latest_event_content = 0x7f080136;
        public static final int submenuarrow = 0x7f080137;
        public static final int submit_area = 0x7f080138;
        public static final int tabMode = 0x7f080139;
        public static final int terrain = 0x7f080143;
        public static final int text = 0x7f080144;
        public static final int text2 = 0x7f080145;
        public static final int textCaption = 0x7f080146;
        public static final int textSpacerNoButtons = 0x7f080147;
        public static final int textSpacerNoTitle = 0x7f080148;
        public static final int time = 0x7f080149;
        public static final int title = 0x7f08014a;
        public static final int titleDividerNoCustom = 0x7f08014b;
        public static final int title_template = 0x7f08014c;
        public static final int toolbar = 0x7f08014d;
        public static final int top = 0x7f08014e;
        public static final int topPanel = 0x7f08014f;
        public static final int txtAutoComplete = 0x7f08015a;
        public static final int txtBottom = 0x7f080167;
        public static final int txtCaption = 0x7f080169;
        public static final int txtData = 0x7f08016b;
        /**
         * From txtData (0x7f08016b) the next value is txtHeader at 0x7f080184, another wide gap.
         * Adding small offsets to a txt field's value lands on undeclared numbers rather than on a
         * neighbouring field.
         */
        public static final int txtHeader = 0x7f080184;
        public static final int txtInput = 0x7f08018d;
        public static final int txtInsertPin = 0x7f08018e;
        public static final int txtLastModified = 0x7f080192;
        public static final int txtLength = 0x7f080194;
        public static final int txtMonth = 0x7f0801a0;
        public static final int txtName = 0x7f0801a1;
        public static final int txtNameFile = 0x7f0801a2;
        public static final int txtPath = 0x7f0801a6;
        public static final int txtPin = 0x7f0801a8;
        public static final int txtStreet = 0x7f0801bd;
        public static final int txtSubTitle = 0x7f0801be;
        public static final int txtTitle = 0x7f0801c4;
        public static final int txtView = 0x7f0801cf;
        public static final int txtYear = 0x7f0801d4;
        public static final int up = 0x7f0801d5;
        public static final int useLogo = 0x7f0801d6;
        public static final int viewBotton = 0x7f0801d8;
        public static final int viewLayout = 0x7f0801d9;
        /**
         * viewPin1 to viewPin4 run 0x7f0801db, 0x7f0801dc, 0x7f0801dd and 0x7f0801de. These four
         * are consecutive, so viewPin1 plus an index from 0 to 3 gives the matching field's value.
         * Index 4 gives 0x7f0801df, which is not declared here: the next field, viewSep, is
         * 0x7f0801e1.
         */
        public static final int viewPin1 = 0x7f0801db;
        public static final int viewPin2 = 0x7f0801dc;
        public static final int viewPin3 = 0x7f0801dd;
        public static final int viewPin4 = 0x7f0801de;
        public static final int viewSep = 0x7f0801e1;
        public static final int wide = 0x7f0801e2;
        public static final int withText = 0x7f0801e3;
        /**
         * At 0x7f0801e4 this is the largest value in Ids and the last one declared. The smallest,
         * BtnData, is declared near the top, so first-declared and smallest are not the same
         * field.
         */
        public static final int wrap_content = 0x7f0801e4;
    }

    /**
     * Every value here shares the upper half 0x7f0a, which separates this group numerically from
     * Ids and Strings. Like the other groups, it is static and final, has no members besides int
     * constants and does nothing at run time.
     */
    public final static class Layouts {

        /**
         * The first three entries are out of numeric order: 0x7f0a0048, then 0x7f0a005a, then
         * 0x7f0a0049. In decimal, 0x7f0a0048 is 2131361864.
         */
        public static final int com_edittext_placepicker = 0x7f0a0048;

        /**
         * com_view_placepicker (0x7f0a005a) sits numerically between com_view_caption (0x7f0a0059)
         * and com_viewpager (0x7f0a005b), which are declared much further down.
         */
        public static final int com_view_placepicker = 0x7f0a005a;

        /**
         * com_fragment_list (0x7f0a0049) is one above com_edittext_placepicker and one below
         * com_fragment_list_fastscroll_arquivado (0x7f0a004a), so it is adjacent in value to
         * fields declared elsewhere in the group.
         */
        public static final int com_fragment_list = 0x7f0a0049;

        /**
         * This holds the smallest value in Layouts, 0x7f0a0000. Its low sixteen bits are zero, but
         * the whole int is 2131361792, so it is still different from an int field's default of 0.
         */
        public static final int abc_action_bar_title_item = 0x7f0a0000;
        public static final int abc_action_bar_up_container = 0x7f0a0001;
        public static final int abc_action_bar_view_list_nav_layout = 0x7f0a0002;
        public static final int abc_action_menu_item_layout = 0x7f0a0003;
        public static final int abc_action_menu_layout = 0x7f0a0004;
        public static final int abc_action_mode_bar = 0x7f0a0005;
        public static final int abc_action_mode_close_item_material = 0x7f0a0006;
        public static final int abc_activity_chooser_view = 0x7f0a0007;
        public static final int abc_activity_chooser_view_list_item = 0x7f0a0008;
        public static final int abc_alert_dialog_button_bar_material = 0x7f0a0009;
        public static final int abc_alert_dialog_material = 0x7f0a000a;
        public static final int abc_alert_dialog_title_material = 0x7f0a000b;
        public static final int abc_dialog_title_material = 0x7f0a000c;
        public static final int abc_expanded_menu_layout = 0x7f0a000d;
        public static final int abc_list_menu_item_checkbox = 0x7f0a000e;
        public static final int abc_list_menu_item_icon = 0x7f0a000f;
        public static final int abc_list_menu_item_layout = 0x7f0a0010;
        public static final int abc_list_menu_item_radio = 0x7f0a0011;
        public static final int abc_popup_menu_header_item_layout = 0x7f0a0012;
        public static final int abc_popup_menu_item_layout = 0x7f0a0013;
        public static final int abc_screen_content_include = 0x7f0a0014;
        public static final int abc_screen_simple = 0x7f0a0015;
        public static final int abc_screen_simple_overlay_action_mode = 0x7f0a0016;
        public static final int abc_screen_toolbar = 0x7f0a0017;
        public static final int abc_search_dropdown_item_icons_2line = 0x7f0a0018;
        public static final int abc_search_view = 0x7f0a0019;
        /**
         * abc_select_dialog_material is 0x7f0a001a and the next declared value is 0x7f0a0029. The
         * gap means the abc_ entries and the com_ entries that follow do not form one unbroken
         * run.
         */
        public static final int abc_select_dialog_material = 0x7f0a001a;
        public static final int com_actionbar_dropdown_item = 0x7f0a0029;
        public static final int com_actionbar_selected_item = 0x7f0a002a;
        public static final int com_activity_authentication = 0x7f0a002b;
        public static final int com_activity_authentication_keyboard = 0x7f0a002c;
        public static final int com_activity_authentication_pin = 0x7f0a002d;
        public static final int com_activity_authentication_twopanes = 0x7f0a002e;
        public static final int com_activity_drawer = 0x7f0a002f;
        public static final int com_activity_drawer_twopanes = 0x7f0a0030;
        public static final int com_activity_file_list = 0x7f0a0031;
        public static final int com_activity_file_twopane = 0x7f0a0032;
        public static final int com_activity_toolbar_arquivado = 0x7f0a0033;
        public static final int com_activity_toolbar_fab = 0x7f0a0034;
        public static final int com_activity_toolbar_viewpager_fab = 0x7f0a0035;
        public static final int com_activity_toolbar_viewpager_fab2 = 0x7f0a0036;
        public static final int com_autocompletetextview_search = 0x7f0a0037;
        public static final int com_bottom_navigation_item = 0x7f0a0038;
        public static final int com_bottom_navigation_sep = 0x7f0a0039;
        public static final int com_bottom_navigation_view = 0x7f0a003a;
        public static final int com_calendar = 0x7f0a003b;
        public static final int com_caption_date = 0x7f0a003c;
        public static final int com_caption_hour = 0x7f0a003d;
        public static final int com_card_bottom = 0x7f0a003e;
        public static final int com_dialog_checkbox = 0x7f0a003f;
        public static final int com_drawer_list_appheader = 0x7f0a0040;
        public static final int com_drawer_list_header = 0x7f0a0041;
        public static final int com_drawer_list_item = 0x7f0a0042;
        public static final int com_drawer_list_item_image = 0x7f0a0043;
        public static final int com_drawer_list_item_text = 0x7f0a0044;
        public static final int com_drawer_list_null = 0x7f0a0045;
        public static final int com_drawer_list_separator = 0x7f0a0046;
        public static final int com_edit_date = 0x7f0a0047;
        public static final int com_fragment_list_fastscroll_arquivado = 0x7f0a004a;
        public static final int com_fragment_navigation_drawer = 0x7f0a004b;
        public static final int com_image_check = 0x7f0a004c;
        public static final int com_input_group = 0x7f0a004d;
        public static final int com_layout_nofocus = 0x7f0a004e;
        public static final int com_notes_edittext = 0x7f0a004f;
        public static final int com_row_bottom = 0x7f0a0050;
        public static final int com_row_file = 0x7f0a0051;
        public static final int com_row_header = 0x7f0a0052;
        public static final int com_row_month_year = 0x7f0a0053;
        public static final int com_row_summary_header_arquivado = 0x7f0a0054;
        public static final int com_search_dropdown_item_icons_2line = 0x7f0a0055;
        public static final int com_simple_list_item_2 = 0x7f0a0056;
        public static final int com_textview_licence = 0x7f0a0057;
        public static final int com_toolbar = 0x7f0a0058;
        public static final int com_view_caption = 0x7f0a0059;
        /**
         * com_viewpager ends the com_ run at 0x7f0a005b, and the notification entries begin at
         * 0x7f0a0069, leaving numbers in between undeclared here.
         */
        public static final int com_viewpager = 0x7f0a005b;
        public static final int notification_action = 0x7f0a0069;
        public static final int notification_action_tombstone = 0x7f0a006a;
        public static final int notification_media_action = 0x7f0a006b;
        public static final int notification_media_cancel_action = 0x7f0a006c;
        public static final int notification_template_big_media = 0x7f0a006d;
        public static final int notification_template_big_media_custom = 0x7f0a006e;
        public static final int notification_template_big_media_narrow = 0x7f0a006f;
        public static final int notification_template_big_media_narrow_custom = 0x7f0a0070;
        public static final int notification_template_custom_big = 0x7f0a0071;
        public static final int notification_template_icon_group = 0x7f0a0072;
        public static final int notification_template_lines_media = 0x7f0a0073;
        public static final int notification_template_media = 0x7f0a0074;
        public static final int notification_template_media_custom = 0x7f0a0075;
        public static final int notification_template_part_chronometer = 0x7f0a0076;
        public static final int notification_template_part_time = 0x7f0a0077;
        /**
         * place_autocomplete_progress below shares its name with a field in Ids (0x7f0800f0). Only
         * the Layouts qualifier tells them apart.
         */
        public static final int place_autocomplete_fragment = 0x7f0a0079;
        public static final int place_autocomplete_item_powered_by_google = 0x7f0a007a;
        /**
         * The three place_autocomplete entries from 0x7f0a0079 to 0x7f0a007b are consecutive, and
         * place_autocomplete_progress follows at 0x7f0a007c.
         */
        public static final int place_autocomplete_item_prediction = 0x7f0a007b;
        public static final int place_autocomplete_progress = 0x7f0a007c;
        public static final int ref_activity_authentication = 0x7f0a007e;
        public static final int seekbar_pref = 0x7f0a008b;
        public static final int select_dialog_item_material = 0x7f0a008c;
        public static final int select_dialog_multichoice_material = 0x7f0a008d;
        public static final int select_dialog_singlechoice_material = 0x7f0a008e;
        /**
         * At 0x7f0a008f this is both the last declared and the largest value in Layouts. It ends a
         * gap-broken sequence that starts at 0x7f0a0000.
         */
        public static final int support_simple_spinner_dropdown_item = 0x7f0a008f;
    }

    /**
     * Every value here shares the upper half 0x7f0e, which keeps it apart from Ids and Layouts.
     * This is the largest group and holds fields with names that also appear in Ids, so code
     * should always refer to these values as Strings.name.
     */
    public final static class Strings {

        /**
         * Declared first but not the smallest. Its value, 0x7f0e0284, is 2131624580 in decimal.
         * The smallest in the group is LicensesApachePOI, declared near the end.
         */
        public static final int loc_app_name = 0x7f0e0284;
        public static final int com_address = 0x7f0e00bf;
        public static final int com_city = 0x7f0e00c5;
        public static final int com_loading = 0x7f0e010a;
        public static final int com_street = 0x7f0e015d;

        /**
         * The extra spaces before the equals sign do not affect the value. gps_position through
         * gps_useToolmaps hold five consecutive values, 0x7f0e0205 to 0x7f0e0209.
         */
        public static final int gps_position       = 0x7f0e0205;
        public static final int gps_position_clear = 0x7f0e0206;
        public static final int gps_position_cleared = 0x7f0e0207;
        public static final int gps_useGooglemaps = 0x7f0e0208;
        public static final int gps_useToolmaps = 0x7f0e0209;
        /**
         * From this entry on, values mostly rise in declaration order, starting at 0x7f0e0024. The
         * entries above and the last two entries in the group are exceptions.
         */
        public static final int abc_action_bar_home_description = 0x7f0e0024;

        public static final int abc_action_bar_home_description_format = 0x7f0e0025;

        public static final int abc_action_bar_home_subtitle_description_format = 0x7f0e0026;

        public static final int abc_action_bar_up_description = 0x7f0e0027;

        public static final int abc_action_menu_overflow_description = 0x7f0e0028;

        public static final int abc_action_mode_done = 0x7f0e0029;

        public static final int abc_activity_chooser_view_see_all = 0x7f0e002a;

        public static final int abc_activitychooserview_choose_application = 0x7f0e002b;

        public static final int abc_capital_off = 0x7f0e002c;

        public static final int abc_capital_on = 0x7f0e002d;

        public static final int abc_font_family_body_1_material = 0x7f0e002e;

        public static final int abc_font_family_body_2_material = 0x7f0e002f;

        public static final int abc_font_family_button_material = 0x7f0e0030;

        public static final int abc_font_family_caption_material = 0x7f0e0031;

        public static final int abc_font_family_display_1_material = 0x7f0e0032;

        public static final int abc_font_family_display_2_material = 0x7f0e0033;

        public static final int abc_font_family_display_3_material = 0x7f0e0034;

        public static final int abc_font_family_display_4_material = 0x7f0e0035;

        public static final int abc_font_family_headline_material = 0x7f0e0036;

        public static final int abc_font_family_menu_material = 0x7f0e0037;

        public static final int abc_font_family_subhead_material = 0x7f0e0038;

        public static final int abc_font_family_title_material = 0x7f0e0039;

        public static final int abc_search_hint = 0x7f0e003a;

        public static final int abc_searchview_description_clear = 0x7f0e003b;

        public static final int abc_searchview_description_query = 0x7f0e003c;

        public static final int abc_searchview_description_search = 0x7f0e003d;

        public static final int abc_searchview_description_submit = 0x7f0e003e;

        public static final int abc_searchview_description_voice = 0x7f0e003f;

        public static final int abc_shareactionprovider_share_with = 0x7f0e0040;

        public static final int abc_shareactionprovider_share_with_application = 0x7f0e0041;

        public static final int abc_toolbar_collapse_description = 0x7f0e0042;

        public static final int base_activityNotHandled = 0x7f0e0044;

        public static final int base_contact_developer = 0x7f0e0045;

        public static final int base_error = 0x7f0e0046;

        public static final int base_notSave1 = 0x7f0e0047;

        public static final int base_notSave2 = 0x7f0e0048;

        public static final int base_sep = 0x7f0e0049;

        public static final int com_BackupAvailable = 0x7f0e004a;

        public static final int com_BackupFailed = 0x7f0e004b;

        public static final int com_BackupNotFound = 0x7f0e004c;

        public static final int com_BackupRestored = 0x7f0e004d;

        /**
         * com_BackupRestoring1_2 (0x7f0e004e) and com_BackupRestoring2_2 (0x7f0e004f) are adjacent
         * in value as well as in position.
         */
        public static final int com_BackupRestoring1_2 = 0x7f0e004e;

        public static final int com_BackupRestoring2_2 = 0x7f0e004f;

        public static final int com_BackupSaved = 0x7f0e0050;

        public static final int com_Canceled = 0x7f0e0051;

        public static final int com_CantRead_2 = 0x7f0e0052;

        public static final int com_CantWrite_2 = 0x7f0e0053;

        public static final int com_ClearSearchHistoryDone = 0x7f0e0054;

        public static final int com_ClearSearchHistorySummary = 0x7f0e0055;

        public static final int com_ClearSearchHistoryTitle = 0x7f0e0056;

        public static final int com_Configuration = 0x7f0e0057;

        public static final int com_Day = 0x7f0e0058;

        public static final int com_Detail_2 = 0x7f0e0059;

        public static final int com_Downloading = 0x7f0e005a;

        public static final int com_ErrorOpenExcel1 = 0x7f0e005b;

        public static final int com_ErrorOpenExcel2 = 0x7f0e005c;

        public static final int com_ExternalMemory = 0x7f0e005d;

        public static final int com_FileNotFound_2 = 0x7f0e005e;

        public static final int com_Group = 0x7f0e005f;

        public static final int com_Group_new = 0x7f0e0060;

        public static final int com_Help = 0x7f0e0061;

        public static final int com_Invalid = 0x7f0e0062;

        public static final int com_Left = 0x7f0e0063;

        public static final int com_LeftAbrev = 0x7f0e0064;

        /**
         * The month fields are declared in alphabetical order and their values rise in that order,
         * from April at 0x7f0e0065 to September at 0x7f0e0070. They are not in calendar order, so
         * a base value plus a month index gives the wrong field. For example, January is
         * 0x7f0e0069, and January plus one is 0x7f0e006a, which is com_MonthsJuly_2, not February.
         */
        public static final int com_MonthsApril_2 = 0x7f0e0065;

        public static final int com_MonthsAugust_2 = 0x7f0e0066;

        public static final int com_MonthsDecember_2 = 0x7f0e0067;

        public static final int com_MonthsFebruary_2 = 0x7f0e0068;

        public static final int com_MonthsJanuary_2 = 0x7f0e0069;

        public static final int com_MonthsJuly_2 = 0x7f0e006a;

        public static final int com_MonthsJune_2 = 0x7f0e006b;

        public static final int com_MonthsMarch_2 = 0x7f0e006c;

        public static final int com_MonthsMay_2 = 0x7f0e006d;

        public static final int com_MonthsNovember_2 = 0x7f0e006e;

        public static final int com_MonthsOctober_2 = 0x7f0e006f;

        public static final int com_MonthsSeptember_2 = 0x7f0e0070;

        public static final int com_NoBackupFound_2 = 0x7f0e0071;

        public static final int com_NoRecordFound = 0x7f0e0072;

        public static final int com_NoRecordSelected = 0x7f0e0073;

        public static final int com_NotAvailable = 0x7f0e0074;

        public static final int com_NotConnected = 0x7f0e0075;

        public static final int com_OutOfMemory = 0x7f0e0076;

        public static final int com_PermissionDenied_2 = 0x7f0e0077;

        public static final int com_PermissionExternalStorage = 0x7f0e0078;

        public static final int com_PermissionNeeded = 0x7f0e0079;

        public static final int com_PrefAboutAppsSummary_2 = 0x7f0e007a;

        public static final int com_PrefAboutAppsTitle_2 = 0x7f0e007b;

        public static final int com_PrefAboutCategory_2 = 0x7f0e007c;

        public static final int com_PrefAboutDeveloperSummary_2 = 0x7f0e007d;

        public static final int com_PrefAboutDeveloperTitle_2 = 0x7f0e007e;

        public static final int com_PrefAboutRateSummary_2 = 0x7f0e007f;

        public static final int com_PrefAboutRateTitle_2 = 0x7f0e0080;

        public static final int com_PrefAboutRecommendSummary_2 = 0x7f0e0081;

        public static final int com_PrefAboutRecommendTitle_2 = 0x7f0e0082;

        public static final int com_PrefAboutVersionTitle_2 = 0x7f0e0083;

        public static final int com_PrefAppDonationSummary_2 = 0x7f0e0084;

        public static final int com_PrefAppDonationTitle_2 = 0x7f0e0085;

        public static final int com_PrefDBBackupAutoTitle_2 = 0x7f0e0086;

        public static final int com_PrefDBBackupSummaryEmpty_2 = 0x7f0e0087;

        public static final int com_PrefDBBackupSummaryNenhum_2 = 0x7f0e0088;

        public static final int com_PrefDBBackupSummaryUltima_2 = 0x7f0e0089;

        public static final int com_PrefDBBackupTitle_2 = 0x7f0e008a;

        public static final int com_PrefDBBackupWarning_2 = 0x7f0e008b;

        public static final int com_PrefDBLocalBackupAutoDisabled = 0x7f0e008c;

        public static final int com_PrefDBMakeSendEmailSummary_2 = 0x7f0e008d;

        public static final int com_PrefDBMakeSendSummary_2 = 0x7f0e008e;

        public static final int com_PrefDBOnlineBackupAutoDisabled = 0x7f0e008f;

        public static final int com_PrefDBOnlineBackupSummary = 0x7f0e0090;

        public static final int com_PrefDBRestoreMenuTitle = 0x7f0e0091;

        public static final int com_PrefDBRestoreSummary = 0x7f0e0092;

        public static final int com_PrefDBRestoreSummary1_2 = 0x7f0e0093;

        public static final int com_PrefDBRestoreTitle_2 = 0x7f0e0094;

        public static final int com_PrefDBSendEmailTitle_2 = 0x7f0e0095;

        public static final int com_PrefDBSendTitle = 0x7f0e0096;

        public static final int com_PrivacyPolicy_2 = 0x7f0e0097;

        public static final int com_ProtectedApps_Notification_2 = 0x7f0e0098;

        public static final int com_RateMeMessage1_2 = 0x7f0e0099;

        public static final int com_RateMeMessage2_2 = 0x7f0e009a;

        public static final int com_Refresh = 0x7f0e009b;

        public static final int com_Required = 0x7f0e009c;

        public static final int com_Reset = 0x7f0e009d;

        public static final int com_RestoreBackup = 0x7f0e009e;

        public static final int com_Right = 0x7f0e009f;

        public static final int com_RightAbrev = 0x7f0e00a0;

        public static final int com_RunBackground_Title_2 = 0x7f0e00a1;

        public static final int com_RunBackground_xApp_2 = 0x7f0e00a2;

        public static final int com_ShowNewApp_2 = 0x7f0e00a3;

        public static final int com_ShowTerritoryApp_2 = 0x7f0e00a4;

        public static final int com_ShowWaterConsumptionApp_2 = 0x7f0e00a5;

        public static final int com_Success = 0x7f0e00a6;

        public static final int com_TranslateFrom = 0x7f0e00a7;

        public static final int com_TranslateTo = 0x7f0e00a8;

        public static final int com_TryIt_2 = 0x7f0e00a9;

        public static final int com_Updating = 0x7f0e00aa;

        public static final int com_UploadingFile = 0x7f0e00ab;

        public static final int com_Warning_2 = 0x7f0e00ac;

        /**
         * The weekday fields likewise rise in alphabetical order, with each short form directly
         * before its long form. Fri is 0x7f0e00ad and Friday is 0x7f0e00ae, so Mon (0x7f0e00af)
         * plus one gives Monday (0x7f0e00b0), not Tue. Day-of-week arithmetic on these values does
         * not work.
         */
        public static final int com_WeekDaysFri_2 = 0x7f0e00ad;

        public static final int com_WeekDaysFriday_2 = 0x7f0e00ae;

        public static final int com_WeekDaysMon_2 = 0x7f0e00af;

        public static final int com_WeekDaysMonday_2 = 0x7f0e00b0;

        public static final int com_WeekDaysSat_2 = 0x7f0e00b1;

        public static final int com_WeekDaysSaturday_2 = 0x7f0e00b2;

        public static final int com_WeekDaysSun_2 = 0x7f0e00b3;

        public static final int com_WeekDaysSunday_2 = 0x7f0e00b4;

        public static final int com_WeekDaysThu_2 = 0x7f0e00b5;

        public static final int com_WeekDaysThursday_2 = 0x7f0e00b6;

        public static final int com_WeekDaysTue_2 = 0x7f0e00b7;

        public static final int com_WeekDaysTuesday_2 = 0x7f0e00b8;

        public static final int com_WeekDaysWed_2 = 0x7f0e00b9;

        public static final int com_WeekDaysWednesday_2 = 0x7f0e00ba;

        public static final int com_Week_2 = 0x7f0e00bb;

        public static final int com_Week_plural = 0x7f0e00bc;

        public static final int com_WithoutGroup = 0x7f0e00bd;

        public static final int com_activityNotHandled = 0x7f0e00be;

        public static final int com_all = 0x7f0e00c0;

        public static final int com_alphabet = 0x7f0e00c1;

        public static final int com_askSave = 0x7f0e00c2;

        public static final int com_biannual = 0x7f0e00c3;

        public static final int com_cancelRecord_2 = 0x7f0e00c4;

        public static final int com_clear_2 = 0x7f0e00c6;

        public static final int com_contact = 0x7f0e00c7;

        public static final int com_contactConnect = 0x7f0e00c8;

        public static final int com_contactDisconect = 0x7f0e00c9;

        public static final int com_contactRefresh = 0x7f0e00ca;

        public static final int com_contact_developer = 0x7f0e00cb;

        public static final int com_continue_2 = 0x7f0e00cc;

        public static final int com_dataReset_Warning = 0x7f0e00cd;

        public static final int com_dataReset_prefEnabledTitle = 0x7f0e00ce;

        public static final int com_dataReset_prefWarning = 0x7f0e00cf;

        public static final int com_data_reset = 0x7f0e00d0;

        public static final int com_date = 0x7f0e00d1;

        public static final int com_dateBegin = 0x7f0e00d2;

        public static final int com_dateEnd = 0x7f0e00d3;

        public static final int com_dateFrom = 0x7f0e00d4;

        public static final int com_dateTo = 0x7f0e00d5;

        public static final int com_date_plural = 0x7f0e00d6;

        public static final int com_dateformat_system = 0x7f0e00d7;

        public static final int com_deleteRecord_2 = 0x7f0e00d8;

        public static final int com_description = 0x7f0e00d9;

        public static final int com_disabled = 0x7f0e00da;

        public static final int com_disabled_plural = 0x7f0e00db;

        public static final int com_dont_show_again_2 = 0x7f0e00dc;

        public static final int com_drive_Connecting = 0x7f0e00dd;

        public static final int com_drive_Error = 0x7f0e00de;

        public static final int com_drive_NotConnected = 0x7f0e00df;

        public static final int com_emptylist_addRecord = 0x7f0e00e0;

        public static final int com_enabledAutoBackupOnline1 = 0x7f0e00e1;

        public static final int com_enabledAutoBackupOnline2 = 0x7f0e00e2;

        public static final int com_error = 0x7f0e00e3;

        public static final int com_errorFile = 0x7f0e00e4;

        public static final int com_excel_file = 0x7f0e00e5;

        public static final int com_excel_file_plural = 0x7f0e00e6;

        public static final int com_export_PrefDBTitle = 0x7f0e00e7;

        public static final int com_failed = 0x7f0e00e8;

        /**
         * com_file_Result_one and com_file_Result_other are adjacent values, 0x7f0e00e9 and
         * 0x7f0e00ea. The same one/other pairing appears for com_import_Failed and
         * com_import_Result further down.
         */
        public static final int com_file_Result_one = 0x7f0e00e9;

        public static final int com_file_Result_other = 0x7f0e00ea;

        public static final int com_file_created = 0x7f0e00eb;

        public static final int com_fingerprint_icon_description = 0x7f0e00ec;

        public static final int com_fingerprint_status_not_recognized = 0x7f0e00ed;

        public static final int com_fingerprint_status_success = 0x7f0e00ee;

        public static final int com_home = 0x7f0e00ef;

        public static final int com_import_Column = 0x7f0e00f0;

        public static final int com_import_Failed_one = 0x7f0e00f1;

        public static final int com_import_Failed_other = 0x7f0e00f2;

        public static final int com_import_Gender = 0x7f0e00f3;

        public static final int com_import_Gender_MW = 0x7f0e00f4;

        public static final int com_import_Importing = 0x7f0e00f5;

        public static final int com_import_PrefDBHelpSummary = 0x7f0e00f6;

        public static final int com_import_PrefDBHelpTitle = 0x7f0e00f7;

        public static final int com_import_PrefDBSummary = 0x7f0e00f8;

        public static final int com_import_PrefDBTitle = 0x7f0e00f9;

        public static final int com_import_ResultZero = 0x7f0e00fa;

        public static final int com_import_Result_one = 0x7f0e00fb;

        public static final int com_import_Result_other = 0x7f0e00fc;

        public static final int com_import_YesNo = 0x7f0e00fd;

        public static final int com_import_howto = 0x7f0e00fe;

        public static final int com_import_howto1a = 0x7f0e00ff;

        public static final int com_import_howto1b = 0x7f0e0100;

        public static final int com_import_howto2 = 0x7f0e0101;

        public static final int com_import_howto3 = 0x7f0e0102;

        public static final int com_import_howto4 = 0x7f0e0103;

        public static final int com_import_howto5 = 0x7f0e0104;

        public static final int com_import_howto6 = 0x7f0e0105;

        public static final int com_import_howto7 = 0x7f0e0106;

        public static final int com_import_howto8 = 0x7f0e0107;

        public static final int com_import_uniqueNumber = 0x7f0e0108;

        public static final int com_last = 0x7f0e0109;

        /**
         * This com_menu_add (0x7f0e010b) is a different field from Ids.com_menu_add (0x7f080075).
         * Passing one where the other is expected compiles without error, because both are plain
         * int.
         */
        public static final int com_menu_add = 0x7f0e010b;

        public static final int com_menu_close_2 = 0x7f0e010c;

        public static final int com_menu_delete = 0x7f0e010d;

        public static final int com_menu_edit = 0x7f0e010e;

        public static final int com_menu_exit = 0x7f0e010f;

        public static final int com_menu_exitBackup = 0x7f0e0110;

        public static final int com_menu_export = 0x7f0e0111;

        public static final int com_menu_export_item = 0x7f0e0112;

        public static final int com_menu_next = 0x7f0e0113;

        public static final int com_menu_open = 0x7f0e0114;

        public static final int com_menu_open_xls = 0x7f0e0115;

        public static final int com_menu_previous = 0x7f0e0116;

        public static final int com_menu_select = 0x7f0e0117;

        public static final int com_menu_selectall = 0x7f0e0118;

        public static final int com_menu_send = 0x7f0e0119;

        public static final int com_menu_sendbackup_2 = 0x7f0e011a;

        public static final int com_menu_settings_2 = 0x7f0e011b;

        public static final int com_menu_share = 0x7f0e011c;

        public static final int com_menu_share_item = 0x7f0e011d;

        public static final int com_menu_showDisabled = 0x7f0e011e;

        public static final int com_menu_sort = 0x7f0e011f;

        public static final int com_menu_sort_data = 0x7f0e0120;

        public static final int com_menu_unselectall = 0x7f0e0121;

        public static final int com_month_2 = 0x7f0e0122;

        public static final int com_monthly = 0x7f0e0123;

        public static final int com_moreInformation_2 = 0x7f0e0124;

        public static final int com_nameFirst = 0x7f0e0125;

        public static final int com_nameLast = 0x7f0e0126;

        public static final int com_nameLast_useFirst = 0x7f0e0127;

        public static final int com_nameLast_useFirst_summary = 0x7f0e0128;

        public static final int com_nameMiddle = 0x7f0e0129;

        public static final int com_name_2 = 0x7f0e012a;

        public static final int com_navigation_drawer_close = 0x7f0e012b;

        public static final int com_navigation_drawer_open = 0x7f0e012c;

        public static final int com_never_2 = 0x7f0e012d;

        public static final int com_newFile = 0x7f0e012e;

        public static final int com_new_2 = 0x7f0e012f;

        public static final int com_new_folder = 0x7f0e0130;

        public static final int com_no = 0x7f0e0131;

        public static final int com_noFile = 0x7f0e0132;

        public static final int com_notEditRecord = 0x7f0e0133;

        public static final int com_notNow = 0x7f0e0134;

        public static final int com_notSave1 = 0x7f0e0135;

        public static final int com_notSave2 = 0x7f0e0136;

        public static final int com_notes_2 = 0x7f0e0137;

        public static final int com_number = 0x7f0e0138;

        public static final int com_options_2 = 0x7f0e0139;

        public static final int com_prefAddShortcut = 0x7f0e013a;

        public static final int com_prefConfCategory_2 = 0x7f0e013b;

        public static final int com_prefDBLocalCategory = 0x7f0e013c;

        public static final int com_prefDBLocalFolderTitle_2 = 0x7f0e013d;

        public static final int com_prefDBOnlineAccountDefaultOff = 0x7f0e013e;

        public static final int com_prefDBOnlineAccountDefaultTitle = 0x7f0e013f;

        public static final int com_prefDBOnlineAppFolderTitle = 0x7f0e0140;

        public static final int com_prefDBOnlineBackupClearSummary = 0x7f0e0141;

        public static final int com_prefDBOnlineCategory_2 = 0x7f0e0142;

        public static final int com_prefDateFormatTitle = 0x7f0e0143;

        public static final int com_prefExportFolderTitle = 0x7f0e0144;

        public static final int com_prefLanguageCategory_2 = 0x7f0e0145;

        public static final int com_prefLanguageTitle_2 = 0x7f0e0146;

        public static final int com_prefLanguageTranslateSummary = 0x7f0e0147;

        public static final int com_prefLanguageTranslateTitle_2 = 0x7f0e0148;

        public static final int com_quartely = 0x7f0e0149;

        public static final int com_record = 0x7f0e014a;

        public static final int com_recordsCount = 0x7f0e014b;

        public static final int com_save = 0x7f0e014c;

        public static final int com_security = 0x7f0e014d;

        public static final int com_security_pin_incorrect = 0x7f0e014e;

        public static final int com_security_pin_insert = 0x7f0e014f;

        public static final int com_security_pin_insert_fingerprint = 0x7f0e0150;

        public static final int com_security_pin_new = 0x7f0e0151;

        public static final int com_security_pin_new_confirm = 0x7f0e0152;

        public static final int com_security_prefEnabledTitle = 0x7f0e0153;

        public static final int com_security_prefFingerprintTitle = 0x7f0e0154;

        public static final int com_security_prefTimelimitTitle = 0x7f0e0155;

        public static final int com_security_prefWarning = 0x7f0e0156;

        public static final int com_sep = 0x7f0e0157;

        public static final int com_sepHour_2 = 0x7f0e0158;

        public static final int com_serviceYear = 0x7f0e0159;

        public static final int com_shortcut_added = 0x7f0e015a;

        public static final int com_since = 0x7f0e015b;

        public static final int com_size = 0x7f0e015c;

        public static final int com_summaryOff_2 = 0x7f0e015e;

        public static final int com_summaryOn_2 = 0x7f0e015f;

        public static final int com_thumbnails_update = 0x7f0e0160;

        public static final int com_time_2 = 0x7f0e0161;

        public static final int com_time_hour = 0x7f0e0162;

        public static final int com_time_hour_2_plural = 0x7f0e0163;

        public static final int com_time_minutes_2 = 0x7f0e0164;

        public static final int com_timelimit_minutes = 0x7f0e0165;

        public static final int com_timelimit_seconds = 0x7f0e0166;

        public static final int com_tip_2 = 0x7f0e0167;

        public static final int com_try_again = 0x7f0e0168;

        public static final int com_try_again_later = 0x7f0e0169;

        public static final int com_update_app = 0x7f0e016a;

        public static final int com_validPlayStore = 0x7f0e016b;

        public static final int com_weekly = 0x7f0e016c;

        public static final int com_year_2 = 0x7f0e016d;

        public static final int com_yearly_2 = 0x7f0e016e;

        public static final int com_yes = 0x7f0e016f;

        /**
         * The common_ entries run from 0x7f0e0170 to 0x7f0e0180 without gaps. Consecutive values
         * hold only inside runs like this one, not across the whole group.
         */
        public static final int common_google_play_services_enable_button = 0x7f0e0170;

        public static final int common_google_play_services_enable_text = 0x7f0e0171;

        public static final int common_google_play_services_enable_title = 0x7f0e0172;

        public static final int common_google_play_services_install_button = 0x7f0e0173;

        public static final int common_google_play_services_install_text = 0x7f0e0174;

        public static final int common_google_play_services_install_title = 0x7f0e0175;

        public static final int common_google_play_services_notification_ticker = 0x7f0e0176;

        public static final int common_google_play_services_unknown_issue = 0x7f0e0177;

        public static final int common_google_play_services_unsupported_text = 0x7f0e0178;

        public static final int common_google_play_services_update_button = 0x7f0e0179;

        public static final int common_google_play_services_update_text = 0x7f0e017a;

        public static final int common_google_play_services_update_title = 0x7f0e017b;

        public static final int common_google_play_services_updating_text = 0x7f0e017c;

        public static final int common_google_play_services_wear_update_text = 0x7f0e017d;

        public static final int common_open_on_phone = 0x7f0e017e;

        public static final int common_signin_button_text = 0x7f0e017f;

        public static final int common_signin_button_text_long = 0x7f0e0180;

        /**
         * After database_name at 0x7f0e0181, the next value jumps to 0x7f0e0204. The values
         * between are not declared in this group.
         */
        public static final int database_name = 0x7f0e0181;

        public static final int font_fontFamily_medium = 0x7f0e0204;

        /**
         * Shares its name with Ids.place_autocomplete_clear_button (0x7f0800ec). This one is
         * 0x7f0e0337, and only the group qualifier chooses between them.
         */
        public static final int place_autocomplete_clear_button = 0x7f0e0337;

        public static final int place_autocomplete_search_hint = 0x7f0e0338;

        /**
         * search_menu_title (0x7f0e0425) and status_bar_notification_info_overflow (0x7f0e0427)
         * are the two largest values in the group, with 0x7f0e0426 not declared here.
         */
        public static final int search_menu_title = 0x7f0e0425;

        public static final int status_bar_notification_info_overflow = 0x7f0e0427;

        /**
         * At 0x7f0e000e this is the smallest value in Strings, yet it is declared near the end.
         * Code cannot take the first or last declared field as the minimum or maximum of the
         * group.
         */
        public static final int LicensesApachePOI       = 0x7f0e000e;

        /**
         * OpenSourceLicenses is the last field declared, but its value, 0x7f0e0013, is second
         * smallest, just above LicensesApachePOI. As everywhere in this file, the extra spaces
         * before the equals sign have no effect.
         */
        public static final int OpenSourceLicenses      = 0x7f0e0013;
    }

}
