/*
 * Supplies the fixed answers for the installed, non-instant app variant to AppConfiguration, which
 * loads this class by reflection under the package name plus ".AppConfigurationDelegate" and
 * forwards its queries here. Most members return constants, and only onLanguageChanged has a side
 * effect. AppConfiguration gates several answers further: isMultiLanguage only takes effect for a
 * non-German locale listed in the remote config, and isUseNuggAd and supportsHotsplots also need
 * instant app feature support.
 */
package tv.privotia.android;

import android.app.Activity;
import android.content.Intent;

import tv.privotia.android.api.AppConfigurationBaseDelegate;
import tv.privotia.android.core.data.flipper.RemoteFlipperData;
import tv.privotia.android.gui.program.ProgramActivity;

/**
 * Must keep this fully qualified name and an accessible no-argument constructor, since
 * Class.forName(...).newInstance() creates it; if loading throws, AppConfiguration uses its
 * fallback delegate instead.
 */
public class AppConfigurationDelegate extends AppConfigurationBaseDelegate {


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
    public Class getCatalogActivityClass() {
        // In this variant the catalog and program screens both resolve to ProgramActivity.
        return ProgramActivity.class;
    }

    @Override
    public Class getProgramActivityClass() {
        return ProgramActivity.class;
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
    public boolean isMultiLanguage() {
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
        return true;
    }

    @Override
    public boolean isHasVideoQualitySwitch() {
        return true;
    }


    @Override
    public boolean showSlotImageAsBackground() {
        return false;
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
        // AppConfiguration.hasLogin can still yield true after overRideHasLogin() is called,
        // provided the FirebaseAuth feature and store checks pass.
        return false;
    }

    @Override
    public void onLanguageChanged() {
        // Passes the language change on to the shared RemoteFlipperData singleton.
        RemoteFlipperData.getInstance().onLanguageChanged();
    }
}
