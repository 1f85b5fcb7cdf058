/*
 * Works out how many minutes to wait from a schedule of comma-separated slots such as
 * "2200-0200:30". calc checks the slots in order, and the first whose window holds the current UTC
 * time gives a random wait below that slot's delay. A positive wait then becomes -2 if the app's
 * process is in the foreground. Negative results are status codes: -1 means no slot matched or no
 * schedule was given, -4 a malformed slot, and -3 a parse or other exception.
 */
package tv.privotia.android.playlist.data;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.gui.App;

public class DelayedTimeSlotsHelper {

	public int mDelayInMin = 0;
	public int mMinutesToWait = -1;
	public static Random random = new Random();

	public DelayedTimeSlotsHelper(String mp4Location, Calendar currentTime) {
		if (mp4Location == null) {
			return;
		}
		calc(mp4Location, currentTime);
	}

	public DelayedTimeSlotsHelper(String mp4Location) {
		if (mp4Location == null) {
			return;
		}
		calc(mp4Location, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
	}

	/**
	 * Parses slots of the form "hhmm-hhmm:delay,..." and sets the minutes to wait
	 */
	private void calc(String mp4Location, Calendar currentTime) {
		try {
			String[] parts = mp4Location.split(",");
			for (String singleSlot : parts) {
				String[] timeSlotAndDelay = singleSlot.split(":");
				if (timeSlotAndDelay.length != 2) {
					// Syntax error
					mMinutesToWait = -4;
					return;
				}
				String hhmmhhmm = timeSlotAndDelay[0];
				mDelayInMin = Integer.parseInt(timeSlotAndDelay[1]);
				String[] hhmm = hhmmhhmm.split("-");
				if (hhmm.length != 2) {
					// Syntax error
					mMinutesToWait = -4;
					return;
				}
				String from = hhmm[0];
				String to = hhmm[1];
				if (from.length() != 4 || to.length() != 4) {
					mMinutesToWait = -4;
					return;
				}
				final Calendar fromTime = createCalendar(from);
				final Calendar toTime = createCalendar(to);

				// Transitions through midnight
				if (toTime.before(fromTime)) {
					// Example "2200-0200:30" at 01:00 UTC: 02:00 today is before 22:00 today, so
					// the end moves to tomorrow and 01:00 today falls outside. Shifted back a day,
					// 22:00 yesterday to 02:00 today holds it, giving a wait of 0 to 29.
					toTime.add(Calendar.DAY_OF_YEAR, 1);
				}
				if (currentTime.after(fromTime) && currentTime.before(toTime)) {
					// nextDouble is below 1, so the cast gives 0 up to delay minus 1; a result of
					// 0 skips the foreground check below.
					mMinutesToWait = (int) (random.nextDouble() * mDelayInMin);
					return;
				}
				// Test time range with date of "yesterday" for special behavior if calculated time goes over midnight
				toTime.add(Calendar.DAY_OF_YEAR, -1);
				fromTime.add(Calendar.DAY_OF_YEAR, -1);
				if (currentTime.after(fromTime) && currentTime.before(toTime)) {
					mMinutesToWait = (int) (random.nextDouble() * mDelayInMin);
					return;
				}
				mMinutesToWait = -1;
			}
		} catch (Exception e) {
			mMinutesToWait = -3;
		} finally{
			try {
				// Runs after every outcome, including returns and syntax errors; a
				// RuntimeException in the check leaves the value as it was.
				if (mMinutesToWait > 0 && isAppInForground()) {
					mMinutesToWait = -2;
				}
			}catch (RuntimeException e) {
				
			}catch (Exception e) {
				mMinutesToWait = -3;
			}
		}
	}

	private boolean isAppInForground() {
		ActivityManager mActivityManager = (ActivityManager) App.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes;
		if (mActivityManager == null) {
			return false;
		}

		processes = mActivityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo runningProcess : processes) {
			if (AppConfiguration.getInstance().getAppPackageName().equals(runningProcess.processName)) {
				//check if theApplication is the app in the forground
				return (runningProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
			}
		}
		return false;
	}

	public Calendar createCalendar(String hhmm) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// "0930" parses to 930, so hour 9 and minute 30; the date, seconds and milliseconds stay
		// those of now.
		final int i = Integer.parseInt(hhmm);
		cal.set(Calendar.HOUR_OF_DAY, i / 100);
		cal.set(Calendar.MINUTE, i - ((i / 100) * 100));
		return cal;
	}

	/**
	 * @return the download delay in min of the last parsed slot
	 */
	public int getDelayInMin() {
		return mDelayInMin;
	}

	/**
	 * @return the minutes to wait, or a negative status code
	 */
	public int getMinutesToWait() {
		return mMinutesToWait;
	}

}
