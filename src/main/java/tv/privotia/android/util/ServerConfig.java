/*
 * Builds the backend URLs the app calls from host bases and path constants. getServer and
 * getMServer choose the production or test host from a boolean kept in the shared default
 * preferences, which is production when unset; setProductionServerMode switches it. Most getters
 * append a path to that host and pass the result through prepareUrl. prepareUrl downgrades the
 * app's own https URLs to http when PreferenceManager.usePlainHttp() allows it. The host is read
 * on every call, so a mode switch takes effect on the next URL built.
 */
package tv.privotia.android.util;

import tv.privotia.android.playlist.data.Cache;

public class ServerConfig {
    public static final String KEY_PRODUCTION_MODE = "key.server.config.production.mode";
    public static final String WSERVER = "https://www.videoportal.example/";

    /* Live tracking */
    public static final String LIVE_TRACKING_HOST = "https://ad.streamhub.example/";

    /**
     * The live-tracking host is one of the two prefixes prepareUrl may downgrade to http.
     */
    public static String getLiveTrackingHost() {
        return prepareUrl(LIVE_TRACKING_HOST);
    }

    /**
     * This host has no trailing slash, so paths appended to it start with "/". getMServer ends
     * with a slash, and its paths do not.
     */
    public static String getServer() {
        return isProductionMode() ? "https://app.streamhub.example" : "https://test4.app.videoportal.example";
    }

    public static String getMServer() {
        return isProductionMode() ? "https://m.videoportal.example/" : "https://test4.m.videoportal.example/";
    }

    public static final String URL_MAIN_BE = "/mandoPublic";

    public static String getUrlMainBe() {
        return prepareUrl(getServer() + URL_MAIN_BE);
    }

    /* Ad manager domain */
    public static final String URL_MAIN_AD = "/adPublic";
    public static final String URL_AD_MANAGER = "/adPublic/adsorder";

    /* PL-domain */
    public static final String URL_MAIN_PL = "/plPublic";

    public static final String URL_BETALOG = "/plPublic/betalog";
    public static final String URL_PHONE = "/mandoPublic/userregtick?phone=";
    public static final String URL_REQUEST_SMS = "/mandoPublic/usernewpwd?phone=";
    public static final String URL_PW = "/mandoPublic/useracttick?phone=";
    public static final String URL_CID = "/plPublic/getnewcid?pid=";
    public static final String URL_CLIENT_KEY = "/mandoPublic/seraph?pid=";
    public static final String URL_ASK_TESTCASE = "/plPublic/asktest";
    public static final String URL_REDIRECT_TEST_PAGE = "https://www.videoportal.example/microsites_static/hotspot/pixel.png";
    public static final String URL_DEEP_LINK_VERIFY = "urlhandlers/verify?verification_token=";
    public static final String URL_REPORT_PURCHASE = "/mandoPublic/purchase";
    public static final String URL_REPORT_RESTORE_DONE = "/mandoPublic/purchaseprestore";


    public static String getUrlMainPl() {
        return prepareUrl(getServer() + URL_MAIN_PL);
    }

    public static String getUrlBetaLog() {
        final String urlBetaLog = "/plPublic/betalog";

        return prepareUrl(getServer() + urlBetaLog);
    }

    public static String getUrlAdManager() {
        return prepareUrl(getServer() + URL_AD_MANAGER);
    }

    public static String getUrlRecommendationClips() {
        final String urlRecommendationClips = "/plPublic/esclips";
        return prepareUrl(getServer() + urlRecommendationClips);
    }

    public static String getUrlCatalog() {
        final String urlCatalog = "/plPublic/getcat";

        return prepareUrl(getServer() + urlCatalog);
    }

    public static String getUrlPhone() {
        final String urlPhone = "/mandoPublic/userregtick?phone=";
        return prepareUrl(getServer() + urlPhone);
    }

    public static String getUrlRequestSms() {
        final String urlRequestSms = "/mandoPublic/usernewpwd?phone=";
        return prepareUrl(getServer() + urlRequestSms);
    }

    public static String getUrlPw() {
        final String urlPw = "/mandoPublic/useracttick?phone=";
        return prepareUrl(getServer() + urlPw);
    }

    public static String getUrlCid() {
        final String urlCid = "/plPublic/getnewcid?pid=";
        return prepareUrl(getServer() + urlCid);
    }

    public static String getUrlClientKey() {
        final String urlClientKey = "/mandoPublic/seraph?pid=";
        return prepareUrl(getServer() + urlClientKey);
    }

    public static String getUrlPhoneCheck() {
        final String urlPhoneCheck = "/mandoPublic/phonecheck?phone=";
        return prepareUrl(getServer() + urlPhoneCheck);
    }

    public static String getUrlAskTestcase() {
        final String urlAskTestcase = "/plPublic/asktest";
        return prepareUrl(getServer() + urlAskTestcase);
    }

    /**
     * Defaults to true, so a fresh install talks to production until
     * setProductionServerMode(false) is stored.
     */
    public static boolean isProductionMode() {
        return PreferenceManager.getBoolean(KEY_PRODUCTION_MODE, true);
    }

    public static void setProductionServerMode(boolean activated) {
        PreferenceManager.putBoolean(KEY_PRODUCTION_MODE, activated);
    }

    /**
     * This URL's host is neither getServer() nor the live-tracking host, so prepareUrl returns it
     * unchanged.
     */
    public static String getUrlRedirectTestPage() {
        final String redirectTestPage = "https://www.videoportal.example/microsites_static/hotspot/pixel.png";
        return prepareUrl(redirectTestPage);
    }

    /**
     * Uses the mobile host. prepareUrl leaves it as https because it matches neither getServer()
     * nor the live-tracking host.
     */
    public static String getUrlDeepLinkVerify() {
        final String urlDeepLinkVerify = "urlhandlers/verify?verification_token=";
        return prepareUrl(getMServer() + urlDeepLinkVerify);
    }

    public static final String URL_WELCOME_SCREEN_POPUP = "/plPublic/welcome?";
    public static String getUrlWelcomeScreenPopup() {
        return prepareUrl(getServer() + URL_WELCOME_SCREEN_POPUP);
    }

    public static final String URL_FLIPPER = "/plPublic/flipper";
    public static String getUrlFlipper() {
        return prepareUrl(getServer() + URL_FLIPPER);
    }

    public static final String URL_RECOMMENDATION_CLIPS =  "/plPublic/esclips";

    public static final String URL_CATALOG = "/plPublic/getcat";

    public static final String URL_PLAYLIST = "/plPublic/playlist6";
    public static String getUrlPlaylist() {
        return prepareUrl(getServer() + URL_PLAYLIST);
    }

    /**
     * Plain http and not passed through prepareUrl, so it is returned exactly as declared whatever
     * the mode or plain-HTTP flag.
     */
    public static final String EPG_URL = "http://epg.tvguide.example" + "/media/epg/epg-eotv.json";
    public static String getEpgUrl() {
        return EPG_URL;
    }

    public static final String URL_PHONE_CHECK = "/mandoPublic/phonecheck?phone=";
    public static final String URL_REGISTER_PHONE_NR = "/mandoPublic/phonechange";
    public static final String URL_ACTIVATE_PHONE_NR_LATER = "/mandoPublic/phoneactivate?pid=";
    public static final String URL_REGISTER_WITHOUT_PHONENR = "/mandoPublic/userregnophone";
    public static final String URL_ACTIVATE_WITHOUT_PHONENR = "/mandoPublic/useractnophone?authtoken=";


    public static String getUrlRegisterPhoneNr() {
        return prepareUrl(getServer() + URL_REGISTER_PHONE_NR);
    }


    public static String getUrlActivatePhoneNrLater() {
        return prepareUrl(getServer() + URL_ACTIVATE_PHONE_NR_LATER);
    }

    public static String getUrlRegisterWithoutPhonenr() {
        return prepareUrl(getServer() + URL_REGISTER_WITHOUT_PHONENR);
    }

    public static String getUrlActivateWithoutPhonenr() {
        return prepareUrl(getServer() + URL_ACTIVATE_WITHOUT_PHONENR);
    }


    public static final String URL_APPBOY_ID = "/plPublic/getnewappboyid?pid=";

    public static String getUrlAppboyId() {
        return prepareUrl(getServer() + URL_APPBOY_ID);
    }

    public static String getUrlReportPurchase() {
        return prepareUrl(getServer() + "/mandoPublic/purchase");
    }

    public static String getUrlReportRestoreDone() {
        return prepareUrl(getServer() + "/mandoPublic/purchaseprestore");
    }

    /**
     * A template whose brace placeholders prepareUrl passes through untouched, left for the caller
     * to substitute.
     */
    public static final String URL_AD_ID_REGISTRATION = "/mandoPublic/putadid?pid={pid}&" +
            "platform={platform}&tab={tab}&ns=DEFAULT&adid={adid}&appboy={appboyid}";

    public static String getUrlAdIdRegistration() {
        return prepareUrl(getServer() + URL_AD_ID_REGISTRATION);
    }

    public static final String URL_WLAN_HOTSPOT_LOGIN_FALLBACK_PAGE = "https://www.videoportal.example/microsites_static/hotspot/welcome.html";
    public static String getUrlWlanHotspotLoginFallbackPage() {
        return prepareUrl(URL_WLAN_HOTSPOT_LOGIN_FALLBACK_PAGE);
    }

    /**
     * Built once, when ServerConfig is first initialised, so it calls Cache.getProps() during
     * class loading and embeds the pid held at that moment. getUrlFeatureTicketWithPid reads the
     * pid again on every call.
     */
    public static final String URL_FEATURE_TICKET_WITH_PID = "/mandoPublic/fticket?pid="
            + Cache.getProps().getPid() + "&features=af,as,asl,so&ticket=";

    /**
     * Ends with "&ticket=" so the caller can append the ticket value.
     */
    public static String getUrlFeatureTicketWithPid() {
        return prepareUrl(getServer() + "/mandoPublic/fticket?pid="
                + Cache.getProps().getPid() + "&features=af,as,asl,so&ticket=");
    }

    public static String prepareUrl(String urlToProcess) {
        /* own https urls fall back to plain http when that is enabled */
        return (urlToProcess.startsWith("https://") &&
                (urlToProcess.startsWith(getServer()) || urlToProcess.startsWith(LIVE_TRACKING_HOST))
                && PreferenceManager.usePlainHttp()
                )
                ? urlToProcess.replace("https://", "http://")
                : urlToProcess;
    }
}
