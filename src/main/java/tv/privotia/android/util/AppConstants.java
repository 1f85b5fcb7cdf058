package tv.privotia.android.util;

/**
 * Class to globally collect app specific data constants
 * 
 */
public class AppConstants {
    // mail address for support requests from subscribers
    public static final String EMAIL_ABO_SUPPORT = "subscriptions@service.example";

    // Version of the 'agb und datenschutz'
    public static final int CURRENT_AGB_VERSION = 2;

}
