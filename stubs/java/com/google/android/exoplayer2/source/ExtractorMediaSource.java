// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.source.ExtractorMediaSource.
package com.google.android.exoplayer2.source;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.HashMap;

/**
 * A progressive media file. Its duration comes from the platform's metadata reader; where that
 * cannot read it (e.g. an encrypted download), it is estimated from the size at 1 Mbit/s.
 */
public final class ExtractorMediaSource extends BaseMediaSource {

    private static final long NOMINAL_BITS_PER_SECOND = 1000000;

    /** Builds progressive sources over one data source factory. */
    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), null, null);
        }
    }

    /** The event handler and listener are not used: the player reports to its own listeners. */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
        super(uri, dataSourceFactory);
    }

    @Override
    public long loadDurationMs() throws IOException {
        long bytes = read(uri, null);
        long durationMs = metadataDurationMs();
        return durationMs != C.TIME_UNSET ? durationMs : bytes * 8 * 1000 / NOMINAL_BITS_PER_SECOND;
    }

    private long metadataDurationMs() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                retriever.setDataSource(uri.getPath());
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                retriever.setDataSource(uri.toString(), new HashMap<String, String>());
            } else {
                return C.TIME_UNSET;
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? C.TIME_UNSET : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return C.TIME_UNSET;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing was held open
            }
        }
    }
}
