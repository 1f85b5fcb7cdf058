/*
 * Supplies the api build's answers to the app configuration interface as fixed defaults. Nearly
 * every feature flag is false and most UI, analytics and badge hooks are empty, so calling them
 * has no side effects. Anything that needs a real screen is resolved through App.getAppGlue(): the
 * slot, browser, catalog and program activity classes, the default intent and the settings intent.
 * The tenant-based names are built from that glue too, so the glue must be set before any of those
 * methods is called.
 */
package tv.privotia.android.api.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.Privotia;
import tv.privotia.android.api.links.DeepLinkManagerInterface;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.util.FirebaseHelperInterface;

/**
 * This class provides a default configuration for the api.
 */
public class AppConfigurationDelegate implements AppConfiguration.AppConfigurationInterface {

    /**
     * Suffix shared by getShortName and getVersionName, so changing it changes both strings.
     */
    @Override
    public String getVersionExt() {
        return "api";
    }

    @Override
    public boolean isSupportDebugInfo(){
        return false;
    }

    @Override
    public boolean hasLogin() {
        return false;
    }
    @Override
    public boolean isTvApp() {
        return false;
    }

    @Override
    public boolean isUseProgramCardBlackPin() {
        // ToDo: check this is a good default for the api
        return false;
    }

    @Override
    public Bitmap loadBitmap(String ref) {
        return null;
    }


    @Override
    public boolean isShowHistoryInProgram() {
        return false;
    }

    @Override
    public boolean isMultiLanguage() {
        return false;
    }

    @Override
    public boolean supportsHotsplots() {
        return false;
    }

    /**
     * All four activity-class getters return the glue's start activity, so navigation to a slot,
     * browser, catalog or program screen lands on that one activity.
     */
    @Override
    public Class getSlotActivityClass() {
        return App.getAppGlue().getStartActivity();
    }

    @Override
    public Class getBrowserActivityClass() {
        return App.getAppGlue().getStartActivity();
    }

    @Override
    public Class getCatalogActivityClass() {
        return App.getAppGlue().getStartActivity();
    }

    @Override
    public Class getProgramActivityClass() {
        return App.getAppGlue().getStartActivity();
    }

    @Override
    public void showAlreadyBookedToast(Context context){
        // do nothing
    }

    /**
     * Returns an empty string rather than null, so string operations on the result do not fail.
     */
    @Override
    public String getNuggAdLastPredictionValue() {return "";}

    @Override
    public Intent getSettingIntent(Context context) {
       return App.getAppGlue().getSettingIntent(context);
    }

    @Override
    public void showBookingDialog(String url, String name, Context context) {
        // do nothing
    }

    /**
     * One of the few flags here that default to true, alongside showSlotImageAsBackground and
     * isDownloadEntries.
     */
    @Override
    public boolean isShowAllwaysDownloadNotofication() {
        return true;
    }

    /**
     * Joins getMandant and getVersionExt with an underscore; for tenant name "demo" and licence
     * number 7 the result is "demo_7_api".
     */
    @Override
    public String getShortName() {
        return getMandant() + "_" + getVersionExt();
    }

    @Override
    public boolean isSupportCatalogTags(){
        return false;
    }

    /**
     * Reads the glue once and joins tenant name and licence number with an underscore, so the
     * value follows any change to either glue value.
     */
    @Override
    public String getMandant() {
        Privotia.AppGlue appGlue = App.getAppGlue();
        return appGlue.getTenantName()+"_"+appGlue.getLicenceNumber();
    }

    @Override
    public void updateBadge(int count) {
        // do nothing
    }

    /**
     * Builds an explicit intent aimed at the glue's start activity, the same class the
     * activity-class getters return.
     */
    @Override
    public Intent getDefaultIntent(Context context) {
        // TODO add own activity here.
        return new Intent(context, App.getAppGlue().getStartActivity());
    }

    /**
     * Appends the version extension directly after the fixed prefix with no separator, giving
     * "19.10.06_aapi" while getVersionExt returns "api".
     */
    @Override
    public String getVersionName() {
        return "19.10.06_a"+ getVersionExt();
    }

    @Override
    public void setUpBitmapHelper(Context context) {
        // do nothing
    }

    @Override
    public boolean showSlotImageAsBackground() {
        return true;
    }

    @Override
    public boolean isShowToolTip() {
        return false;
    }

    @Override
    public void showNotConnectToast(Context context) {
        // do nothing
    }

    @Override
    public boolean isUseGoogleAppInvite() {
        return false;
    }

    @Override
    public String getGoogleAdId(Context context) {
        return null;
    }

    @Override
    public boolean isUseNuggAd() {
        return false;
    }

    @Override
    public void setUpFirebase(Context context) {
        // We have no firebase.
    }

    @Override
    public void onInfoOnlineSessionStart() {
        //for info online
    }

    @Override
    public void onInfoOnlineSessionStop() {
        //for info online
    }

    @Override
    public void setUpInfoOnline(Context context) {
        // We have no infoonline.
    }

    @Override
    public String getStoreUrl() {
        return null;
    }

    public DeepLinkManagerInterface getDeepLinkManager(){
        return null;
    }

    @Override
    public boolean isUseInfOnline() {
        return false;
    }

    @Override
    public boolean isEoTv() {
        return false;
    }

    @Override
    public boolean hasEgp() {
        return false;
    }

    public Intent getPrivacyActivityIntent(Activity activity) { return null;}

    @Override
    public boolean isUseFirebase() {
        return false;
    }

    /**
     * No helper is provided; InstantAppHelper.setupAnalytics checks for null and then does
     * nothing.
     */
    @Override
    public FirebaseHelperInterface getFirebaseHelper() {
        return null;
    }

    @Override
    public void setParallaxView(ViewGroup appBarLayout, Fragment fragment) {
        // do nothing

    }

    @Override
    public void onLanguageChanged() {
        // do nothing
    }

    @Override
    public boolean isHasVideoQualitySwitch() {
        return false;
    }

    @Override
    public boolean isHasSleepTimer() {
        return false;
    }

    @Override
    public boolean isHasFlipper() {
        return false;
    }

    @Override
    public boolean isDownloadEntries() {
        return true;
    }
    
    /**
     * Hands back whatever the static RemoteConfig accessor returns rather than building a
     * configuration here; getRemoteDataProgram below follows the same pattern.
     */
    @Override
    public RemoteConfig getRemoteConfig() {
        return RemoteConfig.getRemoteConfigInstance();
    }

    @Override
    public RemoteDataProgram getRemoteDataProgram() {
        return RemoteDataProgram.getRemoteDataProgramInstance();
    }

    @Override
    public boolean isShowCommercialTextInTile() {
        return false;
    }

}
