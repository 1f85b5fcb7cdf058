/*
 * Shows a one-column grid of slots and a screen title for either a channel or a provider, both
 * read from the launch extras. A TopAdapter supplies the rows and loads a provider's slots through
 * the catalog's station lookup when a provider id is given. The title depends on the Catalog
 * singleton: it is set at once if the catalog is ready, otherwise the activity registers as a
 * callback and sets it when parsing ends. A tapped slot opens SlotActivity, with a shared-image
 * transition on Jelly Bean and later.
 */
package tv.privotia.android.gui.catalog.slots;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import tv.privotia.android.R;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.catalog.CatalogCallback;
import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.gui.catalog.top.TopAdapter;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;
import tv.privotia.android.gui.program.ProgramActivity;
import tv.privotia.android.gui.slot.SlotActivity;
import tv.privotia.android.gui.util.SlotTransitionHelpter;

/**
 * Slot grid of one channel (extra channelId) or of one provider (extra providerId). A slot tap
 * opens its slot page.
 */
public class CatalogSlotsActivity extends AppCompatActivity implements AbstractImageObjectHolder.MyClickListener, CatalogCallback {

    /**
     * Request code passed with every SlotActivity launch from this screen.
     */
    public static final int REQUEST_CODE_SLOT = 1001;

    public String mChannelId;
    public String mProviderId;
    public TopAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_slots);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without extras there is no channel or provider to show, so the screen closes before
        // building its list.
        Bundle b = getIntent().getExtras();
        if (b == null) {
            finish();
            return;
        }
        mChannelId = b.getString(ProgramActivity.CHANNEL_ID);
        mProviderId = b.getString(ProgramActivity.PROVIDER_ID);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        // When both ids are present, the provider id wins, both for the slots and for the title.
        if (mProviderId != null) {
            // The provider id takes the adapter's channel id place.
            mAdapter = new TopAdapter(this, mProviderId, null) {
                @Override
                public List<Slot> loadSlots(Catalog catalog) {
                    // this.mChannelId is the adapter's own field, which here holds the provider id
                    // passed to the constructor.
                    return catalog.loadStationSlots(this.mChannelId);
                }
            };
        } else {
            mAdapter = new TopAdapter(this, mChannelId, null);
        }
        mAdapter.setClickListener(this);
        recyclerView.setAdapter(mAdapter);

        Catalog catalog = Catalog.getInstance();
        if (catalog.isCatalogReady()) {
            showTitle(catalog);
        } else {
            // The callback is removed again in onCatalogParsed and in onDestroy.
            catalog.addCallback(this);
        }
    }

    private void showTitle(Catalog catalog) {
        // Uses the station name for a provider and the channel name otherwise; a null name leaves
        // the current title in place.
        String title = mProviderId != null ? catalog.getStationName(mProviderId) : catalog.getChannelName(mChannelId);
        if (title != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onItemClick(int pos, int slotNumber, View view) {
        // A null slot id makes the tap do nothing.
        String slotId = mAdapter.getSlotId(pos, slotNumber);
        if (slotId == null) {
            return;
        }
        // Takes the first of the three slot image views found in the tapped view as the shared
        // element; all three lookups can fail and leave it null.
        ImageView sharedImageView = (ImageView) view.findViewById(R.id.slotImage1);
        if (sharedImageView == null) {
            sharedImageView = (ImageView) view.findViewById(R.id.slotImage2);
            if (sharedImageView == null) {
                sharedImageView = (ImageView) view.findViewById(R.id.slotImage3);
            }
        }

        Intent i = new Intent(this, SlotActivity.class);
        Bundle b = new Bundle();
        b.putString("mSlotId", slotId);
        i.putExtras(b);

        // Scene transition options need API 16, so older devices open the slot page without the
        // shared image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(i, REQUEST_CODE_SLOT, SlotTransitionHelpter.makeSlotPreviewSceneTransitionAnimation(sharedImageView, slotId, this));
        } else {
            startActivityForResult(i, REQUEST_CODE_SLOT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCatalogParsed(final Catalog catalog) {
        // Removed first so a later parse does not call this screen again; the title is set through
        // runOnUiThread because the callback can arrive off the UI thread.
        catalog.removeCallback(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTitle(catalog);
            }
        });
    }

    /**
     * A catalog that fails to load leaves the title unchanged.
     */
    @Override
    public void onCatalogNotLoaded() {
    }

    @Override
    protected void onDestroy() {
        // Unregisters in case the catalog was still loading when the screen closed.
        Catalog.getInstance().removeCallback(this);
        super.onDestroy();
    }
}
