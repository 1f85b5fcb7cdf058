package tv.privotia.android.controller;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.util.fabric.CrashlyticsHelper;

public class SlotUtilController
{
	public static String sLocation = "";
	/**
	 * Shared by all slots. Every method below first reloads it from the slot it works on, so it
	 * only holds that slot's count until the next load.
	 */
	public static long slotOpenCount=0;
	
	
	/**
	 * Checks whether a clip of the slot was first viewed on the same day of week as today.
	 */
	public static boolean checkNextDay(Slot slot)
	{
		boolean bNextDay=false;
		
		for (Clip clip : slot.getClips())
		{
			// A first view date of 0 or less means the clip was never viewed, so it is skipped.
			if (clip.getFirstViewDate()>0)
			{
				Calendar firstViewDate=Calendar.getInstance();
				firstViewDate.setTimeInMillis(clip.getFirstViewDate());
				
				int dayVal = firstViewDate.get(Calendar.DAY_OF_WEEK);
				
				// Only the weekday is compared, so a view exactly one week ago also matches today.
				if (dayVal==DeviceInfoController.getCurrentDayOfWeek())
					bNextDay=true;
			}
		}
		
		return bNextDay;
	}

	
	/**
	 * Adds the ids of clips to keep to targetSet and removes clips over the limit from the card.
	 * Does nothing unless the slot is all-activated and in sync mode 2.
	 */
	public static void computeAllactivated(HashSet<String> targetSet,Slot slot)
	{
		if (slot==null)
			return;
		
		if (!slot.isAllactivated())
			return;
		
		if (slot.getSyncMode()!=2)
			return;
		
		if (slot.isAllactivatedCatchup())
		{
			computeAllactivatedCatchup(targetSet,slot);
			return;
		}

		// Sorting a copy leaves the slot's own clip order unchanged.
		List<Clip> clipList = new ArrayList<Clip>(slot.getClips());
		
		//Sort list by season and episode
		sortAllactivatedClipList(clipList, false);
		// Ends as the index of the last clip in sorted order that is not NOT_SEEN. It stays -1
		// when there is none, so the loop below starts at the first clip.
		int unseenStart=-1;
		//Step 1: find the last clip that has been watched at least partly
		for (int i=0;i<clipList.size();i++)
		{
			Clip clip = clipList.get(i);
			
			if (clip.getSeenState()!=StateController.SeenState.NOT_SEEN)
			{
				unseenStart=i;
			}
			
			if (clip.getEntry().getManualDownloadState()==2)
			{
				//manually marked clips are always kept
				targetSet.add(clip.getClipId());	
			}
		}
		
		
		int counter=0;
		
		//case we have a start, add it first if not downloaded yet
		Clip clipStartByRule=null;
		if (unseenStart!=-1)
		{
			clipStartByRule = clipList.get(unseenStart);
			// The start clip uses up one place of the limit only when its download state is not 2.
			if (clipStartByRule.getEntry().getDownloadState()!=2)
			{
				targetSet.add(clipStartByRule.getClipId());
				counter+=1;
			}
		}
		
		
		//Add limited set of clips after "last seen"
		for (int i=unseenStart+1;i<clipList.size();i++)
		{
			// The start clip counts here. With a limit of 3 and the start clip added, only 2 later
			// clips follow.
			if (counter >= slot.getMaxClipsNoSeen())
				break;
			
			Clip clipUnseen = clipList.get(i);
			// Clips with manual state 1 are skipped and do not use up the limit.
			if (clipUnseen.getEntry().getManualDownloadState()!=1)
			{
				targetSet.add(clipUnseen.getClipId());
				counter+=1;
			}
		}
		
		
		
		//+++ Step 2: Remove over listed clips
		counter=0;
		// Walks back from the last season and episode, so the latest clips are counted first.
		for (int i=clipList.size()-1;i >= 0; i--)
		{
			Clip clipRemContext = clipList.get(i);
			
			if (clipRemContext.getEntry().getManualDownloadState()==2)
				//manually marked clips are never removed
				continue;
			
			if (targetSet.contains(clipRemContext.getClipId()) ||
				clipRemContext.getEntry().getDownloadState()==2 ||
				clipRemContext.getEntry().getDownloadState()==1
				)
				counter+=1;
			
			// Once more than getMaxClips() are counted, every further non-manual clip is removed,
			// whether counted or not. With a limit of 2, the third counted clip and all earlier
			// ones go.
			if (counter > slot.getMaxClips())
			{
				Cache.removeClipFromCard(clipRemContext, true);
			}
		}
	}
	
	
	
	/**
	 * Same rules as computeAllactivated, but in list order and without looking at the seen state.
	 * The first getMaxClipsNoSeen() clips not in manual state 1 are added, and removal starts
	 * after the first getMaxClips() counted clips.
	 */
	public static void computeAllactivatedCatchup(HashSet<String> targetSet,Slot slot)
	{
		List<Clip> clipList = new ArrayList<Clip>(slot.getClips());
		
		//Sort list for catchup
		sortAllactivatedClipList(clipList, true);
		
		//Step 1: keep all manually marked clips
		for (int i=0;i<clipList.size();i++)
		{
			Clip clip = clipList.get(i);
			if (clip.getEntry().getManualDownloadState()==2)
			{
				targetSet.add(clip.getClipId());	
			}
		}
		
		//Step 2: Add/merge the limited set of not seen videos
		int counterNotSeen = 0;
		for (int i=0;i<clipList.size() && counterNotSeen < slot.getMaxClipsNoSeen(); i++)
		{
			Clip clipNotSeen = clipList.get(i);
			if (clipNotSeen.getEntry().getManualDownloadState()!=1)
			{
				targetSet.add(clipNotSeen.getClipId());
				counterNotSeen+=1;
			}
		}
		
		
		//Step 3: Remove over listed clips
		int counterAll = 0;
		for (Clip clipRemContext : clipList)
		{
			if (clipRemContext.getEntry().getManualDownloadState()==2)
				//manually marked clips are never removed
				continue;
			
			if (targetSet.contains(clipRemContext.getClipId()) ||
				clipRemContext.getEntry().getDownloadState()==2 ||
				clipRemContext.getEntry().getDownloadState()==1
				)
				counterAll+=1;
			
			if (counterAll > slot.getMaxClips())
			{
				Cache.removeClipFromCard(clipRemContext, true);
			}
		}
	}
	
	
	
	/**
	 * Sorts the given clipList by season and episode. Catchup lists keep their order.
	 */
	public static void sortAllactivatedClipList(List<Clip> clipList,boolean bCatchup)
	{			
		if (bCatchup)
			//Sort for catchup is the download order, no clear season/episode sequences
			return;
		
		// Compares the numeric season, then the numeric episode. A non-numeric value falls back to
		// text order, and a null value makes that field count as equal.
		Collections.sort(clipList, new Comparator<Clip>() {
            @Override
            public int compare(Clip one, Clip other) {
            	
            	// Season check
               try
               {
            	   int intSeasonOne = Integer.parseInt(one.getEntry().getSeason());
            	   int intSeasonOther = Integer.parseInt(other.getEntry().getSeason());
            	   
            	   if (intSeasonOne!=intSeasonOther)
            		   return intSeasonOne-intSeasonOther;
               }
               catch(Exception e)
               {
            	   //One of the values is not a number....
            	   try
            	   {
            		   // Reached when either value is not a number. A null value throws here, and
            		   // the seasons then count as equal.
            		   int intSeasonOne =one.getEntry().getSeason().compareTo(other.getEntry().getSeason());
            		   if (intSeasonOne!=0)
            		   	return intSeasonOne;
            	   }
            	   catch(Exception e2)
            	   {
            		   //Value missing, 
            		   //just go on....
            	   }
               }	
               
               
               // No season or The same season  check episode
            	   
            	try
                {
             	   int intEpisodeOne = Integer.parseInt(one.getEntry().getEpisode());
             	   int intEpisodeOther = Integer.parseInt(other.getEntry().getEpisode());
                 	
                 	if (intEpisodeOne!=intEpisodeOther)
                 		return intEpisodeOne-intEpisodeOther;
                }
                catch(Exception e)
                {
             	   //One of the values is not a number....
             	   try
             	   {
             		   int intEpisodeOne =one.getEntry().getEpisode().compareTo(other.getEntry().getEpisode());
             		   if (intEpisodeOne!=0)
             		   	return intEpisodeOne;
             	   }
             	   catch(Exception e2)
             	   {
             		   //Value missing, 
             		   //just go on....
             	   }
                }
            	// Return 0, if no Season and Episode
            	return 0;
            }
        });
	}
	
	
	public static long getValidUntilRestDays(Clip clip)
	{
	    Date today = new Date();
	    
	    Date validUntil = clip.getEntry().getValidUntil();
	    if (validUntil==null)
	    	return -1;
	    
	    long diff =  (validUntil.getTime() - today.getTime());
	    // convert truncates to whole days, and the +1 counts a started day: 36 hours left gives 1
	    // + 1 = 2.
	    return (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS))+1;
	}


	/**
	 * Returns a Calendar day of week. It is today if today is a clip day and no clip was first
	 * viewed on today's weekday. Otherwise it is the next clip day in the week, wrapping around,
	 * and 0 when clipLife is empty.
	 */
	public static int getNextClipDay(Slot slotHit) 
	{
		TreeMap<Integer,Integer> daysWithClipLifes = getNextClipDaysWithClipLife(slotHit);
        Integer currentDay = DeviceInfoController.getCurrentDayOfWeek();

        if (daysWithClipLifes.containsKey(currentDay) && !checkNextDay(slotHit))
        {
       		return currentDay;
        }
        else
        {
			ArrayList<Integer> nextDayList = new ArrayList<Integer>(daysWithClipLifes.keySet());
			
			if(nextDayList.size()==0)
			{
				return 0;
			}
			
			Collections.sort(nextDayList);
			
			for (int i=0; i<nextDayList.size(); i++)
			{
				if (nextDayList.get(i)>currentDay)
				{
					return nextDayList.get(i);
				}	
			}
			
			// No later day this week, so it wraps to the earliest: today Friday (6) with days {2,
			// 4} gives 2.
			return nextDayList.get(0);
        }
	}
	
	
	public static boolean isSlotOpenCountHigherAsParameter(String idSlot,int iCount)
	{
		Slot slotOpen = Cache.getSlot(idSlot);
		
		initSlotOpenCount(slotOpen);
		
		// Also true when the count equals iCount.
		return slotOpenCount>=iCount ;
	}

	
	

	public static void increaseSlotOpenCount(String idSlot)
	{
		Slot slotOpen = Cache.getSlot(idSlot);
		
		// Reload first, so the increment starts from this slot's stored count and not from one
		// left by another slot.
		initSlotOpenCount(slotOpen);
		
		slotOpenCount+=1;
		
		slotOpen.setSlotOpenCount(slotOpenCount);
		
		Cache.updateSlot(slotOpen);
	}

	public static void resetSlotOpenCount(String idSlot)
	{
		// The shared count is cleared even when idSlot is null.
		slotOpenCount=0;
		
		if (idSlot==null)
			return;
		
		Slot slot = Cache.getSlot(idSlot);
		
		slot.setSlotOpenCount(slotOpenCount);
		
		Cache.updateSlot(slot);
	}
	
	public static void initSlotOpenCount(Slot slot)
	{	
		//read from slot
		slotOpenCount=slot.getSlotOpenCount();
	}
	
	
	/**
	 * Create a TreeMap with key = day value = clipDays. Example Tree: {2=1,3=0} means Monday => 1 day clip lifespan and Tuesday => 0 days
	 */
	public static TreeMap<Integer,Integer> getNextClipDaysWithClipLife(Slot slot)
	{	
		// Expected form is "mo:1,tu:0". An unknown abbreviation gives key 0, and a repeated day
		// keeps its last value. An entry without ':' or with a non-numeric value throws.
		String days = slot.getClipLife();
		TreeMap<Integer,Integer> daysWithClipLifes = new TreeMap<Integer,Integer>();
		
		String[] splitDays;
		String[] splitDaysValues;
		
		// Needed because "".split(",") returns one empty entry, which has no ':' part.
		if(days.length()>0)
		{
			splitDays = days.split(",");
			
			for(int i=0; i<splitDays.length; i++)
			{
				splitDaysValues = splitDays[i].split(":");
				daysWithClipLifes.put(StateController.DayState.getDayStateAsInt(splitDaysValues[0]), Integer.parseInt(splitDaysValues[1]));
			}
		}
		
		return daysWithClipLifes;
	}		
	
	
	/**
	 * Takes the clipLife field from slot, then create a TreeMap with key = day value = clipDays. Example Tree: {2=1,3=0} means Monday => 1 day clip lifespan and Tuesday => 0 days
	 * If the current day is a key, its value is returned. Otherwise the latest clip day before the current day is taken (or, if there is none,
	 * the latest clip day of the previous week) and the days passed since then are subtracted from its value. If the valid until date of the
	 * entry is reached earlier, the rest days until then are returned instead.
	 */
	public static int getClipLifeRestDaysForSlot(Clip clip)
	{	
		// A value found directly for today is returned as it is, without subtracting days or
		// checking validUntil.
		int timeDifference = 0;
		//Get clipLife field split into TreeMap with key=day value=day differences
		//TreeMap is always sorted from lowest to highest
		TreeMap<Integer,Integer> daysWithClipLifes = getNextClipDaysWithClipLife(clip.getSlot());
		//Get current day as integer to have key for direct compare
		int currentDay = DeviceInfoController.getCurrentDayOfWeek();
		
		//If clipLife has key of current day, then return this value
		if(daysWithClipLifes.containsKey(currentDay))
		{
			timeDifference = daysWithClipLifes.get(currentDay);
		}
		else
		{
			Integer found=0;
			// Ends as the latest key before today. When there is none, it ends as the latest key
			// overall, a day of the previous week.
			for (Integer day : daysWithClipLifes.keySet())
			{
				if (day<=currentDay)
				{
					found = day;
				}
				else if (day>currentDay)
				{
					// Only true when found already holds a later day, so found moves on to the
					// largest key.
					if (found>=currentDay)
					{
						found=day;
					}
					else if (found==0)
					{
						found=day;
					}
				}
			}
			
			try{
				// With an empty map, found stays 0 and unboxing null throws. The catch then leaves
				// the result at 0.
				int clipLifeOfFound = daysWithClipLifes.get(found);
				
				int daysSinceFound;
				// Example: keys {5, 7} and today Tuesday (3). Found is 7, and 7 - 7 + 3 = 3 days
				// have passed since Saturday.
				if (found<currentDay)
				{
					daysSinceFound = currentDay - found;
				}
				else
				{
					//found day lies in the previous week
					daysSinceFound = 7 - found + currentDay;
				}
				
				int restDays = clipLifeOfFound - daysSinceFound;
				
				// A validUntil earlier than the clip life end caps the result.
				timeDifference = isValidUntilForClipLife(clip,restDays) ? getRestDaysForValidUntil(clip) : restDays;
				
			} catch (Exception e)
			{
				CrashlyticsHelper.logWithoutLogCat("SlotUtilController.getClipLifeRestDaysForSlot crashed and caught for clip-Id: " + clip.getClipId() + " and clipLife: " + clip.getSlot().getClipLife()+ " and currentDayOfWeek: " + currentDay);
				CrashlyticsHelper.logException(e);
			}
		}
		
		return timeDifference;
	}
	
	/**
	 * Checks if the valid until date from entry lesser the the clip life time then give true
	 */
	public static boolean isValidUntilForClipLife(Clip clip,int clipLifeValidRestDays)
	{
		if (clip.getEntry().getValidUntil()==null)
			return false;
		
		long validUntilAsLong = clip.getEntry().getValidUntil().getTime();
		
		// The clip life end is counted from the first view date, not from now.
		if (validUntilAsLong>0 && ((validUntilAsLong<SlotUtilController.getTimeWithAddDays(clip.getFirstViewDate(), clipLifeValidRestDays))))
		{
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Finds the rest days from the first view date of the clip to the valid until date in entry.
	 */
	public static int getRestDaysForValidUntil(Clip clip)
	{
		// Counts calendar days only and ignores the time of day. An end year before the start year
		// returns 0.
		int restDays = 0;
		
		Calendar end = Calendar.getInstance();
        end.setTime(clip.getEntry().getValidUntil());

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(clip.getFirstViewDate());

        int startYear = start.get(Calendar.YEAR);
        int endYear = end.get(Calendar.YEAR);
        
        if(startYear==endYear)
        {
        	restDays = end.get(Calendar.DAY_OF_YEAR)-start.get(Calendar.DAY_OF_YEAR);
        }
        else if (endYear>startYear)
        {
        	// Example with getLastDayOfYear() at 365: start day 360 and end day 5 give 365 - 360 +
        	// 5 = 10.
        	restDays = DeviceInfoController.getLastDayOfYear()-start.get(Calendar.DAY_OF_YEAR)+end.get(Calendar.DAY_OF_YEAR);
        }
        
        return restDays;
	}

	
	public static long getDeleteTimeForClipLife(Clip clip)
	{
		
		int clipLifeRestDays = SlotUtilController.getClipLifeRestDaysForSlot(clip);
		
		// Delete time is the first view date plus the rest days.
		long deleteTimeAsLong = SlotUtilController.getTimeWithAddDays(clip.getFirstViewDate(), clipLifeRestDays);
		
		return deleteTimeAsLong;
	}
	
	
	public static long getTimeWithAddDays(long timeBase, int addDays)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeBase);
		
		// Calendar.add carries over into month and year and keeps the local time of day. Negative
		// addDays moves back.
		cal.add(Calendar.DAY_OF_MONTH, addDays);
		
		return cal.getTimeInMillis();
	}
	
	/**
	 * Days between the current day and the delete date of the clip.
	 */
	public static int getClipLifeRestDaysForClip(Clip clip)
	{
		int timeDifference = 0;
        
		Calendar end = Calendar.getInstance();
        end.setTimeInMillis(clip.getDeleteClipLifeDate());
        
        int endYear = end.get(Calendar.YEAR);
        
        if(endYear==DeviceInfoController.getCurrentYear())
        {
        	// Negative once the delete date has passed this year.
        	timeDifference = end.get(Calendar.DAY_OF_YEAR)-DeviceInfoController.getCurrentDayOfYear();
        }
        else if (endYear>DeviceInfoController.getCurrentYear())
        {
        	timeDifference = DeviceInfoController.getLastDayOfYear()-DeviceInfoController.getCurrentDayOfYear()+end.get(Calendar.DAY_OF_YEAR);
        }
        else
        {
        	// Example with getLastDayOfYear() at 365: end day 360 of an earlier year and today day
        	// 3 give -(365 - 360 + 3) = -8.
        	timeDifference = -(DeviceInfoController.getLastDayOfYear()-end.get(Calendar.DAY_OF_YEAR)+DeviceInfoController.getCurrentDayOfYear());
        }
    
        return timeDifference;
	}
	
}
