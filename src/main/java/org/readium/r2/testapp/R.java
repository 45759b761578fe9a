package org.readium.r2.testapp;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static final int documentSelectorArray = 0x7f030003;
  }

  public static final class color {
    private color() {}

    public static final int colorAudioBackgroundProgressBar = 0x7f060046;
    public static final int colorAudioProgressProgressBar = 0x7f060048;
    public static final int colorBackgroundProgressBar = 0x7f06004a;
    public static final int colorBackgroundTextProgressBar = 0x7f06004e;
    public static final int colorChapterNavigationBackEnd = 0x7f060055;
    public static final int colorChapterNavigationBackStart = 0x7f060056;
    public static final int colorChapterNavigationBorder = 0x7f060057;
    public static final int colorChapterNavigationForwardEnd = 0x7f060058;
    public static final int colorChapterNavigationForwardStart = 0x7f060059;
    public static final int colorChapterNavigationTextColor = 0x7f06005a;
    public static final int colorProgressBar = 0x7f0600b0;
    public static final int colorProgressBarReachedColor = 0x7f0600b1;
    public static final int colorProgressBarTextColor = 0x7f0600b2;
    public static final int colorProgressBarUnreachedColor = 0x7f0600b3;
    public static final int colorTextProgressBar = 0x7f0600e4;
    public static final int white = 0x7f060431;
  }

  public static final class dimen {
    private dimen() {}

    public static final int daimajia_progress_reached_bar_height = 0x7f070075;
    public static final int daimajia_progress_text_offset = 0x7f070076;
    public static final int daimajia_progress_text_size = 0x7f070077;
    public static final int daimajia_progress_unreached_bar_height = 0x7f070078;
  }

  public static final class drawable {
    private drawable() {}

    public static final int background_action_mode = 0x7f08008a;
    public static final int background_button_nav_chapter_back = 0x7f0800a6;
    public static final int background_button_nav_chapter_forward = 0x7f0800a7;
    public static final int background_wood = 0x7f0800cd;
    public static final int baseline_dashboard_24 = 0x7f0800f9;
    public static final int baseline_info_24 = 0x7f080101;
    public static final int baseline_local_library_24 = 0x7f080104;
    public static final int baseline_settings_24 = 0x7f080118;
    public static final int cover = 0x7f08014d;
    public static final int custom_seekbar_thumb = 0x7f080153;
    public static final int custom_seekbar_track = 0x7f080154;
    public static final int default_image = 0x7f080155;
    public static final int ic_add_white_24dp = 0x7f0801bd;
    public static final int ic_baseline_arrow_forward_24 = 0x7f0801cb;
    public static final int ic_baseline_bookmark_24 = 0x7f0801d7;
    public static final int ic_baseline_close_24_r23 = 0x7f0801df;
    public static final int ic_baseline_delete_24 = 0x7f0801e5;
    public static final int ic_baseline_edit_24 = 0x7f0801ed;
    public static final int ic_baseline_enhanced_encryption_24 = 0x7f0801ee;
    public static final int ic_baseline_headphones_24 = 0x7f080207;
    public static final int ic_baseline_left_24 = 0x7f080211;
    public static final int ic_baseline_pause_24 = 0x7f080220;
    public static final int ic_baseline_play_arrow_24 = 0x7f080221;
    public static final int ic_baseline_right_24 = 0x7f080229;
    public static final int ic_baseline_search_24_r23 = 0x7f080230;
    public static final int ic_launcher_xxxhdpi = 0x7f080283;
    public static final int ic_notch = 0x7f08028b;
    public static final int ic_outline_format_size_24 = 0x7f08028e;
    public static final int ic_outline_menu_24 = 0x7f08028f;
    public static final int icon_overflow = 0x7f0802c3;
    public static final int outline_forward_30_24 = 0x7f080388;
    public static final int outline_replay_10_24 = 0x7f080389;
    public static final int outline_replay_30_24 = 0x7f08038a;
    public static final int repfr = 0x7f080394;
    public static final int rounded_alert_dialog = 0x7f080395;
    public static final int selector_blue = 0x7f0803a0;
    public static final int selector_green = 0x7f0803a1;
    public static final int selector_purple = 0x7f0803a2;
    public static final int selector_red = 0x7f0803a3;
    public static final int selector_yellow = 0x7f0803a4;
    public static final int wood = 0x7f0803c5;
  }

  public static final class id {
    private id() {}

    public static final int about = 0x7f0a0013;
    public static final int action_navigation_catalog_list_to_navigation_catalog = 0x7f0a004a;
    public static final int action_navigation_catalog_self = 0x7f0a004b;
    public static final int action_navigation_catalog_to_navigation_catalog_detail = 0x7f0a004c;
    public static final int activity_container = 0x7f0a0052;
    public static final int annotation = 0x7f0a0073;
    public static final int back = 0x7f0a007e;
    public static final int blue = 0x7f0a008b;
    public static final int bookmark = 0x7f0a0090;
    public static final int bookmark_chapter = 0x7f0a0091;
    public static final int bookmark_item = 0x7f0a0092;
    public static final int bookmark_progression = 0x7f0a0093;
    public static final int bookmark_timestamp = 0x7f0a0094;
    public static final int bookshelf = 0x7f0a0095;
    public static final int bookshelf_addBookFab = 0x7f0a0096;
    public static final int bookshelf_bookList = 0x7f0a0097;
    public static final int bookshelf_cardView = 0x7f0a0098;
    public static final int bookshelf_coverImage = 0x7f0a0099;
    public static final int bookshelf_progressBar = 0x7f0a009a;
    public static final int bookshelf_titleText = 0x7f0a009b;
    public static final int catalogDetail_coverImage = 0x7f0a0123;
    public static final int catalogDetail_descriptionText = 0x7f0a0124;
    public static final int catalogDetail_downloadButton = 0x7f0a0125;
    public static final int catalogDetail_progressBar = 0x7f0a0126;
    public static final int catalogDetail_titleText = 0x7f0a0127;
    public static final int catalogFeed_addCatalogFab = 0x7f0a0128;
    public static final int catalogFeed_list = 0x7f0a0129;
    public static final int catalogList_button = 0x7f0a012a;
    public static final int catalogList_cardView = 0x7f0a012b;
    public static final int catalogList_coverImage = 0x7f0a012c;
    public static final int catalogList_titleText = 0x7f0a012d;
    public static final int catalogTitle = 0x7f0a012e;
    public static final int catalogUrl = 0x7f0a012f;
    public static final int catalog_GroupList = 0x7f0a0130;
    public static final int catalog_LinearLayout = 0x7f0a0131;
    public static final int catalog_NavigationList = 0x7f0a0132;
    public static final int catalog_ProgressBar = 0x7f0a0133;
    public static final int catalog_PublicationsList = 0x7f0a0134;
    public static final int catalogs = 0x7f0a0135;
    public static final int container = 0x7f0a015a;
    public static final int controls = 0x7f0a015f;
    public static final int copy = 0x7f0a0164;
    public static final int coverView = 0x7f0a0168;
    public static final int del = 0x7f0a0180;
    public static final int delete = 0x7f0a0181;
    public static final int drm = 0x7f0a019f;
    public static final int drm_button_renew = 0x7f0a01a0;
    public static final int drm_button_return = 0x7f0a01a1;
    public static final int drm_end = 0x7f0a01a2;
    public static final int drm_label_actions = 0x7f0a01a3;
    public static final int drm_start = 0x7f0a01a4;
    public static final int drm_value_copies_left = 0x7f0a01a5;
    public static final int drm_value_end = 0x7f0a01a6;
    public static final int drm_value_issued = 0x7f0a01a7;
    public static final int drm_value_license_type = 0x7f0a01a8;
    public static final int drm_value_prints_left = 0x7f0a01a9;
    public static final int drm_value_provider = 0x7f0a01aa;
    public static final int drm_value_start = 0x7f0a01ab;
    public static final int drm_value_state = 0x7f0a01ac;
    public static final int drm_value_updated = 0x7f0a01ad;
    public static final int footnote = 0x7f0a020b;
    public static final int fragment_reader_container = 0x7f0a0210;
    public static final int green = 0x7f0a021e;
    public static final int groupView_groupLinks = 0x7f0a0220;
    public static final int groupView_groupPublications = 0x7f0a0221;
    public static final int header = 0x7f0a022c;
    public static final int highlight = 0x7f0a0232;
    public static final int highlight_chapter = 0x7f0a0234;
    public static final int highlight_overflow = 0x7f0a0235;
    public static final int highlight_text = 0x7f0a0236;
    public static final int highlight_time_stamp = 0x7f0a0237;
    public static final int ib_close = 0x7f0a0240;
    public static final int imgBackgroundCover = 0x7f0a0266;
    public static final int indentation = 0x7f0a0272;
    public static final int input_container = 0x7f0a0275;
    public static final int input_hours = 0x7f0a0276;
    public static final int input_minutes = 0x7f0a0277;
    public static final int input_seconds = 0x7f0a0278;
    public static final int itemRecycle_headerTitle = 0x7f0a0280;
    public static final int itemRecycle_moreButton = 0x7f0a0281;
    public static final int layoutBackground = 0x7f0a029f;
    public static final int layoutNextChapter = 0x7f0a033b;
    public static final int layoutPrevChapter = 0x7f0a034a;
    public static final int layoutReader = 0x7f0a0358;
    public static final int layout_timer_dialog = 0x7f0a03a5;
    public static final int list_view = 0x7f0a03b1;
    public static final int mobile_navigation = 0x7f0a03dd;
    public static final int nav_host_fragment = 0x7f0a0404;
    public static final int nav_view = 0x7f0a0406;
    public static final int navigation_about = 0x7f0a0407;
    public static final int navigation_bookshelf = 0x7f0a040e;
    public static final int navigation_catalog = 0x7f0a040f;
    public static final int navigation_catalog_list = 0x7f0a0410;
    public static final int navigation_publication_detail = 0x7f0a0415;
    public static final int navigation_textView = 0x7f0a0418;
    public static final int negative = 0x7f0a0419;
    public static final int noResultLabel = 0x7f0a041e;
    public static final int notch = 0x7f0a0425;
    public static final int note = 0x7f0a0426;
    public static final int outline_pager = 0x7f0a0443;
    public static final int outline_tab_layout = 0x7f0a0444;
    public static final int overflow = 0x7f0a0446;
    public static final int overlay = 0x7f0a0447;
    public static final int playPause = 0x7f0a0459;
    public static final int playSpeed = 0x7f0a045a;
    public static final int positive = 0x7f0a045d;
    public static final int progressBar = 0x7f0a0464;
    public static final int publicationTitle = 0x7f0a0476;
    public static final int purple = 0x7f0a0478;
    public static final int quote = 0x7f0a0479;
    public static final int recyclerView = 0x7f0a048b;
    public static final int red = 0x7f0a049a;
    public static final int rl_custom_layout = 0x7f0a04a6;
    public static final int search = 0x7f0a04c0;
    public static final int search_overlay = 0x7f0a04c9;
    public static final int search_recyclerView = 0x7f0a04cb;
    public static final int select_text = 0x7f0a04d1;
    public static final int settings = 0x7f0a04d6;
    public static final int sidemark = 0x7f0a04df;
    public static final int skipBackward = 0x7f0a04e3;
    public static final int skipForward = 0x7f0a04e5;
    public static final int speed05 = 0x7f0a04f5;
    public static final int speed075 = 0x7f0a04f6;
    public static final int speed090 = 0x7f0a04f7;
    public static final int speed10 = 0x7f0a04f8;
    public static final int speed11 = 0x7f0a04f9;
    public static final int speed115 = 0x7f0a04fa;
    public static final int speed125 = 0x7f0a04fb;
    public static final int speed15 = 0x7f0a04fc;
    public static final int speed175 = 0x7f0a04fd;
    public static final int speed20 = 0x7f0a04fe;
    public static final int speed25 = 0x7f0a04ff;
    public static final int speed30 = 0x7f0a0500;
    public static final int speed35 = 0x7f0a0501;
    public static final int speed40 = 0x7f0a0502;
    public static final int speed45 = 0x7f0a0503;
    public static final int speed50 = 0x7f0a0504;
    public static final int text = 0x7f0a053a;
    public static final int timelineBar = 0x7f0a055a;
    public static final int timelineDuration = 0x7f0a055b;
    public static final int timelinePosition = 0x7f0a055c;
    public static final int timer120 = 0x7f0a055d;
    public static final int timer15 = 0x7f0a055e;
    public static final int timer30 = 0x7f0a055f;
    public static final int timer45 = 0x7f0a0560;
    public static final int timer5 = 0x7f0a0561;
    public static final int timer60 = 0x7f0a0562;
    public static final int timer90 = 0x7f0a0563;
    public static final int timerOff = 0x7f0a0564;
    public static final int timerSetManual = 0x7f0a0565;
    public static final int title = 0x7f0a0566;
    public static final int toc = 0x7f0a056a;
    public static final int translate = 0x7f0a057f;
    public static final int tts = 0x7f0a0585;
    public static final int underline = 0x7f0a0602;
    public static final int volumeBar = 0x7f0a0614;
    public static final int yellow = 0x7f0a0628;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_main = 0x7f0d0036;
    public static final int activity_reader = 0x7f0d0041;
    public static final int add_catalog_dialog = 0x7f0d0052;
    public static final int fragment_about = 0x7f0d00bc;
    public static final int fragment_audiobook = 0x7f0d00be;
    public static final int fragment_bookshelf = 0x7f0d00ca;
    public static final int fragment_catalog = 0x7f0d00cb;
    public static final int fragment_catalog_feed_list = 0x7f0d00cc;
    public static final int fragment_drm_management = 0x7f0d00d2;
    public static final int fragment_listview = 0x7f0d00da;
    public static final int fragment_outline = 0x7f0d00de;
    public static final int fragment_publication_detail = 0x7f0d00e0;
    public static final int fragment_reader = 0x7f0d00e3;
    public static final int fragment_search_30 = 0x7f0d00e8;
    public static final int item_group_view = 0x7f0d00f5;
    public static final int item_recycle_book = 0x7f0d00f6;
    public static final int item_recycle_bookmark = 0x7f0d00f7;
    public static final int item_recycle_button = 0x7f0d00f8;
    public static final int item_recycle_catalog = 0x7f0d00f9;
    public static final int item_recycle_highlight = 0x7f0d00fa;
    public static final int item_recycle_horizontal = 0x7f0d00fb;
    public static final int item_recycle_navigation = 0x7f0d00fc;
    public static final int item_recycle_search = 0x7f0d00fd;
    public static final int manual_timer_dialog = 0x7f0d0108;
    public static final int popup_footnote = 0x7f0d0152;
    public static final int popup_note = 0x7f0d0153;
    public static final int section_header = 0x7f0d0161;
    public static final int view_action_mode = 0x7f0d0177;
    public static final int view_action_mode_reverse = 0x7f0d0178;
  }

  public static final class menu {
    private menu() {}

    public static final int bottom_nav_menu = 0x7f0f0006;
    public static final int menu_action_mode = 0x7f0f0010;
    public static final int menu_bookmark = 0x7f0f0011;
    public static final int menu_reader = 0x7f0f0012;
    public static final int play_speed_menu = 0x7f0f0013;
    public static final int timer_menu = 0x7f0f0017;
  }

  public static final class navigation {
    private navigation() {}

    public static final int about = 0x7f110000;
    public static final int bookshelf = 0x7f110001;
    public static final int catalogs = 0x7f110002;
    public static final int navigation = 0x7f110004;
  }

  public static final class plurals {
    private plurals() {}

    public static final int lcp_error_license_status_revoked = 0x7f120002;
  }

  public static final class string {
    private string() {}

    public static final int acknowledgements_french_state = 0x7f14001b;
    public static final int acknowledgements_label = 0x7f14001c;
    public static final int action_mode_menu_copy = 0x7f14001e;
    public static final int action_mode_menu_highlight = 0x7f14001f;
    public static final int action_mode_menu_note = 0x7f140020;
    public static final int action_mode_menu_quote = 0x7f140021;
    public static final int action_mode_menu_translate = 0x7f140022;
    public static final int action_mode_menu_underline = 0x7f140023;
    public static final int add_a_note = 0x7f140026;
    public static final int add_an_annotation = 0x7f140027;
    public static final int add_book = 0x7f140028;
    public static final int add_catalog = 0x7f140029;
    public static final int app_version = 0x7f140031;
    public static final int app_version_header = 0x7f140032;
    public static final int app_version_label = 0x7f140033;
    public static final int blue = 0x7f140035;
    public static final int bookmark_added = 0x7f140036;
    public static final int bookmark_exists = 0x7f140037;
    public static final int bookmarks_tab_label = 0x7f140038;
    public static final int bsd_license_label = 0x7f14003f;
    public static final int bsd_license_label_accessible = 0x7f140040;
    public static final int cancel = 0x7f140048;
    public static final int catalog_detail_download_button = 0x7f140049;
    public static final int catalog_list_more = 0x7f14004a;
    public static final int catalog_parse_error = 0x7f14004b;
    public static final int chapter_page = 0x7f14004c;
    public static final int close = 0x7f140051;
    public static final int confirm_delete_book_text = 0x7f140069;
    public static final int confirm_delete_book_title = 0x7f14006a;
    public static final int confirm_delete_catalog_text = 0x7f14006b;
    public static final int confirm_delete_catalog_title = 0x7f14006c;
    public static final int contents_tab_label = 0x7f14006d;
    public static final int copyright = 0x7f14006f;
    public static final int copyright_label = 0x7f140070;
    public static final int cover_image = 0x7f140071;
    public static final int defaultValue = 0x7f140077;
    public static final int delete = 0x7f14007c;
    public static final int delete_highlight_or_annotation = 0x7f14007d;
    public static final int details = 0x7f14007f;
    public static final int drm_information_header = 0x7f140082;
    public static final int drm_label_actions = 0x7f140083;
    public static final int drm_label_copies_left = 0x7f140084;
    public static final int drm_label_end = 0x7f140085;
    public static final int drm_label_issued = 0x7f140086;
    public static final int drm_label_license_type = 0x7f140087;
    public static final int drm_label_prints_left = 0x7f140088;
    public static final int drm_label_provider = 0x7f140089;
    public static final int drm_label_renew = 0x7f14008a;
    public static final int drm_label_return = 0x7f14008b;
    public static final int drm_label_rights = 0x7f14008c;
    public static final int drm_label_start = 0x7f14008d;
    public static final int drm_label_state = 0x7f14008e;
    public static final int drm_label_updated = 0x7f14008f;
    public static final int enter_title = 0x7f140094;
    public static final int enter_url = 0x7f140095;
    public static final int epubactivity_back = 0x7f140096;
    public static final int epubactivity_book_nav_options = 0x7f140097;
    public static final int epubactivity_drm_info = 0x7f140098;
    public static final int epubactivity_read_aloud_start = 0x7f140099;
    public static final int epubactivity_search = 0x7f14009a;
    public static final int epubactivity_set_bookmark = 0x7f14009b;
    public static final int epubactivity_settings = 0x7f14009c;
    public static final int error_unexpected = 0x7f1400b6;
    public static final int failed_parsing_catalog = 0x7f1400f2;
    public static final int github_tab_label = 0x7f140100;
    public static final int github_tag = 0x7f140101;
    public static final int go_backward_10_seconds = 0x7f140102;
    public static final int go_backward_30_seconds = 0x7f140103;
    public static final int go_forward_30_seconds = 0x7f140104;
    public static final int green = 0x7f14010a;
    public static final int highlights_tab_label = 0x7f14010c;
    public static final int import_error = 0x7f140113;
    public static final int import_publication_download_failed = 0x7f140114;
    public static final int import_publication_inconsistent_state = 0x7f140115;
    public static final int import_publication_no_acquisition = 0x7f140116;
    public static final int import_publication_success = 0x7f140117;
    public static final int import_publication_unable_add_pub_database = 0x7f140118;
    public static final int import_publication_unexpected_io_exception = 0x7f140119;
    public static final int invalid_title = 0x7f14011d;
    public static final int invalid_url = 0x7f14011e;
    public static final int landmarks_tab_label = 0x7f140120;
    public static final int lcp_error_container_file_not_found = 0x7f140121;
    public static final int lcp_error_container_open_failed = 0x7f140122;
    public static final int lcp_error_container_read_failed = 0x7f140123;
    public static final int lcp_error_container_write_failed = 0x7f140124;
    public static final int lcp_error_crl_fetching = 0x7f140125;
    public static final int lcp_error_decryption_content_decrypt_error = 0x7f140126;
    public static final int lcp_error_decryption_content_key_decrypt_error = 0x7f140127;
    public static final int lcp_error_license_integrity_certificate_revoked = 0x7f140128;
    public static final int lcp_error_license_integrity_invalid_certificate_signature = 0x7f140129;
    public static final int lcp_error_license_integrity_invalid_license_signature = 0x7f14012a;
    public static final int lcp_error_license_integrity_invalid_license_signature_date = 0x7f14012b;
    public static final int lcp_error_license_integrity_invalid_user_key_check = 0x7f14012c;
    public static final int lcp_error_license_interaction_not_available = 0x7f14012d;
    public static final int lcp_error_license_profile_not_supported = 0x7f14012e;
    public static final int lcp_error_license_status_cancelled = 0x7f14012f;
    public static final int lcp_error_license_status_expired = 0x7f140130;
    public static final int lcp_error_license_status_not_started = 0x7f140131;
    public static final int lcp_error_license_status_returned = 0x7f140132;
    public static final int lcp_error_network = 0x7f140133;
    public static final int lcp_error_parsing = 0x7f140134;
    public static final int lcp_error_parsing_license_document = 0x7f140135;
    public static final int lcp_error_parsing_malformed_json = 0x7f140136;
    public static final int lcp_error_parsing_status_document = 0x7f140137;
    public static final int lcp_error_renew_invalid_renewal_period = 0x7f140138;
    public static final int lcp_error_renew_renew_failed = 0x7f140139;
    public static final int lcp_error_renew_unexpected_server_error = 0x7f14013a;
    public static final int lcp_error_return_already_returned_or_expired = 0x7f14013b;
    public static final int lcp_error_return_return_failed = 0x7f14013c;
    public static final int lcp_error_return_unexpected_server_error = 0x7f14013d;
    public static final int lcp_error_runtime = 0x7f14013e;
    public static final int lcp_error_unknown = 0x7f14013f;
    public static final int missing_lcp_support = 0x7f1401be;
    public static final int more_options = 0x7f1401bf;
    public static final int no_result = 0x7f140204;
    public static final int note = 0x7f140206;
    public static final int ok = 0x7f140213;
    public static final int opening_error = 0x7f140215;
    public static final int opening_publication_audio_engine_initialization = 0x7f140216;
    public static final int opening_publication_cannot_render = 0x7f140217;
    public static final int pagelist_tab_label = 0x7f140218;
    public static final int pitch_rate = 0x7f140220;
    public static final int play_or_pause = 0x7f140222;
    public static final int play_speed = 0x7f140223;
    public static final int play_speed_0_5 = 0x7f140224;
    public static final int play_speed_0_75 = 0x7f140225;
    public static final int play_speed_0_90 = 0x7f140226;
    public static final int play_speed_1_0 = 0x7f140227;
    public static final int play_speed_1_1 = 0x7f140228;
    public static final int play_speed_1_15 = 0x7f140229;
    public static final int play_speed_1_25 = 0x7f14022a;
    public static final int play_speed_1_5 = 0x7f14022b;
    public static final int play_speed_1_75 = 0x7f14022c;
    public static final int play_speed_2_0 = 0x7f14022d;
    public static final int play_speed_2_5 = 0x7f14022e;
    public static final int play_speed_3_0 = 0x7f14022f;
    public static final int play_speed_3_5 = 0x7f140230;
    public static final int play_speed_4_0 = 0x7f140231;
    public static final int play_speed_4_5 = 0x7f140232;
    public static final int play_speed_5_0 = 0x7f140233;
    public static final int play_speed_faster = 0x7f140234;
    public static final int popup_delete_button = 0x7f140235;
    public static final int progression = 0x7f140236;
    public static final int publication_error_filesystem_forbidden = 0x7f140238;
    public static final int publication_error_filesystem_insufficient_space = 0x7f140239;
    public static final int publication_error_filesystem_not_found = 0x7f14023a;
    public static final int publication_error_filesystem_unexpected = 0x7f14023b;
    public static final int publication_error_incorrect_credentials = 0x7f14023c;
    public static final int publication_error_invalid_publication = 0x7f14023d;
    public static final int publication_error_network_forbidden = 0x7f14023e;
    public static final int publication_error_network_not_found = 0x7f14023f;
    public static final int publication_error_network_ssl_handshake = 0x7f140240;
    public static final int publication_error_network_timeout = 0x7f140241;
    public static final int publication_error_network_unexpected = 0x7f140242;
    public static final int publication_error_network_unreachable = 0x7f140243;
    public static final int publication_error_out_of_memory = 0x7f140244;
    public static final int publication_error_restricted = 0x7f140245;
    public static final int publication_error_scheme_not_supported = 0x7f140246;
    public static final int publication_error_unexpected = 0x7f140247;
    public static final int publication_error_unsupported_asset = 0x7f140248;
    public static final int purple = 0x7f140249;
    public static final int reader_error = 0x7f14024c;
    public static final int red = 0x7f14025a;
    public static final int repfr = 0x7f14025b;
    public static final int return_button = 0x7f14025c;
    public static final int return_publication = 0x7f14025d;
    public static final int save = 0x7f140265;
    public static final int search_error_cancelled = 0x7f140266;
    public static final int search_error_not_searchable = 0x7f140267;
    public static final int search_error_other = 0x7f140268;
    public static final int seek_bar = 0x7f14026d;
    public static final int share = 0x7f14026f;
    public static final int speed_rate = 0x7f140274;
    public static final int timer_off = 0x7f14027a;
    public static final int timer_off_hint_set_manual_hour = 0x7f14027b;
    public static final int timer_off_hint_set_manual_minute = 0x7f14027c;
    public static final int timer_off_hint_set_manual_second = 0x7f14027d;
    public static final int timer_off_hint_set_manual_title = 0x7f14027e;
    public static final int timer_off_opt_120 = 0x7f14027f;
    public static final int timer_off_opt_15 = 0x7f140280;
    public static final int timer_off_opt_30 = 0x7f140281;
    public static final int timer_off_opt_45 = 0x7f140282;
    public static final int timer_off_opt_5 = 0x7f140283;
    public static final int timer_off_opt_60 = 0x7f140284;
    public static final int timer_off_opt_90 = 0x7f140285;
    public static final int timer_off_opt_manual = 0x7f140286;
    public static final int timer_off_opt_off = 0x7f140287;
    public static final int timestamp = 0x7f140288;
    public static final int title_about = 0x7f140289;
    public static final int title_bookshelf = 0x7f140316;
    public static final int title_catalogs = 0x7f14031e;
    public static final int title_chapter_navigation_back = 0x7f14032e;
    public static final int title_chapter_navigation_forward = 0x7f14032f;
    public static final int title_copy_error = 0x7f140362;
    public static final int title_copy_success = 0x7f140363;
    public static final int title_fragment_drm_management = 0x7f1403a4;
    public static final int title_translate_not_found_app = 0x7f14050c;
    public static final int title_voice_vi_VN_language = 0x7f14052b;
    public static final int title_voice_vi_vn_x_gft_local = 0x7f14052c;
    public static final int title_voice_vi_vn_x_gft_network = 0x7f14052d;
    public static final int title_voice_vi_vn_x_vic_local = 0x7f14052e;
    public static final int title_voice_vi_vn_x_vic_network = 0x7f14052f;
    public static final int title_voice_vi_vn_x_vid_local = 0x7f140530;
    public static final int title_voice_vi_vn_x_vid_network = 0x7f140531;
    public static final int title_voice_vi_vn_x_vie_local = 0x7f140532;
    public static final int title_voice_vi_vn_x_vie_network = 0x7f140533;
    public static final int title_voice_vi_vn_x_vif_local = 0x7f140534;
    public static final int title_voice_vi_vn_x_vif_network = 0x7f140535;
    public static final int tts_error_initialization = 0x7f140544;
    public static final int tts_error_language_support_incomplete = 0x7f140545;
    public static final int tts_error_network = 0x7f140546;
    public static final int tts_error_other = 0x7f140547;
    public static final int tts_next = 0x7f140548;
    public static final int tts_pause = 0x7f140549;
    public static final int tts_play = 0x7f14054a;
    public static final int tts_previous = 0x7f14054b;
    public static final int tts_settings = 0x7f14054c;
    public static final int tts_stop = 0x7f14054d;
    public static final int tts_voice = 0x7f14054e;
    public static final int usersettings_cp_alignment = 0x7f140559;
    public static final int usersettings_cp_background_color = 0x7f14055a;
    public static final int usersettings_cp_clear = 0x7f14055b;
    public static final int usersettings_cp_columns = 0x7f14055c;
    public static final int usersettings_cp_dark = 0x7f14055d;
    public static final int usersettings_cp_darken = 0x7f14055e;
    public static final int usersettings_cp_dawn = 0x7f14055f;
    public static final int usersettings_cp_document = 0x7f140560;
    public static final int usersettings_cp_ebook = 0x7f140561;
    public static final int usersettings_cp_fit = 0x7f140562;
    public static final int usersettings_cp_font_size = 0x7f140563;
    public static final int usersettings_cp_font_weight = 0x7f140564;
    public static final int usersettings_cp_high_contrast_dark = 0x7f140565;
    public static final int usersettings_cp_high_contrast_sepia = 0x7f140566;
    public static final int usersettings_cp_horizontal = 0x7f140567;
    public static final int usersettings_cp_image_filter = 0x7f140568;
    public static final int usersettings_cp_increase_legibility = 0x7f140569;
    public static final int usersettings_cp_invert = 0x7f14056a;
    public static final int usersettings_cp_language = 0x7f14056b;
    public static final int usersettings_cp_light = 0x7f14056c;
    public static final int usersettings_cp_line_height = 0x7f14056d;
    public static final int usersettings_cp_manga = 0x7f14056e;
    public static final int usersettings_cp_offset = 0x7f14056f;
    public static final int usersettings_cp_page_margins = 0x7f140570;
    public static final int usersettings_cp_page_spacing = 0x7f140571;
    public static final int usersettings_cp_paragraph_indent = 0x7f140572;
    public static final int usersettings_cp_paragraph_spacing = 0x7f140573;
    public static final int usersettings_cp_presets = 0x7f140574;
    public static final int usersettings_cp_publisher_styles = 0x7f140575;
    public static final int usersettings_cp_reading_progression = 0x7f140576;
    public static final int usersettings_cp_reset = 0x7f140577;
    public static final int usersettings_cp_scroll = 0x7f140578;
    public static final int usersettings_cp_scroll_axis = 0x7f140579;
    public static final int usersettings_cp_sepia = 0x7f14057a;
    public static final int usersettings_cp_spread = 0x7f14057b;
    public static final int usersettings_cp_swiping_on_scroll = 0x7f14057c;
    public static final int usersettings_cp_text_color = 0x7f14057d;
    public static final int usersettings_cp_text_normalization = 0x7f14057e;
    public static final int usersettings_cp_theme = 0x7f14057f;
    public static final int usersettings_cp_truyenfull1 = 0x7f140580;
    public static final int usersettings_cp_truyenfull2 = 0x7f140581;
    public static final int usersettings_cp_truyenfull3 = 0x7f140582;
    public static final int usersettings_cp_truyenfull4 = 0x7f140583;
    public static final int usersettings_cp_truyenfull5 = 0x7f140584;
    public static final int usersettings_cp_truyenfull6 = 0x7f140585;
    public static final int usersettings_cp_truyenfull7 = 0x7f140586;
    public static final int usersettings_cp_truyenfull8 = 0x7f140587;
    public static final int usersettings_cp_truyenfull9 = 0x7f140588;
    public static final int usersettings_cp_type_scale = 0x7f140589;
    public static final int usersettings_cp_typeface = 0x7f14058a;
    public static final int usersettings_cp_user_settings = 0x7f14058b;
    public static final int usersettings_cp_vertical = 0x7f14058c;
    public static final int usersettings_cp_vertical_text = 0x7f14058d;
    public static final int usersettings_cp_wood = 0x7f14058e;
    public static final int volume = 0x7f14058f;
    public static final int yellow = 0x7f140592;
    public static final int zero = 0x7f140593;
  }

  public static final class style {
    private style() {}

    public static final int AppTheme = 0x7f15000e;
    public static final int AppTheme_NoActionBar = 0x7f150012;
    public static final int TabWidgetTheme = 0x7f1501e9;
    public static final int ThemeMyAppReaderAudio = 0x7f1502dd;
    public static final int ThemeMyAppReaderEpub = 0x7f1502de;
    public static final int ThemeOverlay_App_TabWidget_Readium = 0x7f1502e7;
    public static final int customTabLayout = 0x7f1504e9;
  }

  public static final class xml {
    private xml() {}

    public static final int network_security_config = 0x7f170005;
  }
}
