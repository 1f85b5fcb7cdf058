/*
 * Holds one ad's media data and its tracking URLs, and hands the time-based tracking URLs out one
 * by one during playback. computeEventList flattens liveTracking into eventList, sorted by time,
 * and also copies it into onCompletionEvents. nextTrackingUrl and nextOnCompletionTrackingUrl both
 * take entries from eventList, so a URL is returned by at most one of them. Until computeEventList
 * has run, both return null.
 */
package tv.privotia.android.smartclip;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tv.privotia.android.playlist.data.Ad;

public abstract class AbstractClipAd implements ClipAd {

    public String mediaUrl;
    public int width;
    public int height;
    public int bitrate;
    public String name;
    public String targetUrl;
    /**
     * Defaults to true, so an ad counts as skippable unless something sets this field to false.
     */
    public boolean prerollSkippable = true;
    public int skipOffsetPercent;

    /**
     * Transient fields are skipped when a ClipAd is serialized, so a deserialized copy has false
     * or 0 here.
     */
    public transient boolean isMidroll;
    public transient boolean isStreaming;


    public transient int midrollBlock;
    public transient int midrollPos;


    public Ad ad;

    /**
     * Keys are the playback times at which the listed URLs fire; each key is compared against the
     * position passed to nextTrackingUrl.
     */
    @SuppressLint("UseSparseArrays")
    public Map<Integer, ArrayList<String>> liveTracking = new HashMap<Integer, ArrayList<String>>();
    /**
     * Keyed by event name; the pause and resume getters read the "pause" and "resume" entries.
     */
    public Map<String, List<String>> tracking = new HashMap<String, List<String>>();
    public ArrayList<String> clickTrackings = new ArrayList<String>();
    public ArrayList<TrackingEvent> eventList;
    public ArrayList<TrackingEvent> onCompletionEvents;
    public String cachedLocalUrl;

    /**
     * Duplicates are ignored, using a linear contains check on the list.
     */
    public void addClickTracking(String clickTracking) {
        if (!clickTrackings.contains(clickTracking)) {
            clickTrackings.add(clickTracking);
        }
    }


    /**
     * Calling this again replaces both lists, so already consumed events become pending again.
     * Example: liveTracking {10:[a], 0:[b,c]} gives eventList [b@0, c@0, a@10].
     */
    public void computeEventList() {
        eventList = new ArrayList<TrackingEvent>();
        onCompletionEvents = new ArrayList<TrackingEvent>();
        for (int tValue : getProgressTrackerValues()) {
            ArrayList<String> trackingUrls = liveTracking.get(tValue);
            for (String trackingUrl : trackingUrls) {
                TrackingEvent trackingEvent = new TrackingEvent();
                trackingEvent.time = tValue;
                trackingEvent.url = trackingUrl;
                onCompletionEvents.add(trackingEvent);
                eventList.add(trackingEvent);
            }
        }

    }


    /**
     * @return the ad
     */

    public Ad getAd() {
        return ad;
    }


    /**
     * Falls back to the ad's name when no Ad is attached.
     */
    public String getAdId() {
        if (ad != null) {
            return ad.getAdId();
        } else {
            return name;
        }
    }

    public String getCachedLocalUrl() {
        return cachedLocalUrl;
    }


    public List<String> getClickTrackingUrls() {
        return clickTrackings;
    }

    public List<TrackingEvent> getEventList() {
        return eventList;
    }

    public String getImageUrl() {
        return mediaUrl;
    }


    public int getMidrollBlock() {
        return midrollBlock;
    }

    public int getMidrollPos() {
        return midrollPos;
    }

    public String getName() {
        return name;
    }

    @Override
    public List<String> getPausedTrackingEvents() {
        if (tracking == null) {
            return null;
        }
        return tracking.get("pause");
    }

    public List<Integer> getProgressTrackerValues() {
        // Sorting a copy of the keys gives computeEventList its ascending time order without
        // changing the map.
        ArrayList<Integer> result = new ArrayList<Integer>(liveTracking.keySet());
        Collections.sort(result);
        return result;
    }

    @Override
    public List<String> getResumedTrackingEvents() {
        if (tracking == null) {
            return null;
        }
        return tracking.get("resume");
    }

    @Override
    public int getSkipOffsetPercent() {
        return skipOffsetPercent;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public boolean isMidroll() {
        return isMidroll;
    }

    @Override
    public boolean isPrerollSkippable() {
        return prerollSkippable;
    }

    public boolean isStreaming() {
        return isStreaming;
    }

    @Override
    public String nextOnCompletionTrackingUrl() {
        if (eventList == null || eventList.isEmpty()) {
            return null;
        }
        if (onCompletionEvents == null || onCompletionEvents.isEmpty()) {
            return null;
        }
        // onCompletionEvents is never shrunk, so this walks it in time order and returns the first
        // URL still pending in eventList, removing it there so nextTrackingUrl will not return it
        // again.
        for (TrackingEvent trackingEvent : onCompletionEvents) {
            if (eventList.contains(trackingEvent)) {
                eventList.remove(trackingEvent);
                return trackingEvent.url;
            }
        }
        return null;
    }


    @Override
    public String nextTrackingUrl(int position) {
        if (eventList == null || eventList.isEmpty()) {
            return null;
        }
        // Only the head is checked, because eventList is sorted by time: if the head is not yet
        // due, no later event is. One URL is returned per call. With [b@0, c@0, a@10] and position
        // 12, calls return b, then c, then a, then null.
        TrackingEvent trackingEvent = eventList.get(0);
        if (trackingEvent.time <= position) {
            String toReturn = trackingEvent.url;
            eventList.remove(0);
            return toReturn;
        } else {
            return null;
        }
    }

    @Override
    public void setAd(Ad ad) {
        this.ad = ad;
    }

    @Override
    public void setCachedLocalUrl(String cachedLocalUrl) {
        this.cachedLocalUrl = cachedLocalUrl;
    }


    public void setMidroll(boolean isMidroll) {
        this.isMidroll = isMidroll;
    }


    public void setMidrollBlock(int midrollBlock) {
        this.midrollBlock = midrollBlock;
    }

    public void setMidrollPos(int midrollPos) {
        this.midrollPos = midrollPos;
    }

    public void setStreaming(boolean isStreaming) {
        this.isStreaming = isStreaming;
    }


}
