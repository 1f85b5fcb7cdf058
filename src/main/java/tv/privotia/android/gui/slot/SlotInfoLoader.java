/*
 * Decides whether one slot's clip information is available and reports this to a weakly held
 * listener, with success reported at most once. The constructor checks first. A booked cached slot
 * or a Hotsplots connection reports success at once. Otherwise it reports loading, adds the slot
 * through RemoteDataProgram and drives DownloadController until playlist parsing shows the slot
 * booked, or until a 30-second timeout reports the current state. As a PlaylistCallback it reacts
 * only to download stop and parsing finished, and removeCallback unregisters it and cancels the
 * runnables posted on mHandler.
 */
package tv.privotia.android.gui.slot;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.extra.ExtraManagerHelper;
import tv.privotia.android.extra.firebase.performance.Trace;
import tv.privotia.android.gui.App;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.PlaylistCallback;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.util.Util;

public class SlotInfoLoader implements PlaylistCallback {

    public static final String TAG = "SlotInfoLoader";

    public final Handler mHandler;
    /**
     * Held weakly so a pending loader does not keep the listener alive; removeCallback also clears
     * it explicitly.
     */
    public final WeakReference<OnClipInfoLoadedListener> mLoadedListener;
    public final String mSlotId;
    /**
     * Set only after a successful report, so a false result can still be followed by a later true
     * one, but nothing is reported after success.
     */
    public boolean mIsFiredLoaded = false;
    /**
     * Started in fireOnLoading and stopped by the first report that follows it.
     */
    public Trace mLoadSlotInfoTrace;

    public SlotInfoLoader(String slotId, OnClipInfoLoadedListener loadedListener) {
        mSlotId = slotId;
        mHandler = new Handler(Looper.getMainLooper());
        mLoadedListener = new WeakReference<>(loadedListener);
        // Runs the whole decision from the constructor, so the listener may be called before the
        // constructor returns.
        setLoadedListener();
    }

    private void fireOnClipInfoLoaded(boolean isKnown) {
        if (null != mLoadSlotInfoTrace) {
            mLoadSlotInfoTrace.stop();
            mLoadSlotInfoTrace = null;
        }

        // Reports nothing once success has been fired or the listener is gone, but the trace is
        // stopped in either case.
        if (!mIsFiredLoaded && mLoadedListener != null && mLoadedListener.get() != null) {

            if (isKnown) {
                mIsFiredLoaded = true;
            }

            mLoadedListener.get().onClipInfoLoaded(isKnown);
        }
    }

    private void fireOnLoading() {
        mLoadSlotInfoTrace = ExtraManagerHelper.getInstance().newTrace("loadSlotInfo");
        mLoadSlotInfoTrace.start();

        if (mLoadedListener != null && mLoadedListener.get() != null) {
            mLoadedListener.get().onClipInfoLoading();
        }
    }

    private boolean isSlotLoaded() {
        // Loaded means the cached slot counts as booked according to StateController.
        return StateController.SlotState.isBooked(Cache.getSlot(mSlotId));
    }

    private void loadSlotInfo() {
        // Offline, no download is attempted; the report is posted on a local Handler, so
        // removeCallback cannot cancel it, but a cleared listener turns it into a no-op.
        if (!Util.isOnline()) {
            // offline: add the slot and report its current state after a short delay
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RemoteDataProgram.getInstance().addSlot(mSlotId);
                    fireOnClipInfoLoaded(isSlotLoaded());
                }
            }, 500);
            return;
        }
        // Registers before the download starts, so onDownloadStop and onPlaylistParsingFinished
        // are received for it.
        DownloadController.getDownloadController().addCallback(this);
        RemoteDataProgram.getInstance().addSlot(mSlotId);

        if (!DownloadController.getDownloadController().isDownloading()) {
            DownloadController.getDownloadController().startManualDownload(false, App.getInstance().getApplicationContext(), true);
        } else {
            // A running download is stopped; the restart runnable starts a new one 2000 ms later,
            // but only if the slot is still not cached and nothing is downloading, while
            // onDownloadStop may already restart it sooner.
            DownloadController.getDownloadController().stopDownload();
            mHandler.postDelayed(mRestartDownloadRunnable, 2000);
        }

        // Timeout: after 30 000 ms the current booked state is reported, which is false if the
        // slot never became booked.
        mHandler.postDelayed(mFireClipInfoLoadedRunnable, 30 * 1000);

    }

    private void setLoadedListener() {
        if (isSlotLoaded()) {
            fireOnClipInfoLoaded(true);
        } else if (HotsplotsHelper.getInstance().isHotsplotsConnection()) {
            RemoteDataProgram.getInstance().addSlot(mSlotId);
            fireOnClipInfoLoaded(true);
        } else {
            fireOnLoading();
            loadSlotInfo();
        }
    }

    @Override
    public void onBookmark(Clip clip) {
    }

    @Override
    public void onBytesTransfered(Entry entry, long i, long l, long l1) {

    }

    @Override
    public void onConnectionPrepared() {

    }

    @Override
    public void onDownloadFileNoSpace(Entry entry) {

    }

    @Override
    public void onDownloadFinished(Entry entry) {

    }

    @Override
    public void onDownloadPrepareStart() {

    }

    @Override
    public void onDownloadStart() {

    }

    @Override
    public void onDownloadStop() {
        Slot slot = Cache.getSlot(mSlotId);
        // Each stop while the slot is cached but not yet booked starts a new manual download, so
        // loading continues until parsing books the slot.
        if (slot != null && !(StateController.SlotState.isBooked(slot))) {
            DownloadController.getDownloadController().startManualDownload(false,
                    App.getInstance().getApplicationContext(), true);
        }
    }

    @Override
    public void onEntriesDeleted() {

    }

    @Override
    public void onEntryAdded(String s, int id) {

    }

    @Override
    public void onEntryPlay(String s) {

    }

    @Override
    public void onEntrySelect(String s) {

    }

    @Override
    public void onEntryState(String s) {

    }

    @Override
    public void onPlaylistParsingFinished(boolean b) {
        // Only a booked slot ends the wait, after which success is reported and the loader
        // unregisters; unbooked parses are ignored and the timeout stays pending.
        if (StateController.SlotState.isBooked(Cache.getSlot(mSlotId))) {
            fireOnClipInfoLoaded(isSlotLoaded());
            DownloadController.getDownloadController().removeCallback(this);
        }
    }

    @Override
    public void onPlaylistParsingStarted() {

    }

    @Override
    public void onPrepared() {

    }

    /**
     * Clears the listener, unregisters from DownloadController and cancels the restart and timeout
     * runnables posted on mHandler.
     */
    public void removeCallback() {
        mLoadedListener.clear();
        DownloadController.getDownloadController().removeCallback(this);
        mHandler.removeCallbacks(mRestartDownloadRunnable);
        mHandler.removeCallbacks(mFireClipInfoLoadedRunnable);
    }

    /**
     * Callback is used to show loading-spinner and fire loaded event
     */
    public interface OnClipInfoLoadedListener {
        void onClipInfoLoaded(boolean success);

        void onClipInfoLoading();
    }

    public final Runnable mFireClipInfoLoadedRunnable = new Runnable() {
        @Override
        public void run() {
            fireOnClipInfoLoaded(isSlotLoaded());
        }
    };

    public final Runnable mRestartDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            // Restarts only when the slot is still absent from the cache and no download has
            // started in the meantime.
            if (Cache.getSlot(mSlotId) == null) {
                if (!DownloadController.getDownloadController().isDownloading()) {
                    DownloadController.getDownloadController().startManualDownload(false,
                            App.getInstance().getApplicationContext(), true);
                }
            }
        }
    };
}
