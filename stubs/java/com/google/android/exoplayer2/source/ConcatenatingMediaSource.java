// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.source.ConcatenatingMediaSource.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;

import java.io.IOException;

/** Sources played one after the other; the stand-in player sees them as one window. */
public final class ConcatenatingMediaSource implements MediaSource {

    private final MediaSource[] mediaSources;

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    @Override
    public long loadDurationMs() throws IOException {
        long total = 0;
        for (MediaSource source : mediaSources) {
            long durationMs = source.loadDurationMs();
            if (durationMs == C.TIME_UNSET) {
                total = C.TIME_UNSET;
            } else if (total != C.TIME_UNSET) {
                total += durationMs;
            }
        }
        return total;
    }
}
