/*
 * Orders slots by their orderPrio value, highest first. sort copies the input into a new list and
 * sorts that copy, so the given collection keeps its order.
 */
package tv.privotia.android.core.data.catalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SlotSorter implements Comparator<Slot>{
	
	public SlotSorter(){}
	
	public static List<Slot> sort(Collection<Slot> slots){
		List<Slot> lst = new ArrayList<Slot>(slots);
		
		Collections.sort(lst, new SlotSorter());

		return lst;
	}
	
	@Override
	public int compare(Slot s0, Slot s1) {
		int compare = 0;
		
		if(s0 == null && s1 == null){
			compare = 0;
		} else if(s0 == null && s1 != null){
			compare = -1;
		} else if(s0 != null && s1 == null){
			compare = 1;
		} else {
			String prio0 = s0.getOrderPrio();
			String prio1 = s1.getOrderPrio();
			
			// Null slots and slots without an orderPrio compare lower, so after the final negation
			// they end up last. For example, prios "5", null and "2" sort as 5, 2, null.
			// Non-numeric text makes parseInt throw out of the sort.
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

		// descending order
		return -compare;
	}

}
