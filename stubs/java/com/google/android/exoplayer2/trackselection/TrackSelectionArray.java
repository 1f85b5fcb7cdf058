// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.trackselection.TrackSelectionArray.
package com.google.android.exoplayer2.trackselection;

/** The selected tracks; the stand-in player does not select tracks and reports none. */
public final class TrackSelectionArray {

    public TrackSelectionArray() {}
}
