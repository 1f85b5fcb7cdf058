/*
 * Runs the main screen: a tabbed pager of program and catalog fragments with a navigation drawer,
 * and it sends slot, tile, channel, provider and link selections on to other activities. onCreate
 * builds the toolbar and drawer, restores saved state, and relaunches itself if the language or
 * catalog id has changed. Without a pid it starts the welcome flow and continues in
 * onActivityResult. onResume handles deep links and runs doPlaylistUpdate, which calls showProgram
 * either at once or after the download controller reports a parsed playlist. showProgram builds
 * the pager only once; loadContent fills the tabs, and catalog callbacks add catalog tabs later. A
 * null mViewPager or mTabAdapter means the pager has not been built yet, and mCatalogId and
 * mCurrentLanguage are the values compared to detect a change that needs a restart.
 */
package tv.privotia.android.gui.program;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.github.johnpersano.supertoasts.library.Style;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.github.johnpersano.supertoasts.library.SuperToast;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.instantapps.InstantApps;

import com.github.johnpersano.supertoasts.library.SuperActivityToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.catalog.CatalogCallback;
import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.api.player.PlaybackManager;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.core.data.user.User;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.BrowserUtil;
import tv.privotia.android.gui.catalog.OnCatalogSelectedListener;
import tv.privotia.android.gui.catalog.channels.CatalogChannelActivity;
import tv.privotia.android.gui.catalog.channels.CatalogFragmentChannels;
import tv.privotia.android.gui.catalog.explore.CatalogFragmentExplore;
import tv.privotia.android.gui.catalog.newslots.CatalogFragmentNewSlots;
import tv.privotia.android.gui.catalog.slots.CatalogSlotsActivity;
import tv.privotia.android.gui.catalog.stations.CatalogFragmentStations;
import tv.privotia.android.gui.catalog.top.CatalogFragmentTop;
import tv.privotia.android.gui.epg.EpgFragment;
import tv.privotia.android.gui.flipper.FlipperFragment;
import tv.privotia.android.gui.player.PlayerActivity;
import tv.privotia.android.gui.settings.PrivacyPolicyActiviy;
import tv.privotia.android.gui.slot.SlotActivity;
import tv.privotia.android.gui.util.CantOpenUrlIntentHelper;
import tv.privotia.android.gui.util.DownloadMenuItemHelper;
import tv.privotia.android.gui.util.FirebaseHelper;
import tv.privotia.android.gui.util.IOLHelper;
import tv.privotia.android.gui.util.NavigationViewHelper;
import tv.privotia.android.gui.util.SelectableFragment;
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

public class ProgramActivity extends AppCompatActivity
    implements ProgramFragment.OnProgramFragmentListener,
               FlipperFragment.OnFlipperSlotSelectedListener,
               FragmentManager.OnBackStackChangedListener,
               OnCatalogSelectedListener,
               NavigationView.OnNavigationItemSelectedListener,
               User.OnUserChangedListener,
               DrawerLayout.DrawerListener,
               NavigationViewHelper.NavHeaderCallback,
               HotsplotsHelper.HotsplotsHelperListener,
               CatalogCallback,
               ChangeSdCard.OnFinishedCallback {

  /**
   * Channel whose slot list checkNewAndTop reads: the Top tab is added only when that list is
   * non-empty, and this id is handed to CatalogFragmentTop under CHANNEL_ID.
   */
  public final static String PRIVOTIA_TOP_CHANNEL_ID  = "80";

  /**
   * Request code for every slot screen started here; onActivityResult answers it by telling
   * RemoteDataProgram that the slot screen closed.
   */
  public final static  int    REQUEST_CODE_SLOT       = 1001;
  /**
   * Key for the pager position that onSaveInstanceState writes and restoreInstanceState reads back
   * with a default of -1.
   */
  public final static  String VIEW_PAGER              = "VIEW_PAGER";
  public final static  String TOOL_TIP                = "TOOL_TIP";
  /**
   * Keys for the language and catalog id that are saved and restored; onCreate and
   * restartIfCatalogChanged compare the restored values with the current ones to decide on a
   * restart.
   */
  public final static  String CURRENT_LANGUAGE        = "CURRENT_LANGUAGE";
  public final static  String CURRENT_CATALOG_ID      = "CURRENT_CATALOG_ID";
  public static        String DEEP_LINK_HANDLED       = "DeeplinkHandled";

  /**
   * -1 means no saved position. loadContent selects this index only when it is inside 0..size-1,
   * so a saved 4 is ignored while the adapter holds only the home tab (size 1).
   */
  public int                  mRestoredViewPagerPos  = -1;
  /**
   * Set to true by the page listener after its first view-appeared log; nothing in this class sets
   * it back to false.
   */
  public boolean              mIolViewAppearedLogged = false;
  /**
   * hotsplots连接进度条
   */
  public HotsplotsHelper.ConnectionDlgInfo mHotspotConnectingDlg;
  /**
   * 用户更换SD卡提示对话框
   */
  public AlertDialog                        mShowChangeSdCardFailedDialog;
  /**
   * hotsplots登录浏览器页面对话框
   */
  public AlertDialog mHotsplotsLogInDialog = null;
  /**
   * 缓存数据处理回调
   */
  public PlaylistCallback mPlaylistCallback = null;
  /**
   * Extra keys for the catalog activities and tab fragment arguments; PROVIDER_ID is also read
   * from the launch extras in onCreate.
   */
  public static final String PROVIDER_ID      = "providerId";
  public static final String CHANNEL_ID       = "channelId";
  public static final String CATEGORY_ID      = "categoryId";
  /**
   * True from showWelcome until onActivityResult gets request code 1000; while it is true,
   * onResume does not show the privacy dialog.
   */
  public               boolean showWelcomeCalled = false;
  /**
   * Scrolls the pager back to tab 0; TabAdapter hides it on tab 0 and shows it on every other tab.
   */
  public FloatingActionButton mFab;
  /**
   * Stays null until showProgram runs; showProgram returns early when it is set, so the pager is
   * built once, and onCatalogProviderSelected and onSaveInstanceState check it for null.
   */
  public ViewPager mViewPager;
  public TabLayout mTabLayout;
  /**
   * Null until showProgram; loadContent and checkNewAndTop return at once while it is null, and
   * onCatalogParsed then falls through to the catalog-id check.
   */
  public TabAdapter mTabAdapter;
  /**
   * This flag guards handleDeepLinks in onResume and loadContent so it runs once. It is also why
   * onPause strips the intent, and it is the value onSaveInstanceState writes. isDeeplinkHandled
   * guards the provider extra in onCreate. onCreate reads the saved value into this field, and
   * restoreInstanceState reads it into the other.
   */
  public boolean mDeepLinkHandled;
  public boolean isDeeplinkHandled;

  public NavigationView mNavigationView;
  /**
   * User改变后回调
   */
  public User.OnUserChangedListener mUserChangedNavHeaderCallback;
  /**
   * Language recorded at the last create or restore; onCreate relaunches the activity when a
   * restored value differs from the configured language.
   */
  public String mCurrentLanguage;
  /**
   * Id of the last ready catalog seen. While null, restartIfCatalogChanged only records the id;
   * after that, a different id causes a relaunch.
   */
  public String mCatalogId;
  /**
   * Progress overlay that loadContent hides once it starts filling tabs.
   */
  public ViewGroup mprogressBar;

  @Override
  public void onCatalogCategorySelected(String categoryId, View v) {
    // Opens the channel list for a category and passes the id under CATEGORY_ID.
    Intent i = new Intent(this, CatalogChannelActivity.class);
    Bundle b = new Bundle();
    b.putString(CATEGORY_ID, categoryId);
    i.putExtras(b);
    startActivity(i);
  }

  @Override
  public void onCatalogChannelSelected(String channelId, View v) {
    // Opens the slot list for a channel and passes the id under CHANNEL_ID.
    Intent i = new Intent(this, CatalogSlotsActivity.class);
    Bundle b = new Bundle();
    b.putString(CHANNEL_ID, channelId);
    i.putExtras(b);
    startActivity(i);
  }

  @Override
  public void onCatalogProviderSelected(String providerId, View v) {
    // Does nothing until the catalog is ready. A known provider opens its slot list; an unknown
    // one switches to tab 1 instead. The pager can still be null when onCreate calls this for a
    // provider extra, hence the check.
    Catalog catalog = Catalog.getInstance();
    if (catalog.isCatalogReady()) {
      boolean hasProvider = catalog.hasProvider(providerId);

      if (hasProvider) {
        Intent i = new Intent(this, CatalogSlotsActivity.class);
        Bundle b = new Bundle();
        b.putString(PROVIDER_ID, providerId);
        i.putExtras(b);
        startActivity(i);
      } else if (mViewPager != null) {
        mViewPager.setCurrentItem(1, true);
      }
    }
  }

  @Override
  @SuppressLint("RestrictedApi")
  public void onCatalogSlotSelected(String slotId, View heartBeatView) {
    // Uses the first of slotImage1 to slotImage5 found in the card, so cards that hold different
    // numbers of images all provide a view for the shared-element transition.
    ImageView imageView =
      (ImageView) heartBeatView.findViewById(R.id.slotImage1);
    if (imageView == null) {
      imageView = (ImageView) heartBeatView.findViewById(R.id.slotImage2);
    }
    if (imageView == null) {
      imageView = (ImageView) heartBeatView.findViewById(R.id.slotImage3);
    }
    if (imageView == null) {
      imageView = (ImageView) heartBeatView.findViewById(R.id.slotImage4);
    }
    if (imageView == null) {
      imageView = (ImageView) heartBeatView.findViewById(R.id.slotImage5);
    }

    Intent i = new Intent(this, SlotActivity.class);
    Bundle b = new Bundle();

    // Builds the slot intent by hand with the id and IS_FROM_PROGRAM false, while the program and
    // flipper handlers get theirs from DeepLinkManager.buildOpenSlotIntent.
    b.putString("mSlotId", slotId);
    b.putBoolean("IS_FROM_PROGRAM", false);

    i.putExtras(b);

    // The scene-transition options bundle needs API 16; older devices start without the animation.
    // Both paths use REQUEST_CODE_SLOT so onActivityResult is notified when the slot screen
    // closes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      startActivityForResult(i, REQUEST_CODE_SLOT,
          SlotTransitionHelpter.makeSlotPreviewSceneTransitionAnimation(imageView, slotId, this));
    } else
      startActivityForResult(i, REQUEST_CODE_SLOT);
  }

  private void showLoadingFragment() {
  }

  @Override
  public void onCatalogParsed(Catalog catalog) {
    // With 0 tabs, or only the home tab (size 1), checkCatalog adds the catalog tabs through
    // loadContent. With more tabs, or no adapter yet, only the catalog-id check runs. Example:
    // home tab shown, catalog parses, size 1 leads to checkCatalog, which adds Explore, Categories
    // and Stations.
    if (mTabAdapter != null && mTabAdapter.size() == 0) {
      checkCatalog();
    } else if (mTabAdapter != null && mTabAdapter.size() == 1) {
      checkCatalog();
    } else {
      restartIfCatalogChanged(catalog, null);
    }
  }

  @Override
  public void onCatalogNotLoaded() {
    // Only reports an error event; the tabs stay as they are.
    FirebaseHelper.fireErrorEventCatalogEmpty();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // In the EoTv configuration this screen hands over to ProgramActivityOld, passing along the
    // data URI, and finishes. super.onCreate is still called because Android requires it before
    // onCreate returns.
    final AppConfiguration appConfiguration = AppConfiguration.getInstance();
    if (appConfiguration.isEoTv()) {
      Intent mIntent = new Intent(this, ProgramActivityOld.class);
      Uri uri = getIntent().getData();
      if (uri != null) {
        mIntent.setData(uri);
      }
      startActivity(mIntent);
      finish();
      super.onCreate(savedInstanceState);
      return;
    }

    // The theme must be set before super.onCreate and setContentView so it applies to the inflated
    // layout.
    setTheme(R.style.CatalogAppTheme_NoActionBar);
    super.onCreate(savedInstanceState);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.background_catalog));
    }
    setContentView(R.layout.activity_main);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    // The toggle and the activity are both drawer listeners: the toggle animates the toolbar icon,
    // and the activity refreshes drawer titles in onDrawerOpened. syncState matches the icon to
    // the current drawer state.
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
            toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawerLayout.addDrawerListener(toggle);
    drawerLayout.addDrawerListener(this);
    toggle.syncState();
    mFab = (FloatingActionButton) findViewById(R.id.fab);
    mFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mViewPager.setCurrentItem(0, true);
      }
    });
    // Hidden at start because tab 0 is the first page; TabAdapter shows it when another page
    // becomes primary.
    mFab.hide();

    mprogressBar = (ViewGroup)findViewById(R.id.progressBarLayoyt);
    mNavigationView = (NavigationView) findViewById(R.id.nav_view);

    mNavigationView.setNavigationItemSelectedListener(this);
    mNavigationView.getMenu().findItem(R.id.nav_home).setChecked(true);

    NavigationViewHelper.setUpNavHeader(this, mNavigationView);

    InstantAppHelper.setupAnalytics(this);

    if (savedInstanceState != null) {
      mDeepLinkHandled = savedInstanceState.getBoolean(DEEP_LINK_HANDLED);
    }

    Catalog catalog = Catalog.getInstance();
    catalog.isCatalogReady();
    // State is restored here as well as in onRestoreInstanceState, because the language and
    // catalog checks below run during onCreate, before the framework calls onRestoreInstanceState.
    if (savedInstanceState != null)
      restoreInstanceState(savedInstanceState);

    // Parameters from Deep Links
    Bundle params = getIntent().getExtras();

    // Example: saved language "de", configured "en": a new instance starts with the same extras
    // and this one finishes. On a fresh launch mCurrentLanguage is null, so no restart happens.
    String currentLanguage = AppConfiguration.getInstance().getCurrentLanguage();

    if (mCurrentLanguage != null && !currentLanguage.equals(mCurrentLanguage)) {
      Intent i = new Intent(this, ProgramActivity.class);
      if (params != null) {
        i.putExtras(params);
      }
      startActivity(i);
      finish();
      return;
    }
    mCurrentLanguage = currentLanguage;

    // Params are passed so that a restart for a changed catalog keeps the deep-link extras.
    restartIfCatalogChanged(catalog, params);

    if (params != null) {

      String providerId = params.getString(PROVIDER_ID);
      // The flag is set before the call, so the provider extra is acted on once per instance; if
      // the catalog is not ready yet, the call does nothing and the flag stays set.
      if (!isDeeplinkHandled && providerId != null) {
        isDeeplinkHandled = true;
        onCatalogProviderSelected(providerId, null);
      }
    }

    FirebaseHelper.fireInfoEventOpenCatalog();

    // Registered here and removed in onDestroy. In onCreate mTabAdapter is still null, so the
    // loadContent reached through checkCatalog returns at once; a ready catalog with no themes
    // still fires the empty-catalog event.
    catalog.addCallback(this);
    if(catalog.isCatalogReady()) {
      checkCatalog();
    }

    showLoadingFragment();

    // A null or blank pid sends the user to the welcome flow and returns before the SD-card check;
    // onActivityResult with request code 1000 continues from there.
    if (Cache.getProps().getPid() == null || Cache.getProps().getPid().trim().length() == 0) {
      showWelcome();
      return;
    }

    // Continues a pending storage switch, passing the saved ExternalStorage preference, which
    // defaults to false.
    if (ChangeSdCard.isChangeSdCard()) {
      ChangeSdCard.changeSdCard(
          tv.privotia.android.util.PreferenceManager.getBoolean("ExternalStorage", false),
          this,
          null,
          true);
    }
  }



  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The search menu is inflated only when the instant-app helper reports the search feature; the
    // method returns true either way, so the menu is shown even when empty.
    if (InstantAppHelper.isSupportedInstantAppFeature(
        InstantAppHelper.Feature.SearchService)) {
      getMenuInflater().inflate(R.menu.catalog, menu);

      SearchManager searchManager =
          (SearchManager) getSystemService(Context.SEARCH_SERVICE);
      android.support.v7.widget.SearchView searchView =
          (android.support.v7.widget.SearchView) menu
              .findItem(R.id.search)
              .getActionView();
      // Guards against a missing action view or search service before the searchable info is
      // attached.
      if (searchView != null && searchManager != null) {
        searchView.setSearchableInfo(
            searchManager.getSearchableInfo(getComponentName()));
      }
    }
    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Removes both registrations; mPlaylistCallback is null unless waitForPlaylistAndShowProgram
    // ran.
    Catalog.getInstance().removeCallback(this);
    DownloadController.getDownloadController().removeCallback(mPlaylistCallback);
  }

  @Override
  public void onDrawerClosed(View drawerView) {

  }

  @Override
  public void onDrawerOpened(View drawerView) {
    // Refresh the non-dynamic items in the navigation drawer.
    NavigationViewHelper.setDefaultTitles(this);
  }

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {

  }

  @Override
  public void onDrawerStateChanged(int newState) {

  }

  @Override
  public void onBackStackChanged() {

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onFlipperClipSelected(String slotId, String url, View heartBeatView) {
    // DeepLinkManager builds the slot intent from the clip URL and slot id; REQUEST_CODE_SLOT lets
    // onActivityResult notify RemoteDataProgram.
    Intent i = DeepLinkManager.buildOpenSlotIntent(this, url, slotId, false);
    startActivityForResult(i, REQUEST_CODE_SLOT);
  }

  @Override
  public void onFlipperSlotSelected(String slotId, View heartBeatView) {
    // A cached live-TV slot goes straight to the player with HLS (m3u8) extras and its slot id,
    // through startPlayer's metered-connection check. Any other slot, or one missing from the
    // cache, opens the slot screen with a transition from slotImage1.
    Slot slot = Cache.getSlot(slotId);
    if (slot != null && slot.isLivetv()) {
      Intent mVideoIntent = new Intent(this, PlayerActivity.class);
      mVideoIntent.setAction("com.google.android.exoplayer.demo.action.VIEW");
      mVideoIntent.setData(Uri.parse(slot.getUrlLivetv()));
      mVideoIntent.putExtra("extension", "m3u8");
      mVideoIntent.putExtra("live_streaming", true);
      mVideoIntent.putExtra("live_stream_slot_id", slotId);
      startPlayer(mVideoIntent);
    } else {
      ImageView imageView = (ImageView) heartBeatView.findViewById(R.id.slotImage1);

      Intent i = DeepLinkManager.buildOpenSlotIntent(this, slotId);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        startActivityForResult(i, REQUEST_CODE_SLOT,
            SlotTransitionHelpter.makeSlotPreviewSceneTransitionAnimation(imageView, slotId, this));
      } else
        startActivityForResult(i, REQUEST_CODE_SLOT);
    }
  }

  @Override
  public void onFlipperCardTouched() {

  }

  @Override
  public void onHotsplotsFailure() {
    restartIfCatalogChanged(Catalog.getInstance(), null);
  }

  @Override
  public void onHotsplotsResponse() {
    restartIfCatalogChanged(Catalog.getInstance(), null);
  }

  @Override
  public void onProgramSlotSelected(String slotId, View heartBeatView) {
    ImageView imageView =
        (ImageView) heartBeatView.findViewById(R.id.slotImage1);
    imageView.setScaleType(ImageView.ScaleType.FIT_START);
    Intent i = DeepLinkManager.buildOpenSlotIntent(this, slotId);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      startActivityForResult(i, REQUEST_CODE_SLOT,
          SlotTransitionHelpter.makeSlotPreviewSceneTransitionAnimation(imageView, slotId, this));
    } else
      startActivityForResult(i, REQUEST_CODE_SLOT);
  }

  @Override
  public void onProgramTileSelected(String tileId, View heartBeatView) {
    // A null intent does nothing. The action DLM_OpenDialog means the install dialog is shown
    // instead. If no app can handle the intent, its URL is shown in a message box.
    Intent i = DeepLinkManager.buildOpenTileIntent(this, tileId);
    if (i != null) {
      if ("DLM_OpenDialog".equals(i.getAction())) {
        openAppInstallDialog(tileId);
      } else {
        try {
          startActivity(i);
        } catch (ActivityNotFoundException exc) {
          if (i.getData() != null) {
            String url = i.getData().toString();
            CantOpenUrlIntentHelper.showMessageBoxHttp(this, url);
          }
        }
      }
    }
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    // Restores the fields before calling super, so they are set before the framework restores the
    // fragments.
    restoreInstanceState(savedInstanceState);
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();

    // The sync menu item is bound to the download helper on resume and cleared in onPause.
    DownloadMenuItemHelper downloadMenuItemHelper =
        DownloadMenuItemHelper.getInstance();
    downloadMenuItemHelper.setItem(
        mNavigationView.getMenu().findItem(R.id.nav_sync),
        this);


    // Added here and removed in onPause, so the listener is registered only while the activity is
    // in the foreground.
    getSupportFragmentManager().addOnBackStackChangedListener(this);
    // An existing progress dialog means a storage copy is running: the dialog is shown again, this
    // activity receives the finish callback, and the program tabs are shown. Otherwise, only a
    // valid pid leads to deep-link handling (once the catalog is ready) and the playlist update.
    if (ChangeSdCard.progressDialog != null) {
      // 用ProgressDialog来阻塞用户操作
      ChangeSdCard.showWorkingDialog(this);
      ChangeSdCard.setOnFinishedCallback(this);
      showProgram();
    } else if (App.isPidValid(Cache.getProps().getPid())) {
      if (Catalog.getInstance().isCatalogReady() && !mDeepLinkHandled) {
        mDeepLinkHandled = true;
        DeepLinkManager.handleDeepLinks(this);
      }
      doPlaylistUpdate();
    }
    // hotsplots: show connection dialog
    mHotspotConnectingDlg = HotsplotsHelper.getInstance().checkAndShowDialog(this);
    // With no hotspot dialog, the privacy dialog appears if the welcome flow is not pending and
    // the current privacy version has not been seen; otherwise the survey check runs.
    if (mHotspotConnectingDlg == null) {
      if (!showWelcomeCalled && !tv.privotia.android.util.PreferenceManager.isUserHasSeenCurrentPrivacyVersion()) {
        showPrivacyDlg();
      } else {
        NuggAdHelper.checkAndShowNuggadSurvey(this);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mDeepLinkHandled) {
      Intent i = getIntent();
      if (i != null) {
        i.setAction(null);
        i.setData(null);
      }
    }

    // Undoes what onResume set up: the undo bar, the menu item binding and the back-stack
    // listener.
    UndoManager.getInstance().dismissUndo();
    DownloadMenuItemHelper.getInstance().clear();
    getSupportFragmentManager().removeOnBackStackChangedListener(this);

    // Dialogs are dismissed so none stays attached to a paused window. The failure dialog
    // reference is dropped; doPlaylistUpdate or onCopySdCardFailed create it again when needed.
    if (ChangeSdCard.progressDialog != null && ChangeSdCard.progressDialog.isShowing())
      ChangeSdCard.progressDialog.dismiss();
    if (mShowChangeSdCardFailedDialog != null && mShowChangeSdCardFailedDialog.isShowing())
      mShowChangeSdCardFailedDialog.dismiss();
    mShowChangeSdCardFailedDialog = null;
    if (mHotspotConnectingDlg != null) {
      mHotspotConnectingDlg.closeDlg();
      mHotspotConnectingDlg = null;
    }
    if (mHotsplotsLogInDialog != null) {
      if (mHotsplotsLogInDialog.isShowing()) {
        mHotsplotsLogInDialog.dismiss();
      }
    }
    if (mHotspotConnectingDlg != null) {
      mHotspotConnectingDlg.closeDlg();
      mHotspotConnectingDlg = null;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Written with the same keys that restoreInstanceState reads. The pager position is stored
    // only once the pager exists; otherwise restore falls back to -1.
    outState.putBoolean(DEEP_LINK_HANDLED, mDeepLinkHandled);

    if (mViewPager != null) {
      outState.putInt(VIEW_PAGER, mViewPager.getCurrentItem());
    }
    outState.putString(CURRENT_LANGUAGE, mCurrentLanguage);
    outState.putString(CURRENT_CATALOG_ID, mCatalogId);

    super.onSaveInstanceState(outState);
  }

  @Override
  public void onUndoStart() {

  }
  @Override
  public void onUndoEnd() {

  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Each helper returns whether the drawer should close. The privacy item and unknown ids leave
    // the value true, so the drawer closes for them.
    boolean shouldCloseDrawer = true;
    if (id == R.id.nav_send) {
      Tracker.addTrackingDataEventClientUsageMenuButtonEvent("SUPPORT_MAIL");
      shouldCloseDrawer = NavigationViewHelper.sendEmailToPrivotia(this);
    }else if (id == R.id.nav_vote) {
      Tracker.addTrackingDataEventClientUsageMenuButtonEvent("RATE_APP");

      shouldCloseDrawer = NavigationViewHelper.votePrivotia(this);
    } else if (id == R.id.nav_settings) {
      Tracker.addTrackingDataEventClientUsageMenuButtonEvent("SETTINGS");
      shouldCloseDrawer = NavigationViewHelper.showSettings(this);
    } else if (id == R.id.nav_sync) {
      shouldCloseDrawer = NavigationViewHelper.startDownload(this, item);
    } else if (id == R.id.nav_install) {
      Tracker.addTrackingDataEventClientUsageMenuButtonEvent("INSTALL");
      shouldCloseDrawer = NavigationViewHelper.installApp(this);
    } else if (id == R.id.nav_privacy) {
      Intent showPrivacyIntent = new Intent(this, PrivacyPolicyActiviy.class);
      startActivity(showPrivacyIntent);
    }

    if (shouldCloseDrawer) {
      // Close the drawer.
      DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
      drawer.closeDrawer(GravityCompat.START);
    }
    return true;
  }

  @Override
  public void onOpenDeepLink(Uri uri) {
    // Internal links go to DeepLinkManager, which picks the target activity; onOpenLink instead
    // opens any URL in the in-app browser with a title.
    final String url = uri.toString();
    DeepLinkManager.parseLinkAndStartActivity(this, url, false);
  }

  @Override
  public void onOpenLink(Uri uri, String title) {
    Bundle b = new Bundle();

    Intent i = new Intent(this, BrowserActivity.class);
    b.putString(BrowserUtil.URL, uri.toString());
    b.putString(BrowserUtil.TITLE, title);

    i.putExtras(b);

    startActivity(i);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home relaunches ProgramActivityOld in a cleared task. Every other item is counted as a
    // SEARCH menu event before the default handling.
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent mainIntent = new Intent(this, ProgramActivityOld.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        finish();

        break;
      default:
        Tracker.addTrackingDataEventClientUsageMenuButtonEvent("SEARCH");
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Notifies RemoteDataProgram and sends tracking events, then decides between showing the tabs
   * now and waiting for a download. Failed storage-copy messages are shown here too.
   */
  private void doPlaylistUpdate() {
    RemoteDataProgram.getInstance().onProgramActivityResumed(this);
    Tracker.addTrackingDataEventProgramOverview();
    Tracker.addTrackingDataEventAdOpProgram();
    if (ChangeSdCard.isShowFailedMsg()) {
      mShowChangeSdCardFailedDialog = ChangeSdCard.showFailedMsg(this);
    }

    // 上次update时间距离现在，手动触发更新
    if (System.currentTimeMillis() - Cache.getProps().getLastUpdateTime() > 3600000L) {
      // Offline, or a download already running: the tabs are shown from the cache and no new
      // download starts.
      if (!Util.isOnline() || DownloadController.getDownloadController().isDownloading())
        showProgram();
      else {
        SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(this);
        // True for an instant app, or when the DownloadAtStart preference (default true) is off;
        // the negated value is the first argument to startManualDownload.
        boolean forceManualDownload =
            InstantAppHelper.isInstantApp() ||
                !preferences.getBoolean("DownloadAtStart", true);

        // With cached entries the tabs appear at once. An empty cache waits until the controller
        // reports the playlist parsed. In both cases the manual download below starts.
        if (Cache.getEntryCount() > 0)
          showProgram();
        else
          waitForPlaylistAndShowProgram();
        DownloadController.getDownloadController().startManualDownload(
            !forceManualDownload, this, true);
      }
    } else
      showProgram();
  }

  /**
   * Builds the pager, tab adapter and page listener once; a second call returns at the null check,
   * which makes repeated calls from the playlist callback or onResume harmless.
   */
  private void showProgram() {
    if (mViewPager != null) {
      return;
    }
    mViewPager = (ViewPager) findViewById(R.id.viewpager);
    mTabLayout = (TabLayout) findViewById(R.id.tabs);
    mTabAdapter = new TabAdapter(getSupportFragmentManager(), mFab);
    mViewPager.setAdapter(mTabAdapter);

    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset,
                                     int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        String category = "";
        String screenTag = "";
        String category1 = "";
        // Position 0 logs the program overview view, every other position logs the catalog page.
        if (position == 0) {
          IOLHelper.logEventViewAppeared(null, "programme-overview/");
        } else {
          IOLHelper.logEventViewAppeared(null, "catalog-page/");
        }
        mIolViewAppearedLogged = true;
        // Positions 1 to 5 map to fixed screen tags and categories. Example: position 3 gives
        // TOP20 and TOP. Any other position keeps the empty strings.
        switch (position) {
          case 1:
            screenTag = "DISCOVER";
            category1 = "EXPLORE";
            break;
          case 2:
            screenTag = "NEW";
            category1 = "NEW";
            break;
          case 3:
            screenTag = "TOP20";
            category1 = "TOP";
            break;
          case 4:
            screenTag = "THEME_OVERVIEW";
            category1 = "THEME";
            category = "OVERVIEW";
            break;
          case 5:
            screenTag = "PROVIDER_OVERVIEW";
            category1 = "PROVIDER";
            category = "OVERVIEW";
            break;
        }
        // Catalog pages send catalog and impression events; returning to position 0 sends the
        // program overview events again.
        if (position != 0) {
          Tracker.addTrackingDataEventCatalog(screenTag, null);
          Tracker.addTrackingDataEventCatalogImpression(category1, category);
        } else {
          Tracker.addTrackingDataEventAdOpProgram();
          Tracker.addTrackingDataEventProgramOverview();
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });
    loadContent();
  }

  /**
   * Hides the progress overlay and adds tabs. The EoTv layout gets four fixed tabs, but only into
   * an empty adapter. Otherwise the home tab goes into an empty adapter, and the catalog tabs are
   * added once the catalog is ready.
   */
  private void loadContent() {
    if (mTabAdapter == null) {
      return;
    }
    if(mprogressBar != null){
      mprogressBar.setVisibility(View.GONE);
    }
    if (AppConfiguration.getInstance().isEoTv()) {
      if (mTabAdapter.size() == 0) {
        Bundle b = new Bundle();
        b.putString(CHANNEL_ID, "195");
        Fragment f = new CatalogFragmentTop();
        f.setArguments(b);
        mTabAdapter.addFragment(f, getString(R.string.tab_label_new));

        b = new Bundle();
        b.putString(CHANNEL_ID, "196");
        f = new CatalogFragmentTop();
        f.setArguments(b);
        mTabAdapter.addFragment(f, getString(R.string.tab_label_top));

        b = new Bundle();
        b.putString(CATEGORY_ID, "100026");
        f = new CatalogFragmentChannels();
        f.setArguments(b);
        mTabAdapter.addFragment(f, getString(R.string.tab_label_explore));

        f = new EpgFragment();
        mTabAdapter.addFragment(f, getString(R.string.tab_label_stations));
      }
    } else {
      if (mTabAdapter.size() == 0)
        mTabAdapter.addFragment(new ProgramWithFlipperFragment(), getString(R.string.tab_label_home));
      Catalog catalog = Catalog.getInstance();
      if (catalog.isCatalogReady()) {
        mTabAdapter.addFragment(new CatalogFragmentExplore(), getString(R.string.tab_label_explore));
        // Runs between Explore and Categories, so when New and Top are added they appear in that
        // order after Explore.
        checkNewAndTop();
        mTabAdapter.addFragment(new CatalogFragmentChannels(), getString(R.string.tab_label_categories));
        mTabAdapter.addFragment(new CatalogFragmentStations(), getString(R.string.tab_label_stations));
      }
    }
    // Tabs are bound after the fragments are added so the tab strip matches the adapter. The
    // restored index is applied only when it is in range: 2 with four tabs is selected, 2 with one
    // tab is ignored.
    mTabLayout.setupWithViewPager(mViewPager);
    int position = mRestoredViewPagerPos;
    if (position >= 0 && position < mTabAdapter.size()) {
      mViewPager.setCurrentItem(position);
    }

    // The same once-only guard as in onResume, so deep links are handled as soon as tabs exist for
    // a ready catalog.
    if (Catalog.getInstance().isCatalogReady()) {
      if (!mDeepLinkHandled) {
        mDeepLinkHandled = true;
        DeepLinkManager.handleDeepLinks(this);
      }
    }
  }

  /**
   * Adds the New and Top tabs at most once each, detected by their label. Neither is added in
   * multi-language mode or when its slot list is empty.
   */
  private void checkNewAndTop() {
    final Catalog catalog = Catalog.getInstance();

    if (mTabAdapter == null) {
      return;
    }

    String newSlotsLabel = getString(R.string.tab_label_new);
    boolean containsNewSlots = mTabAdapter.contains(newSlotsLabel);

    if (!containsNewSlots && !AppConfiguration.getInstance().isMultiLanguage()) {
      List<?> newSlots = catalog.getNewSlots();

      if (newSlots.size() > 0) {
        mTabAdapter.addFragment(new CatalogFragmentNewSlots(), getString(R.string.tab_label_new));
      }
    }
    String topSlotsLabel = getString(R.string.tab_label_top);
    boolean containsTopSlots = mTabAdapter.contains(topSlotsLabel);

    if (!containsTopSlots && !AppConfiguration.getInstance().isMultiLanguage()) {
      List<?> topSlots = catalog.getSlots(PRIVOTIA_TOP_CHANNEL_ID);

      if (topSlots.size() > 0) {
        Bundle b = new Bundle();
        b.putString(CHANNEL_ID, PRIVOTIA_TOP_CHANNEL_ID);
        CatalogFragmentTop f = new CatalogFragmentTop();
        f.setArguments(b);
        mTabAdapter.addFragment(f, getString(R.string.tab_label_top));
      }
    }
  }

  /**
   * A ready catalog with zero themes fires an error event and adds no tabs; otherwise loadContent
   * fills them.
   */
  private void checkCatalog() {
    Catalog catalog = Catalog.getInstance();
    int themeSize = catalog.getThemes().size();
    if (themeSize == 0) {
      FirebaseHelper.fireErrorEventCatalogEmpty();
    } else {
      loadContent();
    }
  }

  /**
   * Only a ready catalog counts. The first id seen is recorded without a restart. Later, a
   * different id relaunches the activity with the given extras and finishes this one, and the new
   * id is still recorded.
   */
  private void restartIfCatalogChanged(Catalog catalog, Bundle bundle) {
    if (catalog.isCatalogReady()) {
      String catalogId = Catalog.getInstance().getCatalogId();

      if (mCatalogId != null && !mCatalogId.equals(catalogId)) {
        Intent i = new Intent(this, ProgramActivity.class);

        if (bundle != null) {
          i.putExtras(bundle);
        }
        startActivity(i);
        finish();
      }
      mCatalogId = catalogId;
    }
  }

  /**
   * Fills the restore-time fields; a missing VIEW_PAGER entry gives -1, which loadContent ignores.
   */
  private void restoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      isDeeplinkHandled = savedInstanceState.getBoolean(DEEP_LINK_HANDLED);
      mRestoredViewPagerPos = savedInstanceState.getInt(VIEW_PAGER, -1);
      mCurrentLanguage = savedInstanceState.getString(CURRENT_LANGUAGE);
      mCatalogId = savedInstanceState.getString(CURRENT_CATALOG_ID);
    }
  }

  /**
   * Only onPlaylistParsingFinished acts, whatever isValid is, and runOnUiThread moves showProgram
   * onto the main thread. The callback stays registered until onDestroy, and showProgram's early
   * return absorbs later calls.
   */
  private void waitForPlaylistAndShowProgram() {
    mPlaylistCallback = new PlaylistCallback() {
      @Override
      public void onBookmark(Clip clip) {
      }

      @Override
      public void onBytesTransfered(Entry e, long transfered, long downloadSize, long bytesAvailableOnDevice) {
      }

      @Override
      public void onConnectionPrepared() {
      }

      @Override
      public void onDownloadFileNoSpace(Entry entry) {
      }

      @Override
      public void onDownloadFinished(Entry e) {
      }

      @Override
      public void onDownloadPrepareStart() {
      }

      @Override
      public void onDownloadStart() {
      }

      @Override
      public void onDownloadStop() {
      }

      @Override
      public void onEntriesDeleted() {
      }

      @Override
      public void onEntryAdded(String uri, int position) {
      }

      @Override
      public void onEntryPlay(String slotId) {
      }

      @Override
      public void onEntrySelect(String slotId) {
      }

      @Override
      public void onEntryState(String slotId) {
      }

      @Override
      public void onPlaylistParsingFinished(boolean isValid) {
        ProgramActivity.this.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            showProgram();
          }
        });
      }

      @Override
      public void onPlaylistParsingStarted() {
      }

      @Override
      public void onPrepared() {
      }
    };

    DownloadController.getDownloadController().addCallback(mPlaylistCallback);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 3000 with RESULT_OK: if login is configured, takes the signed-in Firebase user;
    // outside an instant app, it requests that User and records the sign-up. The download is then
    // stopped and started again.
    if (requestCode == 3000) {
      if (resultCode == Activity.RESULT_OK) {
        FirebaseUser firebaseUser = null;
        if (AppConfiguration.getInstance().hasLogin()) {
          firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        }
        // On success update the user
        if (!InstantApps.isInstantApp(this)
          && firebaseUser != null) {
          User.requestInstance(firebaseUser.getUid(), this);
          FirebaseHelper.fireSignUp(firebaseUser.getProviderId());
        }

        DownloadController.getDownloadController().stopDownload();
        DownloadController.getDownloadController().startManualDownload(false, this, true);
      }
    } else if (requestCode == 1000) {
      // Request code 1000 is the one showWelcome uses; the flag is cleared whatever the result so
      // that onResume can show the privacy dialog.
      showWelcomeCalled = false;
      if (resultCode == Activity.RESULT_OK) {
        FirebaseHelper.fireRegistrationFinished();
        FirebaseUser firebaseUser = null;
        if (AppConfiguration.getInstance().hasLogin()) {
          firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        }
        if (firebaseUser != null) {
          FirebaseHelper.fireSignUp(firebaseUser.getProviderId());
        }
        NavigationViewHelper.setUpNavHeader(this, mNavigationView);

        // Starts the download when the intent has no deep link, or when it has already been
        // handled.
        if (!DeepLinkManager.hasDeepLink(this) || mDeepLinkHandled) {
          DownloadController.getDownloadController().startManualDownload(false, this, true);
        }

      } else {
        // Leaving the welcome flow without RESULT_OK closes this screen as well.
        finish();
      }
    } else if (requestCode == REQUEST_CODE_SLOT) {
      // RemoteDataProgram is told on every slot-screen return, whatever the result code.
      RemoteDataProgram.getInstance().onSlotActivityClosed();
    } else if (requestCode == RequestCodes.REQUEST_CODE_INVITE) {
      if (resultCode == Activity.RESULT_OK) {
        AppInviteInvitation.getInvitationIds(resultCode, data);
      }
    }
  }

  @Override
  public void onCopySdCardFailed() {
    // Keeps the dialog reference so that onPause can dismiss it.
    mShowChangeSdCardFailedDialog = ChangeSdCard.showFailedMsg(this);
  }

  @Override
  public void onFinishedCopySdCard() {

  }

  /**
   * Viewpager适配器
   */
  public static class TabAdapter extends FragmentPagerAdapter {

    /**
     * Parallel lists indexed by tab position. addFragment appends to all three under the adapter
     * lock, so titles, fragments and tags stay aligned.
     */
    public final List<Fragment>      mFragments      = new ArrayList<>();
    public final List<String>        mFragmentTitles = new ArrayList<>();
    public final FloatingActionButton mFab;
    /**
     * Fragment tag per position, "" until instantiateItem records it. getFragment looks up by this
     * tag so it finds the instance the FragmentManager holds, which after recreation can be a
     * restored fragment rather than the one in mFragments.
     */
    public final List<String>        mTagList        = new ArrayList<>();

    public final FragmentManager mFragmentManager;

    public TabAdapter(FragmentManager fm, FloatingActionButton fab) {
      super(fm);
      mFragmentManager = fm;
      mFab = fab;
    }

    /**
     * Weak reference, so the adapter does not keep a fragment alive after the FragmentManager
     * drops it.
     */
    public WeakReference<SelectableFragment> mLastSelectedFragmentRef   =
      new WeakReference<>(null);

    /**
     * The pager calls setPrimaryItem repeatedly during layout and scrolling; handleOnPageSelected
     * returns early for the same fragment, so select and deselect callbacks fire once per change.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      super.setPrimaryItem(container, position, object);
      handleOnPageSelected(position, object);
    }

    /**
     * Deselects the previously selected fragment, selects the new one if it is a
     * SelectableFragment, and shows the button everywhere except position 0.
     */
    private void handleOnPageSelected(int position, Object object) {
      SelectableFragment selectable = mLastSelectedFragmentRef.get();
      if (selectable != null) {
        if (selectable.equals(object))
          return;
        selectable.onFragmentDeselected();
        mLastSelectedFragmentRef = new WeakReference<>(null);
      }
      if (object instanceof SelectableFragment) {
        selectable = (SelectableFragment) object;
        mLastSelectedFragmentRef = new WeakReference<>(selectable);
        selectable.onFragmentSelected(position);
      }

      if (position == 0) {
        mFab.hide();
      } else {
        mFab.show();
      }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Records the tag the FragmentManager gave the instance, replacing the "" placeholder.
      Object object = super.instantiateItem(container, position);
      if (object instanceof Fragment) {
        mTagList.set(position, ((Fragment) object).getTag());
      }

      return object;
    }

    /**
     * notifyDataSetChanged runs outside the lock, after all three lists have grown.
     */
    public void addFragment(Fragment fragment, String title) {
      synchronized (this) {
        mFragmentTitles.add(title);
        mFragments.add(fragment);
        mTagList.add("");
      }
      notifyDataSetChanged();
    }

    /** @return True if mFragmentTitles contains title **/
    public synchronized boolean contains(String title) {
      // lastIndexOf returns -1 when the title is absent, so any index above -1 means the title is
      // present.
      return mFragmentTitles.lastIndexOf(title) > -1;
    }

    @Override
    public synchronized Fragment getItem(int position) {
      return mFragments.get(position);
    }

    public Fragment getFragment(int position) {
      return mFragmentManager.findFragmentByTag(mTagList.get(position));
    }

    @Override
    public synchronized CharSequence getPageTitle(int position) {
      return mFragmentTitles.get(position);
    }

    @Override
    public synchronized int getCount() {
      return mFragments.size();
    }

    /**
     * Counts titles; this always equals getCount because addFragment grows both lists together.
     */
    public synchronized int size() {
      return mFragmentTitles.size();
    }
  }

  public enum CardType {
    Slot,
    TwoSlot,
    ThreeSlot,
    FourSlot,
    FiveSlot,
    BannerAd,
    VideoAd
  }

  /**
   * The dialog cannot be dismissed with back. The positive button opens the privacy policy screen;
   * only the neutral button records the current version as seen here.
   */
  private void showPrivacyDlg() {
    AlertDialog.Builder mBuilder = new AlertDialog.Builder(this)
            .setTitle(R.string.privacy_dlg_title)
            .setMessage(R.string.privacy_dlg_msg)
            .setCancelable(false);
    mBuilder.setPositiveButton(R.string.privacy_dlg_msg_positive_button,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent showPrivacyIntent = new Intent(ProgramActivity.this, PrivacyPolicyActiviy.class);
                startActivity(showPrivacyIntent);
              }
            }).setNeutralButton(R.string.privacy_dlg_msg_negative_button,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                tv.privotia.android.util.PreferenceManager.setUserHasSeenCurrentPrivacyVersion();
              }
            });
    AlertDialog mDialog = mBuilder.create();
    mDialog.show();
  }

  /**
   * Records the install referrer from the launch data, then starts the welcome screen with request
   * code 1000, which onActivityResult handles.
   */
  private void showWelcome() {
    UserRegistration.setInstallReferrer(this, this.getIntent().getData());
    Intent intent = new Intent(this, WelcomeActivity.class);
    startActivityForResult(intent, 1000);
    showWelcomeCalled = true;
  }

  /**
   * Starts the player directly when PlaybackManager allows live streaming. Otherwise it asks
   * first: yes stores the metered-connection permission in PlaybackManager and then starts, no
   * only closes the dialog.
   */
  private void startPlayer(final Intent intent) {
    if (PlaybackManager.getInstance().isCanDoLiveStream(false))
      startActivity(intent);
    else {
      final AlertDialog.Builder builder = new AlertDialog.Builder(ProgramActivity.this);
      builder.setMessage(R.string.warning_metered_connection);
      builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          //dont check again
          PlaybackManager.getInstance().setAllowMeteredConnection(true);
          startActivity(intent);
          dialog.dismiss();
        }
      });
      builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      builder.show();
    }
  }

  /**
   * Does nothing if the tile is not cached. OK tracks the click and opens the tile's alternative
   * URL, with a store message if no app handles it; Cancel tracks the cancellation.
   */
  private void openAppInstallDialog(String slotId) {
    final Slot tile = Cache.getSlot(slotId);
    if (tile != null ) {
      new AlertDialog.Builder(this)
          .setCancelable(false)
          .setMessage(tile.getTileAlternativeUrlMessage())
          .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              LiveTracker.trackProgramTileClick(tile, "altTileUrl", true);
              // application install
              Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tile.getTileAlternativeUrl()));

              try {
                startActivity(oIntent);
              } catch (ActivityNotFoundException exc) {
                if (oIntent.getData() != null) {
                  String url = oIntent.getData().toString();
                  CantOpenUrlIntentHelper.showMessageBoxMarket(ProgramActivity.this, url);
                }
              }
            }
          })
          .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              LiveTracker.trackProgramTileClick(tile, "altTileUrlCanceled", true);
              dialog.dismiss();
            }
          })
          .show();
    }
  }

  /**
   * Only stores the callback; nothing else in this class reads it.
   */
  @Override
  public void setOnUserChangedNavHeaderCallback(User.OnUserChangedListener callback) {
    mUserChangedNavHeaderCallback = callback;
  }

  @Override
  public void onUserChanged(User user) {
    // Unregisters on the first call, so it acts once per registration. The pid cached in Cache
    // props always wins: a different valid pid is overwritten and a 3.5-second toast is shown, and
    // an invalid pid is replaced without a toast.
    user.removeOnUserChangedListener(this);
    if (user.hasValidPid()) {
      if (!user.getPid().equals(Cache.getProps().getPid())) {
        // PID of user differs from the cached props PID,
        // so overwrite the user's PID and notify the user
        user.setPid(Cache.getProps().getPid());

        SuperToast superToast = SuperActivityToast.create(this, new Style(), 1);
        superToast.setText(this.getString(R.string.pid_not_equal));
        superToast.setDuration(3500);
        superToast.setFrame(3);
        superToast.setColor(ContextCompat.getColor(this, R.color.colorPrimaryPrivotia));
        superToast.setAnimations(1);
        superToast.show();
      }
    } else {
      // update PID of user
      user.setPid(Cache.getProps().getPid());
    }
  }

}
