package app.ads.model;

import java.io.Serializable;

/**
 * Stand-in for the ad SDK's slot model that an AdResponse and its creatives carry.
 */
public class AdSlot implements Serializable {
}
