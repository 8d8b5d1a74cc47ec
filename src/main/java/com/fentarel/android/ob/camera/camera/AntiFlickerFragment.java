/*
 * Lets the user pick one of three anti-flicker modes and highlights the mode the camera SDK
 * currently reports. A click maps its view to a mode value (auto 0, 60 Hz view 1, 50 Hz view 2)
 * and passes it to setAntiFlicker. That method calls the SDK only when the mode would change and
 * the AE mode is not 1. The highlight moves only after the SDK reports success, through a task
 * posted to the handler.
 */
package com.fentarel.android.ob.camera.camera;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.sdk.camera.ResultCallback;

public class AntiFlickerFragment extends CameraBaseFragment implements View.OnClickListener {

    TextView[] flickerTabs;

    private TextView tvAuto;

    private TextView tv50Hz;

    private TextView tv60Hz;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_cam_sub_flicker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvAuto = view.findViewById(R.id.tv_flicker_auto);
        tv60Hz = view.findViewById(R.id.tv_flicker_60hz);
        tv50Hz = view.findViewById(R.id.tv_flicker_50hz);
        tv50Hz.setOnClickListener(this);
        tv60Hz.setOnClickListener(this);
        tvAuto.setOnClickListener(this);

        // The order auto, 60 Hz, 50 Hz must match the mode values used in onClick, because
        // highlightFlicker uses the mode value directly as the array index.
        flickerTabs = new TextView[]{tvAuto, tv60Hz, tv50Hz};
        // Highlights the SDK's current mode once at view creation, before any click.
        highlightFlicker(cameraSdk.getFlickerMode());

    }

    @Override
    public void onClick(View v) {
        // The 50 Hz view sends 2 and the 60 Hz view sends 1, which matches their positions in
        // flickerTabs.
        switch (v.getId()) {
            case R.id.tv_flicker_auto: {
               setAntiFlicker(0);
                break;
            }
            case R.id.tv_flicker_50hz: {
                setAntiFlicker(2);
                break;
            }
            case R.id.tv_flicker_60hz: {
                setAntiFlicker(1);
                break;
            }
        }
    }

    public void setAntiFlicker(int flicker) {
        // Choosing the mode already in effect returns early, with no SDK call and no highlight
        // change.
        if (cameraSdk.getFlickerMode() == flicker){
            return;
        }
        // While getAeMode returns 1, the change is refused and the failure string goes to
        // statusCallback if one is set, so the flicker mode stays as it was.
        if (cameraSdk.getAeMode() == 1){
            if (statusCallback != null) {
                statusCallback.onStatus(getResources().getString(R.string.str_anti_flicker_fail));
            }
            return;
        }
        // The highlight stays on the old tab until onSuccess, and onFailure does nothing, so a
        // failed apply leaves the previous selection shown.
        cameraSdk.applyFlicker(flicker, new ResultCallback() {
            private void highlightFlickerIndex(int index) {
                highlightFlicker(index);
            }

            @Override
            public void onSuccess() {
                // Posts to the handler so the text colours are changed by the handler's queue
                // rather than inside the SDK callback.
                handler.post(() -> highlightFlickerIndex(flicker));
            }

            @Override
            public void onFailure(int error) {

            }
        });
    }

    private void highlightFlicker(int flicker) {
        // Once the fragment has no context, colours cannot be resolved, so nothing is changed.
        if (getContext() == null) {
            return;
        }
        // Only the tab whose index equals the mode gets the selected colour; a value outside 0..2
        // leaves all three unselected.
        for (int i = 0; i < flickerTabs.length; i++) {
            if (i == flicker) {
                flickerTabs[i].setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
            } else {
                flickerTabs[i].setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
            }
        }
    }
}
