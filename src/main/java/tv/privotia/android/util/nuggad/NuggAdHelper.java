package tv.privotia.android.util.nuggad;

import ads.survey.SurveyController;
import ads.survey.SurveyController.ContentCategory;
import ads.survey.SurveyController.StyleType;
import ads.survey.SurveyController.SurveyCallback;
import ads.survey.sdk.ui.SurveyDialog;

import android.app.Activity;
import android.content.Context;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.util.DebugHelper;
import tv.privotia.android.util.PreferenceManager;

/**
 * A helper class for tracking user behaivor with NuggAd.<br>
 * Use setUserOptOut() to change opt out state and getLastPredictionValue() to fetch last update ad string.<br>
 * Use getNewPrediction() to silently fetch prediction data from NuggAd Servers. 
 */
public class NuggAdHelper {
	
	public static final String KEY_NUGGAD_PREDICTION = "key.nuggad.prediction";
	public static final String KEY_NUGGAD_OPT_OUT = "key.nuggad.opt.out";
	
	public static final String KEY_NUGGAD_SHOW_SURVEY = "key.nuggad.show.survey";
	public static final String KEY_NUGGAD_SURVEY_URL = "";
	
	public static void setUserOptOut(boolean state){
		PreferenceManager.putBoolean(KEY_NUGGAD_OPT_OUT, state);
	}
	
	public static boolean isUserOptOut(){
		// NuggAd being switched off in the app configuration counts as opted out, so callers need
		// only this check. Without a stored choice the user is not opted out.
		return !AppConfiguration.getInstance().isUseNuggAd() || PreferenceManager.getBoolean(KEY_NUGGAD_OPT_OUT, false);
	}
	
	
	/** Passes the last prediction as a String-representation of ad response params.
	 *  If user requests a new prediction (getNewPrediction()) data will be saved locally and
	 *  can be used for the next request of ad data. */
	public static String getLastPredictionValue(){
		// Feature off, opted out or not enabled for the playlist all give the neutral "bt=0"
		// instead of a stored prediction.
		if (!AppConfiguration.getInstance().isUseNuggAd() || isUserOptOut() || !PreferenceManager.isUseNuggadByPLaylist()){
			return "bt=0";
		}
		// "bt=0" also stands in until a first prediction has been saved.
		return PreferenceManager.getString(KEY_NUGGAD_PREDICTION, "bt=0");
	}
	
	public static SurveyController initNuggad(){
		return new SurveyController(new SurveyCallback() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null){
					if (AppInfoController.IS_DEBUG){
						DebugHelper.log("NuggAd", "Got new prediction:\n"+response.toString());
					}
					
					// Builds a query-style string from the response keys in iteration order, e.g.
					// {"a":1,"b":"x"} gives "a=1&b=x". The value of a "url" key is never included.
					String ret = "";
					try {
						Iterator<String> i = response.keys();
						boolean firstValue = true;
						while (i.hasNext()) {
							String k = i.next();
							if (!k.equalsIgnoreCase("url")){
								if (!firstValue){
									ret += "&";
								}
								firstValue = false;
								ret += k + "=" + response.get(k);
							}
						}
					} catch (JSONException e) {}
					
					if (AppInfoController.IS_DEBUG){
						DebugHelper.log("NuggAd", "Saving modified prediction values:\n"+ret);
					}
					
					PreferenceManager.putString(KEY_NUGGAD_PREDICTION, ret);
				}
			}
			@Override
			public void onError(Exception e) {}
			@Override
			public boolean onShowDisclaimerDialog() {
				return true;
			}
			@Override
			public boolean onShowSurvey(String url) {
				// Only a URL starting with "http" arms the survey. Anything else, null included,
				// clears the pending flag and URL.
				if (url != null  && url.startsWith("http")){
					PreferenceManager.putBoolean(KEY_NUGGAD_SHOW_SURVEY, true);
					PreferenceManager.putString(KEY_NUGGAD_SURVEY_URL, url);
				} else {
					PreferenceManager.putBoolean(KEY_NUGGAD_SHOW_SURVEY, false);
					PreferenceManager.putString(KEY_NUGGAD_SURVEY_URL, "");
				}
				
				// the survey url is stored and shown later by checkAndShowNuggadSurvey()
				return true;
			}
			@Override
			public void onPermissionDenied() {
				if (AppInfoController.IS_DEBUG){
					DebugHelper.log(5, "NuggAd", "onPermissionDenied()");
				}
			}		

			public void onUTSuccess() {
			}
			public void onUTError(Exception e) {
			}
		});
	}
	
	/** Request a new prediction. This will not pass respective data to an attached player;
	 * the result is stored and returned by getLastPredictionValue(). */
	public static void getNewPrediction(final Context context, String shortName){
		// Same gates as getLastPredictionValue(). When any fails, no request is made and the
		// stored prediction stays as it is.
		if (!AppConfiguration.getInstance().isUseNuggAd() || isUserOptOut() || !PreferenceManager.isUseNuggadByPLaylist()){
			return;
		}
		
		SurveyController sc = initNuggad();
		
		ContentCategory nuggadContentCategory =
				ContentCategory.NUGG_AD_TG_CONTENT_TELEVISION;
		// Null, empty or unknown names fall back to the television category. valueOf throws
		// IllegalArgumentException unless the name matches a constant exactly.
		if (shortName != null && shortName.length() > 0){
			try{
				nuggadContentCategory = ContentCategory.valueOf(shortName);
			}catch(IllegalArgumentException e){
				nuggadContentCategory = ContentCategory.NUGG_AD_TG_CONTENT_TELEVISION;
			}
		}

		sc.showSurveyForContent(context, nuggadContentCategory, 
				StyleType.NUGG_AD_TG_STYLE_EDITORIAL_CONT_VIDEO);
	}
	
	/** Shows a pending nuggad survey once, if one was stored. */
	public static void checkAndShowNuggadSurvey(Activity context){
		
		if (isShowNuggadSurvey()){
			String url = PreferenceManager.getString(KEY_NUGGAD_SURVEY_URL, "");
			if (url.length() > 0){
				SurveyDialog.show(context, url); //show survey
				// The URL is removed once shown, so the same survey is not shown again.
				PreferenceManager.putString(KEY_NUGGAD_SURVEY_URL, "");
			}
			// Cleared whether or not a URL was stored, so one stored flag leads to at most one
			// dialog.
			PreferenceManager.putBoolean(KEY_NUGGAD_SHOW_SURVEY, false);
		}
	}
	
	/** Check if we should show a survey right now. You can call checkAndShowNuggadSurvey()
	 * to handle UI of the survey. */
	public static boolean isShowNuggadSurvey(){
		// Switching NuggAd off in the configuration hides a pending survey without clearing it.
		return AppConfiguration.getInstance().isUseNuggAd() && PreferenceManager.getBoolean(KEY_NUGGAD_SHOW_SURVEY, false);
	}
}
