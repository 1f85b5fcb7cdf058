package tv.privotia.android.api.links;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import android.support.v4.app.FragmentActivity;

/**
 * Entry points for recognizing app links and building the intents that open slots, catalog
 * providers and settings.
 */
public interface DeepLinkManagerInterface {


    /**
     * Checks if the activity was started with a supported deep link
     * @param activity
     * @return true, if activity contains a deeplink
     */
    boolean hasDeepLink(FragmentActivity activity);

    /**
     * Handles Firebase Deep Links
     * @param activity
     */
    void handleDeepLinks(FragmentActivity activity);

    /**
     * Checks if given string contains a deep link
     * @param url
     * @return true, if url contains deeplink, otherwise false
     */
    boolean isDeepLink(String url);

    /**
     * Performs deep link action with given link
     * @param context
     * @param url
     * @param linkOpenedApp
     * @return true, if deep link is supported or false
     */
    boolean parseLinkAndStartActivity(Context context, String url, boolean linkOpenedApp);

    /**
     * Checks if the given link is supported
     * @param url
     * @return true, if url is supported, otherwise false
     */
    boolean canHandleDeepLink(String url);

    /**
     * Checks if the given link is supported, using the supportedByDefault flag for links without a known action
     * @param url
     * @param supportedByDefault
     * @return true, if url is supported, otherwise false
     */
    boolean canHandleDeepLink(String url, boolean supportedByDefault);

    /**
     * The value is stored unchanged as the providerId extra.
     */
    Intent buildOpenCatalogProvider(Context context, String providerName);

    Intent buildOpenSlotIntent(Context context, String slotId);

    Intent buildOpenSlotIntent(Context context, String slotId, String clipId, boolean isDeeplink);

    Intent buildOpenSlotNextClipIntent(Context context, String slotId, String clipId, String location);

    /**
     * May return null, or an intent carrying only the DLM_OPEN_DIALOG marker action, instead of a
     * startable target. An in-app link is started directly and also returns null.
     */
    Intent buildOpenTileIntent(Activity context, String slotId);

    Intent buildOpenSettingMemory(Context context);

    Intent buildOpenSettingDataSync(Context context);
}
