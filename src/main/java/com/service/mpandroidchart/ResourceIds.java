/*
 * Gathers layout and view resource ids from the R class of this package into two nested holder
 * classes; GraphCard reads its ids through ResourceIds.LayoutIds and ResourceIds.ViewIds. Each
 * field copies one R value when its holder class is initialized. Each nested class is initialized
 * on its own, on first access to one of its non-constant fields. Most fields use a plain
 * initializer. The three that GraphCard reads, card_graph, graph and txtLabelUnit, are blank
 * finals assigned in static blocks, which keeps them from ever being compile-time constants.
 */
package com.service.mpandroidchart;

/**
 * A namespace only: it declares no fields or methods of its own, and initializing either nested
 * class does not initialize this class or the other nested class.
 */
public final class ResourceIds {

	/**
	 * Each entry names an R.layout field directly, so renaming or deleting that layout resource
	 * breaks compilation here as well as at callers. The first read of card_graph from GraphCard
	 * initializes this class, and that assigns every field below at the same moment.
	 */
	public final static class LayoutIds {
	    /**
	     * Blank final: Java requires exactly one assignment, made in the static block below,
	     * before LayoutIds finishes initializing. Having no initializer in its declaration, it is
	     * never a constant variable, so it is read from this class at run time and cannot serve as
	     * a switch case label.
	     */
	    public final static int card_graph;
		static {
			// Static blocks and field initializers run in source order, so this assignment happens
			// before any field below is set; none of them reads another field, so the order
			// changes no value.
			card_graph = R.layout.card_graph;
		};
		
		/**
		 * From here down, each field copies the R.layout entry of the same name, in ASCII order by
		 * name. A duplicate field name is a compile error, and keeping the order makes a duplicate
		 * easy to spot before that.
		 */
		public final static int abc_action_bar_title_item = R.layout.abc_action_bar_title_item;
		public final static int abc_action_bar_up_container = R.layout.abc_action_bar_up_container;
		public final static int abc_action_menu_item_layout = R.layout.abc_action_menu_item_layout;
		public final static int abc_action_menu_layout = R.layout.abc_action_menu_layout;
		public final static int abc_action_mode_bar = R.layout.abc_action_mode_bar;
		public final static int abc_action_mode_close_item_material = R.layout.abc_action_mode_close_item_material;
		public final static int abc_activity_chooser_view = R.layout.abc_activity_chooser_view;
		public final static int abc_activity_chooser_view_list_item = R.layout.abc_activity_chooser_view_list_item;
		public final static int abc_alert_dialog_button_bar_material = R.layout.abc_alert_dialog_button_bar_material;
		public final static int abc_alert_dialog_material = R.layout.abc_alert_dialog_material;
		public final static int abc_alert_dialog_title_material = R.layout.abc_alert_dialog_title_material;
		public final static int abc_dialog_title_material = R.layout.abc_dialog_title_material;
		public final static int abc_expanded_menu_layout = R.layout.abc_expanded_menu_layout;
		public final static int abc_list_menu_item_checkbox = R.layout.abc_list_menu_item_checkbox;
		public final static int abc_list_menu_item_icon = R.layout.abc_list_menu_item_icon;
		public final static int abc_list_menu_item_layout = R.layout.abc_list_menu_item_layout;
		public final static int abc_list_menu_item_radio = R.layout.abc_list_menu_item_radio;
		public final static int abc_popup_menu_header_item_layout = R.layout.abc_popup_menu_header_item_layout;
		public final static int abc_popup_menu_item_layout = R.layout.abc_popup_menu_item_layout;
		public final static int abc_screen_content_include = R.layout.abc_screen_content_include;
		public final static int abc_screen_simple = R.layout.abc_screen_simple;
		public final static int abc_screen_simple_overlay_action_mode = R.layout.abc_screen_simple_overlay_action_mode;
		public final static int abc_screen_toolbar = R.layout.abc_screen_toolbar;
		public final static int abc_search_dropdown_item_icons_2line = R.layout.abc_search_dropdown_item_icons_2line;
		public final static int abc_search_view = R.layout.abc_search_view;
		public final static int abc_select_dialog_material = R.layout.abc_select_dialog_material;
		/**
		 * The com_ entries start here and run to com_view_caption; the field and the R.layout
		 * entry it copies yield the same id.
		 */
		public final static int com_actionbar_dropdown_item = R.layout.com_actionbar_dropdown_item;
		public final static int com_actionbar_selected_item = R.layout.com_actionbar_selected_item;
		public final static int com_activity_drawer = R.layout.com_activity_drawer;
		public final static int com_activity_toolbar_viewpager_fab = R.layout.com_activity_toolbar_viewpager_fab;
		public final static int com_activity_toolbar_viewpager_fab2 = R.layout.com_activity_toolbar_viewpager_fab2;
		public final static int com_autocompletetextview_search = R.layout.com_autocompletetextview_search;
		public final static int com_calendar = R.layout.com_calendar;
		public final static int com_dialog_checkbox = R.layout.com_dialog_checkbox;
		public final static int com_drawer_list_appheader = R.layout.com_drawer_list_appheader;
		public final static int com_drawer_list_header = R.layout.com_drawer_list_header;
		public final static int com_drawer_list_item = R.layout.com_drawer_list_item;
		public final static int com_drawer_list_item_image = R.layout.com_drawer_list_item_image;
		public final static int com_drawer_list_item_text = R.layout.com_drawer_list_item_text;
		public final static int com_drawer_list_null = R.layout.com_drawer_list_null;
		public final static int com_drawer_list_separator = R.layout.com_drawer_list_separator;
		public final static int com_edit_date = R.layout.com_edit_date;
		public final static int com_fragment_list = R.layout.com_fragment_list;
		public final static int com_fragment_navigation_drawer = R.layout.com_fragment_navigation_drawer;
		public final static int com_input_group = R.layout.com_input_group;
		public final static int com_row_bottom = R.layout.com_row_bottom;
		public final static int com_row_header = R.layout.com_row_header;
		public final static int com_row_month_year = R.layout.com_row_month_year;
		public final static int com_simple_list_item_2 = R.layout.com_simple_list_item_2;
		public final static int com_textview_licence = R.layout.com_textview_licence;
		public final static int com_view_caption = R.layout.com_view_caption;
		/**
		 * The notification_ entries run to notification_template_part_time; each is assigned
		 * during LayoutIds initialization even if no caller ever reads it.
		 */
		public final static int notification_action = R.layout.notification_action;
		public final static int notification_action_tombstone = R.layout.notification_action_tombstone;
		public final static int notification_media_action = R.layout.notification_media_action;
		public final static int notification_media_cancel_action = R.layout.notification_media_cancel_action;
		public final static int notification_template_big_media = R.layout.notification_template_big_media;
		public final static int notification_template_big_media_custom = R.layout.notification_template_big_media_custom;
		public final static int notification_template_big_media_narrow = R.layout.notification_template_big_media_narrow;
		public final static int notification_template_big_media_narrow_custom = R.layout.notification_template_big_media_narrow_custom;
		public final static int notification_template_custom_big = R.layout.notification_template_custom_big;
		public final static int notification_template_icon_group = R.layout.notification_template_icon_group;
		public final static int notification_template_lines_media = R.layout.notification_template_lines_media;
		public final static int notification_template_media = R.layout.notification_template_media;
		public final static int notification_template_media_custom = R.layout.notification_template_media_custom;
		public final static int notification_template_part_chronometer = R.layout.notification_template_part_chronometer;
		public final static int notification_template_part_time = R.layout.notification_template_part_time;
		/**
		 * ref_activity_authentication sits between the notification_ and select_dialog_ groups
		 * only because of the alphabetical order.
		 */
		public final static int ref_activity_authentication = R.layout.ref_activity_authentication;
		public final static int select_dialog_item_material = R.layout.select_dialog_item_material;
		public final static int select_dialog_multichoice_material = R.layout.select_dialog_multichoice_material;
		public final static int select_dialog_singlechoice_material = R.layout.select_dialog_singlechoice_material;
		public final static int support_simple_spinner_dropdown_item = R.layout.support_simple_spinner_dropdown_item;

	}

	/**
	 * View ids. The first two are set in their own static blocks and the rest by plain
	 * initializers, all run in source order when ViewIds is first initialized.
	 */
	public final static class ViewIds {
		/**
		 * Blank final like card_graph, assigned only in the block below. That block comes before
		 * txtLabelUnit is declared, so it may not read txtLabelUnit by simple name.
		 */
		public final static int graph;
		static {
			graph = R.id.graph;
		}
		/**
		 * Same pattern as graph: the declaration comes first, then its own static block, which
		 * must assign it exactly once.
		 */
		public final static int txtLabelUnit;
		static {
			txtLabelUnit = R.id.txtLabelUnit;
		}

		/**
		 * From here on, each field is a plain copy of the same-named R.id field, listed in ASCII
		 * order, which puts capitalized names ahead of lowercase ones.
		 */
		public final static int BtnData = R.id.BtnData;
		public final static int BtnProc = R.id.BtnProc;
		public final static int BtnSearch = R.id.BtnSearch;
		public final static int ImgFingerprint = R.id.ImgFingerprint;

		public final static int LayoutKeyboard = R.id.LayoutKeyboard;
		public final static int TxtFingerprintStatus = R.id.TxtFingerprintStatus;
		public final static int TxtNotes = R.id.TxtNotes;
		/**
		 * action0 sorts before action_bar because '0' precedes '_' in ASCII; keep that rule when
		 * inserting new ids.
		 */
		public final static int action0 = R.id.action0;
		public final static int action_bar = R.id.action_bar;
		public final static int action_bar_activity_content = R.id.action_bar_activity_content;
		public final static int action_bar_container = R.id.action_bar_container;
		public final static int action_bar_root = R.id.action_bar_root;
		public final static int action_bar_spinner = R.id.action_bar_spinner;
		public final static int action_bar_subtitle = R.id.action_bar_subtitle;
		public final static int action_bar_title = R.id.action_bar_title;
		public final static int action_container = R.id.action_container;
		public final static int action_context_bar = R.id.action_context_bar;
		public final static int action_divider = R.id.action_divider;
		public final static int action_image = R.id.action_image;
		public final static int action_menu_divider = R.id.action_menu_divider;
		public final static int action_menu_presenter = R.id.action_menu_presenter;
		public final static int action_mode_bar = R.id.action_mode_bar;
		public final static int action_mode_bar_stub = R.id.action_mode_bar_stub;
		public final static int action_mode_close_button = R.id.action_mode_close_button;
		public final static int action_text = R.id.action_text;
		public final static int actions = R.id.actions;
		public final static int activity_chooser_view_content = R.id.activity_chooser_view_content;
		public final static int add = R.id.add;
		public final static int adjust_height = R.id.adjust_height;
		public final static int adjust_width = R.id.adjust_width;
		public final static int alertTitle = R.id.alertTitle;
		public final static int always = R.id.always;
		public final static int auto = R.id.auto;
		public final static int beginning = R.id.beginning;
		public final static int bottom = R.id.bottom;
		public final static int btnDelete = R.id.btnDelete;


		public final static int buttonPanel = R.id.buttonPanel;
		public final static int cancel_action = R.id.cancel_action;
		public final static int checkbox = R.id.checkbox;
		public final static int chronometer = R.id.chronometer;
		public final static int collapseActionView = R.id.collapseActionView;
		/**
		 * com_ImageCheck comes before com_menu_add because uppercase letters sort before lowercase
		 * ones.
		 */
		public final static int com_ImageCheck = R.id.com_ImageCheck;
		public final static int com_menu_add = R.id.com_menu_add;
		public final static int com_menu_cancel = R.id.com_menu_cancel;
		public final static int com_menu_delete = R.id.com_menu_delete;
		public final static int com_menu_export = R.id.com_menu_export;
		public final static int com_menu_save = R.id.com_menu_save;
		public final static int com_menu_send = R.id.com_menu_send;
		public final static int com_menu_share = R.id.com_menu_share;
		public final static int com_pTabStrip = R.id.com_pTabStrip;
		public final static int container = R.id.container;
		public final static int contentPanel = R.id.contentPanel;
		public final static int custom = R.id.custom;
		public final static int customPanel = R.id.customPanel;
		public final static int dark = R.id.dark;
		public final static int datePicker = R.id.datePicker;
		public final static int decor_content_parent = R.id.decor_content_parent;
		public final static int default_activity_button = R.id.default_activity_button;
		public final static int disableHome = R.id.disableHome;
		public final static int drawer_layout = R.id.drawer_layout;
		public final static int edit_query = R.id.edit_query;
		public final static int end = R.id.end;
		public final static int end_padder = R.id.end_padder;
		public final static int expand_activities_button = R.id.expand_activities_button;
		public final static int expanded_menu = R.id.expanded_menu;
		public final static int fab = R.id.fab;
		public final static int fabAction = R.id.fabAction;
		public final static int fabAdd = R.id.fabAdd;
		public final static int home = R.id.home;
		public final static int homeAsUp = R.id.homeAsUp;
		public final static int hybrid = R.id.hybrid;
		public final static int icon = R.id.icon;
		public final static int icon_group = R.id.icon_group;
		public final static int icon_only = R.id.icon_only;
		public final static int ifRoom = R.id.ifRoom;
		public final static int image = R.id.image;
		public final static int imageIcon = R.id.imageIcon;
		public final static int imageResIcon = R.id.imageResIcon;
		public final static int info = R.id.info;
		public final static int light = R.id.light;
		/**
		 * line1, line3 and lineHeader follow the same order: digits first, then uppercase.
		 */
		public final static int line1 = R.id.line1;
		public final static int line3 = R.id.line3;
		public final static int lineHeader = R.id.lineHeader;
		public final static int listMode = R.id.listMode;
		public final static int list_item = R.id.list_item;
		public final static int media_actions = R.id.media_actions;
		public final static int menu_search = R.id.menu_search;
		public final static int middle = R.id.middle;
		public final static int mini = R.id.mini;
		public final static int multiply = R.id.multiply;
		public final static int navigation_drawer = R.id.navigation_drawer;
		public final static int never = R.id.never;
		public final static int none = R.id.none;
		public final static int normal = R.id.normal;
		public final static int notification_background = R.id.notification_background;
		public final static int notification_main_column = R.id.notification_main_column;
		public final static int notification_main_column_container = R.id.notification_main_column_container;
		public final static int parentPanel = R.id.parentPanel;
		public final static int progress_circular = R.id.progress_circular;
		public final static int progress_horizontal = R.id.progress_horizontal;
		public final static int radio = R.id.radio;
		public final static int right_icon = R.id.right_icon;
		public final static int right_side = R.id.right_side;
		public final static int satellite = R.id.satellite;
		public final static int screen = R.id.screen;
		public final static int scrollIndicatorDown = R.id.scrollIndicatorDown;
		public final static int scrollIndicatorUp = R.id.scrollIndicatorUp;
		public final static int scrollView = R.id.scrollView;
		public final static int search_badge = R.id.search_badge;
		public final static int search_bar = R.id.search_bar;
		public final static int search_button = R.id.search_button;
		public final static int search_close_btn = R.id.search_close_btn;
		public final static int search_edit_frame = R.id.search_edit_frame;
		public final static int search_go_btn = R.id.search_go_btn;
		public final static int search_mag_icon = R.id.search_mag_icon;
		public final static int search_plate = R.id.search_plate;
		public final static int search_src_text = R.id.search_src_text;
		public final static int search_voice_btn = R.id.search_voice_btn;
		public final static int select_dialog_listview = R.id.select_dialog_listview;
		public final static int sepView = R.id.sepView;
		public final static int shortcut = R.id.shortcut;
		public final static int showCustom = R.id.showCustom;
		public final static int showHome = R.id.showHome;
		public final static int showTitle = R.id.showTitle;
		public final static int spacer = R.id.spacer;
		public final static int split_action_bar = R.id.split_action_bar;
		public final static int src_atop = R.id.src_atop;
		public final static int src_in = R.id.src_in;
		public final static int src_over = R.id.src_over;
		public final static int standard = R.id.standard;
		public final static int status_bar_latest_event_content = R.id.status_bar_latest_event_content;
		public final static int submenuarrow = R.id.submenuarrow;
		public final static int submit_area = R.id.submit_area;
		public final static int tabMode = R.id.tabMode;
		public final static int terrain = R.id.terrain;
		public final static int text = R.id.text;
		public final static int text2 = R.id.text2;
		public final static int textSpacerNoButtons = R.id.textSpacerNoButtons;
		public final static int textSpacerNoTitle = R.id.textSpacerNoTitle;
		public final static int time = R.id.time;
		public final static int title = R.id.title;
		public final static int titleDividerNoCustom = R.id.titleDividerNoCustom;
		public final static int title_template = R.id.title_template;
		public final static int toolbar = R.id.toolbar;
		public final static int top = R.id.top;
		public final static int topPanel = R.id.topPanel;
		public final static int txtAutoComplete = R.id.txtAutoComplete;
		public final static int txtBottom = R.id.txtBottom;
		public final static int txtCaption = R.id.txtCaption;
		public final static int txtData = R.id.txtData;
		public final static int txtHeader = R.id.txtHeader;
		public final static int txtInput = R.id.txtInput;
		public final static int txtInsertPin = R.id.txtInsertPin;
		public final static int txtMonth = R.id.txtMonth;
		public final static int txtSubTitle = R.id.txtSubTitle;
		public final static int txtTitle = R.id.txtTitle;
		public final static int txtYear = R.id.txtYear;
		public final static int up = R.id.up;
		public final static int useLogo = R.id.useLogo;
		public final static int viewPin1 = R.id.viewPin1;
		public final static int viewPin2 = R.id.viewPin2;
		public final static int viewPin3 = R.id.viewPin3;
		public final static int viewPin4 = R.id.viewPin4;
		public final static int wide = R.id.wide;
		public final static int withText = R.id.withText;
		/**
		 * Last view id. Like every plain-initializer field here, it becomes a constant variable,
		 * inlined into callers, only when R.id.wrap_content is itself a compile-time constant.
		 */
		public final static int wrap_content = R.id.wrap_content;


	}
}
