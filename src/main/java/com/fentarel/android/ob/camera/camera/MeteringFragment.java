/*
 * Lets the user pick one of three metering options, each shown as a text view with a matching
 * icon. The arrays hold them at indexes 0 center, 1 average and 2 spot. The initial highlight
 * comes from the SDK's getFocusMode. A click on a text view sends its index to applyMetering, and
 * the highlight moves only after success, through a task posted to the handler.
 */
package com.fentarel.android.ob.camera.camera;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.sdk.camera.ResultCallback;

public class MeteringFragment extends CameraBaseFragment implements View.OnClickListener{

    /**
     * 测光相关标题
     */
    TextView tvCenter;
    TextView tvAverage;
    TextView tvSpot;
    TextView[] meterTexts;

    /**
     * 测光相关选中图片
     */
    ImageView imgCenter;
    ImageView imgAverage;
    ImageView imgSpot;
    ImageView[] meterIcons;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_cam_sub_meteringy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // The value from getFocusMode is used directly as an array index, so it must be 0, 1 or 2.
        highlightMode(cameraSdk.getFocusMode());
    }

    void bindViews(View view) {
        tvCenter = view.findViewById(R.id.tv_photometery_center);
        tvAverage = view.findViewById(R.id.tv_photometery_average);
        tvSpot = view.findViewById(R.id.tv_photometery_spot);
        // Array order must match the values sent in onClick, because highlightMode indexes both
        // arrays with the mode.
        meterTexts = new TextView[] {tvCenter, tvAverage, tvSpot};

        imgCenter = view.findViewById(R.id.img_photometery_center);
        imgAverage = view.findViewById(R.id.img_photometery_average);
        imgSpot = view.findViewById(R.id.img_photometery_spot);
        meterIcons = new ImageView[] {imgCenter, imgAverage, imgSpot};

        // Only the text views take clicks; the icons only show the selection.
        tvCenter.setOnClickListener(this);
        tvSpot.setOnClickListener(this);
        tvAverage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Center sends 0, average 1 and spot 2, which are the same positions as in meterTexts and
        // meterIcons.
        switch (v.getId()) {
            case R.id.tv_photometery_center: {
                setMeteringMode(0);
                break;
            }
            case R.id.tv_photometery_average: {
                setMeteringMode(1);
                break;
            }
            case R.id.tv_photometery_spot: {
                setMeteringMode(2);
                break;
            }
        }
    }

    private void setMeteringMode(int mode) {
        // No same-mode check is made, so reselecting still calls the SDK; onFailure does nothing,
        // so a failed apply keeps the old highlight.
        cameraSdk.applyMetering(mode, new ResultCallback() {
            private void highlightModeIndex(int index) {
                highlightMode(index);
            }
            @Override
            public void onSuccess() {
                // Posting to the handler runs the colour change from its queue rather than inside
                // the SDK callback.
                handler.post(() -> highlightModeIndex(mode));
            }

            @Override
            public void onFailure(int error) {

            }
        });
    }

    private void highlightMode(int mode) {
        if (getContext() == null) {
            return;
        }
        // The loop bound 3 matches both array lengths; every pair is reset before the chosen pair
        // is tinted.
        for (int i = 0; i < 3; i++) {
            meterTexts[i].setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
            meterIcons[i].setColorFilter(ContextCompat.getColor(getContext(), R.color.colorCamImage));
        }
        // The mode must be 0 to 2; for example, mode 3 would index past the three-element arrays
        // and throw after the reset.
        meterTexts[mode].setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
        meterIcons[mode].setColorFilter(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
    }
}
