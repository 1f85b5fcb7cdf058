// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.upstream.BandwidthMeter.
package com.google.android.exoplayer2.upstream;

/** Measures the bandwidth for adaptive track selection, which the stand-in player does not do. */
public interface BandwidthMeter {}
