/*
 * Shows one entry of a list of drone type strings between previous and next buttons and steps
 * through the list one position per click, reporting each newly shown entry to an
 * OnDroneTypeChangeListener. setDroneTypeList installs a list of at least two entries and resets
 * to the first position, which is labelled with the flight_log_all_flight_logs string. Empty
 * entries are shown with that same string. selectedIndex is static, so every instance shares one
 * position, and applying a list in any instance resets it for all.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;

import java.util.Arrays;
import java.util.List;

public class SelectDroneTypeView extends RelativeLayout implements View.OnClickListener {

    private TextView typeNameView;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private List<String> droneTypes;
    /**
     * Static, so it is shared across all instances and survives the view being recreated.
     */
    private static int selectedIndex;
    private OnDroneTypeChangeListener droneTypeListener;

    public SelectDroneTypeView(Context context) {
        this(context, null);
    }

    public SelectDroneTypeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectDroneTypeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // attachToRoot is true, so the inflated children become children of this layout and
        // findViewById finds them.
        LayoutInflater.from(context).inflate(R.layout.view_select_drone_type, this, true);
        typeNameView = (TextView) findViewById(R.id.tv_drone_type);
        previousButton = (ImageButton) findViewById(R.id.iv_previous_type);
        previousButton.setOnClickListener(this);
        nextButton = (ImageButton) findViewById(R.id.iv_next_type);
        nextButton.setOnClickListener(this);

    }

    public void setDroneTypeList(List<String> types) {
        // A null list or one with fewer than two entries is ignored, keeping the current list and
        // position.
        if (null == types || types.size() <= 1) {
            return;
        }

        // A list equal element by element to the current one is not re-applied, so the position is
        // not reset.
        if (null!=droneTypes) {
            if (!sameDroneTypes(types, droneTypes)) {
                applyDroneTypes(types);
            }
        } else {
            applyDroneTypes(types);
        }
    }

    private void applyDroneTypes(List<String> types) {
        // The caller's list reference is stored, so later changes to that list show up in clicks.
        this.droneTypes = types;
        selectedIndex = 0;
        previousButton.setEnabled(false);
        nextButton.setEnabled(true);
        // The label shows the flight_log_all_flight_logs string whatever entry 0 holds.
        typeNameView.setText(getContext().getString(R.string.flight_log_all_flight_logs));
    }

    public void setOnDroneTypeChangeListener(OnDroneTypeChangeListener listener) {
        this.droneTypeListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Until a list of two or more types is applied there is nothing to step through.
        if (droneTypes == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_previous_type:
                // For ["", "A", "B"] at index 2, previous moves to 1 and shows "A" with both
                // buttons enabled. Another click moves to 0, shows the flight_log_all_flight_logs
                // string and disables previous.
                if (selectedIndex - 1 >= 0) {
                    selectedIndex--;
                    String selectedType = droneTypes.get(selectedIndex);
                    // A null or empty entry is labelled with the flight_log_all_flight_logs
                    // string, but the listener receives the raw entry.
                    typeNameView.setText(TextUtils.isEmpty(selectedType) ? getContext().getString(R.string.flight_log_all_flight_logs):selectedType);
                    nextButton.setVisibility(View.VISIBLE);
                    if (selectedIndex - 1 >= 0) {
                        previousButton.setEnabled(true);
                        nextButton.setEnabled(true);
                    } else {
                        previousButton.setEnabled(false);
                        nextButton.setEnabled(true);
                    }
                    if (droneTypeListener != null) {
                        droneTypeListener.onDroneTypeChanged(selectedType);
                    }
                }
                break;
            case R.id.iv_next_type:
                // For ["", "A", "B"] at index 0, next moves to 1 and shows "A". Another click
                // moves to 2, shows "B" and disables next.
                if (droneTypes.size() > selectedIndex + 1) {
                    selectedIndex++;
                    String selectedType = droneTypes.get(selectedIndex);
                    typeNameView.setText(TextUtils.isEmpty(selectedType) ? getContext().getString(R.string.flight_log_all_flight_logs):selectedType);
                    previousButton.setVisibility(View.VISIBLE);
                    if (droneTypes.size() > selectedIndex + 1) {
                        nextButton.setEnabled(true);
                        previousButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                        previousButton.setEnabled(true);
                    }
                    if (droneTypeListener != null) {
                        droneTypeListener.onDroneTypeChanged(selectedType);
                    }
                }
                break;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            previousButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);
        } else {
            previousButton.setOnClickListener(null);
            nextButton.setOnClickListener(null);
        }
    }

    private static boolean sameDroneTypes(List<String> first, List<String> second){
        // Compares element by element in order with equals, so the same entries in a different
        // order count as a different list.
        return Arrays.equals(first.toArray(), second.toArray());
    }

    public interface OnDroneTypeChangeListener {
        void onDroneTypeChanged(String type);
    }
}
