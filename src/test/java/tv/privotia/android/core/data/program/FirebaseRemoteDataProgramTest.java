/*
 * Tests how the user's program and user data are mirrored to the Firebase database under
 * /user-slots/<uid> and /user-data/<uid>. signIn signs in with a custom token whose payload holds
 * the uid u1, forces the login flag and replaces the program and user singletons. signOut resets
 * all of them after each test. Each test syncs slots through the test backend, checks what was
 * written using read, and writes changed values back to see the cache follow.
 */
package tv.privotia.android.core.data.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.privotia.android.TestBackend;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.PlaylistController;
import tv.privotia.android.core.data.user.User;
import tv.privotia.android.core.data.user.UserData;
import tv.privotia.android.playlist.PrepareWorkerNoThread;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRemoteDataProgramTest {

    @After
    public void signOut() throws Exception {
        // Clears the forced login flag that signIn sets through overRideHasLogin.
        AppConfiguration.getInstance().mOverRideHasLogin = null;
        // FirebaseAuth keeps its instance in a static field. Nulling it by reflection makes the
        // next getInstance start signed out.
        Field auth = FirebaseAuth.class.getDeclaredField("instance");
        auth.setAccessible(true);
        auth.set(null, null);
        FirebaseRemoteDataProgram.instance = new FirebaseRemoteDataProgram();
        User.instance = null;
    }

    private static void signIn() throws Exception {
        // The token has three dot-separated parts. The middle one is URL-safe base64 without
        // padding and carries the uid u1 that the paths below use.
        String payload = Base64.encodeToString("{\"uid\":\"u1\"}".getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        assertTrue(FirebaseAuth.getInstance().signInWithCustomToken("e30." + payload + ".x").isSuccessful());
        AppConfiguration.getInstance().overRideHasLogin();
        // Fresh singletons are created so the program and the user pick up the signed-in account.
        FirebaseRemoteDataProgram.instance = new FirebaseRemoteDataProgram();
        User.instance = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void programAndUserDataAreStoredAndReadBack() throws Exception {
        signIn();
        // Any running download is stopped so the sync below is not turned away.
        DownloadController.getDownloadController().stopDownload();
        TestBackend.sync("101");
        ProgramData stored = read("/user-slots/u1").getValue(ProgramData.class);
        // The stored ChangeDate equals the last remote sync time kept in preferences.
        assertEquals(PreferenceManager.getKeyLastRemoteProgramSync(), stored.ChangeDate);
        SlotData slot = stored.Program.get("101");

        // LastViewed and ChangeDate are raised to make the remote copy newer.
        // updateCacheWithRemoteValues then copies LastViewed into the slot's last opened time and
        // ChangeDate into the preference.
        slot.LastViewed += 4242;
        stored.ChangeDate += 1000;
        FirebaseDatabase.getInstance().getReference("/user-slots/u1").setValue(stored.toMap());
        shadowOf(Looper.getMainLooper()).idle();
        RemoteDataProgram.getInstance().updateCacheWithRemoteValues();
        assertEquals(slot.LastViewed, Cache.getSlot("101").getLastOpened());
        assertEquals(stored.ChangeDate, PreferenceManager.getKeyLastRemoteProgramSync());

        // Logging in writes the user data, including the cache's pid.
        User.onLoggedIn("u1");
        UserData user = read("/user-data/u1").getValue(UserData.class);
        assertEquals(Cache.getProps().getPid(), user.Pid);
        FirebaseDatabase.getInstance().getReference("/user-data/u1/Name").setValue("Ann");
        final User[] changed = new User[1];
        // The listener fires once the main looper runs. It receives the instance now held in
        // User.instance, carrying the name Ann written just before.
        User.requestInstance("u1", new User.OnUserChangedListener() {
            @Override
            public void onUserChanged(User u) {
                changed[0] = u;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(User.instance, changed[0]);
        assertEquals("Ann", changed[0].getName());
        assertTrue(changed[0].hasValidPid());
    }

    @Test
    public void aSlotOrClipGoneFromTheCacheLeavesTheRemoteProgram() throws Exception {
        signIn();
        DownloadController.getDownloadController().stopDownload();
        TestBackend.sync("101", "102");
        assertTrue(read("/user-slots/u1").getValue(ProgramData.class).Program.containsKey("101"));

        // Removing slot 101 and running the worker drops it from the remote program, while 102
        // stays.
        RemoteDataProgram.getInstance().removeSlot("101", true);
        new PrepareWorkerNoThread().run(false);
        shadowOf(Looper.getMainLooper()).idle();
        ProgramData stored = read("/user-slots/u1").getValue(ProgramData.class);
        assertEquals("[102]", stored.Program.keySet().toString());

        // A clip id the cache does not have is added to slot 102 remotely. The next run removes
        // it, leaving that slot's clip map empty.
        ClipData gone = new ClipData();
        gone.LastViewDate = 1;
        stored.Program.get("102").Clips.put("9999s102", gone);
        FirebaseDatabase.getInstance().getReference("/user-slots/u1").setValue(stored.toMap());
        shadowOf(Looper.getMainLooper()).idle();
        TestBackend.awaitStopNotifications(); // a late stop from the run before would stop this one
        new PrepareWorkerNoThread().run(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(read("/user-slots/u1").getValue(ProgramData.class).Program.get("102").Clips.isEmpty());
    }

    @Test
    public void aSlotBookedAfterTheProgramWasEmptiedIsStoredAgain() throws Exception {
        signIn();
        DownloadController.getDownloadController().stopDownload();
        TestBackend.sync("101");
        RemoteDataProgram.getInstance().removeSlot("101", true);
        new PrepareWorkerNoThread().run(false);
        shadowOf(Looper.getMainLooper()).idle();

        // After the program was emptied, a newly subscribed slot is still written by the next run.
        PlaylistController.addSubscribedSlot("102");
        TestBackend.awaitStopNotifications(); // a late stop from the run before would stop this one
        new PrepareWorkerNoThread().run(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[102]", read("/user-slots/u1").getValue(ProgramData.class).Program.keySet().toString());
    }

    @Test
    public void signingInWhileTheAccountsDataLoadsKeepsItsName() throws Exception {
        signIn();
        // The name is in the database before onLoggedIn runs. Logging in must keep the name and
        // still add the pid.
        FirebaseDatabase.getInstance().getReference("/user-data/u1/Name").setValue("Ann");
        shadowOf(Looper.getMainLooper()).idle();
        User.onLoggedIn("u1");
        UserData user = read("/user-data/u1").getValue(UserData.class);
        assertEquals("Ann", user.Name);
        assertNotNull(user.Pid);
    }

    /**
     * Registers a listener and idles the main looper so the current value arrives before
     * returning. The path must exist, and a failed assertion names it.
     */
    private static DataSnapshot read(String path) {
        final DataSnapshot[] value = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(path, value[0].exists());
        return value[0];
    }
}
