package com.syvefen.tchitchi;

/**
 * Wrapper class for accessing resource IDs.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_call = 2130968576;
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int ic_launcher_mono = 2130968585;
        public static int ic_qs_theme = 2130968586;
        public static int wx_cloud = 2130968600;
        public static int wx_fog = 2130968601;
        public static int wx_partly = 2130968602;
        public static int wx_rain = 2130968603;
        public static int wx_snow = 2130968604;
        public static int wx_sun = 2130968605;
        public static int wx_thunder = 2130968606;
    }

    public static final class font {
        private font() {
        }

        public static int selawik_light = 2131034112;
        public static int selawik_regular = 2131034113;
        public static int selawik_semibold = 2131034114;
        public static int selawik_semilight = 2131034115;
    }

    /**
     * Launcher icon drawables.
     */
    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class string {
        private string() {
        }

        public static int action_back = 2131361792;
        public static int action_cancel = 2131361793;
        public static int action_done = 2131361794;
        public static int action_ok = 2131361795;
        public static int add_to_contacts = 2131361796;
        public static int agenda_new_event = 2131361797;
        public static int agenda_open = 2131361798;
        public static int align_center = 2131361799;
        public static int align_left = 2131361800;
        public static int app_name = 2131361802;
        public static int app_not_found = 2131361803;
        public static int arrange_fill = 2131361804;
        public static int arrange_hint = 2131361805;
        public static int backup_failed = 2131361806;
        public static int backup_home = 2131361807;
        public static int backup_home_desc = 2131361808;
        public static int band_in_call = 2131361809;
        public static int band_return = 2131361810;
        public static int band_ringing = 2131361811;
        public static int banner_close = 2131361812;
        public static int banner_in_call = 2131361813;
        public static int banner_move = 2131361814;
        public static int book_none = 2131361815;
        public static int book_slot_left = 2131361816;
        public static int book_slot_right = 2131361817;
        public static int calendar_all_day = 2131361818;
        public static int calendar_app_default = 2131361819;
        public static int calendar_choose = 2131361820;
        public static int calendar_none = 2131361821;
        public static int calendar_opens_with = 2131361822;
        public static int calendar_permission = 2131361823;
        public static int calendar_today = 2131361824;
        public static int calendar_tomorrow = 2131361825;
        public static int call_answer = 2131361826;
        public static int call_busy = 2131361827;
        public static int call_choose_sim = 2131361828;
        public static int call_dialing = 2131361829;
        public static int call_ended = 2131361830;
        public static int call_hang_up = 2131361831;
        public static int call_hidden = 2131361832;
        public static int call_holding = 2131361833;
        public static int call_in_call = 2131361834;
        public static int call_keys = 2131361835;
        public static int call_keys_hide = 2131361836;
        public static int call_listed = 2131361837;
        public static int call_mic = 2131361838;
        public static int call_not_in_contacts = 2131361839;
        public static int call_off = 2131361847;
        public static int call_on = 2131361848;
        public static int call_refuse = 2131361849;
        public static int call_resume = 2131361850;
        public static int call_ringing = 2131361851;
        public static int call_route_bluetooth = 2131361852;
        public static int call_route_earpiece = 2131361853;
        public static int call_route_headset = 2131361854;
        public static int call_sound = 2131361855;
        public static int call_speaker = 2131361856;
        public static int call_with = 2131361857;
        public static int cannot_open_app = 2131361858;
        public static int cannot_open_shortcut = 2131361859;
        public static int category_add_apps = 2131361860;
        public static int category_empty = 2131361861;
        public static int category_name_prompt = 2131361862;
        public static int channel_missed = 2131361863;
        public static int channel_ongoing = 2131361864;
        public static int channel_ringing = 2131361865;
        public static int color_auto = 2131361868;
        public static int contact_edit = 2131361869;
        public static int credits = 2131361870;
        public static int directory_credit = 2131361873;
        public static int directory_key_prompt = 2131361874;
        public static int directory_no_key = 2131361875;
        public static int drawer_confirm = 2131361876;
        public static int drawer_title = 2131361877;
        public static int edit_add = 2131361879;
        public static int edit_banner = 2131361880;
        public static int edit_confirm_1 = 2131361881;
        public static int edit_confirm_2 = 2131361882;
        public static int edit_confirm_3 = 2131361883;
        public static int edit_done = 2131361884;
        public static int export_done = 2131361885;
        public static int export_saved = 2131361886;
        public static int font_metro = 2131361887;
        public static int font_mono = 2131361888;
        public static int font_sans = 2131361889;
        public static int font_serif = 2131361890;
        public static int food_photograph = 2131361891;
        public static int hidden_title = 2131361892;
        public static int hint_empty = 2131361893;
        public static int hint_empty_page = 2131361894;
        public static int hint_full = 2131361895;
        public static int hint_set_default = 2131361896;
        public static int import_done = 2131361897;
        public static int import_failed = 2131361898;
        public static int listen_none = 2131361901;
        public static int log_erase = 2131361902;
        public static int log_incoming = 2131361903;
        public static int log_missed = 2131361904;
        public static int log_outgoing = 2131361905;
        public static int log_refused = 2131361906;
        public static int menu_add_app = 2131361907;
        public static int menu_add_grid = 2131361908;
        public static int menu_add_page = 2131361909;
        public static int menu_add_to_category = 2131361910;
        public static int menu_add_to_home = 2131361911;
        public static int menu_add_widget = 2131361912;
        public static int menu_app_info = 2131361913;
        public static int menu_arrange = 2131361914;
        public static int menu_calendars = 2131361915;
        public static int menu_change_app = 2131361916;
        public static int menu_choose_city = 2131361917;
        public static int menu_clear_slot = 2131361918;
        public static int menu_color = 2131361919;
        public static int menu_columns = 2131361920;
        public static int menu_configure = 2131361921;
        public static int menu_edit = 2131361922;
        public static int menu_height = 2131361923;
        public static int menu_hide = 2131361924;
        public static int menu_location_auto = 2131361925;
        public static int menu_location_city = 2131361926;
        public static int menu_make_square = 2131361927;
        public static int menu_make_wide = 2131361928;
        public static int menu_move_down = 2131361929;
        public static int menu_move_next_page = 2131361930;
        public static int menu_move_prev_page = 2131361931;
        public static int menu_move_up = 2131361932;
        public static int menu_open = 2131361933;
        public static int menu_refresh = 2131361934;
        public static int menu_remove = 2131361935;
        public static int menu_remove_from_category = 2131361936;
        public static int menu_remove_page = 2131361937;
        public static int menu_rename = 2131361938;
        public static int menu_settings = 2131361939;
        public static int menu_shortcuts = 2131361940;
        public static int menu_source = 2131361941;
        public static int menu_theme = 2131361942;
        public static int menu_unhide = 2131361943;
        public static int menu_uninstall = 2131361944;
        public static int menu_units = 2131361945;
        public static int menu_use_auto_location = 2131361946;
        public static int messages_access = 2131361947;
        public static int messages_allow = 2131361948;
        public static int messages_allow_file = 2131361949;
        public static int messages_allow_hint = 2131361950;
        public static int messages_count = 2131361951;
        public static int messages_more = 2131361952;
        public static int messages_none = 2131361953;
        public static int mindful_both = 2131361954;
        public static int mindful_both_desc = 2131361955;
        public static int mindful_every_prompt = 2131361956;
        public static int mindful_interval_only = 2131361957;
        public static int mindful_interval_title = 2131361958;
        public static int mindful_minutes_prompt = 2131361959;
        public static int mindful_next = 2131361960;
        public static int mindful_not_installed = 2131361961;
        public static int mindful_period_only = 2131361962;
        public static int mindful_period_title = 2131361963;
        public static int mindful_rung = 2131361964;
        public static int mindful_setup_help = 2131361965;
        public static int mindful_swipe = 2131361966;
        public static int mindful_until = 2131361967;
        public static int missed_call_back = 2131361968;
        public static int missed_count = 2131361969;
        public static int missed_hidden = 2131361970;
        public static int missed_more = 2131361971;
        public static int missed_seen = 2131361972;
        public static int missed_title = 2131361973;
        public static int no = 2131361975;
        public static int no_apps = 2131361976;
        public static int notes_none = 2131361978;
        public static int notes_untitled = 2131361979;
        public static int off = 2131361980;
        public static int on = 2131361981;
        public static int open_in_littre = 2131361982;
        public static int page_n_of_m = 2131361983;
        public static int page_tap_next = 2131361984;
        public static int person_calls = 2131361985;
        public static int phone_allow = 2131361986;
        public static int phone_allow_overlay = 2131361987;
        public static int phone_call = 2131361988;
        public static int phone_erase = 2131361989;
        public static int phone_everyone = 2131361990;
        public static int phone_favourites = 2131361991;
        public static int phone_keypad = 2131361992;
        public static int phone_make_default = 2131361993;
        public static int phone_no_contacts = 2131361994;
        public static int phone_numbers = 2131361995;
        public static int phone_paste = 2131361996;
        public static int phone_people = 2131361997;
        public static int phone_recent = 2131361998;
        public static int phone_recents = 2131361999;
        public static int picker_hint_multi = 2131362000;
        public static int picker_title_multi = 2131362001;
        public static int picker_title_single = 2131362002;
        public static int qs_theme_label = 2131362003;
        public static int reader_hint_back = 2131362006;
        public static int reader_hint_formats = 2131362007;
        public static int reader_loading = 2131362008;
        public static int reader_menu_chapters = 2131362009;
        public static int reader_menu_home = 2131362010;
        public static int reader_menu_larger = 2131362011;
        public static int reader_menu_open = 2131362012;
        public static int reader_menu_remove = 2131362013;
        public static int reader_menu_smaller = 2131362014;
        public static int reader_open_book = 2131362015;
        public static int reader_or_app = 2131362016;
        public static int reader_or_app_hint = 2131362017;
        public static int reader_or_page = 2131362018;
        public static int reader_or_page_hint = 2131362019;
        public static int reader_unsupported = 2131362020;
        public static int recent_none = 2131362021;
        public static int recents_empty = 2131362022;
        public static int recents_permission = 2131362023;
        public static int recents_title = 2131362024;
        public static int recorder_paused = 2131362025;
        public static int recorder_record = 2131362026;
        public static int recorder_recording = 2131362027;
        public static int recorder_tap_stop = 2131362028;
        public static int restore_all_there = 2131362029;
        public static int restore_anyway = 2131362030;
        public static int restore_backup = 2131362031;
        public static int restore_cancel = 2131362032;
        public static int restore_do = 2131362033;
        public static int restore_done = 2131362034;
        public static int restore_explain = 2131362035;
        public static int restore_foreign = 2131362036;
        public static int restore_missing = 2131362037;
        public static int restore_place_category = 2131362038;
        public static int restore_place_grid = 2131362039;
        public static int restore_place_home = 2131362040;
        public static int restore_place_widget = 2131362041;
        public static int restore_replaces = 2131362042;
        public static int restore_summary = 2131362043;
        public static int restore_too_new = 2131362044;
        public static int restore_widgets_gone = 2131362045;
        public static int search = 2131362046;
        public static int settings_about = 2131362048;
        public static int settings_about_line = 2131362049;
        public static int settings_align = 2131362050;
        public static int settings_arrange = 2131362051;
        public static int settings_default_launcher = 2131362052;
        public static int settings_directory = 2131362053;
        public static int settings_directory_desc = 2131362054;
        public static int settings_directory_key = 2131362055;
        public static int settings_directory_order = 2131362056;
        public static int settings_double_tap = 2131362057;
        public static int settings_double_tap_app = 2131362058;
        public static int settings_export = 2131362059;
        public static int settings_font = 2131362060;
        public static int settings_grid_bar = 2131362061;
        public static int settings_haptics = 2131362062;
        public static int settings_hidden = 2131362063;
        public static int settings_import = 2131362064;
        public static int settings_rotation = 2131362065;
        public static int settings_status_bar = 2131362066;
        public static int settings_swipe_down = 2131362067;
        public static int settings_tasks = 2131362068;
        public static int settings_text_size = 2131362069;
        public static int settings_theme = 2131362070;
        public static int settings_title = 2131362071;
        public static int settings_usage_access = 2131362072;
        public static int share_export = 2131362073;
        public static int shortcuts_none = 2131362074;
        public static int side_app = 2131362075;
        public static int side_book = 2131362076;
        public static int side_kindle_app_only = 2131362077;
        public static int side_kindle_book = 2131362078;
        public static int side_kindle_not_found = 2131362079;
        public static int side_kindle_prompt = 2131362080;
        public static int side_left = 2131362081;
        public static int side_right = 2131362082;
        public static int size_large = 2131362083;
        public static int size_medium = 2131362084;
        public static int size_small = 2131362085;
        public static int tasks_choose_list = 2131362092;
        public static int tasks_choose_list_legacy = 2131362093;
        public static int tasks_grant = 2131362094;
        public static int tasks_install = 2131362095;
        public static int tasks_loading = 2131362096;
        public static int tasks_new_prompt = 2131362097;
        public static int tasks_no_lists = 2131362098;
        public static int tasks_none = 2131362099;
        public static int tasks_not_installed = 2131362100;
        public static int tasks_offline = 2131362101;
        public static int tasks_setup_help = 2131362102;
        public static int tasks_setup_needed = 2131362103;
        public static int tasks_setup_title = 2131362104;
        public static int theme_classic = 2131362106;
        public static int theme_classic_light = 2131362107;
        public static int theme_coquette = 2131362108;
        public static int theme_dark = 2131362109;
        public static int theme_lavande = 2131362110;
        public static int theme_light = 2131362111;
        public static int theme_militante = 2131362112;
        public static int theme_mosaic = 2131362113;
        public static int theme_nature = 2131362114;
        public static int theme_nordique = 2131362115;
        public static int theme_sauge = 2131362116;
        public static int theme_system = 2131362117;
        public static int theme_terracotta = 2131362118;
        public static int theme_torride = 2131362119;
        public static int theme_unity = 2131362120;
        public static int weather_age_days = 2131362123;
        public static int weather_age_hours = 2131362124;
        public static int weather_city_prompt = 2131362125;
        public static int weather_here = 2131362126;
        public static int weather_loading = 2131362127;
        public static int weather_min_max = 2131362128;
        public static int weather_no_location = 2131362129;
        public static int weather_offline = 2131362130;
        public static int when_day = 2131362131;
        public static int when_today = 2131362132;
        public static int when_yesterday = 2131362133;
        public static int widget_bind_failed = 2131362134;
        public static int widget_book = 2131362135;
        public static int widget_book_desc = 2131362136;
        public static int widget_calendar = 2131362137;
        public static int widget_calendar_desc = 2131362138;
        public static int widget_clock = 2131362139;
        public static int widget_clock_desc = 2131362140;
        public static int widget_contact = 2131362141;
        public static int widget_contact_desc = 2131362142;
        public static int widget_food = 2131362143;
        public static int widget_food_desc = 2131362144;
        public static int widget_listen = 2131362145;
        public static int widget_listen_desc = 2131362146;
        public static int widget_messages = 2131362147;
        public static int widget_messages_desc = 2131362148;
        public static int widget_mindful = 2131362149;
        public static int widget_mindful_desc = 2131362150;
        public static int widget_not_installed = 2131362151;
        public static int widget_not_placed = 2131362152;
        public static int widget_notes = 2131362153;
        public static int widget_notes_desc = 2131362154;
        public static int widget_phone = 2131362155;
        public static int widget_phone_desc = 2131362156;
        public static int widget_recent = 2131362157;
        public static int widget_recent_desc = 2131362158;
        public static int widget_recent_of = 2131362159;
        public static int widget_recorder = 2131362160;
        public static int widget_recorder_desc = 2131362161;
        public static int widget_tasks = 2131362162;
        public static int widget_tasks_desc = 2131362163;
        public static int widget_weather = 2131362164;
        public static int widget_weather_desc = 2131362165;
        public static int widget_word = 2131362166;
        public static int widget_word_desc = 2131362167;
        public static int widgets_builtin = 2131362168;
        public static int widgets_system = 2131362169;
        public static int yes = 2131362170;
    }

    /**
     * App themes.
     */
    public static final class style {
        private style() {
        }

        public static int Theme_ReadersLauncher = 2131427336;
    }

    /**
     * Resources described in plain XML.
     */
    public static final class xml {
        private xml() {
        }

        public static int backup_paths = 2131558400;
        public static int backup_rules = 2131558401;
    }
}
