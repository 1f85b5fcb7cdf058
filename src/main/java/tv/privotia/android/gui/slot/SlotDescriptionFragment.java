/*
 * Shows a slot's description in a scrollable two-line preview with a "more" link that expands the
 * text on tap. The text comes from the cached slot when that slot is booked, otherwise from the
 * catalog, waiting through CatalogCallback if the catalog is not ready. The host must implement
 * ShowFullDescriptionCallback and is notified on each tap; the callback is dropped on detach, and
 * catalog registration is removed when the view is destroyed.
 */
package tv.privotia.android.gui.slot;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.privotia.android.R;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.catalog.CatalogCallback;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.playlist.data.Cache;

public class SlotDescriptionFragment extends Fragment implements CatalogCallback {

    public interface ShowFullDescriptionCallback {
        void onShowFullDescription();
    }

    public String mSlotId;
    public ShowFullDescriptionCallback mCallback;
    public TextView mTextView;
    public TextView mMoreText;

    @Override
    public void onCatalogParsed(Catalog catalog) {
        // Unregisters first so this fragment reacts to one parsed catalog only.
        catalog.removeCallback(this);
        readDescriptionFromCatalog(catalog);
    }

    @Override
    public void onCatalogNotLoaded() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (ShowFullDescriptionCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ShowFullDescriptionCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the catalog registration so a catalog parsed after the view is gone does not
        // call back into this fragment.
        Catalog.getInstance().removeCallback(this);
    }

    public SlotDescriptionFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Assumes the arguments are set; a missing bundle fails here.
        mSlotId = getArguments().getString("mSlotId");

        View slotDescriptionView = inflater.inflate(R.layout.fragment_slot_description, container, false);
        mTextView = slotDescriptionView.findViewById(R.id.textView);
        mTextView.setMovementMethod(new ScrollingMovementMethod());

        mMoreText = slotDescriptionView.findViewById(R.id.moreTextView);
        // The "more" link starts hidden and is revealed later only if the text turns out longer
        // than two lines.
        mMoreText.setVisibility(View.INVISIBLE);

        tv.privotia.android.playlist.data.Slot slot = Cache.getSlot(mSlotId);
        // A booked slot uses the description held in Cache; any other slot, or one missing from
        // Cache, reads the catalog.
        if (slot != null && StateController.SlotState.isBooked(slot)) {
            setupDescription(slot.getDescription());
        } else {
            Catalog catalog = Catalog.getInstance();
            if (catalog.isCatalogReady()) {
                readDescriptionFromCatalog(catalog);
            } else {
                catalog.addCallback(this);
                // Readiness is checked again after registering, so a catalog that became ready
                // between the first check and addCallback is still read, and the registration is
                // removed.
                if (catalog.isCatalogReady()) {
                    catalog.removeCallback(this);
                    readDescriptionFromCatalog(catalog);
                }
            }
        }

        return slotDescriptionView;
    }

    private void readDescriptionFromCatalog(Catalog catalog) {
        tv.privotia.android.core.data.catalog.Slot slot = catalog.getSlot(mSlotId);
        if (slot != null) {
            setupDescription(slot.getDescription());
        } else {
            // A slot missing from the catalog still goes through setupDescription, leaving an
            // empty text and wiring the click handlers.
            setupDescription(null);
        }
    }

    private void setupDescription(String description) {
        String slotDescription = "";

        if (description != null) {
            // Null becomes an empty string and surrounding whitespace is trimmed before display.
            slotDescription = description.trim();
        }
        mTextView.setText(slotDescription);

        // The line count is read half a second later on the main thread because a TextView's line
        // count is only known after it has been laid out.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // We show "more..." text only if there are more then 2 lines after setText.
                if (mTextView.getLineCount() > 2) {
                    mMoreText.setVisibility(View.VISIBLE);
                }
            }
        }, 500);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onShowFullDescription();
                }

                // Expands only when the text is longer than two lines and the view is currently
                // capped at two; for example, five lines become a five-line view and the "more"
                // link hides, and later taps leave it expanded while still notifying the host.
                int maxLines = mTextView.getLineCount();
                if (maxLines > 2) {
                    if (mTextView.getMaxLines() == 2) {
                        mMoreText.setVisibility(View.INVISIBLE);
                        mTextView.setMaxLines(maxLines);
                        mTextView.setLines(maxLines);
                    }
                }
            }
        };

        // The text and the "more" link share one listener, so tapping either expands the text the
        // same way.
        mTextView.setOnClickListener(onClickListener);
        mMoreText.setOnClickListener(onClickListener);
    }
}
