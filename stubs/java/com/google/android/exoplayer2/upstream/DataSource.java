// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.upstream.DataSource.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/** Reads the bytes of one {@link DataSpec} at a time. */
public interface DataSource {

    /** Creates data sources. */
    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the spec and returns the number of bytes that can be read, or C.LENGTH_UNSET. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; returns C.RESULT_END_OF_INPUT at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    Uri getUri();

    void close() throws IOException;
}
