// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.trackselection.MappingTrackSelector.
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector extends TrackSelector {}
