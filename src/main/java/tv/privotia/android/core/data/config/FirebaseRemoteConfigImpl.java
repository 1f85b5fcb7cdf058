/*
 * Serves app settings to the RemoteConfig contract, reading them from Firebase Remote Config when
 * InstantAppHelper reports that feature as supported and otherwise returning fixed fallback
 * values. Under the same check, the constructor applies defaults from an XML resource, turns
 * developer mode off and starts one fetch. A successful fetch activates the values and then
 * notifies through fireConfigFetched. The mFireBaseRemoteConfig field is set only inside that
 * check, and every getter that reads it tests the feature first, so the field is not dereferenced
 * when it stays null. Most keys pass through computeKey, but the language and AB_ keys are read as
 * given.
 */
package tv.privotia.android.core.data.config;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import tv.privotia.android.R;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.util.PreferenceManager;

public class FirebaseRemoteConfigImpl extends RemoteConfig {

    /**
     * Null when the feature is unsupported; otherwise assigned once in the constructor.
     */
    public FirebaseRemoteConfig mFireBaseRemoteConfig;

    public FirebaseRemoteConfigImpl(){

        // Setup and fetch happen only here; without the feature, no Firebase object is created at
        // all.
        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){

            final FirebaseRemoteConfigSettings firebaseRemoteConfigSettings =
                    new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
            mFireBaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Defaults are set before the fetch, so getters return the resource values until
            // fetched ones are activated.
            mFireBaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
            mFireBaseRemoteConfig.setConfigSettings(firebaseRemoteConfigSettings);

            // Asynchronous: the constructor returns before any values arrive, and the listener
            // below runs later.
            fetch();
        }
    }

    /**
     * Fetched values stay unused until activateFetched runs, so a failed fetch leaves the
     * previously active or default values in place.
     */
    private void fetch(){

        // cache expiration of 12 hours
        mFireBaseRemoteConfig.fetch(43200L).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

                // Only the success path activates; a failure, throttled or not, changes no values
                // and sends no notification.
                if(task.isSuccessful()){
                    // Activation comes before fireConfigFetched, so anything reacting to the
                    // notification already reads the new values.
                    mFireBaseRemoteConfig.activateFetched();
                    fireConfigFetched();
                }else{
                    Exception ce = task.getException();

                    if(ce != null && ce instanceof FirebaseRemoteConfigFetchThrottledException){
                        FirebaseRemoteConfigFetchThrottledException fte = (FirebaseRemoteConfigFetchThrottledException) ce;
                        fte.getThrottleEndTimeMillis();
                    }
                }
            }

        });
    }

    /**
     * Raw comma-separated list used by getKeyDisplayAdCampaignIdsAsArray and getValuesAsText;
     * empty without the feature.
     */
    private String getDisplayAdCampaignIds() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return mFireBaseRemoteConfig.getString(computeKey("DisplayAdCampaignIds"));
        }else{
            return "";
        }
    }

    @Override
    public String getFlipperName() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return mFireBaseRemoteConfig.getString(computeKey("Flipper"));
        }else{
            // Fallbacks in this class are fixed in code and apply whenever the feature check
            // fails, regardless of the XML defaults.
            return "ia_flipper";
        }
    }

    @Override
    public int getProgramMaxHistoryItemCount() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            // The remote long is cast to int, keeping only its low 32 bits; the other int getters
            // below do the same.
            return (int) mFireBaseRemoteConfig.getLong(computeKey("ProgramMaxHistoryItemCount"));
        }else{
            return 8;
        }
    }

    @Override
    public boolean isShowDisplayAds() {
        // True only when the remote value is exactly 1, so a value of 2 gives false. The feature
        // check on the left short-circuits, so the null field is never read.
        return InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig) && mFireBaseRemoteConfig.getLong(computeKey("ShowDisplayAds")) == 1;
    }

    @Override
    public boolean isShowAppSponsorShip() {
        // Always false, on either path.
        return false;
    }

    @Override
    public long getDisplayAdCappingSecs() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return mFireBaseRemoteConfig.getLong(computeKey("DisplayAdCappingSecs"));
        }else{
            return 30;
        }
    }

    @Override
    public long getFlipperDelaySec() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return mFireBaseRemoteConfig.getLong(computeKey("FlipperDelaySecs"));
        }else{
            return 10;
        }
    }

    @Override
    public long getDisplayAdDelaySecs() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return mFireBaseRemoteConfig.getLong(computeKey("DisplayAdDelaySecs"));
        }else{
            return 10;
        }
    }

    @Override
    public long getDisplayAdRetrySecs() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return mFireBaseRemoteConfig.getLong(computeKey("DisplayAdRetrySecs"));
        }else{
            return 10;
        }
    }

    @Override
    public int[] getKeyDisplayAdCampaignIdsAsArray() {
        // Each comma-separated part becomes one entry, and a part that does not parse becomes -1.
        // Example: "12,abc,7" gives [12, -1, 7]. " 7" also gives -1, since parseInt does not trim.
        // An empty string or null gives an empty array. Without the feature the string is "", so
        // the result is empty.
        String tmp = getDisplayAdCampaignIds();

        if(tmp != null && !tmp.isEmpty()){
            String[] idStrings = tmp.split(",");
            int[] ids = new int[idStrings.length];
            int i = 0;
            for(String idString : idStrings){
                try{
                    ids[i] = Integer.parseInt(idString);
                }catch(Exception e){
                    ids[i] = -1;
                }
                // Advanced after both the parsed case and the -1 case, so each entry keeps the
                // position of its part.
                i++;
            }
            return ids;
        }

        return new int[0];
    }

    @Override
    public long getToolTipCappingSecs() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return mFireBaseRemoteConfig.getLong(computeKey("ToolTipCappingSec"));
        }else{
            // 600 seconds, which is ten minutes.
            return 10 * 60;
        }
    }

    @Override
    public int getToolTipIgnoreActionCount() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return (int) mFireBaseRemoteConfig.getLong(computeKey("ToolTipIgnoreActionCount"));
        }else{
            return 5;
        }
    }

    @Override
    public int getDefaultValueToolTipCountPlayClip() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return (int) mFireBaseRemoteConfig.getLong(computeKey("ToolTipDefaultValueCountPlayClip"));
        }else{
            return 9;
        }
    }

    @Override
    public int getMaxValueToolTipCountPlayClip() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return (int) mFireBaseRemoteConfig.getLong(computeKey("ToolTipMaxValueCountPlayClip"));
        }else{
            return 10;
        }
    }

    @Override
    public int getDefaultValueToolTipCountAddFavorite() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return (int) mFireBaseRemoteConfig.getLong(computeKey("ToolTipDefaultValueCountAddFavorite"));
        }else{
            return 8;
        }
    }

    @Override
    public int getMaxValueToolTipCountAddFavorite() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return (int) mFireBaseRemoteConfig.getLong(computeKey("ToolTipMaxValueCountAddFavorite"));
        }else{
            return 10;
        }
    }

    @Override
    public int getDefaultValueToolTipCountAutomaticDownload() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return (int) mFireBaseRemoteConfig.getLong(computeKey("ToolTipDefaultValueCountAutomaticDownload"));
        }else{
            return 10;
        }
    }

    @Override
    public int getMaxValueToolTipCountAutomaticDownload() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return (int) mFireBaseRemoteConfig.getLong(computeKey("ToolTipMaxValueCountAutomaticDownload"));
        }else{
            return 10;
        }
    }

    @Override
    public int getDefaultValueToolTipCountOpenCatalog() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return (int) mFireBaseRemoteConfig.getLong(computeKey("ToolTipDefaultValueCountOpenCatalog"));
        }else{
            return 9;
        }
    }

    @Override
    public int getMaxValueToolTipCountOpenCatalog() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return (int) mFireBaseRemoteConfig.getLong(computeKey("ToolTipMaxValueCountOpenCatalog"));
        }else{
            return 10;
        }
    }

    @Override
    public int getDefaultValueToolTipCountShownRemoveShow() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return (int) mFireBaseRemoteConfig.getLong(computeKey("ToolTipDefaultValueCountShownRemoveShow"));
        }else{
            // The only tooltip fallback in this class that is 0 rather than a positive count.
            return 0;
        }
    }

    @Override
    public int getMaxValueToolTipCountRemoveShow() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return (int) mFireBaseRemoteConfig.getLong(computeKey("ToolTipMaxValueCountRemoveShow"));
        }else{
            return 10;
        }
    }

    @Override
    public String getValuesAsText() {

        // Builds a newline-separated dump by calling each getter, so without the feature it shows
        // the fallbacks. The Debug line is fixed text, and the tooltip, language, sponsorship and
        // AB values are not included.
        return "Debug: false"
                + "\n"
                + "Flipper: " + getFlipperName()
                + "\n"
                + "ProgramMaxHistoryItemCount: " + getProgramMaxHistoryItemCount()
                + "\n"
                + "ShowDisplayAds: " + isShowDisplayAds()
                + "\n"
                + "DisplayAdCappingSecs: " + getDisplayAdCappingSecs()
                + "\n"
                + "FlipperDelaySecs: " + getFlipperDelaySec()
                + "\n"
                + "DisplayAdDelaySecs: " + getDisplayAdDelaySecs()
                + "\n"
                + "DisplayAdRetrySecs: " + getDisplayAdRetrySecs()
                + "\n"
                + "DisplayAdStartDelayProgramSecs: " + getDisplayAdStartDelayProgramSecs()
                + "\n"
                + "DisplayAdStartDelaySlotSecs: " + getDisplayAdStartDelaySlotSecs()
                + "\n"
                + "DisplayAdCampaignIds: " + getDisplayAdCampaignIds()
                + "\n"
                + "FirstMidrollSecsAfterNoPreroll: " + getFirstMidrollSecsAfterNoPreroll()
                + "\n"
                + "MidrollBlockSizeAfterNoPreroll: " + getMidrollBlockSizeAfterNoPreroll()
                + "\n"
                + "FirstClipNoPrerollFromCatalog: " + isFirstClipNoPrerollFromCatalog()
                + "\n"
                + "MidrollAfterShortCapping: " + isMidrollAfterShortCapping()
                + "\n"
                + "FlipperMaxItemCount: " + getMaxFlipperItemCount()
                + "\n";
    }

    @Override
    public long getDisplayAdStartDelayProgramSecs() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return mFireBaseRemoteConfig.getLong(computeKey("DisplayAdStartDelayProgramSecs"));
        }else{
            return 10;
        }
    }

    @Override
    public long getDisplayAdStartDelaySlotSecs() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return mFireBaseRemoteConfig.getLong(computeKey("DisplayAdStartDelaySlotSecs"));
        }else{
            return 2;
        }
    }

    @Override
    public String getSupportedLanguages() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            // Read under the literal key, without computeKey, as are the AB_ keys below.
            return mFireBaseRemoteConfig.getString("SupportedLanguages");
        }else{
            return "DE";
        }
    }

    @Override
    public String getAbTestDefaultGroup() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            // A positive group number is returned as its decimal text, so 3 gives "3". A value of
            // 0 or any negative value gives null, as does a missing feature.
            long tmp = mFireBaseRemoteConfig.getLong("AB_REPLACE_DEFAULT_GROUP");

            return tmp > 0 ? (tmp + "") : null;
        }else{
            return null;
        }
    }

    @Override
    public boolean isAbAutoDownloadOn() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return mFireBaseRemoteConfig.getBoolean("AB_AUTO_DOWNLOAD_ON");
        }else{
            return false;
        }
    }

    @Override
    public boolean getAbDownloadDefaultProgramOn() {

        // The remote flag is consulted only when the feature is supported and PreferenceManager
        // reports a first download; every other case returns true.
        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig) && PreferenceManager.isFirstDownload()){
            return mFireBaseRemoteConfig.getBoolean("AB_DOWNLOAD_DEFAULT_PROGRAM_ON");
        }else{
            return true;
        }
    }

    @Override
    public boolean isFirstClipNoPrerollFromCatalog() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return mFireBaseRemoteConfig.getBoolean(computeKey("FirstClipNoPrerollFromCatalog"));
        }else{
            return true;
        }
    }

    @Override
    public long getFirstMidrollSecsAfterNoPreroll() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return mFireBaseRemoteConfig.getLong(computeKey("FirstMidrollSecsAfterNoPreroll"));
        }else{
            return 60;
        }
    }

    @Override
    public long getMidrollBlockSizeAfterNoPreroll() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return mFireBaseRemoteConfig.getLong(computeKey("MidrollBlockSizeAfterNoPreroll"));
        }else{
            return 1;
        }
    }

    @Override
    public boolean isMidrollAfterShortCapping() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return mFireBaseRemoteConfig.getBoolean(computeKey("MidrollAfterShortCapping"));
        }else{
            return true;
        }
    }

    @Override
    public int getMaxFlipperItemCount() {

        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseRemoteConfig)){
            return (int)mFireBaseRemoteConfig.getLong(computeKey("FlipperMaxItemCount"));
        }else{
            return 10;
        }
    }
}
