/*
 * Implements the analytics interface on top of Firebase Analytics and Firebase instance IDs. Every
 * method except setupAnalytics first asks InstantAppHelper whether a feature is supported and
 * returns early if not. The fire methods then build a Bundle of standard or custom parameters and
 * log one event through the FirebaseAnalytics instance for the application base context. Push
 * tokens are fetched on a background thread and cached in a volatile field, so getPushToken
 * returns a placeholder until a later call finds the cached value.
 */
package tv.privotia.android.gui.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import com.google.android.instantapps.InstantApps;

import java.io.IOException;

import tv.privotia.android.R;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Slot;

public class FirebaseHelperImpl implements FirebaseHelperInterface {

    /**
     * Parameter key used only by fireErrorEventWriteStorage.
     */
    public static final String EVENT_PARAM_USE_SD_CARD = "param_use_sd_card";
    /**
     * Custom error events carry the x_ prefix and info events y_; sign-up, login, search, content
     * selection and item views use the SDK's own event names instead.
     */
    public final static  String ERROR_EVENT_CATALOG_EMPTY = "x_catalog_empty";
    public final static  String ERROR_EVENT_WRITE_STORAGE = "x_write_storage";
    public final static  String ERROR_EVENT_AD_PLAYER_BURFFEREING = "x_ad_player_buffering";
    public final static  String INFO_EVENT_BOOKING = "y_booking";
    public final static  String INFO_EVENT_OPEN_CATALOG = "y_open_catalog";
    public final static  String INFO_EVENT_SET_AUTO_DOWNLOAD = "y_set_auto_download";
    /**
     * User property key written by setUserPropertyInstallGroup.
     */
    public static  final String UserPropertyInstallGroup = "install_group";

    public static final String TAG = "FirebaseHelper";
    public static final String STATUS_INSTALLED = "installed";
    public static final String STATUS_INSTANT = "instant";
    /**
     * User property key that setupAnalytics sets to STATUS_INSTANT or STATUS_INSTALLED.
     */
    public static final String ANALYTICS_USER_PROP = "app_type";

    /**
     * Created eagerly when the class loads and returned by getInstance.
     */
    public static final FirebaseHelperImpl sInstance = new FirebaseHelperImpl();

    /**
     * Volatile so a token written by the fetch thread is seen by getPushToken on other threads;
     * null means no fetch has finished yet.
     */
    public volatile String mPushToken = null;

    public static FirebaseHelperImpl getInstance() {
        return sInstance;
    }

    private void setPushToken (String pushToken) {
        mPushToken = pushToken;
    }

    @Override
    public void setupAnalytics(Context context) {
        // analytics options
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        // The result of InstantApps.isInstantApp decides whether ANALYTICS_USER_PROP is set to STATUS_INSTANT or
        // STATUS_INSTALLED. Unlike the other methods, this one has no feature check.
        if (InstantApps.isInstantApp(context)) {
            analytics.setUserProperty(ANALYTICS_USER_PROP, STATUS_INSTANT);
        }
        else {
            analytics.setUserProperty(ANALYTICS_USER_PROP, STATUS_INSTALLED);
        }
    }

    @Override
    public void createAnalyticsInstance(Activity activity) {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return;

        // The returned instance is discarded; the call only makes sure the analytics instance
        // exists before any event is logged.
        FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Fire an analytics event for signUp
     *
     * @param method String -- the sign up method
     */
    @Override
    public void fireSignUp(String method) {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return;

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, method);
        // Events go through the application base context rather than an activity, so the fire
        // methods can be called from any screen once App is set up.
        FirebaseAnalytics.getInstance(App.getInstance().getBaseContext()).logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
    }

    /**
     * Fire an analytics event after registration is done
     */
    @Override
    public void fireRegistrationFinished() {
        // Gated on the FirebaseAuth feature rather than FirebaseAnalytic, and logs the LOGIN event
        // with an empty bundle.
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAuth)) return;

        Bundle params = new Bundle();
        FirebaseAnalytics.getInstance(App.getInstance().getBaseContext()).logEvent(FirebaseAnalytics.Event.LOGIN, params);
    }

    @Override
    public void fireSearch(String term) {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return;

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SEARCH_TERM, term);
        FirebaseAnalytics.getInstance(App.getInstance().getBaseContext()).logEvent(FirebaseAnalytics.Event.SEARCH, params);
    }

    @Override
    public void fireErrorEventCatalogEmpty() {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return;

        // The cast to Bundle picks the logEvent(String, Bundle) overload for an event without
        // parameters.
        FirebaseAnalytics.getInstance(App.getInstance().getBaseContext()).logEvent(ERROR_EVENT_CATALOG_EMPTY, (Bundle) null);
    }

    @Override
    public void fireErrorEventWriteStorage(boolean sdCardIsUsed) {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return;

        Bundle params = new Bundle();
        // Stored as a boolean parameter, for example true when the SD card was in use.
        params.putBoolean(EVENT_PARAM_USE_SD_CARD, sdCardIsUsed);
        FirebaseAnalytics.getInstance(App.getInstance().getBaseContext()).logEvent(ERROR_EVENT_WRITE_STORAGE, params);
    }

    @Override
    public void fireErrorEventAdPlayerBuffering() {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return;

        FirebaseAnalytics.getInstance(App.getInstance().getBaseContext()).logEvent(ERROR_EVENT_AD_PLAYER_BURFFEREING, (Bundle) null);
    }

    @Override
    public void fireInfoEventBooking(String stationName) {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return;

        Bundle params = new Bundle();
        // The station name is sent in the standard ITEM_ID parameter.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, stationName);
        FirebaseAnalytics.getInstance(App.getInstance().getBaseContext()).logEvent(INFO_EVENT_BOOKING, params);
    }

    @Override
    public void fireInfoEventOpenCatalog() {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return;

        FirebaseAnalytics.getInstance(App.getInstance().getBaseContext()).logEvent(INFO_EVENT_OPEN_CATALOG, (Bundle) null);
    }

    @Override
    public void fireInfoSetAutoDownload(boolean autoDownloadEnabled) {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return;

        Bundle params = new Bundle();
        // The flag is sent as the text "on" or "off" in the VALUE parameter.
        if (autoDownloadEnabled) {
            params.putString(FirebaseAnalytics.Param.VALUE, "on");
        }
        else {
            params.putString(FirebaseAnalytics.Param.VALUE, "off");
        }
        FirebaseAnalytics.getInstance(App.getInstance().getBaseContext()).logEvent(INFO_EVENT_SET_AUTO_DOWNLOAD, params);
    }

    @Override
    public void fireSlotOpen(String itemId) {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return;

        Bundle params = new Bundle();
        // Logged as SELECT_CONTENT with the fixed content type "slot" and the given name as
        // ITEM_ID.
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "slot");
        params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        FirebaseAnalytics.getInstance(App.getInstance().getBaseContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    public void fireClipOpen(Slot selectedSlot) {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return;

        Bundle params = new Bundle();
        // selectedSlot must not be null, since its id and name are read directly.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, selectedSlot.getId());
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, selectedSlot.getName());
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "clip");
        FirebaseAnalytics.getInstance(App.getInstance().getBaseContext()).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    @Override
    public void fireLiveStreamOpen(String streamName) {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return;

        Bundle params = new Bundle();
        // ITEM_ID is the fixed text "liveStream" for every stream, so streams differ only by
        // ITEM_NAME; the category is "clip", as in fireClipOpen.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "liveStream");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, streamName);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "clip");
        FirebaseAnalytics.getInstance(App.getInstance().getBaseContext()).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    @Override
    public void fireVideoAdOpen(String adId) {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return;

        Bundle params = new Bundle();
        // Each ad view carries a fixed value of 0.01 in EUR, and the ad id fills both ITEM_ID and
        // ITEM_NAME.
        params.putDouble(FirebaseAnalytics.Param.VALUE, 0.01);
        params.putString(FirebaseAnalytics.Param.CURRENCY, "EUR");

        params.putString(FirebaseAnalytics.Param.ITEM_ID, adId);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, adId);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "videoAd");
        FirebaseAnalytics.getInstance(App.getInstance().getBaseContext()).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    @Override
    public void setUserPropertyInstallGroup(String value) {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return;

        FirebaseAnalytics.getInstance(App.getInstance().getBaseContext()).setUserProperty(UserPropertyInstallGroup, value);
        String msg = "setUserPropertyInstallGroup: "+value;
    }

    @Override
    public String getFcmToken() {
        // Returns "not supported" instead of a token when the feature is off; otherwise returns
        // the SDK's current token, which can be null if none exists yet.
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return "not supported";
        return com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
    }

    @Override
    public String getPushToken() {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAnalytic)) return "not supported";

        // Once a fetch has finished, its result is returned on every later call and no new thread
        // is started.
        if (mPushToken != null) {
            return mPushToken;
        }
        // fetch the token in the background; callers get a placeholder until it is known
        new Thread() {
            public void run() {
                try {
                    // Requests a token for the sender id in gcm_defaultSenderId with scope "FCM";
                    // this call blocks, so it runs off the calling thread.
                    setPushToken(FirebaseInstanceId.getInstance().getToken(App.getInstance().getString(R.string.gcm_defaultSenderId), "FCM"));
                }
                catch (IOException e) {
                    // On IOException the error text is cached as the token, so later calls return
                    // "exception: ..." and start no new fetch.
                    setPushToken("exception: " + e.getMessage());
                }
            }
        }.start();
        // Until a fetch finishes, each call starts another fetch thread and returns this
        // placeholder.
        return "calculating ...";
    }
}
