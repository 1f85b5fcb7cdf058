/*
 * Lists ad formats, each with an integer code, and maps codes back to constants through a table
 * that is filled once when the class loads.
 */
package app.ads.model;

import java.util.HashMap;

public enum AdFormat {

	UNKNOWN(-1),
	BANNER(0), 
	INTERSTITIAL(1), 
	REWARDED_VIDEO(2), 
	NATIVE(3); 

	public static HashMap<Integer, AdFormat> BY_CODE = new HashMap<Integer, AdFormat>();
	static {
		for (AdFormat f : AdFormat.values())
			BY_CODE.put(f.code, f);
	}

	public int code;
	private AdFormat(int code) { this.code = code; }
	
	/**
	 * An unmapped code such as 7 yields UNKNOWN, never null.
	 */
	public static AdFormat fromCode(final int code) {
		
		AdFormat af = BY_CODE.get(code);
		if(af == null)
			af = UNKNOWN;
		return af;
	}		 
}
