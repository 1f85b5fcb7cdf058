/*
 * Static hooks for VAST ad responses and ad manager sort calls, split by whether the playlist is
 * for a cronjob. Every method body is empty, so calls have no effect.
 */
package tv.privotia.android.flurry;

public class FlurryHelper {
    
    public static void addAdVastResponseWithClip(String pAdVisual) { }
    
    public static void addAdVastResponseWithoutClip(String pAdVisual) { }

    public static void addAdManagerSortCallEmtpyList(boolean pPlaylistForCronjob) { }

    public static void addAdManagerSortCallTimeout(boolean pPlaylistForCronjob) { }

    public static void addAdManagerSortCallException(boolean pPlaylistForCronjob, String pMassage) { }

    public static void addAdManagerSortCallSslException(boolean pPlaylistForCronjob) { }

    public static void addAdManagerSortCallSuccess(boolean pPlaylistForCronjob) { }

}
