// Stand-in for ExoPlayer 2.8 (exoplayer-hls): com.google.android.exoplayer2.source.hls.HlsMediaSource.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

/**
 * An HLS stream. The playlist is read through the data source (the first variant of a master
 * playlist); the duration is the sum of its #EXTINF segment durations.
 */
public final class HlsMediaSource extends BaseMediaSource {

    /** Builds HLS sources over one data source factory. */
    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory, null, null);
        }
    }

    /** The event handler and listener are not used: the player reports to its own listeners. */
    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler, Object eventListener) {
        super(uri, dataSourceFactory);
    }

    @Override
    public long loadDurationMs() throws IOException {
        Uri playlistUri = uri;
        String[] lines = readPlaylist(playlistUri);
        for (int i = 0; i < lines.length - 1; i++) {
            if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                playlistUri = Uri.parse(URI.create(playlistUri.toString()).resolve(lines[i + 1].trim()).toString());
                lines = readPlaylist(playlistUri);
                break;
            }
        }
        double seconds = 0;
        boolean hasSegments = false;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                int end = line.indexOf(',');
                seconds += Double.parseDouble(line.substring(8, end < 0 ? line.length() : end).trim());
                hasSegments = true;
            }
        }
        return hasSegments ? (long) (seconds * 1000) : C.TIME_UNSET;
    }

    private String[] readPlaylist(Uri playlistUri) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        read(playlistUri, out);
        return out.toString("UTF-8").split("\r?\n");
    }
}
