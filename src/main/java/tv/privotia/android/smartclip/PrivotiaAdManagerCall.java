/*
 * Asks the ad-management server to reorder candidate ads by campaign id, with a bounded wait.
 * askAdServer starts an AdMangerCaller thread and waits on its monitor. The thread POSTs the
 * campaign ids as JSON, reads back a "cids" priority list, and rebuilds the ad list in that order.
 * If the server fails, it drops low-volume ads instead. The done flag and notify let the waiting
 * caller collect result. If the wait expires first, the caller gets whatever result holds at that
 * moment, and the thread keeps running.
 */
package tv.privotia.android.smartclip;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.util.OkHttpHelper;
import tv.privotia.android.flurry.FlurryHelper;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.HoneycombUtil;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.ServerConfig;
import tv.privotia.android.util.Util;

public class PrivotiaAdManagerCall {

    /**
     * The wait is half the configured timeout, converted to milliseconds. A timeout of 10 gives
     * 5000 ms. A timeout of 0 gives wait(0), which Object.wait treats as no time limit.
     */
    public ArrayList<Ad> askAdServer(ArrayList<Ad> showableAdvList, boolean isPreroll) {
        AdMangerCaller caller = new AdMangerCaller(showableAdvList, isPreroll);
        caller.start();
        synchronized (caller) {
            try {
                // Checking done under the same monitor the thread notifies on avoids waiting for a
                // notify that has already happened.
                if (!caller.done) {
                    caller.wait(Cache.getProps().getAdManagementServerTimeOut() * 1000 / 2);
                }
            } catch (InterruptedException e) {
            }
        }
        return caller.getResult();
    }

    public static class AdMangerCaller extends Thread {

        public final boolean isPreroll;
        public ArrayList<Ad> result;
        public final ArrayList<Ad> showableAdvList;
        /**
         * Set when the server call fails; run then filters low-volume ads out of the result.
         */
        public boolean serverTimeout = false;
        private boolean done = false;

        public AdMangerCaller(ArrayList<Ad> showableAdvList, boolean isPreroll) {
            this.showableAdvList = showableAdvList;
            this.isPreroll = isPreroll;
            // result starts as the input list, so a caller whose wait expires before the call
            // finishes gets the ads unchanged.
            result = showableAdvList;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private ArrayList<Ad> call(ArrayList<Ad> showableAdvList, boolean isPreroll) {

            ArrayList<Ad> advList = showableAdvList;
            try {
                JSONObject jsonRequest = createJSON(advList, isPreroll);
                HttpUrl httpUrl = HttpUrl
                        .parse(ServerConfig.getUrlAdManager());
                // An unparsable server URL returns the input list without setting serverTimeout,
                // so no low-volume filtering follows.
                if (httpUrl == null) {
                    return advList;
                }
                HttpUrl.Builder bob = httpUrl.newBuilder();

                // The body is sent with no media type, just the JSON text.
                RequestBody body = RequestBody
                        .create(null, jsonRequest.toString());

                Request.Builder reqBob = new Request.Builder(); // Builder has a default constructor
                // access
                reqBob.url(bob.build());
                reqBob.post(body);

                Request req = reqBob.build();

                Response response = FirebasePerfOkHttpClient.execute(OkHttpHelper.getOkHttpClient().newCall(req));
                try {
                // A non-successful status is treated like a timeout: the flag is set and it is
                // counted as a timeout in analytics.
                if (response.isSuccessful()) {
                    ResponseBody resp = response.body();
                    if (resp == null) {
                        return advList;
                    }
                    List<Integer> priorityList = readJSON(resp.byteStream());
                    advList = createNewAdvList(priorityList, advList);
                    if(advList==null || advList.size()==0){
                        FlurryHelper.addAdManagerSortCallEmtpyList(Util.isWifiActiveCheck());
                    }else{
                        FlurryHelper.addAdManagerSortCallSuccess(Util.isWifiActiveCheck());
                    }
                }else{
                    serverTimeout = true;
                    FlurryHelper.addAdManagerSortCallTimeout(Util.isWifiActiveCheck());
                }
                } finally {
                    // The response is closed on every path, including the early return when the
                    // body is null.
                    response.close();
                }




            } catch (SSLException e){
                FlurryHelper.addAdManagerSortCallSslException(Util.isWifiActiveCheck());
                serverTimeout = true;
            }catch (Exception e) {
                // the caller stops waiting after its timeout; this thread
                // keeps running in the background.

                FlurryHelper.addAdManagerSortCallException(Util.isWifiActiveCheck(),e.toString());

                serverTimeout = true;
            }
            return advList;
        }

        /**
         * Ads are ordered by the server's campaign id list. Ids the server omits drop the ad, and
         * ids with no matching ad are skipped. If two ads share an id, the later one wins.
         * Example: ads with ids [3,7,9] and a server list [9,3,5] give [ad9, ad3].
         */
        private ArrayList<Ad> createNewAdvList(List<Integer> priorityList,
                                               ArrayList<Ad> advList) {

            Map<Integer, Ad> priorityMap = new HashMap<Integer, Ad>();
            for (Ad adv : advList) {
                priorityMap.put(adv.getCacampaignId(), adv);
            }

            ArrayList<Ad> newlySorted = new ArrayList<Ad>();
            for (Integer ca_campaign_id : priorityList) {
                Ad adv = priorityMap.get(ca_campaign_id);
                if (adv != null) {
                    newlySorted.add(adv);
                }
            }
            return newlySorted;
        }

        /**
         * Removes low volume ads from the list.
         */
        private ArrayList<Ad> removeLowVolumeAdsFromList(ArrayList<Ad> ads) {
            // Removes in place.
            if (ads != null && ads.size() > 0) {
                // Iterator.remove deletes entries in place; run passes a copy, so the caller's
                // list is not changed.
                Iterator<Ad> i = ads.iterator();
                while (i.hasNext()) {

                    Ad ad = i.next();
                    if (ad.isLowVolume()) {
                        try {
                            i.remove();
                        } catch (Exception e) {
                        }
                    }

                }
            }
            return ads;
        }

        /**
         * Example output: {"platform":"ANDROID","midroll":false,"tab":true,"cids":[3,7,9]};
         * midroll is simply the inverse of isPreroll.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public JSONObject createJSON(ArrayList<Ad> advs, boolean isPreroll)
                throws JSONException {

            String jsonAppName;
            if (AppConfiguration.getInstance().isTvApp()) {
                jsonAppName = "ANDROID_TV";
            } else {
                jsonAppName = "ANDROID";
            }

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("platform", jsonAppName);
            if (isPreroll) {
                jsonRequest.put("midroll", false);
            } else {
                jsonRequest.put("midroll", true);
            }

            jsonRequest.put("tab", HoneycombUtil.isTablet());

            JSONArray adArray = new JSONArray();
            for (Ad adv : advs) {
                adArray.put(adv.getCacampaignId());
            }

            jsonRequest.put("cids", adArray);
            return jsonRequest;
        }

        public ArrayList<Ad> getResult() {
            return result;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public List<Integer> readJSON(InputStream is) throws IOException {
            List<Integer> cids = new ArrayList<Integer>();
            JsonReader reader = new JsonReader(new InputStreamReader(is));
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("cids")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        cids.add(reader.nextInt());
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.close();
            return cids;
        }

        @Override
        public void run() {
            // On older Android versions, or with a null or empty list, no request is made and
            // result stays the input list.
            if (HoneycombUtil.isAndrodidVersionHoneycombOrHigher()) {
                if (showableAdvList != null && showableAdvList.size() > 0) {
                    result = call(showableAdvList, isPreroll);
                    if (serverTimeout) {
                        // The copy keeps the filtering from removing entries from the input list,
                        // which call returns unchanged on failure.
                        result = removeLowVolumeAdsFromList(new ArrayList<Ad>(result));
                    }
                }
            }

            // done is set and notify is sent under the monitor askAdServer waits on, so the caller
            // wakes once result is final.
            synchronized (this) {
                done = true;
                notify();

            }
        }
    }

}
