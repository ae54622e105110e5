package co.dorteza.showcaseview;

public final class R {
    public static final class attr {
        public static final int showcaseViewStyle = 2130772245;
        public static final int showcase_button = 2130772246;
        public static final int showcase_description = 2130772247;
        public static final int showcase_target = 2130772248;
        public static final int showcase_background = 2130772249;
        public static final int showcase_target_border_color = 2130772250;
        public static final int showcase_target_border_size = 2130772251;
        public static final int showcase_target_margin = 2130772252;
        public static final int showcase_desc_text_color = 2130772253;
        public static final int showcase_desc_text_size = 2130772254;
        public static final int showcase_desc_text = 2130772255;
        public static final int showcase_desc_margin = 2130772256;
        public static final int showcase_btn_text_color = 2130772257;
        public static final int showcase_btn_text_size = 2130772258;
        public static final int showcase_btn_text = 2130772259;
        public static final int showcase_btn_background = 2130772260;
        public static final int showcase_btn_margin = 2130772261;
    }
    public static final class color {
        public static final int showcase_bg = 2131624117;
        public static final int showcase_btn_background = 2131624118;
        public static final int showcase_btn_text = 2131624119;
        public static final int showcase_desc_text = 2131624120;
        public static final int showcase_target_border_color = 2131624121;
    }
    public static final class dimen {
        public static final int showcase_btn_text = 2131361968;
        public static final int showcase_desc_text_size = 2131361971;
        public static final int showcase_target_border_size = 2131361972;
        public static final int showcase_target_margin = 2131361973;
        public static final int showcase_btn_margin = 2131361967;
        public static final int showcase_desc_margin = 2131361969;
        public static final int showcase_desc_padding = 2131361970;
    }
    public static final class id {
        public static final int showcase_button = 2131689483;
        public static final int showcase_description = 2131689484;
        public static final int showcase_description_image = 2131690141;
    }
    public static final class layout {
        public static final int showcase_button = 2130968767;
        public static final int showcase_description = 2130968768;
        public static final int showcase_description_image = 2130968769;
    }
    public static final class string {
        public static final int app_name = 2131230772;
        public static final int showcase_button = 2131231406;
        public static final int showcase_description = 2131231407;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }
    public static final class style {
        public static final int ShowcaseView = 2131427529;
    }
    public static final class styleable {
        public static final int[] ShowcaseView = { 2130772245, 2130772246, 2130772247, 2130772248, 2130772249, 2130772250, 2130772251, 2130772252, 2130772253, 2130772254, 2130772255, 2130772256, 2130772257, 2130772258, 2130772259, 2130772260, 2130772261 };
        public static final int ShowcaseView_showcaseViewStyle = 0;
        public static final int ShowcaseView_showcase_button = 1;
        public static final int ShowcaseView_showcase_description = 2;
        public static final int ShowcaseView_showcase_target = 3;
        public static final int ShowcaseView_showcase_background = 4;
        public static final int ShowcaseView_showcase_target_border_color = 5;
        public static final int ShowcaseView_showcase_target_border_size = 6;
        public static final int ShowcaseView_showcase_target_margin = 7;
        public static final int ShowcaseView_showcase_desc_text_color = 8;
        public static final int ShowcaseView_showcase_desc_text_size = 9;
        public static final int ShowcaseView_showcase_desc_text = 10;
        public static final int ShowcaseView_showcase_desc_margin = 11;
        public static final int ShowcaseView_showcase_btn_text_color = 12;
        public static final int ShowcaseView_showcase_btn_text_size = 13;
        public static final int ShowcaseView_showcase_btn_text = 14;
        public static final int ShowcaseView_showcase_btn_background = 15;
        public static final int ShowcaseView_showcase_btn_margin = 16;
    }
}
