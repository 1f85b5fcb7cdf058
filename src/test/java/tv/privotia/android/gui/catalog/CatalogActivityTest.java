/*
 * Loads a catalog from the backend, opens the catalog screen and checks its five tabs in order. It
 * then checks that a card in the first explore row opens the slot page for that slot, that the
 * toolbar has a search view, and that the drawer's home entry starts the old program screen and
 * finishes this one.
 */
package tv.privotia.android.gui.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.gui.catalog.channels.CatalogBrowseTest;
import tv.privotia.android.gui.catalog.explore.CatalogFragmentExplore;
import tv.privotia.android.gui.program.ProgramActivityOld;
import tv.privotia.android.gui.slot.SlotActivity;

@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {

    @Test
    public void showsCatalogTabsWithDrawerAndSearch() throws Exception {
        // The catalog is prepared before the activity is built.
        TestBackend.catalog();
        CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < activity.mTabLayout.getTabCount(); i++) tabs.add(activity.mTabLayout.getTabAt(i).getText().toString());
        assertEquals("[Explore, New, Top, Categories, Stations]", tabs.toString());

        // CatalogBrowseTest.waitForItems waits until the list in the explore fragment's view has
        // items before any of them is clicked.
        RecyclerView explore = CatalogBrowseTest.waitForItems(activity.mTabAdapter.getItem(0).getView());
        explore.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.slotCard1).performClick();
        Intent slotPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlotActivity.class.getName(), slotPage.getComponent().getClassName());
        // The expected slot id is read back from the explore adapter at (0, 1), so it follows
        // whatever catalog the backend served.
        assertEquals(((CatalogFragmentExplore) activity.mTabAdapter.getItem(0)).mAdapter.getSlotId(0, 1), slotPage.getStringExtra("mSlotId"));
        // The default is true, so a missing extra also fails; the slot page must be told it was
        // not opened from the program screen.
        assertFalse(slotPage.getBooleanExtra("IS_FROM_PROGRAM", true));

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.search).getActionView() instanceof SearchView);

        NavigationView nav = activity.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's handler as a tap would.
        nav.getMenu().performIdentifierAction(R.id.nav_home, 0);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgramActivityOld.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
