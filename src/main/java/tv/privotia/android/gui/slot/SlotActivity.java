/*
 * Shows one slot's detail screen: title, preview and description at the top, below them a clip
 * list or a loading or no-clips panel, a subscribe button and, for subscribed slots, a download
 * control. When the slot is not cached and the catalog is not ready, setup waits for the catalog.
 * initializeSlot then resolves the slot info and starts a SlotInfoLoader, and the loader's
 * callbacks swap the clips panel. Clip taps go through playClip to the audio service or the player
 * activity, guarded against double taps and against offline or metered playback. The player's
 * result code chains the next, previous or auto clip, while sponsorship ads can take over the
 * preview area and tooltips advance as hinted actions are done.
 */
package tv.privotia.android.gui.slot;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.util.Date;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.ads.VideoAdManager;
import tv.privotia.android.api.ads.sponsorship.SponsorShip;
import tv.privotia.android.api.ads.sponsorship.SponsorShipAdManager;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.catalog.CatalogCallback;
import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.api.player.PlaybackManager;
import tv.privotia.android.api.player.VideoPlayerUrl;
import tv.privotia.android.api.player.audio.AudioService;
import tv.privotia.android.api.util.SlotHelper;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.extra.ExtraManagerHelper;
import tv.privotia.android.gui.ad.MMA4to3Fragment;
import tv.privotia.android.gui.player.PlayerActivity;
import tv.privotia.android.gui.tooltips.ToolTip;
import tv.privotia.android.gui.tooltips.ToolTipData;
import tv.privotia.android.gui.tooltips.ToolTipRules;
import tv.privotia.android.gui.tooltips.ToolTipsManager;
import tv.privotia.android.gui.util.ClipProviderObjectHolder;
import tv.privotia.android.gui.util.FirebaseHelper;
import tv.privotia.android.gui.util.IOLHelper;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.Tracker;
import tv.privotia.android.util.Util;
import tv.privotia.android.util.nuggad.NuggAdHelper;

/**
 * Implements the listener interfaces of the loader, its child fragments, the catalog, tooltips and
 * sponsorship, so most changes of state reach this screen as callbacks into this class.
 */
public class SlotActivity extends AppCompatActivity implements
        SlotInfoLoader.OnClipInfoLoadedListener,
        ClipsFragment.OnClipClickedListener,
        FragmentManager.OnBackStackChangedListener,
        SlotPreviewFragment.OnSlotDeletedListener, CatalogCallback, ClipProviderObjectHolder.ProviderClickedListener,
        SlotDownlaodControlFragment.DownloadControlCallback, ToolTipsManager.TipListener, SlotDescriptionFragment.ShowFullDescriptionCallback, SponsorShipAdManager.SponsorShipAdCallback {


    /**
     * Intent extra naming a clip whose player should start as soon as clip info has loaded; it is
     * removed from the intent once used.
     */
    public static final String CLIP_ID = "mClipId";

    public final static String SLOT_ID = "mSlotId";

    /**
     * Saved-state key for mSkipFirstPreroll; the intent extra is not read under this name here.
     */
    public final static String SKIP_FIRST_PREROLL = "SKIP_FIRST_PREROLL";

    /**
     * Request code for the player activity; onActivityResult reacts only to this code.
     */
    public static final int RC_PLAYER = 1001;

    public static final int RC_INSTALL_APP = 1002;

    public static final String IS_FROM_PROGRAM = "IS_FROM_PROGRAM";

    /**
     * Intent extra marking a launch that continues playback with the next clip; LOCATION then
     * supplies the location passed on to the player.
     */
    public static final String IS_PLAY_NEXT_CLIP = "IS_PLAY_NEXT_CLIP";

    public static final String LOCATION = "LOCATION";

    public static final String FIRST_PREROLL_HANDLED = "FIRST_PREROLL_HANDLED";

    public static final String TAG = "SlotActivity";

    public static final String AUTO_START_PLAYER_HANDLED = "AutoStartPlayerHandled";

    public static final String DOWNLOAD_CONTROL_VISIBLE = "DownloadControlVisible";

    public static final String LAST_CLIP_ID = "LastClipId";

    public static final String CLIP_INFOS_LOADED = "CLIP_INFOS_LOADED";

    public static final String LINK_OPENED_APP = "mLinkOpenedApp";

    public static final String TOOL_TIP = "TOOL_TIP";

    public static final String SLOT_PREVIEW_URL = "mSlotPreviewUrl";

    public static final String SLOT_BACKGROUND_COLOR = "mSlotBackgroundColor";

    /**
     * Argument key under which NoClipsFragment receives either a NO_CLIPS_REASON_* value or a
     * SLOT_PROBLEMCODE_* value.
     */
    public static final String NO_CLIPS_REASON = "NO_CLIPS_REASON";

    /**
     * The NO_CLIPS_REASON_* codes are all below -1, so they never collide with the
     * SLOT_PROBLEMCODE_* values (-1, 1 to 5 and 99) that travel under the same key.
     */
    public static final int NO_CLIPS_REASON_OFFLINE = -100;

    public static final int NO_CLIPS_REASON_EMPTY_LIST = -101;

    public static final int NO_CLIPS_REASON_HOTSPOT_NOT_AVAILABLE = -102;

    public static final int NO_CLIPS_REASON_ALL_DELETED = -103;

    public static final int NO_CLIPS_REASON_CONNECTION_ERROR = -104;

    /**
     * Argument key for the date from which clips become available, stored as epoch milliseconds.
     */
    public static final String NO_CLIPS_AVAILBLE_DATE = "NO_CLIPS_AVAILBLE_DATE";

    public static final int SLOT_PROBLEMCODE_UNKOWN = -1;

    public static final int SLOT_PROBLEMCODE_OFFLINE = 1;

    public static final int SLOT_PROBLEMCODE_LOCATION = 2;

    public static final int SLOT_PROBLEMCODE_FORMAT = 3;

    public static final int SLOT_PROBLEMCODE_WATCHER = 4;

    public static final int SLOT_PROBLEMCODE_AUTO_GUARDED = 5;

    public static final int SLOT_PROBLEMCODE_OTHER = 99;

    /**
     * True while the download control fragment is shown. It decides whether the slide-in animation
     * plays and survives recreation through saved state.
     */
    public boolean mIsDownloadControlVisible = false;

    /**
     * Set once the deep-link clip has been started, so that neither recreation nor a second load
     * starts the player again.
     */
    public boolean mAutoStartPlayerHandled;

    /**
     * Id of the last clip handed to the player or audio service; onNextClip and onPrevClip
     * navigate relative to it.
     */
    public String mLastClipId;

    /**
     * Resolved by initializeSlot and null until the slot can be found. onSlotDeleted resets it to
     * null to force it to be resolved again.
     */
    public SlotHelper.SlotInfo mSlotInfo;

    public SlotInfoLoader mSlotInfoLoader;

    /**
     * Becomes true only after a successful load that found the slot in the cache; after that, load
     * callbacks only refresh the tooltip.
     */
    public boolean mClipInfosLoaded = false;

    /**
     * True when the screen was opened from a link into the app. It changes where the home button
     * leads and hides the subscribe button for subscribed slots.
     */
    public boolean mLinkOpenedApp = false;

    public boolean mIsFromProgram;

    public FloatingActionButton mFab;

    /**
     * Together with mSkipFirstPreroll, this lets only the first clip tap skip its preroll; both
     * flags survive recreation.
     */
    public boolean mFirstPrerollHandled = false;

    public boolean mSkipFirstPreroll = false;

    /**
     * Each flag is true when the inflated layout contains its marker view. Tooltips are chosen
     * only when one of them is set.
     */
    public boolean mIsNormalPortrait = false;

    public boolean mIsNormalLandscape = false;

    /**
     * Read from the intent and cleared when the player returns, so only the first playback of a
     * next-clip launch skips the video start event.
     */
    public boolean mIsPlayNextClip;

    public String mNextClipLocation;

    /**
     * Replaced in onCreate by an instance constructed with this activity.
     */
    public ToolTipsManager mToolTipsManager = new ToolTipsManager();

    /**
     * Tooltip kind currently due on this screen, or null when there is none. It advances through
     * checkNextTolTip as the hinted action is performed.
     */
    public ToolTipRules.ToolTipKind mToolTip = null;

    /**
     * Non-null while a tooltip is on screen. showToolTipInternal builds nothing new until an
     * action handler or onTipDismissed clears it.
     */
    public ToolTip.Builder mBuilder;

    public String mNuggAdGenre = null;

    /**
     * Keeps the page impression to one log per appearance. It is reset after returning from the
     * player, so the return counts as a new appearance, and it is preset to skip logging for
     * next-clip launches.
     */
    public boolean mViewAppearedLogged = false;

    /**
     * Set in onSaveInstanceState and cleared in onStart. While it is true, the loader callbacks
     * ignore results so that no fragment transaction is attempted after state was saved.
     */
    public boolean mIsAfterSaveInstanceState = false;

    /**
     * One sponsorship fragment instance, handed to the sponsorship manager and swapped into the
     * slot container by showSponsorShip.
     */
    public MMA4to3Fragment mMmaFragment = new MMA4to3Fragment();

    /**
     * Maps the slot's sync mode to the button and the download control. Modes 1 and 2 show a minus
     * icon and the control; any other value, 0 included, shows a plus icon and removes the
     * control. For example, mode 2 with mLinkOpenedApp true hides the button but still shows the
     * control.
     */
    private void calcFabState(boolean animate) {

        int mode = RemoteDataProgram.getInstance().getSlotSyncMode(mSlotInfo.mSlotId);

        switch (mode) {
            default:

                mFab.show();
                mFab.setImageResource(R.drawable.ic_plus_18dp);

                hideDownloadControl(animate);

                break;

            case 1:

                if (mLinkOpenedApp) {
                    mFab.hide();
                } else {
                    mFab.show();
                }

                mFab.setImageResource(R.drawable.ic_minus_18dp);

                showDownloadControl(animate);
                break;

            case 2:

                if (mLinkOpenedApp) {
                    mFab.hide();
                } else {
                    mFab.show();
                }

                mFab.setImageResource(R.drawable.ic_minus_18dp);

                showDownloadControl(animate);

                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window decoration is set before setContentView: a translucent status bar from KitKat on,
        // and from Lollipop on the page background colour for the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.slot_page_background));
        }

        mToolTipsManager = new ToolTipsManager(this);
        if (getIntent().getExtras() != null) {
            mIsFromProgram = getIntent().getExtras().getBoolean(IS_FROM_PROGRAM);

            mIsPlayNextClip = getIntent().getExtras().getBoolean(IS_PLAY_NEXT_CLIP);
            if (mIsPlayNextClip) {

                mViewAppearedLogged = true;// no impression log for "next show"

                mNextClipLocation = getIntent().getExtras().getString(LOCATION);

            }

        }

        setContentView(R.layout.activity_slot);


        mIsNormalPortrait = findViewById(R.id.normalPortrait) != null;

        mIsNormalLandscape = findViewById(R.id.normalLandscape) != null;

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle("");
        }

        mFab = (FloatingActionButton) findViewById(R.id.fab);

        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                handleFabClicked();
            }
        });

        // With the remote switch on, the first clip skips its preroll unless the slot is booked or
        // subscribed. This runs before saved state is restored, so a restored value overrides it.
        if (RemoteConfig.getInstance().isFirstClipNoPrerollFromCatalog()) {
            String id = getIntent().getExtras().getString(SLOT_ID);

            Slot slot = id != null ? Cache.getSlot(id) : null;

            mSkipFirstPreroll = !StateController.SlotState.isBookedOrSubscribed(slot);
        }
        super.onCreate(savedInstanceState);

        // Restores the flags written by onSaveInstanceState. The tooltip kind comes back by its
        // id, but mBuilder is cleared because the shown tooltip is not restored, which lets
        // showToolTipInternal build it again.
        if (savedInstanceState != null) {
            mAutoStartPlayerHandled = savedInstanceState.getBoolean(AUTO_START_PLAYER_HANDLED);

            mLastClipId = savedInstanceState.getString(LAST_CLIP_ID);

            mIsDownloadControlVisible = savedInstanceState.getBoolean(DOWNLOAD_CONTROL_VISIBLE);

            mClipInfosLoaded = savedInstanceState.getBoolean(CLIP_INFOS_LOADED);

            mLinkOpenedApp = savedInstanceState.getBoolean(LINK_OPENED_APP);

            mFirstPrerollHandled = savedInstanceState.getBoolean(FIRST_PREROLL_HANDLED);

            mSkipFirstPreroll = savedInstanceState.getBoolean(SKIP_FIRST_PREROLL);

            mToolTip = ToolTipData.getInstance().getToolTipFromId(savedInstanceState.getString(TOOL_TIP));
            mBuilder = null;
        }


        // The slot is initialised at once when it is cached or the catalog is ready. Otherwise the
        // activity waits as a catalog callback, and onCatalogParsed finishes the setup.
        Catalog catalog = Catalog.getInstance();
        Slot slot = Cache.getSlot(getIntent().getExtras().getString(SLOT_ID));
        if (slot != null) {
            mNuggAdGenre = slot.getNuggadKeyword();
        }

        boolean isReady = slot != null;
        if (isReady || catalog.isCatalogReady()) {
            initializeSlot();

            // The slot-open event fires only on a fresh start, not on recreation, and only if
            // initializeSlot found the slot.
            if (savedInstanceState == null && mSlotInfo != null) {
                FirebaseHelper.fireSlotOpen(mSlotInfo.mSlotId);
            }
        } else {
            catalog.addCallback(this);
        }
    }

    @Override
    public void onDestroy() {

        // The callback is removed unconditionally, which also covers the case where the catalog
        // never reported back.
        Catalog.getInstance().removeCallback(this);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // These keys are read back in onCreate. LAST_CLIP_ID and TOOL_TIP are left out when their
        // values are null, and then they read back as null.
        savedInstanceState.putBoolean(AUTO_START_PLAYER_HANDLED, mAutoStartPlayerHandled);

        if (mLastClipId != null)
            savedInstanceState.putString(LAST_CLIP_ID, mLastClipId);

        savedInstanceState.putBoolean(DOWNLOAD_CONTROL_VISIBLE, mIsDownloadControlVisible);

        savedInstanceState.putBoolean(CLIP_INFOS_LOADED, mClipInfosLoaded);

        savedInstanceState.putBoolean(LINK_OPENED_APP, mLinkOpenedApp);

        savedInstanceState.putBoolean(FIRST_PREROLL_HANDLED, mFirstPrerollHandled);

        savedInstanceState.putBoolean(SKIP_FIRST_PREROLL, mSkipFirstPreroll);

        if (mToolTip != null) {
            savedInstanceState.putString(TOOL_TIP, ToolTipData.getInstance().getToolTipId(mToolTip));
        }


        // From here until onStart, fragment commits are not allowed, and the loader callbacks
        // check this flag.
        mIsAfterSaveInstanceState = true;

        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getSupportFragmentManager();
        String message = "onBackStackChanged: " + fm.getBackStackEntryCount();


    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back from the player, or any other resume, allows clip taps again.
        mHandleOnClipClicked = false;

        // Registered here and removed in onPause, so the listener is active only while the screen
        // is resumed.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        logPageImpression();

        // mSlotInfo is null until initializeSlot succeeds. When it is set, this rebuilds fragments
        // that may have been skipped while state was saved, and requests sponsorship again because
        // onPause dropped the callback.
        if (mSlotInfo != null) {
            showSlotAndTitle();

            callSponsorShip(mSlotInfo.mSlotId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);

        // Pairs with callSponsorShip, which requests sponsorship only while this callback is not
        // active.
        SponsorShipAdManager.getInstance().removeCallback(this);

        setSlotLastOpened();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Detaches the activity from the loader while it is stopped; onStart may create a fresh
        // loader.
        if (mSlotInfoLoader != null) {
            mSlotInfoLoader.removeCallback();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // restarted is true only when onSaveInstanceState ran before this start. If a load was
        // under way and never completed, its callbacks were ignored, so a new loader is created to
        // load again.
        boolean restarted = mIsAfterSaveInstanceState;

        mIsAfterSaveInstanceState = false;

        if (restarted && mSlotInfoLoader != null && mSlotInfo != null && !mClipInfosLoaded) {
            mSlotInfoLoader = new SlotInfoLoader(mSlotInfo.mSlotId, this);
        }
    }

    @Override
    public void onCatalogNotLoaded() {
    }

    @Override
    public void onCatalogParsed(Catalog catalog) {
        // Unregistering first keeps a later parse from running setup again; initializeSlot does
        // nothing anyway once mSlotInfo is set.
        catalog.removeCallback(this);

        initializeSlot();
    }

    /**
     * Opens the screen built by the deep-link manager for the chosen provider.
     */
    @Override
    public void onCatalogProviderSelected(String providerId, View selectedView) {
        startActivity(DeepLinkManager.buildOpenCatalogProvider(this, providerId));
    }


    /**
     * Resolves the slot info from the SLOT_ID extra and sets up the screen; it does nothing when
     * mSlotInfo is already set or the intent has no extras. An unknown slot finishes the activity.
     * An unavailable slot shows the title and the hotspot no-clips panel and never starts a
     * loader. Otherwise it records the opening, picks a tooltip, requests sponsorship, builds the
     * fragments, sets the button and starts loading.
     */
    public void initializeSlot() {
        if (mSlotInfo == null && getIntent().getExtras() != null) {

            String id = getIntent().getExtras().getString(SLOT_ID);
            mLinkOpenedApp = getIntent().getExtras().getBoolean(LINK_OPENED_APP);

            mSlotInfo = SlotHelper.getInfo(id);

            if (mSlotInfo == null) {
                finish();

                return;
            }

            if (!mSlotInfo.mIsAvailable) {
                showSlotAndTitle();

                showInfoNoClips(NO_CLIPS_REASON_HOTSPOT_NOT_AVAILABLE, null);

                return;
            }

            setSlotLastOpened();

            // A restored tooltip kind is kept; a new one is chosen only for the normal portrait or
            // landscape layouts.
            if (mToolTip == null && (mIsNormalLandscape || mIsNormalPortrait)) {
                mToolTip = ToolTipRules.getInstance().getToolTipTypeForSlotActivity(mSlotInfo.mSyncMode);
            }


            callSponsorShip(id);

            showSlotAndTitle();

            calcFabState(false);

            // The activity is passed as the loader's listener, so progress comes back through
            // onClipInfoLoading and onClipInfoLoaded.
            mSlotInfoLoader = new SlotInfoLoader(id, this);


        }
    }

    @Override
    public void onClipInfoLoading() {
        // Ignored after onSaveInstanceState, when a commit would fail. showClipsLoading adds the
        // placeholder only when the clips container is empty.
        if (mIsAfterSaveInstanceState) return;

        showClipsLoading();
    }

    @Override
    public void onClipInfoLoaded(boolean wasSuccessful) {

        if (mIsAfterSaveInstanceState) return;

        if (mClipInfosLoaded) {

            showToolTip();

            return; // nothing todo, clips not changed.
        }

        // Chooses the clips panel. If the load succeeded and the slot is cached but no clips count
        // for it, the panel shows the hotspot reason on a hotspot connection or the all-deleted
        // reason while the slot still lists clips; if it lists none, it shows the slot's own
        // problem code and auto-show date. Otherwise the clip list appears. Example: 3 listed
        // clips, a count of 0 and no hotspot give -103. A failed load shows a connection error
        // when online and offline otherwise.
        if (wasSuccessful) {

            setSlotLastOpened();

            Slot slot = Cache.getSlot(mSlotInfo.mSlotId);
            if (slot != null) {


                // The keyword is refreshed before logPageImpression, so an impression logged here
                // carries the loaded slot's genre.
                mNuggAdGenre = slot.getNuggadKeyword();

                NuggAdHelper.getNewPrediction(this, mNuggAdGenre);


                logPageImpression();

                if (ClipDataModel.getClipCountForSlot(slot) == 0) {

                    if (slot.getClips().size() > 0) {
                        if (HotsplotsHelper.getInstance().isHotsplotsConnection()) {
                            showInfoNoClips(NO_CLIPS_REASON_HOTSPOT_NOT_AVAILABLE, null);
                        } else {
                            showInfoNoClips(NO_CLIPS_REASON_ALL_DELETED, null);
                        }
                    } else {
                        // The problem code is narrowed to int so it can share the reason argument.
                        showInfoNoClips((int) slot.getProblemCode(), slot.getAutoShowDate());
                    }
                } else {
                    showClips();

                    // clipId contains the ID of a clip for which the player should start immediately (for deep links)
                    Bundle extras = getIntent().getExtras();
                    String clipId = null;
                    if (extras != null) {
                        // Check if it is possible to get a clip id
                        clipId = extras.getString(CLIP_ID);
                    }
                    // The deep-link start happens once, because the flag is saved with instance
                    // state and the extra is removed below.
                    if (clipId != null && !mAutoStartPlayerHandled) {
                        // Maps the incoming id to the slot's internal clip id. A null result means
                        // no matching clip, and nothing starts.
                        clipId = ClipDataModel.getInternalClipId(slot, clipId);
                        if (clipId != null) {
                            // Remove clipId from getIntent() so that when
                            // the fragment is re-created the player doesn't start again.
                            getIntent().removeExtra(CLIP_ID);

                            mAutoStartPlayerHandled = true;

                            // A next-clip launch plays with its preroll and the location passed
                            // in; a plain deep link skips the preroll.
                            if (mIsPlayNextClip) {
                                playClip(clipId, false, mNextClipLocation);
                            } else {
                                playClip(clipId, true, "DEEPLINK_OPENSHOW");
                            }
                        }
                    }
                }
                // Set for any successful load with the slot cached, the no-clips cases included,
                // so later callbacks stop rebuilding the panel.
                mClipInfosLoaded = true;
            } else {
                showInfoNoClips(SLOT_PROBLEMCODE_UNKOWN, null);
            }
        } else {
            if (Util.isOnline()) {
                showInfoNoClips(NO_CLIPS_REASON_CONNECTION_ERROR, null);
            } else {
                showInfoNoClips(NO_CLIPS_REASON_OFFLINE, null);
            }
        }
    }

    @Override
    public void onShowFullDescription() {
    }

    @Override
    public void onDownloadControlChanged(boolean sync) {

        // Turning sync on completes the automatic-download hint. If that tooltip is on screen, it
        // is dismissed and the next kind is chosen. The clip list is told to refresh whether sync
        // was turned on or off.
        if (sync) {
            ToolTipRules.getInstance().onToolTipActionDone(ToolTipRules.ToolTipKind.AutomaticDownload);

            if (mBuilder != null && ToolTipRules.ToolTipKind.AutomaticDownload.equals(mToolTip)) {
                mToolTip = ToolTipRules.getInstance().checkNextTolTip(mToolTip);

                mToolTipsManager.findAndDismiss(findViewById(R.id.fragment_download_control));

                mBuilder = null;
            }
        }

        notitfyClipsChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home on a link-opened screen starts the catalog, or the program screen when it
                // came from the program, as a fresh task. Otherwise a fresh catalog task starts
                // only when no activity waits for a result, since getCallingActivity is null
                // unless the screen was started with startActivityForResult. The screen finishes
                // in every case.
                if (mLinkOpenedApp) {
                    Intent intent;
                    if (!mIsFromProgram) {
                        intent = new Intent(this, AppConfiguration.getInstance().getCatalogActivityClass());
                    } else {
                        intent = new Intent(this, AppConfiguration.getInstance().getProgramActivityClass());
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    if (getCallingActivity() == null) {
                        Intent intent = new Intent(this, AppConfiguration.getInstance().getCatalogActivityClass());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }

                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClipClicked(String clipId) {

        // Blocks a second tap from starting a second playback. It is cleared in onResume, and
        // where no player screen opens: after the offline or metered dialog and for audio.
        if (mHandleOnClipClicked) return;

        mHandleOnClipClicked = true;

        // Metered permission is reset on each tap, so a "yes" from an earlier dialog does not
        // carry over to this clip.
        PlaybackManager.getInstance().setAllowMeteredConnection(false);

        // Only the first tap after the switch set mSkipFirstPreroll skips the preroll; every later
        // tap plays it.
        if (mSkipFirstPreroll && !mFirstPrerollHandled) {
            playClip(clipId, true, "SLOT_DETAIL_CLIP");

            mFirstPrerollHandled = true;
        } else {
            playClip(clipId, false, "SLOT_DETAIL_CLIP");
        }
    }

    /**
     * Double-tap guard read and set by onClipClicked.
     */
    public boolean mHandleOnClipClicked = false;

    /**
     * Stops running audio first. Playback goes ahead when the device is online or the clip does
     * not need streaming. Otherwise the offline dialog says whether the clip could not be stored
     * for lack of space or was not stored.
     */
    private void playClip(String clipId, boolean skipPreroll, String location) {
        stopAudio();

        String slotId = mSlotInfo.mSlotId;
        VideoPlayerUrl videoUrl = new VideoPlayerUrl(clipId, slotId, location);

        if (Util.isOnline() || !videoUrl.isStreaming()) {
            playClip(clipId, skipPreroll, videoUrl, location);

        } else {
            showOfflineDialog(videoUrl.isNotLoadedNoSpace(), videoUrl.isNotLoaded());
        }
    }

    /**
     * When space ran out, the dialog also offers the storage settings; otherwise the message
     * depends on whether the clip was stored. Clearing the tap guard allows another tap, since no
     * player opens.
     */
    private void showOfflineDialog(boolean cause_no_space, boolean not_stored) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_offline);

        if (cause_no_space) {
            builder.setMessage(R.string.dialog_message_offline_no_space)
                    .setNeutralButton(R.string.title_activity_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openSettings();
                            dialog.dismiss();
                        }
                    });
        } else {
            if (not_stored) {
                builder.setMessage(R.string.dialog_message_offline_not_loaded);
            } else {
                builder.setMessage(R.string.dialog_message_offline);
            }


        }

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .show();

        mHandleOnClipClicked = false;

    }


    /**
     * Records the clip for next and previous navigation, completes the play-clip hint, then
     * launches audio or video for the slot that videoPlayerUrl resolves. The sponsorship callback
     * is removed before playback starts, and onResume registers it again.
     */
    private void playClip(String clipId, boolean skipPreroll, VideoPlayerUrl videoPlayerUrl, String location) {

        SponsorShipAdManager.getInstance().removeCallback(this);

        mLastClipId = clipId;

        ToolTipRules.getInstance().onToolTipActionDone(ToolTipRules.ToolTipKind.PlayClip);

        if (mBuilder != null && ToolTipRules.ToolTipKind.PlayClip.equals(mToolTip)) {
            mToolTip = ToolTipRules.getInstance().checkNextTolTip(mToolTip);

            // The play-clip hint is anchored on the clip list in portrait and on tool_tip_dummy
            // otherwise, matching showToolTipInternal.
            if (mIsNormalPortrait) {

                mToolTipsManager.findAndDismiss(findViewById(R.id.fragment_clips));

            } else {
                mToolTipsManager.findAndDismiss(findViewById(R.id.tool_tip_dummy));
            }

            mBuilder = null;

        }

        Slot slot = videoPlayerUrl.getSlot();

        // Nothing can be launched without a slot, so the guard is cleared to allow another tap.
        if (slot == null) {
            mHandleOnClipClicked = false;
            return;
        }

        Intent intent;

        if (slot.getContentType() == Slot.ContentType.AUDIO) {
            intent = new Intent(this, AudioService.class);
        } else {
            intent = new Intent(this, PlayerActivity.class);
        }

        // The clip is marked seen before the playability checks in startAudioService or
        // startPlayer run.
        RemoteDataProgram.getInstance().onClipSeen(mSlotInfo.mSlotId, clipId);

        // Both targets get the same action and data URI; only the extension extra and, for video,
        // SKIP_PREROLL differ.
        intent.setAction("com.google.android.exoplayer.demo.action.VIEW");
        intent.setData(videoPlayerUrl.getUri());


        if (slot.getContentType() == Slot.ContentType.AUDIO) {

            intent.putExtra("extension", "mp3");

            startAudioService(clipId, mSlotInfo.mSlotId, intent);
        } else {
            intent.putExtra("extension", "mp4");
            intent.putExtra("SKIP_PREROLL", skipPreroll);

            startPlayer(clipId, mSlotInfo.mSlotId, intent, false, location);
        }

        // Next-clip launches skip the video start event; mIsPlayNextClip is cleared when the
        // player returns.
        if(!mIsPlayNextClip) {

            IOLHelper.logEventVideoStart(videoPlayerUrl.getSlot().getNuggadKeyword());

        }
    }

    @Override
    public void onSlotDeleted() {
        // From the program list the screen just closes. Otherwise the slot info is resolved again,
        // which rebuilds the screen for the new state, or finishes the activity and leaves
        // mSlotInfo null if the slot can no longer be found.
        if (mIsFromProgram)
            finish();
        else {
            mSlotInfo = null;
            initializeSlot();
        }


    }

    /**
     * Acts on the current sync mode: 0 subscribes, 1 unsubscribes at once, 2 asks for confirmation
     * first, and any other value only recalculates the button. Each of the first three branches
     * first completes the matching tooltip action. A view-refresh event is logged afterwards, even
     * when only a dialog was shown.
     */
    public void handleFabClicked() {
        if (mSlotInfo == null) return;

        int mode = RemoteDataProgram.getInstance().getSlotSyncMode(mSlotInfo.mSlotId);

        switch (mode) {
            case 0:

                ToolTipRules.getInstance().onToolTipActionDone(ToolTipRules.ToolTipKind.AddFavorite);

                if (mBuilder != null && ToolTipRules.ToolTipKind.AddFavorite.equals(mToolTip)) {
                    mToolTip = ToolTipRules.getInstance().checkNextTolTip(mToolTip);
                    mToolTipsManager.findAndDismiss(findViewById(R.id.fab));
                    mBuilder = null;
                }


                // Pins the slot and, when the remote auto-download switch is on, also starts its
                // sync. calcFabState then reads the new mode and animates the download control in.
                RemoteDataProgram.getInstance().pinSlot(mSlotInfo.mSlotId);
                FirebaseHelper.fireInfoEventBooking(mSlotInfo.mSlotId);

                if(RemoteConfig.getInstance().isAbAutoDownloadOn()) {

                    RemoteDataProgram.getInstance().syncSlot(mSlotInfo.mSlotId);

                }

                if (mSlotInfo != null) {
                    Tracker.addTrackingDataEventSlotBooked("CATALOG_DETAIL_PAGE",
                            mSlotInfo.mSlotId);
                }

                calcFabState(true);

                notitfyClipsChanged();

                break;
            case 1:

                ToolTipRules.getInstance().onToolTipActionDone(ToolTipRules.ToolTipKind.RemoveShow);

                if (mBuilder != null && ToolTipRules.ToolTipKind.RemoveShow.equals(mToolTip)) {
                    mToolTip = ToolTipRules.getInstance().checkNextTolTip(mToolTip);
                    mToolTipsManager.findAndDismiss(findViewById(R.id.fab));
                    mBuilder = null;
                }


                // The second argument is true unless the screen was opened from the program list.
                RemoteDataProgram.getInstance().removeSlot(mSlotInfo.mSlotId, !mIsFromProgram);

                onSlotDeleted();

                // onSlotDeleted may leave mSlotInfo null, so the event is tracked only while it is
                // set.
                if (mSlotInfo != null) {
                    Tracker.addTrackingDataEventSlotUnsubscribe(mSlotInfo.mSlotId);
                }


                break;
            case 2:

                ToolTipRules.getInstance().onToolTipActionDone(ToolTipRules.ToolTipKind.RemoveShow);

                if (mBuilder != null && ToolTipRules.ToolTipKind.RemoveShow.equals(mToolTip)) {
                    mToolTip = ToolTipRules.getInstance().checkNextTolTip(mToolTip);
                    mToolTipsManager.findAndDismiss(findViewById(R.id.fab));
                    mBuilder = null;
                }

                new AlertDialog.Builder(this)
                        .setMessage(R.string.warning_delete_Show)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same removal path as mode 1, run only after confirmation.
                                RemoteDataProgram.getInstance().removeSlot(mSlotInfo.mSlotId, !mIsFromProgram);

                                onSlotDeleted();

                                if (mSlotInfo != null) {
                                    Tracker.addTrackingDataEventSlotUnsubscribe(mSlotInfo.mSlotId);
                                }


                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

                break;


            default:
                calcFabState(false);
                break;
        }

        IOLHelper.logEventViewRefresh(mNuggAdGenre, "slot-detail/");
    }

    /**
     * Checks playability with a url object used only for this test. A playable clip starts the
     * audio service, in its foreground variant from Android O on, and tells the clip list that
     * audio started. Otherwise a dialog explains the metered connection with the same three
     * messages as startPlayer, and "yes" allows metered playback and starts the service.
     */
    private void startAudioService(String clipId, String slotId, Intent intent) {
        VideoPlayerUrl videoPlayerUrl = new VideoPlayerUrl(clipId, slotId, "TmpUsage");

        if (PlaybackManager.getInstance().isCanPlayClip(videoPlayerUrl, false)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_clips);

            if (fragment instanceof ClipsFragment) {

                ((ClipsFragment) fragment).onAudioStart();

            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            if (videoPlayerUrl.isNotLoadedNoSpace()) {
                builder
                        .setMessage(R.string.warning_metered_connection_no_space)
                        .setNeutralButton(R.string.title_activity_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openSettings();
                                dialog.dismiss();
                            }
                        });
            } else if (videoPlayerUrl.isNotLoaded()) {
                builder
                        .setMessage(R.string.warning_metered_connection_not_loaded);
            } else {
                builder
                        .setMessage(R.string.warning_metered_connection);
            }

            builder
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            PlaybackManager.getInstance().setAllowMeteredConnection(true);

                            startService(intent);

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        // No player screen opens for audio, so taps are allowed again straight away.
        mHandleOnClipClicked = false;
    }

    /**
     * Sent before every playback so that audio from an earlier clip stops.
     */
    private void stopAudio() {


        Intent intent = new Intent(this, AudioService.class);

        intent.setAction("StopAudio");

        startService(intent);


    }

    /**
     * Tells the program data the slot was opened; called during setup, after each successful load
     * and on pause.
     */
    private void setSlotLastOpened() {
        if (mSlotInfo == null) return;

        RemoteDataProgram.getInstance().onSlotOpened(mSlotInfo.mSlotId);
    }

    /**
     * Logs the page impression and the ad impression once per appearance. Ad tracking is skipped
     * for slots marked without advertisement or missing from the cache. Called from onResume and
     * after each load, with the flag preventing repeats.
     */
    private void logPageImpression() {
        if (!mViewAppearedLogged && mSlotInfo != null) {

            // Start tracking Ad and Video impression
            LiveTracker.trackSlotDetailsPageImp(mSlotInfo.mSlotId, true);

            Slot slot = Cache.getSlot(mSlotInfo.mSlotId);
            if (slot != null && !slot.isNoAdvertisement()) {
                Tracker.addTrackingDataEventAdOpSlot(mSlotInfo.mSlotId);
            }

            IOLHelper.logEventViewAppeared(mNuggAdGenre, "slot-detail/");

            mViewAppearedLogged = true;
        }
    }

    /**
     * Puts the title, preview and description fragments in one transaction. The slot container
     * keeps an existing SlotPreviewFragment; anything else, such as the sponsorship fragment, is
     * removed and replaced by a new preview, which is how a stopped sponsorship gives the space
     * back. The whole method is skipped once state is saved, since commit would throw then.
     */
    private void showSlotAndTitle() {

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.isStateSaved()) {
            return;
        }


        Fragment fragment = null;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragment = fragmentManager.findFragmentById(R.id.fragment_slot_title);

        if (fragment == null) {

            fragment = new SlotTitleFragment();

            Bundle args = new Bundle();

            args.putString(SLOT_ID, mSlotInfo.mSlotId);

            fragment.setArguments(args);

        }

        if (!fragment.isAdded()) {
            fragmentTransaction.add(R.id.fragment_slot_title, fragment);
        }

        if (fragment.isHidden()) {
            fragmentTransaction.show(fragment);
        }


        fragment = fragmentManager.findFragmentById(R.id.fragment_slot);

        if (fragment != null && !(fragment instanceof SlotPreviewFragment)) {
            fragmentTransaction.remove(fragment);

            fragment = null;
        }

        if (fragment == null) {
            fragment = createSlotFragmnet();

            fragmentTransaction.add(R.id.fragment_slot, fragment); // Do not add the fragment on the back tack
        }


        showDescription(fragmentManager, fragmentTransaction);

        if (!fragmentManager.isStateSaved()) {
            fragmentTransaction.commit();
        }

    }


    /**
     * Always builds a new ClipsFragment with the slot id, colour and preview url and puts it in
     * place of whatever the container holds. Exceptions from the transaction are swallowed,
     * leaving the panel as it was. A tooltip is scheduled afterwards.
     */
    private void showClips() {


        try {


            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment fragment = new ClipsFragment();

            Bundle args = new Bundle();

            args.putString(SLOT_ID, mSlotInfo.mSlotId);
            args.putString(SLOT_BACKGROUND_COLOR, mSlotInfo.mPlaceholderColorCode);
            args.putString(SLOT_PREVIEW_URL, mSlotInfo.mPreviewUrl);

            fragment.setArguments(args);


            if (fragmentManager.findFragmentById(R.id.fragment_clips) != null) {
                fragmentTransaction.replace(R.id.fragment_clips, fragment);
            } else {
                fragmentTransaction.add(R.id.fragment_clips, fragment);
            }


            fragmentTransaction.commit();

            showToolTip();

        } catch (Exception e) {

        }
    }

    /**
     * Adds the loading placeholder only when the clips container is empty and clips have not
     * loaded; otherwise an empty transaction is committed.
     */
    private void showClipsLoading() {

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_clips);

        if (fragment == null && !mClipInfosLoaded) {
            fragment = new ClipsLoadingFragment();

            if (!fragment.isAdded()) {
                fragmentTransaction.add(R.id.fragment_clips, fragment);
            }

            if (fragment.isHidden()) {
                fragmentTransaction.show(fragment);
            }


        }

        fragmentTransaction.commit();


    }

    /**
     * Puts a NoClipsFragment in the clips container, carrying the reason and, when given, the
     * availability date in milliseconds.
     */
    private void showInfoNoClips(int reason, Date availableFrom) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        Fragment fragment = new NoClipsFragment();

        Bundle args = new Bundle();

        args.putString("backgroundColor", mSlotInfo.mPlaceholderColorCode);
        args.putInt(NO_CLIPS_REASON, reason);
        if (availableFrom != null) {
            args.putLong(NO_CLIPS_AVAILBLE_DATE, availableFrom.getTime());
        }

        fragment.setArguments(args);

        fragmentTransaction.replace(R.id.fragment_clips, fragment);

        fragmentTransaction.commit();
    }


    /**
     * Puts mMmaFragment into the slot container with a fade, unless that same instance is already
     * there. The IllegalStateException that commit throws after state is saved is swallowed.
     */
    public void showSponsorShip() {

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();


            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_slot);

            fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);

            // True for every fragment other than mMmaFragment itself, another MMA4to3Fragment
            // instance included.
            if (!(fragment instanceof MMA4to3Fragment) || fragment != mMmaFragment) {
                fragmentTransaction.replace(R.id.fragment_slot, mMmaFragment);
            }

            fragmentTransaction.commit();
        } catch (IllegalStateException ise) {

        }
    }


    /**
     * Works inside the caller's transaction, which does the commit. It keeps an existing
     * SlotDescriptionFragment and swaps anything else for a new one.
     */
    private void showDescription(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction) {

        Fragment fragment = null;

        fragment = fragmentManager.findFragmentById(R.id.fragment_description);

        if (fragment != null && !(fragment instanceof SlotDescriptionFragment)) {

            fragmentTransaction.remove(fragment);

            fragment = null;
        }

        if (fragment == null) {

            fragment = new SlotDescriptionFragment();

            Bundle args = new Bundle();

            args.putString(SLOT_ID, mSlotInfo.mSlotId);

            fragment.setArguments(args);

            if (!fragment.isAdded()) {
                fragmentTransaction.add(R.id.fragment_description, fragment);
            }

            if (fragment.isHidden()) {
                fragmentTransaction.show(fragment);
            }
        }
    }

    /**
     * Adds the download control only for sync modes above 0 and only when none is present yet. The
     * slide-in animation plays when animate is set and the control was not visible, as after
     * subscribing through handleFabClicked, but not from initializeSlot, which passes false.
     */
    private void showDownloadControl(boolean animate) {
        RemoteDataProgram program = RemoteDataProgram.getInstance();

        if (mSlotInfo == null || program.getSlotSyncMode(mSlotInfo.mSlotId) <= 0)
            return;

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment;

        fragment = fragmentManager.findFragmentById(R.id.fragment_download_control);

        if (fragment != null) return;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (!mIsDownloadControlVisible && animate) {
            fragmentTransaction.setCustomAnimations(R.anim.download_control_in, R.anim.download_control_in);
        }

        mIsDownloadControlVisible = true;

        fragment = new SlotDownlaodControlFragment();

        Bundle args = new Bundle();

        args.putString(SLOT_ID, mSlotInfo.mSlotId);

        args.putBoolean(IS_FROM_PROGRAM, mIsFromProgram);

        args.putString("backgroundColor", mSlotInfo.mPlaceholderColorCode);

        fragment.setArguments(args);

        if (!fragment.isAdded()) {
            fragmentTransaction.add(R.id.fragment_download_control, fragment);
        }

        if (fragment.isHidden()) {
            fragmentTransaction.show(fragment);
        }


        fragmentTransaction.commit();

        showToolTip();
    }

    /**
     * Removes the download control if one is present and clears the visibility flag; it does
     * nothing when there is no fragment.
     */
    private void hideDownloadControl(boolean animate) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment;

        fragment = fragmentManager.findFragmentById(R.id.fragment_download_control);

        if (fragment == null) return;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (!mIsDownloadControlVisible && animate) {
            fragmentTransaction.setCustomAnimations(R.anim.download_control_in, R.anim.download_control_in);
        }

        mIsDownloadControlVisible = false;

        fragmentTransaction.remove(fragment);

        fragmentTransaction.commit();
    }

    /**
     * Runs after one second on the main thread, so that fragments whose asynchronous commit was
     * just requested can be found by showToolTipInternal.
     */
    private void showToolTip() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showToolTipInternal();
            }
        }, 1000);
    }

    /**
     * Builds at most one tooltip, and only while mBuilder is null. The play-clip, add-favourite
     * and remove-show hints need the clip list to be showing; the automatic-download hint needs
     * the download control. The anchor depends on the layout: PlayClip in portrait anchors on the
     * clip list with an x offset of 40, and elsewhere on tool_tip_dummy. The kind shown is
     * recorded as last shown.
     */
    @SuppressLint("WrongViewCast")
    private void showToolTipInternal() {

        FragmentManager fragmentManager = getSupportFragmentManager();


        if (fragmentManager.findFragmentById(R.id.fragment_clips) instanceof ClipsFragment && mBuilder == null) {
            if (ToolTipRules.ToolTipKind.PlayClip.equals(mToolTip)) {
                if (mIsNormalPortrait) {
                    mBuilder = new ToolTip.Builder(this, findViewById(R.id.fragment_clips), (ViewGroup) findViewById(R.id.root), mToolTip, 0);

                    mBuilder.setAlign(1);

                    mBuilder.setOffsetX(40);
                } else {
                    mBuilder = new ToolTip.Builder(this, findViewById(R.id.tool_tip_dummy), (ViewGroup) findViewById(R.id.root), mToolTip, 3);

                    mBuilder.setAlign(1);

                }

            } else if (ToolTipRules.ToolTipKind.AddFavorite.equals(mToolTip) || ToolTipRules.ToolTipKind.RemoveShow.equals(mToolTip)) {

                mBuilder = new ToolTip.Builder(this, findViewById(R.id.fab), (ViewGroup) findViewById(R.id.root), mToolTip, 0);

                mBuilder.setAlign(2);

                mBuilder.setOffsetX(-10);

            }


        }

        if (fragmentManager.findFragmentById(R.id.fragment_download_control) instanceof SlotDownlaodControlFragment) {

            if (mBuilder == null && ToolTipRules.ToolTipKind.AutomaticDownload.equals(mToolTip)) {

                if (mIsNormalPortrait) {
                    mBuilder = new ToolTip.Builder(this, findViewById(R.id.fragment_download_control), (ViewGroup) findViewById(R.id.root), mToolTip, 1);
                    mBuilder.setAlign(2);

                    mBuilder.setOffsetX(-6);
                } else {
                    mBuilder = new ToolTip.Builder(this, findViewById(R.id.fragment_download_control), (ViewGroup) findViewById(R.id.root), mToolTip, 0);
                    mBuilder.setAlign(2);
                    mBuilder.setOffsetX(0);
                }


            }

        }

        if (mBuilder != null) {
            mToolTipsManager.show(mBuilder.build());

            ToolTipData.getInstance().setToolTipLastShown(mToolTip);
        }
    }

    /**
     * With mToolTip null, no further hint is built, and the action handlers' equals checks fail
     * until initializeSlot chooses a kind again.
     */
    @Override
    public void onTipDismissed(View view, int anchorViewId, boolean byUser) {
        mToolTip = null;
        mBuilder = null;
    }

    private void openSettings() {
        Intent playerNotLoaded = DeepLinkManager.buildOpenSettingMemory(this);

        startActivity(playerNotLoaded);
    }

    /**
     * Requests sponsorship for the slot unless this activity's callback is already active. A
     * non-null validation result from the manager is shown as an error dialog.
     */
    private void callSponsorShip(String slotId) {

        SponsorShipAdManager sponsorShipAdManager = SponsorShipAdManager.getInstance();


        if (!sponsorShipAdManager.isCallbackActive(this)) {

            SponsorShip sponsorShip = sponsorShipAdManager.getSponsorShip(slotId);


            if (sponsorShip != null) {
                SponsorShip.ValidateResult result;

                result = sponsorShipAdManager.showSponsorShip(this, mMmaFragment, sponsorShip);


                if (result != null) {
                    sponsorShipAdManager.showErrorDlg(getActivity(), result);
                }
            }
        }
    }

    /**
     * Restores the preview and returns true when the stopped sponsorship is null or is the one
     * this activity saved; any other info is left alone and false is returned.
     */
    @Override
    public boolean onSponsorShipStop(SponsorShipAdManager.ShowableSponsorShipInfo showableSponsorShipInfo) {

        if (showableSponsorShipInfo == null || showableSponsorShipInfo == savedShowableSponsorShipInfo) {
            showSlotAndTitle();

            return true;
        } else {
            return false;
        }
    }

    /**
     * The type is not examined; every ready sponsorship shows the shared fragment.
     */
    @Override
    public void onSponsorShipReady(SponsorShipAdManager.Type type) {


        showSponsorShip();
    }

    /**
     * Sponsorship info the manager parks here. removeShowableSponsorShipInfo hands it back and
     * clears it, so a second call returns null.
     */
    public SponsorShipAdManager.ShowableSponsorShipInfo savedShowableSponsorShipInfo;

    @Override
    public void saveShowableSponsorShipInfo(SponsorShipAdManager.ShowableSponsorShipInfo showableSponsorShipInfo) {

        savedShowableSponsorShipInfo = showableSponsorShipInfo;
    }

    @Override
    public SponsorShipAdManager.ShowableSponsorShipInfo removeShowableSponsorShipInfo() {
        SponsorShipAdManager.ShowableSponsorShipInfo amfi = savedShowableSponsorShipInfo;

        savedShowableSponsorShipInfo = null;

        return amfi;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Launches the player for a result when the clip can play; finishActivity then closes this
     * screen, which next and previous navigation use. Otherwise the metered-connection dialog
     * shows one of three messages, and "yes" allows metered playback and launches anyway. The tap
     * guard is cleared at once, since the dialog and not the player is showing.
     */
    private void startPlayer(String clipId, String slodId, Intent intent, boolean finishActivity, String location) {
        VideoPlayerUrl videoPlayerUrl = new VideoPlayerUrl(clipId, slodId, location);

        if (PlaybackManager.getInstance().isCanPlayClip(videoPlayerUrl, false)) {

            startActivityForResult(intent, RC_PLAYER);

            if (finishActivity) {
                finish();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            if (videoPlayerUrl.isNotLoadedNoSpace()) {
                builder
                        .setMessage(R.string.warning_metered_connection_no_space)
                        .setNeutralButton(R.string.title_activity_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openSettings();
                                dialog.dismiss();
                            }
                        });
            } else if (videoPlayerUrl.isNotLoaded()) {
                builder
                        .setMessage(R.string.warning_metered_connection_not_loaded);
            } else {
                builder
                        .setMessage(R.string.warning_metered_connection);
            }

            builder
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            PlaybackManager.getInstance().setAllowMeteredConnection(true);

                            startActivityForResult(intent, RC_PLAYER);

                            if (finishActivity)
                                finish();

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    })
                    .show();
            mHandleOnClipClicked = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // mIsPlayNextClip is cleared first so that later plays log their start event. Result code
        // 1 plays the next clip; 2 and 3 play the next or previous clip only with autoplay on;
        // each of these suppresses a new page impression. Any other code, including RESULT_OK (-1)
        // and RESULT_CANCELED (0), counts as returning to this page: the impression is logged
        // again and the clip list refreshed.
        if (requestCode == RC_PLAYER) {

            mIsPlayNextClip = false;

            VideoAdManager.getInstance().clearAllLoader();

            FirebaseHelper.fireSlotOpen(mSlotInfo.mSlotId);

            if (resultCode == 1) {
                mViewAppearedLogged = true;
                onNextClip("PLAYER_NEXT", false);
            } else if (resultCode == 2) {
                if (PlaybackManager.getInstance().isAutoPlay()) {
                    mViewAppearedLogged = true;
                    onNextClip("PLAYER_AUTO", true);
                }
            } else if (resultCode == 3) {
                if (PlaybackManager.getInstance().isAutoPlay()) {
                    mViewAppearedLogged = true;
                    onPrevClip();
                }
            } else {

                ExtraManagerHelper.getInstance().tackAppboyVideoPlayerExit();

                mViewAppearedLogged = false;

                logPageImpression();

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_clips);

                if (fragment instanceof ClipsFragment) {

                    ((ClipsFragment) fragment).updateClipData();


                }
            }

            // On link-opened screens the clip list is also asked to show the provider after
            // playback.
            if (mLinkOpenedApp)
            {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_clips);

                if (fragment instanceof ClipsFragment) {

                    ((ClipsFragment) fragment).setShowProvider();
                }
            }


        }

    }

    /**
     * Asks the playback manager for an intent for the clip after mLastClipId and reads SLOT_ID and
     * CLIP_ID from its extras. startPlayer is called with finishActivity true, so this screen
     * closes once that intent is started. A null intent or one without extras does nothing.
     */
    private void onNextClip(String location, boolean skipUiTriggeredLogging) {
        if (mSlotInfo != null && mLastClipId != null) {
            Intent intent = PlaybackManager.getInstance().buildOpenSlotNextClipIntent(
                    this, mSlotInfo.mSlotId, mLastClipId, location);

            if (intent != null && intent.getExtras() != null) {
                String slotId = intent.getExtras().getString(SLOT_ID);
                String clipId = intent.getExtras().getString(CLIP_ID);

                Slot slot = Cache.getSlot(slotId);

                if (slot != null && !skipUiTriggeredLogging)
                    IOLHelper.logEventVideoNext(slot.getNuggadKeyword());

                startPlayer(clipId, slotId, intent, true, location);

            }
        }
    }

    /**
     * Mirror of onNextClip for the previous clip. It always logs the event and uses PLAYER_PREV as
     * the location.
     */
    private void onPrevClip() {
        if (mSlotInfo != null && mLastClipId != null) {
            Intent intent = PlaybackManager.getInstance().buildOpenSlotPrevClipIntent(
                    this, mLastClipId, "PLAYER_PREV");

            if (intent != null && intent.getExtras() != null) {
                String slotId = intent.getExtras().getString(SLOT_ID);
                String clipId = intent.getExtras().getString(CLIP_ID);

                Slot slot = Cache.getSlot(slotId);

                if (slot != null)
                    IOLHelper.logEventVideoNext(slot.getNuggadKeyword());

                startPlayer(clipId, slotId, intent, true, "PLAYER_PREV");

            }
        }
    }

    /**
     * Forwards only when a ClipsFragment is in the container, not the loading or no-clips panel.
     */
    private void notitfyClipsChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_clips);

        if (fragment instanceof ClipsFragment) {
            ((ClipsFragment) fragment).notitfyClipsChanged();
        }
    }

    /**
     * Preview fragment for the slot container, carrying only the slot id.
     */
    private Fragment createSlotFragmnet() {

        Fragment fragment = new SlotPreviewFragment();

        Bundle args = new Bundle();

        args.putString(SLOT_ID, mSlotInfo.mSlotId);

        fragment.setArguments(args);

        return fragment;

    }


}
