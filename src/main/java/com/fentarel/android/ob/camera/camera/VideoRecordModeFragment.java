/*
 * Shows the camera's time-lapse setting as a normal button plus five delay buttons, and highlights
 * whichever value is active. onViewCreated wires every button to this fragment and shows the value
 * from cameraSdk.getRemoteStatus(). Each tap goes through setDelay to cameraSdk.setTimeLapse, and
 * showDelay redraws only in the success callback, posted through handler.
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
import com.fentarel.android.sdk.camera.CameraManager;

public class VideoRecordModeFragment extends CameraBaseFragment implements View.OnClickListener {
    private ImageView delay20Button;
    private ImageView delay15Button;
    private ImageView delay10Button;
    private ImageView delay5Button;
    private ImageView delay2Button;
    private TextView normalButton;

    /**
     * Has no click listener; it only takes the selected color while any delay is active.
     */
    private TextView delayButton;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_cam_video_record_mode, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        initData();
    }

    private void bindViews(View v) {
        delay20Button = (ImageView)v.findViewById(R.id.img_cam_vm_delary_20);
        delay15Button = (ImageView)v.findViewById(R.id.img_cam_vm_delary_15);
        delay10Button = (ImageView)v.findViewById(R.id.img_cam_vm_delary_10);
        delay5Button = (ImageView)v.findViewById(R.id.img_cam_vm_delary_5);
        delay2Button = (ImageView)v.findViewById(R.id.img_cam_vm_delary_2);
        delayButton = (TextView)v.findViewById(R.id.tv_video_mode_delay);
        normalButton = (TextView)v.findViewById(R.id.tv_video_mode_normal);
        normalButton.setOnClickListener(this);
        delay2Button.setOnClickListener(this);
        delay5Button.setOnClickListener(this);
        delay10Button.setOnClickListener(this);
        delay15Button.setOnClickListener(this);
        delay20Button.setOnClickListener(this);
    }

    private void initData(){
        // The remote status is passed straight to showDelay as the time-lapse value.
        showDelay(cameraSdk.getRemoteStatus());
    }

    @Override
    public void onClick(View v) {
        // Each button id maps to a fixed delay; 0 stands for normal, and unmatched ids do nothing.
        int id = v.getId();
        if(id == R.id.tv_video_mode_normal) {
            setDelay(0);
        } else if(id == R.id.img_cam_vm_delary_2) {
            setDelay(2);
        } else if(id == R.id.img_cam_vm_delary_5) {
            setDelay(5);
        } else if(id == R.id.img_cam_vm_delary_10) {
            setDelay(10);
        } else if(id == R.id.img_cam_vm_delary_15) {
            setDelay(15);
        } else if(id == R.id.img_cam_vm_delary_20) {
            setDelay(20);
        }
    }

    /**
     * The record mode is the camera's time-lapse setting: normal turns it off (1), a delay is its
     * value. The choice is shown once the camera has taken it.
     */
    private void setDelay(int delay){
        // Final so the callback can capture it; a tap on normal sends 0 here and becomes 1.
        final int value = delay == 0 ? 1 : delay;
        cameraSdk.setTimeLapse(value, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                handler.post(() -> showDelay(value));
            }
        });
    }

    /** Highlights normal for 1 (or a setting not read yet), else the delay and its button. */
    private void showDelay(int value) {
        if (getContext() == null) return;
        int normal = ContextCompat.getColor(getContext(), R.color.colorCamText);
        int selected = ContextCompat.getColor(getContext(), R.color.colorCamSelected);
        // With value 10 the delay label and only the 10 button are selected and normal is not;
        // with 0 or 1 normal is selected and no delay button is.
        normalButton.setTextColor(value > 1 ? normal : selected);
        delayButton.setTextColor(value > 1 ? selected : normal);
        delay2Button.setSelected(value == 2);
        delay5Button.setSelected(value == 5);
        delay10Button.setSelected(value == 10);
        delay15Button.setSelected(value == 15);
        delay20Button.setSelected(value == 20);
    }
}
