/*
 * Wraps an ad view that loads a full-screen ad for one placement and later shows it, either by
 * starting SASInterstitialActivity or by displaying it in place. Loading goes through
 * InterstitialView.loadAd, whose ShowOnLoadListener stores itself as loadCallback and sets
 * expiryTime from the response TTL. isReady needs both, so a show only works after a load and
 * before expiry. Showing sets the busy flag, and postShow runs displayAd on the view's handler,
 * which may block on stateListener until an event of type 0 or cleanup wakes it. Load results and
 * state events go to one InterstitialAdListener; an event of type 2 clears busy and finishes any
 * open activity.
 */
package ads.banner;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.smartadserver.android.library.ui.SASInterstitialActivity;

import app.error.SdkInitException;
import app.mediation.AdNetwork;
import app.ads.model.AdCreative;
import app.ads.model.AdFormat;
import app.ads.model.AdResponse;
import app.ads.model.PlacementSpec;
import ads.mraid.controller.MraidController;
import ads.network.NetworkHandler;
import ads.util.Logger;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class InterstitialAd {
    public static final String TAG = "e";
    /**
     * Busy flag, accessed through the synchronized isBusy/setBusy. showAd sets it when an ad is
     * ready, and it is cleared by an event of type 2 or by a show failure while busy.
     */
    public boolean showing;
    public PlacementSpec placement;
    public InterstitialAd.InterstitialView adView;
    public InterstitialAdListener listener;
    /**
     * Time in milliseconds as used by currentTimeMillis, and zero until the first load, so isReady
     * is false before then. Example: a TTL of 60000 loaded at time 1000 gives 61000.
     */
    public long expiryTime;
    // Views handed over to SASInterstitialActivity, keyed by the "InterstitialId" extra.
    public static HashMap<Long, InterstitialAd.InterstitialView> viewsById = new HashMap<>();

    /**
     * The null check runs before the view is built, so placement is never null in a constructed
     * instance.
     */
    public InterstitialAd(Context context, PlacementSpec placement) {
        this.showing = false;
        if (placement == null) {
            throw new IllegalArgumentException("The SASAdPlacement object can not be null");
        } else {
            this.placement = placement;
            this.adView = this.createView(context);
        }
    }

    public InterstitialAd.InterstitialView createView(Context context) {
        return new InterstitialAd.InterstitialView(context);
    }

    /**
     * Passes a null delegate, so the ShowOnLoadListener wrapper forwards nothing itself.
     */
    public void loadAd(AdNetwork network) {
        this.adView.loadAd(this.placement, null, false, network);
    }

    public void load() {
        this.loadAd((AdNetwork)null);
    }

    /**
     * True only while a loaded, not yet shown ad exists and the current time is strictly before
     * expiryTime. loadCallback is set in onAdLoaded and cleared at the end of postShow.
     */
    public boolean isReady() {
        return this.adView.loadCallback != null && System.currentTimeMillis() < this.expiryTime;
    }

    /**
     * While a show is in progress the call is ignored, and no failure callback is fired.
     */
    public void show() {
        if (!this.isBusy()) {
            this.adView.showAd(true);
        }

    }

    public synchronized void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized on this InterstitialAd, the same monitor the listener calls hold, so the flag
     * is seen consistently across threads.
     */
    public final synchronized boolean isBusy() {
        return this.showing;
    }

    public final synchronized void setBusy(boolean showing) {
        this.showing = showing;
    }

    /**
     * Load, shown, dismissed and failure callbacks are made while holding the InterstitialAd lock.
     * The click and video event callbacks hold the view's lock instead.
     */
    public interface InterstitialAdListener {
        void onInterstitialAdLoaded(InterstitialAd ad, AdResponse adResponse);

        void onInterstitialAdFailedToLoad(InterstitialAd ad, Exception error);

        void onInterstitialAdShown(InterstitialAd ad);

        void onInterstitialAdFailedToShow(InterstitialAd ad, Exception error);

        void onInterstitialAdDismissed(InterstitialAd ad);

        void onInterstitialAdClicked(InterstitialAd ad);

        void onInterstitialAdVideoEvent(InterstitialAd ad, int event);
    }

    public class InterstitialView extends AdSettings {
        public AdSettings.EventListener stateListener;
        public Timer timer;
        /**
         * Non-null means an ad has loaded and has not yet gone through postShow.
         */
        public InterstitialAd.InterstitialView.ShowOnLoadListener loadCallback = null;
        /**
         * Placement of the last load request. A repeated load compares against it to choose
         * between reporting success and reporting an error.
         */
        public PlacementSpec pendingPlacement = null;
        public FrameLayout parentContainer = null;
        /**
         * Cleared by closeActivityOf before finish is called, so a second call does nothing.
         */
        public SASInterstitialActivity activity = null;
        /**
         * True when the loaded response has a primary creative. It blocks the shown callback,
         * forces in-place display, and holds back the dismissed callback until ended is true.
         */
        public boolean mraidAd = false;
        public boolean ended = false;

        public InterstitialView(Context context) {
            super(context);
            this.initListeners(context);
        }

        public final void initListeners(Context context) {
            // Only event types 0 and 2 are handled; every other type is ignored.
            this.stateListener = new AdSettings.EventListener() {
                public synchronized void onEvent(AdSettings.EventInfo event) {
                    int type = event.getType();
                    switch(type) {
                        case 0:
                            // Wakes a displayAd call waiting on this same monitor after it asked
                            // the MRAID controller to expand.
                            synchronized(InterstitialView.this.stateListener) {
                                InterstitialView.this.stateListener.notifyAll();
                            }

                            synchronized(InterstitialAd.this) {
                                if (InterstitialAd.this.listener != null && !InterstitialView.this.mraidAd) {
                                    InterstitialAd.this.listener.onInterstitialAdShown(InterstitialAd.this);
                                }
                            }
                            break;
                        case 2:
                            // Busy is cleared before the listener runs, so a show() made from
                            // inside onInterstitialAdDismissed is not ignored.
                            InterstitialAd.this.setBusy(false);
                            synchronized(InterstitialAd.this) {
                                if (InterstitialAd.this.listener != null && (!InterstitialView.this.mraidAd || InterstitialView.this.ended)) {
                                    InterstitialAd.this.listener.onInterstitialAdDismissed(InterstitialAd.this);
                                }
                            }

                            // Runs after the listener is notified, whether or not the dismissed
                            // callback was sent.
                            InterstitialView.this.closeActivityOf();
                    }

                }
            };
            this.addEventListener(this.stateListener);
            // Relays load results to the listener; a failure also finishes any open activity.
            this.loadListener = new AdSlot() {
                public void onAdLoaded(AdResponse adResponse) {
                    synchronized(InterstitialAd.this) {
                        if (InterstitialAd.this.listener != null) {
                            InterstitialAd.this.listener.onInterstitialAdLoaded(InterstitialAd.this, adResponse);
                        }

                    }
                }

                public void onAdFailed(Exception error) {
                    synchronized(InterstitialAd.this) {
                        if (InterstitialAd.this.listener != null) {
                            InterstitialAd.this.listener.onInterstitialAdFailedToLoad(InterstitialAd.this, error);
                        }
                    }

                    InterstitialView.this.closeActivityOf();
                }
            };
        }

        /**
         * When an ad is already ready, no new request is made. The same placement (by equals)
         * reports loaded again with the current response. A different placement reports an
         * IllegalStateException through the failure callback rather than throwing it. Otherwise
         * the placement is recorded and the load starts with false passed to the superclass.
         */
        public void loadAd(PlacementSpec placement, AdSlot adListener, boolean flag, AdNetwork network) {
            if (InterstitialAd.this.isReady()) {
                synchronized(InterstitialAd.this) {
                    if (InterstitialAd.this.listener != null) {
                        if (placement.equals(this.pendingPlacement)) {
                            InterstitialAd.this.listener.onInterstitialAdLoaded(InterstitialAd.this, this.getCurrentAdElement());
                        } else {
                            IllegalStateException error = new IllegalStateException("An ad was already loaded on a different placement,you need to show it before trying to load a new one");
                            InterstitialAd.this.listener.onInterstitialAdFailedToLoad(InterstitialAd.this, error);
                        }
                    }
                }
            } else {
                this.pendingPlacement = placement;
                super.loadAd(placement, new InterstitialAd.InterstitialView.ShowOnLoadListener(adListener), false, network);
            }
        }

        /**
         * Notifies first. Then, only if a show had marked this busy, it clears the flag and calls
         * reset so a failed show does not leave the ad stuck as busy.
         */
        public final synchronized void onShowFailed(Exception error) {
            synchronized(InterstitialAd.this) {
                if (InterstitialAd.this.listener != null) {
                    InterstitialAd.this.listener.onInterstitialAdFailedToShow(InterstitialAd.this, error);
                }

                if (InterstitialAd.this.isBusy()) {
                    InterstitialAd.this.setBusy(false);
                    this.reset();
                }

            }
        }

        /**
         * Every video event is forwarded. Event 0 also calls onDisplayStarted, which this class
         * leaves empty.
         */
        public synchronized void onVideoEvent(int event) {
            if (InterstitialAd.this.listener != null) {
                InterstitialAd.this.listener.onInterstitialAdVideoEvent(InterstitialAd.this, event);
            }

            if (event == 0) {
                this.onDisplayStarted();
            }

        }

        public void refresh() {
            super.refresh();
            this.reset();
        }

        public AdFormat getExpectedFormatType() {
            return AdFormat.INTERSTITIAL;
        }

        public synchronized void handleClick() {
            super.handleClick();
            if (InterstitialAd.this.listener != null) {
                InterstitialAd.this.listener.onInterstitialAdClicked(InterstitialAd.this);
            }

        }

        public void onDisplayStarted() {
        }

        public void onDisplayCompleted() {
        }

        /**
         * The notifyAll lets a displayAd call blocked in wait() return even if no event of type 0
         * ever arrives. Then any auto-close timer is cancelled.
         */
        public void cleanup() {
            super.cleanup();
            synchronized(this.stateListener) {
                this.stateListener.notifyAll();
            }

            this.stopTimer();
        }

        public final void stopTimer() {
            if (this.timer != null) {
                this.timer.cancel();
                Logger.log(InterstitialAd.TAG, "cancel timer");
            }

        }

        /**
         * When the current ad has a primary creative, the superclass ratio is replaced: 1.0 if the
         * MRAID state is "expanded", otherwise 0.0. Example: state "default" gives 0.0.
         */
        public double getVisibleRatio() {
            double ratio = super.getVisibleRatio();
            AdResponse currentAd = this.getCurrentAdElement();
            if (currentAd != null && currentAd.getPrimaryCreative() != null) {
                String state = this.getMRAIDController().getState();
                if (state != null && "expanded".equals(state)) {
                    ratio = 1.0D;
                } else {
                    ratio = 0.0D;
                }
            }

            return ratio;
        }

        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Always passes true for changed, whatever the caller passed.
            super.onLayout(true, left, top, right, bottom);
        }

        /**
         * The activity path is taken only when requested, the ad is not muted and it is not an
         * MRAID ad. Example: useActivity true, muted false, mraidAd true goes to postShow. If
         * nothing is ready, busy is left unset and onShowFailed is reported.
         */
        public void showAd(boolean useActivity) {
            if (InterstitialAd.this.isReady()) {
                InterstitialAd.this.setBusy(true);
                AdResponse currentAd = this.getCurrentAdElement();
                boolean muted = currentAd != null ? currentAd.isMuted() : false;
                useActivity = useActivity && !muted && !this.mraidAd;
                if (useActivity) {
                    Intent intent = new Intent(this.getContext(), SASInterstitialActivity.class);
                    intent.addFlags(268435456);
                    // An identity hash is used as the key, so showing the same view again
                    // overwrites its earlier entry.
                    long viewId = (long) System.identityHashCode(this);
                    InterstitialAd.viewsById.put(viewId, this);
                    // Saved so closeActivityOf can restore it as the expand parent container.
                    this.parentContainer = this.getExpandParentContainer();
                    intent.putExtra("InterstitialId", viewId);
                    this.getContext().startActivity(intent);
                } else {
                    this.postShow();
                }
            } else {
                this.onShowFailed(new SdkInitException("No interstitial ad to show or the ad has expired.You need to call loadAd() first"));
            }

        }

        public boolean isInterstitial() {
            return true;
        }

        public void addToParent(View view) {
        }

        public void removeFromParent(View view) {
        }

        public void expand(String url, int width, int height, int offsetX, int offsetY, boolean customClose, boolean allowOffscreen, boolean resize, String closePosition, boolean modal) {
            // Always passes false for modal.
            super.expand(url, width, height, offsetX, offsetY, customClose, allowOffscreen, resize, closePosition, false);
        }

        /**
         * The field is cleared before finish, so a re-entrant call sees null and cannot finish the
         * activity twice.
         */
        public final void closeActivityOf() {
            if (this.activity != null) {
                SASInterstitialActivity currentActivity = this.activity;
                this.activity = null;
                this.setExpandParentContainer(this.parentContainer);
                currentActivity.finish();
            }

        }

        public final void finishShowOf() {
            // Calls the superclass versions directly, bypassing the empty overrides in this class.
            super.onDisplayStarted();
            super.onDisplayCompleted();
        }

        public final void postShow() {
            // Runs on the handler. loadCallback is cleared at the end whether display worked or
            // failed, so isReady turns false and the same ad cannot be shown twice. A non-MRAID ad
            // finishes its display at once. An MRAID ad gets a click callback on its creative's
            // network handler when one exists.
            this.handler.post(new Runnable() {
                public void run() {
                    try {
                        InterstitialView.this.loadCallback.displayAd(false);
                        if (InterstitialView.this.mraidAd) {
                            AdResponse currentAd = InterstitialView.this.getCurrentAdElement();
                            NetworkHandler networkHandler = null;
                            if (currentAd != null) {
                                AdCreative creative = currentAd.getPrimaryCreative();
                                if (creative != null) {
                                    networkHandler = creative.getNetwork();
                                }
                            }

                            if (networkHandler != null) {
                                networkHandler.setClickCallback(new NetworkHandler.ClickCallback() {
                                });
                            }
                        } else {
                            InterstitialView.this.finishShowOf();
                        }
                    } catch (SdkInitException error) {
                        InterstitialView.this.onShowFailed(error);
                    }

                    InterstitialView.this.loadCallback = null;
                }
            });
        }

        /**
         * Wraps the caller's delegate. It marks the view as ready on load and holds back delegate
         * exceptions until display.
         */
        public class ShowOnLoadListener implements AdSlot {
            public AdSlot delegate;
            /**
             * RuntimeException thrown by the delegate's onAdLoaded. It is stored so the load
             * bookkeeping finishes, and is rethrown at the end of displayAd.
             */
            public RuntimeException pendingError;

            public ShowOnLoadListener(AdSlot delegate) {
                this.delegate = delegate;
            }

            public void onAdLoaded(AdResponse adResponse) {
                Logger.log(InterstitialAd.TAG, "adLoadingCompleted in interstitial");

                InterstitialView.this.loadCallback = this;
                AdResponse currentAd = InterstitialView.this.getCurrentAdElement();
                if (currentAd != null) {
                    InterstitialView.this.mraidAd = currentAd.getPrimaryCreative() != null;
                }

                long ttl = adResponse.getTtl();
                // The TTL is added to the current time in milliseconds. Every later isReady check
                // compares against this value.
                InterstitialAd.this.expiryTime = ttl + System.currentTimeMillis();
                this.forwardLoaded(adResponse);
            }

            public final void forwardLoaded(AdResponse adResponse) {
                try {
                    if (this.delegate != null) {
                        this.delegate.onAdLoaded(adResponse);
                    }
                } catch (RuntimeException error) {
                    this.pendingError = error;
                }

            }

            public void onAdFailed(Exception error) {
                if (this.delegate != null) {
                    this.delegate.onAdFailed(error);
                }

            }

            /**
             * Throws before changing visibility if there is no expand parent view. When
             * forwardLoad is true, the loaded result is sent to the delegate again.
             */
            public void displayAd(boolean forwardLoad) throws SdkInitException {
                if (InterstitialView.this.getExpandParentView() == null) {
                    throw new SdkInitException("Interstitial view could not be displayed. Ensure either that the parent Activity is passed to its constructor or that this interstitial is part of the UI hierarchy ");
                }

                if (forwardLoad) {
                    this.forwardLoaded(InterstitialView.this.currentAdResponse);
                }

                final MraidController mraidController = InterstitialView.this.getMRAIDController();
                // The visibility change goes through runOnUiThread because this method runs on the
                // handler posted by postShow.
                InterstitialView.this.runOnUiThread(new Runnable() {
                    public void run() {
                        InterstitialView.this.setVisibility(View.VISIBLE);
                    }
                });
                // Blocks until the state listener reports the ad as shown or the view is cleaned up.
                synchronized(InterstitialView.this.stateListener) {
                    // Waits only when a controller exists and its state is non-null and not
                    // "expanded". A null state skips both expand and the wait.
                    if (mraidController != null) {
                        String state = mraidController.getState();
                        if (state != null && !"expanded".equals(state)) {
                            mraidController.expand();

                            try {
                                InterstitialView.this.stateListener.wait();
                            } catch (InterruptedException error) {
                                error.printStackTrace();
                            }
                        }
                    }
                }

                // The auto-close is set up only if the ad ended up expanded and the response
                // timeout is positive. Timer.schedule takes milliseconds: a timeout of 5000 closes
                // the ad 5 seconds later unless it is already closed. stopTimer runs first, so at
                // most one close stays pending.
                if (mraidController != null && "expanded".equals(mraidController.getState())) {
                    int timeout;
                    if (InterstitialView.this.currentAdResponse != null) {
                        timeout = InterstitialView.this.currentAdResponse.getTimeout();
                    } else {
                        timeout = 0;
                    }

                    if (timeout > 0) {
                        InterstitialView.this.stopTimer();
                        final Timer closeTimer = new Timer();
                        InterstitialView.this.timer = closeTimer;
                        closeTimer.schedule(new TimerTask() {
                            public void run() {
                                if (!InterstitialView.this.isClosed()) {
                                    InterstitialView.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            InterstitialView.this.close();
                                        }
                                    });
                                }
                                // Cancelling after the single run ends the timer's thread.
                                closeTimer.cancel();

                            }
                        }, (long) timeout);
                    }
                }

                // Any delegate error is rethrown only after the display and timer have been set
                // up.
                if (this.pendingError != null) {
                    throw this.pendingError;
                }
            }
        }
    }
}
