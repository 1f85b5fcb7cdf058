/*
 * Selects video ads for a clip on background tasks and delivers them as player URIs through a
 * callback: a preroll task picks one preroll plus one presenter ad at start, and a midroll task
 * waits until the block is due, picks up to the slot's block size of midroll ads plus a presenter,
 * then counts down ten seconds before handing them over. The singleton holds at most one running
 * loader in mLoader, and new requests cancel the previous one only when it belongs to the same
 * callback. Clip-type ads are parked in a keyed map so the player URL can carry a short id and the
 * player can fetch the ad back with getClipAd.
 */
package tv.privotia.android.api.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.privotia.android.api.player.VideoPlayerUrl;
import tv.privotia.android.controller.AdController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.extra.ExtraManagerHelper;
import tv.privotia.android.extra.firebase.performance.Trace;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.AdHolder;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.smartclip.ClipAd;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.Tracker;

public class VideoAdManager
{
    public static final String TAG = "VideoAdManager";

    /**
     * Receives results on the main thread from onPostExecute and onProgressUpdate of the loaders
     * below; a preroll request ends in exactly one of the first two methods, a midroll request in
     * one of onStartMidrollBlock or onNoMidrollFound after zero or more onMidrollBlockReady ticks.
     */
    public static interface VideoAdManagerCallback
    {
        void onPrerollsSelected(List<Uri> videos);

        void onNoPrerollFound();

        void onStartMidrollBlock(List<Uri> midrollBlock);

        void onNoMidrollFound();

        void onMidrollBlockReady(int durationSec);
    }

    public interface Loader
    {
        boolean equalsCallback(VideoAdManagerCallback callback);

        void cancelRequest();

        void pauseRequest();

        void resumeRequest(VideoAdManagerCallback mCallback);

        boolean isMidrollLoader();
    }

    /**
     * Non-static inner class, so it is only created from instance methods of the singleton; it
     * bundles everything doInBackground needs because an AsyncTask takes its input as a single
     * varargs parameter.
     */
    public class MidRollLoaderParam
    {
        public Clip mVideo;
        public int mMaxMidrollBlockSize;
        public int mTimeToWaitForMidrollBockInSec;
        public int mMidrollBlockCount;
        public Context mContext;
        public VideoAdManager.VideoAdManagerCallback mCallback;
        public boolean mIsOffline;

        public MidRollLoaderParam(Clip mVideo, int mMaxMidrollBlockSize, int mTimeToWaitForMidrollBockInSec, int mMidrollBlockCount, Context mContext, VideoAdManager.VideoAdManagerCallback mCallback, boolean isOffline) {
            this.mVideo = mVideo;
            this.mMaxMidrollBlockSize = mMaxMidrollBlockSize;
            this.mTimeToWaitForMidrollBockInSec = mTimeToWaitForMidrollBockInSec;
            this.mMidrollBlockCount = mMidrollBlockCount;
            this.mContext = mContext;
            this.mCallback = mCallback;
            this.mIsOffline = isOffline;
        }
    }

    public class PreRollLoaderParam
    {
        public Clip mVideo;
        public Context mContext;
        public VideoAdManager.VideoAdManagerCallback mCallback;
        public boolean mIsSkipPreroll;
        public String mClipLocation;
        public Trace mLoadPrerollTrace;
        public boolean mIsOffline;

        public PreRollLoaderParam(Clip mVideo, Context mContext, VideoAdManager.VideoAdManagerCallback mCallback, boolean mIsSkipPreroll, String mClipLocation, Trace loadPrerollTrace, boolean isOffline) {
            this.mVideo = mVideo;
            this.mContext = mContext;
            this.mCallback = mCallback;
            this.mIsSkipPreroll = mIsSkipPreroll;
            this.mClipLocation = mClipLocation;
            this.mLoadPrerollTrace = loadPrerollTrace;
            this.mIsOffline = isOffline;
        }
    }

    /**
     * The pause flag only stretches waits, not ad selection: while paused, sleepOrPause blocks on
     * this object's monitor until resumeRequest calls notifyAll.
     */
    public static class MidRollLoader extends AsyncTask<VideoAdManager.MidRollLoaderParam, Integer, List<Uri>> implements VideoAdManager.Loader
    {
        public VideoAdManager.VideoAdManagerCallback mCallback;
        public boolean mPaused = false;
        public boolean mInterrupted = false;

        @Override
        public void pauseRequest()
        {
            mPaused = true;
        }

        /**
         * Replaces the callback as well as unpausing, so a resumed block is delivered to whichever
         * callback resumes it; notifyAll must run under the monitor to wake a thread waiting in
         * sleepOrPause.
         */
        public void resumeRequest(VideoAdManager.VideoAdManagerCallback callback)
        {
            mCallback = callback;
            mPaused = false;
            synchronized(this)
            {
                notifyAll();
            }
        }

        @Override
        public boolean isMidrollLoader()
        {
            return true;
        }

        /**
         * cancel(true) interrupts the worker, turning any pending sleep or wait into
         * InterruptedException; clearing mCallback first keeps onProgressUpdate from reaching the
         * old callback.
         */
        public void cancelRequest()
        {
            mCallback = null;
            cancel(true);
        }

        /**
         * mCallback is only assigned once doInBackground starts, so this returns false for a
         * loader still queued on the executor.
         */
        public boolean equalsCallback(VideoAdManagerCallback callback)
        {
            if(callback != null && callback.equals(mCallback))
            {
                return true;
            }
            return false;
        }

        /**
         * The start time is fixed before the loop, so time spent paused counts toward sleepTime:
         * after a 5 s pause inside a 3 s wait the loop ends as soon as it is resumed. Unpaused, it
         * polls every 100 ms so a pause is noticed quickly.
         */
        public void sleepOrPause(long sleepTime) throws InterruptedException
        {
            long startTime = System.currentTimeMillis();
            while(System.currentTimeMillis() - startTime < sleepTime)
            {
                if (mPaused)
                {
                    synchronized (this)
                    {
                        if (mPaused)
                        {
                            wait();
                        }
                    }
                }
                else
                {
                    Thread.sleep(100);
                }
            }
        }

        @Override
        public List<Uri> doInBackground(VideoAdManager.MidRollLoaderParam... videos)
        {
            VideoAdManager.MidRollLoaderParam params = videos[0];
            mCallback = params.mCallback;

            Uri uri;
            List<Uri> uriList;

            //set size of new array to max_size etc
            uriList = new ArrayList<Uri>(Math.max(0, params.mMaxMidrollBlockSize));
            ArrayList<String> adds = new ArrayList<String>(Math.max(0, params.mMaxMidrollBlockSize));

            // Deadline for the block start; the first half of the wait passes before any ad is
            // chosen, e.g. 60 s wait means selection starts after 30 s and the countdown is timed
            // against this deadline.
            final long endTime = System.currentTimeMillis() + params.mTimeToWaitForMidrollBockInSec * 1000;
            AdHolder firstAdHolder = null;
            try
            {
                // Integer division happens before scaling, so an odd wait of 61 s still sleeps
                // 30000 ms.
                sleepOrPause(params.mTimeToWaitForMidrollBockInSec / 2 * 1000);

                if (params.mVideo == null)
                {
                    return null;
                }


                if(!params.mVideo.getSlot().isNoAdvertisement()) {
                    Tracker.addTrackingDataEventAdOpVideoAd(false, params.mVideo.getSlotId());
                    LiveTracker.trackMidrollSelect(params.mVideo.getSlotId(), params.mVideo.getEntry().getId(), AdController.midrollCounter, params.mIsOffline);
                }

                long startTimePresenter = System.currentTimeMillis();

                int blockPosition = 0;

                // blockPosition is pre-incremented, so midroll ads get positions 1..max and the
                // presenter gets max+1; the shared adds list collects each chosen ad's id or image
                // URL and is passed into every later selection call of this block.
                for(int i = 0; i < params.mMaxMidrollBlockSize; ++i)
                {
                    // Static controller state is set on every iteration because the selection call
                    // reads the current block number and position from it.
                    AdController.midrollCounter = params.mMidrollBlockCount;
                    AdController.sPositionInBlock = i + 1;
                    AdHolder nextAd = AdController.selectAndGetNextAdForClip(params.mVideo, StateController.AdType.MIDROLL_CLIP, params.mContext, ++blockPosition, adds);
                    uri = null;
                    if(nextAd != null)
                    {
                        Uri temp = VideoAdManager.createUri(params.mVideo, nextAd, params.mMidrollBlockCount, blockPosition, null, adds);
                        if(temp != null)
                        {
                            uri = temp;
                            // The first ad that produced a URI supplies the campaign id for the
                            // countdown start and end tracking events.
                            if(firstAdHolder == null)
                            {
                                firstAdHolder = nextAd;
                            }
                        }

                    }
                    if(uri != null)
                    {
                        uriList.add(uri);
                    }
                }

                // Time spent selecting the midrolls is handed to the presenter selection.
                long timePastPresenter = System.currentTimeMillis() - startTimePresenter;

                AdHolder nextAd = AdController.selectAndGetNextAdForClip(params.mVideo, StateController.AdType.PRESENTER_MID_CLIP, params.mContext, ++blockPosition, adds, timePastPresenter);
                uri = null;
                if(nextAd != null)
                {
                    uri = VideoAdManager.createUri(params.mVideo, nextAd, params.mMidrollBlockCount, blockPosition, null, adds);
                }
                if(uri != null)
                {
                    uriList.add(uri);
                }

                // Empty block means no countdown is shown and the callback gets onNoMidrollFound.
                if(uriList.size() == 0)
                {
                    return null;
                }
                
                // wait until the countdown before the midroll block starts
                long sleepTime = endTime - System.currentTimeMillis() - 10000;
                if(sleepTime > 0) {
                    sleepOrPause(sleepTime);
                }

                if(firstAdHolder != null){
                    LiveTracker.trackMidrollCounterStart(firstAdHolder.getMidrollAd().getCacampaignId(), params.mVideo.getSlotId(), params.mVideo.getEntry().getId(), AdController.midrollCounter, params.mIsOffline);
                }

                // Publishes 10, 9, ... 1, one per second, each delivered as onMidrollBlockReady
                // with the seconds left.
                for(int i = SHOW_HINT_BEFORE_MIDROLL_START_TIME_IN_SEC; i > 0; --i)
                {
                    publishProgress(i);
                    sleepOrPause(1000);
                }

                if(firstAdHolder != null){
                    LiveTracker.trackMidrollCounterEnd(firstAdHolder.getMidrollAd().getCacampaignId(), params.mVideo.getSlotId(), params.mVideo.getEntry().getId(), AdController.midrollCounter, params.mIsOffline);
                }

            } catch (InterruptedException e) {
                mCallback = null;
                mInterrupted = true;
                return null;
            }


            return uriList;
        }

        @Override
        public void onPostExecute(final List<Uri> result)
        {
            if(mCallback != null)
            {
                try
                {
                    if(result != null)
                    {
                        mCallback.onStartMidrollBlock(result);
                    }
                    else
                    {
                        mCallback.onNoMidrollFound();
                    }
                }
                catch (NullPointerException e)
                {
                    // ignore
                }
            }
        }

        @Override
        public void onProgressUpdate(final Integer... values)
        {
            super.onProgressUpdate(values);
            if(mCallback != null && !mInterrupted)
            {
                mCallback.onMidrollBlockReady(values[0]);
            }
        }
    }

    /**
     * Unlike the midroll loader, pausing here holds back delivery after the ads are chosen and
     * polls every 100 ms instead of waiting on a monitor, so resumeRequest needs no notify.
     */
    public static class PreRollLoader extends AsyncTask<VideoAdManager.PreRollLoaderParam, Object, List<Uri>> implements VideoAdManager.Loader
    {
        public VideoAdManager.VideoAdManagerCallback mCallback;
        public boolean mPaused = false;
        public boolean mInterrupted = false;

        @Override
        public void pauseRequest()
        {
            mPaused = true;
        }

        public void resumeRequest(VideoAdManager.VideoAdManagerCallback callback)
        {
            mCallback = callback;
            mPaused = false;
        }

        @Override
        public boolean isMidrollLoader()
        {
            return false;
        }

        public void cancelRequest()
        {
            mCallback = null;
            cancel(true);
        }

        public boolean equalsCallback(VideoAdManagerCallback callback)
        {
            if(callback != null && callback.equals(mCallback))
            {
                return true;
            }
            return false;
        }

        public Trace mLoadPrerollTrace;

        @Override
        public List<Uri> doInBackground(VideoAdManager.PreRollLoaderParam... videos)
        {
            Uri uri;
            List<Uri> uriList = new ArrayList<Uri>(2);

            VideoAdManager.PreRollLoaderParam params = videos[0];

            mCallback = params.mCallback;
            mLoadPrerollTrace = params.mLoadPrerollTrace;
            Clip clip = params.mVideo;
            if(clip == null)
            {
                return null;
            }

            // skipAdOnShortCapping is evaluated only when preroll is not explicitly skipped, and
            // it may write the DO_SKIP_ADS preference as a side effect.
            if(!params.mIsSkipPreroll && !skipAdOnShortCapping(clip))
            {
                if(!params.mVideo.getSlot().isNoAdvertisement()) {
                    Tracker.addTrackingDataEventAdOpVideoAd(true, params.mVideo.getSlotId());
                    LiveTracker.trackAdOpportunity(params.mVideo, false, params.mIsOffline);
                }

                ArrayList<String> adds = new ArrayList<String>(2);
                final long startTime = System.currentTimeMillis();

                // Position -1 and block sizes -1 and -2 mark preroll and presenter URIs
                // respectively when passed to createUri.
                AdHolder nextVideoAd = AdController.selectAndGetNextAdForClip(params.mVideo, StateController.AdType.PREROLL_CLIP, params.mContext, -1, adds);
                uri = null;
                if(nextVideoAd != null)
                {
                    uri = VideoAdManager.createUri(params.mVideo, nextVideoAd, -1, 0, params.mClipLocation, adds);
                }
                if(uri != null){
                    uriList.add(uri);
                }

                // Elapsed preroll selection time is passed to the presenter selection, as in the
                // midroll block.
                long timeDiff = System.currentTimeMillis() - startTime;
                AdHolder nextPresenterAd = AdController.selectAndGetNextAdForClip(params.mVideo, StateController.AdType.PRESENTER_CLIP, params.mContext, -1, adds, timeDiff);
                uri = null;
                if(nextPresenterAd != null)
                {
                    uri = VideoAdManager.createUri(params.mVideo, nextPresenterAd, -2, 0, params.mClipLocation, adds);
                }
                if(uri != null)
                {
                    uriList.add(uri);
                }

                // don't display until preroll has been completely played
                try
                {
                    // Held while paused and still attached to a callback; cancelRequest clearing
                    // the callback also ends this loop.
                    while (mPaused && mCallback != null)
                    {
                        Thread.sleep(100);
                    }
                }
                catch (InterruptedException e)
                {
                    // On interruption the list is still returned, but mInterrupted makes
                    // onPostExecute skip delivery.
                    mCallback = null;
                    mInterrupted = true;
                }

                if(uriList.size() == 0)
                {
                    return null;
                }
            }
            else {
                // Skipped prerolls are still reported as an ad opportunity with the skip flag set.
                LiveTracker.trackAdOpportunity(params.mVideo, true, params.mIsOffline);
                return null;
            }

            return uriList;
        }

        @Override
        public void onPostExecute(final List<Uri> result)
        {
            if(mCallback != null && !mInterrupted)
            {
                try
                {
                    if(result != null)
                    {
                        if(mLoadPrerollTrace != null) {
                            mLoadPrerollTrace.stop();
                        }
                        mCallback.onPrerollsSelected(result);
                    }
                    else
                    {
                        if(mLoadPrerollTrace != null) {
                            mLoadPrerollTrace.stop();
                        }
                        mCallback.onNoPrerollFound();
                    }
                }
                catch (NullPointerException e)
                {
                    // ignore
                }
            }
            else {
                if(mLoadPrerollTrace != null) {
                    mLoadPrerollTrace.stop();
                }
            }
        }
    }

    /**
     * Length of the pre-block countdown in one-second steps; the 10000 ms margin in
     * MidRollLoader.doInBackground matches it.
     */
    public static final int SHOW_HINT_BEFORE_MIDROLL_START_TIME_IN_SEC = 10;

    /**
     * Clip ads have their show time and daily count updated here, at URI creation, and are stored
     * in the singleton map so the URL carries only the key; other ads go into the URL directly.
     * Either way the ad id or image URL is appended to adds, which the caller reuses for the next
     * selection.
     */
    public static Uri createUri(Clip video, AdHolder adHolder, int blockSize, int blockPosition, String clipLocation, ArrayList<String> adds)
    {
        if(adHolder.getClipAd() != null){
            adHolder.getClipAd().getAd().setLastShownTime(System.currentTimeMillis());
            adHolder.getClipAd().getAd().incShownThisDayCount();
            Cache.updateAds();

            adds.add(adHolder.getClipAd().getImageUrl());
            String clipId = getInstance().saveClipAd(adHolder.getClipAd());
            return (new VideoPlayerUrl(video, clipId, blockSize, blockPosition, clipLocation)).getUri();
        }else {
            Ad videoAd = adHolder.getAd();

            adds.add(videoAd.getAdId());

            return (new VideoPlayerUrl(video, videoAd, blockSize, blockPosition, clipLocation)).getUri();
        }
    }

    public final static VideoAdManager instance = new VideoAdManager();
    public HashMap<String, ClipAd> mClipAds = new HashMap<String, ClipAd>();
    public int mClipAdCount = 0;

    public static VideoAdManager getInstance()
    {
        return instance;
    }

    public synchronized ClipAd getClipAd(String key){
        return mClipAds.get(key);
    }

    /**
     * Key is current millis plus a running counter, e.g. "<millis>_3" for the fourth stored ad, so
     * two ads saved in the same millisecond still get distinct keys.
     */
    private synchronized String saveClipAd(ClipAd clipAd){
        String key = Long.toString(System.currentTimeMillis()) + "_" +mClipAdCount;
        mClipAdCount++;
        mClipAds.put(key, clipAd);
        return key;
    }


    /**
     * Only one loader is tracked at a time, whether preroll or midroll.
     */
    public Loader mLoader = null;

    /**
     * Cancels the previous loader only if it shares the given callback; a loader for another
     * callback is just replaced here without being cancelled.
     */
    private void setLoader(Loader loader, VideoAdManagerCallback clearForCallback)
    {
        clearLoader(clearForCallback);
        mLoader = loader;
    }

    public void clearAllLoader(){
        if(mLoader != null){
            mLoader.cancelRequest();
            mLoader = null;
        }
    }

    public void clearLoader(VideoAdManagerCallback clearForCallback)
    {
        if(mLoader != null && mLoader.equalsCallback(clearForCallback)) {
            mLoader.cancelRequest();
            mLoader = null;
        }
    }

    public void pauseLoaderRequest(VideoAdManagerCallback callback)
    {
        if(mLoader != null && mLoader.equalsCallback(callback))
        {
            mLoader.pauseRequest();
        }
    }

    /**
     * Resumes whatever loader is current regardless of its callback and rebinds it to the one
     * given.
     */
    public void resumeLoaderRequest(VideoAdManagerCallback callback)
    {
        if(mLoader != null)
        {
            mLoader.resumeRequest(callback);
        }
    }

    public boolean isMidrollLoader(){
        return mLoader != null && mLoader.isMidrollLoader();
    }

    public void getPreRollForClip(VideoAdManagerCallback callback, VideoPlayerUrl videoUrl, Context context, boolean isSkipPreroll)
    {
        // Clears before starting and again in setLoader; the second clear sees the previous
        // loader, not the new one, since mLoader is assigned afterwards.
        clearLoader(callback);
        Trace loadPrerollTrace = ExtraManagerHelper.getInstance().newTrace("LoadPreroll");
        loadPrerollTrace.start();
        PreRollLoader preRollLoader = new PreRollLoader();
        preRollLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PreRollLoaderParam(videoUrl.getClip(),context, callback, isSkipPreroll, videoUrl.getLoaction(), loadPrerollTrace, videoUrl.isTrackOffline()));
        setLoader(preRollLoader, callback);
    }

    /**
     * A clip is skippable if it is shorter than 3 mins.
     */
    public static boolean isSkippableClip(Clip video)
    {
        return video.getFileLenght() < 180L;
    }

    /**
     * Show no ad, if short capping is enabled, the previous clip was skippable,
     * this clip is skippable too and the last banner was shown less than 5 mins ago.
     */
    public static boolean skipAdOnShortCapping(Clip video) {
        boolean ret = false;
        if(Cache.getProps().isEnableShortCapping()){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            boolean doSkipAds = prefs.getBoolean("DO_SKIP_ADS", false);
            if(doSkipAds){
                if(isSkippableClip(video)&& Cache.getProps().getLastBannerShown() > System.currentTimeMillis()-300000L){
                    ret = true;
                }
                else {
                    prefs.edit().putBoolean("DO_SKIP_ADS", false).apply();
                }
            }else if(isSkippableClip(video)){
                prefs.edit().putBoolean("DO_SKIP_ADS", true).apply();
            }
        }
        return ret;
    }

    public void getFirstMidrollsForClip(VideoAdManagerCallback callback, VideoPlayerUrl videoUrl, Context context, boolean noPreroll, boolean online)
    {
        clearLoader(callback);
        if(videoUrl.isLiveStreaming()){
            // no midrolls for live streaming
            return;
        }

        MidRollLoader midRollLoader = new MidRollLoader();
        int timeToWaitForMidrollBockInSec = videoUrl.getSlot().getFirstMidrollSec();
        int maxMidrollBlockSize = videoUrl.getSlot().getMidrollBlockSize();

        // Offline clips hit by short capping, or clips with no preroll, use the remote-config
        // timing and block size; short-circuiting means skipAdOnShortCapping and its preference
        // write only run when noPreroll is false and online is false.
        if(noPreroll || (!online && skipAdOnShortCapping(videoUrl.getClip()) && RemoteConfig.getInstance().isMidrollAfterShortCapping())){
            timeToWaitForMidrollBockInSec = (int) RemoteConfig.getInstance().getFirstMidrollSecsAfterNoPreroll();
            maxMidrollBlockSize = (int) RemoteConfig.getInstance().getMidrollBlockSizeAfterNoPreroll();
        }

        // A negative wait or a zero block size disables midrolls; no loader is started and the
        // previous one for this callback has already been cleared.
        if(timeToWaitForMidrollBockInSec < 0 || maxMidrollBlockSize == 0){
            return;
        }

        // The first block is numbered 1; later blocks get their number from the caller through
        // getNextMidrollsForClip.
        midRollLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new MidRollLoaderParam(videoUrl.getClip(), maxMidrollBlockSize, timeToWaitForMidrollBockInSec, 1, context, callback, videoUrl.isTrackOffline()));
        setLoader(midRollLoader, callback);
    }

    public void getNextMidrollsForClip(VideoAdManagerCallback callback, VideoPlayerUrl videoUrl, Context context, int currentMidrollBlockCount)
    {
        clearLoader(callback);
        if(videoUrl.isLiveStreaming()){
            // no midrolls for live streaming
            return;
        }
        MidRollLoader midRollLoader = new MidRollLoader();

        // Later blocks use the slot's regular next-midroll interval, with no override for missing
        // prerolls.
        int timeToWaitForMidrollBockInSec = videoUrl.getSlot().getNextMidrollSec();
        int maxMidrollBlockSize = videoUrl.getSlot().getMidrollBlockSize();
        if(timeToWaitForMidrollBockInSec < 0 || maxMidrollBlockSize == 0){
            return;
        }

        midRollLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new MidRollLoaderParam(videoUrl.getClip(), maxMidrollBlockSize, timeToWaitForMidrollBockInSec, currentMidrollBlockCount, context, callback, videoUrl.isTrackOffline()));
        setLoader(midRollLoader, callback);
    }
}
