/*
 * Checks DeepLinkManager routing from ProgramActivity and which URL shapes canHandleDeepLink
 * accepts. The routes cover web and custom-scheme links to a slot and clip, a provider by id or by
 * name, a named slot, a debug dialog and the content screen. After each link the started intent is
 * taken from the launching activity's shadow, so each assertion reads the intent queued by the
 * call just before it.
 */
package tv.privotia.android.gui.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.gui.catalog.slots.CatalogSlotsActivity;
import tv.privotia.android.gui.slot.SlotActivity;
import tv.privotia.android.util.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private static final String WEB = "https://www.mediaapp.example";

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        TestBackend.catalog();
        TestBackend.sync("101");
        PreferenceManager.setUserHasSeenCurrentPrivacyVersion();
        ProgramActivity activity = Robolectric.buildActivity(ProgramActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(WEB + "/openshow/102/clip-1021"))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult slot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SlotActivity.class.getName(), slot.intent.getComponent().getClassName());
        // The slot page is started for a result with request code 1001, and the clip id is the
        // digits after "clip-".
        assertEquals(1001, slot.requestCode);
        assertEquals("102", slot.intent.getStringExtra("mSlotId"));
        assertEquals("1021", slot.intent.getStringExtra("mClipId"));

        // The custom scheme with path provider/11 opens the provider listing, with the id passed
        // as PROVIDER_ID.
        assertTrue(DeepLinkManager.parseLinkAndStartActivity(activity, "mediaapp://www.mediaapp.example/provider/11", true));
        Intent provider = shadowOf(activity).getNextStartedActivity();
        assertEquals(CatalogSlotsActivity.class.getName(), provider.getComponent().getClassName());
        assertEquals("11", provider.getStringExtra(ProgramActivity.PROVIDER_ID));

        // This link shows a dialog instead of starting an activity, so the looper is idled and the
        // latest dialog is read.
        assertTrue(DeepLinkManager.parseLinkAndStartActivity(activity, WEB + "/debuginfo/tooltips", true));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog debug = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.debuginfo_tooltips_dialog_title), shadowOf(debug).getTitle().toString());

        // A provider addressed by name resolves to its id, here knowledge-tv to 12, and the
        // launching activity stays open.
        assertTrue(DeepLinkManager.parseLinkAndStartActivity(activity, WEB + "/content/provider/knowledge-tv", true));
        assertEquals("12", shadowOf(activity).getNextStartedActivity().getStringExtra(ProgramActivity.PROVIDER_ID));
        assertFalse(activity.isFinishing());
        // A slot addressed by name opens the slot page as a fresh task with exactly NEW_TASK and
        // CLEAR_TASK set, and the launching activity finishes.
        assertTrue(DeepLinkManager.parseLinkAndStartActivity(activity, WEB + "/content/slot/wild-nature", true));
        Intent named = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlotActivity.class.getName(), named.getComponent().getClassName());
        assertEquals("103", named.getStringExtra("mSlotId"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, named.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contentLinkOpensOnlyTheLegacyProgramScreen() throws Exception {
        TestBackend.catalog();
        PreferenceManager.setUserHasSeenCurrentPrivacyVersion();
        ProgramActivity activity = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing what the launch itself started leaves only what the /content link starts.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(DeepLinkManager.parseLinkAndStartActivity(activity, WEB + "/content", true));
        assertEquals(ProgramActivityOld.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second read returning null shows the link started exactly one activity.
        assertNull("no catalog screen on top of it", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linkParsingBranches() {
        // isDeepLink goes by scheme and host: the custom scheme counts with any host, and the
        // app's web host counts over http as well as https.
        assertTrue(DeepLinkManager.isDeepLink("mediaapp://any/thing"));
        assertTrue(DeepLinkManager.isDeepLink("http://www.mediaapp.example/openshow/1"));
        assertFalse(DeepLinkManager.isDeepLink("https://www.other.example/openshow/1"));

        assertTrue(DeepLinkManager.canHandleDeepLink(WEB + "/openshow/101"));
        // A clip part must be "clip-" followed by digits only; a second dash, no digits or another
        // prefix is rejected.
        assertTrue(DeepLinkManager.canHandleDeepLink(WEB + "/openshow/101/clip-1011"));
        assertFalse(DeepLinkManager.canHandleDeepLink(WEB + "/openshow/101/clip-10-11"));
        assertFalse(DeepLinkManager.canHandleDeepLink(WEB + "/openshow/101/clip-"));
        assertFalse(DeepLinkManager.canHandleDeepLink(WEB + "/openshow/101/video-1011"));
        assertFalse(DeepLinkManager.canHandleDeepLink(WEB + "/openshow"));
        // A provider path takes only an id, and debuginfo accepts only named pages such as
        // remoteconfig and tooltips.
        assertTrue(DeepLinkManager.canHandleDeepLink(WEB + "/provider/11"));
        assertFalse(DeepLinkManager.canHandleDeepLink(WEB + "/provider/11/slots"));
        assertTrue(DeepLinkManager.canHandleDeepLink(WEB + "/debuginfo/remoteconfig"));
        assertFalse(DeepLinkManager.canHandleDeepLink(WEB + "/debuginfo/other"));
        // recommend and ticket paths are rejected even when the second argument is true.
        assertFalse(DeepLinkManager.canHandleDeepLink(WEB + "/recommend/101", true));
        assertFalse(DeepLinkManager.canHandleDeepLink(WEB + "/ticket/1", true));

        assertTrue("unknown web paths take the default", DeepLinkManager.canHandleDeepLink(WEB + "/unknown", true));
        assertFalse(DeepLinkManager.canHandleDeepLink(WEB + "/unknown", false));
        assertFalse("custom-scheme links never default to supported", DeepLinkManager.canHandleDeepLink("mediaapp://x/unknown", true));
        // An empty path after the custom-scheme host is rejected as well.
        assertFalse(DeepLinkManager.canHandleDeepLink("mediaapp://x/", true));
    }
}
