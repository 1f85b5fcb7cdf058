package tv.privotia.android.api.links;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import android.support.v4.app.FragmentActivity;

import tv.privotia.android.api.AppConfiguration;

/**
 * Deep link handler class to open different activities on selected features specified by url links
 * The deep link manager interface is provided by {@link AppConfiguration}.
 */
public class DeepLinkManager {

	public static final String DLM_OPEN_DIALOG = "DLM_OpenDialog";

	/**
	 * Checks if the given deep link is defined through the running application
	 *
	 * @param deeplink The link as String to check
	 * @return True if the deep link is defined within the project else false
	 */
	public static boolean isDeepLink(String deeplink) {
		// Every method looks up the manager on each call. With none configured, checks return
		// false and builders fall back to AppConfiguration intents.
		DeepLinkManagerInterface manager = AppConfiguration.getInstance()
				.getDeepLinkManager();

		return null != manager && manager.isDeepLink(deeplink);
	}

	/**
	 * Starts activity corresponding to the deep link. Returns false if link is not defined
	 *
	 * @param context Context instance
	 * @param deeplink The link
	 * @param linkOpensChild Flag if link opens childActivity
	 * @return True if deep link is defined otherwise false
	 */
	public static boolean parseLinkAndStartActivity(Context context,
			String deeplink, boolean linkOpensChild) {
		DeepLinkManagerInterface manager = AppConfiguration.getInstance()
				.getDeepLinkManager();

		// False without a manager, so the caller has to handle the link itself.
		return null != manager
				&& manager.parseLinkAndStartActivity(context, deeplink,
				linkOpensChild);
	}

	/**
	 * Builds intent for opening a CatalogProvider activity
	 *
	 * @param context Context instance
	 * @param id The id as String for the specified CatalogProvider
	 * @return A new Intent
	 */
	public static Intent buildOpenCatalogProvider(Context context, String id) {
		DeepLinkManagerInterface manager = AppConfiguration.getInstance()
				.getDeepLinkManager();

		// Without a manager this returns the default intent, which does not open the requested
		// provider.
		return null != manager ? manager.buildOpenCatalogProvider(context, id)
				: AppConfiguration.getInstance().getDefaultIntent(context);
	}

	/**
	 * Builds intent for opening a TileActivity
	 *
	 * @param activity Context instance
	 * @param id       The id as String for the specified Tile
	 * @return A new Intent
	 */
	public static Intent buildOpenTileIntent(Activity activity, String id) {
		DeepLinkManagerInterface manager = AppConfiguration.getInstance().getDeepLinkManager();
		return null != manager ? manager.buildOpenTileIntent(activity, id) : AppConfiguration
				.getInstance().getDefaultIntent(activity);
	}

    /**
     * Builds intent for opening a slot activity
     * @param context The context of Activity
     * @param category (optional category)
     * @param slotId (slot Id)
     * @param isCatchAllSlot Flag if slot is a catchall slot
     * @return A new Intent
     */
    public static Intent buildOpenSlotIntent(Context context, String category, String slotId, boolean isCatchAllSlot) {
        DeepLinkManagerInterface manager = AppConfiguration.getInstance().getDeepLinkManager();
        return null != manager ? manager.buildOpenSlotIntent(context, category, slotId, isCatchAllSlot) : AppConfiguration
                .getInstance().getDefaultIntent(context);
    }

    /**
     * Builds intent for opening a slot activity without slot id
     *
     * @param context Context instance
     * @param category (optional) category
     * @return A new Intent
     */
    public static Intent buildOpenSlotIntent(Context context, String category) {
        // Same as the full overload with a null slot id and no catch-all slot.
        return DeepLinkManager.buildOpenSlotIntent(context, category, null, false);
    }

	/**
	 * Builds out of slotId a intent for opening a slot next clip.
	 *
	 * @param context context The Context of application
	 * @param category (optional) category of slot
	 * @param slotId slot id as String
	 * @param clipId The id of the clip to open directly in the videoplayer
	 * @return A new Intent
	 */
	public static Intent buildOpenSlotNextClipIntent(Context context, String category, String slotId,
			String clipId) {
		DeepLinkManagerInterface manager = AppConfiguration.getInstance().getDeepLinkManager();
		return null != manager ? manager.buildOpenSlotNextClipIntent(context, category, slotId, clipId):
				AppConfiguration.getInstance().getDefaultIntent(context);
	}

	/**
	 * Builds intent for opening the DataSync dialog
	 *
	 * @param context Context instance
	 * @return a new Intent with the deeplink or the settings intent
	 */
	public static Intent buildOpenSettingDataSync(Context context) {
		DeepLinkManagerInterface manager = AppConfiguration.getInstance().getDeepLinkManager();

		// Unlike the other builders, this falls back to the settings intent, not the default
		// intent.
		return null != manager ? manager.buildOpenSettingDataSync(context) :
				AppConfiguration.getInstance().getSettingIntent(context);
	}

	/**
	 * Builds intent for opening the Memory dialog
	 *
	 * @param context Context instance
	 * @return a new Intent with the deeplink or a default intent
	 */
	public static Intent buildOpenSettingMemory(Context context) {
		DeepLinkManagerInterface manager = AppConfiguration.getInstance().getDeepLinkManager();

		// Falls back to the default intent, not the settings intent.
		return null != manager ? manager.buildOpenSettingMemory(context) :
				AppConfiguration.getInstance().getDefaultIntent(context);
	}

	/**
	 * Returns true if the given link is defined and application is able to process it
	 *
	 * @param deeplink Link as String for a specific activity
	 * @param hasOptionChild (Optional) if the parent has child activity, set this true
	 * @return True if success otherwise false
	 */
	public static boolean canHandleDeepLink(String deeplink, boolean hasOptionChild) {
		DeepLinkManagerInterface manager = AppConfiguration.getInstance().getDeepLinkManager();

		return null != manager && manager.canHandleDeepLink(deeplink, hasOptionChild);
	}

	/**
	 * Alias for canHandleDeepLink without child activity
	 *
	 * @see #canHandleDeepLink(String, boolean)
	 * @param deeplink Link as String for a specific activity
	 * @return True if success otherwise false
	 */
	public static boolean canHandleDeepLink(String deeplink) {
		// Same as passing false for hasOptionChild.
		return canHandleDeepLink(deeplink, false);
	}

	/**
	 * Checks if application has some deep link data
	 *
	 * @param request FragmentActivity request to check
	 */
	public static boolean hasDeepLink(FragmentActivity request) {
		DeepLinkManagerInterface manager = AppConfiguration.getInstance().getDeepLinkManager();

		// False without a manager, even if the request carries link data.
		return null != manager && manager.hasDeepLink(request);
	}

	/**
	 * Handles all deeplinks given from bundle
	 *
	 * @param request FragmentActivity which should be handled as a deeplink
	 */
	public static void handleDeepLinks(FragmentActivity request) {
		DeepLinkManagerInterface manager = AppConfiguration.getInstance().getDeepLinkManager();

		// Without a manager the request is dropped and nothing is opened.
		if (null != manager) {
			manager.handleDeepLinks(request);
		}
	}
}
