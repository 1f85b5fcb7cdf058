/*
 * Catalog channel whose scalar attributes are stored as JSON keys through the inherited put and
 * getString, plus id lists that are parsed from comma-separated strings. CatalogXmlParser resolves
 * those id lists into Slot and Channel lists and then calls finishAttributes to store the counts.
 * Featured ranks are derived on demand from the order of featuredSlotIds.
 */
package tv.privotia.android.core.data.catalog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Channel extends JSONXObject {

	/**
	 * The three id lists start out empty, but their setters replace them with null for null or
	 * blank input, so readers must handle null.
	 */
	public List<Long> subSlotIds = new ArrayList<Long>();
	public List<Long> featuredSlotIds = new ArrayList<Long>();
	public List<Long> subChannelIds = new ArrayList<Long>();
	public List<Slot> subSlots = new ArrayList<Slot>();
	public List<Slot> featuredSlots = new ArrayList<Slot>();
	public List<Channel> subChannels = new ArrayList<Channel>();
	/**
	 * Lazily built cache of slot id to rank. It is built from featuredSlotIds on the first rank
	 * lookup and never rebuilt afterwards.
	 */
	public Hashtable<Long, Long> featuredRanksBySlotIds = null;

	/**
	 * Stores the counts as JSON attributes; a null list is stored as the string "0", otherwise the
	 * count is stored as a number.
	 */
	public void finishAttributes() {
		put("slots_count", subSlots == null ? "0" : subSlots.size());
		put("channels_count", subChannels == null ? "0" : subChannels.size());
	}

	public String getId() {
		return getString("id");
	}
	
	public String getOrderPrio() {
		return getString("orderPrio");
	}
	
	public String getPreviewUrl() {
		return getString("preview_url");
	}

	public String getSlug() {
		return getString("slug");
	}

	public String getSquareIcon() {
		return getString("squareIcon");
	}

	public List<Long> getSubChannelIds() {
		return subChannelIds;
	}

	public List<Channel> getSubChannels() {
		return subChannels;
	}
	
	public List<Long> getSubSlotIds() {
		return subSlotIds;
	}
	
	public List<Slot> getSubSlots() {
		return subSlots;
	}

	public String getTitle() {
		return getString("title");
	}

	public void setClaim(String claim) {
		put("claim", claim);
	}

	/**
	 * Splits on commas and trims each part; parts that do not parse as a long are skipped. For
	 * example, " 5, x ,7" gives [5, 7] and "   " gives null. The same rules apply to
	 * setSubChannelIds and setSubSlotIds.
	 */
	public void setFeaturedSlotIds(String ids) {
		if (ids == null) {
			featuredSlotIds = null;
		} else {
			ids = ids.trim();
			if (ids.length() == 0) {
				featuredSlotIds = null;
			} else {
				String[] idArray = ids.split(",");
				this.featuredSlotIds = new ArrayList<Long>();
				for (String id : idArray) {
					try {
						this.featuredSlotIds.add(Long.parseLong(id.trim()));
					} catch (Exception e) {
						// invalid id, we ignore it
						continue;
					}
				}
			}
		}
	}

	public List<Slot> getFeaturedSlots() {
		return this.featuredSlots;
	}
	
	public List<Long> getFeaturedSlotIds() {
		return this.featuredSlotIds;
	}
	
	/**
	 * Parses the id as a long and delegates; a null or non-numeric id gives rank 0.
	 */
	public synchronized long getFeaturedRankForSlotId(String id) {
		if (id == null) return 0;
		try {
			long number = Long.parseLong(id);
			return getFeaturedRankForSlotId(number);
		} catch (Exception e) {
			// invalid id
			return 0;
		}
		
	}

	public String getPlaceholderColorCode() {
		return "";
	}

	/**
	 * The first featured id gets the highest rank, equal to the list size, counting down to 1. For
	 * [10, 20, 30], slot 10 has rank 3, slot 30 has rank 1, and any other id has rank 0. A
	 * duplicate id keeps the lower rank of its later position.
	 */
	public synchronized long getFeaturedRankForSlotId(long id) {
		if (featuredSlotIds == null || featuredSlotIds.size() == 0) {
			return 0; 
		}

		if (featuredRanksBySlotIds == null) {
			long rank = featuredSlotIds.size();
			featuredRanksBySlotIds = new Hashtable<Long, Long>();
			for (long slotId : this.featuredSlotIds) {
				featuredRanksBySlotIds.put(slotId, rank--);
			}
		}
		Long rank = featuredRanksBySlotIds.get(id);
		if (rank != null) {
			return rank.longValue();
		} else {
			return 0;
		}
	}

	public void setId(String id) {
		put("id", id);
	}

	public void setOrderPrio(String orderPrio) {
		put("orderPrio", orderPrio);
	}

	public void setParentIds(String parentIds) {
		put("parentIds", parentIds);
	}

	public void setPreviewUrl(String previewUrl) {
		put("preview_url", previewUrl);
	}

	public void setSlug(String slug) {
		put("slug", slug);
	}

	public void setSquareIcon(String squareIcon) {
		put("squareIcon", squareIcon);
	}

	public void setSubChannelIds(String ids) {
		if (ids == null) {
			subChannelIds = null;
		} else {
			ids = ids.trim();
			if (ids.length() == 0) {
				subChannelIds = null;
			} else {
				String[] idArray = ids.split(",");
				this.subChannelIds = new ArrayList<Long>();
				for (String id : idArray) {
					try {
						this.subChannelIds.add(Long.parseLong(id.trim()));
					} catch (Exception e) {
						// invalid id, we ignore it
						continue;
					}
				}
			}
		}
	}

	public void setSubChannels(List<Channel> subChannels) {
		this.subChannels = subChannels;
	}

	public void setSubSlotIds(String ids) {
		if (ids == null) {
			subSlotIds = null;
		} else {
			ids = ids.trim();
			if (ids.length() == 0) {
				subSlotIds = null;
			} else {
				String[] idArray = ids.split(",");
				this.subSlotIds = new ArrayList<Long>();
				for (String id : idArray) {
					try {
						this.subSlotIds.add(Long.parseLong(id.trim()));
					} catch (Exception e) {
						// invalid id, we ignore it
						continue;
					}
				}
			}
		}
	}

	public void setSubSlots(List<Slot> subSlots) {
		this.subSlots = subSlots;
	}
	
	public void setFeaturedSlots(List<Slot> featuredSlots) {
		this.featuredSlots = featuredSlots;
	}


	/**
	 * The title is stored under both "title" and "name".
	 */
	public void setTitle(String title) {
		put("title", title);
		put("name", title);
	}
}
