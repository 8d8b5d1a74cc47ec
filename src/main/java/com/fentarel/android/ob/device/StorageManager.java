/*
 * Keeps a singleton view of the camera's storages by parsing a packed byte array from
 * CameraManager into StorageInfo records keyed by storage id. Each refresh compares the new
 * records with a cache of the previous ones and posts change, full, main-storage and multi-storage
 * notifications to listener lists, which run on the main looper. It also builds SD-card and
 * storage-full dialogs, and sends storage switch requests through RequestRouter. Their results
 * come back through a main-thread handler to the caller's OnResultListener. registerSdkListeners
 * hooks the manager to the SDK, and release unhooks it and drops the singleton.
 */
package com.fentarel.android.ob.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.view.MessageDialog;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.camera.get.StorageLocationRequest;
import com.fentarel.android.sdk.camera.set.ParamFloatShortRequest;
import com.fentarel.android.sdk.net.RequestRouter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

// Tracks the camera storage locations and their capacity and notifies listeners about changes.
// Listeners added here are held strongly, so they must be removed again before their owner goes away,
// or we might be having a memory leak!
public final class StorageManager {

  private static StorageManager instance;

  private CameraManager deviceManager = CameraManager.getInstance();

  private boolean multiStorage = false;
  /**
   * Set only by refreshStorages, from a main storage with nonzero total capacity; it stays -1
   * until such a storage has been seen.
   */
  private int mainStorageId = -1;     // id of the current main storage
  /**
   * Replaced by each parse, so it holds only the latest snapshot; parseStorages skips negative
   * ids, so no key is negative.
   */
  private ConcurrentHashMap<Integer, StorageInfo> storages = new ConcurrentHashMap<>();

  private ListenerList changeListeners = new ListenerList();
  private ListenerList mainStorageListeners = new ListenerList();

  private ListenerList internalStorageListeners = new ListenerList();
  private ListenerList sdCardListeners = new ListenerList();

  private ListenerList internalFullListeners = new ListenerList();
  private ListenerList sdCardFullListeners = new ListenerList();

  private ListenerList storageStateListeners = new ListenerList();
  private boolean pendingConfirm;
  private MessageDialog sdCardDialog;
  private MessageDialog storageFullDialog;

  /**
   * Bound to the main looper, so request results reach OnResultListener on the UI thread whichever
   * thread the reply is sent from. The result is read from the "resultCode" int in the message
   * data, and a missing key yields 0.
   */
  private Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      final int what = msg.what;
      Bundle data = msg.getData();
      final int result = data.getInt("resultCode");

      switch (what) {
        case 4: // result of switchStorage
          if (msg.obj instanceof OnResultListener) {
            ((OnResultListener) msg.obj).onResult(result);
          }
          break;

        // Message code 5 is the one setStorageLocation passes to obtainMessage.
        case 5: // result of setStorageLocation
          if (msg.obj instanceof OnResultListener) {
            ((OnResultListener) msg.obj).onResult(result);
          }
          break;
      }
    }
  };

  /**
   * Previous record for each id, used as the baseline for diffing; entries here are only added or
   * replaced, never removed.
   */
  private SparseArray<StorageInfo> storageStatuses = new SparseArray<>();

  /**
   * Both callbacks are kept in fields so that unregisterSdkListeners can pass the same instances
   * back to CameraManager.
   */
  private CameraManager.ChangeListener refreshCallback = () -> refreshStorages();
  private CameraManager.ChangeListener updateCallback = () -> notifyStorageStateChanged();

  private StorageManager() {
    reset();
  }

  /**
   * Runs on SDK power-state changes; once the SDK reports ready, the storage list is re-read.
   */
  private void notifyStorageStateChanged() {
    if(!deviceManager.isReady()) {
      onSdkUnavailable();
    } else {
      refreshStorages();
    }
  }

  private void onSdkUnavailable() {
  }

  private void refreshStorages() {
    // If the SDK returns null, parseStorages leaves the old map in place and the loop below diffs
    // the old data again.
    parseStorages(deviceManager.getSupportStorageBytes());
    boolean availableSpaceChanged = false;  // did the main flag change on a storage with capacity?
    for (Map.Entry<Integer, StorageInfo> entry : storages.entrySet()) {
      Integer storageId = entry.getKey();         // current new storage id
      StorageInfo newStorage = entry.getValue();  // current new storage info
      // A missing entry means this id was never seen, so all notifications for it fire
      // unconditionally below.
      StorageInfo oldStorage = storageStatuses.get(storageId);    // old storage

      if (oldStorage == null) {
        if (newStorage != null) {
          storageStatuses.put(storageId, newStorage);
          notifyStorageChanged(newStorage);       // NEED TO NOTIFY! since no old data exist for storageId.
          notifyStorageFull(newStorage);
          if (newStorage.getTotalCapability() > 0 && newStorage.getStatus() == 2) {
            if (newStorage.isMain && (mainStorageId != newStorage.storageId)) {
              notifyMainStorageChanged();
            }
          }
        }
      } else {
        // Example: old status 0 and available 100, new status 2 and available 0, give 0x2 | 0x4 =
        // 0x6, so both the storage-changed and storage-full lists are notified.
        int diffValue = oldStorage.compareWith(newStorage);

        // if the main flag differs and the storage has capacity
        if ((diffValue & 0x1) == 0x1 && newStorage.totalCapability > 0) {
          // Only recorded here; main storage listeners are notified once after the loop, however
          // many storages changed their main flag.
          availableSpaceChanged = true;
        }
        // if availableCapability differs....
        if ((diffValue & 0x4) == 0x4) {
          notifyStorageChanged(newStorage);
        }
        // if status changed to a value with bit 0x2 set ....
        if ((diffValue & 0x2) == 0x2) {
          notifyStorageFull(newStorage);
          // Marks that a storage became full; onStop reports this until a dialog is confirmed or
          // cancelled.
          if (newStorage.getStatus() == 2)
            pendingConfirm = true;
        }

        // refresh the storage info cache
        storageStatuses.put(storageId, newStorage);
      }

      if (newStorage == null) continue;

      // A main storage reported with zero total capacity leaves mainStorageId unchanged.
      if (newStorage.isMain && newStorage.totalCapability > 0) {
        mainStorageId = newStorage.storageId;
        // A full main storage is reported on every refresh while it stays full, not only when it
        // changes.
        if (newStorage.availableCapability <= 0 && newStorage.getStatus() == 2) {
          notifyStorageStateListeners();
          showStorageError(newStorage);
        }
      }
    }

    // Example: one SD card plus internal storage gives two entries, so multiStorage becomes true
    // and change listeners are notified; no event fires while the count stays on the same side of
    // one.
    boolean newValue = (storages.size() > 1);
    if (newValue != multiStorage) {
      multiStorage = newValue;
      updateMultiStorage(newValue);
    }

    if (availableSpaceChanged) {
      notifyMainStorageChanged();
    }
  }

  private void showStorageError(StorageInfo newStorage) {
    // Id 0 is the SD card and id 3 the internal storage, matching getSdCardStorage and
    // getInternalStorage; other ids post no tip.
    switch (newStorage.getStorageId()) {
      case 0:
        TipsList.postInfo(GeneralHelper.getString(R.string.camera_error_camera_sd_card_is_full));
        break;
      case 3:
        TipsList.postInfo(GeneralHelper.getString(R.string.camera_error_camera_internal_storage_is_full));
        break;
    }
  }

  private void notifyStorageFull(StorageInfo newStorage) {
    // Ids other than 0 and 3 notify nobody.
    switch (newStorage.getStorageId()) {
      case 0:
        sdCardFullListeners.notifyListenersAsync();
        break;
      case 3:
        internalFullListeners.notifyListenersAsync();
        break;
    }
  }

  private void notifyStorageChanged(StorageInfo newStorage) {
    switch (newStorage.getStorageId()) {
      case 0:
        sdCardListeners.notifyListenersAsync();
        break;
      case 3:
        internalStorageListeners.notifyListenersAsync();
        break;
    }
  }

  private void notifyMainStorageChanged() {
    mainStorageListeners.notifyListenersAsync();
  }

  /**
   * Synchronized so concurrent first calls create just one instance; after release a later call
   * builds a fresh, reset one.
   */
  public static synchronized StorageManager getInstance() {
    if (instance == null) {
      instance = new StorageManager();
    }
    return instance;
  }

  // each storage entry takes 13 bytes
  private void parseStorages(byte[] rawData) {
    if(rawData == null) return;
    // Each record is storageId, main flag and status (one byte each), available and total capacity
    // (four-byte big-endian ints), then slots and storage count (one byte each).
    ByteBuffer bb = ByteBuffer.wrap(rawData);
    bb.order(ByteOrder.BIG_ENDIAN);
    storages.clear();
    // Leftover bytes are ignored: 27 bytes give count 2, and the last byte is never read.
    final int count = rawData.length / 13;
    for(int i = 0; i < count; i++) {
      StorageInfo storageInfo = new StorageInfo();
      // get() returns a signed byte, so ids from 0x80 up read as negative and the check below
      // drops those records.
      storageInfo.storageId = bb.get();
      // A main-flag byte of 0x00 marks the main storage; any other value means not main.
      storageInfo.isMain = (bb.get() == 0x00);
      storageInfo.status = bb.get();
      storageInfo.availableCapability = bb.getInt();
      storageInfo.totalCapability = bb.getInt();
      storageInfo.slots = bb.get();
      storageInfo.storageCount = bb.get();

      if(storageInfo.storageId >= 0) {
        storages.put(storageInfo.storageId, storageInfo);
      }
    }
  }

  /**
   * Returns the id of a non-main storage that still has space, but only when some main storage
   * with capacity has none left. It returns -1 with fewer than two storages or when either
   * condition fails. With several candidates, the last one met in map iteration order wins.
   */
  public int findSwitchTarget() {
    if(storages.size() > 1) {
      boolean mainStorageFull = false;
      boolean subStorageOK = false;
      int subStorageId = -1;
      for(Map.Entry<Integer, StorageInfo> entry: storages.entrySet()) {
        StorageInfo storageInfo = entry.getValue();
        if(storageInfo.isMain && storageInfo.totalCapability > 0 && storageInfo.availableCapability <= 0) {
          mainStorageFull = true;
        } else if(!storageInfo.isMain && storageInfo.totalCapability > 0 && storageInfo.availableCapability > 0) {
          subStorageId = storageInfo.storageId;
          subStorageOK = true;
        }
      }
      if(mainStorageFull && subStorageOK) {
        return subStorageId;
      }
    }
    return -1;
  }

  /**
   * Hooks this manager to the SDK; it must be balanced by release, or the callbacks stay
   * registered.
   */
  void registerSdkListeners() {
    deviceManager.powerOn(updateCallback);
    deviceManager.addStorageListener(refreshCallback);
  }

  public boolean isMultiStorage() {
    return multiStorage;
  }

  /**
   * With immediate set, onChange runs at once on the caller's thread. Later notifications arrive
   * on the main looper. A listener added twice is stored once.
   */
  public void addChangeListener(@NonNull OnChangeListener listener, boolean immediate) {
    changeListeners.addListener(listener);
    if(immediate) {
      listener.onChange();
    }
  }

  public void removeChangeListener(OnChangeListener listener) {
    changeListeners.removeListener(listener);
  }

  public int getMainStorageId() {
    return this.mainStorageId;
  }

  /** Notified when the main storage changes. */
  public void addMainStorageListener(@NonNull OnChangeListener listener, boolean immediate) {
    mainStorageListeners.addListener(listener);
    if (immediate) listener.onChange();
  }

  public void removeMainStorageListener(OnChangeListener listener) {
    mainStorageListeners.removeListener(listener);
  }

  /**
   * Returns null when the last parse had no storage with id 3.
   */
  public StorageInfo getInternalStorage() {
    return storages.get(3);
  }

  public void addInternalStorageListener(@NonNull OnChangeListener listener, boolean immediate) {
    internalStorageListeners.addListener(listener);
    if (immediate) listener.onChange();
  }

  public void removeInternalStorageListener(OnChangeListener listener) {
    internalStorageListeners.removeListener(listener);
  }

  /**
   * Returns null when the last parse had no storage with id 0.
   */
  public StorageInfo getSdCardStorage() {
    return storages.get(0);
  }

  public void addSdCardStorageListener(OnChangeListener listener, boolean immediate) {
    sdCardListeners.addListener(listener);
    if (immediate) listener.onChange();
  }

  public void removeSdCardStorageListener(OnChangeListener listener) {
    sdCardListeners.removeListener(listener);
  }

  public void addSdCardFullListener(OnChangeListener listener, boolean immediate) {
    sdCardFullListeners.addListener(listener);
    if (immediate) {
      listener.onChange();
    }
  }

  public void removeSdCardFullListener(OnChangeListener listener) {
    sdCardFullListeners.removeListener(listener);
  }

  public void addStorageStateListener(@NonNull OnChangeListener listener, boolean immediate) {
    this.storageStateListeners.addListener(listener);
    if(immediate) listener.onChange();
  }

  public void removeStorageStateListener(@NonNull OnChangeListener listener) {
    this.storageStateListeners.removeListener(listener);
  }

  /**
   * True while a storage has turned full and no dialog answer has yet cleared the flag.
   */
  public boolean onStop() {
    return pendingConfirm;
  }

  @SuppressLint("InflateParams")
  public boolean showSdCardInsertAlert(Activity activity, OnResultListener switchCallback) {
    // Returns false without a dialog when the activity is missing or not focused, so the caller
    // can tell nothing was set up.
    if(activity == null || !activity.hasWindowFocus()) return false;
    // Only one SD-card dialog is kept; an earlier one is closed before it is replaced.
    if(sdCardDialog != null) {
      sdCardDialog.close();
    }
    sdCardDialog = new MessageDialog(activity);
    sdCardDialog.setTitleRes(R.string.camera_setting_sd_card_insert_alert_title);
    sdCardDialog.setContentRes(R.string.camera_setting_sd_card_insert_alert_content);
    sdCardDialog.setContentGravity(Gravity.START);
    sdCardDialog.setDismissible(true);
    sdCardDialog.setConfirmButton(activity.getResources().getString(R.string.factory_settings_warning_confirmed),
        v -> onSdCardInsertConfirmed(switchCallback, v));
    sdCardDialog.setCancelButton(activity.getResources().getString(R.string.app_cancel), v -> onSdCardInsertCancelled(v));
    return true;
  }

  private void onSdCardInsertConfirmed(OnResultListener switchCallback, View button) {
    // Requests storage 0 (the SD card) as the location; the dialog closes at once, and the result
    // arrives later through the handler.
    setStorageLocation(0, result -> onSwitchResult(switchCallback, result));
    sdCardDialog.close();
  }

  private void onSwitchResult(OnResultListener switchCallback, int result) {
    if(switchCallback != null) {
      switchCallback.onResult(result);
    }
    // Cleared after the switch result whatever its code, so a failed switch also ends the pending
    // state.
    pendingConfirm = false;
  }

  private void onSdCardInsertCancelled(View button) {
    pendingConfirm = false;
    sdCardDialog.close();
  }

  /**
   * Unlike the cancel path, this also drops the reference, so a later show starts from null.
   */
  public void dismissSdCardAlert() {
    if(sdCardDialog != null) {
      sdCardDialog.close();
      sdCardDialog = null;
    }
  }

  // show alert if current storage is full
  // return: true -> continue next alert;
  //         false -> stop here.
  @SuppressLint("InflateParams")
  public boolean showStorageFullAlert(Activity activity, int fullStorageId, OnResultListener switchCallback) {
    // -1 is the "no switch target" value from findSwitchTarget, so there is nothing to ask and the
    // caller may go on.
    if(fullStorageId == -1) {
      return true;
    }

    if(activity == null) return false;

    if(storageFullDialog != null) {
      storageFullDialog.close();
    }

    int content;
    // Only ids 3 and 0 have dialog texts; any other id returns true without a dialog.
    switch (fullStorageId) {
      case 3:
        content = R.string.camera_setting_storage_full_switch_sd_to_internal_content;
        break;
      case 0:
        content = R.string.camera_setting_storage_full_switch_internal_to_sd_content;
        break;
      default:
        return true;
    }
    storageFullDialog = new MessageDialog(activity);
    storageFullDialog.setTitleRes(R.string.camera_setting_storage_full_alert_title);
    storageFullDialog.setContentRes(content);
    storageFullDialog.setContentGravity(Gravity.START);
    storageFullDialog.setDismissible(true);
    storageFullDialog.setConfirmButton(activity.getResources().getString(R.string.factory_settings_warning_confirmed),
        v -> onStorageFullConfirmed(fullStorageId, switchCallback, v));
    storageFullDialog.setCancelButton(activity.getResources().getString(R.string.app_cancel), v -> onStorageFullCancelled(v));
    return true;
  }

  private void onStorageFullConfirmed(int fullStorageId, OnResultListener switchCallback, View button) {
    // The id passed in is the one requested as the new storage location once the user confirms.
    setStorageLocation(fullStorageId,
        result -> onStorageFullSwitchResult(switchCallback, result));
    storageFullDialog.close();
  }

  private void onStorageFullSwitchResult(OnResultListener switchCallback, int result) {
    if(switchCallback != null) {
      switchCallback.onResult(result);
    }
    // Cleared even if the switch result reports failure.
    pendingConfirm = false;
  }

  private void onStorageFullCancelled(View button) {
    pendingConfirm = false;
    storageFullDialog.close();
  }

  /**
   * Closes and forgets the storage-full dialog, so the next show does not close it again.
   */
  public void dismissStorageFullAlert() {
    if(storageFullDialog != null) {
      storageFullDialog.close();
      storageFullDialog = null;
    }
  }

  public interface OnResultListener {
    void onResult(int result);
  }

  /**
   * Result arrives as handler message 4, with the callback carried as the message object.
   */
  public void switchStorage(int storageId, OnResultListener callback) {
    ParamFloatShortRequest request = new ParamFloatShortRequest(storageId);
    Message msg = handler.obtainMessage(4, callback);
    // The handler expects the reply message to carry the result code under "resultCode" in its
    // data bundle.
    RequestRouter.dispatch(MyApplication.getInstance(), request, msg);
  }

  public void setStorageLocation(int storageId, OnResultListener callback) {
    StorageLocationRequest request = new StorageLocationRequest(storageId);
    Message msg = handler.obtainMessage(5, callback);
    RequestRouter.dispatch(MyApplication.getInstance(), request, msg);
  }

  /**
   * Works on the static instance, not on this, and clears it so the next getInstance creates a new
   * manager.
   */
  void release() {
    if(instance != null) {
      instance.unregisterSdkListeners();
      instance = null;
    }
  }

  private void unregisterSdkListeners() {
    deviceManager.powerOff(this.updateCallback);
    deviceManager.removeStorageListener(this.refreshCallback);
  }

  public interface OnChangeListener {
    void onChange();
  }

  /**
   * storageStatuses is not cleared here, but it is a fresh empty array for each new instance.
   */
  private void reset() {
    mainStorageId = -1;
    pendingConfirm = false;
    storages.clear();
  }

  /**
   * Callers have already compared the value with multiStorage, so every call here is a real
   * change.
   */
  private void updateMultiStorage(boolean multi) {
    multiStorage = multi;
    changeListeners.notifyListenersAsync();
  }

  private void notifyStorageStateListeners() {
    storageStateListeners.notifyListenersAsync();
  }

  public void refresh() {
  }

  /**
   * Fields are filled only by parseStorages; outside this class the record can only be read.
   */
  public static class StorageInfo {
    private int storageId;
    private boolean isMain;
    private int status; // 2 - no space
    private int availableCapability;
    private int totalCapability;
    private int slots;
    private int storageCount;

    public int getStorageId() {
      return storageId;
    }

    /** return 2: no space */
    public int getStatus() {
      return status;
    }

    public int getAvailableCapability() {
      return availableCapability;
    }

    public int getTotalCapability() {
      return totalCapability;
    }

    /**
     * Compares all seven fields, including slots and storage count, which compareWith ignores.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
      if(this == obj) return true;
      if(obj instanceof StorageInfo) {
        return !(((StorageInfo) obj).storageId != this.storageId
            || ((StorageInfo) obj).status != this.status
            || ((StorageInfo) obj).isMain != this.isMain
            || ((StorageInfo) obj).availableCapability != this.availableCapability
            || ((StorageInfo) obj).totalCapability != this.totalCapability
            || ((StorageInfo) obj).slots != this.slots
            || ((StorageInfo) obj).storageCount != this.storageCount);
      }
      return false;
    }

    // bit 0x1: main flag differs; bit 0x4: availableCapability differs;
    // if the status differs, the new status is or-ed in.
    private int compareWith(@NonNull StorageInfo rightObj) {
      int result = 0;
      if(this.isMain != rightObj.isMain) {
        result |= 0x1;
      }
      if(this.availableCapability != rightObj.availableCapability) {
        result |= 0x4;
      }
      if(this.status != rightObj.status) {
        result |= rightObj.status;
      }
      return result;
    }

    @Override
    @NonNull
    public String toString() {
      return new StringBuilder().append("storageID:").append(storageId)
          .append(" isMain:").append(isMain)
          .append(" status:").append(status)
          .append(" availableCapability:").append(availableCapability)
          .append(" totalCapaility:").append(totalCapability)
          .append(" slots:").append(slots)
          .append(" storages:").append(storageCount)
          .toString();
    }
  }

  /**
   * Inner class, so notifications use the outer manager's main-looper handler.
   */
  private class ListenerList {
    /**
     * A concurrent queue lets listeners be added or removed from any thread, even while
     * dispatchChange iterates.
     */
    private ConcurrentLinkedQueue<OnChangeListener> listeners = new ConcurrentLinkedQueue<>();

    public void addListener(OnChangeListener listener) {
      // A null listener is not stored; the contains check keeps each listener at most once.
      if(listener == null) return;
      // if listener not in the list
      if(!listeners.contains(listener))
        listeners.add(listener);
    }

    private void removeListener(OnChangeListener listener) {
      listeners.remove(listener);
    }

    private void notifyListenersAsync() {
      // Posting defers the calls, so listeners run after the current refresh pass ends and never
      // within it.
      handler.post(this::dispatchChange);
    }

    private void dispatchChange() {
      // The iteration is weakly consistent, so a listener removed during dispatch may still be
      // called in this pass.
      for(OnChangeListener listener: listeners) {
        listener.onChange();
      }
    }
  }
}
