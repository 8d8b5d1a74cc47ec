/*
 * Start screen that shows the link state (device, remote controller, or neither) and the selected
 * product, and sends taps to the gallery, QR scanner, connection flow, user center and product
 * picker. Connection flags are seeded in initData from the helper singletons. connectReceiver then
 * updates product_connect and drone_connect, and every change is drawn by updateConnectStatus.
 * onCreate runs permissions, views, data and receiver in that order, so the views exist before
 * updateConnectStatus writes to them. A weak-reference handler carries the camera-status reply
 * that decides whether the gallery may open. onDestroy undoes the product listener, the receiver
 * and the handler's queue.
 */
package com.fentarel.android.module.startpage.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fentarel.utils.log.AppLog;
import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.module.startpage.util.QrCodeWifiHelper;
import com.fentarel.android.module.startpage.util.ToastUtils;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.GalleryActivity;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.device.WifiHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.sdk.camera.set.CameraStatusRequest;
import com.fentarel.android.sdk.net.RequestRouter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FirstPageActivity extends BaseActivity implements View.OnClickListener {


    private ImageView iv_more;

    private ImageView iv_gallery;
    private ImageView iv_qr_code;


    private ImageView iv_drone_status_pic;

    private LinearLayout ll_drone_connect;

    private ImageView iv_drone_connect_img;

    private TextView tv_drone_connect_status;
    private TextView tv_drone_name;

    private RelativeLayout rl_drone_name;

    /**
     * Created with the activity on its thread, so it exists before onClick can use it; onDestroy
     * removes its pending callbacks and messages and then sets this field to null.
     */
    private FirstPageHandler handler = new FirstPageHandler(this);

    private TextView tv_log;

    /**
     * product_connect is the device link from DeviceHelper and drone_connect the controller link
     * from UsbControllerHelper; both drive updateConnectStatus. user_state records WifiHelper's
     * camera link once, in initData.
     */
    private boolean product_connect = false;
    private boolean drone_connect = false;
    private boolean user_state = false;

    /**
     * Deferred gallery opener set by a gallery tap while the device is connected; handleMessage
     * case 1 runs and clears it unless the camera reports video status 1.
     */
    private Runnable runnableOpenGallery;

    /**
     * Asked for at start on API 23 and later; checkAndRequestPermissions narrows this to the ones
     * not yet granted.
     */
    String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Scratch list shared by checkAndRequestPermissions and onRequestPermissionsResult; each
     * clears it before filling it, so it holds only the current round's permissions.
     */
    private List<String> unCheckedPermissionList = new ArrayList<>(0);

    /**
     * Time in ms of the last back press that showed the exit hint; the initial zero makes the
     * first press always show the hint.
     */
    private long historyBackPressTime = 0;
    /**
     * Same code is used when requesting and when matching results in onRequestPermissionsResult.
     */
    private final int PERMISSION_REQUEST_CODE = 100;

    private final String TAG = "FirstPageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_page);

        // The request is asynchronous, so the screen is built whatever the answer turns out to be.
        checkPermissions();

        initViews();

        // Must follow initViews because updateConnectStatus writes to the bound views.
        initData();

        registerConnectStatusMonitor();
    }


    /**
     * Binds views and clicks, shows the product picture and name for the stored product id, and
     * subscribes to product info; onDestroy removes that subscription.
     */
    private void initViews() {
        tv_log = (TextView) findViewById(R.id.tv_log);
        iv_more = (ImageView) findViewById(R.id.iv_more);
        iv_gallery = (ImageView) findViewById(R.id.iv_first_gallery);
        iv_qr_code = (ImageView) findViewById(R.id.iv_first_qr_code);

        iv_drone_status_pic = (ImageView) findViewById(R.id.iv_drone_connect_status_pic);
        ll_drone_connect = (LinearLayout) findViewById(R.id.ll_drone_connect);
        iv_drone_connect_img = (ImageView) findViewById(R.id.iv_drone_connect_img);

        tv_drone_connect_status = (TextView) findViewById(R.id.tv_drone_connect_status);
        tv_drone_name = (TextView) findViewById(R.id.tv_drone_name);
        rl_drone_name = (RelativeLayout) findViewById(R.id.rl_drone_name);

        iv_more.setOnClickListener(this);
        iv_gallery.setOnClickListener(this);
        iv_qr_code.setOnClickListener(this);
        ll_drone_connect.setOnClickListener(this);
        rl_drone_name.setOnClickListener(this);


        // Shows the connected picture for the stored id; when the device is not connected, the
        // updateDroneInfo call reached from initData then replaces it with the disconnected
        // picture.
        updateProductIcon();

        ProductManager.getInstance().addProductInfoListener(mProductInfoListener);

    }


    /**
     * Takes a snapshot of the links from the helper singletons and draws the matching state; later
     * changes reach the flags through connectReceiver.
     */
    private void initData() {

        product_connect = DeviceHelper.getInstance().isConnected();
        drone_connect = UsbControllerHelper.getInstance().isConnected();
        user_state = WifiHelper.getInstance().isCameraConnected();
        updateConnectStatus();
    }

    /**
     * Chooses one of three looks, with the device link taking priority: device connected, only
     * controller connected, or nothing connected. In the device case the icon shows
     * R.drawable.control if the controller is also linked, else R.drawable.mobile. Example:
     * product_connect false and drone_connect true give the USB-connected label with the icon
     * hidden. The last two cases call updateDroneInfo for the disconnected product picture.
     */
    private void updateConnectStatus() {
        if (product_connect) {

            tv_drone_connect_status.setText(R.string.str_fentarel_drone_connected);
            tv_drone_connect_status.setTextColor(getResources().getColor(com.luck.picture.lib.R.color.white));
            iv_drone_connect_img.setVisibility(View.VISIBLE);
            ll_drone_connect.setBackgroundResource(R.drawable.drone_connected_status_button_selector);

            if (drone_connect) {
                iv_drone_connect_img.setImageResource(R.drawable.control);
            } else {

                iv_drone_connect_img.setImageResource(R.drawable.mobile);
            }
            // The product can't be changed here while the device is connected; updateDroneInfo
            // enables the row again.
            rl_drone_name.setEnabled(false);

        } else if (drone_connect) {

            tv_drone_connect_status.setText(R.string.str_fentarel_drone_usb_connected);
            tv_drone_connect_status.setTextColor(getResources().getColor(R.color.welcome_btn_click));
            iv_drone_connect_img.setVisibility(View.INVISIBLE);
            ll_drone_connect.setBackgroundResource(R.drawable.usb_connected_status_button_selector);

            updateDroneInfo();

        } else {

            tv_drone_connect_status.setText(R.string.str_fentarel_drone_unconnected);
            tv_drone_connect_status.setTextColor(getResources().getColor(com.luck.picture.lib.R.color.black));
            iv_drone_connect_img.setVisibility(View.INVISIBLE);
            ll_drone_connect.setBackgroundResource(R.drawable.usb_connected_shape_unclick);

            updateDroneInfo();
        }
    }

    /**
     * Maps the stored product id to its disconnected picture and name. Ids 4, 5 and 2 each have
     * their own case. Any other id, including 1, falls to default: it shows the generic name and
     * picture and calls setSelectedProductId(1). Example: id 7 shows the generic product and
     * selects id 1.
     */
    private void updateDroneInfo() {
        rl_drone_name.setEnabled(true);
        int mProductId = ProductManager.getInstance().getProductId();

        switch (mProductId) {
            //Hplus
            case 4:
                iv_drone_status_pic.setImageResource(R.drawable.ic_hplus_disconnect);

                tv_drone_name.setText(R.string.product_hplus);

                break;

            case 5:
                iv_drone_status_pic.setImageResource(R.drawable.ic_h3_disconnect);

                tv_drone_name.setText(R.string.product_h3);

                break;
            //Mantis_g
            case 2:
                iv_drone_status_pic.setImageResource(R.drawable.ic_mantis_g_disconnect);

                tv_drone_name.setText(R.string.product_mantis_g);

                break;

            default:

                tv_drone_name.setText(R.string.str_fentarel_drone_name);

                iv_drone_status_pic.setImageResource(R.drawable.drone_not_connect);

                ProductManager.getInstance().setSelectedProductId(1);

        }


    }

    /**
     * Registers on the application's LocalBroadcastManager, so only broadcasts sent through that
     * same manager arrive; onDestroy unregisters with the same instance. The two system-wifi
     * actions have no branch in connectReceiver, so they only reach its log line.
     */
    private void registerConnectStatusMonitor() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_SYSTEM_WIFI");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_SYSTEM_WIFI");
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");

        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");

        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(this.connectReceiver, filter);
    }

    /**
     * Sets the connected picture and name for ids 2, 1, 4 and 5; for any other id both views keep
     * what they showed before.
     */
    private void updateProductIcon() {

        int mProductId = ProductManager.getInstance().getProductId();

        if (mProductId == 2) {
            iv_drone_status_pic.setImageResource(R.drawable.ic_mantis_g_connect);
            tv_drone_name.setText(R.string.product_mantis_g);

        } else if (mProductId == 1) {

            iv_drone_status_pic.setImageResource(R.drawable.drone_connected);

            tv_drone_name.setText(R.string.str_fentarel_drone_name);

        } else if (mProductId == 4) {

            iv_drone_status_pic.setImageResource(R.drawable.ic_hplus_connect);

            tv_drone_name.setText(R.string.product_hplus);

        } else if (mProductId == 5) {

            iv_drone_status_pic.setImageResource(R.drawable.ic_h3_connect);

            tv_drone_name.setText(R.string.product_h3);
        }


    }


    /**
     * Overrides the base class hook only to register this activity with MyApplication; the layout
     * itself is set in onCreate.
     */
    @Override
    protected void initLayout() {


        MyApplication.getInstance().addActivity(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops every pending message and callback, including a queued camera-status reply, before
        // the field is nulled.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(connectReceiver);

        ProductManager.getInstance().removeProductInfoListener(mProductInfoListener);

        // Releases the drawables held by four of the image views once the screen is gone.
        clearImageDrawables();
    }

    /**
     * Built on the thread that creates the activity, so handleMessage runs there and may touch
     * views. what 0 puts a String from obj into the log view. what 1 carries a CameraStatusRequest
     * reply and opens the gallery only when its video status is not 1.
     */
    private class FirstPageHandler extends Handler {

        private WeakReference<FirstPageActivity> mReference;

        public FirstPageHandler(FirstPageActivity activity) {

            mReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            FirstPageActivity mActivity = mReference.get();
            // The weak reference is cleared once the activity is collected, and late messages are
            // then ignored.
            if (mActivity == null) return;

            switch (msg.what) {

                case 0:

                    tv_log.setText((String) msg.obj);

                    break;
                case 1:

                    // camera status answer: block the gallery while the camera is recording
                    CameraStatusRequest answeredRequest = (CameraStatusRequest) msg.obj;
                    if (answeredRequest.getVideoStatus() == 1) {

                        ToastUtils.getInstance().showToast(getApplicationContext(), getResources().getString(R.string.drone_gallery_camera_capturing_or_recording_warning));

                    } else {

                        // Null when no gallery tap is pending. Clearing it after the run means
                        // each tap opens the gallery at most once, even if more replies arrive.
                        if (runnableOpenGallery != null) {

                            runnableOpenGallery.run();
                            runnableOpenGallery = null;
                        }
                    }


                    break;
            }
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_more:

                navigateTo(FirstPageActivity.this, UserCenterActivity.class);

                break;

            case R.id.iv_first_gallery:

                // With the device connected, the camera status is asked first and the gallery
                // opens only from the handler's reply; without a device it opens at once.
                if (product_connect) {
                    CameraStatusRequest requestGetCameraType = new CameraStatusRequest();
                    // The reply message has what 1 and the request as obj, the shape that
                    // handleMessage case 1 casts back to CameraStatusRequest.
                    RequestRouter.dispatch(FirstPageActivity.this, requestGetCameraType, handler.obtainMessage(1, requestGetCameraType));

                    runnableOpenGallery = () -> openGallery();
                } else {
                    openGallery();
                }


                break;

            case R.id.iv_first_qr_code:

                // With the controller connected, the QR helper is switched to device-connect mode
                // before the scanner opens; otherwise its current mode is left as is.
                if (drone_connect) {
                    QrCodeWifiHelper.currentMode = QrCodeWifiHelper.DEVICE_CONNECT_MODE;

                }
                Intent intent = new Intent(FirstPageActivity.this, QRcodeActivity.class);
                // Request code 111 routes the scanner's result to the first branch of
                // onActivityResult.
                startActivityForResult(intent, 111);

                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                PreferenceUtils.saveInt(FirstPageActivity.this, "enter_qrcode_page_from", 2);
                break;

            case R.id.ll_drone_connect:
                // A connected device goes straight to HomePageActivity; otherwise
                // ConnectSelectActivity opens.
                if (product_connect) {
                    navigateTo(FirstPageActivity.this, HomePageActivity.class);
                } else {

                    navigateTo(FirstPageActivity.this, ConnectSelectActivity.class);
                }
                break;

            case R.id.rl_drone_name:

                openDroneSelector();

                break;
        }
    }

    private void openDroneSelector() {

        // Request code 2 sends the picker's result to the select_product_result branch of
        // onActivityResult.
        startActivityForResult(new Intent(FirstPageActivity.this, SelectDroneActivity.class), 2);
    }

    /**
     * Opens the gallery only when write-storage permission is granted; otherwise it only shows a
     * toast.
     */
    private void openGallery() {

        if (ContextCompat.checkSelfPermission(FirstPageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            startActivity(new Intent(FirstPageActivity.this, GalleryActivity.class));
        } else {

            Toast.makeText(this, getResources().getString(R.string.permission_request_write_storage), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runtime permissions exist only from API 23 (M); below that they are granted at install, so
     * no request is made.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            checkAndRequestPermissions(PERMISSIONS);
        }
    }

    /**
     * Asks again for the given permissions; an empty list makes no request, which ends the repeat
     * loop in onRequestPermissionsResult.
     */
    private void requestPermissionList(List<String> list) {
        if (list.size() != 0) {

            requestPermissions(list.toArray(new String[list.size()]));
        }
    }

    /**
     * Collects the permissions not yet granted and asks for them in one request; when all are
     * granted nothing is requested. Example: camera granted and the other three not gives a
     * request for those three.
     */
    private void checkAndRequestPermissions(String[] permissions) {

        unCheckedPermissionList.clear();

        for (int i = 0; i < permissions.length; i++) {

            if (ContextCompat.checkSelfPermission(FirstPageActivity.this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {

                unCheckedPermissionList.add(permissions[i]);
            }

        }

        if (!unCheckedPermissionList.isEmpty()) {
            requestPermissions(unCheckedPermissionList.toArray(new String[unCheckedPermissionList.size()]));
        }


    }

    private void requestPermissions(String[] permissions) {

        ActivityCompat.requestPermissions(FirstPageActivity.this, permissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * For each denied permission: if the system would still show a rationale (denied without
     * "don't ask again"), it is queued for another request; otherwise app settings are opened,
     * once per such permission. Queued ones are requested again at once, so the dialog returns
     * until each permission is granted or blocked. An empty grantResults queues nothing and ends
     * the loop.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {

            unCheckedPermissionList.clear();

            for (int i = 0; i < grantResults.length; i++) {

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(FirstPageActivity.this, permissions[i])) {

                        AppLog.logError("first disable :" + permissions[i]);
                        unCheckedPermissionList.add(permissions[i]);

                    } else {

                        AppLog.logError("second disable :" + permissions[i]);
                        openAppSettings(FirstPageActivity.this);
                    }
                } else {

                    AppLog.logError("agree :" + permissions[i]);

                }
            }

            requestPermissionList(unCheckedPermissionList);

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // QR scanner result: only result_type 1 is acted on, by handing result_string to
        // QrCodeWifiHelper; a missing intent or extras ends here.
        if (requestCode == 111) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                if (bundle.getInt("result_type") == 1) {
                    QrCodeWifiHelper.handleQrCode(this, bundle.getString("result_string"));
                } else {
                    bundle.getInt("result_type");
                }
            }
        } else if (requestCode == 2) {

            // Product picker result: shows the chosen product's name and its connected or
            // disconnected picture, depending on DeviceHelper's current link. A missing
            // select_product_result reads as 0, and any value other than 1, 2, 4 or 5 leaves the
            // views unchanged.
            if (data != null) {

                Bundle mBundle = data.getExtras();
                if (mBundle == null) return;

                switch (mBundle.getInt("select_product_result")) {
                    case 1:

                        tv_drone_name.setText(R.string.str_fentarel_drone_name);

                        if (DeviceHelper.getInstance().isConnected()) {
                            iv_drone_status_pic.setImageResource(R.drawable.drone_connected);
                        } else {
                            iv_drone_status_pic.setImageResource(R.drawable.drone_not_connect);

                        }

                        break;

                    case 4:

                        tv_drone_name.setText(R.string.product_hplus);

                        if (DeviceHelper.getInstance().isConnected()) {
                            iv_drone_status_pic.setImageResource(R.drawable.ic_hplus_connect);
                        } else {
                            iv_drone_status_pic.setImageResource(R.drawable.ic_hplus_disconnect);

                        }

                        break;

                    case 5:
                        tv_drone_name.setText(R.string.product_h3);

                        if (DeviceHelper.getInstance().isConnected()) {
                            iv_drone_status_pic.setImageResource(R.drawable.ic_h3_connect);
                        } else {
                            iv_drone_status_pic.setImageResource(R.drawable.ic_h3_disconnect);

                        }

                        break;

                    case 2:

                        tv_drone_name.setText(R.string.product_mantis_g);

                        if (DeviceHelper.getInstance().isConnected()) {
                            iv_drone_status_pic.setImageResource(R.drawable.ic_mantis_g_connect);
                        } else {
                            iv_drone_status_pic.setImageResource(R.drawable.ic_mantis_g_disconnect);

                        }

                        break;
                }

            }

        }
    }

    /**
     * Opens the system app-details page for this package through a package: URI;
     * FLAG_ACTIVITY_NEW_TASK lets the start work from any Context, not only an activity.
     */
    private void openAppSettings(Context context) {

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= 9) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));

        } else if (Build.VERSION.SDK_INT <= 8) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        context.startActivity(intent);
    }

    /**
     * Exiting takes two back presses within 2000 ms. A press more than 2000 ms after the recorded
     * one shows the hint and records its time; a closer press calls exitApp. Example: presses at
     * 10000 and 11500 exit, while 10000 and 12500 show the hint twice. Back is always consumed, so
     * the default back handling never runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            long currentBackPressTime = System.currentTimeMillis();

            if (currentBackPressTime - historyBackPressTime > 2000) {

                ToastUtils.getInstance().showToast(getApplicationContext(), getResources().getString(R.string.app_repeat_to_exit));

                historyBackPressTime = currentBackPressTime;

            } else {
                MyApplication.getInstance().exitApp();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void clearImageDrawables() {
        iv_drone_status_pic.setImageDrawable(null);
        iv_drone_connect_img.setImageDrawable(null);
        iv_gallery.setImageDrawable(null);
        iv_more.setImageDrawable(null);
    }

    /********************************************** add product info listener ***************************************************************/
    private ProductManager.OnProductInfoListener mProductInfoListener = new ProductManager.OnProductInfoListener() {
        // Refreshes the product picture and name only when both reported flags are true; the
        // parameter user_state shadows the field, and the connection flags here are left to
        // connectReceiver.
        @Override
        public void onGetProductInfo(boolean drone_connected, boolean user_state) {
            if (drone_connected && user_state) {
                updateProductIcon();
            }
        }
    };


    /********************************************** monitor connection status ***************************************************************/
    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        // Applies controller and device events to the flags and redraws. Losing the controller
        // also clears product_connect, so the screen falls to the not-connected look. A later
        // device-disconnect then finds the flag already false and skips a second redraw.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action : " + action);

            if ("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER".equals(action)) {
                drone_connect = true;
                updateConnectStatus();

            } else if ("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER".equals(action)) {
                drone_connect = false;
                if (product_connect) {
                    product_connect = false;
                }
                updateConnectStatus();

            } else if ("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE".equals(action)) {
                product_connect = true;
                updateConnectStatus();

            } else if ("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE".equals(action)) {
                if (product_connect) {
                    product_connect = false;

                    updateConnectStatus();
                }

            }

        }
    };

    /********************************************** util methods ***************************************************************/
    public static void startFirstPage(Context context) {
        Intent intent = new Intent(context, FirstPageActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the target task before this one
        // starts, leaving it the only screen; NEW_TASK also lets a non-activity Context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
