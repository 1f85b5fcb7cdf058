/*
 * Gives fixed int identifiers readable names, so other code can refer to them by name instead of
 * by number. Every value is a static final int with a constant initializer, so the compiler copies
 * it into each class that uses it. A changed value here reaches those classes only after they are
 * recompiled.
 */
package ads.survey;

/**
 * Holds only constants and no instance state. Being final, it cannot be subclassed.
 */
public final class ResourceIds {
    /**
     * Values rise strictly in declaration order, so no two names share a value. Code that switches
     * on these ints needs that uniqueness, because duplicate case labels do not compile.
     */
    public static final int abc_action_bar_home_description = 2131820569;
    public static final int abc_action_bar_up_description = 2131820570;
    public static final int abc_action_menu_overflow_description = 2131820571;
    public static final int abc_action_mode_done = 2131820572;
    public static final int abc_activity_chooser_view_see_all = 2131820573;
    public static final int abc_activitychooserview_choose_application = 2131820574;
    /**
     * The sequence jumps here after the previous value, and again at later points. These ints are
     * not one dense range, so they cannot be iterated as a range or used directly as array
     * positions.
     */
    public static final int abc_search_hint = 2131820599;
    public static final int abc_searchview_description_clear = 2131820600;
    public static final int abc_searchview_description_query = 2131820601;
    public static final int abc_searchview_description_search = 2131820602;
    public static final int abc_searchview_description_submit = 2131820603;
    public static final int abc_searchview_description_voice = 2131820604;
    public static final int abc_shareactionprovider_share_with = 2131820605;
    public static final int abc_shareactionprovider_share_with_application = 2131820606;
    public static final int abc_toolbar_collapse_description = 2131820607;
    public static final int accept = 2131820608;
    public static final int app_name = 2131820637;
    public static final int common_google_play_services_enable_button = 2131820660;
    public static final int common_google_play_services_enable_text = 2131820661;
    public static final int common_google_play_services_enable_title = 2131820662;
    public static final int common_google_play_services_install_button = 2131820663;
    public static final int common_google_play_services_install_title = 2131820665;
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
    public static final int create_calendar_message = 2131820678;
    public static final int create_calendar_title = 2131820679;
    public static final int decline = 2131820683;
    /**
     * The nugg_ and nuggad_ names follow each other with no gaps, each one value above the last.
     */
    public static final int nugg_app_id = 2131820907;
    public static final int nugg_data_provider_id = 2131820908;
    public static final int nugg_domain = 2131820909;
    public static final int nugg_networkid = 2131820910;
    public static final int nuggad_agree = 2131820911;
    public static final int nuggad_disclaimer_message = 2131820912;
    public static final int nuggad_disclaimer_title = 2131820913;
    public static final int nuggad_survey = 2131820914;
    public static final int nuggad_survey_alert_message = 2131820915;
    public static final int nuggad_survey_alert_title = 2131820916;
    public static final int nuggad_survey_no = 2131820917;
    public static final int nuggad_survey_submit = 2131820918;
    public static final int nuggad_survey_yes = 2131820919;
    /**
     * These last three values are consecutive, starting well after the previous block.
     */
    public static final int status_bar_notification_info_overflow = 2131821031;
    public static final int store_picture_message = 2131821032;
    public static final int store_picture_title = 2131821033;
}
