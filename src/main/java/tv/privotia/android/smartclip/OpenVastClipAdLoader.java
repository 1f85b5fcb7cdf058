/*
 * Fetches a VAST ad for one configured Ad entry by filling a URL template from the cached ad with
 * device, connection, campaign, slot and advertising-id values, then requesting it over OkHttp.
 * The public entry points loadNextAd, prefetchNextAd and prefetchOfflineAd each pick a template,
 * build the URL and hand it to callAdServer. callAdServer runs the request on a new thread and
 * blocks the caller on lock for at most five seconds. The worker follows wrapper redirections
 * until no further URL is given or one repeats, then stores the result in nextAd and wakes the
 * caller. nextAd, waiting and isCallError are shared between the two threads, and each entry point
 * resets nextAd and isCallError before a call.
 */
package tv.privotia.android.smartclip;

import android.content.ContentResolver;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.api.util.OkHttpHelper;
import tv.privotia.android.controller.AdController;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.DeviceInfoController;
import tv.privotia.android.controller.StateController.AdType;
import tv.privotia.android.flurry.FlurryHelper;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.util.HoneycombUtil;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.Md5Hash;
import tv.privotia.android.util.Util;
import tv.privotia.android.util.WebUtil;

public class OpenVastClipAdLoader {
    /**
     * Seeded from the clock once per process and shared by every loader to fill the {random}
     * placeholder.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Monitor the calling thread waits on and the worker thread notifies once callVast has a
     * result.
     */
    public final Object lock = new Object();
    /**
     * Result slot written by the worker thread; each entry point clears it first and returns
     * whatever it holds after callAdServer returns.
     */
    public VastClipAd nextAd;
    public String adId;
    public String campaignToken = null;
    public String campaignTopic = null;
    public Ad ad;
    /**
     * Read by the worker before it publishes; the caller sets it to false when its timed wait
     * ends, so a worker finishing later keeps its result to itself.
     */
    public boolean waiting;
    /**
     * Set when the request or parsing throws, so an absent ad is tracked as an error rather than
     * as an empty response.
     */
    public boolean isCallError;
    public Clip clip;

    /**
     * Reads the campaign token and keywords from the ad's entry, trimming them and turning blanks
     * into null; buildUrl builds no URL without a token.
     */
    public OpenVastClipAdLoader(Ad ad) {
        this.ad = ad;
        if (ad.getEntry() != null && ad.getEntry().getAdId() != null) {
            campaignToken = ad.getEntry().getAdId().trim();
            if ("".equals(campaignToken)) {
                campaignToken = null;
            }
        }
        if (ad.getEntry() != null && ad.getEntry().getAdKeywords() != null) {
            campaignTopic = ad.getEntry().getAdKeywords().trim();
            if ("".equals(campaignTopic)) {
                campaignTopic = null;
            }
        }
        adId = ad.getAdId();
    }

    /**
     * Same as the single-argument constructor, but also keeps the clip whose slot supplies the
     * {stitle} and {stitle_71m} values.
     */
    public OpenVastClipAdLoader(Ad ad, Clip clip) {
        this.clip = clip;
        this.ad = ad;
        if (ad.getEntry() != null && ad.getEntry().getAdId() != null) {
            campaignToken = ad.getEntry().getAdId().trim();
            if ("".equals(campaignToken)) {
                campaignToken = null;
            }
        }
        if (ad.getEntry() != null && ad.getEntry().getAdKeywords() != null) {
            campaignTopic = ad.getEntry().getAdKeywords().trim();
            if ("".equals(campaignTopic)) {
                campaignTopic = null;
            }
        }
        adId = ad.getAdId();
    }

    /**
     * Returns the filled template. It returns an empty string when the cached ad or its template
     * is missing or empty, and null when a non-empty template exists but there is no campaign
     * token. The ad is looked up again in Cache by adId, so the template comes from the cache, not
     * from the ad field. The offline template wins over the prefetch one, which wins over the
     * normal meta URL.
     */
    private String buildUrl(final Context context, final boolean prefetch, final boolean offline) {
        final Ad ad = Cache.getAd(adId);
        boolean isShowRoomMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Is71showRoomMode", false);
        String url = "";
        if (ad != null && ad.getEntry() != null) {
            if (offline) {
                url = ad.getEntry().getOfflineUrl();
            } else if (prefetch) {
                url = ad.getEntry().getPrefetchMetaUrl();
            } else {
                url = ad.getEntry().getMetaUrl();
            }
        }
        String target = url;
        if (target.length() > 0) {
            // nextInt(9999999) yields 0..9999998, so the value always has eight digits, from
            // 10000000 to 19999998.
            target = target.replace("{random}", String.valueOf(random.nextInt(9999999) + 10000000));

            if (HoneycombUtil.isTablet()) {
                target = target.replace("{devicetypelong}", "tablet");
            } else {
                target = target.replace("{devicetypelong}", "smartphone");
            }

            target = target.replace("{appversion}", AppConfiguration.getInstance().getVersionName());

            // Wi-Fi is checked before UMTS, so a device reporting both gets 9.
            if (Util.isWifiNoActiveCheck()) {
                target = target.replace("{gmconnection}", "9");
            } else if (Util.isUMTS()) {
                target = target.replace("{gmconnection}", "2");
            } else {
                target = target.replace("{gmconnection}", "0");
            }

            target = target.replace("{scrh}", String.valueOf(DeviceInfoController.getScreenHeight()));
            target = target.replace("{scrw}", String.valueOf(DeviceInfoController.getScreenWidth()));

            target = target.replace("{timestamp}", String.valueOf(new Date().getTime()));

            String carrierEnc = null;
            String carrier = DeviceInfoController.getProviderName();
            if (carrier != null && !"".equals(carrier)) {
                try {
                    carrierEnc = URLEncoder.encode(carrier, "UTF-8");
                    target = target.replace("{carrier}", carrierEnc);
                } catch (UnsupportedEncodingException e) {
                    // should never happen for utf-8
                    target = target.replaceFirst("\\?[^&^=]*=\\{carrier\\}", "?");
                    target = target.replaceFirst("&[^&^=]*=\\{carrier\\}", "");
                }
            } else {
                target = target.replaceFirst("\\?[^&^=]*=\\{carrier\\}", "?");
                target = target.replaceFirst("&[^&^=]*=\\{carrier\\}", "");
            }

            // A missing campaign token aborts the whole URL, while missing keywords only drop
            // their parameter.
            if (campaignToken != null) {
                try {
                    target = target.replace("{campaignid}", URLEncoder.encode(campaignToken, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // should never happen for utf-8
                    return null;
                }
                if (campaignTopic != null) {
                    try {
                        target = target.replace("{keywords}", URLEncoder.encode(campaignTopic, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        // should never happen for utf-8
                        target = target.replaceFirst("\\?[^&^=]*=\\{keywords\\}", "?");
                        target = target.replaceFirst("&[^&^=]*=\\{keywords\\}", "");
                    }
                } else {
                    target = target.replaceFirst("\\?[^&^=]*=\\{keywords\\}", "?");
                    target = target.replaceFirst("&[^&^=]*=\\{keywords\\}", "");
                }
            } else {
                return null;
            }
            // Showroom values replace their placeholders only in this mode; otherwise those
            // placeholders stay in the URL as written.
            if (isShowRoomMode) {
                String videoadSite = PreferenceManager.getDefaultSharedPreferences(context).getString("71ShowRoomVideoadSite", "");
                String videoadZone = PreferenceManager.getDefaultSharedPreferences(context).getString("71ShowRoomVideoadZone", "");
                String videoadKeyValue = PreferenceManager.getDefaultSharedPreferences(context).getString("71ShowRoomVideoadKeyValue", "");

                target = target.replace("{videoad_site}", videoadSite);
                target = target.replace("{videoad_zone}", videoadZone);
                target = target.replace("{videoad_key_value}", videoadKeyValue);
            }

            String stitle_71m = null;
            // Slot placeholders are filled only when a clip is known, so a URL built with no clip
            // keeps them as written. A blank slot value becomes "other".
            if (clip != null) {
                stitle_71m = Cache.getSlot(clip.getSlotId()).getStitle_71m();
                if (stitle_71m == null || stitle_71m.trim().length() == 0) {
                    stitle_71m = "other";
                }
                target = target.replace("{stitle_71m}", WebUtil.doUrlEncode(stitle_71m));
                target = target.replace("{stitle}", WebUtil.doUrlEncode(Cache.getSlot(clip.getSlotId()).getName()));
            }

            // Counter and position come from static fields of AdController, read at the moment the
            // URL is built.
            target = target.replace("{midroll_count}", "" + AdController.midrollCounter);

            target = target.replace("{midroll_pos}", "" + AdController.sPositionInBlock);

            // {cidhash} gets the hashed advertising id and {machash} the plain one; both become
            // empty when no id is available.
            target = target.replace("{cidhash}", getAdvertisingID(true));
            target = target.replace("{machash}", getAdvertisingID(false));

            // {nuggad_v2} is filled only when isUseNuggAd is set; otherwise it stays as written.
            if (AppConfiguration.getInstance().isUseNuggAd()) {
                target = target.replace("{nuggad_v2}", WebUtil.doUrlEncode(AppConfiguration.getInstance().getNuggAdLastPredictionValue()));
            }

        }
        return target;
    }

    /**
     * Does nothing for a null or empty URL, or when there are no cached ads and Wi-Fi is not
     * active; nextAd then keeps the null the entry point set. Otherwise the worker runs callVast
     * while this thread waits up to 5000 ms on lock. waiting is cleared afterwards whether the
     * wait ended by notify, timeout or interrupt.
     */
    private void callAdServer(final String url, final Clip clip, final int campaignId, final AdType adType) {
        if (url != null && url.length() > 0) {
            waiting = false;

            if (Cache.hasCachedAds() || Util.isWifiActiveCheck()) {
                Thread loadingThread = new Thread() {
                    @Override
                    public void run() {
                        // Marks that a result should be handed back; the caller resets this when
                        // its wait ends.
                        OpenVastClipAdLoader.this.waiting = true;
                        OpenVastClipAdLoader.this.callVast(url, clip, campaignId, adType);
                    }
                };

                loadingThread.start();

                synchronized (lock) {
                    try {
                        lock.wait(5000);
                        waiting = false;
                    } catch (InterruptedException e) {
                        waiting = false;
                    }
                }
            }
        }
    }

    /**
     * Follows redirections: each parsed ad may carry a next URL, which is cleared before it is
     * fetched, so the loop ends when the latest response gives none. The previous ad is passed
     * into the next fetch so the parser can build on it. A URL already fetched stops the loop, so
     * a chain A → B → A ends with B's ad.
     */
    private void callVast(final String url, final Clip clip, final int campaignId, final AdType adType) {
        String url1 = InstantAppHelper.rewriteUrl(url);
        HashSet<String> processedUrls = new HashSet<String>();
        VastClipAd clipAd = loadNextAdWithRedirection(url1, null, clip, campaignId, adType);
        processedUrls.add(url1);
        if (clipAd != null) {
            while (clipAd != null && clipAd.getNextRecursionUrl() != null) {
                String nextUrl = clipAd.getNextRecursionUrl();
                clipAd.setNextRecursionUrl(null);
                if (processedUrls.contains(nextUrl)) { // redirection loop
                    break;
                }
                clipAd = loadNextAdWithRedirection(nextUrl, clipAd, clip, campaignId, adType);
                processedUrls.add(nextUrl);
            }
        }
        // Publishes only while the caller is still marked as waiting; the notify wakes it before
        // its five-second limit.
        if (waiting) {
            nextAd = clipAd;
            if (nextAd != null) {
                nextAd.setAd(ad);
            }
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    /**
     * On the Amazon store the id is read from secure system settings. It stays empty when
     * limit_ad_tracking is non-zero or a setting is missing. Elsewhere it comes from the stored
     * SP_REGISTERED_AD_ID preference. A non-empty id is hashed when asked, and the plain id is
     * kept if hashing throws.
     */
    private String getAdvertisingID(boolean md5Hashed) {
        String id = "";
        if (AppInfoController.getStore() == AppInfoController.StoreType.Amazon) {
            try {
                ContentResolver resolver = App.getInstance().getContentResolver();
                boolean amazonLimit = (Settings.Secure.getInt(resolver, "limit_ad_tracking") != 0);
                if (!amazonLimit) {
                    id = Settings.Secure.getString(resolver, "advertising_id");
                }
            } catch (Settings.SettingNotFoundException e) {
                // fall back to id = "";
            }
        } else {
            id = tv.privotia.android.util.PreferenceManager.getString("SP_REGISTERED_AD_ID", "");
        }
        if (md5Hashed && id.length() != 0) {
            // never hard-fail if an exception occurs in hash - keep the plain id
            Md5Hash hash = new Md5Hash(id);
            try {
                id = hash.makeMD5WithLeadingZeros();
            } catch (Exception ex) {
            }
        }
        return id;
    }

    /**
     * Builds the normal meta URL and loads it with the campaign id of the cached ad for adId.
     */
    private VastClipAd loadNextAdInternal(final Context context, final Clip clip, final AdType adType) {
        this.clip = clip;
        String target = buildUrl(context, false, false);
        VastClipAd ad = loadNextAd(target, clip, Cache.getAd(adId).getCacampaignId(), adType);
        return ad;
    }

    /**
     * Returns the parsed ad. It returns null when the URL does not parse, the body is missing, the
     * parser returns null or anything throws. It returns the incoming clipAd unchanged when the
     * HTTP status is not successful. A non-successful status is tracked as a request timeout. An
     * exception is tracked as a request error and sets isCallError.
     */
    private VastClipAd loadNextAdWithRedirection(final String url, VastClipAd clipAd,
            final Clip clip, final int campaignId, AdType adType) {
        try {
            HttpUrl vastUrl = HttpUrl.parse(url);
            if (vastUrl == null) {
                return null;
            }
            HttpUrl.Builder builder = vastUrl.newBuilder();
            Request.Builder rBuilder = new Request.Builder();
            rBuilder.url(builder.build());
            Request request = rBuilder.build();
            Response response = FirebasePerfOkHttpClient.execute(OkHttpHelper.getOkHttpClient().newCall(request));

            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    return null;
                }

                URI uri = vastUrl.uri();
                clipAd = new VastClipParser().processXML(responseBody.byteStream(), clipAd, false);

                if (clipAd != null) {
                    // The host is recorded only for the last response in a redirection chain, the
                    // one without a further URL.
                    if (clipAd.getNextRecursionUrl() == null && uri != null) {
                        FlurryHelper.addAdVastResponseWithClip(uri.getHost());
                    }
                } else {
                    clipAd = null;
                }
            } else {
                LiveTracker.trackAdRequestTimeout(campaignId, clip, adType,
                        LiveTracker.isTrackOffline(campaignId));
            }
        } catch (Exception e) {
            clipAd = null;
            this.isCallError = true;
            LiveTracker.trackAdRequestError(campaignId, clip, adType,
                    LiveTracker.isTrackOffline(campaignId));
        }
        return clipAd;
    }

    public Ad getAd() {
        return ad;
    }

    /**
     * Remembers the clip for slot placeholders, then builds the meta URL and loads it, blocking
     * for up to five seconds.
     */
    public VastClipAd loadNextAd(final Context context, final Clip clip, final AdType adType) {
        this.clip = clip;
        return loadNextAdInternal(context, clip, adType);
    }

    /**
     * Uses the prefetch template and reports any failure with a null clip and a campaign id of 0.
     */
    public VastClipAd prefetchNextAd(final Context context, AdType adType) {
        String target = buildUrl(context, true, false);
        VastClipAd ad = prefetchNextAd(target, adType);
        return ad;
    }

    /**
     * Only midroll ads send a request, using the offline template; other ads return null after the
     * reset. The ad type stays PREROLL_CLIP when the ad is a preroll or matches no other flag.
     */
    public VastClipAd prefetchOfflineAd(final Context context, final Clip clip, final int campaignId) {
        nextAd = null;
        isCallError = false;
        Ad ad = Cache.getAd(adId);
        if (ad == null) {
            return null;
        }
        AdType adType = AdType.PREROLL_CLIP;
        if (!ad.isPreroll()) {
            if (ad.isMidroll()) {
                adType = AdType.MIDROLL_CLIP;
            } else if (ad.isPresenter()) {
                adType = AdType.PRESENTER_CLIP;
            } else if (ad.isEmbedded()) {
                adType = AdType.EMBEDDED_CLIP;
            }
        }
        if (ad.isMidroll()) {
            String target1 = buildUrl(context, true, true);
            callAdServer(target1, clip, campaignId, adType);
        }
        return nextAd;
    }

    private VastClipAd prefetchNextAd(final String url, AdType adType) {
        nextAd = null;
        isCallError = false;
        callAdServer(url, null, 0, adType);
        return nextAd;
    }

    /**
     * After the call, a returned ad is tracked as selected. No ad and no exception, which includes
     * a timeout or a skipped call, is tracked as an empty response. The URL's host is then
     * recorded when the URL parses.
     */
    private VastClipAd loadNextAd(final String url, final Clip clip, final int campaignId, AdType adType) {
        nextAd = null;
        isCallError = false;

        callAdServer(url, clip, campaignId, adType);

        if (nextAd != null) {
            LiveTracker.trackAdSelect(campaignId, clip, adType, LiveTracker.isTrackOffline(campaignId));
        } else if (!isCallError) {
            LiveTracker.trackEmptyAdResponse(campaignId, clip, adType, LiveTracker.isTrackOffline(campaignId));
            if (url != null) {
                try {
                    URI uri = URI.create(url);
                    FlurryHelper.addAdVastResponseWithoutClip(uri.getHost());
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
        return nextAd;
    }
}
