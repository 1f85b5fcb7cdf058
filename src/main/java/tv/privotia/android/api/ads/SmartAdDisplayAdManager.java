/*
 * Requests ads from an ad SDK for whichever screen is registered as the callback, and hands the
 * results back either by parking a loaded BannerView in a per-fragment map or by passing the
 * screen a runnable that shows an interstitial. setCallback drives everything: it ignores
 * re-registration of an equal callback, starts an interstitial load, then tries a parallax banner
 * and requests a standard banner only if the parallax path declines. Each load captures the screen
 * only through a WeakReference and posts its SDK work to the main-thread handler. On success it
 * stores a ShowableAdInfo under a Type and posts onAdReady. mAdsForFragments is guarded by its own
 * monitor, and getAdForFragment removes an entry as it reads it, so each stored ad is handed out
 * once.
 */
package tv.privotia.android.api.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import app.ads.model.AdResponse;
import app.ads.model.PlacementSpec;
import ads.banner.BannerView;
import ads.banner.InterstitialAd;
import ads.util.AdConfigs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.WeakHashMap;

import tv.privotia.android.gui.App;

/**
 * Serves banners, parallax banners and interstitials to screens that implement DisplayAdCallback.
 * Loaded banners wait here per fragment and type until the fragment collects them with
 * getAdForFragment or removes its callback.
 */
public class SmartAdDisplayAdManager extends DisplayAdManager {
    /**
     * Banner view creation, SDK load calls and onAdReady notifications are all posted through this
     * handler, so they run on the main thread whichever thread called setCallback.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The one currently registered screen, held strongly, unlike the WeakReferences that the load
     * tasks capture. setCallback replaces it, and removeCallback clears it only when given an
     * equal callback.
     */
    public DisplayAdCallback mCallback;

    /**
     * Created eagerly when the class is first loaded, so the constructor's SDK configuration and
     * its App.getInstance() call happen at that moment.
     */
    public static SmartAdDisplayAdManager ourInstance = new SmartAdDisplayAdManager();
    public static SmartAdDisplayAdManager getInstance() {
        return ourInstance;
    }

    /**
     * An AdConfigs.ConfigurationException thrown during setup is ignored, so construction always completes even when setup
     * fails.
     */
    public SmartAdDisplayAdManager() {
        try {
            // The numeric id passed here is the same one every PlacementSpec below passes as its
            // first argument.
            AdConfigs.getConfig().configure(App.getInstance(), 199990, "https://mobile.smartadserver.com");
            AdConfigs.getConfig().setLoggingEnabled(true);
        }catch (AdConfigs.ConfigurationException ex) {

        }
    }


    /**
     * Holds ads that have loaded but not yet been collected, keyed by fragment and then by Type.
     * Each Type holds at most one ad, and a newer load of the same Type overwrites it. The weak
     * keys let a fragment's entry disappear once the fragment is garbage-collected, even if
     * removeCallback is never called. Every access synchronizes on this map because both the
     * public methods and the SDK listeners reach it.
     */
    @SuppressLint("UseSparseArrays")
    final public WeakHashMap<Fragment, HashMap<Type, ShowableAdInfo>> mAdsForFragments = new WeakHashMap<>();

    @Override
    public ShowableAdInfo getAdForFragment(Fragment f, Type type) {
        synchronized (mAdsForFragments) {
            HashMap<Type, ShowableAdInfo> adsMap = mAdsForFragments.get(f);
            if (adsMap == null) return null;
            // remove rather than get: a second call for the same fragment and type returns null
            // until another ad of that type loads. It also returns null when the fragment has no
            // map at all.
            ShowableAdInfo adInfo = adsMap.remove(type);
            return adInfo;
        }
    }

    @Override
    public boolean isCurrentCallback(Fragment f) {
        // Compares references, so this is true only for the exact object that was registered, not
        // for one that is merely equal.
        return mCallback == f;
    }

    @Override
    public void removeCallback(DisplayAdCallback callback) {
        // A screen that is no longer current can be removed without clearing a newer registration.
        if (mCallback != null && mCallback.equals(callback)) {
            mCallback = null;
        }
        // The fragment's pending ads are dropped whether or not it was the current callback.
        if (callback instanceof Fragment) {
            synchronized (mAdsForFragments) {
                mAdsForFragments.remove(callback);
            }
        }
    }

    @Override
    public void setCallback(DisplayAdCallback callback, String slotId, Page page) {
        // Passing an equal callback again returns before any new load, so repeated registration
        // does not duplicate requests.
        if (callback != null && callback.equals(mCallback)) {
            return;
        }
        mCallback = callback;
        loadInterstitial(callback, slotId, page);
        // loadParallaxBanner returns true as soon as its delayed load is scheduled. The standard
        // banner is requested here only when the parallax path declines at once: no activity,
        // landscape orientation, or no parallax config. A parallax request that fails later falls
        // back from its own listener instead.
        if(! loadParallaxBanner(callback, slotId, page)){
            loadBanner(callback, slotId, page);
        }
    }

    /**
     * Looks up the standard banner config and does nothing when there is none. Otherwise it builds
     * a BannerView on the main thread. A successful load stores the view under Type.MMA, while
     * onAdReady reports banner.getType().
     */
    private void loadBanner(DisplayAdCallback callback, final String slotId, Page page) {
        // Only a weak reference is captured, so the pending task and the listener do not keep the
        // screen alive. Each later stage re-reads it and stops when it has been cleared.
        final WeakReference<DisplayAdCallback> myCallback = new WeakReference<>(callback);
        final SmartAdBanner banner = SmartAdAdManger.getInstance().getBanner(slotId, page);
        if (banner == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DisplayAdCallback callback = myCallback.get();
                if(callback == null) {
                    return;
                }
                Activity activity = callback.getMyActivity();
                // If the screen was collected or has no activity by the time the posted task runs,
                // no view is created and no request is made.
                if(activity == null) {
                    return;
                }
                final BannerView bannerView = new BannerView(activity);
                bannerView.setBannerListener(new BannerView.BannerListener() {
                    @Override
                    public void onBannerAdLoaded(BannerView loadedView, AdResponse adResponse) {
                        ShowableAdInfo show = new ShowableAdInfo(bannerView, banner.getType(), banner.getEntryId(), banner.getSlotId(), banner.getCdefId(), slotId != null);
                        synchronized (mAdsForFragments) {
                            DisplayAdCallback c = myCallback.get();
                            // Only a Fragment can collect ads through getAdForFragment, so a
                            // non-fragment callback gets nothing stored here. The onAdReady post
                            // below still runs for it.
                            if (c instanceof Fragment) {
                            Fragment f = (Fragment)c;
                            HashMap<Type, ShowableAdInfo> adMap = mAdsForFragments.get(f);
                            if (adMap == null) {
                                adMap = new HashMap<>();
                                mAdsForFragments.put(f, adMap);
                            }
                            adMap.put(Type.MMA, show);
                            }
                        }
                        // call back
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The weak reference is read again when the notification runs.
                                // Because the notification is posted after the map update, the ad
                                // is already stored when onAdReady arrives.
                                DisplayAdCallback c = myCallback.get();
                                if (c != null) {
                                    c.onAdReady(banner.getType());
                                }
                            }
                        });
                    }

                    @Override
                    public void onBannerAdVideoEvent(BannerView bannerView, int i) {

                    }

                    // A standard banner that fails to load is ignored: nothing is stored and
                    // onAdReady is never called.
                    @Override
                    public void onBannerAdFailedToLoad(BannerView bannerView, Exception e) {

                    }

                    @Override
                    public void onBannerAdClosed(BannerView bannerView) {

                    }

                    @Override
                    public void onBannerAdClicked(BannerView bannerView) {

                    }

                    @Override
                    public void onBannerAdExpanded(BannerView bannerView) {

                    }

                    @Override
                    public void onBannerAdCollapsed(BannerView bannerView) {

                    }

                    @Override
                    public void onBannerAdResized(BannerView bannerView) {

                    }
                });
                // The spec combines the fixed id with the config's page and format ids and passes
                // an empty fourth argument.
                PlacementSpec spec = new PlacementSpec(199990, banner.getPageId(), banner.getFormatId(), "");
                bannerView.loadAd(spec);
            }
        });
    }

    /**
     * Follows the same steps as loadBanner, but takes its config from getBannerMR and stores the
     * loaded view under Type.MMA_MR.
     */
    private void loadBannerMR(DisplayAdCallback callback, final String slotId, Page page) {
        final WeakReference<DisplayAdCallback> myCallback = new WeakReference<>(callback);
        final SmartAdBanner banner = SmartAdAdManger.getInstance().getBannerMR(slotId, page);
        if (banner == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DisplayAdCallback callback = myCallback.get();
                if(callback == null) {
                    return;
                }
                Activity activity = callback.getMyActivity();
                if(activity == null) {
                    return;
                }
                final BannerView bannerView = new BannerView(activity);
                bannerView.setBannerListener(new BannerView.BannerListener() {
                    @Override
                    public void onBannerAdLoaded(BannerView loadedView, AdResponse adResponse) {
                        ShowableAdInfo show = new ShowableAdInfo(bannerView, banner.getType(), banner.getEntryId(), banner.getSlotId(), banner.getCdefId(), slotId != null);
                        synchronized (mAdsForFragments) {
                            DisplayAdCallback c = myCallback.get();
                            if (c instanceof Fragment) {
                                Fragment f = (Fragment)c;
                                HashMap<Type, ShowableAdInfo> adMap = mAdsForFragments.get(f);
                                if (adMap == null) {
                                    adMap = new HashMap<>();
                                    mAdsForFragments.put(f, adMap);
                                }
                                adMap.put(Type.MMA_MR, show);
                            }
                        }
                        // call back
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                DisplayAdCallback c = myCallback.get();
                                if (c != null) {
                                    c.onAdReady(banner.getType());
                                }
                            }
                        });
                    }

                    @Override
                    public void onBannerAdVideoEvent(BannerView bannerView, int i) {

                    }

                    // As with the standard banner, a failure here leaves no entry and sends no
                    // notification.
                    @Override
                    public void onBannerAdFailedToLoad(BannerView bannerView, Exception e) {

                    }

                    @Override
                    public void onBannerAdClosed(BannerView bannerView) {

                    }

                    @Override
                    public void onBannerAdClicked(BannerView bannerView) {

                    }

                    @Override
                    public void onBannerAdExpanded(BannerView bannerView) {

                    }

                    @Override
                    public void onBannerAdCollapsed(BannerView bannerView) {

                    }

                    @Override
                    public void onBannerAdResized(BannerView bannerView) {

                    }
                });
                PlacementSpec spec = new PlacementSpec(199990, banner.getPageId(), banner.getFormatId(), "");
                bannerView.loadAd(spec);
            }
        });
    }

    /**
     * Returns without loading when the callback or its activity is null, or when no interstitial
     * config exists. The try covers only work done on the calling thread, so an exception there is
     * swallowed and setCallback still goes on to the banners. The load() posted to the handler
     * runs later, outside this try.
     */
    private void loadInterstitial(DisplayAdCallback callback,String slotId, Page page){
        try {
            Activity interAc;
            if (callback == null) interAc = null;
            else interAc = callback.getMyActivity();

            if (interAc == null) {
                return;
            }

            final SmartAdBanner interstitial = SmartAdAdManger.getInstance().getInterstitial(slotId, page);
            if(interstitial==null) return ;
            final PlacementSpec spec = new PlacementSpec(199990, interstitial.getPageId(), interstitial.getFormatId(), "");
            final InterstitialAd mInterstitialManager = new InterstitialAd(interAc, spec);
            // Both listener methods that notify the screen check this reference first, so a screen
            // that has been collected receives nothing.
            final WeakReference<DisplayAdCallback> callbackRef = new WeakReference<>(callback);
            mInterstitialManager.setListener(new InterstitialAd.InterstitialAdListener() {
                @Override
                public void onInterstitialAdLoaded(InterstitialAd interstitialAd, AdResponse adResponse) {
                    if (callbackRef.get() != null) {
                        // The callback decides when to show the interstitial; running the passed
                        // runnable calls show() on it.
                        callbackRef.get().onInterstitialLoaded(new ShowIntersitialRunnable(interstitialAd));
                    }
                }

                // Load and show failures produce no callback, so the screen never learns that an
                // interstitial failed. Only onInterstitialAdLoaded and onInterstitialAdDismissed
                // reach it.
                @Override
                public void onInterstitialAdFailedToLoad(InterstitialAd interstitialAd, Exception e) {

                }

                @Override
                public void onInterstitialAdShown(InterstitialAd interstitialAd) {

                }

                @Override
                public void onInterstitialAdVideoEvent(InterstitialAd interstitialAd, int i) {

                }

                @Override
                public void onInterstitialAdFailedToShow(InterstitialAd interstitialAd, Exception e) {

                }

                @Override
                public void onInterstitialAdClicked(InterstitialAd interstitialAd) {

                }

                @Override
                public void onInterstitialAdDismissed(InterstitialAd interstitialAd) {
                    // A dismissal is reported through onInterstitialClose, so the screen can
                    // resume after the interstitial it showed.
                    if (callbackRef.get() != null) {
                        callbackRef.get().onInterstitialClose();
                    }
                }
            });
            // load() runs on the main looper, after the listener has been attached.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mInterstitialManager.load();
                }
            });
        }catch (Exception ex){

        }
    }

    /**
     * Expects a non-null callback, because it calls getMyActivity() on it directly. It returns
     * false, so the caller requests a standard banner, when there is no activity, the device is in
     * landscape, or no parallax config exists. It returns true once the delayed request is
     * scheduled, even though the request may still fail later.
     */
    private boolean loadParallaxBanner(DisplayAdCallback callback, final String slotId, Page page) {
        Activity parallaxAc = callback.getMyActivity();

        if(parallaxAc==null){
            return false;
        }else if (parallaxAc.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            return false;

        } else {

            final WeakReference<DisplayAdCallback> myCallback = new WeakReference<>(callback);

            final SmartAdBanner banner = SmartAdAdManger.getInstance().getParallaxBanner(slotId, page);
            if (banner == null) {
                return false;
            }
            // The activity and the callback are read again after the 500 ms delay, so a screen
            // that left in the meantime stops the request.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final DisplayAdCallback callback = myCallback.get();
                    if (callback == null) {
                        return;
                    }
                    final Activity activity = callback.getMyActivity();
                    if (activity == null) {
                        return;
                    }
                    final BannerView bannerView = new BannerView(activity);
                    bannerView.setBannerListener(new BannerView.BannerListener() {
                        @Override
                        public void onBannerAdLoaded(BannerView loadedView, AdResponse adResponse) {
                            adResponse.getPrimaryCreative();
                            // Unlike the standard banner, this entry also carries the response's
                            // width and height.
                            ShowableAdInfo show = new ShowableAdInfo(bannerView, banner.getType(), banner.getEntryId(), banner.getSlotId(), banner.getCdefId(), slotId != null, adResponse.width, adResponse.height);
                            DisplayAdCallback c = myCallback.get();

                            // Here onAdReady is posted only inside this Fragment branch. A
                            // non-fragment callback therefore gets no notification for a parallax
                            // ad, whereas loadBanner notifies it anyway.
                            if (c instanceof Fragment) {
                            Fragment f = (Fragment)c;
                            synchronized (mAdsForFragments) {
                                HashMap<Type, ShowableAdInfo> adMap = mAdsForFragments.get(f);
                                if (adMap == null) {
                                    adMap = new HashMap<>();
                                    mAdsForFragments.put(f, adMap);
                                }
                                    adMap.put(Type.Parallax, show);
                                }
                            // call back
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DisplayAdCallback c = myCallback.get();
                                    if (c != null) {
                                        c.onAdReady(banner.getType());
                                    }
                                }
                            });
                            }
                        }

                        @Override
                        public void onBannerAdVideoEvent(BannerView bannerView, int i) {

                        }

                        @Override
                        public void onBannerAdFailedToLoad(BannerView bannerView, Exception e) {
                            // This is the only fallback once the method has already returned true.
                            // For example, in portrait with a parallax config, a failed request
                            // with a non-null slotId and a live screen calls loadBanner, whose
                            // result lands under Type.MMA. With a null slotId, nothing is retried.
                            DisplayAdCallback c = myCallback.get();
                            if (slotId != null && c != null) {
                                loadBanner(c, slotId, page);
                            }

                        }

                        @Override
                        public void onBannerAdClosed(BannerView bannerView) {

                        }

                        @Override
                        public void onBannerAdClicked(BannerView bannerView) {

                        }

                        @Override
                        public void onBannerAdExpanded(BannerView bannerView) {

                        }

                        @Override
                        public void onBannerAdCollapsed(BannerView bannerView) {

                        }

                        @Override
                        public void onBannerAdResized(BannerView bannerView) {

                        }
                    });
                    // The container is attached only when the screen supplies one.
                    FrameLayout flayout = callback.getExpandParentContainer();
                    if(flayout!=null) {
                        bannerView.setExpandParentContainer(flayout);
                    }
                    PlacementSpec banner_spec = new PlacementSpec(199990, banner.getPageId(), banner.getFormatId(), "");
                    bannerView.loadAd(banner_spec);
                }
            },500);
            return true;
        }
    }

    /**
     * A static nested class, so it holds no reference to the manager. It keeps the InterstitialAd
     * reachable for as long as the screen keeps the runnable.
     */
    public static class ShowIntersitialRunnable implements Runnable {

        public InterstitialAd mInterstitialManager;

        public ShowIntersitialRunnable(InterstitialAd mgr) {
            mInterstitialManager = mgr;
        }

        @Override
        public void run() {
            // Runs on whatever thread executes the runnable, because nothing here posts to the
            // main looper.
            mInterstitialManager.show();
        }

    }

}
