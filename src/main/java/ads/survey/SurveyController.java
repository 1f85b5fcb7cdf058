/*
 * Takes one survey request from a caller's context and content labels through a disclaimer check,
 * a background request task and back to the caller. showSurveyForContent turns a content category
 * and a style into a comma-joined label, and showSurvey wraps the context in a new ContextInfo.
 * loadSurvey then either shows the disclaimer first or starts a SurveyRequestTask. The task's
 * listener sends the survey HTML, the JSON response or the failure to the shared SurveyCallback,
 * switching to the UI thread when the context is an Activity. By returning true, the callback can
 * take over the disclaimer and the survey display; otherwise SurveyDialog shows them.
 */
package ads.survey;

import ads.survey.sdk.common.ContextInfo;
import ads.survey.sdk.common.DisclaimerHelper;
import ads.survey.sdk.common.PermissionUtils;
import ads.survey.sdk.tasks.SurveyRequestTask;
import ads.survey.sdk.ui.SurveyDialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class SurveyController {
    /**
     * Each listener reads this field when a result arrives, not when the request starts, so
     * replacing it mid-request changes who gets that request's results. Only the onShowSurvey path
     * checks it for null.
     */
    public SurveyCallback callback;

    /**
     * Each constant's toString drops the shared prefix, giving the label that showSurveyForContent
     * sends. NONE means no label is sent at all.
     */
    public enum ContentCategory {
        NUGG_AD_TG_CONTENT_NONE,
        NUGG_AD_TG_CONTENT_CONSUMER_ELECTRONIC_AUDIO,
        NUGG_AD_TG_CONTENT_COMPUTER_HARDWARE,
        NUGG_AD_TG_CONTENT_COMPUTER_SOFTWARE_NON_GAMES,
        NUGG_AD_TG_CONTENT_CONSUMER_ELECTRONIC_COMPUTER,
        NUGG_AD_TG_CONTENT_HARDWARE_HARDWARE_EQUIPMENT,
        NUGG_AD_TG_CONTENT_DEVICES_NOTEBOOK,
        NUGG_AD_TG_CONTENT_DEVICES_PC,
        NUGG_AD_TG_CONTENT_DEVICES_TABLETS_GADGETS,
        NUGG_AD_TG_CONTENT_CELL_PHONE_EQUIPMENT,
        NUGG_AD_TG_CONTENT_CELL_PHONE_DEVICES,
        NUGG_AD_TG_CONTENT_CELL_PHONE,
        NUGG_AD_TG_CONTENT_PHOTO,
        NUGG_AD_TG_CONTENT_PHOTO_DEVICES,
        NUGG_AD_TG_CONTENT_PHOTO_EQUIPMENT,
        NUGG_AD_TG_CONTENT_CONSUMER_ELECTRONIC_TV,
        NUGG_AD_TG_CONTENT_CONSUMER_ELECTRONIC_TV_EQUIPMENT,
        NUGG_AD_TG_CONTENT_CONSUMER_ELECTRONIC,
        NUGG_AD_TG_CONTENT_DATING,
        NUGG_AD_TG_CONTENT_ENTERTAINMENT_CHAT,
        NUGG_AD_TG_CONTENT_ENTERTAINMENT_HOROSCOPE,
        NUGG_AD_TG_CONTENT_LOTTERY,
        NUGG_AD_TG_CONTENT_ENTERTAINMENT_HUMOUR,
        NUGG_AD_TG_CONTENT_LOTTERY_SPORTS_BETTING,
        NUGG_AD_TG_CONTENT_ENTERTAINMENT_QUIZ,
        NUGG_AD_TG_CONTENT_ENTERTAINMENT,
        NUGG_AD_TG_CONTENT_EROTIC,
        NUGG_AD_TG_CONTENT_BEAUTY_AND_CARE,
        NUGG_AD_TG_CONTENT_FASHION,
        NUGG_AD_TG_CONTENT_FASHION_FASHION_MEN,
        NUGG_AD_TG_CONTENT_FASHION_FASHION_WOMEN,
        NUGG_AD_TG_CONTENT_HEALTH,
        NUGG_AD_TG_CONTENT_HEALTH_PSYCHOLOGY,
        NUGG_AD_TG_CONTENT_FASHION_AND_BEAUTY,
        NUGG_AD_TG_CONTENT_FAMILY_KIDS,
        NUGG_AD_TG_CONTENT_FAMILY,
        NUGG_AD_TG_CONTENT_COOKING,
        NUGG_AD_TG_CONTENT_FURNITURE,
        NUGG_AD_TG_CONTENT_FURNISHING,
        NUGG_AD_TG_CONTENT_GARDEN,
        NUGG_AD_TG_CONTENT_GROCERIES,
        NUGG_AD_TG_CONTENT_HOME_IMPROVEMENT,
        NUGG_AD_TG_CONTENT_HOME_AND_GARDEN_HOUSEHOLD,
        NUGG_AD_TG_CONTENT_HOME_AND_GARDEN_INSURANCE,
        NUGG_AD_TG_CONTENT_HOME_AND_GARDEN_PETS,
        NUGG_AD_TG_CONTENT_RATES,
        NUGG_AD_TG_CONTENT_RATES_TELECOM,
        NUGG_AD_TG_CONTENT_RATES_MOBILE_PHONE,
        NUGG_AD_TG_CONTENT_RATES_LANDLINE_PHONE,
        NUGG_AD_TG_CONTENT_RATES_INTERNET_ACCESS,
        NUGG_AD_TG_CONTENT_RATES_ELECTRICITY,
        NUGG_AD_TG_CONTENT_RATES_GAS,
        NUGG_AD_TG_CONTENT_HOME_AND_GARDEN_ADVICE_AND_CONSULTING,
        NUGG_AD_TG_CONTENT_HOME_AND_GARDEN,
        NUGG_AD_TG_CONTENT_INFO_NEWS_ECONOMY,
        NUGG_AD_TG_CONTENT_INFO_NEWS_WARRANTS_AND_OPTIONS,
        NUGG_AD_TG_CONTENT_INFO_NEWS_CREDITS_AND_LOANS,
        NUGG_AD_TG_CONTENT_INFO_NEWS_FINANCE,
        NUGG_AD_TG_CONTENT_INFO_NEWS_KNOWLEDGE,
        NUGG_AD_TG_CONTENT_INFO_NEWS,
        NUGG_AD_TG_CONTENT_INFO_NEWS_POLITICS,
        NUGG_AD_TG_CONTENT_INFO_NEWS_REGIONAL,
        NUGG_AD_TG_CONTENT_INFO_NEWS_INTERNAL_POLICY,
        NUGG_AD_TG_CONTENT_INFO_NEWS_FOREIGN_POLICY,
        NUGG_AD_TG_CONTENT_INFO_NEWS_SOCIETY,
        NUGG_AD_TG_CONTENT_INFO_NEWS_SOCIETY_VIPS,
        NUGG_AD_TG_CONTENT_INFO_NEWS_SPORTS,
        NUGG_AD_TG_CONTENT_INFO_NEWS_MOTORSPORTS,
        NUGG_AD_TG_CONTENT_INFO_NEWS_BOXING,
        NUGG_AD_TG_CONTENT_INFO_NEWS_GOLF,
        NUGG_AD_TG_CONTENT_INFO_NEWS_TENNIS,
        NUGG_AD_TG_CONTENT_INFO_NEWS_TREND_SPORTS,
        NUGG_AD_TG_CONTENT_INFO_NEWS_FOOTBALL,
        NUGG_AD_TG_CONTENT_INFO_NEWS_FOOTBALL_LEAGUES,
        NUGG_AD_TG_CONTENT_INFO_NEWS_FOOTBALL_INTERNATIONAL,
        NUGG_AD_TG_CONTENT_INFO_NEWS_SPORT_OTHER,
        NUGG_AD_TG_CONTENT_ART,
        NUGG_AD_TG_CONTENT_WEATHER,
        NUGG_AD_TG_CONTENT_BOOKS_COMIC,
        NUGG_AD_TG_CONTENT_LIFESTYLE_AND_LEISURE_BOOKS,
        NUGG_AD_TG_CONTENT_COMPUTER_GAMES_CONSOLE,
        NUGG_AD_TG_CONTENT_COMPUTER_GAMES,
        NUGG_AD_TG_CONTENT_EDUCATION_UNIVERSITY,
        NUGG_AD_TG_CONTENT_EDUCATION_SCHOOL,
        NUGG_AD_TG_CONTENT_EDUCATION,
        NUGG_AD_TG_CONTENT_EVENTS,
        NUGG_AD_TG_CONTENT_GASTRONOMY_RESTAURANTS,
        NUGG_AD_TG_CONTENT_GASTRONOMY_CLUBBING,
        NUGG_AD_TG_CONTENT_GASTRONOMY,
        NUGG_AD_TG_CONTENT_MOVIES,
        NUGG_AD_TG_CONTENT_RADIO,
        NUGG_AD_TG_CONTENT_MUSIC_ROCK,
        NUGG_AD_TG_CONTENT_MUSIC_POP,
        NUGG_AD_TG_CONTENT_MUSIC_CLASSICAL_MUSIC,
        NUGG_AD_TG_CONTENT_MUSIC_HIPHOP,
        NUGG_AD_TG_CONTENT_MUSIC_MUSIC_INSTRUMENTS,
        NUGG_AD_TG_CONTENT_MUSIC_REGGAE,
        NUGG_AD_TG_CONTENT_MUSIC_ELECTRO,
        NUGG_AD_TG_CONTENT_MUSIC_BLUES_JAZZ,
        NUGG_AD_TG_CONTENT_MUSIC_AUDIO_BOOK,
        NUGG_AD_TG_CONTENT_MUSIC_SONGS_CHILDREN,
        NUGG_AD_TG_CONTENT_MUSIC,
        NUGG_AD_TG_CONTENT_SPORTS_EQUIPMENT,
        NUGG_AD_TG_CONTENT_SPORTS_ACCESSORIES,
        NUGG_AD_TG_CONTENT_SPORTS_EQUIPMENT_BIKE,
        NUGG_AD_TG_CONTENT_SPORTS_OUTDOOR,
        NUGG_AD_TG_CONTENT_LIFESTYLE_AND_LEISURE,
        NUGG_AD_TG_CONTENT_MARKET_PLACE_JOBS,
        NUGG_AD_TG_CONTENT_MARKET_PLACE_REAL,
        NUGG_AD_TG_CONTENT_MARKET_PLACE,
        NUGG_AD_TG_CONTENT_SERVICE_CUSTOMER_SERVICE,
        NUGG_AD_TG_CONTENT_SERVICE_DIRECTORIES,
        NUGG_AD_TG_CONTENT_SERVICE_OBLIGATORY,
        NUGG_AD_TG_CONTENT_TV_COMEDY,
        NUGG_AD_TG_CONTENT_TV_DRAMA,
        NUGG_AD_TG_CONTENT_TV_MYSTERY,
        NUGG_AD_TG_CONTENT_TV_HORROR,
        NUGG_AD_TG_CONTENT_TV_THRILLER,
        NUGG_AD_TG_CONTENT_TV_ACTION,
        NUGG_AD_TG_CONTENT_TV_SF_F,
        NUGG_AD_TG_CONTENT_TV_WESTERN,
        NUGG_AD_TG_CONTENT_TV_EROTIC,
        NUGG_AD_TG_CONTENT_TV_DOCUMENTARY,
        NUGG_AD_TG_CONTENT_TV_LIFESTYLE_MAGAZINES,
        NUGG_AD_TG_CONTENT_TV_SHOW,
        NUGG_AD_TG_CONTENT_TV_TALK_SHOWS,
        NUGG_AD_TG_CONTENT_TV_TV_PROGRAMME,
        NUGG_AD_TG_CONTENT_TV_TV_SERIES,
        NUGG_AD_TG_CONTENT_TV_SERIES_COMEDY,
        NUGG_AD_TG_CONTENT_TV_SERIES_WOMEN,
        NUGG_AD_TG_CONTENT_TV_SERIES_THRILLER,
        NUGG_AD_TG_CONTENT_TV_SERIES_MYSTERY,
        NUGG_AD_TG_CONTENT_TV_SERIES_DRAMA,
        NUGG_AD_TG_CONTENT_TV_SERIES_HORROR,
        NUGG_AD_TG_CONTENT_TV_SERIES_ACTION,
        NUGG_AD_TG_CONTENT_TV_SERIES_SF_F,
        NUGG_AD_TG_CONTENT_TV_SERIES_WESTERN,
        NUGG_AD_TG_CONTENT_TV_SERIES_EROTIC,
        NUGG_AD_TG_CONTENT_TELEVISION,
        NUGG_AD_TG_CONTENT_TRAVEL_ACCOMODATIONS,
        NUGG_AD_TG_CONTENT_TRAVEL_BOOKING,
        NUGG_AD_TG_CONTENT_TRAVEL_CAR_RENTAL,
        NUGG_AD_TG_CONTENT_TRAVEL_LAST_MINUTE,
        NUGG_AD_TG_CONTENT_TRAVEL_ROUTE_PLANNER,
        NUGG_AD_TG_CONTENT_TRAVEL_TICKETS,
        NUGG_AD_TG_CONTENT_TRAVEL_TRAVEL_PLANNING,
        NUGG_AD_TG_CONTENT_TRAVEL,
        NUGG_AD_TG_CONTENT_VEHICLES_CAMPMOBILES_AND_CARAVANS,
        NUGG_AD_TG_CONTENT_CARS,
        NUGG_AD_TG_CONTENT_CARS_CAR_SUPPLIES,
        NUGG_AD_TG_CONTENT_CARS_MARKETPLACE_FOR_CARS,
        NUGG_AD_TG_CONTENT_CARS_MARKETPLACE_NEW,
        NUGG_AD_TG_CONTENT_CARS_MARKETPLACE_USED,
        NUGG_AD_TG_CONTENT_CARS_VINTAGE_CARS,
        NUGG_AD_TG_CONTENT_VEHICLES_MOTOR_BIKE,
        NUGG_AD_TG_CONTENT_VEHICLES_UTILITY_VEHICLE;

        @Override
        public String toString() {
            // Names are already upper case, so only removing the prefix changes anything:
            // NUGG_AD_TG_CONTENT_CELL_PHONE becomes CELL_PHONE.
            return name().toUpperCase().replace("NUGG_AD_TG_CONTENT_", "");
        }
    }

    public enum StyleType {
        NUGG_AD_TG_STYLE_NONE,
        NUGG_AD_TG_STYLE_CLASSIFIED,
        NUGG_AD_TG_STYLE_ECOMMERCE,
        NUGG_AD_TG_STYLE_EDITORIAL_CONTENT,
        NUGG_AD_TG_STYLE_EDITORIAL_CONT_PICTURE,
        NUGG_AD_TG_STYLE_EDITORIAL_CONT_VIDEO,
        NUGG_AD_TG_STYLE_GENERATED,
        NUGG_AD_TG_STYLE_UGC_FORUM,
        NUGG_AD_TG_STYLE_UGC_IMAGES,
        NUGG_AD_TG_STYLE_UGC_VIDEO;

        @Override
        public String toString() {
            // Same scheme as ContentCategory: NUGG_AD_TG_STYLE_UGC_FORUM becomes UGC_FORUM.
            return name().toUpperCase().replace("NUGG_AD_TG_STYLE_", "");
        }
    }

    public interface SurveyCallback {
        void onError(Exception exception);

        /**
         * Chosen only when the failure's class is exactly
         * PermissionUtils.PermissionDeniedException.
         */
        void onPermissionDenied();

        void onResponse(JSONObject response);

        /**
         * Called on the caller's thread. Returning true tells loadSurvey the app dealt with the
         * disclaimer itself, and loadSurvey then stores it as accepted. Returning false makes
         * loadSurvey show the built-in dialog.
         */
        boolean onShowDisclaimerDialog();

        /**
         * Called on the UI thread with the survey HTML. Returning false lets SurveyDialog display
         * the survey.
         */
        boolean onShowSurvey(String surveyHtml);
    }

    /**
     * The callback is stored unchecked, and a null one fails in loadSurvey once the disclaimer has
     * to be asked about.
     */
    public SurveyController(SurveyCallback callback) {
        this.callback = callback;
    }

    public void showSurveyForContent(Context context, ContentCategory category, StyleType style) {
        String id = null;
        // If either part is NONE the label stays null: (CELL_PHONE, UGC_FORUM) gives
        // "CELL_PHONE,UGC_FORUM", while (CELL_PHONE, NONE) gives null. A null category or style is
        // not NONE. It reaches toString and throws NullPointerException unless the other argument
        // is NONE.
        if (!(category == ContentCategory.NUGG_AD_TG_CONTENT_NONE || style == StyleType.NUGG_AD_TG_STYLE_NONE)) {
            id = String.valueOf(category.toString()) + "," + style.toString();
        }
        showSurvey(context, id);
    }

    /**
     * Builds a fresh ContextInfo from the context on every call, including the re-entry after the
     * disclaimer is accepted.
     */
    public final void showSurvey(Context context, String category) {
        loadSurvey(context, category, new ContextInfo(context));
    }

    /**
     * The disclaimer must be accepted before a request starts. The request runs in
     * SurveyRequestTask, and all of its outcomes come back through the anonymous listener below.
     */
    public final void loadSurvey(final Context context, final String category, final ContextInfo info) {
        if (!DisclaimerHelper.isAccepted(context)) {
            // the built-in disclaimer dialog is shown unless the callback reports it handled the disclaimer
            if (!Boolean.valueOf(this.callback.onShowDisclaimerDialog())) {
                // The dialog's answer arrives later, so this call returns at once. The request
                // starts from the listener only when the user agrees; a refusal ends the flow
                // without calling the callback.
                SurveyDialog.showDisclaimer(context, new SurveyDialog.DisclaimerListener() {
                    @Override
                    public void onDisclaimerResult(Boolean result) {
                        if (result.booleanValue()) {
                            // Re-enters through showSurvey, so the ContextInfo passed to this call
                            // is dropped and a new one is built.
                            SurveyController.this.showSurvey(context, category);
                        }
                        String msg = "Disclaimer was shown and the user selected: " + result;
                    }
                });
                return;
            } else if (context == null) {
                return;
            }
            // The app handled the disclaimer, so it is stored as accepted before the request is
            // made.
            DisclaimerHelper.setAccepted(context);
        } else if (context == null) {
            return;
        }
        // Category and info go to the constructor, so execute gets an empty argument array.
        new SurveyRequestTask(context, category, info, new SurveyRequestTask.SurveyRequestListener() {
            @Override
            public void onShowSurvey(final String surveyHTML) {
                if (context == null) {
                    return;
                }
                // Without a callback, the built-in dialog is shown directly on whatever thread
                // delivers this result.
                if (SurveyController.this.callback != null) {
                    if (context instanceof Activity) {
                        final Activity activity = (Activity) context;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!SurveyController.this.callback.onShowSurvey(surveyHTML)) {
                                    SurveyDialog.showSurvey(activity, surveyHTML);
                                }
                            }
                        });
                        return;
                    } else {
                        // A non-Activity context consults the callback on the main thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!SurveyController.this.callback.onShowSurvey(surveyHTML)) {
                                    SurveyDialog.showSurvey(context, surveyHTML);
                                }
                            }
                        });
                        return;
                    }
                }
                SurveyDialog.showSurvey(context, surveyHTML);
            }

            @Override
            public void onResponse(final JSONObject answer) {
                // Only an Activity context moves onResponse to the UI thread. Any other context
                // gets it on the thread that delivers the result, unlike onShowSurvey, which posts
                // to the main looper.
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SurveyController.this.callback.onResponse(answer);
                        }
                    });
                } else {
                    SurveyController.this.callback.onResponse(answer);
                }
            }

            @Override
            public void onFailure(final Exception exception) {
                // With a null context, the failure is dropped without reaching the callback.
                if (context != null) {
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This compares exact classes, not instanceof, so a subclass of
                                // PermissionDeniedException is reported through onError.
                                if (exception.getClass() == PermissionUtils.PermissionDeniedException.class) {
                                    SurveyController.this.callback.onPermissionDenied();
                                } else {
                                    SurveyController.this.callback.onError(exception);
                                }
                            }
                        });
                    } else if (exception.getClass() == PermissionUtils.PermissionDeniedException.class) {
                        // Same exact-class split as above, but run on the thread that delivered
                        // the failure.
                        SurveyController.this.callback.onPermissionDenied();
                    } else {
                        SurveyController.this.callback.onError(exception);
                    }
                }
            }
        }).execute(new Void[0]);
    }
}
