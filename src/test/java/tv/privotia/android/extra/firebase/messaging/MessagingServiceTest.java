/*
 * Checks that creating the extra manager stores the Firebase instance token in the Cache once the
 * main looper has run, and that the messaging service's onNewToken replaces the stored token.
 */
package tv.privotia.android.extra.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.privotia.android.extra.ExtraManagerImpl;
import tv.privotia.android.playlist.data.Cache;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Test
    public void theInstanceTokenAndEachNewTokenAreStoredInTheCache() {
        // Cleared first, so a non-null value afterwards can only come from this manager.
        Cache.setFirebaseToken(null);
        new ExtraManagerImpl();
        // Runs any work the manager posted to the main looper before the token is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Cache.getFirebaseToken());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Cache.getFirebaseToken());

        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onNewToken("token-2");
        assertEquals("token-2", Cache.getFirebaseToken());
    }
}
