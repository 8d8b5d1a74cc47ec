/*
 * Keeps one shared record of the connected product. It resolves a product id from a detected
 * camera name, the product name or a stored selection, and checks feature ids against per-product
 * tables and minimum flight and camera API levels. refreshProductInfo sends four requests through
 * RequestRouter, each carrying a message from ProductHandler. Replies arrive on the main looper by
 * message code, update the levels, version and camera name, and notify registered listeners. init
 * must run before other calls, since it builds the handler and the tables, and release empties the
 * tables again. A check three seconds after each round re-requests missing values, up to three
 * retries while connected.
 */
package com.fentarel.android.ob.product;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.device.WifiHelper;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.sdk.camera.set.BigPackageVersionRequest;
import com.fentarel.android.sdk.camera.set.CameraPropertyRequest;
import com.fentarel.android.sdk.camera.set.CameraVersionRequest;
import com.fentarel.android.sdk.command.BuildInfoResponse;
import com.fentarel.android.sdk.command.WifiNameStatusRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.camera.CameraManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * this class is designed to manage all products;
 */
public class ProductManager {
    /**
     * Marks an API level as not yet received. Because it is Integer.MAX_VALUE, a test like
     * flightApiLevel < minLevel is never true while the level is unknown, so the level checks
     * pass.
     */
    private final int UNSET_LEVEL = Integer.MAX_VALUE;
    /**
     * Connection states passed to setConnectionState. Only the two connected states allow retries
     * and are reported to listeners as hasDrone. The idle and disconnected states let
     * getResolvedProductId fall back to productId.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_DISCONNECTED = 1;
    private final int STATE_CONNECTED_WITH_CONTROLLER = 2;
    private final int STATE_CONNECTED_WITHOUT_CONTROLLER = 3;
    private final int STATE_CONTROLLED_BY_OTHERS = 4;
    private final int STATE_FIVE = 5;
    /**
     * Compared in isUpdateRequired with the first three characters of droneVersion.
     */
    private final String DEFAULT_VERSION = "1.0";
    private final String logTag = "ProductManager";

    /**
     * Created lazily by getInstance; its fields stay unset until init runs.
     */
    private static ProductManager mInstance;
    private Context mContext;

    /**
     * 0 means unknown, and isFeatureSupported then returns false for every id.
     */
    private int productId; // The product id currently in use.
    private int detectedProductId; // The product id detected from the camera name or product name.
    private int selectedProductId; // The product id stored in the preferences.
    private String cameraName;
    private String productName;
    private String droneSN;
    /**
     * Both API levels stay UNSET_LEVEL until a reply gives a value, and isReady needs both.
     */
    private int flightApiLevel;
    private int cameraApiLevel;
    /**
     * Set to 1 or 2 from the R_ or T_ prefix of the camera API reply; init sets it to 0.
     */
    private int cameraType;
    /**
     * Built from reply code 1 as bigVersion_buildCode or bigVersion_branch_buildCode, and stored
     * in preferences under DRONE-VERSION.
     */
    private String droneVersion;
    private String bigVersion;
    private String branch;
    private String buildCode;
    private int connectionState;
    private ProductHandler handler;
    /**
     * Last result of isUpdateRequired computed while both levels were known.
     */
    private boolean updateRequired;

    /**
     * Created on first add. A CopyOnWriteArrayList lets notifyProductInfo iterate while listeners
     * are added or removed.
     */
    private volatile CopyOnWriteArrayList<OnProductInfoListener> productInfoListeners;

    /**
     * Feature id tables. supportedIds is shared by products 1 to 3 and specialIds by products 4
     * and 5, while each typeN list adds the features of product N.
     */
    private List<Integer> supportedIds;
    private List<Integer> type1Ids;
    private List<Integer> type2Ids;
    private List<Integer> type3Ids;
    private List<Integer> specialIds;
    private List<Integer> type4Ids;
    private List<Integer> type5Ids;

    /**
     * Maps product ids 1 to 5 to their typeN lists, holding the same list objects.
     */
    private Map<Integer, List<Integer>> typeIdsByType = null;

    /**
     * Feature id to minimum flight API level; ids without an entry have no minimum.
     */
    private Map<Integer, Integer> flightApiLevelLimits = null;

    /**
     * Feature id to minimum camera API level; ids without an entry have no minimum.
     */
    private Map<Integer, Integer> cameraApiLevelLimits = null;

    /**
     * Product id to {minimum flight level, minimum camera level}, read by isUpdateRequired.
     */
    private Map<Integer, int[]> apiLevelLimitsById = null;

    /**
     * Latest request of each kind. The handler reads the result from these and only accepts a
     * reply whose message matches the one the task reports.
     */
    private BigPackageVersionRequest versionTask;
    private CameraVersionRequest cameraNameTask;
    private CameraPropertyRequest cameraApiTask;
    private WifiNameStatusRequest wirelessPropTask;
    private BuildInfoResponse buildInfoResponse;
    /**
     * Counts retry rounds; refreshProductInfo resets it to 0.
     */
    private int retryCount;

    private ProductManager() {
    }

    public static ProductManager getInstance() {
        if (mInstance == null) {
            mInstance = new ProductManager();
        }
        return mInstance;
    }

    /**
     * call <code>release()</code> to free the feature tables again;
     * 
     * @param context the context used for the requests;
     * @see #release()
     */
    public void init(Context context) {
        mContext = context;

        flightApiLevel = UNSET_LEVEL;
        cameraApiLevel = UNSET_LEVEL;
        updateRequired = false;
        cameraName = "";
        productId = 0;
        detectedProductId = 0;
        productName = "";
        // The selection is loaded before resolveProductId, so with no product name and no detected
        // id the stored selection becomes productId.
        selectedProductId = loadSelectedProductId();
        resolveProductId();
        cameraType = 0;
        droneVersion = "";
        droneSN = "";
        connectionState = STATE_IDLE;
        // The handler runs on the main looper, so replies, retry checks and listener calls all run
        // on the main thread.
        handler = new ProductHandler(Looper.getMainLooper());

        // isFeatureSupported reads these lists directly, so they must exist before it is called.
        // initTypeIdMap must follow the list inits because it stores references to those lists.
        this.initSupportedIds();
        this.initType1Ids();
        this.initType2Ids();
        this.initType3Ids();
        this.initSpecialIds();
        this.initType4Ids();
        this.initType5Ids();
        this.initTypeIdMap();

        this.initFlightLevelMap();
        this.initCameraLevelMap();
        this.initApiLevelMap();
    }

    public void setConnectionState(int connectionState) {
        // Only a real change clears state or notifies. STATE_DISCONNECTED forgets the names and
        // detected id so the next product is detected afresh.
        if (this.connectionState != connectionState) {
            this.connectionState = connectionState;
            if (this.connectionState == STATE_DISCONNECTED) {
                productName = "";
                cameraName = "";
                detectedProductId = 0;
            }
            // Message code 4 makes ProductHandler call notifyProductInfo, so listeners learn of
            // the new state on the main thread.
            Message msg = Message.obtain();
            msg.obj = null;
            msg.what = 4;
            handler.sendMessage(msg);
        }
    }

    /**
     * Clears and nulls every table. isFeatureSupported needs init again before use, while the
     * level checks treat a null map as having no limits. The init methods rebuild the maps because
     * each one only builds when its map is null.
     */
    public void release() {
        if (supportedIds != null) {
            supportedIds.clear();
            supportedIds = null;
        }
        if (type1Ids != null) {
            type1Ids.clear();
            type1Ids = null;
        }
        if (type2Ids != null) {
            type2Ids.clear();
            type2Ids = null;
        }
        if (type3Ids != null) {
            type3Ids.clear();
            type3Ids = null;
        }
        if (specialIds != null) {
            specialIds.clear();
            specialIds = null;
        }
        if (type4Ids != null) {
            type4Ids.clear();
            type4Ids = null;
        }
        if (type5Ids != null) {
            type5Ids.clear();
            type5Ids = null;
        }
        if (typeIdsByType != null) {
            typeIdsByType.clear();
            typeIdsByType = null;
        }
        if (flightApiLevelLimits != null) {
            flightApiLevelLimits.clear();
            flightApiLevelLimits = null;
        }
        if (cameraApiLevelLimits != null) {
            cameraApiLevelLimits.clear();
            cameraApiLevelLimits = null;
        }
        if (apiLevelLimitsById != null) {
            apiLevelLimitsById.clear();
            apiLevelLimitsById = null;
        }
    }

    /* features shared by products 1, 2 and 3 */
    private void initSupportedIds() {
        // isFeatureSupported checks this list first for products 1 to 3 and falls back to the
        // product's own list only when the id is absent. 801 is the id isUpdateRequired tests, and
        // it appears only here.
        supportedIds = new ArrayList<Integer>(0);
        supportedIds.add(0);
        supportedIds.add(1);
        supportedIds.add(2);
        supportedIds.add(3);
        supportedIds.add(4);
        supportedIds.add(5);

        supportedIds.add(6);
        supportedIds.add(7);
        supportedIds.add(8);
        supportedIds.add(9);

        supportedIds.add(11);
        supportedIds.add(14);

        supportedIds.add(10);

        supportedIds.add(101);
        supportedIds.add(102);
        supportedIds.add(104);
        supportedIds.add(105);
        supportedIds.add(106);
        supportedIds.add(107);
        supportedIds.add(110);

        supportedIds.add(201);
        supportedIds.add(202);

        supportedIds.add(301);
        supportedIds.add(302);
        supportedIds.add(303);
        supportedIds.add(304);
        supportedIds.add(305);

        supportedIds.add(601);

        supportedIds.add(801);
    }

    /* 1 */
    private void initType1Ids() {
        // Product 1's ids beyond supportedIds.
        type1Ids = new ArrayList<Integer>(0);
        type1Ids.add(111);
    }

    /* 2 */
    private void initType2Ids() {
        // Product 2's ids beyond supportedIds; 15, 16 and 17 also carry flight API minimums of 5,
        // 4 and 5.
        type2Ids = new ArrayList<Integer>(0);
        type2Ids.add(12);
        type2Ids.add(13);
        type2Ids.add(15);
        type2Ids.add(16);
        type2Ids.add(17);
        type2Ids.add(111);

        type2Ids.add(103);
        type2Ids.add(116);

        type2Ids.add(113);
        type2Ids.add(114);

        type2Ids.add(307);
        type2Ids.add(306);
        type2Ids.add(308);
        type2Ids.add(311);

        type2Ids.add(401);
        type2Ids.add(403);

        type2Ids.add(501);
        type2Ids.add(502);

        type2Ids.add(701);
    }

    /* 3 */
    private void initType3Ids() {
        // Product 3's ids beyond supportedIds.
        type3Ids = new ArrayList<Integer>(0);

        type3Ids.add(12);
        type3Ids.add(13);
        type3Ids.add(103);
        type3Ids.add(307);
        type3Ids.add(308);
        type3Ids.add(401);
        type3Ids.add(403);
        type3Ids.add(501);
        type3Ids.add(502);
    }

    /* features shared by products 4 and 5 */
    private void initSpecialIds() {
        // isFeatureSupported checks this list first for products 4 and 5; 601 is also in type5Ids.
        specialIds = new ArrayList<Integer>(0);
        specialIds.add(0);
        specialIds.add(102);
        specialIds.add(601);
    }

    /* 4 */
    private void initType4Ids() {
        // Product 4's ids beyond specialIds.
        type4Ids = new ArrayList<Integer>(0);
        type4Ids.add(10);
    }

    /* 5 */
    private void initType5Ids() {
        // Product 5's ids beyond specialIds.
        type5Ids = new ArrayList<Integer>(0);
        type5Ids.add(10);
        type5Ids.add(104);

        type5Ids.add(113);
        type5Ids.add(114);

        type5Ids.add(601);
    }

    private void initTypeIdMap() {
        // Skipped when the map exists; release sets it to null so the next init rebuilds it from
        // the new lists.
        if (typeIdsByType == null) {
            typeIdsByType = new HashMap<Integer, List<Integer>>();
            typeIdsByType.put(1, type1Ids);
            typeIdsByType.put(2, type2Ids);
            typeIdsByType.put(3, type3Ids);
            typeIdsByType.put(4, type4Ids);
            typeIdsByType.put(5, type5Ids);
        }
    }

    /* feature id -> minimal flight api level */
    private void initFlightLevelMap() {
        // Example: feature 11 needs level 4, so with flightApiLevel 3 checkFlightApiLevel returns
        // false and the feature is reported unsupported.
        if (flightApiLevelLimits == null) {
            flightApiLevelLimits = new HashMap<Integer, Integer>();

            flightApiLevelLimits.put(2, 1);

            flightApiLevelLimits.put(3, 1);

            flightApiLevelLimits.put(4, 1);

            flightApiLevelLimits.put(5, 2);

            flightApiLevelLimits.put(6, 2);

            flightApiLevelLimits.put(7, 2);

            flightApiLevelLimits.put(8, 2);

            flightApiLevelLimits.put(306, 5);

            flightApiLevelLimits.put(11, 4);

            flightApiLevelLimits.put(14, 5);

            flightApiLevelLimits.put(304, 5);

            flightApiLevelLimits.put(15, 5);

            flightApiLevelLimits.put(16, 4);

            flightApiLevelLimits.put(308, 5);

            flightApiLevelLimits.put(17, 5);
        }
    }

    /* feature id -> minimal camera api level */
    private void initCameraLevelMap() {
        // Example: feature 103 needs camera level 2, so a reply of api_level=R_01 gives level 1
        // and the feature is reported unsupported.
        if (cameraApiLevelLimits == null) {
            cameraApiLevelLimits = new HashMap<Integer, Integer>();
            cameraApiLevelLimits.put(105, 1);
            cameraApiLevelLimits.put(106, 1);
            cameraApiLevelLimits.put(104, 1);

            cameraApiLevelLimits.put(103, 2);

            cameraApiLevelLimits.put(107, 2);

            cameraApiLevelLimits.put(110, 2);
        }
    }

    /* product id -> {minimal flight api level, minimal camera api level} */
    private void initApiLevelMap() {
        // Read as {flight, camera}. Product 2 with flight level 4 is below 5 and needs an update.
        // Products 4 and 5 use 0, so levels of 0 or more never trigger an update for them.
        if (apiLevelLimitsById == null) {
            apiLevelLimitsById = new HashMap<Integer, int[]>();

            apiLevelLimitsById.put(1, new int[] {
                    4, 2
            });

            apiLevelLimitsById.put(2, new int[] {
                    5, 2
            });

            apiLevelLimitsById.put(3, new int[] {
                    5, 2
            });

            apiLevelLimitsById.put(4, new int[] {
                    0, 0
            });

            apiLevelLimitsById.put(5, new int[] {
                    0, 0
            });
        }
    }

    /**
     * Resets the retry count and forces all four requests. Then it queries the wireless property
     * with the default locale's country, for example country_code=US.
     */
    public void refreshProductInfo() {
        retryCount = 0;

        requestProductInfo(true);
        queryWirelessProperty("country_code=" + getCountryCode());

    }

    private void requestProductInfo(boolean init) {
        // With init true every request is sent. On retries only values still unset or empty are
        // requested again.
        if (init || flightApiLevel == UNSET_LEVEL) {
            requestApiLevel();
        }
        if (init || TextUtils.isEmpty(droneVersion)) {
            requestDroneVersion();
        }
        if (init || TextUtils.isEmpty(cameraName)) {
            requestCameraName();
        }
        if (init || cameraApiLevel == UNSET_LEVEL) {
            requestCameraApiInfo();
        }

        if (handler != null) {
            // Each round schedules one scheduleRetry check three seconds later, so retry rounds
            // chain until scheduleRetry stops. The handler is null only before init.
            handler.postDelayed(() -> scheduleRetry(), 3000);
        }
    }

    private void scheduleRetry() {
        // Retries stop when neither connected state is active, after three retries, or once
        // all four values are known.
        if (!(connectionState == STATE_CONNECTED_WITHOUT_CONTROLLER || connectionState == STATE_CONNECTED_WITH_CONTROLLER)) {
            return;
        }

        if (retryCount >= 3) {
            return;
        }

        if ((flightApiLevel != UNSET_LEVEL) && (cameraApiLevel != UNSET_LEVEL)
                && !TextUtils.isEmpty(cameraName) && !TextUtils.isEmpty(droneVersion)) {
            Log.d(logTag, "All good");
            return;
        }

        // The count rises before the new round. After the first round, checks at counts 0, 1 and 2
        // each send another round, and the next check finds 3 and stops, giving three retries at
        // most.
        retryCount++;
        requestProductInfo(false);
    }

    private void requestApiLevel() {
        buildInfoResponse = new BuildInfoResponse();
        // Message code 0 routes the reply to the flight level case, which reads the result from
        // buildInfoResponse.
        RequestRouter.dispatch(mContext, buildInfoResponse, handler.obtainMessage(0));
    }

    private void requestDroneVersion() {
        versionTask = new BigPackageVersionRequest();
        // Message code 1 routes the reply to the drone version case.
        RequestRouter.dispatch(MyApplication.getInstance(), versionTask,
                handler.obtainMessage(1));
    }

    private void requestCameraName() {
        cameraNameTask = new CameraVersionRequest();
        // Message code 2 routes the reply to the camera name case.
        RequestRouter.dispatch(MyApplication.getInstance(), cameraNameTask,
                handler.obtainMessage(2));
    }

    private void requestCameraApiInfo() {
        cameraApiTask = new CameraPropertyRequest();
        // Message code 3 routes the reply to the camera level case, which parses a key=value
        // string.
        RequestRouter.dispatch(mContext, cameraApiTask, handler.obtainMessage(3));
    }

    public void queryWirelessProperty(String property) {
        // Sends the given key=value string as a WIRELESS_PROP request, with reply message code 5.
        wirelessPropTask = new WifiNameStatusRequest(property, "WIRELESS_PROP");
        RequestRouter.dispatch(MyApplication.getInstance(), wirelessPropTask,
                handler.obtainMessage(5));
    }

    public void addProductInfoListener(OnProductInfoListener mListener) {
        // The same listener added twice is stored twice and notified twice.
        if (productInfoListeners == null) {
            productInfoListeners = new CopyOnWriteArrayList<OnProductInfoListener>();
        }
        productInfoListeners.add(mListener);
        Log.d(logTag, "addProductInfoListener");
    }

    public void removeProductInfoListener(OnProductInfoListener mListener) {
        if (productInfoListeners != null) {
            // Removes one occurrence. Nothing happens if no listener was ever added.
            productInfoListeners.remove(mListener);
        }
        Log.d(logTag, "removeProductInfoListener");
    }

    public void setSelectedProductId(int productId) {
        // Saves only on change, but always re-resolves. The selection only wins in
        // resolveProductId when no id is detected and no product name is set.
        if (this.selectedProductId != productId) {
            this.selectedProductId = productId;
            saveSelectedProductId();
        }
        resolveProductId();
    }

    public void setProductName(String productName) {
        // Empty or unchanged names are ignored. A new name changes productId only when
        // detectedProductId is 0, because an id detected from the camera name takes priority.
        if (!TextUtils.isEmpty(productName)) {
            if (!TextUtils.equals(productName, this.productName)) {
                this.productName = productName;
                resolveProductId();
            }
        }
    }

    public void setDroneSN(String droneSN) {
        // Empty values are ignored, so a known serial is kept.
        if (!TextUtils.isEmpty(droneSN)) {
            if (!TextUtils.equals(droneSN, this.droneSN)) {
                this.droneSN = droneSN;
            }
        }
        Log.d(logTag, "droneSN is " + this.droneSN);
    }

    /**
     * @return camera name, or the name derived from the product name if no camera name is known;
     */
    public String getCameraName() {
        if (TextUtils.isEmpty(cameraName)) {
            // The prefix lookup returns an empty string when the product name has no known prefix.
            return getProductNameByPrefix(productName);
        }
        return cameraName;
    }

    /**
     * @return droneVersion;
     */
    public String getDroneVersion() {
        return droneVersion;
    }

    public boolean isReady() {
        // Needs both API levels and a non-zero productId; droneVersion and cameraName are not
        // required.
        if (UNSET_LEVEL != flightApiLevel && UNSET_LEVEL != cameraApiLevel && productId != 0) {
            return true;
        }
        return false;
    }

    public boolean isUpdateRequired() {
        // Re-resolves first so detectedProductId reflects the current product name.
        resolveProductId();

        if (detectedProductId == 0) {
            return false;
        }

        // Feature 801 is only in supportedIds, so only a productId of 1, 2 or 3 gets past this
        // check.
        if (!isFeatureSupported(801)) {
            return false;
        }

        boolean ret = false;

        // Product 1 with a version starting with "1.0", such as "1.0.3_1234", needs an update.
        // This counts only once both levels are known.
        if ((detectedProductId == 1 && !TextUtils.isEmpty(droneVersion)
                && droneVersion.substring(0, 3).equals(DEFAULT_VERSION))) {
            ret = true;
        }

        // With both levels known, a level below the product's minimum also requires an update.
        // Example: product 1 with flight level 3 is below 4.
        if (flightApiLevel != UNSET_LEVEL && cameraApiLevel != UNSET_LEVEL) {
            int[] minVerArray = apiLevelLimitsById.get(new Integer(productId));
            int minFlightApi = minVerArray[0];
            int minCameraApi = minVerArray[1];
            if (flightApiLevel < minFlightApi || cameraApiLevel < minCameraApi) {
                ret = true;
            }

            // Cached only on this path. With either level unknown, the method returns false and
            // leaves updateRequired untouched.
            if (ret != updateRequired) {
                updateRequired = ret;
            }
            return updateRequired;
        }

        return false;
    }

    /**
     * @param featureId, id;
     * @return true if the current product supports the feature and the known api levels allow it;
     */
    public boolean isFeatureSupported(int featureId) {
        boolean retVal = true;

        // For products 1 to 3, an id in supportedIds passes; otherwise the product's own typeN
        // list decides.
        if ((productId == 1 || productId == 2 || productId == 3)) {
            if (!this.supportedIds.contains(featureId)) {
                if (productId == 1) {
                    if (!this.type1Ids.contains(featureId)) {
                        retVal = false;
                    }
                } else if (productId == 2) {
                    if (!this.type2Ids.contains(featureId)) {
                        retVal = false;
                    }
                } else if (productId == 3) {
                    if (!this.type3Ids.contains(featureId)) {
                        retVal = false;
                    }
                } else if (productId == 4) {
                    if (!this.type4Ids.contains(featureId)) {
                        retVal = false;
                    }
                } else if (productId == 5) {
                    if (!this.type5Ids.contains(featureId)) {
                        retVal = false;
                    }
                }
            }
        } else if (productId == 4 || productId == 5) {
            // For products 4 and 5, an id in specialIds passes; otherwise the product's own list
            // decides.
            if (!this.specialIds.contains(featureId)) {
                if (productId == 4) {
                    if (!this.type4Ids.contains(featureId)) {
                        retVal = false;
                    }
                } else if (productId == 5) {
                    if (!this.type5Ids.contains(featureId)) {
                        retVal = false;
                    }
                }
            }
        } else {
            // unknown product
            retVal = false;
        }

        // A feature that passed the tables is then dropped if either API level is below its
        // minimum; unknown levels pass. Example: product 2 asks for feature 15 with flightApiLevel
        // 4, which fails because the minimum is 5.
        if (retVal) {
            if (checkFlightApiLevel(featureId)) {
                if (!checkCameraApiLevel(featureId)) {
                    retVal = false;
                }
            } else {
                // feature needs the flight api to support.
                retVal = false;
            }
        }

        // Feature 16 is only available while connected with the controller.
        if (featureId == 16 && retVal && this.connectionState != STATE_CONNECTED_WITH_CONTROLLER) {
            retVal = false;
        }

        return retVal;
    }

    /**
     * @return the resolved product id;
     */
    public int getProductId() {
        // Re-resolves on every call, so a changed name or selection is picked up.
        resolveProductId();
        return productId;
    }

    /**
     * @return the detected product id, or the resolved one in the idle state and state one;
     */
    public int getResolvedProductId() {
        // Detects from the product name lazily and caches the result. While connected with nothing
        // detected, it returns 0 rather than the stored selection.
        if (detectedProductId == 0 && !TextUtils.isEmpty(productName)) {
            detectedProductId = matchProductIdByPrefix(productName);
        }

        if (detectedProductId == 0
                && (connectionState == STATE_IDLE || connectionState == STATE_DISCONNECTED)) {
            return productId;
        }

        return detectedProductId;
    }

    public int resolveProductId() {
        int resolvedProductId;

        // Priority is the detected id, then the product-name prefix, then the stored selection,
        // else 0. A non-empty but unrecognised name gives 0 even when a selection is stored, and
        // that 0 is cached as the detected id.
        if (detectedProductId != 0) {
            resolvedProductId = detectedProductId;
        } else if (!TextUtils.isEmpty(productName)) {
            resolvedProductId = matchProductIdByPrefix(productName);
            detectedProductId = resolvedProductId;
        } else if (selectedProductId != 0) {
            resolvedProductId = selectedProductId;
        } else {
            resolvedProductId = 0;
        }

        if (resolvedProductId != productId) {
            productId = resolvedProductId;
        }

        return productId;
    }

    /***
     * detect by camera name
     */
    private int detectProductId(String camName) {
        // Case-insensitive exact match of the camera name against the known names for products 1
        // to 5. Any other name, including an empty one, gives 0.
        if (!TextUtils.isEmpty(camName)) {
            // 1:mantis
            if (camName.toLowerCase().equals("Mantis".toLowerCase())
                    || camName.toLowerCase().equals("v18s".toLowerCase())) {
                return 1;
            }
            // 2:mantis g
            else if (camName.toLowerCase().equals("MantisG".toLowerCase())
                    || camName.toLowerCase().equals("v18s02".toLowerCase())) {
                return 2;
            }
            // 3.mantis gx
            else if (camName.toLowerCase().equals("MantisGX".toLowerCase())) {
                return 3;
            }
            // 4: C23
            else if (camName.toLowerCase().equals("C23".toLowerCase())
                    || camName.toLowerCase().equals("C23".toLowerCase())) {
                return 4;
            }
            // 5: IONL1P
            else if (camName.toLowerCase().equals("IONL1P".toLowerCase())) {
                return 5;
            }
        }
        return 0;
    }

    /***
     * match by the prefix of the product name
     */
    private int matchProductIdByPrefix(String productName) {
        // Case-insensitive prefix match. The first test excludes product 2's "v18s02" prefix
        // because it also starts with product 1's "v18s". No prefix maps to 3, so product 3 only
        // comes from the camera name or a selection.
        if (!TextUtils.isEmpty(productName)) {
            // 1:mantis
            if ((productName.toLowerCase().startsWith("Mantis_".toLowerCase())
                    || productName.toLowerCase().startsWith("v18s".toLowerCase()))
                    && !productName.toLowerCase().startsWith("v18s02".toLowerCase())) {
                return 1;
            }
            // 2:mantis g
            else if (productName.toLowerCase().startsWith("Mantis G_".toLowerCase())
                    || productName.toLowerCase().startsWith("v18s02".toLowerCase())) {
                return 2;
            }
            // 4: C23
            else if (productName.toLowerCase().startsWith("C23".toLowerCase())) {
                return 4;
            }
            // 5: Ion
            else if (productName.toLowerCase().startsWith("IONL1P".toLowerCase())) {
                return 5;
            }
        }
        return 0;
    }

    /***
     * match by the prefix of the product name
     */
    private String getProductNameByPrefix(String productName) {
        // Uses the same prefix tests as matchProductIdByPrefix, returning a camera-style name; the
        // two must stay in step for getCameraName to agree with the resolved id.
        if (!TextUtils.isEmpty(productName)) {
            // 1:mantis
            if ((productName.toLowerCase().startsWith("Mantis_".toLowerCase())
                    || productName.toLowerCase().startsWith("v18s".toLowerCase()))
                    && !productName.toLowerCase().startsWith("v18s02".toLowerCase())) {
                return "Mantis";
            }
            // 2:mantis g
            else if (productName.toLowerCase().startsWith("Mantis G_".toLowerCase())
                    || productName.toLowerCase().startsWith("v18s02".toLowerCase())) {
                return "MantisG";
            }
            // 4: C23
            else if (productName.toLowerCase().startsWith("C23".toLowerCase())) {
                return "C23";
            }
            // 5: Ion
            else if (productName.toLowerCase().startsWith("IONL1P".toLowerCase())) {
                return "IONL1P";
            }
        }
        return "";
    }

    private boolean checkFlightApiLevel(int featureId) {
        // True when the map is missing or empty, the feature has no minimum, or the current level
        // reaches it. An unset level is MAX_VALUE and so always passes.
        boolean retVal = true;
        if (flightApiLevelLimits != null) {
            if (flightApiLevelLimits.size() > 0) {
                if (flightApiLevelLimits.containsKey(new Integer(featureId))) {
                    int minLevel = flightApiLevelLimits.get(new Integer(featureId));
                    if (this.flightApiLevel < minLevel) {
                        retVal = false;
                    }
                }
            }
        }
        return retVal;
    }

    private boolean checkCameraApiLevel(int featureId) {
        // Same rule as checkFlightApiLevel, applied to the camera level and its map.
        boolean retVal = true;
        if (cameraApiLevelLimits != null) {
            if (cameraApiLevelLimits.size() > 0) {
                if (cameraApiLevelLimits.containsKey(new Integer(featureId))) {
                    int minLevel = cameraApiLevelLimits.get(new Integer(featureId));
                    if (this.cameraApiLevel < minLevel) {
                        retVal = false;
                    }
                }
            }
        }
        return retVal;
    }

    private void updateCameraInfo() {
        // camera name was set.
        if (!TextUtils.isEmpty(cameraName)) {
            // Detection from the camera name overwrites the stored selection, even with 0 for an
            // unrecognised name.
            detectedProductId = detectProductId(cameraName);
            if (selectedProductId != detectedProductId) {
                selectedProductId = detectedProductId;
                saveSelectedProductId();
            }

            // resolveProductId below gives the same result, because a non-zero detectedProductId
            // takes priority there.
            if (detectedProductId != 0) {
                productId = detectedProductId;
            }
        } else {
            detectedProductId = 0;
        }

        if (!UsbControllerHelper.getInstance().isConnected()) {
            // Without a USB controller, the Wi-Fi SSID becomes the product name used for prefix
            // matching.
            productName = WifiHelper.getInstance().getSsid();
        }

        resolveProductId();

        Log.d(logTag, "cameraName : " + cameraName + ", detectedProductId : " + detectedProductId);
    }

    private void notifyProductInfo() {
        Log.d(logTag, "informProductInfo, cameraName : " + cameraName + ", flightApiLevel is "
                + flightApiLevel + ", cameraApiLevel : " + cameraApiLevel);
        if (productInfoListeners != null) {
            for (OnProductInfoListener mListener : productInfoListeners) {
                if (mListener != null) {
                    // Each listener receives isReady() and whether either connected state is
                    // active. Every caller runs on the handler, so listeners are called on the
                    // main thread.
                    mListener.onGetProductInfo(isReady(), connectionState == STATE_CONNECTED_WITHOUT_CONTROLLER
                            || connectionState == STATE_CONNECTED_WITH_CONTROLLER);
                }
            }
        }
    }

    private String getCountryCode() {
        // Country of the default locale; it can be an empty string.
        return Locale.getDefault().getCountry();
    }

    public int loadSelectedProductId() {
        // Returns 0 when nothing has been saved under the key that saveSelectedProductId writes.
        return PreferenceUtils.getInt("select_product_result", 0);
    }

    private void saveSelectedProductId() {
        PreferenceUtils.putInt("select_product_result", selectedProductId);
    }

    private void parseCameraApiLevel(String result) {
        if (!TextUtils.isEmpty(result)) {
            // Takes the second '='-separated part. Example: "api_level=T_03" gives cameraType 2
            // and level 3. A value without R_ or T_, or with a bad number, leaves the level
            // unchanged, and listeners hear only of a changed level.
            String[] res = result.split("=");
            if (res != null && res.length > 1) {
                String cameraApiLevelStr = res[1];
                int tmpCameraApiLevel = Integer.MAX_VALUE;
                try {
                    if (cameraApiLevelStr.startsWith("R_")) {
                        cameraType = 1;
                        tmpCameraApiLevel = Integer
                                .parseInt(cameraApiLevelStr.substring("R_".length()));
                    } else if (cameraApiLevelStr.startsWith("T_")) {
                        cameraType = 2;
                        tmpCameraApiLevel = Integer
                                .parseInt(cameraApiLevelStr.substring("T_".length()));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (tmpCameraApiLevel != UNSET_LEVEL && tmpCameraApiLevel != cameraApiLevel) {
                    cameraApiLevel = tmpCameraApiLevel;

                    notifyProductInfo();
                }
            }
        }
        Log.d(logTag, "parse Camera ApiLevelStr, Camera apilevel is : " + cameraApiLevel
                + ", Camera type is : " + cameraType);
    }

    public void noOp() {
        // Does nothing.
    }

    /**
     * Handles replies by message code: 0 flight level, 1 version, 2 camera name, 3 camera level,
     * and 4 state change.
     */
    private class ProductHandler extends Handler {
        private ProductHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean needInform = false;
            switch (msg.what) {
                case 0:
                    int newApiLevel = Integer.MAX_VALUE;
                    int resultCode = msg.getData().getInt("resultCode");
                    // A result is used only with resultCode 200, a result state of 0 or 5, and the
                    // message being the response's own reply message; otherwise the level stays as
                    // it was.
                    if (resultCode == 200) {
                        int reslutState = buildInfoResponse.getResultState();
                        if (reslutState == 0 || reslutState == 5) {
                            if (msg == buildInfoResponse.getReplyMessage()) {
                                newApiLevel = buildInfoResponse.getFlags();
                            }
                        }
                    }

                    // Listeners are told only of a real change.
                    if (newApiLevel != UNSET_LEVEL && newApiLevel != flightApiLevel) {
                        flightApiLevel = newApiLevel;
                        notifyProductInfo();
                    }

                    Log.d(logTag, "apiLevel is " + newApiLevel + ", droneVersion is "
                            + droneVersion);

                    break;

                case 1:
                    resultCode = msg.getData().getInt("resultCode");
                    if (resultCode == 200) {
                        int reslutState = versionTask.getResultState();
                        if (reslutState == 0 || reslutState == 5) {
                            if (msg == versionTask.getMessage()) {
                                bigVersion = versionTask.getVersion();
                                branch = versionTask.getBranch();
                                buildCode = versionTask.getBuildVersion();

                                // Example: version "2.1", empty branch and build "77" give
                                // "2.1_77"; with branch "b" the result is "2.1_b_77".
                                if (TextUtils.isEmpty(bigVersion)
                                        && TextUtils.isEmpty(buildCode)) {
                                    droneVersion = "";
                                } else {
                                    if (TextUtils.isEmpty(branch)) {
                                        droneVersion = bigVersion + "_" + buildCode;
                                    } else {
                                        droneVersion = bigVersion + "_" + branch + "_" + buildCode;
                                    }
                                }

                                PreferenceUtils.putString("DRONE-VERSION", droneVersion);
                            }
                        }
                    } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                        // On timeout every version part is cleared, so the next retry round
                        // requests the version again.
                        bigVersion = "";
                        branch = "";
                        buildCode = "";
                        droneVersion = "";
                    }

                    Log.d(logTag, "bigVersion is " + bigVersion + ", mBranch is " + branch
                            + ", mBuildCode is " + buildCode);

                    break;
                case 2:
                    String result = "";
                    resultCode = msg.getData().getInt("resultCode");
                    if (resultCode == 200) {
                        int reslutState = cameraNameTask.getResultState();
                        if (reslutState == 0 || reslutState == 5) {
                            if (msg == cameraNameTask.getMessage()) {
                                result = cameraNameTask.getModelName();
                            }
                        }
                    }

                    Log.e(logTag, "cameraName = " + result + ", resultCamVersion=" + resultCode);
                    if (!TextUtils.isEmpty(result)) {
                        // Listeners are told only when the name changed, but updateCameraInfo runs
                        // on every non-empty reply.
                        needInform = !TextUtils.equals(result, cameraName);
                        cameraName = result;
                        updateCameraInfo();
                        if (needInform) {
                            notifyProductInfo();
                        }
                    }
                    break;
                case 3:
                    result = "";
                    resultCode = msg.getData().getInt("resultCode");
                    Log.d(logTag, "resultCode is " + resultCode);
                    if (resultCode == 200) {
                        int reslutState = cameraApiTask.getResultState();
                        if (reslutState == 0 || reslutState == 5) {
                            if (cameraApiTask != null && msg == cameraApiTask.getMessage()) {
                                result = cameraApiTask.getPropertyValue();
                                if (result == null) {
                                    // A successful reply with no value is treated as R_00, which
                                    // gives camera type 1 and level 0.
                                    result = "api_level=R_00";
                                }
                            }
                        }
                    }
                    // Also runs for failed replies; the empty result then leaves the level
                    // unchanged.
                    parseCameraApiLevel(result);
                    break;
                case 4:
                    notifyProductInfo();
                    break;
            }
        }
    }

    /**
     * result is isReady(); hasDrone is true in either connected state.
     */
    public interface OnProductInfoListener {
        void onGetProductInfo(boolean result, boolean hasDrone);
    }

}
