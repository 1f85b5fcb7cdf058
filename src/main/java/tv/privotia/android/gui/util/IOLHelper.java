/*
 * Maps a content-genre key to a short theme code and reports measurement events through the
 * IOLSession library, each tagged with a page name built from a path prefix plus that theme code.
 * Every log method first checks the app configuration's InfOnline switch and returns without
 * logging when it is off. Otherwise it builds the name through getThemeCodeFromNuggadGenre and
 * passes it to IOLSession.logEvent with no extra data. The class holds no state beyond its
 * constants, so the methods can be called in any order.
 */
package tv.privotia.android.gui.util;

import de.infonline.lib.IOLSession;

import sdk.iol.events.IOLEvent;

import tv.privotia.android.api.AppConfiguration;

/**
 * IOLHelper is a class that handles all IOL-Events
 */
public class IOLHelper {

    /**
     * Each prefix ends in a slash, so appending a theme code gives a path such as
     * catalog-page/news; the two view methods accept such a prefix as pageId.
     */
    public final static String CATALOG_PAGE = "catalog-page/";
    public final static String PROGRAM_OVERVIEW = "programme-overview/";
    public final static String SLOT_DETAIL = "slot-detail/";
    public final static String VIDEO_PLAYER = "video-player/";
    public final static String VIDEO_START = "video-start/";
    public final static String VIDEO_CONTROLLER = "video-controller/";
    public static String TAG = IOLHelper.class.getSimpleName();

    public static String getThemeCodeFromNuggadGenre(String ngdSpiGenre) {

        // The result stays misc when the genre is null or empty, because the switch is then
        // skipped entirely; the explicit default branch covers any unknown key. Testing for null
        // first also avoids the NullPointerException that a switch on a null String throws.
        String themeCode = "misc";

        if (ngdSpiGenre != null && !ngdSpiGenre.isEmpty())
            switch (ngdSpiGenre) {
                case "NUGG_AD_TG_CONTENT_TV_DOCUMENTARY":
                    themeCode =  "science";
                    break;
                case "NUGG_AD_TG_CONTENT_TRAVEL":
                    themeCode = "vacation";
                    break;
                case "NUGG_AD_TG_CONTENT_CARS":
                    themeCode = "auto";
                    break;
                case "NUGG_AD_TG_CONTENT_INFO_NEWS":
                    themeCode = "news";
                    break;
                case "NUGG_AD_TG_CONTENT_INFO_NEWS_SPORTS":
                    themeCode = "sports";
                    break;
                // Several keys share one code through fall-through; both the restaurant key and
                // the cooking key give food.
                case "NUGG_AD_TG_CONTENT_GASTRONOMY_RESTAURANTS":
                case "NUGG_AD_TG_CONTENT_COOKING":
                    themeCode = "food";
                    break;
                case "NUGG_AD_TG_CONTENT_FASHION":
                    themeCode = "fashion";
                    break;
                case "NUGG_AD_TG_CONTENT_COMPUTER_HARDWARE":
                    themeCode = "computer";
                    break;
                case "NUGG_AD_TG_CONTENT_FAMILY_KIDS":
                    themeCode = "family";
                    break;
                case "NUGG_AD_TG_CONTENT_CONSUMER_ELECTRONIC":
                    themeCode = "ce";
                    break;
                case "NUGG_AD_TG_CONTENT_ENTERTAINMENT":
                case "NUGG_AD_TG_CONTENT_MOVIES":
                case "NUGG_AD_TG_CONTENT_TV_COMEDY":
                case "NUGG_AD_TG_CONTENT_TV_TALK_SHOWS":
                case "NUGG_AD_TG_CONTENT_TV_SERIES_COMEDY":
                case "NUGG_AD_TG_CONTENT_TV_SERIES_WOMEN":
                case "NUGG_AD_TG_CONTENT_TV_SHOW":
                case "NUGG_AD_TG_CONTENT_TV_SERIES_SF_F":
                case "NUGG_AD_TG_CONTENT_TV_SERIES_ACTION":
                case "NUGG_AD_TG_CONTENT_TV_SERIES_DRAMA":
                case "NUGG_AD_TG_CONTENT_TV_LIFESTYLE_MAGAZINES":
                case "NUGG_AD_TG_CONTENT_TV_MYSTERY":
                    themeCode = "entertainment";
                    break;
                case "NUGG_AD_APP_INFO":
                    themeCode = "appinfo";
                    break;
                default:
                    themeCode = "misc";
                    break;
            }

        return themeCode;
    }

    /**
     * Logs a VideoPlay event under video-controller/ plus the theme; for example, the genre
     * NUGG_AD_TG_CONTENT_CARS yields video-controller/auto.
     */
    public static void logEventVideoController(String ngdSpiGenre){

        if (!AppConfiguration.getInstance().isUseInfOnline()) return;

        String debugPageNameParam = VIDEO_CONTROLLER + getThemeCodeFromNuggadGenre(ngdSpiGenre);

        IOLSession.logEvent(IOLEvent.VideoPlay, debugPageNameParam, null);
    }

    /**
     * Uses the VideoNext event type with the video-start/ prefix, so for the same genre its page
     * name equals the one logEventVideoStart produces.
     */
    public static void logEventVideoNext(String ngdSpiGenre){

        if (!AppConfiguration.getInstance().isUseInfOnline()) return;

        String debugPageNameParam = VIDEO_START + getThemeCodeFromNuggadGenre(ngdSpiGenre);

        IOLSession.logEvent(IOLEvent.VideoNext, debugPageNameParam, null);
    }

    public static void logEventVideoPlay(String ngdSpiGenre){

        if (!AppConfiguration.getInstance().isUseInfOnline()) return;

        String debugPageNameParam = VIDEO_PLAYER + getThemeCodeFromNuggadGenre(ngdSpiGenre);

        IOLSession.logEvent(IOLEvent.VideoPlay, debugPageNameParam, null);
    }

    /**
     * Produces the same page name as logEventVideoNext but reports it as a VideoPlay event.
     */
    public static void logEventVideoStart(String ngdSpiGenre){

        if (!AppConfiguration.getInstance().isUseInfOnline()) return;

        String debugPageNameParam = VIDEO_START + getThemeCodeFromNuggadGenre(ngdSpiGenre);

        IOLSession.logEvent(IOLEvent.VideoPlay, debugPageNameParam, null);
    }

    /**
     * pageId is concatenated as is, so it needs a trailing slash like the prefix constants; a null
     * pageId becomes the text null in the name.
     */
    public static void logEventViewAppeared(String ngdSpiGenre, String pageId){

        if (!AppConfiguration.getInstance().isUseInfOnline()) return;

        String debugPageNameParam = pageId + getThemeCodeFromNuggadGenre(ngdSpiGenre);

        IOLSession.logEvent(IOLEvent.ViewAppeared, debugPageNameParam, null);
    }

    /**
     * Builds the name the same way as logEventViewAppeared but reports a ViewRefreshed event.
     */
    public static void logEventViewRefresh(String ngdSpiGenre, String pageId){

        if (!AppConfiguration.getInstance().isUseInfOnline()) return;

        String debugPageNameParam = pageId + getThemeCodeFromNuggadGenre(ngdSpiGenre);

        IOLSession.logEvent(IOLEvent.ViewRefreshed, debugPageNameParam, null);
    }
}
