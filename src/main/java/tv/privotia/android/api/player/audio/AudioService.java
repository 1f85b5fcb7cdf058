/*
 * Runs audio playback in an Android service with one ExoPlayer at a time, started by intents and
 * driven by a bound UI. onStartCommand sends ACTION_VIEW intents to initializePlayer, which
 * requests audio focus, builds the player, wake lock, logger and notification, then prepares a
 * media source; STOP_AUDIO intents go to releasePlayer. Playback end, player errors, permanent
 * focus loss, stop clicks and the sleep timer all end in releasePlayer, which undoes that setup
 * and saves the window index. The UI binds through LocalBinder, registers a weakly held
 * AudioManagerCallback, and is pushed state by fireOnPlayerStateChanged after seeks, logger
 * updates, creation and release. The callbacks share the fields player, startIntent,
 * mVideoPlayerUrl, playerWindow and the static mHasPlayer flag.
 */
package tv.privotia.android.api.player.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;

import java.lang.ref.WeakReference;

import tv.privotia.android.api.player.PlayerLogger;
import tv.privotia.android.api.util.SleepTimer;
import tv.privotia.android.api.player.VideoPlayerUrl;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.notification.DownloadNotificationManager;

public class AudioService extends Service implements
        AudioPlayerClickListener,
        PlayerLogger.PlayerLoggerCallback,
        ExoPlayer.EventListener
{

    public static final String TAG = "AudioService";
    public static final String ACTION_VIEW = "com.google.android.exoplayer.demo.action.VIEW";
    public static final String EXTENSION_EXTRA = "extension";
    public static final String STOP_AUDIO = "StopAudio";

    /**
     * Scale of the progress values given to onUserChangedProgress and onUserChangedPostion;
     * positionValue maps 0..1000 linearly onto the clip duration.
     */
    public static final int PROGRESS_BAR_MAX = 1000;
    /**
     * Rewind clamps at 0 and fast-forward clamps at the duration, so neither step can leave the
     * clip.
     */
    public static final int DEFAULT_REWIND_MS = 5000;
    public static final int DEFAULT_FAST_FORWARD_MS = 15000;

    /**
     * Set true only when initializePlayer is granted focus, and cleared at the start of every
     * releasePlayer call, even when no player exists.
     */
    public static boolean mHasPlayer; //Static flag showing whether a player currently exists

    public final IBinder mBinder = new LocalBinder(); //Audio Service message handler binder
    /**
     * Created in setWakeMode as a non-reference-counted lock, so a single release frees it.
     */
    public PowerManager.WakeLock mWakeLock = null;
    public AudioManager mAudioManager;
    public AudioManager.OnAudioFocusChangeListener mAfChangeListener;

    /**
     * Replaced on every ACTION_VIEW intent and read by fireOnPlayerStateChanged, which reports
     * nothing while this is null.
     */
    public VideoPlayerUrl mVideoPlayerUrl;

    public SimpleExoPlayer player;
    /**
     * True from player creation until a media source has been prepared.
     */
    public boolean playerNeedsSource;
    /**
     * Last intent passed to initializePlayer; it is kept after release so a later focus gain can
     * rebuild the player from it.
     */
    public Intent startIntent = null;

    /**
     * Window index saved in releasePlayer and used as the seek target when the next player starts
     * at a positive clip position; it is 0 until the first release.
     */
    public int playerWindow;

    public Handler mainHandler;
    public DataSource.Factory mediaDataSourceFactory;

    // Notifications
    public DownloadNotificationManager downloadNotificationManager;

    // Activity event callback
    public WeakReference<AudioManagerCallback> mCallback;

    public static boolean hasPlayer(){
        return mHasPlayer;
    }

    // Activity interface
    public interface AudioManagerCallback {
        /**
         * state is true while a player exists; progress and duration come from the player, or are
         * 0 and 0 when there is none.
         */
        void onPlayerStateChanged(boolean state, String slotId, String clipId, long progressBar, long durration);
        /**
         * Receives the position a dragged progress value maps to, without any seek having
         * happened.
         */
        void onUserChanging(long positionValue);
    }

    public class LocalBinder extends Binder {
        /**
         * Lets a client bound through onBind reach this service instance directly.
         */
        public AudioService getService() {
            return AudioService.this;
        }
    }

    public AudioService() {

		super();
        // Starts as an empty reference, so mCallback.get() can be called before any listener is
        // set.
        mCallback = new WeakReference<>(null);
        mAfChangeListener =
		new AudioManager.OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
                // A transient loss pauses the player and a later gain resumes it. A permanent loss
                // tears the player down; a gain without a player rebuilds it from the saved
                // startIntent, so nothing happens on gain if no start intent was stored.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    if (player != null) {
                        player.setPlayWhenReady(false);
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    if (player != null) {
                        player.setPlayWhenReady(true);
                    } else {
                        initializePlayer(startIntent);
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    releasePlayer();
                }
			}
		};
    }

    @Override
    public void onCreate() {
        // A Handler built with no arguments uses the looper of the thread running onCreate; it is
        // handed to the media sources for their events.
        mainHandler = new Handler();
        // Built here rather than in the constructor because it needs getApplication(), which is
        // only set once the service is attached.
        mediaDataSourceFactory = buildDataSourceFactory();

        downloadNotificationManager = DownloadNotificationManager.getInstance();
        if(mAudioManager == null) {
            mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY the system can restart the service with a null intent, which is
        // ignored here.
        if (intent != null) {
            String message = "intent: " + intent.toString();

            handleCommand(intent);
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder; //Provide the binder to the Activity
    }

    @Override
    public void onDestroy() {

        releasePlayer();
        // releasePlayer hides the notification only when a player exists, so it is hidden here as
        // well.
        downloadNotificationManager.hideAudioPlaying(this);
    }

    //Used by play/stop button
    public boolean isPlaying(){
        // Reports whether a player exists, not whether it is producing sound; it stays true while
        // paused by a transient focus loss.
        return player != null;
    }

    public void setListener(AudioManagerCallback callback) {
        // Held weakly so the service does not keep the UI alive; the immediate push lets a newly
        // bound UI show the current state.
        mCallback = new WeakReference<>(callback);
        fireOnPlayerStateChanged();
    }

    /**
     * Click Listener
     */
    @Override
    public void onRewindClicked() {
        // At 3000 ms this seeks to max(3000 - 5000, 0) = 0.
        player.seekTo(Math.max(player.getCurrentPosition() - DEFAULT_REWIND_MS, 0));
    }

    @Override
    public void onStopClicked() {
        releasePlayer();
        fireOnPlayerStateChanged();
    }

    @Override
    public void onFastForwardClicked() {
        // At 50000 ms of a 60000 ms clip this seeks to min(65000, 60000) = 60000.
        player.seekTo(Math.min(player.getCurrentPosition() + DEFAULT_FAST_FORWARD_MS,
                player.getDuration()));
    }

    @Override
    public void onUserChangedProgress(int p) {

        // While the user drags, only the UI is told the matching position; the player does not
        // seek until onUserChangedPostion.
        AudioManagerCallback ui = mCallback.get();
        if(ui != null)
            ui.onUserChanging(positionValue(p));
    }

    @Override
    public void onUserChangedPostion(int p) {

        player.seekTo(positionValue(p));
        fireOnPlayerStateChanged();
    }

    /**
     * Converts a progress bar value into a playback position.
     */
    private long positionValue(int p) {
        // -9223372036854775807L marks an unknown duration
        long duration = player == null ? -9223372036854775807L : player.getDuration();
        // Multiplying before dividing keeps precision in integer division: duration 240000 and p =
        // 250 give 240000 * 250 / 1000 = 60000. With no player the result is 0.
        long position = duration == -9223372036854775807L ? 0 : (duration * p) / PROGRESS_BAR_MAX;

        return position;
    }

    /**
     * PlayerLogger Callback
     */
    @Override
    public void onUpdate() {
        fireOnPlayerStateChanged();
    }

    @Override
    public void onSleepTimer() {
        // The timer is cleared before stopping, and onStopClicked both releases the player and
        // notifies the UI.
        SleepTimer.getInstance().clearTimer();
        onStopClicked();
    }

    /**
     * ExoPlayer.EventListener Listener
     */

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // 4: playback ended
        if (playbackState == 4) {
            // releasePlayer also pushes the stopped state to the UI.
            releasePlayer();
        }
    }

    public void onRepeatModeChanged(int repeatMode) {
    }

    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Any playback error drops the player; the UI learns of it through releasePlayer's state
        // push.
        releasePlayer();

    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }




    /**
     * PlayerLogger Listener
     */
    @Override
    public void onSeekProcessed () {
    }

    @Override
    public void onVideoStarted() {
    }

    /**
     * Private helper
     */
    private void fireOnPlayerStateChanged(){
        AudioManagerCallback ui = mCallback.get();
        // Nothing is sent if no UI is registered or no clip URL has been parsed yet.
        if(ui != null && mVideoPlayerUrl != null) {
            if (player != null)
                ui.onPlayerStateChanged(true, mVideoPlayerUrl.getSlotId(), mVideoPlayerUrl.getClipId(), player.getCurrentPosition(), player.getDuration());
            else
                ui.onPlayerStateChanged(false, mVideoPlayerUrl.getSlotId(), mVideoPlayerUrl.getClipId(), 0, 0);
        }
    }

    /**
     * Internal methods
     */
    private void handleCommand(Intent intent) {

        // Handles some one else asking us to play audio

        if (ACTION_VIEW.equals(intent.getAction())) {

            // mVideoPlayerUrl is replaced even when the intent is then ignored for lacking a clip,
            // so later state pushes use the new slot and clip ids.
            mVideoPlayerUrl = new VideoPlayerUrl(intent.getData());
            if (mVideoPlayerUrl.getClip() == null)
                return;

            initializePlayer(intent);

            // Handles a request to stop the AudioService
        } else if (STOP_AUDIO.equals(intent.getAction()))
            releasePlayer();

    }

    private void initializePlayer(Intent intent) {

        // Reached with null when focus is regained before any start intent was stored.
        if (intent == null) {
            return;
        }
        // A different clip on an existing player: the old one is released first, as a stop would.
        if (player != null && startIntent != null && !intent.filterEquals(startIntent)) {
            releasePlayer();
        }
        // Stored before the focus request, so it is kept even if focus is then denied.
        startIntent = intent;

        // Request audio focus for playback
        int result = mAudioManager.requestAudioFocus(mAfChangeListener,
            // Use the music stream.
            AudioManager.STREAM_MUSIC,
            // Request permanent focus.
            AudioManager.AUDIOFOCUS_GAIN);

        // If focus is denied nothing else happens: no player, no notification and no state push.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mHasPlayer = true;
            if (player == null) {
                AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(App.getBandwidthMeter());

                // The player listens to itself through this service for end and error events, and
                // to the logger for the progress updates that drive onUpdate.
                player = ExoPlayerFactory.newSimpleInstance(this,
                    new DefaultTrackSelector(videoTrackSelectionFactory),
                    new DefaultLoadControl(),
                    null);
                setWakeMode(App.getInstance().getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                player.addListener(this);
                eventLogger = new PlayerLogger(player, mVideoPlayerUrl, this, false);
                player.addListener(eventLogger);

                // A saved clip position is applied before prepare, and prepare below keeps that
                // position.
                if (mVideoPlayerUrl.getClipPosition() > 0) {
                    player.seekTo(playerWindow, mVideoPlayerUrl.getClipPosition());
                }

                player.setPlayWhenReady(true);
                // A newly created player is marked as needing a source, so a repeat call for the
                // same clip with an existing player keeps its current media.
                playerNeedsSource = true;

                downloadNotificationManager.showAudioPlaying(this, mVideoPlayerUrl.getClip());

            }
            if (playerNeedsSource) {
                // Only an ACTION_VIEW intent carries a media URI; for other intents the player
                // stays unprepared, playerNeedsSource stays true and no state is pushed.
                if (!ACTION_VIEW.equals(intent.getAction())) {
                    return;
                }
                Uri[] uris = new Uri[1];
                String[] extensions = new String[1];
                uris[0] = intent.getData();
                extensions[0] = intent.getStringExtra(EXTENSION_EXTRA);


                MediaSource mediaSource = buildMediaSource(uris[0], extensions[0]);

                // resetPosition false keeps the seek made above, while resetState true clears any
                // earlier playlist and state.
                player.prepare(mediaSource, false, true);
                playerNeedsSource = false;
            }
            fireOnPlayerStateChanged();
        }
    }

    /**
     * Builds a {@link MediaSource} for a given {@link Uri}.
     *
     * @param uri The {@link Uri} to build a media source for.
     * @param extension The type of the content.
     * @return The built media source.
     */
    private MediaSource buildMediaSource(Uri uri, String extension) {
        // A non-empty extension wins: "m3u8" becomes ".m3u8" and is inferred as HLS; otherwise the
        // type is inferred from the URI's last path segment.
        int contentType = Util.inferContentType(!TextUtils.isEmpty(extension) ? "." + extension
                : uri.getLastPathSegment());

        switch (contentType) {
            // HLS
            case 2:
                return new HlsMediaSource(uri, mediaDataSourceFactory, mainHandler, null);
            // Other (progressive) content
            case 3:
                return new ExtractorMediaSource(uri, mediaDataSourceFactory,
                    new DefaultExtractorsFactory(), mainHandler, null);
            default: {
                // Any other inferred type throws, and the exception propagates out of
                // initializePlayer.
                throw new IllegalStateException("Unsupported type: " + contentType);
            }
        }


    }

    private DataSource.Factory buildDataSourceFactory() {
        // Uses the same bandwidth meter that the player's adaptive track selection uses.
        return ((App) getApplication())
            .buildDataSourceFactory(null, false, App.getBandwidthMeter());
    }

    private void releasePlayer() {

        // Cleared before the null check, so a stop with no player still reports no player.
        mHasPlayer = false;
        if (player != null) {
            releaseWakeMode();
            mAudioManager.abandonAudioFocus(mAfChangeListener);
            downloadNotificationManager.hideAudioPlaying(this);
            try {
                // A failing stop is swallowed so the wake lock, logger and player are still
                // released below.
                player.stop();
            }
            catch (Exception e) {
            }
            // The logger is told of the pause while the player it watches still exists.
            eventLogger.onPause(false);
            try {
            // Saved so the next player can seek back into the same window.
            playerWindow = player.getCurrentWindowIndex();
            }
            catch (Exception e) {
            }
            player.release();
            // Nulling both makes isPlaying false and lets the next initializePlayer build a fresh
            // player and logger.
            player = null;
            eventLogger = null;

            // Sent after nulling, so the UI receives state false with position and duration 0.
            fireOnPlayerStateChanged();
        }
    }

    /**
     * Releases the wake lock if it is held.
     */
    private void releaseWakeMode() {
        // The held check stops release from being called on a lock that is no longer held.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    private void setWakeMode(Context context, int mode) {
        boolean wasHeld = false;

        // A previous lock is always dropped. The new one is always acquired.
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                wasHeld = true;
                mWakeLock.release();
            }

            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE is combined with the requested level; the lock is tagged with the
        // MediaPlayer class name.
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, MediaPlayer.class.getName());
        // Not reference counted, so releaseWakeMode frees it with one call however it was
        // acquired.
        mWakeLock.setReferenceCounted(false);

        // The lock times out on its own after 5,400,000 ms even if releasePlayer never runs.
        mWakeLock.acquire(90 * 60 * 1000L /*90 minutes*/);
    }

    /**
     * Created with each new player in initializePlayer and nulled in releasePlayer, so it is
     * non-null exactly while player is.
     */
    public PlayerLogger eventLogger;

}
