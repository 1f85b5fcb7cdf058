/*
 * Callbacks a playback UI calls for rewind, stop, fast-forward and progress-bar changes.
 */
package tv.privotia.android.api.player.audio;

public interface AudioPlayerClickListener {

    void onRewindClicked();
    void onStopClicked();
    void onFastForwardClicked();
    void onUserChangedProgress(int progress);
    void onUserChangedPostion(int position);
}
