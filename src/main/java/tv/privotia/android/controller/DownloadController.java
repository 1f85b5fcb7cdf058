package tv.privotia.android.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.R;
import tv.privotia.android.api.ads.sponsorship.SponsorShip;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.epg.EpgManager;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.gui.App;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.PlaylistCallback;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.util.AppState;
import tv.privotia.android.util.ChangeSdCard;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.Tracker;
import tv.privotia.android.util.Util;
import tv.privotia.android.util.download.DownloadCallback;
import tv.privotia.android.util.download.DownloadJob;
import tv.privotia.android.util.download.DownloadService;
import tv.privotia.android.util.download.DownloadWorker;
import tv.privotia.android.util.error.ErrorHandler;

/**
 * Singleton that picks the next entry, runs DownloadWorker threads, tracks the progress percent
 * and forwards events to the registered PlaylistCallbacks.
 */
public class DownloadController implements DownloadCallback{
	/**
	 * Instance of this controller.
	 */
    public static DownloadController instance;
	/**
	 * Listeners are held weakly, so they can be collected without removeCallback. Every read and
	 * change goes through synchronized(callbacks), and cleared references are pruned in
	 * addCallback and removeCallback.
	 */
	public final ArrayList<WeakReference<PlaylistCallback>> callbacks = new ArrayList<>();
	public boolean downloading = false;
	public boolean downloadStopped = false;
	/**
	 * Time stamp of the last ping from DownloadWorker
	 */
	public long                  lastDownloadPing     = 0;
	/**
	 * Total size of the clips still to be downloaded.
	 */
	public long                  totalFileSize        = 0;
	/**
	 * Total of bytes already transfered for the given entry.
	 */
	public long                  loadingFileSize      = 0;
	/**
	 * Size of video file transfered so far
	 */
	public long                  loadedFileSize       = 0;
	/**
	 * Time of last measuring point
	 */
	public long                  measuringPointTime = 0;
	/**
	 * Size of video file transfered so far on last measuring point
	 */
	public long                  measuringPointLoadedFileSize = 0;
	/**
	 * Size of video file transfered between the measuring points
	 */
	public ArrayList<Long> measuringPointsList;
	public int remainingDownloadPercent = 0;
	/**
	 * Contains all clip Ids who deserve to be loaded.
	 */
	public HashSet<String>       allactivatedClips               = new HashSet<>();
	/**
	 * Contains all slot Ids from clips who deserved to be loaded.
	 */
	public HashSet<String> allactivatedComputedSlots       = new HashSet<>();
	public String firstDownload;
	public String firstSlotLogoDownload;
	public String firstBigSlotLogoDownload;
	public boolean isFirstDownload = true;
	public ArrayList<DownloadWorker> currentWorkers = new ArrayList<>();

	/**
	 * Returns instance of this controller
	 * @return the controller instance
	 */
	public synchronized static DownloadController getDownloadController(){
		if(instance == null){
			instance = new DownloadController();
		}
		return instance;
	}

	/**
	 * Add new Callback
	 * @param callback to add
	 */
	public void addCallback(PlaylistCallback callback) {
		synchronized (callbacks) {
			boolean found = false;
			// The loop stops at the first match, so cleared references after it remain until a
			// later call.
			for (Iterator<WeakReference<PlaylistCallback>> iter = callbacks.iterator(); !found && iter.hasNext();) {
				WeakReference<PlaylistCallback> current = iter.next();
				if (current.get() == callback) {
					found = true;
				}
				// clean it up
				if (current.get() == null) {
					iter.remove();
				}
			}
			if (!found) {
				callbacks.add(new WeakReference<>(callback));
			}
		}
	}

	/**
	 * Remove the callback at the given reference
	 * @param   callback to remove
	 */
	public void removeCallback(PlaylistCallback callback) {
		synchronized (callbacks) {
			Iterator<WeakReference<PlaylistCallback>> iter = callbacks.iterator();
			while (iter.hasNext()) {
				WeakReference<PlaylistCallback> tmp = iter.next();
				if (tmp.get() == null || tmp.get() == callback) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * @param   index of the callback
	 * @return  the callback at the given index or null
	 */
	public PlaylistCallback callback(int index) {
        PlaylistCallback pc = null;
		synchronized (callbacks) {
			// An index past the end yields null instead of throwing, so loops that read
			// callbacks.size() without the lock tolerate the list shrinking.
			if (index < callbacks.size()) {
				pc = callbacks.get(index).get();
			}
		}
		return pc;
	}

	/**
	 * @return true if a download is running and the last ping is not older than 30 minutes
	 */
	public boolean isDownloading(){
		// 30 minutes is 1,800,000 ms. If the downloading flag has had no ping for longer than
		// that, it is cleared here, so a worker that ended without notifying cannot keep
		// startManualDownload from starting forever. A lastDownloadPing of 0 is excluded, so the
		// flag never expires before the first ping.
		if (downloading && lastDownloadPing != 0 && 1000 * 60 * 30 < System.currentTimeMillis() - lastDownloadPing) {
			downloading = false;
		}
		return downloading;
	}

	/**
	 * Computes the remaining downloadtime
	 */
	private void updateRemainingDownloadTime() {

		long measuringPointTimeDifference = System.currentTimeMillis() - measuringPointTime;
		// A new measuring point is taken at most every 20 seconds. The first call only sets the
		// baseline because measuringPointTime is still 0.
		if (measuringPointTimeDifference > 1000 * 20) {
			if (measuringPointTime != 0) {
				long newestPointSize = (loadedFileSize + loadingFileSize) - measuringPointLoadedFileSize;
				measuringPointsList.add(newestPointSize);
				long sum = 0;
				if (newestPointSize > 0) {
					for (Long number : measuringPointsList) {
						sum += number;
					}
				}
			}
			measuringPointLoadedFileSize = loadedFileSize + loadingFileSize;
			measuringPointTime = System.currentTimeMillis();
		}
		
		//calculate Percent
			
		remainingDownloadPercent = 0;
		// The percent is the loaded share of totalFileSize, rounded. Example: total 500,000,000,
		// loaded 120,000,000 and loading 5,000,000 gives one percent = 5,000,000 and 125,000,000 /
		// 5,000,000 = 25. Equal loading and total gives 100, or 0 when both are 0. A total of 0
		// leaves 0.
		if (loadingFileSize == totalFileSize) {
			if (loadingFileSize == 0) {
				remainingDownloadPercent = 0;
			} else {
				remainingDownloadPercent = 100; 
			}
		} else {
			// calculate ONE percent
			double onePercentofFullSize = (double) totalFileSize / (double) 100;
			if (onePercentofFullSize != 0) {
				double loadetPercentDouble = (double) (loadedFileSize + loadingFileSize) / (double) onePercentofFullSize;
				int loadetPercentInt = (int) Math.round(loadetPercentDouble);
				remainingDownloadPercent = loadetPercentInt;
			}
		}
	}

	/**
	 * Computes the total length in bytes of all activated clip files in the cache
	 * @return the total length in bytes
	 */
	private long computeTotalFileSize() {
		// prepare cache information
		clearAllactivateClips();

		long sumTotalSize = 0;
		// collect all activated clips from the cache size set
		for (Clip clip : Cache.getAllClips()) {
			// calculation shall not be done for download finished videos
			if (clip.getEntry().getDownloadState() == 2) {
				continue;
			}
			if (clip.isDeleted()) {
				continue;
			}
			if (isDownloadClip(clip)) {
				long filesize = clip.getEntry().getFileSize();
				// An entry with unknown size (0) is counted at the average of the slot's known
				// sizes, so the total is not undercounted.
				if (filesize == 0) {
					filesize = computeAverageFileSizeOfSlotCips(clip.getSlot());
				}
				// On a hotsplots connection, clips of cached slots are left out of the total.
				if (HotsplotsHelper.getInstance().isHotsplotsConnection() && clip.getSlot().isCachedSlot()) {
					// we are in hotsplots connection and slot is cachedslot, so don't count filesize
				} else {
					sumTotalSize = sumTotalSize + filesize;
				}
			}
		}
		return sumTotalSize;
	}

	/**
	 * Only nonzero sizes are averaged. Example: sizes 0, 100 and 300 give 200. No known size, or a
	 * null slot, gives 0.
	 */
	private long computeAverageFileSizeOfSlotCips(Slot slot) {
		if (slot == null) {
			return 0;
		}

		int clipCount = 0;
		long sumFilesize = 0;
		for (Clip clip : slot.getClips()) {
			Entry clipEntry = clip.getEntry();
			if (clipEntry != null) {
				long filesize = clipEntry.getFileSize();
				if (filesize != 0) {
					clipCount = clipCount + 1;
					sumFilesize = sumFilesize + filesize;
				}
			}
		}
		if (clipCount != 0) {
			long averageFilesize = sumFilesize / clipCount;
			return averageFilesize;
		} else {
			return sumFilesize;
		}
	}


	private void clearAllactivateClips() {
		allactivatedClips.clear();
		allactivatedComputedSlots.clear();
	}

	/**
	 * Checks if the given clip shall be marked for download.
	 * @param clip must not be null
	 * @return true if the clip shall be marked for download
	 */
	public boolean isDownloadClip(Clip clip) {
		// Decision order: a null clip gives false; a missing slot or entry gives true; manual
		// state 1 gives false; manual state 2 gives true; any sync mode other than 2 gives false;
		// sync mode 2 gives slot membership when the slot is allactivated, otherwise true.
		if (clip == null) {
			return false;
		}

		Slot slot = clip.getSlot();
		Entry clipEntry = clip.getEntry();
		if (slot == null || clipEntry == null) {
			return true;
		}

		if(clipEntry.getManualDownloadState() == 1){
			return false;
		}

		boolean isManualDownloadClip = clipEntry.getManualDownloadState() == 2;
		if (isManualDownloadClip || slot.getSyncMode() != 2) {
			return isManualDownloadClip;
		} else if (slot.isAllactivated()) {
			return getDownloadController().isDownloadActivatedClip(clip);
		}
		return true;
	}


	private boolean isDownloadActivatedClip(Clip clip) {
		// all clips in a allactivated slots shall be evaluated
		if (clip != null) {
			Slot slot = clip.getSlot();
			// Each slot's activated clips are computed once and cached in the two sets.
			// clearAllactivateClips, called from startDownload and computeTotalFileSize, forces a
			// fresh computation. The clip's slot must be non-null here.
			if (!this.allactivatedComputedSlots.contains(slot.getId())) {
				SlotUtilController.computeAllactivated(this.allactivatedClips, slot);
				this.allactivatedComputedSlots.add(slot.getId());
			}
			if (clip.getSlot().isAllactivated()) {
				return this.allactivatedClips.contains(clip.getClipId());
			}
		}
		return false;
	}

	public synchronized void startDownload() {
		this.downloadStopped = false;
		calculateDaysSinceLastDownloadAndTrack();
		clearAllactivateClips();

		if(AppConfiguration.getInstance().hasEgp()){
			EpgManager.getInstance().loadData();
		}

		this.downloadNext();
	}

	public static void calculateDaysSinceLastDownloadAndTrack(){
	}

	private void downloadNext() {
		synchronized (this) {
			ActivityManager activityManager = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			boolean appIsActive = false;
			// True when the "DownloadAtStart" preference is off, which is its default.
			boolean loadNotDuringStartup = !(PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext())).getBoolean("DownloadAtStart", false);
			if (appProcesses != null) {
				for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
					if (AppConfiguration.getInstance().getAppPackageName().equals(appProcess.processName)) {
						if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							AppState.setBatteryLevelIgnore(false);
							appIsActive = true;
						}
					}
				}
			}
			// Also stops whenever an SD card change is in progress. stopDownload sets
			// downloadStopped, so a pending worker callback does not start another entry.
			if ((loadNotDuringStartup && appIsActive) || ChangeSdCard.isChangeSdCard()) {
				this.stopDownload();
				return;
			}

			if (DeviceInfoController.isBatteryLevelOK()) { //prüfung Akkuzustand

				Entry entry = this.computeNextDownload();

				if (entry != null && entry.getUrl() != null && !downloadStopped) {
					String debug = "";
					debug += "Title: " + entry.getTitle() + "\n";
					debug += "URL: " + entry.getUrl() + "\n";
					debug += "entry id: " + entry.getLocalUrl() + "\n";

					// Any running worker is quit before the new one starts, so this path keeps at
					// most one worker in currentWorkers.
					stopDownloadWorker();
					synchronized (this) {

						if(isFirstDownload){
							isFirstDownload = false;
						}

						DownloadWorker dw = new DownloadWorker(entry, this);
						dw.start();
						currentWorkers.add(dw);
					}
				} else {
					//nothing to do
					if (!downloadStopped) {
						FileSystemController.deleteAllInvalidEntries(false);
						Cache.updateAppValues();
					}
					downloadStopped = false;
					this.notifyStop();
					stopDownloadWorker();
				}
			} else {
				// On low battery no worker starts and notifyStop is not called. The downloading
				// flag stays as it is until the 30-minute check in isDownloading clears it.
				tv.privotia.android.util.error.Error battLow = new tv.privotia.android.util.error.Error(4, App.getInstance().getResources().getString(R.string.failure_battery_low), App.getInstance().getResources().getString(R.string.error_tracking_txt_battery_low) + DeviceInfoController.getMinBatteryLeft(), null);
				ErrorHandler.getInstance().handleError(battLow);
			}
		}
	}

	private Entry computeNextDownload() {
		Entry entry = getNextDownload();

		if (entry != null) {
			Util.setWifiChanged();
			// Non-clip and type-14 entries are only fetched on Wi-Fi, or on UMTS when UseWifiOnly
			// is turned off.
			boolean downloadLarge = (!PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("UseWifiOnly", true) && Util.isUMTS())
					|| Util.isWifiNoActiveCheck();
			if (!downloadLarge) {
				// skip entries until a clip that is not a buffered clip is found
				while (entry != null) {
					int type = entry.getType();
                    boolean onlyBufferedCondition = Entry.EntryType.isClip(entry) && type != 14;
                    if (onlyBufferedCondition) {
						break;
					}
                    Entry newEntry = getNextDownload(); //next in queue for download

                    // If the queue hands back the same entry, nothing has changed its state, so
                    // asking again would loop forever. The loop gives up with null instead.
                    if (entry.equals(newEntry)) {
						entry = null;
					} else {
                        entry = newEntry;
                    }
				}
			}
		}

		if (entry != null) {
			String filePath = FileSystemController.getRoot() + entry.getLocalUrl();
			File file = new File(filePath);
			// An existing file resumes from its current length. Reload entries and missing files
			// restart at offset 0 with the reload flag cleared. Either way the entry is set to
			// state 1 before it is returned.
			if (file.exists() && !entry.isReloadEntry()) {
				// file exists on local storage
				Cache.setOffsetAndDownloadState(entry, file.length(), 1);
			} else {
				//entry has invalid/non existing file entry
				// setze also download auf null
				Cache.setReloadEntry(entry, false);
				Cache.setOffsetAndDownloadState(entry, 0, 1);
			}
		}
		return entry;
	}

	/**
	 * Priority to download next
	 * @return  Entry
	 */
	private Entry getNextDownload() {
		Entry entry;
		// Priority order is firstSlotLogoDownload, firstBigSlotLogoDownload, firstDownload, then
		// the cache queue. Each id is used once and cleared. An id no longer in the cache falls
		// back to the queue.
		if (firstSlotLogoDownload != null) {
			entry = Cache.getEntry(firstSlotLogoDownload);
			firstSlotLogoDownload = null;
			if (entry == null) {
				entry = Cache.getNextDownload();
			}
		} else if (firstBigSlotLogoDownload != null) {
			entry = Cache.getEntry(firstBigSlotLogoDownload);
			firstBigSlotLogoDownload = null;
			if (entry == null) {
				entry = Cache.getNextDownload();
			}
        } else if (firstDownload != null) {
            // if firstDownload is an clip first search for clip to use clip priority download
            Clip firstClipDownload = Cache.getClipFromEntryId(firstDownload);
            // A deleted clip is not taken through its clip; the id is then looked up as a plain
            // entry.
            if (firstClipDownload != null && !firstClipDownload.isDeleted()) {
                firstDownload = null;
                entry = firstClipDownload.getEntry();
            } else {
                entry = Cache.getEntry(firstDownload);
                firstDownload = null;
                if (entry == null) {
                    entry = Cache.getNextDownload();
                }
            }
        } else {
			entry = Cache.getNextDownload();
		}
		return entry;
	}

	/**
	 * Stops the current download worker if exist
	 */
	public synchronized void stopDownload() {
		stopDownloadWorker();
		this.downloadStopped = true;
		this.notifyStop();
	}

	/**
	 * Each listener is told on its own thread, so stopping does not wait on listeners. The index
	 * is read when the thread runs, so callback returns null if the list has shrunk by then.
	 */
	private void notifyStop() {
		this.setDownloading(false);
		this.initRemainingDownloadTime();
		saveTimeDownloadStopped();
		try {
			for (int i = 0; i < callbacks.size(); i++) {
				final int index = i;
				Thread notifyCallbacks = new Thread("StopDownloadCallback") {
					@Override
					public void run() {
						PlaylistCallback pc = callback(index);
						if (pc != null) pc.onDownloadStop();
					}
				};
				notifyCallbacks.start();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Besides resetting the counters, this replaces measuringPointsList, which
	 * updateRemainingDownloadTime adds to without a null check.
	 */
	private void initRemainingDownloadTime() {
		totalFileSize = 0;
		loadingFileSize = 0;
		loadedFileSize = 0;
		measuringPointTime = 0;
		measuringPointLoadedFileSize = 0;
		measuringPointsList = new ArrayList<>();
	}

	/**
	 * Saves the current time in the PreferenceManager.
	 */
	public static void saveTimeDownloadStopped() {
		long currentTime = new Date().getTime();
		tv.privotia.android.util.PreferenceManager.putLong("last_download_stopped", currentTime);
	}

	/**
	 * The method stops its currently running download worker
	 */
	private synchronized void stopDownloadWorker() {
		// Entries of unfinished workers (state below 2) go back to state 0 so the queue can pick
		// them again. Entries already at state 2, the state onDownloadDone sets, are left as they
		// are.
		for (Iterator<DownloadWorker> iter = currentWorkers.iterator(); iter.hasNext();) {
			DownloadWorker worker = iter.next();
			Entry entry = Cache.getEntry(worker.getDownloadId());
			if (entry != null && entry.getDownloadState() < 2) {
				Cache.setDownloadState(entry, 0);
			}
			worker.quit();
			iter.remove();
		}

	}

	private void setDownloading(boolean downloading) {
		if (downloading) {
			lastDownloadPing = System.currentTimeMillis();
		}
		this.downloading = downloading;
	}

	/**
	 * Gets the remaining download percentage status.
	 * @return the remaining download percentage
	 */
	public int getRemainigDownloadPercent() {
		return remainingDownloadPercent;
	}

	/**
	 * @return true if the download has been stopped
	 */
	public boolean isDownloadStopped() {
		return downloadStopped;
	}

	/**
	 * Informs all callbacks about finished parsing
	 * @param success passed on to the callbacks
	 */
	public void notifyParsingFinished(boolean success) {
		// Recomputed because parsing may change which clips are activated.
		this.totalFileSize = computeTotalFileSize();
		try {
			for (int i = 0; i < this.callbacks.size(); i++) {
				try {
					PlaylistCallback pc = this.callback(i);
					if (pc != null) pc.onPlaylistParsingFinished(success);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Informs all callbacks about download progress
	 * @param dlEntry the entry being downloaded
	 */   
	// becomes notified that something has been downloaded => update percentage
	@Override
	public void onBytesTransfered(Entry dlEntry, long entryBytesTransered, long transfered, long total) {
		// setDownloading refreshes the ping first. The percent is then computed before
		// loadingFileSize takes the new value, so each update reflects the bytes from the previous
		// call. Only clip entries feed loadingFileSize, matching totalFileSize, which sums clips
		// only.
		this.setDownloading(true);
		this.updateRemainingDownloadTime();
		if (Entry.EntryType.isClip(dlEntry)) {
			this.loadingFileSize = entryBytesTransered;
		}

		for (int i = 0; i < callbacks.size(); i++) {
			PlaylistCallback pc = this.callback(i);
			if (pc != null) {
				pc.onBytesTransfered(dlEntry, entryBytesTransered, transfered, total);
			}
		}
	}

	/**
	 * Informs all callbacks about a entry state change
	 * @param entryId id of the changed entry
	 */
	public void notifyState(final String entryId) {
		Thread notifyStateThread = new Thread("NotifyStateThread") {
			@Override
			public void run() {
				try {
					for (int i = 0; i < callbacks.size(); i++) {
						try {
							PlaylistCallback pc = callback(i);
							if (pc != null) pc.onEntryState(entryId);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
				}
			}
		};
		notifyStateThread.start();
	}

	/**
	 * A Download worker has finished its task.
	 * @param downloadWorker the worker thats been done
	 * @param finishedDownloadId id of the finished file
	 */
	@Override
	public void onDownloadDone(DownloadWorker downloadWorker, String finishedDownloadId) {
		String message = "onDownloadDone: " + finishedDownloadId;
		synchronized(this){
			// The finished worker is removed under the lock first, so the stopDownloadWorker call
			// inside downloadNext neither quits it nor resets its entry's state.
			currentWorkers.remove(downloadWorker);
		}

		long fileDownloadSize = FileSystemController.getFileSize(finishedDownloadId);
		Entry finishedEntry = Cache.getEntry(finishedDownloadId);
		// With no entry or an empty file, the state is left unchanged and no listener is told, but
		// downloadNext still runs.
		if (finishedEntry == null || fileDownloadSize <= 0) {

		} else {

			Cache.setDownloadState(finishedEntry, 2);

			for (int i = 0; i < callbacks.size(); i++) {
                PlaylistCallback pc = callback(i);
                if (pc != null) pc.onDownloadFinished(finishedEntry);
			}

			int finishedEntryType = finishedEntry.getType();
			if (Entry.EntryType.isClip(finishedEntry)) {
				Clip finishedClip = Cache.getClipFromEntryId(finishedEntry.getLocalUrl());
				if (finishedClip != null) {
					this.loadedFileSize += finishedClip.getEntry().getFileSize();
					if (FileSystemController.deleteOneInvalidSlotEntries(finishedClip.getSlot())) {
						this.notifyEntryDelete();
					}

					Cache.setCreationDate(finishedClip, System.currentTimeMillis());
				}
			} else if (finishedEntryType == 30) {
				Catalog.getInstance().newCatalogDownloaded();
			} else {

				try {
					SponsorShip sponsorShip = null;
					SponsorShip.ValidateResult val;
					if (finishedEntryType == 26) {
						sponsorShip = new SponsorShip(Cache.getAppSponsorshipWithId(finishedEntry.getLocalUrl()));
					} else if (finishedEntryType == 27) {
						sponsorShip = new SponsorShip(Cache.getBrandedChannelWithId(finishedEntry.getLocalUrl()));
					}

					if (sponsorShip != null) {
						val = sponsorShip.isPrepared();
						if (SponsorShip.ValidateState.NotPrepared == val.mState) {
							sponsorShip.prepareInBackground();
						}
					}
				} catch (Exception ex) {
				}
			}

			if (fileDownloadSize > -1) {
				final String sourceString;
				sourceString = DeviceInfoController.getSourceAsString();
                Tracker.addTrackingClipDownloadEvent(finishedDownloadId, sourceString, "" + fileDownloadSize);
			} else {
                Tracker.addTrackingErrorEvent("FS_ERROR", "playlist 801. Dateigroesse fuer downloadevent konnte nicht ermittelt werden. entry: " + finishedDownloadId);
			}
		}

		// Every finish and failure handler ends in downloadNext. The chain continues until the
		// queue is empty, the download is stopped or the battery is low.
		downloadNext();
	}

	/**
	 * Informs all callbacks about download start
	 */
	public void notifyStart() {
		this.setDownloading(true);
        this.initRemainingDownloadTime();
		this.totalFileSize = this.computeTotalFileSize();
		try {
			for (int i = 0; i < this.callbacks.size(); i++) {
				try {
					PlaylistCallback pc = this.callback(i);
					if (pc != null) pc.onDownloadStart();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Informs all callbacks about download parsing started
	 */
	public void notifyParsingStarted() {
		try {
			for (int i = 0; i < this.callbacks.size(); i++) {
				PlaylistCallback pc = this.callback(i);
				if (pc != null) pc.onPlaylistParsingStarted();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Informs all callbacks about download prepared
	 */
	public void notifyPrepared() {
		try {
			for (int i = 0; i < callbacks.size(); i++) {
				PlaylistCallback pc = callback(i);
				if (pc != null) pc.onPrepared();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Informs all callbacks about a entry has been deleted
	 */
	public void notifyEntryDelete() {
		try {
			for (int i = 0; i < callbacks.size(); i++) {
				PlaylistCallback pc = callback(i);
				if (pc != null) pc.onEntriesDeleted();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Informs all callbacks about download prepare
	 */
	public void notifyPrepareStart() {
		this.setDownloading(true);
		try {
			for (int i = 0; i < this.callbacks.size(); i++) {
				PlaylistCallback pc = this.callback(i);
				if (pc != null) pc.onDownloadPrepareStart();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stores whether the last download was delayed.
	 * @param state true if it was delayed
	 */
	public void setLastDownloadWasDelayed(boolean state) {
		tv.privotia.android.util.PreferenceManager.putBoolean("last_download_delayed", state);
	}

	/**
	 * @return true if the last download was delayed
	 */
	public boolean isLastDownloadWasDelayed() {
		return tv.privotia.android.util.PreferenceManager.getBoolean("last_download_delayed", false);
	}

	/**
	 * Informs all callbacks about a bookmarked clip
	 * @param clip the bookmarked clip
	 */
	public void notifyClipBookmarked(Clip clip) {
		try {
			for (int i = 0; i < this.callbacks.size(); i++) {
				PlaylistCallback pc = this.callback(i);
				if (pc != null) pc.onBookmark(clip);
			}
		} catch (Exception e) {
		}
		
	}

	@Override
	public void onFileNotCorrectLenght(String localUrl) {
		String message = "onFileNotCorrectLenght: " + localUrl;
		// The failing entry is marked state 3 and the chain moves on, so the queue does not stall
		// on it.
		Cache.setDownloadState(Cache.getEntry(localUrl), 3);
		downloadNext();
	}

	@Override
	public void onDownloadEmpty(String localUrl) {
		String message = "onDownloadEmpty: " + localUrl;
		Cache.setDownloadState(Cache.getEntry(localUrl), 3);
		downloadNext();
	}
	
	@Override
	public void onDownloadFileNotFound(String localUrl) {
		String message = "onDownloadFileNotFound: " + localUrl;
		Cache.setDownloadState(Cache.getEntry(localUrl), 3);
		Clip clip = Cache.getClipFromEntryId(localUrl);
		if (clip != null && clip.isBookmark()){
			// A bookmark whose file cannot be found is unbookmarked.
			Cache.toggleBookmark(clip);
		}
		downloadNext();
	}
	
	@Override
	public void onDownloadStop(String localUrl) {
		// Unlike the other handlers, this one does not call downloadNext, so the chain ends here.
		String message = "onDownloadStop: " + localUrl;
		
	}

	@Override
	public void onDownloadFileNoSpace(String localUrl) {
		String message = "onDownloadFileNoSpace: " + localUrl;
        Entry entry = Cache.getEntry(localUrl);
	    // Listeners learn about missing space before the next entry is tried.
	    Cache.setDownloadState(entry, 4);
	    
		this.notifyDownloadNoSpace(entry);
		downloadNext();
	}

	private void notifyDownloadNoSpace(Entry entry) {
		try {
			for (int i = 0; i < this.callbacks.size(); i++) {
				PlaylistCallback pc = this.callback(i);
				if (pc != null) pc.onDownloadFileNoSpace(entry);
			}
		} catch (Exception e) {
		}
		
	}

	public boolean startManualDownload(Context context, boolean loadPlaylist) {
		if (context == null) {
			context = App.getInstance();
		}
		boolean useWifiOnly = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("UseWifiOnly", true);
		return this.startManualDownload(useWifiOnly, context, loadPlaylist);
	}

	public boolean startManualDownloadForUpdate(){
		boolean useWifiOnly = tv.privotia.android.util.PreferenceManager.isUseWifiOnly();
		return this.startManualDownload(useWifiOnly, App.getInstance().getApplicationContext(), true);
	}

	public boolean startManualDownload(boolean useWifiOnly, Context context, boolean loadPlaylist) {
		if(Util.isOnline()){
			LiveTracker.pingAndVerifyOfflineTrackings();
		}
		// A running download restarts only when loadPlaylist is set. Otherwise this returns true
		// without starting anything.
		if (isDownloading()) {
			if(loadPlaylist){
				stopDownload();
			} else {
				return true;
			}
		}

		// Manual downloads ignore the battery level. downloadNext may set this back to false.
		AppState.setBatteryLevelIgnore(true);

		if (useWifiOnly && !Util.isWifiActiveCheck()) {
			tv.privotia.android.util.error.Error error = new tv.privotia.android.util.error.Error(9,
					context.getResources().getString(R.string.failure_start_download_no_wlan),
					"start dl fehlgeschlagen. Kein Wlan",
					null);
			ErrorHandler.getInstance().handleError(error);
			return false;
		} else {
			DownloadService.setManualDownload(true);
			DownloadService.setLoadPlaylist(loadPlaylist);
			// From Android O on, a background app cannot start a service directly, so a job is
			// scheduled instead. In the foreground it must be started as a foreground service.
			// Instant apps always use startService.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !InstantAppHelper.isInstantApp()){
				if(App.isInBackground()) {
					DownloadJob.setManualDownload(true);
					DownloadJob.setLoadPlaylist(loadPlaylist);
					JobController.getInstance().scheduleDownload(App.getInstance().getApplicationContext(), 0L);
				} else {
					DownloadService.setManualDownload(true);
					DownloadService.setLoadPlaylist(loadPlaylist);
					context.startForegroundService(new Intent(context, DownloadService.class));
				}
			} else {
				DownloadService.setManualDownload(true);
				DownloadService.setLoadPlaylist(loadPlaylist);
				context.startService(new Intent(context, DownloadService.class));
			}
		}
		return true;
	}
}
