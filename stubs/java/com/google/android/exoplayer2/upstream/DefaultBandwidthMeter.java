// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.upstream.DefaultBandwidthMeter.
package com.google.android.exoplayer2.upstream;

/** Hears the transfers of the data sources; nothing reads an estimate from it. */
public class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {

    @Override
    public void onTransferStart(Object source, DataSpec dataSpec) {}

    @Override
    public void onBytesTransferred(Object source, int bytesTransferred) {}

    @Override
    public void onTransferEnd(Object source) {}
}
