package tv.privotia.android.util.error;

/**
 * The name matches java.lang.Error, so code outside this package refers to it by full name.
 */
public class Error {
	
	public static class Type {
		/**
		 * Negative values are special markers. Error types use 0 to 20, and tracking types use 100
		 * and up, which are derived from the type, never passed in.
		 */
		public static final int unknown_error = -1;
		
		public static final int no_error = -2;
		
		/**
		 * Error during preparation of playlist.
		 * Playlist could not be parsed.
		 */
		public static final int prepare_error_incorrect_playlist = 0;
		
		/**
		 * Error during preparation of playlist.
		 * Playlist can not be loaded from server.
		 */
		public static final int prepare_error_playlist_cannot_be_loaded = 1;
		
		/**
		 * Error during preparation of playlist.
		 * Playlist loaded from server was empty.
		 */
		public static final int prepare_error_empty_playlist = 2;
		
		/**
		 * General error during loading of playlist in background process.
		 * Basically same as prepare error but other trigger.
		 */
		public static final int general_error_stopservice = 3;
		
		/**
		 * General error during loading of playlist in background process.
		 * Not enough battery to start downloads
		 */
		public static final int general_error_notEnoughBattery = 4;
		
		/**
		 * General error during loading of playlist in background process.
		 * Not enough memory to start downloads
		 */
		public static final int general_error_notEnoughMemory  = 5;
		
		/**
		 * General error during loading of playlist in background process.
		 * SD not available
		 */
		public static final int general_error_noSDCard  = 6;
		
		/**
		 * File error: file cannot be written.
		 * Possibly sdcard failure.
		 */
		public static final int file_error_cant_write  = 7;
		
		/**
		 * Download error: connection to download server fails.
		 * Try again later.
		 */
		public static final int download_error_connection_failed  = 8;
		
		/**
		 * Error while start download.
		 * No wlan available.
		 */
		public static final int download_start_error_no_wlan  = 9;
		
		/**
		 * No wlan found for action.
		 */
		public static final int failure_no_wlan_found  = 10;
		
		/**
		 * No wlan found for starting a download.
		 */
		public static final int failure_start_download_no_wlan  = 11;
		
		/**
		 * No connection found for starting a download.
		 */
		public static final int failure_start_download_no_connection  = 12;
		
		/**
		 * Error while start download from the program list.
		 */
		public static final int programlist_dialog_start_download_failure  = 13;
		
		/**
		 * Error while open catalog.
		 * Connection failure.
		 */
		public static final int programlist_dialog_open_catalog_failure  = 14;
		
		/**
		 * Error while start download from the catalog.
		 * Clip could not be loaded.
		 */
		public static final int programlist_dialog_download_clip_now = 15;
		
		/**
		 * Error while start download from the catalog.
		 * Clip not found in catalog
		 */
		public static final int programlist_dialog_download_clip_not_found = 16;
		
		/**
		 * No SD card available while program list was opened.
		 */
		public static final int programlist_failure_no_sdcard = 17;
		
		/**
		 * Indicate business flow error on program list.
		 */
		public static final int programlist_txt_no_clips_loaded = 18;
		
		/**
		 * General failure while calling method in main
		 */
		public static final int failure_general = 19;
		
		/**
		 * Error during load playlist from net, from local or parsing a playlist.
		 */
		public static final int playlist_failure = 20;
		
		/*
		 * Tracking types reported for an error.
		 */
		
		public static final int TRACKING_TYPE_PL_SERVER_NO_SERVER		= 100;
		public static final int TRACKING_TYPE_PL_SERVER_ERROR			= 101;
		public static final int TRACKING_TYPE_PL_SERVER_OTHER			= 102;
		public static final int TRACKING_TYPE_BE_SERVER_NO_SERVER		= 103;
		public static final int TRACKING_TYPE_BE_SERVER_ERROR			= 104;
		public static final int TRACKING_TYPE_BE_SERVER_OTHER			= 105;
		public static final int TRACKING_TYPE_FS_ERROR					= 106;
		public static final int TRACKING_TYPE_INTERNAL_ERROR			= 108;
		public static final int TRACKING_TYPE_VIDEO_ERROR				= 109;
		
	}


	public int type;
	
	public String message;
	/**
	 * Starts as an empty string, so constructors without details never leave it null.
	 */
	public String trackingDetails = "";
	public Exception exception;
	public int trackingType;
	
	public Error(int type, String message) {
		this.message = message;
		this.type = type;
		setTrackingType();
	}
	
	public Error(int type, String message, String trackingDetails) {
		this.message = message;
		this.type = type;
		this.trackingDetails = trackingDetails;
		setTrackingType();
	}
	
	public Error(int type, String message, String trackingDetails, Exception exception) {
		this.trackingDetails = trackingDetails;
		this.message = message;
		this.type = type;
		this.exception = exception;
		setTrackingType();
	}
	
	/**
	 * With a null exception the message stays null, and getMessage falls back to the fixed default
	 * text.
	 */
	public Error(int type, Exception exception, String trackingDetails) {
		this.trackingDetails = trackingDetails;
		if ( exception != null){
			this.message = exception.getMessage();
		}
		this.exception = exception;
		this.type = type;
		setTrackingType();
	}
	
	/**
	 * Called by every constructor. Types without a case, including 11 to 20 and the negative
	 * markers, map to INTERNAL_ERROR (108). For example, type 1 maps to 100 and type 7 to 106.
	 */
	private void setTrackingType() {
		trackingType = Type.TRACKING_TYPE_INTERNAL_ERROR;
		switch ( type) {
			case Type.prepare_error_incorrect_playlist : 
				trackingType = Type.TRACKING_TYPE_PL_SERVER_OTHER;
				break;
			case Type.prepare_error_playlist_cannot_be_loaded : 
				trackingType = Type.TRACKING_TYPE_PL_SERVER_NO_SERVER;
				break;
			case Type.prepare_error_empty_playlist : 
				trackingType = Type.TRACKING_TYPE_PL_SERVER_OTHER;
				break;
			case Type.general_error_stopservice : 
				trackingType = Type.TRACKING_TYPE_BE_SERVER_OTHER;
				break;
			case Type.general_error_notEnoughBattery : 
				trackingType = Type.TRACKING_TYPE_INTERNAL_ERROR;
				break;
			case Type.general_error_notEnoughMemory : 
				trackingType = Type.TRACKING_TYPE_FS_ERROR;
				break;
			case Type.general_error_noSDCard : 
				trackingType = Type.TRACKING_TYPE_FS_ERROR;
				break;
			case Type.file_error_cant_write : 
				trackingType = Type.TRACKING_TYPE_FS_ERROR;
				break;
			case Type.download_error_connection_failed : 
				trackingType = Type.TRACKING_TYPE_BE_SERVER_OTHER;
				break;
			case Type.download_start_error_no_wlan : 
				trackingType = Type.TRACKING_TYPE_INTERNAL_ERROR;
				break;
			default:
				trackingType = Type.TRACKING_TYPE_INTERNAL_ERROR;
				break;
		}
		
	}
	
	public Exception getException() {
		return exception;
	}
	
	/**
	 * An empty message counts as absent. The exception's message comes next, then the fixed
	 * default text.
	 */
	public String getMessage() {
		if (message != null && !message.equals(""))
			return message;
		
		if (exception != null && exception.getMessage() != null)
			return exception.getMessage();
		
		return "Ein unbekannter Fehler ist aufgetreten.";
	}
	
	public String getTrackingDetails() {
		return trackingDetails;
	}
	
	public int getTrackingType() {
		return trackingType;
	}
	
	public int getType() {
		return type;
	}
	
	public void setException(Exception exception) {
		this.exception = exception;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setTrackingDetails(String trackingDetails) {
		this.trackingDetails = trackingDetails;
	}
	
	/**
	 * The tracking type is not recomputed here; it keeps the value derived from the type given to
	 * the constructor.
	 */
	public void setType(int type) {
		this.type = type;
	}

}
