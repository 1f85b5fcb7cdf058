// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {}

    /** Would adapt the track to the measured bandwidth; the stand-in player has no tracks to switch. */
    public static final class Factory {
        public Factory(BandwidthMeter bandwidthMeter) {}
    }
}
