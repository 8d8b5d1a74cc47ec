package com.fentarel.android.gallery;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fentarel.android.ob.common.StoragePaths;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.StorageManager;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.cameraparam.StorageInformationRequest;
import com.fentarel.android.sdk.drone.property.StorageInformation;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.DroneLink;
import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.protocol.analysis.AbstractAnalyzer;
import com.fentarel.droneservice.protocol.analysis.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The single instance lives in sInstance from init() until destroy(). getInstance() returns null
 * outside that span, and init() ignores repeated calls while an instance exists, so a context
 * passed to a later init() is never used.
 */
public class GalleryManager extends Binder {

    private final static String TAG = "GalleryManager";

    private static GalleryManager sInstance;

    /**
     * Every directory constant ends in File.separator, because the code builds file paths by plain
     * concatenation, such as getDirectory() + getLocalFileName() or thumbsDir + name + ".thm".
     */
    private final static String mediaDir = StoragePaths.externalStorageDir + File.separator + "FentarelPilot" + File.separator + "Media" + File.separator;
    /**
     * Thumbnails of media, cache and edited items all share this one directory. loadLocalFiles
     * pairs each thumbnail with its item by name and deletes the thumbnails left unpaired at the
     * end of its scan.
     */
    private final static String thumbsDir = mediaDir + ".thumbs" + File.separator;
    /**
     * JSON list of media-file descriptors. On load an entry is kept only while its thumbnail file
     * is still in thumbsDir, and saveMediaFileIndex writes only entries that have a thumbnail URI.
     */
    private final static String thumbsIndexPath = thumbsDir + "images.json";
    /**
     * This directory is read but never created here: loadLocalFiles and handleUpdateCacheFileList
     * only log when it is missing, whereas the media, thumbnail and collection directories are
     * made with mkdirs.
     */
    private final static String videoCacheDir = StoragePaths.externalStorageDir + File.separator + "FentarelPilot" + File.separator + "VideoCache" + File.separator;
    private final static String collectionDir = mediaDir + "Collection" + File.separator;
    /**
     * Holds only cache descriptors whose collected flag is set (see saveCacheFileIndex). Media and
     * edited files in collectionDir are recognised at load time simply because their file lies
     * there.
     */
    private final static String collectionIndexPath = collectionDir + "images.json";
    private final static String editorDir = mediaDir + "Editor" + File.separator;

    /**
     * checkPermissions needs every entry granted; a single missing one postpones initialization by
     * another second.
     */
    private static final String[] storagePermissions = new String[] {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * States for the {@link #state}
     */
    private final static int STATE_INITIAL = 0;
    /**
     * The STATE_* values are compared with < and >=, so their order matters. isReady() means state
     * >= STATE_READY, download requests need at least STATE_CONNECTED, and STATE_CONNECTED is
     * entered only from onDisconnected, after a link has been lost.
     */
    private final static int STATE_INITIALIZED = 1;
    private final static int STATE_CONNECTED = 2;
    private final static int STATE_READY = 3;
    private final static int STATE_REQ_LIST = 4;
    private final static int STATE_XFER = 5;

    /**
     * Message IDs handled by the worker thread
     */
    private final static int MSG_CHECK_PERMISSIONS          = 1;
    /**
     * These ids are posted by the public methods, by the receivers and listeners below, and by the
     * handlers themselves when they retry or defer work. handleTransmitMessages maps each one to
     * its handler.
     */
    private final static int MSG_INITIALIZE                 = 2;
    private final static int MSG_CHECK_CONNECTION           = 3;
    private final static int MSG_CAMERA_STORAGE_CHANGED     = 4;
    private final static int MSG_DRONE_CONNECTED            = 5;
    private final static int MSG_DRONE_DISCONNECTED         = 6;
    private final static int MSG_CONTROLLER_CONNECTED       = 7;
    private final static int MSG_CONTROLLER_DISCONNECTED    = 8;
    private final static int MSG_ADD_LISTENER               = 9;
    private final static int MSG_REMOVE_LISTENER            = 10;
    private final static int MSG_UPDATING_STORAGE           = 11;
    private final static int MSG_UPDATE_STORAGE_STATE       = 12;
    private final static int MSG_SWITCH_STORAGE             = 13;
    private final static int MSG_SET_PAGE_SIZE              = 14;
    private final static int MSG_SET_ITEMS_PROTECTED        = 15;
    private final static int MSG_GET_MEDIA_FILES            = 16;
    private final static int MSG_GET_MEDIA_FILES_NUM        = 17;
    private final static int MSG_REFRESH_FILE_LIST          = 18;
    private final static int MSG_UPDATE_FILE_LIST           = 19;
    private final static int MSG_UPDATE_CACHE_FILE_LIST     = 20;
    private final static int MSG_UPDATE_EDITED_FILE_LIST    = 21;
    private final static int MSG_DOWNLOAD_FILES             = 22;
    private final static int MSG_CANCEL_DOWNLOADED          = 23;
    private final static int MSG_DELETE_REMOTE_FILES        = 24;
    private final static int MSG_DELETE_LOCAL_FILES         = 25;
    private final static int MSG_DELETE_CACHE_FILES         = 26;
    private final static int MSG_DELETE_EDITED_FILES        = 27;
    private final static int MSG_FORCE_SWITCH               = 28;
    private final static int MSG_PROCESS_MEDIA_STORE        = 29;
    private final static int MSG_CHECK_CONTENT              = 30;
    private final static int MSG_STORAGE_INFORMATION        = 31;
    private final static int MSG_SUPPORT_GOTTEN             = 32;
    private final static int MSG_SUPPORT_TIMEOUT            = 33;
    private final static int MSG_EDITOR_ENABLED             = 34;
    private final static int MSG_DOWNLOAD_THUMBS            = 35;
    /**
     * Message IDs posted by the native downloader callbacks.
     */
    private final static int MSG_DOWNLOAD_LIST_DONE    = 100;
    private final static int MSG_DELETE_FILES_DONE     = 101;
    private final static int MSG_DOWNLOAD_DONE         = 102;
    private final static int MSG_DOWNLOAD_CANCELLED    = 103;
    private final static int MSG_DOWNLOAD_PROGRESS     = 104;
    /**
     * Drives a polling loop. downloadThumbnail and downloadFile post it after 100 ms,
     * pollDownloadProgress makes the downloader post MSG_DOWNLOAD_PROGRESS, and
     * handleDownloadProgress posts it again while bytes are still missing.
     */
    private final static int MSG_REFRESH_PROGRESS      = 105;

    /**
     * Return value for MSG_DELETE_FILES_DONE
     */
    private final static int MSG_VALUE_RESULT_SUCCEEDED     = 1;
    private final static int MSG_VALUE_RESULT_FAILED        = 2;

    /**
     * Value for storage state
     */
    private final static int MSG_VALUE_STORAGE_UNKNOWN      = 0;
    /**
     * These values are stored in StorageSlot.state and passed to StorageStateListener.
     * onDisconnected writes the literal 0, which is MSG_VALUE_STORAGE_UNKNOWN, so the next
     * refreshFileListCheck asks for the storage state again.
     */
    private final static int MSG_VALUE_STORAGE_UNOMOUNTED   = 1;
    private final static int MSG_VALUE_STORAGE_MOUNTED      = 2;

    /**
     * Retry times if download an image or a video from the Drone failed.
     */
    private final static int DOWNLOAD_RETRY = 5;

    /**
     * scheduleContentCheck uses this value twice. MediaStore notifications within 2000 ms of this
     * class's own write are ignored, and other notifications wait 2000 ms so that a burst
     * collapses into one handleCheckContent.
     */
    private final static long MEDIA_STORE_WRITE_PROTECT = 2000;

    /**
     * Connection types
     */
    private enum ConnectionType {
        /**
         * onConnected ignores a connect for the type already active, and onDisconnected returns
         * the value to NONE. A change between DRONE and RC replaces the downloader.
         */
        NONE,
        DRONE,
        RC
    }

    /**
     * Whether the camera supports accessing files by storage id.
     */
    private enum CameraApiSupport {
        /**
         * NONE means the capability is not known yet. onConnected then waits for
         * MSG_SUPPORT_GOTTEN, or for the MSG_SUPPORT_TIMEOUT posted 1000 ms later, before a
         * downloader is created; onDisconnected resets the value to NONE.
         */
        NONE,
        UNSUPPORTED,
        SUPPORTED
    }

    private enum DownloadType {
        NONE,
        /**
         * THUMB tasks fetch into thumbsDir, have no listener and retry at the back of the queue.
         * FILE tasks fetch the full file, belong to a numbered batch, retry at the front only
         * while retryPending is set, and report to their listener.
         */
        THUMB,
        FILE
    }

    /**
     * Saves the state of one storage
     */
    private class StorageSlot {
        /**
         * Only 0 and 3 pass isSupportedStorage. Slot 0 is created in loadLocalFiles and slot 3 in
         * onMultiStorageChanged.
         */
        int storageId;
        //Storage state. Unknown: 0, unavailable: 1, available: 2
        int state;
        /**
         * Time in milliseconds of the last list request for this storage. requestFileList drops
         * requests made within 1000 ms of it, and a value of 0 always lets the next request
         * through.
         */
        long updateTime;
    }

    /**
     * A pending or running download task.
     */
    private class DownloadTask {
        /**
         * Null for thumbnail tasks. For a file batch, every task carries the listener passed to
         * downloadFiles.
         */
        DownloadListener listener;
        GalleryFileDescriptor file;
        DownloadType type;
        int retryCount;
        /**
         * index is the 1-based position within the batch and total is the batch size; both stay 0
         * for thumbnails. handleDownloadDone reports the batch result when the finishing task has
         * index == total.
         */
        int index;
        int total;

        /**
         * The name a completion of this task carries: the thumbnail's local name, or the file's
         * local name.
         */
        String name() {
            // handleDownloadDone compares this name with the path the downloader reports, which is
            // the directory plus this name, so a contains test identifies the task that is
            // actually running.
            return type == DownloadType.THUMB ? file.getThumbnailLocalName() : file.getLocalFileName();
        }
    }

    /**
     * Progress of a file download.
     */
    public class DownloadProgress {
        /**
         * Built by handleDownloadProgress for FILE tasks only, once per progress report. fileIndex
         * and fileCount copy the task's batch position.
         */
        public int fileIndex;
        public int fileCount;
        public int percent;
        public long receivedSize;
        public long totalSize;
        public GalleryFileDescriptor file;
    }

    /**
     * Created per connection (in onConnected, handleCameraApiSupport or handleCameraApiTimeout)
     * and released on disconnect or on a change of connection type. While it is null, list
     * requests and downloads are not started.
     */
    private FileDownloader fileDownloader;
    /**
     * Set before state becomes STATE_XFER. The handlers that act in STATE_XFER read it without a
     * null check, and it returns to null when the chain of transfers ends.
     */
    private DownloadTask currentTask;
    /**
     * File descriptor list which may be pending to delete.
     */
    private ArrayList<GalleryFileDescriptor> pendingDeleteList;
    /**
     * Registered only after local files are loaded. Both onChange variants only post
     * MSG_PROCESS_MEDIA_STORE, so filtering and debouncing happen on the worker thread.
     */
    private ContentObserver mediaObserver;
    /**
     * Time of this class's latest MediaStore insert, update or delete attempt.
     * scheduleContentCheck uses it to skip notifications caused by its own writes.
     */
    private long lastMediaStoreUpdate;

    /**
     * Indicates if the RC is connected now.
     */
    private boolean rcConnected;

    /**
     * Indicates if Edit function has been enabled or not.
     */
    private boolean editorEnabled;

    /**
     * isMultiStorage() reads this from the caller's thread. It is set from StorageManager in
     * loadLocalFiles and in onMultiStorageChanged.
     */
    private boolean multiStorage;
    /**
     * The selected slot is never held in storageSlots: switching puts the old slot at the end of
     * that list and takes the chosen one out.
     */
    private StorageSlot currentStorage;

    /**
     * Worker state, one of the STATE_* values.
     */
    private int state = STATE_INITIAL;

    /**
     * Indicates if Drone or RC is connected now.
     */
    private ConnectionType connectionType = ConnectionType.NONE;

    private CameraApiSupport cameraApiSupport = CameraApiSupport.NONE;

    /**
     * -1 until known. It is taken from StorageManager when multi-storage is on, defaulted to 0
     * when the camera lacks storage-id access, and set back to -1 on disconnect.
     */
    private int mainStorageId = -1;

    /**
     * Holds the slots other than the selected one; with slot 0 selected and multi-storage on, it
     * holds slot 3.
     */
    private LinkedList<StorageSlot> storageSlots = new LinkedList<>();

    /**
     * Only stored and read back. setPageSize updates it on the worker thread, so getPageSize
     * called right after may still return the old value.
     */
    private int pageSize = 15;

    /*
     * Application listeners.
     */
    private ArrayList<DroneConnectionListener> connectionListeners = new ArrayList<>();
    /**
     * handleAddListener puts each listener into exactly one of these lists, and the worker thread
     * iterates them as events are handled.
     */
    private ArrayList<MediaFileDeletedListener> mediaDeletedListeners = new ArrayList<>();
    private ArrayList<MediaFileChangedListener> mediaChangedListeners = new ArrayList<>();
    private ArrayList<FileListListener> fileListListeners = new ArrayList<>();
    private ArrayList<NoSpaceListener> noSpaceListeners = new ArrayList<>();
    private ArrayList<StorageStateListener> storageListeners = new ArrayList<>();
    private ArrayList<UpdatingStorageListener> updatingStorageListeners = new ArrayList<>();
    private ArrayList<EditorListener> editorListeners = new ArrayList<>();

    /**
     * Drone media descriptors, whether the file is only on the drone, only downloaded, or both;
     * isRemote and isLocal tell these apart. The list is kept sorted with
     * GalleryUtils.sortDescending after each addition.
     */
    private ArrayList<GalleryFileDescriptor> mediaFiles = new ArrayList<>();
    /**
     * Videos from videoCacheDir, plus collected cache entries from collectionDir.
     */
    private ArrayList<GalleryCacheFileDescriptor> cacheFiles = new ArrayList<>();
    /**
     * Files from editorDir, plus collection files that had no index entry.
     */
    private ArrayList<GalleryEditedFileDescriptor> editedFiles = new ArrayList<>();

    /**
     * Pending transfers. New batches are pushed to the front in reverse so they run in list order;
     * failed files go back to the front and failed thumbnails to the back.
     */
    private LinkedList<DownloadTask> taskQueue = new LinkedList<>();

    /**
     * Counts the failed files of the current batch. It is reset to 0 when a transfer starts from
     * idle and compared with the batch size when the batch's last file finishes.
     */
    private int failCount = 0;
    /**
     * Set when a connection change aborts a transfer. Only while it is set are failed FILE tasks
     * requeued, up to DOWNLOAD_RETRY times. Cancelling, disconnecting or reaching an empty queue
     * clears it.
     */
    private boolean retryPending = false;

    /**
     * Broadcast Receiver for connection and storage information events
     */
    private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Connects are posted at once and cancel a pending disconnect of the same kind, while
            // disconnects wait 1000 ms. A link that drops and comes back within a second therefore
            // never reaches the disconnect handlers.
            switch (action) {
                case "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE":
                    Log.i(TAG, "MessageAction.ACTION_CONNECTED_REMOTE_DEVICE");
                    messageHandler.cancel(MSG_DRONE_DISCONNECTED);
                    messageHandler.sendMessage(MSG_DRONE_CONNECTED);
                    break;
                case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE":
                    Log.i(TAG, "MessageAction.ACTION_DISCONNECTED_REMOTE_DEVICE");
                    messageHandler.cancel(MSG_DRONE_DISCONNECTED);
                    messageHandler.sendDelayed(MSG_DRONE_DISCONNECTED, 1000);
                    break;
                case "com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER":
                    Log.i(TAG, "MessageAction.ACTION_CONNECTED_REMOTE_CONTROLLER");
                    messageHandler.cancel(MSG_CONTROLLER_DISCONNECTED);
                    messageHandler.sendMessage(MSG_CONTROLLER_CONNECTED);
                    break;
                case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER":
                    Log.i(TAG, "MessageAction.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
                    messageHandler.cancel(MSG_CONTROLLER_DISCONNECTED);
                    messageHandler.sendDelayed(MSG_CONTROLLER_DISCONNECTED, 1000);
                    break;
                case "com.fentarel.android.action.ACTION_MSG_ID_CAMERA_STORAGE_INFORMATION":
                    Log.i(TAG, "MavlinkMessage.ACTION_MSG_ID_CAMERA_STORAGE_INFORMATION");
                    StorageInformation ssr = intent.getParcelableExtra("drone_data_storage_information");
                    // Handled 1000 ms later by handleStorageInformation, which drops a null extra
                    // and any storage id other than 0 or 3.
                    messageHandler.sendDelayedObject(MSG_STORAGE_INFORMATION, ssr, 1000);
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver editReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An edited video or image has been saved, reload the edited file list shortly.
            messageHandler.cancel(MSG_UPDATE_EDITED_FILE_LIST);
            // Together with the cancel above, a burst of save broadcasts within 200 ms yields a
            // single reload of the edited list.
            messageHandler.sendDelayed(MSG_UPDATE_EDITED_FILE_LIST, 200);
        }
    };

    /**
     * A listener to all Changes of the parameters of the camera.
     */
    private CameraManager.ChangeListener cameraParamListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            Log.i(TAG, "CameraManager.OnParamChangeListener.onChange");
            // Every camera parameter change ends in onStorageRemoved. That method re-reads storage
            // availability from CameraManager and ignores the event while the camera is neither
            // ready nor reporting storage.
            messageHandler.sendMessage(MSG_CAMERA_STORAGE_CHANGED);
        }
    };

    /**
     * A listener to all Changes of the parameters of storage.
     */
    private StorageManager.OnChangeListener storageChangeListener = new StorageManager.OnChangeListener() {
        @Override
        public void onChange() {
            Log.i(TAG, "CameraStorageHelper.OnParamChangeListener.onChange");
            // This one object is registered for three kinds of StorageManager change. Cancelling
            // first keeps at most one MSG_FORCE_SWITCH pending for onMultiStorageChanged.
            messageHandler.cancel(MSG_FORCE_SWITCH);
            messageHandler.sendMessage(MSG_FORCE_SWITCH);
        }
    };

    private ProductManager.OnProductInfoListener productInfoListener = new ProductManager.OnProductInfoListener() {
        @Override
        public void onGetProductInfo(boolean isChanged, boolean isSupportProduct) {
            Log.i(TAG, "ProductManager.OnProductInfoListener.onGetProductInfo(" + isChanged + "," + isSupportProduct + ")");
            // Only a product that is both changed and supported reaches handleCameraApiSupport,
            // which re-reads the feature flag and cancels the capability timeout.
            if((isChanged)&&(isSupportProduct)){
                messageHandler.sendMessage(MSG_SUPPORT_GOTTEN);
            }
        }
    };

    /**
     * Held weakly so the manager does not keep the context alive. Every use calls get() again and
     * skips its work when the context is gone.
     */
    private WeakReference<Context> contextRef;
    private HandlerThread   workerThread;
    private GalleryHandler messageHandler;

    /**
     * Returns the free bytes on the external storage volume as available blocks times block size,
     * so 1,000 free blocks of 4,096 bytes give 4,096,000. A failure returns 0; any non-negative
     * size then fails the "size < available" checks, and NoSpaceListener is called instead of a
     * transfer starting.
     */
    private static long getAvailableSpace()
    {
        try {
            StatFs statFs = new StatFs(StoragePaths.externalStorageDir);
            long availableBlockCount = statFs.getAvailableBlocksLong();
            long blockSize = statFs.getBlockSizeLong();
            return (availableBlockCount * blockSize);
        } catch (Exception e) {
            return 0;
        }
    }

    private GalleryManager(@NonNull Context context) {
        contextRef = new WeakReference<>(context);

        this.registerReceivers();
        this.registerProductListener();
        this.registerCameraListener();
        this.registerStorageListener();

        // Every message is handled on this one thread in arrival order, so the handlers never run
        // concurrently with each other.
        workerThread = new HandlerThread(TAG);
        workerThread.start();
        messageHandler = new MessageHandler(workerThread.getLooper());
        // Starts the chain: permission check, then MSG_INITIALIZE (loadLocalFiles), then
        // MSG_CHECK_CONNECTION 3000 ms later.
        messageHandler.sendMessage(MSG_CHECK_PERMISSIONS);
    }

    public static GalleryManager getInstance() {
        return sInstance;
    }

    /**
     * Create an instance of the GalleryManager.
     *
     * @param context An Android context.
     */
    public static void init(@NonNull Context context)
    {
        if (sInstance == null) {
            sInstance = new GalleryManager(context);
        }
    }

    /**
     * Destroy the instance of the GalleryManager.
     */
    public static void destroy()
    {
        if (sInstance != null) {
            // release() runs before sInstance is cleared, so getInstance() still returns the
            // stopping instance while listeners are removed and the worker is joined.
            sInstance.release();
            sInstance = null;
        }
    }

    private void release() {
        this.unregisterStorageListener();
        this.unregisterCameraListener();
        this.unregisterProductListener();
        this.unregisterReceivers();

        // Queued messages are dropped, and quitSafely stops the looper after the message being
        // handled. The join below then waits, so the worker no longer writes the fields read
        // afterwards.
        messageHandler.cancelAll();
        workerThread.quitSafely();
        try {
            workerThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // onDisconnected runs here on the calling thread, after the worker thread has finished.
        if (state >= STATE_READY) {
            // Listeners see a disconnect during shutdown only if a connection had made the manager
            // ready (STATE_READY or above).
            onDisconnected();
        }

        unregisterMediaObserver();

        mediaFiles.clear();
        cacheFiles.clear();
    }

    /**
     * Add a listener to receive callbacks when important events occur in the GalleryManager.
     *
     * @param listener The listener to add
     */
    public void addListener(GalleryListener listener)
    {
        // Registration is itself a queued message, so the listener misses events whose messages
        // were queued before this call.
        messageHandler.sendMessageObject(MSG_ADD_LISTENER, listener);
    }

    /**
     * Remove a listener
     *
     * @param listener The listener to remove
     */
    public void removeListener(GalleryListener listener)
    {
        // Removal is queued as well, so events already queued ahead of it can still reach the
        // listener.
        messageHandler.sendMessageObject(MSG_REMOVE_LISTENER, listener);
    }

    /**
     * Check if the GalleryManager instance is ready.
     *
     * @return True if it is ready, false if it is not ready.
     */
    public boolean isReady()
    {
        // A plain read of the field the worker writes; it may briefly lag behind a transition the
        // worker has just made.
        return (state >= STATE_READY);
    }

    /**
     * Check if editor feature is enabled.
     */
    public void refreshEditorEnabled() {
        // The answer arrives through EditorListener.onEditorEnabled on the worker thread.
        messageHandler.sendMessage(MSG_EDITOR_ENABLED);
    }

    /**
     * Check if multiple storage is supported.
     *
     * @return True if it is supported, false if it is not supported.
     */
    public boolean isMultiStorage()
    {
        return multiStorage;
    }

    /**
     * Get the page size.
     *
     * @return The page size
     */
    public int getPageSize()
    {
        return pageSize;
    }

    /**
     * Set the page size.
     *
     * @param pageSize The page size to set.
     */
    public void setPageSize(int pageSize)
    {
        // Applied on the worker thread; a missing argument would store 0.
        messageHandler.sendMessageInt(MSG_SET_PAGE_SIZE, pageSize);
    }

    /**
     * Set the items in a list to be protected (moved to the Collection directory).
     *
     * @param items List of items.
     * @param flag To be protected if flag is true, or remove protection if flag is false.
     */
    public void setItemsProtected(ArrayList<GalleryItem> items, boolean flag)
    {
        // The flag and the list travel together in one FlaggedValue. handleSetItemsProtected skips
        // items whose collected flag already equals flag.
        messageHandler.sendMessageObject(MSG_SET_ITEMS_PROTECTED,
                new GalleryHandler.FlaggedValue(flag, items));
    }

    /**
     * Get the current storage location (ID and state) on the drone.
     */
    public void refreshUpdatingStorage()
    {
        // Answered through UpdatingStorageListener with the current slot's id and state, but only
        // once loadLocalFiles has run.
        messageHandler.sendMessage(MSG_UPDATING_STORAGE);
    }

    /**
     * Report the state of the specified storage location on the drone.
     *
     * @param storageId The specified storage location
     */
    public void updateStorageState(int storageId)
    {
        // Answered through StorageStateListener.onStorageStateChanged, and only for ids 0 and 3
        // that have a slot.
        messageHandler.sendMessageInt(MSG_UPDATE_STORAGE_STATE, storageId);
    }

    /**
     * Switch to another storage with the specified storage ID.
     *
     * @param storageId The specified storage ID
     */
    public void switchStorage(int storageId)
    {
        // Ignored unless storageId is 0 or 3, differs from the current storage and has a slot.
        // While a list request is pending, the switch is retried every 1000 ms.
        messageHandler.sendMessageInt(MSG_SWITCH_STORAGE, storageId);
    }

    /**
     * Get a list of gallery items that match the specified criteria.
     *
     * @param mediaType 1: remote files on the current storage, 3: local files, 4: cache files,
     *         5: protected items, 6: edited files.
     * @param sourceMask Filter passed to each item.
     * @param listener The delegate that receives the results.
     */
    public void getMediaFiles(int mediaType, int sourceMask, MediaFilesListener listener)
    {
        // No callback is made before loadLocalFiles has finished, because handleGetMediaFiles
        // returns early below STATE_INITIALIZED. A mediaType other than 1, 3, 4, 5 or 6 yields an
        // empty list.
        messageHandler.sendMessageObject(MSG_GET_MEDIA_FILES,
                new GalleryHandler.MessageArgs(mediaType, sourceMask, listener));
    }

    /**
     * Count the gallery items that match the specified criteria.
     *
     * @param mediaType Same as in {@link #getMediaFiles(int, int, MediaFilesListener)}.
     * @param sourceMask Filter passed to each item.
     * @param listener The delegate that receives the counts.
     */
    public void getMediaFilesNum(int mediaType, int sourceMask, MediaFilesNumListener listener) {
        // Unlike getMediaFiles, this is answered in any state, counting whatever the lists hold at
        // the time.
        messageHandler.sendMessageObject(MSG_GET_MEDIA_FILES_NUM,
                new GalleryHandler.MessageArgs(mediaType, sourceMask, listener));
    }

    /**
     * Update to download the latest file list.
     */
    public void refreshFileList()
    {
        // Goes through refreshFileListCheck, which needs a connection and may first ask the camera
        // for the storage state.
        messageHandler.sendMessage(MSG_REFRESH_FILE_LIST);
    }

    /**
     * Update the list of the local cache files.
     */
    public void scheduleCacheFileUpdate()
    {
        scheduleCacheFileUpdateDelayed(0);
    }

    /**
     * Update the list of the local cache files after specified delay.
     *
     * @param delay
     * Update the list after specified delay(milliseconds)
     */
    public void scheduleCacheFileUpdateDelayed(long delay)
    {
        // There is no cancel here, so repeated calls queue repeated rescans; a rescan of an
        // unchanged directory alters nothing.
        messageHandler.sendDelayed(MSG_UPDATE_CACHE_FILE_LIST, delay);
    }

    /**
     * Update the list that includes all the edited files saved in this phone.
     */
    public void scheduleEditedFileUpdate()
    {
        scheduleEditedFileUpdateDelayed(0);
    }

    /**
     * Update the list that includes all the edited files saved in this phone.
     *
     * @param delay
     * Update the list after specified delay(milliseconds)
     */
    public void scheduleEditedFileUpdateDelayed(long delay)
    {
        // As with the cache variant, there is no cancel, and a rescan of an unchanged directory
        // alters nothing.
        messageHandler.sendDelayed(MSG_UPDATE_EDITED_FILE_LIST, delay);
    }

    /**
     * Download the thumbnails of a list of GalleryFileDescriptors, save them in this phone.
     *
     * @param items The list to download.
     */
    public void downloadThumbnails(ArrayList<GalleryItem> items)
    {
        // Only GalleryFileDescriptor items without a thumbnail URI are queued, and nothing is
        // queued before a first connection (state below STATE_CONNECTED).
        messageHandler.sendMessageObject(MSG_DOWNLOAD_THUMBS, items);
    }

    /**
     * Download the files of a list of GalleryFileDescriptors, save them in this phone.
     *
     * @param files The list to download.
     * @param listener The delegate that returns the result.
     */
    public void downloadFiles(ArrayList<GalleryFileDescriptor> files, DownloadListener listener)
    {
        // Results for the whole batch arrive through DownloadListener.onDownloadResult: 1 all
        // succeeded, 2 failed, 4 some failed, 3 cancelled.
        messageHandler.sendMessageObject(MSG_DOWNLOAD_FILES, new GalleryHandler.ObjectPair(files, listener));
    }

    /**
     * Cancel the ongoing download tasks.
     */
    public void cancelDownloads()
    {
        // The queue is cleared at once, but the running transfer finishes only when the downloader
        // answers with MSG_DOWNLOAD_CANCELLED.
        messageHandler.sendMessage(MSG_CANCEL_DOWNLOADED);
    }

    /**
     * Delete the files of a list of GalleryFileDescriptors saved in the remote drone.
     *
     * @param files The list to delete.
     */
    public void deleteRemoteFiles(ArrayList<GalleryFileDescriptor> files)
    {
        // Only the list of the latest request is kept for the completion. The files leave the
        // gallery lists only after the drone reports success.
        messageHandler.sendMessageObject(MSG_DELETE_REMOTE_FILES, files);
    }

    /**
     * Delete the files of a list of GalleryFileDescriptors saved in the local phone.
     *
     * @param files The list to delete.
     */
    public void deleteLocalFiles(ArrayList<GalleryFileDescriptor> files)
    {
        // Items without a local file are skipped, and items still on the drone keep their entry
        // without the local copy.
        messageHandler.sendMessageObject(MSG_DELETE_LOCAL_FILES, files);
    }

    /**
     * Delete the files of a list of GalleryCacheFileDescriptors saved in the local phone.
     *
     * @param files The list to delete.
     */
    public void deleteCacheFiles(ArrayList<GalleryCacheFileDescriptor> files)
    {
        // Removes the video file, its thumbnail and its MediaStore row, and detaches the entry
        // from the media item it belonged to.
        messageHandler.sendMessageObject(MSG_DELETE_CACHE_FILES, files);
    }

    /**
     * Delete the edited files of a list of GalleryEditedFileDescriptor saved in the local phone.
     *
     * @param files The list to delete.
     */
    public void deleteEditedFiles(ArrayList<GalleryEditedFileDescriptor> files)
    {
        // Removes the file, its thumbnail and its MediaStore row, and detaches the entry from its
        // owner item.
        messageHandler.sendMessageObject(MSG_DELETE_EDITED_FILES, files);
    }

    /**
     * Register the local broadcast receivers.
     */
    private void registerReceivers()
    {
        if (contextRef.get() == null) return;

        IntentFilter drone = new IntentFilter();
        drone.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        drone.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
        drone.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        drone.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        drone.addAction("com.fentarel.android.action.ACTION_MSG_ID_CAMERA_STORAGE_INFORMATION");
        // storageReceiver handles link and storage-information events; editReceiver treats both
        // save-complete actions the same way.
        LocalBroadcastManager.getInstance(contextRef.get()).registerReceiver(storageReceiver, drone);

        IntentFilter edit = new IntentFilter();
        edit.addAction("com.fentarel.android.action.EDIT_VIDEO_SAVE_COMPLETE");
        edit.addAction("com.fentarel.android.action.EDIT_IMAGE_SAVE_COMPLETE");
        LocalBroadcastManager.getInstance(contextRef.get()).registerReceiver(editReceiver, edit);
    }

    /**
     * Unregister the local broadcast receivers.
     */
    private void unregisterReceivers()
    {
        if (contextRef.get() == null) return;

        LocalBroadcastManager.getInstance(contextRef.get()).unregisterReceiver(storageReceiver);
        LocalBroadcastManager.getInstance(contextRef.get()).unregisterReceiver(editReceiver);
    }

    private void registerMediaObserver() {
        mediaObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                this.onChange(selfChange, null);
            }
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                messageHandler.sendMessage(MSG_PROCESS_MEDIA_STORE);
            }
        };
        // The observer watches the external image and video tables, the same two tables
        // ensureMediaStoreUri writes to.
        if (contextRef.get() != null) {
            ContentResolver resolver = contextRef.get().getContentResolver();
            if (resolver != null) {
                try {
                    resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);
                    resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void unregisterMediaObserver() {
        if (mediaObserver != null && contextRef.get() != null) {
            ContentResolver resolver = contextRef.get().getContentResolver();
            if (resolver != null) {
                try {
                    resolver.unregisterContentObserver(mediaObserver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared even when unregistering failed or no context was left.
        mediaObserver = null;
    }

    /**
     * Register the listeners to the param changes of the camera.
     */
    private void registerCameraListener() {
        CameraManager.getInstance().addChangeListener(cameraParamListener);
    }

    /**
     * Remove the listeners to the param changes of the camera.
     */
    private void unregisterCameraListener() {
        CameraManager.getInstance().removeChangeListener(cameraParamListener);
    }

    /**
     * Register the listeners to the param changes of the storage.
     */
    private void registerStorageListener() {
        // One listener object serves the main-storage, general and SD-card-full notifications, and
        // each of them ends in onMultiStorageChanged.
        StorageManager.getInstance().addMainStorageListener(storageChangeListener, false);
        StorageManager.getInstance().addChangeListener(storageChangeListener, false);
        StorageManager.getInstance().addSdCardFullListener(storageChangeListener, false);
    }

    /**
     * Remove the listeners to the param changes of the storage.
     */
    private void unregisterStorageListener() {
        StorageManager.getInstance().removeMainStorageListener(storageChangeListener);
        StorageManager.getInstance().removeChangeListener(storageChangeListener);
        StorageManager.getInstance().removeSdCardFullListener(storageChangeListener);
    }

    private void registerProductListener() {
        ProductManager.getInstance().addProductInfoListener(productInfoListener);
    }

    private void unregisterProductListener() {
        ProductManager.getInstance().removeProductInfoListener(productInfoListener);
    }

    /**
     * Check if the application has permission(s) to read from and write to the external storage card.
     */
    private void checkPermissions()
    {
        // Without a context, no retry is posted and initialization does not start.
        if (contextRef.get() == null) {
            return;
        }

        boolean hasPermission = true;
        for (String permission : storagePermissions) {
            if (contextRef.get().checkCallingOrSelfPermission(permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                break;
            }
        }
        // Retried every 1000 ms until both permissions are granted. Until then state stays
        // STATE_INITIAL, and the handlers that need STATE_INITIALIZED do nothing.
        if (!hasPermission) {
            messageHandler.sendDelayed(MSG_CHECK_PERMISSIONS, 1000);
        } else {
            messageHandler.sendMessage(MSG_INITIALIZE);
        }
    }

    /**
     * Match an existing thumbnail file with the item, or generate a new thumbnail.
     *
     * @param descriptor the item to find a thumbnail for
     * @param existedFiles existing thumbnail files; a matched file is removed from the list
     */
    private void matchExistingFile(GalleryItem descriptor, ArrayList<File> existedFiles)
    {
        // Compares names after GalleryUtils.stripExtension on both sides. The matched File is
        // removed from existedFiles so loadLocalFiles can delete the thumbnails left unmatched at
        // the end.
        boolean found = false;
        String thumbName;
        String targetName = GalleryUtils.stripExtension(descriptor.getLocalFileName());
        if ((existedFiles != null) && (existedFiles.size() > 0) && (targetName != null)) {
            Iterator<File> iter = existedFiles.iterator();
            while (iter.hasNext()) {
                File existedFile = iter.next();
                thumbName = GalleryUtils.stripExtension(existedFile.getName());
                if (targetName.compareTo(thumbName) == 0) {
                    found = true;
                    iter.remove();
                    // Only cache and edited descriptors record the matched thumbnail here; these
                    // are the two kinds that loadLocalFiles passes in.
                    if (descriptor instanceof GalleryCacheFileDescriptor) {
                        ((GalleryCacheFileDescriptor)descriptor).setThumbnailName(existedFile.getName());
                        ((GalleryCacheFileDescriptor)descriptor).setThumbnailDir(thumbsDir);
                    } else if (descriptor instanceof GalleryEditedFileDescriptor) {
                        ((GalleryEditedFileDescriptor)descriptor).setThumbnailName(existedFile.getName());
                        ((GalleryEditedFileDescriptor)descriptor).setThumbnailDir(thumbsDir);
                    }
                    break;
                }
            }
        }
        if (!found) {
            // Without a match, a new thumbnail is made. Items matching filter 1 are decoded as
            // images, items matching filter 2 use a video frame, and any other item gets no
            // thumbnail.
            if (descriptor.matchesFilter(1)) {
                generateImageThumbnail(descriptor);
            } else if (descriptor.matchesFilter(2)) {
                generateVideoThumbnail(descriptor);
            }
        }
    }

    /**
     * Load local file(s) from the local media directories including full image file(s),
     * thumbnail file(s), cache file(s), protected file(s) and edited file(s).
     *
     * @note This function runs in the worker thread
     */
    private void loadLocalFiles()
    {
        // Runs once per instance: any state other than STATE_INITIAL means the lists already
        // exist.
        if (state != STATE_INITIAL) {
            Log.w(TAG, "GalleryManager has been initialized!");
            return;
        }

        // 0 phase: list all the local files we've got
        ArrayList<File> remoteFiles = null;
        // Each directory is listed once up front. The listings are consumed as files are matched,
        // so whatever remains later is either added as new or deleted as orphaned.
        File mainDir = new File(mediaDir);
        if (mainDir.exists()) {
            remoteFiles = GalleryUtils.listFilesByExtension(mainDir,
                    GalleryFileDescriptor.SUPPORTED_EXTENSIONS);
        } else {
            if (!mainDir.mkdirs()) {
                Log.w(TAG, "Failed to make directory: " + mediaDir);
            }
        }
        ArrayList<File> thumbs = null;
        File thumbDir = new File(thumbsDir);
        if (thumbDir.exists()) {
            thumbs = GalleryUtils.listFilesByExtension(thumbDir,
                    GalleryFileDescriptor.THUMBNAIL_EXTENSIONS);
        } else {
            if (!thumbDir.mkdirs()) {
                Log.w(TAG, "Failed to make directory: " + thumbsDir);
            }
        }
        ArrayList<File> protectedFiles = null;
        File protectedDir = new File(collectionDir);
        if (protectedDir.exists()) {
            protectedFiles = GalleryUtils.listFilesByExtension(protectedDir,
                    GalleryFileDescriptor.SUPPORTED_EXTENSIONS);
        } else {
            if (!protectedDir.mkdirs()) {
                Log.w(TAG, "Failed to make directory: " + collectionDir);
            }
        }
        // This local list shadows the field of the same name, which the method reaches as
        // this.cacheFiles.
        ArrayList<File> cacheFiles = null;
        File cacheDir = new File(videoCacheDir);
        if (cacheDir.exists()) {
            cacheFiles = GalleryUtils.listFilesByExtension(cacheDir,
                    GalleryCacheFileDescriptor.VIDEO_EXTENSIONS);
        } else {
            Log.w(TAG, videoCacheDir + " not existed!");
        }

        // 1st phase: load cache file(s)
        if (cacheFiles != null) {
            // Each video in videoCacheDir becomes a cache descriptor with a MediaStore URI and a
            // thumbnail, either found in thumbsDir or newly generated.
            for (File file : cacheFiles) {
                GalleryCacheFileDescriptor descriptor = new GalleryCacheFileDescriptor();
                descriptor.setDirectory(videoCacheDir);
                descriptor.setFileName(file.getName());
                descriptor.setUri(ensureMediaStoreUri(descriptor));
                matchExistingFile(descriptor, thumbs);

                this.cacheFiles.add(descriptor);
            }
        }

        // 2nd phase: load local list information
        String json = GalleryUtils.readFileText(thumbsIndexPath);
        ArrayList<GalleryFileDescriptor> localList = null;
        if (json != null) {
            localList = GalleryFileDescriptor.parseDescriptorList(json);
        }
        // load protected cache files from the collection index file
        json = GalleryUtils.readFileText(collectionIndexPath);
        ArrayList<GalleryCacheFileDescriptor> protectedList = null;
        if (json != null) {
            protectedList = GalleryCacheFileDescriptor.fromJson(json);
        }
        // Only index entries whose file is still in collectionDir are loaded. Each match leaves
        // protectedFiles so later phases cannot add it again, and the index is rewritten to drop
        // entries whose file has gone.
        if ((protectedList != null) && (protectedFiles != null)) {
            for (GalleryCacheFileDescriptor descriptor : protectedList) {
                Iterator<File> iter = protectedFiles.iterator();
                while (iter.hasNext()) {
                    File file = iter.next();
                    if (descriptor.getLocalFileName().compareTo(file.getName()) == 0) {
                        iter.remove();
                        descriptor.setCollected(true);
                        descriptor.setDirectory(collectionDir);
                        descriptor.setUri(ensureMediaStoreUri(descriptor));
                        matchExistingFile(descriptor, thumbs);

                        this.cacheFiles.add(descriptor);
                        break;
                    }
                }
            }
            saveCacheFileIndex();
        }
        // sort cache file list here
        GalleryUtils.sortDescending(this.cacheFiles);

        // 3rd phase: load all the edited files
        ArrayList<File> editedFiles = null;
        File editorDirFile = new File(editorDir);
        if (editorDirFile.exists()) {
            editedFiles = GalleryUtils.listFilesByExtension(editorDirFile, GalleryEditedFileDescriptor.EXTENSIONS);
        } else {
            Log.w(TAG, editorDir + " not existed!");
        }
        if (editedFiles != null) {
            for (File editedFile : editedFiles) {
                GalleryEditedFileDescriptor descriptor = new GalleryEditedFileDescriptor();
                descriptor.setDirectory(editorDir);
                descriptor.setFileName(editedFile.getName());
                descriptor.setUri(ensureMediaStoreUri(descriptor));
                matchExistingFile(descriptor, thumbs);
                this.editedFiles.add(descriptor);
            }
        }

        // An index entry is kept only if its thumbnail is still in thumbsDir. An entry without one
        // is skipped here and disappears from the index at the next save.
        if (localList != null) {
            for (GalleryFileDescriptor descriptor : localList) {
                File thumb = null;
                if (thumbs != null) {
                    Iterator<File> iter = thumbs.iterator();
                    while (iter.hasNext()) {
                        thumb = iter.next();
                        if (descriptor.getThumbnailLocalName().compareTo(thumb.getName()) == 0) {
                            iter.remove();
                            descriptor.setThumbnailDir(thumbsDir);
                            descriptor.setDirectory(mediaDir);
                            break;
                        } else {
                            // thumb is reset on each mismatch, so after the loop it is non-null
                            // only when a thumbnail matched.
                            thumb = null;
                        }
                    }
                }
                if (thumb == null) {
                    continue;
                }

                boolean found = false;
                // The local file is looked for in mediaDir first and then in collectionDir. Each
                // matched File leaves its listing so phase 6 does not treat it as new.
                if (descriptor.getLocalFileName() != null) {
                    if (remoteFiles != null) {
                        Iterator<File> iter = remoteFiles.iterator();
                        while (iter.hasNext()) {
                            File file = iter.next();
                            if (descriptor.getLocalFileName().compareTo(file.getName()) == 0) {
                                found = true;
                                iter.remove();
                                descriptor.setFileUri(ensureMediaStoreUri(descriptor));
                                if (descriptor.hasSecondFile()) {
                                    // setChecked becomes true when the size on disk differs from
                                    // the recorded size. Example: a recorded 1,048,576 bytes
                                    // against a file of 524,288 bytes sets it.
                                    descriptor.setChecked(file.length() != descriptor.getFileSize());
                                }
                                descriptor.setLocal(true);
                                break;
                            }
                        }
                    }
                    // A file not found in mediaDir may have been moved to collectionDir. There it
                    // is marked collected, and its path is switched to that directory.
                    if ((!found) && (protectedFiles != null)) {
                        Iterator<File> iter = protectedFiles.iterator();
                        while (iter.hasNext()) {
                            File file = iter.next();
                            if (descriptor.getLocalFileName().compareTo(file.getName()) == 0) {
                                found = true;
                                iter.remove();
                                descriptor.setCollected(true);
                                descriptor.setDirectory(collectionDir);
                                descriptor.setFileUri(ensureMediaStoreUri(descriptor));
                                if (descriptor.hasSecondFile()) {
                                    descriptor.setChecked(file.length() != descriptor.getFileSize());
                                }
                                descriptor.setLocal(true);
                                break;
                            }
                        }
                    }
                    // An entry whose file is in neither directory stays in the list without a
                    // local file, because its thumbnail is still there.
                    if (!found) {
                        descriptor.clearLocalFile();
                    }
                }
                // Only entries with a local file are paired with an edited file, whereas every
                // kept entry is paired with the first cache descriptor that isPairedWithCache
                // accepts.
                if (found) {
                    // link descriptor with edited file
                    for (GalleryEditedFileDescriptor editedDes : this.editedFiles) {
                        if (descriptor.isPairedWithEdited(editedDes)) {
                            descriptor.setEditedDescriptor(editedDes);
                            break;
                        }
                    }
                }
                for (GalleryCacheFileDescriptor cacheDes : this.cacheFiles) {
                    if (descriptor.isPairedWithCache(cacheDes)) {
                        descriptor.setCacheDescriptor(cacheDes);
                        break;
                    }
                }

                mediaFiles.add(descriptor);
            }

            // With no unindexed media left, the index is saved here only if entries were dropped.
            // For example, 10 indexed entries of which 7 kept their thumbnail give 7 != 10 and a
            // rewrite; with none kept the index is deleted. Otherwise phase 6 writes the index.
            if ((remoteFiles == null) || (remoteFiles.size() == 0)) {
                if (mediaFiles.size() > 0) {
                    GalleryUtils.sortDescending(mediaFiles);
                    if (mediaFiles.size() != localList.size()) {
                        Log.v(TAG, "Local files list has been changed, save it.");
                        GalleryUtils.writeFileText(thumbsIndexPath, GalleryFileDescriptor.toJson(mediaFiles));
                    }
                } else {
                    GalleryUtils.deleteFileByPath(thumbsIndexPath);
                }
            }
        }

        // 4th phase: add protected items which haven't got index in the json file.
        if (protectedFiles != null) {
            // Collection files left unmatched are loaded as edited descriptors, whatever kind of
            // file they are, and each one leaves protectedFiles.
            Iterator<File> iter = protectedFiles.iterator();
            while (iter.hasNext()) {
                File file = iter.next();
                GalleryEditedFileDescriptor descriptor = new GalleryEditedFileDescriptor();
                descriptor.setCollected(true);
                descriptor.setDirectory(collectionDir);
                descriptor.setFileName(file.getName());
                descriptor.setUri(ensureMediaStoreUri(descriptor));
                matchExistingFile(descriptor, thumbs);
                this.editedFiles.add(descriptor);
                iter.remove();
            }
        }

        // sort edited files list here
        GalleryUtils.sortDescending(this.editedFiles);

        // 5th phase: match cache file and edited file
        for (GalleryCacheFileDescriptor cacheDes : this.cacheFiles) {
            // Each cache entry takes the first edited file that matchesEdited accepts.
            for (GalleryEditedFileDescriptor editedDes : this.editedFiles) {
                if (cacheDes.matchesEdited(editedDes)) {
                    cacheDes.setEditedDescriptor(editedDes);
                    break;
                }
            }
        }

        // 6th phase: add media files which haven't got index in the json file.
        if ((remoteFiles != null) && (remoteFiles.size() > 0)) {
            // Files still listed from mediaDir had no index entry; they become descriptors with
            // locally generated thumbnails.
            boolean dataChanged = false;
            for (File file : remoteFiles) {
                // createFromFile can refuse a file; that file is skipped and stays on disk.
                GalleryFileDescriptor descriptor = GalleryFileDescriptor.createFromFile(file);
                if (descriptor == null) {
                    continue;
                }
                descriptor.setFileUri(ensureMediaStoreUri(descriptor));
                if (descriptor.matchesFilter(1)) {
                    generateImageThumbnail(descriptor);
                } else if (descriptor.matchesFilter(2)) {
                    generateVideoThumbnail(descriptor);
                }

                mediaFiles.add(descriptor);
                dataChanged = true;
            }

            // Sorting before writing keeps the index in the same order as mediaFiles.
            if (dataChanged) {
                GalleryUtils.sortDescending(mediaFiles);
                GalleryUtils.writeFileText(thumbsIndexPath, GalleryFileDescriptor.toJson(mediaFiles));
            }
        }

        // 7th phase: clean up unmatched thumbnails and protected files
        GalleryUtils.deleteFiles(thumbs);
        if (protectedFiles != null) {
            for (File file : protectedFiles) {
                deleteMediaStoreEntries(file.getAbsolutePath());
                GalleryUtils.deleteFile(file);
            }
        }

        // add the built-in storage as default
        StorageSlot slot = new StorageSlot();
        // Slot 0 is the built-in storage. It is pushed and polled straight back, leaving
        // storageSlots empty until onMultiStorageChanged adds slot 3.
        slot.storageId = 0;
        slot.updateTime = 0;
        storageSlots.addFirst(slot);
        currentStorage = storageSlots.pollFirst();

        multiStorage = StorageManager.getInstance().isMultiStorage();
        if (multiStorage) {
            mainStorageId = StorageManager.getInstance().getMainStorageId();
        }

        // Registered only after the scan, so the MediaStore inserts made during loading do not
        // start content checks.
        registerMediaObserver();

        // From here on, the handlers gated on STATE_INITIALIZED accept work.
        state = STATE_INITIALIZED;

        // Check whether Drone or RC have already been connected
        messageHandler.sendDelayed(MSG_CHECK_CONNECTION, 3000);
    }

    /**
     * Check connection with DRONE and RC
     */
    private void checkConnectedDevices()
    {
        // Posts the same messages the connection broadcasts would, for a link that is already up
        // when this runs 3000 ms after initialization.
        if (state >= STATE_READY) {
            return;
        }
        // Checks if RC already connected
        if (UsbControllerHelper.getInstance().isConnected()) {
            // The RC message is queued before the drone one, so rcConnected is already set when
            // onDroneConnectionChanged chooses the connection type.
            messageHandler.cancel(MSG_CONTROLLER_DISCONNECTED);
            messageHandler.sendMessage(MSG_CONTROLLER_CONNECTED);
        }
        // Checks if DRONE already connected
        if (DeviceHelper.getInstance().isConnected()) {
            messageHandler.cancel(MSG_DRONE_DISCONNECTED);
            messageHandler.sendMessage(MSG_DRONE_CONNECTED);
        }
    }

    /**
     * Mark the remote files of the given storage as no longer available and notify the listeners.
     *
     * @param storageId the storage whose files are affected
     * @param all also delete the cache files belonging to these files
     */
    private void notifyDeletedFiles(int storageId, boolean all)
    {
        for (GalleryFileDescriptor descriptor : mediaFiles) {
            // The item's storage id is compared with the given one, so only remote entries of that
            // storage are affected.
            if ((descriptor.isRemote()) && (descriptor.getStorageId() == storageId)) {
                // The entry stays in mediaFiles. Listeners get true when a local copy remains and
                // false otherwise.
                descriptor.setRemote(false);
                // With all set, the cache copy of an entry is deleted too. deleteCacheForFile
                // expects hasCacheDescriptor() to hold.
                if (all && descriptor.hasCacheDescriptor()) {
                    deleteCacheForFile(descriptor);
                }
                if (descriptor.isLocal())
                    for (MediaFileDeletedListener listener : mediaDeletedListeners) {
                        listener.onMediaFileDeleted(descriptor, true);
                    }
                else
                    for (MediaFileDeletedListener listener : mediaDeletedListeners) {
                        listener.onMediaFileDeleted(descriptor, false);
                    }
            }
        }
    }

    /**
     * Mark all remote files as no longer available and notify the listeners.
     */
    private void notifyPendingDeletes()
    {
        // Works like notifyDeletedFiles, but for every storage and without removing cache copies,
        // since on disconnect no drone file can be reached.
        for (GalleryFileDescriptor descriptor : mediaFiles) {
            if (descriptor.isRemote()) {
                descriptor.setRemote(false);
                if (descriptor.isLocal())
                    for (MediaFileDeletedListener listener : mediaDeletedListeners) {
                        listener.onMediaFileDeleted(descriptor, true);
                    }
                else
                    for (MediaFileDeletedListener listener : mediaDeletedListeners) {
                        listener.onMediaFileDeleted(descriptor, false);
                    }
            }
        }
    }

    /**
     * Called when the availability of the current storage changed.
     */
    private void onStorageAvailabilityChanged(boolean available)
    {
        // Acts only on a change. A slot already at MSG_VALUE_STORAGE_MOUNTED that receives
        // available = true returns at once, so repeated reports do not cause repeated refreshes.
        int newState = available ? MSG_VALUE_STORAGE_MOUNTED : MSG_VALUE_STORAGE_UNOMOUNTED;
        if (currentStorage.state == newState) {
            return;
        }
        currentStorage.state = newState;
        Log.i(TAG, "Storage is " + ((available) ? "available." : "unavailable."));

        if (available) {
            // Cancelling before sending keeps a single refresh pending.
            messageHandler.cancel(MSG_REFRESH_FILE_LIST);
            messageHandler.sendMessage(MSG_REFRESH_FILE_LIST);
        } else {
            // A transfer from the storage that disappeared is cancelled before its entries are
            // marked as no longer on the drone.
            if (state == STATE_XFER) {
                cancelCurrentDownload();
            }
            notifyDeletedFiles(currentStorage.storageId, false);
        }
    }

    /**
     * Called when the camera parameters changed; updates the state of the main storage.
     */
    private void onStorageRemoved() {
        boolean isStorageAvailable = CameraManager.getInstance().isStorageAvailable();
        // The event is ignored only when the camera is both not ready and reporting no storage.
        if (!(CameraManager.getInstance().isReady()) && !isStorageAvailable) {
            Log.w(TAG, "Camera not connected, ignore SD card being removed event.");
            return;
        }
        if (state < STATE_INITIALIZED) {
            Log.w(TAG, "Wrong state!");
            return;
        }
        // Listeners hear about the main storage even when another slot is selected.
        for (StorageStateListener listener : storageListeners) {
            listener.onStorageStateChanged(mainStorageId, isStorageAvailable ?
                    MSG_VALUE_STORAGE_MOUNTED : MSG_VALUE_STORAGE_UNOMOUNTED);
        }

        // If the main storage is not the selected one, only its slot is updated, and its entries
        // lose the remote flag when it goes away. Otherwise the full availability handling runs.
        if (currentStorage.storageId != mainStorageId) {
            Iterator<StorageSlot> iter = storageSlots.iterator();
            while (iter.hasNext()) {
                StorageSlot slot = iter.next();
                if (slot.storageId == mainStorageId) {
                    slot.state = isStorageAvailable ? MSG_VALUE_STORAGE_MOUNTED :
                            MSG_VALUE_STORAGE_UNOMOUNTED;
                    if (!isStorageAvailable) {
                        notifyDeletedFiles(slot.storageId, false);
                    }
                    break;
                }
            }
        } else {
            onStorageAvailabilityChanged(isStorageAvailable);
        }
    }

    /**
     * When the storage configuration of the drone changed,
     * update the corresponding storage / currentStorage.
     */
    private void onMultiStorageChanged() {
        if (state < STATE_INITIALIZED) {
            Log.w(TAG, "Wrong state!");
            return;
        }
        // Listeners are told the multi-storage flag on every call, whether it changed or not.
        multiStorage = StorageManager.getInstance().isMultiStorage();
        Log.i(TAG, "Multi-storage is: " + (multiStorage ? "SUPPORTED" : "UNSUPPORTED"));
        for (StorageStateListener listener : storageListeners) {
            listener.onMultiStorageChanged(multiStorage);
        }

        // The target slot is 0 without multi-storage, and otherwise the main id from
        // StorageManager; -1 is tolerated below and matches no slot.
        int multiStorageId = 0;
        if (multiStorage) {
            // Slot 3 is created only when storageSlots is empty.
            if (storageSlots.size() == 0) {
                StorageSlot slot = new StorageSlot();
                slot.storageId = 3;
                slot.updateTime = 0;
                storageSlots.addFirst(slot);
            }
            multiStorageId = StorageManager.getInstance().getMainStorageId();
        }

        // When the target differs from the selected slot and exists, the two are swapped and
        // listeners receive onStorageSelected.
        if (currentStorage.storageId != multiStorageId) {
            StorageSlot multiSlot = null;
            Iterator<StorageSlot> iter = storageSlots.iterator();
            while (iter.hasNext()) {
                StorageSlot slot = iter.next();
                if (slot.storageId == multiStorageId) {
                    iter.remove();
                    multiSlot = slot;
                    break;
                }
            }
            if (multiSlot != null) {
                storageSlots.addLast(currentStorage);
                currentStorage = multiSlot;
                for (StorageStateListener listener : storageListeners) {
                    listener.onStorageSelected(currentStorage.storageId);
                }
            }
        }

        // mainStorageId follows StorageManager, except that -1 never replaces a known value.
        if ((multiStorageId != -1) && (multiStorageId != mainStorageId)) {
            Log.i(TAG, "Main storage is changed to " + multiStorageId);
            mainStorageId = multiStorageId;
        }

        StorageManager.StorageInfo sdCardInfo = StorageManager.getInstance().getSdCardStorage();
        if (sdCardInfo != null) {
            int sdCardStorageId = sdCardInfo.getStorageId();
            // An SD card counts as mounted when its total capability is non-zero.
            int storageState = (sdCardInfo.getTotalCapability() != 0) ?
                    MSG_VALUE_STORAGE_MOUNTED : MSG_VALUE_STORAGE_UNOMOUNTED;
            for (StorageStateListener listener : storageListeners) {
                listener.onStorageStateChanged(sdCardStorageId, storageState);
            }

            // Same split as in onStorageRemoved: a non-selected SD slot only records its state,
            // while the selected one goes through onStorageAvailabilityChanged.
            if (sdCardStorageId != currentStorage.storageId) {
                Iterator<StorageSlot> iter = storageSlots.iterator();
                while (iter.hasNext()) {
                    StorageSlot slot = iter.next();
                    if (slot.storageId == sdCardStorageId) {
                        slot.state = storageState;
                        if (slot.state != MSG_VALUE_STORAGE_MOUNTED) {
                            notifyDeletedFiles(slot.storageId, false);
                        }
                        break;
                    }
                }
            } else {
                onStorageAvailabilityChanged(storageState == MSG_VALUE_STORAGE_MOUNTED);
            }
        }
    }

    /**
     * Called when DRONE or RC gets connected
     */
    private void onConnected(ConnectionType type)
    {
        // A repeated connect of the same type changes nothing, not even for the listeners.
        if (connectionType == type) {
            return;
        }
        // A running transfer is ended as failed with retryPending set. The posted
        // MSG_DOWNLOAD_DONE makes handleDownloadDone put a FILE task back at the head and start
        // the head task on whatever downloader exists by then.
        if (state == STATE_XFER) {
            retryPending = true;
            // The old downloader released below reports nothing more, so its transfer is finished
            // here as failed.
            messageHandler.sendMessageObject(MSG_DOWNLOAD_DONE,
                    new GalleryHandler.IntObjectPair(1, currentTask.name()));
        } else if (state < STATE_READY) {
            // From STATE_INITIALIZED or STATE_CONNECTED the manager becomes ready; STATE_REQ_LIST
            // and STATE_XFER keep their value.
            state = STATE_READY;
        }
        Log.i(TAG, "onConnected type = " + type);
        connectionType = type;

        // The previous downloader is dropped even when switching between DRONE and RC, because
        // each downloader is built for one address.
        if (fileDownloader != null) {
            fileDownloader.release();
            fileDownloader = null;
        }

        if (cameraApiSupport == CameraApiSupport.NONE) {
            // Camera capability not known yet, wait for it before updating the file list.
            Log.i(TAG, "Still not know camera capability, update the file list later.");
            // handleCameraApiTimeout runs after 1000 ms unless handleCameraApiSupport cancels it
            // first. Either one creates the downloader and asks for the list.
            messageHandler.sendDelayed(MSG_SUPPORT_TIMEOUT, 1000);
        } else {
            // rootPath is null, so the downloader gets no directory root; local paths come from
            // the descriptors.
            fileDownloader = new FileDownloader(messageHandler,
                    type, null);
            fileDownloader.setCamAccessByStorageId(cameraApiSupport == CameraApiSupport.SUPPORTED);

            // The list is requested 1000 ms later through refreshFileListCheck.
            messageHandler.sendDelayed(MSG_REFRESH_FILE_LIST, 1000);
        }

        for (DroneConnectionListener listener: connectionListeners) {
            listener.onDroneConnected(true);
        }
    }

    /**
     * Called when the drone gets disconnected.
     */
    private void onDisconnected()
    {
        Log.i(TAG, "onDisconnected");
        // A refresh queued for the lost link is dropped.
        messageHandler.cancel(MSG_REFRESH_FILE_LIST);

        // After release, the old downloader no longer posts messages, so late replies from the
        // lost link are not handled.
        if (fileDownloader != null) {
            fileDownloader.release();
            fileDownloader = null;
        }

        // Capability and main storage are forgotten so the next connection learns them again.
        cameraApiSupport = CameraApiSupport.NONE;
        mainStorageId = -1;

        // Every slot returns to the unknown state and loses its throttle time. After reconnecting,
        // refreshFileListCheck therefore first asks for the storage state (with storage-id access)
        // or requests the list directly.
        currentStorage.updateTime = 0;
        currentStorage.state = 0;

        for (StorageSlot slot : storageSlots) {
            slot.updateTime = 0;
            slot.state = 0;
        }

        // An unfinished FILE batch is reported as cancelled (3) and the whole queue is dropped; an
        // unfinished thumbnail is simply forgotten.
        if (state == STATE_XFER) {
            if ((currentTask.type == DownloadType.FILE) && (currentTask.listener != null)) {
                // cancelled
                currentTask.listener.onDownloadResult(3);
            }
            taskQueue.clear();
            currentTask = null;
            retryPending = false;
        }
        for (DroneConnectionListener listener: connectionListeners) {
            listener.onDroneConnected(false);
        }

        // All entries lose their remote flag, because nothing on the drone is reachable.
        notifyPendingDeletes();

        connectionType = ConnectionType.NONE;
        // STATE_CONNECTED is below STATE_READY, so isReady() turns false until onConnected raises
        // the state again.
        state = STATE_CONNECTED;
    }

    /**
     * Called when DRONE State changed
     */
    private void onDroneConnectionChanged(boolean connected)
    {
        Log.i(TAG, "On drone connected: " + connected + ", mState: " + state);
        // Connection events are ignored before loadLocalFiles has finished; checkConnectedDevices
        // runs afterwards for links that are already up.
        if (state < STATE_INITIALIZED) {
            Log.w(TAG, "Wrong state!");
            return;
        }

        if (connected) {
            // While an RC disconnect is still pending (it waits 1000 ms), DRONE is chosen even if
            // rcConnected is still true. Otherwise an RC link wins over a direct one.
            if (messageHandler.hasPending(MSG_CONTROLLER_DISCONNECTED)) {
                onConnected(ConnectionType.DRONE);
            } else if (rcConnected) {
                onConnected(ConnectionType.RC);
            } else {
                onConnected(ConnectionType.DRONE);
            }
        } else {
            // A disconnect is handled only when a connection had made the manager ready.
            if (state >= STATE_READY) {
                onDisconnected();
            }
        }
    }

    /**
     * Called when RC State changed
     */
    private void onRcConnectionChanged(boolean connected)
    {
        Log.i(TAG, "On RC connected: " + connected + ", mState: " + state);
        if (state < STATE_INITIALIZED) {
            Log.w(TAG, "Wrong state!");
            return;
        }
        // Only records the flag. The RC state matters at the next drone connection, when
        // onDroneConnectionChanged picks the type.
        rcConnected = connected;
    }

    private void handleAddListener(Message msg)
    {
        // A null payload is ignored.
        GalleryListener listener = (GalleryListener) messageHandler.takeObject(msg);
        if (listener == null) {
            return;
        }

        // A listener joins the list of the first interface it implements in this order, so an
        // object implementing both DroneConnectionListener and FileListListener gets only
        // connection events. The same object added twice is kept once, by identity.
        if (listener instanceof DroneConnectionListener) {
            for (DroneConnectionListener l : connectionListeners) {
                if (listener == l) return;
            }
            connectionListeners.add((DroneConnectionListener) listener);
        } else if (listener instanceof MediaFileChangedListener) {
            for (MediaFileChangedListener l : mediaChangedListeners) {
                if (listener == l) return;
            }
            mediaChangedListeners.add((MediaFileChangedListener) listener);
        } else if (listener instanceof MediaFileDeletedListener) {
            for (MediaFileDeletedListener l : mediaDeletedListeners) {
                if (listener == l) return;
            }
            mediaDeletedListeners.add((MediaFileDeletedListener) listener);
        } else if (listener instanceof FileListListener) {
            for (FileListListener l : fileListListeners) {
                if (listener == l) return;
            }
            fileListListeners.add((FileListListener) listener);
        } else if (listener instanceof NoSpaceListener) {
            for (NoSpaceListener l : noSpaceListeners) {
                if (listener == l) return;
            }
            noSpaceListeners.add((NoSpaceListener) listener);
        } else if (listener instanceof StorageStateListener) {
            for (StorageStateListener l : storageListeners) {
                if (listener == l) return;
            }
            storageListeners.add((StorageStateListener) listener);
        } else if (listener instanceof UpdatingStorageListener) {
            for (UpdatingStorageListener l : updatingStorageListeners) {
                if (listener == l) return;
            }
            updatingStorageListeners.add((UpdatingStorageListener) listener);
        } else if (listener instanceof EditorListener) {
            for (EditorListener l : editorListeners) {
                if (listener == l) return;
            }
            editorListeners.add((EditorListener) listener);
        }
    }

    private void handleRemoveListener(Message msg)
    {
        GalleryListener listener = (GalleryListener) messageHandler.takeObject(msg);
        if (listener == null) {
            return;
        }

        int i;
        // Checks interfaces in the same order as handleAddListener, so it searches the list the
        // object was added to; an object that is not found is ignored.
        if (listener instanceof DroneConnectionListener) {
            for (i = 0; i < connectionListeners.size(); i++) {
                if (listener == connectionListeners.get(i)) {
                    break;
                }
            }
            if (i < connectionListeners.size()) {
                connectionListeners.remove(i);
            }
        } else if (listener instanceof MediaFileChangedListener) {
            for (i = 0; i < mediaChangedListeners.size(); i++) {
                if (listener == mediaChangedListeners.get(i)) {
                    break;
                }
            }
            if (i < mediaChangedListeners.size()) {
                mediaChangedListeners.remove(i);
            }
        } else if (listener instanceof MediaFileDeletedListener) {
            for (i = 0; i < mediaDeletedListeners.size(); i++) {
                if (listener == mediaDeletedListeners.get(i)) {
                    break;
                }
            }
            if (i < mediaDeletedListeners.size()) {
                mediaDeletedListeners.remove(i);
            }
        } else if (listener instanceof FileListListener) {
            for (i = 0; i < fileListListeners.size(); i++) {
                if (listener == fileListListeners.get(i)) {
                    break;
                }
            }
            if (i < fileListListeners.size()) {
                fileListListeners.remove(i);
            }
        } else if (listener instanceof NoSpaceListener) {
            for (i = 0; i < noSpaceListeners.size(); i++) {
                if (listener == noSpaceListeners.get(i)) {
                    break;
                }
            }
            if (i < noSpaceListeners.size()) {
                noSpaceListeners.remove(i);
            }
        } else if (listener instanceof StorageStateListener) {
            for (i = 0; i < storageListeners.size(); i++) {
                if (listener == storageListeners.get(i)) {
                    break;
                }
            }
            if (i < storageListeners.size()) {
                storageListeners.remove(i);
            }
        } else if (listener instanceof UpdatingStorageListener) {
            for (i = 0; i < updatingStorageListeners.size(); i++) {
                if (listener == updatingStorageListeners.get(i)) {
                    break;
                }
            }
            if (i < updatingStorageListeners.size()) {
                updatingStorageListeners.remove(i);
            }
        } else if (listener instanceof EditorListener) {
            for (i = 0; i < editorListeners.size(); i++) {
                if (listener == editorListeners.get(i)) {
                    break;
                }
            }
            if (i < editorListeners.size()) {
                editorListeners.remove(i);
            }
        }
    }

    private void notifyUpdatingStorage()
    {
        // Answered only once loadLocalFiles has run, because currentStorage exists only from then
        // on.
        if (state < STATE_INITIALIZED) {
            return;
        }
        for (UpdatingStorageListener listener : updatingStorageListeners) {
            listener.onUpdatingStorageGot(currentStorage.storageId, currentStorage.state);
        }
    }

    private void handleStorageStateUpdate(Message msg)
    {
        // A missing argument gives -1, which isSupportedStorage rejects; a supported id without a
        // slot yields no callback.
        int storageId = messageHandler.getIntArg(msg, -1);
        if (!isSupportedStorage(storageId) || (state < STATE_INITIALIZED)) {
            return;
        }

        if (storageId != currentStorage.storageId) {
            Iterator<StorageSlot> iter = storageSlots.iterator();
            while (iter.hasNext()) {
                StorageSlot slot = iter.next();
                if (slot.storageId == storageId) {
                    for (StorageStateListener listener : storageListeners) {
                        listener.onStorageStateChanged(storageId, slot.state);
                    }
                    break;
                }
            }
        } else {
            for (StorageStateListener listener : storageListeners) {
                listener.onStorageStateChanged(storageId, currentStorage.state);
            }
        }
    }

    /**
     * Switch to the other storage
     * <p>
     * Does nothing if it's not a supported storage, or the same as the current storage.
     *
     * @param msg
     * The message received
     */
    private void handleSwitchStorage(Message msg)
    {
        int nextStorage = messageHandler.getIntArg(msg, -1);
        if (!isSupportedStorage(nextStorage) || (state < STATE_INITIALIZED)) {
            return;
        }
        if (nextStorage == currentStorage.storageId) {
            return;
        }
        // Retried every 1000 ms until the list reply is in, so that reply is merged while
        // currentStorage still names the storage it was requested for.
        if (state == STATE_REQ_LIST) {
            messageHandler.sendDelayedInt(MSG_SWITCH_STORAGE, nextStorage, 1000);
            return;
        }
        // A transfer is cancelled because its files belong to the storage being left.
        if (state == STATE_XFER) {
            cancelCurrentDownload();
        }
        StorageSlot nextSlot = null;
        Iterator<StorageSlot> iter = storageSlots.iterator();
        while (iter.hasNext()) {
            StorageSlot slot = iter.next();
            if (slot.storageId == nextStorage) {
                iter.remove();
                nextSlot = slot;
                break;
            }
        }
        // If the id has no slot yet, as with 3 before multi-storage appears, nothing changes and
        // no listener is called.
        if (nextSlot != null) {
            storageSlots.addLast(currentStorage);
            currentStorage = nextSlot;
            for (StorageStateListener listener : storageListeners) {
                listener.onStorageSelected(currentStorage.storageId);
            }
        }
    }

    /**
     * Set defined page size for file items
     *
     * @param msg The message received
     */
    private void handleSetPageSize(Message msg)
    {
        // A missing argument stores 0.
        pageSize = messageHandler.getIntArg(msg, 0);
    }

    /**
     * Move the media file to or from the Collection Directory.
     *
     * @param descriptor The file to move
     * @param needProtect True to move the file to Collection Directory,
     *         false to move it back to Local Media Directory.
     */
    private void moveMediaFile(GalleryFileDescriptor descriptor, boolean needProtect) {
        // The descriptor's directory is updated whatever GalleryUtils.moveFile does with the file.
        if (needProtect) {
            GalleryUtils.moveFile(descriptor.getLocalFileName(), mediaDir, collectionDir);
            descriptor.setDirectory(collectionDir);
        } else {
            GalleryUtils.moveFile(descriptor.getLocalFileName(), collectionDir, mediaDir);
            descriptor.setDirectory(mediaDir);
        }
    }

    /**
     * Move the cache file to or from the Collection Directory.
     *
     * @param descriptor The cache file to move
     * @param needProtect True to move the file to Collection Directory,
     *         false to move it back to the Video Cache Directory.
     */
    private void moveCacheFile(GalleryCacheFileDescriptor descriptor, boolean needProtect)
    {
        if (needProtect) {
            GalleryUtils.moveFile(descriptor.getLocalFileName(), videoCacheDir, collectionDir);
            descriptor.setDirectory(collectionDir);
        } else {
            GalleryUtils.moveFile(descriptor.getLocalFileName(), collectionDir, videoCacheDir);
            descriptor.setDirectory(videoCacheDir);
        }
    }

    /**
     * Move the edited file to or from the Collection Directory.
     *
     * @param descriptor The edited file to move
     * @param needProtect True to move the file to Collection Directory,
     *         false to move it back to the Editor Directory.
     */
    private void moveEditedFile(GalleryEditedFileDescriptor descriptor, boolean needProtect)
    {
        if (needProtect) {
            GalleryUtils.moveFile(descriptor.getLocalFileName(), editorDir, collectionDir);
            descriptor.setDirectory(collectionDir);
        } else {
            GalleryUtils.moveFile(descriptor.getLocalFileName(), collectionDir, editorDir);
            descriptor.setDirectory(editorDir);
        }
    }

    /**
     * Set whether the items in a list should be protected.
     *
     * @param msg
     * The message received
     */
    private void handleSetItemsProtected(Message msg)
    {
        // Nothing happens for a null payload or a null list.
        GalleryHandler.FlaggedValue pair = (GalleryHandler.FlaggedValue) messageHandler.takeObject(msg);
        if (pair == null) {
            return;
        }

        boolean flag = pair.flag;
        ArrayList<GalleryItem> list = (ArrayList<GalleryItem>) GalleryHandler.cast(pair.value);
        if (list == null) {
            return;
        }

        boolean dataChanged = false;
        for (GalleryItem item : list) {
            // Items already in the requested state are skipped, so neither the file nor the
            // MediaStore row moves twice.
            if (item.isCollected() == flag) {
                continue;
            }

            // move files
            if (item instanceof GalleryFileDescriptor) {
                // Media files leave dataChanged false: the collection index holds cache entries
                // only, and loadLocalFiles marks a media entry collected when it finds the file in
                // collectionDir.
                moveMediaFile((GalleryFileDescriptor) item, flag);
            } else if (item instanceof GalleryCacheFileDescriptor) {
                moveCacheFile((GalleryCacheFileDescriptor) item, flag);
                dataChanged = true;
            } else if (item instanceof GalleryEditedFileDescriptor) {
                moveEditedFile((GalleryEditedFileDescriptor) item, flag);
                dataChanged = true;
            } else {
                return;
            }

            // Runs after the move, since the descriptor's directory now gives the new path for the
            // MediaStore row.
            updateMediaStoreEntry(item);

            // update flags
            item.setCollected(flag);
            // Listeners are told once per item, after its flag is set.
            for (MediaFileChangedListener listener : mediaChangedListeners) {
                listener.onMediaFileChanged(item);
            }
        }

        // The collection index is rewritten once per call, after all moves.
        if (dataChanged) {
            saveCacheFileIndex();
        }
    }

    /**
     * Get the files list which need to be shown in the Gallery.
     *
     * @param  msg
     * The message received, carrying the media type, the source mask and the listener.
     */
    private void handleGetMediaFiles(Message msg)
    {
        GalleryHandler.MessageArgs args = (GalleryHandler.MessageArgs) messageHandler.takeObject(msg);
        if (args == null || state < STATE_INITIALIZED) {
            return;
        }

        int mediaType = args.arg1;
        int sourceMask = args.arg2;
        MediaFilesListener listener = (MediaFilesListener) args.extra;
        ArrayList<GalleryItem> list = new ArrayList<>();
        // Remote files are limited to the selected storage; the other types ignore storage ids.
        if (mediaType == 1) {
            for (GalleryFileDescriptor descriptor : mediaFiles) {
                if (descriptor.isRemote() && descriptor.matchesFilter(sourceMask) &&
                        (currentStorage.storageId  == descriptor.getStorageId())) {
                    list.add(descriptor);
                }
            }
        } else if (mediaType == 3) {
            for (GalleryFileDescriptor descriptor : mediaFiles) {
                if (descriptor.isLocal() && descriptor.matchesFilter(sourceMask)) {
                    list.add(descriptor);
                }
            }
        } else if (mediaType == 4) {
            for (GalleryCacheFileDescriptor descriptor : cacheFiles) {
                if (descriptor.matchesFilter(sourceMask)) {
                    list.add(descriptor);
                }
            }
        } else if (mediaType == 5) {
            for (GalleryFileDescriptor descriptor : mediaFiles) {
                if (descriptor.isCollected() && descriptor.matchesFilter(sourceMask)) {
                    list.add(descriptor);
                }
            }
            // remoteSize and cacheEnd mark where each source ends, and the list is sorted only
            // when at least two sources contributed. For example, 2 media, 0 cache and 1 edited
            // give remoteSize 2, cacheEnd 2 and size 3, so the second test sorts; a single source
            // is already in order.
            int remoteSize = list.size();
            for (GalleryCacheFileDescriptor descriptor : cacheFiles) {
                if (descriptor.isCollected() && descriptor.matchesFilter(sourceMask)) {
                    list.add(descriptor);
                }
            }
            int cacheEnd = list.size();
            for (GalleryEditedFileDescriptor editedcached : editedFiles) {
                if (editedcached.isCollected() && editedcached.matchesFilter(sourceMask)) {
                    list.add(editedcached);
                }
            }
            if ((remoteSize > 0 && cacheEnd > remoteSize) || (cacheEnd > 0 && list.size() > cacheEnd)) {
                GalleryUtils.sortDescending(list);
            }
        } else if (mediaType == 6) {
            for (GalleryEditedFileDescriptor editedcached : editedFiles) {
                if (editedcached.matchesFilter(sourceMask)) {
                    list.add(editedcached);
                }
            }
        }
        // A null listener makes the call a no-op. The listener runs on the worker thread and gets
        // mediaType and sourceMask back.
        if (listener != null) {
            listener.onMediaFilesGot(mediaType, sourceMask, list);
        }
    }

    /**
     * Count the files which need to be shown in the Gallery.
     *
     * @param msg
     * The message received, carrying the media type, the source mask and the listener.
     */
    private void handleGetMediaFilesNum(Message msg) {
        GalleryHandler.MessageArgs args = (GalleryHandler.MessageArgs) messageHandler.takeObject(msg);
        if (args == null) {
            return;
        }

        int mediaType = args.arg1;
        int sourceMask = args.arg2;
        MediaFilesNumListener listener = (MediaFilesNumListener) args.extra;
        // Uses the same filters as handleGetMediaFiles, but each matching item is counted through
        // ItemCounter.countItem instead of collected.
        GalleryItem.ItemCounter result = new GalleryItem.ItemCounter();
        if (mediaType == 1) {
            for (GalleryFileDescriptor descriptor : mediaFiles) {
                if (descriptor.isRemote() && descriptor.matchesFilter(sourceMask) &&
                        (currentStorage.storageId == descriptor.getStorageId())) {
                    result.countItem(descriptor);
                }
            }
        } else if (mediaType == 3) {
            for (GalleryFileDescriptor descriptor : mediaFiles) {
                if (descriptor.isLocal() && descriptor.matchesFilter(sourceMask)) {
                    result.countItem(descriptor);
                }
            }
        } else if (mediaType == 4) {
            for (GalleryCacheFileDescriptor descriptor : cacheFiles) {
                if (descriptor.matchesFilter(sourceMask)) {
                    result.countItem(descriptor);
                }
            }
        } else if (mediaType == 5) {
            for (GalleryFileDescriptor descriptor : mediaFiles) {
                if (descriptor.isCollected() && descriptor.matchesFilter(sourceMask)) {
                    result.countItem(descriptor);
                }
            }
            for (GalleryCacheFileDescriptor descriptor : cacheFiles) {
                if (descriptor.isCollected() && descriptor.matchesFilter(sourceMask)) {
                    result.countItem(descriptor);
                }
            }
            for (GalleryEditedFileDescriptor editedcached : editedFiles) {
                if (editedcached.isCollected() && editedcached.matchesFilter(sourceMask)) {
                    result.countItem(editedcached);
                }
            }
        } else if (mediaType == 6) {
            for (GalleryEditedFileDescriptor editedcached : editedFiles) {
                if (editedcached.matchesFilter(sourceMask)) {
                    result.countItem(editedcached);
                }
            }
        }
        if (listener != null) {
            listener.onMediaFilesNumGot(result);
        }
    }

    /**
     * Check whether the remote file list can be loaded now, and load it if so.
     */
    private void refreshFileListCheck()
    {
        // Cancels any queued refresh first, so a direct call and a delayed one collapse into one
        // attempt.
        messageHandler.cancel(MSG_REFRESH_FILE_LIST);
        if (!isReady()) {
            Log.w(TAG, "Drone is not connected yet!");
            return;
        }

        // A request is already pending: the refresh is tried again in 1000 ms, and listeners are
        // told that loading continues.
        if (state == STATE_REQ_LIST) {
            messageHandler.sendDelayed(MSG_REFRESH_FILE_LIST, 1000);
            for (FileListListener listener : fileListListeners) {
                listener.onFileListLoading();
            }
        } else if (state == STATE_XFER) {
            // A transfer blocks the list request, so it is cancelled and the refresh tried again
            // in 1000 ms, by which time handleDownloadCancelled may have returned the state to
            // STATE_READY.
            cancelCurrentDownload();
            messageHandler.sendDelayed(MSG_REFRESH_FILE_LIST, 1000);
        } else if (currentStorage.state != MSG_VALUE_STORAGE_UNKNOWN) {
            // The storage state is known: mounted requests the list, while unmounted does nothing
            // until a state change posts another refresh.
            if (currentStorage.state == MSG_VALUE_STORAGE_MOUNTED) {
                requestFileList();
            }
        } else {
            if (cameraApiSupport == CameraApiSupport.SUPPORTED) {
                // ask the camera for the state of the current storage first
                StorageInformationRequest siRequest =
                        new StorageInformationRequest(currentStorage.storageId);
                // The storage-information broadcast handled by storageReceiver leads through
                // handleStorageInformation to onStorageAvailabilityChanged, which posts a refresh
                // once the slot is mounted.
                RequestRouter.dispatch(contextRef.get(), siRequest, null);
            } else {
                // Without storage-id access, availability comes from CameraManager; the list is
                // requested unless the camera is ready and reports no storage.
                if (CameraManager.getInstance().isReady() &&
                        (!CameraManager.getInstance().isStorageAvailable())) {
                    Log.w(TAG, "Storage not available on the drone!");
                } else {
                    requestFileList();
                }
            }
        }
    }

    /**
     * Request the file list of the current storage from the drone.
     */
    private void requestFileList()
    {
        // Throttle example: a last update at 10,000 ms and now at 10,600 ms give 600 < 1000, so
        // the request is dropped. onDisconnected and handleCameraApiSupport set updateTime to 0 so
        // the next request passes.
        long currTime = System.currentTimeMillis();
        // Drop this request if it has been refreshed during last 1 second.
        if ((currTime - currentStorage.updateTime) < 1000) {
            Log.w(TAG, "Media file list has just been updated.");
            return;
        }

        // Without a downloader nothing happens: the state and the throttle time stay as they were.
        if (fileDownloader != null) {
            // The mask 1 is passed unchanged into the mask= query of the list request.
            fileDownloader.getFileList(currentStorage.storageId, 1);
            for (FileListListener listener : fileListListeners) {
                listener.onFileListLoading();
            }
            currentStorage.updateTime = currTime;
            // STATE_REQ_LIST holds until handleFileListGot gets the reply; meanwhile refreshes,
            // downloads and storage switches are deferred.
            state = STATE_REQ_LIST;
        }
    }

    /**
     * Save the media files that have a thumbnail to the index file, or delete the index
     * file if there is none.
     */
    private void saveMediaFileIndex()
    {
        // Only entries with a thumbnail URI are saved; for example, 5 entries of which 3 have
        // thumbnails give an index of 3. An empty result deletes the index file.
        ArrayList<GalleryFileDescriptor> updateFiles = new ArrayList<>();
        for (GalleryFileDescriptor descriptor : mediaFiles) {
            if (descriptor.getThumbnailUri() != null) {
                updateFiles.add(descriptor);
            }
        }

        if (updateFiles.size() > 0) {
            GalleryUtils.writeFileText(thumbsIndexPath,
                    GalleryFileDescriptor.toJson(updateFiles));
        } else {
            GalleryUtils.deleteFileByPath(thumbsIndexPath);
        }
    }

    /**
     * Save the protected cache files to the index file in the Collection directory, or
     * delete the index file if there is none.
     */
    private void saveCacheFileIndex()
    {
        // Saves collected entries only, matching what loadLocalFiles reads back from
        // collectionIndexPath.
        ArrayList<GalleryCacheFileDescriptor> updateFiles = new ArrayList<>();
        for (GalleryCacheFileDescriptor descriptor : cacheFiles) {
            if (descriptor.isCollected()) {
                updateFiles.add(descriptor);
            }
        }
        if (updateFiles.size() > 0) {
            GalleryUtils.writeFileText(collectionIndexPath,
                    GalleryCacheFileDescriptor.toJson(updateFiles));
        } else {
            GalleryUtils.deleteFileByPath(collectionIndexPath);
        }
    }

    /**
     * Generate a thumbnail from an image file
     *
     * @param descriptor An instance of {@link GalleryItem}, a file descriptor
     */
    private void generateImageThumbnail(GalleryItem descriptor)
    {
        String targetName = GalleryUtils.stripExtension(descriptor.getLocalFileName());
        // Named after the item's base name plus .thm, the same base name that matchExistingFile
        // compares against.
        File target = new File(thumbsDir + targetName + ".thm");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            BitmapFactory.Options options = new BitmapFactory.Options();

            // The first decode reads only the dimensions, which are used to pick a sample size
            // before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(descriptor.getDirectory() + descriptor.getLocalFileName(), options);
            // The sample size is the longer side divided by 1280, and at least 1. A 4000 by 3000
            // image gives 4000 / 1280 = 3; a 1000 by 800 image gives 0, which is raised to 1.
            int sampleSize = options.outWidth > options.outHeight ? options.outWidth :
                    options.outHeight;
            options.inSampleSize = sampleSize / 1280;
            if (options.inSampleSize == 0) {
                options.inSampleSize = 1;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(descriptor.getDirectory() + descriptor.getLocalFileName(),
                    options);
            // Stored as JPEG at quality 30, whatever the .thm name suggests.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);

            fos.flush();
            fos.close();

            // The descriptor is updated only after the file is written, so a failure leaves it
            // without a thumbnail.
            if (descriptor instanceof GalleryCacheFileDescriptor) {
                ((GalleryCacheFileDescriptor)descriptor).setThumbnailDir(thumbsDir);
                ((GalleryCacheFileDescriptor)descriptor).setThumbnailName(target.getName());
            } else if (descriptor instanceof GalleryEditedFileDescriptor) {
                ((GalleryEditedFileDescriptor)descriptor).setThumbnailDir(thumbsDir);
                ((GalleryEditedFileDescriptor)descriptor).setThumbnailName(target.getName());
            } else if (descriptor instanceof GalleryFileDescriptor) {
                ((GalleryFileDescriptor)descriptor).setThumbnailDir(thumbsDir);
                ((GalleryFileDescriptor)descriptor).setThumbnailFileType("thm");
                ((GalleryFileDescriptor)descriptor).generateThumbnailFileName();
                ((GalleryFileDescriptor)descriptor).setThumbnailDate(((GalleryFileDescriptor)descriptor).getCreateDate());
            }
        } catch(Exception e) {
            // A failed thumbnail leaves no file behind.
            if (fos != null) {
                try { fos.close(); } catch (IOException ignored) { }
                // The partly written target is removed, so no broken thumbnail is matched on the
                // next load.
                target.delete();
            }
        }
    }

    /**
     * Use a frame of the video as thumbnail
     *
     * @param descriptor An instance of {@link GalleryItem}, a file descriptor
     */
    private void generateVideoThumbnail(GalleryItem descriptor)
    {
        String targetName = GalleryUtils.stripExtension(descriptor.getLocalFileName());
        File target = new File(thumbsDir + targetName + ".thm");
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            mmr.setDataSource(descriptor.getDirectory() + descriptor.getLocalFileName());
            Bitmap bitmap = mmr.getFrameAtTime();
            int targetWidth = 1280;
            int targetHeight = 720;
            // Frames wider than 1280 are scaled to exactly 1280 by 720 whatever their aspect
            // ratio; narrower frames keep their size.
            if (bitmap.getWidth() > targetWidth) {
                bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);

            fos.flush();
            fos.close();

            if (descriptor instanceof GalleryCacheFileDescriptor) {
                ((GalleryCacheFileDescriptor)descriptor).setThumbnailDir(thumbsDir);
                ((GalleryCacheFileDescriptor)descriptor).setThumbnailName(target.getName());
            } else if (descriptor instanceof GalleryEditedFileDescriptor) {
                ((GalleryEditedFileDescriptor)descriptor).setThumbnailDir(thumbsDir);
                ((GalleryEditedFileDescriptor)descriptor).setThumbnailName(target.getName());
            } else if (descriptor instanceof GalleryFileDescriptor) {
                ((GalleryFileDescriptor)descriptor).setThumbnailDir(thumbsDir);
                ((GalleryFileDescriptor)descriptor).setThumbnailFileType("thm");
                ((GalleryFileDescriptor)descriptor).generateThumbnailFileName();
                ((GalleryFileDescriptor)descriptor).setThumbnailDate(((GalleryFileDescriptor)descriptor).getCreateDate());
            }
        } catch(Exception e) {
            //ignored
        } finally {
            // The retriever and the stream are released on every path, including failures.
            try { mmr.release(); } catch (IOException ignored) { }
            if (fos != null) {
                try { fos.close(); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Sync the cache file list with the files in the video cache directory.
     */
    private void handleUpdateCacheFileList()
    {
        // Mirrors the video cache directory: tracked entries whose file is gone are removed, and
        // files not yet tracked are added.
        ArrayList<File> cachedFiles = null;
        File cacheDir = new File(videoCacheDir);
        if (cacheDir.exists()) {
            cachedFiles = GalleryUtils.listFilesByExtension(cacheDir,
                    GalleryCacheFileDescriptor.VIDEO_EXTENSIONS);
        } else {
            Log.w(TAG, videoCacheDir + " not existed!");
        }
        if (cachedFiles == null) {
            cachedFiles = new ArrayList<>();
        }
        Log.d(TAG, "handleUpdateCacheFileList, found " + cachedFiles.size() + " cache file(s).");

        Iterator<GalleryCacheFileDescriptor> iter = cacheFiles.iterator();
        while (iter.hasNext()) {
            GalleryCacheFileDescriptor descriptor = iter.next();
            // Collected entries live in collectionDir, so they are not compared with this listing.
            if (descriptor.isCollected()) {
                continue;
            }

            boolean found = false;
            // A matched file leaves cachedFiles, so what remains after the loop is new.
            Iterator<File> iterFile = cachedFiles.iterator();
            while (iterFile.hasNext()) {
                File file = iterFile.next();
                if (descriptor.getLocalFileName().compareTo(file.getName()) == 0) {
                    found = true;
                    iterFile.remove();
                    break;
                }
            }
            // A vanished file takes its MediaStore row and thumbnail with it; the media entry it
            // belonged to loses its cache link and is reported as changed.
            if (!found) {
                iter.remove();
                deleteMediaStoreUri(descriptor.getUri());
                descriptor.setUri(null);
                GalleryUtils.deleteFileByPath(descriptor.getThumbnailDir() + descriptor.getThumbnailLocalName());
                // if removed from the list, notify the listeners
                for (MediaFileDeletedListener listener : mediaDeletedListeners) {
                    listener.onMediaFileDeleted(descriptor, false);
                }
                GalleryFileDescriptor fileDescriptor = descriptor.getFileRef();
                if (fileDescriptor != null) {
                    fileDescriptor.setCacheDescriptor(null);
                    for (MediaFileChangedListener listener : mediaChangedListeners) {
                        listener.onMediaFileChanged(fileDescriptor);
                    }
                }
            }
        }

        // Each new file gets a descriptor, a URI and a generated video thumbnail. It is then
        // paired with the first media entry that has no cache copy yet, and with the first
        // matching edited file.
        for (File file : cachedFiles) {
            GalleryCacheFileDescriptor descriptor = new GalleryCacheFileDescriptor();
            descriptor.setDirectory(videoCacheDir);
            descriptor.setFileName(file.getName());
            descriptor.setUri(ensureMediaStoreUri(descriptor));
            generateVideoThumbnail(descriptor);
            cacheFiles.add(descriptor);
            // if a new one exists, notify to add it to the gallery list
            for (MediaFileChangedListener listener : mediaChangedListeners) {
                listener.onMediaFileChanged(descriptor);
            }

            // find corresponding local file
            for (GalleryFileDescriptor original : mediaFiles) {
                if (original.hasCacheDescriptor()) {
                    continue;
                }
                if (original.isPairedWithCache(descriptor)) {
                    original.setCacheDescriptor(descriptor);
                    for (MediaFileChangedListener listener : mediaChangedListeners) {
                        listener.onMediaFileChanged(original);
                    }
                    break;
                }
            }

            // find corresponding edited file
            for (GalleryEditedFileDescriptor editeddes : editedFiles) {
                if (descriptor.matchesEdited(editeddes)) {
                    descriptor.setEditedDescriptor(editeddes);
                    break;
                }
            }
        }
        // Re-sorted only when something was added; removals keep the order.
        if (cachedFiles.size() > 0) {
            GalleryUtils.sortDescending(cacheFiles);
        }
    }

    /**
     * Sync the edited file list with the files in the editor directory.
     */
    private void handleUpdateEditedFileList()
    {
        // Same pattern as handleUpdateCacheFileList, applied to editorDir.
        ArrayList<File> editedFiles = null;
        File editedDir = new File(editorDir);
        if (editedDir.exists()) {
            editedFiles = GalleryUtils.listFilesByExtension(editedDir, GalleryEditedFileDescriptor.EXTENSIONS);
        } else {
            Log.w(TAG, editorDir + " not existed!");
        }
        if (editedFiles == null) {
            editedFiles = new ArrayList<>();
        }
        Log.d(TAG, "handleUpdateEditedFileList, found " + editedFiles.size() + " edited file(s).");

        Iterator<GalleryEditedFileDescriptor> iter = this.editedFiles.iterator();
        while (iter.hasNext()) {
            GalleryEditedFileDescriptor des = iter.next();
            // Collected edited files live in collectionDir, so they are not compared with this
            // listing.
            if (des.isCollected()) {
                continue;
            }

            boolean found = false;
            Iterator<File> fileIter = editedFiles.iterator();
            while (fileIter.hasNext()) {
                File file = fileIter.next();
                if (des.getLocalFileName().compareTo(file.getName()) == 0) {
                    found = true;
                    fileIter.remove();
                    break;
                }
            }

            // A vanished edited file loses its MediaStore row and thumbnail, and its owner,
            // whether a media or a cache item, loses the link to it.
            if (!found) {
                iter.remove();
                deleteMediaStoreUri(des.getUri());
                des.setUri(null);
                GalleryUtils.deleteFileByPath(des.getThumbnailDir() + des.getThumbnailLocalName());
                // notify to delete it from list
                for (MediaFileDeletedListener listener : mediaDeletedListeners) {
                    listener.onMediaFileDeleted(des, false);
                }
                GalleryItem owner = des.getOwner();
                if (owner != null) {
                    if (owner instanceof GalleryFileDescriptor) {
                        ((GalleryFileDescriptor) owner).setEditedDescriptor(null);
                    } else if (owner instanceof GalleryCacheFileDescriptor) {
                        ((GalleryCacheFileDescriptor) owner).setEditedDescriptor(null);
                    }
                }
            }
        }

        for (File file : editedFiles) {
            Log.d(TAG, "handleUpdateEditedFileList, found: " + file.getName());
            GalleryEditedFileDescriptor descriptor = new GalleryEditedFileDescriptor();
            descriptor.setDirectory(editorDir);
            descriptor.setFileName(file.getName());
            boolean found = false;
            // Pairing order: local media entries first, then cache files. Entries that already have
            // an edited descriptor are skipped in both.
            for (GalleryFileDescriptor original : mediaFiles) {
                // Only media entries with a local file are candidates.
                if (!original.isLocal()) {
                    continue;
                }

                if (original.hasEditedDescriptor()) {
                    continue;
                }

                if (original.isPairedWithEdited(descriptor)) {
                    original.setEditedDescriptor(descriptor);
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (GalleryCacheFileDescriptor cacheDes : cacheFiles) {
                    if (cacheDes.hasEditedDescriptor()) {
                        continue;
                    }
                    if (cacheDes.matchesEdited(descriptor)) {
                        cacheDes.setEditedDescriptor(descriptor);
                        break;
                    }
                }
            }
            // The MediaStore row and the thumbnail are made after pairing; the thumbnail type
            // follows filter 1 (image) or filter 2 (video).
            descriptor.setUri(ensureMediaStoreUri(descriptor));
            if (descriptor.matchesFilter(1)) {
                generateImageThumbnail(descriptor);
            } else if (descriptor.matchesFilter(2)) {
                generateVideoThumbnail(descriptor);
            }
            this.editedFiles.add(descriptor);
            // notify to add it to list
            for (MediaFileChangedListener listener : mediaChangedListeners) {
                listener.onMediaFileChanged(descriptor);
            }
        }

        // Re-sorted only when something was added.
        if (editedFiles.size() > 0) {
            GalleryUtils.sortDescending(this.editedFiles);
        }
    }

    /**
     * Queue the thumbnails of the given items for download from the drone.
     *
     * @param msg
     * The message received
     */
    private void handleDownloadThumbnails(Message msg)
    {
        ArrayList<GalleryItem> list = (ArrayList<GalleryItem>) messageHandler.takeObject(msg);
        // Nothing is queued for a null or empty list, or before a first connection.
        if (list == null || list.size() == 0 || state < STATE_CONNECTED) {
            return;
        }

        // Walking backwards while pushing each task to the front leaves the queue in list order
        // ahead of older tasks: for items A, B and C, the queue starts A, B, C.
        for (int i = list.size() - 1; i > -1; --i) {
            GalleryItem item = list.get(i);
            if (!(item instanceof GalleryFileDescriptor)) {
                continue;
            }
            GalleryFileDescriptor descriptor = (GalleryFileDescriptor) item;
            // The thumbnail in transfer is not queued again.
            if ((currentTask != null) && (currentTask.file.isSameAs(descriptor))) {
                continue;
            }
            if (descriptor.getThumbnailUri() != null) {
                continue;
            }

            // An older queued task for the same thumbnail is removed, so the new one takes its
            // place at the front. Breaking right after remove keeps the for-each iterator from
            // being used on the modified list.
            for (DownloadTask task : taskQueue) {
                if ((task.type == DownloadType.THUMB) && descriptor.isSameAs(task.file)) {
                    taskQueue.remove(task);
                    break;
                }
            }

            DownloadTask task = new DownloadTask();
            task.file = descriptor;
            task.type = DownloadType.THUMB;
            task.total = 0;
            task.index = 0;
            task.retryCount = 0;
            taskQueue.addFirst(task);
        }

        // A running transfer reaches the new tasks through handleDownloadDone.
        if (state == STATE_XFER) {
            return;
        }

        if (taskQueue.size() != 0) {
            // Get next task
            failCount = 0;
            currentTask = taskQueue.pollFirst();
            long availableSpace = getAvailableSpace();
            // The thumbnail's size must be below the free space; for example, 20,000 bytes against
            // 4,096,000 free starts the transfer. With 0 free (a failed StatFs), every request
            // goes to NoSpaceListener.
            if (currentTask.file.getThumbnailFileSize() < availableSpace) {
                if (fileDownloader != null) {
                    state = STATE_XFER;
                    fileDownloader.downloadThumbnail(currentTask.file);
                }
            } else {
                for (NoSpaceListener listener : noSpaceListeners) {
                    listener.onNoStorageSpaceLeft();
                }
            }
        }
    }

    /**
     * Handle downloading a GalleryFileDescriptor list
     *
     * @param msg The message received
     */
    private void handleDownloadFiles(Message msg)
    {
        GalleryHandler.ObjectPair pair = (GalleryHandler.ObjectPair) messageHandler.takeObject(msg);
        // Nothing is done for a null payload or before a first connection.
        if (pair == null || state < STATE_CONNECTED) {
            return;
        }

        // The file list is being requested, try again later
        if (state == STATE_REQ_LIST) {
            // The same pair is re-posted every 1000 ms until the list reply has arrived.
            messageHandler.sendDelayedObject(MSG_DOWNLOAD_FILES, pair, 1000);
            return;
        }

        ArrayList<GalleryFileDescriptor> list = (ArrayList<GalleryFileDescriptor>) GalleryHandler.cast(pair.first);
        if (list == null || list.size() == 0) {
            return;
        }

        for (int i = list.size() - 1; i > -1; --i) {
            GalleryFileDescriptor descriptor = list.get(i);
            // A non-remote item reports 2 to the listener and ends the handler.
            if (!descriptor.isRemote()) {
                // An item without a drone copy makes the listener get 2, and the handler returns
                // before this call starts a transfer.
                if (pair.second != null) {
                    // failed
                    ((DownloadListener) pair.second).onDownloadResult(2);
                }
                return;
            }
            DownloadTask task = new DownloadTask();
            task.file = descriptor;
            task.type = DownloadType.FILE;
            task.retryCount = 0;
            // index is i + 1, so three files carry 1/3, 2/3 and 3/3, and the pushes to the front
            // leave them queued in that order.
            task.index = i + 1;
            task.total = list.size();
            task.listener = (DownloadListener) pair.second;
            taskQueue.addFirst(task);
        }

        // A running transfer picks up the new tasks from handleDownloadDone.
        if (state == STATE_XFER) {
            return;
        }

        // Get Next Task
        failCount = 0;
        // failCount restarts only when the queue is started from idle.
        currentTask = taskQueue.pollFirst();
        long availableSpace = getAvailableSpace();
        // A file starts only if its display size is below the free space. Otherwise
        // NoSpaceListener is told and the polled task is not started, while the remaining tasks
        // stay queued.
        if (currentTask.file.getDisplaySize() < availableSpace) {
            if (fileDownloader != null) {
                state = STATE_XFER;
                fileDownloader.downloadFile(currentTask.file);
            }
        } else {
            for (NoSpaceListener listener : noSpaceListeners) {
                listener.onNoStorageSpaceLeft();
            }
        }
    }

    /**
     * Poll the download progress
     */
    private void pollDownloadProgress()
    {
        // Polling needs a downloader; without one the progress loop simply stops.
        if (fileDownloader != null) {
            fileDownloader.pollProgress();
        }
    }

    /**
     * Cancel current downloading task and drop the queued ones.
     */
    private void cancelCurrentDownload()
    {
        // Everything queued is dropped at once, thumbnails included; the running transfer ends
        // later, through handleDownloadCancelled.
        taskQueue.clear();
        retryPending = false;
        if (fileDownloader != null) {
            fileDownloader.cancelDownloading();
        }
    }

    /**
     * Cancel current downloading task
     */
    private void handleCancelDownloads()
    {
        // Stops the progress loop before the cancellation completes.
        messageHandler.cancel(MSG_REFRESH_PROGRESS);
        cancelCurrentDownload();
    }

    /**
     * Delete the given files on the drone.
     *
     * @param msg
     * The message received
     */
    private void handleDeleteRemoteFiles(Message msg)
    {
        ArrayList<GalleryFileDescriptor> list = (ArrayList<GalleryFileDescriptor>) GalleryHandler.cast(
            messageHandler.takeObject(msg));
        if (fileDownloader != null && list != null) {
            // Replaces any list kept from an earlier request.
            pendingDeleteList = list;
            fileDownloader.deleteFiles(currentStorage.storageId, list);
        }
    }

    private void deleteCacheForFile(GalleryFileDescriptor descriptor) {
        // Callers reach this only for entries where hasCacheDescriptor() holds.
        GalleryCacheFileDescriptor cacheFile = descriptor.getCacheDescriptor();
        // Removes the MediaStore row, the file and the thumbnail before dropping the descriptor
        // from cacheFiles, then tells listeners and clears the link on the media entry.
        deleteMediaStoreUri(cacheFile.getUri());
        cacheFile.setUri(null);
        GalleryUtils.deleteFileByPath(cacheFile.getDirectory() + cacheFile.getLocalFileName());
        GalleryUtils.deleteFileByPath(cacheFile.getThumbnailDir() + cacheFile.getThumbnailLocalName());
        cacheFiles.remove(cacheFile);
        // notify the UI to remove it from the gallery list
        for (MediaFileDeletedListener listener : mediaDeletedListeners) {
            listener.onMediaFileDeleted(cacheFile, false);
        }
        descriptor.setCacheDescriptor(null);
    }

    /**
     * Delete the local copies of the given files.
     *
     * @param msg
     * The message received
     */
    private void handleDeleteLocalFiles(Message msg)
    {
        ArrayList<GalleryFileDescriptor> list = (ArrayList<GalleryFileDescriptor>) GalleryHandler.cast(
            messageHandler.takeObject(msg));
        if (list == null) {
            return;
        }

        // Items without a local copy are logged and skipped.
        for (GalleryFileDescriptor descriptor : list) {
            if (!(descriptor.isLocal())) {
                Log.w(TAG, "Deleting local files, we should not arrive here!");
                continue;
            }
            // The MediaStore row is deleted through the URI the descriptor holds.
            if (descriptor.getUri() != null) {
                deleteMediaStoreUri(descriptor.getUri());
                descriptor.setFileUri(null);
            }
            if (descriptor.isCollected()) {
                descriptor.setCollected(false);
            }
            // The file is deleted from its current directory, which is collectionDir for a
            // protected item.
            GalleryUtils.deleteFileByPath(descriptor.getDirectory() + descriptor.getLocalFileName());
            // An entry that is still remote keeps its place without the local copy. Otherwise
            // the entry and its thumbnail are removed.
            if (descriptor.isRemote()) {
                descriptor.clearLocalFile();
                for (MediaFileChangedListener listener : mediaChangedListeners) {
                    listener.onMediaFileChanged(descriptor);
                }
            } else {
                GalleryUtils.deleteFileByPath(descriptor.getThumbnailDir() + descriptor.getThumbnailLocalName());
                // The entry is gone from the drone too, so its thumbnail, its list entry and any
                // cache copy are removed.
                mediaFiles.remove(descriptor);
                if (descriptor.hasCacheDescriptor()) {
                    // delete the cache file
                    deleteCacheForFile(descriptor);
                }
                // notify the UI to remove it from the gallery list
                for (MediaFileDeletedListener listener : mediaDeletedListeners) {
                    listener.onMediaFileDeleted(descriptor, false);
                }
            }
        }

        // The index is rewritten after every call, even if every item was skipped.
        saveMediaFileIndex();
    }

    /**
     * Delete the Cache File(s) from the local Android phone.
     *
     * @param msg
     * The message received
     */
    private void handleDeleteCacheFiles(Message msg)
    {
        ArrayList<GalleryCacheFileDescriptor> list = (ArrayList<GalleryCacheFileDescriptor>) GalleryHandler.cast(
            messageHandler.takeObject(msg));
        if (list == null) {
            return;
        }

        boolean dataChanged = false;
        for (GalleryCacheFileDescriptor descriptor : list) {
            // remove() returns false when the entry is no longer tracked, for example because it
            // was already deleted, and such an entry is skipped.
            if (!(cacheFiles.remove(descriptor))) {
                continue;
            }

            deleteMediaStoreUri(descriptor.getUri());
            descriptor.setUri(null);
            // The link to the edited file is cleared; the edited file itself stays.
            descriptor.setEditedDescriptor(null);
            GalleryUtils.deleteFileByPath(descriptor.getDirectory() + descriptor.getLocalFileName());
            if (descriptor.isCollected()) {
                descriptor.setCollected(false);
                // Only cache entries where isCollected() holds are in the collection index, so only
                // they force a rewrite.
                dataChanged = true;
            }
            GalleryUtils.deleteFileByPath(descriptor.getThumbnailDir() + descriptor.getThumbnailLocalName());

            // The media entry that owned this cache copy loses the link and is reported as
            // changed.
            GalleryFileDescriptor fileDescriptor = descriptor.getFileRef();
            if (fileDescriptor != null) {
                fileDescriptor.setCacheDescriptor(null);
                for (MediaFileChangedListener listener : mediaChangedListeners) {
                    listener.onMediaFileChanged(fileDescriptor);
                }
            }
            // notify to remove it from gallery list
            for (MediaFileDeletedListener listener : mediaDeletedListeners) {
                listener.onMediaFileDeleted(descriptor, false);
            }
        }
        if (dataChanged) {
            saveCacheFileIndex();
        }
    }

    /**
     * Delete the edited file(s) from the local phone.
     *
     * @param msg
     * The message received
     */
    private void handleDeleteEditedFiles(Message msg)
    {
        ArrayList<GalleryEditedFileDescriptor> list = (ArrayList<GalleryEditedFileDescriptor>) GalleryHandler.cast(
            messageHandler.takeObject(msg));
        if (list == null) {
            return;
        }

        for (GalleryEditedFileDescriptor descriptor : list) {
            // Entries that are no longer tracked are skipped.
            if (!(editedFiles.remove(descriptor))) {
                continue;
            }

            deleteMediaStoreUri(descriptor.getUri());
            descriptor.setUri(null);
            GalleryUtils.deleteFileByPath(descriptor.getDirectory() + descriptor.getLocalFileName());
            if (descriptor.isCollected()) {
                descriptor.setCollected(false);
            }
            GalleryUtils.deleteFileByPath(descriptor.getThumbnailDir() + descriptor.getThumbnailLocalName());

            // The owner, whether a media or a cache item, loses its link and is reported as
            // changed.
            GalleryItem owner = descriptor.getOwner();
            if (owner != null) {
                if (owner instanceof GalleryFileDescriptor) {
                    ((GalleryFileDescriptor) owner).setEditedDescriptor(null);
                } else if (owner instanceof GalleryCacheFileDescriptor) {
                    ((GalleryCacheFileDescriptor) owner).setEditedDescriptor(null);
                }
                for (MediaFileChangedListener listener : mediaChangedListeners) {
                    listener.onMediaFileChanged(owner);
                }
            }
            // notify to remove it from gallery list
            for (MediaFileDeletedListener listener : mediaDeletedListeners) {
                listener.onMediaFileDeleted(descriptor, false);
            }
        }
    }

    /**
     * Notify the file list loading status
     *
     * @param status
     * File list loading status: 1 ok, 2 failed, 4 empty
     */
    private void notifyFileListStatus(int status)
    {
        for (FileListListener listener : fileListListeners) {
            listener.onFileListStatus(status);
        }
    }

    /**
     * Handle file list got. Add new file descriptors.
     *
     * @param msg The message received
     */
    private void handleFileListGot(Message msg)
    {
        // drop the obsolete message
        GalleryHandler.IntObjectPair pair = (GalleryHandler.IntObjectPair) messageHandler.takeObject(msg);
        // Handled only while a list request is pending; in any other state the reply is dropped,
        // for example one posted before a disconnect was processed.
        if (pair == null || state != STATE_REQ_LIST) {
            return;
        }
        // The state returns to STATE_READY before the result is checked, so a failed request still
        // frees the manager for the next refresh.
        state = STATE_READY;

        ArrayList<GalleryFileDescriptor> list = (ArrayList<GalleryFileDescriptor>) GalleryHandler.cast(pair.value);
        int res = pair.key;

        // Non-zero results include the HTTP status of a refused request, such as 404, as well as 1
        // for an I/O failure.
        if (res != 0) {
            Log.w(TAG, "Failed to get the file list! result " + res);
            notifyFileListStatus(2);
            return;
        }
        // A null list comes from an empty or missing reply body.
        if (list == null) {
            notifyFileListStatus(2);
            return;
        }
        // An empty list means nothing is left on the current storage. Every remote entry of that
        // storage is marked gone, and all=true also deletes their cache copies.
        if (list.size() == 0) {
            // There is no file on the current storage
            notifyDeletedFiles(currentStorage.storageId, true);
            notifyFileListStatus(4);
            return;
        }
        notifyFileListStatus(1);

        // Collects the entries that need a thumbnail: known remote entries without a thumbnail
        // URI, plus every new entry.
        ArrayList<GalleryFileDescriptor> thumbFiles = new ArrayList<>();
        Iterator<GalleryFileDescriptor> iterMedia = mediaFiles.iterator();
        while (iterMedia.hasNext()) {
            GalleryFileDescriptor descriptor = iterMedia.next();
            boolean found = false;
            // Matched entries are removed from the reply, so afterwards it holds only files not
            // yet known.
            Iterator<GalleryFileDescriptor> iter = list.iterator();
            while (iter.hasNext()) {
                if (descriptor.isSameAs(iter.next())) {
                    iter.remove();
                    found = true;
                    break;
                }
            }
            if (found) {
                // A known entry that was not remote is present on the drone again. It is flagged
                // remote and skips the thumbnail check.
                if (!(descriptor.isRemote())) {
                    descriptor.setRemote(true);
                    for (MediaFileChangedListener listener : mediaChangedListeners) {
                        listener.onMediaFileChanged(descriptor);
                    }
                    continue;
                }
                if (descriptor.getThumbnailUri() == null) {
                    thumbFiles.add(descriptor);
                }
            } else if (descriptor.getStorageId() == currentStorage.storageId) {
                // this file has been deleted from the drone
                if (!descriptor.isLocal() && !descriptor.hasCacheDescriptor()) {
                    // An entry with neither a local file nor a cache copy is dropped without
                    // notifying listeners.
                    iterMedia.remove();
                    continue;
                }
                // Entries kept for their local or cache copy lose the remote flag, and listeners
                // get true.
                if (descriptor.isRemote()) {
                    descriptor.setRemote(false);
                    for (MediaFileDeletedListener listener : mediaDeletedListeners) {
                        listener.onMediaFileDeleted(descriptor, true);
                    }
                }
            }
        }
        if (list.size() > 0) {
            // Add new file descriptors
            mediaFiles.addAll(list);
            // New entries are merged and sorted. thumbFiles gets them too and is sorted the same
            // way, so thumbnails arrive in mediaFiles order.
            GalleryUtils.sortDescending(mediaFiles);
            thumbFiles.addAll(list);
            GalleryUtils.sortDescending(thumbFiles);

            for (GalleryFileDescriptor descriptor : list) {
                // New entries get thumbsDir, mediaDir and the remote flag before listeners hear of
                // them.
                descriptor.setThumbnailDir(thumbsDir);
                descriptor.setDirectory(mediaDir);
                descriptor.setRemote(true);
                // if a new one exists, notify to add it to the gallery list
                for (MediaFileChangedListener listener : mediaChangedListeners) {
                    listener.onMediaFileChanged(descriptor);
                }
            }
        }
        // Without a downloader, no thumbnail is queued.
        if ((thumbFiles.size() > 0) && (fileDownloader != null)) {
            // Generate downloading task list
            for (int i = thumbFiles.size() - 1; i > -1; --i) {
                GalleryFileDescriptor descriptor = thumbFiles.get(i);
                // Queues the same way as handleDownloadThumbnails: walking backwards and pushing
                // to the front keeps thumbFiles order, and an older task for the same file is
                // replaced.
                if ((currentTask != null) && (currentTask.file.isSameAs(descriptor))) {
                    continue;
                }
                for (DownloadTask task : taskQueue) {
                    if ((task.type == DownloadType.THUMB) && descriptor.isSameAs(task.file)) {
                        taskQueue.remove(task);
                        break;
                    }
                }
                DownloadTask task = new DownloadTask();
                task.file = descriptor;
                task.type = DownloadType.THUMB;
                task.total = 0;
                task.index = 0;
                task.retryCount = 0;
                taskQueue.addFirst(task);
            }

            // A running transfer reaches the new tasks later; an empty queue means every thumbnail
            // was already in transfer.
            if (state == STATE_XFER || taskQueue.size() == 0) {
                return;
            }
            // Get next task
            failCount = 0;
            currentTask = taskQueue.pollFirst();
            // Starts the first thumbnail if it fits in the free space; otherwise NoSpaceListener
            // is told and the state stays STATE_READY.
            if (currentTask.file.getThumbnailFileSize() < getAvailableSpace()) {
                state = STATE_XFER;
                fileDownloader.downloadThumbnail(currentTask.file);
                return;
            }
            for (NoSpaceListener listener : noSpaceListeners) {
                listener.onNoStorageSpaceLeft();
            }
        }
    }

    private void handleDeleteFilesDone(Message msg)
    {
        int res = messageHandler.getIntArg(msg, -1);
        // On failure nothing changes, so the files stay in the lists as they were.
        if (res == MSG_VALUE_RESULT_FAILED) {
            return;
        }
        // Uses the list saved by the latest handleDeleteRemoteFiles.
        for (GalleryFileDescriptor descriptor : pendingDeleteList) {
            // A cache copy is removed along with the drone file.
            if (descriptor.hasCacheDescriptor()) {
                // delete the cache file
                deleteCacheForFile(descriptor);
            }
            // Local entries keep their entry with the remote flag cleared. Other entries lose their
            // thumbnail and leave mediaFiles.
            if (descriptor.isLocal()) {
                // Entries with a local file keep their place and only lose the remote flag; all
                // other entries lose their thumbnail and their list entry.
                descriptor.setRemote(false);
                for (MediaFileChangedListener listener : mediaChangedListeners) {
                    listener.onMediaFileChanged(descriptor);
                }
            } else {
                GalleryUtils.deleteFileByPath(descriptor.getThumbnailDir() + descriptor.getThumbnailLocalName());
                mediaFiles.remove(descriptor);
                // notify to remove it from gallery list
                for (MediaFileDeletedListener listener : mediaDeletedListeners) {
                    listener.onMediaFileDeleted(descriptor, false);
                }
            }
        }
    }

    /**
     * Returns the duration in milliseconds from METADATA_KEY_DURATION; a missing or unparsable
     * value, or an unreadable file, gives 0.
     */
    private long getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            try { retriever.release(); } catch (IOException ignored) { }
        }
    }

    /**
     * Finds the MediaStore row whose DATA column equals the item's path, inserting one if none
     * exists. Images and videos use separate tables, chosen by filter 1 or 2; anything else
     * returns null.
     */
    private Uri ensureMediaStoreUri(GalleryItem item)
    {
        if (contextRef.get() == null) {
            return null;
        }

        Uri baseUri;
        if (item.matchesFilter(1)) {
            baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (item.matchesFilter(2)) {
            baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            Log.w(TAG, "Unexpected media group while inserting content.");
            return null;
        }

        String path = item.getDirectory() + item.getLocalFileName();
        // query if the uri exists
        Uri uri = null;
        Cursor cursor = null;
        try {
            cursor = contextRef.get().getContentResolver().query(baseUri, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=? ", new String[]{path}, null);
        } catch (Exception e) {
            //ignored
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                // The row id is appended to the table URI, so id 42 on the image table gives a
                // content URI ending in /42.
                uri = Uri.withAppendedPath(baseUri, "" + id);
            }
            cursor.close();
        }
        // When no row is found, a new one is inserted with only the DATA column.
        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);

            try {
                uri = contextRef.get().getContentResolver().insert(baseUri, values);
            } catch (Exception e) {
                //ignored
            }
            // The timestamp is taken after every insert attempt, so scheduleContentCheck ignores
            // the notification the insert causes.
            lastMediaStoreUpdate = System.currentTimeMillis();
        }
        // The duration is filled in only for videos that still have 0, and only when a URI was
        // obtained.
        if (uri == null) {
            Log.w(TAG, "Did not get a valid URI!");
        } else if (item.matchesFilter(2) && (item.getDuration() == 0)) {
            // make sure the duration of the video is set
            item.setDuration(getVideoDuration(path));
        }
        return uri;
    }

    /**
     * Rewrites the DATA column of the item's existing row after a move; an item without a URI is
     * left alone.
     */
    private void updateMediaStoreEntry(GalleryItem item) {
        if (contextRef.get() == null) {
            return;
        }

        Uri baseUri;
        if (item.matchesFilter(1)) {
            baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (item.matchesFilter(2)) {
            baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            Log.w(TAG, "Unexpected media group while updating content.");
            return;
        }

        String path = item.getDirectory() + item.getLocalFileName();
        Uri uri = item.getUri();
        if (uri == null)
            return;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        try {
            // The row is addressed by _ID, taken from the last path segment of the stored URI.
            int count = contextRef.get().getContentResolver().update(baseUri,
                    values, MediaStore.MediaColumns._ID + "=? ", new String[]{
                            uri.getLastPathSegment()});
            // When no row matched, the timestamp is not updated.
            if (count == 0) {
                return;
            }
        } catch (Exception e) {
            //ignored
        }

        lastMediaStoreUpdate = System.currentTimeMillis();
    }

    /**
     * Deletes every MediaStore row recorded for a path, for a file that has no descriptor; the
     * table is chosen by applying isTypeInMask to the path.
     */
    private void deleteMediaStoreEntries(String path) {
        if (contextRef.get() == null) {
            return;
        }

        Uri baseUri;
        if (GalleryFileDescriptor.isTypeInMask(path, 1)) {
            baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (GalleryFileDescriptor.isTypeInMask(path, 2)) {
            baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            Log.w(TAG, "Unexpected media group while deleting content.");
            return;
        }

        // query if the specified uri exists
        Cursor cursor = null;
        try {
            cursor = contextRef.get().getContentResolver().query(baseUri, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=? ", new String[]{path}, null);
        } catch (Exception e) {
            //ignored
        }
        if (cursor == null) {
            return;
        }

        // Every row returned for the path is deleted, not only the first.
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri uri = Uri.withAppendedPath(baseUri, "" + id);
                deleteMediaStoreUri(uri);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void deleteMediaStoreUri(Uri uri) {
        // A null URI, such as that of an item whose insert failed, is ignored.
        if (contextRef.get() == null || uri == null) {
            return;
        }

        try {
            contextRef.get().getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            //ignored
        }

        // The timestamp is updated even when the delete threw.
        lastMediaStoreUpdate = System.currentTimeMillis();
    }

    /**
     * Schedule a content check, unless the media store was just changed by this class.
     */
    private void scheduleContentCheck() {
        // For example, a write at 10,000 ms and a notification at 11,500 ms give 1,500 < 2,000, so
        // the notification is ignored as self-caused.
        long timeNow = System.currentTimeMillis();
        if (timeNow - lastMediaStoreUpdate < MEDIA_STORE_WRITE_PROTECT) {
            return;
        }

        // Cancel then send: notifications spaced less than 2000 ms apart keep pushing the check
        // back, so a burst leads to one check.
        messageHandler.cancel(MSG_CHECK_CONTENT);
        messageHandler.sendDelayed(MSG_CHECK_CONTENT, MEDIA_STORE_WRITE_PROTECT);
    }

    /**
     * Remove the items whose local files no longer exist.
     */
    private void handleCheckContent() {
        // Three passes remove the media, cache and edited entries whose file has vanished from
        // disk, and each pass saves its index only when needed.
        boolean needSave = false;

        Iterator<GalleryFileDescriptor> iterFile = mediaFiles.iterator();
        while (iterFile.hasNext()) {
            GalleryFileDescriptor descriptor = iterFile.next();
            // Only entries with a local copy can lose a file.
            if (!descriptor.isLocal()) {
                continue;
            }
            File file = new File(descriptor.getDirectory() + descriptor.getLocalFileName());
            if (!file.exists()) {
                Log.d(TAG, "handleCheckContent, remove " + descriptor.getLocalFileName());
                // A remote entry keeps its place without a local copy. Only the others leave the
                // list and the index.
                if (descriptor.isRemote()) {
                    descriptor.clearLocalFile();
                    for (MediaFileChangedListener listener : mediaChangedListeners) {
                        listener.onMediaFileChanged(descriptor);
                    }
                } else {
                    iterFile.remove();
                    for (MediaFileDeletedListener listener : mediaDeletedListeners) {
                        listener.onMediaFileDeleted(descriptor, false);
                    }
                    needSave = true;
                }
            }
        }
        // The media index is saved only if an entry left the list.
        if (needSave) {
            saveMediaFileIndex();
        }

        needSave = false;
        Iterator<GalleryCacheFileDescriptor> iterCache = cacheFiles.iterator();
        while (iterCache.hasNext()) {
            GalleryCacheFileDescriptor descriptor = iterCache.next();
            File file = new File(descriptor.getDirectory() + descriptor.getLocalFileName());
            if (!file.exists()) {
                Log.d(TAG, "handleCheckContent, remove " + descriptor.getLocalFileName());
                iterCache.remove();
                descriptor.setEditedDescriptor(null);
                GalleryUtils.deleteFileByPath(descriptor.getThumbnailDir() + descriptor.getThumbnailLocalName());
                // Only collected cache entries are in the collection index, so only they require a
                // save.
                if (descriptor.isCollected()) {
                    descriptor.setCollected(false);
                    needSave = true;
                }
                for (MediaFileDeletedListener listener : mediaDeletedListeners) {
                    listener.onMediaFileDeleted(descriptor, false);
                }
                // The media entry that owned the cache copy loses the link.
                GalleryFileDescriptor fileDescriptor = descriptor.getFileRef();
                if (fileDescriptor != null) {
                    fileDescriptor.setCacheDescriptor(null);
                    for (MediaFileChangedListener listener : mediaChangedListeners) {
                        listener.onMediaFileChanged(fileDescriptor);
                    }
                }
            }
        }
        if (needSave) {
            saveCacheFileIndex();
        }

        Iterator<GalleryEditedFileDescriptor> iterEdit = editedFiles.iterator();
        while (iterEdit.hasNext()) {
            GalleryEditedFileDescriptor descriptor = iterEdit.next();
            // Edited files have no index, so nothing is saved for this pass.
            File file = new File(descriptor.getDirectory() + descriptor.getLocalFileName());
            if (!file.exists()) {
                Log.d(TAG, "handleCheckContent, remove " + descriptor.getLocalFileName());
                iterEdit.remove();
                GalleryUtils.deleteFileByPath(descriptor.getThumbnailDir() + descriptor.getThumbnailLocalName());
                if (descriptor.isCollected()) {
                    descriptor.setCollected(false);
                }
                for (MediaFileDeletedListener listener : mediaDeletedListeners) {
                    listener.onMediaFileDeleted(descriptor, false);
                }
                GalleryItem owner = descriptor.getOwner();
                if (owner != null) {
                    if (owner instanceof GalleryFileDescriptor) {
                        ((GalleryFileDescriptor) owner).setEditedDescriptor(null);
                    } else if (owner instanceof GalleryCacheFileDescriptor) {
                        ((GalleryCacheFileDescriptor) owner).setEditedDescriptor(null);
                    }
                    for (MediaFileChangedListener listener : mediaChangedListeners) {
                        listener.onMediaFileChanged(owner);
                    }
                }
            }
        }
    }

    /**
     * Handle the storage information reported by the camera.
     */
    private void handleStorageInformation(Message msg)
    {
        // A null report is dropped.
        StorageInformation ssr = (StorageInformation) messageHandler.takeObject(msg);
        if (ssr == null) {
            return;
        }
        short mediaStorageId = ssr.getStorageId();
        short storageStatus = ssr.getStorageStatus();

        // Should be supported storage id(0 or 3).
        if (!isSupportedStorage(mediaStorageId)) {
            Log.w(TAG, "Information got from an unsupported storage: " + mediaStorageId);
            return;
        }
        if (state < STATE_INITIALIZED) {
            Log.w(TAG, "Wrong state!");
            return;
        }

        for (StorageStateListener listener : storageListeners) {
            // Status 2 counts as mounted; any other status counts as unmounted.
            listener.onStorageStateChanged(mediaStorageId, storageStatus == 2 ?
                    MSG_VALUE_STORAGE_MOUNTED : MSG_VALUE_STORAGE_UNOMOUNTED);
        }

        // A report for a non-selected storage only updates that slot, and an unmounted one loses
        // its remote entries. The selected storage goes through onStorageAvailabilityChanged,
        // which may post a list refresh.
        if (currentStorage.storageId != mediaStorageId) {
            Iterator<StorageSlot> iter = storageSlots.iterator();
            while (iter.hasNext()) {
                StorageSlot slot = iter.next();
                if (slot.storageId == mediaStorageId) {
                    if (storageStatus == 2) {
                        slot.state = MSG_VALUE_STORAGE_MOUNTED;
                    } else {
                        slot.state = MSG_VALUE_STORAGE_UNOMOUNTED;
                        notifyDeletedFiles(slot.storageId, false);
                    }
                    break;
                }
            }
        } else {
            onStorageAvailabilityChanged(storageStatus == 2);
        }
    }

    /**
     * Check whether the camera supports accessing files by storage id, and set up the
     * downloader accordingly.
     */
    private void handleCameraApiSupport()
    {
        messageHandler.cancel(MSG_SUPPORT_TIMEOUT);
        // The capability is ProductManager feature 110; the result only decides whether requests
        // carry a storage id.
        boolean support = ProductManager.getInstance().isFeatureSupported(110);
        CameraApiSupport newSupport;
        if (support) {
            newSupport = CameraApiSupport.SUPPORTED;
        } else {
            newSupport = CameraApiSupport.UNSUPPORTED;
            // Without storage-id access, an unknown main storage defaults to 0.
            if (mainStorageId == -1) {
                mainStorageId = 0;
            }
        }
        // An unchanged answer does nothing more, since the timeout has already been cancelled
        // above.
        if (cameraApiSupport == newSupport) {
            return;
        }
        cameraApiSupport = newSupport;
        Log.i(TAG, "Camera accessed by storage id feature: " + newSupport);

        // Before initialization, only the capability is recorded.
        if (state < STATE_INITIALIZED) {
            Log.w(TAG, "Wrong state!");
            return;
        }
        // The downloader is created here when onConnected was waiting for this answer.
        if (fileDownloader == null) {
            fileDownloader = new FileDownloader(messageHandler,
                    connectionType, null);
        }
        fileDownloader.setCamAccessByStorageId(cameraApiSupport == CameraApiSupport.SUPPORTED);

        // Throttle times are cleared so requestFileList cannot drop the refresh posted below.
        currentStorage.updateTime = 0;
        Iterator<StorageSlot> iter = storageSlots.iterator();
        while (iter.hasNext()) {
            StorageSlot slot = iter.next();
            slot.updateTime = 0;
        }
        // The list is refreshed with storage-id access, or without it when the current storage is
        // known to be mounted.
        if (cameraApiSupport == CameraApiSupport.SUPPORTED ||
                currentStorage.state == MSG_VALUE_STORAGE_MOUNTED) {
            messageHandler.sendMessage(MSG_REFRESH_FILE_LIST);
        }
    }

    /**
     * The camera capability was not reported in time; assume it is not supported.
     */
    private void handleCameraApiTimeout()
    {
        Log.w(TAG, "Waiting for camera api level timed out!");
        // A timeout is treated as unsupported, the same as an explicit negative answer.
        cameraApiSupport = CameraApiSupport.UNSUPPORTED;

        if (mainStorageId == -1) {
            mainStorageId = 0;
        }

        if (fileDownloader == null) {
            fileDownloader = new FileDownloader(messageHandler,
                    connectionType, null);
        }
        // Requests go out without a storage id, and the refresh that follows runs regardless of
        // the storage state.
        fileDownloader.setCamAccessByStorageId(false);

        // Try to update the file list anyway.
        messageHandler.sendMessage(MSG_REFRESH_FILE_LIST);
    }

    /**
     * Update whether the editor feature is enabled and notify the listeners.
     */
    private void handleEditorEnabled()
    {
        // Feature 601 from ProductManager decides the value, and listeners are told every time,
        // whether it changed or not.
        editorEnabled = ProductManager.getInstance().isFeatureSupported(601);
        Log.d(TAG, "mIsEditorEnabled: " + editorEnabled);
        for (EditorListener listener : editorListeners) {
            listener.onEditorEnabled(editorEnabled);
        }
    }

    /**
     * Handle the result of a finished download and start the next task.
     *
     * @param msg The message received, carrying the result and the downloaded file name.
     */
    private void handleDownloadDone(Message msg)
    {
        // Ends the progress loop for the finished transfer.
        messageHandler.cancel(MSG_REFRESH_PROGRESS);
        GalleryHandler.IntObjectPair pair = (GalleryHandler.IntObjectPair) messageHandler.takeObject(msg);
        // Completions outside STATE_XFER are dropped, for example one arriving after a
        // cancellation was already handled.
        if (pair == null || state != STATE_XFER) {
            return;
        }

        int status = pair.key;
        String downloadName = (String) pair.value;
        // A completion whose name does not contain the current task's name belongs to a
        // cancelled or replaced download. It is ignored so it cannot finish the task now running.
        if (!downloadName.contains(currentTask.name())) {
            return;
        }

        if (status == 0) {
            if (currentTask.type == DownloadType.FILE) {
                // A finished file is marked local and given a MediaStore row.
                currentTask.file.setLocal(true);
                currentTask.file.setFileUri(ensureMediaStoreUri(currentTask.file));
            } else if (currentTask.file.matchesFilter(2)) {
                // find corresponding cache file
                for (GalleryCacheFileDescriptor cacheDes : cacheFiles) {
                    // A finished video thumbnail links the entry to a matching cache copy.
                    if (currentTask.file.isPairedWithCache(cacheDes)) {
                        currentTask.file.setCacheDescriptor(cacheDes);
                        break;
                    }
                }
            }
            // The index is rewritten after each success, because the entry now has a thumbnail or
            // a local file.
            saveMediaFileIndex();
            for (MediaFileChangedListener listener : mediaChangedListeners) {
                listener.onMediaFileChanged(currentTask.file);
            }
        } else {
            if (currentTask.type == DownloadType.FILE) {
                if (retryPending) {
                    // retryCount is read before the increment. Failures seen with counts 0 to 4
                    // put the task back at the head; the one at count 5 gives up, clears
                    // retryPending and counts as a batch failure. Without retryPending, a failure
                    // is counted at once.
                    if (currentTask.retryCount++ < DOWNLOAD_RETRY) {
                        taskQueue.addFirst(currentTask);
                    } else {
                        Log.w(TAG, "Retried " + currentTask.retryCount + " times, but still failed!");
                        retryPending = false;
                        ++failCount;
                    }
                } else {
                    ++failCount;
                }
            } else {
                // Thumbnails retry at the back of the queue up to five times and are then dropped;
                // they never count toward failCount.
                if (currentTask.retryCount++ < DOWNLOAD_RETRY) {
                    // Retry this file
                    taskQueue.addLast(currentTask);
                }
            }
        }

        // Reported when the batch's last file finishes and is not queued again for retry (it is
        // not at the head). For example, total 3 with 1 failure gives failCount 1, which is
        // neither 0 nor 3, so the result is 4; three failures give 2.
        if (currentTask.type == DownloadType.FILE && currentTask.index == currentTask.total
                && taskQueue.peekFirst() != currentTask) {
            // 1: succeeded, 2: failed, 4: partially succeeded
            int result = 2;
            if (failCount == 0) {
                result = 1;
            } else if (failCount != currentTask.total) {
                result = 4;
            }
            Log.i(TAG, "handleOnStartDownloadCB, result " + result);
            if (currentTask.listener != null) {
                currentTask.listener.onDownloadResult(result);
            }
        }

        // Get next task from the queue.
        currentTask = taskQueue.pollFirst();
        // The next task starts on the same downloader while the state stays STATE_XFER.
        if (currentTask != null && fileDownloader != null) {
            long availableSpace = getAvailableSpace();
            if (currentTask.type == DownloadType.THUMB) {
                if (currentTask.file.getThumbnailFileSize() < availableSpace) {
                    fileDownloader.downloadThumbnail(currentTask.file);
                    return;
                }
            } else {
                if (currentTask.file.getDisplaySize() < availableSpace) {
                    fileDownloader.downloadFile(currentTask.file);
                    return;
                }
            }
            // A task that does not fit ends the chain: it is not put back, the rest stay queued,
            // and the state returns to STATE_READY below.
            for (NoSpaceListener listener : noSpaceListeners) {
                listener.onNoStorageSpaceLeft();
            }
        }
        // Reached when the queue is empty, there is no downloader, or the next task does not fit.
        state = STATE_READY;
        currentTask = null;
        retryPending = false;
    }

    /**
     * Handle the result of cancelling the current download.
     *
     * @param msg The message received, carrying the result.
     */
    private void handleDownloadCancelled(Message msg)
    {
        // Only result 0, sent when a running download stopped on request, finishes the
        // cancellation; result 1 (nothing was running) is ignored.
        int result = messageHandler.getIntArg(msg, -1);
        if ((result == 0) && (state == STATE_XFER)) {
            if (currentTask.type == DownloadType.FILE) {
                if (currentTask.listener != null) {
                    // cancelled
                    currentTask.listener.onDownloadResult(3);
                }
                // Queued FILE tasks are removed; queued thumbnail tasks stay for the next start.
                Iterator<DownloadTask> i = taskQueue.iterator();
                while (i.hasNext()) {
                    DownloadTask task = i.next();
                    if (task.type == DownloadType.FILE) {
                        i.remove();
                    }
                }
            } else {
                // A cancelled thumbnail forgets its local name, so it is requested again later.
                currentTask.file.clearThumbnailLocalName();
            }
            state = STATE_READY;
            currentTask = null;
            retryPending = false;
        }
    }

    /**
     * Report the progress of the ongoing download.
     *
     * @param msg The message received, carrying the received and the total size.
     */
    private void handleDownloadProgress(Message msg)
    {
        GalleryHandler.LongPair pair = (GalleryHandler.LongPair) messageHandler.takeObject(msg);
        if (pair == null || state != STATE_XFER) {
            return;
        }

        int fileSize;
        if (currentTask.type == DownloadType.FILE) {
            DownloadProgress progress = new DownloadProgress();
            progress.fileIndex = currentTask.index;
            progress.fileCount = currentTask.total;
            progress.receivedSize = pair.first;
            progress.totalSize = pair.second;
            progress.file = currentTask.file;
            // The percentage is receivedSize * 100 divided by the display size, so 262,144 of
            // 1,048,576 bytes gives 25; a zero display size reports 100. The second value of the
            // pair is stored unchanged as totalSize.
            progress.percent = progress.file.getDisplaySize() > 0 ? (int)((progress.receivedSize * 100) / (progress.file.getDisplaySize())) : 100;
            if (currentTask.listener != null) {
                currentTask.listener.onDownloadProgress(progress);
            }
            fileSize = currentTask.file.getDisplaySize();
        } else {
            fileSize = currentTask.file.getThumbnailFileSize();
        }
        // Polling continues every 100 ms while fewer bytes than expected have arrived; a thumbnail
        // of size 0 stops it at once.
        if (pair.first < fileSize) {
            messageHandler.sendDelayed(MSG_REFRESH_PROGRESS, 100);
        }
    }

    private boolean isSupportedStorage(int storageId)
    {
        // 0 and 3 are the only storage ids handled anywhere in this class.
        return (storageId == 0) || (storageId == 3);
    }

    /**
     * Forwards the data between an accepted local socket and the drone link.
     */
    private static class DataRepeater implements Runnable {

        /**
         * stopReading clears running, and run() then leaves its loop.
         */
        private boolean running;
        private Socket socket;
        private Request protocolListener;

        /**
         * A null socket leaves the repeater inert: no protocol listener is built, and startReading
         * and stopReading return at once.
         */
        DataRepeater(Socket socket) {
            this.socket = socket;
            if (this.socket != null) {
                protocolListener = new Request() {
                    @Override
                    public void handle(AbstractAnalyzer.Packet packet) {
                        if (DataRepeater.this.socket != null) {
                            // Data from the drone link is written straight to the local socket;
                            // write errors are only printed.
                            try {
                                DataRepeater.this.socket.getOutputStream().write(packet.getData(),
                                            packet.getReadLength(), packet.getDataLength());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public int getId() {
                        // This is the same id that run() passes to writeRange, which ties both
                        // directions to one channel.
                        return 9800;
                    }
                    @Override
                    public void onError(Throwable throwable) {
                    }
                };
            }
        }

        void startReading() {
            if (socket == null) {
                return;
            }

            // The listener is handed to DroneClient.sendMessage before reading starts, and to
            // sendRaw in stopReading.
            if (protocolListener != null) {
                DroneClient.getInstance().sendMessage(protocolListener);
            }
            // run() executes on its own new thread.
            running = true;
            new Thread(this).start();
        }

        void stopReading() {
            if (socket == null) {
                return;
            }

            running = false;
            if (protocolListener != null) {
                DroneClient.getInstance().sendRaw(protocolListener);
            }
            // Closing the socket also makes a read blocked in run() throw, after which the loop
            // sees running as false.
            try {
                socket.close();
                socket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // Reads up to 65,560 bytes at a time, and each chunk read is forwarded in one
            // writeRange call.
            byte[] buffer = new byte[65560];
            int readLength, writeLength;
            while (running) {
                try {
                    // The 1000 ms socket timeout set by ConnListener makes read() return regularly
                    // so running is re-checked; those timeouts are swallowed.
                    readLength = socket.getInputStream().read(buffer);
                    if (readLength < 0) {
                        // End of stream: the local client has gone, so this repeater stops.
                        stopReading();
                        break;
                    }
                    if (readLength == 0) {
                        // An empty read is treated as an error, which sleeps 5 ms below.
                        throw new Exception();
                    }
                    writeLength = DroneClient.getInstance().writeRange(
                                9800, buffer, 0, readLength);
                    // A short write is only logged; the remainder is not resent.
                    if (writeLength != readLength) {
                        Log.w(TAG, "Repeating data not completed!");
                    }
                } catch (SocketTimeoutException e) {
                } catch (Exception e) {
                    // Other errors, including reads after the socket is closed, pause 5 ms before
                    // the next round.
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e1) {
                    }
                }
            }
            Log.i(TAG, "Exit from DataRepeater!");
        }
    }

    /**
     * Accepts local connections on port 9800 and starts a {@link DataRepeater} for each.
     */
    private static class ConnListener implements Runnable {

        /**
         * Created and closed inside run(), so start() can tell a running listener by it.
         */
        private ServerSocket serverSocket;
        private boolean running;
        private ArrayList<DataRepeater> dataRepeaters = new ArrayList<>();

        void start() {
            if (serverSocket != null) {
                return;
            }

            running = true;
            new Thread(this).start();
        }

        /**
         * Only clears the flag; run() notices within the 1000 ms accept timeout and then stops all
         * repeaters.
         */
        void stop() {
            if (serverSocket == null) {
                return;
            }

            running = false;
        }

        @Override
        public void run() {
            try {
                serverSocket =  new ServerSocket(9800, 50, InetAddress.getByName(FileDownloader.IP_TO_RC));
                // accept() times out every 1000 ms so running is re-checked.
                serverSocket.setSoTimeout(1000);
                while (running) {
                    try {
                        Socket socket = serverSocket.accept();
                        // Each accepted socket gets its own repeater and a 1000 ms read timeout.
                        socket.setSoTimeout(1000);
                        DataRepeater repeater = new DataRepeater(socket);
                        repeater.startReading();
                        dataRepeaters.add(repeater);
                    } catch (SocketTimeoutException e) {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // After stop, every repeater is closed and forgotten before the server socket
                // closes.
                Iterator<DataRepeater> iter = dataRepeaters.iterator();
                while (iter.hasNext()) {
                    iter.next().stopReading();
                    iter.remove();
                }
                serverSocket.close();
                serverSocket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG, "Exit from ConnListener!");
        }
    }

    /**
     * A small HTTP client. The package-visible methods choose the storage id and paths, the
     * *Native methods run requests on one executor thread, and the private callbacks turn results
     * into messages for the worker handler.
     */
    private static class FileDownloader {
        private static final int GET_PROGRESS_INTERVAL = 100;
        private static final String IP_TO_RC = "127.0.0.1";
        /**
         * Also the size of the download read buffer.
         */
        private static final int PACK_SIZE = 65535;
        private static final String TAG = "FileDownloader";

        private boolean mIsCamAccessByStorageId;
        private GalleryHandler mNotifyHandler;
        private FileDownloader mJniCallbacks;
        private ConnListener mConnListener;


        FileDownloader(GalleryHandler handler, ConnectionType type, String rootPath) {
            mNotifyHandler = handler;
            mJniCallbacks = this;
            if (type == ConnectionType.DRONE) {
                // The drone's address is the one the link uses (the drone-address setting).
                initNative(1, rootPath != null, rootPath, PACK_SIZE, 2048, DroneLink.getInstance().getIpAddress(), 9800);
            } else if (type == ConnectionType.RC) {
                mConnListener = new ConnListener();
                mConnListener.start();
                initNative(1, rootPath != null, rootPath, PACK_SIZE, 2048, IP_TO_RC, 9800);
            }
        }

        /**
         * Sets the cancel flag and stops the executor, then drops the handler so callbacks that
         * arrive later are not posted.
         */
        void release() {
            cleanupNative();
            if (mConnListener != null) {
                mConnListener.stop();
                mConnListener = null;
            }
            mNotifyHandler = null;
        }

        void setCamAccessByStorageId(boolean isCamAccessByStorageId) {
            mIsCamAccessByStorageId = isCamAccessByStorageId;
        }

        /**
         * Get the file list from the drone. The JNI code runs in a separate thread, and the
         * results will be delivered by pre-defined callbacks.
         *
         * @param storageId
         *            storage id (0 : primary, 3 : secondary external sd card)
         * @param fileTypeMask
         *            file type mask to be gotten
         */
        void getFileList(int storageId, int fileTypeMask) {
            // With storage-id access, the id goes into the request as storage=; without it, the
            // request carries no storage parameter.
            if (mIsCamAccessByStorageId) {
                getFileListNative("" + storageId, fileTypeMask);
            } else {
                getFileListNative(null, fileTypeMask);
            }
        }

        void downloadThumbnail(GalleryFileDescriptor fileItem) {
            // The thumbnail name is generated before the path is built, so handleDownloadDone
            // finds the same name in the reported path.
            fileItem.generateThumbnailFileName();
            String localPath = fileItem.getThumbnailDir() + fileItem.getThumbnailLocalName();
            if (mIsCamAccessByStorageId) {
                downloadFileNative("" + fileItem.getStorageId(), fileItem.getThumbnailFileName(), localPath);
            } else {
                downloadFileNative(null, fileItem.getThumbnailFileName(), localPath);
            }
            // Starts the progress loop 100 ms after the request is queued.
            if (mNotifyHandler != null) {
                mNotifyHandler.sendDelayed(MSG_REFRESH_PROGRESS, 100);
            }
        }

        void downloadFile(GalleryFileDescriptor fileItem) {
            // The local name is generated before the path is built, so handleDownloadDone finds
            // the same name in the reported path.
            fileItem.generateLocalFileName();
            String localPath = fileItem.getDirectory() + fileItem.getLocalFileName();
            Log.v(TAG, "Download " + fileItem.getDisplayName() + " to " + localPath);
            // Files are requested by display name, thumbnails by thumbnail file name.
            if (mIsCamAccessByStorageId) {
                downloadFileNative("" + fileItem.getStorageId(), fileItem.getDisplayName(), localPath);
            } else {
                downloadFileNative(null, fileItem.getDisplayName(), localPath);
            }
            if (mNotifyHandler != null) {
                mNotifyHandler.sendDelayed(MSG_REFRESH_PROGRESS, 100);
            }
        }

        void pollProgress() {
            getProgressNative();
        }

        /**
         * Cancel current downloading. This function is asynchronous, the JNI code will
         * deliver the result via the callback function.
         */
        void cancelDownloading() {
            cancelDownloadingNative();
        }

        /**
         * Delete files on the Drone. This function is asynchronous, the JNI
         * code will deliver the result via the callback function.
         *
         * @param storageId
         *            storage id (0 : primary, 3 : secondary external sd card)
         * @param fileList
         *            list of files to be removed on the Drone
         */
        void deleteFiles(int storageId, ArrayList<GalleryFileDescriptor> fileList) {
            String names = GalleryFileDescriptor.toSelectedFileNamesJson(fileList);
            // An empty selection sends nothing and posts no MSG_DELETE_FILES_DONE.
            if (names == null || names.length() == 0) {
                return;
            }
            if (mIsCamAccessByStorageId) {
                deleteFilesNative("" + storageId, names);
            } else {
                deleteFilesNative(null, names);
            }
        }

        /**
         * The second value is the local path the file was written to.
         */
        private void onDownloadFileCallback(int result, String name) {
            if (mNotifyHandler != null) {
                mNotifyHandler.sendMessageObject(MSG_DOWNLOAD_DONE, new GalleryHandler.IntObjectPair(result, name));
            }
        }

        private void onCancelDownloadingCallback(int result) {
            if (mNotifyHandler != null) {
                mNotifyHandler.sendMessageInt(MSG_DOWNLOAD_CANCELLED, result);
            }
        }

        private void onDeleteFilesCallback(int result) {
            if (mNotifyHandler != null) {
                // Any non-zero result counts as a failure.
                if (result != 0) {
                    mNotifyHandler.sendMessageInt(MSG_DELETE_FILES_DONE, MSG_VALUE_RESULT_FAILED);
                } else {
                    mNotifyHandler.sendMessageInt(MSG_DELETE_FILES_DONE, MSG_VALUE_RESULT_SUCCEEDED);
                }
            }
        }

        /**
         * Callback method, called by the JNI code when the file list requested by
         * {@link #getFileList(int, int)} is ready.
         *
         * @param result
         *            result of get file list
         * @param jsonPlaylist
         *            the file list in JSON format
         */
        private void onFileListGotCallback(int result, String jsonPlaylist) {
            // The JSON is parsed here on the executor thread, so the worker only receives the
            // finished list.
            if (jsonPlaylist != null && jsonPlaylist.length() != 0) {
                if (mNotifyHandler != null) {
                    mNotifyHandler.sendMessageObject(MSG_DOWNLOAD_LIST_DONE,
                        new GalleryHandler.IntObjectPair(result, GalleryFileDescriptor.parseDescriptorList(jsonPlaylist)));
                }
                return;
            }
            if (mNotifyHandler != null) {
                mNotifyHandler.sendMessageObject(MSG_DOWNLOAD_LIST_DONE, new GalleryHandler.IntObjectPair(result, null));
            }
        }

        /**
         * Callback method, called by the JNI code to report the download progress.
         *
         * @param currentSize
         *            current size
         * @param totalSize
         *            time since the download started, in µs (the screens' formatSpeed divides by it)
         */
        private void onProgressChangedCallback(long currentSize, long totalSize) {
            if (mNotifyHandler != null) {
                mNotifyHandler.sendMessageObject(MSG_DOWNLOAD_PROGRESS, new GalleryHandler.LongPair(currentSize, totalSize));
            }
        }

        /*
         * The drone's media server speaks HTTP on port 9800: GET /list (the JSON that
         * parseDescriptorList reads), GET /file?name= (the file's bytes), POST /delete with
         * {"media":[names]}; each takes an optional storage= id. The transfers run one at a time
         * on a worker thread and report through the callbacks above.
         */
        private String host;
        private int port;
        /**
         * A single thread, so list, download and delete requests run strictly one after another,
         * in the order queued.
         */
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        /**
         * Volatile because the executor thread writes these fields and the worker thread reads
         * them.
         */
        private volatile boolean downloading;
        private volatile boolean cancelRequested;
        private volatile long receivedBytes;
        private volatile long startNanos;

        /**
         * When nothing is running, result 1 is posted at once, which handleDownloadCancelled
         * ignores; otherwise the flag stops the copy loop at its next chunk.
         */
        private boolean cancelDownloadingNative() {
            if (!downloading) {
                onCancelDownloadingCallback(1);
                return false;
            }
            cancelRequested = true;
            return true;
        }

        /**
         * shutdownNow interrupts the running request and discards queued ones.
         */
        private void cleanupNative() {
            cancelRequested = true;
            worker.shutdownNow();
        }

        /**
         * POSTs the names JSON as UTF-8. Status 200 gives 0; any other status, or an I/O error,
         * gives 1.
         */
        private boolean deleteFilesNative(final String storageId, final String names) {
            worker.execute(() -> {
                int result = 1;
                try {
                    HttpURLConnection connection = open("/delete", storageId, null);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(names.getBytes("UTF-8"));
                    }
                    result = connection.getResponseCode() == 200 ? 0 : 1;
                    connection.disconnect();
                } catch (IOException e) {
                    Log.w(TAG, "delete failed: " + e);
                }
                onDeleteFilesCallback(result);
            });
            return true;
        }

        private boolean downloadFileNative(final String storageId, final String name, final String localPath) {
            // Progress fields are reset on the calling thread before the request is queued, so the
            // first poll already sees 0 bytes and the new start time.
            receivedBytes = 0;
            startNanos = System.nanoTime();
            cancelRequested = false;
            downloading = true;
            worker.execute(() -> {
                int result = 1;
                File target = new File(localPath);
                try {
                    HttpURLConnection connection = open("/file", storageId, "name=" + URLEncoder.encode(name, "UTF-8"));
                    // Any status other than 200 leaves result 1.
                    if (connection.getResponseCode() == 200) {
                        target.getParentFile().mkdirs();
                        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                            byte[] buffer = new byte[PACK_SIZE];
                            int read;
                            // The loop stops on cancel, or when read() returns 0 or less.
                            while (!cancelRequested && (read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                                receivedBytes += read;
                            }
                        }
                        // 2 marks a download stopped by cancel, and 0 a complete one.
                        result = cancelRequested ? 2 : 0;
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    Log.w(TAG, "download of " + name + " failed: " + e);
                }
                downloading = false;
                // Any incomplete download removes the partly written file.
                if (result != 0) {
                    target.delete();
                }
                // A cancelled download posts only the cancel callback, never MSG_DOWNLOAD_DONE, so
                // handleDownloadCancelled is what ends it.
                if (cancelRequested) {
                    onCancelDownloadingCallback(0);
                } else {
                    onDownloadFileCallback(result, localPath);
                }
            });
            return true;
        }

        private boolean getFileListNative(final String storageId, final int fileTypeMask) {
            worker.execute(() -> {
                try {
                    HttpURLConnection connection = open("/list", storageId, "mask=" + fileTypeMask);
                    // A refused request passes its HTTP status, such as 404, as the result.
                    if (connection.getResponseCode() != 200) {
                        onFileListGotCallback(connection.getResponseCode(), null);
                        return;
                    }
                    ByteArrayOutputStream json = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            json.write(buffer, 0, read);
                        }
                    }
                    connection.disconnect();
                    onFileListGotCallback(0, json.toString("UTF-8"));
                } catch (IOException e) {
                    Log.w(TAG, "file list failed: " + e);
                    // An I/O error reports result 1 with no list.
                    onFileListGotCallback(1, null);
                }
            });
            return true;
        }

        /**
         * Runs on the caller's thread and reads the counters the executor updates.
         */
        private boolean getProgressNative() {
            onProgressChangedCallback(receivedBytes, (System.nanoTime() - startNanos) / 1000);
            return true;
        }

        private boolean initNative(int storageMode, boolean isDirectory, String uri, int packSize,
                int osdSize, String ip, int port) {
            // Only the address and port are kept, and open() builds every URL from them.
            this.host = ip;
            this.port = port;
            return true;
        }

        private HttpURLConnection open(String path, String storageId, String query) throws IOException {
            // The URL is built as scheme, host:port, path, "?", then "storage=ID&" and the query.
            // For example, path /file with storage 3 and query name=a.jpg gives
            // /file?storage=3&name=a.jpg after host and port; with neither storage nor query, the
            // URL ends in "?".
            StringBuilder url = new StringBuilder("http://").append(host).append(':').append(port).append(path).append('?');
            if (storageId != null) {
                url.append("storage=").append(storageId).append('&');
            }
            if (query != null) {
                url.append(query);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            // Connecting may take up to 3 s, and each read up to 10 s, before an IOException ends
            // the request.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(10000);
            return connection;
        }
    }

    /**
     * Routes each message id to its handler; all handlers run on the worker thread, in arrival
     * order.
     */
    private void handleTransmitMessages(Message msg)
    {
        if (msg.what == MSG_CHECK_PERMISSIONS) {
            checkPermissions();
        } else if (msg.what == MSG_INITIALIZE) {
            loadLocalFiles();
        } else if (msg.what == MSG_CHECK_CONNECTION) {
            checkConnectedDevices();
        } else if (msg.what == MSG_CAMERA_STORAGE_CHANGED) {
            onStorageRemoved();
        } else if (msg.what == MSG_DRONE_CONNECTED) {
            onDroneConnectionChanged(true);
        } else if (msg.what == MSG_DRONE_DISCONNECTED) {
            onDroneConnectionChanged(false);
        } else if (msg.what == MSG_CONTROLLER_CONNECTED) {
            onRcConnectionChanged(true);
        } else if (msg.what == MSG_CONTROLLER_DISCONNECTED) {
            onRcConnectionChanged(false);
        } else if (msg.what == MSG_ADD_LISTENER) {
            handleAddListener(msg);
        } else if (msg.what == MSG_REMOVE_LISTENER) {
            handleRemoveListener(msg);
        } else if (msg.what == MSG_UPDATING_STORAGE) {
            notifyUpdatingStorage();
        } else if (msg.what == MSG_UPDATE_STORAGE_STATE) {
            handleStorageStateUpdate(msg);
        } else if (msg.what == MSG_SWITCH_STORAGE) {
            handleSwitchStorage(msg);
        } else if (msg.what == MSG_SET_PAGE_SIZE) {
            handleSetPageSize(msg);
        } else if (msg.what == MSG_SET_ITEMS_PROTECTED) {
            handleSetItemsProtected(msg);
        } else if (msg.what == MSG_GET_MEDIA_FILES) {
            handleGetMediaFiles(msg);
        } else if (msg.what == MSG_GET_MEDIA_FILES_NUM) {
            handleGetMediaFilesNum(msg);
        } else if (msg.what == MSG_REFRESH_FILE_LIST) {
            refreshFileListCheck();
        } else if (msg.what == MSG_UPDATE_FILE_LIST) {
            requestFileList();
        } else if (msg.what == MSG_UPDATE_CACHE_FILE_LIST) {
            handleUpdateCacheFileList();
        } else if (msg.what == MSG_UPDATE_EDITED_FILE_LIST) {
            handleUpdateEditedFileList();
        } else if (msg.what == MSG_DOWNLOAD_THUMBS) {
            handleDownloadThumbnails(msg);
        } else if (msg.what == MSG_DOWNLOAD_FILES) {
            handleDownloadFiles(msg);
        } else if (msg.what == MSG_REFRESH_PROGRESS) {
            pollDownloadProgress();
        } else if (msg.what == MSG_CANCEL_DOWNLOADED) {
            handleCancelDownloads();
        } else if (msg.what == MSG_DELETE_REMOTE_FILES) {
            handleDeleteRemoteFiles(msg);
        } else if (msg.what == MSG_DELETE_LOCAL_FILES) {
            handleDeleteLocalFiles(msg);
        } else if (msg.what == MSG_DELETE_CACHE_FILES) {
            handleDeleteCacheFiles(msg);
        } else if (msg.what == MSG_DELETE_EDITED_FILES) {
            handleDeleteEditedFiles(msg);
        } else if (msg.what == MSG_FORCE_SWITCH) {
            onMultiStorageChanged();
        } else if (msg.what == MSG_PROCESS_MEDIA_STORE) {
            scheduleContentCheck();
        } else if (msg.what == MSG_CHECK_CONTENT) {
            handleCheckContent();
        } else if (msg.what == MSG_STORAGE_INFORMATION) {
            handleStorageInformation(msg);
        } else if (msg.what == MSG_SUPPORT_GOTTEN) {
            handleCameraApiSupport();
        } else if (msg.what == MSG_SUPPORT_TIMEOUT) {
            handleCameraApiTimeout();
        } else if (msg.what == MSG_EDITOR_ENABLED) {
            handleEditorEnabled();
        } else if (msg.what == MSG_DOWNLOAD_LIST_DONE) {
            handleFileListGot(msg);
        } else if (msg.what == MSG_DELETE_FILES_DONE) {
            handleDeleteFilesDone(msg);
        } else if (msg.what == MSG_DOWNLOAD_DONE) {
            handleDownloadDone(msg);
        } else if (msg.what == MSG_DOWNLOAD_CANCELLED) {
            handleDownloadCancelled(msg);
        } else if (msg.what == MSG_DOWNLOAD_PROGRESS) {
            handleDownloadProgress(msg);
        } else {
            Log.w(TAG, "Unknown message (" + msg.what + ") received!");
        }
    }

    /**
     * A Handler that processes messages on the worker thread specified by the
     * constructor.
     **/
    private class MessageHandler extends GalleryHandler {

        /**
         * Bound to the worker thread's Looper, so every handleMessage call runs there.
         */
        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleTransmitMessages(msg);
        }
    }

    /**
     * Marker type for addListener and removeListener; the registration handlers sort a listener by
     * the first sub-interface it implements.
     */
    public interface GalleryListener {}

    public interface EditorListener extends GalleryListener {
        void onEditorEnabled(boolean enabled);
    }

    /**
     * storageState is the current slot's MSG_VALUE_STORAGE_* value: 0 unknown, 1 unmounted, 2
     * mounted.
     */
    public interface UpdatingStorageListener extends GalleryListener {
        void onUpdatingStorageGot(int storageId, int storageState);
    }

    /**
     * onStorageSelected follows a switch, onStorageStateChanged carries 1 or 2 for a storage id,
     * and onMultiStorageChanged reports the multi-storage flag on each storage change.
     */
    public interface StorageStateListener extends GalleryListener {
        void onStorageSelected(int storageId);

        void onStorageStateChanged(int storageId, int storageState);

        void onMultiStorageChanged(boolean multiStorage);
    }

    public interface NoSpaceListener extends GalleryListener {
        void onNoStorageSpaceLeft();
    }

    /**
     * Passed with downloadFiles rather than registered. Results are 1 succeeded, 2 failed, 3
     * cancelled and 4 partly succeeded.
     */
    public interface DownloadListener extends GalleryListener {
        void onDownloadResult(int result);

        void onDownloadProgress(DownloadProgress progress);
    }

    /**
     * onFileListLoading fires when a request is sent, and again whenever a refresh finds one still
     * pending.
     */
    public interface FileListListener extends GalleryListener {
        void onFileListLoading();

        void onFileListStatus(int status);
    }

    /**
     * remote is true when the drone copy is gone but a local copy (or, after a list merge, a cache
     * copy) keeps the entry; it is false when the item is removed or has no local copy.
     */
    public interface MediaFileDeletedListener extends GalleryListener {
        void onMediaFileDeleted(GalleryItem item, boolean remote);
    }

    public interface MediaFileChangedListener extends GalleryListener {
        void onMediaFileChanged(GalleryItem item);
    }

    public interface MediaFilesNumListener extends GalleryListener {
        void onMediaFilesNumGot(GalleryItem.ItemCounter counter);
    }

    /**
     * Called on the worker thread with the mediaType and sourceMask of the request.
     */
    public interface MediaFilesListener extends GalleryListener {
        void onMediaFilesGot(int mediaType, int sourceMask, ArrayList<GalleryItem> items);
    }

    /**
     * Called with true from onConnected and with false from onDisconnected.
     */
    public interface DroneConnectionListener extends GalleryListener {
        void onDroneConnected(boolean connected);
    }
}
