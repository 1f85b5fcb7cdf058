/*
 * Feeds a RecyclerView with the cards of one slot's clips, read from a ClipDataModel that is built
 * only when the slot is booked, or booked or subscribed on a hotsplots connection; otherwise the
 * list stays empty. getItemViewType maps each model item to an int type, and onCreateViewHolder
 * turns that type into a clip, provider list, player, ad or empty card. The adapter registers
 * itself with the DownloadController and, through bindAudioService, with the AudioService, and
 * turns their callbacks into item notifications. Download percent and player position travel as
 * partial-bind payloads that onBindViewHolder reads. mModel, mHandler and the bound mAudioService
 * are the state these paths share; unbindAudioService releases the connection that a successful
 * bind stores.
 */
package tv.privotia.android.gui.slot;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.ads.DisplayAdManager;
import tv.privotia.android.api.player.audio.AudioService;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.util.ClipObjectHolder;
import tv.privotia.android.gui.util.ClipPlayerObjectHolder;
import tv.privotia.android.gui.util.ClipProviderObjectHolder;
import tv.privotia.android.gui.util.PicassoHelper;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.PlaylistCallback;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.playlist.data.Slot;

public class ClipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AudioService.AudioManagerCallback, PlaylistCallback {

    /**
     * Both values are passed unchanged to PicassoHelper.loadClipInto, together with each clip's
     * own image URL.
     */
    public final String mBackgroundColor;
    public final String mSlotPrevUrl;
    /**
     * Used to read the slot from Cache, and to ignore download progress and player events that
     * belong to other slots.
     */
    public final String mSlotId;
    /**
     * Both listeners are held weakly and are dereferenced only in onCreateViewHolder, so a
     * listener that has been collected, or that was set after a holder was created, never reaches
     * that holder.
     */
    public WeakReference<ClipObjectHolder.MyClickListener> mClickListener;
    public WeakReference<ClipProviderObjectHolder.ProviderClickedListener> mProviderClickListener;
    /**
     * Weak so the adapter does not keep the fragment alive; it is needed for provider cards and
     * for the ad lookup.
     */
    public final WeakReference<Fragment> mFragment;

    /**
     * Bound to the main looper; onClipChanged and onPlaylistParsingFinished post their
     * notifications through it, so the adapter is notified on the main thread whichever thread the
     * callback ran on.
     */
    public final Handler mHandler;

    /**
     * Stays null when the slot is neither booked nor subscribed; getItemCount then returns 0, so
     * no item is ever bound.
     */
    public ClipDataModel mModel;

    /**
     * Given to the model when it is built in the constructor; setShowProvider changes it later.
     */
    public boolean mShowProvider = false;

    /**
     * Partial-bind payload that onPlayerStateChanged sends for the player card at position 0; both
     * values are in milliseconds, as stringForTime formats them.
     */
    public class PlayerInfo {
        public long position;
        public long duration;

        public PlayerInfo(long p, long d) {
            this.position = p;
            this.duration = d;
        }
    }

    public ClipAdapter(String slotId, String slotImagePrevUrl, String backGroundColor, Fragment fragment) {
        mFragment = new WeakReference<>(fragment);
        Slot dataSlot = Cache.getSlot(slotId);
        mSlotId = slotId;
        mSlotPrevUrl = slotImagePrevUrl;
        mBackgroundColor = backGroundColor;
        mHandler = new Handler(Looper.getMainLooper());
            // On a hotsplots connection a subscription is enough to list clips; otherwise the slot
            // must be booked.
            boolean bookedOrSubscribed = HotsplotsHelper.getInstance().isHotsplotsConnection() ?
                    StateController.SlotState.isBookedOrSubscribed(dataSlot) : StateController.SlotState.isBooked(dataSlot);
            // Only in this branch are the model created, the download callback registered and the
            // audio service bound. force=false binds only when AudioService.hasPlayer() reports a
            // player.
            if ( bookedOrSubscribed) {
            mModel = new ClipDataModel(dataSlot, mShowProvider);
            DownloadController.getDownloadController().addCallback(this);
            bindAudioService(false);
        }
    }

    /**
     * Returns false when the model has no clip at that position.
     */
    private boolean isClipBookmarked(int absoluteAdapterPosition) {
        ClipData clip = mModel.getClip(absoluteAdapterPosition);
        return clip != null ? clip.getClip().isBookmark() : false;
    }

    private void onClipChanged(String entryId) {
        onClipChanged(entryId, null);
    }

    /**
     * updateDataForEntry refreshes the model and returns the entry's adapter position, or a
     * negative value when the entry is not in this slot. A non-null string becomes a payload, so
     * onBindViewHolder gets it in payloadList; for a Loading clip the first payload is shown as
     * the progress text.
     */
    private void onClipChanged(String entryId, String string) {

        int position = mModel.updateDataForEntry(entryId);
        if (position >= 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (string != null) {
                        notifyItemChanged(position, string);
                    } else {
                        notifyItemChanged(position);
                    }
                }
            });
        }
    }

    /**
     * The checks run in order: ad 3, provider list 1, empty 4, player 2, and any other clip 0. An
     * ad item is therefore never tested for isEmpty or isPlayer. onCreateViewHolder relies on
     * exactly these numbers.
     */
    @Override
    public int getItemViewType(int position) {
        if (mModel.getClip(position) instanceof ClipAd) {
            return 3;
        }
        if (mModel.getClip(position) instanceof tv.privotia.android.gui.slot.ProviderList) {
            return 1;
        }
        if (mModel.getClip(position).isEmpty()) {
            return 4;
        }

        if (mModel.getClip(position).isPlayer()) {
            return 2;
        }
        return 0;

    }

    /**
     * A full bind goes through the payload overload with an empty list, so full and partial binds
     * share one code path.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

       onBindViewHolder(holder, position, new ArrayList<Object>());
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List<Object> payloadList) {
        // type: 0 == Clip, 1 == ProviderList, 2 == App Player
        final ClipData clip = mModel.getClip(position);

        // The payload list takes part in the state, so a progress payload can yield Loading
        // without the clip's stored state changing.
        ClipData.ClipDownloadState downloadState = clip.getDownloadState(payloadList);

        if (viewHolder instanceof ClipProviderObjectHolder) {
            // do nothing in binding to provider list
        } else if (viewHolder instanceof tv.privotia.android.gui.util.ClipObjectHolder) {

           final ClipObjectHolder holder = (ClipObjectHolder) viewHolder;

            // Holders are recycled, so every control is first put into a known state before the
            // switch and the action logic below decide what to show.
            holder.clipDownloadButton.setVisibility(View.GONE);
            holder.clipContextMenu.setVisibility(View.VISIBLE);
            holder.itemView.setLongClickable(true);


            // Remaining validity in days, shown by the lifetime and downloadable cases below.
            long days = clip.getValidUntilDays();

            switch (downloadState) {
                case LoadedManual:
                    holder.clipState.setText(App.getInstance().getApplicationContext().getText(R.string.text_loaded_manual));
                    holder.clipState.setTextColor(App.getInstance().getApplicationContext().getResources().getColor(R.color.colorProgramCardDownloaded));
                    holder.clipState.setVisibility(View.VISIBLE);
                    break;
                case LoadedReplacable:
                    holder.clipState.setText(App.getInstance().getApplicationContext().getText(R.string.text_loaded_replaceable));
                    holder.clipState.setTextColor(App.getInstance().getApplicationContext().getResources().getColor(R.color.colorProgramCardDownloaded));
                    holder.clipState.setVisibility(View.VISIBLE);
                    break;
                case LoadedBookmark:
                    holder.clipState.setText(App.getInstance().getApplicationContext().getText(R.string.text_loaded_bookmark));
                    holder.clipState.setTextColor(App.getInstance().getApplicationContext().getResources().getColor(R.color.colorProgramCardDownloaded));
                    holder.clipState.setVisibility(View.VISIBLE);
                    break;
                // More than 60 days reuses the bookmark text, 2 to 60 shows the count, and 1 or
                // less shows the one-day text. For example, days=5 gives text_loaded_lifetime with
                // 5, and days=61 gives text_loaded_bookmark.
                case LoadedLifeTime:
                    if (days > 60) {
                        holder.clipState.setText(App.getInstance().getApplicationContext().getText(R.string.text_loaded_bookmark));
                    } else {
                        if (days > 1) {
                            holder.clipState.setText(App.getInstance().getApplicationContext().getString(R.string.text_loaded_lifetime, (int) days));
                        } else {
                            holder.clipState.setText(App.getInstance().getApplicationContext().getString(R.string.text_loaded_lifetime_one_day));
                        }
                    }
                    holder.clipState.setTextColor(App.getInstance().getApplicationContext().getResources().getColor(R.color.colorProgramCardDownloaded));
                    holder.clipState.setVisibility(View.VISIBLE);
                    break;
                case NotLoadedNoSpace:
                    holder.clipState.setText(App.getInstance().getApplicationContext().getText(R.string.text_loaded_no_space));
                    holder.clipState.setTextColor(App.getInstance().getApplicationContext().getResources().getColor(R.color.colorPrimaryPrivotia));
                    holder.clipState.setVisibility(View.VISIBLE);
                    break;
                // Zero or fewer days hides the label. One day uses the one-day text and 2 to 60
                // shows the count. Above 60 the text is still set but hidden; INVISIBLE keeps the
                // label's space in the layout.
                case Downloadable:
                case Unkown:
                    if (days > 0) {
                        if (days > 1) {
                            holder.clipState.setText(App.getInstance().getApplicationContext().getString(R.string.text_loaded_lifetime, (int) days));
                        } else {
                            holder.clipState.setText(App.getInstance().getApplicationContext().getString(R.string.text_loaded_lifetime_one_day));
                        }
                        holder.clipState.setTextColor(App.getInstance().getApplicationContext().getResources().getColor(R.color.colorProgramCardNotDownloaded));

                        if (days > 60) {
                            holder.clipState.setVisibility(View.INVISIBLE);
                        } else {
                            holder.clipState.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.clipState.setVisibility(View.INVISIBLE);
                    }
                    break;
                case SheduledWaiting:
                    holder.clipState.setText(App.getInstance().getApplicationContext().getText(R.string.text_sheduled_clip));
                    holder.clipState.setTextColor(App.getInstance().getApplicationContext().getResources().getColor(R.color.colorCardText));
                    holder.clipState.setVisibility(View.VISIBLE);
                    break;
                case SheduledNoWifi:
                    holder.clipState.setText(App.getInstance().getApplicationContext().getText(R.string.text_sheduled_no_wifi_clip));
                    holder.clipState.setTextColor(App.getInstance().getApplicationContext().getResources().getColor(R.color.colorCardText));
                    holder.clipState.setVisibility(View.VISIBLE);
                    break;
                case SheduledOffline:
                    holder.clipState.setText(App.getInstance().getApplicationContext().getText(R.string.text_sheduled_offline_clip));
                    holder.clipState.setTextColor(App.getInstance().getApplicationContext().getResources().getColor(R.color.colorCardText));
                    holder.clipState.setVisibility(View.VISIBLE);
                    break;
                // The first payload is the percent string built in onBytesTransfered, such as
                // "42%", and becomes the argument of the format string.
                case Loading:
                    holder.clipState.setText(App.getInstance().getApplicationContext().getString(R.string.text_loading_clip, payloadList.get(0)));
                    holder.clipState.setTextColor(App.getInstance().getApplicationContext().getResources().getColor(R.color.colorCardText));
                    holder.clipState.setVisibility(View.VISIBLE);
                    break;
                case RemovedFromStorage:
                    holder.clipState.setText(App.getInstance().getApplicationContext().getText(R.string.text_removed_clip));
                    holder.clipState.setTextColor(App.getInstance().getApplicationContext().getResources().getColor(R.color.colorCardText));
                    holder.clipState.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // All action controls are reset to hidden and long-press is turned off. Only the
            // branch below turns on the ones that match this clip, so a recycled holder does not
            // keep the controls of its previous clip.
            holder.clipContextMenu.setVisibility(View.GONE);
            holder.clipDownloadButton.setVisibility(View.GONE);
            holder.clipDeleteButton.setVisibility(View.GONE);
            holder.itemView.setLongClickable(false);

            // In sync mode 2 the context menu and long-press are always offered, whatever the
            // download state.
            if (clip.isSyncMode2()) {
                holder.clipContextMenu.setVisibility(View.VISIBLE);
                holder.itemView.setLongClickable(true);
            } else {
                // The action comes from the same download state as the label, so the buttons agree
                // with the text shown.
                ClipData.ClipActionState action = clip.getAction(downloadState);
                switch (action) {
                    case Delete:
                    case StopDownload:
                    case Bookmark_StopDownload:
                    case Bookmark_Delete:
                        holder.clipDeleteButton.setVisibility(View.VISIBLE);
                        break;
                    case Download:
                        holder.itemView.setLongClickable(true);
                        holder.clipDownloadButton.setVisibility(View.GONE);
                        holder.clipContextMenu.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }

            holder.clipTime.setText(clip.getTime());
            // INVISIBLE rather than GONE keeps the bookmark icon's space, so the title does not
            // shift between bookmarked and plain clips.
            if (isClipBookmarked(position)) {
                holder.clipBookmark.setVisibility(View.VISIBLE);
            } else {
                holder.clipBookmark.setVisibility(View.INVISIBLE);
            }
            // A negative value hides the bar. Otherwise setSize uses the value as a fraction, with
            // the rest going to the dummy view, so 0.25 fills a quarter of the bar.
            float positionPercent = clip.getPostionPercent();
            if (positionPercent >= 0) {
                holder.positionBack.setVisibility(View.VISIBLE);
                holder.positionLayout.setVisibility(View.VISIBLE);
                setSize(holder.positionLayout, holder.positionFront, holder.positionDummy, positionPercent);
            } else {
                holder.positionBack.setVisibility(View.INVISIBLE);
                holder.positionLayout.setVisibility(View.INVISIBLE);
            }

            holder.clipTitle.setText(clip.getTitle());

            // The 2 and the slot-level values are passed straight through to the helper.
            PicassoHelper.loadClipInto(App.getInstance().getBaseContext(), holder.clipImage, 2, clip.getImageUrl(), mSlotPrevUrl, mBackgroundColor);
        } else if (viewHolder instanceof ClipPlayerObjectHolder) {

            ClipPlayerObjectHolder playerHolder = (ClipPlayerObjectHolder) viewHolder;
            playerHolder.clipTitle.setText(clip.getTitle());

            // A full bind brings an empty list, so only the title is set. PlayerInfo payloads come
            // from onPlayerStateChanged and Long payloads from onUserChanging.
            for (Object payload : payloadList) {
                if (payload instanceof PlayerInfo) {
                    PlayerInfo info = (PlayerInfo) payload;

                    // A zero duration is skipped. While the user drags the seek bar, playback
                    // updates do not move the thumb or the labels, so they do not fight the user's
                    // input.
                    if (info.duration != 0) {
                        if (!playerHolder.dragging) {
                            // 1000 matches the scale of progressBarValue. For example, position
                            // 30000 with duration 120000 gives progress 250, a quarter of the bar.
                            playerHolder.seekBar.setMax(1000);
                            playerHolder.seekBar.setProgress(progressBarValue(info.position, info.duration));
                            playerHolder.durationText.setText(stringForTime(info.duration));
                            playerHolder.positionText.setText(stringForTime(info.position));
                        }
                    }
                } else if (payload instanceof Long) { // dragging
                    // During a drag only the position label follows the value, passed to
                    // stringForTime as it is; the seek bar itself is left to the user.
                    Long pos_dur = (Long)payload;
                    playerHolder.positionText.setText(stringForTime(pos_dur));
                }
            }
        }
    }

    /**
     * Created lazily by stringForTime and reused across calls; the formatter writes into
     * formatBuilder.
     */
    public StringBuilder formatBuilder;
    public Formatter formatter;

    /**
     * Returns the position in thousandths of the duration, or 0 when the duration is unset or
     * zero. For example, 45000 of 90000 gives 500.
     */
    private int progressBarValue(long position, long duration) {
        // -9223372036854775807L marks an unset time
        if (duration != -9223372036854775807L) {
            if (duration != 0) {
                long pos = 1000L * position / duration;
                return (int) pos;
            }
        }
        return 0;
    }

    /**
     * Adding 500 before dividing rounds to the nearest second. For example, 65499 ms gives 65 s,
     * shown as "01:05", and 3725400 ms gives 3725 s, shown as "1:02:05". Hours appear only when
     * non-zero.
     */
    private String stringForTime(long timeMs) {
        if (formatBuilder == null) {
            formatBuilder = new StringBuilder();
        }
        if (formatter == null) {
            formatter = new Formatter(formatBuilder, Locale.getDefault());
        }
        if (timeMs == -9223372036854775807L) {
            timeMs = 0;
        }
        long totalSeconds = (timeMs + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        // The shared formatter appends to formatBuilder, so the builder is cleared first or
        // earlier results would be returned with the new one.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Both views are removed and added again so that a always comes before b. Each gets zero width
     * with weights weight and 1 - weight, so the LinearLayout divides its width by those shares;
     * 0.3 gives a 30 and b 70 percent.
     */
    @SuppressWarnings("deprecation")
    private void setSize(LinearLayout l, View a, View b, float weight) {
        l.removeView(a);
        l.removeView(b);
        LinearLayout.LayoutParams g1 = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                weight);
        a.setLayoutParams(g1);
        l.addView(a);
        LinearLayout.LayoutParams g2 = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1 - weight);
        b.setLayoutParams(g2);
        l.addView(b);
    }

    /**
     * 0 when the slot was not booked, so RecyclerView binds nothing and the methods that read
     * mModel are not reached through binding.
     */
    @Override
    public int getItemCount() {
        if (mModel != null) {
            return mModel.getClipCount();
        }
        return 0;
    }

    /**
     * The type comes from getItemViewType: 0 is a clip card, 1 the provider list, 2 the player, 3
     * an ad and anything else the empty card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // to inflate the layout and initialize the holder
            if (type == 0) {
                View v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.card_clip, parent, false);

                ClipObjectHolder dataObjectHolder = new ClipObjectHolder(v);
                // add a click listener for the card
                if (mClickListener != null) {
                    dataObjectHolder.setMyClickListener(mClickListener.get());
                }
                return dataObjectHolder;
            } else if (type == 1) {
                View v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.card_provider_list, parent, false);

                ClipProviderObjectHolder dataObjectHolder = new ClipProviderObjectHolder(v, mFragment.get());
                if (mProviderClickListener != null) {
                    dataObjectHolder.setProviderClickedCallback(mProviderClickListener.get());
                }
                return dataObjectHolder;
            } else if (type == 2) {
                View v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.card_clip_player, parent, false);

                ClipPlayerObjectHolder dataObjectHolder = new ClipPlayerObjectHolder(v);
                // The player card gets the audio service as its click listener only when the
                // service is already bound at creation time.
                if (mAudioService != null) {
                    dataObjectHolder.setMyClickListener(mAudioService);
                }

                return dataObjectHolder;
            } else if (type == 3) {
                // The ad card has three outcomes: the fragment's MMA ad view inside card_clip_ad,
                // a parallax banner when there is no ad view, or a bare card_clip_ad when the
                // fragment is gone.
                ViewGroup cardView = null;
                Fragment f = mFragment.get();
                if (f != null) {
                    DisplayAdManager.ShowableAdInfo ad = DisplayAdManager.getInstance().getAdForFragment(f, DisplayAdManager.Type.MMA);
                    if (ad != null && ad.getView() != null) {
                        cardView = (ViewGroup) LayoutInflater.from(parent.getContext()).
                                inflate(R.layout.card_clip_ad, parent, false);
                        ViewGroup adSpace = (ViewGroup) cardView.findViewById(R.id.topLayout);
                        if (adSpace != null) {
                            ViewGroup.LayoutParams layoutParams = null;
                            View adView = ad.getView();
                            // Any earlier content is cleared and the ad view is centred both ways
                            // in the RelativeLayout slot.
                            adSpace.removeAllViews();
                            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_VERTICAL);
                            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_HORIZONTAL);
                            // The background is made transparent, and below API 21 the ad view is
                            // drawn with a software layer.
                            adView.setBackgroundColor(0);
                            if (Build.VERSION.SDK_INT < 21) {
                                adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            }
                            adSpace.addView(adView, layoutParams);
                            adView.requestFocus();
                        }
                    } else {
                        // AppConfiguration fills the parallax layout for this fragment.
                        cardView = (ViewGroup) LayoutInflater.from(parent.getContext()).
                                inflate(R.layout.parallax_banner_ad, parent, false);

                        tv.privotia.android.api.AppConfiguration.getInstance().setParallaxView(cardView, f);
                    }
                }

                // cardView is still null here only when the fragment reference has been cleared.
                if (cardView == null) {
                    // fallback card without an ad
                    cardView = (ViewGroup) LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.card_clip_ad, parent, false);
                }

                ClipAdObjectHolder dataObjectHolder = new ClipAdObjectHolder(cardView);
                return dataObjectHolder;
            } else { // type 4: empty card
                ViewGroup cardView = (ViewGroup) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.card_clip_last_empty, parent, false);

                EmptyObjectHolder dataObjectHolder = new EmptyObjectHolder(cardView);
                return dataObjectHolder;
            }
        }

    /**
     * Stored weakly and applied only to clip holders created after this call.
     */
    public void setClickListener(ClipObjectHolder.MyClickListener clickListener) {
        mClickListener = new WeakReference<>(clickListener);
    }

    /**
     * Same as setClickListener: weak, and applied only to provider holders created later.
     */
    public void setProviderClickListener(ClipProviderObjectHolder.ProviderClickedListener providerClickListener) {
        mProviderClickListener = new WeakReference<>(providerClickListener);

    }

    /**
     * These lifecycle callbacks do not change what the list shows, so they are left empty.
     */
    @Override
    public void onConnectionPrepared() {}

    @Override
    public void onPlaylistParsingStarted() {}

    @Override
    public void onDownloadPrepareStart() {}

    @Override
    public void onDownloadStart() {}

    @Override
    public void onPrepared() {}

    @Override
    public void onDownloadStop() {}

    @Override
    public void onEntryAdded(String entryId, int position) {}

    /**
     * Play, select and state events all just refresh the card of that entry.
     */
    @Override
    public void onEntryPlay(String entryId) {
        onClipChanged(entryId);
    }

    @Override
    public void onEntrySelect(String entryId) {
        onClipChanged(entryId);
    }

    @Override
    public void onEntryState(String entryId) {
        onClipChanged(entryId);
    }

    /**
     * Time of the last accepted progress update, shared by all entries of this adapter.
     */
    public long lastUpdateTime;

    @Override
    public void onBytesTransfered(Entry entry, long bytesTransferred, long contentLength, long deltaTransfered) {
        // Throttles repaints: any progress callback within 500 ms of the last accepted one is
        // dropped, whichever entry it is for.
        if (System.currentTimeMillis() - lastUpdateTime < 500) {
            return;
        }

        // The entry's local URL is the key that Cache and onClipChanged use for the clip.
        Clip clip = Cache.getClipFromEntryId(entry.getLocalUrl());

        if (clip != null && clip.getSlotId() != null) {
            if (clip.getSlotId().equals(mSlotId)) {
                // The timestamp moves only for clips of this slot, so progress from other slots
                // does not block updates here.
                lastUpdateTime = System.currentTimeMillis();
                long percent = 0;
                // For example, 3000000 of 12000000 bytes gives 25, shown as "25%". A zero length
                // leaves 0, and values above 100 are clamped to 100.
                if (contentLength != 0) {
                    percent = bytesTransferred * 100 / contentLength;
                }

                long realPercent = (percent > 100) ? 100 : percent;
                String string = "" + realPercent + "%";
                onClipChanged(entry.getLocalUrl(), string);
            }
        }
    }

    /**
     * A full refresh, without a payload, so the card shows its new stored download state.
     */
    @Override
    public void onDownloadFinished(Entry entry) {
        onClipChanged(entry.getLocalUrl());
    }





    /**
     * Refreshes the card so its state can switch to NotLoadedNoSpace.
     */
    @Override
    public void onDownloadFileNoSpace(Entry entry) {
        onClipChanged(entry.getLocalUrl());
        onClipChanged(entry.getLocalUrl());
    }

    @Override
    public void onEntriesDeleted() {
        // all entries deleted
    }

    /**
     * Marks the clip for manual download in Cache, repaints its card and asks the
     * DownloadController to act on the change.
     */
    public void setClipManualDownload(int position) {
        ClipData clip = mModel.getClip(position);
        if (clip != null) {
            if (clip.getClip() != null) {
                Cache.setManualDownload(clip.getClip());
                notifyItemChanged(position);
                DownloadController.getDownloadController().startManualDownloadForUpdate();
            }
        }
    }

    /**
     * The clip leaves storage but its card stays, so the item is only repainted.
     */
    public void removeClipFromCard(int position) {
        ClipData clip = mModel.getClip(position);
        if (clip != null) {
            Cache.removeClipFromCard(clip.getClip(), false);
            notifyItemChanged(position);
            DownloadController.getDownloadController().startManualDownloadForUpdate();
        }
    }

    /**
     * The model entry is deleted before notifyItemRemoved so that getItemCount already matches the
     * removal when RecyclerView checks it.
     */
    public void removeClipFromCardAndHide(int position) {
        ClipData clip = mModel.getClip(position);
        if (clip != null) {
            mModel.deleteClip(position);
            Cache.removeClip(clip.getClip(), false, true);
            notifyItemRemoved(position);
            DownloadController.getDownloadController().startManualDownloadForUpdate();
        }
    }

    /**
     * Restarts the download update first and then redraws every card.
     */
    public void onClipsChanged() {
        DownloadController.getDownloadController().startManualDownloadForUpdate();
        notifyDataSetChanged();
    }

    /**
     * Returns an empty string when there is no clip at that position.
     */
    public String getClipTitle(int position) {
        ClipData clip = mModel.getClip(position);
        if (clip != null) {
            return clip.getTitle();
        }
        return "";
    }

    /**
     * Returns null when the slot was not booked and no model exists.
     */
    public String getClipId(int position) {
        if (mModel != null) {
            return mModel.getClip(position).getId();
        }
        return null;
    }
    /**
     * Set only in onServiceConnected when the service is playing, and cleared on disconnect or by
     * unbindAudioService.
     */
    public AudioService mAudioService;
    public ServiceConnection mServiceConnection;

    @Override
    public void onBookmark(Clip clip) {
        // ignore
    }

    /**
     * The player card can only sit at position 0, so the drag value is sent there as a Long
     * payload, which onBindViewHolder shows as position text.
     */
    @Override
    public void onUserChanging(long sec) {
        if (mModel.getClipCount() > 0) {
            ClipData clip = mModel.getClip(0);
            if (clip.isPlayer()) {
                notifyItemChanged(0, Long.valueOf(sec));
            }
        }
    }

    /**
     * Only events for this slot are handled. addPlayer reports Inserting when the player card is
     * new, so the item is inserted at 0, and Inserted when it already exists, so it gets a
     * PlayerInfo payload. When playback stops, the player card at 0 is removed and the clip that
     * was playing is repainted at its position in the model.
     */
    @Override
    public void onPlayerStateChanged(boolean isInPlayMode, String slotId, String entryId, long position, long duration) {
        if (mSlotId != null && mSlotId.equals(slotId)) {
            if (mModel != null) {


                if (isInPlayMode) {
                    switch (mModel.addPlayer(entryId)) {
                        case Inserting:
                            notifyItemInserted(0);
                            break;
                        case Inserted:
                            notifyItemChanged(0, new PlayerInfo(position, duration));
                            break;
                        default:
                            break;

                    }
                } else {// audio service stopped
                    if (mModel.removePlayer(entryId)) {
                        notifyItemRemoved(0);
                        int pos = mModel.getClipPosition(entryId);
                        if (pos >= 0) {// refresh the clip that was playing
                            notifyItemChanged(pos);
                        }
                    }

                }
            }
        }
    }

    /**
     * force skips the hasPlayer check. BIND_WAIVE_PRIORITY keeps this binding from raising the
     * service's process priority.
     */
    public void bindAudioService(boolean force) {

        if (force || AudioService.hasPlayer()) {
            ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    AudioService.LocalBinder serviceBinder = (AudioService.LocalBinder) binder;
                    AudioService audioService = serviceBinder.getService();

                    // The connection is kept only while the service is playing; a service found
                    // idle is unbound at once, so mServiceConnection is never set for it.
                    if (audioService.isPlaying()) {
                        mAudioService = audioService;
                        mAudioService.setListener(ClipAdapter.this);
                        mServiceConnection = this;
                        // A full refresh lets the cards see the newly bound service.
                        ClipAdapter.this.notifyDataSetChanged();
                    } else { // we might have finished just before we could bind
                        App.getInstance().getApplicationContext().unbindService(this);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    mAudioService = null;
                    mServiceConnection = null;
                }
            };

            App.getInstance().getApplicationContext().bindService(new Intent(App.getInstance().getApplicationContext(), AudioService.class), serviceConnection, Context.BIND_WAIVE_PRIORITY);
        }
    }

    /**
     * Does nothing unless a playing service was bound; clearing both fields afterwards makes a
     * second call a no-op.
     */
    public void unbindAudioService() {
        if (mServiceConnection != null) {
            App.getInstance().getApplicationContext().unbindService(mServiceConnection);
            mServiceConnection = null;
            mAudioService = null;
        }
    }

    /**
     * Computed without payloads, so it reflects the stored download state. Returns None when there
     * is no clip.
     */
    public ClipData.ClipActionState getAction(int absoluteAdapterPosition) {
        ClipData clip = mModel.getClip(absoluteAdapterPosition);
        if (clip != null) {
            return clip.getAction(clip.getDownloadState(null));
        }
        return ClipData.ClipActionState.None;
    }

    /**
     * Posted to the main handler because the whole list may have changed.
     */
    @Override
    public void onPlaylistParsingFinished(boolean changed) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }


    /**
     * -1 when there is no model; otherwise the model's own answer.
     */
    public int getFirstLoadedClipPos() {
        return mModel == null ? -1 : mModel.getFirstLoadedClipPos();
    }

    /**
     * The flag is always stored, but an existing model gets it only in an instant app.
     */
    public void setShowProvider() {
        mShowProvider = true;
        if (mModel != null && InstantAppHelper.isInstantApp()) {
            mModel.setShowProvider(mShowProvider);
            notifyDataSetChanged();
        }
    }

    /**
     * removeAd returns the removed position or a negative value, and only a real removal is
     * notified.
     */
    public void hideAd() {
        if (mModel.getClipCount() > 0) {
            int position = mModel.removeAd();
            if (position >= 0) {
                notifyItemRemoved(position);
            }
        }
    }

    /**
     * addAd returns the inserted position or a negative value; as in hideAd, nothing is notified
     * when the model has no clips.
     */
    public void showAd() {
        if (mModel.getClipCount() > 0) {
            int position = mModel.addAd();
            if (position >= 0) {
                notifyItemInserted(position);
            }
       }
    }
}
