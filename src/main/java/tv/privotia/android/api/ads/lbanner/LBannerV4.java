/*
 * Gson target for the top-level L-banner JSON, whose type and version LBannerAd checks.
 */
package tv.privotia.android.api.ads.lbanner;

public class LBannerV4 {
    public String type;
    public int version;
    public LBannerInfoV4 lbanner;
}
