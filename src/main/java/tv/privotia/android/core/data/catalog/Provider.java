/*
 * Catalog provider whose attributes are kept as JSON keys through the inherited put and getter
 * methods. The getters turn missing or malformed values into defaults instead of throwing.
 */
package tv.privotia.android.core.data.catalog;

import org.json.JSONException;

public class Provider extends JSONXObject {

	public String getIconUrl() {
		return getString("provider_icon_url");
	}
	
	public String getId() {
		return getString("id");
	}

	/**
	 * Any exception from the lookup, such as a missing key, is reported as false.
	 */
	public boolean getIsNoAdvertisement() {
		try {
			return getBoolean("noAdvertisement");
		} catch (Exception e) {
			return false;
		}
	}

	public String getName() {
		return getString("name");
	}

	/**
	 * A missing or non-numeric orderPrio gives Integer.MAX_VALUE, for example "abc" gives
	 * 2147483647, while "7" gives 7.
	 */
	public int getOrderPrio() {
		String orderPrio = getString("orderPrio");
		if (orderPrio == null) {
			return Integer.MAX_VALUE;
		} else {
			try {
				return Integer.parseInt(orderPrio);	
			} catch (NumberFormatException e) {
				return Integer.MAX_VALUE;
			}
		}
	}

	public boolean isVisible() {
		return getBoolean("visible");
	}

	public void setIconUrl(String providerIconURL) {
		put("provider_icon_url", providerIconURL);
	}

	public void setId(String id) {
		put("id", id);
	}

	public void setIsNoAdvertisement(boolean val) {
		try {
			put("noAdvertisement", val);
		} catch (JSONException e) {
		}
	}

	public void setName(String name) {
		put("name", name);
	}

	/**
	 * Empty text is stored as "0"; a null argument throws NullPointerException from length().
	 * setVisible applies the same rule.
	 */
	public void setOrderPrio(String orderPrio) {
		if (orderPrio.length() == 0) {
			orderPrio = "0";
		}
		put("orderPrio", orderPrio);
	}

	public void setVisible(String visible) {
		if (visible.length() == 0) {
			visible = "0";
		}
		put("visible", visible);
	}

	public String getPlaceholderColorCode() {
		return "";
	}
}
