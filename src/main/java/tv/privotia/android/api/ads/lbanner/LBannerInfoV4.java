/*
 * Gson target for the lbanner object: banner url, its delay and its display duration in seconds.
 */
package tv.privotia.android.api.ads.lbanner;

public class LBannerInfoV4 {
    public String url;
    public int displayAfterSec;
    public int displaySec;
}
