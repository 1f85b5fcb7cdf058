/*
 * Routes app links and program tiles to screens. Links with the custom scheme or the app's web
 * host are split into path segments, and parseLinkAndStartActivity picks a target by the first
 * segment: a slot, catalog, provider or dialog screen. Given a null context, it only reports
 * whether the link would be handled. handleDeepLinks resolves a Firebase dynamic link from the
 * launching intent first and falls back to the intent's own data. Catalog links wait for the
 * shared Catalog to finish parsing before startCatalog maps names to ids. Tile clicks try an
 * installed app, then a handled link, then a web URL, then a dialog marker intent.
 */
package tv.privotia.android.api.links;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.List;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.catalog.CatalogCallback;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.core.util.ExternalAppShareHelper;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.BrowserUtil;
import tv.privotia.android.gui.program.ProgramActivity;
import tv.privotia.android.gui.program.ProgramActivityOld;
import tv.privotia.android.gui.settings.SettingsActivity;
import tv.privotia.android.gui.tooltips.ToolTipData;
import tv.privotia.android.gui.webview.BrowserActivity;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.Tracker;

public class DeepLinkManagerImpl implements DeepLinkManagerInterface {

    public static final String TAG = "DeepLinkManager";
    /**
     * Action of the bare intents that handleTileAppPkg and buildOpenTileIntent return when a tile
     * has no usable app or URL but may still show an alternative; these intents name no component.
     */
    public static final String DLM_OPEN_DIALOG = "DLM_OpenDialog";

    /**
     * Created eagerly when the class loads, so getInstance never returns null; the field is public
     * and can also be read directly.
     */
    public static final DeepLinkManagerImpl sInstance = new DeepLinkManagerImpl();

    public static DeepLinkManagerImpl getInstance() {
        return sInstance;
    }

    private boolean isSupportedSchemeAndHost(String scheme, String host) {
        if ("mediaapp".equals(scheme)) {
            return true;
        } else if (("http".equals(scheme) || "https".equals(scheme)) && "www.mediaapp.example".equals(host)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the installed app's launch intent when the slot names a package whose app is
     * installed and launchable. Returns the dialog marker when the package is set but not
     * launchable and the alternative URL is null or non-blank. Returns null when the package
     * string is empty or the alternative URL is blank, so the caller goes on to the tile URL.
     */
    private Intent handleTileAppPkg(Slot s, Activity activity) {
        String tilePkg = s.getTileAppPkg();
        if (tilePkg.length() > 0) {
            // Both the install check and a non-null launch intent are required, because an
            // installed package can still lack a launcher entry.
            if (ExternalAppShareHelper.isExternalAppInstalled(tilePkg, activity) && ExternalAppShareHelper.getLaunchIntentForPackage(tilePkg, activity) != null) {
                LiveTracker.trackProgramTileClick(s, "app", true);
                return ExternalAppShareHelper.getLaunchIntentForPackage(tilePkg, activity);
            } else {
                if (s.getTileAlternativeUrl() == null || s.getTileAlternativeUrl().trim().length() > 0) {
                    return new Intent(DLM_OPEN_DIALOG);
                }
            }
        }
        return null;
    }

    /**
     * Segment 0 is "content" here, so segment 1 selects the sub-target and segment 2 carries a
     * name, not an id. The catalog screen is the default target; each branch may replace it or set
     * it to null to stay on the current screen.
     */
    private void startCatalog(List<String> segments, Catalog catalog, Context context) {
        Intent intent = new Intent(context, AppConfiguration.getInstance().getCatalogActivityClass());
        boolean isProgrammActivity = context instanceof ProgramActivity;
        // For example ["content","slot","news"] looks up the id of the slot named "news"; if the
        // name is unknown the plain catalog screen opens instead.
        if (segments.size() > 2 && "slot".equals(segments.get(1))) {
            String slotId = catalog.getSlotIdForName(segments.get(2));
            if (slotId != null) {
                intent = buildOpenSlotIntent(context, slotId);
            }
        } else if (segments.size() > 2 && "provider".equals(segments.get(1))) {
            String providerId = catalog.getProviderIdForName(segments.get(2));
            // Inside ProgramActivity a provider is selected in place, and no activity starts even
            // if the name is unknown.
            if (isProgrammActivity) {
                if (providerId != null) {
                    ((ProgramActivity) context).onCatalogProviderSelected(providerId, null);
                }
                intent = null;
            } else {
                if (providerId != null) {
                    intent = buildOpenCatalogProvider(context, providerId);
                }
            }
        } else if (segments.size() > 2 && "theme".equals(segments.get(1))) {
            // Stay on Programm Activity. Do not start Catalog Activity.
            if (isProgrammActivity) {
                intent = null;
            }
        } else if (segments.size() > 2 && "channel".equals(segments.get(1))) {
            // Stay on Programm Activity. Do not start Catalog Activity.
            if (isProgrammActivity) {
                intent = null;
            }
        }
        // The new task with a cleared stack replaces the whole back stack, and finishing the
        // caller removes the activity that handled the link.
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }

    @Override
    public Intent buildOpenSlotIntent(Context context, String slotId) {
        return buildOpenSlotIntent(context, slotId, null, false);
    }

    @Override
    public Intent buildOpenSlotIntent(Context context, String slotId, String clipId, boolean isDeeplink) {
        Intent intent =new Intent(context, AppConfiguration.getInstance().getSlotActivityClass());
        Bundle bundle = new Bundle();
        bundle.putString("mSlotId", slotId);
        bundle.putBoolean("mLinkOpenedApp", isDeeplink);
        if (clipId != null) {
            bundle.putString("mClipId", clipId);
        }
        // IS_FROM_PROGRAM is set on every slot intent built here, whatever the caller.
        bundle.putBoolean("IS_FROM_PROGRAM", true);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public Intent buildOpenSlotNextClipIntent(Context context, String slotId, String clipId, String location) {
        Intent intent =new Intent(context, AppConfiguration.getInstance().getSlotActivityClass());
        Bundle bundle = new Bundle();
        bundle.putString("mSlotId", slotId);
        if (clipId != null) {
            bundle.putString("mClipId", clipId);
        }
        bundle.putBoolean("IS_FROM_PROGRAM", true);
        bundle.putBoolean("IS_PLAY_NEXT_CLIP", true);
        bundle.putString("LOCATION", location);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public Intent buildOpenCatalogProvider(Context context, String providerId) {
        Intent intent = new Intent(context, AppConfiguration.getInstance().getCatalogActivityClass());
        Bundle bundle = new Bundle();

        // With a null id the bundle stays empty and the catalog opens with no provider
        // preselected.
        if (providerId != null) {
            bundle.putString("providerId", providerId);
        }
        intent.putExtras(bundle);
        return intent;

    }

    @Override
    public Intent buildOpenSettingDataSync(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.setAction("OPEN_DATA_SYNC");
        return intent;
    }

    @Override
    public Intent buildOpenSettingMemory(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.setAction("OPEN_MEMORY");
        return intent;
    }

    @Override
    public boolean hasDeepLink(FragmentActivity activity) {
        // Only reads the launching intent; it starts nothing and is reused by handleDeepLinks to
        // decide on the fallback.
        Intent intent = activity.getIntent();

        // Instant apps without Intent.getAction() support: rely on the data alone
        boolean backportFix = !InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.IntentGetAction) && intent.getData() != null;

        if ((Intent.ACTION_VIEW.equals(intent.getAction()) || backportFix) && intent.getData() != null) {
            // Catch all intents, that starts an activity with the ACTION_VIEW and a url with the Scheme or Fallback Scheme
            if (isSupportedSchemeAndHost(intent.getData().getScheme(), intent.getData().getHost())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleDeepLinks(FragmentActivity activity) {
        // The lookup is asynchronous; both listeners are bound to the activity, so the Task API
        // drops them once it stops, and no link is handled after that.
        Task<PendingDynamicLinkData> dynamicLinks = FirebaseDynamicLinks.getInstance().getDynamicLink(activity.getIntent());
        dynamicLinks.addOnSuccessListener(activity, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                if (pendingDynamicLinkData != null) {
                    // A resolved dynamic link takes precedence over the raw intent URL. The raw
                    // URL is only used when Firebase returns no data, no link, or fails.
                    Uri deepLink = pendingDynamicLinkData.getLink();
                    if (deepLink != null) {
                        parseLinkAndStartActivity(activity, deepLink.toString(), true);
                        return;
                    } else if (hasDeepLink(activity)) {
                        String url = activity.getIntent().getData().toString();
                        parseLinkAndStartActivity(activity, url, true);
                    }
                } else { //pendingDynamicLinkData == null
                    if (hasDeepLink(activity)) {
                        String url = activity.getIntent().getData().toString();
                        parseLinkAndStartActivity(activity, url, true);
                    }
                }
            }
        });
        dynamicLinks.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (hasDeepLink(activity)) {
                    String url = activity.getIntent().getData().toString();
                    parseLinkAndStartActivity(activity, url, true);
                }
            }
        });
    }

    @Override
    public boolean isDeepLink(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (isSupportedSchemeAndHost(uri.getScheme(), uri.getHost())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canHandleDeepLink(String url) {
        // supportedByDefault is false here, so links whose first segment has no known handler
        // report false.
        return canHandleDeepLink(url, false);
    }

    @Override
    public boolean canHandleDeepLink(String url, boolean supportedByDefault) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            return canHandleDeepLink(uri, supportedByDefault);
        } else {
            return false;
        }
    }

    @Override
    public boolean parseLinkAndStartActivity(Context context, String url, boolean linkOpenedApp) {
        // A null URL returns false without parsing.
        if (url != null) {
            Uri uri = Uri.parse(url);
            return parseLinkAndStartActivity(context, uri, linkOpenedApp);
        }
        return false;
    }

    /**
     * Runs the real parser with a null context as a dry run. Every branch guards its activity
     * starts and tracking on the context, and supportedByDefault takes the place of linkOpenedApp
     * as the result for links with no known action.
     */
    private boolean canHandleDeepLink(Uri uri, boolean supportedByDefault) {
        if (uri != null) {
            if (parseLinkAndStartActivity(null, uri.toString(), supportedByDefault)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the link was handled. Unknown first segments, empty paths and any exception
     * return linkOpenedApp, which lets a link that launched the app count as handled.
     */
    private boolean parseLinkAndStartActivity(final Context context, Uri uri, boolean linkOpenedApp) {
        try {
            final List<String> segments = uri.getPathSegments();
            // For the custom scheme the fallback result is forced to false, so only recognized
            // paths report success.
            if ("mediaapp".equals(uri.getScheme())) {
                linkOpenedApp = false;
            }
            if (segments.size() == 0) {
                return linkOpenedApp;
            } else {
                if (context != null) {
                    Tracker.addTrackingDataEventClientUsageDeeplinkOpened(uri.getPath());
                }
                // Content links need a context; with a null context they match none of the
                // branches below and return linkOpenedApp.
                if ("content".equals(segments.get(0)) && context != null) {
                    Catalog catalog = Catalog.getInstance();
                    if (segments.size() == 1) {
                        // "content" alone restarts the program screen in a cleared task unless it
                        // is already showing, in which case it reports false.
                        if (context instanceof ProgramActivityOld) {
                            return false;
                        } else {
                            Intent intent = new Intent(context, ProgramActivityOld.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent); // start new activity (e.g., recreate the program activity) and ensures that you have only one program activity in the stack
                            if (context instanceof Activity) {
                                ((Activity)context).finish();
                            }
                            return true;
                        }
                    }
                    // The callback removes itself before routing, so a later catalog parse does
                    // not repeat the navigation.
                    if (catalog.isCatalogReady()) {
                        startCatalog(segments, catalog, context);
                    } else {
                       // wait until the catalog is parsed
                       Catalog.getInstance().addCallback(new CatalogCallback() {
                          @Override
                          public void onCatalogParsed(Catalog catalog) {
                              catalog.removeCallback(this);
                              startCatalog(segments, catalog, context);
                          }
                          @Override
                          public void onCatalogNotLoaded() {
                          }
                       });
                    }
                    // Reported as handled right away, even if routing waits for the catalog or the
                    // callback never fires because the catalog fails to load.
                    return true;
                } else if ("openshow".equals(segments.get(0))) {
                    // "openshow/42" opens slot 42. "openshow/42/clip-7" splits the last segment on
                    // "-" into ["clip","7"] and opens slot 42 at clip 7. "clip-7-b" gives three
                    // parts and returns false.
                    if (segments.size() == 2) {
                        if (context != null) {
                            Intent intent = buildOpenSlotIntent(context, segments.get(1));
                            // Clearing to the top reuses an existing slot screen in the stack
                            // instead of stacking another one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            if (context instanceof Activity) {
                                ((Activity) context).startActivityForResult(intent, 1001);
                            } else {
                                context.startActivity(intent);
                            }
                        }
                        return true;
                    } else if (segments.size() == 3) {
                        // The clip variant passes false for the link flag, unlike the two-segment
                        // form above, which uses the convenience builder.
                        String[] clipSegments = segments.get(2).split("-");
                        if (clipSegments.length == 2) {
                            if ("clip".equals(clipSegments[0])) {
                                if (context != null) {
                                    Intent intent = buildOpenSlotIntent(context, segments.get(1), clipSegments[1], false);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    if (context instanceof Activity) {
                                        ((Activity) context).startActivityForResult(intent, 1001);
                                    } else {
                                        context.startActivity(intent);
                                    }
                                }
                                return true;
                            }
                        }
                    }
                    return false;
                } else if ("provider".equals(segments.get(0))) {
                    // Unlike the content/provider path, segment 1 here is used directly as the
                    // provider id with no catalog name lookup.
                    if (segments.size() == 2) {
                        if (context != null) {
                            if (context instanceof ProgramActivity) {
                                ((ProgramActivity) context).onCatalogProviderSelected(segments.get(1), null);
                            } else {
                                context.startActivity(buildOpenCatalogProvider(context, segments.get(1)));
                            }
                        }
                        return true;
                    }
                    return false;
                } else if ("recommend".equals(segments.get(0))) {
                    return false;
                } else if ("popup".equals(segments.get(0))) {
                    return false;
                } else if ("appfeatures".equals(segments.get(0))) {
                    return false;
                } else if ("registration".equals(segments.get(0))) {
                    return false;
                } else if ("ticket".equals(segments.get(0))) {
                    return false;
                } else if ("debuginfo".equals(segments.get(0))) {
                    // Only "remoteconfig", "tooltips" and "resettooltips" set a title; any other
                    // second segment returns false. "resettooltips" resets the tooltip values
                    // before the context check, so a null-context check also resets them.
                    if (segments.size() == 2) {
                        String title = null;
                        String message = "";
                        if ("remoteconfig".equals(segments.get(1))) {
                            title = App.getInstance().getApplicationContext().getString(R.string.debuginfo_remoteconfig_dialog_title);
                            message = RemoteConfig.getInstance().getValuesAsText();
                        } else if ("tooltips".equals(segments.get(1))) {
                            title = App.getInstance().getApplicationContext().getString(R.string.debuginfo_tooltips_dialog_title);
                            message = ToolTipData.getInstance().getValuesAsText();
                        } else if ("resettooltips".equals(segments.get(1))) {
                            title = App.getInstance().getApplicationContext().getString(R.string.debuginfo_resettooltips_dialog_title);
                            ToolTipData.getInstance().resetValues();
                            message = ToolTipData.getInstance().getValuesAsText();
                        }
                        if (title != null) {
                            if (context != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(title);
                                builder.setMessage(message);
                                builder.setPositiveButton(context.getString(R.string.ok_button_text), new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                });
                                // Both the button and a back-press only dismiss; the dialog has no
                                // other effect.
                                builder.show();
                            }
                            return true;
                        }
                    }
                    return false;
                }
                return linkOpenedApp;
            }
        } catch (Exception e) {
            return linkOpenedApp;
        }
    }

    @Override
    public Intent buildOpenTileIntent(final Activity activity, String slotId) {
        // An unknown slot id yields null. Otherwise the order is an installed app, then a link
        // this class handles, then a web URL, then the dialog marker.
        Slot s = Cache.getSlot(slotId);
        if (s != null) {

            // Check, if the App was set and installed on the device
            Intent appIntent = handleTileAppPkg(s, activity);
            if (appIntent != null) {
                return appIntent;
            }

            String tileUrl = s.getTileUrl();

            // Check, if any supported deeplink was set
            if (canHandleDeepLink(tileUrl)) {
                LiveTracker.trackProgramTileClick(s, "tileUrl", true);
                // Handled links are started here with the activity, so null is returned to tell
                // the caller nothing is left to launch.
                parseLinkAndStartActivity(activity, tileUrl, true);
                return null;
            }

            // Handle simple TileUrl
            if (tileUrl.startsWith("http://") || tileUrl.startsWith("https://")) {

                // Tracking
                LiveTracker.trackProgramTileClick(s, "tileUrl", true);

                String slotId1 = s.getId();
                // The ad is cached under the slot id with every "c" removed, for example "c123"
                // becomes "123".
                String slotId2 = slotId1.replace("c", "");

                Intent customIntent = null;
                Ad ad = Cache.getAd(slotId2);

                // Only an ad that asks for the in-app browser opens BrowserActivity with the
                // advertising title; any other web URL goes to an external ACTION_VIEW handler.
                if (ad != null && ad.isInAppBrowser()) {
                    customIntent = new Intent(activity, BrowserActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(BrowserUtil.URL, tileUrl);
                    bundle.putString(BrowserUtil.TITLE, activity.getString(R.string.advertising_title));
                    customIntent.putExtras(bundle);

                    return customIntent;
                } else {
                    return new Intent(Intent.ACTION_VIEW, Uri.parse(tileUrl));
                }
            }
            // Same rule as in handleTileAppPkg: a null or non-blank alternative URL gives the
            // dialog marker, while a blank one gives null.
            if (s.getTileAlternativeUrl() == null || s.getTileAlternativeUrl().trim().length() > 0) {
                return new Intent(DLM_OPEN_DIALOG);
            }
        }
        return null;
    }
}
