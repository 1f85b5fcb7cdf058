/*
 * Static entry points for analytics and token calls, each forwarding to the helper object that
 * AppConfiguration supplies. When that helper is null, the void methods do nothing and both token
 * getters return an empty string, so callers need no null check of their own. The helper is
 * fetched on every call, once for the check and once for the forwarded call, so a helper set later
 * takes effect on the next call.
 */
package tv.privotia.android.gui.util;

import android.app.Activity;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.playlist.data.Slot;

public class FirebaseHelper {

    /**
     * Passes the activity on unchanged; the null check covers only a missing helper, not a null
     * activity.
     */
    static public void createAnalyticsInstance(Activity activity) {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().createAnalyticsInstance(activity);
    }

    /**
     * Every fire method follows this pattern: check for a configured helper, then forward the
     * arguments directly. Nothing is queued when the helper is missing, so events raised before
     * one is set are dropped.
     */
    static public void fireSignUp(String param) {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().fireSignUp(param);
    }

    static public void fireRegistrationFinished() {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().fireRegistrationFinished();
    }

    static public void fireSearch(String param) {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().fireSearch(param);
    }

    static public void fireErrorEventCatalogEmpty() {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().fireErrorEventCatalogEmpty();
    }

    /**
     * The flag is forwarded as is, and the implementation decides how it is recorded.
     */
    static public void fireErrorEventWriteStorage(boolean sdCardIsUsed) {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().fireErrorEventWriteStorage(sdCardIsUsed);
    }

    static public void fireErrorEventAdPlayerBuffering() {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().fireErrorEventAdPlayerBuffering();
    }

    static public void fireInfoEventBooking(String stationName) {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().fireInfoEventBooking(stationName);
    }

    static public void fireInfoEventOpenCatalog() {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().fireInfoEventOpenCatalog();
    }

    /**
     * Only the boolean is passed; converting it to a parameter value is left to the helper.
     */
    static public void fireInfoSetAutoDownload(boolean autoDownloadEnabled) {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().fireInfoSetAutoDownload(autoDownloadEnabled);
    }

    static public void fireSlotOpen(String slotName) {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().fireSlotOpen(slotName);
    }

    /**
     * The whole Slot object is forwarded, so the helper chooses which of its fields are logged.
     */
    static public void fireClipOpen(Slot selectedSlot) {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().fireClipOpen(selectedSlot);
    }

    static public void fireLiveStreamOpen(String streamName) {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().fireLiveStreamOpen(streamName);
    }

    static public void fireVideoAdOpen(String adId) {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().fireVideoAdOpen(adId);
    }

    static public void setUserPropertyInstallGroup(String value) {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            AppConfiguration.getInstance().getFirebaseHelper().setUserPropertyInstallGroup(value);
    }

    /**
     * Returns an empty string, not null, when no helper is configured; otherwise the helper's
     * result is returned as is, which for FirebaseHelperImpl may be the text "not supported".
     */
    static public String getFcmToken() {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            return AppConfiguration.getInstance().getFirebaseHelper().getFcmToken();
        return "";
    }

    /**
     * Same empty-string fallback; with FirebaseHelperImpl an early call can return a placeholder
     * while the token is still being fetched in the background.
     */
    static public  String getPushToken() {
        if (AppConfiguration.getInstance().getFirebaseHelper() != null)
            return AppConfiguration.getInstance().getFirebaseHelper().getPushToken();
        return "";
    }

}
