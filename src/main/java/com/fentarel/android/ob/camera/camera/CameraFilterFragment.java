/*
 * Links five text views to integer filter values (soft 6, normal 0, gorgeous 1, original 2, night
 * 3) through two maps. It makes visible the views whose values appear in the SDK's getMeteringList
 * result, and highlights the view matching getMeteringMode. A click looks up the view's value and
 * sends it to applyFilter. On success the highlight is moved by a task posted to the handler.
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

import java.util.HashMap;
import java.util.Map;

public class CameraFilterFragment extends CameraBaseFragment implements View.OnClickListener{
    private TextView tvSoft;
    private TextView tvGorgeous;
    private TextView tvNormal;
    private TextView tvOriginal;
    private TextView tvNight;

    /**
     * The two maps are filled together, so each of the five views and its value map to each other
     * both ways.
     */
    private Map<View, Integer> viewToFilter;
    private Map<Integer, View> filterToView;

    private int[] supportedFilters;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_cam_sub_filter, container, false);
        viewToFilter = new HashMap<>();
        filterToView = new HashMap<>();
        // Read once per view creation; values in the list that have no mapped view are skipped by
        // the loop below.
        supportedFilters = cameraSdk.getMeteringList();
        tvSoft = view.findViewById(R.id.tv_filter_soft);
        viewToFilter.put(tvSoft, 6);
        filterToView.put(6, tvSoft);
        tvNormal = view.findViewById(R.id.tv_filter_normal);
        viewToFilter.put(tvNormal, 0);
        filterToView.put(0, tvNormal);
        tvGorgeous = view.findViewById(R.id.tv_filter_gorgeous);
        viewToFilter.put(tvGorgeous, 1);
        filterToView.put(1, tvGorgeous);
        tvOriginal = view.findViewById(R.id.tv_filter_original);
        viewToFilter.put(tvOriginal, 2);
        filterToView.put(2, tvOriginal);
        tvNight = view.findViewById(R.id.tv_filter_night);
        viewToFilter.put(tvNight, 3);
        filterToView.put(3, tvNight);

        // This only makes listed views VISIBLE, so views not in the list keep the visibility set
        // by the layout; an empty list changes nothing.
        for (int i = 0; i < supportedFilters.length; i++){
            View filterView = filterToView.get(supportedFilters[i]);
            if (filterView != null){
                filterView.setVisibility(View.VISIBLE);
            }
        }
        tvSoft.setOnClickListener(this);
        tvNormal.setOnClickListener(this);
        tvGorgeous.setOnClickListener(this);
        tvOriginal.setOnClickListener(this);
        tvNight.setOnClickListener(this);
        // The current mode may have no mapped view. highlightFilter then leaves all five
        // unselected.
        highlightFilter((TextView) filterToView.get(cameraSdk.getMeteringMode()));
        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with no map entry are ignored, so the unboxing in setFilter never sees
        // null.
        if(viewToFilter.get(v) != null){
            setFilter(viewToFilter.get(v));
        }
    }

    public void setFilter(int filter) {

        // There is no same-value check, so choosing the active filter still calls the SDK.
        // onFailure does nothing, so the highlight stays where it was.
        cameraSdk.applyFilter(filter, new ResultCallback() {
            private void highlightFilterIndex(int index) {
                // A value with no mapped view gives null, and highlightFilter then leaves all five
                // unselected.
                highlightFilter((TextView) filterToView.get(index));
            }

            @Override
            public void onSuccess() {
                handler.post(() -> highlightFilterIndex(filter));
            }

            @Override
            public void onFailure(int error) {

            }
        });
    }

    private void highlightFilter(TextView v) {
        if (getContext() == null) {
            return;
        }
        tvSoft.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
        tvNormal.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
        tvGorgeous.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
        tvOriginal.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
        tvNight.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
        // The caller passes one of the five filter views, or null when no view matches. All five
        // are reset first, so at most one ends up selected.
        if (v != null) {
            v.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
        }
    }
}
