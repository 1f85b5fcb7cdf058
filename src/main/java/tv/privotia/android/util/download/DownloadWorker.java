package tv.privotia.android.util.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import tv.privotia.android.api.R;
import tv.privotia.android.controller.DeviceInfoController;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.gui.App;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.error.ErrorHandler;
import tv.privotia.android.util.file.FileCallback;
import tv.privotia.android.util.file.WriteWorker;
import tv.privotia.android.util.stream.ContentStream;
import tv.privotia.android.util.stream.HttpFileNotFoundException;
import tv.privotia.android.util.stream.StreamProvider;

/**
 * The DownloadWorker gets all needed information and parameter to start the download.
 * As soon as this target was started, it provides the success information via the
 * callback.
 * Additionally this class will catch all exceptions to ensure a working download
 * even in unforeseeable situations.
 */
public class DownloadWorker extends Thread implements Runnable, FileCallback {

	public Entry download;
	public DownloadCallback callback;	
	public WriteWorker worker;
	public boolean quit;
	public ContentStream contentStream;
	
	public boolean checkBattery = true;
	public boolean space;
	public int spaceControl;
	
	/**
	 * Creates a new download worker with the given parameters.
	 * Use start() to start the worker.
	 * @param download The <code>download</code> can be a clip or bookmark.
	 * @param callback The <code>callback</code> will be notified for various download statuses.
	 */
	public DownloadWorker(Entry download, DownloadCallback callback) {
		// The thread name is built from the entry before any field is set, so the download must
		// not be null.
		super("Download:" + download.getLocalUrl());
		
		this.download = download;
		this.callback = callback;
		
		quit = false;
		space = true;
		spaceControl = 0;
		// Runs at lowest priority so the transfer does not compete with other threads.
		setPriority(Thread.MIN_PRIORITY);
	}
	
	
	/**
	 * Called if the length reported by the server does not match the expected file size.
	 */
	private void downloadFileNotCorrectLenght() {		
		close();
		// Same state value as cannotWriteFile and httpFileNotFound; noSpace stores 4 instead.
		Cache.setDownloadState(download, 3);
		
		callback.onFileNotCorrectLenght(download.getLocalUrl());
	}
	
	public void cannotWriteFile() {
		close();
		Cache.setDownloadState(download, 3);
		
		callback.onDownloadFileNotFound(download.getLocalUrl());
	}


	/**
	 * Releases all internal resources.
	 */
	public void close() {
		if (contentStream != null)
			contentStream.close();
	}
	
	/**
	 * Stops the download.
	 * Status will be reported with <code>onDownloadStop()</code> call to the callback
	 */
	public void onFileStop() {		
		close();
		
		// The stop callback runs on its own thread, so onFileStop and quit() return without
		// waiting for it.
		new Thread("onFileStop") {
			@Override
			public void run() {
				callback.onDownloadStop(download.getLocalUrl());
			}
		}.start();
	}
	
	public String getDownloadId() {
		return download.getLocalUrl();
	}
	
	/**
	 * Called if the file is not found on the server.
	 */
	public void httpFileNotFound() {		
		close();
		Cache.setDownloadState(download, 3);
		
		callback.onDownloadFileNotFound(download.getLocalUrl());
	}
	
	/**
	 * Called if there is no space on SD card.
	 */
	public void noSpace() {		
		close();
		Cache.setDownloadState(download, 4);
		
		callback.onDownloadFileNoSpace(download.getLocalUrl());
	}
	
	/**
	 * Implements <code>FileCallback</code> to get download information from WriteWorker.
	 * Just calls the same <code>onBytesTransfered()</code> on the callback given to this worker.
	 */
	public void onBytesTransfered(final long written, final long writtenMax, final long packetSize) {
		// Progress is forwarded only while the controller is still downloading; otherwise the
		// worker quits. Exceptions from the callback are swallowed so reporting cannot break the
		// write.
		try {
			if (DownloadController.getDownloadController().isDownloading())
				callback.onBytesTransfered(download, written, writtenMax, packetSize);
			else
				quit();
		}
		catch (Exception e) {
			// eat it
		}
	}

	/**
	 * Implements <code>FileCallback</code> to get download information from WriteWorker.
	 * Just calls <code>onDownloadDone()</code> on the callback given to this worker.
	 */
	public void onFileDone() {
		close();

		if (DownloadController.getDownloadController().isDownloading()) {
			// Reports 100 of 100 before the done callback so progress reads complete. Nothing is
			// reported if the controller has stopped downloading.
			callback.onBytesTransfered(download, 100, 100, 0);
			callback.onDownloadDone(this, download.getLocalUrl());
		} 
	}
	
	public void onFileEmpty() {
		close();

		if (DownloadController.getDownloadController().isDownloading()) {
			callback.onBytesTransfered(download, 100, 100, 0);
			callback.onDownloadEmpty(download.getLocalUrl());
		}
	}

	/**
	 * Quits the download immediately.
	 * Will terminate/end this thread.
	 */
	public void quit() {
		// quit and the worker are handled under the same lock that run() uses to create the
		// worker. Either run() sees quit before creating it, or the worker is quit here. Only
		// without a worker is the stop reported directly.
		boolean hasWorker; 
		
		synchronized (this) {
			quit = true;
			hasWorker = (worker != null);
			if (hasWorker) {
				worker.quit();
				worker = null;
			}
		}
		
		if (!hasWorker)
			onFileStop();
	}
	
	/**
	 * Starts this download worker.
	 * Implemented method from <code>Thread</code>.
	 */
	public void run() {
		
		try {
			String fullLocalUrl = FileSystemController.getRoot() + download.getLocalUrl();
			String url = HotsplotsHelper.getInstance().getUrlFromEntry(download);
	
			if (DownloadController.getDownloadController().isDownloading())
				callback.onBytesTransfered(download, 0, 100, 0);

			// A stored offset is kept only if the file on disk has exactly that size. For example,
			// offset 5,000,000 with 4,800,000 bytes on disk restarts from 0.
			long oldLength = download.getOffset();
			long newLength = FileSystemController.getFileSize(download.getLocalUrl());
			/**
			 * The previous open download has no same file lenght as on file system
			 */
			if (newLength != oldLength)
				oldLength = 0;
			
			if (oldLength == 0) {
				contentStream = StreamProvider.connect(url, 0, false);
			} else {
				// open the stream at offset 0 to get the real file length
				contentStream = StreamProvider.connect(url, 0, false);
				if (contentStream != null) {
					long realLength = contentStream.getLength();

					if (oldLength == realLength) {
						onFileDone();
						return;
					}
					else {
						close();
						contentStream = StreamProvider.connect(url, oldLength, false);
					}
				}
			}
			
			// A stream reporting the whole clip size starts at byte 0, so the local offset is
			// dropped and the download restarts from scratch.
			if (download.getFileSize() != 0l && Entry.EntryType.isClip(download) && contentStream.getLength() == download.getFileSize()) {
				close();
				contentStream = StreamProvider.connect(url, 0, false);
				oldLength = 0;
			}
			
			// For clips of known size, the stream must cover exactly the remainder. For example,
			// size 10,000,000 with offset 4,000,000 must report 6,000,000.
			if (download.getFileSize() != 0l && Entry.EntryType.isClip(download) && contentStream.getLength() != download.getFileSize() - oldLength) {
				downloadFileNotCorrectLenght();
				return;
			}

			if (contentStream == null) {
				httpFileNotFound();
				return;
			}
			
			boolean encrypted = download.isCryped();
			WriteWorker writeWorker;
			
			// A quit that arrived before this point closes the stream instead of creating a
			// worker.
			synchronized (this) {
				if (quit) {
					close();
					return;
				}
				
				worker = new WriteWorker(contentStream, fullLocalUrl, Entry.EntryType.isClip(download), encrypted, this, false);
				writeWorker = worker;
			}

			// With low battery and no charger, the error is reported and nothing is written.
			// handleError also stops the running download.
			if (checkBattery) {
				if (!DeviceInfoController.isBatteryLevelOK() && !App.isBatteryCharging()) {
					ErrorHandler.getInstance().handleError(new tv.privotia.android.util.error.Error(tv.privotia.android.util.error.Error.Type.general_error_notEnoughBattery, 
							App.getInstance().getResources().getString(R.string.failure_battery_low), 
							App.getInstance().getResources().getString(R.string.error_tracking_txt_battery_low) + DeviceInfoController.getMinBatteryLeft(), null));
						
						return;
				}
			}

			// Check storage before download
			int minStorage = PreferenceManager.getKeyMinStorage();
			
			// Zero means no minimum is stored yet, so a computed default is saved.
			if (minStorage == 0) {
				PreferenceManager.setKeyMinStorage(FileSystemController.calcDefaultMinStorage());
				minStorage = PreferenceManager.getKeyMinStorage();
			}

			File sd = new File(FileSystemController.getRoot());
			
			// Needed MB is minStorage plus the stream length. Available MB must exceed it, with
			// both divided down to whole MB. For example, 200 + 150 against 300 available frees
			// space. Each pass escalates spaceControl: 0 removes invalid entries, 1 watched, 2
			// partly watched, 3 other deletable clips. Still short after that, the download fails
			// with noSpace. An available size of 0 skips the check.
			while (space) {
				if (FileSystemController.getAvailableSize(sd.getPath()) > 0
						&& (minStorage + contentStream.getLength() / (1024 * 1024)) 
						>=  (FileSystemController.getAvailableSize(sd.getPath()) / ( 1024 * 1024))) {

					if (spaceControl <= 3) {
						if (spaceControl == 0) {
							FileSystemController.deleteAllInvalidEntries(false);
						} else {
							// free space step by step: watched, partly watched, then other deletable clips
							ArrayList<Clip> allClips = Cache.getAllClips();
							
							ArrayList<Clip> deleteWatched = new ArrayList<Clip>();
							ArrayList<Clip> deletePartlyWatched = new ArrayList<Clip>();
							ArrayList<Clip> deleteOther = new ArrayList<Clip>();
							
							for (Clip aktClip : allClips) {
								// Candidates are only non-bookmark, deletable clips with an empty
								// clip life. Seen state 5 counts as watched, 2 to 4 as partly
								// watched, and anything else as other.
								if (aktClip.getSlot().getClipLife().length() == 0) {
									if ((!aktClip.isBookmark() && aktClip.getEntry().isIBookmarkDeletable() && aktClip.getSeenState() == 5)) {
										deleteWatched.add(aktClip);
									} else if ((!aktClip.isBookmark() && aktClip.getEntry().isIBookmarkDeletable() && (aktClip.getSeenState() == 4 || aktClip.getSeenState() == 3 || aktClip.getSeenState() == 2))) {
										deletePartlyWatched.add(aktClip);
									} else if ((!aktClip.isBookmark() && aktClip.getEntry().isIBookmarkDeletable())){
										deleteOther.add(aktClip);
									}
								}
							}
							
							switch (spaceControl) {
						
								case 1:
									FileSystemController.deleteClipsFromList(deleteWatched);
								break;

								case 2:
									FileSystemController.deleteClipsFromList(deletePartlyWatched);
								break;

								case 3:
									FileSystemController.deleteClipsFromList(deleteOther);
								break;
							}
						}
					
						spaceControl++;
					}
					else {
						space = false;
						contentStream.close();
						noSpace();
						return;
					}
				} else {
					space = false;
				}
			}


			// A false result from the write marks the download failed and reports it as not found.
			if (!writeWorker.doWork()) {
				cannotWriteFile();
				return;
			}
			
		} catch (HttpFileNotFoundException e) {
			// A bookmark missing on the server also marks its cached clip deleted.
			if (Entry.EntryType.isBookmark(download)) {
				Clip clipToDelete = Cache.getClipFromEntryId(download.getLocalUrl());
				FileSystemController.setClipDeleted(clipToDelete,App.getInstance());
			}
			httpFileNotFound();
		} catch (FileNotFoundException e) {
			httpFileNotFound();
		} catch (IllegalArgumentException e) {
			httpFileNotFound();
		} catch (Exception e) {
			// Every other exception is reported as file not found too.
			httpFileNotFound();
			e.printStackTrace();
		}
	}
	
	public void setCheckBattery(boolean checkBattery) {
		this.checkBattery = checkBattery;
	}
}
