// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.ExoPlaybackException.
package com.google.android.exoplayer2;

import java.io.IOException;

/** A playback failure; the stand-in player raises it for sources that cannot be read. */
public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    public Exception getRendererException() {
        return (Exception) getCause();
    }
}
