/*
 * Keeps one shared, live list of flipper entries in step with a node of the Firebase realtime
 * database and reports each change to registered listeners. The first getInstance call on a device
 * that supports the database builds the node path from the language and the remotely configured
 * flipper name. It then attaches a child listener and registers for config and recommendation
 * callbacks. Child events add, update or remove entries in mFlipper. A new flipper name or a
 * language change switches to another node, keeps the old entries as a backup until new ones
 * arrive, and tells listeners to reload.
 */
package tv.privotia.android.core.data.flipper;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Locale;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.gui.util.WeakList;
import tv.privotia.android.playlist.data.RecommendationHelper;

public class RemoteFlipperData implements RemoteConfig.OnConfigFetchedListener, RecommendationHelper.RecommendationLoaderCallback {
    public static final String SUBPATH = "flipper_v2";

    public interface OnFlipperChangedListener {
        void onFlipperChanged(RemoteFlipperData flipper, String flipperName);

        void onFlipperEntryAdded(String flipperName, FlipperEntryData entry, int position);
        void onFlipperEntryChanged(String flipperName, FlipperEntryData entry, int position);
        void onFlipperEntryRemoved(String flipperName, String flipperEntryId);
    }

    public WeakList<OnFlipperChangedListener> mListener = new WeakList<>();

    public DatabaseReference mDatabase;
    public ChildEventListener mChildEventListener;

    /**
     * Entries in the order the database reported them; positions passed to listeners are indexes
     * into this list.
     */
    public final ArrayList<FlipperEntryData> mFlipper = new ArrayList<>();
    /**
     * Copy of the last non-empty list, served by getFlipper while mFlipper is empty after a switch
     * of node.
     */
    public final ArrayList<FlipperEntryData> mBackupFlipper = new ArrayList<>();
    /**
     * Empty until initDb reads the configured name; onConfigFetched compares against it to detect
     * a switch.
     */
    public String mFlipperName = "";

    public static final RemoteFlipperData instance = new RemoteFlipperData();

    private void addOnFlipperChangedListener(OnFlipperChangedListener listener) {
        mListener.add(listener);
    }

    private void backupFlipper() {
        // Only a non-empty list overwrites the backup, so two switches before any entry arrives
        // keep the older entries instead of an empty backup.
        if (mFlipper.size() > 0) {
            mBackupFlipper.clear();
            mBackupFlipper.addAll(mFlipper);
        }
    }

    /**
     * returns the correct path to the flipper node in the firebase realtime database
     */
    private String computePath() {
        // In a multi-language app on a French device with FR among the supported languages this
        // yields flipper_v2/FR; a German device, or an English one without EN support, yields
        // flipper_v2.
        String language = Locale.getDefault().getLanguage().toUpperCase();
        if (AppConfiguration.getInstance().isMultiLanguage() &&
                !"DE".equals(language) &&
                RemoteConfig.getInstance().getSupportedLanguages().contains(language)) {
            // NOTE: the json of the flipper data is located at /<SUBPATH>/<LANGUAGE_ABBR>/<Flipper_NAME>
            return SUBPATH + "/" + language;
        }
        // German and unsupported languages use the flipper directly below /<SUBPATH>
        return SUBPATH;
    }

    private void fireOnFlipperChanged() {
        mListener.call(new WeakList.RunnableCallback<OnFlipperChangedListener>() {
            @Override
            public void run(OnFlipperChangedListener listener) {
                listener.onFlipperChanged(RemoteFlipperData.this, mFlipperName);
            }
        });
    }

    private void fireOnFlipperEntryAdded(String flipperName, FlipperEntryData entry, int position) {
        mListener.call(new WeakList.RunnableCallback<OnFlipperChangedListener>() {
            @Override
            public void run(OnFlipperChangedListener listener) {
                listener.onFlipperEntryAdded(flipperName, entry, position);
            }
        });
    }

    private void fireOnFlipperEntryChanged(String flipperName, FlipperEntryData entry, int position) {
        mListener.call(new WeakList.RunnableCallback<OnFlipperChangedListener>() {
            @Override
            public void run(OnFlipperChangedListener listener) {
                listener.onFlipperEntryChanged(flipperName, entry, position);
            }
        });
    }

    private void fireOnFlipperEntryRemoved(String flipperName, String flipperEntryId) {
        mListener.call(new WeakList.RunnableCallback<OnFlipperChangedListener>() {
            @Override
            public void run(OnFlipperChangedListener listener) {
                listener.onFlipperEntryRemoved(flipperName, flipperEntryId);
            }
        });
    }

    public static RemoteFlipperData getInstance() {
        return getInstanceAndAddListener(null);
    }

    /**
     * Registers the listener if one is given, then initializes the database connection when the
     * platform supports it; on later calls initDb only rechecks the flipper name.
     */
    public static RemoteFlipperData getInstanceAndAddListener(OnFlipperChangedListener listener) {
        if (listener != null) {
            instance.addOnFlipperChangedListener(listener);
        }

        if (InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseDatabase)) {
            instance.initDb();
        }

        return instance;
    }

    /**
     * Synchronized so that concurrent first calls build the reference and attach the child
     * listener once.
     */
    private synchronized void initDb() {
        if (mDatabase == null) {
            mFlipperName = RemoteConfig.getInstance().getFlipperName();
            mDatabase = FirebaseDatabase.getInstance().getReference("/" + computePath() + "/" + mFlipperName);
            loadFlipper();
            // Registered after loading, so a later config fetch with a different name goes through
            // onConfigFetched and switches the node.
            RemoteConfig.getInstance().addOnConfigFetchedListener(this);

            RecommendationHelper.getInstance().setRecommendationLoaderCallback(this);
            RecommendationHelper.getInstance().checkAndSetRommendationSlides();
        } else {
            // already initialized, reload if the flipper name has changed
            onConfigFetched(RemoteConfig.getInstance());
        }
    }

    /**
     * requests the entries for the used flipper
     */
    private void loadFlipper() {
        // Detaches the previous child listener, so one listener from this object feeds mFlipper at
        // a time; otherwise entries would be added twice.
        if (mChildEventListener != null && mDatabase != null)
            {mDatabase.removeEventListener(mChildEventListener);}

        // Attach a listener to read the data
        mChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChild) {
                // A new entry has been added, add it to the flipper list
                try {
                    // If mapping or setId throws, the entry is dropped and no listener hears of
                    // it.
                    FlipperEntryData flipperEntry = dataSnapshot.getValue(FlipperEntryData.class);
                    flipperEntry.setId(dataSnapshot.getKey());
                    mFlipper.add(flipperEntry);
                    // The position passed is the new entry's index, e.g. 2 when the third
                    // entry arrives.
                    fireOnFlipperEntryAdded(mFlipperName, flipperEntry, mFlipper.size() - 1);

                } catch (Exception e) {
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChild) {
                try {
                    // Finds the entry by id and updates it in place, so its position stays the
                    // same; if update throws, the search moves on to later entries.
                    for (int i = 0, n = mFlipper.size(); i < n; i++) {
                        FlipperEntryData flipperEntry = mFlipper.get(i);
                        if (flipperEntry.getId().equals(snapshot.getKey())) {
                            try {
                                flipperEntry.update(snapshot.getValue(FlipperEntryData.class));
                                fireOnFlipperEntryChanged(mFlipperName, flipperEntry, i);
                                break;
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }


            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                int i = 0;
                // The break right after remove ends the for-each before its iterator runs again,
                // which would otherwise throw ConcurrentModificationException.
                for(FlipperEntryData flipperEntry : mFlipper) {
                    if(flipperEntry.getId().equals(snapshot.getKey())) {
                        mFlipper.remove(i);
                        fireOnFlipperEntryRemoved(mFlipperName, flipperEntry.getId());
                        break;
                    }
                    i++;
                }
            }

            // Moves are ignored, so mFlipper keeps arrival order after a child is reordered in the
            // database.
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChild) {
                //ignore this
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        };

        // Attaching makes Firebase call onChildAdded once for each existing child, then for each
        // later addition.
        mDatabase.addChildEventListener(mChildEventListener);
    }

    /**
     * Falls back to the backup while the live list is empty, for example right after a node switch
     * and before the first onChildAdded, so callers still see the previous entries.
     */
    public ArrayList<FlipperEntryData> getFlipper() {
        if (mFlipper.size() > 0)
            {return mFlipper;}
        else
            {return mBackupFlipper;}
    }

    public String getFlipperName() {
        return mFlipperName;
    }

    @Override
    public void onConfigFetched(RemoteConfig remoteData) {
        if(!mFlipperName.equals(RemoteConfig.getInstance().getFlipperName())) {
            mFlipperName = RemoteConfig.getInstance().getFlipperName();

            if(mDatabase!=null) {
                mDatabase.removeEventListener(mChildEventListener);
                mDatabase = null;
            }
            mDatabase = FirebaseDatabase.getInstance().getReference("/" + computePath() + "/" + mFlipperName);

            backupFlipper();
            mFlipper.clear();
            loadFlipper();
            fireOnFlipperChanged();
        }
    }

    /**
     * Rebuilds whether or not the name changed, because computePath depends on the device language
     * and the node may differ even with the same flipper name.
     */
    public void onLanguageChanged() {
        mFlipperName = RemoteConfig.getInstance().getFlipperName();

        if(mDatabase!=null) {
            mDatabase.removeEventListener(mChildEventListener);
            mDatabase = null;
        }
        mDatabase = FirebaseDatabase.getInstance().getReference("/" + computePath() + "/" + mFlipperName);

        backupFlipper();
        mFlipper.clear();
        loadFlipper();
        fireOnFlipperChanged();
    }

    @Override
    public void onRecommendationLoaded() {
        fireOnFlipperChanged();
    }
}
