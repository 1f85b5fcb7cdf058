/*
 * Mirrors the signed-in user's slot program at /user-slots/<uid> in the realtime database. A value
 * listener keeps mProgramData equal to the remote node. saveProgram writes the cached slots when
 * the cache is in step with the remote copy, and updateCacheWithRemoteValues copies a newer remote
 * copy into the cache. Both compare ChangeDate with the last sync time stored in preferences: with
 * 1000 stored, a remote 1000 allows a save, while a remote 1500 blocks saving and is applied to
 * the cache, after which 1500 is stored.
 */
package tv.privotia.android.core.data.program;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.PreferenceManager;

public class FirebaseRemoteDataProgram extends RemoteDataProgram {
    /**
     * Built when the class loads, so the constructor's initDb runs then; the getter below retries
     * if no user was found at that point.
     */
    public static FirebaseRemoteDataProgram instance = new FirebaseRemoteDataProgram();
    public static final String PATH = "user-slots";

    public DatabaseReference mDatabase;

    public boolean mInitialized = false;
    public String mUserId;
    public ProgramData mProgramData;

    public FirebaseRemoteDataProgram() {
        if (InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseDatabase))
            { initDb(); }
        else {
            // Without database support there is nothing to load, so it counts as initialized and
            // the getter never retries.
            mInitialized = true;
        }
    }

    public static FirebaseRemoteDataProgram getFirebaseRemoteDataProgramInstance() {
        // With no signed-in user, initDb leaves mDatabase null and mInitialized false, so each
        // call retries until a user is present.
        if (instance.mDatabase == null && !instance.mInitialized) {
            if (InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseDatabase))
                { instance.initDb(); }
            else {
                instance.mInitialized = true;
            }
        }

        return instance;
    }

    private void initDb() {
        FirebaseUser user = null;
        // Only apps with login look up the Firebase user; otherwise mDatabase stays null and no
        // remote sync takes place.
        if(AppConfiguration.getInstance().hasLogin()) {
            user = FirebaseAuth.getInstance().getCurrentUser();
        }
        if (user != null) {
            mUserId = user.getUid();
            mDatabase = FirebaseDatabase.getInstance().getReference("/" + PATH + "/" + mUserId);
        }
        loadProgram();
    }

    private void loadProgram() {
        if (mDatabase != null) {
            ValueEventListener postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // The whole node is mapped first, then the Program/<slotId>/Clips/<clipId>
                        // children are walked and filled in through ProgramData.add and
                        // SlotData.add.
                        mProgramData = dataSnapshot.getValue(ProgramData.class);

                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            if ("Program".equals(child.getKey())) {
                                for (DataSnapshot bigChild : child.getChildren()) {
                                    SlotData slotData = mProgramData.add(bigChild.getKey(), bigChild.getValue(SlotData.class));
                                    for (DataSnapshot smallchild : bigChild.getChildren()) {
                                        if ("Clips".equals(smallchild.getKey())) {
                                            for (DataSnapshot mediumChild : smallchild.getChildren()) {
                                                ClipData clipData = mediumChild.getValue(ClipData.class);
                                                slotData.add(mediumChild.getKey(), clipData);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Set even when the node does not exist yet, so a first save can create it;
                    // the listener stays attached, so each remote change rereads the data.
                    mInitialized = true;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            mDatabase.addValueEventListener(postListener);
        }
    }

    @Override
    public void saveProgram() {
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseDatabase))
            {return;}

        // only save after the remote data was loaded
        if(mInitialized) {
            try {
                // check, cache is in sync with remote data
                if (mProgramData == null || mProgramData.ChangeDate == PreferenceManager.getKeyLastRemoteProgramSync()) {
                    ProgramData newdata = new ProgramData(Cache.getSlots());
                    // equals ignores ChangeDate, so only changed slot data causes a write.
                    if (!newdata.equals(mProgramData)) {
                        mProgramData = newdata;
                        // Storing the new ChangeDate before writing makes the value echoed back
                        // through the listener equal the last sync time, so it is not applied to
                        // the cache again.
                        PreferenceManager.setKeyLastRemoteProgramSync(mProgramData.ChangeDate);
                        Map<String, Object> obj = mProgramData.toMap();
                        mDatabase.setValue(obj);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateCacheWithRemoteValues() {
        // Strictly greater, so data this device wrote itself is skipped.
        if(mInitialized && mProgramData != null && mProgramData.ChangeDate > PreferenceManager.getKeyLastRemoteProgramSync()) {
            PreferenceManager.setKeyLastRemoteProgramSync(mProgramData.ChangeDate);
            for (String slotId : mProgramData.Program.keySet()) {
                SlotData slot = mProgramData.Program.get(slotId);
                Cache.updateSlot(slotId, slot.LastViewed, slot.Pos, slot.createUdateSet());
            }
        }
    }
}
