/*
 * Puts a LivetvFragment into the flipper container of the legacy program screen. It checks that
 * the live cards change from the slot's single card to today's EPG shows once the EPG arrives. It
 * then checks that tapping a card starts PlayerActivity on the slot's live stream URL. The EPG
 * comes from Backend.setEpg, and the EpgManager singleton is reset so the fragment has to load it
 * during the test.
 */
package tv.privotia.android.gui.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.api.epg.EpgManager;
import tv.privotia.android.gui.player.PlayerActivity;
import tv.privotia.android.gui.program.ProgramActivityOld;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class LivetvFragmentTest {


    /** The live-TV flipper of the legacy program screen (its EoTv variant) shows today's shows; a card opens the live stream. */
    @Test
    public void liveCardsShowTodaysShowsAndOpenTheLivePlayer() throws Exception {
        TestBackend.sync("101");
        // both shows run past midnight, so today's list holds them at any hour of any day
        Backend.setEpg("*|20:15|02:00|Late Movie|A film to end the day.||", "*|23:30|00:15|Night Talk|Conversations after dark.||");
        String live = "https://img.cdn.example/media/live/eotv.m3u8";
        Cache.getSlot("101").setUrlLivetv(live);
        // Same reset as EpgFragmentTest.freshEpg, so the single-card state before the load can be
        // observed.
        EpgManager.getInstance().mEpg = null;
        EpgManager.getInstance().mLastCheck = 0;
        PreferenceManager.setUserHasSeenCurrentPrivacyVersion();
        ProgramActivityOld program = Robolectric.buildActivity(ProgramActivityOld.class).setup().get();
        final LivetvFragment flipper = new LivetvFragment();
        program.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_flipper, flipper).commitNow();
        // The model object itself is kept. The wait below compares by reference and ends when the
        // adapter holds a different model object, not when its contents change.
        final LivetvDataModel beforeLoad = flipper.mAdapter.mLivetvDataModel;
        assertEquals("the slot's own card until the EPG is loaded", 1, beforeLoad.getItemCount());

        TestBackend.waitFor(20, () -> flipper.mAdapter.mLivetvDataModel != beforeLoad);
        // Draining the looper lets the RecyclerView bind the new cards, so a view holder exists
        // for position 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, flipper.mAdapter.getItemCount());
        assertEquals("Late Movie", flipper.mAdapter.getItemTitle(0));
        assertEquals("Night Talk", flipper.mAdapter.getItemTitle(1));
        RecyclerView.ViewHolder card = flipper.mRecyclerView.findViewHolderForAdapterPosition(0);
        ((FlipperLivestreamObjectHolder) card).slotCard1.performClick();

        Intent play = shadowOf(program).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The URL set on slot 101 above travels as the intent's data rather than as an extra.
        assertEquals(live, play.getDataString());
        assertTrue(play.getBooleanExtra(PlayerActivity.LIVE_STREAMING_EXTRA, false));
        assertEquals("101", play.getStringExtra(PlayerActivity.LIVE_STREAM_SLOT_ID_EXTRA));
    }
}
