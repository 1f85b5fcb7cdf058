/*
 * Runs the catalog screen: a tabbed ViewPager filled from the shared Catalog singleton, plus a
 * navigation drawer and a toolbar search. onCreate builds the views and the tab adapter, restores
 * saved state, and recreates the activity when the saved language or catalog id no longer matches.
 * It also opens a provider deep link once and registers itself as a catalog callback. Tabs are
 * built right away if the catalog is ready, or later from onCatalogParsed. Fragments report taps
 * through the OnCatalogSelectedListener methods, which open channel, slot or provider screens,
 * while page changes and resumes feed impression tracking.
 */
package tv.privotia.android.gui.catalog;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;

import com.github.johnpersano.supertoasts.library.Style;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.github.johnpersano.supertoasts.library.SuperToast;
import com.google.android.instantapps.InstantApps;

import com.github.johnpersano.supertoasts.library.SuperActivityToast;

import java.util.ArrayList;
import java.util.List;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.catalog.CatalogCallback;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.core.data.user.User;
import tv.privotia.android.gui.catalog.channels.CatalogChannelActivity;
import tv.privotia.android.gui.catalog.channels.CatalogFragmentChannels;
import tv.privotia.android.gui.catalog.explore.CatalogFragmentExplore;
import tv.privotia.android.gui.catalog.newslots.CatalogFragmentNewSlots;
import tv.privotia.android.gui.catalog.slots.CatalogSlotsActivity;
import tv.privotia.android.gui.catalog.stations.CatalogFragmentStations;
import tv.privotia.android.gui.catalog.top.CatalogFragmentTop;
import tv.privotia.android.gui.epg.EpgFragment;
import tv.privotia.android.gui.program.ProgramActivityOld;
import tv.privotia.android.gui.settings.PrivacyPolicyActiviy;
import tv.privotia.android.gui.slot.SlotActivity;
import tv.privotia.android.gui.util.DownloadMenuItemHelper;
import tv.privotia.android.gui.util.FirebaseHelper;
import tv.privotia.android.gui.util.IOLHelper;
import tv.privotia.android.gui.util.NavigationViewHelper;
import tv.privotia.android.gui.util.SlotTransitionHelpter;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.Tracker;

public class CatalogActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener,
        OnCatalogSelectedListener,
        NavigationView.OnNavigationItemSelectedListener,
        User.OnUserChangedListener,
        DrawerLayout.DrawerListener,
        NavigationViewHelper.NavHeaderCallback,
        HotsplotsHelper.HotsplotsHelperListener,
        CatalogCallback {

    /**
     * Bundle key for whether the providerId extra was already acted on, so a recreated activity
     * does not open the provider screen a second time.
     */
    public static String DEEPLINK_HANDLED = "DeeplinkHandled";
    /**
     * Key for the language the tabs were built with; onCreate compares the restored value with the
     * current language to decide whether to recreate the activity.
     */
    public static final String CURRENT_LANGUAGE = "CURRENT_LANGUAGE";
    /**
     * Key for the catalog id the tabs were built with; restartIfCatalogChanged compares the
     * restored value with the catalog's current id.
     */
    public static final String CURRENT_CATALOG_ID = "CURRENT_CATALOG_ID";

    /**
     * SlotActivity is started for result under this code so onActivityResult can tell
     * RemoteDataProgram that the slot screen closed.
     */
    public static final int REQUEST_CODE_SLOT = 1001;

    public enum CardType {
        Slot,
        TwoSlot,
        ThreeSlot,
        FourSlot,
        FiveSlot,
        BannerAd,
        VideoAd
    }

    public ViewPager mViewPager;

    public TabLayout mTabLayout;
    /**
     * Progress overlay that stays visible until loadContent hides it; it stays up if the catalog
     * has no themes.
     */
    public ViewGroup mprogressBar;
    /**
     * Owns the tab fragments and titles. Its size stays zero until loadContent runs, which
     * onCatalogParsed uses to tell a first build from a later reparse.
     */
    public TabAdapter mTabAdapter;

    /**
     * Pager page restored from saved state. -1 means none, and loadContent applies it only if that
     * index exists among the tabs actually created.
     */
    public int mRestoredViewPagerPos = -1;
    /**
     * Set once the providerId deep link has been opened; it is saved and restored so a recreation
     * does not repeat it.
     */
    public boolean isDeeplinkHandled;

    /**
     * Set by onPageSelected and cleared at the end of onResume. When it is true at resume, a page
     * selection has already logged an impression, so the default one is skipped.
     */
    public boolean mIolViewAppearedLogged = false;

    /**
     * Language the current tabs belong to; null on a fresh start, so no language comparison can
     * trigger a restart then.
     */
    public String mCurrentLanguage;
    /**
     * Catalog id the current tabs belong to. Null means no id has been recorded yet, and the first
     * ready catalog only records its id.
     */
    public String mCatalogId;
    /**
     * Dismissed in onPause whenever it is showing.
     */
    public AlertDialog mHotsplotsLogInDialog = null;

    /**
     * Handle returned by HotsplotsHelper on each resume; onPause closes it and clears the
     * reference.
     */
    public HotsplotsHelper.ConnectionDlgInfo mHotspotConnectingDlg;

    /**
     * Stored by setOnUserChangedNavHeaderCallback.
     */
    public User.OnUserChangedListener mUserChangedNavHeaderCallback;

    /**
     * Builds the tabs only when the catalog holds at least one theme. An empty theme list only
     * fires an error event and leaves the progress overlay and an empty pager.
     */
    private void checkCatalog() {
        Catalog catalog = Catalog.getInstance();
        if (catalog.getThemes().size() == 0) {
            FirebaseHelper.fireErrorEventCatalogEmpty();
        } else {
            loadContent();
        }
    }

    /**
     * Adds the New and Top tabs only when they are not already present, the app is not
     * multi-language, and their slot lists are non-empty. The title check keeps a repeated call
     * from adding duplicate tabs.
     */
    private void checkNewAndTop() {
        Catalog catalog = Catalog.getInstance();

        // Nothing can be added before setupViewPager has created the adapter.
        if (mTabAdapter == null) return;

        if (!mTabAdapter.contains(getString(R.string.tab_label_new))) {
            if (!AppConfiguration.getInstance().isMultiLanguage()) {
                if (catalog.getNewSlots().size() > 0) {
                    mTabAdapter.addFragment(new CatalogFragmentNewSlots(), getString(R.string.tab_label_new));
                }
            }
        }
        if (!mTabAdapter.contains(getString(R.string.tab_label_top))) {
            if (!AppConfiguration.getInstance().isMultiLanguage()) {
                // The Top tab appears only if the catalog has slots for the same channel id that
                // is then passed to the fragment as its channelId argument.
                if (catalog.getSlots("80").size() > 0) {
                    Bundle topBundle = new Bundle();
                    topBundle.putString("channelId", "80");
                    Fragment fragment = new CatalogFragmentTop();
                    fragment.setArguments(topBundle);
                    mTabAdapter.addFragment(fragment, getString(R.string.tab_label_top));
                }
            }
        }
    }

    /**
     * Hides the progress overlay, adds the tab set for this configuration, then binds the tab
     * strip and restores the saved page. Each tab is a fragment whose arguments carry a fixed
     * channel or category id, or a fragment without arguments.
     */
    private void loadContent() {
        mprogressBar.setVisibility(View.GONE);

        if (AppConfiguration.getInstance().isEoTv()) {
            Bundle foreignNews = new Bundle();
            foreignNews.putString("channelId", "195");
            Fragment catalogFragmentForeignNews = new CatalogFragmentTop();
            catalogFragmentForeignNews.setArguments(foreignNews);
            // In EoTv mode the first two tabs reuse the New and Top labels, although they show the
            // fixed channel ids set here.
            mTabAdapter.addFragment(catalogFragmentForeignNews, getString(R.string.tab_label_new));

            // International
            Bundle international = new Bundle();
            international.putString("channelId", "196");
            Fragment catalogFragmentInternational = new CatalogFragmentTop();
            catalogFragmentInternational.setArguments(international);

            mTabAdapter.addFragment(catalogFragmentInternational, getString(R.string.tab_label_top));

            // Channels of the foreign category
            Bundle foreignCategory = new Bundle();
            foreignCategory.putString("categoryId", "100026");
            Fragment channelFragment = new CatalogFragmentChannels();
            channelFragment.setArguments(foreignCategory);
            mTabAdapter.addFragment(channelFragment, getString(R.string.tab_label_explore));

            // Stations
            mTabAdapter.addFragment(new EpgFragment(), getString(R.string.tab_label_stations));
        } else {
            // Explore
            mTabAdapter.addFragment(new CatalogFragmentExplore(), getString(R.string.tab_label_explore));
            // New, Top
            checkNewAndTop();

            // Without EoTv the order is Explore, New, Top, Categories, Stations (positions 0 to 4)
            // when both optional tabs exist. With either optional tab missing, the later tabs move
            // down one place each.
            mTabAdapter.addFragment(new CatalogFragmentChannels(), getString(R.string.tab_label_categories));
            // Stations
            mTabAdapter.addFragment(new CatalogFragmentStations(), getString(R.string.tab_label_stations));
        }

        // Bound only after every tab is added, so the tab strip takes its titles from the
        // adapter's complete list.
        mTabLayout.setupWithViewPager(mViewPager);

        // Example: a saved position 3 is applied only if at least four tabs were created; with
        // three tabs the pager stays on its default first page.
        if (mRestoredViewPagerPos >= 0 && mRestoredViewPagerPos < mTabAdapter.size()) {
            mViewPager.setCurrentItem(mRestoredViewPagerPos);
        }
    }


    /**
     * Once the catalog is ready, recreates CatalogActivity if the catalog id differs
     * from the one shown so far.
     */
    private void restartIfCatalogChanged(Catalog catalog, Bundle extras) {
        // Until the catalog is ready nothing happens and mCatalogId keeps its previous value.
        if (!catalog.isCatalogReady()) return;

        String catalogId = Catalog.getInstance().getCatalogId();
        // A recorded id that differs from the catalog's current id starts a fresh CatalogActivity
        // carrying the given extras, and this instance finishes. A null recorded id only gets
        // filled in below.
        if (mCatalogId != null && !mCatalogId.equals(catalogId)) {
            Intent intent = new Intent(this, CatalogActivity.class);
            if (extras != null) {
                intent.putExtras(extras);
            }
            startActivity(intent);
            finish();
        }
        // Recorded in every ready case, so the next call compares against the latest id.
        mCatalogId = catalogId;
    }


    /**
     * Used by both onCreate and onRestoreInstanceState to read the four saved values. A missing
     * pager entry yields -1, meaning no page to restore.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            isDeeplinkHandled = savedInstanceState.getBoolean(DEEPLINK_HANDLED);
            mRestoredViewPagerPos = savedInstanceState.getInt("VIEW_PAGER", -1);
            mCurrentLanguage = savedInstanceState.getString(CURRENT_LANGUAGE);
            mCatalogId = savedInstanceState.getString(CURRENT_CATALOG_ID);
        }
    }

    /**
     * Creates the adapter before anything can add tabs. It also installs the listener that turns
     * page selections into tracking events.
     */
    private void setupViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);

        mTabAdapter = new TabAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(mTabAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Log an impression each time a page is selected.
                IOLHelper.logEventViewAppeared(null, "catalog-page/");
                String action;
                String forClient = "";
                String tid = "";
                // Maps the page index to tracking names. 1 gives NEW, 2 gives TOP20 with client
                // name TOP, 3 gives THEME_OVERVIEW/THEME with tid OVERVIEW, and 4 gives
                // PROVIDER_OVERVIEW/PROVIDER with tid OVERVIEW. Index 0 and any other index give
                // DISCOVER/EXPLORE with an empty tid.
                switch (position) {
                    case 1:
                        action = "NEW";
                        forClient = action;
                        break;
                    case 2:
                        action = "TOP20";
                        forClient = "TOP";
                        break;
                    case 3:
                        action = "THEME_OVERVIEW";
                        forClient = "THEME";
                        tid = "OVERVIEW";

                        break;
                    case 4:
                        action = "PROVIDER_OVERVIEW";
                        forClient = "PROVIDER";
                        tid = "OVERVIEW";

                        break;
                    default:
                        action = "DISCOVER";
                        forClient = "EXPLORE";
                        break;
                }

                Tracker.addTrackingDataEventCatalog(action, null);
                Tracker.addTrackingDataEventCatalogImpression(forClient, tid);

                // Tells the next onResume that an impression was already logged.
                mIolViewAppearedLogged = true;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    /**
     * Opens ProgramActivityOld as the root of a new task, which clears the current task, then
     * finishes this activity.
     */
    private void showHome() {
        Intent intent = new Intent(this, ProgramActivityOld.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only two request codes act. For 3000 with RESULT_OK, the user is re-requested and the
        // download is restarted. For REQUEST_CODE_SLOT, RemoteDataProgram is notified whatever the
        // result code.
        switch (requestCode) {
            case 3000:
                if (resultCode == Activity.RESULT_OK) {
                    FirebaseUser firebaseUser = null;
                    // The Firebase user is looked up only when login is configured; otherwise it
                    // stays null and no user request is made.
                    if (AppConfiguration.getInstance().hasLogin()) {
                        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    }

                    if (!InstantApps.isInstantApp(this) && firebaseUser != null) {
                        // Skipped in an instant app. This activity is passed as the
                        // User.OnUserChangedListener, and onUserChanged handles the user change.
                        User.requestInstance(firebaseUser.getUid(), this);
                    }

                    // Download the content for the user
                    DownloadController.getDownloadController().stopDownload();
                    // Runs for RESULT_OK even when no user was requested.
                    DownloadController.getDownloadController().startManualDownload(false, this, true);
                }
                break;
            case REQUEST_CODE_SLOT:
                RemoteDataProgram.getInstance().onSlotActivityClosed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCatalogCategorySelected(String categoryId, View imageView) {
        // The view argument is not read; only the category id goes to CatalogChannelActivity.
        Intent catalogChannelIntent = new Intent(this, CatalogChannelActivity.class);
        Bundle catalogChannelBundle = new Bundle();
        catalogChannelBundle.putString("categoryId", categoryId);
        catalogChannelIntent.putExtras(catalogChannelBundle);

        startActivity(catalogChannelIntent);
    }

    @Override
    public void onCatalogChannelSelected(String channelId, View imageView) {
        Intent catalogSlotsIntent = new Intent(this, CatalogSlotsActivity.class);
        Bundle catalogSlotsBundle = new Bundle();
        catalogSlotsBundle.putString("channelId", channelId);
        catalogSlotsIntent.putExtras(catalogSlotsBundle);

        startActivity(catalogSlotsIntent);
    }

    @Override
    public void onCatalogNotLoaded() {
        FirebaseHelper.fireErrorEventCatalogEmpty();
    }

    @Override
    public void onCatalogParsed(Catalog catalog) {
        // A first parse with no tabs yet builds them through checkCatalog. Once tabs exist, a
        // later parse only checks whether the catalog id changed, recreating the activity if it
        // did.
        if (mTabAdapter.size() == 0) {
            checkCatalog();
            return;
        }
        restartIfCatalogChanged(catalog, null);
    }

    @Override
    public void onCatalogProviderSelected(String providerId, View imageView) {
        // Also called by onCreate for the providerId deep link with a null view, which works
        // because the view is not read here.
        Intent intent = new Intent(this, CatalogSlotsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("providerId", providerId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onCatalogSlotSelected(String slotId, View imageView) {

        // First slot image found is used for the shared element transition
        ImageView slotImage = (ImageView) imageView.findViewById(R.id.slotImage1);
        // Tries slotImage1 to slotImage5 in that order and uses the first image found in the
        // tapped card. If the card has none of them, slotImage stays null.
        if (slotImage == null) {
                slotImage = (ImageView) imageView.findViewById(R.id.slotImage2);
                if (slotImage == null) {
                    slotImage = (ImageView) imageView.findViewById(R.id.slotImage3);
                    if (slotImage == null) {
                        slotImage = (ImageView) imageView.findViewById(R.id.slotImage4);
                        if (slotImage == null) {
                            slotImage = (ImageView) imageView.findViewById(R.id.slotImage5);
                        }
                    }
                }
        }

        Intent slotIntent = new Intent(this, SlotActivity.class);
        Bundle slotBundle = new Bundle();
        slotBundle.putString("mSlotId", slotId);
        slotBundle.putBoolean("IS_FROM_PROGRAM", false);
        slotIntent.putExtras(slotBundle);

        // From JELLY_BEAN on, the found image drives a shared-element scene transition. Both
        // branches start for result under REQUEST_CODE_SLOT so the close is reported to
        // RemoteDataProgram.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(slotIntent, REQUEST_CODE_SLOT, SlotTransitionHelpter.makeSlotPreviewSceneTransitionAnimation(slotImage, slotId, this));
        } else {
            startActivityForResult(slotIntent, REQUEST_CODE_SLOT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The navigation bar color can only be set from Lollipop on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Colours the system navigation bar with the catalog background colour.
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.background_catalog));
        }

        setContentView(R.layout.activity_catalog);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Found before loadContent can run, since loadContent hides it.
        mprogressBar = (ViewGroup) findViewById(R.id.progressBarLayoyt);
        ((DrawerLayout) findViewById(R.id.drawer_layout)).addDrawerListener(this);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        NavigationViewHelper.setUpNavHeader(this, navigationView);

        // The adapter must exist before restartIfCatalogChanged or checkCatalog can add tabs or
        // compare state.
        setupViewPager();

        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }

        Bundle extras = getIntent().getExtras();

        String currentLanguage = AppConfiguration.getInstance().getCurrentLanguage();

        // Language has changed since the state was saved: recreate the activity
        if (mCurrentLanguage != null && !currentLanguage.equals(mCurrentLanguage)) {
            // The new instance does the setup, so the rest of onCreate is skipped here.
            Intent intent = new Intent(this, CatalogActivity.class);
            if (extras != null)
                intent.putExtras(extras);
            startActivity(intent);
            finish();
            return;
        }
        // Stored only after the comparison passed, so onSaveInstanceState saves the language these
        // tabs were built for.
        mCurrentLanguage = currentLanguage;

        Catalog catalog = Catalog.getInstance();
        // On a fresh start mCatalogId is null, so this only records the id of a ready catalog.
        // After a restore, a different id recreates the activity.
        restartIfCatalogChanged(catalog, extras);

        if (extras != null) {
            // Deeplink to a provider, handled only once
            String providerId = extras.getString("providerId");
            // The view argument is null because the provider was not tapped in the list.
            if (!isDeeplinkHandled && providerId != null) {
                    isDeeplinkHandled = true;
                    onCatalogProviderSelected(providerId, null);
            }
        }

        // Reports an open-catalog info event each time onCreate gets this far.
        FirebaseHelper.fireInfoEventOpenCatalog();

        // Registered before the readiness check so a catalog still loading reaches this activity
        // through onCatalogParsed; a catalog that is already ready is built at once below.
        catalog.addCallback(this);

        if (catalog.isCatalogReady()) {
            checkCatalog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search menu is inflated only when the instant-app helper reports the search feature
        // as supported. The method returns true either way, even with an empty menu.
        if (InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.SearchService)) {
            getMenuInflater().inflate(R.menu.catalog, menu);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            if (searchView != null && searchManager != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            }
        }

        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the callback registered in onCreate, so the catalog singleton no longer calls
        // into this destroyed activity.
        Catalog.getInstance().removeCallback(this);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        NavigationViewHelper.setDefaultTitles(this);
    }

    @Override
    public void onHotsplotsFailure() {
        // After a Hotsplots failure, the catalog id is rechecked and the activity is recreated if
        // the catalog changed.
        restartIfCatalogChanged(Catalog.getInstance(), null);
    }

    @Override
    public void onHotsplotsResponse() {
        // After a Hotsplots response, the catalog id is checked the same way.
        restartIfCatalogChanged(Catalog.getInstance(), null);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer closes only when the chosen handler returns true. Home, privacy and unmatched
        // ids keep the default true.
        boolean consumeEvent = true;
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            Tracker.addTrackingDataEventClientUsageMenuButtonEvent("HOME");
            showHome();
        } else if (id == R.id.nav_send) {
            Tracker.addTrackingDataEventClientUsageMenuButtonEvent("SUPPORT_MAIL");
            consumeEvent = NavigationViewHelper.sendEmailToPrivotia(this);

        } else if (id == R.id.nav_vote) {
            Tracker.addTrackingDataEventClientUsageMenuButtonEvent("RATE_APP");
            consumeEvent = NavigationViewHelper.votePrivotia(this);
        } else if (id == R.id.nav_settings) {
            Tracker.addTrackingDataEventClientUsageMenuButtonEvent("SETTINGS");
            consumeEvent = NavigationViewHelper.showSettings(this);
        } else if (id == R.id.nav_sync) {
            // Sync is the only item here that logs no tracking event; the helper receives the menu
            // item itself.
            consumeEvent = NavigationViewHelper.startDownload(this, item);
        } else if (id == R.id.nav_install) {
            Tracker.addTrackingDataEventClientUsageMenuButtonEvent("INSTALL");
            consumeEvent = NavigationViewHelper.installApp(this);
        } else if (id == R.id.nav_privacy) {
            startActivity(new Intent(this, PrivacyPolicyActiviy.class));
        }
        if (consumeEvent) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to action bar items
        int id = item.getItemId();

        // Up/home clears the task and opens ProgramActivityOld, as showHome does. Every other
        // item, including search, is logged as a SEARCH button event.
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, ProgramActivityOld.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            Tracker.addTrackingDataEventClientUsageMenuButtonEvent("SEARCH");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters and closes in onPause what onResume registers and opens, so nothing stays
        // attached while the activity is paused.
        DownloadMenuItemHelper.getInstance().clear();

        getSupportFragmentManager().removeOnBackStackChangedListener(this);

        if (mHotsplotsLogInDialog != null && mHotsplotsLogInDialog.isShowing()) {
            mHotsplotsLogInDialog.dismiss();
        }

        if (mHotspotConnectingDlg != null) {
            // Cleared after closing so a later pause does not close the same dialog again.
            mHotspotConnectingDlg.closeDlg();
            mHotspotConnectingDlg = null;
        }

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same saved values that onCreate already read from its bundle.
        restoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Paired with the removal in onPause.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Log the default page impression unless a page selection already logged one.
        if (!mIolViewAppearedLogged) {
            IOLHelper.logEventViewAppeared(null, "catalog-page/");
            Tracker.addTrackingDataEventCatalog("DISCOVER", null);
            Tracker.addTrackingDataEventCatalogImpression("EXPLORE", "");
        }

        // Reset so the next resume logs the default impression unless a page is selected in
        // between.
        mIolViewAppearedLogged = false;

        // Kept so onPause can close whatever dialog HotsplotsHelper opened.
        mHotspotConnectingDlg = HotsplotsHelper.getInstance().checkAndShowDialog(this);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(DEEPLINK_HANDLED, isDeeplinkHandled);
        // Saved as VIEW_PAGER; restoreInstanceState reads it back into mRestoredViewPagerPos.
        outState.putInt("VIEW_PAGER", mViewPager.getCurrentItem());
        outState.putString(CURRENT_LANGUAGE, mCurrentLanguage);
        outState.putString(CURRENT_CATALOG_ID, mCatalogId);

        super.onSaveInstanceState(outState);
    }

    /*
     * User changed callback
     */
    @Override
    public void onUserChanged(User user) {
        // The listener removes itself first, so this handler runs once per registration.
        user.removeOnUserChangedListener(this);
        // The user's pid is always aligned with the cached props pid. A valid but different pid is
        // overwritten and a toast warns the user; an invalid pid is replaced silently; an equal
        // pid is left alone.
        if (user.hasValidPid()) {
            if (!user.getPid().equals(Cache.getProps().getPid())) {
                user.setPid(Cache.getProps().getPid());
                // Warn the user that the pid differed from the stored one
                Style style = new Style();
                SuperToast toast = SuperActivityToast.create(this, style, 1);
                toast.setText(getString(R.string.pid_not_equal));//sets the text to the toast
                toast.setDuration(3500);
                toast.setFrame(3);
                int black = ContextCompat.getColor(this, R.color.colorPrimaryPrivotia);
                toast.setColor(black);
                toast.setAnimations(1);
                toast.show();
            }
        } else {
            user.setPid(Cache.getProps().getPid());
        }

    }

    @Override
    public void setOnUserChangedNavHeaderCallback(User.OnUserChangedListener callback) {
        // Stores the callback but does not call it.
        mUserChangedNavHeaderCallback = callback;
    }

    @Override
    public void onBackStackChanged() {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Keeps two parallel lists in which index i holds tab i's title and fragment. Its methods lock
     * on the adapter so the lists are never read halfway through an addition.
     */
    public static class TabAdapter extends FragmentPagerAdapter {

        public final List<Fragment> mFragments;
        public final List<String> mFragmentTitles;

        public TabAdapter(FragmentManager fm) {
            super(fm);
            mFragments = new ArrayList<>();
            mFragmentTitles = new ArrayList<>();
        }

        public void addFragment(Fragment fragment, String title) {
            synchronized (this) {
                // Both lists grow inside the same lock, so getCount and getPageTitle always see
                // equal lengths.
                mFragmentTitles.add(title);
                mFragments.add(fragment);
            }
            // Called outside the lock after both lists have grown, so the pager asks for the new
            // count and titles.
            notifyDataSetChanged();
        }

        public synchronized boolean contains(String title) {
            // True if the title appears at any index; checkNewAndTop uses this to avoid adding a
            // tab twice.
            return mFragmentTitles.lastIndexOf(title) > -1;
        }

        @Override
        public synchronized Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public synchronized int getCount() {
            return mFragments.size();
        }

        @Override
        public synchronized CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }

        public synchronized int size() {
            // Counts titles, which always equals getCount because both lists grow together.
            return mFragmentTitles.size();
        }

    }

}
