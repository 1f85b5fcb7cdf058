/*
 * Keeps one menu item's title and icon in step with download progress by listening to the download
 * controller's playlist callbacks. Each callback stores a State in mState and calls setText, which
 * posts the updateText runnable to the attached activity's UI thread. updateText then reads mState
 * and draws it. The item and activity are held through weak references that setItem sets and clear
 * drops, so drawing stops once either is gone. errorMsgShown freezes the title after a no-space or
 * error message until a new download, a drawer opening, a stop request, setItem or the delayed
 * reset in onDownloadStop clears it.
 */
package tv.privotia.android.gui.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import java.lang.ref.WeakReference;

import tv.privotia.android.R;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.PlaylistCallback;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;

public class DownloadMenuItemHelper implements PlaylistCallback {
    /**
     * Minimum milliseconds between two drawn downloading titles, so at most one percent-and-dots
     * update per 2000 ms appears however many transfer callbacks arrive.
     */
    public static final int UPDATE_TIME = 2000;
    /**
     * The single instance returned by getInstance, created when the class loads.
     */
    public static DownloadMenuItemHelper instance = new DownloadMenuItemHelper();
    /**
     * Weak references let a finished activity and its menu be collected; when get() returns null,
     * setText and updateText do nothing.
     */
    public WeakReference<MenuItem> mMenuItem = new WeakReference<>(null);
    public WeakReference<Activity> mActivity = new WeakReference<>(null);
    public enum State {unkown, ready, connecting, parsing, downloading, noSpace, error, stopping}
    /**
     * Starts at unkown, where updateText draws the stopped title only if the controller reports no
     * running download.
     */
    public State mState = State.unkown;
    /**
     * Time the last downloading title was drawn. onDrawerOpened sets it to 0 when idle so the
     * first progress title draws at once, or to now during a download so the stop title it just
     * set stays for up to UPDATE_TIME.
     */
    public long lastDownloadingUpdate = System.currentTimeMillis();
    /**
     * While true, updateText returns without touching the item, so an error or no-space title
     * stays on screen.
     */
    public boolean errorMsgShown = false;
    /**
     * Cycles 0, 1, 2 to append one, two or three dots to the downloading title; the parsing state
     * resets it to 0.
     */
    public int count = 0;

    public static DownloadMenuItemHelper getInstance() { return instance; };

    public Runnable updateText = new Runnable() {
        @Override
        public void run() {
            MenuItem item = mMenuItem.get();
            if (item  == null) return;
            if (errorMsgShown) return;
            switch (mState) {
                case unkown:
                    // In unkown state the item is changed only when no download runs; otherwise
                    // the current title and icon are left as they are.
                    if (!DownloadController.getDownloadController().isDownloading()){
                        item.setTitle(R.string.action_sync_stopped);
                        item.setIcon(R.drawable.ic_sync_black_24dp);
                    }
                    break;
                case stopping:
                    item.setTitle(R.string.action_sync_stoping);
                    item.setIcon(R.drawable.ic_sync_disabled_black_24dp);
                    break;
                case ready:
                    item.setTitle(R.string.action_sync_stopped);
                    item.setIcon(R.drawable.ic_sync_black_24dp);
                    break;
                case connecting:
                    item.setTitle(R.string.action_sync_connecting);
                    item.setIcon(R.drawable.ic_sync_disabled_black_24dp);
                    break;
                case parsing:
                    item.setTitle(R.string.action_sync_parsing);
                    item.setIcon(R.drawable.ic_sync_disabled_black_24dp);
                    // Restarting the dot cycle here makes the first downloading title after
                    // parsing end in a single dot.
                    count = 0;
                    break;
                case downloading:
                    // Throttle example: a callback 1500 ms after the last drawn title changes
                    // nothing, while one at 2500 ms redraws and restarts the timer.
                    if (System.currentTimeMillis() - lastDownloadingUpdate > DownloadMenuItemHelper.UPDATE_TIME) {
                        int value = DownloadController.getDownloadController().getRemainigDownloadPercent();
                        // The controller's percent is capped at 100 before formatting; lower
                        // values pass through unchanged.
                        if (value > 100) {
                            value = 100;
                        }
                        StringBuffer stringBuffer = new StringBuffer();
                        // The percent text, such as "42%", fills the format argument of
                        // action_sync_downloading, and the dots are appended after it.
                        stringBuffer.append(App.getInstance().getBaseContext().getResources().getString(R.string.action_sync_downloading, String.valueOf(value) + "%"));
                        // Three successive redraws give " .", " ..", " ..." and leave count back
                        // at 0.
                        switch (count) {
                            case 0:
                                stringBuffer.append(" .");
                                count++;
                                break;
                            case 1:
                                stringBuffer.append(" ..");
                                count++;
                                break;
                            case 2:
                                stringBuffer.append(" ...");
                                count = 0;
                                break;
                        }
                        item.setTitle(stringBuffer);
                        item.setIcon(R.drawable.ic_sync_disabled_black_24dp);
                        lastDownloadingUpdate = System.currentTimeMillis();
                    }
                    break;
                case noSpace:
                    item.setTitle(R.string.action_sync_no_space);
                    item.setIcon(R.drawable.ic_sync_disabled_black_24dp);
                    // The message is drawn once, then the flag blocks later redraws and mState
                    // falls back to unkown.
                    errorMsgShown = true;
                    mState = State.unkown;
                    break;
                case error:
                    item.setTitle(R.string.action_sync_error);
                    item.setIcon(R.drawable.ic_sync_black_24dp);
                    errorMsgShown = true;
                    mState = State.unkown;
                    break;
                default:
                    item.setTitle(R.string.action_sync_running);
                    item.setIcon(R.drawable.ic_sync_disabled_black_24dp);
                    break;
            }
        }
    };

    /**
     * Takes the same lock as clear while reading the activity reference; the drawing itself runs
     * later on the UI thread.
     */
    private synchronized void setText() {
        if ((mActivity == null) || (mActivity.get() == null)) return;
        mActivity.get().runOnUiThread(updateText);
    }

    /**
     * Detaches from the UI and unregisters from the controller; a later setItem registers this
     * object again.
     */
    public synchronized void clear() {
        mMenuItem = new WeakReference<> ((null));
        mActivity = new WeakReference<> ((null));
        DownloadController.getDownloadController().removeCallback(this);
    }

    @Override
    public void onEntryAdded(String entryName, int itemCount) {
    }

    @Override
    public void onEntriesDeleted() {

    }

    @Override
    public void onPlaylistParsingStarted() {
        mState = State.parsing;
        setText();
    }

    @Override
    public void onPlaylistParsingFinished(boolean success) {
        mState = State.downloading;
        setText();
    }

    @Override
    public void onDownloadStart() {
        mState = State.downloading;
        // A new download clears the error freeze so progress titles can be drawn again.
        errorMsgShown = false;
        setText();
    }

    @Override
    public void onDownloadFileNoSpace(Entry entry) {
        mState = State.noSpace;
        setText();
    }

    @Override
    public void onDownloadStop() {
        // A pending no-space state is kept so its message is still shown.
        boolean noSpacePending = mState == State.noSpace;
        if (!noSpacePending) {
            mState = State.ready;
        }
        // If an error title is showing or pending, it is kept for 1000 ms before the stopped
        // title replaces it.
        if (errorMsgShown || noSpacePending) {
            // After 1000 ms the flag is cleared and updateText draws whatever mState holds then:
            // ready gives the stopped title, while a kept noSpace draws the no-space title and
            // sets the flag again.
            Handler uiThreadHandler = new Handler(Looper.getMainLooper());
            uiThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    errorMsgShown = false;
                    setText();
                }
            }, 1000);
        } else {
            setText();
        }
    }

    @Override
    public void onDownloadFinished(Entry entry) {

    }

    @Override
    public void onEntrySelect(String path) {

    }

    @Override
    public void onEntryState(String entryPath) {
    }

    @Override
    public void onEntryPlay(String entryPath) {

    }

    @Override
    public void onBytesTransfered(Entry entry, long transferedBytes, long leftBytes, long TotalBytes) {
        // Every transfer callback requests a redraw, but updateText's throttle decides whether the
        // title actually changes.
        mState = State.downloading;
        setText();
    }

    @Override
    public void onBookmark(Clip clip) {
    }

    @Override
    public void onConnectionPrepared() {
        mState = State.connecting;
        setText();
    }

    @Override
    public void onPrepared() {
        mState = State.downloading;
        setText();
    }

    @Override
    public void onDownloadPrepareStart() {
        // Same effect as onConnectionPrepared: both show the connecting title.
        mState = State.connecting;
        setText();
    }

    /**
     * Sets title and icon directly on the passed item without going through mState, and clears
     * errorMsgShown so later callbacks can redraw it.
     */
    public void onDrawerOpened (MenuItem menuItem) {
        if (DownloadController.getDownloadController().isDownloading()) {
            menuItem.setTitle(R.string.action_sync_stop);
            menuItem.setIcon(R.drawable.ic_sync_disabled_black_24dp);
            lastDownloadingUpdate = System.currentTimeMillis();
        } else {
            menuItem.setTitle(R.string.action_sync);
            menuItem.setIcon(R.drawable.ic_sync_black_24dp);
            lastDownloadingUpdate = 0;
        }
        errorMsgShown = false;
    };

    public void onStoping() {
        // Switches to stopping only while the controller reports a download; otherwise nothing
        // changes.
        if (DownloadController.getDownloadController().isDownloading()) {
            mState = State.stopping;
            errorMsgShown = false;
            setText();
        }
    }

    /**
     * Replaces both weak references, registers this object as a controller callback and redraws at
     * once. errorMsgShown is reset only in the unkown state, which is also where mState ends after
     * an error or no-space title is drawn.
     */
    public void setItem(MenuItem menuItem, Activity activity) {
        mMenuItem = new WeakReference<> ((menuItem));
        mActivity = new WeakReference<> ((activity));
        DownloadController.getDownloadController().addCallback(this);
        if (mState == State.unkown) {
            errorMsgShown = false;
        }
        setText();
    }
}
