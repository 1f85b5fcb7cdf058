/*
 * Holds the currently parsed catalog in one shared instance and answers lookups of channels,
 * providers (stations), themes and slots from it, passing slot lists through HotsplotsHelper
 * filters. CatalogLoader delivers results to onCatalogLoaded or onCatalogLoadingFailed.
 * onCatalogLoaded replaces the parser, clears the lazily built name-to-id maps and notifies the
 * registered CatalogCallbacks; onCatalogLoadingFailed only notifies them. isCatalogReady is the
 * gate: with no parser it asks the loader to retry, and when the catalog's hotsplots id or
 * language no longer matches it starts a DownloadTask. When that task ends, it drops the parser
 * and resets the loader so that the next check reloads. Several lookups, such as getSlot and
 * loadChannelSlots, return null or an empty list while no parser is set.
 */
package tv.privotia.android.api.catalog;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.core.data.catalog.CatalogLoader;
import tv.privotia.android.core.data.catalog.CatalogXmlParser;
import tv.privotia.android.core.data.catalog.Channel;
import tv.privotia.android.core.data.catalog.Provider;
import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.core.data.catalog.SlotSorter;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.search.SearchResult;
import tv.privotia.android.gui.search.SearchResultComparer;
import tv.privotia.android.gui.util.WeakList;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.PlaylistCallback;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;

public class Catalog implements CatalogLoader.CatalogLoadedCallback {

	/**
	 * Created eagerly once; getInstance returns this same object, so every caller shares one
	 * parser, base URL and callback list.
	 */
	public static Catalog sCatalogInstance = new Catalog();
	/**
	 * Non-null while an update download started by isCatalogReady is pending; DownloadTask clears
	 * it when the download stops, when parsing ends or when the download cannot be started.
	 */
	public DownloadTask mDownloadTask;
	
	public static synchronized Catalog getInstance() {
		return sCatalogInstance;
	}
	
	public final WeakList<CatalogCallback> mCallbacks = new WeakList<CatalogCallback>();
	/**
	 * Receives this object as its CatalogLoadedCallback, so parsed catalogs arrive in
	 * onCatalogLoaded.
	 */
	public final CatalogLoader mCatalogLoader = new CatalogLoader(this);
	public CatalogXmlParser mCatalogXmlParserInstance;
	/**
	 * Prefix for the relative icon, preview and background paths; the URL getters concatenate it
	 * directly without adding a separator.
	 */
	public String mBaseUrl;
	
	/**
	 * Map of URL name to slot id
	 */
	public HashMap<String, String> mUrlTitle2Id = null;
	/**
	 * Built lazily by getProviderIdForName from provider names run through makeUrlName;
	 * onCatalogLoaded sets both maps back to null so they are rebuilt from the new catalog.
	 */
	public HashMap<String, String> mUrlProvider2Id = null;
	
	public synchronized void addCallback(CatalogCallback callback){
		mCallbacks.add(callback);
	}

	/**
	 * Returns list of all global channels sorted ascending by ChannelOrderPrio.
	 * @return list of all global channels
	 */
	public List<Channel> getAllChannels() {
	    // Sorting a copy leaves the order of the parser's own collection unchanged.
	    List<Channel> channels = new ArrayList<>(mCatalogXmlParserInstance.getAllChannels());
        Collections.sort(channels, new Comparator<Channel>() {
			@Override
			public int compare(Channel lhs, Channel rhs) {
				// Values that fail to parse, null included, count as 0: comparing "3" with "x"
				// gives 3 - 0 = 3, so "x" sorts first.
				int p1 = 0;
				int p2 = 0;
				try {
				    p1 = Integer.parseInt(lhs.getOrderPrio());
				} catch (Exception e) {
                    // ignore parsing errors
                }
				try {
				    p2 = Integer.parseInt(rhs.getOrderPrio());
				} catch (Exception e) {
                    // ignore parsing errors
                }
				return p1 - p2;
			}
		});

        return channels;
	}

	public String getCatalogId() {
		if (mCatalogXmlParserInstance != null) {
			return mCatalogXmlParserInstance.getCatalogId();
		} else {
			return "";
		}
	}

    public Channel getChannel(String id){
		return this.mCatalogXmlParserInstance.getChannel(id);
	}

	public String getChannelName(String id){
		Channel channel = this.mCatalogXmlParserInstance.getChannel(id);
		if (channel != null) {
			return channel.getTitle();
		}
		return null;
	}

	public List<Channel> getChannels(String id){
		List<Channel> subChannelsList = new ArrayList<Channel>();
		// A missing parser, channel map or channel id each yields an empty list rather than null.
		if (mCatalogXmlParserInstance == null) return subChannelsList;
		HashMap<String, Channel> channelMap = mCatalogXmlParserInstance.getChannels();
		if (channelMap == null) return subChannelsList;
		Channel channel = channelMap.get(id);
		if (channel == null) return subChannelsList;
		// Filter out feature related channels
		return HotsplotsHelper.getInstance().filterCatalogChannelList(channel.getSubChannels());
	}
	
	public List<Slot> getExploreSlots(){
		// A limit of 0 means no limit in filterSlotArray, and booked slots are dropped.
		List<Slot> slotArray = loadChannelSlots("161",0,true);		// Explore
		Iterator<Slot> i = slotArray.iterator();
		while (i.hasNext()) {
			Slot s = i.next();
			tv.privotia.android.playlist.data.Slot slotPlaylist = Cache.getSlot(s.getId());
			if (slotPlaylist != null) { // slot is already in the playlist cache -> not in explore
				// Only cached slots whose sync mode is not 0 are removed; a cached slot with sync
				// mode 0 stays in the list.
				if (slotPlaylist.getSyncMode() != 0) {
					i.remove();
				}
			}
		}
		// The same filter runs again after the removals; loadChannelSlots already applied it once
		// through filterSlotArray.
		return HotsplotsHelper.getInstance().filterSlotListForHotsplotsAndInstantAppAndLocation(slotArray);
	}
	
	public String getIconUrl(Channel channel){
		return mBaseUrl + channel.getSquareIcon();
	}
	
	public String getIconUrl(Provider provider){
		return mBaseUrl + provider.getIconUrl();
	}
	
	public List<Slot> getNewSlots(){
		// Returns up to 200 unbooked slots of this channel, in SlotSorter order.
		return loadChannelSlots("72",200,true);
	}
	
	public String getPreviewBackgroundUrl(Slot slot){
		String background = slot.getPreviewBackgroundUrl();
		// Returns null, not the bare base URL, when the slot has no background.
		return  (background != null)?(mBaseUrl + background):null;
	}
	
	public String getPreviewUrl(Slot slot){
		return mBaseUrl + slot.getPreviewUrl();
	}

	public String getProviderIdForName(String name) {
		if (mCatalogXmlParserInstance == null) return null;
	    // Built on first use from the current parser; if the parser has no providers map, this
	    // stays null and every lookup returns null until a later call finds providers.
	    if (mUrlProvider2Id == null) {
		    if(mCatalogXmlParserInstance.getProviders() != null){
			    Collection<Provider> providers = mCatalogXmlParserInstance.getProviders().values();
				mUrlProvider2Id = new HashMap<String, String>(providers.size());
			    for (Provider p : providers) {
			    	// Names that produce the same URL name collide, and the provider reached later
			    	// in the collection's iteration wins.
			    	mUrlProvider2Id.put(makeUrlName(p.getName()), p.getId());
			    }
		    }
	    }
	    return mUrlProvider2Id == null ? null : mUrlProvider2Id.get(name);
	}
	
	public Slot getSlot(String id){
		if (mCatalogXmlParserInstance == null) {
			return null;
		} else {
			return mCatalogXmlParserInstance.getSlot(id);
		}
	}
	
	public Slot getSlotCheckHotsplots(String id){
		Slot slot = getSlot(id);
		// check hotsplots
		if (slot != null) {
			// Off a hotsplots connection every found slot is returned; on one, only slots that the
			// cache host reports as available.
			if (!HotsplotsHelper.getInstance().isHotsplotsConnection()) {
				return slot;
			} else {
				if (HotsplotsHelper.getInstance().isSlotAvalableAtCachehost(slot)) {
					return slot;
				}
			}
		}
		return null;
	}
	
	public String getSlotIdForName(String name) {
		if (mCatalogXmlParserInstance == null) return null;
		
		if (mUrlTitle2Id == null) {
			// Built on first use, like the provider map; titles that map to the same URL name keep
			// the id of the slot reached last.
			Collection<Slot> slotColl = mCatalogXmlParserInstance.getSlots().values();
			mUrlTitle2Id = new HashMap<String, String>(slotColl.size());
			
			for (Slot s : slotColl) {
				 mUrlTitle2Id.put(makeUrlName(s.getTitle()), s.getId());
			}
		}
		return mUrlTitle2Id.get(name);
	}
	
	public List<Slot> getSlots(String id){
		return loadChannelSlots(id,200,true);
	}
	
	public Provider getStation(String id) {
		return mCatalogXmlParserInstance.getProvider(id);
	}

	public String getStationName(String id){
		Provider p = mCatalogXmlParserInstance.getProvider(id);
		if (p != null) {
			return p.getName();
		}
		return null;
	}
	
	public List<Provider> getStations(){
		List<Provider> providersList = new ArrayList<Provider>();
		if (mCatalogXmlParserInstance == null) return providersList;
		Collection<Provider> providers = mCatalogXmlParserInstance.getProviders().values();
		for(Provider prov : providers){
			// A station is listed only when it is visible and loadStationSlots still finds at
			// least one slot for it after filtering, which means a full scan of all slots for each
			// provider.
			if (prov.isVisible() && (loadStationSlots(prov.getId()).size() > 0)) 
				providersList.add(prov);
		}
		Collections.sort(providersList, new Comparator<Provider>() {
			@Override
			public int compare(Provider lhs, Provider rhs) {
				// Sorts ascending by the integer order priority.
				return lhs.getOrderPrio() - rhs.getOrderPrio();
			}
		});
		
		return providersList;
	}

	public String getThemeName(String id){
		Channel c = mCatalogXmlParserInstance.getTheme(id);
		if (c != null) {
			return c.getTitle();
		}
		return null;
	}

	public List<Channel> getThemes(){
		List<Channel> themesList = new ArrayList<Channel>();
		if (mCatalogXmlParserInstance == null) return themesList;
		List<Channel> themes = mCatalogXmlParserInstance.getThemes();
		for(Channel t : themes) {
			// Themes whose sub-channels are all removed by the hotsplots filter are left out.
			if (HotsplotsHelper.getInstance().filterCatalogChannelList(t.getSubChannels()).size() > 0) 
				themesList.add(t);
		}
		return themesList;
	}
	
	public boolean hasProvider(String providerId) {
		if (mCatalogXmlParserInstance != null && providerId != null) {
			if (mCatalogXmlParserInstance.getProviders() != null) {
				Collection<Provider> providers = mCatalogXmlParserInstance.getProviders().values();
				Iterator<Provider> it = providers.iterator();
				while (it.hasNext()) {
					Provider p = it.next();
					if (providerId.equals(p.getId())) {
						return true;	
					}
				}
			}
		}
		return false;		
	}
	
	public boolean isCatalogReady(){
		if (mCatalogXmlParserInstance == null) {
			// With no parser yet, the loader is asked to try again and the catalog reports not
			// ready.
			mCatalogLoader.retry();
			return false;
		}
		
		// The catalog is stale when the hotsplots id it was built for differs from the current
		// one, or when its language differs from the app language; a null catalog language never
		// counts as a mismatch.
		boolean hotsplotsChanged =
				!HotsplotsHelper.getInstance().getHotsplotsId()
						.equals(mCatalogXmlParserInstance.getHotsplotsId());
		String catalogLang = mCatalogXmlParserInstance.getCatalogLanguage();

		if (hotsplotsChanged || (catalogLang != null && !catalogLang.equals(AppConfiguration.getInstance().getCurrentLanguage()))) {
			if (mDownloadTask == null) {
				mDownloadTask = new DownloadTask();
				mDownloadTask.start();
			} else {
				// A running task blocks new ones for 5000 ms: if it started 3000 ms ago nothing
				// new starts, and if it started 6000 ms ago a fresh task replaces it. Either way
				// the method reports not ready.
				long msSinceLastTry = System.currentTimeMillis() - mDownloadTask.startTime;
				if (msSinceLastTry > 5000) { // retry after 5 seconds
					mDownloadTask = new DownloadTask();
					mDownloadTask.start();
				}
            }
			return false;
		} else {
            return true;
        }
	}
	
	public List<Slot> loadChannelSlots(String channelId, int limit, boolean filterForStateBooked) {
		List<Slot> sortedSlots = new ArrayList<Slot>();
		if(mCatalogXmlParserInstance == null) return sortedSlots;
		HashMap<String, Channel> channels = mCatalogXmlParserInstance.getChannels();
				
		if (channels != null) {
			Channel c = channels.get(channelId);
			if(c == null) return sortedSlots;
			List<Slot> subSlots = c.getSubSlots();				
			// Sorts the channel's sub-slots with SlotSorter before filtering, so the limit keeps
			// the first slots in that order.
			sortedSlots = SlotSorter.sort(subSlots);
			return filterSlotArray(sortedSlots, limit, filterForStateBooked, c);
		}
		return sortedSlots;
	}	

	public List<Slot> loadStationSlots(String stationId){
        List<Slot> slots = new ArrayList<Slot>();

        if (mCatalogXmlParserInstance == null) { 
        	return slots;
        } else {
            List<SearchResult> resultList = new ArrayList<SearchResult>();
            for (Slot s : mCatalogXmlParserInstance.getSlots().values()) {
            	if((s.getProviderId() != null) && (s.getProviderId().equals(stationId))){
            		// The fixed 0 and the slot's order weight are what SearchResultComparer uses
            		// to order the station's slots.
            		resultList.add(new SearchResult(0, s.getOrderPrioWeight(), s));
            	}            	
            }        
            resultList = SearchResultComparer.sort(resultList);
            for (SearchResult sr : resultList) {
            	slots.add(sr.getResultSlot());
            }
        }
        // Uses limit 0, no booked filter and no channel, so every filtered slot is kept and no
        // featured rank is set.
        return filterSlotArray(slots, 0, false, null);
	}
	
	public void newCatalogDownloaded() {
		mCatalogLoader.newCatalogDownloaded();
	}

	@Override
	public void onCatalogLoaded(CatalogXmlParser catalogParser, String baseUrl) {
		// The new parser is installed and both name maps are cleared before notifying, so
		// callbacks can query the fresh catalog at once.
		mCatalogXmlParserInstance = catalogParser;
		mBaseUrl = baseUrl;
		mUrlTitle2Id = null;
		mUrlProvider2Id = null;
        WeakList.RunnableCallback<CatalogCallback> notifier = new WeakList.RunnableCallback<CatalogCallback>() {
              @Override
              public void run(CatalogCallback callback) {
                      callback.onCatalogParsed(Catalog.this);
              }
        };
        mCallbacks.call(notifier);
	}
	
	@Override
	public void onCatalogLoadingFailed() {
		WeakList.RunnableCallback<CatalogCallback> notifier = new WeakList.RunnableCallback<CatalogCallback>() {
             @Override
             public void run(CatalogCallback callback) {
                      callback.onCatalogNotLoaded();
             }
       };
       mCallbacks.call(notifier);
	}

	public synchronized void removeCallback(CatalogCallback callback){
		mCallbacks.remove(callback);
	}
	
	public void reset(){
		mCatalogLoader.reset();
	}
	
	public List<Slot> searchSlots(String searchKey){
		List<Slot> slots = new ArrayList<Slot>();
		if (mCatalogXmlParserInstance == null) return slots;
		ArrayList<Slot> result = mCatalogXmlParserInstance.searchSlots(searchKey);			
		return HotsplotsHelper.getInstance().filterSlotListForHotsplotsAndInstantAppAndLocation(result);
	}

	/**
	 * Applies the hotsplots, instant-app and location filter first, then walks the slots in order.
	 * When filterForStateBooked is set, booked slots are skipped and do not count toward the
	 * limit. The counter i counts every slot that passes the booked check, even one the
	 * content-type check then drops, so the limit caps slots examined, not slots returned: with
	 * limit 2 and slots [audio, video, video] where audio playback is unsupported, the result is
	 * [video].
	 */
	private List<Slot> filterSlotArray(List<Slot> slotArray, int limit, boolean filterForStateBooked, Channel c) {
		List<Slot> result = new ArrayList<Slot>();
		slotArray = HotsplotsHelper.getInstance().filterSlotListForHotsplotsAndInstantAppAndLocation(slotArray);
		int i = 0;
		Context appContext = App.getInstance().getApplicationContext();
		for(Slot slot : slotArray) { 
			if (!filterForStateBooked || !slot.isBooked()) {
				if (c != null) {
					long rank = c.getFeaturedRankForSlotId(slot.getId());
					if (rank > 0) {
						// Only positive ranks are set; otherwise the slot keeps whatever featured
						// rank it already had.
						slot.setFeaturedRank(rank);
					}
				}
				// Video slots always pass; other content types pass only when the PlayAudio
				// instant-app feature is supported in the app context.
				if ("v".equals(slot.getContentType()) || InstantAppHelper.isSupportedInstantAppFeature(appContext, InstantAppHelper.Feature.PlayAudio)) {
					result.add(slot);
				}
				i++;
			}
			// limit slots to filter count
			if (limit > 0 && i >= limit) break;
		}
		return result;
	}
	
    /**
     * Turns a title into a lowercase URL name. For example, "Foo: Bar's Büro" becomes
     * "foo:bars-buero": the colon is kept, the space after it is absorbed, the apostrophe is
     * dropped, the second space becomes a hyphen and ü becomes ue.
     */
    private String makeUrlName(String name) {
    	// Special case for this slot title
    	if (name.startsWith("Cosmo und Wanda - Wenn Elfen helfen (Staffel 1)")) {
    		name = "cosmo-und-wanda-wenn-elfen-helfen";
    	}
    	
    	String nameLc = name.toLowerCase();
    	StringBuilder urlName = new StringBuilder(nameLc.length() + 10);
    	
    	// Holds at most one pending separator, written only just before the next output character,
    	// so leading spaces, runs of spaces and trailing separators disappear.
    	Character previousChar = null;
    	String newChars = null;
    	
    	for (int i = 0; i < nameLc.length(); i++) {
    		switch (nameLc.charAt(i)) {
    			case ' ':
    				// A space sets a hyphen only when nothing is pending and some output exists.
    				// So in "a - b" the kept '-' takes its place and the result is "a-b", and in
    				// "a, b" the comma stays pending and the result is "a,b".
    				if (previousChar == null && urlName.length() != 0) {
    					previousChar = Character.valueOf('-'); // Spaces to hyphen
    				}
    				break;
    			case '!':
    			case ':':
    			case ';':
    			case '?':
    			case ',':
    			case '-':
    				// Keep chars
    				previousChar = Character.valueOf(nameLc.charAt(i));
    				break;
    			case '.':
    			case '\'':
    			case '\u2019':
					break;		// Skip periods and apostrophes
    			// German Umlaute to ASCII
    			case '\u00e4':
    				newChars = "ae";
    				break;
    			case '\u00f6':
    				newChars = "oe";
    				break;
    			case '\u00fc':
    				newChars = "ue";
    				break;
    			case '\u00df':
    				newChars = "ss";
    				break;
    			default:
    				newChars = String.valueOf(nameLc.charAt(i));
    		}
    		
    		// Only letters, digits, other characters and the Umlaut replacements set newChars, so
    		// they alone flush the pending separator.
    		if (newChars != null) {
    			if (previousChar != null) {
    				urlName.append(previousChar);
    				previousChar = null;
    			}
    			urlName.append(newChars);
    			newChars = null;
    		}
    	}
    	
    	return urlName.toString();
    }
    
    public class DownloadTask implements PlaylistCallback {

    	/**
    	 * Set at construction; isCatalogReady measures its 5000 ms retry window from this value.
    	 */
    	public long startTime;
    	
    	public DownloadTask() {
    		startTime = System.currentTimeMillis();
    	}
    	
		public synchronized void start() {
            // If the controller refuses, the task clears itself and reports failure to every
            // callback through onCatalogLoadingFailed; otherwise it registers for download events.
            boolean startUpdateSuccess = DownloadController.getDownloadController().startManualDownloadForUpdate();
            if (startUpdateSuccess) {
                DownloadController.getDownloadController().addCallback(this);
            } else {
                mDownloadTask = null;
                onCatalogLoadingFailed();
            }
		}
		
		@Override
		public void onDownloadStop() {
			// Clearing the task and the parser makes the next isCatalogReady call find no catalog
			// and ask the loader to retry, which loads the updated catalog.
			mDownloadTask = null;

			DownloadController.getDownloadController().removeCallback(this);

			// invalidate catalog
			mCatalogXmlParserInstance = null;
			mCatalogLoader.reset();
		}
		
		@Override
		public void onPlaylistParsingStarted(){}
		@Override
		public void onPlaylistParsingFinished(boolean success){

			// Handled like onDownloadStop whether parsing succeeded or not, so the catalog is
			// always reloaded afterwards.
			mDownloadTask = null;

			DownloadController.getDownloadController().removeCallback(this);
			
			// invalidate catalog
			mCatalogXmlParserInstance = null;
			mCatalogLoader.reset();
		}

		@Override
		public void onPrepared(){}
		@Override
		public void onDownloadPrepareStart(){}

		@Override
		public void onDownloadFinished(Entry e) {}
		@Override
		public void onEntryState(String id) {}
		@Override
		public void onEntryPlay(String id) {}
		@Override
		public void onEntrySelect(String id) {}
		@Override
		public void onDownloadStart() {}
		@Override
		public void onConnectionPrepared() {}
		@Override
		public void onEntryAdded(String id, int pos) {}
		@Override
		public void onDownloadFileNoSpace(Entry id) {}
		@Override
		public void onBytesTransfered(Entry entry, long bytes, long bytesTotal,long bytesPerSecond) {}
		@Override
		public void onBookmark(Clip clip) {}
		@Override
		public void onEntriesDeleted() {}

    }

}
