/*
 * Pairs a tracking URL with a time; the no-argument constructor leaves url null and time zero.
 */
package tv.privotia.android.smartclip;

public class TrackingEvent {

    public String url; // the tracking URL
    public int time;

    public TrackingEvent() {
        super();
    }

    public TrackingEvent(int time, String url) {
        super();
        this.time = time;
        this.url = url;
    }
}
