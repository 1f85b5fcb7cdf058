package tv.privotia.android.api.epg;

/**
 * JSON parser for EPG files
 */
public class EpgEnvelope {
	public long timestamp;
	public String type;
	public int version;
	/**
	 * Days as parsed; EpgManager.trim replaces this array with only the days it keeps.
	 */
	public EpgDay[] epg;
}
