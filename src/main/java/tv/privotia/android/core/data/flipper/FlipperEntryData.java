/*
 * Describes one flipper entry, built from configured fields plus a type code, and resolves it
 * lazily into a catalog slot and, for recommendations, a recommendation slide. getContent does the
 * resolution, is called by update and isVisible, and caches the result in mCatalogSlot and
 * mRecommendation. The getters then prefer an explicit configured field, falling back to the
 * resolved recommendation or slot, and return an empty string when neither is present. Calling
 * isVisible or update before the getters is what fills the resolved data they fall back on.
 */
package tv.privotia.android.core.data.flipper;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.privotia.android.R;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.BookingSlide;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.RecommendationClipSlide;

public class FlipperEntryData {
    /**
     * Type codes stored in type; posIn is used as a list index only for the new slot,
     * recommendation and flipper slot types.
     */
    public static final int FIREBASE_SLOT_TYPE = 1;
    public static final int FIREBASE_TEXT_TYPE = 2;
    public static final int FIREBASE_URL_TYPE = 3;
    public static final int RECOMMEND_TYPE = 4;
    public static final int FLIPPER_SLOT_TYPE = 5;
    public static final int NEW_SLOT_TYPE = 6;
    /**
     * Starts as an empty string, so getPlaceholderColorCode returns it and skips the slot colour
     * unless it has been set to null, for example by update copying a null.
     */
    public String placeholderColorCode = "";

    public String mId;

    public int type;
    public String text;
    public String description;
    public String imageUrl;
    public int slotId;
    public String url;
    public String headline;
    public String actionText;
    public int posIn;

    /**
     * Filled by getContent and cleared by update; stays null until the catalog is ready and a
     * match is found.
     */
    public Slot mCatalogSlot;
    public RecommendationClipSlide mRecommendation;
    public String mSlotTitle;

    public FlipperEntryData() {}

    public void setId(String entryId) {
        this.mId = entryId;
    }

    /**
     * Copies the id first because update copies everything except mId.
     */
    public FlipperEntryData(FlipperEntryData entry) {
        this.setId(entry.getId());
        update(entry);
    }

    /**
     * Always returns true whether or not resolution succeeds, because getContent's result is
     * ignored; clearing the cached slot, recommendation and title first forces getContent to
     * resolve them again for the new field values.
     */
    public boolean update(FlipperEntryData entry) {
        this.type = entry.type;
        this.text = entry.text;
        this.imageUrl = entry.imageUrl;
        this.slotId = entry.slotId;
        placeholderColorCode = entry.placeholderColorCode;
        this.url = entry.url;
        this.headline = entry.headline;
        this.actionText = entry.actionText;
        this.description = entry.description;
        this.posIn = entry.posIn;
        mCatalogSlot = null;
        mRecommendation = null;
        mSlotTitle = null;

        getContent();
        return true;
    }

    public String getId() {
        return mId;
    }

    // resolves the slot (and recommendation) this entry points to; false if not available
    private boolean getContent() {
        // Fast path: a cached slot that HotsplotsHelper still reports available is reused, but a
        // recommendation entry also needs its cached slide.
        if(mCatalogSlot != null && HotsplotsHelper.getInstance().isSlotAvalableAtCachehost(mCatalogSlot)) {
            if(type != RECOMMEND_TYPE || mRecommendation != null) {
                return true;
            }
        }

        Catalog catalog = Catalog.getInstance();
        // When the catalog is not ready, the fields stay as they were and the getters fall back to
        // configured values or "".
        if(!catalog.isCatalogReady()) {
            return false;
        }

        if(type == FIREBASE_SLOT_TYPE) {
            // The int slotId is turned into a String key by concatenating it with "".
            mCatalogSlot = catalog.getSlotCheckHotsplots("" + slotId);
            return mCatalogSlot != null;
        }
        else if(type == NEW_SLOT_TYPE) {
            List<Slot> mNewSlotList = catalog.getNewSlots();
            // An out-of-range posIn skips this block and reaches the final return false.
            if (posIn >= 0 && posIn < mNewSlotList.size()) {
                mCatalogSlot = mNewSlotList.get(posIn);
                return mCatalogSlot != null;
            }
        }
        else if(type == RECOMMEND_TYPE) {
            ArrayList<RecommendationClipSlide> mRecommendationClipSlideList = Cache.getRecommendationClipSlides();
            if(mRecommendationClipSlideList != null) {
                if(posIn >= 0 && posIn < mRecommendationClipSlideList.size()) {
                    mRecommendation = mRecommendationClipSlideList.get(posIn);
                    // The slot is looked up through the recommendation's own slot id, not through
                    // slotId.
                    mCatalogSlot = catalog.getSlotCheckHotsplots(mRecommendation.getSlotId());
                    if(mRecommendation == null) return false;
                    if(mCatalogSlot == null) return false;
                    return true;
                }
                else return false;
            }
            else return false;
        }
        else if(type == FLIPPER_SLOT_TYPE) {
            ArrayList<BookingSlide> bookingSlideList = Cache.getBookingSlides(true);
            if(bookingSlideList != null) {
                if(posIn >= 0 && posIn < bookingSlideList.size()) {
                    mCatalogSlot = catalog.getSlotCheckHotsplots(bookingSlideList.get(posIn).getSlotId());
                    return mCatalogSlot != null;
                }
                else return false;
            }
            else return false;
        }
        // Text and URL types, and any unknown type code, resolve to nothing.
        return false;
    }

    /**
     * Each call can run getContent and therefore change mCatalogSlot and mRecommendation.
     */
    public boolean isVisible() {
        boolean bIsVisible = false;
        switch (type) {
            case FIREBASE_TEXT_TYPE:    bIsVisible = true;
                                        break;

            case FIREBASE_SLOT_TYPE:    bIsVisible = getContent();
                                        break;

            case NEW_SLOT_TYPE:         bIsVisible = getContent();
                                        break;

            // Recommendations are hidden whenever HotsplotsHelper reports a Hotsplots connection.
            case RECOMMEND_TYPE:    if(HotsplotsHelper.getInstance().isHotsplotsConnection()) return false;

                                    bIsVisible = getContent();
                                    if(bIsVisible) {

                                        if (mRecommendation != null) {
                                            Clip clip = Cache.getClipFromClipId(mRecommendation.getClipId());
                                            // Hidden only when the clip is found in the cache with
                                            // a seen state other than 1; a clip missing from the
                                            // cache does not hide the entry.
                                            if (clip != null && 1 != clip.getSeenState()) {
                                                bIsVisible = false;
                                                break;
                                            }

                                            // Requires more than three characters after trimming,
                                            // so " abc " trims to length 3 and is hidden.
                                            bIsVisible = (mRecommendation.getClipPreviewUrl() != null && mRecommendation.getClipPreviewUrl().trim().length() > 3);
                                        }
                                        else bIsVisible = false;
                                    }
                                    else bIsVisible =false;
                                    break;

            case FLIPPER_SLOT_TYPE: bIsVisible = getContent();
                                    break;

            default:    bIsVisible = false;  // url type is not supported
        }
        return bIsVisible;
    }

    public String getHeadline(Context context) {
        // A non-null headline wins even if empty; only null falls back to the per-type string
        // resource.
        if(headline != null) return headline;

        switch (type) {
            case FIREBASE_TEXT_TYPE:        return "";

            case FIREBASE_SLOT_TYPE:        return context.getResources().getString(R.string.flipper_top_text_firebase_slot);

            case NEW_SLOT_TYPE:             return context.getString(R.string.flipper_top_text_catalog_new);

            case RECOMMEND_TYPE:            return context.getString(R.string.flipper_top_text_recommendation);

            case FLIPPER_SLOT_TYPE:         return context.getResources().getString(R.string.flipper_top_text_flipper_slot);

            default:                        return "";  // url type is not supported
        }
    }

    public String getSlotId() {
        switch (type) {
            // Uses the configured slotId without resolving, so it works before the catalog is
            // ready; the other types need a resolved slot, and text and URL types give "".
            case FIREBASE_SLOT_TYPE:    return "" + slotId;

            case NEW_SLOT_TYPE:         if(mCatalogSlot != null) return mCatalogSlot.getId();
                                        break;

            case RECOMMEND_TYPE:        if(mCatalogSlot != null) return mCatalogSlot.getId();
                                        break;

            case FLIPPER_SLOT_TYPE:     if(mCatalogSlot != null) return mCatalogSlot.getId();
                                        break;
        }

        return "";
    }

    public String getSlotTitle() {
        // Order: the mSlotTitle field, then the recommendation's slot title, then the catalog
        // slot's title.
        if(mSlotTitle != null) return mSlotTitle;

        if(mRecommendation != null) {
            return mRecommendation.getSlotTitle();
        }

        if(mCatalogSlot != null) {
            return mCatalogSlot.getTitle();
        }

        return "";
    }

    public String getClipId() {
        // Only recommendation entries have a clip id; every other type returns "".
        if(type != RECOMMEND_TYPE) return "";

        if(mRecommendation != null) {
            return mRecommendation.getClipId();
        }

        return "";
    }

    public String getDescription() {
        // A configured description wins, then the recommendation's clip title, then the slot
        // description.
        if(description != null) return description;

        if(mRecommendation != null) {
            return mRecommendation.getClipTitle();
        }

        if(mCatalogSlot != null) {
            return mCatalogSlot.getDescription();
        }

        return "";
    }

    public String getImageUrl() {
        if(imageUrl != null) return imageUrl;

        if(mCatalogSlot != null) {
            // The slot image comes from Catalog's preview URL for the slot, not from a field on
            // the slot itself.
            return Catalog.getInstance().getPreviewUrl(mCatalogSlot);
        }

        return "";
    }

    public String getClipImageUrl() {
        if(mRecommendation !=null) {
            return mRecommendation.getClipPreviewUrl();
        }
        return "";
    }

    public String getPlaceholderColorCode() {
        // Slot-based types fall back to the resolved slot's colour; text, URL and unresolved
        // entries give "".
        if (placeholderColorCode != null) {
            return placeholderColorCode;
        } else if (type == FIREBASE_SLOT_TYPE) {
            if (mCatalogSlot != null) return mCatalogSlot.getPlaceholderColorCode();
        } else if (type != FIREBASE_TEXT_TYPE) {
            // take placeholder color code from slot data
            if (type == RECOMMEND_TYPE || type == FLIPPER_SLOT_TYPE || type == NEW_SLOT_TYPE) {
                if (mCatalogSlot != null) return mCatalogSlot.getPlaceholderColorCode();
            } else {
                return "";  // url type is not supported
            }
        }
        return "";
    }
}
