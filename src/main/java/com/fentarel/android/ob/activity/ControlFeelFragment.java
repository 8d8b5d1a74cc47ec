/*
 * Lets the user view and change six flight-control parameters on a connected device: three expo
 * curves, edited through charts or text fields, and three sensitivity values, edited through seek
 * bars. When the activity is created, each parameter is requested by name through RequestRouter
 * with its own message code. ResultHandler routes each reply back by that code to update the
 * matching chart, text field or seek bar. Edits go out as ParamSetRequest messages with codes 8 to
 * 13. The edited control's listener is removed when a value is sent and reattached when the set
 * reply arrives. The two reset dialogs send a reset packet and, on success, reload the affected
 * group.
 */
package com.fentarel.android.ob.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.view.ConfirmDialog;
import com.fentarel.android.ob.view.ExpChartView;
import com.fentarel.android.ob.view.ExpInputView;
import com.fentarel.android.ob.view.ExpSeekView;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.DebugConfig;
import com.fentarel.android.sdk.command.ConfigPacket;
import com.fentarel.android.sdk.command.DeviceNameRequest;
import com.fentarel.android.sdk.command.GimbalCommand;
import com.fentarel.android.sdk.command.ParamSetRequest;
import com.fentarel.android.sdk.net.RequestRouter;

import java.lang.ref.WeakReference;

/**
 * Control Feel View
 */

public class ControlFeelFragment extends BaseFragment{

    private ImageView backButton;
    private TextView resetExpText;
    private TextView resetSensitivityText;

    private ExpSeekView attitudeSeek;
    private ExpSeekView brakeSeek;
    private ExpSeekView yawSeek;

    private ExpChartView topBottomChart;
    private ExpChartView leftRightChart;
    private ExpChartView frontBackChart;

    private ExpInputView topBottomInput;
    private ExpInputView leftRightInput;
    private ExpInputView frontBackInput;


    /**
     * Each read request is kept after dispatch because ResultHandler reads the reply value from
     * this same object; every reload replaces the field with a new request.
     */
    private DeviceNameRequest zManExpoParam;
    private DeviceNameRequest yawExpoParam;
    private DeviceNameRequest xyManExpoParam;
    private DeviceNameRequest yawRateMaxParam;
    private DeviceNameRequest jerkMaxParam;
    private DeviceNameRequest accHorParam;

    /**
     * Receives every reply for this screen; the message code chosen at dispatch (0 to 13) is the
     * only way it tells the replies apart.
     */
    private ResultHandler handler = new ResultHandler(this);

    public ControlFeelFragment(){
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DebugConfig.setDebugEnabled(true);

        // Starts six independent reads; each reply updates only its own control, so they need no
        // particular order.
        loadAllParams();
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_drone_control_feel);
    }

    @Override
    protected void initViews() {
        attitudeSeek = (ExpSeekView) findView(R.id.sb_sensitivity_attitude);
        brakeSeek = (ExpSeekView) findView(R.id.sb_sensitivity_brake);
        yawSeek = (ExpSeekView) findView(R.id.sb_sensitivity_yaw);

        topBottomChart = (ExpChartView) findView(R.id.ev_exp_top_bottom);
        leftRightChart = (ExpChartView) findView(R.id.ev_exp_left_right);
        frontBackChart = (ExpChartView) findView(R.id.ev_exp_front_back);

        topBottomInput = (ExpInputView) findView(R.id.et_input_top_bottom);
        leftRightInput = (ExpInputView) findView(R.id.et_input_left_right);
        frontBackInput = (ExpInputView) findView(R.id.et_input_front_back);

        backButton = (ImageView) findView(R.id.iv_control_feel_back);
        resetExpText = (TextView) findView(R.id.tv_reset_exp);
        resetSensitivityText = (TextView) findView(R.id.tv_reset_sensitivity);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        resetExpText.setOnClickListener(this);
        resetSensitivityText.setOnClickListener(this);

        // Each listener removes itself when it sends a value, and the matching set reply (codes 8
        // to 13) installs a new instance of the same class, so these registrations must stay in
        // step with those handler cases.
        attitudeSeek.setOnExpSeekBarChangeListener(new AttitudeSeekListener());
        brakeSeek.setOnExpSeekBarChangeListener(new BrakeSeekListener());
        yawSeek.setOnExpSeekBarChangeListener(new YawSeekListener());

        topBottomChart.setOnChartChangeListener(new TopBottomChartListener());
        leftRightChart.setOnChartChangeListener(new LeftRightChartListener());
        frontBackChart.setOnChartChangeListener(new FrontBackChartListener());

        topBottomInput.setOnEditorActionListener(new TopBottomEditListener());
        leftRightInput.setOnEditorActionListener(new LeftRightEditListener());
        frontBackInput.setOnEditorActionListener(new FrontBackEditListener());
    }

    public static ControlFeelFragment newInstance() {
        return new ControlFeelFragment();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_control_feel_back:
                // Going back only happens when the host is HomePageActivity; the back stack is
                // popped first and the host's settings view is refreshed after.
                if(getActivity() instanceof HomePageActivity){
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((HomePageActivity)getActivity()).refreshSystemSettings();
                }
                break;

            case R.id.tv_reset_exp:
                showResetExpDialog();
                break;

            case R.id.tv_reset_sensitivity:
                showResetSensitivityDialog();
                break;
        }
    }

    private void showResetExpDialog() {
        // The dialog needs a live activity, so nothing is shown once the fragment is detached or
        // the host is finishing.
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Nothing is sent unless the user confirms; cancelling or touching outside only dismisses
        // the dialog.
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                sendResetExp();
            }
        });
        dialog.show();
        dialog.setTitle(R.string.drone_setting_reset_angle_EXP_params_message);
        dialog.setMessage(R.string.control_feel_dialog_content_reset_exp);
    }

    private void showResetSensitivityDialog() {
        // Same guard and flow as the expo reset dialog, but confirming sends the sensitivity reset
        // instead.
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                sendResetSensitivity();
            }
        });
        dialog.show();
        dialog.setTitle(R.string.drone_setting_reset_sense_control_params_message);
        dialog.setMessage(R.string.control_feel_dialog_content_reset_sensitivity);
    }

    /**
     * Parses the typed ratio. A value of at most 1 moves the chart, rewrites the field and sends
     * the value converted with triangleRatio as MPC_Z_MAN_EXPO. Only values above 1 are rejected:
     * the field is restored from the chart's current ratio and an out-of-range tip is shown. Text
     * that does not parse is only logged, and the field keeps what was typed. Example: typing 0.5
     * sets chart and field to 0.5 and sends triangleRatio(0.5).
     */
    private void applyTopBottomInput(TextView v, String txt){
        try {
            double ratio = Double.parseDouble(txt);
            if(ratio <= 1){
                v.clearFocus();
                hideKeyboard();
                topBottomChart.setRatio(ratio);
                topBottomInput.setTextRatio(ratio);
                setZManExpo((float) ExpChartView.triangleRatio(ratio));
            }else{
                v.clearFocus();
                hideKeyboard();
                ((ExpInputView)v).setTextRatio(topBottomChart.getRatio());
                TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as applyTopBottomInput, applied to the left-right chart and sent as MPC_YAW_EXPO.
     */
    private void applyLeftRightInput(TextView v, String txt){
        try {
            double ratio = Double.parseDouble(txt);
            if(ratio <= 1){
                v.clearFocus();
                hideKeyboard();
                leftRightChart.setRatio(ratio);
                leftRightInput.setTextRatio(ratio);
                setYawExpo((float) ExpChartView.triangleRatio(ratio));
            }else{
                v.clearFocus();
                hideKeyboard();
                ((ExpInputView)v).setTextRatio(leftRightChart.getRatio());
                TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as applyTopBottomInput, applied to the front-back chart and sent as
     * MPC_XY_MAN_EXPO.
     */
    private void applyFrontBackInput(TextView v, String txt){
        try {
            double ratio = Double.parseDouble(txt);
            if(ratio <= 1){
                v.clearFocus();
                hideKeyboard();
                frontBackChart.setRatio(ratio);
                frontBackInput.setTextRatio(ratio);
                setXyManExpo((float) ExpChartView.triangleRatio(ratio));
            }else{
                v.clearFocus();
                hideKeyboard();
                ((ExpInputView)v).setTextRatio(frontBackChart.getRatio());
                TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each setter pairs a parameter name with its own reply code, which ResultHandler uses to
     * reattach the listener of the control that sent it: 8 for top-bottom, 9 for left-right, 10
     * for front-back.
     */
    private void setZManExpo(float val){
        ParamSetRequest request = new ParamSetRequest(val, "MPC_Z_MAN_EXPO", 9);
        RequestRouter.dispatch(context, request, handler.obtainMessage(8));
    }
    private void setYawExpo(float val){
        ParamSetRequest request = new ParamSetRequest(val, "MPC_YAW_EXPO", 9);
        RequestRouter.dispatch(context, request, handler.obtainMessage(9));
    }
    private void setXyManExpo(float val){
        ParamSetRequest request = new ParamSetRequest(val, "MPC_XY_MAN_EXPO", 9);
        RequestRouter.dispatch(context, request, handler.obtainMessage(10));
    }

    /**
     * Sensitivity values are sent as ints taken straight from seek-bar progress; the replies use
     * codes 13, 12 and 11 for attitude, brake and yaw.
     */
    private void setAccHor(int val){
        ParamSetRequest request = new ParamSetRequest(val, "MPC_ACC_HOR", 6);
        RequestRouter.dispatch(context, request, handler.obtainMessage(13));
    }
    private void setJerkMax(int val){
        ParamSetRequest request = new ParamSetRequest(val, "MPC_JERK_MAX", 6);
        RequestRouter.dispatch(context, request, handler.obtainMessage(12));
    }
    private void setYawRateMax(int val){
        ParamSetRequest request = new ParamSetRequest(val, "MC_YAWRATE_MAX", 6);
        RequestRouter.dispatch(context, request, handler.obtainMessage(11));
    }

    /**
     * The request is stored in its field before dispatch so the handler can read the value from it
     * when the reply under code 0 arrives.
     */
    private void requestZManExpo(){
        zManExpoParam = new DeviceNameRequest("MPC_Z_MAN_EXPO");
        RequestRouter.dispatch(context, zManExpoParam, handler.obtainMessage(0));
    }
    private void requestYawExpo(){
        yawExpoParam = new DeviceNameRequest("MPC_YAW_EXPO");
        RequestRouter.dispatch(context, yawExpoParam, handler.obtainMessage(1));
    }
    private void requestXyManExpo(){
        xyManExpoParam = new DeviceNameRequest("MPC_XY_MAN_EXPO");
        RequestRouter.dispatch(context, xyManExpoParam, handler.obtainMessage(2));
    }

    private void requestAccHor(){
        accHorParam = new DeviceNameRequest("MPC_ACC_HOR");
        RequestRouter.dispatch(context, accHorParam, handler.obtainMessage(5));
    }
    private void requestJerkMax(){
        jerkMaxParam = new DeviceNameRequest("MPC_JERK_MAX");
        RequestRouter.dispatch(context, jerkMaxParam, handler.obtainMessage(4));
    }
    private void requestYawRateMax(){
        yawRateMaxParam = new DeviceNameRequest("MC_YAWRATE_MAX");
        RequestRouter.dispatch(context, yawRateMaxParam, handler.obtainMessage(3));
    }

    /**
     * Resets the expo group; on success, the reply under code 6 rereads the three expo values.
     */
    private void sendResetExp(){
        GimbalCommand resetExpCmd = new GimbalCommand();
        RequestRouter.dispatch(context, resetExpCmd, handler.obtainMessage(6));
    }
    /**
     * Resets the sensitivity group; on success, the reply under code 7 rereads the three seek-bar
     * values.
     */
    private void sendResetSensitivity(){
        ConfigPacket cp = new ConfigPacket();
        RequestRouter.dispatch(context, cp, handler.obtainMessage(7));
    }

    /**
     * Only failures produce a tip; a successful set stays silent because the control already shows
     * the new value.
     */
    private void handleSetResult(int resultCode){
        if(resultCode != 200){
            TipsList.postInfo(getResourceString(R.string.control_feel_tips_set_failed));
        }
    }

    /**
     * Runs when the activity is created; each half is also reused on its own after a successful
     * reset of its group.
     */
    private void loadAllParams(){
        loadExpParams();
        loadSensitivityParams();
    }

    private void loadExpParams(){
        requestZManExpo();
        requestYawExpo();
        requestXyManExpo();
    }

    private void loadSensitivityParams(){
        requestAccHor();
        requestJerkMax();
        requestYawRateMax();
    }

    private void hideKeyboard(){
        // Uses the decor view's window token, so the keyboard is hidden whichever field has focus;
        // nothing happens if the service is missing or the host is gone or finishing.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null && getActivity() != null && !getActivity().isFinishing()){
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    // Inner class for async request handling
    private class ResultHandler extends Handler {
        WeakReference<ControlFeelFragment> activityRef;

        ResultHandler(ControlFeelFragment fragment) {
            activityRef = new WeakReference<ControlFeelFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the fragment has already been collected, the message is dropped without touching
            // any view.
            ControlFeelFragment act = activityRef.get();
            if (act == null) {
                return;
            }
            // A message without a resultCode entry reads as 0 and counts as a failure, since only
            // 200 is treated as success.
            int resultCode = msg.getData().getInt("resultCode");
            switch (msg.what) {
                case 0:
                    if(resultCode == 200){
                        // Cases 0 to 2 convert the stored expo with halfTriangleRatio and apply
                        // the result to both chart and text so they agree; a failed read leaves
                        // both as they were.
                        double ratio = ExpChartView.halfTriangleRatio(act.zManExpoParam.getFloatValue());
                        act.topBottomChart.setRatio(ratio);
                        act.topBottomInput.setTextRatio(ratio);
                    }
                    break;
                case 1:
                    if(resultCode == 200){
                        double ratio = ExpChartView.halfTriangleRatio(act.yawExpoParam.getFloatValue());
                        act.leftRightChart.setRatio(ratio);
                        act.leftRightInput.setTextRatio(ratio);
                    }
                    break;
                case 2:
                    if(resultCode == 200){
                        double ratio = ExpChartView.halfTriangleRatio(act.xyManExpoParam.getFloatValue());
                        act.frontBackChart.setRatio(ratio);
                        act.frontBackInput.setTextRatio(ratio);
                    }
                    break;
                case 3:
                    if(resultCode == 200){
                        // Cases 3 to 5 truncate the float value to an int for the seek bar, so for
                        // example 3.7 becomes 3.
                        int progress = (int) act.yawRateMaxParam.getFloatValue();
                        act.yawSeek.setProgressByResponse(progress);
                    }
                    break;
                case 4:
                    if(resultCode == 200){
                        int progress = (int) act.jerkMaxParam.getFloatValue();
                        act.brakeSeek.setProgressByResponse(progress);
                    }
                    break;
                case 5:
                    if(resultCode == 200){
                        int progress = (int) act.accHorParam.getFloatValue();
                        act.attitudeSeek.setProgressByResponse(progress);
                    }
                    break;
                case 6:
                    // A successful reset rereads the group so the controls show the device's
                    // values; the success tip is posted right away, before the reread replies.
                    if(resultCode == 200){
                        act.loadExpParams();
                        TipsList.postInfo(act.getResourceString(R.string.control_feel_tips_reset_success));
                    }else {
                        TipsList.postInfo(act.getResourceString(R.string.control_feel_tips_reset_failed));
                    }
                    break;
                case 7:
                    if(resultCode == 200){
                        act.loadSensitivityParams();
                        TipsList.postInfo(act.getResourceString(R.string.control_feel_tips_reset_success));
                    }else {
                        TipsList.postInfo(act.getResourceString(R.string.control_feel_tips_reset_failed));
                    }
                    break;
                case 8:
                    // Cases 8 to 13 reattach the listener that was removed when the value was
                    // sent, whether or not the set succeeded, then report any failure.
                    topBottomChart.setOnChartChangeListener(new TopBottomChartListener());
                    handleSetResult(resultCode);
                    break;
                case 9:
                    leftRightChart.setOnChartChangeListener(new LeftRightChartListener());
                    handleSetResult(resultCode);
                    break;
                case 10:
                    frontBackChart.setOnChartChangeListener(new FrontBackChartListener());
                    handleSetResult(resultCode);
                    break;
                case 11:
                    yawSeek.setOnExpSeekBarChangeListener(new YawSeekListener());
                    handleSetResult(resultCode);
                    break;
                case 12:
                    brakeSeek.setOnExpSeekBarChangeListener(new BrakeSeekListener());
                    handleSetResult(resultCode);
                    break;
                case 13:
                    attitudeSeek.setOnExpSeekBarChangeListener(new AttitudeSeekListener());
                    handleSetResult(resultCode);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard may still be up from a text field, so it is hidden as the view goes away.
        hideKeyboard();
    }

    /**
     * Attitude progress is written to MPC_ACC_HOR.
     */
    private class AttitudeSeekListener implements ExpSeekView.OnExpSeekBarChangeListener{

        @Override
        public void onProgressChosen(int progress) {
            // The listener detaches itself after sending, so further choices are ignored until the
            // reply under code 13 attaches a new one.
            setAccHor(progress);
            attitudeSeek.setOnExpSeekBarChangeListener(null);
        }
    }

    /**
     * Brake progress is written to MPC_JERK_MAX, and the reply under code 12 restores the
     * listener.
     */
    private class BrakeSeekListener implements ExpSeekView.OnExpSeekBarChangeListener{

        @Override
        public void onProgressChosen(int progress) {
            setJerkMax(progress);
            brakeSeek.setOnExpSeekBarChangeListener(null);
        }
    }

    /**
     * Yaw progress is written to MC_YAWRATE_MAX, and the reply under code 11 restores the
     * listener.
     */
    private class YawSeekListener implements ExpSeekView.OnExpSeekBarChangeListener{

        @Override
        public void onProgressChosen(int progress) {
            setYawRateMax(progress);
            yawSeek.setOnExpSeekBarChangeListener(null);
        }
    }

    /**
     * While dragging, the ratio is only mirrored into the text field; it is sent once, on release.
     */
    private class TopBottomChartListener implements ExpChartView.OnChartChangeListener{

        @Override
        public void onRatioChanged(double ratio) {
            topBottomInput.setTextRatio(ratio);
        }

        @Override
        public void onRatioReleased(double ratio) {
            // The released ratio is sent without conversion, and the chart ignores further changes
            // until the reply under code 8 reattaches a listener.
            setZManExpo((float) ratio);
            topBottomChart.setOnChartChangeListener(null);
        }
    }

    private class LeftRightChartListener implements ExpChartView.OnChartChangeListener{

        @Override
        public void onRatioChanged(double ratio) {
            leftRightInput.setTextRatio(ratio);
        }

        /**
         * Same pattern as the top-bottom chart, sending MPC_YAW_EXPO and waiting for code 9.
         */
        @Override
        public void onRatioReleased(double ratio) {
            setYawExpo((float) ratio);
            leftRightChart.setOnChartChangeListener(null);
        }
    }

    private class FrontBackChartListener implements ExpChartView.OnChartChangeListener{

        @Override
        public void onRatioChanged(double ratio) {
            frontBackInput.setTextRatio(ratio);
        }

        /**
         * Same pattern as the top-bottom chart, sending MPC_XY_MAN_EXPO and waiting for code 10.
         */
        @Override
        public void onRatioReleased(double ratio) {
            setXyManExpo((float) ratio);
            frontBackChart.setOnChartChangeListener(null);
        }
    }

    /**
     * Only the Done action applies the text, but returning true consumes every editor action,
     * including all others.
     */
    private class TopBottomEditListener implements TextView.OnEditorActionListener{

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                applyTopBottomInput(v, v.getText().toString());
            }
            return true;
        }
    }

    private class LeftRightEditListener implements TextView.OnEditorActionListener{

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                applyLeftRightInput(v, v.getText().toString());
            }
            return true;
        }
    }

    private class FrontBackEditListener implements TextView.OnEditorActionListener{

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                applyFrontBackInput(v, v.getText().toString());
            }
            return true;
        }
    }
}
