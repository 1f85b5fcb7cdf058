package tv.privotia.android.api.epg;

/**
 * Day tree representation for parsing json with gson
 */
public class EpgDay {
	public String date;
	public String isodate;
	public String wday;
	public EpgShow[] shows;
	
	/**
	 * returns the form wday dd.MM
	 * @return formated date
	 */
	public String getDateTitle()
	{
		// Needs a date of at least 8 characters; only its first 6 go into the title after the
		// weekday.
		if ((date != null) && (date.length() >= 8) && (wday != null))
			return wday+". "+date.substring(0, 6);
		return "";
	}
	
}
