// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.SimpleExoPlayer.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player without renderers. prepare() reads the media through its data source on a loading
 * thread (BUFFERING), then reports READY with the media's duration; while it plays the position
 * follows the clock until the duration is reached (ENDED). Once prepared it reports its (empty)
 * tracks through onTracksChanged, as the real player does after selecting them. A source that
 * cannot be read is reported through onPlayerError and leaves the player IDLE. Listeners are
 * called on the main thread.
 */
public class SimpleExoPlayer implements ExoPlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            anchorRealtimeMs = SystemClock.elapsedRealtime();
            setState(STATE_ENDED);
        }
    };

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long anchorRealtimeMs;
    private int windowIndex;
    private Timeline timeline = Timeline.EMPTY;
    private int loadGeneration;
    private SurfaceView videoSurfaceView;

    protected SimpleExoPlayer() {}

    @Override
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        positionMs = getCurrentPosition();
        handler.removeCallbacks(endRunnable);
        if (resetPosition) {
            positionMs = 0;
            windowIndex = 0;
        }
        if (resetState) {
            timeline = Timeline.EMPTY;
            durationMs = C.TIME_UNSET;
        }
        final int generation = ++loadGeneration;
        setState(STATE_BUFFERING);
        for (Player.EventListener listener : listeners) {
            listener.onLoadingChanged(true);
        }
        new Thread("SimpleExoPlayer:Loader") {
            @Override
            public void run() {
                try {
                    // The whole source is read here, on a thread of its own; the real player loads
                    // and buffers progressively while it renders.
                    final long loadedDurationMs = mediaSource.loadDurationMs();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (generation == loadGeneration) {
                                onLoaded(loadedDurationMs);
                            }
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (generation == loadGeneration) {
                                onLoadError(e);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private void onLoaded(final long loadedDurationMs) {
        durationMs = loadedDurationMs;
        if (durationMs != C.TIME_UNSET && positionMs > durationMs) {
            positionMs = durationMs;
        }
        timeline = new Timeline() {
            @Override
            public int getWindowCount() {
                return 1;
            }

            @Override
            public Window getWindow(int index, Window window) {
                // Seekable only when a duration was found; isDynamic is always false here, whereas
                // the real player marks a live HLS window as dynamic.
                window.isSeekable = loadedDurationMs != C.TIME_UNSET;
                window.isDynamic = false;
                return window;
            }
        };
        for (Player.EventListener listener : listeners) {
            // The manifest is always null here; the real player passes the parsed playlist of an
            // HLS source.
            listener.onTimelineChanged(timeline, null, TIMELINE_CHANGE_REASON_PREPARED);
            listener.onTracksChanged(TrackGroupArray.EMPTY, new TrackSelectionArray());
            listener.onLoadingChanged(false);
        }
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        setState(durationMs != C.TIME_UNSET && positionMs >= durationMs ? STATE_ENDED : STATE_READY);
        scheduleEnd();
    }

    private void onLoadError(IOException e) {
        for (Player.EventListener listener : listeners) {
            listener.onLoadingChanged(false);
        }
        setState(STATE_IDLE);
        ExoPlaybackException error = ExoPlaybackException.createForSource(e);
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    private boolean isPlaying() {
        return state == STATE_READY && playWhenReady;
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            for (Player.EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endRunnable);
        if (isPlaying() && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endRunnable, Math.max(0, durationMs - positionMs));
        }
    }

    /** The view stays as it is: nothing is rendered into it. */
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        videoSurfaceView = surfaceView;
    }

    public void clearVideoSurfaceView(SurfaceView surfaceView) {
        if (videoSurfaceView == surfaceView) {
            videoSurfaceView = null;
        }
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            anchorRealtimeMs = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            for (Player.EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
            scheduleEnd();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekToDefaultPosition(int windowIndex) {
        seekTo(windowIndex, 0);
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(windowIndex, positionMs);
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // The window index is stored unchecked; the real player throws
        // IllegalSeekPositionException for an index outside a non-empty timeline.
        this.windowIndex = windowIndex;
        this.positionMs = durationMs == C.TIME_UNSET ? Math.max(0, positionMs)
                : Math.max(0, Math.min(positionMs, durationMs));
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        for (Player.EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        if (state == STATE_READY || state == STATE_ENDED) {
            // A seek goes straight to READY or ENDED and onSeekProcessed follows at once; the real
            // player may buffer first and reports the processed seek later.
            setState(durationMs != C.TIME_UNSET && this.positionMs >= durationMs ? STATE_ENDED : STATE_READY);
        }
        for (Player.EventListener listener : listeners) {
            listener.onSeekProcessed();
        }
        scheduleEnd();
    }

    @Override
    public void stop() {
        positionMs = getCurrentPosition();
        loadGeneration++;
        handler.removeCallbacks(endRunnable);
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        loadGeneration++;
        handler.removeCallbacks(endRunnable);
        listeners.clear();
        state = STATE_IDLE;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }

    @Override
    public int getCurrentPeriodIndex() {
        return windowIndex;
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying()) {
            return positionMs;
        }
        long position = positionMs + SystemClock.elapsedRealtime() - anchorRealtimeMs;
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }
}
