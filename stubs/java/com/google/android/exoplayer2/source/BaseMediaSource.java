// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.source.BaseMediaSource.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.OutputStream;

/** A source read from one URI through a {@link DataSource.Factory}. */
public abstract class BaseMediaSource implements MediaSource {

    protected final Uri uri;
    protected final DataSource.Factory dataSourceFactory;

    protected BaseMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * Opens the URI through a new data source and returns its length in bytes. Without an output
     * stream and with a known length one buffer is read to see the data flow; otherwise all of it
     * is read (into out when given).
     */
    protected long read(Uri uri, OutputStream out) throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            long length = dataSource.open(new DataSpec(uri));
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                total += read;
                if (out != null) {
                    out.write(buffer, 0, read);
                } else if (length != C.LENGTH_UNSET) {
                    break;
                }
            }
            return length != C.LENGTH_UNSET ? length : total;
        } finally {
            dataSource.close();
        }
    }
}
