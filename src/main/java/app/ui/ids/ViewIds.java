/*
 * Lists int identifiers for views and layout values as named constants in a final class that holds
 * only static fields. Most values are written in their declarations. The thirteen sas_ entries are
 * left blank and filled in by a static block, so those thirteen are read at run time rather than
 * copied into the classes that use them.
 */
package app.ui.ids;

public final class ViewIds
{

    /**
     * Each declaration-initialized field is a compile-time constant: it can be a switch case label
     * and is copied into any class that refers to it, so editing a value here requires recompiling
     * those classes.
     */
    public static final int action0 = 2131296268;
    public static final int action_container = 2131296280;
    public static final int action_divider = 2131296282;
    public static final int action_image = 2131296283;
    public static final int action_text = 2131296290;
    public static final int actions = 2131296291;
    public static final int adjust_height = 2131296295;
    public static final int adjust_width = 2131296296;
    public static final int async = 2131296301;
    public static final int auto = 2131296302;
    public static final int blocking = 2131296305;
    public static final int bottom = 2131296307;
    public static final int browser_actions_header_text = 2131296308;
    public static final int browser_actions_menu_item_icon = 2131296309;
    public static final int browser_actions_menu_item_text = 2131296310;
    public static final int browser_actions_menu_items = 2131296311;
    public static final int browser_actions_menu_view = 2131296312;
    public static final int cancel_action = 2131296326;
    public static final int chronometer = 2131296332;
    public static final int dark = 2131296364;
    public static final int end = 2131296395;
    public static final int end_padder = 2131296396;
    public static final int forever = 2131296433;
    public static final int icon = 2131296464;
    public static final int icon_group = 2131296465;
    public static final int icon_only = 2131296466;
    public static final int info = 2131296473;
    public static final int italic = 2131296478;
    public static final int left = 2131296483;
    public static final int light = 2131296484;
    public static final int line1 = 2131296485;
    public static final int line3 = 2131296486;
    public static final int media_actions = 2131296497;
    public static final int none = 2131296528;
    public static final int normal = 2131296529;
    public static final int notification_background = 2131296532;
    public static final int notification_main_column = 2131296533;
    public static final int notification_main_column_container = 2131296534;
    public static final int right = 2131296582;
    public static final int right_icon = 2131296583;
    public static final int right_side = 2131296584;
    /**
     * Blank finals: Java requires the static block to assign each one exactly once, and because
     * they are not constant expressions they cannot be case labels in a switch.
     */
    public static final int sas_adview_webview;
    public static final int sas_close_button;
    public static final int sas_native_video_background_image_view;
    public static final int sas_native_video_call_to_action_button;
    public static final int sas_native_video_close_button;
    public static final int sas_native_video_fullscreen_button_container;
    public static final int sas_native_video_info_button;
    public static final int sas_native_video_mute_button;
    public static final int sas_native_video_play_pause_button;
    public static final int sas_native_video_replay_button;
    public static final int sas_native_video_view;
    public static final int sas_parallax_container;
    public static final int sas_rewarded_video_endcard_webview;
    /**
     * Declaration-initialized constants resume here and run to the end of the field list.
     */
    public static final int standard = 2131296661;
    public static final int start = 2131296662;
    public static final int status_bar_latest_event_content = 2131296663;
    public static final int tag_transition_group = 2131296674;
    public static final int tag_unhandled_key_event_manager = 2131296675;
    public static final int tag_unhandled_key_listeners = 2131296676;
    public static final int text = 2131296678;
    public static final int text2 = 2131296680;
    public static final int time = 2131296696;
    public static final int title = 2131296698;
    public static final int top = 2131296707;
    public static final int wide = 2131296739;

    /**
     * Runs once during class initialization, before any outside read of these fields. It gives the
     * thirteen sas_ entries consecutive values in declaration order; for example,
     * sas_adview_webview is 2131296586 and sas_close_button is the next number.
     */
    static 
    {
        // Adding a new blank final above without an assignment here stops compilation, and so does
        // assigning any field twice.
        sas_adview_webview = 2131296586;
        sas_close_button = 2131296587;
        sas_native_video_background_image_view = 2131296588;
        sas_native_video_call_to_action_button = 2131296589;
        sas_native_video_close_button = 2131296590;
        sas_native_video_fullscreen_button_container = 2131296591;
        sas_native_video_info_button = 2131296592;
        sas_native_video_mute_button = 2131296593;
        sas_native_video_play_pause_button = 2131296594;
        sas_native_video_replay_button = 2131296595;
        sas_native_video_view = 2131296596;
        sas_parallax_container = 2131296597;
        sas_rewarded_video_endcard_webview = 2131296598;
    }
}
