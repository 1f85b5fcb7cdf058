/*
 * Walks the catalog's browse path across three screens. A category card on the Categories tab of
 * CatalogActivity starts CatalogChannelActivity, a channel card there starts CatalogSlotsActivity,
 * and a slot card starts SlotActivity. Each hop reads the intent the previous screen started and
 * builds the next activity from that intent, so the extras asserted at one step are what drive the
 * next. The static helpers are public so other tests can use them: waitForItems polls until a list
 * has items and lays it out, slotIds flattens a slots model, and texts gathers visible text.
 */
package tv.privotia.android.gui.catalog.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.gui.catalog.CatalogActivity;
import tv.privotia.android.gui.catalog.slots.CatalogSlotsActivity;
import tv.privotia.android.gui.catalog.slots.SlotsDataModel;
import tv.privotia.android.gui.slot.SlotActivity;

@RunWith(RobolectricTestRunner.class)
public class CatalogBrowseTest {

    @Test
    public void categoryShowsChannelsThenSlotsThenOpensSlotPage() throws Exception {
        TestBackend.catalog();
        CatalogActivity tabs = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        // The tab is found by its title rather than a fixed index; indexOf gives -1 if no tab
        // carries that title.
        int categories = tabs.mTabAdapter.mFragmentTitles.indexOf("Categories");
        tabs.mViewPager.setCurrentItem(categories);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView themes = waitForItems(tabs.mTabAdapter.getItem(categories).getView());
        themes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.slotCard1).performClick();
        Intent start = shadowOf(tabs).getNextStartedActivity();
        assertEquals(CatalogChannelActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("1", start.getStringExtra("categoryId"));

        CatalogChannelActivity channels = Robolectric.buildActivity(CatalogChannelActivity.class, start).setup().get();
        RecyclerView list = waitForItems(channels.getWindow().getDecorView());
        assertEquals("Topics", channels.getSupportActionBar().getTitle());
        List<String> titles = texts(list);
        assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("News", "Knowledge", "Audio")));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.slotCard1).performClick();
        Intent slotsIntent = shadowOf(channels).getNextStartedActivity();
        assertEquals(CatalogSlotsActivity.class.getName(), slotsIntent.getComponent().getClassName());
        assertEquals("21", slotsIntent.getStringExtra("channelId"));

        CatalogSlotsActivity slots = Robolectric.buildActivity(CatalogSlotsActivity.class, slotsIntent).setup().get();
        RecyclerView slotList = waitForItems(slots.getWindow().getDecorView());
        assertEquals("News", slots.getSupportActionBar().getTitle());
        // Ids come out row by row, slot1 to slot3, so the first card clicked below must open slot
        // "102".
        assertEquals("[102, 101]", slotIds(slots.mAdapter.mModel).toString());
        slotList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.slotCard1).performClick();
        Intent slotPage = shadowOf(slots).getNextStartedActivity();
        assertEquals(SlotActivity.class.getName(), slotPage.getComponent().getClassName());
        assertEquals("102", slotPage.getStringExtra("mSlotId"));

        // A provider listing is opened straight from an intent carrying providerId instead of
        // channelId. The same activity then lists that provider's slots under the provider's name.
        Intent provider = new Intent(slots, CatalogSlotsActivity.class).putExtra("providerId", "12");
        CatalogSlotsActivity providerSlots = Robolectric.buildActivity(CatalogSlotsActivity.class, provider).setup().get();
        waitForItems(providerSlots.getWindow().getDecorView());
        assertEquals("Knowledge TV", providerSlots.getSupportActionBar().getTitle());
        assertEquals("[103, 104, 106]", slotIds(providerSlots.mAdapter.mModel).toString());
    }

    /**
     * Polls up to 100 rounds. Each round drains the main looper, then sleeps 100 ms of real time
     * so background loading can post its results, which gives about 10 s before the
     * AssertionError. Once the adapter has items, the list is measured and laid out at an exact
     * 1080 by 1920. A RecyclerView creates no view holders before layout, so
     * findViewHolderForAdapterPosition would otherwise return null.
     */
    public static RecyclerView waitForItems(View root) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = root.findViewById(R.id.my_recycler_view);
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                return list;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no items in " + root);
    }

    /**
     * Each Line holds up to three slots and empty positions are null and skipped. For example, a
     * line of 102, 101 and null yields [102, 101].
     */
    public static List<String> slotIds(SlotsDataModel model) {
        List<String> ids = new ArrayList<String>();
        for (SlotsDataModel.Line l : model.mList) {
            for (Slot s : new Slot[]{l.slot1, l.slot2, l.slot3}) if (s != null) ids.add(s.getId());
        }
        return ids;
    }

    /**
     * Depth first; a TextView counts when its own visibility is VISIBLE, and the visibility of its
     * ancestors is not checked.
     */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
