/*
 * Listens to an ExoPlayer instance and turns its events into tracking, analytics and stored
 * playback state for one video URL. The constructor starts a "startVideo" performance trace that
 * is stopped by the first start, stop, pause or error. onTracksChanged starts a progress loop on
 * the Handler that, every 500 ms, updates the clip's seen state, checks the sleep timer and calls
 * back. Playback state changes track the first ready state, pauses and resumes, while ending,
 * errors and onPause stop the loop and log a pause or close. onPause also saves the last position,
 * and onDestroy logs a close if none was logged yet.
 */
package tv.privotia.android.api.player;

import android.os.Handler;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

import tv.privotia.android.api.util.SleepTimer;
import tv.privotia.android.extra.ExtraManagerHelper;
import tv.privotia.android.extra.firebase.performance.Trace;
import tv.privotia.android.gui.util.FirebaseHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.Tracker;

public final class PlayerLogger implements Player.EventListener {
    /**
     * Interval of the progress loop, in milliseconds.
     */
    public static final int PROGRESS_DELAY = 500;
    /**
     * Within this many milliseconds of the end, the saved position is stored negated (see
     * savePostion).
     */
    public static final int MIN_DURATION = 10000;

    public interface PlayerLoggerCallback {
        public void onVideoStarted();
        public void onUpdate();
        public void onSleepTimer();
    }

    public VideoPlayerUrl    mVideoPlayerUrl;
    public PlayerLoggerCallback mCallback;
    /**
     * Cleared at the first ready state, so open analytics and onVideoStarted fire once per logger.
     */
    public boolean           mFirstReady = true;
    public boolean           mPlayerPlaying = false;
    /**
     * Consumed by the first onTracksChanged, so only that start is tracked as a resume.
     */
    public boolean           mIsResume = false;
    /**
     * Set once a close event is logged, which lets onDestroy avoid logging a second close.
     */
    public boolean           mIsClosed = false;
    /**
     * Records whether the last logged event was a pause, so each pause and resume is logged once
     * per transition in the ready state.
     */
    public boolean           mIsPausing = false;
    public Handler           mHandler;
    public SimpleExoPlayer                mPlayer;
    public Trace             mStartVideoTrace;

    public PlayerLogger(SimpleExoPlayer player, VideoPlayerUrl videoPlayerUrl, PlayerLoggerCallback callback, boolean isResume) {
        mStartVideoTrace = ExtraManagerHelper.getInstance().newTrace("startVideo");
        mStartVideoTrace.start();

        // The Handler binds to the looper of the constructing thread, so the logger must be
        // created on a thread that has one.
        mHandler = new Handler();
        mPlayer = player;
        mVideoPlayerUrl = videoPlayerUrl;
        mCallback = callback;
        mIsResume = isResume;
    }

    private void calcAndSetClipSeenState() {
        // playback states: 1 idle, 2 buffering, 3 ready, 4 ended
        int state = 1;
        if (mVideoPlayerUrl.getClip() != null && mPlayer != null) {
            state = mPlayer.getPlaybackState();
        }
        if (mPlayer != null && state != 1 && state != 4) {
            long videoDuration = mPlayer.getDuration();
            // The duration is divided by 100 as an integer first; e.g. 45000 ms of 60000 gives
            // 45000 / 600 = 75, which falls in seen state 3.
            double percentageRead = (double) mPlayer.getCurrentPosition() / (videoDuration / 100);
            // A negative ratio maps to state 1; otherwise 0 to 50 gives 2, above 50 to 75 gives 3,
            // above 75 to 90 gives 4, and above 90 gives 5.
            if (percentageRead < 0) {
                Cache.setSeenState(mVideoPlayerUrl.getClip(), 1);
            } else if (percentageRead >= 0 && percentageRead <= 50) {
                Cache.setSeenState(mVideoPlayerUrl.getClip(), 2);
            } else if (percentageRead > 50 && percentageRead <= 75) {
                Cache.setSeenState(mVideoPlayerUrl.getClip(), 3);
            } else if (percentageRead > 75 && percentageRead <= 90) {
                Cache.setSeenState(mVideoPlayerUrl.getClip(), 4);
            } else if (percentageRead > 90) {
                Cache.setSeenState(mVideoPlayerUrl.getClip(), 5);
            }
        }
    }

    private void onVideoStarted(boolean isResume) {
        if (mStartVideoTrace != null) {
            mStartVideoTrace.stop();
            mStartVideoTrace = null;
        }

        // Only the transition from not playing to playing logs an open or a resume, so later track
        // changes during playback just restart the progress loop.
        boolean firstStarted = mPlayerPlaying == false;
        mPlayerPlaying = true;

        if (firstStarted && mVideoPlayerUrl != null) {
            if (mVideoPlayerUrl.getClip() != null && mVideoPlayerUrl.getSlot() != null) {
                if (mVideoPlayerUrl.getSlot().isSlotSeen() == false) {
                    Cache.setSlotSeen(mVideoPlayerUrl.getSlot());
                }

                String clipUrl = mVideoPlayerUrl.getClip().getEntry().getLocalUrl();
                String location = mVideoPlayerUrl.getLoaction();
                // Tracking gets "UNKNOWN" when the URL carries no location.
                if (location == null) {
                    location = "UNKNOWN";
                }
                String clipId = mVideoPlayerUrl.getClip().getEntry().getId();
                // A resume logs the current position; a fresh open logs the open event and a view
                // in the live tracker.
                if (isResume) {
                    Tracker.addTrackingDataEventVideoResume(clipUrl, (int) (mPlayer == null ? 0 : mPlayer.getCurrentPosition()));
                } else {
                    Tracker.addTrackingDataEventVideoOpen(clipUrl, clipUrl, mVideoPlayerUrl.isStreaming(), location);
                    LiveTracker.trackClipView(mVideoPlayerUrl.getSlotId(), clipId, mVideoPlayerUrl.isTrackOffline());
                }
            } else {
                // A live stream without a clip is counted as a view of clip "0" and is never
                // tracked as offline.
                if (mVideoPlayerUrl.isLiveStreaming()) {
                    LiveTracker.trackClipView(mVideoPlayerUrl.getSlotId(), "0", false);
                }
            }
        }
        // Starts, or restarts, the progress loop.
        updateProgress();
    }

    private void onVideoStopped(boolean isPause) {
        if (mStartVideoTrace != null) {
            mStartVideoTrace.stop();
            mStartVideoTrace = null;
        }

        boolean wasPlaying = false;
        // The synchronized test-and-clear lets only one caller see the playing-to-stopped
        // transition and cancel the pending progress post.
        synchronized (this) {
            if (mPlayerPlaying) {
                mPlayerPlaying = false;
                wasPlaying = true;
            }
        }
        if (wasPlaying) {
            mHandler.removeCallbacks(updateProgressAction);
        }
        if (mVideoPlayerUrl != null && mVideoPlayerUrl.getClip() != null && mVideoPlayerUrl.getSlot() != null) {
            long position = mPlayer == null ? 0 : mPlayer.getCurrentPosition();
            String clipUrl = mVideoPlayerUrl.getClip().getEntry().getLocalUrl();

            // A close is logged whenever clip and slot exist, even if playback had already
            // stopped; it also sets mIsClosed.
            if (isPause) {
                Tracker.addTrackingDataEventVideoPause(clipUrl, (int) position);
            } else {
                mIsClosed = true;
                Tracker.addTrackingDataEventVideoClose(clipUrl, clipUrl, (int) position);
            }
        }
    }

    private void updateProgress() {
        // Clearing pending posts first keeps a single loop running even when updateProgress is
        // called from several places.
        mHandler.removeCallbacks(updateProgressAction);
        int playbackState = mPlayer == null ? 1 : mPlayer.getPlaybackState();
        // In the idle or ended state the loop stops without rescheduling; the next onVideoStarted
        // starts it again.
        if (playbackState == 1 || playbackState == 4) {
            return;
        }
        calcAndSetClipSeenState();
        // When the sleep timer has stopped, the callback is told before the regular update.
        if (SleepTimer.getInstance().isStop()) {
            mCallback.onSleepTimer();
        }
        mCallback.onUpdate();
        mHandler.postDelayed(updateProgressAction, PROGRESS_DELAY);
    }

    public final Runnable updateProgressAction = new Runnable() {
        public void run() {
            updateProgress();
        }
    };

    public void onDestroy(boolean finishing) {
        // Only a finishing destroy logs a close, and only when no close has been logged already.
        if (finishing && mIsClosed == false && mVideoPlayerUrl != null && mVideoPlayerUrl.getClip() != null && mVideoPlayerUrl.getSlot() != null) {
            long position = mPlayer == null ? 0 : mPlayer.getCurrentPosition();
            mIsClosed = true;
            String clipUrl = mVideoPlayerUrl.getClip().getEntry().getLocalUrl();
            Tracker.addTrackingDataEventVideoClose(clipUrl, clipUrl, (int) position);
        }
    }

    public void onPause(boolean finishing) {
        if (mStartVideoTrace != null) {
            mStartVideoTrace.stop();
            mStartVideoTrace = null;
        }
        // finishing is passed on as isPause: a finishing pause logs a pause event, while any other
        // pause logs a close and marks the logger closed.
        onVideoStopped(finishing);
        savePostion();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // An error counts as a close only while the video is playing.
        if (mPlayerPlaying) {
            onVideoStopped(false);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // playback states: 1 idle, 2 buffering, 3 ready, 4 ended
        if (playbackState == 1 || playbackState == 2) {
            // nothing to do
            return;
        }

        // Ended playback logs a close and stops the progress loop.
        if (playbackState == 4) {
            onVideoStopped(false);
            return;
        }

        if (playbackState == 3) {
            // The first ready state fires the live-stream or clip open analytics and
            // onVideoStarted, once.
            if (mFirstReady) {
                mFirstReady = false;
                mIsPausing = false;

                if (mVideoPlayerUrl.isLiveStreaming()) {
                    FirebaseHelper.fireLiveStreamOpen(mVideoPlayerUrl.getSlotId());
                } else {
                    FirebaseHelper.fireClipOpen(mVideoPlayerUrl.getSlot());
                }

                if (mCallback != null) {
                    mCallback.onVideoStarted();
                }
            }

            // update pausing =============================
            if (mPlayer != null) {
                // getPlayWhenReady serves as the playing flag, so a user pause in the ready state
                // reads as false.
                boolean isPlaying = mPlayer.getPlayWhenReady();
                long position = mPlayer.getCurrentPosition();
                // Live streams are tracked by live stream id, and clips by their entry's local
                // URL.
                String clipUrl = mVideoPlayerUrl.isLiveStreaming() ? mVideoPlayerUrl.getLiveStreamId() : mVideoPlayerUrl.getClip().getEntry().getLocalUrl();

                if (mIsPausing && isPlaying) { // was pausing now track a resume event
                    Tracker.addTrackingDataEventVideoResume(clipUrl, (int) position);
                    mIsPausing = false;
                }
                if (mIsPausing == false && isPlaying == false) { // was not pausing now track now pausing
                    Tracker.addTrackingDataEventVideoPause(clipUrl, (int) position);
                    mIsPausing = true;
                }
            }
            // update pausing =============================
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackSelections, TrackSelectionArray trackSelector) {
        // Every track change counts as a start, but mIsResume applies only to the first.
        onVideoStarted(mIsResume);
        mIsResume = false;
    }

    public void savePostion() {
        Clip clip = mVideoPlayerUrl.getClip();
        if (clip != null && mPlayer != null) {
            // Positions above Integer.MAX_VALUE ms are clamped before the int cast.
            if (mPlayer.getCurrentPosition() > Integer.MAX_VALUE) {
                Cache.setLastPos(clip, Integer.MAX_VALUE);
            } else if (mPlayer.getDuration() - mPlayer.getCurrentPosition() < MIN_DURATION) {
                Cache.setLastPos(clip, -(int) (mPlayer.getCurrentPosition()));
            } else {
                Cache.setLastPos(clip, (int) (mPlayer.getCurrentPosition()));
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    /**
     * Unlike the listener callback, this overload only stops the start trace and logs nothing.
     */
    public void onPlayerError() {
        if (mStartVideoTrace != null) {
            mStartVideoTrace.stop();
            mStartVideoTrace = null;
        }
    }


    @Override
    public void onPlaybackParametersChanged(PlaybackParameters t1) {
        
    }

    @Override
    public void onSeekProcessed() {

    }

    public void onShuffleModeEnabledChanged(boolean b) {

    }

    public void onRepeatModeChanged(int i) {

    }



    public void stopLogger() {
        // Afterwards updateProgress treats the player as idle and stops, savePostion does nothing,
        // and close events report position 0.
        mPlayer = null;
    }
}
