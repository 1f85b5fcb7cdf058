// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.ExoPlayer.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {

    /** The older name of {@link Player.EventListener}. */
    interface EventListener extends Player.EventListener {}

    void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState);
}
