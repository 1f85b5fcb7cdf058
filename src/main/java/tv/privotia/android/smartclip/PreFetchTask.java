package tv.privotia.android.smartclip;

import android.content.Context;

import java.util.Map;

import tv.privotia.android.controller.StateController.AdType;
import tv.privotia.android.playlist.data.Ad;

/**
 * Prefetch Task, that runs in a separate thread
 */
public class PreFetchTask implements Runnable {
    public Ad ad;
    public Context context;
    public final Map<String, Integer> ads;

    public PreFetchTask(Context context, Ad ad, Map<String, Integer> ads) {
        this.ad = ad;
        this.context = context;
        this.ads = ads;
    }

    /**
     * Prefetches repeatedly for at most 10 seconds. It stops on a null ad or once an image URL has
     * been counted 3 times in the shared map.
     */
    @Override
    public void run() {
        long start = System.currentTimeMillis();
        OpenVastClipAdLoader loader = new OpenVastClipAdLoader(ad);

        if (ad.getEntry() == null) {
            // no entry configured, nothing todo here
            return;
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
        // prefetch ad as long as it returns a new ad - max 3 times
        AbstractClipAd adData = loader.prefetchNextAd(context, adType);
        while (adData != null && (System.currentTimeMillis() - start) < 10000) {
            Integer counter; 
            // need to synch this to avoid multiple put and get
            synchronized (ads) {
                counter = ads.get(adData.getImageUrl());
                if (counter == null) {
                	ads.put(adData.getImageUrl(), 1);
                    counter = 1;
                }
                else if (counter > 2) {
                    // already seen too often, counter stays
                }
                else {
                    // increase counter
                    counter += 1;
                	ads.put(adData.getImageUrl(), counter);
                }
            }
            // For example, the third sighting of the same image URL stores 3 and ends the loop.
            // Later tasks stop on their first hit of that URL.
            if (counter > 2) {
                // this image url came back too often, stop prefetching
                adData = null;
            } else {
                adData = loader.prefetchNextAd(context, adType);
            }
        }
    }
}
