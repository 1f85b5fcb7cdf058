/*
 * Holds the data for one ad creative as public fields with plain accessors: label, click URL, id,
 * tracking parameters, markup, asset slots, format and network handler. Getters hand back the
 * stored arrays and map themselves, so a caller's changes to them show up in the creative.
 */
package app.ads.model;

import ads.network.NetworkHandler;
import java.util.HashMap;

public class AdCreative {
	public String label;
	public NetworkHandler network;
	public String clickUrl;
	public String creativeId;
	public HashMap<String, String> trackingParams;
	public String markup;
	public AdSlot[] assets;
	public AdFormat adType;

    /**
     * label and clickUrl start as empty strings, so string calls on them work before any setter
     * runs. adType starts as UNKNOWN. creativeId, markup, network, trackingParams and assets stay
     * null until set.
     */
    public AdCreative()
    {
        label = "";
        clickUrl = "";
        adType = AdFormat.UNKNOWN;
    }

    public String getCreativeId()
    {
		return creativeId;
	}

    public NetworkHandler getNetwork()
    {
		return network;
	}

    public String getClickUrl()
    {
		return clickUrl;
	}

    public String getLabel()
    {
		return label;
	}

    public HashMap<String, String> getTrackingParams()
    {
		return trackingParams;
	}

	public void setNote(String v) {}

    public AdSlot[] getAssets()
    {
		return assets;
	}

	public AdFormat getAdType()
	{
		return adType;
	}
	
	public void setAdType(AdFormat adType) {
		this.adType = adType;
	}

	public void setAssets(AdSlot[] v) {
		this.assets = v;
	}
	
	public void setNetwork(NetworkHandler network)
	{
		this.network = network;
	}

	public void setTrackingParams(HashMap<String, String> v) {
		this.trackingParams = v;
	}

    public void setCreativeId(String v) {
		this.creativeId = v;
	}

    public String getMarkup() {
		return markup;
	}
	public void setMarkup(String markup) {
		this.markup = markup;
	}

    public void setClickUrl(String clickUrl)
    {
		this.clickUrl = clickUrl;
	}

    public void setLabel(String label) {
		this.label = label;
	}
}
