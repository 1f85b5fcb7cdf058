// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.PlaybackParameters.
package com.google.android.exoplayer2;

/** Playback speed and pitch; the stand-in player always plays at normal speed and never reports a change. */
public final class PlaybackParameters {

    private PlaybackParameters() {}
}
