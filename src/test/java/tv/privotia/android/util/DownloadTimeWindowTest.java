/*
 * Tests MinutesPreferenceHelper.isInInterval, which takes start and end as minutes of the day and
 * a Calendar for the current time.
 */
package tv.privotia.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import org.junit.Test;

/** The sync's time-window rule (J20): minutes of the day, a window may cross midnight. */
public class DownloadTimeWindowTest {

    /**
     * Keeps today's date and seconds; only hour and minute are set.
     */
    private static Calendar at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    @Test
    public void windowWithinOneDay() {
        // 60 to 300 is 01:00 to 05:00, so 03:00 (180) is inside and 06:00 (360) is outside.
        assertTrue(MinutesPreferenceHelper.isInInterval(60, 300, at(3, 0)));
        assertFalse(MinutesPreferenceHelper.isInInterval(60, 300, at(6, 0)));
    }

    @Test
    public void windowAcrossMidnight() {
        // 1320 to 360 is 22:00 to 06:00, so 23:30 (1410) and 03:00 (180) are inside and 12:00
        // (720) is outside.
        assertTrue(MinutesPreferenceHelper.isInInterval(1320, 360, at(23, 30)));
        assertTrue(MinutesPreferenceHelper.isInInterval(1320, 360, at(3, 0)));
        assertFalse(MinutesPreferenceHelper.isInInterval(1320, 360, at(12, 0)));
    }
}
