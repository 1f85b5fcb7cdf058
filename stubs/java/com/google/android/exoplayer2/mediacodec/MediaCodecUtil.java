// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.mediacodec.MediaCodecUtil.
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecUtil {

    private MediaCodecUtil() {}

    /** The decoders could not be listed. */
    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super(cause);
        }
    }
}
