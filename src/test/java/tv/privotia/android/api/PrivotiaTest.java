/*
 * Tests the Privotia SDK against the backend under Robolectric. One test checks that a wrong
 * licence key is refused in a host that is not the app's own App. The other tests skip the licence
 * check by setting the setup flags directly. They cover listing shows, subscribing, downloading
 * and deleting videos, the data-change callbacks, auto download and the settings. Every callback
 * the SDK makes is recorded as a string in events, and assertions look for those strings. After
 * each test, resetTheSdk returns the shared Privotia object to an uninitialized state.
 */
package tv.privotia.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.privotia.android.TestBackend;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.program.ProgramActivity;
import tv.privotia.android.playlist.PrepareWorkerNoThread;
import tv.privotia.android.playlist.data.Cache;

@RunWith(RobolectricTestRunner.class)
public class PrivotiaTest {

    /**
     * Callback calls as strings such as "show added 106"; JUnit makes a new instance for each
     * test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Runs after every test: cleanup first, then stopping downloads so none carries into the next
     * test, then clearing the setup flags, context, startup callback, data callbacks, the show and
     * video maps and the App's glue objects.
     */
    @After
    public void resetTheSdk() {
        Privotia privotia = Privotia.getInstance();
        privotia.cleanup(RuntimeEnvironment.getApplication());
        DownloadController.getDownloadController().stopDownload();
        privotia.mSetup.isInitialized = false;
        privotia.mSetup.isReady = false;
        privotia.mSetup.hasError = false;
        privotia.mSetup.context = null;
        privotia.mStartupCompleteCallback = null;
        privotia.mPlaylist.mCallbacks.clear();
        privotia.mPlaylist.shows.clear();
        privotia.mPlaylist.showMap.clear();
        privotia.mPlaylist.videoMap.clear();
        App.appWrapper = null;
        App.appGlue = null;
    }

    /** The SDK in a host application that is not the app's own App. */
    @Test
    @Config(application = Application.class)
    public void aWrongLicenceKeyIsRefused() throws Exception {
        // Picasso keeps its instance in a static field named singleton; setting it to null by
        // reflection makes the next use build one for this test's application instead of reusing
        // an earlier one.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        Privotia privotia = Privotia.getInstance();
        // Any SDK call before initialize must throw NotInitializedException.
        try {
            privotia.listShows();
            fail("no SDK call before initialize");
        } catch (NotInitializedException expected) {
        }
        privotia.initialize(RuntimeEnvironment.getApplication(), new Privotia.AppGlue() {
            public String getLicenceKey() {
                return "wrong key";
            }

            public int getLicenceNumber() {
                return 1;
            }

            public String getTenantName() {
                return "privotia";
            }

            public Class getStartActivity() {
                return ProgramActivity.class;
            }

            public Intent getSettingIntent(Context context) {
                return null;
            }
        });
        privotia.setStartupCompleteListener(listener());
        // Polls up to 100 times 100 ms, 10 s in all, for the first startup callback.
        for (int i = 0; i < 100 && events.isEmpty(); i++) Thread.sleep(100);
        // Exactly one event, the failure with its message; a success or a second callback would
        // change the string.
        assertEquals("[failed no valid license]", events.toString());
        assertFalse(privotia.mSetup.isReady());
        assertEquals("no valid license", privotia.mSetup.getLastProblemMsg());
    }

    @Test
    public void behindTheLicenceCheckShowsVideosDownloadsAndSettingsWork() throws Exception {
        // Stops any download still running before the sync.
        DownloadController.getDownloadController().stopDownload();
        TestBackend.sync("101");
        Privotia privotia = Privotia.getInstance();
        // Setting both flags directly passes the licence check without initialize.
        privotia.mSetup.isInitialized = true;
        privotia.mSetup.isReady = true;
        privotia.setStartupCompleteListener(listener());
        privotia.addDataChangedListener(changes());
        // The client id the SDK reports is the pid that registration stored.
        assertEquals(Cache.getProps().getPid(), privotia.getClientId());

        assertTrue(privotia.listShows().contains(privotia.getShow("101")));
        // A null id gives null, not an exception.
        assertNull(privotia.getShow(null));

        privotia.subscribe("106", true);
        // Subscribing with true sets the slot's sync mode to 2; autoDownloadIsSwitchedOnAndOff
        // shows setAutoDownload choosing between 2 and 1.
        assertEquals(2, Cache.getSlot("106").getSyncMode());
        DownloadController.getDownloadController().stopDownload();
        // One sync after subscribing caches the clips of 106; idling the main looper then runs
        // what was posted to the main thread.
        new PrepareWorkerNoThread().run(false);
        shadowOf(Looper.getMainLooper()).idle();
        Show show = privotia.getShow("106");
        assertTrue(privotia.listShows().contains(show));
        Video video = show.getVideos().get(0);
        // Looking the video up by id gives the same object the show lists.
        assertSame(video, privotia.getVideo(video.getId()));

        privotia.dowloadVideo(video.getId());
        // Downloading sets the entry's manual download state to 2; deleting below sets it to 1 and
        // the download state to 0, and the video reads Deleted.
        assertEquals(Video.State.Loading, video.getState());
        assertEquals(2, Cache.getClipFromEntryId(video.localUrl).getEntry().getManualDownloadState());
        privotia.deleteVideo(video.getId());
        assertEquals(Video.State.Deleted, video.getState());
        assertEquals(1, Cache.getClipFromEntryId(video.localUrl).getEntry().getManualDownloadState());
        assertEquals(0, Cache.getClipFromEntryId(video.localUrl).getEntry().getDownloadState());

        privotia.unSubscribe("106");
        assertNull(privotia.getShow("106"));
        // Unsubscribing drops the show from the SDK but keeps the slot in the Cache, with slot
        // state 2.
        assertEquals(2, Cache.getSlot("106").getSlotState());
        // success comes first because the startup listener was set while the SDK was already
        // marked ready, before any data change.
        assertEquals("success", events.get(0));
        // Only membership is checked, not the order of these events.
        for (String e : new String[]{"show added 106", "video changed " + video.getId(), "video deleted " + video.getId(), "show deleted 106"}) {
            assertTrue(e + " in " + events, events.contains(e));
        }

        privotia.setMinStorage(700);
        privotia.setMinBatteryLevel(35);
        // Flips the current value so the setter really changes it; the value is then checked
        // against the app's PreferenceManager.
        privotia.setOnlySyncIfWifi(!privotia.isOnlySyncIfWifi());
        boolean wifiOnly = privotia.isOnlySyncIfWifi();
        privotia.setAutomaticallySync(false);
        assertEquals(700, privotia.getMinStorage());
        assertEquals(35, privotia.getMinBatteryLevel());
        assertEquals(wifiOnly, tv.privotia.android.util.PreferenceManager.isUseWifiOnly());
        assertFalse(privotia.isAutomaticallySync());
        // The storage location is InternalSdCard, since nothing in this test sets it.
        assertEquals(Privotia.StorageLocation.InternalSdCard, privotia.getStorageLocation());
    }

    /** The SDK behind its licence check, with this test's listener. */
    private Privotia ready() {
        Privotia privotia = Privotia.getInstance();
        privotia.mSetup.isInitialized = true;
        privotia.mSetup.isReady = true;
        privotia.addDataChangedListener(changes());
        return privotia;
    }

    @Test
    public void aDownloadStateChangeReachesTheHost() throws Exception {
        TestBackend.sync("101");
        Privotia privotia = ready();
        privotia.subscribe("106", true);
        DownloadController.getDownloadController().stopDownload();
        new PrepareWorkerNoThread().run(false);
        Video video = privotia.getShow("106").getVideos().get(0);
        // A one-byte file is written where the video's local path points, under the file system
        // root, before the download state is set.
        File file = new File(FileSystemController.getRoot() + video.localUrl);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        Cache.setDownloadState(Cache.getEntry(video.localUrl), 2); // as the download controller reports a finished file
        // Runs the main looper for up to 10 s until this video's change callback arrives; the
        // video then reads Loaded.
        TestBackend.waitFor(10, () -> events.contains("video changed " + video.getId()));
        assertEquals(Video.State.Loaded, video.getState());
    }

    @Test
    public void videosNewToAShowCanBeFound() throws Exception {
        // Loads the catalog first, then syncs with no slot booked, so show 106 enters only through
        // the subscribe below.
        TestBackend.catalog();
        TestBackend.sync();
        Privotia privotia = ready();
        privotia.subscribe("106", true);
        privotia.setStartupCompleteListener(listener()); // ready before the first sync of the show: it has no videos yet
        assertEquals(0, privotia.getShow("106").getVideos().size());
        DownloadController.getDownloadController().stopDownload();
        new PrepareWorkerNoThread().run(false);
        // After one sync the show has a video, and getVideo finds the same object, so a video
        // added to an existing show is also indexed by its id.
        Video video = privotia.getShow("106").getVideos().get(0);
        assertSame(video, privotia.getVideo(video.getId()));
        // This test started a catalog load, so it waits here for that load to finish.
        TestBackend.finishCatalogLoad();
    }

    @Test
    public void autoDownloadIsSwitchedOnAndOff() throws Exception {
        TestBackend.sync("101");
        Show show = ready().getShow("101");
        show.setAutoDownload(true);
        // Auto download on gives sync mode 2; off gives 1.
        assertEquals(2, Cache.getSlot("101").getSyncMode());
        show.setAutoDownload(false);
        assertEquals(1, Cache.getSlot("101").getSyncMode());
    }

    private Privotia.StartupCompleteCallback listener() {
        return new Privotia.StartupCompleteCallback() {
            public void onSuccess() {
                events.add("success");
            }

            public void onFailed(String message) {
                events.add("failed " + message);
            }
        };
    }

    /**
     * onShowChanged records nothing, so no assertion can see show changes.
     */
    private Privotia.DataChangedCallback changes() {
        return new Privotia.DataChangedCallback() {
            public void onShowAdded(Show show) {
                events.add("show added " + show.getId());
            }

            public void onShowChanged(Show show) {
            }

            public void onShowDeleted(Show show) {
                events.add("show deleted " + show.getId());
            }

            public void onVideoAdded(Video video, Show show) {
                events.add("video added " + video.getId());
            }

            public void onVideoChanged(Video video, Show show) {
                events.add("video changed " + video.getId());
            }

            public void onVideoDeleted(Video video, Show show) {
                events.add("video deleted " + video.getId());
            }
        };
    }
}
