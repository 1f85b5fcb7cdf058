/*
 * Runs scheduled or manual downloads as a JobService. onStartJob hands each job to a handler on a
 * background thread; that handler checks the pid, memory card, preferences, download ability and
 * Wi-Fi, runs the playlist prepare worker, and then blocks on DownloadService.runningLock while a
 * download is active. The job is registered with DownloadController and ErrorHandler between
 * onCreate and onDestroy, so stop and error events set the next run time through the timer methods
 * and signal DownloadService. Static flags carry state across job instances.
 */
package tv.privotia.android.util.download;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.R;
import tv.privotia.android.controller.DeviceInfoController;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.JobController;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.notification.DownloadNotificationManager;
import tv.privotia.android.playlist.PlaylistCallback;
import tv.privotia.android.playlist.PrepareWorkerNoThread;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.util.AppState;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.Util;
import tv.privotia.android.util.error.ErrorCallback;
import tv.privotia.android.util.error.ErrorHandler;
import tv.privotia.android.util.stream.InputException;

public class DownloadJob extends JobService implements PlaylistCallback, ErrorCallback {

	/**
	 * Volatile, so the handler created in onCreate is visible to other threads.
	 */
	public volatile ServiceHandler mServiceHandler;

	public volatile Looper mServiceLooper;

	/**
	 * Static, so it spans job instances: a false value makes the next run skip loading the
	 * playlist once, and the handler then resets it to true.
	 */
	public static boolean loadPlaylist = true;
	/**
	 * Read by the next handler run, which clears it. A manual run proceeds even with
	 * DownloadAtStart off and skips the Wi-Fi-only check.
	 */
	public static boolean manualDownload = false;
	/**
	 * Time of the last byte progress. Zero means no progress has been seen since the last reset,
	 * which disables the stall exit in the wait loop; it is reset when playlist parsing starts, on
	 * stop and on error.
	 */
	public long lastBytesTransferredTime = 0;
	/**
	 * Set when a job starts. It is cleared in the handler's finally block and whenever setAlarm
	 * schedules the next run.
	 */
	public static boolean running = false;
	/**
	 * Counts short retries in a row. Errors 1 to 3 each use the 5-minute timer (count 0, 1, 2 goes
	 * to 1, 2, 3); at a count of 3 the 30-minute timer is used instead and the count returns to 0.
	 */
	public static int shortErrorTimerCount = 0;


	public static boolean isRunning() {
		return running;
	}

	/**
	 * Every timer method below ends here: running is cleared and JobController schedules the next
	 * job after delayMillis.
	 */
	public static synchronized void setAlarm(Context context, long delayMillis) {
		running = false;
		JobController.getInstance().scheduleDownload(context, delayMillis);
	}

	public static void setLoadPlaylist(boolean load) {
		loadPlaylist = load;
	}

	public static void setManualDownload(boolean manualDownload) {
		DownloadJob.manualDownload = manualDownload;
	}

	/**
	 * Schedules the next run in 30 minutes (1,800,000 ms), but only when DownloadAtStart is on;
	 * the counter is reset either way.
	 */
	public static synchronized void setTimerError(Context context) {
		shortErrorTimerCount = 0;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean activate = sharedPreferences.getBoolean("DownloadAtStart", false);
		if (activate) {
			setAlarm(context, 1000 * 60 * 30);
		}
	}

	/**
	 * Schedules a retry in 5 minutes (300,000 ms); the counter rises only when DownloadAtStart is
	 * on.
	 */
	public static synchronized void setTimerErrorShort(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean activate = sharedPreferences.getBoolean("DownloadAtStart", false);
		if (activate) {
			shortErrorTimerCount++;
			setAlarm(context, 1000 * 60 * 5);
		}
	}

	/**
	 * Uses the interval from the cached props, falling back to 30 minutes when it is zero or less
	 * or above 6 hours (21,600,000 ms). For example, 7,200,000 ms schedules the next run in 2
	 * hours, while 0 schedules it in 30 minutes.
	 */
	public static synchronized void setTimerSuccess(Context context) {
		shortErrorTimerCount = 0;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean activate = sharedPreferences.getBoolean("DownloadAtStart", false);
		if (activate) {
			long scheduleInterval = Cache.getProps().getScheduleInterval();

			if (scheduleInterval <= 0 || scheduleInterval > 6 * 3600 * 1000) {
				scheduleInterval = 1000 * 60 * 30;
			}

			setAlarm(context, scheduleInterval);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Run the job's work on a separate thread so the main thread is not blocked.
		HandlerThread thread = new HandlerThread("DownloadService");

		// Both callbacks are removed again in onDestroy, so a destroyed job receives no further
		// events.
		thread.start();
		DownloadController.getDownloadController().addCallback(DownloadJob.this);
		ErrorHandler.getInstance().addCallback(this);

		// Get the HandlerThread's Looper and use it for our Handler
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public void onDestroy() {
		DownloadController.getDownloadController().removeCallback(this);
		ErrorHandler.getInstance().removeCallback(this);
		// Quitting the looper ends the background thread, and any messages still queued are
		// dropped.
		mServiceLooper.quit();
		super.onDestroy();
	}

	@Override
	public void onDownloadStart() {
		// A new download start clears the error stored in Cache.
		Cache.setError(null);
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		// The JobParameters travel in msg.obj so that handleMessage can pass them to jobFinished.
		// Returning true tells the system the work continues after this method returns.
		Message msg = mServiceHandler.obtainMessage();
		msg.what = 1;
		msg.arg1 = params.getJobId();
		msg.obj = params;

		mServiceHandler.sendMessage(msg);
		 running = true;
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning false asks the system not to reschedule a stopped job; the timer methods
		// handle rescheduling instead.
		return false;
	}

	@Override
	public void onDownloadStop() {
		// Sets the regular next run, signals DownloadService and stops the service; a
		// RuntimeException here is ignored.
		try {
			lastBytesTransferredTime = 0;
			setTimerSuccess(DownloadJob.this);
			DownloadService.notifyHandleMessage();

			stopSelf();
		} catch (RuntimeException e) {
		}
	}

	@Override
	public void onBytesTransfered(Entry e, long bytesLoaded, long bytesTotal, long duration) {
		// Feeds the stall check in the handler's wait loop.
		lastBytesTransferredTime = System.currentTimeMillis();
	}

	@Override
	public void onConnectionPrepared() {

	}

	@Override
	public void onDownloadFileNoSpace(Entry e) {

	}

	@Override
	public void onDownloadFinished(Entry e) {

	}

	@Override
	public void onEntriesDeleted() {

	}

	@Override
	public void onEntryPlay(String filename) {

	}

	@Override
	public void onEntrySelect(String filename) {

	}

	@Override
	public void onEntryState(String filename) {

	}

	@Override
	public void onBookmark(Clip entry) {

	}

	@Override
	public void onEntryAdded(String folder, int index) {

	}

	@Override
	public void onPlaylistParsingStarted() {
		// Resetting here means a stall is measured only from progress seen after parsing starts.
		lastBytesTransferredTime = 0;
	}

	@Override
	public void onPlaylistParsingFinished(boolean success) {

	}

	@Override
	public void onDownloadPrepareStart() {

	}

	@Override
	public void onPrepared() {
		;
	}

	@Override
	public void onError(tv.privotia.android.util.error.Error err) {
		// Marks the error as not yet shown and stores it, then picks the retry delay: an
		// InputException retries after 5 minutes up to three times in a row, and any other error
		// retries after 30 minutes.
		try {
			Cache.getProps().setErrorShow(false);
			Cache.setError(err);
			lastBytesTransferredTime = 0;
			if (err.getException() instanceof InputException && shortErrorTimerCount < 3)
				setTimerErrorShort(this);
			else
				setTimerError(this);
			DownloadService.notifyHandleMessage();
		} catch (Exception e) {
		}
	}

	/**
	 * Makes one download attempt per message on the background thread. The outer finally calls
	 * jobFinished and clears running on every exit.
	 */
	public final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// An empty pid in the cached props ends the run without downloading.
				if ("".equals(Cache.getProps().getPid())) {
					return;
				}
				running = true;

				// The download work below runs only when noMemoryCard() returns false.
				if (!DeviceInfoController.noMemoryCard()) {
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DownloadJob.this);

					if (!manualDownload) {
						// A scheduled run switches the battery-level override off; a manual run
						// leaves it as it is.
						AppState.setBatteryLevelIgnore(false);
					}
					// Copied before manualDownload is cleared, so the Wi-Fi check below still
					// knows this run was manual.
					boolean manual = manualDownload;

					if (sharedPreferences.getBoolean("DownloadAtStart", false) || manualDownload) {
						manualDownload = false;

						try {
							if (DownloadService.isDownloadAble()) {

								boolean wlanOn = Util.isWifiActiveCheck();
								LiveTracker.pingAndVerifyOfflineTrackings();
								// UseWifiOnly defaults to true. Without Wi-Fi, a scheduled run
								// reports error 8 through ErrorHandler and does not download.
								if (sharedPreferences.getBoolean("UseWifiOnly", true) && !wlanOn && !manual) {

									tv.privotia.android.util.error.Error err = new tv.privotia.android.util.error.Error(8,
											getResources().getString(R.string.failure_no_wlan_found),
											" kein wlan vorhanden. DownloadService 203", null);
									ErrorHandler.getInstance().handleError(err);

								} else {
									PrepareWorkerNoThread prepareWorker = new PrepareWorkerNoThread();
									prepareWorker.setLoadPlaylist(loadPlaylist);
									// The playlist skip applies to this one run only.
									if (!loadPlaylist)
										loadPlaylist = true;

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || AppConfiguration.getInstance().isShowAllwaysDownloadNotofication()) {
										// Create Download Notification
										DownloadNotificationManager.getInstance().showStartDownload(DownloadJob.this);
									}

									synchronized (DownloadService.runningLock) {
										DownloadService.notiyfied = false;
									}

									// run() is called directly, so preparation finishes on this
									// handler thread before the download check.
									prepareWorker.run();
									if (DownloadController.getDownloadController().isDownloading()) {
										boolean wait = true;
										// Each wait lasts at most 2 minutes. notiyfied is cleared
										// before the run starts, so a signal sent any time during
										// the run ends the loop. A zero lastBytesTransferredTime disables
										// the stall exit.
										while (wait) {
											synchronized (DownloadService.runningLock) {
												// Warten auf das stoppen des Downloadservice
												if (!DownloadService.notiyfied)
													DownloadService.runningLock.wait(2 * 60 * 1000);
												if (DownloadService.notiyfied)
													wait = false;
												else
													wait = true;
											}
											// Bei Problemen beim speichern wird der Dienst trotzdem nicht beendet, daher 2 min warten und dann trotzdem beenden
											if (lastBytesTransferredTime != 0 && wait && (System.currentTimeMillis() - lastBytesTransferredTime) > 2 * 60 * 1000) {
												// Example: with the last progress at t=0 and no
												// signal by t=150,000 ms, 150,000 is greater than
												// 120,000, so a too-slow error is reported, the
												// 30-minute timer is set and the loop ends.
												ErrorHandler.getInstance().handleError(
														new tv.privotia.android.util.error.Error(
																8,
																App.getInstance().getResources().getString(R.string.failure_transfer_too_slow),
																"DLService 203.1min kein Transfer", null));
												setTimerError(DownloadJob.this);
												wait = false;
											}
										}

									}
								}

							} else {
								// When downloading is not possible, only a low battery is
								// reported, with the minimum battery level appended; other causes
								// raise no error here.
								if (!DeviceInfoController.isBatteryLevelOK()) {
									ErrorHandler.getInstance().handleError(
											new tv.privotia.android.util.error.Error(
													4,
													getResources().getString(R.string.failure_battery_low),
													getResources().getString(R.string.error_tracking_txt_battery_low) + DeviceInfoController.getMinBatteryLeft(), null));
								}

							}
						} catch (Exception e) {
							// Any failure during the attempt falls back to the 30-minute timer.
							setTimerError(DownloadJob.this);
						} finally {
							// The start notification is hidden on every path under the same
							// condition that showed it.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || AppConfiguration.getInstance().isShowAllwaysDownloadNotofication()) {
								DownloadNotificationManager.getInstance().hideStartDownload();
							}
						}
					}

					if (DownloadController.getDownloadController().isDownloading()) {

						DownloadJob.this.stopSelf();
					}

				}
			} finally {
				// The job is finished and running cleared on every exit, including the early return
				// and exceptions.
				jobFinished((JobParameters) msg.obj, false);
				running = false;
			}
		}
	}
}
