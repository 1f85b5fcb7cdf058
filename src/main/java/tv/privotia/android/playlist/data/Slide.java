/*
 * Contract for a playlist slide, giving its template kind, an action code it can change, commit
 * timeout and texts, slot id, icon path and display time.
 */
package tv.privotia.android.playlist.data;

public interface Slide {

	enum TemplateName {
		BookingShow,
		BookingShowSet,
		Status,
		DownloadRunning,
		DownloadPause,
		DownloadTooLate,
		Tip,
		Problem,
		Error,
		RecommendationClip,
	}

	TemplateName getTemplate();

	int getAction();

	long getCommitTimeout();

	void setAction(int action);

	String getCommitText();

	String getText();

	String getTitle();

	String getActionString();

	String getSlotId();

	String getIconPath();

	int getShowTimeSec();

}
