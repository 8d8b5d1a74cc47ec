/*
 * Dialog for entering a single waypoint, either as latitude/longitude or as UTM zone, easting,
 * northing and hemisphere. On view creation it looks up the fragment tagged "waypoint_container"
 * and shares that fragment's UI-state and task view models. It takes the map from the activity's
 * MapViewModel and swaps in a new waypoint function whenever the map live data changes; if the
 * activity or the container is missing, it dismisses. Switching the radio group saves the page
 * being left into ItemLocation, which converts between the two systems through GeoConvert and
 * writes the result back to both pages. An add button parses the current page, range-checks it,
 * and passes a Waypoint to the waypoint function.
 */
package fentarel.android.map.UI.waypoint;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import java.math.BigDecimal;

import fentarel.android.map.R;
import fentarel.android.map.sdk.IMap;
import fentarel.android.map.sdk.MapViewModel;
import fentarel.android.map.utils.GeoConvert;
import fentarel.android.map.waypoint.IMapWaypointFunction;
import fentarel.android.map.waypoint.IWaypointCommand;
import fentarel.android.map.waypoint.Waypoint;
import fentarel.android.map.waypoint.WaypointCommandAdapter;
import fentarel.android.map.waypoint.WaypointTaskViewModel;
import fentarel.android.map.waypoint.WaypointUIStateViewModel;

public class WaypointAddingItemDialogFragment extends DialogFragment implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Values of currentType; each equals the ViewSwitcher child index that chooseType shows for
     * it.
     */
    public static final int TYPE_GPS = 0;
    public static final int TYPE_UTM = 1;
    WaypointUIStateViewModel waypointUIStateViewModel;
    WaypointTaskViewModel waypointTaskViewModel;
    MapViewModel mapViewModel;
    private ViewSwitcher vs_location_type;
    private EditText et_latitude;
    private EditText et_longitude;
    private EditText et_utm_zone;
    private EditText et_easting;
    private EditText et_northing;
    private Spinner sp_hemisphere;
    /**
     * Starts at 0, which is TYPE_GPS, and is changed only by chooseType for one of the two known
     * types.
     */
    private int currentType;
    /**
     * Holds the last location parsed from either page so chooseType can fill in the other page.
     */
    private ItemLocation itemLocation = new ItemLocation();
    /**
     * Stays null until a map is available; performAdd does nothing while it is null.
     */
    private IMapWaypointFunction iMapWaypointFunction;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Fragment_dialog_style);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity;
        if ((activity = getActivity()) != null) {
            Fragment container;
            // The task and UI-state view models are scoped to this container fragment, so this
            // dialog shares their state with it rather than owning its own copies.
            if ((container = activity.getSupportFragmentManager().findFragmentByTag("waypoint_container")) != null) {
                waypointUIStateViewModel = ViewModelProviders.of(container).get(WaypointUIStateViewModel.class);
                waypointTaskViewModel = ViewModelProviders.of(container).get(WaypointTaskViewModel.class);
                mapViewModel = ViewModelProviders.of(activity).get(MapViewModel.class);
                // Takes the map that is already there first, since the observer below may not
                // deliver it straight away.
                IMap iMap = mapViewModel.getMapLiveData().getValue();
                if (iMap != null) {
                    iMapWaypointFunction = iMap.getIAdvance().getMapWaypointFunction(waypointTaskViewModel);
                }
                // Observing with this fragment as owner ties updates to its lifecycle; each
                // non-null map replaces the waypoint function, and a null map keeps the old one.
                mapViewModel.getMapLiveData().observe(this, new Observer<IMap>() {
                    @Override
                    public void onChanged(@Nullable IMap iMap) {
                        if (iMap != null) {
                            iMapWaypointFunction = iMap.getIAdvance().getMapWaypointFunction(waypointTaskViewModel);
                        }

                    }
                });
            } else {
                dismiss();
            }
        } else {
            dismiss();
        }
        // Runs even after dismiss above, so the views are wired in every case.
        init(view);
    }

    private void init(View view) {
        et_latitude = view.findViewById(R.id.et_latitude);
        et_longitude = view.findViewById(R.id.et_longitude);
        vs_location_type = view.findViewById(R.id.vs_location_type);
        et_utm_zone = view.findViewById(R.id.et_utm_zone);
        et_easting = view.findViewById(R.id.et_easting);
        et_northing = view.findViewById(R.id.et_northing);
        sp_hemisphere = view.findViewById(R.id.sp_hemisphere);
        view.findViewById(R.id.iv_exit).setOnClickListener(this);
        view.findViewById(R.id.bt_gps_add).setOnClickListener(this);
        view.findViewById(R.id.bt_utm_add).setOnClickListener(this);
        RadioGroup radioGroup = view.findViewById(R.id.rg_coordinate_type);
        radioGroup.setOnCheckedChangeListener(this);
        // Shows page 0 and saves the UTM page; its fields are empty at this point, so nothing is
        // parsed and bindData writes nothing.
        chooseType(TYPE_GPS);
    }

    // Switches the input page and carries the values entered on the other page over.
    private void chooseType(int type) {
        switch (type) {
            case TYPE_GPS:
                vs_location_type.setDisplayedChild(0);
                // Switching to GPS means leaving the UTM page, so the UTM fields are the ones
                // saved and converted.
                saveData(TYPE_UTM);
                break;
            case TYPE_UTM:
                vs_location_type.setDisplayedChild(1);
                saveData(TYPE_GPS);
                break;
            default:
                // An unknown type changes neither the page nor currentType.
                return;
        }
        this.currentType = type;
    }

    /**
     * Parses the page named by type into itemLocation, which converts it to the other system;
     * bindData then refreshes every field. If any field of that page is empty or unparsable,
     * itemLocation keeps its previous values.
     */
    private void saveData(int type) {
        if (type == TYPE_GPS) {
            String longitude = et_longitude.getText().toString().trim();
            String latitude = et_latitude.getText().toString().trim();
            if (!(TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude))) {
                // Parsing only happens once both fields are non-empty. A partial number such as a
                // lone sign or point is skipped like an empty field.
                try {
                    double lat = Double.valueOf(et_latitude.getText().toString().trim());
                    double lon = Double.valueOf(et_longitude.getText().toString().trim());
                    itemLocation.setLatLon(lat, lon);
                } catch (NumberFormatException e) {
                }
            }
        } else {
            String utm_zone = et_utm_zone.getText().toString().trim();
            String easting = et_easting.getText().toString().trim();
            String northing = et_northing.getText().toString().trim();
            // Spinner position 0 is passed as the southern hemisphere; bindData uses the same
            // mapping when it sets the selection.
            int utm_hemisphere = sp_hemisphere.getSelectedItemPosition();
            if (!(TextUtils.isEmpty(utm_zone) || TextUtils.isEmpty(easting) || TextUtils.isEmpty(northing))) {
                try {
                    int zone = Integer.valueOf(utm_zone);
                    double easting_double = Double.valueOf(easting);
                    double northing_double = Double.valueOf(northing);
                    itemLocation.setUtm(easting_double, northing_double, zone, utm_hemisphere == 0);
                } catch (NumberFormatException e) {
                }
            }
        }
        bindData();
    }

    private void bindData() {
        // Writes nothing until a first save has filled all four coordinates, so fields the user
        // typed are not overwritten with MAX_VALUE.
        if (!itemLocation.isInitialValue()) {
            // The getters round to six decimals, so the text shown may differ slightly from what
            // was typed; the zone is written unrounded.
            et_latitude.setText(String.valueOf(itemLocation.getLat()));
            et_longitude.setText(String.valueOf(itemLocation.getLon()));
            et_easting.setText(String.valueOf(itemLocation.getEasting()));
            et_northing.setText(String.valueOf(itemLocation.getNorthing()));
            et_utm_zone.setText(String.valueOf(itemLocation.zone));
            sp_hemisphere.setSelection(itemLocation.southhemi ? 0 : 1);
        }
    }

    private int getType() {
        return currentType;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waypoint_adding_item_dialog, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Both add buttons lead to performAdd, which acts on currentType rather than on which
        // button was pressed.
        int id = v.getId();
        if (id == R.id.iv_exit) {
            dismiss();
        } else if (id == R.id.bt_gps_add) {
            performAdd();
        } else if (id == R.id.bt_utm_add) {
            performAdd();
        }
    }

    private void performAdd() {
        // With no map function yet, a click does nothing and shows no warning.
        if (iMapWaypointFunction != null) {
            final int type = getType();
            if (type == TYPE_GPS) {
                String longitude = et_longitude.getText().toString().trim();
                String latitude = et_latitude.getText().toString().trim();
                if (!(TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude))) {
                    // The names here are crossed. latitude_float holds the longitude field and
                    // longitude_float the latitude field. The waypoint still gets the longitude
                    // field as lon and the latitude field as lat, and itemCheck gets longitude
                    // first. A partial number such as a lone sign or point is an illegal location.
                    double latitude_float, longitude_float;
                    try {
                        latitude_float = Double.valueOf(et_longitude.getText().toString().trim());
                        longitude_float = Double.valueOf(et_latitude.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        showWarningText(R.string.str_location_illegal);
                        return;
                    }
                    double lat = latitude_float;
                    double lon = longitude_float;
                    boolean legal = itemCheck(lat, lon);
                    if (legal) {
                        // The new waypoint takes the task view model's use-same-height flag.
                        Waypoint waypoint = new Waypoint(waypointTaskViewModel.isUseSameHeight());
                        waypoint.setLon(lat);
                        waypoint.setLat(lon);
                        iMapWaypointFunction.addWaypoint(waypoint);
                        dismiss();
                    } else {
                        showWarningText(R.string.str_location_illegal);
                    }
                } else {
                    showWarningText(R.string.str_location_illegal);
                }
            } else if (type == TYPE_UTM) {
                String utm_zone = et_utm_zone.getText().toString().trim();
                String easting = et_easting.getText().toString().trim();
                String northing = et_northing.getText().toString().trim();
                int utm_hemisphere = sp_hemisphere.getSelectedItemPosition();
                if (!(TextUtils.isEmpty(utm_zone) || TextUtils.isEmpty(easting) || TextUtils.isEmpty(northing))) {
                    int zone;
                    double easting_double, northing_double;
                    try {
                        zone = Integer.valueOf(utm_zone);
                        easting_double = Double.valueOf(easting);
                        northing_double = Double.valueOf(northing);
                    } catch (NumberFormatException e) {
                        showWarningText(R.string.str_location_illegal);
                        return;
                    }
                    // UTMXYToLatLon fills index 0 with latitude and index 1 with longitude, both
                    // in radians.
                    double[] utm = new double[2];
                    GeoConvert.UTMXYToLatLon(easting_double, northing_double, zone,
                            utm_hemisphere == 0, utm);
                    double lat = GeoConvert.RadToDeg(utm[0]);
                    double lon = GeoConvert.RadToDeg(utm[1]);
                    double[] latLon = new double[]{lat, lon};
                    // Longitude goes first, matching itemCheck's argument order.
                    boolean legal = itemCheck(latLon[1], latLon[0]);
                    if (legal) {
                        Waypoint waypoint = new Waypoint(waypointTaskViewModel.isUseSameHeight());
                        waypoint.setLon(latLon[1]);
                        waypoint.setLat(latLon[0]);
                        iMapWaypointFunction.addWaypoint(waypoint);
                        dismiss();
                    } else {
                        showWarningText(R.string.str_location_illegal);
                    }
                } else {
                    showWarningText(R.string.str_location_illegal);
                }
            }
        }
    }

    /**
     * Does nothing without a context or without a registered waypoint command; otherwise it sends
     * the resolved string with 0 as the first argument.
     */
    private void showWarningText(@StringRes int stringId) {
        if (getContext() == null)
            return;
        IWaypointCommand waypointCommand = WaypointCommandAdapter.getIWaypointCommand();
        if (waypointCommand != null) {
            waypointCommand.warningText(0, getResources().getString(stringId));
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than rb_gps selects the UTM page.
        if (checkedId == R.id.rb_gps) {
            chooseType(TYPE_GPS);
        } else {
            chooseType(TYPE_UTM);
        }
    }

    // First argument is checked as a longitude, second as a latitude.
    private boolean itemCheck(double lat, double lon) {
        // Bounds are inclusive: a longitude of 180.0 passes, 180.1 fails.
        return (-180.0 <= lat) && (lat <= 180.0)
                && (-90.0 <= lon) && (lon <= 90.0);
    }

    /**
     * Keeps one location in both systems at once; each setter converts to fill the other side, and
     * does nothing when its values are unchanged.
     */
    private class ItemLocation {
        private double lat;
        private double lon;
        private int zone;
        private double easting;
        private double northing;
        private boolean southhemi;

        /**
         * MAX_VALUE marks a field as not yet set; southhemi starts false.
         */
        private ItemLocation() {
            lat = Double.MAX_VALUE;
            lon = Double.MAX_VALUE;
            zone = Integer.MAX_VALUE;
            easting = Double.MAX_VALUE;
            northing = Double.MAX_VALUE;
        }

        private void setLatLon(double lat, double lon) {
            // Exact double comparison: re-saving identical values skips the UTM conversion.
            if (this.lat != lat || this.lon != lon) {
                this.lat = lat;
                this.lon = lon;
                updateUtm(this.lat, this.lon);
            }
        }

        private double getLat() {
            // Rounds the exact binary value half-up to six places, e.g. 31.3111869499 becomes
            // 31.311187.
            BigDecimal d = new BigDecimal(lat);
            return d.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        private double getLon() {
            BigDecimal d = new BigDecimal(lon);
            return d.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        private double getEasting() {
            BigDecimal d = new BigDecimal(easting);
            return d.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        private double getNorthing() {
            BigDecimal d = new BigDecimal(northing);
            return d.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        private void setUtm(double easting, double northing, int zone, boolean southhemi) {
            if (this.easting != easting || this.northing != northing || this.zone != zone || this.southhemi != southhemi) {
                this.easting = easting;
                this.northing = northing;
                this.zone = zone;
                this.southhemi = southhemi;
                updateGps(this.easting, this.northing, this.zone, this.southhemi);
            }
        }

        private void updateUtm(double lat, double lon) {
            // Zone is derived from longitude, e.g. 120.60 gives floor(300.60 / 6) + 1 =
            // floor(50.1) + 1 = 51.
            int _zone = ((int) Math.floor((lon + 180) / 6)) + 1;
            double latlon[] = {0, 0};
            // The zone field is taken from the converter's return value, not from _zone.
            zone = GeoConvert.LatLonToUTMXY(GeoConvert.DegToRad(lat), GeoConvert.DegToRad(lon), _zone, latlon);
            easting = latlon[0];
            northing = latlon[1];
            // Southern latitudes get 10000000 added to their northing, so the hemisphere is read
            // from the latitude.
            southhemi = lat < 0;
        }

        /**
         * Overwrites lat and lon with the inverse conversion of the UTM values, turned from
         * radians into degrees.
         */
        private void updateGps(double easting, double northing, int zone, boolean south) {
            double[] utm = new double[]{0, 0};
            GeoConvert.UTMXYToLatLon(easting, northing, zone, south, utm);
            lat = GeoConvert.RadToDeg(utm[0]);
            lon = GeoConvert.RadToDeg(utm[1]);
        }

        private boolean isInitialValue() {
            // One coordinate still at MAX_VALUE is enough to count as unset; zone is not checked.
            return (lat == Double.MAX_VALUE || lon == Double.MAX_VALUE || easting == Double.MAX_VALUE || northing == Double.MAX_VALUE);
        }
    }
}
