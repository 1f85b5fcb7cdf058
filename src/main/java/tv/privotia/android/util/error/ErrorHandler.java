/*
 * Collects every reported application error in one place: handleError stops a running download,
 * derives a log label, records a tracking event chosen by the error's tracking type, then notifies
 * the registered ErrorCallback listeners. One eagerly created instance holds the listener list, so
 * addCallback and removeCallback on getInstance() decide who receives later errors. Listeners are
 * called on a fresh thread for each error, so handleError returns before any listener has run.
 */
package tv.privotia.android.util.error;

import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.gui.util.WeakList;
import tv.privotia.android.util.Tracker;

/**
 * Main error handler of the app.
 * In here all the errors of any kind will be notified.
 */
public class ErrorHandler {

	/**
	 * Created when the class loads, so getInstance() never returns null and all callers share one
	 * listener list.
	 */
	public static final ErrorHandler instance = new ErrorHandler();


	public static ErrorHandler getInstance() {
		return instance;
	}
	
	/**
	 * Registered listeners; handleError reads this list from its notifier thread while add and
	 * remove run on the caller's thread.
	 */
	public WeakList<ErrorCallback> callbacks = new WeakList<ErrorCallback>();

	/**
	 * Puts the error message to the system log
	 * @param error message to put to log
	 */
	private void logToSystemLog(Error error) {
		String logText;
		
		// Maps the error type to a short label; any type without its own case, including
		// unknown_error and the codes from 11 upward, gets "internal problem".
		switch (error.getType()) {
			case Error.Type.prepare_error_incorrect_playlist: logText = "incorrect playlist";
							break;
			case Error.Type.prepare_error_playlist_cannot_be_loaded: logText = "playlist_cannot_be_loaded";
							break;
			case Error.Type.prepare_error_empty_playlist: logText = "empty playlist";
							break;
			case Error.Type.general_error_stopservice: logText = "stop service";
							break;
			case Error.Type.general_error_notEnoughBattery: logText = "not enough battery";
							break;
			case Error.Type.general_error_notEnoughMemory: logText = "not enough memory";
							break;
			case Error.Type.general_error_noSDCard: logText = "no sdcard";
							break;
			case Error.Type.file_error_cant_write: logText = "cant write file";
							break;
			case Error.Type.download_error_connection_failed: logText = "connection_failed";
							
							break;
			case Error.Type.download_start_error_no_wlan: logText = "no_wlan";
							break;
			default: logText = "internal problem";
							break;
		}
		
		// Only debug builds append detail, e.g. a cant-write error carrying an IOException gives
		// "cant write file: java.io.IOException: " plus the message; getMessage falls back to the
		// exception's message or a fixed text.
		if (AppInfoController.IS_DEBUG) {
			if (error.getException() != null) {
				logText += ": "+ error.getException().getClass().getName() + ": " + error.getMessage(); 
			} else {
				logText += ": "+ error.getMessage(); 
			}
		}
	}
	
	public void addCallback(ErrorCallback callback) {
		callbacks.add(callback);
	}
	
	/**
	 * Handles the given error.
	 * Calls all registered callbacks to display the error.
	 * @param error The given error.
	 */
	public void handleError(final Error error) {
		
		// stop any running download
		if (DownloadController.getDownloadController().isDownloading())
			DownloadController.getDownloadController().stopDownload();
		
		logToSystemLog(error);
		
		// The tracking type is set by Error.setTrackingType, e.g. type 1 (playlist cannot be
		// loaded) maps to 100 and records nothing, while type 7 (cannot write) maps to 106 and
		// records FS_ERROR.
		switch (error.getTrackingType()) {
		case 8:
			// tracking type 8 is reported like BE_SERVER_OTHER
			Tracker.addTrackingErrorEvent("BE_SERVER_OTHER", error.getTrackingDetails());
			break;
		case Error.Type.TRACKING_TYPE_PL_SERVER_NO_SERVER:  
			// tracking 100
			break;
		case Error.Type.TRACKING_TYPE_PL_SERVER_ERROR:  
			// tracking 101
			Tracker.addTrackingErrorEvent("PL_SERVER_ERROR", error.getTrackingDetails());
			break;
		case Error.Type.TRACKING_TYPE_PL_SERVER_OTHER:  
			// tracking 102
			Tracker.addTrackingErrorEvent("PL_SERVER_OTHER", error.getTrackingDetails());
			break;
		case Error.Type.TRACKING_TYPE_BE_SERVER_NO_SERVER:  
			// tracking 103
			Tracker.addTrackingErrorEvent("BE_SERVER_NO_SERVER", error.getTrackingDetails());
			break;
		case Error.Type.TRACKING_TYPE_BE_SERVER_ERROR:  
			// tracking 104
			Tracker.addTrackingErrorEvent("BE_SERVER_ERROR", error.getTrackingDetails());
			break;
		case Error.Type.TRACKING_TYPE_BE_SERVER_OTHER:  
			// tracking 105
			Tracker.addTrackingErrorEvent("BE_SERVER_OTHER", error.getTrackingDetails());
			break;
		// Low memory and missing SD card share code 106 but record no event; other file errors do.
		case Error.Type.TRACKING_TYPE_FS_ERROR:  
			// tracking 106
			if (error.getType() != Error.Type.general_error_notEnoughMemory 
					&& error.getType() != Error.Type.general_error_noSDCard) {
				Tracker.addTrackingErrorEvent("FS_ERROR", error.getTrackingDetails());
			}
			
			break;
		// Low battery and missing wlan share code 108 but record no event; every other internal
		// error is tracked.
		case Error.Type.TRACKING_TYPE_INTERNAL_ERROR:  
			// tracking 108
			
				if ( error.getType() != Error.Type.general_error_notEnoughBattery 
						&& error.getType() != Error.Type.download_start_error_no_wlan) {
					Tracker.addTrackingErrorEvent("INTERNAL_ERROR", error.getTrackingDetails());
				}
			
			break;
		case Error.Type.TRACKING_TYPE_VIDEO_ERROR:
			// tracking 109
			Tracker.addTrackingErrorEvent("VIDEO_ERROR", error.getTrackingDetails());
			break;
		// Any other tracking type, such as one set directly on the public field, is still recorded
		// as INTERNAL_ERROR.
		default:  
			Tracker.addTrackingErrorEvent("INTERNAL_ERROR", error.getTrackingDetails());
			break;	
		}
		
		// A separate thread keeps a slow listener from delaying the caller; error is final so this
		// thread can capture it.
		new Thread("NotifyCallbackThread") {

			public void run() {
				WeakList.RunnableCallback<ErrorCallback> notifier = new WeakList.RunnableCallback<ErrorCallback>() {
					public void run(ErrorCallback callback) {
						// Catching Throwable keeps one failing listener's exception from ever
						// reaching callbacks.call.
						try {
							callback.onError(error);
						} catch (Throwable t) {
							// ignore failures of single callbacks
						}
					}
				};
				
				callbacks.call(notifier);
			}
			
		}.start();
	}
	
	public void removeCallback(ErrorCallback callback) {
		callbacks.remove(callback);
	}
	
}
