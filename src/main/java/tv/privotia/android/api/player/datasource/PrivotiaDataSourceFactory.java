/*
 * open resolves what to read, read delivers and unmasks the bytes, and close releases the stream,
 * with each phase reported to the optional TransferListener. open first turns a player URL into a
 * real URI and finds the matching cache Entry. It then picks a local file or an HTTP connection,
 * seeks to the requested position, and layers decryption on top for encrypted entries. read keeps
 * mPosition and mBytesRemaining in step, and the factory's fields are shared by every source it
 * creates.
 */
package tv.privotia.android.api.player.datasource;

import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.privotia.android.api.player.PlaybackManager;
import tv.privotia.android.api.player.VideoPlayerUrl;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.core.player.datasource.InputStreamCipher;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.util.Util;
import tv.privotia.android.util.file.Crypt;
import tv.privotia.android.util.stream.HttpFileNotFoundException;
import tv.privotia.android.util.stream.StreamProvider;

/**
 * Creates data sources for the app's media. A player url (VideoPlayerUrl) stands for its clip's or
 * ad's local file or remote url. A source reads a file URI, or the loaded file of the
 * entry named mediaName (its local url) when useCache is set, and else streams over http with the
 * user agent. Streaming needs Wi-Fi, mobile data allowed in the settings or the user's consent
 * (PlaybackManager), else it throws MeteredConnectionException. The mask WriteWorker puts on a
 * downloaded clip is taken off; an encrypted entry is decrypted with the client key.
 */
public class PrivotiaDataSourceFactory implements DataSource.Factory {

    public final String mUserAgent;
    /**
     * Name of the cache Entry that open looks up first; when it is null, the entry is found from
     * the player URL or the file path instead.
     */
    public final String mMediaName;
    /**
     * Affects only non-file URIs: when set, a fully loaded entry whose file exists is read from
     * disk instead of streamed.
     */
    public final boolean mUseCache;
    public final TransferListener<? super DataSource> mListener;

    public PrivotiaDataSourceFactory(String userAgent, String mediaName, boolean useCache, TransferListener<? super DataSource> listener) {
        mUserAgent = userAgent;
        mMediaName = mediaName;
        mUseCache = useCache;
        mListener = listener;
    }

    @Override
    public DataSource createDataSource() {
        return new PrivotiaDataSource();
    }

    /**
     * Each instance holds the state of one open/read/close cycle in its fields.
     */
    public class PrivotiaDataSource implements DataSource {

        private Uri mUri;
        private InputStream mInput;
        private HttpURLConnection mConnection;
        /** Position in the file of the next byte read. */
        private long mPosition;
        private long mBytesRemaining;
        /**
         * True while reading an unencrypted clip file, whose leading Crypt.maskLength() bytes are
         * unmasked in read.
         */
        private boolean mMasked;
        private boolean mOpened;

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            mUri = dataSpec.uri;
            mPosition = dataSpec.position;
            // An entry found by name takes precedence over any entry derived from the player URL
            // or the file path below.
            Entry entry = mMediaName == null ? null : Cache.getEntry(mMediaName);
            if (mUri.toString().startsWith(VideoPlayerUrl.DUMMY_URL)) {
                VideoPlayerUrl videoUrl = new VideoPlayerUrl(mUri);
                // An ad's entry is used when the URL has an ad. The clip's entry is used only when
                // the URL is not marked as an ad.
                if (entry == null && videoUrl.getAd() != null) {
                    entry = videoUrl.getAd().getEntry();
                } else if (entry == null && !videoUrl.isAd() && videoUrl.getClip() != null) {
                    entry = videoUrl.getClip().getEntry();
                }
                // A local file is preferred over the remote URL; when both are absent, open fails
                // as not found.
                mUri = videoUrl.getLocalFile() != null ? Uri.fromFile(videoUrl.getLocalFile()) : videoUrl.getRemoteStreamingUrl();
                if (mUri == null) {
                    throw new HttpFileNotFoundException(dataSpec.uri + "(no media)");
                }
            }
            String root = FileSystemController.getRoot();
            File file = null;
            // A URI without a scheme is treated as a file path. For a file under the storage root,
            // the entry key is the path relative to the root, e.g. root "/data/x" and file
            // "/data/x/a.mp4" give "/a.mp4".
            if (mUri.getScheme() == null || "file".equals(mUri.getScheme())) {
                file = new File(mUri.getPath());
                if (entry == null && file.getPath().startsWith(root)) {
                    entry = Cache.getEntry(file.getPath().substring(root.length()));
                }
            } else if (mUseCache && entry != null && entry.getDownloadState() == 2 && new File(root + entry.getLocalUrl()).exists()) {
                file = new File(root + entry.getLocalUrl());
            }
            long length;
            if (file != null) {
                mInput = new FileInputStream(file);
                // The file is opened at its start and skipped forward, so length is what remains
                // after the requested position.
                skipFully(mInput, mPosition);
                length = file.length() - mPosition;
                // Only unencrypted clip entries are unmasked. An encrypted entry is handled by the
                // cipher below, and a file with no entry is read as is.
                mMasked = entry != null && Entry.EntryType.isClip(entry) && !entry.isCryped();
            } else {
                if (!Util.canLoadClips(false) && !PlaybackManager.getInstance().mAllowMeteredConnection) {
                    throw new MeteredConnectionException("Streaming is not allowed on this connection: " + mUri);
                }
                URL url = new URL(mUri.toString());
                // On API 26 and above, cleartext http goes through LocalHttpURLConnection; https
                // and older versions use the platform connection.
                mConnection = Build.VERSION.SDK_INT >= 26 && "http".equals(url.getProtocol())
                        ? new LocalHttpURLConnection(url) : (HttpURLConnection) url.openConnection();
                if (mUserAgent != null) {
                    mConnection.setRequestProperty("User-Agent", mUserAgent);
                }
                // A Range header is sent only when the position is not 0 or a length is set.
                // Position 100 with length 50 gives "bytes=100-149"; position 100 with no length
                // gives "bytes=100-".
                if (mPosition != 0 || dataSpec.length != C.LENGTH_UNSET) {
                    mConnection.setRequestProperty("Range", "bytes=" + mPosition + "-"
                            + (dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(mPosition + dataSpec.length - 1)));
                }
                mConnection.setConnectTimeout(StreamProvider.DEFAULT_SOCKET_CONNECTION_TIMEOUT);
                mConnection.setReadTimeout(StreamProvider.DEFAULT_SOCKET_READ_TIMEOUT);
                // getResponseCode performs the request. Only 2xx codes go on, and close runs
                // before the throw so the connection is released.
                int status = mConnection.getResponseCode();
                if (status < 200 || status > 299) {
                    close();
                    throw new HttpFileNotFoundException(mUri + "(" + status + ")");
                }
                mInput = mConnection.getInputStream();
                // The content length is -1 when the server gives none; for a 206 reply it is
                // already the length of the requested range.
                length = mConnection.getContentLength();
                // A 200 reply to a Range request means the range was ignored. The leading bytes
                // are therefore skipped and the length reduced; e.g. 1000 bytes from position 100
                // leave 900.
                if (status == 200) {
                    // the server sent the whole file
                    skipFully(mInput, mPosition);
                    length = length < 0 ? length : length - mPosition;
                }
            }
            if (entry != null && entry.isCryped()) {
                // The cipher gets mPosition, so decryption starts at the same file offset both
                // paths have already positioned the stream at.
                mInput = new InputStreamCipher(mInput, entry.getCkey(), entry.getCmethod(), mPosition);
            }
            // A requested length takes precedence over the detected one. An unknown length becomes
            // LENGTH_UNSET, and read then runs until the stream ends.
            mBytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : (length < 0 ? C.LENGTH_UNSET : length);
            mOpened = true;
            if (mListener != null) {
                mListener.onTransferStart(this, dataSpec);
            }
            return mBytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            if (readLength == 0) {
                return 0;
            }
            // Zero remaining means the requested range is fully delivered, even if the stream
            // holds more.
            if (mBytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            // The min keeps the read within both the caller's request and the remaining range. It
            // fits an int because it never exceeds readLength.
            int read = mInput.read(buffer, offset, mBytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(mBytesRemaining, readLength));
            if (read <= 0) {
                return C.RESULT_END_OF_INPUT;
            }
            // The file offset of the first byte is passed so the mask lines up with the file
            // however reads are split. This must run before mPosition advances.
            if (mMasked && mPosition < Crypt.maskLength()) {
                Crypt.cryptBuffer(buffer, offset, (int) mPosition, read);
            }
            mPosition += read;
            // With an unknown length the counter stays LENGTH_UNSET rather than going negative.
            if (mBytesRemaining != C.LENGTH_UNSET) {
                mBytesRemaining -= read;
            }
            if (mListener != null) {
                mListener.onBytesTransferred(this, read);
            }
            return read;
        }

        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public void close() throws IOException {
            // The finally block releases the connection and ends the transfer even if closing the
            // stream throws.
            try {
                if (mInput != null) {
                    mInput.close();
                }
            } finally {
                mInput = null;
                if (mConnection != null) {
                    mConnection.disconnect();
                    mConnection = null;
                }
                // mOpened makes onTransferEnd fire once per completed open, and not at all when
                // open failed before finishing, as in the close after a bad status.
                if (mOpened) {
                    mOpened = false;
                    if (mListener != null) {
                        mListener.onTransferEnd(this);
                    }
                }
            }
        }
    }

    /**
     * skip may return 0 before the end of the stream, so a single read then tells a stall from the
     * end. Reaching the end before count bytes throws EOFException, which makes open fail for a
     * position past the end.
     */
    private static void skipFully(InputStream input, long count) throws IOException {
        while (count > 0) {
            long skipped = input.skip(count);
            if (skipped <= 0) {
                if (input.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
