/*
 * Holds one playlist item as a mutable record whose int type code comes from EntryType, and stores
 * it in the SQLite table E, one row per localUrl with a fixed sixty-column layout. readEntries
 * turns each row into an Entry through createEntryFromCursor. writeEntries first inserts entries
 * flagged isNew and then updates stored ones, each pass in its own transaction, and writes
 * VideoAdv tracking maps through TrackingUrl only after that transaction ends. Fresh data is
 * staged in the object returned by getTempEntry and merged back by checkEqulasWithTempAndSet,
 * which together with the changed flag decides whether a stored row is rewritten. List and map
 * fields are stored as delimited strings, dates as epoch milliseconds with 0 for none, and
 * booleans as 0 or 1.
 */
package tv.privotia.android.playlist.data;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import tv.privotia.android.smartclip.TrackingEvent;

public class Entry implements Serializable {
	public static final long serialVersionUID = 1L;
	/**
	 * Half of the cap used by setLongDescription, which keeps at most 2 * 100 = 200 characters.
	 */
	public static final int VISIBLE_LONG_DESCRIPTION_SIZE = 100;

	/**
	 * Dirty flag: updateEntries rewrites a stored row when this is true or a staged tempEntry
	 * differs, and resets it after writing the row. The setters for position, offset, download
	 * state, file length, reload and type raise it.
	 */
	public boolean changed = false;
	/**
	 * True while the row has not been inserted. writeNewEntries inserts only these, updateEntries
	 * skips them, and writeEntries clears the flag for every entry at the end.
	 */
	public boolean isNew;

	/**
	 * Primary key of table E (column a). Deletes, updates and the TrackingUrl calls all address
	 * the row by this value.
	 */
	public String localUrl = "";
	public String url = "";
	/**
	 * One of the EntryType codes, stored as column c; -1 until set.
	 */
	public int type = -1;
	public String surl = "";
	public String title = "";
	public String description = "";
	public boolean highquality = false;
	public int minfreqsec = -1;
	public int maxperday = -1;
	public boolean onlyonce = false;
	public int prio = -1;
	/**
	 * Null is stored as 0 and 0 reads back as null, so a Date of exactly epoch 0 does not survive
	 * a round trip.
	 */
	public Date validUntil;
	public String pageref = "";
	public String link = "";
	public String thumbref = "";
	public int downloadState = 0;
	public long offset = 0L;
	public int pos = 0;
	public String longDescription = "";
	public String adId = "";
	public String adKeywords = "";
	public long fileSize = 0L;
	public int videoQuality = 0;
	public boolean iBookmarkDeletable = false;
	public String trackerTimeStamp = "";
	/**
	 * Maps a progress value to its urls. For VideoAdv entries this map is read and written through
	 * TrackingUrl, not through table E.
	 */
	public Map<Integer, List<String>> tracking = new HashMap<Integer, List<String>>();
	/**
	 * Parsed from column z by trackingUrlStringToList. Inserts and updates write an empty string
	 * to that column, so this only holds what was already stored there. getTracking falls back to
	 * it when tracking is empty.
	 */
	public Map<Integer, List<String>> trackingOld = new HashMap<Integer, List<String>>();
	public String trackerTicket8 = "";
	public String trackerTicket16 = "";
	public String trackerTicket32 = "";
	public String ckey = "";
	public String cmethod = "";
	public long fileLenght = 0L;
	public String episode = "";
	public ArrayList<String> productRefs = new ArrayList<String>();
	public String storeToken = "";
	public String store = "";
	public String id = "";
	public Date purchasedUntil;
	public boolean adopted = false;
	public String reportingUrl = "";
	public int adSkipOffsetSec = -1;
	public boolean reloadEntry = false;
	public Slot slot;
	public String metaUrl = "";
	public String prefetchMetaUrl = "";
	public int recursivePrefetchLevel = 0;
	public List<String> clickTracking = new ArrayList<String>();
	public List<String> slotIds = new ArrayList<String>();
	public boolean cacheAds = false;
	public boolean testAd = false;
	public int prioWeight = 0;
	public String adSpace = "";
	public String size = "";
	public String offlineUrl = "";
	public int mMaxMidrollBlocks = 0;
	/**
	 * Copied from downloadState by setDownloadState whenever a value of 2 or more is set, and not
	 * cleared when a lower state follows.
	 */
	public int lastDownloadStateError = 0;
	public String externalId = "";
	public String season = "";
	/**
	 * Holds a ManualDownloadState code, stored in column aag.
	 */
	public int manualDownloadState = 0;
	public String mBackgroundRef = "";
	public boolean invisible = false;

	/**
	 * Leaves every field at its default. The isNew argument decides whether writeEntries will
	 * insert or update the entry.
	 */
	public Entry(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Always marked new, so the next writeEntries inserts it.
	 */
	public Entry(String localUrl, int type, String url, Date validUntil){
		this.localUrl = localUrl;
		this.type = type;
		this.url = url;
		this.validUntil = validUntil;
		this.isNew = true;
	}

	/**
	 * Used by createEntryFromCursor with isNew false and by getTempEntry with isNew true.
	 */
	public Entry(String localUrl, int pos, boolean isNew) {
		this.isNew = isNew;
		this.localUrl = localUrl;
		this.pos = pos;
	}

	public Entry(String localUrl, int type, String url, boolean isNew) {
		this.localUrl = localUrl;
		this.type = type;
		this.url = url;
		this.isNew = isNew;
	}

	/**
	 * Codes kept in column aag, which CREATE_SQL defaults to 0, the UNKOWN value.
	 */
	public static class ManualDownloadState {
		public static final int UNKOWN = 0;
		public static final int DELETED = 1;
		public static final int SELECTED = 2;
	}

	/**
	 * Integer codes stored in column c of existing rows, so they must keep their numbers. They are
	 * not contiguous: 21, 24, 25, 29 and 37 are not used.
	 */
	public static class EntryType {
		public static final int undefined = 0;
		public static final int AboAdv = 1;
		public static final int BigBanner = 2;
		public static final int Bookmark = 3;
		public static final int Clip = 4;
		public static final int LandingPage = 5;
		public static final int PopUp = 6;
		public static final int ProviderPostBanner = 7;
		public static final int ProviderPreBanner = 8;
		public static final int SlotLogo = 9;
		public static final int SmallBanner = 10;
		public static final int Software = 11;
		public static final int SplashBanner = 12;
		public static final int Ticker = 13;
		public static final int VideoAdv = 14;
		public static final int StartPopUp = 15;
		public static final int Skin = 16;
		public static final int SlotPreview = 17;
		public static final int AdYoc = 18;
		public static final int AdMob = 19;
        public static final int AmazonBanner = 43;
		public static final int MoPubAd = 44;
		public static final int GoldbachBanner = 23;
		public static final int MadvertiseBanner = 20;
		public static final int Catalog = 30;
		public static final int ProviderIcon = 22;
		public static final int CatalogTemplate = 31;
		public static final int AppSponsorship = 26;
		public static final int BrandedChannel = 27;
		public static final int Product = 32;
		public static final int ClipList = 33;
		public static final int KidsSecure = 34;
		public static final int PopupMicrosite = 28;
		public static final int PrivotiaBanner = 35;
		public static final int AdCacheEntry = 36;
		public static final int OpenVast = 38;
		public static final int WebBannerAd = 39;
		public static final int GoogleBanner = 40;
		public static final int VideoAdvCache = 41;
		public static final int FacebookAd = 42;
		public static final int CatalogBackup = 45;
		public static final int VideoOverlay = 46;

		/**
		 * Membership test over the listed ad codes. VideoAdv counts as an ad, while SmallBanner,
		 * SplashBanner and VideoAdvCache do not.
		 */
		public static boolean isAd(Entry entry) {
			int type = entry.getType();
			return type == BigBanner || type == VideoAdv || type == AdYoc || type == AdMob || type == MadvertiseBanner || type == GoldbachBanner || type == AppSponsorship || type == BrandedChannel|| type == PopupMicrosite || type == PrivotiaBanner || type == OpenVast || type == WebBannerAd || type == GoogleBanner || type == FacebookAd || type == AmazonBanner || type == MoPubAd || type == VideoOverlay;
		}
		
		/**
		 * Bookmarks count as clips here.
		 */
		public static boolean isClip(Entry entry){
			int type = entry.getType();
			return type == Clip ||type== Bookmark;
    }
		
		public static boolean isBookmark(Entry entry){
			int type = entry.getType();
			return type == Bookmark; 
		}

    public static boolean isExternalVideoAd(int type) {
        return type == OpenVast;
      }

    /**
     * Takes a raw type code rather than an Entry, unlike isAd and isClip.
     */
    public static boolean isExternalSmallBannerAd(int type) {
	    return type == PrivotiaBanner ||
			    type == MadvertiseBanner ||
			    type == GoldbachBanner ||
			    type == GoogleBanner ||
                type == WebBannerAd;
    }
	}

	/**
	 * Sixty columns named a to aai, with no column between ar and at. UNIQUE(a) repeats the
	 * primary key, so inserting an existing localUrl raises the constraint error that
	 * writeNewEntries catches.
	 */
	public static final String CREATE_SQL = "CREATE TABLE E (a TEXT PRIMARY KEY, b TEXT, c INTEGER, d TEXT, e TEXT, f TEXT, g SHORT, h INTEGER, i INTEGER, j SHORT, k INTEGER, l DATE, m TEXT, n TEXT, o TEXT, p INTEGER, q LONG, r INTEGER, s TEXT, t TEXT, u TEXT, v LONG, w INTEGER, x SHORT, y TEXT, z TEXT, aa TEXT, ab TEXT, ac TEXT, ad TEXT, ae TEXT, af LONG, ag TEXT, ah TEXT, ai TEXT, aj TEXT, ak TEXT, al DATE, am SHORT, an TEXT, ao INTEGER, ap SHORT, aq TEXT, ar TEXT, at SHORT, au TEXT, av TEXT,  aw TEXT,  ay TEXT, ax INTEGER, az TEXT, aaa TEXT, aab TEXT, aac SHORT DEFAULT 0, aad INTEGER, aae TEXT, aaf TEXT, aag INTEGER DEFAULT 0, aah TEXT,aai SHORT DEFAULT 0, UNIQUE(a));";
	/**
	 * Parameter n binds cursor column n - 1 because a comes first. For example, invisible is read
	 * at cursor index 59 and bound at 60.
	 */
	public static final String INSERT_SQL = "INSERT INTO E (a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z,aa,ab,ac,ad,ae,af,ag,ah,ai,aj,ak,al,am,an,ao,ap,aq,ar,at,au,av,aw,ax,ay,az,aaa,aab,aac,aad,aae,aaf,aag,aah,aai) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
	/**
	 * Parameter n binds cursor column n, because a moves to the WHERE clause as parameter 60. For
	 * example, invisible is read at index 59 and bound at 59.
	 */
	public static final String UPDATE_SQL = "UPDATE E SET b=?,c=?,d=?,e=?,f=?,g=?,h=?,i=?,j=?,k=?,l=?,m=?,n=?,o=?,p=?,q=?,r=?,s=?,t=?,u=?,v=?,w=?,x=?,y=?,z=?,aa=?,ab=?,ac=?,ad=?,ae=?,af=?,ag=?,ah=?,ai=?,aj=?,ak=?,al=?,am=?,an=?,ao=?,ap=?,aq=?,ar=?,at=?,au=?,av=?,aw=?,ax=?, ay=?, az=?, aaa=?, aab=?, aac=?, aad=?, aae=?, aaf=?, aag=?, aah=?, aai=? WHERE a=?";
	/**
	 * This column order fixes the indexes createEntryFromCursor reads. A new column must be added
	 * to all four statements and to both bind lists at matching positions.
	 */
	public static final String SELECT_SQL = "SELECT a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z,aa,ab,ac,ad,ae,af,ag,ah,ai,aj,ak,al,am,an,ao,ap,aq,ar,at,au,av,aw,ax,ay,az,aaa,aab,aac,aad,aae,aaf,aag,aah, aai FROM E";
	/**
	 * deleteEntry and deleteEntries complete it with quoted localUrl values and a closing
	 * parenthesis.
	 */
	public static final String DELETE_SQL_BEGIN = "DELETE FROM E WHERE a in (";

	public Entry tempEntry;
	public ArrayList<TrackingEvent> eventList;

	/**
	 * Runs CREATE_SQL without IF NOT EXISTS, so it fails when table E already exists.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}

	/**
	 * Reads every row of E. After the cursor is closed, it loads the tracking map of each VideoAdv
	 * entry through TrackingUrl by localUrl, replacing the empty map left by the constructor.
	 */
	public static ArrayList<Entry> readEntries(SQLiteDatabase db) {
		ArrayList<Entry> entries = new ArrayList<Entry>();
		Cursor c = null;
		try {
			c = db.rawQuery(SELECT_SQL, null);
			if (c != null) c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				// Positions by index on each pass, so the loop does not rely on the earlier
				// moveToFirst.
				c.moveToPosition(i);
				Entry entry = createEntryFromCursor(c);
				if (entry != null) entries.add(entry);
			}
		} finally {
			if (c != null) c.close();
		}
		for (Entry entry : entries) {
			if (entry.type != EntryType.VideoAdv) continue;
			entry.tracking = TrackingUrl.read(db, entry.localUrl);
		}
		return entries;
	}


	public static Entry createEntryFromCursor(Cursor c) {
		// Column a feeds localUrl. pos is set again from column r below, and isNew false marks the
		// row as stored.
		Entry entry = new Entry(c.getString(0),0,false);
		entry.url = c.getString(1);
		entry.type = c.getInt(2);
		entry.surl = c.getString(3);
		entry.title = c.getString(4);
		entry.description = c.getString(5);
		// Booleans are stored as 0 or 1, and any nonzero value reads as true.
		entry.highquality = c.getShort(6) == 0 ? false : true;
		entry.minfreqsec = c.getInt(7);
		entry.maxperday = c.getInt(8);
		entry.onlyonce = c.getShort(9) == 0 ? false : true;
		entry.prio = c.getInt(10);
		// 0 means no date here, as it does for purchasedUntil below, and both write paths bind 0
		// for a null date.
		long validUntil = c.getLong(11);
		if (validUntil != 0L) entry.validUntil = new Date(validUntil);
		else entry.validUntil = null;
		entry.pageref = c.getString(12);
		entry.link = c.getString(13);
		entry.thumbref = c.getString(14);
		entry.downloadState = c.getInt(15);
		entry.offset = c.getLong(16);
		entry.pos = c.getInt(17);
		entry.longDescription = c.getString(18);
		entry.adId = c.getString(19);
		entry.adKeywords = c.getString(20);
		entry.fileSize = c.getLong(21);
		entry.videoQuality = c.getInt(22);
		entry.iBookmarkDeletable = c.getShort(23) == 0 ? false : true;
		entry.trackerTimeStamp = c.getString(24);
		// Column z may hold the brace format or the older comma format; trackingUrlStringToList
		// picks the parser by the first character.
		entry.trackingOld = trackingUrlStringToList(c.getString(25));
		entry.trackerTicket8 = c.getString(26);
		entry.trackerTicket16 = c.getString(27);
		entry.trackerTicket32 = c.getString(28);
		entry.ckey = c.getString(29);
		entry.cmethod = c.getString(30);
		entry.fileLenght = c.getLong(31);
		entry.episode = c.getString(32);
		// Written comma separated by productRefListToString, split here on commas and whitespace.
		entry.productRefs = productRefsToList(c.getString(33));
		entry.storeToken = c.getString(34);
		entry.store = c.getString(35);
		entry.id = c.getString(36);
		long purchaseTill = c.getLong(37);
		if (purchaseTill != 0L) entry.purchasedUntil = new Date(purchaseTill);
		else entry.purchasedUntil = null;
		entry.adopted = c.getShort(38) == 0 ? false : true;
		entry.reportingUrl = c.getString(39);
		entry.adSkipOffsetSec = c.getInt(40);
		entry.reloadEntry = c.getShort(41) == 0 ? false : true;
		entry.metaUrl = c.getString(42);
		entry.prefetchMetaUrl = c.getString(43);
		entry.recursivePrefetchLevel = c.getShort(44);
		entry.clickTracking = clickTrackingUrlStringToList(c.getString(45));
		entry.slotIds = slotIdsStringToList(c.getString(46));
		entry.cacheAds = c.getShort(47) == 0 ? false : true;
		entry.testAd = c.getShort(48) == 0 ? false : true;
		entry.prioWeight = c.getInt(49);
		entry.adSpace = c.getString(50);
		entry.size = c.getString(51);
		entry.offlineUrl = c.getString(52);
		entry.mMaxMidrollBlocks = c.getShort(53);
		entry.lastDownloadStateError = c.getInt(54);
		entry.externalId = c.getString(55);
		entry.season = c.getString(56);
		entry.manualDownloadState = c.getInt(57);
		entry.mBackgroundRef = c.getString(58);
		entry.invisible = (c.getShort(59) == 0 ? false : true);
		return entry;
	}
	
	/**
	 * Deletes the single row keyed by localUrl, quoted with sqlEscapeString; through
	 * String.valueOf a null localUrl becomes the text null. Tracking urls are removed only for a
	 * VideoAdv entry.
	 */
	public static void deleteEntry(SQLiteDatabase db, Entry entry) {
		StringBuffer buffer = new StringBuffer(DELETE_SQL_BEGIN).append(DatabaseUtils.sqlEscapeString(String.valueOf(entry.getLocalUrl()))).append(')');
		db.execSQL(buffer.toString());
		if (entry.type == EntryType.VideoAdv) TrackingUrl.delete(db,entry.localUrl);
	}

	/**
	 * Builds one DELETE ... IN ('a','b') statement for all entries. It also collects the localUrls
	 * of VideoAdv entries, whose tracking urls are removed afterwards in one TrackingUrl.delete
	 * call.
	 */
	public static void deleteEntries(SQLiteDatabase db, Collection<Entry> entries) {
		ArrayList<String> ids= new ArrayList<String>();
		// An empty collection returns before any SQL, so an empty IN () list is never executed.
		if (entries.size() == 0) return;
		StringBuffer b = new StringBuffer(DELETE_SQL_BEGIN);
		boolean isFirst = true;
		for (Entry entry : entries) {
			if (!isFirst) b.append(',');
			else isFirst = false;
			b.append(DatabaseUtils.sqlEscapeString(String.valueOf(entry.getLocalUrl())));
			if(entry.type == EntryType.VideoAdv) ids.add(entry.localUrl);
		}
		b.append(')');
		db.execSQL(b.toString());
		TrackingUrl.delete(db,ids);
	}

	/**
	 * Maps type names to EntryType codes by exact, case sensitive match. Audio becomes Clip and
	 * Preview becomes SlotPreview. Names such as Ticker, AboAdv or CatalogBackup are not listed,
	 * and any unlisted string yields undefined (0).
	 */
	public static int getEntryTypeAsInt(String type) {
		if (type.equals("BigBanner")) return EntryType.BigBanner;
		if (type.equals("Bookmark")) return EntryType.Bookmark;
		if (type.equals("Clip")) return EntryType.Clip;
		if (type.equals("Audio")) return EntryType.Clip;
		if (type.equals("LandingPage")) return EntryType.LandingPage;
		if (type.equals("PopUp")) return EntryType.PopUp;
		if (type.equals("SlotLogo")) return EntryType.SlotLogo;
		if (type.equals("Preview")) return EntryType.SlotPreview;
		if (type.equals("SmallBanner")) return EntryType.SmallBanner;
		if (type.equals("Software")) return EntryType.Software;
		if (type.equals("SplashBanner")) return EntryType.SplashBanner;
		if (type.equals("VideoAdv")) return EntryType.VideoAdv;
		if (type.equals("StartPopUp")) return EntryType.StartPopUp;
		if (type.equals("Skin")) return EntryType.Skin;
		if (type.equals("AdYoc")) return EntryType.AdYoc;
		if (type.equals("AdMob")) return EntryType.AdMob;
		if (type.equals("GoldbachBanner")) return EntryType.GoldbachBanner;
		if (type.equals("MadvertiseBanner")) return EntryType.MadvertiseBanner;
		if (type.equals("Catalog")) return EntryType.Catalog;
		if (type.equals("ProviderIcon")) return EntryType.ProviderIcon;
		if (type.equals("CatalogTemplate")) return EntryType.CatalogTemplate;
		if (type.equals("AppSponsorship")) return EntryType.AppSponsorship;
		if (type.equals("BrandedChannel")) return EntryType.BrandedChannel;
		if (type.equals("Product")) return EntryType.Product;
		if (type.equals("ClipList")) return EntryType.ClipList;
		if (type.equals("KidsSecure")) return EntryType.KidsSecure;
		if (type.equals("PopupMicrosite")) return EntryType.PopupMicrosite;
		if (type.equals("PrivotiaBanner")) return EntryType.PrivotiaBanner;
		if (type.equals("AdCacheEntry")) return EntryType.AdCacheEntry;
		if (type.equals("OpenVast")) return EntryType.OpenVast;
		if (type.equals("WebBannerAd")) return EntryType.WebBannerAd;
		if (type.equals("GoogleBanner")) return EntryType.GoogleBanner;
		if (type.equals("VideoAdvCache")) return EntryType.VideoAdvCache;
		if (type.equals("FacebookAd")) return EntryType.FacebookAd;
		if (type.equals("AmazonBanner")) return EntryType.AmazonBanner;
		if (type.equals("VideoOverlay")) return EntryType.VideoOverlay;
		return EntryType.undefined;
	}
	
	public List<String> getProdutRefs() {
		return productRefs;
	}
	
	/**
	 * StringTokenizer splits on commas and whitespace. Null gives an empty
	 * list.
	 */
	public static ArrayList<String> productRefsToList(String productRefString) {
		ArrayList<String> list = new ArrayList<String>();
		if (productRefString != null) {
			StringTokenizer tokens = new StringTokenizer(productRefString, ", \t\n\r\f");
			while (tokens.hasMoreTokens()) list.add(tokens.nextToken());
		}
		return list;
	}
	
	/**
	 * Joins the refs with commas and no spaces. An empty list gives an empty string, which
	 * productRefsToList turns back into an empty list.
	 */
	static public String productRefListToString(Entry entry){
		List<String> productRefs = entry.productRefs;
		final StringBuffer buffer= new StringBuffer();
		for(String productRef : productRefs){
			if(buffer.length()!=0) {
				buffer.append(",");
			}
			buffer.append(productRef);				
		}
		return buffer.toString();
	}

	/**
	 * Rewrites, in one transaction, each stored entry that is not new, is not a DummyEntry, and
	 * either differs from its staged tempEntry or carries the changed flag. Tracking maps of the
	 * written VideoAdv entries are saved through TrackingUrl once the transaction has ended.
	 */
	public static void updateEntries(SQLiteDatabase db, ArrayList<Entry> entries) {
		ArrayList<Entry> changed = new ArrayList<Entry>();
		try {
			db.beginTransaction();
			SQLiteStatement statement = db.compileStatement(UPDATE_SQL);
			for (int i = 0; i < entries.size(); i++) {
				Entry entry = entries.get(i);
				// New entries are left to writeNewEntries. Skipping them before the merge below
				// keeps their tempEntry in place.
				if (entry.isNew) continue;
				// Merges and clears tempEntry. A true result means nothing differed and changed is
				// off, so the row is left as it is.
				if (entry.checkEqulasWithTempAndSet()) continue;
				// A DummyEntry has already been merged by the line above but is never written to
				// E.
				if (entry instanceof DummyEntry) continue;
				// Collected only once the entry is known to be written, so tracking is saved only
				// for rows that were updated.
				if (entry.type == EntryType.VideoAdv) changed.add(entry);
				statement.clearBindings();
				statement.bindString(1, entry.url);
				statement.bindLong(2, entry.type);
				statement.bindString(3, entry.surl);
				statement.bindString(4, entry.title);
				statement.bindString(5, entry.description);
				if (entry.highquality) statement.bindLong(6, 1);
				else statement.bindLong(6, 0);
				statement.bindLong(7, entry.minfreqsec);
				statement.bindLong(8, entry.maxperday);
				if (entry.onlyonce) statement.bindLong(9, 1);
				else statement.bindLong(9, 0);
				statement.bindLong(10, entry.prio);
				if (entry.validUntil != null) statement.bindLong(11, entry.validUntil.getTime());
				else statement.bindLong(11, 0L);
				statement.bindString(12, entry.pageref);
				statement.bindString(13, entry.link);
				statement.bindString(14, entry.thumbref);
				statement.bindLong(15, entry.downloadState);
				statement.bindLong(16, entry.offset);
				statement.bindLong(17, entry.pos);
				statement.bindString(18, entry.longDescription);
				statement.bindString(19, entry.adId);
				statement.bindString(20, entry.adKeywords);
				statement.bindLong(21, entry.fileSize);
				statement.bindLong(22, entry.videoQuality);
				if (entry.iBookmarkDeletable) statement.bindLong(23, 1);
				else statement.bindLong(23, 0);
				statement.bindString(24, entry.trackerTimeStamp);
				// Column z is emptied on every update. VideoAdv tracking is saved separately after
				// the transaction.
				statement.bindString(25, "");
				statement.bindString(26, entry.trackerTicket8);
				statement.bindString(27, entry.trackerTicket16);
				statement.bindString(28, entry.trackerTicket32);
				statement.bindString(29, entry.ckey);
				statement.bindString(30, entry.cmethod);
				statement.bindLong(31, entry.fileLenght);
				statement.bindString(32, entry.episode);
				statement.bindString(33, productRefListToString(entry));
				statement.bindString(34, entry.storeToken);
				// store and reportingUrl are bound as SQL NULL when null; the other strings here
				// go straight to bindString.
				if (entry.store == null) statement.bindNull(35);
				else statement.bindString(35, entry.store);
				statement.bindString(36, entry.id);
				if (entry.purchasedUntil != null) statement.bindLong(37, entry.purchasedUntil.getTime());
				else statement.bindLong(37, 0L);
				if (entry.adopted) statement.bindLong(38, 1L);
				else statement.bindLong(38, 0L);
				if(entry.reportingUrl == null) statement.bindNull(39);
				else statement.bindString(39, entry.reportingUrl);
				statement.bindLong(40, entry.adSkipOffsetSec);
				if(entry.reloadEntry) statement.bindLong(41, 1L);
				else statement.bindLong(41, 0L);
				
				statement.bindString(42, entry.metaUrl);
				statement.bindString(43, entry.prefetchMetaUrl);
				statement.bindLong(44, entry.recursivePrefetchLevel);
				statement.bindString(45, clickTrackingUrlListToString(entry));
				statement.bindString(46, slotIdsListToString(entry));
				if (entry.cacheAds) statement.bindLong(47, 1L);
				else statement.bindLong(47, 0L);

				if (entry.testAd) statement.bindLong(48, 1L);
				else statement.bindLong(48, 0L);

				statement.bindLong(49, entry.prioWeight);
				statement.bindString(50, entry.adSpace);
				statement.bindString(51, entry.size);
				statement.bindString(52, entry.offlineUrl);
				statement.bindLong(53,entry.mMaxMidrollBlocks);
				statement.bindLong(54,entry.lastDownloadStateError);
				statement.bindString(55, entry.externalId);
				statement.bindString(56, entry.season);
				statement.bindLong(57, entry.manualDownloadState);
				statement.bindString(58, entry.mBackgroundRef);
				
				if (entry.invisible) statement.bindLong(59, 1L);
				else statement.bindLong(59, 0L);
				
				// Parameter 60 is the WHERE key. An entry whose localUrl has no row updates
				// nothing.
				statement.bindString(60, entry.localUrl);
				
				statement.execute();
				// Cleared only after execute returns. An exception keeps the flag and rolls back
				// the whole batch, because setTransactionSuccessful is then never reached.
				entry.changed = false;
			}
			statement.close();
			db.setTransactionSuccessful();
		} finally {
			// Ends the transaction on every path. Without setTransactionSuccessful, the earlier
			// statements are rolled back.
			if (db.inTransaction()) db.endTransaction();
		}
		// Written outside the transaction, so a failure here does not undo the row updates.
		for (Entry entry : changed) {
			TrackingUrl.write(db, entry.localUrl,entry.tracking);
		}
	}

	public static void writeEntries(SQLiteDatabase db, ArrayList<Entry> entries) {
		writeEntries(db,entries,false);
	}

	/**
	 * clearTable removes the stored tracking urls and rewrites those of the given VideoAdv entries. Rows in E are kept and then inserted or
	 * updated. Inserts run before updates, so an entry whose insert hit an existing key is updated
	 * in the same call. Afterwards every entry counts as stored.
	 */
	public static void writeEntries(SQLiteDatabase db, ArrayList<Entry> entries, boolean clearTable) {
		if (clearTable) {
			TrackingUrl.deleteAll(db);
			// A new VideoAdv whose insert succeeds has its tracking written by writeNewEntries. A
			// stored one reaches updateEntries because of this flag.
			for (Entry entry : entries) if (entry.type == EntryType.VideoAdv) entry.changed = true;
		}
Entry.startLogTime();
		// Must run before updateEntries. It merges every tempEntry and turns a merged difference
		// into the changed flag, which the later pass reads once tempEntry is gone.
		writeNewEntries(db, entries);
    Entry.logTime("ENTRY-writeNewEntries");
		updateEntries(db, entries);
    Entry.logTime("ENTRY-updateEntries");
		// Reached only when both passes return normally. An exception leaves isNew as it was, so a
		// later call tries those inserts again.
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			entry.isNew = false;
		}

	}

	/**
	 * Merges the staged tempEntry of every entry in the list. It then inserts, in one transaction,
	 * each entry flagged isNew that is not a DummyEntry. Tracking maps of inserted VideoAdv
	 * entries are written through TrackingUrl after the transaction ends.
	 */
	public static void writeNewEntries(SQLiteDatabase db, ArrayList<Entry> entries) {
		ArrayList<Entry> inserted = new ArrayList<Entry>();
		try {
			db.beginTransaction();
			SQLiteStatement statement = db.compileStatement(INSERT_SQL);
			for (int i = 0; i < entries.size(); i++) {
				Entry entry = entries.get(i);
				// Runs for every entry, new or not, and uses up its tempEntry. A difference sets
				// changed, so updateEntries still rewrites a stored row after its tempEntry is
				// gone.
				if (!entry.checkEqulasWithTempAndSet()) entry.changed = true;
				if (!entry.isNew || (entry instanceof DummyEntry))continue;
				try {
					statement.clearBindings();
					// Unlike updateEntries, the first string columns fall back to an empty string
					// when null; later strings are bound as they are.
					if (entry.localUrl != null) statement.bindString(1, entry.localUrl);
					else statement.bindString(1, "");
					if (entry.url != null) statement.bindString(2, entry.url);
					else statement.bindString(2, "");
					statement.bindLong(3, entry.type);
					if (entry.surl!= null) statement.bindString(4, entry.surl);
					else statement.bindString(4, "");
					if (entry.title != null) statement.bindString(5, entry.title);
					else statement.bindString(5, "");
					if (entry.description != null) statement.bindString(6, entry.description);
					else statement.bindString(6, "");
					if (entry.highquality) statement.bindLong(7, 1);
					else statement.bindLong(7, 0);
					statement.bindLong(8, entry.minfreqsec);
					statement.bindLong(9, entry.maxperday);
					if (entry.onlyonce) statement.bindLong(10, 1);
					else statement.bindLong(10, 0);
					statement.bindLong(11, entry.prio);
					if (entry.validUntil != null) statement.bindLong(12, entry.validUntil.getTime());
					else statement.bindLong(12, 0L);
					if (entry.pageref != null) statement.bindString(13, entry.pageref);
					else statement.bindString(13, "");
					if (entry.link != null) statement.bindString(14, entry.link);
					else statement.bindString(14, "");
					if (entry.thumbref != null) statement.bindString(15, entry.thumbref);
					else statement.bindString(15, "");
					statement.bindLong(16, entry.downloadState);
					statement.bindLong(17, entry.offset);
					statement.bindLong(18, entry.pos);
					if (entry.longDescription != null) statement.bindString(19, entry.longDescription);
					else statement.bindString(19, "");
					if (entry.adId != null) statement.bindString(20, entry.adId);
					else statement.bindString(20, "");
					if (entry.adKeywords != null) statement.bindString(21, entry.adKeywords);
					else statement.bindString(21, "");
					statement.bindLong(22, entry.fileSize);
					statement.bindLong(23, entry.videoQuality);
					if (entry.iBookmarkDeletable) statement.bindLong(24, 1);
					else statement.bindLong(24, 0);
					statement.bindString(25, entry.trackerTimeStamp);
					// Column z starts empty for every inserted row.
					statement.bindString(26, "");
					statement.bindString(27, entry.trackerTicket8);
					statement.bindString(28, entry.trackerTicket16);
					statement.bindString(29, entry.trackerTicket32);
					statement.bindString(30, entry.ckey);
					statement.bindString(31, entry.cmethod);
					statement.bindLong(32, entry.fileLenght);
					statement.bindString(33, entry.episode);
					statement.bindString(34, productRefListToString(entry));
					statement.bindString(35, entry.storeToken);
					if (entry.store == null) statement.bindNull(36);
					else statement.bindString(36, entry.store);
					statement.bindString(37, entry.id);
					if (entry.purchasedUntil != null) statement.bindLong(38, entry.purchasedUntil.getTime());
					else statement.bindLong(38, 0L);
					
					if (entry.adopted) statement.bindLong(39, 1L);
					else statement.bindLong(39, 0L);
					if(entry.reportingUrl == null) statement.bindNull(40);
					else statement.bindString(40, entry.reportingUrl);
					statement.bindLong(41, entry.adSkipOffsetSec);
					if(entry.reloadEntry) statement.bindLong(42, 1L);
					else statement.bindLong(42, 0L);

					statement.bindString(43, entry.metaUrl);
					statement.bindString(44, entry.prefetchMetaUrl);
					statement.bindLong(45, entry.recursivePrefetchLevel);
					statement.bindString(46, clickTrackingUrlListToString(entry));
					statement.bindString(47, slotIdsListToString(entry));
					
					if (entry.cacheAds) statement.bindLong(48, 1L);
					else statement.bindLong(48, 0L);

					if (entry.testAd) statement.bindLong(49, 1L);
					else statement.bindLong(49, 0L);

					statement.bindLong(50, entry.prioWeight);
					statement.bindString(51, entry.adSpace);
					statement.bindString(52, entry.size);
					statement.bindString(53, entry.offlineUrl);
					statement.bindLong(54,entry.mMaxMidrollBlocks);
					statement.bindLong(55,entry.lastDownloadStateError);
					statement.bindString(56, entry.externalId);
					statement.bindString(57, entry.season);
					statement.bindLong(58, entry.manualDownloadState);
					statement.bindString(59, entry.mBackgroundRef);
					if (entry.invisible) statement.bindLong(60, 1L);
					else statement.bindLong(60, 0L);
					
					statement.execute();
					// A successful insert clears changed. isNew stays true until writeEntries
					// resets it, so updateEntries skips this row in the same call.
					entry.changed = false;
					if (entry.type == EntryType.VideoAdv) inserted.add(entry);
				} catch (SQLiteConstraintException e) {
					// A duplicate localUrl turns the entry into a stored one without aborting the
					// transaction. Because tempEntry was already used up above, updateEntries
					// rewrites that row only when changed is set.
					entry.isNew = false;
				}
			}
			statement.close();
			db.setTransactionSuccessful();
		} finally {
			if (db.inTransaction()) db.endTransaction();
		}
		// Written after the transaction, and only for newly inserted VideoAdv entries.
		for (Entry entry : inserted) {
			TrackingUrl.write(db, entry.localUrl, entry.tracking);
		}
	}

	public static Map<Integer, List<String>> trackingUrlStringToList(String trackingUrlString) {
		// Null, or any string not starting with {, goes to the legacy comma parser.
		if (trackingUrlString == null || !trackingUrlString.startsWith("{")) return trackingUrlStringToListOld(trackingUrlString);
		Map<Integer, List<String>> tmp = new HashMap<Integer, List<String>>();
		String[] progressList = trackingUrlString.split("\\}");
		for (String str : progressList) {
			if (str.trim().length() == 0) continue;
			String[] tmpStr = str.split("\\{");
			Integer progress = null;
			for (String url : tmpStr) {
				if (url.trim().length() == 0) continue;
				if (progress == null) {
					try {
						progress = Integer.parseInt(url);
						// A repeated progress value adds its urls to the list it already has.
						if (tmp.get(progress) == null) tmp.put(progress, new ArrayList<String>());
					} catch (Exception e) {
						// A group whose first non-blank piece is not a number is dropped entirely.
						break;
					}
				} else {
					tmp.get(progress).add(url);
				}
			}
		}
		return tmp;
	}

	// Legacy comma separated format: a progress value followed by its "http" urls, then the next progress value
	public static Map<Integer, List<String>> trackingUrlStringToListOld(String trackingUrlString) {
		Map<Integer, List<String>> tmp = new HashMap<Integer, List<String>>();
		if (trackingUrlString == null) return tmp;
		int index = trackingUrlString.indexOf(',');
		// Without any comma the map stays empty.
		if (index <= -1) return tmp;
		// A leading value that is not a number throws NumberFormatException to the caller;
		// createEntryFromCursor does not catch it.
		int progress = Integer.valueOf(trackingUrlString.substring(0, index));
		boolean it = true;
		boolean itt = true;
		int lastIndex = 0;
		while (it) {
			List<String> list = new ArrayList<String>();
			while (itt) {
				lastIndex = index;
				index = trackingUrlString.indexOf(',', index + 1);
				if ((index > lastIndex) && (trackingUrlString.substring(lastIndex + 1, index)).contains("http")) {
					list.add(trackingUrlString.substring(lastIndex + 1, index));
					itt = true;
				} else {
					itt = false;
				}
			}
			tmp.put(progress, list);
			// When index is still past lastIndex, the piece just rejected is the next progress
			// value; otherwise the string is used up.
			if (index > lastIndex) {
				lastIndex++;
				progress = Integer.valueOf(trackingUrlString.substring(lastIndex, index));
				lastIndex = index;
				it = true;
				itt = true;
			} else {
				it = false;
			}
		}
		return tmp;
	}

	/**
	 * Prefixes every url with {, so [x, y] becomes {x{y and an empty list becomes an empty string.
	 */
	public static String clickTrackingUrlListToString(Entry entry) {
		final StringBuffer buffer = new StringBuffer();
		for (String url : entry.clickTracking) {
			buffer.append("{");
			buffer.append(url);
		}
		return buffer.toString();

	}

	/**
	 * Reverse of clickTrackingUrlListToString: splitting {x{y on { gives an empty first piece,
	 * which is skipped, then x and y.
	 */
	public static List<String> clickTrackingUrlStringToList(String clickTrackingUrlString) {
		List<String> list = new ArrayList<String>();
		if (clickTrackingUrlString == null || clickTrackingUrlString.trim().length() == 0)
			return list;
		String[] tokensVal = clickTrackingUrlString.split("\\{");
		for (String str : tokensVal) {
			if (str.length() == 0) continue;
			list.add(str);
		}
		return list;
	}

	/**
	 * Joins with commas and no spaces; a null entry gives an empty string.
	 */
	public static String slotIdsListToString(Entry entry) {
		if (entry == null) return "";
		final StringBuffer buffer = new StringBuffer();
		for (String id : entry.slotIds) {
			if (buffer.length() != 0) buffer.append(",");
			buffer.append(id);
		}
		return buffer.toString();
	}

	/**
	 * Trims the whole string and each id, so "a, b" gives [a, b]. A null or blank string gives an
	 * empty list, and an empty piece between two commas is kept as an empty id. Trailing commas
	 * add nothing, because split drops trailing empty pieces.
	 */
	public static List<String> slotIdsStringToList(String idString) {
		List<String> result = new ArrayList<String>();
		if (idString == null) return result;
		String trimmed = idString.trim();
		if (trimmed.length() == 0) return result;
		String[] tokens = trimmed.split(",");
		for (String s : tokens) {
			result.add(s.trim());
		}
		return result;
	}

	public static void logTime(String tag) {
		long currentTime = (new Date()).getTime();
		if(lastTime==0L) {
			lastTime = currentTime;
		}
		lastTime = currentTime;
	}

	public int getType() {
		return type;
	}

	public String getSurl() {
		return surl;
	}

	public void setSurl(String surl) {
		this.surl = surl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getMaxperday() {
		return maxperday;
	}

	public void setMaxperday(int maxperday) {
		this.maxperday = maxperday;
	}

	public int getMinfreqsec() {
		return minfreqsec;
	}

	public void setMinfreqsec(int minfreqsec) {
		this.minfreqsec = minfreqsec;
	}

	public boolean isOnlyonce() {
		return onlyonce;
	}

	public void setOnlyonce(boolean onlyonce) {
		this.onlyonce = onlyonce;
	}

	public boolean isHighquality() {
		return highquality;
	}

	public void setHighquality(boolean highquality) {
		this.highquality = highquality;
	}

	public int getPrio() {
		return prio;
	}

	public void setPrio(int prio) {
		this.prio = prio;
	}

	public int getPrioWeight() {
		return prioWeight;
	}

	public void setPrioWeight(int prioWeight) {
		this.prioWeight = prioWeight;
	}

	public boolean isTestAd() {
		return testAd;
	}

	public void setTestAd(boolean testAd) {
		this.testAd = testAd;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	public Date getPurchasedUntil() {
		return purchasedUntil;
	}

	public void setPurchasedUntil(Date purchasedUntil) {
		this.purchasedUntil = purchasedUntil;
	}

	public boolean isAdopted() {
		return adopted;
	}
	public void setAdopted(boolean b) {
		this.adopted = b;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	/**
	 * When adId is empty, falls back to the text between the first ca and .zip in localUrl, so
	 * files/ca123.zip gives 123. If .zip is missing the substring throws, and an empty string is
	 * returned.
	 */
	public String getAdId() {
		if (this.adId.length() > 0) return this.adId;
		else {
			String adId = "";
			try {
				adId = localUrl.substring(localUrl.indexOf("ca") + 2, localUrl.indexOf(".zip"));
			} catch (Exception e) {
			}
			return adId;
		}
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getAdKeywords() {
		return adKeywords;
	}

	public void setAdKeywords(String adKeywords) {
		this.adKeywords = adKeywords;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getVideoQuality() {
		return videoQuality;
	}

	public void setVideoQuality(int videoQuality) {
		this.videoQuality = videoQuality;
	}

	public String getTrackerTimeStamp() {
		return trackerTimeStamp;
	}

	public void setTrackerTimeStamp(String trackerTimeStamp) {
		this.trackerTimeStamp = trackerTimeStamp;
	}

	/**
	 * Returns trackingOld only when tracking is empty and trackingOld is not, so rows read from
	 * the legacy column still yield urls.
	 */
	public Map<Integer, List<String>> getTracking() {
		if (tracking.size() == 0 && trackingOld.size() > 0) return trackingOld;
		else return tracking;
	}

	/**
	 * Sorted keys of tracking alone, without the trackingOld fallback that getTracking uses; keys
	 * 75, 25 and 50 give [25, 50, 75].
	 */
	public List<Integer> getProgressTrackerValues() {
		return sortProgressTrackerValues(tracking.keySet());
	}

	public static List<Integer> sortProgressTrackerValues(Collection<Integer> progressValues) {
		ArrayList<Integer> result = new ArrayList<Integer>(progressValues);
		Collections.sort(result);
		return result;
	}

	public String getTrackerTicker8() {
		return trackerTicket8;
	}

	public void setTrackerTicked8(String tt8) {
		trackerTicket8 = tt8;
	}

	public String getTrackerTicker16() {
		return trackerTicket16;
	}

	public void setTrackerTicked16(String tt16) {
		trackerTicket16 = tt16;
	}

	public String getTrackerTicker32() {
		return trackerTicket32;
	}

	public void setTrackerTicked32(String tt32) {
		trackerTicket32 = tt32;
	}

	public String getCkey() {
		return ckey;
	}

	public void setCkey(String ckey) {
		this.ckey = ckey;
	}

	public String getCmethod() {
		return cmethod;
	}

	public void setCmethod(String c) {
		this.cmethod = c;
	}

	public boolean isNew() {
		return isNew;
	}

	public boolean isCacheAds() {
		return cacheAds;
	}

	public void setCacheAds(boolean b) {
		this.cacheAds = b;
	}
	
	public String getAdSpace() {
		return adSpace;
	}
	
	public void setAdSpace(String adSpace) {
		this.adSpace = adSpace;
	}

	public boolean isInvisible() {
		return invisible;
	}
	
	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}
	
	public String getPageref() {
		return pageref;
	}

	public void setPageref(String pageref) {
		this.pageref = pageref;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getThumbref() {
		return thumbref;
	}

	public void setThumbref(String thumbref) {
		this.thumbref = thumbref;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
		// States of 2 or more are also kept in lastDownloadStateError, which later lower states do
		// not clear.
		if(downloadState>=2){
			this.lastDownloadStateError= downloadState;
		}
		this.changed = true;
	}

	/**
	 * Sets state 2 directly, so unlike setDownloadState it leaves lastDownloadStateError
	 * unchanged.
	 */
	public void setDownloadStateReadyForDummy() {
		downloadState = 2;
		changed = true;
	}
	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
		this.changed = true;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
		this.changed = true;
	}

	/**
	 * True whenever cmethod is non-empty, whether or not ckey is filled.
	 */
	public boolean isCryped() {
		return cmethod != null && cmethod.length() != 0;
	}

	/**
	 * Strings of 200 characters or more are cut to their first 200, so a 250 character text keeps
	 * characters 0 to 199. Does not raise changed.
	 */
	public void setLongDescription(String description) {
		if (description.length() >= 2 * VISIBLE_LONG_DESCRIPTION_SIZE) description = description.substring(0, 2 * VISIBLE_LONG_DESCRIPTION_SIZE);
		if (!Util.equals(this.longDescription, description)) this.longDescription = description;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public boolean isIBookmarkDeletable() {
		return iBookmarkDeletable;
	}

	public void setIBookmarkDeletAble(boolean iBookmarkDeleteAble) {
		this.iBookmarkDeletable = iBookmarkDeleteAble;
	}

	public void addTrackingUrl(int progress, String url) {
		if (tracking == null) tracking = new HashMap<Integer, List<String>>();
		List<String> list = tracking.get(progress);
		if (list == null) {
			list = new ArrayList<String>();
			list.add(url);
			tracking.put(progress, list);
		} else {
			if (!list.contains(url)) list.add(url);
		}
	}

	public long getFileLenght() {
		return fileLenght;
	}

	public void setFileLenght(long fileLenght) {
		this.fileLenght = fileLenght;
		this.changed = true;
	}

	public String getEpisode() {
		return episode;
	}

	public void setEpisode(String episode) {
		this.episode = episode;
	}
	
	public void addEventList(TrackingEvent trackingEvent) {
		eventList.add(trackingEvent);
	}
	
	public void removeEventList(int index) {
		eventList.remove(index);
	}
	
	/**
	 * Replaces any existing list, dropping its events.
	 */
	public void newEventList() {
		eventList = new ArrayList<TrackingEvent>();
	}
	
	public ArrayList<TrackingEvent> getEventList() {
		return eventList;
	}
	
	public String getStoreToken() {
		return storeToken;
	}

	public void setStoreToken(String storeToken) {
		this.storeToken = storeToken;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public void addProductRef(String productRef) {
		// Ignores a ref that is already in the list.
		if(!productRefs.contains(productRef)) productRefs.add(productRef);
	}

	/**
	 * Created on first use with the same localUrl and pos and with isNew true. The caller fills
	 * it, and the next checkEqulasWithTempAndSet from either write pass merges and discards it.
	 */
	public Entry getTempEntry() {
		if(tempEntry == null) {
			tempEntry = new Entry(this.localUrl,this.pos,true);
		}
		return tempEntry;
	}

	public void setTempEntry(Entry tempEntry) {
		this.tempEntry = tempEntry;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public boolean isReloadEntry() {
		return reloadEntry;
	}

	public void setReloadEntry(boolean reloadEntry) {
		this.reloadEntry = reloadEntry;
		this.changed = true;
	}

	public String getReportingUrl() {
		return reportingUrl;
	}

	public void setReportingUrl(String reportingUrl) {
		this.reportingUrl = reportingUrl;
	}

	public int getAdSkipOffsetSec() {
		return adSkipOffsetSec;
	}

	public void setAdSkipOffsetSec(int adSkipOffsetSec) {
		this.adSkipOffsetSec = adSkipOffsetSec;
	}
	
	public String getMetaUrl() {
		return metaUrl;
	}

	public void setMetaUrl(String metaUrl) {
		this.metaUrl = metaUrl;
	}

	public String getPrefetchMetaUrl() {
		return prefetchMetaUrl;
	}

	public void setPrefetchMetaUrl(String prefetchMetaUrl) {
		this.prefetchMetaUrl = prefetchMetaUrl;
	}

	public void setSlot(Slot slot) {
		this.slot = slot;
	}

	public Slot getSlot() {
		return this.slot;
	}
	
	public int getRecursivePrefetchLevel() {
		return recursivePrefetchLevel;
	}

	public void setRecursivePrefetchLevel(int recursivePrefetchLevel) {
		this.recursivePrefetchLevel = recursivePrefetchLevel;
	}

	/**
	 * Copies every differing compared field from tempEntry. Returns true only when none differed
	 * and changed is false, so the local named changed means unchanged. downloadState, offset,
	 * pos, invisible, reloadEntry, clickTracking, manualDownloadState and lastDownloadStateError
	 * are not compared and reach the database only through the changed flag. tempEntry is null
	 * afterwards, so a second call just returns !changed.
	 */
	public boolean checkEqulasWithTempAndSet() {
		boolean changed = true;
		// Without a staged copy nothing is compared, and the result depends on the changed flag
		// alone.
		if(tempEntry != null) {
		if(!Util.equals(type, tempEntry.type)) {
			// Goes through setType without forcing, so a Bookmark keeps its type while the
			// difference still counts. When the type does change, setType also raises
			// this.changed.
			setType(tempEntry.type, false);
			changed = false;
		}
		if(!Util.equals(url, tempEntry.url)) {
			url = tempEntry.url;
			changed = false;
		}
		if(!Util.equals(title, tempEntry.title)) {
			title = tempEntry.title;
			changed = false;
		}
		if(!Util.equals(description, tempEntry.description)) {
			description = tempEntry.description;
			changed = false;
		}
		if(!Util.equals(longDescription, tempEntry.longDescription)) {
			// Goes through setLongDescription, so the copied text is cut to 200 characters.
			setLongDescription(tempEntry.longDescription);
			changed = false;
		}
		if(!Util.equals(highquality, tempEntry.highquality)) {
			highquality = tempEntry.highquality;
			changed = false;
		}
		if(!Util.equals(minfreqsec, tempEntry.minfreqsec)) {
			minfreqsec = tempEntry.minfreqsec;
			changed = false;
		}
		if(!Util.equals(maxperday, tempEntry.maxperday)) {
			maxperday = tempEntry.maxperday;
			changed = false;
		}
		if(!Util.equals(onlyonce, tempEntry.onlyonce)) {
			onlyonce = tempEntry.onlyonce;
			changed = false;
		}
		if(!Util.equals(prio, tempEntry.prio)) {
			prio = tempEntry.prio;
			changed = false;
		}
		if(!Util.equals(validUntil, tempEntry.validUntil)) {
			validUntil = tempEntry.validUntil;
			changed = false;
		}
		if(!Util.equals(pageref, tempEntry.pageref)) {
			pageref = tempEntry.pageref;
			changed = false;
		}
		if(!Util.equals(link, tempEntry.link)) {
			link = tempEntry.link;
			changed = false;
		}
		if(!Util.equals(thumbref, tempEntry.thumbref)) {
			thumbref = tempEntry.thumbref;
			changed = false;
		}
		if(!Util.equals(adId, tempEntry.adId)) {
			adId = tempEntry.adId;
			changed = false;
		}
		if(!Util.equals(adKeywords, tempEntry.adKeywords)) {
			adKeywords = tempEntry.adKeywords;
			changed = false;
		}
		if(!Util.equals(fileSize, tempEntry.fileSize)) {
			fileSize = tempEntry.fileSize;
			changed = false;
		}
		if(!Util.equals(videoQuality, tempEntry.videoQuality)) {
			videoQuality = tempEntry.videoQuality;
			changed = false;
		}
		if(!Util.equals(iBookmarkDeletable, tempEntry.iBookmarkDeletable)) {
			iBookmarkDeletable = tempEntry.iBookmarkDeletable;
			changed = false;
		}
		if(!Util.equals(trackerTimeStamp, tempEntry.trackerTimeStamp)) {
			trackerTimeStamp = tempEntry.trackerTimeStamp;
			changed = false;
		}
		if(!Util.equals(trackerTicket8, tempEntry.trackerTicket8)) {
			trackerTicket8 = tempEntry.trackerTicket8;
			changed = false;
		}
		if(!Util.equals(trackerTicket16, tempEntry.trackerTicket16)) {
			trackerTicket16 = tempEntry.trackerTicket16;
			changed = false;
		}
		if(!Util.equals(trackerTicket32, tempEntry.trackerTicket32)) {
			trackerTicket32 = tempEntry.trackerTicket32;
			changed = false;
		}
		// Assigns the staged map object itself, not a copy.
		if(!Util.equals(tracking, tempEntry.tracking)) {
			tracking = tempEntry.tracking;
			changed = false;
		}
		if(!Util.equals(cmethod, tempEntry.cmethod)) {
			cmethod = tempEntry.cmethod;
			changed = false;
		}
		if(!Util.equals(ckey, tempEntry.ckey)) {
			ckey = tempEntry.ckey;
			changed = false;
		}
		if(!Util.equals(episode, tempEntry.episode) ) {
			episode = tempEntry.episode;
			changed = false;
		}
		// A staged length of 0 or less never replaces the current one, so a staged 0 keeps an
		// existing length such as 5000.
		if(!Util.equals(fileLenght, tempEntry.fileLenght) && tempEntry.fileLenght > 0) {
			fileLenght = tempEntry.fileLenght;
			changed = false;
		}
		if(!Util.equals(productRefs, tempEntry.productRefs)) {
			productRefs = tempEntry.productRefs;
			changed = false;
		}
		if(!Util.equals(storeToken, tempEntry.storeToken) ) {
			storeToken = tempEntry.storeToken;
			changed = false;
		}
		if(!Util.equals(store, tempEntry.store) ) {
			store = tempEntry.store;
			changed = false;
		}
		if(!Util.equals(id, tempEntry.id) ) {
			id = tempEntry.id;
			changed = false;
		}
		if(!Util.equals(purchasedUntil, tempEntry.purchasedUntil) ) {
			purchasedUntil = tempEntry.purchasedUntil;
			changed = false;
		}
		if(!Util.equals(adopted, tempEntry.adopted) ) {
			adopted = tempEntry.adopted;
			changed = false;
		}
		if(!Util.equals(reportingUrl, tempEntry.reportingUrl) ) {
			reportingUrl = tempEntry.reportingUrl;
			changed = false;
		}
		if(!Util.equals(adSkipOffsetSec, tempEntry.adSkipOffsetSec) ) {
			adSkipOffsetSec = tempEntry.adSkipOffsetSec;
			changed = false;
		}
		if(!Util.equals(recursivePrefetchLevel, tempEntry.recursivePrefetchLevel) ) {
			recursivePrefetchLevel = tempEntry.recursivePrefetchLevel;
			changed = false;
		}
		if(!Util.equals(metaUrl, tempEntry.metaUrl) ) {
			metaUrl = tempEntry.metaUrl;
			changed = false;
		}
		if(!Util.equals(prefetchMetaUrl, tempEntry.prefetchMetaUrl) ) {
			prefetchMetaUrl = tempEntry.prefetchMetaUrl;
			changed = false;
		}
		if(!Util.equals(slotIds, tempEntry.slotIds)) {
			slotIds = tempEntry.slotIds;
			changed = false;
		}
		if(!Util.equals(cacheAds, tempEntry.cacheAds)) {
			cacheAds = tempEntry.cacheAds;
			changed = false;
		}
		if(!Util.equals(testAd, tempEntry.testAd)) {
			testAd = tempEntry.testAd;
			changed = false;
		}
		if(!Util.equals(prioWeight, tempEntry.prioWeight)) {
			prioWeight = tempEntry.prioWeight;
			changed = false;
		}
		if (!Util.equals(adSpace, tempEntry.adSpace)) {
			adSpace = tempEntry.adSpace;
			changed = false;
		}
		if (!Util.equals(size, tempEntry.size)) {
			size = tempEntry.size;
			changed = false;
		}
		if (!Util.equals(offlineUrl, tempEntry.offlineUrl)) {
			offlineUrl = tempEntry.offlineUrl;
			changed = false;
		}
		if (!Util.equals(mMaxMidrollBlocks, tempEntry.mMaxMidrollBlocks)) {
			mMaxMidrollBlocks = tempEntry.mMaxMidrollBlocks;
			changed = false;
		}
		if (!Util.equals(externalId, tempEntry.externalId)) {
			externalId = tempEntry.externalId;
			changed = false;
		}
		if (!Util.equals(season, tempEntry.season)) {
			season = tempEntry.season;
			changed = false;
		}
		if (!Util.equals(surl, tempEntry.surl)) {
			surl = tempEntry.surl;
			changed = false;
		}
		if (!Util.equals(mBackgroundRef, tempEntry.mBackgroundRef)) {
			mBackgroundRef = tempEntry.mBackgroundRef;
			changed = false;
		}
		}
		
		// Any pending changed flag turns a true result into false; the field itself is left as it
		// is.
		changed &= !this.changed;
		tempEntry=null;
		return changed;
	}
	
	public List<String> getClickTracking() {
		return clickTracking;
	}

	public void setClickTracking(List<String> clickTracking) {
		this.clickTracking = clickTracking;
	}
		
	public void setSlotIds(String slotIdsAsString) {
		slotIds = 	Entry.slotIdsStringToList(slotIdsAsString);
	}
	
	public List<String> getSlotIds() {
		return slotIds;
	}

	/**
	 * A stored 0 reads as 100; setMaxMidrollBlocks keeps the raw value.
	 */
	public int getMaxMidrollBlocks() {
		return mMaxMidrollBlocks != 0 ? mMaxMidrollBlocks : 100;
	}

	public void setMaxMidrollBlocks(int maxBlocks) {
		mMaxMidrollBlocks = maxBlocks;
	}

	public String getOfflineUrl() {
		return offlineUrl;
	}

	public void setOfflineUrl(String offlineUrl) {
		this.offlineUrl = offlineUrl;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * Raises changed only when the type actually changes; checkEqulasWithTempAndSet calls this
	 * without forcing.
	 */
	public void setType(int type,boolean forceChange) {
		// a bookmark keeps its type unless the change is forced
		if(this.type != type && (this.type != 3 || forceChange) ) {
			this.type = type;
			changed = true;
		}
	}

	public int getLastDownloadStateError() {
		return lastDownloadStateError;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getSeason() {
		return season;
	}

	public void setSeason(String season) {
		this.season = season;
	}

	public int getManualDownloadState() {
		return manualDownloadState;
	}

	public void setManualDownloadState(int manualDownloadState) {
		this.manualDownloadState = manualDownloadState;
	}

	public String getBackgroundRef() {
		return mBackgroundRef;
	}

	public void setBackgroundRef(String backgroundRef) {
		this.mBackgroundRef = backgroundRef;
	}
	
	/**
	 * Static and shared by startLogTime and logTime across all instances; writeEntries calls both
	 * around its two passes.
	 */
	public static long lastTime = 0L;
	
	public static void startLogTime() {
		lastTime = (new Date()).getTime();
	}
}
