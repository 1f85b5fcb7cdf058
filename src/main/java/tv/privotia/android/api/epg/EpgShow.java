package tv.privotia.android.api.epg;

import java.util.Calendar;
import java.util.Date;

/**
 * representation of a show
 * When applying gson parser, this type is used for tree parsing
 * Timing calculation bases on Start and stop of EPG
 */
public class EpgShow {
	public String id;
	public String start;
	public String stop;
	public String season;
	public String episode;
	public String episodetitle;
	public String title;
	public String description;
	public String preview;
	
	/**
	 * in this method, the hh:mm format is converted to real Date time
	 * 
	 * If a reference date is set and the time lies before it, the
	 * date will be enhanced by 1 day to prevent from detecting wrong dates
	 * @param pTime hh:mm text
	 * @param pCheckStop reference date (start of show) if not null, otherwise date of today is used
	 * @return time for today or one day later (if implied by the reference date)
	 */
	private Date  fromString(String pTime, Date pCheckStop)
	{
		// Expects "HH:mm". A missing part or a non-number ends in the catch and returns null.
		String[] parts = pTime.split(":");
		try 
		{	// new format : hh:mm
			Calendar start = Calendar.getInstance();
		    start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
		    start.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
		    start.set(Calendar.SECOND, 0);

		    // A stop earlier than the start is taken as the next day. For example, start 23:30 and
		    // stop 00:15 gives a stop of tomorrow 00:15.
		    if (pCheckStop != null && start.getTime().before(pCheckStop))
		    	start.add(Calendar.DAY_OF_YEAR, 1);
		    
		    return start.getTime();
		}
		catch (Exception e)
		{
			// unparsable time
		}
		return null;
	}

	/**
	 * defining the state of the current show
	 *
	 * @return 0 matching time, 1 above time (future show), -1 below (past)
	 */
	public int isNow()
	{
		Calendar now = Calendar.getInstance();
		Date nowTime = now.getTime();
		
		Date startDate = fromString(start, null);
		Date stopDate = fromString(stop, startDate);
		if(startDate != null && stopDate != null && startDate.before(nowTime) && stopDate.after(nowTime)) {
			return 0;
		}
		else if(stopDate == null || stopDate.before(nowTime)) {
			return -1;
		}
		else {
			return 1;
		}
	}

}
