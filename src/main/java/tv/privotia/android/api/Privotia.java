/*
 * Provides the app's single entry point for startup, sync settings, storage location and
 * show/video data. initialize hands the application and AppGlue to Setup and registers a callback
 * that first tells the playlist it is ready, then forwards the result to the stored startup
 * listener. The setting methods go to Setup and the data methods go to PrivotiaPlaylist. Almost
 * every instance method first checks that Setup is initialized and throws NotInitializedException
 * otherwise, so initialize must come first. The static playback helpers skip that check.
 */
package tv.privotia.android.api;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.util.List;

import tv.privotia.android.api.player.PrivotiaPlayback;
import tv.privotia.android.api.player.PrivotiaUrl;
import tv.privotia.android.api.player.PlaybackManager;
import tv.privotia.android.api.player.VideoPlayerUrl;
import tv.privotia.android.gui.App;

public class Privotia {
    public static String TAG = "*privotia*";
    /**
     * Created when the class loads, so getInstance never returns null and never needs locking.
     */
    public static final Privotia ourInstance = new Privotia();

    public final Setup mSetup = new Setup();
    public final PrivotiaPlaylist mPlaylist = new PrivotiaPlaylist();
    /**
     * Holds a single listener: setting a new one replaces the old one. The setup callback reads
     * this field when it fires, not when it is registered.
     */
    public StartupCompleteCallback mStartupCompleteCallback;


    public static Privotia getInstance() {
        return ourInstance;
    }


    public void onVideoChanged(Video video, Show show) {
        // Listeners hear about the video change before the show change.
        mPlaylist.fireOnVideoChanged(video,show);
        mPlaylist.fireOnShowChanged(show);
    }

    public interface StartupCompleteCallback {
        void onSuccess();
        void onFailed(String message);
    }

    public enum StorageLocation {ExternalSdCard, InternalSdCard}

    public interface AppGlue {
        String getLicenceKey();
        int getLicenceNumber();
        String getTenantName();
        Class getStartActivity();
        Intent getSettingIntent(Context context);
    }


    public void initialize(Application application,AppGlue appGlue) {
        // The callback is attached after Setup.initialize. A listener registered later through
        // setStartupCompleteListener is still served, either by this callback or by that method's
        // own state check.
        mSetup.initialize(application,appGlue);
        mSetup.setCallback(new StartupCompleteCallback() {
            @Override
            public void onSuccess() {
                mPlaylist.onPrivotiaIsReady();
                if (mStartupCompleteCallback!=null) mStartupCompleteCallback.onSuccess();

            }

            @Override
            public void onFailed(String message) {
                if (mStartupCompleteCallback!=null) mStartupCompleteCallback.onFailed(message);
            }
        });
    }

    public void cleanup(Application application) {
        mSetup.cleanup(application);
    }

    public void setChangeStorageLocationListener(Privotia.ChangeStorageLocationCallback changeStorageLocationListener) {
        // This guard recurs in each method below. It throws at once, before Setup or the playlist
        // is touched.
        if (!mSetup.isInitialized()) notInitialized();
        mSetup.setChangeStorageLocationListener(changeStorageLocationListener);
    }

    /**
     * If setup is already ready or already failed, the listener fires at once; otherwise it waits
     * for the setup callback. Here the listener fires before the playlist, the reverse of the
     * order in initialize. A null listener clears the previous one, but the playlist is still
     * notified when ready, so onPrivotiaIsReady can run more than once.
     */
    public void setStartupCompleteListener(Privotia.StartupCompleteCallback startupCompleteListener) {
        mStartupCompleteCallback = startupCompleteListener;
        if (mSetup.isReady()) {
            if (mStartupCompleteCallback!=null) mStartupCompleteCallback.onSuccess();
            mPlaylist.onPrivotiaIsReady();
        }
        else if (mSetup.hasError()) {
            if (mStartupCompleteCallback!=null) mStartupCompleteCallback.onFailed(mSetup.getLastProblemMsg());
        }
    }

    public void update() {
        if (!mSetup.isInitialized()) notInitialized();
        mSetup.update();
    }

    public String getClientId() {
        if (!mSetup.isInitialized()) notInitialized();
        return mSetup.getClientId();
    }

    public void setMinStorage( int minStorageMb ) {
        if (!mSetup.isInitialized()) notInitialized();
        mSetup.setMinStorage(minStorageMb);
    }

    public int getMinStorage() {
        if (!mSetup.isInitialized()) notInitialized();
        return mSetup.getMinStorage();
    }

    public void  setMinBatteryLevel( int minBatteryLevelPercent ) {
        if (!mSetup.isInitialized()) notInitialized();
        mSetup.setMinBatteryLevel(minBatteryLevelPercent);
    }

    public int getMinBatteryLevel() {
        if (!mSetup.isInitialized()) notInitialized();
        return mSetup.getMinBatteryLevel();
    }

    public void setAutomaticallySync( boolean isAutomatically ) {
        if (!mSetup.isInitialized()) notInitialized();
        mSetup.setAutomaticallySync(isAutomatically);
    }

    public boolean isAutomaticallySync() {
        if (!mSetup.isInitialized()) notInitialized();
        return mSetup.isAutomaticallySync();
    }


    public boolean isOnlySyncIfWifi() {
        if (!mSetup.isInitialized()) notInitialized();
        return mSetup.isOnlySyncIfWifi();
    }

    public void setOnlySyncIfWifi( boolean isOnlySyncIfWifi) {
        if (!mSetup.isInitialized()) notInitialized();
        mSetup.setOnlySyncIfWifi(isOnlySyncIfWifi);
    }

    public StorageLocation getStorageLocation() {
        if (!mSetup.isInitialized()) notInitialized();
        return mSetup.getLocation();
    }

    public void setLocation(StorageLocation location, ChangeStorageLocationCallback callback) {
        if (!mSetup.isInitialized()) notInitialized();
        mSetup.setLocation(location,callback);
    }

    public boolean isMovingStorageLocation() {
        if (!mSetup.isInitialized()) notInitialized();
        return mSetup.isMovingLocation();
    }

    public Show getShow(String showId) {
        if (!mSetup.isInitialized()) notInitialized();
        // The initialization check runs first, so a null ID still throws when Setup isn't
        // initialized. Once it is, a null ID returns null without asking the playlist.
        if (showId==null) {
            return null;
        }
        else {
            return mPlaylist.getShow(showId);
        }
    }

    public Video getVideo(String videoId) {
        if (!mSetup.isInitialized()) notInitialized();
        if (videoId==null) {
            return null;
        }
        else {
            return mPlaylist.getVideo(videoId);
        }
    }

    public void deleteVideo(String videoId) {
        if (!mSetup.isInitialized()) notInitialized();
        mPlaylist.deleteVideo(videoId);
    }

    public void dowloadVideo(String videoId) {
        if (!mSetup.isInitialized()) notInitialized();
        mPlaylist.dowloadVideo(videoId);
    }

    public List<Show> listShows() {
        if (!mSetup.isInitialized()) notInitialized();
        return mPlaylist.listShows();
    }

    public void subscribe(String showId,boolean isAutoDownloadAndKeep) {
        if (!mSetup.isInitialized()) notInitialized();
        mPlaylist.subscribe(showId,isAutoDownloadAndKeep);
    }

    public void unSubscribe(String showId) {
        if (!mSetup.isInitialized()) notInitialized();
        mPlaylist.unSubscribe(showId);
    }

    public void addDataChangedListener(DataChangedCallback dataChangedListener) {
        if (!mSetup.isInitialized()) notInitialized();
        mPlaylist.addChangedCallback(dataChangedListener);
    }

    public void removeDataChangedListener(Privotia.DataChangedCallback dataChangedListener) {
        if (!mSetup.isInitialized()) notInitialized();
        mPlaylist.removeChangedCallback(dataChangedListener);
    }

    /**
     * Static and unguarded, so these helpers can be used before initialize has run.
     */
    public static PrivotiaUrl createPrivotiaUrl(Uri uri) {
        return new VideoPlayerUrl(uri);
    }

    public static PrivotiaPlayback getPlayback() {
        return PlaybackManager.getInstance();
    }

    public static DefaultBandwidthMeter getBandwidthMeter() {
        return App.getBandwidthMeter();
    }

    /**
     * Always throws. It carries Setup's last problem message, so the exception explains why setup
     * isn't initialized.
     */
    private void notInitialized() {
        String errormessage = mSetup.getLastProblemMsg();
        throw new NotInitializedException(errormessage);
    }

    public interface DataChangedCallback {
        void onShowAdded(Show show);
        void onShowChanged(Show show);
        void onShowDeleted(Show show);
        void onVideoAdded(Video video, Show show);
        void onVideoChanged(Video video, Show show);
        void onVideoDeleted(Video video, Show show);
    }

    public interface ChangeStorageLocationCallback {
        void onMovedTo(StorageLocation where);
        void onFailed(StorageLocation where);
    }
}
