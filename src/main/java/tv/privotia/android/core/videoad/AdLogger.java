/*
 * Reports video ad playback to a per-ad TrackingHelper by listening to ExoPlayer events and
 * polling the player's position. A track change advances the period index and calls onAdStarted,
 * which starts a Handler loop that reruns updateProgress about every 500 ms to compute the watched
 * percent and toggle the skip button. When the player moves to a later period, logging for the
 * previous ad is stopped and a new TrackingHelper is created for the next one. Reaching the ended
 * state, pausing or a player error stops logging and the loop. setPeriodUris must be called before
 * the first track change, because starting logging reads mPeriodUris.
 */
package tv.privotia.android.core.videoad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

import java.util.ArrayList;

import tv.privotia.android.api.player.VideoPlayerUrl;
import tv.privotia.android.extra.ExtraManagerHelper;
import tv.privotia.android.extra.firebase.performance.Trace;

public final class AdLogger implements Player.EventListener {

    /**
     * Implemented by the hosting Activity; it receives true once the position passes the ad's skip
     * point and false before that and at each ad start.
     */
    public interface AdLoggerCallback {
        void onShowSkip(boolean show);
    }

    public static final String TAG = "AdLogger";

    /**
     * Milliseconds between progress polls; updateProgress also aligns each poll to a multiple of
     * this value.
     */
    public static final int PROGRESS_DELAY = 500;

    public ExoPlayer mPlayer;
    public Handler mHandler;
    public AdLoggerCallback mCallback;
    public Uri[] mPeriodUris;
    public TrackingHelper mTrackingHelper;
    public Activity mContext;
    /**
     * When nonzero, the next onTracksChanged moves mCurrentPeriodIndex to mAdPos - 1 instead of
     * starting logging, then resets this to 0.
     */
    public int mAdPos = 0;
    public boolean mPlayerPlaying = false;
    /**
     * Index of the ad period being logged; -1 until the first track change.
     */
    public int mCurrentPeriodIndex = -1;
    /**
     * Last whole percent computed; logging happens only when the percent changes.
     */
    public int mLastPercent = -1;
    public boolean mCurrentAdSkipped = false;
    /**
     * Period indices already reported at 100%, so checkStopLogging does not report them again.
     */
    public ArrayList<Integer> mHandled100PercentLogging = new ArrayList<>();
    /**
     * These three fields hold the latest percent report, which checkStopLogging uses to
     * extrapolate a 100% position.
     */
    public int mLastPercentLoggingPeriodIndex = -1;
    public int mLastPercentLoggingPercent = -1;
    public long mLastPercentLoggingPosition = -1;
    /**
     * Passed to the next TrackingHelper.handleStart and then reset to 0, so it applies only to the
     * first ad started after setStartPosition.
     */
    public long mStartPosition;

    /**
     * updateProgress reposts this same instance on mHandler, and removeCallbacks with it cancels
     * the polling loop.
     */
    public final Runnable updateProgressAction =
            new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                }
            };

    /**
     * Started in the constructor and stopped at the first ad start, stop, pause or string error,
     * so it measures the time until the first ad starts.
     */
    public Trace mStartVideoAdTrace;

    /**
     * new Handler() binds to the calling thread's Looper, so construct on a looper thread. The
     * trace is started before the callback check, which throws if the Activity lacks
     * AdLoggerCallback.
     */
    public AdLogger(ExoPlayer player, Activity context) {
        mStartVideoAdTrace = ExtraManagerHelper.getInstance().newTrace("startVideoAd");
        mStartVideoAdTrace.start();
        mHandler = new Handler();
        mPlayer = player;
        if (!(context instanceof AdLoggerCallback)) {
            throw new RuntimeException("Activity must implement AdLogger.AdLoggerCallback!");
        }
        mContext = context;
        mCallback = (AdLoggerCallback) context;
    }

    /**
     * Moving forward stops the previous ad's logging, advances the index and starts the next ad's
     * logging. A backward index returns false so that callers skip the percent update. A null
     * player reads as index -1.
     */
    private boolean checkPeriodIndex() {
        int newPeriodIndex = mPlayer == null ? -1 : mPlayer.getCurrentPeriodIndex();
        if (newPeriodIndex > mCurrentPeriodIndex) {
            handleStopLogging();
            mCurrentPeriodIndex = newPeriodIndex;
            handleStartLogging();
        } else if (newPeriodIndex < mCurrentPeriodIndex) {
            return false;
        }
        return true;
    }

    private void checkShowSkip() {
        long position = mPlayer == null ? 0 : mPlayer.getCurrentPosition();
        long duration = mPlayer == null ? 0 : mPlayer.getDuration();
        // The skip button is evaluated only once playback has left position 0 and the URI array
        // covers the current index.
        if (position != 0 && mPeriodUris != null && mPeriodUris.length > mCurrentPeriodIndex) {
            if (position >= new VideoPlayerUrl(mPeriodUris[mCurrentPeriodIndex]).getShowSkipAdAt(duration)) {
                mCallback.onShowSkip(true);
            } else {
                mCallback.onShowSkip(false);
            }
        }
    }

    // Reports 100% for the last logged ad once, if it had already reached 95%
    private void checkStopLogging() {
        if (mLastPercentLoggingPeriodIndex >= 0 && !mHandled100PercentLogging.contains(mLastPercentLoggingPeriodIndex)) {
            mHandled100PercentLogging.add(mLastPercentLoggingPeriodIndex);
            if (mLastPercentLoggingPercent >= 95) {
                // Example: a last report of 96% at 9600 ms gives adjust = 100 * 9600 / 96 = 10000,
                // reported as 10001. The check for at least 95 rules out dividing by zero.
                long adjust = (100 * mLastPercentLoggingPosition) / mLastPercentLoggingPercent;
                long adjustedPosition = adjust + 1;
                if (mTrackingHelper != null) {
                    mTrackingHelper.handlePercentChanged(100, adjustedPosition);
                }
            }
        }
    }

    /**
     * The percent uses integer division, so 4300 ms of 15000 ms gives 28. A duration of 0 is
     * skipped to avoid dividing by zero. checkPeriodIndex may switch ads first.
     */
    private void checkUpatePercent() {
        long duration = mPlayer == null ? 0 : mPlayer.getDuration();
        long position = mPlayer == null ? 0 : mPlayer.getCurrentPosition();
        if (duration != 0 && checkPeriodIndex()) {
            int percent = (int) ((100 * position) / duration);
            if (mLastPercent != percent) {
                handlePercentLogging(mCurrentPeriodIndex, percent);
                mLastPercent = percent;
            }
        }
    }

    private Intent handleOnClick() {
        Intent ret = null;
        if (mTrackingHelper != null) {
            ret = mTrackingHelper.handleOnClick(mContext);
        }
        return ret;
    }

    /**
     * While the ad is skipped, nothing is recorded. The snapshot is kept even without a helper,
     * but 100% is marked as handled only when a helper received it.
     */
    private void handlePercentLogging(final int periodIndex, final int percent) {
        if (mCurrentAdSkipped) {
            return;
        }
        long position = -1;
        if (mPlayer != null) {
            position = mPlayer.getCurrentPosition();
        }
        if (position >= 0) {
            mLastPercentLoggingPeriodIndex = periodIndex;
            mLastPercentLoggingPercent = percent;
            mLastPercentLoggingPosition = position;
            if (mTrackingHelper != null) {
                mTrackingHelper.handlePercentChanged(percent, position);
                if (percent == 100) {
                    mHandled100PercentLogging.add(mLastPercentLoggingPeriodIndex);
                }
            }
        }
    }

    private void handleResumeLogging() {
        if (mPlayer != null) {
            if (mTrackingHelper != null) {
                // The resume position is narrowed to int before it is passed on.
                mTrackingHelper.handleResume((int) mPlayer.getCurrentPosition());
            }
        }
    }

    /**
     * Flushes any pending 100% report for the previous ad and stops any helper still set. Then it
     * replaces the helper with one built from the current period's URI and starts it with
     * mStartPosition and the duration.
     */
    private void handleStartLogging() {
        if (mCurrentPeriodIndex >= 0 && mPeriodUris.length > mCurrentPeriodIndex) {
            checkStopLogging();
            VideoPlayerUrl playerUrl = new VideoPlayerUrl(mPeriodUris[mCurrentPeriodIndex]);
            if (mTrackingHelper != null) {
                long position = mPlayer == null? 0 : mPlayer.getCurrentPosition();
                mTrackingHelper.handleStop(position);
            }
            mTrackingHelper = new TrackingHelper(playerUrl, mContext);
            mTrackingHelper.handleStart(mStartPosition, mPlayer == null ? 0 : mPlayer.getDuration());
            mStartPosition = 0;
        }
    }

    private void handleStopLogging() {
        checkStopLogging();
        long position = mPlayer == null ? 0 : mPlayer.getCurrentPosition();
        if (mTrackingHelper != null) {
            // Stopping at 95% or more of the duration counts as completion and reports 100% at the
            // full duration, unless the ad was skipped (skip seeks to the end).
            if (mPlayer != null && !mCurrentAdSkipped && 100 * position / mPlayer.getDuration() >= 95) {
                mTrackingHelper.handlePercentChanged(100, mPlayer.getDuration());
                mHandled100PercentLogging.add(mLastPercentLoggingPeriodIndex);
            }
            mTrackingHelper.handleStop(position);
        }
        // Clearing the helper drops click, cancel and percent events until the next
        // handleStartLogging.
        mTrackingHelper = null;
    }

    private void onAdResumed() {
        handleResumeLogging();
    }

    private void onAdStarted() {
        if (mStartVideoAdTrace != null) {
            mStartVideoAdTrace.stop();
            mStartVideoAdTrace = null;
        }
        // Logging starts on the change from not playing to playing, or for any period after the
        // first.
        boolean startingPlay = !mPlayerPlaying;
        mPlayerPlaying = true;
        mCallback.onShowSkip(false);
        checkPeriodIndex();
        if (startingPlay || mCurrentPeriodIndex > 0) {
            handleStartLogging();
        }
        updateProgress();
    }

    private void onAdStopped() {
        if (mStartVideoAdTrace != null) {
            mStartVideoAdTrace.stop();
            mStartVideoAdTrace = null;
        }
        boolean stopPlay = false;
        // The check and clear happen in one locked step, so only one caller per playing stretch
        // runs the stop work below.
        synchronized (this) {
            if (mPlayerPlaying) {
                stopPlay = true;
                mPlayerPlaying = false;
            }
        }
        if (stopPlay) {
            // One last percent sample is taken before logging stops and the polling loop is
            // cancelled.
            checkUpatePercent();
            handleStopLogging();
            mHandler.removeCallbacks(updateProgressAction);
        }
    }

    private void updateProgress() {
        if (!mCurrentAdSkipped) {
            checkUpatePercent();
            checkShowSkip();
        }
        mHandler.removeCallbacks(updateProgressAction);
        // playback states: 1 = idle, 3 = ready, 4 = ended
        int playbackState = mPlayer == null ? 1 : mPlayer.getPlaybackState();
        if (playbackState != 1 && playbackState != 4) {
            long position = mPlayer == null ? 0 : mPlayer.getCurrentPosition();
            long delayMs;
            if (mPlayer != null && mPlayer.getPlayWhenReady() && playbackState == 3) {
                // Example: at position 1230 the delay is 500 - 230 = 270, which is kept because it
                // is not below 200 (500 / 2.5). At 1380 the delay is 120, so it becomes 620. The
                // next poll lands just after a multiple of 500 ms and at least 200 ms away.
                delayMs = PROGRESS_DELAY - (position % PROGRESS_DELAY);
                if (delayMs < (PROGRESS_DELAY / 2.5f)) {
                    delayMs += PROGRESS_DELAY;
                }
            } else {
                // While paused or buffering, polling continues at a flat 500 ms.
                delayMs = PROGRESS_DELAY;
            }
            mHandler.postDelayed(updateProgressAction, delayMs);
        }
    }

    public int getCurrentAdPos() {
        return mCurrentPeriodIndex;
    }

    /**
     * Returns true when no helper is active; otherwise returns the helper's result.
     */
    public boolean onAdCanceled(final int periodIndex) {
        boolean success = true;
        if (mTrackingHelper != null) {
            long position = mPlayer == null ? 0 : mPlayer.getCurrentPosition();
            success = mTrackingHelper.trackAdCanceled(periodIndex, mPlayerPlaying, position);
        }
        return success;
    }

    public void onAdSkip() {
        // The flag suspends percent logging, skip checks and onTracksChanged until a READY state
        // arrives with a later period still queued.
        mCurrentAdSkipped = true;
    }

    public Intent onClick() {
        return handleOnClick();
    }

    public void onPause() {
        if (mStartVideoAdTrace != null) {
            mStartVideoAdTrace.stop();
            mStartVideoAdTrace = null;
        }
        onAdStopped();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (mPlayerPlaying) {
            onAdStopped();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // playback states: 1 = idle, 2 = buffering, 3 = ready, 4 = ended
        switch (playbackState) {
            case 2:
            case 1:
                break;
            case 4:
                onAdStopped();
                break;
            case 3:
                // On the last ad the flag stays set, so later track changes are ignored.
                if (mCurrentAdSkipped && mCurrentPeriodIndex + 1 < mPeriodUris.length) {
                    mCurrentAdSkipped = false;
                }
                break;
            default:
                break;
        }
    }

    public void onResume() {
        onAdResumed();
    }

    public void setAdPos(int adPos) {
        mAdPos = adPos;
    }

    public void setPeriodUris(Uri[] periodUris) {
        mPeriodUris = periodUris;
    }

    public void setStartPosition(long startPosition) {
        mStartPosition = startPosition;
    }

    /**
     * Each track change counts as a new period. Example with mAdPos 3: the first change raises the
     * index to 0, jumps it to 2 and clears mAdPos. The next change raises it to 3 and calls
     * onAdStarted.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        if (mCurrentAdSkipped) {
            return;
        }
        mCurrentPeriodIndex++;
        if (mCurrentPeriodIndex == 0 && mAdPos == 0) {
            onAdStarted();
        } else {
            if (mCurrentPeriodIndex < 0 || mAdPos == 0) {
                onAdStarted();
            } else {
                mCurrentPeriodIndex = mAdPos - 1;
                mAdPos = 0;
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

    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    public void onRepeatModeChanged(int repeatMode) {
    }

    public void stopLogger() {
        // With no player, the next updateProgress tick sees idle and stops rescheduling, and other
        // calls fall back to 0 or -1.
        mPlayer = null;
    }

    /**
     * This overload reports the error to the active helper but, unlike the listener callback, does
     * not stop logging.
     */
    public void onPlayerError(String error) {
        if (mStartVideoAdTrace != null) {
            mStartVideoAdTrace.stop();
            mStartVideoAdTrace = null;
        }
        if (mTrackingHelper != null) {
            mTrackingHelper.trackAdPlayerError(error);
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }

    @Override
    public void onSeekProcessed() {

    }
}
