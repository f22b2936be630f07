/*
 * Implements the data layer on Firebase services. Remote Config supplies flags, numbers and
 * per-collection update stamps, Realtime Database holds content lists, user records and download
 * counters, Storage holds infrared configuration files, and Auth gates list loads and downloads.
 * Calls that need a session sign in lazily with the email and password last passed to
 * setCredentials or signIn, so these must be set before loading or downloading while no user is
 * signed in. Update checks compare Remote Config stamps with values kept in default
 * SharedPreferences. Download-count changes reach DownloadListeners through this object's own
 * ValueEventListener, which stays attached while at least one listener is registered.
 */
package com.draviria.apple1.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.remote.DeviceType;
import com.draviria.apple1.infrared.profile.XmlRemoteProfile;
import com.draviria.apple1.account.ChannelFiles;
import com.draviria.apple1.model.BaseItem;
import com.draviria.apple1.model.ContentItem;
import com.draviria.apple1.model.DeviceModel;
import com.draviria.apple1.model.DownloadStats;
import com.draviria.apple1.model.UserInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own ValueEventListener on the app configuration node, so onDataChange below is the
 * download-count feed that addListener and removeListener switch on and off.
 */
public class FirebaseAppRepository implements AppRepository, ValueEventListener {

  private static String KEY_INITIALIZED = "key_initialized";

  private final Context context;
  private DatabaseReference database;
  private FirebaseRemoteConfig remoteConfig;
  private FirebaseStorage storage;
  private FirebaseAuth auth;
  /**
   * Credentials for the lazy sign-in in downloadFile and loadCollection. They are set by
   * setCredentials or signIn and kept in memory only.
   */
  private String email;
  private String password;
  /**
   * Duplicates are kept, so a listener added twice is notified twice and needs two removals.
   */
  private List<DownloadListener> listeners;

  public FirebaseAppRepository(Context context) {
    this.context = context;

    database = FirebaseDatabase.getInstance().getReference();
    remoteConfig = FirebaseRemoteConfig.getInstance();
    // Defaults come from an XML resource, so the remote getters return those values before any
    // fetch has been activated.
    remoteConfig.setDefaults(R.xml.remote_config_defaults);
    storage = FirebaseStorage.getInstance();
    auth = FirebaseAuth.getInstance();
    listeners = new ArrayList<>();

    // Runs only while the preference flag is unset. It records the current remote update stamps
    // for the app, news, FAQ and video lists, so hasUpdates starts out false for them, and then
    // sets the flag. The stamps read here are whatever Remote Config holds at construction, which
    // is the defaults or the last activated values.
    if (!isInitialized()) {
      markAllCollectionsSeen();
      markInitialized();
    }
  }

  @Override
  public void fetchRemoteConfig(final VoidCallback callback) {
    // 60*60 is the cache expiry in seconds, so a fetch within one hour of the last successful one
    // is served from the cache. Values are activated before onSuccess, so getters called from the
    // callback already see them.
    remoteConfig.fetch(60*60).addOnCompleteListener(new OnCompleteListener<Void>() {
      @Override
      public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
          remoteConfig.activateFetched();
          callback.onSuccess();
        } else {
          callback.onFailure();
        }
      }
    });
  }

  @Override
  public String getRemoteString(String key) {
    return remoteConfig.getString(key);
  }

  @Override
  public void addListener(DownloadListener listener) {
    if (listener != null) {
      // Only the first listener attaches this object to the app configuration node; later ones
      // just join the list. Null is ignored.
      if (listeners.isEmpty()) {
        listeners.add(listener);
        database.child(BaseItem.DataType.TYPE_APP_CONFIGURATION.getDataName()).addValueEventListener(this);
      } else {
        this.listeners.add(listener);
      }
    }
  }

  @Override
  public void loadAppList(ListCallback<ContentItem> callback) {
    loadCollection(BaseItem.DataType.TYPE_APP, ContentItem.class, callback, "orderNo");
  }

  @Override
  public void downloadIrConfig(final DeviceType target, final DeviceModel model, final DownloadListener downloadListener, boolean incrementDownloadCount) {
    // The fetched bytes are parsed into a profile named by the model key. They then replace the
    // target's stored channel data (delete, then save) before the listener is told. An empty
    // configuration URL makes downloadFile return without calling back, so neither listener method
    // runs.
    downloadFile(model.getConfigurationURL(), new DataCallback<byte[]>() {
      @Override
      public void onDownloaded(String url, byte[] data) {
        XmlRemoteProfile profile = new XmlRemoteProfile(true);
        profile.loadFromXml(data);
        profile.setName(model.getKey());
        ChannelFiles.deleteChannelData(context, target);

        ChannelFiles.saveChannelData(context, target, data);
        downloadListener.onConfigDownloaded(target, profile);
      }
      @Override
      public void onFailure() {
        downloadListener.onFailure(target);
      }
    });
  }

  @Override
  public void downloadFile(final String url, final DataCallback<byte[]> callback) {
    // A null or empty URL returns without any callback.
    if (!TextUtils.isEmpty(url)) {
      // With no current user it first signs in with the stored credentials. A failed sign-in
      // reports onFailure and skips the download.
      if (!isSignedIn()) {
        signInWithEmail(email, password, new OnCompleteListener<AuthResult>() {
          @Override
          public void onComplete(Task<AuthResult> task) {
            if (task.isSuccessful()) {
              downloadBytes(url, callback);
            } else {
              callback.onFailure();
            }
          }
        });
      } else {
        downloadBytes(url, callback);
      }
    }
  }

  @Override
  public void checkUserAppType(final String userHash, final AuthCallback callback, final String appType) {
    if (callback != null) {
      // A missing type or hash answers false without reading the database.
      if (TextUtils.isEmpty(appType) || TextUtils.isEmpty(userHash)) {
        callback.onUserAppTypeChecked(false);
      } else {
        database.child(BaseItem.DataType.TYPE_USER.getDataName()).child(userHash).addListenerForSingleValueEvent(new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot data) {
            // A missing or childless user record answers false.
            if ((data == null) || (data.getChildrenCount() <= 0)) {
              callback.onUserAppTypeChecked(false);
            } else {
              UserInfo info = data.getValue(UserInfo.class);
              if (info != null) {
                // True only when the stored appType differs from the given one. Stored "a" with
                // appType "b" gives true, "b" with "b" gives false, and a stored null also gives
                // true. A record that maps to null gives false.
                callback.onUserAppTypeChecked(!appType.equals(info.getAppType()));
              } else {
                callback.onUserAppTypeChecked(false);
              }
            }
          }

          @Override
          public void onCancelled(DatabaseError error) {
            callback.onUserAppTypeChecked(false);
          }
        });
      }
    }
  }

  @Override
  public void setCredentials(String email, String password) {
    // Only stores the values for later lazy sign-in; it neither signs in nor checks them.
    this.email = email;
    this.password = password;
  }

  @Override
  public void signIn(String email, String password, final AuthCallback callback) {
    // An empty email or password fails at once and leaves the current session untouched.
    if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
      if (callback != null) callback.onFailure();
    } else {
      // Any current user is signed out first, so a failed attempt leaves no one signed in.
      if (auth.getCurrentUser() != null) {
        auth.signOut();
      }
      // Saved before the attempt, so later lazy sign-ins reuse them even if this attempt fails.
      this.email = email;
      this.password = password;
      signInWithEmail(email, password, new OnCompleteListener<AuthResult>() {
        @Override
        public void onComplete(Task<AuthResult> task) {
          if (callback != null) {
            if (task.isSuccessful()) {
              callback.onSuccess();
            } else {
              callback.onFailure();
            }
          }
        }
      });
    }
  }

  @Override
  public boolean isSignedIn() {
    return auth.getCurrentUser() != null;
  }

  @Override
  public boolean isEnabledFor(AdPlacement placement, String suffix) {
    // The key is the suffix followed by the enum constant's name: suffix "SHOW_" with a placement
    // named HOME reads "SHOW_HOME".
    return getRemoteBoolean(suffix + placement.name());
  }

  @Override
  public boolean hasUpdates(BaseItem.DataType dataType) {
    // Compares the local stamp under the data name (0 if never saved) with the remote stamp under
    // its upper-cased form. A saved 100 and a remote 150 gives true; once markDataSeen saves 150,
    // it gives false. A key missing from Remote Config reads as 0, so with nothing saved the
    // result is false.
    long lastSeenMs = getLongPref(dataType.getDataName(), 0);
    long lastUpdatedMs = getRemoteLong(dataType.getDataName().toUpperCase());
    return lastUpdatedMs > lastSeenMs;
  }

  @Override
  public void removeListener(DownloadListener listener) {
    // Removes one occurrence; the database listener is detached once the list is empty.
    this.listeners.remove(listener);
    if (this.listeners.isEmpty()) {
      database.child(BaseItem.DataType.TYPE_APP_CONFIGURATION.getDataName()).removeEventListener(this);
    }
  }

  @Override
  public boolean shouldShowRateDialog() {
    return getRemoteBoolean("RATE_APP_DIALOG");
  }

  @Override
  public int getRateThreshold() {
    // The remote long is narrowed to int, so a value outside the int range wraps.
    return (int)getRemoteLong("RATE_APP_DIALOG_THRESHOLD");
  }

  @Override
  public boolean hasImageProvider(String providerName) {
    // A provider "foo" reads the key "FOO_IMAGE_PROVIDER".
    return getRemoteBoolean(providerName.toUpperCase() + "_IMAGE_PROVIDER");
  }

  @Override
  public void incrementIrDownloads(final String modelKey) {
    // Runs a transaction on the model's node under the IR configuration collection. A missing
    // downloadNumber commits the node unchanged and skips the app-wide bump. A long value goes up
    // by one, so 41 becomes 42. A value that does not cast to long is left as it is, but the
    // app-wide counter is still bumped.
    database
      .child(BaseItem.DataType.TYPE_IR_CONFIGURATION.getDataName())
      .child(modelKey)
      .runTransaction(new Transaction.Handler() {
        @Override
        public Transaction.Result doTransaction(MutableData mutableData) {
          Object data = mutableData.child("downloadNumber").getValue();
          if (data == null) {
            return Transaction.success(mutableData);
          }
          try {
            long number = (long) data;
            mutableData.child("downloadNumber").setValue(number + 1);
          } catch (Exception e) {

          }
          // also bump the app-wide download counter
          incrementDownloadNumber(1);
          return Transaction.success(mutableData);
        }

        @Override
        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

        }
      });
  }

  /**
   * Uses the same transaction pattern on the app configuration node, adding amount to its
   * downloadNumber; a missing counter stays missing. A committed change reaches registered
   * listeners through onDataChange.
   */
  private void incrementDownloadNumber(final int amount) {
    database
      .child(BaseItem.DataType.TYPE_APP_CONFIGURATION.getDataName())
      .runTransaction(new Transaction.Handler() {
        @Override
        public Transaction.Result doTransaction(MutableData mutableData) {
          Object data = mutableData.child("downloadNumber").getValue();
          if (data == null) {
            return Transaction.success(mutableData);
          }
          try {
            long number = (long) data;
            mutableData.child("downloadNumber").setValue(number + amount);
          } catch (Exception e) {

          }
          return Transaction.success(mutableData);
        }

        @Override
        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

        }
      });
  }

  @Override
  public void onCancelled(DatabaseError databaseError) {

  }

  @Override
  public void onDataChange(DataSnapshot data) {
    DownloadStats downloadStats = data.getValue(DownloadStats.class);
    if (downloadStats != null) {
      for (DownloadListener listener : this.listeners) {
        listener.onDownloadCountChanged(downloadStats.getDownloadNumber());
      }
    }
  }

  /**
   * Public helpers used by the ad, rate and update checks. They read activated or default values
   * and never fetch.
   */
  public boolean getRemoteBoolean(String key) {
    return remoteConfig.getBoolean(key);
  }

  public long getRemoteLong(String key) {
    return remoteConfig.getLong(key);
  }


  @Override
  public void loadIrConfigs(ListCallback<DeviceModel> callback) {
    // IR models are ordered by manufacturer; the content lists below use orderNo.
    loadCollection(BaseItem.DataType.TYPE_IR_CONFIGURATION, DeviceModel.class, callback, "manufacturer");
  }

  @Override
  public void loadVideoList(ListCallback<ContentItem> callback) {
    loadCollection(BaseItem.DataType.TYPE_VIDEO, ContentItem.class, callback, "orderNo");
  }

  @Override
  public void loadNewsList(ListCallback<ContentItem> callback) {
    loadCollection(BaseItem.DataType.TYPE_NEWS, ContentItem.class, callback, "orderNo");
  }

  @Override
  public void loadFaqList(ListCallback<ContentItem> callback) {
    loadCollection(BaseItem.DataType.TYPE_FAQ, ContentItem.class, callback, "orderNo");
  }

  @Override
  public void markDataSeen(final BaseItem.DataType dataType) {
    // remember the remote update value so hasUpdates() reports nothing new
    long lastUpdated = getRemoteLong(dataType.getDataName().toUpperCase());
    // Stored under the plain data name while the remote key is upper-cased, which is the same pair
    // of keys that hasUpdates compares.
    saveLongPref(dataType.getDataName(), lastUpdated);
  }

  @Override
  public void saveUserProfile(String userHash, String token) {
    // Both values are required; if either is empty, nothing is written. The token is stored as
    // appType, the field checkUserAppType compares. The two fields are written by separate calls.
    if (!TextUtils.isEmpty(userHash) && !TextUtils.isEmpty(token)) {
      DatabaseReference ref = database.child(BaseItem.DataType.TYPE_USER.getDataName()).child(userHash);
      ref.child("userHash").setValue(userHash);
      ref.child("appType").setValue(token);
    }
  }

  /**
   * Raw types let one method serve every list, so callers must pass a class that matches the
   * callback's element type. Without a session it signs in lazily, and a failed sign-in reports
   * onEmpty.
   */
  private void loadCollection(final BaseItem.DataType dataType, final Class clazz, final ListCallback callback, final String orderBy) {
    if (!isSignedIn()) {
      signInWithEmail(email, password, new OnCompleteListener<AuthResult>() {
        @Override
        public void onComplete(Task<AuthResult> task) {
          if (task.isSuccessful()) {
            queryCollection(dataType, clazz, callback, orderBy);
          } else {
            callback.onEmpty();
          }
        }
      });
    } else {
      queryCollection(dataType, clazz, callback, orderBy);
    }
  }

  private void queryCollection(final BaseItem.DataType dataType, final Class clazz, final ListCallback callback, String orderBy) {
    // A single read of the whole collection ordered by the given child, so the children are
    // iterated in that order.
    database.child(dataType.getDataName()).orderByChild(orderBy).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot data) {
        try {
          // No data or no children reports onEmpty.
          if ((data == null) || (data.getChildrenCount() <= 0)) {
            callback.onEmpty();
          } else {
            Iterable<DataSnapshot> children = data.getChildren();
            List models = new ArrayList((int)data.getChildrenCount());
            for (DataSnapshot item : children) {
              BaseItem model = (BaseItem)item.getValue(clazz);
              // Children that map to null or are inactive are dropped, so a collection holding
              // only inactive items reports onLoaded with an empty list rather than onEmpty.
              if ((model != null) && model.active) {
                // The snapshot key is set on the model so callers can refer back to its node, as
                // downloadIrConfig does when it names the profile with model.getKey().
                model.setKey(item.getKey());
                models.add(model);
              }
            }
            callback.onLoaded(models);
          }
        } catch (Exception e) {
          // A child that cannot be mapped ends the load as empty, so the caller is not left waiting.
          callback.onEmpty();
        }
      }

      @Override
      public void onCancelled(DatabaseError error) {
        // A cancelled read also ends as onEmpty.
        callback.onEmpty();
      }
    });
  }

  private void signInWithEmail(String email, String password, OnCompleteListener<AuthResult> listener) {
    // Completion goes to the caller's listener. A success leaves auth's current user set, which is
    // what isSignedIn checks.
    auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(listener);
  }

  private void downloadBytes(final String url, final DataCallback<byte[]> callback) {
    // getBytes caps the download at 1024 * 1024 = 1,048,576 bytes, and a larger file fails and
    // reports onFailure.
    storage.getReferenceFromUrl(url).getBytes(1024 * 1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {
      @Override
      public void onSuccess(byte[] bytes) {
        callback.onDownloaded(url, bytes);
      }
    }).addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        callback.onFailure();
      }
    });
  }


  private void saveLongPref(String name, long value) {
    SharedPreferences perfs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = perfs.edit();
    editor.putLong(name, value);
    // apply writes to disk asynchronously, but the in-memory value changes at once, so a
    // hasUpdates call right afterwards already sees it.
    editor.apply();
  }

  private long getLongPref(String name, long defValue) {
    SharedPreferences perfs = PreferenceManager.getDefaultSharedPreferences(context);
    return perfs.getLong(name, defValue);
  }

  private void markAllCollectionsSeen() {
    // Only these four collections are marked at first run; IR configurations are not.
    markDataSeen(BaseItem.DataType.TYPE_APP);
    markDataSeen(BaseItem.DataType.TYPE_NEWS);
    markDataSeen(BaseItem.DataType.TYPE_FAQ);
    markDataSeen(BaseItem.DataType.TYPE_VIDEO);
  }

  private boolean isInitialized() {
    SharedPreferences perfs = PreferenceManager.getDefaultSharedPreferences(context);
    // False until markInitialized runs, so cleared preferences repeat the first-run marking.
    return perfs.getBoolean(KEY_INITIALIZED, false);
  }

  private void markInitialized() {
    SharedPreferences perfs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = perfs.edit();
    editor.putBoolean(KEY_INITIALIZED, true);
    editor.apply();
  }
}
