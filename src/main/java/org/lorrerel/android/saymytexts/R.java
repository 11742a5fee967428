package org.lorrerel.android.saymytexts;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int appwidget_bg_pressed=0x7f020000;
        public static final int appwidget_dark_bg=0x7f020001;
        public static final int appwidget_dark_bg_clickable=0x7f020002;
        public static final int appwidget_dark_bg_focused=0x7f020003;
        public static final int logo=0x7f020004;
        public static final int logo_small=0x7f020005;
    }
    public static final class id {
        public static final int say_my_texts_widget=0x7f060000;
        public static final int say_my_texts_widget_onoff_icon=0x7f060001;
    }
    public static final class layout {
        public static final int say_my_texts_widget=0x7f030000;
    }
    public static final class string {
        public static final int app_description=0x7f050007;
        public static final int app_name=0x7f050006;
        public static final int crash_dialog_comment_prompt=0x7f050017;
        public static final int crash_dialog_ok_toast=0x7f050018;
        public static final int crash_dialog_text=0x7f050016;
        public static final int crash_dialog_title=0x7f050015;
        public static final int crash_toast_text=0x7f050014;
        public static final int preference_documentation_key=0x7f050004;
        public static final int preference_documentation_label=0x7f050010;
        public static final int preference_documentation_url=0x7f050011;
        public static final int preference_enable_heisendroid_mode_key=0x7f050001;
        public static final int preference_enable_heisendroid_mode_label=0x7f05000b;
        public static final int preference_enable_reading_key=0x7f050000;
        public static final int preference_enable_reading_label=0x7f05000a;
        public static final int preference_issue_tracker_key=0x7f050005;
        public static final int preference_issue_tracker_label=0x7f050012;
        public static final int preference_issue_tracker_url=0x7f050013;
        public static final int preference_test_sms_key=0x7f050002;
        public static final int preference_test_sms_label=0x7f05000c;
        public static final int preference_version_key=0x7f050003;
        public static final int preference_version_label=0x7f05000f;
        public static final int preferences_about_label=0x7f05000e;
        public static final int preferences_settings_label=0x7f050009;
        public static final int sms_received=0x7f050008;
        public static final int test_sms_content=0x7f05000d;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
        public static final int say_my_texts_widget_info=0x7f040001;
    }
}
