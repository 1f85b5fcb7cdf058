/*
 * Acts as the central switch for per-variant app behaviour. A single eagerly created instance
 * picks a delegate in its constructor, and every query is answered through that delegate. Most
 * methods forward unchanged. Some add runtime gates on top of the delegate's answer: instant app
 * feature support, the store type the app came from, the device locale, or the remote config's
 * language list. Because the instance is built during class initialization, App.getInstance() must
 * already be usable when this class is first touched; otherwise the reflective lookup throws and
 * the fallback delegate is used.
 */
package tv.privotia.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import java.util.Locale;

import tv.privotia.android.api.links.DeepLinkManagerInterface;
import tv.privotia.android.api.util.AppConfigurationDelegate;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.util.FirebaseHelperInterface;

public class AppConfiguration{

    /**
     * Created at class initialization and returned by getInstance, so all callers share this
     * object.
     */
    public static final AppConfiguration ourInstance = new AppConfiguration();

    /**
     * Assigned by the constructor; every wrapper method below reads its answer through this field.
     */
    public AppConfigurationInterface mDelegate;

    /**
     * Three states: null and false both mean no override, and overRideHasLogin sets it to true; no
     * method here resets it.
     */
    public Boolean mOverRideHasLogin;


    public static AppConfiguration getInstance() {
        return ourInstance;
    }

    /**
     * Contract each variant delegate implements; AppConfiguration exposes a wrapper for every
     * method declared here.
     */
    public interface AppConfigurationInterface {
        void setUpInfoOnline(Context context);
        void onInfoOnlineSessionStart();
        void onInfoOnlineSessionStop();
        void setUpBitmapHelper(Context context);
        Bitmap loadBitmap(String url);
        String getGoogleAdId(Context mContext);
        void setUpFirebase(Context context);
        FirebaseHelperInterface getFirebaseHelper();
        void showNotConnectToast(Context context);

        void showAlreadyBookedToast(Context context);

        String getShortName();

        String getMandant();

        boolean isEoTv();

        RemoteDataProgram getRemoteDataProgram();

        Class getProgramActivityClass();

        Class getSlotActivityClass();

        Class getCatalogActivityClass();

        Class  getBrowserActivityClass();

        boolean isHasFlipper();

        String getNuggAdLastPredictionValue();

        Intent getSettingIntent(Context context);

        boolean hasEgp();

        boolean isMultiLanguage();

        RemoteConfig getRemoteConfig();

        Intent getPrivacyActivityIntent(Activity activity);

        Intent getDefaultIntent(Context context);

        boolean isUseFirebase();

        boolean isUseInfOnline();

        boolean isUseNuggAd();

        boolean isUseProgramCardBlackPin();

        String getVersionExt();

        String getVersionName();

        void onLanguageChanged();

        boolean isHasSleepTimer();

        boolean isHasVideoQualitySwitch();

        boolean showSlotImageAsBackground();

        DeepLinkManagerInterface getDeepLinkManager();

        void updateBadge(int msgCount);
        
        void setParallaxView(ViewGroup vp, Fragment mContext);

        boolean isTvApp();

        boolean isUseGoogleAppInvite();

        boolean isSupportCatalogTags();

        boolean isDownloadEntries();

        boolean isShowAllwaysDownloadNotofication();

        boolean supportsHotsplots();

        /**
         * Returning null lets AppConfiguration.getStoreUrl build a store-specific URI from the
         * package name.
         */
        String getStoreUrl();

        boolean isSupportDebugInfo();

        boolean isShowToolTip();

        void showBookingDialog(String title, String msg, Context context);

        boolean isShowCommercialTextInTile();

        boolean isShowHistoryInProgram();

        boolean hasLogin();
    }

    public AppConfiguration() {
        // Load the app specific delegate by reflection at runtime,
        // falling back to the default delegate on failure
        Object delegate;
        try {
            // The variant is chosen once here, so later changes in isInstantApp() do not swap the
            // delegate.
            if (InstantAppHelper.isInstantApp()) {
                // Example: with package name "tv.privotia.android", this loads
                // "tv.privotia.android.AppConfigurationDelegateIa".
                delegate = Class.forName(App.getInstance().getApplicationContext().getPackageName() + ".AppConfigurationDelegateIa").newInstance();
            } else {
                delegate = Class.forName(App.getInstance().getApplicationContext().getPackageName() + ".AppConfigurationDelegate").newInstance();
            }
            if (delegate instanceof AppConfigurationInterface) {
                mDelegate = (AppConfigurationInterface) delegate;
            }
        } catch(Exception e) {
            // Catches every Exception, including a missing class, a failed instantiation, or a
            // NullPointerException when App.getInstance() yields null. The fallback is the
            // api.util AppConfigurationDelegate, not the same-named class in the app package.
            mDelegate = new AppConfigurationDelegate();
        }
    }

    public void setUpInfoOnline(Context context) {
        mDelegate.setUpInfoOnline(context);
    }

    public void onInfoOnlineSessionStart() {
        mDelegate.onInfoOnlineSessionStart();
    }

    public void onInfoOnlineSessionStop() {
        mDelegate.onInfoOnlineSessionStop();
    }

    public void setUpBitmapHelper(Context context) {
        mDelegate.setUpBitmapHelper(context);
    }

    public Bitmap loadBitmap(String key) {
        return mDelegate.loadBitmap(key);
    }

    public String getGoogleAdId(Context context) {
        return mDelegate.getGoogleAdId(context);
    }

    public void setUpFirebase(Context context) {
        mDelegate.setUpFirebase(context);
    }

    public FirebaseHelperInterface getFirebaseHelper() {
        return mDelegate.getFirebaseHelper();
    }

    public void showNotConnectToast(Context context) {
        mDelegate.showNotConnectToast(context);
    }

    public void showAlreadyBookedToast(Context context) {
        mDelegate.showAlreadyBookedToast(context);
    }

    public String getShortName() {
        return mDelegate.getShortName();
    }

    public String getMandant() {
        return  mDelegate.getMandant();
    }

    public boolean isEoTv() {
        return mDelegate.isEoTv();
    }

    public RemoteDataProgram getRemoteDataProgram() {
        return mDelegate.getRemoteDataProgram();
    }

    public Class getProgramActivityClass() {
        return mDelegate.getProgramActivityClass();
    }

    public Class getSlotActivityClass() {
        return mDelegate.getSlotActivityClass();
    }

    public Class getCatalogActivityClass() {
        return mDelegate.getCatalogActivityClass();
    }

    public Class getBrowserActivityClass() {
        return mDelegate.getBrowserActivityClass();
    }

    /**
     * Reads the package name from App itself, whereas the constructor reads it from the
     * application context.
     */
    public String getAppPackageName() {
        return App.getInstance().getPackageName();
    }

    public boolean isHasFlipper() {
        return mDelegate.isHasFlipper();
    }

    public String getNuggAdLastPredictionValue() {
        return mDelegate.getNuggAdLastPredictionValue();
    }

    public Intent getSettingIntent(Context context) {
        return mDelegate.getSettingIntent(context);
    }

    public boolean hasEgp() {
        return mDelegate.hasEgp();
    }

    public RemoteConfig getRemoteConfig() {
        return mDelegate.getRemoteConfig();
    }

    public Intent getPrivacyActivityIntent(Activity activity) {
        return mDelegate.getPrivacyActivityIntent(activity);
    }

    public Intent getDefaultIntent(Context context) {
        return  mDelegate.getDefaultIntent(context);
    }

    public boolean isUseFirebase() {
        return mDelegate.isUseFirebase();
    }

    public boolean isUseInfOnline() {
        return mDelegate.isUseInfOnline();
    }

    public boolean isUseNuggAd() {
        // The feature check runs first, so the delegate is never asked when NuggAd is unsupported
        // in this instant app mode.
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.NuggAd)) {
            return false;
        }
        return mDelegate.isUseNuggAd();
    }

    public boolean isUseProgramCardBlackPin() {
        return mDelegate.isUseProgramCardBlackPin();
    }

    public String getVersionExt() {
        return mDelegate.getVersionExt();
    }

    public String getVersionName() {
        return mDelegate.getVersionName();
    }

    /**
     * Example: with locale language "fr" and isMultiLanguage true, the result is "FR"; with
     * isMultiLanguage false, including every German locale, the result is "DE".
     */
    public String getCurrentLanguage() {
        if (isMultiLanguage()) {
            return Locale.getDefault().getLanguage().toUpperCase();
        }
        return "DE";
    }

    public void onLanguageChanged() {
        mDelegate.onLanguageChanged();
    }

    public boolean isHasSleepTimer() {
        // Instant app runs never get a sleep timer, whatever the delegate says.
        if (InstantAppHelper.isInstantApp()) {
            return false;
        }
        return mDelegate.isHasSleepTimer();
    }

    public boolean isHasVideoQualitySwitch() {
        if (InstantAppHelper.isInstantApp()) {
            return false;
        }
        return mDelegate.isHasVideoQualitySwitch();
    }

    public boolean showSlotImageAsBackground() {
        return mDelegate.showSlotImageAsBackground();
    }

    public DeepLinkManagerInterface getDeepLinkManager() {
        return mDelegate.getDeepLinkManager();
    }

    public  void updateBadge(int msgCount) {
        mDelegate.updateBadge(msgCount);
    }

    public void setParallaxView(ViewGroup vp, Fragment mContext) {
        mDelegate.setParallaxView(vp, mContext);
    }

    public boolean isTvApp() {
        return mDelegate.isTvApp();
    }

    public boolean isUseGoogleAppInvite() {
        // The Amazon store type never uses app invites; other store types defer to the delegate.
        if (AppInfoController.getStore() == AppInfoController.StoreType.Amazon) {
            return false;
        }
        return mDelegate.isUseGoogleAppInvite();
    }

    public boolean hasLogin() {
        // Treats a null override as false, which avoids unboxing a null Boolean.
        boolean override = (mOverRideHasLogin != null && mOverRideHasLogin);
        // All three checks must pass: instant app support for FirebaseAuth, a store type other
        // than Amazon, and either the override or the delegate's answer. Short-circuiting means
        // the delegate is consulted only when the first two pass and no override is set.
        return InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseAuth) &&
                AppInfoController.getStore() != AppInfoController.StoreType.Amazon && (override || mDelegate.hasLogin());
    }

    /**
     * Forces the last condition of hasLogin to true even when the delegate returns false; the
     * feature and store checks still apply.
     */
    public void overRideHasLogin() {
        mOverRideHasLogin = true;
    }

    public boolean isSupportCatalogTags() {
        return mDelegate.isSupportCatalogTags();
    }

    public boolean isDownloadEntries() {
        // Both instant app support for DownloadEntries and the delegate's own flag are required.
        return InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.DownloadEntries)
                && mDelegate.isDownloadEntries();
    }

    public boolean isShowAllwaysDownloadNotofication() {
        return mDelegate.isShowAllwaysDownloadNotofication();
    }

    public boolean supportsHotsplots() {
        return InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.HotsplotsCheck)
                && mDelegate.supportsHotsplots();
    }

    public String getStoreUrl() {
        // A non-null delegate URL is returned as is. Only for null is a store URI built from the
        // package name, and every store type other than Amazon and Samsung falls through to the
        // market form.
        String url = mDelegate.getStoreUrl();
        if (url == null) {
            switch (AppInfoController.getStore()) {
                case Amazon:
                    return "amzn://apps/android?p=" + this.getAppPackageName();
                case Samsung:
                    return "samsungapps://ProductDetail/" + this.getAppPackageName();
                default:
                    return "market://details?id=" + this.getAppPackageName();
            }
        }
        return url;
    }

    public boolean isSupportDebugInfo() {
        return mDelegate.isSupportDebugInfo();
    }

    public boolean isShowToolTip() {
            return mDelegate.isShowToolTip();
    }

    public void showBookingDialog(String failedPartner, String msgtxt, Context context) {
        mDelegate.showBookingDialog(failedPartner, msgtxt, context);
    }

    public boolean isMultiLanguage() {
        // German is the base language and never counts as multi language.
        // Other languages need delegate support and must be listed as
        // supported in the remote config.

        String lang = Locale.getDefault().getLanguage().toUpperCase();
        if ("DE".equals(lang)) {
            return false;
        }
        // The lookup uses the upper-cased code, for example "FR" for a French locale.
        // Short-circuiting means the remote config is only queried when the delegate returns true.
        return mDelegate.isMultiLanguage() && RemoteConfig.getInstance().getSupportedLanguages().contains(lang);
    }

    public boolean isShowCommercialTextInTile() {
        return mDelegate.isShowCommercialTextInTile();
    }

    public boolean isShowHistoryInProgram() {
        return mDelegate.isShowHistoryInProgram();
    }
}
