/*
 * Shows firmware and app version strings and fills them from callbacks of a RemoteStatusPresenter,
 * which is created in initViews and released in onDestroyView. Most StringParamListener callbacks
 * are empty. The ones in use set the optical-flow, remote-control, flight-control and app version
 * rows, with result code 200 as success. Tapping the optical-flow row asks the presenter for
 * parameters again, a toggle callback requests device info, and error codes 1 or 2 resume the
 * presenter. The back image and the outside button return to the home settings, while the back
 * icon stores a settings tab number and closes the settings fragment.
 */
package com.fentarel.android.ob.activity;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.remote.RemoteStatusPresenter;
import com.fentarel.android.ob.activity.remote.StringParamListener;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.sdk.camera.CameraManager;

public class FirmwareInfoFragment extends BaseFragment implements StringParamListener{
    private LinearLayout opticalFlowVersionLayout;//光流固连件版本
    private LinearLayout flightControlVersionLayout;//飞控版本
    private LinearLayout appGradleVersionLayout;//应用版本号

    private TextView opticalFlowVersionText;//光流固连件版本信息
    private TextView rcVersionText;//控制模块版本号
    private TextView flightControlVersionText;//飞控版本号
    private TextView appVersionNameText;//应用版本号

    private ImageView controllerBackImage;//返回图标
    private ImageButton settingsRcBackIcon;//返回按钮
    private Button outsideButton;//外部按钮


    /**
     * Created and resumed when the views are found and released when the view is destroyed; it
     * drives every callback below.
     */
    private RemoteStatusPresenter presenter;

    public FirmwareInfoFragment(){
    }


    public static FirmwareInfoFragment newInstance() {
        return new FirmwareInfoFragment();
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_firmware_info);
    }

    @Override
    protected void initViews() {
        opticalFlowVersionLayout = (LinearLayout) findView(R.id.ll_optial_flow_version);
        flightControlVersionLayout= (LinearLayout) findView(R.id.ll_flight_control_version);
        appGradleVersionLayout = (LinearLayout) findView(R.id.ll_app_gradle_version);

        opticalFlowVersionText = (TextView) findView(R.id.tv_optial_flow_version);
        rcVersionText = (TextView) findView(R.id.tv_rc_version);
        flightControlVersionText = (TextView) findView(R.id.tv_flight_control_version);
        appVersionNameText = (TextView) findView(R.id.tv_app_version_name);

        controllerBackImage = (ImageView) findView(R.id.iv_controller_back);
        settingsRcBackIcon = (ImageButton) findView(R.id.tv_settings_rc_back_icon);
        outsideButton = (Button) findView(R.id.bt_outside);
        TextView titleText = (TextView) findView(R.id.tv_title);

        // The presenter starts only after the text views are found, so its callbacks have rows to
        // fill.
        presenter = new RemoteStatusPresenter(this);
        presenter.resume();


        titleText.setText(R.string.settings_firmware_version);
    }

    @Override
    protected void bindListeners() {
        flightControlVersionLayout.setOnClickListener(this);
        appGradleVersionLayout.setOnClickListener(this);
        opticalFlowVersionLayout.setOnClickListener(this);
        controllerBackImage.setOnClickListener(this);
        settingsRcBackIcon.setOnClickListener(this);
        outsideButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_controller_back:
            case R.id.bt_outside:
                navigateBackHome();
                break;
            case R.id.tv_settings_rc_back_icon:
                // Without a host there is nothing to close, so the tap is ignored.
                if(getActivity() == null){
                    break;
                }
                PreferenceUtils.putInt("setting tab num", 4);//返回固件信息四个子选卡
                ((HomePageActivity) getActivity()).closeSettingsFragment();//返回设置主页面
                break;
            case R.id.ll_optial_flow_version:
                presenter.requestParams();
                break;
        }
    }

    private void navigateBackHome(){
        FragmentActivity act = getActivity();
        // Only a HomePageActivity host can be returned to; its back stack is popped before its
        // settings view is refreshed.
        if(act != null && act instanceof HomePageActivity){
            HomePageActivity home = (HomePageActivity) act;
            home.getSupportFragmentManager().popBackStack();
            home.refreshSystemSettings();
        }
    }

    //光流固连件的版本号
    @Override
    public void onStringF(int params, String string) {
        // Any other result leaves the optical-flow row unchanged.
        if(params == 200){
            opticalFlowVersionText.setText(string);
        }
    }

    //遥控的版本号
    @Override
    public void onStringPair(int params, final String major, final String patch) {
        // Both outcomes are posted to the UI thread. Success shows only the major part and ignores
        // patch, failure shows the default placeholder, and nothing happens once the fragment has
        // no activity.
        if (params == 200) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rcVersionText.setText(major);
                    }
                });
            }
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rcVersionText.setText(R.string.app_default_init_value);
                    }
                });
            }
        }
    }

    @Override
    public void onStringG(int params, String string) {

    }

    //软件版本号
    @Override
    public void onTextSent(String text) {
        appVersionNameText.setText(text);
    }

    @Override
    public void onText(String text) {

    }

    @Override
    public void onStatus(int status) {

    }

    @Override
    public void onError(int error) {
        // Only error codes 1 and 2 restart the presenter, and only while the fragment is still
        // attached; other codes are ignored.
        switch (error) {
            case 1:
            case 2:
                if (!isDetached()) {
                    presenter.resume();
                }
                break;
        }
    }

    @Override
    public void onStringResult(int errorCode, String result) {

    }

    @Override
    public void onStringH(int errorCode, String json) {

    }

    @Override
    public void onStringI(int resultCode, String json) {

    }

    @Override
    public void onStringC(int resultCode, String text) {

    }

    @Override
    public void onErrorText(int resultCode, String text) {
        // the firmware bundle's full version ("FBV_release_1.4.2_BUILD57"), the text the flight
        // control row reads its version from
        onStringD(resultCode, text);
    }

    @Override
    public void onToggle(boolean toggle) {
        // Every toggle callback asks the presenter for device info again, whichever value it
        // carries.
        presenter.requestDeviceInfo();
    }

    //飞控的版本号
    @Override
    public void onStringD(int resutCode, String text) {
        // The version is the third underscore-separated field: for example, a_b_c_d gives c. Empty
        // text, or fewer than three fields, leaves name null.
        String name=null;
        if (!TextUtils.isEmpty(text)) {
            String[] strings = text.split("_");
            if (strings.length > 2) {
                name = strings[2];
            }
        }
        // Code 200 shows the parsed name, 80001 and the camera timeout show the default
        // placeholder, and any other code leaves the row unchanged.
        switch (resutCode){
            case 200:
                flightControlVersionText.setText(name);
                break;
            case 80001:
                flightControlVersionText.setText(R.string.app_default_init_value);
                break;
            case CameraManager.ERROR_TIMEOUT:
                flightControlVersionText.setText(R.string.app_default_init_value);
                break;
        }


    }

    @Override
    public void onStringE(int resultCode, String text) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the presenter that was started in initViews, ending its use once the view is
        // gone.
        presenter.release();
    }
}
