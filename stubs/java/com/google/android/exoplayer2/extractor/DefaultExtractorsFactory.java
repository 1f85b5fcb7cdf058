// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.extractor.DefaultExtractorsFactory.
package com.google.android.exoplayer2.extractor;

/** Container parsers; the stand-in player does not parse containers. */
public final class DefaultExtractorsFactory {}
