// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.trackselection.TrackSelector.
package com.google.android.exoplayer2.trackselection;

/** Chooses the tracks to play; the stand-in player plays the media as a whole. */
public abstract class TrackSelector {}
