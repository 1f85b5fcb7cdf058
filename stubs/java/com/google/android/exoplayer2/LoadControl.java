// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.LoadControl.
package com.google.android.exoplayer2;

/** Buffering policy; the stand-in player loads each source whole. */
public interface LoadControl {}
