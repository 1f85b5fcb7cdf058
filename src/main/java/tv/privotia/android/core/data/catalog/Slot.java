/*
 * Slot wraps a JSONXObject record for one catalog slot: each setter writes a value under a fixed
 * JSON key, and each getter reads it back, mostly as strings. Two plain lists kept outside the
 * JSON hold parsed channel ids and attached Tag objects. Some setters normalize on the way in: the
 * title is written under two keys, empty order values become "0", and boolean text is parsed. A
 * few getters trap read failures and return "" or false. The numeric getters parse stored strings,
 * so the matching setter must first have stored a decimal integer.
 */
package tv.privotia.android.core.data.catalog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class Slot extends JSONXObject {
	/**
	 * Key names exposed for callers; the methods below use their own literals, which match these.
	 */
	public static final String COL_TITLE = "title";
	public static final String COL_DESC = "description";
	public static final String COL_RAWTAGS = "tags_raw";
	/**
	 * Filled only by setChannelids, which appends the parsed ids here as well as storing the raw
	 * string.
	 */
	public ArrayList<String> channels = new ArrayList<String>();
    
 	/**
 	 * Filled by addTag and never written into the JSON record.
 	 */
 	public ArrayList<Tag> tags = new ArrayList<Tag>();
	
    public String getContentType(){
    	return this.getString("content_type");
    }
    
    public void setContentType(String value){
    	this.put("content_type", value);
    }
    
    public void setClipViews(String value){
    	this.put("clip_views", value);
    }

    public void setTitle(String value){
    	this.put("title", value);
    	// The same title is also stored under "name", so readers keyed on either name see it.
    	this.put("name", value);
    }
    
    public String getTitle(){
    	return this.getString("title");
    }
    
    public void setDescription(String value){
    	this.put("description", value);
    }
    
    public String getDescription(){
    	return this.getString("description");
    }
    
    public ArrayList<String> getChannelids(){
    	return channels;
    }
    
    /**
     * Stores the raw string, then appends each comma-separated part to channels. Only outer
     * whitespace is trimmed: " 4, 9" gives ["4", " 9"]. Each call appends, so ids from earlier
     * calls stay in the list, and null adds nothing.
     */
    public void setChannelids(String value){
    	this.put("channelids", value);
        
        if(value != null){
            String[] ids = value.trim().split(",");
            for(String id : ids){
                try{
                    channels.add(id);
                }catch(Exception e){}
            }
        }
    }
    
    public void setCliplength(String value){
    	this.put("average_sec", value);
    }
    
    public void setId(String value){
    	this.put("id", value);
    }

    public String getId(){
    	return this.getString("id");
    }
    
    public void setProviderId(String value){
    	this.put("provider_id", value);
    }
    
    public void setClaim(String value){
    	this.put("claim", value);
    }

    public String getClaim(){
    	return this.getString("claim");
    }
    
    public void setLocals(String value){
    	this.put("locals", value);
    }
    
    public String getLocals(){
    	// Any exception from the read is swallowed and an empty string is returned instead.
    	try{
    		return this.getString("locals");
    	}catch(Exception e){}
    	return "";
    }
    
    public void setIsNoAdvertisement(boolean value){
        try{
            put("noAdvertisement", value);
        }catch(JSONException e){

        }
    }

    /**
     * Any exception from getBoolean yields false.
     */
    public boolean getIsNoAdvertisement(){
        try{
            boolean value = getBoolean("noAdvertisement");
            return value;
        }catch(Exception e){}
        return false;
    }
    
    public void setLanguage(String value){
    	this.put("language", value);
    }
    
    public String getLanguage(){
    	return this.getString("language");
    }
    
    public void setLogo(String value){
    	this.put("logo", value);
    }
    
    public String getLogo(){
    	return this.getString("logo");
    }
    
    public void setPreviewUrl(String value){
    	this.put("preview_url", value);
    }
    
    public String getPreviewUrl(){
    	return this.getString("preview_url");
    }
    
    public void setPreviewBackgroundUrl(String value){
    	this.put("previewBackgroundUrl", value);
    }
    
    public String getPreviewBackgroundUrl(){
    	return this.getString("previewBackgroundUrl");
    }
    
    public void setBigPreviewUrl(String value){
    	this.put("bigPreviewUrl", value);
    }
    
    public String getBigPreviewUrl(){
    	return this.getString("bigPreviewUrl");
    }
    
    public void setFeaturedRank(long value){
    	// Stored as decimal text rather than a number, e.g. 42 becomes "42".
    	this.put("featured_rank", Long.toString(value));
    }

    public void setSlotType(String value){
    	this.put("slot_type", value);
    }

    public String getSlotType(){
    	return this.getString("slot_type");
    }
    
    public void setSlotRule(String value){
    	this.put("slot_rule", value);
    }
    
    public String getSlotRule(){
    	return this.getString("slot_rule");
    }
    
    public void setRuleValue(String value){
    	this.put("slot_rule_value", value);
    }
    
    public String getRuleVale(){
    	return this.getString("slot_rule_value");
    }
    
    public String getProviderId(){
    	return this.getString("provider_id");
    }
    
    public void setRawTags(String value){
    	this.put("tags_raw", value);
    }
    
    public String getRawTags(){
    	return this.getString("tags_raw");
    }
    
    public void setOrderPrio(String value){
    	// An empty value is stored as "0"; a null value throws NullPointerException at length().
    	this.put("orderPrio", value.length()==0 ? "0" : value);
    }
    
    public String getOrderPrio(){
    	return this.getString("orderPrio");
    }
    
    /**
     * Same rule as setOrderPrio: an empty value becomes "0", so getOrderPrioWeight can parse it.
     */
    public void setOrderPrioWeight(String value){
    	this.put("orderPrioWeight", value.length()==0 ? "0" : value);
    }
    
    /**
     * Parses the stored text with Integer.parseInt, which throws NumberFormatException for
     * non-integer text such as "1.5".
     */
    public int getOrderPrioWeight(){
    	return Integer.parseInt(this.getString("orderPrioWeight"));
    }
    
    public void setTutorialOrder(String value){
    	this.put("tutorialOrder", value.length()==0 ? "0" : value);
    }
    
    /**
     * Parses like getOrderPrioWeight; a slot whose tutorialOrder was set from an empty string
     * returns 0.
     */
    public int getTutorialOrder(){
    	return Integer.parseInt(this.getString("tutorialOrder"));
    }
    
    public void setPlaceholderColorCode(String value){
    	this.put("colorCode", value);
    }
    
    public String getPlaceholderColorCode(){
    	try{
    		return this.getString("colorCode");
    	}catch(Exception e){}
    	return "";
    }
    
    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; any other text, null
     * included, stores false.
     */
    public void setTutorialSlot(String value){
    	try{
            this.setTutorialSlot(Boolean.parseBoolean(value));
        }catch(Exception e){}
    }
    
    private void setTutorialSlot(Boolean value){
    	this.put("tutorial", value);
    }
    
    public Boolean isTutorialSlot(){
    	return this.getBoolean("tutorial");
    }
    
    public void setBooked(Boolean value){
    	this.put("booked", value);
    }
    
    /**
     * Same parsing as setTutorialSlot: "TRUE" stores true, while "yes" or null stores false.
     */
    public void setBooked(String value){
        try{
            this.setBooked(Boolean.parseBoolean(value));
        }catch(Exception e){}
    }
    
    public Boolean isBooked(){
    	return this.getBoolean("booked");
    }
    
    /**
     * Null is ignored, and a tag already present by contains() is not added twice; the Tag's own
     * slot list is not updated here.
     */
    public void addTag(Tag tag){
        if(tag != null && !tags.contains(tag)){
            tags.add(tag);
        }
    }
    
    public List<Tag> getTags(){
        return tags;
    }
}
