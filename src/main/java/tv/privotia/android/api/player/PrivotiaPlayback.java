package tv.privotia.android.api.player;

/**
 * Playback navigation contract; PlaybackManager implements it over the cached slots and clips.
 */
public interface PrivotiaPlayback {

    /** returns true if stream is allowed should be checked by Util.canLoadClips or/and the Playback api only. **/
    boolean isCanDoLiveStream(boolean error);

    public boolean hasNext();
    public boolean hasPrev();

    // returns videoId or null
    public String  computeNextVideoId(String srcVideoId, String src2VideoId);

    public void setAllowMeteredConnection(boolean allow);
}
