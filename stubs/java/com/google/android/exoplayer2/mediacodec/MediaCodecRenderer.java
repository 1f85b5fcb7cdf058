// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.
package com.google.android.exoplayer2.mediacodec;

/** Decoding renderer; the stand-in player decodes nothing, so only its exception type is here. */
public abstract class MediaCodecRenderer {

    /** A decoder could not be created. */
    public static class DecoderInitializationException extends Exception {
        public final String mimeType;
        public final boolean secureDecoderRequired;
        public final String decoderName;

        public DecoderInitializationException(String mimeType, boolean secureDecoderRequired,
                String decoderName, Throwable cause) {
            super(cause);
            this.mimeType = mimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.decoderName = decoderName;
        }
    }
}
