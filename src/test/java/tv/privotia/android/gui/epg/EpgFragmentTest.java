/*
 * Checks that EpgFragment, hosted in a bare FragmentActivity, fetches the EPG and turns it into
 * one tab per day with today's tab selected. It also checks that each day fragment receives its
 * day title as an argument. openEpg resets the EpgManager singleton first, so the load happens
 * during each test.
 */
package tv.privotia.android.gui.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import tv.privotia.android.TestBackend;
import tv.privotia.android.api.epg.EpgManager;

@RunWith(RobolectricTestRunner.class)
public class EpgFragmentTest {


    /** Forgets the EPG an earlier test loaded into the EpgManager singleton. */
    static void freshEpg() {
        EpgManager.getInstance().mEpg = null;
        EpgManager.getInstance().mLastCheck = 0;
    }

    /** The EPG screen in an activity, with the backend stand-in up and no EPG loaded yet. */
    private static EpgFragment openEpg() throws Exception {
        TestBackend.start();
        freshEpg();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EpgFragment epg = new EpgFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, epg).commitNow();
        return epg;
    }

    @Test
    public void epgIsLoadedFromTheBackendAndListsTheDaysWithTheirShows() throws Exception {
        final EpgFragment epg = openEpg();
        // Before the load finishes, the adapter holds a single tab.
        assertEquals(1, epg.mTabAdapter.getCount());

        TestBackend.waitFor(20, () -> epg.mTabAdapter.getCount() > 1);
        assertTrue(Backend.requests().contains("GET http://epg.tvguide.example:80/media/epg/epg-eotv.json"));
        // 22 tabs with today at index 7 means seven days before today and fourteen after it.
        assertEquals(22, epg.mTabAdapter.getCount());
        int today = epg.mViewPager.getCurrentItem();
        assertEquals(7, today);
        // The title must end with today's day and month, two digits each and each followed by a
        // dot.
        String date = new SimpleDateFormat("dd.MM.").format(new Date());
        assertTrue(epg.mTabAdapter.getPageTitle(today).toString().endsWith(date));
        // Day fragments are registered only once the pager creates them, so the test waits before
        // reading today's adapter.
        TestBackend.waitFor(20, () -> epg.mTabAdapter.getRegisteredFragment(today) != null);
        EpgDayAdapter shows = ((EpgDayFragment) epg.mTabAdapter.getRegisteredFragment(today)).mEpgDayAdapter;
        assertEquals("Morning News", shows.mModel.getLine(0).title);
        assertEquals("Night Talk", shows.mModel.getLine(shows.getItemCount() - 1).title);
    }

    @Test
    public void theFirstDayIsShownOnceTheEpgHasLoaded() throws Exception {
        final EpgFragment epg = openEpg();
        TestBackend.waitFor(20, () -> epg.mTabAdapter.getCount() > 1);
        // Passing false skips the smooth scroll, so page 0 is selected at once.
        epg.mViewPager.setCurrentItem(0, false);
        TestBackend.waitFor(20, () -> epg.mTabAdapter.getRegisteredFragment(0) != null);
        assertEquals(epg.mTabAdapter.getPageTitle(0), epg.mTabAdapter.getRegisteredFragment(0).getArguments().getString(EpgFragment.DAY));
    }
}
