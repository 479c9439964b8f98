package com.galrelin.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;

        public static int white = 0x7f0502e8;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner_round_bg = 0x7f07007a;

        public static int bg_edit_rounded = 0x7f07007b;

        public static int bg_edit_rounded_focus = 0x7f07007c;

        public static int card_selector = 0x7f070085;

        public static int custom_progress = 0x7f070086;

        public static int dialog_bg = 0x7f07008c;

        public static int edittext_selector = 0x7f07008d;

        public static int ic_default_avatar = 0x7f070097;

        public static int ic_fullscreen = 0x7f070098;

        public static int ic_fullscreen_exit = 0x7f070099;

        public static int ic_launcher_background = 0x7f07009b;

        public static int ic_launcher_foreground = 0x7f07009c;

        public static int ic_user_avatar = 0x7f0700a5;

        public static int img_round_bg = 0x7f0700a6;

        public static int item_ep_bg = 0x7f0700a7;

        public static int login_banner = 0x7f0700a8;

        public static int memberbenefitsposter = 0x7f0700bf;
    }

    public static final class id {
        private id() {}

        public static int btn_agree = 0x7f080062;

        public static int btn_cancel_dialog = 0x7f080063;

        public static int btn_close_tip = 0x7f080064;

        public static int btn_confirm_pay = 0x7f080065;

        public static int btn_delete_account = 0x7f080066;

        public static int btn_get_code = 0x7f080067;

        public static int btn_go_vip_open = 0x7f080068;

        public static int btn_login = 0x7f080069;

        public static int btn_logout_cancel = 0x7f08006a;

        public static int btn_logout_confirm = 0x7f08006b;

        public static int btn_open_vip = 0x7f08006c;

        public static int btn_refuse = 0x7f08006d;

        public static int card_month = 0x7f080072;

        public static int card_season = 0x7f080073;

        public static int card_year = 0x7f080074;

        public static int cb_agree = 0x7f080076;

        public static int container_categories = 0x7f08008d;

        public static int dialog_container = 0x7f0800a7;

        public static int dialog_content = 0x7f0800a8;

        public static int dialog_logout = 0x7f0800a9;

        public static int ep_name = 0x7f0800c6;

        public static int et_code = 0x7f0800c7;

        public static int et_phone = 0x7f0800c8;

        public static int frame_month = 0x7f0800db;

        public static int frame_season = 0x7f0800dc;

        public static int frame_year = 0x7f0800dd;

        public static int iv_avatar = 0x7f0800fe;

        public static int iv_banner = 0x7f0800ff;

        public static int iv_fullscreen = 0x7f080100;

        public static int iv_login_banner = 0x7f080101;

        public static int iv_member_benefits = 0x7f080102;

        public static int iv_poster = 0x7f080103;

        public static int main = 0x7f080111;

        public static int recycler_category_tags = 0x7f080188;

        public static int recycler_courses = 0x7f080189;

        public static int rv_episodes = 0x7f080192;

        public static int tv_content = 0x7f0801fe;

        public static int tv_ep_name_top = 0x7f0801ff;

        public static int tv_expire_time = 0x7f080200;

        public static int tv_logout = 0x7f080201;

        public static int tv_phone = 0x7f080202;

        public static int tv_privacy = 0x7f080203;

        public static int tv_privacy_content = 0x7f080204;

        public static int tv_privacy_dialog = 0x7f080205;

        public static int tv_selected_type = 0x7f080206;

        public static int tv_title = 0x7f080207;

        public static int tv_user_agreement = 0x7f080208;

        public static int tv_user_agreement_dialog = 0x7f080209;

        public static int tv_vip_agreement = 0x7f08020a;

        public static int tv_vip_agreement_dialog = 0x7f08020b;

        public static int tv_vip_status = 0x7f08020c;

        public static int video_container = 0x7f080213;

        public static int video_view = 0x7f080214;

        public static int vip_tip_dialog = 0x7f08021b;
    }

    public static final class layout {
        private layout() {}

        public static int activity_agreement = 0x7f0b001c;

        public static int activity_category = 0x7f0b001d;

        public static int activity_index = 0x7f0b001e;

        public static int activity_login = 0x7f0b001f;

        public static int activity_main = 0x7f0b0020;

        public static int activity_my = 0x7f0b0021;

        public static int activity_video_player = 0x7f0b0022;

        public static int dialog_privacy = 0x7f0b0033;

        public static int item_banner = 0x7f0b0034;

        public static int item_course = 0x7f0b0035;

        public static int item_episode = 0x7f0b0036;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_foreground = 0x7f0d0001;

        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;

        public static int episode_list = 0x7f0f002f;

        public static int episodes = 0x7f0f0030;

        public static int fullscreen = 0x7f0f0036;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_GalreLinBaiKe = 0x7f100078;

        public static int Theme_GalreLinBaiKe = 0x7f100272;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;

        public static int data_extraction_rules = 0x7f120001;
    }
}
