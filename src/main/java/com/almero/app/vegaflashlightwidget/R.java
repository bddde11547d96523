package com.almero.app.vegaflashlightwidget;

public final class R {

    public static final class attr {
    }

    public static final class dimen {
        public static final int button_bg_Top_margin = 2131099672;
        public static final int button_bg_height = 2131099671;
        public static final int button_bg_side_margin = 2131099673;
        public static final int button_bg_width = 2131099670;
        public static final int button_layout_height = 2131099669;
        public static final int close_btn_height = 2131099655;
        public static final int close_btn_right_margin = 2131099657;
        public static final int close_btn_top_margin = 2131099656;
        public static final int close_btn_width = 2131099654;
        public static final int middle_layout_height = 2131099658;
        public static final int onoff_height = 2131099660;
        public static final int onoff_left_margin = 2131099661;
        public static final int onoff_top_margin = 2131099662;
        public static final int onoff_width = 2131099659;
        public static final int title_layout_height = 2131099650;
        public static final int title_tv_left_margin = 2131099651;
        public static final int title_tv_textsize = 2131099653;
        public static final int title_tv_top_margin = 2131099652;
        public static final int warning_text_height = 2131099664;
        public static final int warning_text_left_padding = 2131099666;
        public static final int warning_text_right_padding = 2131099667;
        public static final int warning_text_size = 2131099668;
        public static final int warning_text_space = 2131099665;
        public static final int warning_text_width = 2131099663;
        public static final int whole_layout_height = 2131099648;
        public static final int whole_layout_width = 2131099649;
    }

    public static final class drawable {
        public static final int aot_body_bg = 2130837504;
        public static final int aot_close_normal = 2130837505;
        public static final int aot_close_press = 2130837506;
        public static final int aot_title_bg = 2130837507;
        public static final int fg_line = 2130837508;
        public static final int progress_large = 2130837509;
        public static final int selector_button_close = 2130837510;
        public static final int selector_button_manual = 2130837511;
        public static final int selector_button_on_off = 2130837512;
        public static final int selector_button_sos = 2130837513;
        public static final int selector_button_strobe = 2130837514;
        public static final int spinner_white_76 = 2130837515;
        public static final int title_fg = 2130837516;
        public static final int translucent_dark_background = 2130837541;
        public static final int widget_flashlight_btn_close_nor = 2130837517;
        public static final int widget_flashlight_btn_close_touch = 2130837518;
        public static final int widget_flashlight_btn_manual_nor = 2130837519;
        public static final int widget_flashlight_btn_manual_touch = 2130837520;
        public static final int widget_flashlight_btn_off = 2130837521;
        public static final int widget_flashlight_btn_on = 2130837522;
        public static final int widget_flashlight_btn_sos_nor = 2130837523;
        public static final int widget_flashlight_btn_sos_touch = 2130837524;
        public static final int widget_flashlight_btn_strobe_nor = 2130837525;
        public static final int widget_flashlight_btn_strobe_touch = 2130837526;
        public static final int widget_flashlight_close_normal = 2130837527;
        public static final int widget_flashlight_close_press = 2130837528;
        public static final int widget_flashlight_launcher_01 = 2130837529;
        public static final int widget_flashlight_launcher_01_sky = 2130837530;
        public static final int widget_flashlight_launcher_02 = 2130837531;
        public static final int widget_flashlight_launcher_land_01 = 2130837532;
        public static final int widget_flashlight_launcher_land_02 = 2130837533;
        public static final int widget_flashlight_off_black = 2130837534;
        public static final int widget_flashlight_off_white = 2130837535;
        public static final int widget_flashlight_on_black = 2130837536;
        public static final int widget_flashlight_on_white = 2130837537;
        public static final int widget_flashlight_selectmode_bg = 2130837538;
        public static final int widget_preview_flashlight = 2130837539;
        public static final int widgettray_flashlight = 2130837540;
    }

    public static final class id {
        public static final int ImageBtn_close = 2131296261;
        public static final int ImageBtn_icon = 2131296269;
        public static final int ImageBtn_manual = 2131296267;
        public static final int ImageBtn_onoff = 2131296263;
        public static final int ImageBtn_sos = 2131296266;
        public static final int ImageBtn_strobe = 2131296268;
        public static final int ProgressBar01 = 2131296256;
        public static final int Tip = 2131296264;
        public static final int button_layout = 2131296265;
        public static final int flashlight_name = 2131296260;
        public static final int layout = 2131296257;
        public static final int middle_layout = 2131296262;
        public static final int whole_widget = 2131296258;
        public static final int widget_name = 2131296259;
    }

    public static final class integer {
        public static final int flash_theme = 2131034112;
    }

    public static final class layout {
        public static final int loading_layout = 2130903040;
        public static final int vegabutton_layout = 2130903041;
        public static final int vegawidget2_layout = 2130903042;
        public static final int vegawidget_layout = 2130903043;
    }

    public static final class string {
        public static final int Warning_Text = 2131165186;
        public static final int app_name = 2131165184;
        public static final int battery_low = 2131165188;
        public static final int battery_low_for_entry = 2131165189;
        public static final int error = 2131165187;
        public static final int error_app_crash = 2131165191;
        public static final int error_disable_camera = 2131165190;
        public static final int widget_name = 2131165185;
        public static final int widget_name_1 = 2131165192;
        public static final int widget_name_2 = 2131165193;
    }

    public static final class style {
        public static final int Theme_Translucent = 2131230720;
    }

    public static final class xml {
        public static final int vegaflashlightwidget = 2130968576;
        public static final int vegaflashlightwidget_black = 2130968577;
        public static final int vegaflashlightwidget_white = 2130968578;
    }
}
