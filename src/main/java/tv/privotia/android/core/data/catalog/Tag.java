/*
 * Tag is a JSONXObject named under both "name" and "tag". It keeps a use counter in the count
 * field, mirrored into the JSON as text, and a list of related slots without duplicates.
 */
package tv.privotia.android.core.data.catalog;

import java.util.ArrayList;
import java.util.List;

public class Tag extends JSONXObject {
	public int count = 0;
	public ArrayList<Slot> slots = new ArrayList<Slot>();
 	
	public static final String COL_NAME = "name";
 	public static final String COL_TAG = "tag";
 	public static final String COL_COUNT = "count";
 	
 	public Tag(String tag){
 		this.setName(tag);
 	}
 	
 	public void setName(String name){
 		this.put("name", name);
 		this.put("tag", name);
 	}
 	
 	public String getName(){
 		return this.getString("name");
 	}
 	
 	public void addSlot(Slot slot){
 		if(!slots.contains(slot)){
 			slots.add(slot);
 		}
 	}
 	
 	/**
 	 * Goes through setCount so the JSON copy stays in step; assigning the public count field
 	 * directly leaves the JSON value stale.
 	 */
 	public void incCount(){
 		count++;
 		this.setCount(count);
 	}
 	
 	public void setCount(int value){
 		count = value;
 		this.put("count", Integer.toString(value));
 	}
 	
 	public int getCount(){
 		return count;
 	}
 	
 	public List<Slot> getRelatedSlots(){
 		return slots;
 	}
}
