/*
 * Wraps a view that shows one banner ad and forwards its load, failure, click,
 * expand/collapse/close/resize and video callbacks to a single BannerListener. The constructor
 * calls setupListeners, which installs a load callback and an event listener. Those callbacks, the
 * setter and the notify methods all lock on the BannerView instance, so each callback reads the
 * listener and calls it with no swap in between. Child views are added and removed through
 * runOnUiThread, so callers may use attachView and detachView from any thread.
 */
package ads.banner;

import android.content.Context;
import android.view.View;

import app.ads.model.AdFormat;
import app.ads.model.AdResponse;

public class BannerView extends AdSettings {

    /**
     * Callbacks for the host app; each one passes this banner so a single listener can serve
     * several banners.
     */
    public interface BannerListener {
        void onBannerAdLoaded(BannerView banner, AdResponse ad);
        void onBannerAdFailedToLoad(BannerView banner, Exception error);
        void onBannerAdClicked(BannerView banner);
        void onBannerAdExpanded(BannerView banner);
        void onBannerAdCollapsed(BannerView banner);
        void onBannerAdClosed(BannerView banner);
        void onBannerAdResized(BannerView banner);
        void onBannerAdVideoEvent(BannerView banner, int eventType);
    }

    public BannerListener listener;

    public BannerView(Context context) {
        super(context);
        setupListeners();
    }

    /**
     * Synchronized on the same monitor the callbacks hold, so a callback's null check and its call
     * always see the same listener.
     */
    public synchronized void setBannerListener(BannerListener bannerListener) {
        listener = bannerListener;
    }

    public BannerListener getBannerListener() {
        return listener;
    }

    /**
     * Runs from the constructor, so the callbacks are in place before any load can report back.
     */
    public final void setupListeners() {
        loadListener = new AdSlot() {
            @Override
            public void onAdLoaded(AdResponse responseInfo) {
                // The lock keeps the listener from being replaced between the null check and the
                // call.
                synchronized(BannerView.this) {
                    if (listenerOf(BannerView.this) != null) {
                        listenerOf(BannerView.this).onBannerAdLoaded(BannerView.this, responseInfo);
                    }
                }
            }

            @Override
            public void onAdFailed(Exception error) {
                synchronized(BannerView.this) {
                    if (listenerOf(BannerView.this) != null) {
                        listenerOf(BannerView.this).onBannerAdFailedToLoad(BannerView.this, error);
                    }
                }
            }
        };

        this.addEventListener(new EventListener() {
            // Remembers whether an expand was reported, so a collapse is only sent after an
            // expand.
            private boolean expanded = false;

            @Override
            public void onEvent(EventInfo event) {
                synchronized(BannerView.this) {
                    // Event codes: 0 = expanded, 1 = collapsed, 2 = closed, 3 = resized.
                    switch (event.getType()) {
                        case 0:
                            expanded = true;
                            if (listenerOf(BannerView.this) != null) {
                                listenerOf(BannerView.this).onBannerAdExpanded(BannerView.this);
                            }
                            break;
                        case 1:
                            // Event 1 with no earlier event 0 sends nothing, but expanded is still
                            // reset to false below.
                            if (expanded) {
                                if (listenerOf(BannerView.this) != null) {
                                    listenerOf(BannerView.this).onBannerAdCollapsed(BannerView.this);
                                }
                            }
                            expanded = false;
                            break;
                        case 2:
                            if (listenerOf(BannerView.this) != null) {
                                listenerOf(BannerView.this).onBannerAdClosed(BannerView.this);
                            }
                            break;
                        case 3:
                            if (listenerOf(BannerView.this) != null) {
                                listenerOf(BannerView.this).onBannerAdResized(BannerView.this);
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Static accessor used by the anonymous callbacks to read the listener field of the enclosing
     * banner.
     */
    public static BannerListener listenerOf(BannerView instance) {
        return instance.listener;
    }

    @Override
    public void attachView(final View view) {
        // Null views are ignored, and the add is posted to the UI thread instead of running on the
        // caller's thread.
        if (view != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addView(view);
                }
            });
        }
    }

    @Override
    public void detachView(final View view) {
        if (view != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The removal runs later on the UI thread, so it checks that the view is still
                    // a child at that moment.
                    if (indexOfChild(view) > -1) {
                        removeView(view);
                    }
                }
            });
        }
    }

    @Override
    public AdFormat getExpectedFormatType() {
        return AdFormat.BANNER;
    }

    public void setRefreshInterval(int refreshIntervalSeconds) {
        setRefreshIntervalImpl(refreshIntervalSeconds);
    }

    @Override
    public void setParallaxOffset(int parallaxOffsetPercent) {
        super.setParallaxOffset(parallaxOffsetPercent);
    }

    @Override
    public void setParallaxMarginTop(int topMargin) {
        super.setParallaxMarginTop(topMargin);
    }

    @Override
    public void setParallaxMarginBottom(int bottomMargin) {
        super.setParallaxMarginBottom(bottomMargin);
    }

    /**
     * The superclass handling runs first, then the listener hears about the click while the lock
     * is held.
     */
    @Override
    public synchronized void notifyClicked() {
        super.notifyClicked();

        if (listener != null) {
            listener.onBannerAdClicked(this);
        }
    }

    @Override
    public synchronized void notifyVideoEvent(int eventId) {
        if (listener != null) {
            listener.onBannerAdVideoEvent(this, eventId);
        }

        // Event 0 also ends the video event, and this happens only after the listener has been
        // told.
        if (eventId == 0) {
            finishVideoEvent();
        }
    }
}
