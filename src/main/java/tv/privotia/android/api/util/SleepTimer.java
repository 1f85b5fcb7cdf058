/*
 * Holds one process-wide sleep deadline as an absolute wall-clock time in milliseconds, where -1
 * means no timer. setTimer arms it, clearTimer disarms it, and isStop reports once the deadline
 * has passed.
 */
package tv.privotia.android.api.util;

import tv.privotia.android.api.R;
import tv.privotia.android.gui.App;
import tv.privotia.android.util.PreferenceManager;

public class SleepTimer {

    public long mStopTime = -1;
    public static SleepTimer ourInstance = new SleepTimer();

    public static SleepTimer getInstance() {
        return ourInstance;
    }

    public boolean isActive() {
        return mStopTime > 0;
    }

    public boolean isStop() {
        return mStopTime > 0 && System.currentTimeMillis() > mStopTime;
    }

    public void setTimer() {
        // The preference is in minutes with a default of 30, giving a deadline 1,800,000 ms from
        // now.
        mStopTime = System.currentTimeMillis() + PreferenceManager.getInt("sleep_timer", 30) * 60 * 1000;
    }

    public void clearTimer() {
        mStopTime = -1;
    }

    /**
     * For 125,500 ms left, seconds becomes 125, minutes 2 and seconds 5, padded to "2:05". A
     * cleared or expired timer gives a negative delta and the off text.
     */
    public String getText() {
        long delta = mStopTime - System.currentTimeMillis();

        long seconds = delta / 1000;
        long minutes = seconds / 60;
        seconds -= minutes * 60;
        String result = (String) App.getInstance().getResources().getText(R.string.sleep_timer_off_button_text);
        if (delta < 0) {
            return result;
        }
        result = (String) App.getInstance().getResources().getText(R.string.sleep_timer_button_text);

        if(seconds<10) {
            result += "\n" + minutes + ":" + "0" + seconds;
        } else {
            result += "\n" + minutes + ":" + seconds;
        }
        return result;
    }

}
