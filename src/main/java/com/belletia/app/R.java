package com.belletia.app;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int fade_in = 2130968604;

    public static int fade_out = 2130968605;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099751;

    public static int ic_launcher_foreground = 2131099752;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_splash_gradient = 2131230841;

    public static int btn_primary_bg = 2131230846;

    public static int btn_primary_focus_bg = 2131230847;

    public static int card_focus_bg = 2131230852;

    public static int edit_text_bg = 2131230858;

    public static int edit_text_focus_bg = 2131230859;

    public static int home_card_bg = 2131230939;

    public static int home_card_text_gradient = 2131230940;

    public static int home_tile_bg = 2131230941;

    public static int home_tile_small_bg = 2131230942;

    public static int ic_app_logo = 2131230943;

    public static int ic_channel_placeholder = 2131230951;

    public static int ic_launcher_foreground = 2131230955;

    public static int ic_movie_placeholder = 2131230959;

    public static int ic_tile_livetv = 2131230965;

    public static int ic_tile_movies = 2131230966;

    public static int ic_tile_series = 2131230967;

    public static int list_item_focus_bg = 2131231018;

    public static int loading_bar_gradient = 2131231019;

    public static int login_btn_bg = 2131231020;

    public static int login_input_bg = 2131231021;

    public static int nav_item_focus_bg = 2131231080;

    public static int pin_dot_empty = 2131231095;

    public static int pin_dot_filled = 2131231096;

    public static int tab_btn_bg = 2131231097;

    public static int tab_btn_focus_bg = 2131231098;

    public static int tv_banner = 2131231102;
  }

  public static final class id {
    private id() {}

    public static int btn_0 = 2131427454;

    public static int btn_1 = 2131427455;

    public static int btn_2 = 2131427456;

    public static int btn_3 = 2131427457;

    public static int btn_4 = 2131427458;

    public static int btn_5 = 2131427459;

    public static int btn_6 = 2131427460;

    public static int btn_7 = 2131427461;

    public static int btn_8 = 2131427462;

    public static int btn_9 = 2131427463;

    public static int btn_add_server = 2131427464;

    public static int btn_back = 2131427465;

    public static int btn_cancel = 2131427466;

    public static int btn_change_pin = 2131427467;

    public static int btn_clear_history = 2131427468;

    public static int btn_connect = 2131427469;

    public static int btn_continue = 2131427470;

    public static int btn_delete = 2131427471;

    public static int btn_edit = 2131427472;

    public static int btn_favorite = 2131427473;

    public static int btn_favorites = 2131427474;

    public static int btn_favs = 2131427475;

    public static int btn_fh_remove = 2131427476;

    public static int btn_hide_all = 2131427477;

    public static int btn_history = 2131427478;

    public static int btn_live = 2131427479;

    public static int btn_login = 2131427480;

    public static int btn_play = 2131427481;

    public static int btn_remove_pin = 2131427482;

    public static int btn_reset = 2131427483;

    public static int btn_search = 2131427484;

    public static int btn_section_live = 2131427485;

    public static int btn_section_series = 2131427486;

    public static int btn_section_vod = 2131427487;

    public static int btn_series = 2131427488;

    public static int btn_set_pin = 2131427489;

    public static int btn_settings = 2131427490;

    public static int btn_show_all = 2131427491;

    public static int btn_test = 2131427492;

    public static int btn_vod = 2131427493;

    public static int btn_welcome_next = 2131427494;

    public static int btn_welcome_skip = 2131427495;

    public static int card_category = 2131427503;

    public static int channel_list_overlay = 2131427513;

    public static int dot1 = 2131427585;

    public static int dot2 = 2131427586;

    public static int dot3 = 2131427587;

    public static int dot4 = 2131427588;

    public static int edit_search = 2131427605;

    public static int edt_login_password = 2131427607;

    public static int edt_login_username = 2131427608;

    public static int edt_password = 2131427609;

    public static int edt_search = 2131427610;

    public static int edt_server = 2131427611;

    public static int edt_server_name = 2131427612;

    public static int edt_server_pass = 2131427613;

    public static int edt_server_url = 2131427614;

    public static int edt_server_user = 2131427615;

    public static int edt_username = 2131427616;

    public static int epg_grid_view = 2131427624;

    public static int epg_overlay = 2131427625;

    public static int epg_progress = 2131427626;

    public static int img_channel_icon = 2131427753;

    public static int img_fh_icon = 2131427754;

    public static int img_home_item = 2131427755;

    public static int img_login_logo = 2131427756;

    public static int img_poster = 2131427757;

    public static int img_search_icon = 2131427758;

    public static int img_splash_logo = 2131427759;

    public static int img_vod_backdrop = 2131427760;

    public static int img_vod_poster = 2131427761;

    public static int layout_blocked_categories = 2131427781;

    public static int layout_credentials = 2131427782;

    public static int layout_options = 2131427783;

    public static int loading_bar = 2131427824;

    public static int nav_settings = 2131427903;

    public static int news_ticker_bar = 2131427915;

    public static int overlay_layout = 2131427945;

    public static int player_view = 2131427967;

    public static int progress_bar = 2131427973;

    public static int recycler_categories = 2131427979;

    public static int recycler_channel_list = 2131427980;

    public static int recycler_channels = 2131427981;

    public static int recycler_episodes = 2131427982;

    public static int recycler_items = 2131427983;

    public static int recycler_results = 2131427984;

    public static int recycler_row = 2131427985;

    public static int recycler_servers = 2131427986;

    public static int recycler_toggles = 2131427987;

    public static int resume_bar = 2131427989;

    public static int spinner_auto_lock = 2131428046;

    public static int spinner_season = 2131428047;

    public static int spinner_server_type = 2131428048;

    public static int spinner_type = 2131428049;

    public static int switch_enabled = 2131428073;

    public static int switch_lock_settings = 2131428074;

    public static int switch_lock_start = 2131428075;

    public static int switch_visible = 2131428076;

    public static int tile_catchup = 2131428109;

    public static int tile_favorites = 2131428110;

    public static int tile_guide = 2131428111;

    public static int tile_kids = 2131428112;

    public static int tile_live = 2131428113;

    public static int tile_radio = 2131428114;

    public static int tile_search = 2131428115;

    public static int tile_series = 2131428116;

    public static int tile_vod = 2131428117;

    public static int txt_category_name = 2131428140;

    public static int txt_channel_name = 2131428141;

    public static int txt_channel_num = 2131428142;

    public static int txt_count_status = 2131428143;

    public static int txt_date = 2131428144;

    public static int txt_device_info = 2131428145;

    public static int txt_dialog_status = 2131428146;

    public static int txt_empty = 2131428147;

    public static int txt_epg_next = 2131428148;

    public static int txt_epg_now = 2131428149;

    public static int txt_episode_duration = 2131428150;

    public static int txt_episode_num = 2131428151;

    public static int txt_episode_title = 2131428152;

    public static int txt_error = 2131428153;

    public static int txt_expiry = 2131428154;

    public static int txt_fh_name = 2131428155;

    public static int txt_fh_type = 2131428156;

    public static int txt_home_item_name = 2131428157;

    public static int txt_login_error = 2131428158;

    public static int txt_login_subtitle = 2131428159;

    public static int txt_login_title = 2131428160;

    public static int txt_news_ticker = 2131428161;

    public static int txt_no_results = 2131428162;

    public static int txt_pin_error = 2131428163;

    public static int txt_pin_subtitle = 2131428164;

    public static int txt_pin_title = 2131428165;

    public static int txt_pl_name = 2131428166;

    public static int txt_pl_num = 2131428167;

    public static int txt_plan = 2131428168;

    public static int txt_rating = 2131428169;

    public static int txt_resume_title = 2131428170;

    public static int txt_search_name = 2131428171;

    public static int txt_search_type = 2131428172;

    public static int txt_section_title = 2131428173;

    public static int txt_server_name = 2131428174;

    public static int txt_server_type = 2131428175;

    public static int txt_server_url = 2131428176;

    public static int txt_splash_subtitle = 2131428177;

    public static int txt_splash_title = 2131428178;

    public static int txt_status = 2131428179;

    public static int txt_title = 2131428180;

    public static int txt_version = 2131428181;

    public static int txt_vod_cast = 2131428182;

    public static int txt_vod_description = 2131428183;

    public static int txt_vod_director = 2131428184;

    public static int txt_vod_duration = 2131428185;

    public static int txt_vod_genre = 2131428186;

    public static int txt_vod_name = 2131428187;

    public static int txt_vod_rating = 2131428188;

    public static int txt_vod_title = 2131428189;

    public static int txt_vod_year = 2131428190;

    public static int txt_welcome = 2131428191;

    public static int txt_welcome_highlight = 2131428192;

    public static int txt_welcome_subtitle = 2131428193;

    public static int txt_welcome_title = 2131428194;

    public static int txt_zap_channel = 2131428195;

    public static int txt_zap_num = 2131428196;

    public static int welcome_dots = 2131428214;

    public static int zap_overlay = 2131428225;
  }

  public static final class layout {
    private layout() {}

    public static int activity_categories = 2131623964;

    public static int activity_category_preferences = 2131623965;

    public static int activity_channel_list = 2131623966;

    public static int activity_epg_grid = 2131623967;

    public static int activity_episodes = 2131623968;

    public static int activity_favorites = 2131623969;

    public static int activity_home = 2131623970;

    public static int activity_login = 2131623971;

    public static int activity_parental_settings = 2131623972;

    public static int activity_player = 2131623973;

    public static int activity_player_v2 = 2131623974;

    public static int activity_search = 2131623975;

    public static int activity_server_manager = 2131623976;

    public static int activity_server_setup = 2131623977;

    public static int activity_splash = 2131623978;

    public static int activity_vod_detail = 2131623979;

    public static int activity_welcome = 2131623980;

    public static int dialog_add_server = 2131623997;

    public static int dialog_pin = 2131623998;

    public static int item_category = 2131624011;

    public static int item_category_toggle = 2131624012;

    public static int item_channel = 2131624013;

    public static int item_episode = 2131624014;

    public static int item_fav_history = 2131624015;

    public static int item_home_card = 2131624016;

    public static int item_home_section = 2131624017;

    public static int item_player_channel = 2131624018;

    public static int item_search_result = 2131624019;

    public static int item_server = 2131624020;

    public static int item_vod = 2131624021;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_round = 2131755009;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951644;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017163;

    public static int DialogTheme = 2132017443;

    public static int SplashTheme = 2132017589;

    public static int WindowAnimations = 2132018419;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2132213760;

    public static int searchable = 2132213761;
  }
}
