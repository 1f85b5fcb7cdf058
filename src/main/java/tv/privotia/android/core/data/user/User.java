/*
 * Keeps one process-wide User that mirrors the record at user-data/<userId> in Firebase Realtime
 * Database and writes local changes back to it. getInstance creates the instance and starts
 * loadData, which attaches a value listener. When a snapshot arrives, the listener fills
 * mUserData, sets mInitialized, applies any pid queued by onLoggedIn and calls the registered
 * listeners. Callers that ask before then are queued; later callers are answered at once. Every
 * setter first creates a UserData stamped with the current time if none exists, then writes the
 * whole record.
 */
package tv.privotia.android.core.data.user;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

import tv.privotia.android.gui.App;
import tv.privotia.android.gui.util.WeakList;
import tv.privotia.android.playlist.data.Cache;

public class User {
  public static final String TAG = "REMOTE_USER";
  public static final String PATH = "user-data";
  /**
   * Assigned only while null by createInstance and getInstance, so the first userId passed wins
   * and later ids are ignored.
   */
  public static User instance = null;

  /**
   * Callers waiting for the remote data; fireOnUserChanged calls each of them through
   * WeakList.call.
   */
  public WeakList<OnUserChangedListener> mListener = new WeakList<OnUserChangedListener>();

  public String mUserId = null;
  public UserData mUserData = null;
  public DatabaseReference mDatabase = null;
  /**
   * Becomes true after the first onDataChange, whether or not a record existed; onCancelled leaves
   * it unchanged.
   */
  public boolean mInitialized = false;
  public String mPendingPid = null; // set by onLoggedIn while the remote data is still loading

  public static interface OnUserChangedListener {
    public void onUserChanged(User user);
  }

  private void addOnUserChangedListener(OnUserChangedListener listener) {
    mListener.add(listener);
  }

  private void fireOnUserChanged() {
    WeakList.RunnableCallback<OnUserChangedListener> perform =
        new WeakList.RunnableCallback<OnUserChangedListener>() {
          public void run(OnUserChangedListener rl) {
            rl.onUserChanged(User.this);
          }
        };
    mListener.call(perform);
  }

  public static User createInstance(String userId, String pid) {
    if (instance == null) {
      instance = new User(userId, pid);
    }
    return instance;
  }

  /**
   * Three cases. With no instance yet, it creates one, queues the listener and starts loading. If
   * the instance's data has not arrived, it only queues the listener. Otherwise it calls the
   * listener at once on the calling thread.
   */
  public static User getInstance(String userId, OnUserChangedListener listener) {
    if (instance == null) {
      instance = new User(userId);
      if (listener != null) {
        instance.addOnUserChangedListener(listener);
      }
      instance.loadData();
    } else if (instance.mUserData == null && !instance.mInitialized) {
      instance.addOnUserChangedListener(listener);
    } else if (listener != null) {
      listener.onUserChanged(instance);
    }

    return instance;
  }

  public static void requestInstance(String userId, OnUserChangedListener listener) {
    getInstance(userId, listener);
  }

  private void loadData() {
    if (mDatabase != null) {
      String s = "requesting user data, mUserId: " + mUserId;
      // listen for the remote user data and notify the listeners once it arrives
      ValueEventListener databaseListener =
          new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
              // A missing record leaves mUserData as it was, which is null for an instance from
              // the one-argument constructor, but the instance is still marked initialized below
              // so callers stop waiting.
              if (dataSnapshot.exists()) {
                mUserData = dataSnapshot.getValue(UserData.class);
                String s = "onDataChange mUserId: " + mUserId + ", pid: " + mUserData.Pid;
                // Wakes one thread that may be waiting on this User's monitor for the data.
                synchronized (User.this) {
                  User.this.notify();
                }
              }
              mInitialized = true;
              // A pid queued by onLoggedIn is written only now, after the stored record has been
              // read, so setPid keeps its name, e-mail, photo and creation date. It is cleared
              // before the write so a later data change does not apply it again.
              if (mPendingPid != null) {
                String pid = mPendingPid;
                mPendingPid = null;
                setPid(pid);
              }
              fireOnUserChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
              String s = "onCancelled mUserId: " + mUserId;
              // A cancelled read still wakes a waiting thread and informs listeners, but leaves
              // mUserData and mInitialized as they were.
              synchronized (User.this) {
                User.this.notify();
              }
              fireOnUserChanged();
            }
          };
      mDatabase.addValueEventListener(databaseListener);
    }
  }

  public User(String userId) {
    this.mUserId = userId;
    this.mDatabase = FirebaseDatabase.getInstance().getReference("/" + PATH + "/" + mUserId);
  }

  /**
   * Builds a fresh record dated now and writes it at once with setValue, which replaces whatever
   * is stored at this path.
   */
  public User(String userId, String pid) {
    this.mUserId = userId;
    this.mDatabase = FirebaseDatabase.getInstance().getReference("/" + PATH + "/" + mUserId);

    mUserData = new UserData();
    mUserData.Pid = pid;
    mUserData.CreationDate = System.currentTimeMillis();
    saveUser();
  }

  private void saveUser() {
    if (mDatabase != null) {
      // The full map, null fields included, is written with setValue, so each save replaces the
      // whole stored record with the local copy instead of merging into it.
      Map<String, Object> users = mUserData.toMap();
      mDatabase.setValue(users);
    }
  }

  // for a logged in user, store the local pid in the remote user data
  public static void onLoggedIn(String userId) {
    String pid = Cache.getProps().getPid();
    // 1. get instance with data from remote
    User user = User.getInstance(userId, null);
    if (pid == null || pid.trim().length() == 0) pid = "?";

    if (user == null) {
      // 2. no instance yet, create one with the local pid
      user = User.createInstance(userId, pid);
    } else if (user.mUserData == null && !user.mInitialized) {
      // 3. remote data still loading: the pid is stored once it has arrived, so that a fresh
      // record does not overwrite the name, e-mail, photo and creation date kept there
      user.mPendingPid = pid;
    } else {
      user.setPid(pid);
    }
  }

  public String getPid() {
    if (mUserData != null) {
      return mUserData.Pid;
    }
    return null;
  }

  public String getName() {
    if (mUserData != null) {
      return mUserData.Name;
    }
    return null;
  }

  public String getEmail() {
    if (mUserData != null) {
      return mUserData.Email;
    }
    return null;
  }

  public String getPhotoUrl() {
    if (mUserData != null) {
      return mUserData.PhotoUrl;
    }
    return null;
  }

  /**
   * Like the other setters, this creates a record dated now if none has been loaded. Called before
   * the remote data arrives, its write would therefore replace the stored record; that is why
   * onLoggedIn queues the pid instead.
   */
  public void setPid(String pid) {
    if (mUserData == null) {
      mUserData = new UserData();
      mUserData.CreationDate = System.currentTimeMillis();
    }
    mUserData.Pid = pid;
    saveUser();
  }

  public void setName(String name) {
    if (mUserData == null) {
      mUserData = new UserData();
      mUserData.CreationDate = System.currentTimeMillis();
    }
    mUserData.Name = name;
    saveUser();
  }

  public void setEmail(String email) {
    if (mUserData == null) {
      mUserData = new UserData();
      mUserData.CreationDate = System.currentTimeMillis();
    }
    mUserData.Email = email;
    saveUser();
  }

  public void setPhotoUrl(String photoUrl) {
    if (mUserData == null) {
      mUserData = new UserData();
      mUserData.CreationDate = System.currentTimeMillis();
    }
    mUserData.PhotoUrl = photoUrl;
    saveUser();
  }

  /**
   * False while no data is loaded; otherwise App.isPidValid decides.
   */
  public boolean hasValidPid() {
    return mUserData != null && App.isPidValid(mUserData.Pid);
  }

  public void removeOnUserChangedListener(OnUserChangedListener listener) {
    mListener.remove(listener);
  }
}
