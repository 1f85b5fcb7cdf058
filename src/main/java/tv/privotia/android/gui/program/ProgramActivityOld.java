/*
 * Runs the main program screen: a program list fragment in fragment_program and, in
 * fragment_flipper, a flipper, a live-TV fragment or a sponsor fragment, plus a navigation drawer,
 * a FAB that opens the catalog and a delayed tooltip. onCreate shows a loading fragment, then
 * either starts the welcome screen (no cached pid) or resumes a pending SD-card change. onResume
 * handles any deep link once, then doPlaylistUpdate shows the program at once or starts a download
 * and, with no cached entries, waits on a PlaylistCallback until parsing finishes. Request codes
 * 1000 (welcome), 1001 (slot screens) and 3000 come back through onActivityResult.
 * mDeepLinkHandled and the tooltip kind survive recreation through the saved instance state.
 */
package tv.privotia.android.gui.program;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.SuperToast;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.instantapps.InstantApps;
import survey.session.SurveySession;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.ads.sponsorship.SponsorShip;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.api.player.PlaybackManager;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.core.data.user.User;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.BrowserUtil;
import tv.privotia.android.gui.ad.EmptryMMA4to3Fragment;
import tv.privotia.android.gui.flipper.FlipperFragment;
import tv.privotia.android.gui.livetv.LivetvFragment;
import tv.privotia.android.gui.player.PlayerActivity;
import tv.privotia.android.gui.settings.PrivacyPolicyActiviy;
import tv.privotia.android.gui.tooltips.ToolTip;
import tv.privotia.android.gui.tooltips.ToolTipData;
import tv.privotia.android.gui.tooltips.ToolTipRules;
import tv.privotia.android.gui.tooltips.ToolTipsManager;
import tv.privotia.android.gui.util.CantOpenUrlIntentHelper;
import tv.privotia.android.gui.util.DialogHelper;
import tv.privotia.android.gui.util.DownloadMenuItemHelper;
import tv.privotia.android.gui.util.FirebaseHelper;
import tv.privotia.android.gui.util.IOLHelper;
import tv.privotia.android.gui.util.NavigationViewHelper;
import tv.privotia.android.gui.util.SlotTransitionHelpter;
import tv.privotia.android.gui.webview.BrowserActivity;
import tv.privotia.android.gui.welcome.WelcomeActivity;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.PlaylistCallback;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.util.ChangeSdCard;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.Tracker;
import tv.privotia.android.util.UserRegistration;
import tv.privotia.android.util.Util;
import tv.privotia.android.util.nuggad.NuggAdHelper;
import tv.privotia.android.gui.util.RequestCodes;

/**
 * Serves as the listener for its own fragments, the drawer, user updates, the tooltip manager and
 * SD-card copying, so most of its public methods are callbacks driven by those components.
 */
public class ProgramActivityOld extends AppCompatActivity 
    implements ProgramFragment.OnProgramFragmentListener,
               FlipperFragment.OnFlipperSlotSelectedListener,
               NavigationView.OnNavigationItemSelectedListener,
               User.OnUserChangedListener,
               DrawerLayout.DrawerListener,
               NavigationViewHelper.NavHeaderCallback,
               ToolTipsManager.TipListener,
               ChangeSdCard.OnFinishedCallback {

    /**
     * Non-null only while waiting for the first playlist to be parsed; registered with
     * DownloadController in waitForPlaylistAndShowProgram and removed again in showProgram or
     * onDestroy.
     */
    public PlaylistCallback mPlaylistCallback = null;

    public View mRootView;
    public View mFlipperView ;
    public FloatingActionButton mFab;
    public NavigationView mNavigationView;
    /**
     * Failure dialog returned by ChangeSdCard.showFailedMsg; onPause dismisses it and drops the
     * reference.
     */
    public AlertDialog mShowChangeSdCardFailedDialog;
    /**
     * Non-null while the hotspot connection dialog is up; in that case onResume shows neither the
     * privacy dialog nor the survey, and onPause closes it.
     */
    public HotsplotsHelper.ConnectionDlgInfo mHotspotConnectingDlg;
    public boolean mShowAd = false;
    /**
     * Set through setOnUserChangedNavHeaderCallback as part of the NavHeaderCallback contract.
     */
    public User.OnUserChangedListener mUserChangedNavHeaderCallback;
    /**
     * True when the inflated layout contains R.id.normalPortrait, which tells which layout variant
     * the system picked.
     */
    public boolean mIsNormalPortrait = false;
    /**
     * Current tooltip kind: restored from the saved state in onCreate, otherwise chosen by
     * ToolTipRules; set to null once the tip is dismissed.
     */
    public ToolTipRules.ToolTipKind mToolTip = null;
    public ToolTipsManager mToolTipsManager;
    /**
     * Non-null once a tooltip has been configured; showToolTipInternal builds a new one only while
     * this is null, and it is cleared on dismissal or when the catalog action is done.
     */
    public ToolTip.Builder mBuilder;
    /**
     * Makes sure the INFOnline survey session is started at most once per activity instance and
     * terminated in onDestroy.
     */
    public boolean mIRLSessionStarted = false;
    /**
     * Set in onStop when low-memory handling has removed the fragments, so onStart knows to
     * rebuild them.
     */
    public boolean mIsProgramHidden = false;
    /**
     * When set, handed to a newly created ProgramFragment as the TEXT_COLOR argument.
     */
    public Integer mTextColor = null;

    /**
     * FlipperFragment or LivetvFragment created once by showFlipper and reused afterwards, even
     * after hideProgram has removed it from the container.
     */
    public Fragment mFlipperFragment;

    /**
     * When non-null, showProgram puts the sponsor fragment into the flipper container instead of
     * the flipper.
     */
    public SponsorShip mMySponsorShip = null ;

    /**
     * True once deep links have been processed; saved in the instance state so a recreated
     * activity does not process the same link again.
     */
    public boolean mDeepLinkHandled;

    /******************************************************************************************/
    @Override
    @SuppressLint("RestrictedApi")
    public void onFlipperSlotSelected(String slotId, View view)
    {
        // A live-TV slot opens the player directly instead of the slot detail screen.
        Slot slot = Cache.getSlot(slotId);
        if (null != slot && slot.isLivetv())
        {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.setAction("com.google.android.exoplayer.demo.action.VIEW");
            intent.setData(Uri.parse(slot.getUrlLivetv()));
            // The extras mark the stream as live HLS and carry the slot id so the player can tell
            // which channel it plays.
            intent.putExtra("extension", "m3u8");
            intent.putExtra("live_streaming", true);
            intent.putExtra("live_stream_slot_id", slotId);
            // Goes through startPlayer so that playback over a metered connection needs the user's
            // consent first.
            startPlayer(intent);
            return;
        }
        // The slot image serves as the shared element for the scene transition into the slot
        // screen.
        ImageView titleImage = (ImageView) view.findViewById(R.id.slotImage1);
        Intent intent = DeepLinkManager.buildOpenSlotIntent(this, slotId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Request code 1001 makes onActivityResult tell RemoteDataProgram that the slot screen
            // was closed.
            startActivityForResult(intent, 1001, SlotTransitionHelpter.makeSlotPreviewSceneTransitionAnimation(titleImage, slotId, this));
        }
        else
        {
            // Before Jelly Bean there is no options bundle, so the slot screen opens without the
            // transition.
            startActivityForResult(intent, 1001);
        }
    }

    /******************************************************************************************/
    private void startPlayer(final Intent intent)
    {
        // When PlaybackManager allows live streaming on the current connection, the player starts
        // at once; otherwise the user is asked first.
        if (PlaybackManager.getInstance().isCanDoLiveStream(false))
        {
            startActivity(intent);
        }
        else
        {
            // ask before streaming over a metered connection
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.warning_metered_connection);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Records the user's consent in PlaybackManager before starting the player
                    // with the intent captured by the dialog.
                    PlaybackManager.getInstance().setAllowMeteredConnection(true);
                    startActivity(intent);
                    dialog.dismiss();
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining only closes the dialog; the player is not started.
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /******************************************************************************************/
    @Override
    @SuppressLint("RestrictedApi")
    public void onProgramSlotSelected(String slotId, View view)
    {
        ImageView slotImage = (ImageView) view.findViewById(R.id.slotImage1);
        // FIT_START keeps the image anchored at the top so it lines up with the transition target.
        slotImage.setScaleType(ImageView.ScaleType.FIT_START);
        Intent intent = DeepLinkManager.buildOpenSlotIntent(this, slotId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            startActivityForResult(intent, 1001, SlotTransitionHelpter.makeSlotPreviewSceneTransitionAnimation(slotImage, slotId, this));
        }
        else
        {
            startActivityForResult(intent, 1001);
        }
    }

    /******************************************************************************************/
    @Override
    public void onUserChanged(User userInstance) {
        // check if account data contains the same pid as previously
        userInstance.removeOnUserChangedListener(this);
        // Runs once per registration, since it removed itself above; the pid cached on the device
        // always wins over the account's pid, and a mismatch is overwritten and announced.
        if (userInstance.hasValidPid()) {
            // check if account pid differs from the cached pid
            if (!userInstance.getPid().equals(Cache.getProps().getPid())) {

                // overwrite account pid with the cached pid
                userInstance.setPid(Cache.getProps().getPid());
                // Toast shown for 3500 ms; the FAB is hidden just before it appears and shown
                // again by the dismiss listener, so the two never overlap.
                SuperActivityToast customToast = SuperActivityToast.create(this, new Style(), 1);
                customToast.setText(getString(R.string.pid_not_equal));
                customToast.setDuration(3500);
                customToast.setFrame(3);
                customToast.setColor(ContextCompat.getColor(this, R.color.colorPrimaryPrivotia));

                customToast.setAnimations(1);
                customToast.setOnDismissListener("pid_not_equal", null, new SuperToast.OnDismissListener() {
                    @Override
                    public void onDismiss(View view, Parcelable token) {
                       mFab.show();
                    }
                });
                mFab.hide();
                customToast.show();

            }
        } else {
            // if account has no valid pid --> set pid previously set in welcome screen
            userInstance.setPid(Cache.getProps().getPid());
        }

    }

    /******************************************************************************************/
    @Override
    public void onFlipperCardTouched() {
    }

    /******************************************************************************************/
    @Override
    public void onBackPressed() {
        // close hamburger if opened when back button is pressed
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {    // hamburger is opened
            drawerLayout.closeDrawer(GravityCompat.START);  // close hamburger
        } else {
            super.onBackPressed();
        }
    }

    /******************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: tooltip state is restored before the layout exists, the loading
        // fragment is shown before any program content, and the pid check decides between the
        // welcome screen and the SD-card change.
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Use matching color for navigation bar.
            int color = ContextCompat.getColor(this, R.color.colorListBackground);
            getWindow().setNavigationBarColor(color);
        }

        // Created before any tooltip can be shown; showToolTipInternal and handleToolTipAction
        // both depend on it.
        mToolTipsManager = new ToolTipsManager(this);

        InstantAppHelper.setupAnalytics(this);
        // A saved state means recreation; if the saved tooltip id is missing or cannot be
        // resolved, mToolTip stays null and the rules choose a new one below.
        if (savedInstanceState != null) {
            mDeepLinkHandled = savedInstanceState.getBoolean(ProgramActivity.DEEP_LINK_HANDLED);
             // extract tooltip from saved state
            mToolTip = ToolTipData.getInstance().getToolTipFromId(savedInstanceState.getString("TOOL_TIP"));
        }
        if (null == mToolTip) {
            // get tooltip according to rules
            mToolTip = ToolTipRules.getInstance().getToolTipTypeForProgramActivity();
        }

        Catalog.getInstance().isCatalogReady();   // result unused, called for its side effects
        setContentView(R.layout.activity_program);
        mRootView = findViewById(R.id.drawer_layout);
        mFlipperView = findViewById(R.id.fragment_flipper);
        // Only the layout variant that contains R.id.normalPortrait yields true.
        mIsNormalPortrait = (findViewById(R.id.normalPortrait) != null);
        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each FAB tap counts as the open-catalog tooltip action before the catalog opens,
                // which can dismiss a tip anchored at the FAB.
                handleToolTipAction();
                showCatalog();
            }
        });

        // drawer and hamburger button
        DrawerLayout drawer = (DrawerLayout) mRootView;
        // The toggle drives the hamburger icon; the activity is registered as a second drawer
        // listener so onDrawerOpened can dismiss undo and reset titles.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                                                     drawer,
                                                     toolbar,
                                                     R.string.navigation_drawer_open,
                                                     R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawer.addDrawerListener(this);
        drawerToggle.syncState();
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        // Home is marked as the current item; onResume checks it again after returning from other
        // screens.
        mNavigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
        // Fills the drawer header with account data; onActivityResult calls it again once the
        // welcome screen has finished.
        NavigationViewHelper.setUpNavHeader(this, mNavigationView);

        // Keeps a progress indicator in fragment_program until showProgram replaces it with the
        // ProgramFragment.
        showLoadingFragment();

        // check cache for valid pid
        if (Cache.getProps().getPid() == null || Cache.getProps().getPid().trim().length() == 0) {
            // With a null or blank pid the welcome screen is started under request code 1000; the
            // activity finishes if it does not return RESULT_OK.
            showWelcome();
        } else {
            // A pending SD-card change is restarted with the stored ExternalStorage preference
            // (false if none is stored), and the activity receives the finish or failure
            // callbacks.
            if (ChangeSdCard.isChangeSdCard()) {
                boolean externalStorage;
                externalStorage = tv.privotia.android.util.PreferenceManager.getBoolean("ExternalStorage", false);
                ChangeSdCard.changeSdCard(externalStorage, this, null, true);
            }
        }
    }

    /******************************************************************************************/
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        int id = item.getItemId();

        // The helpers report whether the drawer should close; items not handled in the chain leave
        // it true.
        boolean goBack = true;

        // Each handled item is recorded under its own tracking label before its action runs;
        // nav_sync is the only one without tracking here.
        if(id == R.id.nav_catalog)
        {
           Tracker.addTrackingDataEventClientUsageMenuButtonEvent("KATALOG");
            showCatalog();
        }
        else if(id == R.id.nav_send)
        {
            Tracker.addTrackingDataEventClientUsageMenuButtonEvent("SUPPORT_MAIL");
            goBack = NavigationViewHelper.sendEmailToPrivotia(this);
        }
        else if(id == R.id.nav_vote)
        {
            Tracker.addTrackingDataEventClientUsageMenuButtonEvent("RATE_APP");
            goBack = NavigationViewHelper.votePrivotia(this);
        }
        else if(id == R.id.nav_settings)
        {
            Tracker.addTrackingDataEventClientUsageMenuButtonEvent("SETTINGS");
            goBack = NavigationViewHelper.showSettings(this);
        }
        else if(id == R.id.nav_sync)
        {
            // start sync
            goBack = NavigationViewHelper.startDownload(this, item);
        }
        else if (id == R.id.nav_install) {
            Tracker.addTrackingDataEventClientUsageMenuButtonEvent("INSTALL");
            goBack = NavigationViewHelper.installApp(this);
        }
        // A separate if rather than part of the chain; goBack stays true for this item, so the
        // drawer closes after opening the privacy policy.
        if(id == R.id.nav_privacy)
        {
            Intent intent = new Intent(this, PrivacyPolicyActiviy.class);
            startActivity(intent);
        }
        // close hamburger if opened
         if (goBack)
         {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawer(GravityCompat.START);  // close hamburger
         }
        // Returning true marks the item as selected in the navigation view.
        return true;
    }

    /**
     * ToolTipRules is told about the catalog action on every call, whether or not a tip is
     * visible.
     */
    private void handleToolTipAction() {
        // notify tool tip rules about action performed
        ToolTipRules.getInstance().onToolTipActionDone(ToolTipRules.ToolTipKind.OpenCatalog);
        // Only a tip that was actually built for OpenCatalog is advanced and dismissed; the next
        // kind comes from the rules.
        if (mBuilder != null && ToolTipRules.ToolTipKind.OpenCatalog.equals(mToolTip) ) {
            // set model to next toolTip which fits for application data
            mToolTip = ToolTipRules.getInstance().checkNextTolTip(mToolTip);
            // dismiss the tool tip anchored at the fab
            mToolTipsManager.findAndDismiss(findViewById(R.id.fab));
            mBuilder = null;
        }
    }


    /******************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without the search feature no menu is inflated, yet true is still returned, so the
        // toolbar shows an empty menu.
        if (InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.SearchService)) {
            getMenuInflater().inflate(R.menu.program, menu);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            MenuItem item = menu.findItem(R.id.search);
            SearchView searchView = (SearchView) item.getActionView();

            if (searchView != null && searchManager != null) {
                // Links the search widget to this activity's searchable configuration so queries
                // go to the system search flow.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            }
        }
        return true;
    }


    /******************************************************************************************/
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved before the superclass call so onCreate can read it back after recreation.
        outState.putBoolean(ProgramActivity.DEEP_LINK_HANDLED, mDeepLinkHandled);
        // Stored by id rather than by kind; onCreate maps the id back through ToolTipData.
        if (null != mToolTip) {
            // save tool tip for recreation of the activity
            outState.putString("TOOL_TIP", ToolTipData.getInstance().getToolTipId(mToolTip));
        }
        super.onSaveInstanceState(outState);
    }

    /******************************************************************************************/
    @Override
    public void onResume() {
        super.onResume();
        // The null cast selects the listener overload of show.
        mFab.show((FloatingActionButton.OnVisibilityChangedListener) null);
        mNavigationView.getMenu().findItem(R.id.nav_home).setChecked(true); // set home as selected
        // Binds the sync menu item to the download state helper; onPause clears the binding again.
        DownloadMenuItemHelper.getInstance().setItem(mNavigationView.getMenu().findItem(R.id.nav_sync), this);

        // A non-null static progress dialog means an SD-card copy is still running; the dialog is
        // shown again on this instance, callbacks are rebound, and the program is shown without a
        // playlist update.
        if (null != ChangeSdCard.progressDialog) {
            ChangeSdCard.showWorkingDialog(this);
            ChangeSdCard.setOnFinishedCallback(this);
            showProgram();
        }
        else if (App.isPidValid(Cache.getProps().getPid())) {
            // Deep links are handled only once, then the playlist update runs on each resume while
            // the pid is valid.
            if (!mDeepLinkHandled) {
                mDeepLinkHandled = true;
                DeepLinkManager.handleDeepLinks(this);
            }
            doPlaylistUpdate();
        }
        // The hotspot dialog takes precedence; the privacy dialog and the survey are considered
        // only when it is not shown.
        mHotspotConnectingDlg = HotsplotsHelper.getInstance().checkAndShowDialog(this);
        if ( mHotspotConnectingDlg == null) {
            // no hotspots connecting dialog shown, so privacy dialog or survey
            if (!showWelcomeCalled && !tv.privotia.android.util.PreferenceManager.isUserHasSeenCurrentPrivacyVersion())
            {
                // Skipped while the welcome screen is pending, so the privacy prompt does not show
                // on top of registration; once the current version is seen the survey check runs
                // instead.
                showPrivacyDlg();
            }
            else
            {
                NuggAdHelper.checkAndShowNuggadSurvey(this);
            }
        }
    }

    /******************************************************************************************/
    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the fragments that onStop removed on a low-memory device.
        if (mIsProgramHidden) {
            showProgram();
            mIsProgramHidden = false;
        }
    }

    /******************************************************************************************/
    @Override
    public void onStop() {
        // Only low-memory devices drop the fragments while stopped, and only once the flipper has
        // been created.
        if (App.isLowMemoryDevice()) {
            if (mFlipperFragment != null) {
                hideProgram();
                mIsProgramHidden = true;
            }
        }
        super.onStop();
    }

    /******************************************************************************************/
    private void hideProgram() {
        // Removes the flipper and any loading fragment but leaves a ProgramFragment in place; a
        // commit after the state was saved throws IllegalStateException, which is swallowed,
        // leaving the fragments as they were.
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment flipperFragment = fm.findFragmentById(R.id.fragment_flipper);
            if (flipperFragment != null) {
                transaction.remove(flipperFragment);
            }
            Fragment programFragment = fm.findFragmentById(R.id.fragment_program);
            if (programFragment instanceof ProgramLoadingFragment) {
                transaction.remove(programFragment);
            }
            transaction.commit();
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    /******************************************************************************************/
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters a callback that is still waiting so DownloadController does not call into a
        // destroyed activity.
        if (mPlaylistCallback != null) {
            DownloadController.getDownloadController().removeCallback(mPlaylistCallback);
            mPlaylistCallback = null;
        }
        if (mIRLSessionStarted) {
            SurveySession.terminateSession();
        }
    }

    /******************************************************************************************/
    @Override
    public void onPause() {
        super.onPause();
       if (mDeepLinkHandled){
           // reset data and action, not the intent instance, so a deep link is not handled again
           final Intent intent = getIntent();
           if (intent != null)
           {
               intent.setAction(null);
               intent.setData(null);
           }
       }
        // Pending undo and the sync menu binding are dropped when the activity leaves the
        // foreground; onResume restores the binding.
        UndoManager.getInstance().dismissUndo();
        DownloadMenuItemHelper.getInstance().clear();

        // The shared SD-card progress dialog is dismissed but not cleared, so onResume can tell
        // that copying continues and show it again.
        if(null != ChangeSdCard.progressDialog && ChangeSdCard.progressDialog.isShowing()) {
            ChangeSdCard.progressDialog.dismiss();
        }
        if(null != mShowChangeSdCardFailedDialog && mShowChangeSdCardFailedDialog.isShowing()) {
            mShowChangeSdCardFailedDialog.dismiss();
        }
        mShowChangeSdCardFailedDialog = null;
        // The hotspot dialog is closed and forgotten, so the next onResume checks again whether to
        // show it.
        if ( mHotspotConnectingDlg != null) {
            mHotspotConnectingDlg.closeDlg();
            mHotspotConnectingDlg = null;
        }
    }

    /******************************************************************************************/
    private void doPlaylistUpdate() {
        // Each resume with a valid pid reports to RemoteDataProgram and records a program overview
        // and an ad tracking event.
        RemoteDataProgram.getInstance().onProgramActivityResumed(this);
        Tracker.addTrackingDataEventProgramOverview();
        Tracker.addTrackingDataEventAdOpProgram();

        if (ChangeSdCard.isShowFailedMsg()) {
            mShowChangeSdCardFailedDialog = ChangeSdCard.showFailedMsg(this);
        }

       // The playlist is refreshed only when the last update is more than one hour old: 61 minutes
       // ago is 3,660,000 ms, above 3,600,000, so the refresh path runs; 59 minutes shows the
       // cached program.
       if((System.currentTimeMillis() - Cache.getProps().getLastUpdateTime()) > (1000*60*60)) {
           if(Util.isOnline() && !DownloadController.getDownloadController().isDownloading()) {

               SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
               // mobile is true for an instant app or when the DownloadAtStart preference is off
               // (default on); its negation is passed to startManualDownload.
               boolean mobile = InstantAppHelper.isInstantApp() || !sp.getBoolean("DownloadAtStart", true);

               // With cached entries the program is shown before the download; with none, the
               // callback shows it once parsing finishes.
               if(Cache.getEntryCount() > 0) {
                   // playlist available for playing
                   showProgram();
               } else {
                   waitForPlaylistAndShowProgram();
               }
               // Started only when online and no download is running; otherwise the program is
               // shown from the cache.
               DownloadController.getDownloadController().startManualDownload(!mobile, this, true);
           } else {
               showProgram();
           }
       } else {
           showProgram();
       }
    }

    /******************************************************************************************/
    private void waitForPlaylistAndShowProgram () {

        // Of all PlaylistCallback events only onPlaylistParsingFinished has any effect here.
        mPlaylistCallback = new PlaylistCallback()
        {
            @Override
            public void onConnectionPrepared() {}

            @Override
            public void onDownloadPrepareStart()
            {

            }

            @Override
            public void onDownloadStart() {}

            @Override
            public void onPrepared() {}


            @Override
            public void onDownloadStop() {}

            @Override
            public void onDownloadFinished(Entry entry) {}

            @Override
            public void onDownloadFileNoSpace(Entry entry) {}

            @Override
            public void onEntryPlay(String entryId) {}

            @Override
            public void onEntriesDeleted() {}


            @Override
            public void onPlaylistParsingStarted()
            {
                // nothing to do here
            }

            @Override
            public void onPlaylistParsingFinished(boolean isDownloaded)
            {
                // showProgram unregisters this callback, so it runs at most once per registration.
                showProgram();
            }


            @Override
            public void onEntrySelect(String entryId) {}


            @Override
            public void onBytesTransfered(Entry entry, long totalBytesTransfered, long totalBytes, long bitRate) {}


            @Override
            public void onEntryState(String entryId) {}


            @Override
            public void onBookmark(Clip clip) {}


            @Override
            public void onEntryAdded(String entryId, int position) {}
        };
       // Registration stays in place until showProgram or onDestroy removes it.
       DownloadController.getDownloadController().addCallback(mPlaylistCallback);
    }

    /******************************************************************************************/
    private void showProgram()
    {
        try
        {
            // The filesystem check and its warning run on each showProgram call.
            DialogHelper.checkFilesytemAndShowWarning(this);
            // Unregistering here covers both the call from the callback and a direct call that
            // arrives first.
            if (mPlaylistCallback != null) {
                DownloadController.getDownloadController().removeCallback(mPlaylistCallback);
                mPlaylistCallback = null;
            }
            // Starts the INFOnline session at most once, and only when the user allows the survey
            // and the configuration enables INFOnline.
            if (!mIRLSessionStarted && tv.privotia.android.util.PreferenceManager.isAllowInfOnlineSurvey() && AppConfiguration.getInstance().isUseInfOnline()) {
                // start the INFOnline session once
                SurveySession.initSession(this, "aaddaily", false);
                SurveySession.startSession();
                mIRLSessionStarted = true;
            }

            // ioline: Programmübersicht
            IOLHelper.logEventViewAppeared(null,"programme-overview/");

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            // With a sponsorship, the flipper container gets the sponsor fragment and showFlipper
            // is skipped.
            if (mMySponsorShip != null)
            {
                // sponsor fragment on flipper side
                transaction.replace(R.id.fragment_flipper, new EmptryMMA4to3Fragment());
            }
            else
            {
                showFlipper(fm, transaction);
            }

            // A loading fragment is replaced by a new ProgramFragment; an existing ProgramFragment
            // is reused, added if detached and shown if hidden.
            Fragment programFragment = fm.findFragmentById(R.id.fragment_program);

            if (programFragment instanceof ProgramLoadingFragment)
            {
                transaction.remove(programFragment);
                programFragment = null;
            }
            if (null == programFragment)
            {
                programFragment = new ProgramFragment();
                Bundle param = new Bundle();
                if (mTextColor != null)
                {
                    // Only set when mTextColor is non-null; otherwise the argument bundle is
                    // empty.
                    param.putInt("TEXT_COLOR", mTextColor);
                }
                programFragment.setArguments(param);
            }
            if (!programFragment.isAdded())
            {
                transaction.add(R.id.fragment_program, programFragment);
            }
            if (programFragment.isHidden())
            {
                transaction.show(programFragment);
            }
            // The container view is made visible again in case it was hidden.
            findViewById(R.id.fragment_flipper).setVisibility(View.VISIBLE);

            // Everything above goes out in one transaction; if commit throws after the state was
            // saved, the catch skips both the commit and mFab.show.
            transaction.commit();
            mFab.show();
        }
        catch (IllegalStateException e)
        {
        }

        // tool tip is shown after a short delay
        showToolTip();
    }

    /**
     * True while the welcome screen started by this activity has not returned a result.
     */
    public boolean showWelcomeCalled = false;

    /**
     * Shows a Welcome Activity.
     */
    private void showWelcome() {
        // send installReferrer for UserRegistration
        UserRegistration.setInstallReferrer(this, getIntent().getData());

        // request Result to finish Activity, if the user does not make an input
        this.startActivityForResult(new Intent(this, WelcomeActivity.class),
                1000);
        // onResume reads this flag to hold back the privacy dialog; it is cleared when request
        // 1000 returns.
        showWelcomeCalled = true;
    }

    /******************************************************************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null whenever the configuration has no login, so every account step below is skipped in
        // that case.
        FirebaseUser firebaseUser;
        // On RESULT_OK, requests the User with this activity as listener, which leads to
        // onUserChanged, and then restarts the download.
        if (requestCode == 3000) {
            if (resultCode == RESULT_OK) {
                if (AppConfiguration.getInstance().hasLogin()) {     // skip account if no login
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                } else {
                    firebaseUser = null;
                }
                // Instant apps skip the account request and sign-up event even with a signed-in
                // user.
                if (!InstantApps.isInstantApp(this) && (firebaseUser != null)) {
                    User.requestInstance(firebaseUser.getUid(), this);
                    FirebaseHelper.fireSignUp(firebaseUser.getProviderId());
                }
                // The running download is stopped before a new manual one is started.
                DownloadController.getDownloadController().stopDownload();
                DownloadController.getDownloadController().startManualDownload(false, this, true);
            }
        } else if (requestCode == 1000) {
            // Reset for any result, so onResume may show the privacy dialog again.
            showWelcomeCalled = false;
            if (resultCode == RESULT_OK) {
                FirebaseHelper.fireRegistrationFinished();
                if (AppConfiguration.getInstance().hasLogin()) {   // skip account if no login
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                } else {
                    firebaseUser = null;
                }
                if (firebaseUser != null) {
                    FirebaseHelper.fireSignUp(firebaseUser.getProviderId());
                }
                // update account data in the navigation header
                NavigationViewHelper.setUpNavHeader(this, mNavigationView);

                // start download unless a deep link is still to be handled
                if (!DeepLinkManager.hasDeepLink(this) || mDeepLinkHandled) {
                    DownloadController.getDownloadController().startManualDownload(false, this, true);
                }
            } else {
                // result != OK
                finish();   // stop program if Welcome Activity is not completed
            }
        } else if (requestCode == 1001) {
            // Request 1001 comes from every slot screen opened here.
            RemoteDataProgram.getInstance().onSlotActivityClosed();
        } else if (requestCode == RequestCodes.REQUEST_CODE_INVITE && resultCode == RESULT_OK) {
            AppInviteInvitation.getInvitationIds(resultCode, data);
        }
    }

    /******************************************************************************************/
    @Override
    public void onFinishedCopySdCard() {
    }

    /******************************************************************************************/
    @Override
    public void onCopySdCardFailed() {
        // Stored so onPause can dismiss the dialog when the activity leaves the foreground.
        mShowChangeSdCardFailedDialog = ChangeSdCard.showFailedMsg(this);
    }

    /******************************************************************************************/
    private synchronized void showFlipper(FragmentManager fragmentManager,
                                          FragmentTransaction transaction) {
        // On first use the container is cleared of any fragment left there, e.g. one restored
        // after recreation, then a LivetvFragment (EoTv configuration) or a FlipperFragment is
        // created.
        if (mFlipperFragment == null) { // add flipperFragment to Fragment Manager only once
            clearFlipper(fragmentManager, transaction);
            if (AppConfiguration.getInstance().isEoTv()) {
                mFlipperFragment = new LivetvFragment();
            } else {
                mFlipperFragment = new FlipperFragment();
            }
            transaction.replace(R.id.fragment_flipper, mFlipperFragment);
        }
        // Covers later calls after hideProgram removed the reused fragment, putting it back into
        // the container.
        if (!mFlipperFragment.isAdded()) {
            transaction.replace(R.id.fragment_flipper, mFlipperFragment);
        }
    }

    /******************************************************************************************/
    private void clearFlipper(FragmentManager fragmentManager,
                              FragmentTransaction transaction) {
        // Removing nothing is fine; an empty container leaves the transaction unchanged.
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_flipper);
        if (fragment != null) {
            transaction.remove(fragment);
        }
    }   
    
    /******************************************************************************************/
    private void showCatalog() {
        // The catalog screen class comes from the app configuration rather than being fixed here.
        Intent intent = new Intent(ProgramActivityOld.this, AppConfiguration.getInstance().getCatalogActivityClass());
        startActivity(intent);
    }

    /******************************************************************************************/
    private void showLoadingFragment() {
        // --- retrieve fragment manager and shows progress circle during download of playlist
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Mirror of showProgram: a ProgramFragment is swapped out for a new loading fragment, and
        // an existing loading fragment is reused.
        Fragment fragment = fm.findFragmentById(R.id.fragment_program);
        if (fragment instanceof ProgramFragment) {
            transaction.remove(fragment);
            fragment = null;
        }
        if (null == fragment) {
            fragment = new ProgramLoadingFragment();
        }
        if (!fragment.isAdded())
        {
            transaction.add(R.id.fragment_program, fragment);
        }
        if (fragment.isHidden()) {
            transaction.show(fragment);
        }
        transaction.commit();
    }

    /******************************************************************************************/
    private void showPrivacyDlg()
    {
        // Not cancelable, so the user must pick a button; only the neutral button marks the
        // current privacy version as seen here.
        AlertDialog.Builder mPrivacyDlg = new AlertDialog.Builder(this)
                .setTitle(R.string.privacy_dlg_title)
                .setMessage(R.string.privacy_dlg_msg)
                .setCancelable(false);

        mPrivacyDlg.setPositiveButton(R.string.privacy_dlg_msg_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ProgramActivityOld.this, PrivacyPolicyActiviy.class);
                startActivity(intent);
            }
        }).setNeutralButton(R.string.privacy_dlg_msg_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               tv.privotia.android.util.PreferenceManager.setUserHasSeenCurrentPrivacyVersion();
            }
        });

        mPrivacyDlg.create().show();
    }

    /******************************************************************************************/
    @Override
    public void onOpenLink(Uri uri, String title) {
        // The link is shown in the in-app browser, with the URL and title passed as extras.
        Intent intent = new Intent(this, BrowserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(BrowserUtil.URL, uri.toString());
        bundle.putString(BrowserUtil.TITLE, title);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /******************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // track every options item click as search
        Tracker.addTrackingDataEventClientUsageMenuButtonEvent("SEARCH");

        return super.onOptionsItemSelected(item);
    }

    /******************************************************************************************/
    private void showToolTip() {
        // show after a short delay
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted on the main looper with a 1000 ms delay; each showProgram call posts one such
        // task.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showToolTipInternal();
            }
        }, 1000L);

    }

    /******************************************************************************************/
    private void showToolTipInternal() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_program);

        // A new tip is built only when the ProgramFragment is showing, none is built yet, and the
        // current kind is OpenCatalog.
        if (fragment instanceof ProgramFragment && mBuilder == null && ToolTipRules.ToolTipKind.OpenCatalog.equals(mToolTip) ) {   // generate new tool tip

                // Anchored at the FAB and attached to the R.id.root view group; align 2 and offset
                // -10 are passed to the builder as they are.
                mBuilder = new ToolTip.Builder(this, /* anchor = */
                        findViewById(R.id.fab),
                        (ViewGroup) findViewById(R.id.root),
                        mToolTip,
                        0);
                mBuilder.setAlign(2);
                mBuilder.setOffsetX(-10);
        }
        // An existing builder is shown again, so each showProgram call displays the tip until it
        // is dismissed or the catalog action clears it.
        if (mBuilder != null) {  // only show, if builder was configured to show
                mToolTipsManager.show(mBuilder.build());
                // Records the kind as last shown so ToolTipData can take it into account in later
                // choices.
                ToolTipData.getInstance().setToolTipLastShown(mToolTip);
            }
    }

    /******************************************************************************************/
    @Override
    public void onTipDismissed(View view, int anchorViewId, boolean byUser) {
        // Once dismissed, nothing is saved or shown again for the rest of this activity instance.
        mToolTip = null;
        mBuilder = null;
    }

    /**
     * Asks the user whether to open the alternative URL of the given tile.
     */
    private void openAppInstallDialog(String slotId)
    {
        // Returns without a dialog when the slot is not in the cache.
        final Slot tile = Cache.getSlot(slotId);
        if (null != tile)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder .setCancelable(false)
                    .setMessage(tile.getTileAlternativeUrlMessage())
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirmation and cancel are tracked as separate events for the tile.
                            LiveTracker.trackProgramTileClick(tile, "altTileUrl", true);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tile.getTileAlternativeUrl()));
                            try
                            {
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException anfe)
                            {
                                // When no app can open the URL, a store-related message with the
                                // URL is shown instead, if the intent has data.
                                if(null != intent.getData())
                                {
                                    CantOpenUrlIntentHelper.showMessageBoxMarket(ProgramActivityOld.this, intent.getData().toString());
                                }
                            }
                        }
                    }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LiveTracker.trackProgramTileClick(tile, "altTileUrlCanceled", true);
                    dialog.dismiss();
                }
            }).show();
        }
    }

    @Override
    public void onProgramTileSelected(String slotId, View view)
    {
        // A null intent means the tile has no target, so the tap does nothing.
        Intent intent = DeepLinkManager.buildOpenTileIntent(this, slotId);
        if (null != intent)
        {
            // This action marks tiles that need confirmation first; the dialog then opens the
            // tile's alternative URL.
            if("DLM_OpenDialog".equals(intent.getAction()))
            {
                openAppInstallDialog(slotId);
            }
            else
            {
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException anfe)
                {
                    if(null != intent.getData())
                    {
                        // Here the fallback message is the HTTP one, unlike the store message of
                        // the install dialog.
                        CantOpenUrlIntentHelper.showMessageBoxHttp(this, intent.getData().toString());
                    }
                }
            }
        }
    }

    @Override
    public void onOpenDeepLink(Uri uri)
    {
        // Passes false to the parser along with the link as a string.
        DeepLinkManager.parseLinkAndStartActivity(this, uri.toString(), false);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // nothing to do
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // dismiss undo when drawer opened and reset default titles
        UndoManager.getInstance().dismissUndo();
        // Resets the drawer item titles each time the drawer opens.
        NavigationViewHelper.setDefaultTitles(this);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // nothing to do
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {
        // nothing to do
    }

    @Override
    public void onFlipperClipSelected(String slotId, String clipId, View view)
    {
        // Opens the slot at the given clip, with false as the last flag and without a transition;
        // the 1001 result is handled like other slot screens.
        Intent intent = DeepLinkManager.buildOpenSlotIntent(this, clipId, slotId, false);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void setOnUserChangedNavHeaderCallback(User.OnUserChangedListener callback) {
        this.mUserChangedNavHeaderCallback = callback;
    }

    /**
     * Paired with onUndoStart: the FAB is hidden while undo is offered and shown again when it
     * ends.
     */
    @Override
    public void onUndoEnd() {
        // show fab again
        mFab.show((FloatingActionButton.OnVisibilityChangedListener) null);
    }

    @Override
    public void onUndoStart() {
        // hide fab while undo is offered
        mFab.hide((FloatingActionButton.OnVisibilityChangedListener) null);
    }
}
