// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.trackselection.DefaultTrackSelector.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends MappingTrackSelector {

    /**
     * Ignores the factory, which ExoPlayer's selector keeps for choosing adaptive tracks.
     */
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {}
}
