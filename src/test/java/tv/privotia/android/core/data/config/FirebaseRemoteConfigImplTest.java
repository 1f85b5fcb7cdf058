/*
 * Checks that RemoteConfig answers from its built-in defaults until values are fetched, then from
 * the fetched values, while keys that were not published keep their defaults. The test points
 * FirebaseRemoteConfig at a properties file through the firebase.remoteconfig.template system
 * property. It also clears the FirebaseRemoteConfig singleton by reflection so a new instance
 * reads that file. The finally block restores the property and the singleton so later tests see
 * the app's instance again.
 */
package tv.privotia.android.core.data.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRemoteConfigImplTest {

    /**
     * Set by the listener to the config that finished fetching.
     */
    private RemoteConfig fetched;
    /** Held here: the config keeps its listeners weakly. */
    private final RemoteConfig.OnConfigFetchedListener listener = new RemoteConfig.OnConfigFetchedListener() {
        @Override
        public void onConfigFetched(RemoteConfig config) {
            fetched = config;
        }
    };

    @Test
    public void flagsComeFromTheDefaultsUntilPublishedValuesAreFetched() throws Exception {
        RemoteConfig defaults = RemoteConfig.getInstance();
        assertTrue(defaults instanceof FirebaseRemoteConfigImpl);
        assertEquals("ia_flipper", defaults.getFlipperName());
        assertFalse(defaults.isShowDisplayAds());
        assertArrayEquals(new int[0], defaults.getKeyDisplayAdCampaignIdsAsArray());
        assertNull(defaults.getAbTestDefaultGroup());

        File published = File.createTempFile("remote-config", ".properties");
        Files.write(published.toPath(), "Flipper=ab_flipper\nShowDisplayAds=1\nDisplayAdCampaignIds=12,x,7\nAB_REPLACE_DEFAULT_GROUP=3\n"
                .getBytes(StandardCharsets.UTF_8));
        Field instance = FirebaseRemoteConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The app's instance is kept here so finally can put it back.
        Object appInstance = instance.get(null);
        System.setProperty("firebase.remoteconfig.template", published.getPath());
        try {
            instance.set(null, null);
            FirebaseRemoteConfigImpl config = new FirebaseRemoteConfigImpl();
            config.addOnConfigFetchedListener(listener);
            // Idling the main looper delivers the fetch result and the listener call.
            shadowOf(Looper.getMainLooper()).idle();

            assertSame(config, fetched);
            assertEquals("ab_flipper", config.getFlipperName());
            assertTrue(config.isShowDisplayAds());
            // The non-numeric x becomes -1 and keeps its place in the array.
            assertArrayEquals(new int[]{12, -1, 7}, config.getKeyDisplayAdCampaignIdsAsArray());
            assertEquals("3", config.getAbTestDefaultGroup());
            assertEquals("not published: the default", 10, config.getFlipperDelaySec());
        } finally {
            System.clearProperty("firebase.remoteconfig.template");
            instance.set(null, appInstance);
            published.delete();
        }
    }
}
