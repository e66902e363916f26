package com.symbol.nlt.reader;

/** Auto-generated resource file.  Does not include android resources. */
public final class R
{
    public static final class array
    {
        public static final int pref_language_filter_defaults = 0x7F090004;
        public static final int pref_language_filter_titles = 0x7F090002;
        public static final int pref_language_filter_values = 0x7F090003;
        public static final int pref_update_frequency_titles = 0x7F090000;
        public static final int pref_update_frequency_values = 0x7F090001;
    }
    public static final class attr
    {
        public static final int buttonBarButtonStyle = 0x7F010001;
        public static final int buttonBarStyle = 0x7F010000;
    }
    public static final class color
    {
        public static final int black_overlay = 0x7F070000;
    }
    public static final class dimen
    {
        public static final int activity_horizontal_margin = 0x7F080000;
        public static final int activity_vertical_margin = 0x7F080001;
        public static final int clingPunchThroughGraphicCenterRadius = 0x7F080002;
        public static final int reveal_radius = 0x7F080003;
    }
    public static final class drawable
    {
        public static final int activated_background = 0x7F020000;
        public static final int activated_background_holo_dark = 0x7F020001;
        public static final int btn_cling_normal = 0x7F020002;
        public static final int btn_cling_pressed = 0x7F020003;
        public static final int cling = 0x7F020004;
        public static final int cling_button_bg = 0x7F020005;
        public static final int expander_close_holo_dark = 0x7F020006;
        public static final int expander_open_holo_dark = 0x7F020007;
        public static final int ic_action_about = 0x7F020008;
        public static final int ic_action_download = 0x7F020009;
        public static final int ic_action_help = 0x7F02000A;
        public static final int ic_action_library = 0x7F02000B;
        public static final int ic_action_search = 0x7F02000C;
        public static final int ic_action_settings = 0x7F02000D;
        public static final int ic_action_toc = 0x7F02000E;
        public static final int ic_content_discard = 0x7F02000F;
        public static final int ic_drawer = 0x7F020010;
        public static final int ic_launcher = 0x7F020011;
        public static final int ic_launcher_tech_docs = 0x7F020012;
        public static final int ic_rating_important = 0x7F020013;
        public static final int is_alert_warning = 0x7F020014;
        public static final int list_activated_holo = 0x7F020015;
        public static final int list_activated_pressed_holo_dark = 0x7F020016;
        public static final int list_pressed_holo_dark = 0x7F020017;
        public static final int list_selector_background_selected = 0x7F020018;
        public static final int toc_item_level_1_indicator = 0x7F020019;
    }
    public static final class id
    {
        public static final int about_version = 0x7F0B0011;
        public static final int action_about = 0x7F0B0024;
        public static final int action_catalog = 0x7F0B0026;
        public static final int action_development = 0x7F0B0025;
        public static final int action_help = 0x7F0B0022;
        public static final int action_search = 0x7F0B0020;
        public static final int action_settings = 0x7F0B0021;
        public static final int action_view_options = 0x7F0B0023;
        public static final int activityIndicator = 0x7F0B0001;
        public static final int button1 = 0x7F0B0005;
        public static final int button3 = 0x7F0B0002;
        public static final int button4 = 0x7F0B0003;
        public static final int cling_dismiss = 0x7F0B000F;
        public static final int cling_document_title = 0x7F0B000E;
        public static final int cling_navigation = 0x7F0B000D;
        public static final int cling_toc = 0x7F0B0010;
        public static final int context_delete = 0x7F0B0028;
        public static final int context_details = 0x7F0B0027;
        public static final int drawer_layout = 0x7F0B0006;
        public static final int fullscreen_content = 0x7F0B0007;
        public static final int grp_child = 0x7F0B001D;
        public static final int left_drawer = 0x7F0B000B;
        public static final int listView = 0x7F0B0000;
        public static final int next = 0x7F0B000A;
        public static final int package_info_language = 0x7F0B0015;
        public static final int package_info_language_label = 0x7F0B0014;
        public static final int package_info_size = 0x7F0B0019;
        public static final int package_info_size_label = 0x7F0B0018;
        public static final int package_info_summary = 0x7F0B0013;
        public static final int package_info_title = 0x7F0B0012;
        public static final int package_info_updated = 0x7F0B0017;
        public static final int package_info_updated_label = 0x7F0B0016;
        public static final int previous = 0x7F0B0009;
        public static final int row = 0x7F0B001B;
        public static final int row_name = 0x7F0B001C;
        public static final int row_title = 0x7F0B001F;
        public static final int seekBar = 0x7F0B001A;
        public static final int textView1 = 0x7F0B0004;
        public static final int title = 0x7F0B001E;
        public static final int webView1 = 0x7F0B000C;
        public static final int webview = 0x7F0B0008;
    }
    public static final class layout
    {
        public static final int activity_catalog = 0x7F030000;
        public static final int activity_development = 0x7F030001;
        public static final int activity_document = 0x7F030002;
        public static final int activity_help = 0x7F030003;
        public static final int activity_main = 0x7F030004;
        public static final int activity_search = 0x7F030005;
        public static final int cling_navigation = 0x7F030006;
        public static final int cling_toc = 0x7F030007;
        public static final int dialog_about = 0x7F030008;
        public static final int dialog_manage_space = 0x7F030009;
        public static final int dialog_package_info = 0x7F03000A;
        public static final int dialog_view_options = 0x7F03000B;
        public static final int toc_item_level_1 = 0x7F03000C;
        public static final int toc_item_level_2 = 0x7F03000D;
        public static final int toc_item_title = 0x7F03000E;
    }
    public static final class menu
    {
        public static final int catalog = 0x7F0A0000;
        public static final int document = 0x7F0A0001;
        public static final int help = 0x7F0A0002;
        public static final int main = 0x7F0A0003;
        public static final int main_context = 0x7F0A0004;
        public static final int search = 0x7F0A0005;
    }
    public static final class string
    {
        public static final int about_note = 0x7F05000B;
        public static final int about_version = 0x7F05000A;
        public static final int action_about = 0x7F050008;
        public static final int action_catalog = 0x7F050013;
        public static final int action_delete = 0x7F050033;
        public static final int action_details = 0x7F050032;
        public static final int action_development = 0x7F05000D;
        public static final int action_help = 0x7F050005;
        public static final int action_search = 0x7F05000E;
        public static final int action_settings = 0x7F050002;
        public static final int action_view_options = 0x7F050016;
        public static final int app_name = 0x7F050000;
        public static final int cancel = 0x7F05001A;
        public static final int cling_navigation_text = 0x7F05003E;
        public static final int cling_navigation_title = 0x7F05003D;
        public static final int cling_toc_text = 0x7F05003C;
        public static final int cling_toc_title = 0x7F05003B;
        public static final int delete = 0x7F05001E;
        public static final int download = 0x7F05001D;
        public static final int drawer_close = 0x7F050012;
        public static final int drawer_open = 0x7F050011;
        public static final int font_size = 0x7F050018;
        public static final int language = 0x7F050021;
        public static final int manage_space_note = 0x7F05003A;
        public static final int next_ltr = 0x7F050035;
        public static final int next_rtl = 0x7F050037;
        public static final int no = 0x7F05001C;
        public static final int ok = 0x7F050019;
        public static final int open = 0x7F050020;
        public static final int pref_catalog_title = 0x7F050028;
        public static final int pref_default_catalog_url = 0x7F05002B;
        public static final int pref_default_update_url = 0x7F050029;
        public static final int pref_description_language_filter = 0x7F050040;
        public static final int pref_description_network = 0x7F050030;
        public static final int pref_description_update_check = 0x7F05002D;
        public static final int pref_language_filter_title = 0x7F05003F;
        public static final int pref_title_catalog_url = 0x7F05002C;
        public static final int pref_title_network = 0x7F050031;
        public static final int pref_title_update_check = 0x7F05002E;
        public static final int pref_title_update_frequency = 0x7F05002F;
        public static final int pref_title_update_url = 0x7F05002A;
        public static final int pref_updates_title = 0x7F050027;
        public static final int previous_ltr = 0x7F050034;
        public static final int previous_rtl = 0x7F050036;
        public static final int progress_error_message = 0x7F050026;
        public static final int progress_message = 0x7F050025;
        public static final int search_results = 0x7F050010;
        public static final int shortdesc_catalog = 0x7F050015;
        public static final int shortdesc_help = 0x7F050007;
        public static final int shortdesc_main = 0x7F050001;
        public static final int size = 0x7F050023;
        public static final int title_about = 0x7F050009;
        public static final int title_activity_catalog = 0x7F050014;
        public static final int title_activity_development = 0x7F05000C;
        public static final int title_activity_document = 0x7F050004;
        public static final int title_activity_help = 0x7F050006;
        public static final int title_activity_manage_space = 0x7F050038;
        public static final int title_activity_search = 0x7F05000F;
        public static final int title_activity_settings = 0x7F050003;
        public static final int title_manage_space = 0x7F050039;
        public static final int title_view_options = 0x7F050017;
        public static final int update = 0x7F05001F;
        public static final int update_message = 0x7F050024;
        public static final int updated = 0x7F050022;
        public static final int yes = 0x7F05001B;
    }
    public static final class style
    {
        public static final int AppBaseTheme = 0x7F060000;
        public static final int AppDialogTheme = 0x7F060003;
        public static final int AppTheme = 0x7F060001;
        public static final int ButtonBar = 0x7F060004;
        public static final int ButtonBarButton = 0x7F060005;
        public static final int ClingButton = 0x7F060007;
        public static final int ClingText = 0x7F060009;
        public static final int ClingTitleText = 0x7F060008;
        public static final int FullscreenActionBarStyle = 0x7F06000A;
        public static final int FullscreenTheme = 0x7F060002;
        public static final int TocButton = 0x7F060006;
    }
    public static final class styleable
    {
        public static final int[] ButtonBarContainerTheme = { 0x7F010000, 0x7F010001 };
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
    }
    public static final class xml
    {
        public static final int preferences = 0x7F040000;
    }
}
