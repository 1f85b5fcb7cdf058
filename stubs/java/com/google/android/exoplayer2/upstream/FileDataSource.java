// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.upstream.FileDataSource.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads a local file. */
public final class FileDataSource implements DataSource {

    private final TransferListener<? super FileDataSource> listener;
    private RandomAccessFile file;
    private Uri uri;
    private long bytesRemaining;

    public FileDataSource(TransferListener<? super FileDataSource> listener) {
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
        file.seek(dataSpec.position);
        // ExoPlayer throws an EOFException when the position lies past the end of the file; this
        // stub has no such check, so bytesRemaining can go negative.
        bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? file.length() - dataSpec.position : dataSpec.length;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int read = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        if (read < 0) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesRemaining -= read;
        if (listener != null) {
            listener.onBytesTransferred(this, read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        if (file != null) {
            try {
                file.close();
            } finally {
                file = null;
                if (listener != null) {
                    listener.onTransferEnd(this);
                }
            }
        }
    }
}
