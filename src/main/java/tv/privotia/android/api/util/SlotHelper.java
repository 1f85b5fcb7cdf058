/*
 * Collects display data for a slot into a SlotInfo, preferring the locally cached booked slot and
 * falling back to the catalog entry. Image URLs for booked slots come from cached entries and
 * point at the downloaded file when it exists, else at the entry's remote URL. getInfo returns
 * null when the slot is neither booked nor in the catalog.
 */
package tv.privotia.android.api.util;

import java.io.File;

import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.playlist.data.Slot;

public class SlotHelper {

    public static class SlotInfo {

        public String mSlotId;
        public String mPreviewUrl;
        public String mBackgroundUrl;
        public String mPlaceholderColorCode;
        public boolean mIsAvailable = true;
        public String mName = "";
        public String mDescription = "";
        public boolean mIsliveTv = false;
        public int mSyncMode;

        /**
         * A null, empty or whitespace-only background URL falls back to the preview URL, which may
         * itself be null.
         */
        public String getBackgroundUrl() {
            if (mBackgroundUrl == null || mBackgroundUrl.trim().length() == 0) {
                return mPreviewUrl;
            }

            return mBackgroundUrl;
        }
    }

    /**
     * Booked slots are always marked available. Catalog slots are available unless HotsplotsHelper
     * reports its connection active and the slot unavailable at the cache host. Catalog slots keep
     * sync mode 0 and the default live TV flag of false.
     */
    public static SlotInfo getInfo(String slotId) {
        SlotInfo info = null;
        Slot slot = Cache.getSlot(slotId);
        if (StateController.SlotState.isBooked(slot)) {
            info = new SlotInfo();
            info.mSlotId = slotId;
            info.mPreviewUrl = getPreviewref(slot);
            info.mBackgroundUrl = getBackgroundref(slot);
            info.mPlaceholderColorCode = slot.getPlaceholderColorCode();
            info.mIsAvailable = true;
            info.mSyncMode = slot.getSyncMode();
            info.mName = slot.getName();
            info.mDescription = slot.getDescription();
            info.mIsliveTv = slot.isLivetv();
        } else {
            tv.privotia.android.core.data.catalog.Slot catalogSlot = Catalog.getInstance().getSlot(slotId);
            if (catalogSlot != null) {
                info = new SlotInfo();
                info.mSlotId = slotId;
                info.mPreviewUrl = Catalog.getInstance().getPreviewUrl(catalogSlot);
                info.mBackgroundUrl = Catalog.getInstance().getPreviewBackgroundUrl(catalogSlot);
                info.mPlaceholderColorCode = catalogSlot.getPlaceholderColorCode();
                info.mIsAvailable = !HotsplotsHelper.getInstance().isHotsplotsConnection() || HotsplotsHelper.getInstance().isSlotAvalableAtCachehost(catalogSlot);
                info.mSyncMode = 0; //TODO: take sync mode from catalog
                info.mName = catalogSlot.getTitle();
                info.mDescription = catalogSlot.getDescription();
            }
        }

        return info;
    }

    public static String getBackgroundref(Slot slot) {
        String url = null;
        if (slot.getBackgroundRef() != null) {
            Entry entry = Cache.getEntry(slot.getBackgroundRef());
            if(entry != null) {
                // 2: entry is stored locally
                if (entry.getDownloadState() == 2) {
                    File file = new File(FileSystemController.getRoot() + entry.getLocalUrl());
                    if (file.exists()) {
                        url = "file://" + file.getAbsolutePath();
                    }
                }
                if (url == null) {
                    url = entry.getUrl();
                }
            }
        }

        return url;
    }

    /**
     * Resolves like getBackgroundref, but when no URL results it also tries the catalog slot with
     * the same id, so a booked slot whose preview entry is missing still gets the catalog preview.
     */
    public static String getPreviewref(Slot slot) {
        String url = null;
        if (slot.getPreviewref() != null) {
            Entry entry = Cache.getEntry(slot.getPreviewref());
            if (entry != null) {
                if (entry.getDownloadState() == 2) {
                    File file = new File(FileSystemController.getRoot() + entry.getLocalUrl());
                    if (file.exists()) {
                        url = "file://" + file.getAbsolutePath();
                    }
                }
                if (url == null) {
                    url = entry.getUrl();
                }
            }
        }

        if (url == null) {
            tv.privotia.android.core.data.catalog.Slot catalogSlot = Catalog.getInstance().getSlot(slot.getId());
            if (catalogSlot != null) {
                url = Catalog.getInstance().getPreviewUrl(catalogSlot);
            }
        }

        return url;
    }
}
