/*
 * Plays one video ad or a list of ads full-screen with ExoPlayer, then ends with RESULT_OK when
 * playback ends or fails, or when the user comes back from a click-through activity more than 15
 * seconds after leaving. initializePlayer builds the player, an AdLogger and the media source from
 * the intent, and releasePlayer tears them down. Which lifecycle callbacks run these two depends
 * on the SDK level. releasePlayer saves the window, position and play-when-ready state in fields,
 * and the next initializePlayer reads them back to resume. The AdLogger receives player events,
 * clicks, skips, key presses and pause/resume, and receives this activity as its callback for
 * showing or hiding the skip button.
 */
package tv.privotia.android.api.videoad;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import tv.privotia.android.R;
import tv.privotia.android.core.videoad.AdLogger;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.player.exoplayer.PrivotiaExoPlayerView;
import tv.privotia.android.gui.util.CantOpenUrlIntentHelper;
import tv.privotia.android.gui.util.FirebaseHelper;

/**
 * An activity that plays media using {@link SimpleExoPlayer}.
 */
public class AdPlayerActivity extends AppCompatActivity
        implements View.OnClickListener, Player.EventListener, AdLogger.AdLoggerCallback {
    /**
     * Intent action for a single ad: the URI is the intent data, and an optional extension comes
     * from EXTENSION_EXTRA.
     */
    public static final String ACTION_VIEW = "com.google.android.exoplayer.demo.action.VIEW";
    public static final String EXTENSION_EXTRA = "extension";

    /**
     * Request code for the click-through activity; onClick and onActivityResult use the literal 1,
     * which equals this value.
     */
    public static final int RC_WEB_BROWSER = 1;

    /**
     * Intent action for several ads: URIs come as a string array in URI_LIST_EXTRA, with an
     * optional parallel array of extensions in EXTENSION_LIST_EXTRA.
     */
    public static final String ACTION_VIEW_LIST =
            "com.google.android.exoplayer.demo.action.VIEW_LIST";
    public static final String URI_LIST_EXTRA = "uri_list";
    public static final String EXTENSION_LIST_EXTRA = "extension_list";

    /**
     * Ad index read from the logger at the last ad click; it is handed back to a new logger when
     * playback resumes at a saved position.
     */
    public int mCurrentAdPos = 0;

    @Override
    public void onShowSkip(boolean isShow) {
        // The visibility checks make repeated calls no-ops, so focus moves to the button only when
        // it first appears.
        if (isShow) {
            if (skipButton.getVisibility() != View.VISIBLE) {
                skipButton.setVisibility(View.VISIBLE);
                skipButton.setFocusable(true);
                skipButton.requestFocus();
            }
        } else {
            if (skipButton.getVisibility() != View.GONE) {
                skipButton.setVisibility(View.GONE);
            }
        }
    }
    public Button skipButton;

    public PrivotiaExoPlayerView simpleExoPlayerView;
    public DataSource.Factory mediaDataSourceFactory;
    public SimpleExoPlayer player;
    public MappingTrackSelector trackSelector;
    /**
     * Play-when-ready flag saved by releasePlayer and reapplied to the next player; true for a
     * fresh activity.
     */
    public boolean shouldAutoPlay;
    /**
     * Scratch Window reused by every getWindow call, so no new Window is allocated per query.
     */
    public Timeline.Window window;
    /**
     * Position in ms saved on release, or -9223372036854775807L when the window was not seekable.
     */
    public long playerPosition;
    /**
     * Time in ms when the click-through activity was started; onActivityResult measures the time
     * away from this value.
     */
    public long            mTimeStampObenBrowser;

    /**
     * True when the last window of the current timeline is not dynamic. It decides whether a saved
     * position is restored and whether prepare resets position and state.
     */
    public boolean isTimelineStatic;
    /**
     * Set for each new player and after an error, so initializePlayer prepares a source from the
     * intent.
     */
    public boolean playerNeedsSource;
    public int playerWindow;

    public AdLogger eventLogger;

    /**
     * Cookie manager for the whole process that accepts cookies only from the original server.
     * onCreate installs it as the default CookieHandler, so it applies to every java.net
     * connection in the process.
     */
    public static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * The first BUFFERING state after initializePlayer is the initial load and is not reported;
     * later ones are.
     */
    public boolean mFirstBuffering = true;

    // Activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black_overlay));
        }

        shouldAutoPlay = true;
        mediaDataSourceFactory = buildDataSourceFactory();
        window = new Timeline.Window();

        // The identity check installs the manager only once, even when the activity is created
        // again.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        setContentView(R.layout.activity_ad_player);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        View rootView = findViewById(R.id.root);
        // Both the root view and the player view route to onClick, which treats every view other
        // than the skip button as a click on the ad.
        rootView.setOnClickListener(this);

        simpleExoPlayerView = (PrivotiaExoPlayerView) findViewById(R.id.player_view);
        simpleExoPlayerView.setFocusable(true);
        simpleExoPlayerView.requestFocus();
        // No playback controls are shown, so the user cannot seek; the skip button is the only way
        // forward.
        simpleExoPlayerView.setUseController(false);
        simpleExoPlayerView.setOnClickListener(this);

        skipButton = (Button) findViewById(R.id.skip_button);
        skipButton.setOnClickListener(this);
    }

    @Override
    public void onPostCreate(Bundle state) {
        super.onPostCreate(state);
    }


    @Override
    public void onStart() {
        super.onStart();
        // When Util.SDK_INT > 23 the player lives from onStart to onStop, otherwise from onResume to
        // onPause. Each initializePlayer is paired with exactly one releasePlayer.
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden on each resume; the logger shows it again through onShowSkip.
        skipButton.setVisibility(View.GONE);

        // On SDK 23 and lower, onPause has already released the player, so only a surviving
        // player's logger is resumed here.
        if (player != null) {
            if (eventLogger != null) eventLogger.onResume();
        }
        if (Util.SDK_INT <= 23) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The logger is paused before releasePlayer runs on older SDKs, while it is still
        // attached.
        if (eventLogger != null) eventLogger.onPause();

        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return more than 15000 ms after the click ends the ad. For example, a return after 20
        // s finishes the activity, while a return after 5 s lets playback continue.
        if (requestCode == 1 && System.currentTimeMillis() - mTimeStampObenBrowser > 15000L /*[ms]*/) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The player is released so the next initializePlayer rebuilds it from the new intent.
        // Clearing isTimelineStatic makes that player start at the default position with a full
        // reset.
        releasePlayer();
        isTimelineStatic = false;
        setIntent(intent);
    }

    // OnClickListener methods
    @Override
    public void onClick(View view) {
        // Ignore clicks while the player is not set up.
        if (eventLogger == null) {
            return;
        }

        // The skip seeks the current window to its duration, so the player can reach ENDED, and
        // onPlayerStateChanged then finishes the activity.
        if (player != null && view == skipButton) {
            eventLogger.onAdSkip();
            player.seekTo(player.getDuration());
            skipButton.setVisibility(View.GONE);
        } else {
            // The logger decides what a click on the ad opens and returns null when nothing should
            // open. The current ad index is stored so a rebuilt logger resumes at this ad.
            Intent returnIntent = eventLogger.onClick();
            mCurrentAdPos = eventLogger.getCurrentAdPos();
            if (returnIntent != null) {
                mTimeStampObenBrowser = System.currentTimeMillis();
                try {
                    startActivityForResult(returnIntent, 1);
                }
                catch (ActivityNotFoundException anfe) {
                    // No activity can handle the intent, so a message is shown with its URI, or
                    // with an empty string if it has none.
                    CantOpenUrlIntentHelper.showMessageBoxHttp(this, returnIntent.getData() != null?returnIntent.getData().toString():"");
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (eventLogger != null) {
            // The logger decides whether this key cancels the ad. In that case the player is
            // released, but the key still goes on to the default handling.
            if (eventLogger.onAdCanceled(keyCode)) {
                releasePlayer();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    // Internal methods
    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // A non-empty override extension wins and gets a "." prefix so it looks like a file name;
        // otherwise the last path segment is used. For example, the extension "m3u8" becomes
        // ".m3u8", which gives type 2 (HLS). Type 3 covers progressive files, and the DASH and
        // SmoothStreaming types throw.
        int type = Util.inferContentType(!TextUtils.isEmpty(overrideExtension) ?
                "." + overrideExtension : uri.getLastPathSegment());
        switch (type) {
            case 2 /*HLS*/:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            case 3 /*OTHER*/:
                return new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private DataSource.Factory buildDataSourceFactory() {
        // The same shared bandwidth meter feeds the adaptive track selection in initializePlayer.
        return ((App) getApplication()).buildDataSourceFactory(null, false, App.getBandwidthMeter());
    }

    @SuppressWarnings("ConstantConditions")
    private void initializePlayer() {
        // Reset on every call, so the first buffering of each player counts as the initial load.
        mFirstBuffering = true;
        Intent intent = getIntent();

        // A new player is built only when none exists; an existing one is re-prepared only if
        // playerNeedsSource is set.
        if (player == null) {
            AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(App.getBandwidthMeter());
            trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector, new DefaultLoadControl());
            // The logger is bound to this player and is added as a listener before the activity.
            eventLogger = new AdLogger(player, this);

            player.addListener(eventLogger);
            player.addListener(this);

            simpleExoPlayerView.setPlayer(player);
            // Position is restored only after a static timeline. The unset marker means the window
            // was not seekable, so playback starts at that window's default position with a logger
            // start of 0. Otherwise it seeks to the saved ms and restores the ad index.
            if (isTimelineStatic) {
                // -9223372036854775807L marks an unset time
                if (playerPosition == -9223372036854775807L) {
                    eventLogger.setStartPosition(0L);
                    player.seekToDefaultPosition(playerWindow);
                } else {
                    eventLogger.setStartPosition(playerPosition);
                    eventLogger.setAdPos(mCurrentAdPos);
                    player.seekTo(playerWindow, playerPosition);
                }
            }
            player.setPlayWhenReady(shouldAutoPlay);
            playerNeedsSource = true;
        }
        if (playerNeedsSource) {
            String action = intent.getAction();
            Uri[] uris;
            String[] extensions;
            if (ACTION_VIEW.equals(action)) {
                uris = new Uri[]{intent.getData()};
                extensions = new String[]{intent.getStringExtra(EXTENSION_EXTRA)};
            } else if (ACTION_VIEW_LIST.equals(action)) {
                String[] uriStrings = intent.getStringArrayExtra(URI_LIST_EXTRA);
                // The list action requires URI_LIST_EXTRA; each string is parsed into a Uri in
                // order.
                uris = new Uri[uriStrings.length];
                for (int i = 0; i < uriStrings.length; i++) {
                    uris[i] = Uri.parse(uriStrings[i]);
                }
                extensions = intent.getStringArrayExtra(EXTENSION_LIST_EXTRA);
                // A missing extension list becomes an array of nulls, so each URI's type falls
                // back to its path.
                if (extensions == null) {
                    extensions = new String[uriStrings.length];
                }
            } else {
                // An unknown action shows a toast and returns, leaving the player without a source
                // and playerNeedsSource still true.
                showToast(getString(R.string.unexpected_intent_action, action));
                return;
            }

            // The logger learns the URIs before preparation, in the same order as the windows.
            eventLogger.setPeriodUris(uris);
            MediaSource[] mediaSources = new MediaSource[uris.length];
            for (int i = 0; i < uris.length; i++) {
                mediaSources[i] = buildMediaSource(uris[i], extensions[i]);
            }
            // A single ad is played directly; several are concatenated into consecutive windows.
            // For example, three URIs become windows 0, 1 and 2, and playerWindow indexes into
            // them.
            MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
                    : new ConcatenatingMediaSource(mediaSources);

            // With a static timeline, both reset flags are false, so the seek done above survives
            // preparation.
            player.prepare(mediaSource, !isTimelineStatic, !isTimelineStatic); // Prepare the player with the source.
            playerNeedsSource = false;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // The state captured here is what initializePlayer uses to resume.
            shouldAutoPlay = player.getPlayWhenReady();
            playerWindow = player.getCurrentWindowIndex();
            // The marker is replaced only when the timeline is non-empty and the current window is
            // seekable.
            playerPosition = -9223372036854775807L;
            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty() && timeline.getWindow(playerWindow, window).isSeekable) {
                playerPosition = player.getCurrentPosition();
            }
            player.release();
            player = null;
            trackSelector = null;
            // The logger is stopped and dropped together with the player, so onClick and onKeyDown
            // ignore input until the next initializePlayer.
            if (eventLogger != null) eventLogger.stopLogger();
            eventLogger = null;
        }
    }

    // toasts
    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    // ExoPlayer.EventListener implementation
    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing.
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The first BUFFERING only clears the flag; each later one fires an analytics event.
        if (playbackState == 2 /*BUFFERING*/) {
            if (!mFirstBuffering)
                FirebaseHelper.fireErrorEventAdPlayerBuffering();
            else
                mFirstBuffering = false;
        }

        // With concatenated ads, ENDED comes only after the last window finishes.
        if (playbackState == 4 /*ENDED*/) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Do nothing.
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // A null or empty timeline gives false; otherwise only the last window's dynamic flag
        // counts.
        isTimelineStatic = timeline != null && timeline.getWindowCount() > 0
                && !timeline.getWindow(timeline.getWindowCount() - 1, window).isDynamic;
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Do nothing.
    }

    @Override
    public void onTracksChanged(TrackGroupArray tracks, TrackSelectionArray trackSelections) {
        // Do nothing.
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Stays null for a renderer error whose cause is not a decoder initialization failure.
        String errorString = null;
        try {
            if (e.type == 1 /*RENDERER*/) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null decoder name means no decoder was created: either the decoder query
                    // failed, or no decoder, secure or not, supports the MIME type. A non-null
                    // name means that named decoder failed to start.
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder,
                                    decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder,
                                    decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString = getString(R.string.error_instantiating_decoder,
                                decoderInitializationException.decoderName);
                    }
                }
            } else {
                errorString = e.getMessage();
            }
        } catch (Exception ee) {
            try {
                errorString = e.getMessage();
            } catch (Exception ee2) {
                // ignore
            }
        }
        if (errorString != null) {
            String errorMessage = "Error: " + errorString;
        }
        if (eventLogger != null) {
            // The logger receives the string even when it is null.
            eventLogger.onPlayerError(errorString);
        }
        // The error ends the activity with the same RESULT_OK as normal completion.
        playerNeedsSource = true;

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Repeat, shuffle and seek-processed events need no handling here.
     */
    public void onRepeatModeChanged(int repeatMode) {
    }

    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onSeekProcessed() {

    }
}
