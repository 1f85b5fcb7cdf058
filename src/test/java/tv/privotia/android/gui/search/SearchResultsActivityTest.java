/*
 * Robolectric test of SearchResultsActivity: a search for "kitchen" must list only slot 106, and
 * tapping its card must open SlotActivity with that id. A second search delivered through
 * onNewIntent with a two-letter term must show the minimum-three-characters message. The `search`
 * helper builds the ACTION_SEARCH intent, and the list helpers come from CatalogBrowseTest.
 */
package tv.privotia.android.gui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.gui.catalog.channels.CatalogBrowseTest;
import tv.privotia.android.gui.slot.SlotActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivityTest {

    @Test
    public void queryListsMatchingSlotsAndOpensSlotPage() throws Exception {
        TestBackend.catalog();
        SearchResultsActivity activity = Robolectric.buildActivity(SearchResultsActivity.class, search("kitchen")).setup().get();
        // Results load asynchronously, so the shared catalog helper waits until the list has items
        // before the model is read.
        RecyclerView list = CatalogBrowseTest.waitForItems(activity.getWindow().getDecorView());
        CatalogFragmentSearch fragment = (CatalogFragmentSearch) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_catalog_search_result);
        assertEquals("[106]", CatalogBrowseTest.slotIds(fragment.mAdapter.mModel).toString());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.slotCard1).performClick();
        Intent slotPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlotActivity.class.getName(), slotPage.getComponent().getClassName());
        assertEquals("106", slotPage.getStringExtra("mSlotId"));

        // A new query arrives in the same activity through onNewIntent, as a repeated search
        // would.
        activity.onNewIntent(search("ki"));
        assertEquals(activity.getString(R.string.search_term_min_three_character), ((TextView) activity.findViewById(R.id.text)).getText().toString());
    }

    /**
     * Carries the term as SearchManager.QUERY. The explicit package and class name address the
     * intent to SearchResultsActivity.
     */
    static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
                .setClassName("tv.privotia.android", SearchResultsActivity.class.getName());
    }
}
