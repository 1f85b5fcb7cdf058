// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.source.MediaSource.
package com.google.android.exoplayer2.source;

import java.io.IOException;

/** Media that the stand-in player can prepare. */
public interface MediaSource {

    /**
     * Stand-in hook, called by the player on a loading thread: reads the media through its data
     * source and returns its duration in ms, or {@link com.google.android.exoplayer2.C#TIME_UNSET}.
     */
    long loadDurationMs() throws IOException;
}
