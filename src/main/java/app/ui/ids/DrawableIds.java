/*
 * Gives int identifiers for drawable images as named constants, so code can refer to an image by
 * field name instead of by number. Most values are fixed in their declarations, and two are
 * assigned in a static block.
 */
package app.ui.ids;

public final class DrawableIds
{

    /**
     * Fields initialized in their declaration are compile-time constants. Other classes that read
     * them embed the number when they are compiled, so changing a value here only reaches them
     * after they are rebuilt.
     */
    public static final int common_full_open_on_phone = 2131230817;
    public static final int common_google_signin_btn_icon_dark = 2131230818;
    public static final int common_google_signin_btn_icon_dark_focused = 2131230819;
    public static final int common_google_signin_btn_icon_dark_normal = 2131230820;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230821;
    public static final int common_google_signin_btn_icon_disabled = 2131230822;
    public static final int common_google_signin_btn_icon_light = 2131230823;
    public static final int common_google_signin_btn_icon_light_focused = 2131230824;
    public static final int common_google_signin_btn_icon_light_normal = 2131230825;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131230826;
    public static final int common_google_signin_btn_text_dark = 2131230827;
    public static final int common_google_signin_btn_text_dark_focused = 2131230828;
    public static final int common_google_signin_btn_text_dark_normal = 2131230829;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131230830;
    public static final int common_google_signin_btn_text_disabled = 2131230831;
    public static final int common_google_signin_btn_text_light = 2131230832;
    public static final int common_google_signin_btn_text_light_focused = 2131230833;
    public static final int common_google_signin_btn_text_light_normal = 2131230834;
    public static final int common_google_signin_btn_text_light_normal_background = 2131230835;
    public static final int googleg_disabled_color_18 = 2131230888;
    public static final int googleg_standard_color_18 = 2131230889;
    /**
     * ic_fullscreen and ic_fullscreen_exit get no value here; the static block below assigns them.
     * That makes them ordinary static finals that are read at run time, and they cannot serve as
     * switch case labels.
     */
    public static final int ic_fullscreen;
    public static final int ic_fullscreen_exit;
    public static final int notification_action_background = 2131230962;
    public static final int notification_bg = 2131230963;
    public static final int notification_bg_low = 2131230964;
    public static final int notification_bg_low_normal = 2131230965;
    public static final int notification_bg_low_pressed = 2131230966;
    public static final int notification_bg_normal = 2131230967;
    public static final int notification_bg_normal_pressed = 2131230968;
    public static final int notification_icon_background = 2131230969;
    public static final int notification_template_icon_bg = 2131230970;
    public static final int notification_template_icon_low_bg = 2131230971;
    public static final int notification_tile_bg = 2131230972;
    public static final int notify_panel_notification_icon_bg = 2131230973;

    /**
     * Runs once when the class initializes and must assign every blank final exactly once, or the
     * class does not compile.
     */
    static 
    {
        ic_fullscreen = 2131230910;
        ic_fullscreen_exit = 2131230911;
    }
}
