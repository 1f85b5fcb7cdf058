/*
 * A single Robolectric walk through ProgramActivity's frame around the grid. It checks the six tab
 * titles in order, the FAB that shows away from the home tab and brings the pager back to it, the
 * search action view in the toolbar, and the drawer items. Each drawer item is triggered through
 * the menu, and what it started is read back from the application's shadow.
 */
package tv.privotia.android.gui.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.gui.settings.PrivacyPolicyActiviy;
import tv.privotia.android.gui.settings.SettingsActivity;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.download.DownloadService;

@RunWith(RobolectricTestRunner.class)
public class ProgramScreenTest {

    @Test
    public void programScreenShowsTabsDrawerSearchAndFab() throws Exception {
        TestBackend.catalog();
        TestBackend.sync("101");
        PreferenceManager.setUserHasSeenCurrentPrivacyVersion();
        // Started activities and services are read from the application's shadow, which sees
        // everything the drawer items start.
        Application app = RuntimeEnvironment.getApplication();
        ProgramActivity activity = Robolectric.buildActivity(ProgramActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertEquals(Arrays.asList(activity.getString(R.string.tab_label_home), activity.getString(R.string.tab_label_explore),
                activity.getString(R.string.tab_label_new), activity.getString(R.string.tab_label_top),
                activity.getString(R.string.tab_label_categories), activity.getString(R.string.tab_label_stations)), titles);

        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Switching to the third page without smooth scrolling makes the change take effect at
        // once.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Away from the home tab the FAB is shown. Its click must bring the pager back to page 0,
        // after which the FAB hides.
        assertTrue(activity.mFab.isOrWillBeShown());
        activity.mFab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.mFab.isOrWillBeHidden());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.search).getActionView() instanceof SearchView);

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // performIdentifierAction triggers the same selection a tap on the drawer item would.
        drawer.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        drawer.performIdentifierAction(R.id.nav_privacy, 0);
        assertEquals(PrivacyPolicyActiviy.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        drawer.performIdentifierAction(R.id.nav_send, 0);
        // The feedback item starts a wrapper intent with the mail intent in EXTRA_INTENT, as a
        // chooser carries it. The first recipient must be the supportEmailAdress string.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.supportEmailAdress), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        drawer.performIdentifierAction(R.id.nav_vote, 0);
        // The vote item must start a VIEW intent that carries a data URI.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertNotNull(store.getData());
        drawer.performIdentifierAction(R.id.nav_sync, 0);
        // Starting a sync renames the drawer item to the action_sync_starting text and starts
        // DownloadService, while the program screen stays open.
        assertEquals(activity.getString(R.string.action_sync_starting), drawer.findItem(R.id.nav_sync).getTitle().toString());
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }
}
