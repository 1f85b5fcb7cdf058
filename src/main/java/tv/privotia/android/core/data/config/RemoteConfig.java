/*
 * Holds the app's remote configuration values, which every getter here returns as a fixed built-in
 * value, plus the key names those values are listed under. Callers reach an instance either
 * through AppConfiguration via getInstance or through the static field via
 * getRemoteConfigInstance. Interested code registers an OnConfigFetchedListener, and
 * fireConfigFetched passes this object to each registered listener. getValuesAsText renders a
 * selection of the values as labelled lines for display, and getKeyDisplayAdCampaignIdsAsArray
 * turns the comma-separated campaign id string into ints.
 */
package tv.privotia.android.core.data.config;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.gui.util.WeakList;

/**
 * Not final and has a public default constructor, so more instances than the static one can exist.
 */
public class RemoteConfig {

    public static final String TAG = "RemoteConfig";


    // The instance in use is held by AppConfiguration
    public static RemoteConfig getInstance() {
        return AppConfiguration.getInstance().getRemoteConfig();
    }

    public interface OnConfigFetchedListener {
        void onConfigFetched(RemoteConfig config);
    }

    /**
     * getRemoteConfigInstance returns this field directly, whereas getInstance returns whatever
     * AppConfiguration holds; the two accessors need not give the same object.
     */
    public static final RemoteConfig instance = new RemoteConfig();

    public static RemoteConfig getRemoteConfigInstance() {
        return instance;
    }

    /**
     * Key names for the configuration entries; the getters below return constants and never look
     * these keys up.
     */
    public static final String KEY_FLIPPER = "Flipper";
    public static final String KEY_FLIPPER_MAX_ITEM_COUNT = "FlipperMaxItemCount";
    public static final String KEY_FLIPPER_DELAY_SEC = "FlipperDelaySecs";
    public static final String KEY_MIDROLL_BLOCK_SIZE_AFTER_NO_PREROLL = "MidrollBlockSizeAfterNoPreroll";
    public static final String KEY_FIRST_MIDROLL_SECS_AFTER_NO_PREROLL = "FirstMidrollSecsAfterNoPreroll";
    public static final String KEY_PROGRAM_MAX_HISTORY_ITEM_COUNT = "ProgramMaxHistoryItemCount";
    public static final String KEY_DISPLAY_AD_CAPPING_SEC = "DisplayAdCappingSecs";
    public static final String KEY_DISPLAY_AD_DELAY_SEC = "DisplayAdDelaySecs";
    public static final String KEY_DISPLAY_AD_START_DELAY_PROGRAM_SEC = "DisplayAdStartDelayProgramSecs";
    public static final String KEY_DISPLAY_AD_START_DELAY_SLOT_SEC = "DisplayAdStartDelaySlotSecs";
    public static final String KEY_DISPLAY_AD_RETRY_SEC = "DisplayAdRetrySecs";
    public static final String KEY_DISPLAY_AD_CAMPAIGN_IDS = "DisplayAdCampaignIds";
    public static final String KEY_SHOW_DISPLAY_ADS = "ShowDisplayAds";
    public static final String KEY_FIRST_CLIP_NO_PREROLL_FROM_CATALOG = "FirstClipNoPrerollFromCatalog";
    public static final String KEY_MIDROLL_AFTER_SHORT_CAPPING = "MidrollAfterShortCapping";

    public static final String KEY_SUPPORTED_LANGUAGES = "SupportedLanguages";

    // ui tool tips
    public static final String KEY_TOOL_TIP_CAPPING_SEC = "ToolTipCappingSec";
    public static final String KEY_TOOL_TIP_IGNORE_ACTION_COUNT = "ToolTipIgnoreActionCount";

    public static final String KEY_TOOL_TIP_DEFAULT_VALUE_COUNT_PLAY_CLIP = "ToolTipDefaultValueCountPlayClip";
    public static final String KEY_TOOL_TIP_MAX_VALUE_COUNT_PLAY_CLIP = "ToolTipMaxValueCountPlayClip";

    public static final String KEY_TOOL_TIP_DEFAULT_VALUE_COUNT_SHOWN_REMOVE_SHOW = "ToolTipDefaultValueCountShownRemoveShow";
    public static final String KEY_TOOL_TIP_MAX_VALUE_COUNT_REMOVE_SHOW = "ToolTipMaxValueCountRemoveShow";

    public static final String KEY_TOOL_TIP_DEFAULT_VALUE_COUNT_ADD_FAVORITE = "ToolTipDefaultValueCountAddFavorite";
    public static final String KEY_TOOL_TIP_MAX_VALUE_COUNT_ADD_FAVORITE = "ToolTipMaxValueCountAddFavorite";

    public static final String KEY_TOOL_TIP_DEFAULT_VALUE_COUNT_OPEN_CATALOG = "ToolTipDefaultValueCountOpenCatalog";
    public static final String KEY_TOOL_TIP_MAX_VALUE_COUNT_OPEN_CATALOG = "ToolTipMaxValueCountOpenCatalog";

    public static final String KEY_TOOL_TIP_DEFAULT_VALUE_COUNT_AUTOMATIC_DOWNLOAD = "ToolTipDefaultValueCountAutomaticDownload";
    public static final String KEY_TOOL_TIP_MAX_VALUE_COUNT_AUTOMATIC_DOWNLOAD = "ToolTipMaxValueCountAutomaticDownload";


    /**
     * These A/B keys use upper snake case as their literal value, unlike the CamelCase keys above.
     */
    public static final String KEY_AB_DOWNLOAD_DEFAULT_PROGRAM_ON = "AB_DOWNLOAD_DEFAULT_PROGRAM_ON";
    public static final String KEY_AB_REPLACE_DEFAULT_GROUP = "AB_REPLACE_DEFAULT_GROUP";
    public static final String KEY_AB_AUTO_DOWNLOAD_ON = "AB_AUTO_DOWNLOAD_ON";

    /**
     * Public, so code outside this class can change the listener set directly as well as through
     * addOnConfigFetchedListener.
     */
    public WeakList<OnConfigFetchedListener> mListener = new WeakList<>();

    // Stuff shared for the auto download AB test
    public boolean isAbAutoDownloadOn() {
        return false;
    }

    public boolean isShowDisplayAds() {
        return false;
    }

    public boolean isShowAppSponsorShip(){
        return false;
    }

    public long getDisplayAdCappingSecs() {
        return 30;
    }


    public long getFlipperDelaySec() {
        return 10;
    }

    public long getDisplayAdDelaySecs() {
        return 10;
    }

    public long getDisplayAdRetrySecs() {
        return 10;
    }

    public long getDisplayAdStartDelayProgramSecs() {
        return 10;
    }

    public long getDisplayAdStartDelaySlotSecs() {
        return 2;
    }

    public String getSupportedLanguages() {
        return "DE";
    }

    public int getMaxFlipperItemCount() {
        return 10;
    }

    public String getFlipperName() {
        return "ia_flipper";

    }

    public int getProgramMaxHistoryItemCount() {
        return 8;
    }

    /**
     * Private and returns an empty string, so getKeyDisplayAdCampaignIdsAsArray gets a zero-length
     * array from it.
     */
    private String getDisplayAdCampaignIds(){
        return "";
    }

    // unparsable ids are stored as -1
    public int[] getKeyDisplayAdCampaignIdsAsArray(){
        int[] intArray;
        // Worked example: "12,x,7" splits into three tokens and gives {12, -1, 7}.
        String stringValue = getDisplayAdCampaignIds();

        // Null or empty input yields an empty array rather than null, so callers can loop over the
        // result without a check.
        if( stringValue != null && !stringValue.isEmpty() ){
            // String.split drops trailing empty tokens, so "1,2," gives two ids, while "1,,2"
            // keeps the middle empty token and gives {1, -1, 2}.
            String[] stringArray = stringValue.split(",");
            intArray = new int[stringArray.length];

            int i = 0;

            for( String string : stringArray ){
                try{
                    // parseInt does not trim, so " 7" fails and becomes -1; catching per token
                    // keeps the array the same length as the token list, so positions still match
                    // the input.
                    intArray[i] = Integer.parseInt( string );
                } catch (Exception e) {
                    intArray[i] = -1;
                }
                i++;
            }
        } else {
            intArray = new int[0];
        }
        return intArray;
    }

    public long getFirstMidrollSecsAfterNoPreroll() {
        return 60;

    }

    public long getMidrollBlockSizeAfterNoPreroll() {
        return 1;
    }

    public boolean isFirstClipNoPrerollFromCatalog()  {
        return true;
    }

    public boolean isMidrollAfterShortCapping()  {
        return true;
    }

    public int getToolTipIgnoreActionCount(){
        return 5;
    }

    public long getToolTipCappingSecs() {
        return 600;
    }


    /**
     * Default tool tip counts are 9, 0, 8, 9 and 10 for play clip, remove show, add favorite, open
     * catalog and automatic download; every matching max getter returns 10.
     */
    public int getDefaultValueToolTipCountPlayClip(){

        int value;

        value = 9;
        return value;

    }

    public int getDefaultValueToolTipCountShownRemoveShow(){

        int value;
        value = 0;
        return value;

    }

    public int getDefaultValueToolTipCountAddFavorite(){

        int value;
        value = 8;
        return value;

    }

    public int getDefaultValueToolTipCountOpenCatalog(){

        int value;
        value = 9;
        return value;

    }

    public int getDefaultValueToolTipCountAutomaticDownload(){

        int value;
        value = 10;
        return value;

    }



    public int getMaxValueToolTipCountPlayClip(){

       int value;

        value = 10;
        return value;
    }

    public int getMaxValueToolTipCountRemoveShow(){

        int value;

        value = 10;
        return value;
    }

    public int getMaxValueToolTipCountAddFavorite(){

        int value;

        value = 10;
        return value;
    }

    public int getMaxValueToolTipCountOpenCatalog(){

        int value;
        value = 10;
        return value;
    }

    public int getMaxValueToolTipCountAutomaticDownload(){

        int value;
        value = 10;
        return value;
    }
    /**
     * Returns null, so callers must handle a missing default group.
     */
    public String getAbTestDefaultGroup() {
        return null;
    }
    public boolean getAbDownloadDefaultProgramOn() {
        return true;
    }

    // ---------------------------------------------------------------------------------------------


    public void addOnConfigFetchedListener(OnConfigFetchedListener listener) {
        // Adds with no duplicate check here; a listener added twice is handed to WeakList twice.
        mListener.add(listener);
    }


    /**
     * Listeners hear about a fetch only when this is invoked; adding a listener later does not
     * replay an earlier call.
     */
    public void fireConfigFetched() {

        WeakList.RunnableCallback<OnConfigFetchedListener> runnableCallback = new WeakList.RunnableCallback<OnConfigFetchedListener>() {
            @Override
            public void run(OnConfigFetchedListener listener) {
                // RemoteConfig.this is needed because plain this inside the anonymous callback
                // would be the callback object.
                listener.onConfigFetched(RemoteConfig.this);
            }
        };

        mListener.call(runnableCallback);
    }



    /**
     * The Debug line is the literal false, and the output leaves out the tool tip, language and
     * A/B values.
     */
    public String getValuesAsText() {
        StringBuilder builder = new StringBuilder();
        builder.append("Debug: ").append(false).append("\n");
        builder.append("Flipper: ").append(getFlipperName()).append("\n");
        builder.append("ProgramMaxHistoryItemCount: ").append(getProgramMaxHistoryItemCount()).append("\n");
        builder.append("ShowDisplayAds: ").append(isShowDisplayAds()).append("\n");
        builder.append("DisplayAdCappingSecs: ").append(getDisplayAdCappingSecs()).append("\n");
        builder.append("FlipperDelaySecs: ").append(getFlipperDelaySec()).append("\n");
        builder.append("DisplayAdDelaySecs: ").append(getDisplayAdDelaySecs()).append("\n");
        builder.append("DisplayAdRetrySecs: ").append(getDisplayAdRetrySecs()).append("\n");
        builder.append("DisplayAdStartDelayProgramSecs: ").append(getDisplayAdStartDelayProgramSecs()).append("\n");
        builder.append("DisplayAdStartDelaySlotSecs: ").append(getDisplayAdStartDelaySlotSecs()).append("\n");
        // Prints the raw campaign id string, so an empty value shows as a label followed by
        // nothing.
        builder.append("DisplayAdCampaignIds: ").append(getDisplayAdCampaignIds()).append("\n");
        builder.append("FirstMidrollSecsAfterNoPreroll: ").append(getFirstMidrollSecsAfterNoPreroll()).append("\n");
        builder.append("MidrollBlockSizeAfterNoPreroll: ").append(getMidrollBlockSizeAfterNoPreroll()).append("\n");
        builder.append("FirstClipNoPrerollFromCatalog: ").append(isFirstClipNoPrerollFromCatalog()).append("\n");
        builder.append("MidrollAfterShortCapping: ").append(isMidrollAfterShortCapping()).append("\n");
        builder.append("FlipperMaxItemCount: ").append(getMaxFlipperItemCount()).append("\n");

        return builder.toString();
    }



    /**
     * Returns the key unchanged.
     */
    public String computeKey(String key) {
        return key;
    }

}
