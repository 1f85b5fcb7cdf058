/*
 * Callback interface through which playlist code reports connection, parsing, download and
 * playback events to an implementer; it holds no state and enforces no call order itself.
 */
package tv.privotia.android.playlist;

import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;

public interface PlaylistCallback {
	
	void onConnectionPrepared();
	void onPlaylistParsingStarted();
	void onPlaylistParsingFinished(boolean hasErrors);
	void onPrepared();
	void onEntryAdded(String groupID, int index);
	void onEntriesDeleted();
	void onDownloadPrepareStart();
	void onDownloadStart();
	void onDownloadStop();
	void onDownloadFinished(Entry entry);
	void onDownloadFileNoSpace(Entry entry);
	/**
	 * Reports both the running byte total and the bytes added in this step, plus elapsed time in
	 * milliseconds.
	 */
	void onBytesTransfered(Entry entry, long totalbytesDownloaded, long bytesAdded, long elapsedTimeMillis);
	void onBookmark(Clip clip);
	void onEntrySelect(String gid);
	void onEntryState(String gid);
	void onEntryPlay(String gid);

}
