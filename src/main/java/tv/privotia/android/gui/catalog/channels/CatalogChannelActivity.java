/*
 * Shows the channels of one category: the category id arrives in the launch extras and is handed
 * to a CatalogFragmentChannels placed in the layout. The toolbar title comes from the shared
 * Catalog instance, either at once if it is ready or later through the CatalogCallback
 * registration. Channel taps from the fragment open CatalogSlotsActivity, and slot taps open
 * SlotActivity for a result, with a shared-element transition on newer API levels. The activity
 * removes its catalog callback after parsing and again in onDestroy, so the singleton keeps no
 * reference to it.
 */
package tv.privotia.android.gui.catalog.channels;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import tv.privotia.android.R;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.catalog.CatalogCallback;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.gui.catalog.OnCatalogSelectedListener;
import tv.privotia.android.gui.catalog.slots.CatalogSlotsActivity;
import tv.privotia.android.gui.slot.SlotActivity;
import tv.privotia.android.gui.util.IOLHelper;
import tv.privotia.android.gui.util.SlotTransitionHelpter;
import tv.privotia.android.util.Tracker;

/**
 * Activity showing all channels inside a category. It contains CatalogFragmentChannels fragments.
 * It implements OnCatalogSelectedListener to know when a channel is selected.
 */
public class CatalogChannelActivity extends AppCompatActivity implements OnCatalogSelectedListener, CatalogCallback {

    public static String TAG = "CatalogChannel";

    /**
     * Request code passed with startActivityForResult whenever a slot screen is opened from here.
     */
    public static final int REQUEST_CODE_SLOT = 1001;

    /**
     * Read from the "categoryId" extra in onCreate and used for the title lookup, the fragment
     * arguments and both tracking events.
     */
    public String mCategoryId;

    @Override
    public void onCatalogCategorySelected(String categoryId, View shareView) {
        // Not used in this activity
    }

    @Override
    public void onCatalogProviderSelected(String channelId, View shareView) {
        // Not used in this activity
    }

    @Override
    public void onCatalogChannelSelected(String channelId, View shareView) {

        // Only the channel id travels to the slots screen, under the key "channelId"; the shared
        // view is not used for a transition.
        Intent intent = new Intent(this, CatalogSlotsActivity.class);

        Bundle b = new Bundle();
        b.putString("channelId", channelId);
        intent.putExtras(b);

        startActivity(intent);
    }

    @Override
    public void onCatalogSlotSelected(String slotId, View shareView) {

        // The three slot image ids are tried in order slotImage1, slotImage2, slotImage3, and the
        // first one found becomes the shared element. If none is found it stays null.
        ImageView sharedImageView = (ImageView) shareView.findViewById(R.id.slotImage1);

        if (sharedImageView == null) {
            sharedImageView = (ImageView) shareView.findViewById(R.id.slotImage2);

            if (sharedImageView == null) {
                sharedImageView = (ImageView) shareView.findViewById(R.id.slotImage3);
            }
        }

        String tracker = "Slot clicked: " + slotId + ", slotImage: " + sharedImageView;

        Intent i = new Intent(this, SlotActivity.class);
        final Bundle planetData = new Bundle();
        planetData.putString("mSlotId", slotId);
        i.putExtras(planetData);

        // The options Bundle overload of startActivityForResult exists only from API 16, so older
        // devices get a plain launch without the transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(i, REQUEST_CODE_SLOT, SlotTransitionHelpter.makeSlotPreviewSceneTransitionAnimation(sharedImageView, slotId, this));
        } else {
            startActivityForResult(i, REQUEST_CODE_SLOT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setNavigationBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.background_catalog));

        setContentView(R.layout.activity_catalog_channel);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so the up button is enabled only when an action bar
        // is present.
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        Bundle b = getIntent().getExtras();

        // Without extras there is no category to show, so the activity closes before adding a
        // fragment or sending tracking events.
        if (b == null) {
            finish();
            return;
        }

        mCategoryId = b.getString("categoryId");

        Catalog catalog = Catalog.getInstance();

        // Check, register, then check again: the second check covers a catalog that finishes
        // parsing between the first check and addCallback. In that case the title is set directly
        // and the callback is removed at once.
        if (catalog.isCatalogReady()) {
            setTitle(catalog);
        } else {
            catalog.addCallback(this);

            if (catalog.isCatalogReady()) {
                setTitle(catalog);
                catalog.removeCallback(this);
            }
        }

        // The channel list is shown whether or not the catalog is ready; only the title waits for
        // parsing.
        showChannels(mCategoryId);

        Tracker.addTrackingDataEventCatalog("THEME", mCategoryId);
        Tracker.addTrackingDataEventCatalogImpression("THEME", mCategoryId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The search menu is inflated only when search is supported in the current app mode. True
        // is returned either way, so the menu is always displayed, possibly empty.
        if (InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.SearchService)) {
            getMenuInflater().inflate(R.menu.search, menu);

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            // Either lookup may yield null, and the searchable info is attached only when both are
            // present.
            if (searchManager != null && searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up closes this screen instead of navigating to a parent activity; the event still
            // reaches the superclass afterwards.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The title is left unchanged when the catalog has no name for mCategoryId.
     */
    private void setTitle(Catalog catalog) {

        String categoryName = catalog.getThemeName(mCategoryId);

        if (categoryName != null) {

            ActionBar toolbar = getSupportActionBar();

            if (toolbar != null) {
                toolbar.setTitle(categoryName);
            }

        }
    }

    /**
     * replace leaves a single channels fragment in the container. NOT_SELECTABLE_PARAM set to true
     * makes the fragment call onFragmentSelected(0) itself while it builds its view.
     */
    private void showChannels(String categoryId) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Fragment fragment = new CatalogFragmentChannels();

        Bundle b = new Bundle();
        b.putBoolean("NOT_SELECTABLE_PARAM", true);
        b.putString("categoryId", categoryId);
        fragment.setArguments(b);

        transaction.replace(R.id.fragment_catalog_channels, fragment);
        transaction.commit();
    }

    @Override
    public void onCatalogParsed(final Catalog catalog) {
        // Unregistering first means the activity handles this notification only once. setTitle
        // touches the action bar, so it is posted to the UI thread.
        catalog.removeCallback(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitle(catalog);
            }
        });
    }

    @Override
    public void onCatalogNotLoaded() {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a page view each time the activity comes to the foreground, not only when it is
        // created.
        IOLHelper.logEventViewAppeared(null, "catalog-page/");
    }

    @Override
    protected void onDestroy() {
        // Covers the case where the activity is destroyed before the catalog has parsed and the
        // callback is still registered.
        Catalog.getInstance().removeCallback(this);
        super.onDestroy();
    }
}
