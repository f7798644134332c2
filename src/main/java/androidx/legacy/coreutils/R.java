package androidx.legacy.coreutils;

public final class R {
    private R() {
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131886628;
        public static final int TextAppearance_Compat_Notification_Info = 2131886629;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886630;
        public static final int TextAppearance_Compat_Notification_Time = 2131886631;
        public static final int TextAppearance_Compat_Notification_Title = 2131886632;
        public static final int Widget_Compat_NotificationActionContainer = 2131887030;
        public static final int Widget_Compat_NotificationActionText = 2131887031;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = {
                android.R.attr.color,
                android.R.attr.alpha,
                android.R.attr.lStar,
                R.attr.alpha,
                2130969265,
        };
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_lStar = 4;

        public static final int[] FontFamily = {
                R.attr.fontProviderAuthority,
                R.attr.fontProviderCerts,
                2130969150,
                R.attr.fontProviderFetchStrategy,
                R.attr.fontProviderFetchTimeout,
                R.attr.fontProviderPackage,
                R.attr.fontProviderQuery,
                2130969155,
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;

        public static final int[] FontFamilyFont = {
                android.R.attr.font,
                android.R.attr.fontWeight,
                android.R.attr.fontStyle,
                android.R.attr.ttcIndex,
                android.R.attr.fontVariationSettings,
                R.attr.font,
                R.attr.fontStyle,
                R.attr.fontVariationSettings,
                R.attr.fontWeight,
                R.attr.ttcIndex,
        };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;

        public static final int[] GradientColor = {
                android.R.attr.startColor,
                android.R.attr.endColor,
                android.R.attr.type,
                android.R.attr.centerX,
                android.R.attr.centerY,
                android.R.attr.gradientRadius,
                android.R.attr.tileMode,
                android.R.attr.centerColor,
                android.R.attr.startX,
                android.R.attr.startY,
                android.R.attr.endX,
                android.R.attr.endY,
        };
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_type = 2;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;

        public static final int[] GradientColorItem = {
                android.R.attr.color,
                android.R.attr.offset,
        };
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;

        private styleable() {
        }
    }

    public static final class attr {
        public static final int font = 2130969146;
        public static final int fontStyle = 2130969156;
        public static final int fontVariationSettings = 2130969157;
        public static final int fontWeight = 2130969158;
        public static final int ttcIndex = 2130969942;
        public static final int fontProviderAuthority = 2130969148;
        public static final int fontProviderCerts = 2130969149;
        public static final int fontProviderFetchStrategy = 2130969151;
        public static final int fontProviderFetchTimeout = 2130969152;
        public static final int fontProviderPackage = 2130969153;
        public static final int fontProviderQuery = 2130969154;
        public static final int alpha = 2130968623;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165272;
        public static final int compat_button_inset_vertical_material = 2131165273;
        public static final int compat_button_padding_horizontal_material = 2131165274;
        public static final int compat_button_padding_vertical_material = 2131165275;
        public static final int compat_control_corner_material = 2131165276;
        public static final int compat_notification_large_icon_max_height = 2131165277;
        public static final int compat_notification_large_icon_max_width = 2131165278;
        public static final int notification_action_icon_size = 2131166198;
        public static final int notification_action_text_size = 2131166199;
        public static final int notification_big_circle_margin = 2131166200;
        public static final int notification_content_margin_start = 2131166201;
        public static final int notification_large_icon_height = 2131166202;
        public static final int notification_large_icon_width = 2131166203;
        public static final int notification_main_column_padding_top = 2131166204;
        public static final int notification_media_narrow_margin = 2131166205;
        public static final int notification_right_icon_size = 2131166206;
        public static final int notification_right_side_padding_top = 2131166207;
        public static final int notification_small_icon_background_padding = 2131166208;
        public static final int notification_small_icon_size_as_large = 2131166209;
        public static final int notification_subtext_size = 2131166210;
        public static final int notification_top_pad = 2131166211;
        public static final int notification_top_pad_large_text = 2131166212;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231007;
        public static final int notification_bg = 2131231008;
        public static final int notification_bg_low = 2131231009;
        public static final int notification_bg_low_normal = 2131231010;
        public static final int notification_bg_low_pressed = 2131231011;
        public static final int notification_bg_normal = 2131231012;
        public static final int notification_bg_normal_pressed = 2131231013;
        public static final int notification_icon_background = 2131231014;
        public static final int notification_template_icon_bg = 2131231016;
        public static final int notification_template_icon_low_bg = 2131231017;
        public static final int notification_tile_bg = 2131231018;
        public static final int notify_panel_notification_icon_bg = 2131231019;

        private drawable() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131100600;
        public static final int notification_icon_bg_color = 2131100601;
        public static final int ripple_material_light = 2131100647;
        public static final int secondary_text_default_material_light = 2131100649;

        private color() {
        }
    }

    public static final class id {
        public static final int forever = 2131296513;
        public static final int info = 2131296547;
        public static final int italic = 2131296551;
        public static final int icon_group = 2131296536;
        public static final int action_divider = 2131296316;
        public static final int text2 = 2131296910;
        public static final int time = 2131296936;
        public static final int action_container = 2131296314;
        public static final int action_image = 2131296318;
        public static final int action_text = 2131296332;
        public static final int actions = 2131296333;
        public static final int async = 2131296355;
        public static final int blocking = 2131296368;
        public static final int chronometer = 2131296405;
        public static final int icon = 2131296535;
        public static final int line1 = 2131296578;
        public static final int line3 = 2131296579;
        public static final int normal = 2131296693;
        public static final int notification_background = 2131296695;
        public static final int notification_main_column = 2131296696;
        public static final int notification_main_column_container = 2131296697;
        public static final int right_icon = 2131296807;
        public static final int right_side = 2131296808;
        public static final int tag_transition_group = 2131296904;
        public static final int tag_unhandled_key_event_manager = 2131296905;
        public static final int tag_unhandled_key_listeners = 2131296906;
        public static final int text = 2131296909;
        public static final int title = 2131296937;

        private id() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131821004;

        private string() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361863;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131492986;
        public static final int notification_action_tombstone = 2131492987;
        public static final int notification_template_custom_big = 2131492990;
        public static final int notification_template_icon_group = 2131492991;
        public static final int notification_template_part_chronometer = 2131492992;
        public static final int notification_template_part_time = 2131492993;

        private layout() {
        }
    }
}
