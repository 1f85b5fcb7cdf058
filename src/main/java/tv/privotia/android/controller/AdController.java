package tv.privotia.android.controller;

import android.content.Context;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.controller.StateController.AdType;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.AdHolder;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.playlist.data.OfflineAd;
import tv.privotia.android.smartclip.ClipAd;
import tv.privotia.android.smartclip.PrivotiaAdManagerCall;
import tv.privotia.android.smartclip.OpenVastClipAdLoader;
import tv.privotia.android.smartclip.PreFetchTask;
import tv.privotia.android.smartclip.VastClipAd;
import tv.privotia.android.util.AdComparator;
import tv.privotia.android.util.DebugHelper;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.Util;

public class AdController {

    /**
     * Upper limit of stored offline ads per campaign.
     */
    public static final int OFFLINE_AD_PREFETCH_COUNT = 5;

    public static Random random = new Random();

    /**
     * Written by checkNextOnlineAd before each open vast load.
     */
    public static int sPositionInBlock = 1;
    public static int midrollCounter = 1;

    /**
     * tries to add an ad to the list for a given mode and returns it
     *
     * @param ads list to add ad
     * @param ad add ad to the list
     * @param roomMode if roommode is set default is false
     * @param type ad has to correspond with the type for example preroll, midroll
     *
     * @return
     */
    public static ArrayList<Ad> addAdToListForMode(ArrayList<Ad> ads, Ad ad, boolean roomMode, AdType type) {
        if(ads != null && ad != null) {
            // Room mode accepts only test ads, and normal mode only non-test ads. An ad without an
            // entry is never added. The same list is returned for chaining.
            if( roomMode && ad.getEntry() != null && ad.getEntry().isTestAd()) {
                // && binds tighter than ||, so ALL_CLIP accepts the ad whatever its flags.
                if(type == AdType.PREROLL_CLIP && ad.isPreroll() || type == AdType.ALL_CLIP) {
                    ads.add(ad);
                } else if(type == AdType.MIDROLL_CLIP && ad.isMidroll()) {
                    ads.add(ad);
                } else if(type == AdType.EMBEDDED_CLIP && ad.isEmbedded()) {
                    ads.add(ad);
                } else if(type == AdType.PRESENTER_CLIP && ad.isPresenter()) {
                    ads.add(ad);
                } else if(type == AdType.PRESENTER_MID_CLIP && ad.isPresenterMid()) {
                    ads.add(ad);
                }
            } else if(!roomMode && ad.getEntry() != null && !ad.getEntry().isTestAd()) {
                if(type == AdType.PREROLL_CLIP && ad.isPreroll() || type == AdType.ALL_CLIP) {
                    ads.add(ad);
                } else if(type == AdType.MIDROLL_CLIP && ad.isMidroll()) {
                    ads.add(ad);
                } else if(type == AdType.EMBEDDED_CLIP && ad.isEmbedded()) {
                    ads.add(ad);
                } else if(type == AdType.PRESENTER_CLIP && ad.isPresenter()) {
                    ads.add(ad);
                } else if(type == AdType.PRESENTER_MID_CLIP && ad.isPresenterMid()) {
                    ads.add(ad);
                }
            }
        }
        return ads;
    }




    /**
     * prefetch offline open vast ads for every campaign with an offline url
     * up to OFFLINE_AD_PREFETCH_COUNT, try to cache their material
     * and add them to the cache
     */
    public static void checkAndProcessOfflineOpenVastAds() {

        // Runs before counting, so the per-campaign counts below are taken after the purge.
        Cache.deleteInvalidOfflineAds();
        ArrayList<OfflineAd> addableOfflineAds = new ArrayList<OfflineAd>();

        for ( Ad ad : Cache.getOpenVastAds() ) {

            // skip ads which are no open vast ads with a campaign and an offline url
            if( ad.getEntry() == null || ad.getEntry().getType() != 38 || ad.getCacampaignId() <= -1
                || ad.getEntry().getOfflineUrl() == null || ad.getEntry().getOfflineUrl().trim().length() <= 0)
                continue;

            int toLoad;
            // Tops each campaign up to OFFLINE_AD_PREFETCH_COUNT. With 2 stored, 3 are fetched.
            // With 5 or more, none are.
            toLoad = OFFLINE_AD_PREFETCH_COUNT - Cache.offlineAdsCountForCampaign(ad.getCacampaignId());
            for( OfflineAd pending : addableOfflineAds ) {
                if( pending.getCampaignId() == ad.getCacampaignId() )
                    toLoad--;
            }

            DebugHelper.log( "OfflineVastCheck",
                    "campaignId: " + ad.getCacampaignId() + ", toLoad: " + toLoad
                            + ", !DownloadStopped: " + !DownloadController.getDownloadController().isDownloadStopped() );

            if( toLoad > 0 ) {
                OpenVastClipAdLoader vastLoader = new OpenVastClipAdLoader( ad, null );
                // Stops early when downloads are stopped. It also stops at the first prefetch
                // without a material URL.
                for( int i = 0; i < toLoad && !DownloadController.getDownloadController().isDownloadStopped(); i++ ) {

                    DebugHelper.log( "OfflineVastCheck", "call, campaignId: " + ad.getCacampaignId() );

                    VastClipAd adMeta = vastLoader.prefetchOfflineAd( App.getInstance(), null, ad.getCacampaignId() );

                    if( adMeta != null && adMeta.getImageUrl() != null ) {
                        adMeta.setCachedLocalUrl( Cache.getCachedAndLoadedAdLocalUrl( adMeta.getImageUrl() ) );

                        DebugHelper.log( "OfflineVastCheck", "call, filled: " + ad.getCacampaignId() );

                        // force = true queues the material even if the entry does not set the
                        // cache flag, so the offline ad can be played later.
                        if( adMeta.getCachedLocalUrl() == null )
                            checkIfAdIsCached( adMeta, true );

                        adMeta.setAd( ad );
                        addableOfflineAds.add( new OfflineAd( ad.getCacampaignId(), adMeta, ad.getAdId() ) );
                    } else break;
                }
            }
        }
        if( addableOfflineAds.size() > 0 ) {
            if( AppInfoController.IS_DEBUG )
                DebugHelper.log( "OfflineVastCheck",
                        "AdController.checkAndProcessOfflineOpenVastAds: trying to add " + addableOfflineAds.size() + " oAds to Cache" );
            // All new offline ads are added in one call.
            Cache.addOfflineAds( addableOfflineAds );
        }
    }

    /**
     * check if an ad is cached and add it to a list for doing background prefetching
     *
     * @param ad a clip ad of type open vast which could be cached
     * @param force when there is need to cache the material then set force to true
     */
    public static void checkIfAdIsCached(ClipAd ad, boolean force) {
        // Only type 38 entries are queued, and only if the entry caches ads or force is set.
        if(ad.getAd() != null && ad.getAd().getEntry() != null && ( ad.getAd().getEntry().isCacheAds() || force )
           && ad.getAd().getEntry().getType() == 38) {
            HashSet<String> ads = new HashSet<String>();
            ads.add(ad.getImageUrl());
            Cache.addAdCacheEntries(ads, true);
        }
    }


    /**
     * try to load the next offline ad for a clip and returns a ad holder
     * which contains a cached open vast ad or a file containing ad
     *
     * @param video a video which could have a cached offline ad
     * @param type ad types like preroll, or midroll
     * @param adElement could be a cached open vast ad or a file containing an ad
     * @param entryType type of the entry (video, ad....)
     *
     * @return
     */
    public static AdHolder  checkNextOfflineAd(Clip video, AdType type, Ad adElement, int entryType) {
        AdHolder adHolder = null;

        // A prefetched offline ad is used only if its material is already stored locally.
        // Otherwise only a video ad with a local file can be returned.
        OfflineAd oAd = getOfflineAdForCampaignAndClip(  adElement.getCacampaignId() );
        if( oAd != null && oAd.getObj() != null && Cache.getCachedAndLoadedAdLocalUrl( oAd.getObj().getImageUrl() ) != null ) {
            VastClipAd clipAd = oAd.getObj();
            // set for tracking
            clipAd.setOfflineAd( oAd );
            // track load
            LiveTracker.trackAdSelect( Cache.getAd( clipAd.getAdId() ).getCacampaignId(), video, type, adElement.isShowInOffline() );
            // set cached ad, be sure it is there

            clipAd.setCachedLocalUrl( Cache.getCachedAndLoadedAdLocalUrl( oAd.getObj().getImageUrl() ) );
            adHolder = new AdHolder( clipAd );
        }
        // if not try video ad
        else if( entryType == 14 && isAdShowableForCurrentConnection( adElement ) ) {
            // add local material url to the ad
            String localFilePath = FileSystemController.getRoot() + adElement.getAdId();
            File tmpFIle = new File( localFilePath );
            if( tmpFIle.exists() ) {
                LiveTracker.trackAdSelect( Cache.getAd( adElement.getAdId() ).getCacampaignId(), video, type, adElement.isShowInOffline() );

                adHolder = new AdHolder( adElement );
            }
        }
        return adHolder;
    }


    /**
     * check if there is an AdHolder (which contain a ClipAd or an ad with video content) and return it
     *
     * @param video video which could contain an ad
     * @param context
     * @param type ad types like preroll, or midroll
     * @param posInBlock position in the ad block, stored in sPositionInBlock
     * @param start start of the call
     * @param adElement an ClipAd or an ad with video content
     * @param entryType type of the entry (video, ad....)
     *
     * @return
     */
    public static AdHolder checkNextOnlineAd(Clip video, Context context, AdType type, int posInBlock, long start, Ad adElement, int entryType) {
        AdHolder result = null;

        boolean isWifiActive = Util.isWifiActiveCheck();

        // if open vast and if its needed and if current connection allows to load it
        boolean cacheCheck = ( adElement.getEntry() != null && adElement.getEntry().isCacheAds() ) || isWifiActive;
        // Loaded only when the entry caches ads or wifi is on. Without wifi, the material must
        // already be cached locally to be returned.
        if( entryType == 38 && cacheCheck ) {

            // Hard 10 s limit counted from start, independent of the ad server timeout.
            if( System.currentTimeMillis() - start < 10000 ) {

                // Stored in the static field before the loader runs.
                sPositionInBlock = posInBlock;

                OpenVastClipAdLoader adLoader = new OpenVastClipAdLoader( adElement );

                ClipAd clipAd = adLoader.loadNextAd( context, video, type );

                if( clipAd != null && clipAd.getImageUrl() != null ) {

                    clipAd.setCachedLocalUrl( Cache.getCachedAndLoadedAdLocalUrl( clipAd.getImageUrl() ) );

                    // if no wifi and material not cached
                    if( !isWifiActive && clipAd.getCachedLocalUrl() == null ) {
                        LiveTracker.trackAdUrlSelect( Cache.getAd( clipAd.getAd().getAdId() ).getCacampaignId(), video, type, false, clipAd.getImageUrl(), clipAd.getAd().isShowInOffline() );
                    }
                    // load from url and / or cache, but track that cache is used
                    else {
                        clipAd.setAd( adElement );
                        result = new AdHolder( clipAd );
                        LiveTracker.trackAdUrlSelect( Cache.getAd( clipAd.getAd().getAdId() ).getCacampaignId(), video, type, clipAd.getCachedLocalUrl() != null, clipAd.getImageUrl(), clipAd.getAd().isShowInOffline() );
                    }

                    // Queued for background caching without force, so only entries with the cache
                    // flag are queued.
                    if( clipAd.getCachedLocalUrl() == null ) {
                        checkIfAdIsCached( clipAd, false );
                    }
                }
            }
        }
        // check if video ad should be shown
        else if( entryType == 14 ) {
            // add local material url to the ad
            String localFilePath = FileSystemController.getRoot() + adElement.getAdId();
            File tmpFIle = new File( localFilePath );
            if( tmpFIle.exists() ) {
                LiveTracker.trackAdSelect( Cache.getAd( adElement.getAdId() ).getCacampaignId(), video, type, adElement.isShowInOffline() );
                result = new AdHolder( adElement );
            }
        }
        return result;
    }


    /**
     * split the ads into groups of the same prio and reorder
     * every group by weighted chance
     *
     * @param adList list of ads to be reordered
     *
     * @return
     */
    public static ArrayList<Ad> checkPrioWeigth(ArrayList<Ad> adList) {

        // An empty list throws at get(0), and the catch returns it unchanged.
        try {
            ArrayList<Ad> newAdList = new ArrayList<Ad>();
            ArrayList<Ad> shortList;
            // init old prio
            int oldPrio = adList.get(0).getEntry() == null ? 0 : adList.get(0).getEntry().getPrio();
            int fromIndex = 0;
            int toIndex = 0;

            // Groups are runs of equal prio, so the input must already be sorted by prio. Prios 5,
            // 5, 3 give the groups [0..1] and [2..2]. An ad with no entry counts as prio 0.
            for (int i=0; i< adList.size(); i++) {
                if (oldPrio != (adList.get(i).getEntry() == null ? 0 : adList.get(i).getEntry().getPrio())){
                    // Copying the sublist matters because resort removes elements from the list it
                    // is given. A plain subList view would change adList while it is still being
                    // walked.
                    shortList = new ArrayList<Ad>(adList.subList(fromIndex, toIndex+1));
                    resort(newAdList, shortList);
                    oldPrio = (adList.get(i).getEntry() == null ? 0 : adList.get(i).getEntry().getPrio());
                    fromIndex = i;
                }
                toIndex = i;
            }

            // in every case there could be some elements left
            if (newAdList.size() != adList.size()) {
                shortList = new ArrayList<Ad>(adList.subList(fromIndex, toIndex+1));
                resort(newAdList, shortList);
            }
            // return new sorted list if something changed
            if (newAdList.size() != 0) {
                return newAdList;
            //otherwise return default list
            } else {
                return adList;
            }
        } catch (Exception ex) {
            return adList;
        }
    }


    /**
     * pick an ad by weighted chance, add it to the result
     * and repeat with the remaining ads
     *
     * @param result
     * @param possibilityList
     */
    public static void resort(ArrayList<Ad> result, ArrayList<Ad> possibilityList) {

        // only one possibility...then, add it.
        if (possibilityList.size() == 1) {
            result.add(possibilityList.get(0));
        }

        if(possibilityList.size() > 1) {

            int totalPossibilities = 0;

            for (Ad ad : possibilityList) {
                totalPossibilities += ad.getEntry() == null ? 0 : ad.getEntry().getPrioWeight();
            }

            if( totalPossibilities > 0 ) {

                // Weighted draw over consecutive ranges. With weights 3, 1 and 2 the total is 6
                // and the draw is 0 to 5: the first ad covers 0 to 2, the second covers 3, and the
                // third covers 4 and 5. An ad with weight 0 gets an empty range and is never
                // picked while weighted ads remain.
                int nextRandomProp = random.nextInt( totalPossibilities );

                int propabilityPrio = -1;

                // check existence in this priority group
                boolean exists = false;
                Ad existingAd = null;
                // loop possibleAds
                for( Ad ad: possibilityList ) {
                    int tmp = propabilityPrio +1;
                    propabilityPrio += ad.getEntry() == null ? 0 : ad.getEntry().getPrioWeight();

                    if( tmp <= nextRandomProp && nextRandomProp <= propabilityPrio ) {
                        existingAd = ad;
                        exists = true;
                        break;
                    }
                }

                if( exists ) {
                    result.add( existingAd );
                    // Removing the pick and recursing orders the rest by weight too. When only
                    // zero-weight ads are left, the total is 0 and they are appended in their
                    // current order.
                    if( possibilityList.remove( existingAd ) )
                        resort( result, possibilityList );
                }

            // no weights set, keep the order
            } else {
                result.addAll(possibilityList);
            }
        }
    }


    /**
     * load all important ads and create background jobs
     * for preload and updating all needed ads to show them offline
     *
     * @param context
     */
    public static void loadAdCache(Context context) {

        if ( !Cache.hasSlotsWithSyncMode() )
            return;

        try {
            Hashtable<String, Integer> adIdCampaignHash = new Hashtable<String, Integer>();
            List<Ad> ads = Cache.getOpenVastAds();
            // Sorted highest prio first, so those tasks are submitted first.
            Collections.sort( ads, new AdComparator() );
            Collections.reverse( ads );

            if( ads.size() > 0 ) {

                int done = 0;
                int tasks = 0;
                long start = System.currentTimeMillis();
                ExecutorService vastLoaderExecutor = Executors.newFixedThreadPool(5);
                CompletionService<Boolean> completionService = new ExecutorCompletionService<Boolean>( vastLoaderExecutor );

                for( final Ad ad : ads ) {
                    PreFetchTask task = new PreFetchTask( context, ad, adIdCampaignHash );
                    completionService.submit( task, true );
                }

                // Waits up to 10 s, polling once a second, until every task has finished.
                while ( done == 0 && System.currentTimeMillis() - start < (10 * 1000) ) {
                    Future<Boolean> fretrun = completionService.poll( 1, TimeUnit.SECONDS );
                    if ( fretrun != null ) {
                        tasks += 1;
                        if ( tasks == ads.size() )
                            done = 1;
                    }
                }
                // shutdown() only stops new tasks from being accepted. Tasks still running keep
                // running after the keys below are read.
                vastLoaderExecutor.shutdown();
            }
            // Registers the keys present in the hashtable at this point. A Hashtable is
            // synchronized, so pool threads can share it.
            HashSet<String> adIdKeys;
            synchronized ( adIdCampaignHash ) {
                adIdKeys = new HashSet<String>( adIdCampaignHash.keySet() );
            }
            Cache.addAdCacheEntries( adIdKeys, false );
        } catch( Exception ex ) { return; }
    }


    /**
     * return the next ad for playing the ad on the device depending on current state of
     * the network connection
     *
     * @param video video in which ad could be played
     * @param showableAdvList an list of ads which could played in an ad holder
     * @param context
     * @param type contains the type of the ad like midroll, preroll, .....
     * @param damCallDuration time already used by the ad server call
     * @param positionInBlock position in the ad block
     * @param remoteUrls urls which shouldn't be used
     *
     * @return
     */
    public static AdHolder getNextAdFromAdList(Clip video, ArrayList<Ad> showableAdvList, Context context, AdType type, long damCallDuration, int positionInBlock, ArrayList<String> remoteUrls) {

        // check to be adfree
        if( isAdFreeTimeslot() )
            return null;

        // online may take longer, so set a limit here
        long timeOut = ( Cache.getProps().getAdManagementServerTimeOut()*1000 ) - damCallDuration;
        if( timeOut < 50 )
            return null;

        // search different ad types
        AdHolder result = null;

        if( showableAdvList != null && showableAdvList.size() > 0 ) {
            long start = System.currentTimeMillis();

            if( Util.isOnline() ) {
                OnlineAdLoader t = new OnlineAdLoader( video, showableAdvList, context, type, damCallDuration, positionInBlock, start, remoteUrls );
                t.start();

                // join() returns when the loader finishes or after timeOut ms, whichever comes
                // first. A null result only means nothing was ready at that moment. The loader
                // thread is not stopped.
                synchronized ( t ) {
                    try {
                        t.join( timeOut );
                    } catch( InterruptedException interruptedException ) { /* do nill */ }
                }
                // copy result
                result = t.getNextAd();

                // if online failed, get offline
                if( result == null ) {
                    // use the correct entry, if online takes to long
                    result = getNextOfflineAd( video, showableAdvList, type, remoteUrls );
                }
            }
            //else offline -> video or cached ad only
            else {
                result = getNextOfflineAd( video, showableAdvList, type, remoteUrls );
            }
        }

        if( result != null && AppInfoController.IS_DEBUG ) {
            String msg = Util.isOnline() ? "find ad: online: " : "find ad: offline: ";
            if( result.getAd() != null )
                msg += (result.getAd().getCacampaignId() + ", count: " + Cache.offlineAdsCountForCampaign( result.getAd().getCacampaignId() ));
            else if( result.getClipAd() != null && result.getClipAd().getAd() != null )
                msg += (result.getClipAd().getAd().getCacampaignId() + ", count: " + Cache.offlineAdsCountForCampaign( result.getClipAd().getAd().getCacampaignId() ));
            else if( result.getMidrollAd() != null && result.getMidrollAd() != null )
                msg += (result.getMidrollAd().getCacampaignId() + ", count: " + Cache.offlineAdsCountForCampaign( result.getMidrollAd().getCacampaignId() ));
            else
                msg += "?";
        }

        return result;
    }


    /**
     * takes the video ad with possible ads and return a possible ad which could played on the device
     *
     * @param video request video
     * @param showableAdvList contains all possible ads for the video
     * @param type contains the type of the ad like midroll, preroll, .....
     * @param remoteUrls urls which shouldn't be used
     *
     * @return
     */
    public static AdHolder getNextOfflineAd(Clip video, ArrayList<Ad> showableAdvList, AdType type, ArrayList<String> remoteUrls) {

        AdHolder result = null;

        int index = 0;
        while( result == null && showableAdvList.size() > index ) {
            Ad adElement = showableAdvList.get( index );

            // Only these four types filter by flag. ALL_CLIP and EMBEDDED_CLIP let every ad
            // through.
            if( type == AdType.PREROLL_CLIP && !adElement.isPreroll() ||
                    type == AdType.MIDROLL_CLIP && !adElement.isMidroll() ||
                    type == AdType.PRESENTER_CLIP && !adElement.isPresenter() ||
                    type == AdType.PRESENTER_MID_CLIP && !adElement.isPresenterMid() ) {
                index++;
                continue;
            }

            if( adElement.getEntry() != null ) {

                result = checkNextOfflineAd( video, type, adElement, adElement.getEntry().getType() );

                // check if ads was loaded before
                if( result != null && result.getClipAd() != null ) {
                    // A material already in remoteUrls is rejected, and the loop moves on to the
                    // next ad.
                    if( remoteUrls.contains( result.getClipAd().getImageUrl() ) )
                        result = null;
                }
                // no clip ad, check the ad id
                else if( result != null && result.getAd() != null && remoteUrls.contains( result.getAd().getAdId() ) )
                    result = null;
            }
            index++;
        }
        return result;
    }

    /**
     * take the ads and tries to get the next available online ad which could played
     * on a device
     *
     * @param video contains the ads
     * @param showableAdvList contains the as for the video
     * @param context
     * @param type contains the type of the ad like midroll, preroll, .....
     * @param damCallDuration time already used by the ad server call
     * @param positionInBlock position in the ad block
     * @param start time when the call starts
     * @param remoteUrls urls which shouldn't be used
     *
     * @return
     */
    public static AdHolder getNextOnlineAd(Clip video, ArrayList<Ad> showableAdvList, Context context, AdType type, long damCallDuration, int positionInBlock, long start, ArrayList<String> remoteUrls ) {

        AdHolder result = null;

        int index = 0;
        // The same budget as in getNextAdFromAdList, measured from the start passed in. Ads still
        // unchecked when it runs out are skipped.
        while( result == null && showableAdvList.size() > index && System.currentTimeMillis() - start < (Cache.getProps().getAdManagementServerTimeOut()*1000) - damCallDuration ) {
            Ad adElement = showableAdvList.get( index );

            if( type == AdType.PREROLL_CLIP && !adElement.isPreroll() ||
                    type == AdType.MIDROLL_CLIP && !adElement.isMidroll() ||
                    type == AdType.EMBEDDED_CLIP && !adElement.isEmbedded() ||
                    type == AdType.PRESENTER_CLIP && !adElement.isPresenter() ||
                    type == AdType.PRESENTER_MID_CLIP && !adElement.isPresenterMid() ) {
                index++;
                continue;
            }

            // we are online here, so we could use video or cache ad
            result = checkNextOnlineAd( video, context, type, positionInBlock, start, adElement, adElement.getEntry().getType() );

            if( result != null ) {

                // Only a clip ad with a well-formed URL that is not in remoteUrls ends the search.
                // Every other result is discarded and the next ad is tried.
                if( result.getClipAd() != null && result.getClipAd().getImageUrl() != null ) {
                    try {
                        // check if url is real
                        new URL( result.getClipAd().getImageUrl() );

                        // check if ads was loaded before
                        if( remoteUrls.contains( result.getClipAd().getImageUrl() ) )
                            result = null;
                    }
                    // not a really url
                    catch( MalformedURLException e ) {
                        result = null;
                    }
                }
                // no clip ad with url, drop the result
                else {
                    if( result.getAd() != null )
                        remoteUrls.contains( result.getAd().getAdId() );
                    result = null;
                }
            }
            index++;
        }
        return result;
    }

    public static OfflineAd getOfflineAdForCampaignAndClip(int campaignId) {

        //check to be adfree
        if( isAdFreeTimeslot() )
            return null;

        ArrayList<OfflineAd> list = Cache.getAllOfflineAds();
        if( list != null && list.size() > 0 ) {

            for( OfflineAd offlineAd: list ) {

                if( AppInfoController.IS_DEBUG ) {
                    DebugHelper.log( "OfflineVast", "trying to get OfflineVast for campaign " + campaignId + "\n" );

                    DebugHelper.log( "OfflineVast", "current OfflineAd campaignId: " + offlineAd.getCampaignId() );
                }

                Ad tmp = Cache.getAd( offlineAd.getAdId() );
                if( tmp != null ) {
                    long now = System.currentTimeMillis();
                    // An offline ad stays usable until its timestamp plus the ad's tracking
                    // lifetime, as long as it is unseen. A timestamp of 1000 with a lifetime of
                    // 500 is valid before 1500.
                    long timeTillValid = offlineAd.getTimestamp() + tmp.getTrackingLifetime();

                    // The first match in cache order is returned.
                    if( offlineAd.getCampaignId() == campaignId && timeTillValid > now && !offlineAd.isSeen() ) {

                        // take first
                        return offlineAd;
                    }
                } else {
                    // set ad as seen, because its ad doesn't exist anymore
                    offlineAd.setSeen( true );
                    Cache.updateSeenOfflineAd( offlineAd );
                }
            }
        }
        return null;
    }

    /**
     * check if profile currently does not show ads
     *
     * @return
     */
    public static boolean isAdFreeTimeslot() {
        // Holds an end time in epoch milliseconds. 0 means no ad-free period.
        long adFreeUntil = PreferenceManager.getLong( "DM_AD_FREE_UNTIL", 0L );
        if( adFreeUntil > 0 ) {
            if( adFreeUntil > System.currentTimeMillis() ) {
                return true;
            } else {
                // An expired end time is reset to 0, so later calls skip the time comparison.
                PreferenceManager.putLong( "DM_AD_FREE_UNTIL", 0L );
            }
        }
        return false;
    }

    /**
     * check if ad should be displayed (or cached) for current type of wifi
     *
     * @param ad ad to be checked
     *
     * @return
     */
    public static boolean isAdShowableForCurrentConnection(Ad ad) {
        // Any one of the three matches is enough. The offline flag counts only while the device is
        // offline.
        return ( ad.isShowInWlan() && Util.isWifiActiveCheck() ) || ( ad.isShowInUmts() && Util.isUMTS() ) || ( ad.isShowInOffline() && !Util.isOnline() );
    }

    public static boolean isEntryType( int entryType, int[] entryTypes ) {

        boolean result = false;

        for( int type: entryTypes ) {
            if( type == entryType ) {
                result = true;
                break;
            }
        }

        return result;
    }


    public static ArrayList<Ad> selectAd(List<String> adIds, int[] entryTypes, AdType type) {

        ArrayList<Ad> list = new ArrayList<Ad>();

        //check to be adfree
        if( isAdFreeTimeslot() )
            return list;

        boolean roomMode = android.preference.PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                .getBoolean("Is71showRoomMode", false);

        ArrayList<Ad> reorderedAds;

        Ad ad;

        boolean noWifi = Util.isWifiNoActiveCheck();
        for( String adID : adIds ) {
            ad = Cache.getAd( adID );
            // Ads that are missing, push triggered, or outside their play time are skipped.
            boolean isNull = ad == null || ad.isPushTriggered() || !Util.currentTimeToPlay( ad );

            if( isNull ) continue;

            if( ad.getEntry() == null ) continue;

            int entryType = ad.getEntry().getType();

            // A maxperday of 0 or less means no daily limit.
            boolean max = ad.getShownThisDayCount() >= ad.getEntry().getMaxperday() && ad.getEntry().getMaxperday() > 0;

            long timeLastShown = (System.currentTimeMillis() - ad.getLastShownTime()) / 1000;
            // Elapsed seconds must strictly exceed minfreqsec. With minfreqsec 60, an ad shown
            // exactly 60 s ago is skipped.
            boolean freq = timeLastShown > ad.getEntry().getMinfreqsec();

            if( max || !freq )
                continue;

            if( isEntryType( entryType, entryTypes ) ) {

                // then check connection and local material stuff
                if( isAdShowableForCurrentConnection( ad ) ) {

                    // these entry types are added without landing page check
                    if( entryType == 26 || entryType == 27 || entryType == 39 || entryType == 40 ||
                            entryType == 42 || entryType == 43 || entryType == 44 ||
                            entryType == 28 || entryType == 46 ) {

                        list.add( ad );
                    }
                    // otherwise we have a video ad or openvast, so check url
                    else {

                        String landingUrl = AppInfoController.getLandingPageUrl( ad.getEntry() );

                        if( landingUrl != null ) {

                            // A landing page is accepted if it is not a deep link, or if it is a
                            // deep link that can be handled.
                            if( DeepLinkManager.canHandleDeepLink( landingUrl ) || !DeepLinkManager.isDeepLink( landingUrl ) ) {
                                list = addAdToListForMode( list, ad, roomMode, type );
                            }
                        }
                    }
                }
            } else if( Entry.EntryType.isExternalVideoAd( entryType ) ) {
                if( noWifi ) {
                    list = addAdToListForMode( list, ad, roomMode, type );
                // only add if we have cached ads
                } else if( Cache.hasCachedAds() ) {
                    list = addAdToListForMode( list, ad, roomMode, type );
                }
            }
        }

        if( list != null && list.size() > 0 ) {
            // Ads added directly above bypass the mode filter, so in room mode any non-test ads
            // are removed here.
            if(roomMode){
                Iterator<Ad> it = list.iterator();
                while(it.hasNext()){
                    Ad mAd = it.next();
                    if(mAd.getEntry() != null && !mAd.getEntry().isTestAd()) it.remove();
                }
            }
            // sort and reverse the array list to get the new ad order with the highest prio first
            Collections.sort( list, new AdComparator() );
            // Sorting must come before checkPrioWeigth, which groups adjacent equal prios.
            Collections.reverse( list );

            reorderedAds = checkPrioWeigth(list);

            return reorderedAds;
        }

        // otherwise return empty array
        return list;
    }


    /**
     * select videos which have AD Slots and tries to load an ad from adserver
     *
     * @param video video in which ad could be played
     * @param type contains the type of the ad like midroll, preroll, .....
     * @param context
     * @param positionInBlock position in the ad block
     * @param urls urls which shouldn't be used
     *
     * @return
     */
    public static AdHolder selectAndGetNextAdForClip(Clip video, AdType type, Context context, int positionInBlock, ArrayList<String> urls) {
        return selectAndGetNextAdForClip(video, type, context, positionInBlock, urls, 0);
    }


    /**
     * select videos which have AD Slots and tries to load an ad from adserver
     *
     * @param clip video in which ad could be played
     * @param type contains the type of the ad like midroll, preroll, .....
     * @param context
     * @param positionInBlock position in the ad block
     * @param adUrlList urls which shouldn't be used
     * @param timeConsumed time which was already used before this call
     *
     * @return
     */
    public static AdHolder selectAndGetNextAdForClip(
            Clip clip,
            AdType type,
            Context context,
            int positionInBlock,
            ArrayList<String> adUrlList,
            long timeConsumed) {

        if ( isAdFreeTimeslot() )
            return null;

        // Only entries of type 2 or 14 go through the connection and landing page checks in
        // selectAd.
        int[] entryTypes = { 2, 14 };
        ArrayList<Ad> selectedAds = selectAd( clip.getSlot().getPossibleAdvList(), entryTypes, type );

        ArrayList<Ad> adsFromManagementServer;
        long start = System.currentTimeMillis();
        // Presenter types skip the ad server and use the local selection as is.
        if( type == AdType.PRESENTER_CLIP || type == AdType.PRESENTER_MID_CLIP )
            adsFromManagementServer = selectedAds;
        else
            adsFromManagementServer = new PrivotiaAdManagerCall().askAdServer( selectedAds, type != AdType.MIDROLL_CLIP );

        // The time passed on adds the ad server call to the time already consumed, so both reduce
        // the online budget.
        return getNextAdFromAdList( clip, adsFromManagementServer, context, type, System.currentTimeMillis() - start + timeConsumed, positionInBlock, adUrlList );
    }


    /**
     * offers searching for the next ad in a separate thread
     */
    public static class OnlineAdLoader extends Thread {


        public Clip mVideo;
        public ArrayList<Ad> mShowableAdvList;
        public Context mContext;
        public AdType mType;
        public long mDamCallDuration;
        public int mPosInBlock;
        public long mStartTime;
        public ArrayList<String> mRemoteUrls;

        public AdHolder mNextAd = null;


        public OnlineAdLoader(Clip video, ArrayList<Ad> showableAdvList, Context context, AdType type, long damCallDuration, int posInBlock, long start, ArrayList<String> remoteUrls ) {
            mVideo = video;
            mShowableAdvList = showableAdvList;
            mContext = context;
            mType = type;
            mDamCallDuration = damCallDuration;
            mPosInBlock = posInBlock;
            mStartTime = start;
            mRemoteUrls = remoteUrls;
        }


        /**
         * returns loaded ad holder after finishing the
         * thread
         *
         * @return
         */
        public AdHolder getNextAd() {
            return mNextAd;
        }


        @Override
        public void run() {
            super.run();
            mNextAd = getNextOnlineAd( mVideo, mShowableAdvList, mContext, mType, mDamCallDuration, mPosInBlock, mStartTime, mRemoteUrls );

            // Pairs with the timed wait in getNextAdFromAdList and wakes it as soon as the search
            // ends.
            synchronized ( this ) {
                notify();
            }
        }
    }
}
