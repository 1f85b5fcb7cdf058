package ads.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ads.mraid.controller.MraidController;
import app.ads.model.AdFormat;
import app.ads.model.AdResponse;
import app.ads.model.PlacementSpec;
import app.error.AdLoadException;
import app.mediation.AdNetwork;

/**
 * Stand-in for the ad SDK's base ad view (the core under BannerView and InterstitialAd). It serves
 * no ads: every load ends, on the main thread, in the failure path of the view's loadListener and
 * of the AdSlot handed to loadAd.
 */
public class AdSettings extends FrameLayout {

    public interface AdSlot {
        void onAdLoaded(AdResponse adResponse);

        void onAdFailed(Exception error);
    }

    public interface EventListener {
        void onEvent(EventInfo event);
    }

    /**
     * A view event; type 0 = expanded, 1 = collapsed, 2 = closed, 3 = resized.
     */
    public static class EventInfo {
        public final int type;

        public EventInfo(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public AdSlot loadListener;
    public Handler handler = new Handler(Looper.getMainLooper());
    public AdResponse currentAdResponse;
    public List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    public PlacementSpec lastPlacement;
    public FrameLayout expandParentContainer;
    public int refreshInterval;
    public int parallaxOffset;
    public int parallaxMarginTop;
    public int parallaxMarginBottom;
    public boolean closed;

    public AdSettings(Context context) {
        super(context);
    }

    public void loadAd(PlacementSpec placement) {
        loadAd(placement, null, false, null);
    }

    public void loadAd(final PlacementSpec placement, final AdSlot adSlot, boolean flag, AdNetwork network) {
        lastPlacement = placement;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Exception error = new AdLoadException("No ad served for placement " + placement);
                if (loadListener != null) {
                    loadListener.onAdFailed(error);
                }
                if (adSlot != null) {
                    adSlot.onAdFailed(error);
                }
            }
        });
    }

    public void refresh() {
        if (lastPlacement != null) {
            loadAd(lastPlacement);
        }
    }

    public void reset() {
        currentAdResponse = null;
        closed = false;
    }

    public void cleanup() {
        handler.removeCallbacksAndMessages(null);
        currentAdResponse = null;
    }

    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    public void notifyEvent(int type) {
        EventInfo event = new EventInfo(type);
        for (EventListener listener : eventListeners) {
            listener.onEvent(event);
        }
    }

    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public void attachView(View view) {
        addView(view);
    }

    public void detachView(View view) {
        removeView(view);
    }

    public AdFormat getExpectedFormatType() {
        return AdFormat.UNKNOWN;
    }

    public AdResponse getCurrentAdElement() {
        return currentAdResponse;
    }

    /**
     * Only a loaded MRAID ad has a controller, and this stand-in loads none.
     */
    public MraidController getMRAIDController() {
        return null;
    }

    public void setRefreshIntervalImpl(int seconds) {
        refreshInterval = seconds;
    }

    public void setParallaxOffset(int percent) {
        parallaxOffset = percent;
    }

    public void setParallaxMarginTop(int margin) {
        parallaxMarginTop = margin;
    }

    public void setParallaxMarginBottom(int margin) {
        parallaxMarginBottom = margin;
    }

    public void notifyClicked() {
    }

    public void handleClick() {
    }

    public void notifyVideoEvent(int eventId) {
    }

    public void finishVideoEvent() {
    }

    public void onDisplayStarted() {
    }

    public void onDisplayCompleted() {
    }

    public void expand(String url, int width, int height, int offsetX, int offsetY, boolean customClose,
            boolean allowOffscreen, boolean resize, String closePosition, boolean modal) {
    }

    public double getVisibleRatio() {
        Rect visible = new Rect();
        if (getWidth() == 0 || getHeight() == 0 || !getGlobalVisibleRect(visible)) {
            return 0;
        }
        return (double) visible.width() * visible.height() / ((double) getWidth() * getHeight());
    }

    public FrameLayout getExpandParentContainer() {
        return expandParentContainer;
    }

    public void setExpandParentContainer(FrameLayout container) {
        expandParentContainer = container;
    }

    public View getExpandParentView() {
        if (expandParentContainer != null) {
            return expandParentContainer;
        }
        return getContext() instanceof Activity ? ((Activity) getContext()).findViewById(android.R.id.content) : null;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        notifyEvent(2);
    }
}
