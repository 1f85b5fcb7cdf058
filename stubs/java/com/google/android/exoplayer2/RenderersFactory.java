// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.RenderersFactory.
package com.google.android.exoplayer2;

/** Builds the renderers; the stand-in player renders nothing. */
public interface RenderersFactory {}
