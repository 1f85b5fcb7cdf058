/*
 * Orders ads for sorting. A null ad goes last. A differing entry priority puts the lower value
 * first. Otherwise the ad shown most recently comes first, and an ad whose shown time is at or
 * below zero comes after one that was shown.
 */
package tv.privotia.android.util;

import java.util.Comparator;

import tv.privotia.android.playlist.data.Ad;

public class AdComparator implements Comparator<Ad> {

    public AdComparator() {
    }

    @Override
    public int compare(Ad ad, Ad ad2) {
        if (ad == ad2) {
            return 0;
        }
        // A null ad sorts after any non-null ad, so nulls collect at the end of a sorted list.
        if (ad == null) {
            return 1;
        }
        if (ad2 == null) {
            return -1;
        }

        long thisVal, thatVal;
        // a differing entry priority decides first, otherwise the last shown time
        if (ad.getEntry() != null && ad2.getEntry() != null
                && ad.getEntry().getPrio() != ad2.getEntry().getPrio()) {
            // Example: prio 1 against prio 3 gives 1 < 3, so the result is -1 and the prio 1 ad
            // comes first.
            thisVal = ad.getEntry().getPrio();
            thatVal = ad2.getEntry().getPrio();
        } else {
            if (ad.getLastShownTime() == ad2.getLastShownTime()) {
                thisVal = 0;
                thatVal = 0;
            } else if (ad.getLastShownTime() <= 0) {
                // The times differ here and this ad's time is at or below zero, so it sorts after
                // the other ad.
                thisVal = 1;
                thatVal = 0;
            } else if (ad2.getLastShownTime() <= 0) {
                thisVal = 0;
                thatVal = 1;
            } else {
                // the more recently shown ad sorts first
                thisVal = ad2.getLastShownTime() - ad.getLastShownTime();
                thatVal = 0;
            }
        }
        if (thisVal < thatVal) {
            return -1;
        }
        if (thisVal > thatVal) {
            return 1;
        }
        return 0;
    }
}
