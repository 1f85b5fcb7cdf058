/*
 * Feeds a RecyclerView with flipper entries from RemoteFlipperData and picks a card layout from
 * each entry's numeric type: slot cards, clip cards, or web-view cards for text or a URL. The
 * adapter registers itself with RemoteFlipperData for full replacements and per-entry insert,
 * remove and change events, which are filtered by flipper name. It also registers with Catalog so
 * visibility is recalculated when the catalog is parsed. setClickListener and setWebListener have
 * to be called before the first holder of their layouts is created, because onCreateViewHolder
 * dereferences both weak references directly.
 */
package tv.privotia.android.gui.flipper;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import tv.privotia.android.R;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.catalog.CatalogCallback;
import tv.privotia.android.core.data.flipper.FlipperEntryData;
import tv.privotia.android.core.data.flipper.RemoteFlipperData;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;
import tv.privotia.android.gui.holder.OneWebViewObjectHolder;
import tv.privotia.android.gui.util.PicassoHelper;

public class FlipperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements RemoteFlipperData.OnFlipperChangedListener, CatalogCallback {

    /**
     * Holds the entries; the positions reported to RecyclerView come from the results of its add,
     * remove and updateEntry calls.
     */
    public FlipperDataModel mFipperDataModel = new FlipperDataModel();

    /**
     * Name of the flipper being shown; entry events carrying any other name are ignored.
     */
    public String mFlipperName;

    /**
     * Held weakly, so get() can return null once the listener is collected; holders then receive
     * null.
     */
    public WeakReference<AbstractImageObjectHolder.MyClickListener> mListener;

    public WeakReference<OneWebViewObjectHolder.WebClientListener> mWebListener;

    public FlipperAdapter() {
        Catalog.getInstance().addCallback(this);

        // Returns the shared instance and registers this adapter for change events in a single
        // call.
        RemoteFlipperData remoteFlipper = RemoteFlipperData.getInstanceAndAddListener(this);
        mFlipperName = remoteFlipper.getFlipperName();

        // The initial entries are read synchronously, so the list has content before any event
        // arrives.
        mFipperDataModel.set(remoteFlipper.getFlipper());
    }

    @Override
    public int getItemCount() {
        if (mFipperDataModel != null)
            return mFipperDataModel.getItemCount();
        return 0;
    }

    /**
     * @param pos position
     * @return clip id, or null if there is no entry
     */
    public String getClipId(int pos) {
        FlipperEntryData entry = mFipperDataModel.getEntry(pos);
        if (entry == null) return null;
        return entry.getClipId();
    }

    /**
     * @param pos position
     * @return slot id, or null if there is no entry
     */
    public String getSlotId(int pos) {
        FlipperEntryData entry = mFipperDataModel.getEntry(pos);
        if (entry == null) return null;
        return entry.getSlotId();
    }

    /**
     * Get the name of the content on this position
     * @param pos position
     * @return the headline. Or empty string if none available
     */
    public String getItemTitle(int pos) {

        FlipperEntryData entry = mFipperDataModel.getEntry(pos);
        String title = "";

        if (entry != null)
            title = entry.getHeadline(App.getInstance().getApplicationContext());

        // A missing entry and a null headline both come out as an empty string.
        if (title == null) title = "";
        return title;

    }

    public boolean isRecommendation(int pos) {
        // Type 4 is the type onCreateViewHolder maps to card_flipper_clip; bindClip uses this to
        // pick its default call-to-action text.
        return getItemViewType(pos) == 4;
    }

    @Override
    public int getItemViewType(int position) {
        FlipperEntryData entry = mFipperDataModel.getEntry(position);
        // A missing entry reports type 1, so it gets a slot card that bindSlot leaves unbound.
        if (entry == null) return 1;

        return entry.type;
    }

    public void setClickListener(AbstractImageObjectHolder.MyClickListener listener) {
        mListener = new WeakReference<AbstractImageObjectHolder.MyClickListener>(listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FlipperSlotObjectHolder) {
            bindSlot((FlipperSlotObjectHolder) holder, position);
        } else if (holder instanceof FlipperClipObjectHolder) {
            bindClip((FlipperClipObjectHolder) holder, position);
        }
        else if (holder instanceof OneWebViewObjectHolder)
            bindTextOrUrl((OneWebViewObjectHolder)holder, position);
    }

    private boolean isNotEmpty(String str) {
        // A string counts as filled only with more than three characters after trimming; for
        // example " abc " trims to 3 characters and yields false.
        return (str != null && str.trim().length() > 3);
    }

    private void bindSlot(FlipperSlotObjectHolder holder, int position) {
        FlipperEntryData entry = mFipperDataModel.getEntry(position);
        if (entry == null) return;

        int type = entry.type;
        // These are the types onCreateViewHolder maps to card_flipper_slot; for any other type the
        // card keeps whatever it showed before.
        if (type != 1
                && type != 6
                && type != 5) return;

        String action = entry.actionText;
        // A null action text falls back to the default call-to-action string.
        if (action != null)
            holder.action.setText(action);
        else
            holder.action.setText(R.string.flipper_call_to_action);

        if (holder.headline != null)
            holder.headline.setText(entry.getHeadline(holder.headline.getContext()));
        if (holder.description != null)
            holder.description.setText(entry.getDescription());
        // The empty-string concatenation turns a null slot id into the text "null" rather than
        // passing null.
        PicassoHelper.loadSlotPreviewInto(holder.slotImage1, 1,
                entry.getImageUrl(), "" + entry.getSlotId(), entry.getPlaceholderColorCode());
    }

    private void bindClip(FlipperClipObjectHolder holder, int position) {
        FlipperEntryData entry = mFipperDataModel.getEntry(position);
        if (entry == null) return;

        final String action = entry.actionText;
        if (action != null)
            holder.action.setText(action);
        else
            if (isRecommendation(position))
                holder.action.setText(R.string.flipper_call_to_action_clip);
            else
                holder.action.setText(R.string.flipper_call_to_action);

        if (holder.headline != null)
            holder.headline.setText(entry.getHeadline(holder.headline.getContext()));
        if (holder.description != null)
            holder.description.setText(entry.getDescription());
        if (holder.slotTitle != null)
            holder.slotTitle.setText(entry.getSlotTitle());

        // The clip image view can be missing from the layout, in which case no image handling
        // happens.
        if (holder.clipImage1 != null) {
            if (isNotEmpty(entry.getClipImageUrl()))
                PicassoHelper.loadClipInto(
                        App.getInstance().getBaseContext(),
                        holder.clipImage1, 1,
                        entry.getClipImageUrl(), entry.getImageUrl(), entry.getPlaceholderColorCode());
            else {
                // notifyDataSetChanged must not be called while RecyclerView is binding or laying
                // out, so it is posted to run as a later message on the main thread; each bind
                // that still lacks a clip URL posts another one.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        // the clip image url is not available yet,
                        // rebind until it is available.
                        try {
                            notifyDataSetChanged();
                        } catch (Exception ignore) {
                            // just to be not fatal
                        }
                    }
                });
            }
        }
    }

    private void bindTextOrUrl(OneWebViewObjectHolder holder, int position) {
        FlipperEntryData entry = mFipperDataModel.getEntry(position);
        if (entry == null) return;

        // Type 2 wraps the entry's text in a minimal HTML page with a UTF-8 content type and a
        // device-width viewport; every other type loads entry.url.
        if (entry.type == 2)
            holder.webView1.loadData("<html><meta http-equiv=\"Content-Type\" content=\"text/html; " +
                            "charset=utf-8\" />\n" +
                            " <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                            "<body>" +
                            entry.text +
                            "</body>" +
                            "</html>",
                    "text/html",
                    null);
        else
            holder.webView1.loadUrl(entry.url);

        String message = "bind Text, load Data: " + entry.getId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View inflatedView;

        RecyclerView.ViewHolder newHolder = null;

        // Types 1, 6 and 5 share the slot layout, 4 uses the clip layout, and 2 and 3 use the
        // web-view layout.
        switch (viewType) {
            case 1:
            case 6:
            case 5:
                inflatedView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_flipper_slot, parent, false);

                FlipperSlotObjectHolder holder = new FlipperSlotObjectHolder(inflatedView);
                // Passes whatever the weak reference still holds, which may be null.
                holder.setMyClickListener(mListener.get());
                newHolder = holder;
                break;
            case 4:
                inflatedView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_flipper_clip, parent, false);

                FlipperClipObjectHolder holderClip = new FlipperClipObjectHolder(inflatedView);
                holderClip.setMyClickListener(mListener.get());
                newHolder = holderClip;
                break;
            case 2:
            case 3:
                inflatedView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_flipper_web_view, parent, false);

                OneWebViewObjectHolder labelHolder = new OneWebViewObjectHolder(inflatedView);
                // Uses the web listener rather than the click listener, so setWebListener is
                // required for these types.
                labelHolder.setMyClickListener(mWebListener.get());
                newHolder = labelHolder;
                break;

            default:
                inflatedView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_flipper_clip, parent, false);

                FlipperClipObjectHolder simpleHolder = new FlipperClipObjectHolder(inflatedView);
                // Unknown types get a clip card without a click listener; bindClip still fills it
                // because the holder is a FlipperClipObjectHolder.
                newHolder = simpleHolder;
                break;
        }

        return newHolder;

    }


    @Override
    public void onCatalogParsed(Catalog catalog) {
        // Recalculating visibility can shift row positions, so the whole list is refreshed rather
        // than single rows.
        if (mFipperDataModel != null)
            mFipperDataModel.recalcVisibility();
        notifyDataSetChanged();
    }

    @Override
    public void onCatalogNotLoaded() {
    }


    public void setWebListener(OneWebViewObjectHolder.WebClientListener listener) {
        mWebListener = new WeakReference<OneWebViewObjectHolder.WebClientListener>(listener);
    }

    @Override
    public void onFlipperChanged(RemoteFlipperData flipperData, String name) {
        // The name is replaced together with the entries, so later entry events are matched
        // against the new flipper.
        mFlipperName = name;
        mFipperDataModel.set(flipperData.getFlipper());
        notifyDataSetChanged();
    }

    @Override
    public void onFlipperEntryAdded(String name, FlipperEntryData data, int position) {
        if (name.equals(mFlipperName)) {
            // A negative result means no row was inserted, so RecyclerView is not notified.
            int pos = mFipperDataModel.add(data, position);
            if (pos >= 0)
                notifyItemInserted(pos);
        }
    }

    @Override
    public void onFlipperEntryRemoved(String name, String id) {
        if (name.equals(mFlipperName)) {
            // The entry is looked up by id; a negative result means nothing was removed from the
            // visible rows.
            int pos = mFipperDataModel.remove(id);
            if (pos >= 0) {
                notifyItemRemoved(pos);
            }
        }
    }

    @Override
    public void onFlipperEntryChanged(String name, FlipperEntryData data, int position) {
        if (name.equals(mFlipperName)) {
            // The model reports whether the change shows up as a row insertion, removal or
            // in-place update at result.pos, and the matching notification keeps RecyclerView's
            // positions in step; null means there is nothing to notify.
            FlipperDataModel.UpdateResult result = mFipperDataModel.updateEntry(data, position);
            if (result != null) {
                switch (result.action) {
                    case Insert:
                        notifyItemInserted(result.pos);
                        break;
                    case Remove:
                        notifyItemRemoved(result.pos);
                        break;
                    case Update:
                        notifyItemChanged(result.pos);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
