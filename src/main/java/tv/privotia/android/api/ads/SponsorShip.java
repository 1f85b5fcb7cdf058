/*
 * Turns a cached Ad, whose entry is a zip archive, into checked sponsorship settings. prepareAd
 * unzips the archive into a directory named after the entry under the zip cache, reads a .json
 * file there with Gson into SponsorShipInfo, and runs validateInfo, reporting the first problem
 * found as a ValidateResult. isPrepared runs the same checks but never unzips or deletes. The
 * getters for auto-skip, banner URLs, responsive, tracking URLs and landing pages read
 * mSponsorShipInfo, so they need an earlier prepare call that got as far as parsing.
 * prepareInBackground runs the unzipping path on an AsyncTask and drops its result.
 */
package tv.privotia.android.api.ads;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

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

public class SponsorShip {

    /**
     * Tag used for the Log calls in this class.
     */
    private static String TAG = "DisplayAdManager";

    /**
     * Sentinel that getBannerUrl returns when no banner file can be found; validateInfo compares
     * against it to reject banners missing from the archive.
     */
    private static String EMPTY_PAGE = "empty.html";
    /**
     * Type and slot id are set only by the three-argument constructor and stay null otherwise.
     */
    private DisplayAdManager.Type mType;
    private String mSlotId;
    private final Ad mAd;
    /**
     * Null until readJsonObjectFromFile parses the JSON; it stays set even when later validation
     * fails.
     */
    private SponsorShipInfo mSponsorShipInfo;
    /**
     * Filled by validateInfo only when the JSON gives a colour that parses; otherwise null.
     */
    private Integer mColor = null;
    private Integer mTextColor = null;
    private ValidateResult mResult;

    public SponsorShip(Ad ad) {
        this.mAd = ad;
    }

    SponsorShip(Ad ad, DisplayAdManager.Type type, String slotId) {
        this.mAd = ad;
        mType = type;
        mSlotId = slotId;
    }

    /**
     * The landing page opens outside the app whenever the ad does not ask for the in-app browser.
     */
    public boolean isShowLandingPageExtern() {
        return !mAd.isInAppBrowser();
    }

    /**
     * Check-only mode: returns NotPrepared instead of unzipping when the unpacked directory is
     * missing, and never deletes files.
     */
    public ValidateResult isPrepared() {
        return prepareAd(true);
    }

    ValidateResult prepareAd() {
        return prepareAd(false);
    }

    /**
     * Steps run in order and the first failure returns. For a local url "a.zip", the archive is
     * read from the root file name plus "a.zip" and unpacked into the zip cache directory under
     * "a.zip". The entry's local url must not be null.
     */
    private ValidateResult prepareAd(boolean checkOnly) {

        if (mAd.getEntry() == null) {
            return new ValidateResult(ValidateState.CanNotReadData, "Ad has no Entry");
        }

        String zipFileName = mAd.getEntry().getLocalUrl();
        // Locale.ROOT keeps the case-insensitive check independent of the device locale, so
        // "AD.Zip" passes.
        if (!zipFileName.toUpperCase(Locale.ROOT).endsWith(".ZIP")) {
            Log.i(TAG, "SponsorShip: no zip");
            return new ValidateResult(ValidateState.WrongExtention, zipFileName);
        }

        File zipFile = new File(FileSystemController.getRootFileName() + zipFileName);
        if (!zipFile.exists()) {
            return new ValidateResult(ValidateState.FileNotFound, null);
        }
        File zipDirectory = new File(FileSystemController.getZipCacheDir(), zipFileName);
        if (!zipDirectory.exists()) {
            if (checkOnly) {
                return new ValidateResult(ValidateState.NotPrepared, null);
            }
            // The target directory must exist before unzipping. On failure it is cleared and
            // removed, because a leftover directory would pass the exists check above and skip the
            // unzip on later calls.
            zipDirectory.mkdirs();
            int result = UnzipHelper.unzipResource(zipFileName, zipDirectory);

            // 5 is the unzip success state
            if (result != 5) {
                Log.i(TAG, "SponsorShip: unzip Error: " + result);
                FileSystemController.deleteAllFiles(zipDirectory);
                zipDirectory.delete();
                return new ValidateResult(ValidateState.CanNotReadZipFile, null);
            }

        }

        // Catches a failed mkdirs, or a plain file that has the directory's name.
        if (!zipDirectory.exists() || !zipDirectory.isDirectory()) {
            return new ValidateResult(ValidateState.NoZipDir, null);
        }

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The match is case-sensitive; a file named "info.JSON" is not found.
                return name.endsWith(".json");
            }
        };
        File[] listFile = zipDirectory.listFiles(filter);
        if (listFile == null || listFile.length <= 0) {

            // On the preparing path, an archive without JSON has its extracted files cleared;
            // check-only calls change nothing.
            if (!checkOnly) {
                FileSystemController.deleteAllFiles(zipDirectory);
            }
            return new ValidateResult(ValidateState.JsonFileNotFound, null);
        }
        // Only the first match is read, and File.listFiles gives no fixed order, so with several
        // JSON files which one is used is not fixed.
        return readJsonObjectFromFile(listFile[0]);

    }

    /**
     * Parses the file with Gson, then validates it. Each parse exception maps to its own state
     * carrying the message, and the reader is closed in finally with close errors ignored. If
     * parsing yields null, validateInfo reports CanNotReadData.
     */
    private ValidateResult readJsonObjectFromFile(File file) {

        Gson gson = new Gson();
        JsonReader reader = null;
        try {
            reader = new JsonReader(new FileReader(file));
            mSponsorShipInfo = gson.fromJson(reader, SponsorShipInfo.class);
            return validateInfo();

        } catch (FileNotFoundException e) {
            return new ValidateResult(ValidateState.JsonFileNotFound, file.getName());
        } catch (JsonIOException e) {
            return new ValidateResult(ValidateState.JsonIOException, e.getMessage());
        } catch (JsonSyntaxException e) {
            return new ValidateResult(ValidateState.JsonSyntaxException, e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {

                }
            }
        }
    }

    String getRootUrl() {
        if (mAd.getEntry() == null) {
            return "";
        }
        File zipDirectory = new File(FileSystemController.getZipCacheDir(), mAd.getEntry().getLocalUrl());
        if (zipDirectory.exists()) {
            return "file://" + zipDirectory.getAbsolutePath();
        }
        return "";
    }

    String getBannerRootUrl() {
        if (mAd.getEntry() == null) {
            return "";
        }
        File zipDirectory = new File(FileSystemController.getZipCacheDir(), mAd.getEntry().getLocalUrl());
        File bannerFile = new File(zipDirectory, mSponsorShipInfo.banner_url).getParentFile();
        if (bannerFile.exists()) {
            return "file://" + bannerFile.getAbsolutePath();
        }
        return "";
    }


    public boolean canShow() {
        return AdController.isAdShowableForCurrentConnection(mAd);
    }

    /**
     * Checks run in a fixed order and the first failure wins. Gson leaves missing numbers at 0 and
     * missing strings at null, so a JSON file without "version" fails as WrongVersion "0", and one
     * without "auto_skip_sec" fails as MissingAutoSkipSec. mColor and mTextColor may already be
     * set when a later check fails.
     */
    private ValidateResult validateInfo() {
        if (mSponsorShipInfo == null) {
            return new ValidateResult(ValidateState.CanNotReadData, null);
        }

        if (mSponsorShipInfo.type == null || !("Sponsorship").equals(mSponsorShipInfo.type)) {
            return new ValidateResult(ValidateState.WrongType, mSponsorShipInfo.type);

        }
        if (mSponsorShipInfo.version != 7) {
            return new ValidateResult(ValidateState.WrongVersion, "" + mSponsorShipInfo.version);
        }

        if (mSponsorShipInfo.auto_skip_sec == 0) {
            return new ValidateResult(ValidateState.MissingAutoSkipSec, "" + 0);
        }

        // A banner path ending in "/" names a directory and is rejected. When getBannerUrl returns
        // EMPTY_PAGE, the file is absent from the unpacked archive. The landscape banner is
        // optional and is checked only when present.
        if (mSponsorShipInfo.banner_url == null || mSponsorShipInfo.banner_url.endsWith("/")) {
            return new ValidateResult(ValidateState.WrongBannerUrl, mSponsorShipInfo.banner_url);
        } else if (EMPTY_PAGE.equals(getBannerUrl(true))) {
            return new ValidateResult(ValidateState.WrongBannerUrl, mSponsorShipInfo.banner_url);
        } else if (mSponsorShipInfo.banner_url_landscape != null && mSponsorShipInfo.banner_url_landscape.endsWith("/")) {
            return new ValidateResult(ValidateState.WrongBannerLandscapeUrl, mSponsorShipInfo.banner_url_landscape);
        } else if (mSponsorShipInfo.banner_url_landscape != null && EMPTY_PAGE.equals(getBannerUrl(false))) {
            return new ValidateResult(ValidateState.WrongBannerLandscapeUrl, mSponsorShipInfo.banner_url_landscape);
        }
        if (mSponsorShipInfo.background_color != null) {
            try {
                // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
                // IllegalArgumentException for anything else, which becomes WrongBackgroundColor.
                mColor = Color.parseColor(mSponsorShipInfo.background_color);
            } catch (IllegalArgumentException e) {
                return new ValidateResult(ValidateState.WrongBackgroundColor, mSponsorShipInfo.background_color);
            }
        }
        if (mSponsorShipInfo.text_color != null) {
            try {
                mTextColor = Color.parseColor(mSponsorShipInfo.text_color);
            } catch (IllegalArgumentException e) {
                return new ValidateResult(ValidateState.WrongTextColor, mSponsorShipInfo.text_color);
            }
        }

        // Open URLs, then close URLs, then landing pages; the first failing result is returned as
        // is.
        ValidateResult result = validateUrls(mSponsorShipInfo.track_open_urls);
        if (result.mState != ValidateState.Success) {
            return result;
        }

        result = validateUrls(mSponsorShipInfo.track_close_urls);
        if (result.mState != ValidateState.Success) {
            return result;
        }

        result = validateLandingPages(mSponsorShipInfo.landing_pages);
        return result;
    }

    /**
     * A null array counts as empty and passes. Each page needs a url, and its click-tracking URLs
     * must pass validateUrls.
     */
    private ValidateResult validateLandingPages(LandingPageInfo[] landingPages) {
        if (landingPages == null) {
            landingPages = new LandingPageInfo[0];
        }
        for (LandingPageInfo page : landingPages) {
            if (page.url == null) {
                return new ValidateResult(ValidateState.MissingLandingPageUrl, null);
            }
            ValidateResult result = validateUrls(page.track_click_urls);
            if (result.mState != ValidateState.Success) {
                return result;
            }
        }
        return new ValidateResult(ValidateState.Success, null);
    }

    private ValidateResult validateUrls(String[] urls) {
        if (urls == null) {
            urls = new String[0];
        }
        for (String url : urls) {
            if (!url.startsWith("http")) {
                return new ValidateResult(ValidateState.WrongUrl, url);
            }
        }
        return new ValidateResult(ValidateState.Success, null);
    }


    public int getAutoSkipSec() {
        return mSponsorShipInfo.auto_skip_sec;
    }

    public String getBannerUrl(boolean isPortrait) {
        if (mAd.getEntry() == null) {
            return EMPTY_PAGE;
        }
        String bannerUrl = mSponsorShipInfo.banner_url;
        if (!isPortrait && mSponsorShipInfo.banner_url_landscape != null) {
            bannerUrl = mSponsorShipInfo.banner_url_landscape;
        }
        File zipDirectory = new File(FileSystemController.getZipCacheDir(), mAd.getEntry().getLocalUrl() + "/" + bannerUrl);
        if (zipDirectory.exists()) {
            return "file://" + zipDirectory.getAbsolutePath();
        }
        return EMPTY_PAGE;
    }

    public Integer getBackgroundColor() {
        return mColor;
    }

    public Integer getTextColor() {
        return mTextColor;
    }

    public boolean isResponsive() {
        return mSponsorShipInfo.responsive;
    }


    public String[] getTrackOpenUrls() {
        return mSponsorShipInfo.track_open_urls;
    }

    public String[] getTrackCloseUrls() {
        return mSponsorShipInfo.track_close_urls;
    }

    public LandingPageInfo[] getLandingPages() {
        return mSponsorShipInfo.landing_pages;
    }

    /**
     * Passes through the ad's campaign id.
     */
    public int getCdefId() {
        return mAd.getCacampaignId();
    }

    public DisplayAdManager.Type getType() {
        return mType;
    }

    public String getSlotId() {
        return mSlotId;
    }

    public String getEntryId() {
        if (mAd.getEntry() == null) {
            return "";
        }
        return mAd.getEntry().getLocalUrl();
    }

    /**
     * Runs the full prepareAd, not the check-only mode, off the calling thread; the result is
     * discarded.
     */
    public void prepareInBackground() {
        new PrepareTask().execute(this);
    }

    public boolean isRealSponsoShip() {
        // True when there is no ad, or when the ad's unit id is null or blank, e.g. "  " counts as
        // blank.
        return mAd == null || mAd.getMoPubAdUnitId() == null || mAd.getMoPubAdUnitId().trim().length() <= 0;
    }

    /**
     * Static nested class, so it holds no reference to an outer instance; the SponsorShip to
     * prepare comes in as the first parameter, and any exception thrown during preparation is
     * swallowed.
     */
    static class PrepareTask extends AsyncTask<SponsorShip, Void, Void> {

        @Override
        protected Void doInBackground(SponsorShip... params) {
            try {
                params[0].prepareAd();

            } catch (Exception e) {

            }
            return null;
        }
    }

    public static class ValidateResult {
        public ValidateState mState;
        String mMsg;

        /**
         * A null message is stored as the text "null", so toString always has something to print
         * after the newline.
         */
        public ValidateResult(ValidateState state, String msg) {
            mState = state;
            if (msg == null) {
                mMsg = "null";
            } else {
                mMsg = msg;
            }
        }

        @Override
        public String toString() {
            String ret = "";

            // Builds the state name, a newline, then the message, e.g. WrongVersion with "3" gives
            // "WrongVersion\n3".
            switch (mState) {
                case Success:
                    ret = "Success\n" + mMsg;
                    break;
                case WrongExtention:
                    ret = "WrongExtention\n" + mMsg;
                    break;
                case CanNotReadZipFile:
                    ret = "CanNotReadZipFile\n" + mMsg;
                    break;
                case CanNotReadData:
                    ret = "CanNotReadData\n" + mMsg;
                    break;
                case FileNotFound:
                    ret = "FileNotFound\n" + mMsg;
                    break;
                case JsonFileNotFound:
                    ret = "JsonFileNotFound\n" + mMsg;
                    break;
                case JsonIOException:
                    ret = "JsonIOException\n" + mMsg;
                    break;
                case JsonSyntaxException:
                    ret = "JsonSyntaxException\n" + mMsg;
                    break;
                case NoZipDir:
                    ret = "NoZipDir\n" + mMsg;
                    break;
                case WrongType:
                    ret = "WrongType\n" + mMsg;
                    break;
                case WrongVersion:
                    ret = "WrongVersion\n" + mMsg;
                    break;
                case MissingAutoSkipSec:
                    ret = "MissingAutoSkipSec\n" + mMsg;
                    break;
                case WrongBannerUrl:
                    ret = "WrongBannerUrl\n" + mMsg;
                    break;
                case WrongBannerLandscapeUrl:
                    ret = "WrongBannerLandscapeUrl\n" + mMsg;
                    break;
                case WrongBackgroundColor:
                    ret = "WrongBackgroundColor\n" + mMsg;
                    break;
                case WrongTextColor:
                    ret = "WrongTextColor\n" + mMsg;
                    break;
                case WrongUrl:
                    ret = "WrongUrl\n" + mMsg;
                    break;
                case MissingLandingPageUrl:
                    ret = "MissingLandingPageUrl\n" + mMsg;
                    break;
                case NotPrepared:
                    ret = "NotPrepared\n" + mMsg;
                    break;
            }
            return ret;
        }
    }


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
        NotPrepared,
        WrongBannerLandscapeUrl
    }

    /**
     * Gson fills these fields by matching their names to JSON keys, so renaming a field stops it
     * from being read.
     */
    static class SponsorShipInfo {
        String type;
        int version;
        boolean responsive;
        int auto_skip_sec;
        String banner_url;
        String banner_url_landscape;
        String background_color;
        String text_color;

        String[] track_open_urls;
        String[] track_close_urls;
        LandingPageInfo[] landing_pages;
    }

    /**
     * One landing page: its target url, plus the URLs to ping when it is clicked.
     */
    static class LandingPageInfo {
        String url;
        String[] track_click_urls;
    }

}
