/*
 * Receives the byte progress of a download entry and, by title, how a download ended: done,
 * stopped, file not found, no space, empty, or wrong length.
 */
package tv.privotia.android.util.download;

import tv.privotia.android.playlist.data.Entry;

public interface DownloadCallback {
	
	public void onBytesTransfered(Entry e, long bytesLoaded, long bytesTotal, long duration);

	public void onDownloadDone(DownloadWorker dWorker, String title);

	public void onDownloadStop(String title);

	public void onDownloadFileNotFound(String title);

	public void onDownloadFileNoSpace(String title);

	public void onDownloadEmpty(String title);

	public void onFileNotCorrectLenght(String title);
}
