/*
 * Loads and checks a sponsorship ad packaged as a zip. prepareAd extracts the zip into the zip
 * cache when needed, finds a .json file and parses it with Gson into SponsorShipInfo. It then runs
 * validateInfo, which checks the fields in a fixed order and returns the first failure as a
 * ValidateResult. A parse leaves mSponsorShipInfo set even when validation fails, and the getters
 * that read it need prepareAd or isPrepared to have parsed the JSON first. PrepareTask runs the
 * same preparation on a background thread and discards its result.
 */
package tv.privotia.android.api.ads.sponsorship;

import android.graphics.Color;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;

import tv.privotia.android.controller.AdController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.util.file.UnzipHelper;

/**
 * This class controls the SponsorShip Ad
 */
public class SponsorShip {

    /**
     * Runs prepareAd(false) off the calling thread, swallowing any exception and dropping the
     * ValidateResult, so callers have to check the state afterwards, for example with isPrepared.
     */
    public static class PrepareTask extends AsyncTask<SponsorShip, Void, Void> {
        @Override
        public Void doInBackground(SponsorShip... params) {
            try {
                // Only the first SponsorShip passed to execute is prepared.
                params[0].prepareAd(false);
            } catch (Exception e) {
                // Ad prepare failed
            }
            return null;
        }
    }

    /**
     * Field names must match the JSON keys exactly because Gson maps them by name; renaming a
     * field stops that key from being read.
     */
    @SuppressWarnings("unused")
    public static class SponsorShipInfo {
        /**
         * Version number
         */
        public int version;
        /**
         * Type Format: Sponsorship
         */
        public String type;
        /**
         * Read through isResponsive and not checked by validateInfo.
         */
        public boolean responsive;
        /**
         * the file containing the banner when device is in landscape mode
         */
        public String banner_url_landscape;
        /**
         * the file containing the banner when device is in portrait mode, also used in landscape mode
         * when no landscape banner is set
         */
        public String banner_url;
        /**
         * time to keep the banner on screen
         */
        public int auto_skip_sec;
        /**
         * Color of background, can be empty
         */
        public String background_color;
        /**
         * Color of text, can be empty
         */
        public String text_color;
        /**
         * Array of landing page information
         */
        public LandingPageInfo[] landing_pages;

        /**
         * Urls to track when sponsorship is shown
         */
        public String[] track_open_urls;
        /**
         * Urls to track when sponsorship is closed
         */
        public String[] track_close_urls;

    }

    /**
     * validateLandingPages requires each entry to have a url and each of its click tracking urls
     * to start with http.
     */
    @SuppressWarnings("unused")
    public static class LandingPageInfo {
        /**
         * the file to open of the landing item
         */
        public String url;
        /**
         * Urls to track when landing page was clicked
         */
        public String[] track_click_urls;
    }

    /**
     * Outcome of a prepare or check: the state plus a detail, which is usually the offending
     * value.
     */
    public static class ValidateResult {
        public ValidateState mState;
        public String mMsg;

        public ValidateResult(ValidateState state, String msg) {
            mState = state;
            // A null message is stored as the text null, so toString never has to deal with null.
            if (null == msg) {
                mMsg = "null";
            } else {
                mMsg = msg;
            }
        }

        /**
         * Gives the state name, a newline and the message; for example, WrongVersion with message
         * 7 yields the two lines WrongVersion and 7. ActivityIsNull leaves out the message.
         * NotPrepared has no case, so it falls to default and yields an empty string.
         */
        @Override
        public String toString() {
            String fullMsg = "";
            switch (mState) {
                case Success:
                    fullMsg += "Success\n" + mMsg;
                    break;
                case WrongExtention:
                    fullMsg += "WrongExtention\n" + mMsg;
                    break;
                case CanNotReadZipFile:
                    fullMsg += "CanNotReadZipFile\n" + mMsg;
                    break;
                case CanNotReadData:
                    fullMsg += "CanNotReadData\n" + mMsg;
                    break;
                case FileNotFound:
                    fullMsg += "FileNotFound\n" + mMsg;
                    break;
                case JsonFileNotFound:
                    fullMsg += "JsonFileNotFound\n" + mMsg;
                    break;
                case JsonIOException:
                    fullMsg += "JsonIOException\n" + mMsg;
                    break;
                case JsonSyntaxException:
                    fullMsg += "JsonSyntaxException\n" + mMsg;
                    break;
                case NoZipDir:
                    fullMsg += "NoZipDir\n" + mMsg;
                    break;
                case WrongType:
                    fullMsg += "WrongType\n" + mMsg;
                    break;
                case WrongVersion:
                    fullMsg += "WrongVersion\n" + mMsg;
                    break;
                case MissingAutoSkipSec:
                    fullMsg += "MissingAutoSkipSec\n" + mMsg;
                    break;
                case WrongBannerUrl:
                    fullMsg += "WrongBannerUrl\n" + mMsg;
                    break;
                case WrongBannerLandscapeUrl:
                    fullMsg += "WrongBannerLandscapeUrl\n" + mMsg;
                    break;
                case WrongBackgroundColor:
                    fullMsg += "WrongBackgroundColor\n" + mMsg;
                    break;
                case WrongTextColor:
                    fullMsg += "WrongTextColor\n" + mMsg;
                    break;
                case WrongUrl:
                    fullMsg += "WrongUrl\n" + mMsg;
                    break;
                case MissingLandingPageUrl:
                    fullMsg += "MissingLandingPageUrl\n" + mMsg;
                    break;
                case ActivityIsNull:
                    fullMsg += "ActivityIsNull\n";
                    break;
                default:
                    break;
            }
            return fullMsg;
        }
    }

    /**
     * Success is the only passing state. NotPrepared comes from a check-only prepare that finds no
     * extracted directory.
     */
    public enum ValidateState {
        Success,
        WrongExtention,
        CanNotReadZipFile,
        CanNotReadData,
        FileNotFound,
        JsonFileNotFound,
        JsonIOException,
        JsonSyntaxException,
        NoZipDir,
        WrongType,
        WrongVersion,
        MissingAutoSkipSec,
        WrongBannerUrl,
        WrongBackgroundColor,
        WrongTextColor,
        WrongUrl,
        MissingLandingPageUrl,
        NotPrepared, /* = When only checking*/
        WrongBannerLandscapeUrl,
        ActivityIsNull;
    }

    /**
     * getBannerUrl returns this when the banner file cannot be found, and validateInfo treats that
     * value as a missing banner.
     */
    public static String EMPTY_PAGE = "empty.html";
    public final Ad mAd;
    public SponsorShipInfo mSponsorShipInfo;
    public String mSlotId;
    public SponsorShipAdManager.Type mType;

    //    Background and text color of the Sponsorship ad
    public Integer mColor = null;
    /**
     * Like mColor, this is filled only by validateInfo through Color.parseColor and stays null
     * when the JSON has no such color, so callers must handle null.
     */
    public Integer mTextColor = null;

    // default sponsorship CTOR
    public SponsorShip(Ad ad) {
        // With this constructor mType and mSlotId stay null, so getType and getSlotId return null.
        mAd = ad;
    }

    public SponsorShip(Ad ad, SponsorShipAdManager.Type type, String slotId) {
        mAd = ad;
        mType = type;
        mSlotId = slotId;
    }

    /**
     * mSponsorShipInfo is assigned before validation, so it stays set when validation fails. File
     * and Gson errors become ValidateResults, and the reader is closed in finally on every path.
     */
    private ValidateResult readJsonObjectFromFile(File jsonFile) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new FileReader(jsonFile));
            Gson gson = new Gson();
            mSponsorShipInfo = (SponsorShipInfo) gson.fromJson(reader, SponsorShipInfo.class);
            return validateInfo();

        } catch (FileNotFoundException e) {
            return new ValidateResult(ValidateState.JsonFileNotFound, jsonFile.getName());
        } catch (JsonIOException e) {
            return new ValidateResult(ValidateState.JsonIOException, e.getMessage());
        } catch (JsonSyntaxException e) {
            return new ValidateResult(ValidateState.JsonSyntaxException, e.getMessage());
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore close failure
                }
            }
        }
    }

    /**
     * The first failing check is returned, so a file with both a wrong type and a wrong version
     * reports only WrongType.
     */
    private ValidateResult validateInfo() {
        if (mSponsorShipInfo == null)
            return new ValidateResult(ValidateState.CanNotReadData, null);

        if (!"Sponsorship".equals(mSponsorShipInfo.type))
            return new ValidateResult(ValidateState.WrongType, mSponsorShipInfo.type);
        // Only version 8 is accepted, and the failure message carries the version found, as text.
        if (8 != mSponsorShipInfo.version)
            return new ValidateResult(ValidateState.WrongVersion, "" + mSponsorShipInfo.version);
        // A missing auto_skip_sec key leaves the int at 0, so an absent value and an explicit 0
        // are both rejected.
        if (0 == mSponsorShipInfo.auto_skip_sec)
            return new ValidateResult(ValidateState.MissingAutoSkipSec, "0");
        // A value ending in / cannot name a banner file, so it is rejected before the existence
        // check.
        if (null == mSponsorShipInfo.banner_url || mSponsorShipInfo.banner_url.endsWith("/"))
            return new ValidateResult(ValidateState.WrongBannerUrl, mSponsorShipInfo.banner_url);
        // getBannerUrl(true) resolves banner_url and returns EMPTY_PAGE when the ad has no entry
        // or the file is missing from the extracted directory, so this checks that the banner file
        // exists.
        if (EMPTY_PAGE.equals(getBannerUrl(true)))
            return new ValidateResult(ValidateState.WrongBannerUrl, mSponsorShipInfo.banner_url);
        if (null != mSponsorShipInfo.banner_url_landscape && mSponsorShipInfo.banner_url_landscape.endsWith("/"))
            return new ValidateResult(ValidateState.WrongBannerLandscapeUrl, mSponsorShipInfo.banner_url_landscape);
        // The landscape banner is optional, but when set it must name an existing file, which
        // getBannerUrl(false) resolves.
        if (null != mSponsorShipInfo.banner_url_landscape && EMPTY_PAGE.equals(getBannerUrl(false)))
            return new ValidateResult(ValidateState.WrongBannerLandscapeUrl, mSponsorShipInfo.banner_url_landscape);
        if (null != mSponsorShipInfo.background_color)
            try {
                // Color.parseColor accepts forms like #RRGGBB or a color name and throws
                // IllegalArgumentException otherwise. A successful parse stays in mColor even if a
                // later check fails.
                mColor = Color.parseColor(mSponsorShipInfo.background_color);
            } catch (IllegalArgumentException e) {
                return new ValidateResult(ValidateState.WrongBackgroundColor, mSponsorShipInfo.background_color);
            }
        if (null != mSponsorShipInfo.text_color)
            try {
                mTextColor = Color.parseColor(mSponsorShipInfo.text_color);
            } catch (IllegalArgumentException e) {
                return new ValidateResult(ValidateState.WrongTextColor, mSponsorShipInfo.text_color);
            }

        // Open and close tracking urls are checked before the landing pages, and a single url not
        // starting with http fails the whole ad.
        ValidateResult result = validateUrls(mSponsorShipInfo.track_open_urls);
        if (ValidateState.Success != result.mState)
            return result;

        result = validateUrls(mSponsorShipInfo.track_close_urls);
        if (ValidateState.Success != result.mState)
            return result;

        result = validateLandingPages(mSponsorShipInfo.landing_pages);
        if (ValidateState.Success != result.mState)
            return result;

        // Here result is always the Success returned by validateLandingPages.
        return result;
    }

    private ValidateResult validateLandingPages(LandingPageInfo[] landingPages) {
        // A missing landing_pages array counts as empty and passes.
        if (null == landingPages)
            landingPages = new LandingPageInfo[0];

        for (LandingPageInfo tmp : landingPages) {
            if (null == tmp.url)
                return new ValidateResult(ValidateState.MissingLandingPageUrl, null);
            ValidateResult result = validateUrls(tmp.track_click_urls);
            if (ValidateState.Success != result.mState)
                return result;
        }

        return new ValidateResult(ValidateState.Success, null);
    }

    private ValidateResult validateUrls(String[] track_close_urls) {
        if (null == track_close_urls)
            track_close_urls = new String[0];

        for (String tmp : track_close_urls) {
            if (!tmp.startsWith("http"))
                return new ValidateResult(ValidateState.WrongUrl, tmp);
        }
        return new ValidateResult(ValidateState.Success, null);
    }

    public boolean canShow() {
        return AdController.isAdShowableForCurrentConnection(mAd);
    }

    public int getAutoSkipSec() {
        return mSponsorShipInfo.auto_skip_sec;
    }

    public Integer getBackgroundColor() {
        return mColor;
    }

    public String getBannerUrl(boolean portrait) {
        if (null == mAd.getEntry()) {
            return EMPTY_PAGE;
        }
        String bannerFileName;
        if (portrait || null == mSponsorShipInfo.banner_url_landscape) {
            bannerFileName = mSponsorShipInfo.banner_url;
        } else {
            bannerFileName = mSponsorShipInfo.banner_url_landscape;
        }

        File file = (new File(FileSystemController.getZipCacheDir(), mAd.getEntry().getLocalUrl() + "/" + bannerFileName));
        if (file.exists()) {
            return "file://" + file.getAbsolutePath();
        }
        return EMPTY_PAGE;
    }

    public int getCdefId() {
        return mAd.getCacampaignId();
    }

    /**
     * An ad without an entry yields an empty id rather than null.
     */
    public String getEntryId() {
        return null == mAd.getEntry() ? "" : mAd.getEntry().getLocalUrl();
    }

    public LandingPageInfo[] getLandingPages() {
        return mSponsorShipInfo.landing_pages;
    }

    /**
     * Get the path to the extracted file to display in the WebView
     *
     * @return file URL of the extracted directory, or an empty string
     */
    public String getRootUrl() {
        // Returns the extracted directory, which the banner and landing files sit in, as a file
        // URL. It returns an empty string when the ad has no entry or has not been extracted yet.
        if (null == mAd.getEntry()) {
            return "";
        }

        File file = (new File(FileSystemController.getZipCacheDir(), mAd.getEntry().getLocalUrl()));
        if (file.exists()) {
            return "file://" + file.getAbsolutePath();
        }
        return "";
    }

    public String getSlotId() {
        return mSlotId;
    }

    public Integer getTextColor() {
        return mTextColor;
    }

    public String[] getTrackCloseUrls() {
        return mSponsorShipInfo.track_close_urls;
    }

    public String[] getTrackOpenUrls() {
        return mSponsorShipInfo.track_open_urls;
    }

    public SponsorShipAdManager.Type getType() {
        return mType;
    }

    /**
     * Only check if prepared
     *
     * @return ValidateResult
     */
    public ValidateResult isPrepared() {
        // A check-only prepare never unzips or deletes. When the directory exists, it still parses
        // and validates the JSON, which sets mSponsorShipInfo and the colors.
        return prepareAd(true);
    }

    public boolean isResponsive() {
        return mSponsorShipInfo.responsive;
    }

    public boolean isShowLandingPageExtern() {
        return !mAd.isInAppBrowser();
    }

    /**
     * unzip file if not already extracted
     *
     * @return ValidateResult
     */
    public ValidateResult prepareAd() {
        // Does blocking file IO and unzipping on the calling thread; prepareInBackground runs the
        // same work on a background thread.
        return prepareAd(false);
    }

    public void prepareInBackground() {
        // AsyncTask.execute is meant to be called from the main thread, and the result is not
        // delivered back.
        new PrepareTask().execute(this);
    }

    /**
     * Prepare the Ad for this SponsorShip ad
     *
     * @param checkOnly only perform the validation and, don't unzip,...
     * @return ValidateResult
     */
    private ValidateResult prepareAd(boolean checkOnly) {
        // check if ad has entry
        if (null == mAd.getEntry())
            return new ValidateResult(ValidateState.CanNotReadData, "Ad has no Entry");

        // The local url is both the zip path appended to the root file name and the extraction
        // directory name under the zip cache.
        String fileUrl = mAd.getEntry().getLocalUrl();
        if (!fileUrl.toUpperCase(Locale.ROOT).endsWith(".ZIP"))
            return new ValidateResult(ValidateState.WrongExtention, fileUrl);
        File zipFile = new File(FileSystemController.getRootFileName() + fileUrl);
        if (!zipFile.exists())
            return new ValidateResult(ValidateState.FileNotFound, null);
        File adCache = new File(FileSystemController.getZipCacheDir(), fileUrl);


        // Unzipping happens only for a missing directory, and an existing one is reused without
        // checking that it is complete. A failed unzip removes the directory, so a later call
        // retries.
        if (!adCache.exists()) {
            if (checkOnly)
                return new ValidateResult(ValidateState.NotPrepared, null);
            adCache.mkdirs();
            int result = UnzipHelper.unzipResource(fileUrl, adCache);
            if (5 != result) {
                FileSystemController.deleteAllFiles(adCache);
                return new ValidateResult(ValidateState.CanNotReadZipFile, null);
            }
        }

        if (!adCache.exists() || !adCache.isDirectory())
            return new ValidateResult(ValidateState.NoZipDir, null);

        File[] files = adCache.listFiles(
                new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".json");
                    }
                }
        );

        // Without a JSON file the extracted directory is deleted, except in check-only mode, so
        // the next full prepare extracts the zip again.
        if (null == files || files.length <= 0) {
            if (checkOnly) {
                return new ValidateResult(ValidateState.JsonFileNotFound, null);
            }
            FileSystemController.deleteAllFiles(adCache);
            return new ValidateResult(ValidateState.JsonFileNotFound, null);
        }

        // With several .json files, whichever listFiles returns first is used, and listFiles gives
        // no guaranteed order.
        return readJsonObjectFromFile(files[0]);
    }
}
