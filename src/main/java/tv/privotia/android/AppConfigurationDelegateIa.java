/*
 * Supplies the fixed answers used when the app runs as an instant app: AppConfiguration loads this
 * class instead of AppConfigurationDelegate when InstantAppHelper.isInstantApp() is true during
 * its construction. It repeats the installed variant's constants, with three exceptions. It shows
 * the slot image as background. It leaves the catalog and program activity classes and
 * isMultiLanguage to the base delegate.
 */
package tv.privotia.android;

import android.app.Activity;
import android.content.Intent;

import tv.privotia.android.api.AppConfigurationBaseDelegate;
import tv.privotia.android.core.data.flipper.RemoteFlipperData;

public class AppConfigurationDelegateIa extends AppConfigurationBaseDelegate {


    @Override
    public String getShortName() {
        return "privotia";
    }

    @Override
    public String getMandant() {
        return "privotia";
    }

    @Override
    public boolean isEoTv() {
        return false;
    }

    @Override
    public Intent getPrivacyActivityIntent(Activity activity) {
        return null;
    }

    @Override
    public boolean isHasFlipper() {
        return true;
    }

    @Override
    public boolean hasEgp() {
        return false;
    }

    @Override
    public boolean isUseFirebase() {
        return true;
    }

    @Override
    public boolean isUseInfOnline() {
        return true;
    }

    @Override
    public boolean isUseNuggAd() {
        return true;
    }

    @Override
    public boolean isUseProgramCardBlackPin() {
        return true;
    }

    @Override
    public String getVersionExt() {
        return "";
    }


    @Override
    public boolean isHasSleepTimer() {
        // AppConfiguration.isHasSleepTimer returns false whenever isInstantApp() is true. This
        // value therefore only takes effect if that check disagrees with the one that chose this
        // class, and the same holds for the video quality switch below.
        return true;
    }

    @Override
    public boolean isHasVideoQualitySwitch() {
        return true;
    }


    @Override
    public boolean showSlotImageAsBackground() {
        return true;
    }


    @Override
    public boolean isTvApp() {
        return false;
    }


    @Override
    public boolean isSupportCatalogTags() {
        return false;
    }

    @Override
    public boolean supportsHotsplots() {
        return true;
    }

    @Override
    public boolean isSupportDebugInfo() {
        return true;
    }

    @Override
    public boolean isShowToolTip() {
        return true;
    }

    @Override
    public boolean isShowCommercialTextInTile() {
        return true;
    }

    @Override
    public boolean isShowHistoryInProgram() {
        return true;
    }

    @Override
    public boolean hasLogin() {
        return false;
    }

    @Override
    public void onLanguageChanged() {
        // Passes the language change on to the shared RemoteFlipperData singleton, as the
        // installed variant does.
        RemoteFlipperData.getInstance().onLanguageChanged();
    }
}
