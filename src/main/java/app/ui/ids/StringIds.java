/*
 * Maps names of text strings to int identifiers in one final class of constants. Most are fixed in
 * their declarations, and four preview labels are set in a static block instead.
 */
package app.ui.ids;

public final class StringIds
{

    /**
     * These declaration-initialized values are compile-time constants that referencing classes
     * copy into their own code, so a change here only reaches them once they are rebuilt.
     */
    public static final int app_name = 2131820637;
    public static final int common_google_play_services_enable_button = 2131820660;
    public static final int common_google_play_services_enable_text = 2131820661;
    public static final int common_google_play_services_enable_title = 2131820662;
    public static final int common_google_play_services_install_button = 2131820663;
    public static final int common_google_play_services_install_text = 2131820664;
    public static final int common_google_play_services_install_title = 2131820665;
    public static final int common_google_play_services_notification_channel_name = 2131820666;
    public static final int common_google_play_services_notification_ticker = 2131820667;
    public static final int common_google_play_services_unknown_issue = 2131820668;
    public static final int common_google_play_services_unsupported_text = 2131820669;
    public static final int common_google_play_services_update_button = 2131820670;
    public static final int common_google_play_services_update_text = 2131820671;
    public static final int common_google_play_services_update_title = 2131820672;
    public static final int common_google_play_services_updating_text = 2131820673;
    public static final int common_google_play_services_wear_update_text = 2131820674;
    public static final int common_open_on_phone = 2131820675;
    public static final int common_signin_button_text = 2131820676;
    public static final int common_signin_button_text_long = 2131820677;
    public static final int sas_native_video_close_button_label = 2131821009;
    public static final int sas_native_video_download_button_label = 2131821010;
    public static final int sas_native_video_more_info_button_label = 2131821011;
    public static final int sas_native_video_replay_button_label = 2131821012;
    public static final int sas_native_video_watch_button_label = 2131821013;
    /**
     * These four preview labels are blank finals filled in by the static block below. Readers
     * therefore fetch the current value at run time, and the labels cannot be used as switch case
     * labels.
     */
    public static final int sas_preview_refresh_label;
    public static final int sas_preview_stop_label;
    public static final int sas_preview_tab_default_label;
    public static final int sas_preview_tab_ko_label;
    public static final int status_bar_notification_info_overflow = 2131821031;

    /**
     * Assigns each of the four blank finals exactly once; the block runs during class
     * initialization, before any of them can be read from outside the class.
     */
    static 
    {
        sas_preview_refresh_label = 2131821014;
        sas_preview_stop_label = 2131821015;
        sas_preview_tab_default_label = 2131821016;
        sas_preview_tab_ko_label = 2131821017;
    }
}
