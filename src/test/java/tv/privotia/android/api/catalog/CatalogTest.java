package tv.privotia.android.api.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.privotia.android.controller.PlaylistController;
import tv.privotia.android.core.data.catalog.CatalogXmlParserTest;
import tv.privotia.android.playlist.data.Cache;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    static Catalog loaded() throws Exception {
        Catalog catalog = new Catalog();
        catalog.onCatalogLoaded(CatalogXmlParserTest.parse("client_catalog.xml", CatalogXmlParserTest.CATALOG, "r"), "base/");
        return catalog;
    }

    @Test
    public void resolvesLinkNamesAndKnowsProvidersAfterwards() throws Exception {
        Catalog catalog = loaded();
        assertEquals("2", catalog.getSlotIdForName("sports-news"));
        assertEquals("7", catalog.getProviderIdForName("seven"));
        assertTrue(catalog.hasProvider("7"));
        assertTrue(!catalog.hasProvider("9"));
        assertEquals("[]", new Catalog().searchSlots("news").toString());
    }

    @Test
    public void listsSortedSlotsVisibleStationsAndExploreWithoutBookedSlots() throws Exception {
        Catalog catalog = loaded();
        assertEquals("[1, 3, 2]", CatalogXmlParserTest.ids(catalog.getSlots("200")).toString());
        assertEquals("[2, 1]", CatalogXmlParserTest.ids(catalog.loadStationSlots("7")).toString());
        assertEquals("[7]", CatalogXmlParserTest.ids(catalog.getStations()).toString());
        assertEquals("base/x.png", catalog.getPreviewUrl(new tv.privotia.android.core.data.catalog.Slot() {{ setPreviewUrl("x.png"); }}));

        PlaylistController.addSubscribedSlot("1");
        Cache.setSlotSyncMode(Cache.getSlot("1"), 0);
        PlaylistController.addSubscribedSlot("3");
        Cache.setSlotSyncMode(Cache.getSlot("3"), 1);
        assertEquals("[1, 2]", CatalogXmlParserTest.ids(catalog.getExploreSlots()).toString());
    }
}
