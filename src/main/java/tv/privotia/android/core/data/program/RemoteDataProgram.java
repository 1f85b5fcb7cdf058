/*
 * Collects slot changes made in the app, such as adding, removing, pinning or opening a slot or
 * seeing a clip, updates the cache right away and queues the affected slot ids.
 * fireOnProgramChanged later hands the queued ids to the listeners and clears them, or sends a
 * plain refresh, and starts a manual download when a pin asked for one. The base class leaves
 * saveProgram and updateCacheWithRemoteValues empty. It also finds the newest unseen clips for
 * notifications.
 */
package tv.privotia.android.core.data.program;

import android.app.AlarmManager;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.PlaylistController;
import tv.privotia.android.controller.SlotUtilController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.notification.DownloadNotificationManager;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.util.Util;

public class RemoteDataProgram {

    public static final String TAG = "RemoteDataProgram";

    public interface OnProgramChangedListener {
        void onProgramChanged(List<String> addedSlotIds, List<String> deletedSlotIds, List<String> updateSlotIds);
        void onProgramChanged();
    }

    /**
     * Weak references, so a registered listener can be garbage collected without being removed
     * first.
     */
    public ArrayList<WeakReference<OnProgramChangedListener>> mListener = new ArrayList<>();
    /**
     * Pending ids, flushed by fireOnProgramChanged(false); the same id may appear more than once.
     */
    public List<String> mSlotIdsAdded = new ArrayList<>();
    public List<String> mSlotIdsDeleted = new ArrayList<>();
    public List<String> mSlotIdsUpdated = new ArrayList<>();
    public static final RemoteDataProgram instance = new RemoteDataProgram();
    /**
     * Set by pinSlot and consumed by the next fireOnProgramChanged in either mode.
     */
    public boolean mStartDownloadNeeded = false;

    private void fireOnProgramChanged(boolean withRefresh) {
        // A refresh notifies with no ids and leaves the pending lists in place for a later call.
        if(withRefresh) {
            // Iterating over a copy lets a listener add or remove listeners during the call.
            ArrayList<WeakReference<OnProgramChangedListener>> copy = new ArrayList<>(mListener);
            for (WeakReference<OnProgramChangedListener> ref : copy) {
                OnProgramChangedListener listener = ref.get();
                if (listener != null){
                    listener.onProgramChanged();
                }
            }
        } else if (mSlotIdsAdded.size() !=0 || mSlotIdsDeleted.size() != 0 ||  mSlotIdsUpdated.size() != 0){
            ArrayList<WeakReference<OnProgramChangedListener>> copy = new ArrayList<>(mListener);
            for (WeakReference<OnProgramChangedListener> ref : copy) {
                OnProgramChangedListener listener = ref.get();
                if (listener != null){
                    // The live lists are passed and cleared right after, so a listener that keeps
                    // them will later find them empty.
                    listener.onProgramChanged(mSlotIdsAdded, mSlotIdsDeleted, mSlotIdsUpdated);
                }
            }
            mSlotIdsAdded.clear();
            mSlotIdsUpdated.clear();
            mSlotIdsDeleted.clear();
        }

        if(mStartDownloadNeeded) {
            mStartDownloadNeeded = false;
            // pinned slots changed -> start download
            DownloadController.getDownloadController().
                    startManualDownload(App.getInstance().getApplicationContext(), true);
        }
    }

    /**
     * Returns the instance chosen by the app configuration, while getRemoteDataProgramInstance
     * returns the base instance.
     */
    public static RemoteDataProgram getInstance() {
        return AppConfiguration.getInstance().getRemoteDataProgram();
    }

    public static RemoteDataProgram getRemoteDataProgramInstance() {
        return instance;
    }

    public void addOnProgramChangedListener(OnProgramChangedListener listener) {
        // Clearing first keeps only the latest listener registered.
        mListener.clear();
        mListener.add(new WeakReference<>(listener));
    }

    public void syncSlot(String slotId) {
        // A slot not yet in the cache is subscribed first so that it can be given a sync mode.
        Slot slot = Cache.getSlot(slotId);
        if(slot == null) {
            PlaylistController.addSubscribedSlot(slotId);
            slot = Cache.getSlot(slotId);
        }
        Cache.setSlotSyncMode(slot, 2);
    }

    public int getSlotSyncMode(String slotId) {
        Slot slot = Cache.getSlot(slotId);
        // Returns -1 for an unknown slot, 0 while the slot state is 2, and the slot's own sync
        // mode otherwise.
        return slot != null ? slot.getSlotState() != 2 ? slot.getSyncMode() : 0 : -1;
    }

    public void pinSlot(String slotId) {
        Slot slot = Cache.getSlot(slotId);
        if(slot == null) {
            PlaylistController.addSubscribedSlot(slotId);
            slot = Cache.getSlot(slotId);
        }
        Cache.setSlotSyncMode(slot, 1);
        // force download after pinning
        mStartDownloadNeeded = true;
        mSlotIdsUpdated.add(slot.getId());
    }

    public void removeOnProgramChangedListener(OnProgramChangedListener listener) {
        // the list holds weak references, so compare the referenced listeners
        for (Iterator<WeakReference<OnProgramChangedListener>> iterator = mListener.iterator(); iterator.hasNext();) {
            // Compares the referenced listener by identity; passing null removes entries whose
            // listener was already collected.
            if (iterator.next().get() == listener) {
                iterator.remove();
            }
        }
    }

    public void removeSlot(String slotId, boolean cacheState) {
        // cancel just viewed notification for this slot
        DownloadNotificationManager.getInstance().cancelNewClipNotification(slotId);
        // With cacheState the slot is deleted and listeners are refreshed at once; otherwise only
        // its id is queued as deleted.
        if(cacheState) {
            Slot slot = Cache.getSlot(slotId);
            if(slot!=null) {
                Cache.deleteSlot(slot);
                fireOnProgramChanged(true);
            }
        } else {
            mSlotIdsDeleted.add(slotId);
        }
        // An id queued as added and then removed before the next flush is not reported as added.
        mSlotIdsAdded.remove(slotId);
    }

    public void onClipSeen(String slotId, String entryId) {
        Slot slot = Cache.getSlot(slotId);
        Clip clip = Cache.getClipFromEntryId(entryId);

        if(slot != null && clip != null) {
            // A non-empty clip life makes the delete date get recomputed after the view and play
            // dates change.
            if(slot.getClipLife().length() > 0) {
                // slotclip live cycle is active

                clip.setFirstViewDate(System.currentTimeMillis());
                clip.setLastPlayDate(System.currentTimeMillis());
                clip.setDeleteClipLifeDate( SlotUtilController.getDeleteTimeForClipLife(clip));
                Cache.updateClip(clip);
            } else {
                // no slot clip lifecycle activated

                clip.setFirstViewDate(System.currentTimeMillis());
                clip.setLastPlayDate(System.currentTimeMillis());
                Cache.updateClip(clip);
            }
        }

        // inform the UI about slot changes (e.g. update observer)
        mSlotIdsUpdated.add(slotId);
    }

    public void onSlotActivityClosed() {
        fireOnProgramChanged(false);
    }

    public void onProgramActivityResumed(Context context) {
        // inform listeners about pending slot changes
        fireOnProgramChanged(false);
        // clean up badge counter
        DownloadNotificationManager.getInstance().clearBadge(context);
    }

    public void onSlotOpened(String slotId) {
        Cache.setSlotLastOpened(slotId);

        // cancel just viewed notification for this slot
        DownloadNotificationManager.getInstance().cancelNewClipNotification(slotId);

        Slot slot = Cache.getSlot(slotId);
        if(slot == null) {
            // An unknown slot returns before any id is queued.
            return;
        }

        // mark all clips of the slot as viewed
        for (Clip clip : slot.getClips()) {
            if(clip != null) {
                // Unlike onClipSeen, opening a slot sets only the first view date, not the last
                // play date.
                if(slot.getClipLife().length() > 0) {
                    clip.setFirstViewDate(System.currentTimeMillis());
                    clip.setDeleteClipLifeDate( SlotUtilController.getDeleteTimeForClipLife(clip));
                    Cache.updateClip(clip);
                } else {
                    clip.setFirstViewDate(System.currentTimeMillis());
                    Cache.updateClip(clip);
                }
            }
        }
        // inform the UI about slot changes (e.g. update observer)
        mSlotIdsUpdated.add(slotId);
    }

    public void addSlot(String slotId) {
        Slot slot = Cache.getSlot(slotId);
        // A cached slot in state 0 is only queued as updated; state 2 or 3, or no cached slot,
        // leads to subscribing, sync mode 0 and queuing as added; a slot in state 1 is left
        // untouched.
        if(slot != null && slot.getSlotState() != 1
                && slot.getSlotState() != 2
                && slot.getSlotState() != 3) {
            mSlotIdsUpdated.add(slotId);
        } else {
            if(slot == null || slot.getSlotState() != 1) {
                PlaylistController.addSubscribedSlot(slotId);
                slot = Cache.getSlot(slotId);
                // set to default sync mode
                Cache.setSlotSyncMode(slot, 0);
                mSlotIdsAdded.add(slot.getId());
                // Clears a pending delete of the same id, so the flush does not report it as both
                // added and deleted.
                mSlotIdsDeleted.remove(slot.getId());
            }
        }
    }

    public int getNewestClipsCount(Context context) {
        return getNewestClips(context).size();
    }

    public Clip getNewestClip(Context context) {
        ArrayList<Clip> clips = getNewestClips(context);
        // Index 0 holds the newest clip found by getNewestClips.
        return clips.size() == 0 ? null : clips.get(0);
    }

    public void updateCacheWithRemoteValues() {
    }

    public void saveProgram() {
    }

    private ArrayList<Clip> getNewestClips(Context context) {
        ArrayList<Clip> res = new ArrayList<>();
        // When this returns true, clips qualify whatever their download state; otherwise only
        // download state 2 counts.
        boolean wifiOnlyForVideos = Util.isWifiNoActiveCheck();
        // collect unseen clips of the last six hours from booked slots with notifications; the newest is kept at index 0
        for (Clip clip : Cache.getAllClips()) {
            Slot slot = Cache.getSlot(clip.getSlotId());
            if (slot != null && StateController.SlotState.isBooked(slot)
                    && Cache.getSlot(clip.getSlotId()).isDoNotify() ) {
                // The window is six hours in milliseconds, since AlarmManager.INTERVAL_HOUR is one
                // hour.
                if ((wifiOnlyForVideos || clip.getEntry().getDownloadState() == 2) &&
                        (clip.getLastPos() <= 0) && (1 == clip.getSeenState()) &&
                        (clip.getCreationDate() > slot.getLastOpened()) &&
                        (clip.getCreationDate() > System.currentTimeMillis() - (6 * AlarmManager.INTERVAL_HOUR)) &&
                        !clip.isDeleted()) {
                    // A clip newer than the head goes to index 0, any other one to the end, so
                    // index 0 always holds the newest clip found so far.
                    if (res.size() == 0) {
                        res.add(0, clip);
                    } else if (clip.getCreationDate() > res.get(0).getCreationDate()) {
                        // Creation dates 5, 9, 7 give [5], then [9, 5], then [9, 5, 7]; only index
                        // 0 is ordered.
                        res.add(0, clip);
                    } else {
                        res.add(clip);
                    }
                }
            }
        }
        return res;
    }
}
