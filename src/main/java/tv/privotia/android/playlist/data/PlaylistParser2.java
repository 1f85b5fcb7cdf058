/*
 * Parses a playlist XML stream with a SAX handler and writes what it reads into the static Cache
 * and the preference stores instead of returning a model. parsePlaylist records the start time and
 * calls processXML, which builds a namespace-aware reader, feeds it an XMLHandler and reports
 * success only if endDocument ran and no stopservice block was entered. The handler is a
 * forward-only state machine: startElement moves State from BASE to ERROR, STOP or ENTRIES and on
 * through PDEFS, SLOTS and CDEFS to CDEF. endElement turns the text buffered since the last start
 * tag into entry, slot or ad fields according to that state. Slot and cdef handling look up
 * entries and slots cached by earlier blocks, so the document must list entries before slots and
 * slots before cdefs.
 */
package tv.privotia.android.playlist.data;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import tv.privotia.android.api.R;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.PlaylistController;
import tv.privotia.android.gui.App;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.error.ErrorHandler;

/**
 * Parsing results are stored in the Cache and an
 * XMLHandler instance is used for doing the parsing.
 */
public class PlaylistParser2 {

	/**
	 * Wall-clock milliseconds taken when parsePlaylist begins.
	 */
	public long startParsingTime;

	/**
	 * Raised once for each localurl element read inside the entries block, and set to 0 by
	 * parsePlaylist when parsing fails.
	 */
	public int clipCount = 0;
	/**
	 * Minutes computed by DelayedTimeSlotsHelper from the text of a top-level dl_delay_times
	 * element; it stays 0 if the playlist has none.
	 */
	public int mDelayedTimeMinutes;

	public int getDelayedTimeInMinutes() {
		return mDelayedTimeMinutes;
	}

	public int getClipCount() {
		return clipCount;
	}


	/***
	 * Used for determining if started or stopped inside a given block.
	 */
	public enum State {
		/**
		 * No end tag changes the state, so a parse only moves forward through these values; ERROR
		 * and STOP are entered from BASE and never left.
		 */
		BASE, ENTRIES, PDEFS, SLOTS, CDEFS, CDEF, ERROR, STOP,
	};

	/**
	 * @param stream the playlist XML
	 * @return false if parsing failed or the service was stopped (the clip count is then set to 0)
	 */
	public boolean parsePlaylist(InputStream stream) throws Exception {
		// The time is taken before parsing, so it also covers reading the stream.
		startParsingTime = System.currentTimeMillis();
		// Any failure, including a playlist that asked the service to stop, zeroes the clip count
		// so callers don't act on a partial count.
		if (!processXML(stream)) {
			setClipCount(0);
			return false;
		}
		return true;
	}

	/**
	 * Does the actual parsing with an XMLHandler
	 *
	 * @param is the playlist XML
	 * @return true if the document was parsed and the service was not stopped
	 */
	public boolean processXML(final InputStream is) {
		try {
			// A new factory and parser per call keep every parse independent; the handler holds
			// all per-document state.
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX fill in localName, which every comparison in the
			// handler uses; without it localName may be empty and no element would match.
			spf.setNamespaceAware(true);
			final SAXParser sp = spf.newSAXParser();
			final XMLReader xr = sp.getXMLReader();
			// External entities are not resolved
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(final String publicId, final String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// The handler is an inner class, so it can raise clipCount and set mDelayedTimeMinutes
			// on this parser.
			final XMLHandler xmlHandler = new XMLHandler();
			xr.setContentHandler(xmlHandler);
			// Parsing is synchronous: all handler callbacks, and so all Cache writes, have run
			// once this call returns.
			xr.parse(new InputSource(is));
			// success is set only in endDocument, so a stream that ends early gives false, as does
			// a playlist whose state reached STOP.
			return xmlHandler.isSuccess() && !xmlHandler.isStopService();
		} catch (final Exception e) {
			// Parser setup errors, I/O errors and exceptions thrown from the handler all end here
			// and turn into a false result.
			e.printStackTrace();
		}
		return false;
	}

	public void setClipCount(final int clipCount) {
		this.clipCount = clipCount;
	}

	/**
	 * Handles the XML, keeping the block currently read in a state.
	 */
	public class XMLHandler extends DefaultHandler {
		public static final String NO_ADVERTISEMENT_SLOT = "no_adv";

		// text Read all text between matching tags in this string buffer
		public StringBuffer text = null;

		// state Current mode ("ticket","slots","clips",...)
		public State state = State.BASE;

		// true when successfully done
		public boolean success = false;

		// currentSlot current Slot
		// currentEntry current Entry
		public int currentSlotPos = 0, currentClipPos = 0, currentEntryPos = 0;
		/**
		 * The cached entry made from the most recent localurl; the type branch writes to it, so
		 * localurl must come before type inside an entry.
		 */
		public Entry currentEntry;
		/**
		 * currentSlot is the cached slot made from the most recent slot id; currentTempSlot is its
		 * temp slot, and all other slot fields are written to it.
		 */
		public Slot currentSlot, currentTempSlot;
		/**
		 * Created afresh at each entry start tag; every entry field except localurl is written to
		 * it and needs it to be non-null.
		 */
		public Entry currentTempEntry;

		/**
		 * The latest link of the current cdef; it is applied as pageref only to entries referenced
		 * by entryref after it, and cleared at the cdef end.
		 */
		public String link = "";

		// currentTempAd current Advertisement, currentAds list of ads
		// of one cdef
		public Ad currentAd = null, currentTempAd;
		/**
		 * Ads created in one cdef from campaign ids, entryref elements or the ad-unit location
		 * element; replaced by a new list at each cdef end.
		 */
		public ArrayList<Ad> currentAds = new ArrayList<Ad>();

		/**
		 * Progress value of the current tracker, -1 until a progress element inside a tracker is
		 * read; only the cdef end resets it, so a later tracker without progress reuses the
		 * previous value.
		 */
		public int progress = -1;
		/**
		 * These four values hold the func_* texts of a cdef until trackerdef closes and copies
		 * them to the entries of the collected ads.
		 */
		public String trackerTimeStamp = "";
		public String trackerTicket8 = "";
		public String trackerTicket16 = "";
		public String trackerTicket32 = "";
		/**
		 * URL read inside a cdef tracker, added with progress to each collected entry when the
		 * tracker closes.
		 */
		public String trackerUrl = "";

		/**
		 * Set by a tracker start tag in ENTRIES or CDEF and cleared by its end tag; while set, url
		 * is read as a tracking URL and progress is read at all.
		 */
		public boolean inTrackerTag = false;
		/**
		 * While set, an id inside a cdef is stored as the one-click slot id rather than as the
		 * campaign id.
		 */
		public boolean inOneClick = false;

		/**
		 * Set by an errormsg; endDocument then skips the cache update but still reports success.
		 */
		public boolean serverReportedAnError = false;
		/**
		 * Both flags are written to the stores only in endDocument, so a playlist without these
		 * elements sets them to false.
		 */
		public boolean mShowPrivacyPopup = false;
		public boolean mDisableSocialFeed = false;

		/**
		 * Local names are compared with equals, so case matters, except for tapglueoff,
		 * dl_delay_times and location, which use equalsIgnoreCase.
		 */
		public static final String TICKET = "ticket";
		public static final String DATE = "date";
		public static final String SCHEDULETIME = "scheduletime";
		public static final String SCHEDULEINTERVAL = "scheduleinterval";
		public static final String SMARTCLIPPRIO = "smartclipprio";
		public static final String FLURRY = "flurry";
		public static final String NOADCACHE = "no_adcache";
		public static final String NAME = "name";
		public static final String DESCRIPTION = "description";
		public static final String TRUSTED = "trusted";
		public static final String PROBLEMCODE = "problemcode";
		public static final String BOOKED = "booked";
		public static final String CONTENT_TYPE = "content_type";
		public static final String ICONREF = "iconref";
		public static final String PREVIEWREF = "previewref";
		public static final String PREVIEWBIGREF = "previewbigref";
		public static final String BACKGROUNDREF = "backgroundref";
		public static final String CLIPREF = "clipref";
		public static final String MULTISCREEN = "multiscreen";
		public static final String NO_BOOKMARKS = "noBookmarks";
		public static final String CATALOG_START_PAGE = "startpage";
		public static final String CLIP_LIFE = "clipLife";
		public static final String PRODUCTPARTREF = "productpartref";
		public static final String LAST_CLIP = "lastclip";
		public static final String VALID_UNTIL = "validUntil";
		public static final String STITLE_71M = "stitle_71m";
		public static final String TILE_URL = "tile_url";
		public static final String TILE_APP_PKG = "tile_app_pkg";
		public static final String ENTRIES = "entries";
		public static final String PDEF = "pdef";
		public static final String LOCALURL = "localurl";
		public static final String TYPE = "type";
		public static final String ADID = "adid";
		public static final String ADKEYWORDS = "adkeywords";
		public static final String SURL = "surl";
		public static final String TITLE = "title";
		public static final String LONGDESCRIPTION = "longdescription";
		public static final String HIGHQUALITY = "highquality";
		public static final String MINFREQSEC = "minfreqsec";
		public static final String MAXPERDAY = "maxperday";
		public static final String ONLYONCE = "onlyonce";
		public static final String PRIO = "prio";
		public static final String QUAL = "qual";
		public static final String PAGEREF = "pageref";
		public static final String LINK = "link";
		public static final String THUMBREF = "thumbref";
		public static final String ES_RECOMMENDATION = "esrecommendation";
		public static final String ENABLE_SHORT_CAPPING = "enableshortcapping";
		public static final String AD_MANAGEMENT_SERVER_TIME_OUT = "ams_to";
		public static final String CRASHLYTICS = "crashlytics";
		public static final String ALLOW_SURVEY_LIB = "surveylib";
		public static final String NUGGAD = "nuggadcalls2";
		public static final String NUGGAD_KEYWORD = "nuggadkw";
		public static final String PRIVACY_POPUP = "cookiepopup";
		public static final String DISABLE_SOCIAL_FEED = "tapglueoff";
		public static final String DELAYED_TIME_SLOTS = "dl_delay_times";
		public static final String LOCATION = "location";

		public static final String TRACKERTIMPSTAMP = "func_timestamp";
		public static final String TRACKERTICKET8 = "func_ticket8";
		public static final String TRACKERTICKET16 = "func_ticket16";
		public static final String TRACKERTICKET32 = "func_ticket32";

		public static final String TRACKER = "tracker";

		public static final String PROGRESS = "progress";
		public static final String IBOOKMARKDELETEABLE = "deletable";
		public static final String LENGTH = "length";
		public static final String CMETHOD = "cmethod";
		public static final String EPISODES = "episode";
		public static final String PRODUCTSREF = "productsref";
		public static final String CKEY = "ckey";
		public static final String ID = "id";
		public static final String PURCHASED_UNTIL = "purchasedUntil";
		public static final String PRODUCT_ADOPTED = "adopted";
		public static final String SLOTIDS = "slotids";
		public static final String REPORTINGURL = "reportingurl";
		public static final String SKIP_OFFSET_SEC = "skipoffsetsec";
		public static final String RECURSIVE_PREFETCH = "recursivePrefetchLevel";
		public static final String META_URL = "metaurl";
		public static final String PREFETCH_META_URL = "prefetch_metaurl";
		public static final String CACHE_ADS = "cacheAds";
		public static final String TEST_AD = "testAd";
		public static final String PRIO_WEIGHT = "prioWeight";
		public static final String MAX_MIDROLL_BLOCKS = "maxMidRollBlocks";
		public static final String AD_SPACE = "adspace";
		/**
		 * Holds the same text as SIZE, so both constants match the same element.
		 */
		public static final String WEB_AD_BANNER_SIZE = "size";
		public static final String OFFLINE_URL = "offlineurl";
		public static final String STORE = "store";
		public static final String STORETOKEN = "storetoken";
		public static final String SIZE = "size";
		public static final String TRACKING_LIVETIME = "tracking_lifetime";
		public static final String EXTERNAL_ID = "eid";

		public static final String SLOTS = "slots";
		public static final String CDEFS = "cdefs";
		public static final String ALTERNATIVE_TILE_URL = "tile_alternative_url";
		public static final String ALTERNATIVE_TILE_URL_MESSAGE = "tile_alternative_url_message";
		public static final String SLOT_TRACKING_URL = "tracking_url";
		public static final String MAX_CLIPS = "maxclips";
		public static final String MAX_CLIPS_NOT_SEEN = "maxclipsNotSeen";
		public static final String NO_MOPUB_ON_PAGE = "no_mopub_onpage";

		public static final String VALIDHOURS = "validHours";

		public static final String PREROLL = "preroll";

		public static final String MIDROLL_FIRST_SEC = "midroll_fsec";
		public static final String MIDROLL_NEXT_SEC = "midroll_nsec";
		public static final String MIDROLL_NEXT_MIN = "midroll_nmin";

		public static final String GLOBALADVMINFREQ = "globaladvminfreq";
		public static final String GASAMPLERATE = "ga_sample";
		public static final String MOPUB_AD_UNIT = "mopub_adunit";
		public static final String MOPUB_LOCATION = "mopub_location";

		public static final String PROFILESTATE = "profilestate";

		public static final String PUSH_TRIGGERED = "pushtriggered";

		public static final String STOPSERVICE = "stopservice";
		public static final String ERRORMSG = "errormsg";
		public static final String ERRORCODE = "errorcode";
		public static final String MIDROLL = "midroll";
		public static final String PRESENTER = "presenter";
		public static final String PRESENTER_MIDROLL = "presenter_midroll";
		public static final String URL = "url";
		public static final String USE_INAPPBROWSER = "inappbrowser";
		public static final String SEASON = "season";
		public static final String MIDROLL_BLOCK_SIZE = "midroll_block_size";
		public static final String AD_CONNECTION_WLAN = "wlan";
		public static final String AD_CONNECTION_UMTS = "umts";
		public static final String AD_CONNECTION_OFFLINE = "offline";
		public static final String LOW_VOLUME = "lowVolume";

		public static final String FORCEDRESUMSECS = "forcedResumeSecs";

		public static final String AUTO_HIDE = "auto_hide";

		public static final String AUTO_SHOW = "auto_show";

		/**
		 * Holds the same text as SLOT_TRACKING_URL; the cdef branch tests that constant, which
		 * matches the same element.
		 */
		public static final String CDEF_TRACKING_URL = "tracking_url";

		public static final String CDEF_IMPRESSION_TRACKING_URL = "tracking_url_impression";

		public static final String SLOT_PLACEHOLDER_COLOR_CODE = "color";

		public static final String URL_LIVETV = "url_livetv";

		public static final String ALLACTIVATED = "allactivated";
		public static final String ALLACTIVATED_CATCHUP = "allactivated_catchup";
		public static final String MIDROLL_FIRST_MIN = "midroll_fmin";

		public static final String CACHED_SLOT = "cached";
		public static final String EMBEDDED = "embedded";

		/**
		 * "AUDIO" (any case) is audio, everything else video
		 */
		private Slot.ContentType readContentType(final String s) {
			Slot.ContentType type = Slot.ContentType.VIDEO;
			// Only AUDIO in any case gives AUDIO; a null argument yields VIDEO because
			// equalsIgnoreCase returns false for null.
			return "AUDIO".equalsIgnoreCase(s) ? Slot.ContentType.AUDIO : type;
		}

		/**
		 * SAX may split one text node over several calls, so chunks are appended; text is null
		 * before the first start tag, and the null check covers that.
		 */
		@Override
		public void characters(final char[] ch, final int start, final int length) {
			/* copy to text if we want to read general stuff */
			if (ch != null && text != null) {
				text.append(ch, start, length);
			}
		} /* end of characters() */

		/**
		 * Runs only when the whole document was read, which is why success is set here and nowhere
		 * else.
		 */
		@Override
		public void endDocument() throws SAXException {
			AppInfoController.setAllowPrivacyPopup(mShowPrivacyPopup);
			PreferenceManager.setDisableSocialFeed(mDisableSocialFeed); // Default false
			// After a server error message the cache is neither updated nor told the playlist was
			// parsed, so the data from the last good playlist stays in use.
			if (!serverReportedAnError){
				Cache.updateAll();
				Cache.onPlaylistParsed();
			}
			success = true;
		} /* end of endDocument() */

		/**
		 * Dispatches on the state the start tags left behind; text holds the characters read since
		 * the last start tag, which for a leaf element is its content.
		 */
		@Override
		public void endElement(final String namespaceUri, final String localName, final String qname) throws SAXException {
			switch (state) {
			// Top-level settings; an element name unknown here is ignored.
			case BASE:
				if (localName.equals(TICKET)) {
					Cache.setTicket(text.toString());
				} else if (localName.equals(DATE)) {
					// Stores the device's current time, not the text of the date element.
					Cache.getProps().setLastUpdateTime(new Date().getTime());
				} else if (localName.equals(SCHEDULETIME)) {
					// not used
				} else if (localName.equals(SCHEDULEINTERVAL)) {
					// The interval is given in seconds and stored in milliseconds: 60 becomes 1000
					// * 60 = 60000. Unparseable text gives readLong's -1 and so -1000.
					Cache.getProps().setScheduleInterval((long) 1000 * readLong(text.toString()));
				} else if (localName.equals(GLOBALADVMINFREQ)) {
					Cache.getProps().setGlobalAdvMinFreqSec(readLong(text.toString()));
				} else if (localName.equals(GASAMPLERATE)) {
					// The value is parsed and discarded.
					readFloat(text.toString());
					// not used
				} else if (localName.equals(SMARTCLIPPRIO)) {
					// not implemented
				} else if (localName.equals(FLURRY)) {
					Cache.getProps().setUseFlurry(readBoolean(text.toString()));
				} else if (localName.equals(NOADCACHE)) {
					// not implemented
				} else if (localName.equals(ENABLE_SHORT_CAPPING)) {
					Cache.getProps().setEnableShortCapping(readBoolean(text.toString()));
				} else if (localName.equals(ES_RECOMMENDATION)) {
					PreferenceManager.putBoolean("CHECK_FOR_ES_RECOMMENDATION", readBoolean(text.toString()));
				} else if (localName.equals(AD_MANAGEMENT_SERVER_TIME_OUT)) {
					Cache.getProps().setAdManagementServerTimeOut(readInt(text.toString()));
				} else if (localName.equals(CRASHLYTICS)) {
					PreferenceManager.setUseCrashlytics(readBoolean(text.toString()));
				} else if (localName.equals(ALLOW_SURVEY_LIB)) {
					PreferenceManager.setAllowInfOnlineSurvey(readBoolean(text.toString()));
				} else if (localName.equals(NUGGAD)) {
					PreferenceManager.setUseNuggadByPlaylist(readBoolean(text.toString()));
				} else if (localName.equals(PRIVACY_POPUP)) {
					// Kept in a field and applied in endDocument, after all BASE elements have
					// been read.
					mShowPrivacyPopup = readBoolean(text.toString());

				} else if (localName.equalsIgnoreCase(DISABLE_SOCIAL_FEED)) {
					mDisableSocialFeed = readBoolean(text.toString());

				}else if (localName.equalsIgnoreCase(DELAYED_TIME_SLOTS)) {
					// The helper computes the minutes from the raw element text; the result is
					// read through getDelayedTimeInMinutes.
					DelayedTimeSlotsHelper delayedTimeSlotsHelper = new DelayedTimeSlotsHelper(text.toString());
					mDelayedTimeMinutes = delayedTimeSlotsHelper.getMinutesToWait();

				} else if (localName.equalsIgnoreCase(LOCATION)){
					String location = text.toString();
					// Blank or whitespace-only text keeps the previous server location; a
					// non-blank value is stored untrimmed.
					if (location != null && location.trim().length() > 0) {
						Cache.getProps().setServerLocation(location);
					}
				}

				break;
			// Entry data; a localurl is stored even before any entry start tag, while every other
			// field needs a temp entry.
			case ENTRIES:
				if (localName.equals(LOCALURL)) {
					// putEntry's return value is kept and linked to the current temp entry;
					// positions count up from 0 across the whole entries block.
					this.currentEntry = Cache.putEntry(new Entry(text.toString(), this.currentEntryPos++, true));
					this.currentEntry.setTempEntry(this.currentTempEntry);
					PlaylistParser2.this.clipCount++;
				} else if (this.currentTempEntry != null) {
					if (localName.equals(URL)) {
						if (this.inTrackerTag) {
							// Inside a tracker, a url is added at once with the current progress,
							// so progress must come before url in that tracker.
							this.currentTempEntry.addTrackingUrl(this.progress, text.toString());
						} else {
							this.currentTempEntry.setUrl(text.toString());
						}
					} else if (localName.equals(TYPE)) {
						this.currentTempEntry.setType(Entry.getEntryTypeAsInt(text.toString()),
								false);
						// When the temp entry's type is 30, that type is also set on the cached
						// entry and the entry is registered with rememberCatalogEntry.
						if (30 == this.currentTempEntry.getType()) {
							this.currentEntry
									.setType(30, false);
							Cache.rememberCatalogEntry(this.currentEntry);
						}
					} else if (localName.equals(SURL)) {
						this.currentTempEntry.setSurl(text.toString());
					} else if (localName.equals(TITLE)) {
						this.currentTempEntry.setTitle(text.toString());
					} else if (localName.equals(DESCRIPTION)) {
						this.currentTempEntry.setDescription(text.toString());
					} else if (localName.equals(LONGDESCRIPTION)) {
						this.currentTempEntry.setLongDescription(text.toString());
					} else if (localName.equals(HIGHQUALITY)) {
						this.currentTempEntry.setHighquality(readBoolean(text.toString()));
					} else if (localName.equals(MINFREQSEC)) {
						this.currentTempEntry.setMinfreqsec(readInt(text.toString()));
					} else if (localName.equals(MAXPERDAY)) {
						this.currentTempEntry.setMaxperday(readInt(text.toString()));
					} else if (localName.equals(ONLYONCE)) {
						this.currentTempEntry.setOnlyonce(readBoolean(text.toString()));
					} else if (localName.equals(PRIO)) {
						this.currentTempEntry.setPrio(readInt(text.toString()));
					} else if (localName.equals(VALID_UNTIL)) {
						this.currentTempEntry.setValidUntil(readDate(text.toString()));
					} else if (localName.equals(PAGEREF)) {
						this.currentTempEntry.setPageref(text.toString());
					} else if (localName.equals(LINK)) {
						this.currentTempEntry.setLink(text.toString());
					} else if (localName.equals(THUMBREF)) {
						this.currentTempEntry.setThumbref(text.toString());
					} else if (localName.equals(BACKGROUNDREF)) {
						this.currentTempEntry.setBackgroundRef(text.toString());
					} else if (localName.equals(ADID)) {
						this.currentTempEntry.setAdId(text.toString());
					} else if (localName.equals(ADKEYWORDS)) {
						this.currentTempEntry.setAdKeywords(text.toString());
					} else if (localName.equals(SIZE)) {
						// readInt returns -1 on failure, which serves as the switch: "1024" sets a
						// file size of 1024, while non-numeric text is kept as a size string. Text
						// that is literally -1 is also stored as a string.
						int intValue = readInt(text.toString());
						if(intValue != -1) {
							this.currentTempEntry.setFileSize(intValue);
						}else {
							this.currentTempEntry.setSize(text.toString());
						}
					} else if (localName.equals(QUAL)) {
						this.currentTempEntry.setVideoQuality(PlaylistController.getVideoQualityAsInt(text.toString()));
					} else if (localName.equals(IBOOKMARKDELETEABLE)) {
						this.currentTempEntry.setIBookmarkDeletAble(readBoolean(text.toString()));
					} else if (localName.equals(TRACKERTIMPSTAMP)) {
						this.currentTempEntry.setTrackerTimeStamp(text.toString());
					} else if (localName.equals(TRACKERTICKET8)) {
						this.currentTempEntry.setTrackerTicked8(text.toString());
					} else if (localName.equals(TRACKERTICKET16)) {
						this.currentTempEntry.setTrackerTicked16(text.toString());
					} else if (localName.equals(TRACKERTICKET32)) {
						this.currentTempEntry.setTrackerTicked32(text.toString());
					} else if (localName.equals(TRACKER)) {
						// The end of a tracker only clears the flag; its URLs were already added
						// as each url closed.
						this.inTrackerTag = false;
					} else if (this.inTrackerTag && localName.equals(PROGRESS)) {
						// Progress is only read inside a tracker; outside one, a progress element
						// falls through to the remaining checks.
						this.progress = readInt(text.toString());
					} else if (localName.equals(CMETHOD)) {
						this.currentTempEntry.setCmethod(text.toString());
					} else if (localName.equals(CKEY)) {
						this.currentTempEntry.setCkey(text.toString());
					} else if (localName.equals(EPISODES)) {
						this.currentTempEntry.setEpisode(text.toString());
					} else if (localName.equals(LENGTH)) {
						this.currentTempEntry.setFileLenght(readLong(text.toString()));
					} else if (localName.equals(PRODUCTSREF)) {
						this.currentTempEntry.addProductRef(text.toString());
					} else if (localName.equals(STORETOKEN)) {
						this.currentTempEntry.setStoreToken(text.toString());
					} else if (localName.equals(STORE)) {
						this.currentTempEntry.setStore(text.toString());
					} else if (localName.equals(ID)) {
						this.currentTempEntry.setId(text.toString());
					} else if (localName.equals(PURCHASED_UNTIL)) {
						this.currentTempEntry.setPurchasedUntil(readDate(text.toString()));
					} else if (localName.equals(PRODUCT_ADOPTED)) {
						this.currentTempEntry.setAdopted(readBoolean(text.toString()));
					} else if (localName.equals(SLOTIDS)) {
						this.currentTempEntry.setSlotIds(text.toString());
					} else if (localName.equals(REPORTINGURL)) {
						final String clickUrl = text.toString();
						// Surrounding whitespace is trimmed from the reporting URL, unlike the
						// other entry strings.
						this.currentTempEntry.setReportingUrl(clickUrl.trim());
					} else if (localName.equals(SKIP_OFFSET_SEC)) {
						this.currentTempEntry.setAdSkipOffsetSec(readInt(text.toString()));
					} else if (localName.equals(RECURSIVE_PREFETCH)) {
						this.currentTempEntry.setRecursivePrefetchLevel(readInt(text.toString()));
					} else if (localName.equals(META_URL)) {
						this.currentTempEntry.setMetaUrl(text.toString());
					} else if (localName.equals(PREFETCH_META_URL)) {
						this.currentTempEntry.setPrefetchMetaUrl(text.toString());
					} else if (localName.equals(CACHE_ADS)) {
						this.currentTempEntry.setCacheAds(readBoolean(text.toString()));
					} else if (localName.equals(TEST_AD)) {
						// If ad is for testing/development only
						this.currentTempEntry.setTestAd(readBoolean(text.toString()));
					} else if (localName.equals(PRIO_WEIGHT)) {
						this.currentTempEntry.setPrioWeight(readInt(text.toString()));
					} else if (localName.equals(AD_SPACE)) {
						this.currentTempEntry.setAdSpace((text.toString()));
					} else if (localName.equals(SIZE)) {
						this.currentTempEntry.setSize(text.toString());
					} else if (localName.equals(OFFLINE_URL)) {
						this.currentTempEntry.setOfflineUrl(text.toString());
					} else if (localName.equals(CATALOG_START_PAGE)){
						final String startPage = text.toString();
						// Though read inside an entry, the start page is a global setting and goes
						// to the cache properties.
						Cache.getProps().setCatalogAlternativeStartPage(startPage);
					} else if (localName.equals(MAX_MIDROLL_BLOCKS)) {
						this.currentTempEntry.setMaxMidrollBlocks(readInt(text.toString()));
					} else if (localName.equals(EXTERNAL_ID)) {
						this.currentTempEntry.setExternalId(text.toString());
					} else if (localName.equals(SEASON)) {
						this.currentTempEntry.setSeason(text.toString());
					}
				}
				break;

			// Slot data; the id must come first in each slot, since every other field is written
			// to the temp slot that the id lookup sets.
			case SLOTS:
				if (localName.equals(ID)) {
					// The slot's position is the number of slot ids read before it, starting at 0.
					this.currentSlot = Cache.putSlot(new Slot(text.toString(), this.currentSlotPos, true));
					this.currentTempSlot = this.currentSlot.getTempSlot();
					// The allactivated flags are cleared first, so they end up set only if this
					// playlist lists them as true for the slot.
					this.currentTempSlot.clearAllactivatedStatus();
					this.currentSlotPos++;
					// Clip positions restart per slot: a slot with three cliprefs adds them at
					// positions 0, 1 and 2.
					this.currentClipPos = 0;
				} else if (this.currentTempSlot != null) {
					if (localName.equals(NAME)) {
						this.currentTempSlot.setName(text.toString());
					} else if (localName.equals(DESCRIPTION)) {
						this.currentTempSlot.setDescription(text.toString());
					} else if (localName.equals(TRUSTED)) {
						this.currentTempSlot.setTrusted(readBoolean(text.toString()));
					} else if (localName.equals(PROBLEMCODE)) {
						this.currentTempSlot.setProblemCode(readLong(text.toString()));
					} else if (localName.equals(BOOKED)) {
						// true maps to slot state -1 and false to 3; readBoolean turns any text
						// other than true into false, so unknown text gives 3.
						if (readBoolean(text.toString())) {
							this.currentTempSlot.setSlotState(-1);
						} else {
							this.currentTempSlot.setSlotState(3);
						}
					} else if (localName.equals(CONTENT_TYPE)) {
						this.currentTempSlot.setContentType(readContentType(text.toString()));
					} else if (localName.equals(ICONREF)) {
						this.currentTempSlot.setIconref(text.toString());
					} else if (localName.equals(PREVIEWREF)) {
						this.currentTempSlot.setPreviewref(text.toString());
					} else if (localName.equals(PREVIEWBIGREF)) {
						this.currentTempSlot.setPreviewBigRef(text.toString());
					} else if (localName.equals(BACKGROUNDREF)) {
						this.currentTempSlot.setBackgroundRef(text.toString());
					} else if (localName.equals(CLIPREF)) {
						// Clips are added to the cached slot, not the temp slot, at the next clip
						// position.
						Cache.addClipToSlot(this.currentSlot, text.toString(), this.currentClipPos);
						this.currentClipPos++;
					} else if (localName.equals(MULTISCREEN)) {
						this.currentTempSlot.setMultiscreen(readBoolean(text.toString()));
					} else if (localName.equals(NO_BOOKMARKS)) {
						this.currentTempSlot.setNoBookmarks(readBoolean(text.toString()));
					} else if (localName.equals(CLIP_LIFE)) {
						this.currentTempSlot.setClipLife(text.toString());
					} else if (localName.equals(PRODUCTPARTREF)) {
						final String clipListId = text.toString();
						// The clip list id is kept only if it names an entry that is already
						// cached and whose temp entry has type 33; this depends on entries being
						// parsed before slots.
						final Entry entry = Cache.getEntry(clipListId);
						final Entry tempEntry = entry != null ? entry.getTempEntry() : null;
						if (tempEntry != null && tempEntry.getType() == 33) {
							this.currentTempSlot.setClipListId(clipListId);
						}
					} else if (localName.equals(LAST_CLIP)) {
						this.currentTempSlot.setLastClip(readBoolean(text.toString()));
					} else if (localName.equals(VALID_UNTIL)) {
						this.currentTempSlot.setValidUntil(readDate(text.toString()));
					} else if (localName.equals(STITLE_71M)) {
						this.currentTempSlot.setStitle_71m(text.toString());
					} else if (localName.equals(PROFILESTATE)) {
						this.currentTempSlot.setSyncMode(Slot.getProfileStateAsInt(text.toString()));
					} else if (localName.equals(TILE_URL)) {
						this.currentTempSlot.setTileUrl(text.toString());
					} else if (localName.equals(ALTERNATIVE_TILE_URL)) {
						this.currentTempSlot.setTileAlternativeUrl(text.toString());
					} else if (localName.equals(ALTERNATIVE_TILE_URL_MESSAGE)) {
						this.currentTempSlot.setTileAlternativeUrlMessage(text.toString());
					} else if (localName.equals(TILE_APP_PKG)) {
						this.currentTempSlot.setTileAppPkg(text.toString());
					} else if (localName.equals(SLOT_TRACKING_URL)) {
						this.currentTempSlot.setTrackingUrl(text.toString());
					} else if (localName.equals(MIDROLL_BLOCK_SIZE)) {
						this.currentTempSlot.setMidrollBlockSize(readInt(text.toString()));
					} else if (localName.equals(MIDROLL_FIRST_SEC)) {
						this.currentTempSlot.setFirstMidrollSec(readInt(text.toString()));
					} else if (localName.equals(MIDROLL_NEXT_SEC)) {
						this.currentTempSlot.setNextMidrollSec(readInt(text.toString()));
					} else if (localName.equals(NUGGAD_KEYWORD)) {
						this.currentTempSlot.setNuggadKeyword(text.toString());
					} else if (localName.equals(CACHED_SLOT)) {
						this.currentTempSlot.setIsCachedSlot(readBoolean(text.toString()));
					} else if (localName.equals(NO_ADVERTISEMENT_SLOT)) {
						this.currentTempSlot.setIsNoAdvertisement(readBoolean(text.toString()));
					} else if (localName.equals(SLOT_PLACEHOLDER_COLOR_CODE)) {
						this.currentTempSlot.setPlaceholderColorCode(text.toString());
					} else if (localName.equals(URL_LIVETV)) {
						this.currentTempSlot.setUrlLivetv(text.toString());
					} else if (localName.equals(ALLACTIVATED)) {
						// Only true changes the slot; false leaves the status that was cleared
						// when the id was read.
						if (readBoolean(text.toString())) {
							this.currentTempSlot.setAllactivated();
						}
					} else if (localName.equals(ALLACTIVATED_CATCHUP)) {
						if (readBoolean(text.toString())) {
							this.currentTempSlot.setAllactivatedCatchup();
						}
					} else if (localName.equals(MAX_CLIPS_NOT_SEEN)) {
						this.currentTempSlot.setMaxClipsNoSeen(readInt(text.toString()));
					} else if (localName.equals(MAX_CLIPS)) {
						this.currentTempSlot.setMaxClips(readInt(text.toString()));
					} else if (localName.equals(EXTERNAL_ID)) {
						this.currentTempSlot.setExternalId(text.toString());
					} else if (localName.equals(AUTO_HIDE)) {
						this.currentTempSlot.setAutoHideDate(readDate(text.toString()));
					} else if (localName.equals(AUTO_SHOW)) {
						this.currentTempSlot.setAutoShowDate(readDate(text.toString()));
					}
				}
				break;

			// Error messages and codes; a playlist enters this state from BASE and stays in it to
			// the end.
			case ERROR:
				if (localName.equals(ERRORMSG)) {
					// The flag is set before reporting, so endDocument skips the cache update even
					// if the report throws.
					serverReportedAnError = true;
					String title = text.toString();
					 // The message text is sent to the shared ErrorHandler with a tracking label
					 // taken from the app's string resources.
					 ErrorHandler.getInstance().handleError(new tv.privotia.android.util.error.Error(0, title + "\n" + text.toString(),
					 App.getInstance().getResources().getString(R.string.error_tracking_txt_playlist) + "PlaylistParser 494 ",
					 null));
				} else if (localName.equals(ERRORCODE)) {
					// Integer.valueOf throws on non-numeric text; the exception leaves the parse
					// and processXML returns false.
					Cache.getProps().setPlErrorCode(Integer.valueOf(text.toString()));
				}
				break;

			// The stored message is the only effect; the STOP state makes isStopService true, so
			// processXML returns false.
			case STOP:
				if (localName.equals(STOPSERVICE)) {
					Cache.getProps().setStopserviceMsg(text.toString());
				}
				break;

			// End tags directly under cdefs carry no data.
			case CDEFS:
				break;

			case CDEF:
				// Closing a cdef attaches the collected settings to each of its ads and then
				// resets the per-cdef state for the next one.
				if (localName.equals("cdef")) {
					for (final Ad ad : this.currentAds) {
						ad.setTempAd(this.currentTempAd);
					}
					// The temp ad is registered under its campaign id as text only if no ad with
					// that id is cached yet, so the first cdef for a campaign wins.
					if (Cache.getAd("" + this.currentTempAd.getCacampaignId()) == null) {
						this.currentTempAd.setAdId("" + this.currentTempAd.getCacampaignId());
						Cache.putAd(this.currentTempAd);
					}
					this.currentAd = null;
					this.currentAds = new ArrayList<Ad>();
					// The state stays CDEF after the first cdef, and startElement only creates an
					// ad on the CDEFS to CDEF step, so this is what gives each later cdef a fresh
					// ad.
					this.currentTempAd = new Ad(true);
					this.link = "";
					this.trackerTimeStamp = "";
					this.trackerTicket8 = "";
					this.trackerTicket16 = "";
					this.trackerTicket32 = "";
					this.trackerUrl = "";
					this.progress = -1;
				} else if (localName.equals(VALIDHOURS)) {
					// Both ends come from the same text: "08:00-18:00" gives a start of 08:00 and
					// an end of 18:00, and "all" gives 0:00 and 23:59.
					this.currentTempAd.setValidHoursStart(readStartAndEndTime(text.toString(), true));
					this.currentTempAd.setValidHoursEnd(readStartAndEndTime(text.toString(), false));
				} else if (localName.equals("onlineonly")) {
					this.currentTempAd.setOnlineOnly(readBoolean(text.toString()));
				} else if (localName.equals(ID)) {
					// Outside oneclick the id is the campaign id; an ad for it is created and
					// collected only if a slot with id "c" plus that number is already cached.
					if (this.inOneClick) {
						this.currentTempAd.setOneClickSlotId(text.toString());
					} else {
						final int id = readInt(text.toString());
						this.currentTempAd.setCacampaignId(id);
						if (Cache.getSlot("c" + id) != null) {
							this.currentAd = new Ad("" + id, true);
							this.currentAd.setCacampaignId(id);
							this.currentAd = Cache.putAd(this.currentAd);
							this.currentAds.add(this.currentAd);
						}
					}
				} else if (localName.equals("oneclick")) {
					// Only the flag is cleared; the one-click values were stored as their elements
					// closed.
					this.inOneClick = false;
				} else if (localName.equals("success")) {
					this.currentTempAd.setOneClickSuccessMessage(text.toString());
				} else if (localName.equals(PREVIEWREF)) {
					this.currentTempAd.setOneClickPreviewref(text.toString());
				} else if (localName.equals("stopIfClicked")){
					this.currentTempAd.setStopIfClicked(readBoolean(text.toString()));
				} else if (localName.equals("minWaitCount")){
					this.currentTempAd.setMinWaitCount(readInt(text.toString()));
				} else if (localName.equals("appstart")) {
					this.currentTempAd.setAppstart(readBoolean(text.toString()));
				} else if (localName.equals("catalogopen")) {
					this.currentTempAd.setCatalogOpen(readBoolean(text.toString()));
				} else if (localName.equals(PREROLL)) {
					this.currentTempAd.setPreroll(readBoolean(text.toString()));
				} else if (localName.equals(MIDROLL)) {
					this.currentTempAd.setMidroll(readBoolean(text.toString()));

				} else if (localName.equals(MIDROLL_FIRST_MIN) || localName.equals(MIDROLL_FIRST_SEC)) {
					this.currentTempAd.setMidrollFirstSec(readInt(text.toString()));

				} else if (localName.equals(MIDROLL_NEXT_MIN) || localName.equals(MIDROLL_NEXT_SEC)) {
					this.currentTempAd.setMidrollNextSec(readInt(text.toString()));

				} else if (localName.equals(SLOT_TRACKING_URL)) {
					this.currentTempAd.setTrackingUrl(text.toString());

				} else if (localName.equals(CDEF_IMPRESSION_TRACKING_URL)) {
					this.currentTempAd.setImpressionTrackingUrl(text.toString());

				} else if (localName.equals(LINK)) {
					// Stored rather than applied, since it only affects entries referenced by
					// later entryref elements.
					this.link = text.toString();

				} else if (localName.equals(LOW_VOLUME)) {
					this.currentTempAd.setLowVolume(readBoolean(text.toString()));

				} else if (localName.equals(USE_INAPPBROWSER)) {
					this.currentTempAd.setInAppBrowser(readBoolean(text.toString()));

				} else if (localName.equals(PUSH_TRIGGERED)) {
					this.currentTempAd.setPushTriggered(readBoolean(text.toString()));

				} else if (localName.equals(AD_CONNECTION_WLAN)) {
					this.currentTempAd.setShowInWlan(readBoolean(text.toString()));

				} else if (localName.equals(AD_CONNECTION_UMTS)) {
					this.currentTempAd.setShowInUmts(readBoolean(text.toString()));

				} else if (localName.equals(AD_CONNECTION_OFFLINE)) {
					this.currentTempAd.setShowInOffline(readBoolean(text.toString()));

				} else if (localName.equals(FORCEDRESUMSECS)) {
					this.currentTempAd.setForcedResumeSecs(readInt(text.toString()));

				} else if (localName.equals("entryref")) {
					// An unknown entry id is skipped; for a known one a non-blank link becomes the
					// temp entry's pageref before the wrapping ad is cached and collected.
					final Entry entry = Cache.getEntry(text.toString());
					if (entry != null) {
						if (this.link != null && this.link.trim().length() != 0) {
							entry.getTempEntry().setPageref(this.link);
						}
						this.currentAd = Cache.putAd(new Ad(entry, true));
						this.currentAds.add(this.currentAd);
					}
				} else if (localName.equals(TRACKERTIMPSTAMP)) {
					this.trackerTimeStamp = text.toString();
				} else if (localName.equals(TRACKERTICKET8)) {
					this.trackerTicket8 = text.toString();
				} else if (localName.equals(TRACKERTICKET16)) {
					this.trackerTicket16 = text.toString();
				} else if (localName.equals(TRACKERTICKET32)) {
					this.trackerTicket32 = text.toString();
				} else if (localName.equals(TRACKER)) {
					// The tracker's URL and progress are added to the temp entry of every
					// collected ad that wraps an entry, so the tracker must come after the
					// entryref elements it applies to.
					for (final Ad ad : this.currentAds) {
						if (ad.getEntry() != null) {
							ad.getEntry().getTempEntry().addTrackingUrl(this.progress, this.trackerUrl);
						}
					}
					this.inTrackerTag = false;
				} else if (this.inTrackerTag && localName.equals(PROGRESS)) {
					// As in ENTRIES, progress counts only inside a tracker; here it is held until
					// the tracker closes.
					this.progress = readInt(text.toString());
				} else if (localName.equals(URL)) {
					if (this.inTrackerTag) {
						// A url outside a tracker is ignored in a cdef.
						this.trackerUrl = text.toString();
					}
				} else if (localName.equals("trackerdef")) {
					// Copies the func_* values gathered so far to each collected entry; values not
					// given in this cdef are empty strings after a previous cdef end.
					for (final Ad ad : this.currentAds) {
						if (ad.getEntry() != null) {
							final Entry tempEntry = ad.getEntry().getTempEntry();
							tempEntry.setTrackerTimeStamp(this.trackerTimeStamp);
							tempEntry.setTrackerTicked8(this.trackerTicket8);
							tempEntry.setTrackerTicked16(this.trackerTicket16);
							tempEntry.setTrackerTicked32(this.trackerTicket32);
						}
					}

				} else if (localName.equals("slotid")) {
					// The collected ads are handed to the temp slot of the named slot; an unknown
					// slot id is ignored, and only ads collected before this slotid are present at
					// that point.
					Slot currentSlot = Cache.getSlot(text.toString());
					if (currentSlot != null) {
						currentSlot = currentSlot.getTempSlot();
					}
					if (currentSlot != null) {
						currentSlot.addPossibleAd(this.currentAds);
					}
				} else if (localName.equals(EMBEDDED)) {
					this.currentTempAd.setIsEmbedded(readBoolean(text.toString()));
				} else if (localName.equals(PRESENTER)) {
					this.currentTempAd.setIsPresenter(readBoolean(text.toString()));
				} else if (localName.equals(PRESENTER_MIDROLL)) {
					this.currentTempAd.setIsPresenterMid(readBoolean(text.toString()));
				} else if (localName.equals(MOPUB_AD_UNIT)) {
					this.currentTempAd.setMoPubAdUnitId(text.toString());
				} else if (localName.equals(MOPUB_LOCATION)) {
					this.currentTempAd.setMoPubAdLocation(text.toString());
					// The ad-unit location also creates an ad around a new entry whose id is the
					// campaign id as text and whose type is 44, collected like the others.
					this.currentAd = Cache.putAd(new Ad(new Entry(this.currentTempAd.getCacampaignId() + "", 44, "", true), true));
					this.currentAds.add(this.currentAd);
				} else if (localName.equals(NO_MOPUB_ON_PAGE)) {
					this.currentTempAd.setNoMoPubOnPage(readBoolean(text.toString()));
				} else if (localName.equals(TRACKING_LIVETIME)){
					// Hours become milliseconds: 2 gives 2 * 60 * 60 * 1000 = 7200000; unparseable
					// text gives -1 and so -3600000.
					this.currentTempAd.setTrackingLifetime(readLong(text.toString()) * 60 * 60 * 1000);
				}
				break;

			default:
				break;
			} // end of switch
		} /* end of endElement() */

		/**
		 * True once a stopservice element was opened at top level, since nothing leaves the STOP
		 * state.
		 */
		public boolean isStopService() {
			return this.state == State.STOP;
		}

		/**
		 * False until endDocument runs, so it stays false when the parser throws before the end.
		 */
		public boolean isSuccess() {
			return this.success;
		}

		/**
		 * parses a string to a boolean value - casting
		 *
		 * @param s
		 * @return if s = true -> true ...
		 */
		public boolean readBoolean(final String s) {
			// Boolean.parseBoolean accepts only true in any case and does not trim, so null, "
			// true" and any other text give false.
			boolean res = false;
			try {
				res = Boolean.parseBoolean(s);
			} catch (final Exception e) {
			}
			return res;
		}

		/**
		 * readDate Parses a string of the form dd.MM.yyyy[ HH:mm] to a date
		 *
		 * @param dateString
		 * @return the date, or null if it can't be parsed
		 */
		@SuppressWarnings("deprecation")
		public Date readDate(final String dateString) {
			// Splits the text at dots, then at a space or colon, into day, month, year and
			// optionally hour and minute, and builds a local-time Calendar from them.
			Date result = null;
			if (dateString != null) {
				try {
					int pos = -1;
					boolean first = true;
					int posNext = -1;
					String elem = null;
					final ArrayList<Integer> values = new ArrayList<Integer>();
					// Text without a dot leaves values empty, so values.get(0) throws and the
					// method returns null.
					if ((pos = dateString.indexOf('.')) > -1) {
						elem = dateString.substring(0, pos);
						values.add(Integer.valueOf(elem));
						while (first) {
							first = false;
							// The next separator is searched in order dot, space, colon, so dots
							// split the date part and, after the year, the space and colon split
							// off hour and minute.
							if ((posNext = dateString.indexOf('.', pos + 1)) == -1) {
								if ((posNext = dateString.indexOf(' ', pos + 1)) == -1) {
									posNext = dateString.indexOf(':', pos + 1);
								}
							}
							// When a separator is found the field between separators is kept and
							// the loop continues; otherwise the rest of the string is the last
							// field and the loop ends.
							if (posNext > pos) {
								elem = dateString.substring(pos + 1, posNext);
								values.add(Integer.valueOf(elem));
								pos = posNext;
								first = true;
							} else {
								elem = dateString.substring(pos + 1);
								values.add(Integer.valueOf(elem));
							}
						}
					}
					// getInstance starts from the current time in the default time zone; every
					// field is then overwritten except the zone.
					final Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.DATE, values.get(0).intValue());
					// Calendar months count from 0, so 1 is subtracted: month 3 becomes index 2.
					calendar.set(Calendar.MONTH, values.get(1).intValue() - 1);
					calendar.set(Calendar.YEAR, values.get(2).intValue());
					// A fourth value means a time was given; a time with only an hour makes
					// values.get(4) throw, and the date becomes null.
					if (values.size() > 3) {
						calendar.set(Calendar.HOUR_OF_DAY, values.get(3).intValue());
						calendar.set(Calendar.MINUTE, values.get(4).intValue());
					} else {
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
					}
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					result = calendar.getTime();
				} catch (final Exception e) {
				}
			}
			// Null for null input and for any text that fails to split or parse.
			return result;
		}

		/**
		 * parses a string to a float value - casting
		 *
		 * @param s
		 * @return the value, falling back to readLong
		 */
		public float readFloat(final String s) {
			// If the text can't be read as a float, readLong is tried, which gives -1 when that
			// also fails.
			float res = -1f;
			try {
				res = Float.parseFloat(s);
			} catch (final Exception e) {
				res = readLong(s);
			}
			return res;
		}

		/**
		 * parses a string to a integer value - casting
		 *
		 * @param s
		 * @return the value, or -1 if it can't be parsed
		 */
		public int readInt(final String s) {
			// -1 marks unparseable or null input, so a real -1 in the text can't be told apart
			// from an error.
			int res = -1;
			try {
				res = Integer.parseInt(s);
			} catch (final Exception e) {
			}
			return res;
		}

		/**
		 * parses a string to a long value - casting
		 *
		 * @param s
		 * @return the value, or -1 if it can't be parsed
		 */
		public long readLong(final String s) {
			// Same -1 rule as readInt, for long values.
			long res = -1;
			try {
				res = Long.parseLong(s);
			} catch (final Exception e) {
			}
			return res;
		}

		/**
		 * readStartAndEndTime Reads start or end of a range "HH:mm-HH:mm";
		 * "all" means 0:00 to 23:59
		 *
		 * @param s
		 * @param first true for the start, false for the end
		 * @return the time, "0:00" for other lengths, or null if the range can't be split
		 */
		public String readStartAndEndTime(final String s, final boolean first) {
			// The default 0:00 is returned for both ends when the text is neither "all" nor 11
			// characters long after trimming.
			String res = "0:00";
			if ("all".equals(s)) {
				if (!first) {
					res = "23:59";
				}
			} else if (s.trim().length() == 11) {
				res = null;
				try {
					final String[] part = s.trim().split("-");
					if (first) {
						res = part[0].trim();
					} else {
						res = part[1].trim();
					}
				} catch (final Exception e) {
				}
			}
			return res;
		}

		/**
		 * Tells the cache a new playlist is starting, resets the slot and entry positions, and
		 * sets the two preference defaults that top-level elements may later overwrite.
		 */
		@Override
		public void startDocument() throws SAXException {
			Cache.onStartParsingPlaylist();
			this.currentSlotPos = 0;
			this.currentEntryPos = 0;
			PreferenceManager.setAllowInfOnlineSurvey(true);
			PreferenceManager.setUseNuggadByPlaylist(false);
		}

		@Override
		public void startElement(final String namespaceUri, final String localName, final String qname,
				final Attributes attrs) throws SAXException {
			// A new buffer starts at each start tag unless the current one is still empty; so text
			// at an end tag holds only what came after the last start tag.
			if (this.text == null || this.text.length() != 0) {
				this.text = new StringBuffer();
			}
			// Only state changes and flags happen here; values are read when their elements end.
			switch (this.state) {
			case BASE:
				// Top-level elements other than these three keep the state at BASE, so their
				// values are handled by the BASE branch of endElement.
				if (localName.equals(ENTRIES)) {
					this.state = State.ENTRIES;
				} else if (localName.equals(ERRORMSG) || localName.equals(ERRORCODE)) {
					this.state = State.ERROR;
				} else if (localName.equals(STOPSERVICE)) {
					this.state = State.STOP;
				}

				break;

			case ENTRIES:
				// Once pdef opens, entry parsing is over for the rest of the document.
				if (localName.equals(PDEF)) {
					this.state = State.PDEFS;
				} else if (localName.equals(TRACKER)) {
					// Marks the tracker so the following url and progress are read as tracking
					// data.
					this.inTrackerTag = true;
				} else if (localName.equals("entry")) {
					// Each entry start discards the previous temp entry; the cached entry made
					// from it keeps its own link to it.
					this.currentTempEntry = new Entry(true);
				}

				break;

			case PDEFS:
				// A pdef block may hold slots, cdefs, or slots followed by cdefs, but never cdefs
				// followed by slots.
				if (localName.equals(CDEFS)) {
					this.state = State.CDEFS;
				} else if (localName.equals(SLOTS)) {
					this.state = State.SLOTS;
				}

				break;
			case SLOTS:
				if (localName.equals(CDEFS)) {
					this.state = State.CDEFS;
				}

				break;
			case CDEFS:
				// Only the first cdef passes through here; later cdefs rely on the reset at the
				// cdef end.
				if (localName.equals("cdef")) {
					this.state = State.CDEF;
					this.currentTempAd = new Ad(true);
				}

				break;
			case CDEF:
				// Both flags are cleared again by the matching end tags in endElement.
				if (localName.equals("oneclick")) {
					this.inOneClick = true;
				} else if (localName.equals(TRACKER)) {
					this.inTrackerTag = true;
				}

				break;
			case ERROR:
				break;
			case STOP:
				break;

			default:
				break;
			}
		} /* end of startElement() */

	} /* end of class XMLHandler */
}
