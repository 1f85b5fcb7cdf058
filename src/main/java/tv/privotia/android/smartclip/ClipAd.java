package tv.privotia.android.smartclip;

import java.io.Serializable;
import java.util.List;

import tv.privotia.android.playlist.data.Ad;

/**
 * Serializable, so implementing fields not marked transient are written with the ad when it is
 * serialized.
 */
public interface ClipAd extends Serializable{

	/**
	 * Builds the pending tracking events that nextTrackingUrl and nextOnCompletionTrackingUrl
	 * consume, so call it before playback starts.
	 */
	public void computeEventList();

	/**
	 * @return the ad
	 */
	public Ad getAd();

	public String getAdId();

	public String getCachedLocalUrl();

    /**
     *
     * @return null if no click tracking url found
     */
	public List<String> getClickTrackingUrls();

    /**
     *
     * @return null if no image
     */
    public String getImageUrl();

    /**
     *
     * @return the name
     */
	public String getName();

	/**
	 *
	 * @return null if no tracking url found
	 */
	public List<String> getPausedTrackingEvents();


	/**
	 *
	 * @return null if no tracking url found
	 */
	public List<String> getResumedTrackingEvents();

	/**
	 *
	 * @return skip offset percent in case the preroll is skippable
	 */

	public int getSkipOffsetPercent();

	/**
     *
     * @return null if no target found
     */
	public String getTargetUrl();



	/**
	 * @return true if ad is maked as skippable
	 */
	public boolean isPrerollSkippable();

	/**
     *
     * @return null if no tracking url found
     */
	public String nextOnCompletionTrackingUrl();

	/**
	 *
	 * @return null if no tracking url found
	 */
	public String nextTrackingUrl(int secondFromPlayerStart);

	public void setAd(Ad ad);

	public void setCachedLocalUrl(String localUrl);

	public void setName(String name);

}
