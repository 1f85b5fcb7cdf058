/*
 * Builds a key=value description of the client, posts it to the playlist server, parses the reply
 * and then drives the download controller from the result. The entry point is run(boolean). It
 * checks its preconditions, then, under the shared static lock, registers the worker as a download
 * callback unless a download is already running. It then ensures a client key, starts an optional
 * flipper refresh on its own thread, fills the data buffer via createData and streams the server
 * reply in computePlaylist. While the reply is streaming, onDownloadStop can cut the transfer
 * short through downloadStopped. The parse result then decides between error reporting, delay
 * handling, the time-slot check and starting or stopping the download, and the callback is removed
 * again in a finally block.
 */
package tv.privotia.android.playlist;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.net.ssl.SSLException;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.R;
import tv.privotia.android.controller.AdController;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.DeviceInfoController;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.controller.PlaylistController;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.core.player.datasource.InputStreamCipher;
import tv.privotia.android.gui.App;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.playlist.data.FlipperDataParser;
import tv.privotia.android.playlist.data.PlaylistParser2;
import tv.privotia.android.playlist.data.RecommendationHelper;
import tv.privotia.android.util.HoneycombUtil;

import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.MinutesPreferenceHelper;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.ServerConfig;
import tv.privotia.android.util.Tracker;
import tv.privotia.android.util.UserRegistration;
import tv.privotia.android.util.Util;
import tv.privotia.android.util.error.Error;
import tv.privotia.android.util.error.ErrorHandler;
import tv.privotia.android.util.fabric.CrashlyticsHelper;
import tv.privotia.android.util.stream.ContentStream;
import tv.privotia.android.util.stream.StreamProvider;

/**
 * Registered with the download controller as a PlaylistCallback during run, but only
 * onDownloadStop and onPlaylistParsingFinished do anything; every other callback is an empty body.
 */
public class PrepareWorkerNoThread implements PlaylistCallback {

    /**
     * Base URL for flipper data; it ends in "pid=" so computeFlipperData only has to append the
     * current pid.
     */
    public String flipperDataUrl;
    /**
     * Static, so every construction overwrites it for all instances; used in the flipper and
     * client-key query strings and in the VERSION line of the request body.
     */
    public static String version = "";
    /**
     * Static so all instances share it; run uses it to make the "is a download running" check and
     * the callback registration one atomic step, so two workers cannot both begin a prepare.
     */
    public static final Object lock = new Object();

    /**
     * Request body posted by computePlaylist; createData only appends to it, one KEY=value line
     * per entry.
     */
    public StringBuffer data = new StringBuffer();
    /**
     * When false, run skips the playlist request and goes straight to the feed-only download path.
     */
    public boolean loadPlaylist = true;
    /**
     * Stays true until run registers the worker, and is set back to true by onDownloadStop;
     * computePlaylist polls it before and between read chunks to abandon the transfer.
     */
    public boolean downloadStopped = true;
    /**
     * Result of the last parsePlaylist call; written by computePlaylist and read by run to choose
     * between success handling and the parsing error.
     */
    public boolean playlistParsed = false;

    public PrepareWorkerNoThread() {
        super();
        version = AppConfiguration.getInstance().getVersionName();
        String platform = "ANDROID";
        if (AppConfiguration.getInstance().isTvApp()) {
            platform ="ANDROID_TV";
        }
        // For a TV app on a tablet this yields the flipper URL followed by
        // ?platform=ANDROID_TV&clientVersion=<version>&tab=1.
        flipperDataUrl = ServerConfig.getUrlFlipper() + "?platform=" + platform
                + "&clientVersion=" + version + 
                "&tab=" + (HoneycombUtil.isTablet() ? 1 : 0);
        flipperDataUrl = flipperDataUrl + "&bigimages&max=ALL&pid=";
    }

    /**
     * Refreshes flipper data at most once every four hours. The timestamp is stored only after a
     * successful parse, so any failed download or parse is retried on the next call. Runs on its
     * own thread started from run.
     */
    private void computeFlipperData() throws Exception {
        // 4*1000*60*60 is 14,400,000 ms, so a call two hours after the last stored timestamp
        // returns at once.
        if (System.currentTimeMillis() - PreferenceManager.getKeyLastComputeFlipperData() < 4*1000*60*60){
            return; //if the last update was less than four hours ago we skip the update
        }
        ByteArrayOutputStream sBuffer = null;

        ContentStream cs = null;
        try {
            // On an SSL failure the preference for plain HTTP is set for later connections, and cs
            // stays null. No flipper data is parsed in that case, but the recommendation slides
            // are still checked below.
            cs = StreamProvider.connectGet(flipperDataUrl + Cache.getProps().getPid(), 0, true);
        } catch (SSLException e) {
            PreferenceManager.setUsePlainHttp(true);
        }
        if (cs != null) {
            try {
                // Reads in 128 KiB chunks until getData reports -1 for end of stream, collecting
                // everything in memory before parsing.
                byte[] b = new byte[128 * 1024];
                int realLen = 0;
                sBuffer = new ByteArrayOutputStream();
                while ((realLen = cs.getData(b, true)) != -1) {
                    sBuffer.write(b, 0, realLen);
                }
            } catch (Exception e) {
                // Any read error or out-of-memory abandons the refresh without touching the
                // timestamp; the finally block below still closes the stream first.
                return;
            } catch (OutOfMemoryError oom){
                System.gc();
                return;
            } finally {
            	try {
            		cs.close();
            	} catch(OutOfMemoryError oom){
            		return;
            	}
            }
        }

        try {
            if (sBuffer != null) {
                // Decoding and re-encoding as UTF-8 means the parser receives UTF-8 bytes, with
                // any malformed input sequences already replaced during decoding.
                byte[] content = new String(sBuffer.toByteArray(), "UTF-8").getBytes("UTF-8");
                ByteArrayInputStream fdAIS = new ByteArrayInputStream(content);
                new FlipperDataParser().parseFlipperData(fdAIS);

                PreferenceManager.setKeyLastComputeFlipperData(System.currentTimeMillis());
            }

            // Called even when nothing was downloaded, for example when the interval has not
            // elapsed is not the case but the SSL branch left cs null.
            RecommendationHelper.getInstance().checkAndSetRommendationSlides();
        } catch (OutOfMemoryError oom){
        }
    }

    /**
     * Fetches a client key only when the stored one is null or empty. The key is accepted only if
     * a single read fills exactly maskLength bytes; otherwise nothing is stored, and the next run
     * tries again. IOExceptions are swallowed, so a network failure just leaves the key unset.
     */
    private void checkClientKey() {
        
        String clientKey = Cache.getProps().getClientKey();
        String platform = "ANDROID";
        if (AppConfiguration.getInstance().isTvApp()) {
            platform ="ANDROID_TV";
        }
        if (clientKey == null || clientKey.equals("")) {
            String url = ServerConfig.getUrlClientKey() + Cache.getProps().getPid() +
                    "&cversion=" + version +
                    "&platform=" + platform +
                    "&tab=" + HoneycombUtil.isTabletAsInt();
            try {
                URL key_url = new URL(url);
                URLConnection connection = key_url.openConnection();
                InputStream key_is = connection.getInputStream();
                try {
                    byte[] mask = new byte[InputStreamCipher.maskLength];
                    // One read call may return fewer bytes than the server sent, in which case the
                    // key is discarded for this run.
                    int kl = key_is.read(mask);
                    if (kl == InputStreamCipher.maskLength) {
                        // The bytes are turned into text with the platform default charset, then
                        // persisted through Cache.updateAppValues.
                        clientKey = new String(mask);
                        Cache.getProps().setClientKey(clientKey);
                        Cache.updateAppValues();
                    }
                } finally {
                    key_is.close();
                }
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Appends the client description to data and returns the tracking timestamp from
     * Cache.getTrackingAsString. run passes that timestamp to Cache.deleteTrackingEntries only
     * after computePlaylist returns true, so tracking entries are deleted only once the post has
     * gone through.
     */
    private long createData(){
        String type = AppInfoController.getManualContentType();        
        String platform = "ANDROID";
        if (AppConfiguration.getInstance().isTvApp()) {
            platform ="ANDROID_TV";
        }
        
        // Every entry is written as KEY=value followed by a newline.
        data.append("VERSION=" + version + "\n");
        data.append("MANDANT=" + AppConfiguration.getInstance().getMandant() + "\n");
        data.append("PID=" + Cache.getProps().getPid() + "\n");
        data.append("CONTAINERTYPE=" + type + "\n");
        data.append("CAMPAIGNVALIDUNTIL=true\n");    // flag: entries can have a 'validuntil' date for a campaign
        data.append("CAMPAIGNVALIDHOURS=true\n");   // flag: entries can have a 'startvalidtime' and a 'stopvalidtime' for a campaign
        data.append("PLATFORM=" + platform + "\n");
        data.append("TIME=" + Util.getTimeStamp(0)+ "\n");
        data.append("COUNTRYCODE=" + DeviceInfoController.getCountrycode(App.getInstance()) + "\n");
        data.append("BOOKMARKS=" + PlaylistController.getBookmarksAsString() + "\n");
        data.append("AVAILABLECLIPS=" + (PlaylistController.getAvailableClipsAsString()) + "\n");
        // CACHED_CLIPS, like CACHEDSLOTS further down, is sent only while on a hotsplots
        // connection.
        if (HotsplotsHelper.getInstance().isHotsplotsConnection()) {
          data.append("CACHED_CLIPS=" + (PlaylistController.getCachedClipsAsString()) + "\n");
        }
        data.append("DELETED_CLIPS=" + (PlaylistController.getDeletedclipsAsString()) + "\n");
        data.append("PLAYLIST_CLIPS=" + (PlaylistController.getPlaylistcClipsAsString()) + "\n");

        data.append("CONNECTION=" + DeviceInfoController.getSourceAsString() + "\n");
        data.append("CATALOG=true\n");    // flag: catalog is supported
        data.append("PROFILESLOTSTATES=true\n");   // flag: profile slot states are supported
        String slotadd = PlaylistController.getSubscribedSlotString();
        // ADDSLOT is skipped when null, but DELSLOT is always written; a null value becomes the
        // text "null" through string concatenation.
        if (slotadd != null) {
            data.append("ADDSLOT=" + slotadd + "\n");
        }
         String slotdel = PlaylistController.getUnsubscribedSlotString();
        data.append("DELSLOT=" + slotdel + "\n");
        data.append("DEVICE=" + Build.DEVICE + "\n");
        data.append("PROVIDERNAME=" + DeviceInfoController.getProviderName() + "\n");
        data.append("PROVIDERCODE=" + DeviceInfoController.getProviderCode() + "\n");
        data.append("BOOKMARK_CAPABLE=true\n");   // flag: content can handle android bookmarking
        data.append("EXTCAMPAIGN_TYPES=OpenVast,OpenVast2\n");  // list of supported external campaign types
        data.append("SLOTORDER=" + Cache.getSlotOrderAsString() + "\n");
        data.append("BIGPREVIEWS=true\n");
        if (AppConfiguration.getInstance().isTvApp()) {
            data.append("IBOOKMARK_CAPABLE=false\n");
        } else {
            data.append("IBOOKMARK_CAPABLE=true\n");    // interactive BOOKMARK Capable
        }
        // Decrypting stream with 3DES in counter mode
        data.append("SUPPORTS_CRYPT=DESEDE-CTR-A\n");
        // A TV app always reports TAB=true, whatever its screen size.
        if (AppConfiguration.getInstance().isTvApp() || HoneycombUtil.isTablet()) {
            data.append("TAB=true\n");    // TAB
        } else {
            data.append("TAB=false\n");    // PHONE
        }
        data.append("VIDEOADTRACKING=timestamp\n");
        data.append("SLOTSSEEN=" + Cache.getSlotSeenAsString() + "\n");
        data.append("SLOTPROBLEM_CAPABLE=true\n");
        // CID is sent only when longer than three characters; run may have fetched and stored it
        // just before calling this method.
        if( Cache.getProps().getCid().length() > 3 ){
            data.append("CID=" + Cache.getProps().getCid() + "\n");
        }
        data.append("JSAPI=1\n");
        data.append("SUPPORTS_ERRORCODES=true\n");  // flag enables transmitting specific error codes for several events
        if (!AppConfiguration.getInstance().isTvApp()){
            data.append("BRANDING_TYPES=AppSponsorship8,BrandedChannel8,PopupMicrosite8,TileCampaign2,VideoOverlay4\n");
        }
        if (!AppConfiguration.getInstance().isTvApp()){
            data.append("SUPPORTS_MULTISCREEN=true\n"); // flag: multiscreen supported
        }
        data.append("SUPPORTS_EPISODES=true\n");  // flag: episodes are supported
        data.append("SUPPORTS_REPORTINGURL=true\n");  // flag: reporting url is supported
        data.append("STORE_TYPES=unkown\n");  // list of supported stores
        String premiumclips = Cache.getPremiumClips();
        if (premiumclips != null) {
            data.append("ADDPREMIUMCLIPS=" + premiumclips + "\n");
        }
        data.append("CDEFLINK=true\n");
        data.append("SUPPORTS_CLIPVIEWDATES=true\n");
        data.append("SUPPORTS_WEBBANNER=false\n");
        // This line has no newline of its own; the branch below terminates it, adding nuggad_v2 to
        // the list first when that option is enabled.
        data.append("EXTCAMPAIGN_URLPARS=random,machash,devicetypelong,appversion,scrh,scrw,timestamp,carrier" +
                ",campaignid,keywords,gmconnection,stitle,stitle_71m,videoad_site,videoad_zone,videoad_key_value,midroll_count"
                +",cidhash,midroll_pos");
        if (AppConfiguration.getInstance().isUseNuggAd()){   
        	data.append(",nuggad_v2\n");
        } else {
        	data.append("\n");	
        } 
               
        if (AppConfiguration.getInstance().isTvApp()) {
            data.append("VASTOFFLINE=false\n"); // flag offline vast
        } else {
            data.append("VASTOFFLINE=true\n"); // flag offline vast
        }        
        data.append("VASTOFFLINE_VERSIONS=2\n");
        data.append("MIDROLL=true\n");    // flag midroll supported
        data.append("PLATFORM_VERSION=" + DeviceInfoController.getDeviceAndroidSdkLevel() + "\n");
        data.append("SUPPORTS_LOW_VOLUME_CAMPAIGNS=true\n");
        data.append("PUSHABLE_CDEFS=true\n");
        data.append("SUPPORTS_CDEF_CONNECTION=true\n");
        if (AppConfiguration.getInstance().isTvApp()) {
            data.append("VIDEOADVCACHE=false\n");
        } else {
            data.append("VIDEOADVCACHE=true\n");
        }
        data.append("midRollBlocksSupported=true\n");

        data.append("AVAILABLE_VIDEOADVCACHEURL_MD5=" + Cache.getVideoAdvCacheUrlHashs() + "\n");
        data.append("ADVEMBEDDED=false\n");  // Support nested vasts 
        if (HotsplotsHelper.getInstance().isHotsplotsConnection()) {
            data.append("CACHEDSLOTS=" + HotsplotsHelper.getInstance().getAvailableSlotIds() + "\n");
        }
        if (!AppConfiguration.getInstance().isTvApp()){
            data.append("SUPPORTS_MOPUB=true\n");
        }
        if (AppConfiguration.getInstance().isEoTv()){
            data.append("SUPPORTS_LIVETV=true\n");
        }
        data.append("SUPPORTS_STREAMING=true\n");
        data.append("SUPPORTS_ALLACTIVE_CATCHUP=true\n");
        if( AppConfiguration.getInstance().isTvApp() ){
            data.append("SLOTBACKGROUND=true\n"); // client should show the grouprelated picture in the background
        }
        // The language comes from the default locale, upper-cased, so "de" becomes LANG=DE.
        if( AppConfiguration.getInstance().isMultiLanguage() ){   
            String appLanguage = Locale.getDefault().getLanguage().toUpperCase();
            data.append("LANG=" + appLanguage + "\n");
        }
        data.append("ADVPRESENTER=true\n");
        data.append("ADVPRESENTERMIDROLL=true\n");
        Tracker.saveTrackingData();
        // TRACKING stays the last key because its value is written by Cache.getTrackingAsString
        // into the passed buffer, after Tracker.saveTrackingData has run.
        data.append("TRACKING=");
        long trackingTimestamp = Cache.getTrackingAsString(data);         
        
        return trackingTimestamp;
    }
    
    /**
     * Maps the numeric playlist error code to a constant name and reports it as error type 20 with
     * the localized template. For example, 10 yields ERRORCODE_MAXPLAYLIST, and an unknown code
     * yields an empty name.
     */
    private void showErrorCode( int errorCode ){
        Resources resources = App.getInstance().getResources();
        String template = resources.getString(R.string.failure_pl_error_code);
        String plErrorCode = "";
        switch(errorCode){
            case 2:
                plErrorCode = "ERRORCODE_NOPID";
                break;
            case 3:
                plErrorCode = "ERRORCODE_NOPROFILE";
                break;
            case 4:
                plErrorCode = "ERRORCODE_NOVERSION";
                break;
            case 5:
                plErrorCode = "ERRORCODE_NOPLATFORM";
                break;
            case 10:
                plErrorCode = "ERRORCODE_MAXPLAYLIST";
                break;
            case 11:
                plErrorCode = "ERRORCODE_DBMAINTENANCE";
                break;
            case 98:
                plErrorCode = "ERRORCODE_LOADINGUSER";
                break;
            case 99:
                plErrorCode = "ERRORCODE_INTERNAL";
                break;
            default:
                plErrorCode = "";
                break;
        }
        
        Error fdmh = new Error(20, template, plErrorCode);
        ErrorHandler.getInstance().handleError( fdmh );
        // The stored code is reset to 0 and persisted, so the same error is not reported again on
        // the next run.
        Cache.getProps().setPlErrorCode(0);
        Cache.updateAppValues();
    }
    
    public void onBookmark(Clip clip) {}
    public void onBytesTransfered(final Entry e, final long rate, final long aggregGoodput, final long overallRate) {}
    public void onConnectionPrepared() {}
    public void onDownloadFileNoSpace(Entry entry) {}
    public void onDownloadFinished(Entry entry) {}
	public void onDownloadPrepareStart() {}
    public void onDownloadStart() {}
    @Override
    public void onDownloadStop() {
        downloadStopped = true;
    }
    public void onEntriesDeleted() {}
    public void onEntryAdded(String ek, int percent) {}
    public void onEntryPlay(String ek) {}
    public void onEntrySelect(String ek) {}
    public void onEntryState(String ek) {}
    public void onPlaylistParsingStarted() {}
    /**
     * Offline trackings are pinged and verified only when the device is online and parsing
     * succeeded.
     */
    public void onPlaylistParsingFinished(boolean success) {
        if (!Util.isOnline() || (!success)) {
        	return;
        }
        LiveTracker.pingAndVerifyOfflineTrackings();
    }
    public void onPrepared() {}
    
    /**
     * Defaults to starting the entry download once the playlist has been prepared.
     */
    public void run() {
        run(true);
    }

    public void setLoadPlaylist(boolean loadPlaylist) {
        this.loadPlaylist = loadPlaylist;
    }

    /**
     * startDownload decides whether entry downloads begin after a successful prepare; when it is
     * false, the download is stopped instead. The early returns before the lock neither register a
     * callback nor touch downloadStopped.
     */
    public void run(boolean startDownload) {
        if( !Cache.isVideoFormatTested() ){ 
            return;
        }
        if ("".equals(Cache.getProps().getPid())) {
            return;
        }
        String stopserviceMsg = Cache.getProps().getStopserviceMsg();
        if (stopserviceMsg != null && !stopserviceMsg.equals("")) {
            // A stored stop-service message is shown as error type 3, and nothing is prepared.
            Error fdmh = new Error(3, stopserviceMsg, "prepareworker 195", null);
            ErrorHandler.getInstance().handleError( fdmh );
            return;
        }
        synchronized (lock) {
            // Returning here leaves the running download alone and skips registration, so the
            // finally block at the end never removes a callback this call did not add.
            if (DownloadController.getDownloadController().isDownloading()) {
                return;
            }
            DownloadController.getDownloadController().notifyPrepareStart();
            // Cleared under the lock before registering, so a stop notice arriving after
            // registration is not overwritten.
            downloadStopped = false;
            DownloadController.getDownloadController().addCallback(PrepareWorkerNoThread.this);
        }
        RemoteDataProgram mRemoteDataProgram = null;
        if (AppConfiguration.getInstance().isUseFirebase()) {
            mRemoteDataProgram = RemoteDataProgram.getInstance();  
        }
 
        boolean doDownload= false;
        checkClientKey();      
        try{      
                
            // Feed-only path, taken when playlist loading is disabled or the hotsplots playlist
            // was already parsed. It still passes through the finally block that removes the
            // callback.
            if (!loadPlaylist || HotsplotsHelper.getInstance().isPlaylistParsed()) {
                // nur feed laden
                DownloadController.getDownloadController().notifyPrepared();
                DownloadController.getDownloadController().notifyStart();
                DownloadController.getDownloadController().startDownload();
                return;
            }        
            if (AppConfiguration.getInstance().isHasFlipper()) {
                // Flipper data is fetched on a separate thread so the playlist request does not
                // wait for it; any exception from it is dropped.
                new Thread() {
                    public void run() {
                        try {
                            PrepareWorkerNoThread.this.computeFlipperData();
                        } catch (Exception e) {}
                    }
                }.start();
            }   
            PlaylistParser2 parser = new PlaylistParser2();
            // The clip count and update id are reset before parsing, so the clip check below
            // reflects only this response.
            parser.setClipCount( 0 );  
            Cache.setUpdateId(null);
            // A CID is requested only when the stored one is shorter than three characters and
            // kept only if the result is longer than three. A stored CID of exactly three
            // characters is therefore neither refreshed nor sent.
            if (Cache.getProps().getCid().length() < 3){
            	String cid = UserRegistration.getCID(Cache.getProps().getPid());
            	if (cid.length() > 3){
            		Cache.getProps().setCid(cid);
            	}
            }
    
            // Must run before computePlaylist, which posts the data buffer this call fills.
            long trackingTimestamp = createData();
            
            // false means the transfer was stopped or ran out of memory, and run then returns
            // without an error message. true means only that parsing was attempted; playlistParsed
            // says whether it worked.
            if (computePlaylist(ServerConfig.getUrlPlaylist(), parser)) { 
                Cache.deleteTrackingEntries(trackingTimestamp);
            } else {
                return;
            }    
            if (playlistParsed) {
                // The stop-service message is read again after parsing, and a non-empty one aborts
                // the prepare with error type 3.
                stopserviceMsg = Cache.getProps().getStopserviceMsg(); 
                if (stopserviceMsg != null && !stopserviceMsg.equals("")) { 
                    String text = "stop service:" + stopserviceMsg.replace(',', '.');
                    Error fdmh = new Error(3, stopserviceMsg, text + ". prepareworker 117", null);
                    ErrorHandler.getInstance().handleError( fdmh );
                    return;                     
                }   
                
                // A non-zero playlist error code is reported through showErrorCode, which also
                // resets it, and aborts this prepare.
                int plErrorCode = Cache.getProps().getPlErrorCode();
                if( plErrorCode != 0 ){
                	showErrorCode( plErrorCode );
                	return;
                }
                
                HotsplotsHelper.getInstance().setPlaylistParsed();
                if (mRemoteDataProgram != null) {
                    mRemoteDataProgram.updateCacheWithRemoteValues();
                    mRemoteDataProgram.saveProgram();
                }
                
                PreferenceManager.setFirstDownload(false);
                
                //only if the playlist contains clips
                if (parser.getClipCount() > 0) {
                    // Invalid entries are deleted and offline OpenVast ads processed only when the
                    // playlist delivered at least one clip.
                    FileSystemController.deleteAllInvalidEntries(true);
                    AdController.checkAndProcessOfflineOpenVastAds();
                }
                
                DownloadController.getDownloadController().notifyPrepared();
                
                // A delay over five minutes alternates between postponing and proceeding. The
                // first such reply sets the delayed flag, extends the schedule interval and stops
                // the download. The next one clears the flag and goes ahead. For example, an
                // interval of 3,600,000 ms with a 10-minute delay becomes 3,600,000 + 600,000 =
                // 4,200,000 ms.
                if (parser.getDelayedTimeInMinutes() > 5) {
                    if (DownloadController.getDownloadController().isLastDownloadWasDelayed()){
                        DownloadController.getDownloadController().setLastDownloadWasDelayed(false);                                     
                        Tracker.addTrackingDataEventClientUsageDownloadDelayed(0, "was delayed", Cache.getProps().getScheduleInterval());
                    } else {
                        DownloadController.getDownloadController().setLastDownloadWasDelayed(true);
                        long interval = Cache.getProps().getScheduleInterval();
                        interval += parser.getDelayedTimeInMinutes() * 60 * 1000;
                        Cache.setScheduleInterval(interval);
                        DownloadController.getDownloadController().stopDownload();
                        Tracker.addTrackingDataEventClientUsageDownloadDelayed(parser.getDelayedTimeInMinutes(), "background", Cache.getProps().getScheduleInterval());
                    }
                } else {
                    DownloadController.getDownloadController().setLastDownloadWasDelayed(false);
                    // Values here are at most 5: -2 is tracked as foreground, -1 and 0 track
                    // nothing, 1 to 5 are tracked as less than five minutes, and anything below -2
                    // is tracked as error.
                    switch (parser.getDelayedTimeInMinutes()) {
                        case -2:
                            Tracker.addTrackingDataEventClientUsageDownloadDelayed(0, "foreground", Cache.getProps().getScheduleInterval());
                            break;                    
                        case -1:
                        case 0:
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            Tracker.addTrackingDataEventClientUsageDownloadDelayed(0, "less 5 min", Cache.getProps().getScheduleInterval());
                            break;
                        default:
                            Tracker.addTrackingDataEventClientUsageDownloadDelayed(0, "error", Cache.getProps().getScheduleInterval());
                            break;
                    } 
                }
                
                SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences( App.getInstance().getApplicationContext() );
                // With the time-slot option on, hours default to 1 through 6. Outside that
                // interval the download is stopped and doDownload is cleared.
                boolean downloadTimeSlot = prefs.getBoolean("DownloadTimeSlot", false);
                doDownload = true;
                if( downloadTimeSlot ){
                    int startTime = prefs.getInt("DownloadStartTime", 1);
                    int endTime = prefs.getInt("DownloadEndTime", 6);
                    if( !MinutesPreferenceHelper.isInInterval(startTime, endTime) ){
                        doDownload = false;
                        DownloadController.getDownloadController().stopDownload();
                    }
                }
                
                // If the controller is no longer downloading, for example after the delay or
                // time-slot branch stopped it, nothing more is started.
                if (!DownloadController.getDownloadController().isDownloading()) {
                    return;
                }
                if (startDownload && AppConfiguration.getInstance().isDownloadEntries()){
                    if(doDownload){
                        // The ad cache is loaded on its own thread so starting the entry download
                        // does not wait for it.
                        new Thread() {
                            public void run() {
                                AdController.loadAdCache(App.getInstance().getApplicationContext());
                            }
                        }.start();
                    }
                    DownloadController.getDownloadController().startDownload();                                 
                } else {
                    DownloadController.getDownloadController().stopDownload();
               }  
                
            }else{
                // The response arrived but could not be parsed, and this is reported as error type
                // 0.
                String msg = App.getInstance().getResources().getString(R.string.failure_pl_parsing);
                Error fdmh = new Error(0, msg, "incorrect_playlist:  prepareworker 301");
                ErrorHandler.getInstance().handleError( fdmh );
                return;
            }
        } catch (SSLException e) {
            // Later connections switch to plain HTTP, and a no-connection error of type 1 is
            // reported.
            PreferenceManager.setUsePlainHttp(true);
            String msg = App.getInstance().getResources().getString(R.string.dialog_no_connection);
            Error fdmh = new Error(1, msg, "Exception: " + e.getClass() + ":" + e.getMessage() + " prepareworker 310", e);
            ErrorHandler.getInstance().handleError( fdmh );
            return;
        } catch (Exception e) {
             e.printStackTrace();
             String msg = App.getInstance().getResources().getString(R.string.dialog_no_connection);
             Error fdmh = new Error(1, msg, "Exception: " + e.getClass() + ":" + e.getMessage() + " prepareworker 308", e);
             ErrorHandler.getInstance().handleError( fdmh );
             return;
        } finally {
            // Runs on every return and exception inside the try, including the feed-only path, so
            // the controller never keeps a stale reference to this worker.
            DownloadController.getDownloadController().removeCallback(PrepareWorkerNoThread.this);            
        }
    }    
    
    /**
     * Posts the data buffer and reads the whole reply into memory, checking downloadStopped before
     * and during the read. It then parses the reply with the given parser. Connection and read
     * exceptions other than out-of-memory propagate to run's handlers. The method returns true
     * whenever parsing was attempted, whatever its outcome.
     */
    private boolean computePlaylist(final String url, PlaylistParser2 plSerializer) throws Exception{

        ContentStream contentStream = null;
        try {
            contentStream = StreamProvider.connectPost(url, 0, data.toString(), true);
        } catch (OutOfMemoryError oom){
            CrashlyticsHelper.logException(oom);
            // An out-of-memory error while connecting also deletes all stored tracks before giving
            // up.
            Cache.deleteAllTracks();
            return false;
        }
        
        ByteArrayOutputStream playListResult = new ByteArrayOutputStream(); 
        try {

            // Checked after connecting, so a stop that arrived during the connect ends here; the
            // finally block still closes the stream.
            if (downloadStopped) {
                return false;
            }
            // notifyStart is sent only once the transfer is really going to be read.
            DownloadController.getDownloadController().notifyStart();
            byte[] b = new byte[128 * 1024];
            int realLen = 0;
            while ((realLen = contentStream.getData(b, true)) != -1) {
                if (downloadStopped) {
                    return false;
                }
                playListResult.write(b, 0, realLen);
            }
        } catch (OutOfMemoryError oom){
            CrashlyticsHelper.logException(oom);
            return false;
        } finally {
            // Closes the stream on every path after a successful connect, including the early
            // returns on a stop.
            contentStream.close();
        }
        String playListResultString = new String(playListResult.toByteArray(), "UTF-8");
        byte[] content;
        try {
            content = playListResultString.getBytes("UTF-8");
        } catch (OutOfMemoryError oom){
            CrashlyticsHelper.logException(oom);
            return false;
        }
        ByteArrayInputStream playListResultAIS = new ByteArrayInputStream(content);           

        try {
            // Reset before parsing so that if parsePlaylist throws, the finally block reports
            // false.
            playlistParsed = false;
            DownloadController.getDownloadController().notifyParsingStarted();
            playlistParsed = plSerializer.parsePlaylist(playListResultAIS);
            if (playlistParsed && HotsplotsHelper.getInstance().isHotsplotsConnection() ) {
                // The first parse consumed the stream, so a fresh one over the same bytes is
                // built. The second parse on a hotsplots connection reuses the same parser, and
                // its result is not checked.
                playListResultAIS = new ByteArrayInputStream(content);
                plSerializer.parsePlaylist(playListResultAIS); // parse hotsplots playlist too
            }
        } finally {
            DownloadController.getDownloadController().notifyParsingFinished(playlistParsed);
        }
        return true;
    }
    
}
