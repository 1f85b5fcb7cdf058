/*
 * Runs searches from ACTION_SEARCH intents, both the launching one and later ones. A query shorter
 * than three characters only shows a hint. Longer queries start a catalog search and put a
 * CatalogFragmentSearch for that query into the result container. Picking a result calls
 * onCatalogSlotSelected, which starts SlotActivity for a result, and onActivityResult reports its
 * closing to RemoteDataProgram. The options menu offers a search view only when the search feature
 * is supported.
 */
package tv.privotia.android.gui.search;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import tv.privotia.android.R;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.gui.catalog.OnCatalogSelectedListener;
import tv.privotia.android.gui.slot.SlotActivity;
import tv.privotia.android.gui.util.IOLHelper;
import tv.privotia.android.gui.util.SlotTransitionHelpter;
import tv.privotia.android.util.Tracker;

public class SearchResultsActivity extends AppCompatActivity implements OnCatalogSelectedListener {

    /**
     * Matched in onActivityResult to recognise the return from SlotActivity.
     */
    public static final int REQUEST_CODE_SLOT = 1001;

    public static String      TAG           = "SearchResult";

    /**
     * CatalogFragmentSearch reads the query back under this same key.
     */
    public static final String SEARCH_QUERY = "searchQuery";
    /**
     * Status line showing the too-short hint or the no-results message.
     */
    public TextView text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set navigation bar color to background so that the navigation buttons are still visible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this,
                    R.color.background_catalog));
        }

        setContentView(R.layout.activity_search_result);

        // use the Toolbar from the Support Library.
        // set the action bar to show our Toolbar as the app bar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // display the Up Navigation button in the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // set Up Action Bar Button
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        text = findViewById(R.id.text);
        // Handles the launching intent; searches delivered to an existing instance arrive through
        // onNewIntent instead.
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent keeps returning the launching intent.
        handleIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SLOT) {
            // slot Activity was closed
            RemoteDataProgram.getInstance().onSlotActivityClosed();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    // Handler for callback from CatalogFragment: start SlotActivity
    public void onCatalogSlotSelected(String slotId, View slotPreview) {
        // Rows may hold one to three images, so the ids are tried in order and the first one found
        // becomes the shared element; slotImage stays null if none is present.
        ImageView slotImage = (ImageView)slotPreview.findViewById(R.id.slotImage1);
        if(slotImage==null) {
            slotImage = (ImageView)slotPreview.findViewById(R.id.slotImage2);
            if(slotImage==null) {
                slotImage = (ImageView)slotPreview.findViewById(R.id.slotImage3);
            }
        }
        String message = "Slot clicked: "+ slotId
                +", slotImage: " + slotImage;

        // create new intent to start SlotActivity
        Intent intent = new Intent(this, SlotActivity.class);
        Bundle b = new Bundle();
        // The chosen slot id travels to SlotActivity in the extras under the key mSlotId.
        b.putString("mSlotId", slotId);
        intent.putExtras(b);


        // The shared-element transition options are built only on API 16 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // use sharedElementTransition to combine this activity with slot activity
            startActivityForResult(intent, REQUEST_CODE_SLOT, SlotTransitionHelpter.makeSlotPreviewSceneTransitionAnimation(slotImage, slotId, this));
        } else {
            // old style slot startup
            startActivityForResult(intent, REQUEST_CODE_SLOT, b);
        }
    }

    /**
     * Channel, provider and category selections are ignored on this screen.
     */
    @Override
    public void onCatalogChannelSelected(String channelId, View slotPreview) { }

    @Override
    public void onCatalogProviderSelected(String providerId, View slotPreview) { }

    @Override
    public void onCatalogCategorySelected(String categoryId, View slotPreview) { }

    private void handleIntent(Intent intent) {
        // Intents other than ACTION_SEARCH leave the screen unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            // Summarize search clicks
            Tracker.addTrackingDataEventCatalog("SEARCH_RESULT", null);
            Tracker.addTrackingDataEventCatalogImpression("SEARCH_RESULT", "");
            // A null query or one like "ab" gets the hint and starts no search.
            if(query == null || query.length() < 3) {
                text.setText(R.string.search_term_min_three_character);
            } else {
                // search slots for query
                Catalog.getInstance().searchSlots(query);

                // Set before any results exist, as the status text behind the result fragment.
                text.setText(R.string.no_slots_found);

                // show fragment with search results if any
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment slotCardFragment = new CatalogFragmentSearch();

                // pass search query as argument
                Bundle b = new Bundle();
                b.putString(SEARCH_QUERY, query);
                slotCardFragment.setArguments(b);

                // replace swaps out the fragment of an earlier search instead of stacking a second
                // one.
                fragmentTransaction.replace(R.id.fragment_catalog_search_result, slotCardFragment);
                fragmentTransaction.commit();

                // show query string in titlebar
                if(getSupportActionBar()!=null) {
                    getSupportActionBar().setSubtitle(query);
                }

            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When the feature is unsupported, returning false keeps the menu from being shown.
        if (InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.SearchService)) {
            // Inflate the options menu from XML only if search service is supported feature
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.search, menu);

            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            // Without a search service the menu is inflated but false hides it.
            if (searchManager == null) {
                return false;
            }
            SearchView searchView = (SearchView) menu.findItem(R.id.search)
                    .getActionView();
            // Links the search view to this activity's searchable configuration, so submitted
            // queries come back here as ACTION_SEARCH intents.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            return true;
        } else {
            return false;
        }
    }

    // Handler for the titlebar "Up" button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes the activity; super is still called and its result returned.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // called when the activity comes to the foreground
        IOLHelper.logEventViewAppeared(null, "catalog-page/");
    }

}
