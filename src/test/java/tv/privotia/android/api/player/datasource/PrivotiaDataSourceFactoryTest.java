/*
 * Reads slot 103's clips through the app's DataSource, built by App.buildDataSourceFactory, and
 * compares them byte for byte with the stub server's files. Clip 0 is requested from an encrypted
 * media path. The tests stream both clips, read from arbitrary offsets, store the clips with
 * download so later reads come from disk without new requests, and check that streaming is refused
 * on a metered connection until PlaybackManager allows it.
 */
package tv.privotia.android.api.player.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import tv.privotia.android.TestBackend;
import tv.privotia.android.api.player.PlaybackManager;
import tv.privotia.android.api.player.VideoPlayerUrl;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.util.file.Crypt;

@RunWith(RobolectricTestRunner.class)
public class PrivotiaDataSourceFactoryTest {

    static byte[] plain(String clipId) throws Exception {
        // The plain reference bytes are read from the stub server's data, relative to the working
        // directory.
        return Files.readAllBytes(new File("stubs/server/data/media/clips/" + clipId + ".mp4").toPath());
    }

    /** The clip's player url, as the player and the audio service hand it to the app's data source. */
    static Uri uri(int index) {
        Clip clip = Cache.getSlot("103").getClips().get(index);
        return new VideoPlayerUrl(clip.getClipId(), "103", null).getUri();
    }

    /** Reads from position on in chunks of odd sizes. */
    static byte[] read(Uri uri, long position) throws Exception {
        DataSource source = ((App) RuntimeEnvironment.getApplication()).buildDataSourceFactory(null, false, null).createDataSource();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // An unset length makes the read run from position to the end of the media.
            source.open(new DataSpec(uri, position, C.LENGTH_UNSET, null));
            byte[] buffer = new byte[64];
            int size = 5;
            // Chunk sizes start at 5 and follow size % 31 + 3, giving 5, 8, 11 … 32, 4, 7 …, so
            // reads never exceed 33 bytes (the buffer holds 64) and cross block boundaries at
            // uneven points.
            for (int n; (n = source.read(buffer, 0, size)) != C.RESULT_END_OF_INPUT; size = size % 31 + 3) {
                out.write(buffer, 0, n);
            }
        } finally {
            source.close();
        }
        return out.toByteArray();
    }

    static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) out.write(b);
        in.close();
        return out.toByteArray();
    }

    /** Stores the clip as a finished download, the way WriteWorker writes it (a plain clip masked). */
    static void download(int index, byte[] data) throws Exception {
        Clip clip = Cache.getSlot("103").getClips().get(index);
        // Works on a copy so the caller's array stays as it was passed.
        byte[] stored = data.clone();
        // Only clips whose entry is not marked encrypted are masked. Encrypted ones are stored
        // exactly as given.
        if (!clip.getEntry().isCryped()) {
            Crypt.cryptBuffer(stored, 0);
        }
        File file = new File(FileSystemController.getRoot() + clip.getEntry().getLocalUrl());
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(stored);
        out.close();
        // Download state 2 makes the data source read the file just written; the request count
        // check in the offset test depends on this.
        Cache.setDownloadState(clip.getEntry(), 2);
    }

    @Test
    public void clipsStreamOverHttpAndEncryptedOnesAreDecryptedWithTheClientKey() throws Exception {
        TestBackend.sync("103");
        assertArrayEquals(plain("1031"), read(uri(0), 0));
        assertArrayEquals(plain("1032"), read(uri(1), 0));
        assertTrue(Backend.requests().toString().contains("/media/enc/clips/1031.mp4"));
    }

    @Test
    public void encryptedAndMaskedMediaReadFromAnyOffset() throws Exception {
        TestBackend.sync("103");
        byte[] encrypted = plain("1031"), masked = plain("1032");
        // Offsets 13 and 64 start inside and on a 64-byte boundary of the encrypted stream, and
        // both must decrypt to the matching plain slice.
        assertArrayEquals(Arrays.copyOfRange(encrypted, 13, encrypted.length), read(uri(0), 13));
        assertArrayEquals(Arrays.copyOfRange(encrypted, 64, encrypted.length), read(uri(0), 64));

        // Clip 0 is stored as fetched raw from its encrypted url, so its local file stays
        // encrypted.
        download(0, fetch(Cache.getSlot("103").getClips().get(0).getEntry().getUrl()));
        download(1, masked);
        // The request count is taken before the local reads; an unchanged count at the end shows
        // they never hit the server.
        int served = Backend.requests().size();
        assertArrayEquals(Arrays.copyOfRange(encrypted, 21, encrypted.length), read(uri(0), 21));
        assertArrayEquals(masked, read(uri(1), 0));
        assertArrayEquals(Arrays.copyOfRange(masked, 10, masked.length), read(uri(1), 10));
        assertEquals(served, Backend.requests().size());
    }

    @Test
    public void meteredConnectionRefusesStreamingUntilTheUserAgrees() throws Exception {
        TestBackend.sync("103");
        download(1, plain("1032"));
        // With the network switched off and metered streaming disallowed, streaming clip 0 throws
        // MeteredConnectionException, while the downloaded clip 1 still reads.
        TestBackend.network(false);
        PlaybackManager.getInstance().setAllowMeteredConnection(false);
        try {
            read(uri(0), 0);
            fail("streamed on a metered connection");
        } catch (MeteredConnectionException expected) {
        }
        assertArrayEquals(plain("1032"), read(uri(1), 0));
        PlaybackManager.getInstance().setAllowMeteredConnection(true);
        assertArrayEquals(plain("1031"), read(uri(0), 0));
        // PlaybackManager is a singleton, so the setting is put back to false after the check.
        PlaybackManager.getInstance().setAllowMeteredConnection(false);
    }
}
