/*
 * Orders Channel themes so the one whose slug is "TOP" comes first and the rest follow by
 * orderPrio, highest first; sort returns a sorted copy of the collection.
 */
package tv.privotia.android.core.data.catalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ThemeSorter implements Comparator<Channel>{
	
	public ThemeSorter(){}
	
	public static List<Channel> sort(Collection<Channel> themes){
		List<Channel> lst = new ArrayList<Channel>(themes);
		
		Collections.sort(lst, new ThemeSorter());
		
		return lst;
	}
	
	@Override
	public int compare(Channel c0, Channel c1) {
		int compare = 0;
		
		if(c0 == null && c1 == null){
			compare = 0;
		} else if(c0 == null && c1 != null){
			compare = -1;
		} else if(c0 != null && c1 == null){
			compare = 1;
		} else if(c0.getSlug() != null && "TOP".equals(c0.getSlug())){
			compare = 1;
		} else if(c1.getSlug() != null && "TOP".equals(c1.getSlug())){
			compare = -1;
		} else{
			String prio0 = c0.getOrderPrio();
			String prio1 = c1.getOrderPrio();
			
			if(prio0 == null && prio1 == null){
				compare = 0;
			} else if(prio0 != null && prio1 == null){
				compare = 1;
			} else if(prio0 == null && prio1 != null){
				compare = -1;
			} else{
				compare = Integer.compare(Integer.parseInt(prio0), Integer.parseInt(prio1));
			}
		}
		
		// descending order, "TOP" theme first
		return -compare;
	}

}
