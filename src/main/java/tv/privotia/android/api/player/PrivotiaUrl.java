/*
 * Describes a playable video URL: its id, position, HLS and remote streaming source, and
 * load-state flags.
 */
package tv.privotia.android.api.player;

import android.net.Uri;

public interface PrivotiaUrl {
    boolean   isPrivotiaUrl();
    String    getVideoId();
    boolean   isHlsStreaming();
    Uri       getRemoteStreamingUrl();
    int       getVideoPosition();
    boolean   isNotLoaded();
    boolean   isNotLoadedNoSpace();
    String getCkey();
}
