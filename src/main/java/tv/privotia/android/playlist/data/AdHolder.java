/*
 * Wraps either a plain Ad or a ClipAd for midroll use; getMidrollAd returns the ClipAd's own Ad
 * when one is set and the plain Ad otherwise.
 */
package tv.privotia.android.playlist.data;

import tv.privotia.android.smartclip.ClipAd;
import tv.privotia.android.util.Util;

public class AdHolder {
	public Ad ad;
	public ClipAd openVastClipAd;
	
	public AdHolder(Ad ad) {
		super();
		this.ad = ad;
	}
	
	public AdHolder(ClipAd clipAd) {
		super();
		this.openVastClipAd = clipAd;
	}
	
	public Ad getAd() {
		return ad;
	}
	
	public ClipAd getClipAd() {
		return openVastClipAd;
	}
	
	public Ad getMidrollAd() {
		if(openVastClipAd != null) {
			return openVastClipAd.getAd();
		} else
			return ad;
	}
	
	public boolean isMidrollLoadedAndReady() {
		// Ready when there is no ClipAd or its image is cached, or when Util.isWifiNoActiveCheck()
		// is true.
		boolean readyForLoading = (openVastClipAd == null || Cache.getCachedAndLoadedAdLocalUrl(openVastClipAd.getImageUrl()) != null);
		return readyForLoading ||  Util.isWifiNoActiveCheck();
	}
}
