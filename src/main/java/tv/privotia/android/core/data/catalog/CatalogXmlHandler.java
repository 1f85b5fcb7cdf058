/*
 * Builds maps of slots, channels and providers, plus a tag index, from the catalog XML as a SAX
 * handler. startElement switches state on the container elements "c", "p" and "s" and creates a
 * fresh object after storing the previous one. Text of each child element collects in text and is
 * applied in endElement to the current object by element name, chosen according to state. The
 * object is stored by addCurrentResults when its container closes, when the next container opens,
 * or at endDocument. startDocument must run before any element because it creates the
 * no-advertisement id arrays; results are read afterwards through the getters.
 */
package tv.privotia.android.core.data.catalog;

import java.util.HashMap;

import org.json.JSONArray;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import tv.privotia.android.api.AppConfiguration;

@SuppressWarnings({"UnusedDeclaration"})
public class CatalogXmlHandler extends DefaultHandler
{
    // These are the short XML element names. The same name (e.g. "id", "ti", "lu", "pi") recurs
    // across providers, slots and channels and is told apart only by the current state.
    public static final String PROVIDER = "p";
    public static final String PROVIDER_ID = "id";
    public static final String PROVIDER_ORDER = "or";
    public static final String PROVIDER_NAME = "na";
    public static final String PROVIDER_VISIBLE = "v";
    public static final String PROVIDER_ICON = "iu";
    public static final String NO_ADVERTISEMENT = "nad";

    public static final String SLOT = "s";
    public static final String SLOT_ID = "id";
    public static final String SLOT_ORDERPRIO = "pi";
    public static final String SLOT_ORDERWEIGHT = "ow";
    public static final String SLOT_LANG = "la";
    public static final String SLOT_LOGO = "lu";
    public static final String SLOT_TITLE = "ti";
    public static final String SLOT_DESCRIPTION = "de";
    public static final String SLOT_BIG_PREVIEW = "pub";
    public static final String SLOT_PREVIEW_BACKGROUND = "pbu";
    public static final String SLOT_PLACEHOLDER_COLOR_CODE = "co";
    public static final String SLOT_TUTORIAL = "tu";
    public static final String SLOT_TUTORIAL_ORDER = "tuo";
    public static final String SLOT_PARENTID = "ca";
    public static final String SLOT_PROVIDERID = "po";
    public static final String SLOT_TAGS = "ta";
    public static final String SLOT_CONTENTTYPE = "ty";
    public static final String SLOT_SLOTTYPE = "st";
    public static final String SLOT_SLOTRULE = "ru";
    public static final String SLOT_RULEVALUE = "rv";
    public static final String SLOT_CLIPSECS = "le";
    public static final String SLOT_CLIPVIEWS = "cv";
    public static final String SLOT_LOCAL = "dc";


    public static final String CHANNEL = "c";
    public static final String CHANNEL_ID = "id";
    public static final String CHANNEL_PARENTID = "pa";
    public static final String CHANNEL_TITLE = "ti";
    public static final String CHANNEL_LOGOURL = "lu";
    public static final String CHANNEL_ORDERPRIO = "pi";
    public static final String CHANNEL_SLUG = "sl";
    public static final String CHANNEL_SLOTIDS = "sis";
    public static final String CHANNEL_FEATURED_SLOTIDS = "fsis";
    public static final String CHANNEL_CATIDS = "cis";
    public static final String CHANNEL_CLAIM = "cc";
    public static final String CHANNEL_SQUARE_ICON = "lus";

    // Within this handler only BASE, CHANNEL, PROVIDER, SLOT and STOP are ever assigned; TOPSLOT
    // shares the slot branch of endElement.
    public enum State
    {
        BASE, PROVIDER, SLOT, TOPSLOT, CHANNEL, ERROR, STOP
    }

    public State              state       = State.BASE;
    // Holds the character data since the last opening tag; null until the first startElement, so
    // characters before it are dropped.
    public StringBuffer       text        = null;
    // Keyed by the upper-cased tag name so "News" and "news" share one Tag, which keeps the
    // spelling first seen.
    public HashMap<String, Tag> tags        = new HashMap<>();
    // These three maps are keyed by id; an element with a repeated id replaces the earlier object.
    public HashMap<String, Slot>     slots       = new HashMap<>();
    public HashMap<String, Channel>  channels    = new HashMap<>();
    public HashMap<String, Provider> providers   = new HashMap<>();

    // At most one of these three is non-null, since addCurrentResults clears all of them and
    // startElement then creates only one.
    public Channel currentChannel = null;
    public Provider currentProvider = null;
    public Slot     currentSlot     = null;

    // Filled in endElement with numeric ids whose element carried "true"; recreated by
    // startDocument.
    public JSONArray mNoAdProviderIds;
    public JSONArray mNoAdSlotIds;

    // A slot or provider is stored only while the state still matches its type, whereas a channel
    // is stored whenever present, after finishAttributes. For example, "<s><id>5</id></s>" stores
    // the slot under "5" on the closing "s", and the next container start then finds currentSlot
    // null.
    private void addCurrentResults()
    {
        if (currentSlot != null && state == State.SLOT)
        {
            slots.put(currentSlot.getId(), currentSlot);
        }

        if (currentChannel != null)
        {
            currentChannel.finishAttributes();
            channels.put(currentChannel.getId(), currentChannel);
        }

        if (currentProvider != null && state == State.PROVIDER)
        {
            providers.put(currentProvider.getId(), currentProvider);
        }

        currentProvider = null;
        currentSlot = null;
        currentChannel = null;
    }

    // SAX may deliver one element's text in several calls, so the pieces are appended.
    @Override
    public void characters(char[] ch, int start, int length)
    {
        if (ch != null && text != null)
        {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endDocument()
    {
        // STOP is set before storing, so a slot or provider still open at the end is not stored,
        // while an open channel still is.
        state = state.STOP;
        addCurrentResults();
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName)
    {
        // A parser without namespace support gives an empty localName, so the qualified name is
        // used instead.
        final String name = (localName != null) && (localName.length() != 0) ? localName : qName;

        switch (state)
        {
        case CHANNEL:
            if (currentChannel != null)
            {
                switch (name)
                {
                    case CHANNEL_ID:
                        // Each setter receives the raw element text; any conversion happens inside
                        // the setter.
                        currentChannel.setId(text.toString());
                        break;
                    case CHANNEL_PARENTID:
                        currentChannel.setParentIds(text.toString());
                        break;
                    case CHANNEL_TITLE:
                        currentChannel.setTitle(text.toString());
                        break;
                    case CHANNEL_LOGOURL:
                        currentChannel.setPreviewUrl(text.toString());
                        break;
                    case CHANNEL_SLUG:
                        currentChannel.setSlug(text.toString());
                        break;
                    case CHANNEL_SLOTIDS:
                        currentChannel.setSubSlotIds(text.toString());
                        break;
                    case CHANNEL_FEATURED_SLOTIDS:
                        currentChannel.setFeaturedSlotIds(text.toString());
                        break;
                    case CHANNEL_CATIDS:
                        currentChannel.setSubChannelIds(text.toString());
                        break;
                    case CHANNEL_ORDERPRIO:
                        currentChannel.setOrderPrio(text.toString());
                        break;
                    case CHANNEL_CLAIM:
                        currentChannel.setClaim(text.toString());
                        break;
                    case CHANNEL_SQUARE_ICON:
                        currentChannel.setSquareIcon(text.toString());
                        break;
                }
            }
            // Closing "c" stores the channel; the state stays CHANNEL until the next container
            // opens.
            if (name.equals(CHANNEL))
            {
                addCurrentResults();
            }
            break;
        case TOPSLOT:
        case SLOT:
            if (currentSlot != null)
            {
                switch (name)
                {
                    case CHANNEL_CLAIM:
                        currentSlot.setClaim(text.toString());
                        break;
                    case SLOT_ID:
                        currentSlot.setId(text.toString());
                        break;
                    case SLOT_ORDERPRIO:
                        currentSlot.setOrderPrio(text.toString());
                        break;
                    case SLOT_ORDERWEIGHT:
                        currentSlot.setOrderPrioWeight(text.toString());
                        break;
                    case SLOT_LANG:
                        currentSlot.setLanguage(text.toString());
                        break;
                    case SLOT_DESCRIPTION:
                        currentSlot.setDescription(text.toString());
                        break;
                    case SLOT_TITLE:
                        currentSlot.setTitle(text.toString());
                        break;
                    case SLOT_LOGO:
                        currentSlot.setLogo(text.toString());
                        break;
                    case SLOT_BIG_PREVIEW:
                        // The big preview text is also used as the normal preview URL.
                        currentSlot.setBigPreviewUrl(text.toString());
                        currentSlot.setPreviewUrl(text.toString());
                        break;
                    case SLOT_PREVIEW_BACKGROUND:
                        currentSlot.setPreviewBackgroundUrl(text.toString());
                        break;
                    case SLOT_TUTORIAL:
                        currentSlot.setTutorialSlot(text.toString());
                        break;
                    case SLOT_TUTORIAL_ORDER:
                        currentSlot.setTutorialOrder(text.toString());
                        break;
                    case SLOT_PARENTID:
                        currentSlot.setChannelids(text.toString());
                        break;
                    case SLOT_PROVIDERID:
                        currentSlot.setProviderId(text.toString());
                        break;
                    // With tag support on, "News, sport,news" is split and trimmed into three
                    // names; keys NEWS and SPORT result, the NEWS tag is created as "News", its
                    // count rises twice, and addTag is called twice with it. Text that is empty
                    // after trimming leaves the slot without raw tags.
                    case SLOT_TAGS:
                        if (AppConfiguration.getInstance().isSupportCatalogTags()) {
                            String rawTags = text.toString().trim();
                            if (rawTags.length() > 0) {
                                currentSlot.setRawTags(rawTags);
                                String[] tagStringArray = rawTags.split(",");
                                for (String tagName : tagStringArray) {
                                    tagName = tagName.trim();
                                    String tagNameUpperCase = tagName.toUpperCase();
                                    Tag tag = tags.get(tagNameUpperCase);
                                    if (tag == null) {
                                        tag = new Tag(tagName);
                                        tags.put(tagNameUpperCase, tag);
                                    }
                                    tag.incCount();
                                    currentSlot.addTag(tag);
                                    tag.addSlot(currentSlot);
                                }
                            }
                        }
                        break;
                    case SLOT_CONTENTTYPE:
                        currentSlot.setContentType(text.toString());
                        break;
                    case SLOT_SLOTTYPE:
                        currentSlot.setSlotType(text.toString());
                        break;
                    case SLOT_SLOTRULE:
                        currentSlot.setSlotRule(text.toString());
                        break;
                    case SLOT_RULEVALUE:
                        currentSlot.setRuleValue(text.toString());
                        break;
                    case SLOT_CLIPSECS:
                        currentSlot.setCliplength(text.toString());
                        break;
                    case SLOT_CLIPVIEWS:
                        currentSlot.setClipViews(text.toString());
                        break;
                    // Boolean.parseBoolean counts only "true", ignoring case. The id comes from
                    // getId at this moment, so the slot's id element must already have been read;
                    // an id that Long.valueOf rejects is skipped.
                    case NO_ADVERTISEMENT:
                        currentSlot.setIsNoAdvertisement(Boolean.parseBoolean(text.toString()));
                        if (currentSlot.getIsNoAdvertisement()) {
                            try {
                                mNoAdSlotIds.put(Long.valueOf(currentSlot.getId()).intValue());
                            } catch (NumberFormatException e) {
                                // Catalog contains undefined number
                            }
                        }
                        break;
                    case SLOT_PLACEHOLDER_COLOR_CODE:
                        currentSlot.setPlaceholderColorCode(text.toString());
                        break;
                    case SLOT_LOCAL:
                        currentSlot.setLocals(text.toString());
                        break;
                }
            }
            // Closing "s" stores the slot under its id.
            if (name.equals(SLOT))
            {
                addCurrentResults();
            }
            break;
        case PROVIDER:
            if (currentProvider != null)
            {
                switch (name)
                {
                    case PROVIDER_ID:
                        currentProvider.setId(text.toString());
                        break;
                    case PROVIDER_NAME:
                        currentProvider.setName(text.toString());
                        break;
                    case PROVIDER_ORDER:
                        currentProvider.setOrderPrio(text.toString());
                        break;
                    case PROVIDER_VISIBLE:
                        currentProvider.setVisible(text.toString());
                        break;
                    case PROVIDER_ICON:
                        currentProvider.setIconUrl(text.toString());
                        break;
                    // Same rule as for slots: only a "true" value with an id already read and
                    // numeric adds the provider to the no-ad list.
                    case NO_ADVERTISEMENT:
                        currentProvider.setIsNoAdvertisement(Boolean.parseBoolean(text.toString()));
                        if (currentProvider.getIsNoAdvertisement()) {
                            try {
                                mNoAdProviderIds.put(Long.valueOf(currentProvider.getId()).intValue());
                            } catch (NumberFormatException e) {
                                // Catalog contains undefined number
                            }
                        }
                        break;
                }
            }
            if (name.equals(PROVIDER))
            {
                addCurrentResults();
            }
            break;
        // In BASE and STOP, closing elements are ignored.
        default:
            break;
        }
    }

    // The getters return the handler's own maps and arrays, not copies.
    public HashMap<String, Channel> getChannels()
    {
        return channels;
    }

    public JSONArray getNoAdProviderIds() {
        return mNoAdProviderIds;
    }

    public JSONArray getNoAdSlotIds() {
        return mNoAdSlotIds;
    }

    public HashMap<String, Provider> getProviders()
    {
        return providers;
    }

    public HashMap<String, Slot> getSlots()
    {
        return slots;
    }

    // Only the state and the no-ad arrays are reset; the maps and tags are not cleared, so parsing
    // a second document with this handler adds to the first result.
    @Override
    public void startDocument()
    {
        mNoAdProviderIds = new JSONArray();
        mNoAdSlotIds = new JSONArray();
        state = State.BASE;
    }

    @Override
    public void startElement(final String namespaceURI, final String localName,
                             final String qName, final Attributes atts)
    {

        final String name = (localName != null) && (localName.length() != 0) ? localName : qName;
        // After this step text is always empty: a used buffer is replaced, and an empty one is
        // reused.
        if (text == null || text.length() != 0)
        {
            text = new StringBuffer();
        }

        // Any other element name only resets the text buffer.
        switch (name)
        {
            case CHANNEL:
                addCurrentResults();
                currentChannel = new Channel();
                state = State.CHANNEL;
                break;
            case PROVIDER:
                addCurrentResults();
                currentProvider = new Provider();
                state = State.PROVIDER;
                break;
            case SLOT:
                addCurrentResults();
                currentSlot = new Slot();
                state = State.SLOT;
                break;
        }
    }
}
