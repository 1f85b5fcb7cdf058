/*
 * Plays one clip or one live stream in an ExoPlayer that exists only while the screen is resumed:
 * onResume builds it once the pre-roll step is done, and onPause releases it and keeps the
 * position in mResumePosition. For a clip, onCreate records it in the playback history, picks an
 * L-banner and asks VideoAdManager for pre-rolls; the answer either launches AdPlayerActivity with
 * RC_PREROLL or marks the pre-roll done directly. Once the video starts, mid-roll blocks are
 * requested one after another, each played by AdPlayerActivity and followed by a request for the
 * next block. Next, previous, playback end and the sleep timer all close the screen.
 */
package tv.privotia.android.gui.player;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.List;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.ads.VideoAdManager;
import tv.privotia.android.api.ads.lbanner.LBannerAd;
import tv.privotia.android.api.player.PlaybackManager;
import tv.privotia.android.api.player.PlayerLogger;
import tv.privotia.android.api.player.VideoPlayerUrl;
import tv.privotia.android.api.util.SleepTimer;
import tv.privotia.android.api.videoad.AdPlayerActivity;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.player.exoplayer.PrivotiaExoPlayerView;
import tv.privotia.android.gui.util.CantOpenUrlIntentHelper;
import tv.privotia.android.playlist.data.Slot;

/**
 * Plays a clip (data: a VideoPlayerUrl uri) or a live stream (data: its m3u8 url, extra
 * live_streaming). A clip gets its pre-roll and mid-roll blocks from VideoAdManager, played by
 * AdPlayerActivity, and its L-banner. The result tells SlotActivity what to play next.
 */
public class PlayerActivity extends AppCompatActivity implements Player.EventListener,
        PlayerLogger.PlayerLoggerCallback, PlaybackManager.PlaybackCallback, VideoAdManager.VideoAdManagerCallback {

    public static final String ACTION_VIEW = "com.google.android.exoplayer.demo.action.VIEW";
    /**
     * Optional file extension that decides the media type when the uri alone should not.
     */
    public static final String EXTENSION_EXTRA = "extension";
    /**
     * When true, VideoAdManager is told to skip the pre-roll for this clip.
     */
    public static final String SKIP_PREROLL_EXTRA = "SKIP_PREROLL";
    /**
     * Marks the intent data as a live stream url; live playback gets no pre-roll, mid-rolls,
     * L-banner or history entry.
     */
    public static final String LIVE_STREAMING_EXTRA = "live_streaming";
    /**
     * Slot id for a live stream, given to VideoPlayerUrl as both of its id arguments.
     */
    public static final String LIVE_STREAM_SLOT_ID_EXTRA = "live_stream_slot_id";

    /**
     * Results: the user asked for the next clip, the clip ended, the user asked for the previous
     * clip. Any other result is a plain exit.
     */
    public static final int RESULT_NEXT_CLIP = 1;
    public static final int RESULT_AUTO_NEXT_CLIP = 2;
    public static final int RESULT_PREVIOUS_CLIP = 3;

    /**
     * Request codes for AdPlayerActivity, telling onActivityResult whether a pre-roll or a
     * mid-roll block has finished.
     */
    public static final int RC_PREROLL = 1;
    public static final int RC_MIDROLL = 2;

    /**
     * The L-banner shown last, so that the next clip shows the one after it.
     */
    public static LBannerAd sLastLBanner;

    public PrivotiaExoPlayerView mPlayerView;
    public WebView mLBannerView;
    public TextView mMidrollHint;
    public Button mSleepTimerButton;

    public VideoPlayerUrl mVideoPlayerUrl;
    public boolean mIsLive;
    /**
     * Null while the screen is paused and before the pre-roll step is done; initializePlayer and
     * releasePlayer are the only places that set it.
     */
    public SimpleExoPlayer player;
    /**
     * Created with each player and dropped on release; its callbacks drive mid-rolls, the sleep
     * timer button and the L-banner.
     */
    public PlayerLogger mPlayerLogger;
    /**
     * True between onResume and onPause, so that a late onNoPrerollFound starts the player only
     * while the screen is in front.
     */
    public boolean mIsResumed;
    /**
     * Set for a live stream, when no pre-roll is found, or on return from the pre-roll ads;
     * onResume creates the player only once it is true.
     */
    public boolean mPrerollDone;
    /**
     * Tells the first mid-roll request that the clip played without a pre-roll.
     */
    public boolean mNoPreroll;
    /**
     * Makes only the first onVideoStarted of this screen request mid-rolls, even though the player
     * is rebuilt after each ad.
     */
    public boolean mMidrollsStarted;
    /**
     * Starts at 1 and is raised after each mid-roll block returns, so the request after the first
     * block passes 2.
     */
    public int mMidrollBlockCount = 1;
    /**
     * Position kept while the player is released, -1 before the first release.
     */
    public long mResumePosition = -1;
    public LBannerAd mLBanner;
    /**
     * Whether the banner view is showing now, so impression and close are each tracked once per
     * appearance.
     */
    public boolean mLBannerShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        mPlayerView = (PrivotiaExoPlayerView) findViewById(R.id.player_view);
        mPlayerView.setUseController(true);
        mMidrollHint = (TextView) findViewById(R.id.midroll_hint);
        mLBannerView = (WebView) findViewById(R.id.lbanner_view);
        // File access lets the banner load its unzipped local files through file uris.
        mLBannerView.getSettings().setAllowFileAccess(true);
        mLBannerView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the banner tries to open is tracked and handed to another app instead
                // of loading inside the banner view.
                openLBannerLink(url);
                return true;
            }
        });
        mSleepTimerButton = (Button) findViewById(R.id.sleep_timer_button);
        if (AppConfiguration.getInstance().isHasSleepTimer()) {
            mSleepTimerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the shared timer, then shows its new text on the button.
                    SleepTimer sleepTimer = SleepTimer.getInstance();
                    if (sleepTimer.isActive()) {
                        sleepTimer.clearTimer();
                    } else {
                        sleepTimer.setTimer();
                    }
                    mSleepTimerButton.setText(sleepTimer.getText());
                }
            });
            mSleepTimerButton.setText(SleepTimer.getInstance().getText());
        } else {
            mSleepTimerButton.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        mIsLive = intent.getBooleanExtra(LIVE_STREAMING_EXTRA, false);
        if (mIsLive) {
            String slotId = intent.getStringExtra(LIVE_STREAM_SLOT_ID_EXTRA);
            mVideoPlayerUrl = new VideoPlayerUrl(intent.getData(), slotId, slotId);
            // A live stream has no pre-roll, so onResume can create the player at once.
            mPrerollDone = true;
        } else {
            mVideoPlayerUrl = new VideoPlayerUrl(intent.getData());
            // A uri that names no clip leaves nothing to play, so the screen closes before any ad
            // or banner work.
            if (mVideoPlayerUrl.getClip() == null) {
                finish();
                return;
            }
            PlaybackManager.getInstance().addToHistory(mVideoPlayerUrl.getClip());
            selectLBanner();
            // Its answer comes back through the VideoAdManagerCallback methods below.
            VideoAdManager.getInstance().getPreRollForClip(this, mVideoPlayerUrl, this,
                    intent.getBooleanExtra(SKIP_PREROLL_EXTRA, false));
        }
        // Lets next and previous requests from the control bar close this screen; removed in
        // onDestroy.
        PlaybackManager.getInstance().addPlaybackCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;
        if (!mIsLive) {
            VideoAdManager.getInstance().resumeLoaderRequest(this);
        }
        // On return from the ads onActivityResult runs before onResume, so the flag is already set
        // here and the player starts.
        if (mPrerollDone) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResumed = false;
        VideoAdManager.getInstance().pauseLoaderRequest(this);
        // The player is released whenever another activity, such as the ad player, comes in front;
        // the position is kept for onResume.
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VideoAdManager.getInstance().clearLoader(this);
        PlaybackManager.getInstance().removePlaybackCallback(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The player itself starts again in onResume.
        if (requestCode == RC_PREROLL) {
            // Setting the flag is enough because onResume follows and creates the player.
            mPrerollDone = true;
        } else if (requestCode == RC_MIDROLL) {
            mMidrollBlockCount++;
            VideoAdManager.getInstance().getNextMidrollsForClip(this, mVideoPlayerUrl, this, mMidrollBlockCount);
        }
    }

    private void initializePlayer() {
        // Keeps a single player, so a second call from onResume or onNoPrerollFound changes
        // nothing.
        if (player != null) {
            return;
        }
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this),
                new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(App.getBandwidthMeter())),
                new DefaultLoadControl());
        player.addListener(this);
        // The last argument tells the logger whether this start follows a release rather than
        // being the first.
        mPlayerLogger = new PlayerLogger(player, mVideoPlayerUrl, this, mResumePosition >= 0);
        player.addListener(mPlayerLogger);
        mPlayerView.setPlayer(player);

        player.prepare(buildMediaSource(), true, true);
        // A negative saved clip position marks a clip watched to its end, which starts again.
        long position = mResumePosition >= 0 ? mResumePosition : mVideoPlayerUrl.getClipPosition();
        // A live stream is never seeked. Example: first start with a saved clip position of 90000
        // ms seeks there; after a pause at 120000 ms the rebuilt player seeks to 120000.
        if (position > 0 && !mIsLive) {
            player.seekTo(position);
        }
        player.setPlayWhenReady(true);
    }

    /**
     * A downloaded clip plays from its file, otherwise it streams (HLS for an m3u8 stream). The
     * data source finds the clip's entry by its local url, to decrypt it.
     */
    private MediaSource buildMediaSource() {
        Uri uri;
        // May be null, in which case the uri's last path segment decides the type.
        String extension = getIntent().getStringExtra(EXTENSION_EXTRA);
        String mediaName = null;
        if (mIsLive) {
            uri = Uri.parse(mVideoPlayerUrl.getLiveStreamUrl());
        } else {
            // The clip entry's local url names the media for the data source; it stays null for
            // live streams.
            mediaName = mVideoPlayerUrl.getClip().getEntry().getLocalUrl();
            if (mVideoPlayerUrl.getLocalFile() != null) {
                uri = Uri.fromFile(mVideoPlayerUrl.getLocalFile());
            } else {
                uri = mVideoPlayerUrl.getRemoteStreamingUrl();
                if (mVideoPlayerUrl.isHlsStreaming()) {
                    // Forces HLS for a streamed HLS clip, whatever its url ends with.
                    extension = "m3u8";
                }
            }
        }
        App app = (App) getApplication();
        // A downloaded file is read by the app's own source too, which takes off its mask.
        DataSource.Factory dataSourceFactory = "file".equals(uri.getScheme())
                ? app.buildHttpDataSourceFactory(mediaName, true, App.getBandwidthMeter())
                : app.buildDataSourceFactory(mediaName, true, App.getBandwidthMeter());
        // A known extension wins, e.g. "m3u8" becomes ".m3u8" and gives HLS; otherwise the last
        // path segment of the uri is used.
        int type = Util.inferContentType(!TextUtils.isEmpty(extension) ? "." + extension : uri.getLastPathSegment());
        // 2 is ExoPlayer's HLS content type; every other type falls back to the extractor source.
        if (type == 2 /*HLS*/) {
            return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
        return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    }

    private void releasePlayer() {
        if (player == null) {
            return;
        }
        // Saved before release so the next initializePlayer resumes here instead of at the clip's
        // stored position.
        mResumePosition = player.getCurrentPosition();
        // A pause while the screen stays, a close when it finishes.
        mPlayerLogger.onPause(!isFinishing());
        mPlayerLogger.stopLogger();
        mPlayerLogger = null;
        mPlayerView.setPlayer(null);
        player.release();
        player = null;
    }

    private void startAdPlayer(List<Uri> ads, int requestCode) {
        // AdPlayerActivity takes the ads as a string array of uris in list order.
        String[] uris = new String[ads.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = ads.get(i).toString();
        }
        Intent intent = new Intent(this, AdPlayerActivity.class);
        intent.setAction(AdPlayerActivity.ACTION_VIEW_LIST);
        intent.putExtra(AdPlayerActivity.URI_LIST_EXTRA, uris);
        startActivityForResult(intent, requestCode);
    }

    // L-banner

    private void selectLBanner() {
        // A clip without a slot gets no L-banner.
        Slot slot = mVideoPlayerUrl.getSlot();
        if (slot == null) {
            return;
        }
        // The previous banner is passed so the next one is chosen; if that gives none, the choice
        // is made again without a previous banner.
        mLBanner = LBannerAd.selectLBannerAd(slot, mVideoPlayerUrl.getClipId(), sLastLBanner);
        if (mLBanner == null && sLastLBanner != null) {
            mLBanner = LBannerAd.selectLBannerAd(slot, mVideoPlayerUrl.getClipId(), null);
        }
        // The chosen banner becomes the previous one for the next clip.
        if (mLBanner != null) {
            sLastLBanner = mLBanner;
        }
    }

    /**
     * Shows the banner from displayAfterSec for displaySec seconds of the clip.
     */
    private void updateLBanner() {
        if (mLBanner == null || player == null) {
            return;
        }
        // Called on every logger update. Example: displayAfterSec 10 and displaySec 5 show the
        // banner from second 10 through 14 and hide it from 15.
        long sec = player.getCurrentPosition() / 1000;
        boolean show = sec >= mLBanner.displayAfterSec && sec < mLBanner.displayAfterSec + mLBanner.displaySec;
        // Only changes of state act, so impression and close are tracked once per appearance; a
        // seek back into the window shows it again.
        if (show && !mLBannerShown) {
            mLBannerShown = true;
            String url = mLBanner.url;
            // A relative url points into the banner's unzipped files.
            if (!url.startsWith("http")) {
                // The banner's zip is unpacked in the zip cache under a folder named by its
                // entry's local url.
                File dir = new File(FileSystemController.getZipCacheDir(), mLBanner.mAd.getEntry().getLocalUrl());
                url = Uri.fromFile(new File(dir, url)).toString();
            }
            mLBannerView.loadUrl(url);
            mLBannerView.setVisibility(View.VISIBLE);
            mLBanner.trackImpression();
        } else if (!show && mLBannerShown) {
            mLBannerShown = false;
            mLBannerView.setVisibility(View.GONE);
            mLBanner.trackClose();
        }
    }

    private void openLBannerLink(String url) {
        // The click is tracked even when no app can open the link.
        if (mLBanner != null) {
            mLBanner.trackClicked(url);
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            CantOpenUrlIntentHelper.showMessageBoxHttp(this, url);
        }
    }

    // PlaybackManager.PlaybackCallback

    @Override
    public void onNextClip() {
        setResult(RESULT_NEXT_CLIP);
        finish();
    }

    @Override
    public void onPreviousClip() {
        setResult(RESULT_PREVIOUS_CLIP);
        finish();
    }

    // PlayerLogger.PlayerLoggerCallback

    @Override
    public void onVideoStarted() {
        // The flag keeps a player rebuilt after an ad from asking for the first mid-rolls again.
        if (!mIsLive && !mMidrollsStarted) {
            mMidrollsStarted = true;
            // Passes whether the pre-roll was missing and whether the device is online.
            VideoAdManager.getInstance().getFirstMidrollsForClip(this, mVideoPlayerUrl, this, mNoPreroll,
                    tv.privotia.android.util.Util.isOnline());
        }
    }

    @Override
    public void onUpdate() {
        // The button is visible only when the app has a sleep timer, so only then is its countdown
        // text refreshed.
        if (mSleepTimerButton.getVisibility() == View.VISIBLE) {
            mSleepTimerButton.setText(SleepTimer.getInstance().getText());
        }
        updateLBanner();
    }

    @Override
    public void onSleepTimer() {
        // The timer is cleared so it does not stay active afterwards, then the screen closes with
        // no result code set.
        SleepTimer.getInstance().clearTimer();
        finish();
    }

    // VideoAdManager.VideoAdManagerCallback

    @Override
    public void onPrerollsSelected(List<Uri> videos) {
        startAdPlayer(videos, RC_PREROLL);
    }

    @Override
    public void onNoPrerollFound() {
        // With no pre-roll, playback starts now if the screen is in front, otherwise onResume
        // starts it.
        mNoPreroll = true;
        mPrerollDone = true;
        if (mIsResumed) {
            initializePlayer();
        }
    }

    @Override
    public void onStartMidrollBlock(List<Uri> midrollBlock) {
        // Hides the countdown hint before the block plays.
        mMidrollHint.setVisibility(View.GONE);
        startAdPlayer(midrollBlock, RC_MIDROLL);
    }

    @Override
    public void onNoMidrollFound() {
        mMidrollHint.setVisibility(View.GONE);
    }

    @Override
    public void onMidrollBlockReady(int durationSec) {
        // Example: a 30-second block shows the advertising title followed by 30.
        mMidrollHint.setText(getString(R.string.advertising_title) + " " + durationSec);
        mMidrollHint.setVisibility(View.VISIBLE);
    }

    // Player.EventListener

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // 4 is ExoPlayer's ended state; a finished clip asks for the next one, a finished live
        // stream just closes.
        if (playbackState == 4 /*ENDED*/) {
            if (!mIsLive) {
                setResult(RESULT_AUTO_NEXT_CLIP);
            }
            finish();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Any playback error closes the screen with no result code set.
        finish();
    }

    /**
     * The remaining listener events need no handling here.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onSeekProcessed() {
    }

    public void onRepeatModeChanged(int repeatMode) {
    }

    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }
}
