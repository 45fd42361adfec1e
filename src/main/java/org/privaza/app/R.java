package org.privaza.app;

public final class R {
    private R() {}

    public static final class color {
        public static int splash_background = 2130968656;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131099748;
        public static int ic_launcher_foreground = 2131099749;
        public static int ic_launcher_monochrome = 2131099750;
        public static int icon = 2131099751;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;

        private mipmap() {}
    }

    public static final class plurals {
        public static int files_saved_to = 2131492864;
        public static int home_current_scan = 2131492865;
        public static int importing_photos = 2131492866;
        public static int page_count = 2131492867;

        private plurals() {}
    }

    public static final class raw {
        public static int aboutlibraries = 2131558400;
        public static int gpl3 = 2131558401;

        private raw() {}
    }

    public static final class string {
        public static int about = 2131623963;
        public static int add_page = 2131623964;
        public static int app_name = 2131623968;
        public static int app_tagline = 2131623969;
        public static int apply = 2131623970;
        public static int back = 2131623971;
        public static int camera_permission_denied = 2131623979;
        public static int camera_permission_rationale = 2131623980;
        public static int cancel = 2131623981;
        public static int card_arrangement = 2131623982;
        public static int card_arrangement_horizontal = 2131623983;
        public static int card_arrangement_single = 2131623984;
        public static int card_arrangement_vertical = 2131623985;
        public static int change_directory = 2131623986;
        public static int clear_text = 2131623987;
        public static int close = 2131623988;
        public static int color_mode = 2131623991;
        public static int color_mode_auto = 2131623992;
        public static int color_mode_black_white = 2131623993;
        public static int color_mode_black_white_description = 2131623994;
        public static int color_mode_color = 2131623995;
        public static int color_mode_color_description = 2131623996;
        public static int color_mode_default = 2131623997;
        public static int color_mode_grayscale = 2131623998;
        public static int color_mode_grayscale_description = 2131623999;
        public static int color_mode_remove_background = 2131624000;
        public static int color_mode_remove_background_description = 2131624001;
        public static int contact = 2131624002;
        public static int copied_logs = 2131624003;
        public static int copy_logs = 2131624004;
        public static int creating_export = 2131624005;
        public static int crop = 2131624006;
        public static int delete = 2131624009;
        public static int delete_page = 2131624010;
        public static int delete_page_warning = 2131624011;
        public static int developer = 2131624012;
        public static int download_dirname = 2131624013;
        public static int error_context_folder = 2131624015;
        public static int error_context_provider = 2131624016;
        public static int error_export_dir_permission_lost = 2131624017;
        public static int error_file_picker_launch = 2131624018;
        public static int error_file_picker_result = 2131624019;
        public static int error_no_app = 2131624020;
        public static int error_occurred = 2131624021;
        public static int error_save = 2131624022;
        public static int error_share = 2131624023;
        public static int export = 2131624024;
        public static int export_as = 2131624025;
        public static int export_directory = 2131624026;
        public static int export_folder_permission_lost = 2131624027;
        public static int export_format = 2131624028;
        public static int export_quality = 2131624029;
        public static int export_quality_balanced = 2131624030;
        public static int export_quality_high = 2131624031;
        public static int export_quality_low = 2131624032;
        public static int file_size = 2131624033;
        public static int file_size_total = 2131624034;
        public static int filename = 2131624035;
        public static int gallery_permission_denied = 2131624036;
        public static int gallery_save_failed = 2131624037;
        public static int grant_permission = 2131624038;
        public static int home_card_scan = 2131624039;
        public static int home_card_scan_subtitle = 2131624040;
        public static int home_document_scan = 2131624041;
        public static int home_document_scan_subtitle = 2131624042;
        public static int home_export_quality = 2131624043;
        public static int home_recent_documents = 2131624044;
        public static int import_photos = 2131624045;
        public static int libraries = 2131624048;
        public static int libraries_open_source = 2131624049;
        public static int license = 2131624050;
        public static int licensed_under = 2131624051;
        public static int menu = 2131624118;
        public static int new_document_warning = 2131624120;
        public static int open = 2131624122;
        public static int open_file = 2131624123;
        public static int pdf_file_mode = 2131624124;
        public static int pdf_file_mode_merged = 2131624125;
        public static int pdf_file_mode_separate = 2131624126;
        public static int pdf_layout = 2131624127;
        public static int pdf_layout_a4 = 2131624128;
        public static int pdf_layout_china_id = 2131624129;
        public static int pdf_layout_id1 = 2131624130;
        public static int pdf_layout_marriage_certificate = 2131624131;
        public static int print_actual_size_note = 2131624132;
        public static int privacy_watermark = 2131624133;
        public static int privacy_watermark_hint = 2131624134;
        public static int privacy_watermark_purpose = 2131624135;
        public static int privacy_watermark_required = 2131624136;
        public static int privacy_watermark_template = 2131624137;
        public static int project_attribution = 2131624138;
        public static int reset_to_default = 2131624141;
        public static int retake_failed = 2131624142;
        public static int retake_instruction = 2131624143;
        public static int retake_page = 2131624144;
        public static int retake_page_warning = 2131624145;
        public static int rotate_left = 2131624146;
        public static int rotate_right = 2131624147;
        public static int save = 2131624148;
        public static int scan_current = 2131624149;
        public static int scan_discard_current = 2131624150;
        public static int scan_new = 2131624151;
        public static int scan_resume = 2131624152;
        public static int scan_saved_completed = 2131624153;
        public static int settings = 2131624156;
        public static int settings_section_export = 2131624157;
        public static int settings_section_scan = 2131624158;
        public static int share = 2131624159;
        public static int share_document = 2131624160;
        public static int support = 2131624166;
        public static int support_last_image = 2131624167;
        public static int turn_off_torch = 2131624173;
        public static int turn_on_torch = 2131624174;
        public static int unknown_size = 2131624175;
        public static int upstream_project = 2131624176;
        public static int version = 2131624177;
        public static int view_full_list = 2131624178;
        public static int view_the_full_license = 2131624179;
        public static int yes = 2131624180;

        private string() {}
    }

    public static final class style {
        public static int Theme_PrivaZa = 2131689741;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;

        private xml() {}
    }
}
