/*
 * Lists the analytics and token operations that FirebaseHelper forwards to and FirebaseHelperImpl
 * implements: one setup call taking a Context, event and user-property calls that return nothing,
 * and two getters returning token strings.
 */
package tv.privotia.android.gui.util;

import android.app.Activity;
import android.content.Context;

import tv.privotia.android.playlist.data.Slot;

public interface FirebaseHelperInterface {
    /**
     * The only method here that FirebaseHelper does not forward.
     */
    void setupAnalytics(Context context);
    void createAnalyticsInstance(Activity activity);
    void fireSignUp(String param);
    void fireRegistrationFinished();
    void fireSearch(String param);
    void fireErrorEventCatalogEmpty();
    void fireErrorEventWriteStorage(boolean sdCardIsUsed);
    void fireErrorEventAdPlayerBuffering();
    void fireInfoEventBooking(String stationName);
    void fireInfoEventOpenCatalog();
    void fireInfoSetAutoDownload(boolean autoDownloadEnabled);
    void fireSlotOpen(String slotName);
    void fireClipOpen(Slot selectedSlot);
    void fireLiveStreamOpen(String streamName);
    void fireVideoAdOpen(String adId);
    void setUserPropertyInstallGroup(String value);
    String getFcmToken();
    String getPushToken();
}
