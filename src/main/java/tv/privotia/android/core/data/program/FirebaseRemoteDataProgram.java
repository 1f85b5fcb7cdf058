package tv.privotia.android.core.data.program;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import d.d.c.l.b_2;
import d.d.c.l.c_2;
import d.d.c.l.e_2;
import d.d.c.l.g_2;
import d.d.c.l.o;

import java.util.Map;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.PreferenceManager;

/**
 * Keeps the signed-in user's program under "user-slots/<userId>" and syncs it with the local cache
 * by comparing ChangeDate with the last stored sync date.
 */
public class FirebaseRemoteDataProgram extends RemoteDataProgram {
    public static FirebaseRemoteDataProgram instance = new FirebaseRemoteDataProgram();
    public static final String PATH = "user-slots";

    public e_2 mDatabase;

    public boolean mInitialized = false;
    public String mUserId;
    public ProgramData mProgramData;

    public FirebaseRemoteDataProgram() {
        if (InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseDatabase))
            { initDb(); }
        else {
            mInitialized = true;
        }
    }

    public static FirebaseRemoteDataProgram getFirebaseRemoteDataProgramInstance() {
        // Without a login no database reference is made and mInitialized stays false, so each call
        // retries until a user is available.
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
        if(AppConfiguration.getInstance().hasLogin()) {
            user = FirebaseAuth.getInstance().a();
        }
        if (user != null) {
            mUserId = user.k0();
            mDatabase = g_2.b().b("/" + PATH + "/" + mUserId);
        }
        loadProgram();
    }

    private void loadProgram() {
        if (mDatabase != null) {
            // Nested children are read by hand: each child under "Program" becomes a slot, and
            // each child under a slot's "Clips" node becomes a ClipData of that slot.
            o postListener = new o() {
                @Override
                public void onDataChange(b_2 dataSnapshot) {
                    if (dataSnapshot.a()) {
                        mProgramData = dataSnapshot.a(ProgramData.class);

                        for (b_2 child : dataSnapshot.b()) {
                            if ("Program".equals(child.c())) {
                                for (b_2 bigChild : child.b()) {
                                    SlotData slotData = mProgramData.add(bigChild.c(), bigChild.a(SlotData.class));
                                    for (b_2 smallchild : bigChild.b()) {
                                        if ("Clips".equals(smallchild.c())) {
                                            for (b_2 mediumChild : smallchild.b()) {
                                                ClipData clipData = mediumChild.a(ClipData.class);
                                                slotData.add(mediumChild.c(), clipData);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Set whatever the snapshot held, so an absent user node still allows the
                    // first save.
                    mInitialized = true;
                }

                @Override
                public void onCancelled(c_2 databaseError) {
                }
            };
            mDatabase.a(postListener);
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
                    // ProgramData.equals ignores ChangeDate, so only slot changes cause a write.
                    if (!newdata.equals(mProgramData)) {
                        mProgramData = newdata;
                        // Stored before the write is issued, so the remote ChangeDate and the
                        // local sync date match for the next save.
                        PreferenceManager.setKeyLastRemoteProgramSync(mProgramData.ChangeDate);
                        Map<String, Object> obj = mProgramData.toMap();
                        mDatabase.a(obj);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateCacheWithRemoteValues() {
        // Applied only when the remote date is newer; the stored date is updated first, so the
        // same remote state is applied at most once.
        if(mInitialized && mProgramData != null && mProgramData.ChangeDate > PreferenceManager.getKeyLastRemoteProgramSync()) {
            PreferenceManager.setKeyLastRemoteProgramSync(mProgramData.ChangeDate);
            for (String slotId : mProgramData.Program.keySet()) {
                SlotData slot = mProgramData.Program.get(slotId);
                Cache.updateSlot(slotId, slot.LastViewed, slot.Pos, slot.createUdateSet());
            }
        }
    }
}
