/*
 * Lets the user choose a white-balance mode from up to eight option rows, each a layout with an
 * icon and a label. onCreateView binds the rows, hides them all and fills two maps between row
 * layouts and integer mode codes. onViewCreated shows only rows whose code CameraSettings lists as
 * supported, registers a change listener and highlights the current mode. A tap sends the row's
 * code to CameraSettings.setWhiteBalance and recolors on success, while outside changes arrive
 * through the listener. Both paths go through handler before touching views.
 */
package com.fentarel.android.ob.camera.camera;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.sdk.camera.CameraManager;

import java.util.HashMap;
import java.util.Map;

public class WhiteBalanceFragment extends CameraBaseFragment implements View.OnClickListener {

    private LinearLayout autoLayout;
    private LinearLayout sunnyLayout;
    private LinearLayout sunRiseLayout;
    private LinearLayout cloudyLayout;
    private LinearLayout fluorescentLayout;
    private LinearLayout incandescentLayout;
    private LinearLayout sunLightLayout;
    private LinearLayout lockLayout;

    private ImageView autoIcon;
    private ImageView sunnyIcon;
    private ImageView sunRiseIcon;
    private ImageView cloudyIcon;
    private ImageView fluorescentIcon;
    private ImageView incandescentIcon;
    private ImageView sunLightIcon;
    private ImageView lockIcon;

    private TextView autoText;
    private TextView sunnyText;
    private TextView sunRiseText;
    private TextView cloudyText;
    private TextView fluorescentText;
    private TextView incandescentText;
    private TextView sunLightText;
    private TextView lockText;

    /**
     * Maps each row layout to the mode code it sends, with modeToView as the inverse; both are
     * filled in onCreateView and must stay in step.
     */
    private Map<View, Integer> viewToMode;
    private Map<Integer, View> modeToView;
    private int[] supportedModes;

    /**
     * The three arrays are parallel: index i in each is the same option, so highlightMode can tint
     * the icon and label of the row it checks. Their order differs from the order the maps were
     * filled, which does not matter because matching goes through viewToMode.
     */
    private LinearLayout[] optionLayouts;
    private ImageView[] optionIcons;
    private TextView[] optionLabels;

    /**
     * Kept in a field so the same instance can be removed in onDestroyView.
     */
    private CameraManager.ChangeListener whiteBalanceListener = () -> WhiteBalanceFragment.this.onWbChanged();

    private void onWbChanged() {
        // Posted through handler so that reading the setting and recoloring run on the handler's
        // thread.
        handler.post(() -> refreshSelection());
    }

    private void refreshSelection(){
        highlightMode(CameraSettings.getWhiteBalance());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_cam_sub_whitebalance, container, false);
        viewToMode = new HashMap<>();
        modeToView = new HashMap<>();
        autoLayout = (LinearLayout)view.findViewById(R.id.lay_cam_wb_auto);
        viewToMode.put(autoLayout, 0);
        modeToView.put(0, autoLayout);
        autoIcon = (ImageView)view.findViewById(R.id.img_cam_wb_auto);
        // Every row starts hidden; onViewCreated shows it only if its code is in the supported
        // list.
        autoLayout.setVisibility(View.GONE);
        sunnyLayout = (LinearLayout)view.findViewById(R.id.lay_cam_wb_sunny);
        viewToMode.put(sunnyLayout, 4);
        modeToView.put(4, sunnyLayout);
        sunnyIcon = (ImageView)view.findViewById(R.id.img_cam_wb_sunny);
        sunnyLayout.setVisibility(View.GONE);
        sunRiseLayout = (LinearLayout)view.findViewById(R.id.lay_cam_wb_sun_rise);
        viewToMode.put(sunRiseLayout, 2);
        modeToView.put(2, sunRiseLayout);
        sunRiseIcon = (ImageView)view.findViewById(R.id.img_cam_wb_sun_rise);
        sunRiseLayout.setVisibility(View.GONE);
        cloudyLayout = (LinearLayout)view.findViewById(R.id.lay_cam_wb_cloudy);
        viewToMode.put(cloudyLayout, 5);
        modeToView.put(5, cloudyLayout);
        cloudyIcon = (ImageView)view.findViewById(R.id.img_cam_wb_cloudy);
        cloudyLayout.setVisibility(View.GONE);
        fluorescentLayout = (LinearLayout)view.findViewById(R.id.lay_cam_wb_fluorescent);
        viewToMode.put(fluorescentLayout, 7);
        modeToView.put(7, fluorescentLayout);
        fluorescentIcon = (ImageView)view.findViewById(R.id.img_cam_wb_fluorescent);
        fluorescentLayout.setVisibility(View.GONE);
        incandescentLayout = (LinearLayout)view.findViewById(R.id.lay_cam_wb_incandescent);
        viewToMode.put(incandescentLayout, 1);
        modeToView.put(1, incandescentLayout);
        incandescentIcon = (ImageView)view.findViewById(R.id.img_cam_wb_incandescent);
        incandescentLayout.setVisibility(View.GONE);
        sunLightLayout = (LinearLayout)view.findViewById(R.id.lay_cam_wb_sun_light);
        viewToMode.put(sunLightLayout, 6);
        modeToView.put(6, sunLightLayout);
        sunLightIcon = (ImageView)view.findViewById(R.id.img_cam_wb_sun_light);
        sunLightLayout.setVisibility(View.GONE);
        lockLayout = (LinearLayout)view.findViewById(R.id.lay_cam_wb_lock);
        viewToMode.put(lockLayout, 99);
        modeToView.put(99, lockLayout);
        lockIcon = (ImageView)view.findViewById(R.id.img_cam_wb_lock);
        lockLayout.setVisibility(View.GONE);

        autoText = (TextView)view.findViewById(R.id.tv_cam_wb_auto);
        sunnyText = (TextView)view.findViewById(R.id.tv_cam_wb_sunny);
        sunRiseText = (TextView)view.findViewById(R.id.tv_cam_wb_sun_rise);
        cloudyText = (TextView)view.findViewById(R.id.tv_cam_wb_cloudy);
        fluorescentText = (TextView)view.findViewById(R.id.tv_cam_wb_fluorescent);
        incandescentText = (TextView)view.findViewById(R.id.tv_cam_wb_incandescent);
        sunLightText = (TextView)view.findViewById(R.id.tv_cam_wb_sun_light);
        lockText = (TextView)view.findViewById(R.id.tv_cam_wb_lock);

        optionIcons = new ImageView[] {
                autoIcon,
                lockIcon,
                sunnyIcon,
                cloudyIcon,
                fluorescentIcon,
                incandescentIcon,
                sunRiseIcon,
                sunLightIcon
        };

        optionLayouts = new LinearLayout[] {
                autoLayout,
                lockLayout,
                sunnyLayout,
                cloudyLayout,
                fluorescentLayout,
                incandescentLayout,
                sunRiseLayout,
                sunLightLayout
        };

        optionLabels = new TextView[] {
                autoText,
                lockText,
                sunnyText,
                cloudyText,
                fluorescentText,
                incandescentText,
                sunRiseText,
                sunLightText
        };

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every row gets the click handler, including rows that stay hidden.
        for (int i = 0; i < optionLayouts.length; i++) {
            optionLayouts[i].setOnClickListener(this);
        }
        supportedModes = CameraSettings.getSupportedWhiteBalances();
        // The supported list must be non-null; codes without a row are skipped, so a list of {0,
        // 3, 99} shows only auto and lock.
        for(int i=0; i<supportedModes.length; i++) {
            if(modeToView.get(supportedModes[i])!=null)
                modeToView.get(supportedModes[i]).setVisibility(View.VISIBLE);
        }
        // The listener is registered before the first highlight, so a change from then on still
        // reaches refreshSelection.
        CameraSettings.addWhiteBalanceListener(whiteBalanceListener);
        highlightMode(CameraSettings.getWhiteBalance());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CameraSettings.removeWhiteBalanceListener(whiteBalanceListener);
    }

    @Override
    public void onClick(View v) {
        // Only mapped row layouts carry a mode code; clicks on anything else are ignored.
        if(viewToMode.get(v)!=null)
            setWhiteBalance(viewToMode.get(v));

    }

    private void setWhiteBalance(int mode){
        Log.d("wb", "set WhiteBalance:"+mode);
        // The highlight waits for the camera to accept the mode, and a failure leaves the current
        // highlight unchanged.
        CameraSettings.setWhiteBalance(mode, new CameraManager.ResultCallback() {
            private void applyMode(int mode){
                highlightMode(mode);
            }

            @Override
            public void onSuccess() {
                // The lambda captures the mode that was sent, so the highlight shows exactly that
                // code.
                handler.post( () -> applyMode(mode));
            }

            @Override
            public void onFailure(int errorCode) {

            }
        });
    }

    /**
     * Compares each row's mapped code with mode; the match gets the selected tint and label color,
     * and all others get the default colors. A code with no row leaves every option unhighlighted.
     * Every layout in optionLayouts is in viewToMode, so the unboxed lookup always finds a value.
     */
    public void highlightMode(int mode) {
        if (getContext() == null) return;
        for (int i = 0; i < optionIcons.length; i++) {
            if(viewToMode.get(optionLayouts[i])==mode) {
                optionIcons[i].setColorFilter(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
                optionLabels[i].setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
            } else {
                optionIcons[i].setColorFilter(ContextCompat.getColor(getContext(), R.color.colorCamImage));
                optionLabels[i].setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
            }
        }
    }
}
