/*
 * Checks Catalog lookups after a parsed catalog document is loaded with the base path "base/". It
 * covers name-to-id resolution for slots and providers, slot lists ordered by priority, stations,
 * preview urls prefixed with that base, and the explore list, which leaves out some booked slots.
 * The catalog XML and the ids helper come from CatalogXmlParserTest.
 */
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

    /**
     * Parses the shared test catalog and hands it to a fresh Catalog with "base/" as the prefix
     * for relative urls.
     */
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
        // A Catalog with nothing loaded returns an empty search result instead of failing.
        assertEquals("[]", new Catalog().searchSlots("news").toString());
    }

    @Test
    public void listsSortedSlotsVisibleStationsAndExploreWithoutBookedSlots() throws Exception {
        Catalog catalog = loaded();
        assertEquals("[1, 3, 2]", CatalogXmlParserTest.ids(catalog.getSlots("200")).toString());
        assertEquals("[2, 1]", CatalogXmlParserTest.ids(catalog.loadStationSlots("7")).toString());
        assertEquals("[7]", CatalogXmlParserTest.ids(catalog.getStations()).toString());
        // A relative preview url is prefixed with the base passed to onCatalogLoaded, so "x.png"
        // becomes "base/x.png".
        assertEquals("base/x.png", catalog.getPreviewUrl(new tv.privotia.android.core.data.catalog.Slot() {{ setPreviewUrl("x.png"); }}));

        // Slots 1 and 3 are both subscribed, but with sync modes 0 and 1. The explore list keeps 1
        // and 2 and drops only slot 3, the one with mode 1.
        PlaylistController.addSubscribedSlot("1");
        Cache.setSlotSyncMode(Cache.getSlot("1"), 0);
        PlaylistController.addSubscribedSlot("3");
        Cache.setSlotSyncMode(Cache.getSlot("3"), 1);
        assertEquals("[1, 2]", CatalogXmlParserTest.ids(catalog.getExploreSlots()).toString());
    }

    @Test
    public void slotsAndThemesSortByOrderPrioAsNumbers() throws Exception {
        // Two existing priorities become the two-digit 10 and the one-digit 9, and themes 400 and
        // 500 are added under 200 with priorities 9 and 10, so the expected orders depend on how
        // these values are compared.
        String xml = CatalogXmlParserTest.CATALOG.replace("<pi>1</pi>", "<pi>10</pi>").replace("<pi>3</pi>", "<pi>9</pi>").replace("</cat>",
                "<c><id>400</id><ti>A</ti><sl>a</sl><cis>200</cis><pi>9</pi></c><c><id>500</id><ti>B</ti><sl>b</sl><cis>200</cis><pi>10</pi></c></cat>");
        Catalog catalog = new Catalog();
        catalog.onCatalogLoaded(CatalogXmlParserTest.parse("client_catalog.xml", xml, "r"), "base/");
        assertEquals("[2, 1, 3]", CatalogXmlParserTest.ids(catalog.getSlots("200")).toString());
        assertEquals("[100, 500, 400]", CatalogXmlParserTest.ids(catalog.getThemes()).toString());
    }
}
