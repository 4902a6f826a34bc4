package com.lantavo.app;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int calendar_jalali_months = 2130903040;
        public static int calendar_weekdays = 2130903041;
    }

    public static final class color {
        private color() {}

        public static int habit_mark_on_dark = 2131099757;
        public static int habit_mark_on_light = 2131099758;
        public static int ic_launcher_background = 2131099761;
        public static int widget_brand = 2131099798;
        public static int widget_brand_fill = 2131099799;
        public static int widget_brand_hover = 2131099800;
        public static int widget_brand_muted = 2131099801;
        public static int widget_danger = 2131099802;
        public static int widget_danger_fill = 2131099803;
        public static int widget_fg = 2131099804;
        public static int widget_fg_faint = 2131099805;
        public static int widget_fg_ghost = 2131099806;
        public static int widget_fg_muted = 2131099807;
        public static int widget_fg_strong = 2131099808;
        public static int widget_fill = 2131099809;
        public static int widget_fill_2 = 2131099810;
        public static int widget_fill_3 = 2131099811;
        public static int widget_image_fg = 2131099812;
        public static int widget_image_fg_muted = 2131099813;
        public static int widget_line = 2131099814;
        public static int widget_mood_excited = 2131099815;
        public static int widget_mood_happy = 2131099816;
        public static int widget_mood_normal = 2131099817;
        public static int widget_mood_sad = 2131099818;
        public static int widget_on_brand = 2131099819;
        public static int widget_on_danger = 2131099820;
        public static int widget_on_success = 2131099821;
        public static int widget_on_vip = 2131099822;
        public static int widget_on_warning = 2131099823;
        public static int widget_scrim = 2131099824;
        public static int widget_secondary_fill = 2131099825;
        public static int widget_success = 2131099826;
        public static int widget_success_fill = 2131099827;
        public static int widget_surface = 2131099828;
        public static int widget_surface_2 = 2131099829;
        public static int widget_vip = 2131099830;
        public static int widget_vip_fill = 2131099831;
        public static int widget_vip_hover = 2131099832;
        public static int widget_warning = 2131099833;
        public static int widget_warning_fill = 2131099834;
    }

    public static final class drawable {
        private drawable() {}

        public static int habit_cell = 2131230862;
        public static int habit_cell_future = 2131230863;
        public static int habit_cell_paint = 2131230864;
        public static int habit_cell_today = 2131230865;
        public static int habit_picker_tile = 2131230866;
        public static int habit_ring_arc_1 = 2131230867;
        public static int habit_ring_arc_10 = 2131230868;
        public static int habit_ring_arc_11 = 2131230869;
        public static int habit_ring_arc_2 = 2131230870;
        public static int habit_ring_arc_3 = 2131230871;
        public static int habit_ring_arc_4 = 2131230872;
        public static int habit_ring_arc_5 = 2131230873;
        public static int habit_ring_arc_6 = 2131230874;
        public static int habit_ring_arc_7 = 2131230875;
        public static int habit_ring_arc_8 = 2131230876;
        public static int habit_ring_arc_9 = 2131230877;
        public static int habit_ring_done = 2131230878;
        public static int habit_ring_segment_2_1 = 2131230879;
        public static int habit_ring_segment_2_2 = 2131230880;
        public static int habit_ring_segment_3_1 = 2131230881;
        public static int habit_ring_segment_3_2 = 2131230882;
        public static int habit_ring_segment_3_3 = 2131230883;
        public static int habit_ring_segment_4_1 = 2131230884;
        public static int habit_ring_segment_4_2 = 2131230885;
        public static int habit_ring_segment_4_3 = 2131230886;
        public static int habit_ring_segment_4_4 = 2131230887;
        public static int habit_ring_segment_5_1 = 2131230888;
        public static int habit_ring_segment_5_2 = 2131230889;
        public static int habit_ring_segment_5_3 = 2131230890;
        public static int habit_ring_segment_5_4 = 2131230891;
        public static int habit_ring_segment_5_5 = 2131230892;
        public static int habit_ring_segment_6_1 = 2131230893;
        public static int habit_ring_segment_6_2 = 2131230894;
        public static int habit_ring_segment_6_3 = 2131230895;
        public static int habit_ring_segment_6_4 = 2131230896;
        public static int habit_ring_segment_6_5 = 2131230897;
        public static int habit_ring_segment_6_6 = 2131230898;
        public static int habit_ring_track = 2131230899;
        public static int habit_ring_track_2 = 2131230900;
        public static int habit_ring_track_3 = 2131230901;
        public static int habit_ring_track_4 = 2131230902;
        public static int habit_ring_track_5 = 2131230903;
        public static int habit_ring_track_6 = 2131230904;
        public static int habits_empty_art = 2131230905;
        public static int ic_currency_down = 2131230912;
        public static int ic_currency_up = 2131230913;
        public static int ic_launcher_background = 2131230914;
        public static int ic_launcher_foreground = 2131230915;
        public static int ic_stat_notification = 2131230916;
        public static int ic_widget_pro = 2131230917;
        public static int ic_widget_sign_in = 2131230918;
        public static int ic_widget_sign_in_on_image = 2131230919;
        public static int mascot_calm = 2131230921;
        public static int mascot_crown = 2131230922;
        public static int mascot_excited = 2131230923;
        public static int mascot_happy = 2131230924;
        public static int mascot_sleep = 2131230925;
        public static int mascot_tired = 2131230926;
        public static int mood_excited = 2131230927;
        public static int mood_happy = 2131230928;
        public static int mood_hero_action = 2131230929;
        public static int mood_hero_backdrop_excited = 2131230930;
        public static int mood_hero_backdrop_happy = 2131230931;
        public static int mood_hero_backdrop_none = 2131230932;
        public static int mood_hero_backdrop_normal = 2131230933;
        public static int mood_hero_backdrop_sad = 2131230934;
        public static int mood_hero_pill = 2131230935;
        public static int mood_normal = 2131230936;
        public static int mood_sad = 2131230937;
        public static int splash = 2131230951;
        public static int todo_check = 2131230953;
        public static int todo_check_done = 2131230954;
        public static int todo_check_high = 2131230955;
        public static int todo_check_low = 2131230956;
        public static int todo_check_medium = 2131230957;
        public static int todo_empty_art = 2131230958;
        public static int widget_brand_fill_circle = 2131230961;
        public static int widget_brand_fill_pill = 2131230962;
        public static int widget_check = 2131230963;
        public static int widget_frame = 2131230964;
        public static int widget_mood_ring_excited = 2131230965;
        public static int widget_mood_ring_happy = 2131230966;
        public static int widget_mood_ring_normal = 2131230967;
        public static int widget_mood_ring_sad = 2131230968;
        public static int widget_mood_tile_excited = 2131230969;
        public static int widget_mood_tile_happy = 2131230970;
        public static int widget_mood_tile_normal = 2131230971;
        public static int widget_mood_tile_sad = 2131230972;
        public static int widget_preview_calendar_today = 2131230973;
        public static int widget_preview_habits_heatmap = 2131230974;
        public static int widget_preview_habits_list = 2131230975;
        public static int widget_preview_mood_hero = 2131230976;
        public static int widget_preview_todos_list = 2131230977;
        public static int widget_preview_wigiarz_prices = 2131230978;
        public static int widget_preview_wigiarz_single = 2131230979;
        public static int widget_radio_off = 2131230980;
        public static int widget_radio_on = 2131230981;
        public static int widget_row_selected = 2131230982;
        public static int widget_sheet = 2131230983;
        public static int widget_sheet_chip = 2131230984;
        public static int widget_sheet_field = 2131230985;
        public static int widget_skeleton = 2131230986;
        public static int widget_skeleton_dot = 2131230987;
        public static int widget_vip_fill_circle = 2131230988;
    }

    public static final class font {
        private font() {}

        public static int liana_black = 2131296256;
        public static int liana_bold = 2131296257;
        public static int liana_medium = 2131296258;
    }

    public static final class id {
        private id() {}

        public static int picker_error = 2131362022;
        public static int picker_kinds = 2131362023;
        public static int picker_retry = 2131362024;
        public static int picker_rows = 2131362025;
        public static int picker_scrim = 2131362026;
        public static int picker_search = 2131362027;
        public static int picker_sheet = 2131362028;
        public static int picker_status = 2131362029;
        public static int picker_title = 2131362030;
        public static int rich_picture = 2131362038;
        public static int rich_text = 2131362039;
        public static int rich_title = 2131362040;
    }

    public static final class layout {
        private layout() {}

        public static int habits_picker_sheet = 2131559023;
        public static int mood_period_sheet = 2131559027;
        public static int notification_rich_big = 2131559031;
        public static int notification_rich_small = 2131559032;
        public static int wigiarz_picker_sheet = 2131559612;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int calendar_today_description = 2131755037;
        public static int calendar_today_label = 2131755038;
        public static int custom_url_scheme = 2131755065;
        public static int gcm_defaultSenderId = 2131755070;
        public static int google_api_key = 2131755074;
        public static int google_app_id = 2131755075;
        public static int google_crash_reporting_api_key = 2131755076;
        public static int google_storage_bucket = 2131755077;
        public static int habits_all_done = 2131755078;
        public static int habits_ceiling = 2131755079;
        public static int habits_empty_body = 2131755080;
        public static int habits_empty_title = 2131755081;
        public static int habits_failed_body = 2131755082;
        public static int habits_failed_title = 2131755083;
        public static int habits_goal_per_day = 2131755084;
        public static int habits_heatmap_description = 2131755085;
        public static int habits_heatmap_label = 2131755086;
        public static int habits_list_description = 2131755087;
        public static int habits_list_label = 2131755088;
        public static int habits_log = 2131755089;
        public static int habits_offline = 2131755090;
        public static int habits_pick_empty_body = 2131755091;
        public static int habits_pick_empty_title = 2131755092;
        public static int habits_pick_failed = 2131755093;
        public static int habits_pick_hint = 2131755094;
        public static int habits_pick_title = 2131755095;
        public static int habits_progress_of = 2131755096;
        public static int habits_retry = 2131755097;
        public static int habits_title = 2131755098;
        public static int habits_today_of = 2131755099;
        public static int habits_unit_custom = 2131755100;
        public static int habits_unit_glasses = 2131755101;
        public static int habits_unit_hours = 2131755102;
        public static int habits_unit_minutes = 2131755103;
        public static int habits_unit_pages = 2131755104;
        public static int habits_unit_times = 2131755105;
        public static int mood_excited = 2131755106;
        public static int mood_failed_body = 2131755107;
        public static int mood_failed_title = 2131755108;
        public static int mood_happy = 2131755109;
        public static int mood_hero_description = 2131755110;
        public static int mood_hero_excited = 2131755111;
        public static int mood_hero_happy = 2131755112;
        public static int mood_hero_label = 2131755113;
        public static int mood_hero_normal = 2131755114;
        public static int mood_hero_sad = 2131755115;
        public static int mood_logged_of_long = 2131755116;
        public static int mood_logged_of_short = 2131755117;
        public static int mood_none_action = 2131755118;
        public static int mood_none_title = 2131755119;
        public static int mood_normal = 2131755120;
        public static int mood_offline = 2131755121;
        public static int mood_period_hint = 2131755122;
        public static int mood_period_month = 2131755123;
        public static int mood_period_month_hint = 2131755124;
        public static int mood_period_title = 2131755125;
        public static int mood_period_week = 2131755126;
        public static int mood_period_week_hint = 2131755127;
        public static int mood_retry = 2131755128;
        public static int mood_sad = 2131755129;
        public static int mood_streak_label = 2131755130;
        public static int package_name = 2131755133;
        public static int project_id = 2131755134;
        public static int push_channel_name = 2131755135;
        public static int title_activity_main = 2131755138;
        public static int todos_all_done = 2131755139;
        public static int todos_empty_body = 2131755140;
        public static int todos_empty_title = 2131755141;
        public static int todos_failed_body = 2131755142;
        public static int todos_failed_title = 2131755143;
        public static int todos_important = 2131755144;
        public static int todos_list_description = 2131755145;
        public static int todos_list_label = 2131755146;
        public static int todos_mark_done = 2131755147;
        public static int todos_offline = 2131755148;
        public static int todos_retry = 2131755149;
        public static int todos_title = 2131755150;
        public static int todos_today_of = 2131755151;
        public static int update_channel_progress = 2131755152;
        public static int update_channel_result = 2131755153;
        public static int update_failed_text = 2131755154;
        public static int update_failed_title = 2131755155;
        public static int update_progress_text = 2131755156;
        public static int update_progress_title = 2131755157;
        public static int update_ready_action = 2131755158;
        public static int update_ready_text = 2131755159;
        public static int update_ready_title = 2131755160;
        public static int widget_close = 2131755161;
        public static int widget_loading = 2131755162;
        public static int widget_pro_body = 2131755163;
        public static int widget_pro_title = 2131755164;
        public static int widget_sign_in_again = 2131755165;
        public static int widget_sign_in_body = 2131755166;
        public static int widget_sign_in_short = 2131755167;
        public static int widget_sign_in_title = 2131755168;
        public static int wigiarz_description = 2131755169;
        public static int wigiarz_empty_body = 2131755170;
        public static int wigiarz_empty_pick = 2131755171;
        public static int wigiarz_empty_title = 2131755172;
        public static int wigiarz_failed_body = 2131755173;
        public static int wigiarz_failed_title = 2131755174;
        public static int wigiarz_kind_all = 2131755175;
        public static int wigiarz_kind_coin = 2131755176;
        public static int wigiarz_kind_crypto = 2131755177;
        public static int wigiarz_kind_currency = 2131755178;
        public static int wigiarz_label = 2131755179;
        public static int wigiarz_last_price = 2131755180;
        public static int wigiarz_list_failed = 2131755181;
        public static int wigiarz_no_match = 2131755182;
        public static int wigiarz_pick_hint = 2131755183;
        public static int wigiarz_pick_title = 2131755184;
        public static int wigiarz_retry = 2131755185;
        public static int wigiarz_search = 2131755186;
        public static int wigiarz_single_description = 2131755187;
        public static int wigiarz_single_label = 2131755188;
        public static int wigiarz_title = 2131755189;
        public static int wigiarz_unit_dollar = 2131755190;
        public static int wigiarz_unit_toman = 2131755191;
        public static int wigiarz_updated = 2131755192;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820549;
        public static int AppTheme_NoActionBar = 2131820550;
        public static int AppTheme_NoActionBarLaunch = 2131820551;
        public static int SheetField = 2131820774;
        public static int SheetHint = 2131820775;
        public static int SheetTitle = 2131820776;
        public static int WidgetSheet = 2131820945;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int calendar_today_info = 2131951617;
        public static int config = 2131951618;
        public static int data_extraction_rules = 2131951619;
        public static int file_paths = 2131951620;
        public static int habits_heatmap_info = 2131951621;
        public static int habits_list_info = 2131951622;
        public static int mood_hero_info = 2131951624;
        public static int todos_list_info = 2131951625;
        public static int wigiarz_prices_info = 2131951626;
        public static int wigiarz_single_info = 2131951627;
    }
}
