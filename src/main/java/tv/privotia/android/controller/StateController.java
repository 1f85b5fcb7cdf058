/*
 * Groups the app's shared constants: ad kinds, playlist orders, seen levels, video quality names
 * and sizes, slot and entry states, HTTP method names, error codes with matching names, and day
 * abbreviations. Only SlotState and DayState hold logic. SlotState turns a slot's numeric state
 * into booked, subscribed and sync checks by comparing values. DayState turns a two-letter day
 * into a Calendar day-of-week number. SlotUtilController relies on DayState to read a slot's
 * clip-life string and on SeenState to spot watched clips.
 */
package tv.privotia.android.controller;

import java.util.Calendar;

import tv.privotia.android.playlist.data.Slot;

public class StateController{
	
	
	public enum AdType
	{
		NONE_CLIP,
		PREROLL_CLIP,
		MIDROLL_CLIP,
		ALL_CLIP,
		EMBEDDED_CLIP,
		PRESENTER_CLIP,
		PRESENTER_MID_CLIP,
		NO_AD
	}
	
	
	public static class PlaylistOrder
	{
		public final static int ALL 			= 0; 
		public final static int NOT_SEEN 		= 1; 
		public final static int CURRENT_SHOW 	= 2; 
	}
	
	
	/**
	 * Levels rise from 1; SlotUtilController counts any value other than NOT_SEEN as a clip
	 * watched at least partly.
	 */
	public static class SeenState
	{
		public final static int NOT_SEEN 			= 1; 
		public final static int SEEN_ONE 			= 2; 
		public final static int SEEN_TWO 			= 3; 
		public final static int SEEN_THREE 			= 4; 
		public final static int SEEN_COMPLETE 		= 5; 
	}
	
	public static class VideoQuality
	{
		public final static String WEBM 	= "WEBM";
		
		public final static String TABLET 		= "TABLET";
		public final static String ECONOMY 		= "ECONOMY";
		public final static String FALLBACK 	= "FALLBACK";
		
		
		public final static int UNKOWN 	= 0; 
		public final static int BIG 	= 1; 
		public final static int FULL 	= 2; 
		public final static int LARGE 	= 3; 
	}
	
	
	/**
	 * Values are ordered so range checks work: every booked variant is zero or below, and
	 * SUBSCRIBED sits directly above them.
	 */
	public static class SlotState
	{
		public final static int BOOKED_AND_STATE_CHANGED 	= -2;
		public final static int BOOKED_AND_STATE_UNCHANGED 	= -1;
		public final static int BOOKED 						= 0;
		public final static int SUBSCRIBED 					= 1;
		public final static int UNSUBSCRIBED 				= 2;
		public final static int NOT_BOOKED 					= 3; 
		
		
		/**
		 * True for the three booked values -2, -1 and 0; a null slot counts as not booked.
		 */
		public static boolean isBooked(Slot slot)
		{
			if (slot==null)
				return false;
			
			return (slot.getSlotState()<=BOOKED);
		}
		
		/**
		 * Widens the booked range by SUBSCRIBED (1), so UNSUBSCRIBED (2), NOT_BOOKED (3) and null
		 * give false.
		 */
		public static boolean isBookedOrSubscribed(Slot slot)
		{
			if (slot==null)
				return false;
			
			return (slot.getSlotState()<=SUBSCRIBED);
		}
		
		/**
		 * BOOKED_AND_STATE_UNCHANGED (-1) is the only booked value left out, so such a slot needs
		 * no sync; null gives false.
		 */
		public static boolean needsSync(Slot slot)
		{
			return (slot!=null && (slot.getSlotState()==SUBSCRIBED || slot.getSlotState()==BOOKED_AND_STATE_CHANGED || slot.getSlotState()==BOOKED));
		}
		
	}
	
	public static class HttpConnection
	{
		public final static String GET		= "GET";
		public final static String POST		= "POST";
		public final static String HEAD 	= "HEAD";
	}
	
	public static class EntryState
	{
		public final static int zero		= 0;
		public final static int loading		= 1;
		public final static int ready		= 2;
		public final static int notFound	= 3;
		public final static int noSpace		= 4;
		
		public final static int newSlot		= 100;
	}
	
	public static class AfterVideoState
	{
		public final static int RESET_STATE				= 0;
		public final static int CLICK_SHARE_BUTTON		= 1;
		public final static int IGNORE_ERROR			= 2;
	}
	
	public static class ErrorCode {
		
		public final static int ERRORCODE_NOPID			= 2;
		public final static int ERRORCODE_NOPROFILE		= 3;
		public final static int ERRORCODE_NOVERSION		= 4;
		public final static int ERRORCODE_NOPLATFORM	= 5;
		public final static int ERRORCODE_MAXPLAYLIST	= 10;
		public final static int ERRORCODE_DBMAINTENANCE	= 11;
		public final static int ERRORCODE_LOADINGUSER	= 98;
		public final static int ERRORCODE_INTERNAL		= 99;
	}
	
	/**
	 * Each string equals the name of the ErrorCode field with the same name.
	 */
	public static class ErrorCodeString {
		public final static String ERRORCODE_NOPID			= "ERRORCODE_NOPID";
		public final static String ERRORCODE_NOPROFILE		= "ERRORCODE_NOPROFILE";
		public final static String ERRORCODE_NOVERSION		= "ERRORCODE_NOVERSION";
		public final static String ERRORCODE_NOPLATFORM		= "ERRORCODE_NOPLATFORM";
		public final static String ERRORCODE_MAXPLAYLIST	= "ERRORCODE_MAXPLAYLIST";
		public final static String ERRORCODE_DBMAINTENANCE	= "ERRORCODE_DBMAINTENANCE";
		public final static String ERRORCODE_LOADINGUSER	= "ERRORCODE_LOADINGUSER";
		public final static String ERRORCODE_INTERNAL		= "ERRORCODE_INTERNAL";
	}
	
	/**
	 * Short day names as they appear in a slot's clip-life string such as "mo:1,tu:0", which
	 * SlotUtilController splits on commas and colons and maps with getDayStateAsInt.
	 */
	public static class DayState
	{
		public static final String MONDAY 		= "mo";
		public static final String TUESDAY 		= "tu";
		public static final String WEDNESDAY 	= "we";
		public static final String THURSDAY 	= "th";
		public static final String FRIDAY 		= "fr";
		public static final String SATURDAY 	= "sa";
		public static final String SUNDAY 		= "su";

		/**
		 * Maps a day abbreviation to the Calendar day of week, 0 if unknown.
		 */
		public static int getDayStateAsInt(String dayState)
		{
			// Matching is exact and case-sensitive: "tu" gives Calendar.TUESDAY (3), while "Tu" or
			// null falls through to 0.
			if (dayState!=null)
			{
				if(dayState.equals(MONDAY)) 
					return Calendar.MONDAY;
				
				if(dayState.equals(TUESDAY)) 
					return Calendar.TUESDAY;
				
				if(dayState.equals(WEDNESDAY)) 
					return Calendar.WEDNESDAY;
				
				if(dayState.equals(THURSDAY)) 
					return Calendar.THURSDAY;
				
				if(dayState.equals(FRIDAY)) 
					return Calendar.FRIDAY;
				
				if(dayState.equals(SATURDAY)) 
					return Calendar.SATURDAY;
				
				if(dayState.equals(SUNDAY)) 
					return Calendar.SUNDAY;
			}
			
			// 0 lies outside Calendar's day range of 1 to 7, so an unknown name never collides
			// with a real day; in a clip-life map it becomes key 0.
			return 0;
		}
		
	}

	
}
