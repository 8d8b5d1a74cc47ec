/*
 * Screen for exposure settings, with an auto/manual mode choice and three wheels for ISO, shutter
 * speed and EV. A wheel change is sent to the camera SDK. On failure the wheel is reset to the
 * SDK's current value, so the panel shows what the camera actually uses. SDK change listeners and
 * result callbacks do no UI work themselves; they post to the handler, which was created on the
 * thread that ran onCreateView. onViewCreated registers the listeners and onDestroyView removes
 * them, so they stay attached only while the view exists.
 */
package com.fentarel.android.ob.camera.camera;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.camera.camera.view.WheelViewEV;
import com.fentarel.android.ob.camera.camera.view.WheelViewISO;
import com.fentarel.android.ob.camera.camera.view.WheelViewShutter;
import com.fentarel.android.sdk.camera.CameraManager;

//曝光参数布置
public class CameraConfigFragment extends CameraBaseFragment implements View.OnClickListener {

    RadioGroup aaeModeGroup;
    WheelViewISO isoWheel;
    WheelViewShutter shutterWheel;
    WheelViewEV evWheel;

    RadioButton isoAutoButton, isoManualButton;

    /**
     * These listeners are kept in fields so the same instances can be removed in onDestroyView; a
     * fresh lambda there would not match the ones registered.
     */
    private CameraManager.ChangeListener isoListener = () -> onIsoChanged();
    private CameraManager.ChangeListener shutterListener = () -> onShutterChanged();
    private CameraManager.ChangeListener evListener = () -> onEvChanged();

    private void onIsoChanged() {
        scheduleRefresh();
    }

    private void onShutterChanged() {
        scheduleRefresh();
    }

    private void onEvChanged() {
        scheduleRefresh();
    }

    /**
     * Posting moves the refresh onto the handler's thread, whatever thread the SDK uses to report
     * the change.
     */
    private void scheduleRefresh() {
        handler.post(() -> onScheduledRefresh());
    }

    private void onScheduledRefresh() {
        refreshPanels();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_cam_config_general, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        aaeModeGroup = (RadioGroup) view.findViewById(R.id.tb_aae_mode);
        isoWheel = (WheelViewISO) view.findViewById(R.id.wheelview_cam_iso);
        shutterWheel = (WheelViewShutter) view.findViewById(R.id.wheelview_cam_shutter);
        evWheel = (WheelViewEV) view.findViewById(R.id.wheelview_cam_ev);
        isoAutoButton = (RadioButton) view.findViewById(R.id.rb_iso_auto);
        isoManualButton = (RadioButton) view.findViewById(R.id.rb_iso_manual);
        isoAutoButton.setOnClickListener(this);
        isoManualButton.setOnClickListener(this);

        // Relies on super.onCreateView having set cameraSdk and handler, which the onCreateView
        // above does before inflating.
        cameraSdk.addIsoChangeListener(isoListener);
        cameraSdk.addShutterChangeListener(shutterListener);
        cameraSdk.addEvChangeListener(evListener);

        // Wheel moves go straight to the SDK; the wheels are not changed here, because the SDK
        // change listeners above refresh them.
        isoWheel.setListener(this::applyIso);
        shutterWheel.setListener(this::applyShutter);
        evWheel.setListener(this::applyEv);

        // Fills the wheels from the SDK's current values before the user sees them.
        refreshPanels();
    }

    private void applyIso(int val) {
        cameraSdk.setIso(val, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int i) {
                // On failure the wheel is set back to the SDK's current ISO, undoing the user's
                // selection on screen.
                handler.post(() -> refreshIso());
            }

            private void refreshIso() {
                isoWheel.setISO(cameraSdk.getIsoValue());
            }
        });
    }

    private void applyShutter(CameraManager.ShutterSpeed val) {
        cameraSdk.setShutterSpeed(val, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int i) {
                handler.post(() -> refreshShutter());
            }

            private void refreshShutter() {
                shutterWheel.selectByValue(cameraSdk.getShutterSpeed().numerator,
                        cameraSdk.getShutterSpeed().denominator);
            }
        });
    }

    private void applyEv(CameraManager.ExposureValue val) {
        cameraSdk.setExposureValue(val, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int i) {
                handler.post(() -> refreshEv());
            }

            private void refreshEv() {
                evWheel.selectByValue(cameraSdk.getEvValue().numerator,
                        cameraSdk.getEvValue().denominator);
                // Forces the EV wheel to redraw after its selection is reset.
                evWheel.invalidate();
            }
        });
    }

    public void refreshPanels() {
        isoWheel.setISO(cameraSdk.getIsoValue());
        shutterWheel.selectByValue(cameraSdk.getShutterSpeed().numerator,
                cameraSdk.getShutterSpeed().denominator);
        evWheel.selectByValue(cameraSdk.getEvValue().numerator,
                cameraSdk.getEvValue().denominator);
        // Unlike the wheel values, the mode update is posted, so it runs after the current message
        // instead of immediately.
        handler.post(() -> refreshModeFromSdk());
    }

    private void refreshModeFromSdk(){
        updateAeMode(cameraSdk.getAeMode());
    }

    /**
     * Mode 0 is treated as auto: ISO and shutter are locked and only EV can be set. Any other
     * value is treated as manual, which does the reverse. For example, a value of 1 checks the
     * manual button and disables the EV wheel.
     */
    private void updateAeMode(int aeMode) {
        if (aeMode == 0) {
            aaeModeGroup.check(R.id.rb_iso_auto);
            isoWheel.disable();
            shutterWheel.disable();
            evWheel.enable();
        } else {
            aaeModeGroup.check(R.id.rb_iso_manual);
            isoWheel.enable();
            shutterWheel.enable();
            evWheel.disable();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rb_iso_auto:
                // The radio button checks itself on click, but the panels only change after the
                // SDK accepts the mode. On failure, syncAeMode reads the SDK's mode back, which
                // also re-checks the right button.
                cameraSdk.setAeMode(0, new CameraManager.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        handler.post(() -> applyAutoPanels());
                    }

                    @Override
                    public void onFailure(int i) {
                        handler.post(() -> syncAeMode());
                    }

                    private void applyAutoPanels() {
                        isoWheel.disable();
                        shutterWheel.disable();
                        evWheel.enable();
                    }

                    private void syncAeMode() {
                        updateAeMode(cameraSdk.getAeMode());
                    }
                });
                break;
            case R.id.rb_iso_manual:
                cameraSdk.setAeMode(1, new CameraManager.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        handler.post(() -> applyManualPanels());
                    }

                    @Override
                    public void onFailure(int i) {
                        handler.post(() -> syncAeMode());
                    }

                    private void applyManualPanels() {
                        isoWheel.enable();
                        shutterWheel.enable();
                        evWheel.disable();
                        // After switching to manual, the current EV is sent back to the SDK with
                        // no callback, so any failure of this call is not reported.
                        cameraSdk.setExposureValue(cameraSdk.getEvValue(), null);
                    }

                    private void syncAeMode() {
                        updateAeMode(cameraSdk.getAeMode());
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cameraSdk.removeIsoChangeListener(isoListener);
        cameraSdk.removeShutterChangeListener(shutterListener);
        cameraSdk.removeEvChangeListener(evListener);
        // Passing null drops every pending post, so no queued refresh runs against views that are
        // being torn down.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
