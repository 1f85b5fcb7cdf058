/*
 * Unpacks the catalog zip, reads its client_catalog.xml entry with a SAX parser into a
 * CatalogXmlHandler, and links the parsed channels to their sub channels and slots. Construction
 * does all of this: an id and language are derived from the revision string, the entry is taken
 * either straight from a stream or from a cached extracted file, and parse() then fills myHandler
 * and the themes map. Every getter reads from myHandler, so each returns null when parsing failed,
 * because a failure resets myHandler to null. isParsed() additionally requires at least one
 * channel and one slot.
 */
package tv.privotia.android.core.data.catalog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import tv.privotia.android.hotsplots.HotsplotsHelper;

/**
 * Parses the catalog ('client_catalog.xml' inside the catalog zip) into
 * channels, slots and providers.
 */

public class CatalogXmlParser {
    public static final String TAG = "CatalogParser";

    /**
     * Extracted catalog file, set only by the File constructor once the cached or freshly
     * extracted file can be used.
     */
    public File unzippedCatalog = null;
    /**
     * Holds the parsed channels, slots and providers; it is null until a parse succeeds and set
     * back to null when one fails.
     */
    public CatalogXmlHandler myHandler = null;
    /**
     * {catalog id}_{hotsplots id}, or only the hotsplots id if no catalog id is known
     */
    public String mCatalogId;
    public String mCatalogLanguage;
    public String mHotsplotsId;

    /**
     * Channel id to channel for every channel that bindChannelsAndSlots treats as a theme, meaning
     * the TOP channel or any channel that lists sub channel ids.
     */
    public HashMap<String, Channel> themes = new HashMap<>();

    public ArrayList<CatalogXmlParserCallback> callbacks;

    /**
     * Set only after the XML has been read and linked without an exception.
     */
    public boolean isParsed = false;

    /**
     * Reads the zip from the stream in memory without writing a file, then closes the stream
     * whether or not the entry was found or parsed.
     */
    public CatalogXmlParser(InputStream xmlFile, String callback,
                            String catalogRevision) {

        setIdAndLanguage(catalogRevision);

        InputStream catalog = getUnzipCatalogStream(xmlFile);
        if (catalog != null) {
            parse(catalog);
        }

        try {
            xmlFile.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reuses unzippedXmlFile when forceUnzip is false and the file is at least as new as the zip;
     * otherwise it extracts the entry again. For example, a zip modified at time 100 and an
     * extracted file at time 120 are reused, while an extracted file at time 90 is rebuilt.
     */
    public CatalogXmlParser(File xmlFile, File unzippedXmlFile, String callback,
                            String catalogRevision, boolean forceUnzip) {

        setIdAndLanguage(catalogRevision);

        if (!forceUnzip && unzippedXmlFile.exists()
                && unzippedXmlFile.lastModified() >= xmlFile.lastModified()) {

            this.unzippedCatalog = unzippedXmlFile;
        } else {
            // first deleting the old file
            unzippedXmlFile.delete();

            if (unzipCatalog(xmlFile, unzippedXmlFile)) {
                this.unzippedCatalog = unzippedXmlFile;
            }
        }

        try {
            if (isCatalogFileReady()) {
                FileInputStream catalogStream = new FileInputStream(unzippedCatalog);
                try {
                    parse(catalogStream);
                } finally {
                    closeQuietly(catalogStream);
                }
            }
        } catch (FileNotFoundException e) {
        }
    }

    /**
     * Resolves the numeric ids that each channel holds into object lists by looking them up in the
     * handler maps, which are keyed by the id as a string. Ids with no matching entry are dropped,
     * so the linked lists can be shorter than the id lists.
     */
    private void bindChannelsAndSlots() {
        HashMap<String, Channel> channels = getChannels();
        HashMap<String, Slot> slots = getSlots();

        if (channels != null) {
            for (Channel c : channels.values()) {

                boolean isTopChannel = (c.getSlug() != null && "TOP"
                        .equals(c.getSlug()));

                // A channel whose slug is TOP counts as a theme even when it has no sub channel
                // ids; it then gets an empty sub channel list.
                if (isTopChannel
                        || (c.getSubChannelIds() != null && c.getSubChannelIds()
                        .size() > 0)) {
                    themes.put(c.getId(), c);
                    ArrayList<Channel> subChannels = new ArrayList<Channel>();
                    if (c.getSubChannelIds() != null) {
                        for (Long id : c.getSubChannelIds()) {
                            Channel subChannel = channels.get(id.toString());
                            if (subChannel != null) {
                                subChannels.add(subChannel);
                            }
                        }
                    }
                    c.setSubChannels(subChannels);
                }

                if (c.getSubSlotIds() != null && c.getSubSlotIds().size() > 0) {
                    ArrayList<Slot> subSlots = new ArrayList<Slot>();
                    for (Long id : c.getSubSlotIds()) {
                        Slot subSlot = slots.get(id.toString());
                        if (subSlot != null) {
                            subSlots.add(subSlot);
                        }
                    }
                    c.setSubSlots(subSlots);
                }

                if (c.getFeaturedSlotIds() != null
                        && c.getFeaturedSlotIds().size() > 0) {
                    ArrayList<Slot> noAdFeaturedSlots = new ArrayList<Slot>();
                    ArrayList<Slot> featuredSlots = new ArrayList<Slot>();
                    for (Long id : c.getFeaturedSlotIds()) {
                        Slot featuredSlot = slots.get(id.toString());
                        if (featuredSlot != null) {
                            featuredSlots.add(featuredSlot);
                        }
                    }
                    c.setFeaturedSlots(featuredSlots);
                }
                // Runs for every channel after linking so that slots_count and channels_count
                // reflect the resolved lists. A channel that was never linked keeps its initial
                // empty lists and gets 0 for both.
                c.finishAttributes();
            }
        }

        ArrayList<String> noAdvertisementSlotIds = new ArrayList<String>();

        if (slots != null) {
            for (Slot s : slots.values()) {
                if (noAdvertisementSlotIds.contains(s.getId())) {
                    s.setBooked(true);
                }
            }
        }
    }

    /**
     * Walks the zip entries and returns the ZipInputStream itself, positioned at
     * client_catalog.xml, so reads return only that entry's bytes. Closing the returned stream
     * also closes zipInputStream. When the entry is missing the stream is closed and null is
     * returned, and any exception also yields null.
     */
    private InputStream getUnzipCatalogStream(InputStream zipInputStream) {
        try {
            ZipInputStream zin = new ZipInputStream(zipInputStream);
            ZipEntry ze = null;
            String name;

            while ((ze = zin.getNextEntry()) != null) {
                name = ze.getName();
                if (name.equals("client_catalog.xml")) {
                    String msg = "Entry Found: " + name;

                    return zin;
                }
            }

            zin.close();
        } catch (Exception e) {
        }
        return null;
    }

    private boolean isCatalogFileReady() {
        return (unzippedCatalog != null && this.unzippedCatalog.exists());
    }

    /**
     * The handler is created only when none exists, so a second parse would add to an existing
     * handler rather than start from an empty one.
     */
    private void parse(InputStream inputStream) {
        XMLReader xr;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();

            xr = parser.getXMLReader();

            // Turns off external entity resolution so that the parser does not load files or URLs
            // referenced by the catalog. A parser that rejects these features still parses with
            // its defaults.
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // feature not supported by this parser
            }

            if (myHandler == null) {
                myHandler = new CatalogXmlHandler();
            }

            xr.setContentHandler(myHandler);
            xr.parse(new InputSource(inputStream));

            // Linking must follow the parse because it reads the handler's complete channel and
            // slot maps.
            bindChannelsAndSlots();
            isParsed = true;

        } catch (Exception e) {
            // Any failure in setting up the parser, parsing or linking discards the handler, so
            // the getters return null rather than a partly filled catalog.
            e.getMessage();
            myHandler = null;
            isParsed = false;
        }

    }

    /**
     * Copies the catalog entry into outputFilename and returns true on success. On any exception
     * it closes the streams and deletes the partly written output, so a broken file is never kept
     * as the cache.
     */
    private boolean unzipCatalog(File zipFilename, File outputFilename) {
        FileInputStream zipStream = null;
        InputStream catalog = null;
        FileOutputStream fout = null;
        try {
            zipStream = new FileInputStream(zipFilename);
            catalog = getUnzipCatalogStream(zipStream);
            if (catalog != null) {
                int size;
                byte[] buffer = new byte[1024];

                fout = new FileOutputStream(outputFilename);

                // reading and writing
                while ((size = catalog.read(buffer, 0, buffer.length)) > -1) {
                    fout.write(buffer, 0, size);
                }
                fout.close();

                String msg = "Entry Saved: " + outputFilename.getName();
            }

            catalog.close();

        } catch (Exception e) {
            closeQuietly(fout);
            closeQuietly(catalog);
            closeQuietly(zipStream);
            outputFilename.delete();
            return false;
        }
        return true;
    }

    /**
     * Closes c when it is not null and ignores IOException, so error cleanup can call it on
     * streams that were never opened.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public Collection<Channel> getAllChannels() {
        if (myHandler != null && myHandler.getChannels() != null) {
            return myHandler.getChannels().values();
        } else {
            return null;
        }
    }

    public String getCatalogId() {
        return mCatalogId;
    }

    public String getCatalogLanguage() {
        return mCatalogLanguage;
    }

    public Channel getChannel(String id) {
        if (myHandler != null && myHandler.getChannels() != null) {
            return myHandler.getChannels().get(id);
        } else {
            return null;
        }
    }

    public HashMap<String, Channel> getChannels() {
        if (myHandler != null) {
            return myHandler.getChannels();
        }
        return null;
    }

    public String getHotsplotsId() {
        return mHotsplotsId;
    }

    public JSONArray getNoAdvertisementProviderIds() {
        if (myHandler != null && myHandler.getNoAdProviderIds() != null) {
            return myHandler.getNoAdProviderIds();
        } else {
            return null;
        }
    }

    public JSONArray getNoAdvertisementSlotIds() {
        if (myHandler != null && myHandler.getNoAdSlotIds() != null) {
            return myHandler.getNoAdSlotIds();
        } else {
            return null;
        }
    }

    public Provider getProvider(String providerId) {
        if (myHandler != null && myHandler.getProviders() != null) {
            return myHandler.getProviders().get(providerId);
        } else {
            return null;
        }
    }

    public HashMap<String, Provider> getProviders() {
        if (myHandler != null) {
            return myHandler.getProviders();
        }
        return null;
    }

    public Slot getSlot(String slotId) {
        if (myHandler != null && myHandler.getSlots() != null) {
            if (myHandler.getSlots() != null) {
                return myHandler.getSlots().get(slotId);
            }
        }
        return null;
    }

    public HashMap<String, Slot> getSlots() {
        if (myHandler != null) {
            return myHandler.getSlots();
        }
        return null;
    }

    public Channel getTheme(String id) {
        return getChannel(id);
    }

    public List<Channel> getThemes() {
        return ThemeSorter.sort(themes.values());
    }

    /**
     * Unlike the isParsed field, this also requires non-empty channel and slot maps, so a
     * well-formed catalog with no slots reports false.
     */
    public boolean isParsed() {
        if (isParsed && (myHandler != null) && (myHandler.getChannels().size() > 0) && (myHandler.getSlots().size() > 0))
            return true;
        else
            return false;
    }

    public ArrayList<Slot> searchSlots(String text) {
        if (myHandler != null && myHandler.getNoAdProviderIds() != null) {
            JSONArray slots = new JSONArray(myHandler.getSlots().values());
            return Search.search(slots, text);
        } else {
            return null;
        }
    }

    /**
     * Takes the catalog id from the last path segment of the input. If it starts with
     * "client_catalog.xml.", the two letters after that prefix are the language.
     * The hotsplots id is appended to the catalog id.
     *
     * @param inputString catalog revision path
     */
    public void setIdAndLanguage(String inputString) {

        // Both fields are reset first, so a null or malformed input leaves no values from an
        // earlier call behind.
        mCatalogId = null;
        mCatalogLanguage = null;
        mHotsplotsId = HotsplotsHelper.getInstance().getHotsplotsId();

        // With null input the method returns here, leaving mCatalogId and mCatalogLanguage null
        // and setting only mHotsplotsId.
        if (inputString == null) return;

        try {
            // Keeps the text after the last slash, or the whole string when there is no slash,
            // because lastIndexOf then returns -1.
            mCatalogId = inputString.substring(inputString.lastIndexOf("/") + 1);
            String msg = "catalogId: " + mCatalogId;
            if (mCatalogId.startsWith("client_catalog.xml.")) {
                // extract Language from {inputString}
                mCatalogLanguage = mCatalogId.substring(19, 21);
                if (mCatalogLanguage != null) {
                    mCatalogLanguage = mCatalogLanguage.toUpperCase();
                }
                msg = "mCatalogLanguage: " + mCatalogLanguage;
            }
        } catch (Exception e) {
            // leave language null
        }

        // The hotsplots id is appended even when the language could not be read.
        if (mCatalogId == null) {
            mCatalogId = mHotsplotsId;
        } else {
            mCatalogId += "_" + mHotsplotsId;
        }
    }
}
