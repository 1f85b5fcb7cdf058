/*
 * Keeps four running counters in preferences: videos, pre-rolls, mid-rolls and interstitials
 * watched. Each increment reads the stored int, defaulting to 0, and writes it back plus one. The
 * increments are synchronized on the class, so two calls here cannot both read the same old value
 * and lose a count. The getters read without locking and return 0 until a first increment.
 */
package tv.privotia.android.controller;

import tv.privotia.android.util.PreferenceManager;

public class UserStateController
{
	
	
	public static synchronized void incVideosWatched()
	{
		
		int iVideosWatched = PreferenceManager.getInt("uinfoVideosWatched", 0);		
		PreferenceManager.putInt("uinfoVideosWatched", iVideosWatched + 1);		
	}
	
	public static int getVideosWatched()
	{		
		return PreferenceManager.getInt("uinfoVideosWatched", 0);		
	}	
	public static synchronized void incPreRollsWatched()
	{
		// This key must stay identical to the one in getPreRollsWatched, or the getter would read
		// a separate counter.
		int iVideosWatched = PreferenceManager.getInt("uinfoPreRollWatched", 0);		
		PreferenceManager.putInt("uinfoPreRollWatched", iVideosWatched + 1);	
	}
	public static int getPreRollsWatched()
	{		
		return PreferenceManager.getInt("uinfoPreRollWatched", 0);		
	}
	
	public static synchronized void incMidRollsWatched()
	{		
		int iVideosWatched = PreferenceManager.getInt("uinfoMidRollWatched", 0);		
		PreferenceManager.putInt("uinfoMidRollWatched", iVideosWatched + 1);		
	}
	public static int getMidRollsWatched()
	{		
		return PreferenceManager.getInt("uinfoMidRollWatched", 0);		
	}
	
	public static int getInterstitialsWatched()
	{
		return PreferenceManager.getInt("uinfoInterWatched", 0);
	}
	public static synchronized void incInterstitialsWatched()
	{
		int iVideosWatched = PreferenceManager.getInt("uinfoInterWatched", 0);		
		PreferenceManager.putInt("uinfoInterWatched", iVideosWatched + 1);		
	}
}
