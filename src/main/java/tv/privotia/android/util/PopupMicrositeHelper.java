/*
 * Holds the settings of one popup microsite in static fields shared by the whole process. readJson
 * resets them and, when the cache folder is absent, extracts the ad's archive into it. It then
 * reads info_pm.json and fills in the action, URLs, share texts and a size chosen by screen size
 * class and orientation, setting noPopup when the popup cannot be shown. readDimension and
 * fixDimensionWithDeviceSize scale that size to the screen. The getters return whatever the last
 * readJson call left, and each new call overwrites it.
 */
package tv.privotia.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import tv.privotia.android.controller.DeviceInfoController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.util.file.UnzipHelper;

public class PopupMicrositeHelper {
    /**
     * Keys read from info_pm.json and from its nested share and dimensions objects.
     */
    public static final String IMAGE = "image";
    public static final String LINK = "link";
    public static final String SHORT = "short";
    public static final String LONG = "long";
    public static final String SUBJECT = "subject";
    public static final String REWARD_TITLE = "reward-title";
    public static final String REWARD_MESSAGE = "reward-message";
    public static final String DIMENSIONS = "dimensions";
    public static final String LANDSCAPE = "landscape";
    public static final String PORTRAIT = "portrait";
    public static final String NORMAL = "normal";
    public static final String SMALL = "small";
    public static final String LARGE = "large";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String SHARE = "share";
    public static final String ACTION = "action";
    public static final String CLICK_TARGET_URL = "clickTargetUrl";
    public static final String OFFLINE_FORM_URL = "offlineFormUrl";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String MIN_SDK_LEVEL = "minSdkLevel";
    public static final String MAX_SDK_LEVEL = "maxSdkLevel";
    public static final String OFFLINE_FORM_RESULT_URL = "offlineFormResultUrl";

    public static final String X_LARGE = "xlarge";

    // Screen dimensions for landscape:
    public static final int SMALL_LAND_MAX_WIDTH = 426;
    public static final int SMALL_LAND_MAX_HEIGHT = 320;

    /**
     * Reference sizes per size class; fixDimensionWithDeviceSize reads a JSON size as a percentage
     * of them, and small and normal use the same box.
     */
    public static final int NORMAL_LAND_MAX_WIDTH = 426;
    public static final int NORMAL_LAND_MAX_HEIGHT = 320;

    public static final int LARGE_LAND_MAX_WIDTH = 640;
    public static final int LARGE_LAND_MAX_HEIGHT = 480;

    public static final int XLARGE_LAND_MAX_WIDTH = 960;
    public static final int XLARGE_LAND_MAX_HEIGHT = 720;

    /**
     * Popup file name and its scaled size, written by readDimension.
     */
    public static String url = "";
    public static int width = 0;
    public static int height = 0;
    public static String name = "";
    public static String url_cat_land = "";
    public static int width_cat_land = 0;
    public static int height_cat_land = 0;
    public static String name_cat_land = "";

    public static String shareImage = "";
    public static String shareLink = "";
    public static String shareShort = "";
    public static String shareLong = "";
    public static String shareSubject = "";

    public static String shareRewardTitle = "";
    public static String shareRewardMessage = "";

    public static String action = "";

    /**
     * noPopup tells callers not to show the popup; fromJson records that info_pm.json existed,
     * even if parsing it failed.
     */
    public static boolean noPopup = false;
    public static boolean fromJson = false;

    public static String clickTargetUrl = "";

    /**
     * Local path of the ad's archive and the name of its cache subfolder; null until readJson or
     * clear sets it.
     */
    public static String zipFilePath;

    public static String offlineFormUrl = "";
    public static String offlineResultUrl = "";

    /**
     * -1 means no campaign has been read.
     */
    public static int campaignId = -1;

    /**
     * Resets every shared field to its empty default; readJson calls it first so values from an
     * earlier ad do not carry over.
     */
    public static void clear() {
        shareImage = "";
        shareLink = "";
        shareShort = "";
        shareLong = "";
        shareSubject = "";
        shareRewardTitle = "";
        shareRewardMessage = "";
        noPopup = false;
        fromJson = false;
        action = "";
        url = "";
        width = 0;
        height = 0;
        name = "";
        url_cat_land = "";
        height_cat_land = 0;
        width_cat_land = 0;
        name_cat_land = "";
        clickTargetUrl = "";
        offlineFormUrl = "";
        zipFilePath = "";
        offlineResultUrl = "";
        campaignId = -1;
    }

    public static String getShareImage() {
        return shareImage;
    }

    public static String getShareLink() {
        return shareLink;
    }

    /**
     * With url empty this returns just "/pm/".
     */
    public static String getUrl() {
        return "/pm/" + url;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static boolean isNoPopup() {
        return noPopup;
    }

    public static String getAction() {
        return action;
    }

    public static String getShareShort() {
        return shareShort;
    }

    public static String getShareLong() {
        return shareLong;
    }

    public static String getShareSubject() {
        return shareSubject;
    }

    public static String getShareRewardTitle() {
        return shareRewardTitle;
    }

    public static String getShareRewardMessage() {
        return shareRewardMessage;
    }

    /**
     * Picks the axis with less free screen space and rescales along it while keeping the aspect
     * ratio. The read size is taken as a percentage of widthSmall or heightSmall and then applied
     * to the screen.
     */
    public static void fixDimensionWithDeviceSize(Context context, int widthSmall, int heightSmall)
    {
    	// Free space on each axis after the unscaled popup; all percentages use integer division
    	// and are truncated.
    	int maxWeightSpace = DeviceInfoController.getScreenWidth() - width;
    	int maxHeightSpace = DeviceInfoController.getScreenHeightWithoutActionBar() - height;
    	
    	if(maxWeightSpace < maxHeightSpace)
    	{
    	    // The guard keeps the height-to-width ratio from dividing by zero; a width of 0 leaves
    	    // both values as read.
    	    if (width > 0)
    	    {
    	        int percentOfWith = (width * 100) / widthSmall;
    	        float ht_wd_proportion = ((float)height/width);

    	        width = (DeviceInfoController.getScreenWidth() * percentOfWith) / 100;
    	        height = (int)(ht_wd_proportion * width);
    	    }
    	}
    	else
    	{
            if (height > 0)
            {
                // Example: width 213, height 160, heightSmall 320, screen width 1280 and height
                // without action bar 700 give free space 1067 against 540, so this branch runs.
                // 160*100/320 = 50 percent; with screen height 800 and action bar 100, height
                // becomes (800-200)*50/100 = 300 and width (int)(1.33125*300) = 399.
                int percentOfHeight = (height * 100) / heightSmall;
                float wd_ht_proportion = ((float)width/height);

                // This height base subtracts the action bar twice, while the free-space measure
                // above uses getScreenHeightWithoutActionBar.
                height = (DeviceInfoController.getScreenHeight() - (DeviceInfoController.getActionBarHeight()*2)) * percentOfHeight / 100;
                width = (int)(wd_ht_proportion * height);
            }
    	}
    }

    /**
     * Reads the landscape or portrait entry of one size class, matching the device's current
     * orientation, into name, url, width and height, then scales them. A missing orientation
     * object or name makes getJSONObject or getString throw, and readJson turns that into noPopup.
     */
    public static void readDimension(Context context, File localParentPath,
                JSONObject dimension, int widthSmall, int heightSmall) throws JSONException {
        if (DeviceInfoController.isLandscape())
        {
            JSONObject landscape = dimension.getJSONObject(LANDSCAPE);
            name = landscape.getString(NAME);
            url = name;

            if (landscape.has(WIDTH)) {
                // optInt yields 0 when the value is absent or not numeric, so 0 triggers a second
                // try that parses the string form; an unparsable string leaves 0.
                width = landscape.optInt(WIDTH);
                // fall back to parsing the value as a string
                if(width == 0)
                {
                    try{
                    	width = Integer.parseInt(landscape.optString(WIDTH));
                    }
                    catch(NumberFormatException e)
                    {
                    	width = 0;
                    }
                }
            }

            // Uses the same string fallback as width.
            if (landscape.has(HEIGHT)) {
                height = landscape.optInt(HEIGHT);
                if(height == 0)
                {
                    try{
                        height = Integer.parseInt(landscape.optString(HEIGHT));
                    }
                    catch(NumberFormatException e)
                    {
                    	height = 0;
                    }
                }
            }
         
            fixDimensionWithDeviceSize(context, widthSmall, heightSmall);
        }
        else
        {
            JSONObject portrait = dimension.getJSONObject(PORTRAIT);
            name = portrait.getString(NAME);
            url = name;

            if (portrait.has(WIDTH)) {
                width = portrait.optInt(WIDTH);
                if(width == 0)
                {
                    try{
                        width = Integer.parseInt(portrait.optString(WIDTH));
                    }
                    catch(NumberFormatException e)
                    {
                    	width = 0;
                    }
                }
            }

            if (portrait.has(HEIGHT)) {
                height = portrait.optInt(HEIGHT);
                if(height == 0)
                {
                    try{
                        height = Integer.parseInt(portrait.optString(HEIGHT));
                    }
                    catch(NumberFormatException e)
                    {
                       height = 0;
                    }
                }
            }

            // Portrait passes the reference sizes swapped, so for normal the width reference is
            // 320 and the height reference 426.
            fixDimensionWithDeviceSize(context, heightSmall, widthSmall);
        }
    }

    /**
     * Loads the popup for one ad; an ad with no entry only sets noPopup. Extraction runs only when
     * the cache folder is missing, so a folder left by an earlier call is reused as it is.
     */
    public static void readJson(Ad ad, Context context) {

        clear();
        
        if(ad.getEntry() == null) {
        	noPopup = true;
        	return;
        }

        zipFilePath = ad.getEntry().getLocalUrl();
        campaignId = ad.getCacampaignId();
        // The mask keeps only the size class field of screenLayout, which the SCREENLAYOUT_SIZE
        // cases below compare against.
        int screenLayout = App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager)
        App.getInstance().getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getMetrics(metrics);

        File localParentPath = new File(FileSystemController.getZipCacheDir(), zipFilePath);

        if(!localParentPath.exists()) {
        	localParentPath.mkdirs();
        	// A result other than UnzipHelper.OK passes the freshly created folder to
        	// deleteAllFiles.
        	if (UnzipHelper.unzipResource(zipFilePath, localParentPath) != UnzipHelper.OK) {
        		FileSystemController.deleteAllFiles(localParentPath);
        	}
        }

        File infoJson = new File(localParentPath, "info_pm.json");

        if (infoJson.exists())
        {
            // Set before parsing, so it stays true even if parsing fails below.
            fromJson = true;

            try {
                JSONObject jsonObject = new JSONObject(Util.convertStreamToString(new FileInputStream(
                        infoJson
                )));

                // A file whose type is missing or not PopupMicrosite leaves noPopup false and
                // reads nothing more from the JSON.
                if(jsonObject.has(TYPE) && jsonObject.getString(TYPE).equals("PopupMicrosite")) {
                	
                	// Both limits are inclusive: minSdkLevel 21 accepts API 21 and above, and
                	// maxSdkLevel 28 accepts 28 and below.
                	if((jsonObject.has(MIN_SDK_LEVEL) && jsonObject.getInt(MIN_SDK_LEVEL) > Build.VERSION.SDK_INT)
                			|| (jsonObject.has(MAX_SDK_LEVEL) && jsonObject.getInt(MAX_SDK_LEVEL) < Build.VERSION.SDK_INT)) {


                		noPopup = true;
                		return; //does not supports this sdk level
                	}
	                if (jsonObject.has(ACTION))
	                    action = jsonObject.getString(ACTION);

	                if (jsonObject.has(CLICK_TARGET_URL))
	                    clickTargetUrl = jsonObject.getString(CLICK_TARGET_URL);
	
	                if (jsonObject.has(OFFLINE_FORM_URL))
	                    offlineFormUrl = jsonObject.getString(OFFLINE_FORM_URL);
	
	                if (jsonObject.has(OFFLINE_FORM_RESULT_URL))
	                    offlineResultUrl = jsonObject.getString(OFFLINE_FORM_RESULT_URL);
	
	                if (jsonObject.has(DIMENSIONS)) {
	                    JSONObject dimensions = jsonObject.getJSONObject(DIMENSIONS);
	
	                    // fall through to smaller sizes when a size is missing
	                    switch(screenLayout) {
	                    	// Each break sits inside its if, so a large device without a large
	                    	// entry tries normal and then small; an unknown size class goes
	                    	// straight to default.
	                    	case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		                    	if(dimensions.has(X_LARGE)) {
		                    		// Reference sizes follow the entry actually used, so a large
		                    		// device that falls back to normal is scaled against 426 by
		                    		// 320.
		                    		readDimension(context, localParentPath, dimensions.getJSONObject(X_LARGE), XLARGE_LAND_MAX_WIDTH, XLARGE_LAND_MAX_HEIGHT);
		                    		break;
		                    	}
	                    	case Configuration.SCREENLAYOUT_SIZE_LARGE:
	                    		if(dimensions.has(LARGE)) {
		                    		readDimension(context, localParentPath, dimensions.getJSONObject(LARGE), LARGE_LAND_MAX_WIDTH, LARGE_LAND_MAX_HEIGHT);
		                    		break;
	                    		}
	                    	case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	                    		if(dimensions.has(NORMAL)) {
		                    		readDimension(context, localParentPath, dimensions.getJSONObject(NORMAL), NORMAL_LAND_MAX_WIDTH, NORMAL_LAND_MAX_HEIGHT);
		                    		break;
	                    		}
	                    	case Configuration.SCREENLAYOUT_SIZE_SMALL:
	                    		if(dimensions.has(SMALL)) {
		                    		readDimension(context, localParentPath, dimensions.getJSONObject(SMALL), SMALL_LAND_MAX_WIDTH, SMALL_LAND_MAX_HEIGHT);
	                    		} else {
	                    			// Reached when no size class from the device's class down to
	                    			// small is present.
	                    			noPopup = true;
	                    		}
	                    		break;
	                    	default:
	                    		noPopup = true;
	                    }
	          
	                }
	
	                // Share data is read even when there is no dimensions object or the size
	                // selection set noPopup.
	                if (jsonObject.has(SHARE)) {
	                    JSONObject share = jsonObject.getJSONObject(SHARE);
	
	                    if (share.has(IMAGE))
	                        shareImage = localParentPath + "/" + share.getString(IMAGE);
	
	                    if (share.has(LINK))
	                        shareLink = share.getString(LINK);
	
	                    if (share.has(SHORT))
	                        shareShort = share.getString(SHORT);
	
	                    if (share.has(LONG))
	                        shareLong = share.getString(LONG);
	
	                    if (share.has(SUBJECT))
	                        shareSubject = share.getString(SUBJECT);

	                    if (share.has(REWARD_TITLE))
	                        shareRewardTitle = share.getString(REWARD_TITLE);

	                    if (share.has(REWARD_MESSAGE))
	                        shareRewardMessage = share.getString(REWARD_MESSAGE);
	                }
                } 

            } catch (Exception e) {
            	// Any failure, such as a read error or malformed JSON, hides the popup; fields
            	// assigned before the failure keep their values.
            	noPopup = true;
            }

        } else {
            noPopup = true;
        }
    }

    /**
     * Compares the leftover space on the two axes. When the popup's orientation differs from the
     * device's, the popup's width and height are swapped against the screen and the action bar is
     * taken off the width. When the orientations match, it returns true if the free width is
     * smaller than the free height below the action bar.
     */
    public static boolean isWidthSmallerAsHeightForCat(int popupWidth, int popupHeight, boolean landscape) {
        int screenHeight = DeviceInfoController.getScreenHeight();
        int screenWidth = DeviceInfoController.getScreenWidth();
        int actionbarHeight = DeviceInfoController.getActionBarHeight();

        if (DeviceInfoController.isLandscape()) {
            if (landscape) {
                return (screenWidth - popupWidth) < (DeviceInfoController.getScreenHeightWithoutActionBar() - popupHeight);
            }

            return (screenWidth - actionbarHeight - popupHeight) > (screenHeight - popupWidth);

        } else {
            if (landscape) {

                return (screenWidth - actionbarHeight - popupHeight) > (screenHeight - popupWidth);
            }

            return (screenWidth - popupWidth) < (DeviceInfoController.getScreenHeightWithoutActionBar() - popupHeight);
        }
    }

    public static int getWidthCatLand()
    {
        return width_cat_land;
    }
    
    public static int getHeightCatLand()
    {
        return height_cat_land;
    }

    public static int getCampaignId() {
        return campaignId;
    }

    public static boolean isFromJson()
    {
        return fromJson;
    }

    public static String getClickTargetUrl() {
        return clickTargetUrl;
    }

    public static String getOfflineFormUrl() {
        return offlineFormUrl;
    }

    /**
     * Like getUrl, it adds the "/pm/" prefix even when no result URL was read.
     */
    public static String getOfflineFormResultUrl() {
        return "/pm/" + offlineResultUrl;
    }

    /**
     * True only when the JSON supplied a non-empty offlineFormUrl; after clear it is false.
     */
    public static boolean isOfflineForm() {
        return offlineFormUrl.length() > 0;
    }

    public static String getZipFilePath() {
        return zipFilePath;
    }
}
