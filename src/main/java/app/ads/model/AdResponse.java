/*
 * Carries one ad server response as public fields with getter/setter pairs: result code, returned
 * creatives and slots, size, URLs, video properties and timing values. Several numeric fields
 * start at -1 (timeout, expiresAt, loadedAt, priority), which the shown code leaves to callers to
 * read as unset. ttl starts at one day and setTtl keeps it positive. clone relies on Object.clone,
 * so copies are shallow and share the arrays, creatives and body buffer with the original.
 */
package app.ads.model;

import app.ads.util.Logger;
import java.io.Serializable;
import java.util.HashMap;

public class AdResponse implements Serializable, Cloneable {
    public int resultCode;
    public AdSlot[] slots;

    public String title;

    public String url;
    public boolean clickable;
    public String adMarkup;
    public AdCreative primaryCreative;
    public AdCreative[] creatives;
    public String impressionUrl;
    public int height;
    public int width;
    /**
     * Starts empty rather than null, so getKeywordList has a string to split unless
     * setKeywords(null) is called.
     */
    public String keywords = "";
    public String customParams = "";
    /**
     * Defaults to 1, not 0, so a response that never calls setCount still counts as one ad.
     */
    public int count = 1;
    public AdFormat adType;
    public int timeout = -1;
    public long expiresAt = -1;
    public long loadedAt = -1;
    public int priority = -1;
    /**
     * A single mutable buffer that lives as long as the object. setBody rewrites it in place, and
     * getBody returns a String copy of its current text.
     */
    public StringBuffer body = new StringBuffer();
    public int duration = 0;
    public int bitrate = 0;
    /**
     * 86,400,000 ms = 24 × 60 × 60 × 1000, one day in milliseconds.
     */
    public long ttl = 86400000L;
    public boolean muted = false;
    public boolean skippable = false;
    public boolean cacheable;

    /**
     * Because adType is set here, getAdType returns UNKNOWN rather than null until setAdType is
     * called with another value.
     */
    public AdResponse() {
        adType = AdFormat.UNKNOWN;
    }

    public AdCreative getPrimaryCreative() {
        return this.primaryCreative;
    }

    public long getTtl() {
        return this.ttl;
    }

    public String getAdMarkup() {
        return this.adMarkup;
    }

    public AdSlot[] getSlots() {
        return slots;
    }

    public boolean isSkippable() {
        return this.skippable;
    }

    public boolean isCacheable() {
        return this.cacheable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public void setAdType(AdFormat value) {
        adType = value;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The copy is shallow: slots, creatives, primaryCreative and the body StringBuffer are the
     * same objects in both. Calling setBody on either one changes the body the other returns.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public AdCreative[] getCreatives() {
        return creatives;
    }

    public void setCustomParams(String customParams) {
        this.customParams = customParams;
    }

    public void setDebugInfo(String debugInfo) {
    }

    public String getCustomParams() {
        return customParams;
    }

    public void setExtras(HashMap<String, Object> extras) {
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getCount() {
        return count;
    }

    public AdFormat getAdType() {
        return adType;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Splits the keywords field anew on each call, so the result always reflects the latest
     * setKeywords value; how that string is split depends on Logger.split.
     */
    public String[] getKeywordList() {
        return Logger.split(keywords);
    }

    public String getKeywords() {
        return keywords;
    }


    public long getExpiresAt() {
        return this.expiresAt;
    }

    public int getBitrate() {
        return this.bitrate;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setIndex(int index) {
    }

    public int getPriority() {
        return this.priority;
    }

    public String getImpressionUrl() {
        return this.impressionUrl;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }


    public void setSkippable(boolean value) {
        this.skippable = value;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setMuted(boolean value) {
        this.muted = value;
    }

    public String getBody() {
        return body.toString();
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setAdMarkup(String adMarkup) {
        this.adMarkup = adMarkup;
    }


    public void setHeight(int height) {
        this.height = height;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setWidth(int width) {
        this.width = width;
    }


    public void setPrimaryCreative(AdCreative primaryCreative) {
        this.primaryCreative = primaryCreative;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }


    public void setExpiresAt(long value) {
        this.expiresAt = value;
    }


    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Clears the buffer and appends to it, so the same object is reused rather than replaced; any
     * clone sharing it sees the new text as well. Passing null stores the text "null", because
     * StringBuffer.append writes that for a null String.
     */
    public void setBody(String v) {
        body.delete(0, body.length());
        body.append(v);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // A non-positive value falls back to one day
    public void setTtl(long value) {
        // For example, setTtl(0) or setTtl(-5) stores 86400000, while setTtl(1000) stores 1000.
        ttl = value <= 0 ? 86400000L : value;
    }

    public void setCreatives(AdCreative[] creatives) {
        this.creatives = creatives;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCacheable(boolean cache) {
        this.cacheable = cache;
    }

    public void setLoadedAt(long loadedAt) {
        this.loadedAt = loadedAt;
    }
    public void setSlots(AdSlot[] slots) {
        this.slots = slots;
    }
    public long getLoadedAt() {
        return loadedAt;
    }
    public void setKeywords(String k) {
        this.keywords = k;
    }
}
