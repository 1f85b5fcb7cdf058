/*
 * Tests CatalogXmlParser on catalog XML packed in a zip. The zip helper writes a readme.txt entry
 * ahead of the catalog, so the parser must pick the catalog entry by its name. CATALOG holds two
 * providers, three slots and four channels whose id lists mix spaces, unknown ids and an empty
 * list. The tests cover which references survive binding, when the file-based constructor reuses
 * or rebuilds its unzipped copy, and how search matches and ranks slots.
 */
package tv.privotia.android.core.data.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tv.privotia.android.hotsplots.HotsplotsHelper;

@RunWith(RobolectricTestRunner.class)
public class CatalogXmlParserTest {

    /**
     * Channel 100 lists 200, x and 999, and only 200 resolves. Channel 200 lists slots with spaces
     * and an unknown 404, and features 3 and 1. Channel 300 has an empty slot list.
     */
    public static final String CATALOG = "<cat>"
            + "<p><id>7</id><na>Seven</na><or>2</or><v>true</v><nad>true</nad></p>"
            + "<p><id>8</id><na>Eight</na><or>1</or><v>false</v></p>"
            + slot("1", "Daily News", "7", "3", "10", "false")
            + slot("2", "Sports News", "7", "1", "90", "true")
            + slot("3", "Cooking", "8", "2", "50", "false")
            + "<c><id>100</id><ti>Themes</ti><sl>TOP</sl><cis>200, x,999</cis></c>"
            + "<c><id>200</id><ti>All</ti><sl>all</sl><sis>1,2, 3 ,404</sis><fsis>3,1</fsis></c>"
            + "<c><id>300</id><ti>Empty</ti><sl>empty</sl><sis></sis></c>"
            + "<c><id>161</id><ti>Explore</ti><sl>explore</sl><sis>1,2,3</sis></c>"
            + "</cat>";

    /**
     * The weight fills the ow tag that search ranks by. For example, Sports News at 90 comes
     * before Daily News at 10 when searching for news.
     */
    static String slot(String id, String title, String provider, String prio, String weight, String noAds) {
        return "<s><id>" + id + "</id><ti>" + title + "</ti><po>" + provider + "</po><pi>" + prio + "</pi><ow>" + weight
                + "</ow><ty>v</ty><nad>" + noAds + "</nad></s>";
    }

    /**
     * The readme.txt entry comes first, so a parser that read only the first entry would never
     * reach the catalog.
     */
    static byte[] zip(String entryName, String xml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("readme.txt"));
        zip.write("x".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry(entryName));
        zip.write(xml.getBytes("UTF-8"));
        zip.close();
        return out.toByteArray();
    }

    /**
     * The revision is the third argument; as the first test shows, its file name supplies the
     * catalog id and language.
     */
    public static CatalogXmlParser parse(String entryName, String xml, String revision) throws Exception {
        return new CatalogXmlParser(new ByteArrayInputStream(zip(entryName, xml)), "base/", revision);
    }

    public static List<String> ids(List<? extends JSONXObject> list) {
        List<String> ids = new ArrayList<String>();
        for (JSONXObject o : list) ids.add(o.getString("id"));
        return ids;
    }

    @Test
    public void bindsChannelsSlotsAndProvidersFromTheZippedCatalog() throws Exception {
        // The language EN comes from the en in the revision file name. The catalog id joins that
        // file name to the HotsplotsHelper id.
        CatalogXmlParser parser = parse("client_catalog.xml", CATALOG, "http://h/media/catalog/r1/client_catalog.xml.en_r1.zip");
        assertTrue(parser.isParsed());
        assertEquals("EN", parser.getCatalogLanguage());
        assertEquals("client_catalog.xml.en_r1.zip_" + HotsplotsHelper.getInstance().getHotsplotsId(), parser.getCatalogId());
        assertEquals("[100]", ids(parser.getThemes()).toString());
        assertEquals("[200]", ids(parser.getTheme("100").getSubChannels()).toString());
        Channel all = parser.getChannel("200");
        // 404 is dropped and the spaced ids are trimmed, keeping the listed order 1, 2, 3.
        assertEquals("[1, 2, 3]", ids(all.getSubSlots()).toString());
        assertEquals("[3, 1]", ids(all.getFeaturedSlots()).toString());
        // Slot 3, the first of the two featured slots, has rank 2. A slot that is not featured,
        // such as 2, has rank 0.
        assertEquals(2, all.getFeaturedRankForSlotId("3"));
        assertEquals(0, all.getFeaturedRankForSlotId("2"));
        // An empty sis tag leaves the channel's slot id list null rather than empty.
        assertNull(parser.getChannel("300").getSubSlotIds());
        // Only slot 2 and provider 7 carry nad true; provider 8 has no nad tag.
        assertEquals("[2]", parser.getNoAdvertisementSlotIds().toString());
        assertEquals("[7]", parser.getNoAdvertisementProviderIds().toString());
        assertEquals("Seven", parser.getProvider("7").getName());
        assertTrue(parser.getSlot("2").getIsNoAdvertisement());
    }

    @Test
    public void rejectsCatalogsWithoutUsableContent() throws Exception {
        // A catalog entry inside a folder is not found, so nothing is parsed and the slot list
        // stays null.
        CatalogXmlParser nested = parse("catalog/client_catalog.xml", CATALOG, "r/client_catalog.xml.de_1");
        assertFalse(nested.isParsed());
        assertNull(nested.getSlots());
        // The unclosed slot element makes the XML malformed, which also leaves the channels and
        // the language null.
        CatalogXmlParser broken = parse("client_catalog.xml", CATALOG.replace("</cat>", "<s><id>9</id>"), "r");
        assertFalse(broken.isParsed());
        assertNull(broken.getChannels());
        assertNull(broken.getCatalogLanguage());
        // A catalog with only one bare channel, parsed with a null revision, is not accepted
        // either.
        assertFalse(parse("client_catalog.xml", "<cat><c><id>1</id></c></cat>", null).isParsed());
    }

    @Test
    public void reusesTheUnzippedFileUnlessForcedOrOlderThanTheZip() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File zipFile = new File(dir, "c.zip");
        File xmlFile = new File(dir, "c.xml");
        write(zipFile, zip("client_catalog.xml", CATALOG));
        // With force on, the zip is unpacked to xmlFile and parsed.
        assertTrue(new CatalogXmlParser(zipFile, xmlFile, "base/", "rev", true).isParsed());
        write(xmlFile, "<cat>broken".getBytes("UTF-8"));
        // xmlFile is dated after the zip. Without force the broken file is reused and parsing
        // fails; with force it is rebuilt from the zip.
        xmlFile.setLastModified(zipFile.lastModified() + 5000);
        assertFalse(new CatalogXmlParser(zipFile, xmlFile, "base/", "rev", false).isParsed());
        assertTrue(new CatalogXmlParser(zipFile, xmlFile, "base/", "rev", true).isParsed());
        xmlFile.setLastModified(zipFile.lastModified() - 5000);
        // Writing the file updates its time, so the older date is set again after the write. An
        // xml older than its zip is rebuilt even without force.
        write(xmlFile, "<cat>broken".getBytes("UTF-8"));
        xmlFile.setLastModified(zipFile.lastModified() - 5000);
        assertTrue(new CatalogXmlParser(zipFile, xmlFile, "base/", "rev", false).isParsed());
    }

    @Test
    public void searchNeedsThreeLettersPerTermAndRanksTitleMatchesByWeight() throws Exception {
        CatalogXmlParser parser = parse("client_catalog.xml", CATALOG, "r");
        // Both news slots match, and Sports News comes first on its weight of 90 against 10.
        assertEquals("[2, 1]", ids(parser.searchSlots("news")).toString());
        // A term shorter than three letters matches nothing on its own. In "daily ne" the short
        // term is left out and daily alone decides.
        assertEquals("[]", ids(parser.searchSlots("ne")).toString());
        assertEquals("[1]", ids(parser.searchSlots("daily ne")).toString());
        // A plus sign separates terms like a space, and case is ignored.
        assertEquals("[1]", ids(parser.searchSlots("daily+NEWS")).toString());
        // Every term must match the same slot, so daily and cooking together find nothing.
        assertEquals("[]", ids(parser.searchSlots("daily cooking")).toString());
        assertEquals("[]", ids(parser.searchSlots("100%")).toString());
        assertEquals("[]", ids(Search.search(null, "news")).toString());
    }

    static void write(File f, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }
}
