/*
 * Shows a flight log list in a RecyclerView: position 0 is a summary header with total flights,
 * distance and time, and each later position shows one FlyingLogInfo from the supplied list,
 * shifted by one. Totals, drone type, nickname and avatar come in through setters and are read
 * only when rows bind. A selection-mode flag switches every log row between opening
 * FlightLogDetailActivity on tap and toggling that log's checked flag, while the header toggles
 * all logs at once. Checked state lives on the FlyingLogInfo objects themselves, so it survives
 * row recycling, and each change is reported through OnSelectionChangedListener with the checked
 * count and the number of logs.
 */
package com.fentarel.android.ob.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.FlightLogDetailActivity;
import com.fentarel.android.ob.entity.FlyingLogInfo;
import com.fentarel.android.ob.util.DateUtil;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.UnitConverter2;
import com.fentarel.android.ob.view.StatusTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FlightLogAdapter extends RecyclerView.Adapter<FlightLogAdapter.BaseFlightLogHolder> {

    /**
     * Held by reference as passed in; the checked flags on its elements hold all selection state.
     */
    private List<FlyingLogInfo> flightLogs;
    /**
     * Read by both holder types during bind; change it only through setSelectionMode so that every
     * row is rebound.
     */
    private boolean selectionMode;
    /**
     * Header totals; their setters don't notify the adapter, so a new value shows only when the
     * header next binds.
     */
    private int totalFlightCount;
    private double totalMileage;
    private long totalDuration;

    private OnSelectionChangedListener listener;
    private Context context;
    /**
     * The drone type picks the header icon; nickname and avatar are only passed as extras to the
     * detail screen.
     */
    private String droneType;
    private String nickName;
    private String userAvatar;

    public FlightLogAdapter(Context context, List<FlyingLogInfo> flightLogs) {
        this.context = context;
        this.flightLogs = flightLogs;
    }

    @NonNull
    @Override
    public BaseFlightLogHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 inflates the header layout; type 0 and any other value fall back to a log row.
        switch (viewType) {
            case 0:
                return new FlightLogItemHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_flight_log, parent, false));

            case 1:
                return new FlightLogTitleHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.include_flight_log_title, parent, false));
        }
        return new FlightLogItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_flight_log, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseFlightLogHolder holder, int position) {
        // The header takes position 0, so position 1 maps to flightLogs index 0. The header gets
        // null because it reads only adapter fields.
        switch (getItemViewType(position)) {
            case 0:
                holder.bind(flightLogs.get(position - 1), position);
                return;
            case 1:
                holder.bind(null, position);
                return;
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, so an empty log list still gives a count of 1 and shows
        // the header.
        return flightLogs.size() + 1;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Rebinds every row so checkboxes, icons and click listeners switch to the new mode.
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setTotalFlightCount(int totalFlightCount) {
        this.totalFlightCount = totalFlightCount;
    }

    public void setTotalMileage(double totalMileage) {
        this.totalMileage = totalMileage;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public void setDroneType(String droneType) {
        this.droneType = droneType;
    }

    /**
     * getItemCount includes the header, so this equals the number of logs; it is passed to the
     * listener as totalCount.
     */
    public int getLastPosition() {
        return getItemCount() - 1;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public List<FlyingLogInfo> getCheckedLogs() {
        // Stays null for a null or empty list, but is an empty list when logs exist and none is
        // checked, so callers must handle both.
        List<FlyingLogInfo> checkedLogs = null;
        if (flightLogs != null && flightLogs.size() > 0) {
            checkedLogs = new ArrayList<>();
            for (FlyingLogInfo logInfo : flightLogs) {
                if (logInfo.isChecked()) {
                    checkedLogs.add(logInfo);
                }
            }
        }
        return checkedLogs;
    }

    /**
     * Counts by scanning every log's flag on each call, so it reflects single toggles as well as
     * select-all and deselect-all.
     */
    public synchronized int getCheckedCount() {
        int checkedCount = 0;
        if (flightLogs != null && flightLogs.size() > 0) {
            for (FlyingLogInfo logInfo : flightLogs) {
                if (logInfo.isChecked()) {
                    checkedCount++;
                }
            }
        }
        return checkedCount;
    }

    /**
     * selectAll and deselectAll only flip the flags; the header click that calls them then
     * notifies the adapter so the rows redraw.
     */
    private void selectAll() {
        if (flightLogs != null && flightLogs.size() > 0) {
            for (FlyingLogInfo logInfo : flightLogs) {
                logInfo.setChecked(true);
            }
        }
    }

    private void deselectAll() {
        if (flightLogs != null && flightLogs.size() > 0) {
            for (FlyingLogInfo logInfo : flightLogs) {
                logInfo.setChecked(false);
            }
        }
    }

    public void setListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    // Position 0 is the summary header (type 1), all others are log items (type 0).
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Common base so onBindViewHolder can give any row its log, or null for the header, through
     * one bind call.
     */
    abstract class BaseFlightLogHolder extends RecyclerView.ViewHolder {

        public BaseFlightLogHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(FlyingLogInfo logInfo, int position);
    }

    class FlightLogItemHolder extends BaseFlightLogHolder {

        private View rootView;
        private TextView timeText;
        private TextView dateText;
        private TextView areaText;
        private TextView distanceText;
        private TextView durationText;
        private ImageView selectIcon;
        private CheckBox selectCheckBox;
        private View dividerView;

        FlightLogItemHolder(View itemView) {
            super(itemView);

            this.rootView = itemView;
            timeText = itemView.findViewById(R.id.tv_flight_time);
            dateText = itemView.findViewById(R.id.tv_flight_date);
            areaText = itemView.findViewById(R.id.tv_flight_area);
            distanceText = itemView.findViewById(R.id.tv_flight_distance);
            durationText = itemView.findViewById(R.id.tv_flight_duration);
            selectIcon = itemView.findViewById(R.id.iv_select_log);
            selectCheckBox = itemView.findViewById(R.id.cb_select_log);
            dividerView = itemView.findViewById(R.id.view_item_divider);
        }

        /**
         * Expects a non-null log, which onBindViewHolder always passes for type 0 rows.
         */
        @Override
        public void bind(final FlyingLogInfo info, int position) {
            long takeOffTime = info.getLogTakeOffTime();
            info.getLogRawOffset();

            long duration = info.getLogDuration();
            DateUtil.formatMinutesSeconds(duration);

            float mileage = (float) info.getLogTotalMileage();

            String area = info.getLogLocation();

            // A null or empty location shows the unknown-location string instead.
            if (TextUtils.isEmpty(area)) {
                areaText.setText(R.string.flight_log_unknown);
            } else {
                areaText.setText(area);
            }
            timeText.setText(DateUtil.formatShortTime(takeOffTime));
            dateText.setText(DateUtil.formatDate(takeOffTime));

            // Hides the divider under the final row only: with three logs the item count is 4, and
            // the row at position 3 gets no divider.
            if (position == getItemCount() - 1) {
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }

            // Setting 0, the default, is metric. From 1000 m up it shows kilometres, so 1500
            // becomes 1.5 with the km unit; below that 800 shows as 800.0 m. Any other setting
            // converts to feet and switches to miles above 5280 ft, so 10560 ft reads 2.0 miles.
            // The default locale decides the decimal separator.
            if (0 == PreferenceUtils.getInt("unite_setting_mode_key", 0)) {
                if (mileage >= 1000) {
                    distanceText.setText(String.format(Locale.getDefault(), "%.1f%s", mileage / 1000f, context.getString(R.string.flight_log_unit_km)));
                } else {
                    distanceText.setText(String.format(Locale.getDefault(), "%.1f%s", mileage, context.getString(R.string.flight_log_unit_m)));
                }
            } else {
                float distance = UnitConverter2.metersToFeet(mileage);
                if (distance > 5280) {
                    distanceText.setText(String.format(Locale.getDefault(), "%.1f%s", distance / 5280f, context.getString(R.string.flight_log_unit_mile)));
                } else {
                    distanceText.setText(String.format(Locale.getDefault(), "%.1f%s", distance, context.getString(R.string.unit_ft)));
                }
            }

            durationText.setText(DateUtil.formatMinutesSeconds(duration));

            // Listeners are set again on every bind because views are recycled; each new listener
            // replaces the one left from the previous log.
            if (isSelectionMode()) {
                selectCheckBox.setVisibility(View.VISIBLE);
                selectIcon.setVisibility(View.GONE);

                // Restores the box from the log's flag, because a recycled checkbox may still show
                // another log's state.
                if (info.isChecked()) {
                    selectCheckBox.setChecked(true);
                } else {
                    selectCheckBox.setChecked(false);
                }

                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The box and the log's flag flip together, so a later rebind shows the
                        // same state; the count is then taken fresh for the listener.
                        if (selectCheckBox.isChecked()) {
                            selectCheckBox.setChecked(false);
                            info.setChecked(false);
                        } else {
                            selectCheckBox.setChecked(true);
                            info.setChecked(true);
                        }

                        if (listener != null) {
                            listener.onSelectionChanged(getCheckedCount(), getLastPosition());
                        }
                    }
                });
            } else {
                selectCheckBox.setVisibility(View.GONE);
                selectIcon.setVisibility(View.VISIBLE);

                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing info as an extra requires FlyingLogInfo to be Parcelable or
                        // Serializable. Nickname and avatar are null here if their setters were
                        // never called.
                        Intent intent = new Intent(context, FlightLogDetailActivity.class);
                        intent.putExtra("com.fentarel.android.extra.FLIGHT_LOG", info);
                        intent.putExtra("com.fentarel.android.extra.NICK_NAME", nickName);
                        intent.putExtra("com.fentarel.android.extra.USER_AVATAR", userAvatar);
                        context.startActivity(intent);
                    }
                });
            }
        }
    }

    class FlightLogTitleHolder extends BaseFlightLogHolder {

        private View rootView;
        private StatusTextView totalNumText;
        private StatusTextView totalMileageText;
        private StatusTextView totalHourText;
        private StatusTextView totalMinText;
        private ImageView droneIcon;
        private TextView flightUnitText;
        private TextView mileUnitText;
        private TextView hourUnitText;
        private TextView minUnitText;
        private ImageView selectAllIcon;
        private CheckBox selectAllCheckBox;

        FlightLogTitleHolder(View itemView) {
            super(itemView);

            this.rootView = itemView;
            totalNumText = itemView.findViewById(R.id.tv_flight_total_num);
            totalMileageText = itemView.findViewById(R.id.tv_flight_total_mileage);
            totalHourText = itemView.findViewById(R.id.tv_flight_total_hour);
            totalMinText = itemView.findViewById(R.id.tv_flight_total_min);
            droneIcon = itemView.findViewById(R.id.iv_drone_type);
            flightUnitText = itemView.findViewById(R.id.tv_unit_flight);
            mileUnitText = itemView.findViewById(R.id.tv_unit_m);
            hourUnitText = itemView.findViewById(R.id.tv_unit_hour);
            minUnitText = itemView.findViewById(R.id.tv_unit_min);
            selectAllIcon = itemView.findViewById(R.id.iv_select_all_log);
            selectAllCheckBox = itemView.findViewById(R.id.cb_select_all_log);

        }

        /**
         * Ignores both arguments and fills the header from the adapter's totals and settings.
         */
        @Override
        public void bind(FlyingLogInfo info, int position) {
            totalNumText.setText(String.valueOf(totalFlightCount));

            // totalDuration is in milliseconds and is cut down to whole minutes, so 5,430,000 ms
            // gives 90 minutes, shown as 1 hour and 30 minutes.
            int minutes = (int) (totalDuration / 1000 / 60);
            int hour = minutes / 60;
            int min = minutes % 60;

            totalHourText.setText(String.valueOf(hour));
            totalMinText.setText(String.valueOf(min));

            // A null or empty type shows the generic mark. Otherwise any "g" in the lowercased
            // type picks the G icon and anything else picks the Q icon, so "G1" gives G and "Q"
            // gives Q.
            if (TextUtils.isEmpty(droneType)) {
                droneIcon.setImageResource(R.mipmap.ic_flight_log_drone_mark);
            } else {
                if (droneType.toLowerCase().contains("g")) {
                    droneIcon.setImageResource(R.mipmap.ic_flight_log_drone_mantis_g);
                } else {
                    droneIcon.setImageResource(R.mipmap.ic_flight_log_drone_mantis_q);
                }
            }

            // Same unit choice as the log rows, except that number and unit go to separate views
            // and feet switch to miles at 5280 or more.
            if (0 == PreferenceUtils.getInt("unite_setting_mode_key", 0)) {
                if (totalMileage >= 1000) {
                    double mileKm = totalMileage / 1000;
                    totalMileageText.setText(String.format(Locale.getDefault(), "%.1f", mileKm));
                    mileUnitText.setText(context.getString(R.string.flight_log_unit_km));
                } else {
                    totalMileageText.setText(String.format(Locale.getDefault(), "%.1f", totalMileage));
                    mileUnitText.setText(context.getString(R.string.flight_log_unit_m));
                }
            } else {
                float distance = UnitConverter2.metersToFeet((float) totalMileage);
                if (distance >= 5280) {
                    totalMileageText.setText(String.format(Locale.getDefault(), "%.1f", distance / 5280f));
                    mileUnitText.setText(context.getString(R.string.flight_log_unit_mile));
                } else {
                    totalMileageText.setText(String.format(Locale.getDefault(), "%.1f", distance));
                    mileUnitText.setText(context.getString(R.string.unit_ft));
                }
            }

            if (isSelectionMode()) {
                selectAllCheckBox.setVisibility(View.VISIBLE);
                selectAllIcon.setVisibility(View.GONE);

                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets or clears every log's flag in one step, then notifyDataSetChanged
                        // rebinds all rows so their checkboxes match the new flags.
                        if (selectAllCheckBox.isChecked()) {
                            selectAllCheckBox.setChecked(false);
                            deselectAll();
                        } else {
                            selectAllCheckBox.setChecked(true);
                            selectAll();
                        }

                        if (listener != null) {
                            listener.onSelectionChanged(getCheckedCount(), getLastPosition());
                        }
                        notifyDataSetChanged();
                    }
                });
            } else {
                selectAllCheckBox.setVisibility(View.GONE);
                selectAllIcon.setVisibility(View.VISIBLE);

                // Clearing the listener leaves the header inert outside selection mode, since a
                // recycled header may still hold the select-all handler.
                rootView.setOnClickListener(null);
            }
        }

    }

    /**
     * checkedCount is the current number of checked logs; totalCount receives getLastPosition,
     * which is the number of logs rather than the number of rows.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int checkedCount, int totalCount);
    }
}
