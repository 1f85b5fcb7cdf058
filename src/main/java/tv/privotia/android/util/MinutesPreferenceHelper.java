/*
 * Splits a count of minutes since midnight into hour and minute parts and tests whether a moment
 * lies inside a daily time window. isInInterval builds both window ends on the date of the given
 * moment. When the window crosses midnight, it moves the end a day ahead. If the moment is not
 * inside, it retries with both ends one day earlier so times after midnight still match.
 */
package tv.privotia.android.util;

import android.content.SharedPreferences;

import java.util.Calendar;

public class MinutesPreferenceHelper
{
  public int hour;
  public int minutes;

  public MinutesPreferenceHelper (int minutes)
  {
    this.minutes = minutes;
    init ();
  }

  public MinutesPreferenceHelper (SharedPreferences sP, String key, int defVal)
  {
    minutes = sP.getInt (key, defVal);
    init ();
  }

  /**
   * Splits only values of 60 or more: 90 gives hour 1 and minutes 30, while 45 or a negative value
   * keeps hour 0 and minutes unchanged.
   */
  private void init ()
  {
    hour = 0;

    if (minutes >= 60)
    {
      hour = minutes / 60;
      minutes = minutes % 60;
    }
  }

  public int getHour ()
  {
    return hour;
  }

  public int getMinutes ()
  {
    return minutes;
  }

  public static boolean isInInterval (int from, int to)
  {
    return isInInterval (from, to, Calendar.getInstance ());
  }

  public static boolean isInInterval (int from, int to, Calendar now)
  {
    boolean isInInterval = false;
    MinutesPreferenceHelper mPFrom = new MinutesPreferenceHelper (from);
    MinutesPreferenceHelper mPTo = new MinutesPreferenceHelper (to);
    Calendar calFrom = MinutesPreferenceHelper.createCalendar (mPFrom, now);
    Calendar calTo = MinutesPreferenceHelper.createCalendar (mPTo, now);

    // An end earlier than the start means the window crosses midnight; from 1320 (22:00) to 360
    // (06:00) becomes today 22:00 to tomorrow 06:00.
    if (calTo.before (calFrom))
    {
      calTo.add (Calendar.DAY_OF_YEAR, 1);
    }

    // Both ends are exclusive, and seconds and milliseconds come from now, so any moment inside
    // the start minute or the end minute equals that end and fails the test.
    if (now.after (calFrom) && now.before (calTo))
    {
      isInInterval = true;
    }
    else
    {
      // only check, if day is before
      calTo.add (Calendar.DAY_OF_YEAR, -1);
      calFrom.add (Calendar.DAY_OF_YEAR, -1);

      // With the 22:00 to 06:00 window and now at 02:00, the first check fails, but yesterday
      // 22:00 to today 06:00 contains it.
      if (now.after (calFrom) && now.before (calTo))
      {
        isInInterval = true;
      }
    }

    return isInInterval;
  }

  public static Calendar createCalendar (MinutesPreferenceHelper mPH)
  {
    // Seconds and milliseconds keep the current time's values.
    Calendar calendar = Calendar.getInstance ();
    calendar.set (Calendar.HOUR_OF_DAY, mPH.getHour ());
    calendar.set (Calendar.MINUTE, mPH.getMinutes ());

    return calendar;
  }

  private static Calendar createCalendar (MinutesPreferenceHelper mPH, Calendar base)
  {
    // Date, seconds and milliseconds are taken from the given time.
    Calendar calendar = (Calendar) base.clone ();
    calendar.set (Calendar.HOUR_OF_DAY, mPH.getHour ());
    calendar.set (Calendar.MINUTE, mPH.getMinutes ());

    return calendar;
  }
}
