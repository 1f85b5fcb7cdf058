// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.source.TrackGroupArray.
package com.google.android.exoplayer2.source;

/** The tracks of the media; the stand-in player does not select tracks and reports none. */
public final class TrackGroupArray {

    public static final TrackGroupArray EMPTY = new TrackGroupArray();

    private TrackGroupArray() {}
}
