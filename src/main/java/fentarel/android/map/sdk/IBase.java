/*
 * Core map contract: setup through a BitSet of init flags, a mini mode, and a loaded check. It
 * also covers position and angle updates for the drone and RC markers, a back point that can be
 * fixed or dynamic, centering on each of them or automatically, and choosing among normal,
 * satellite and hybrid styles.
 */
package fentarel.android.map.sdk;

import android.arch.lifecycle.Lifecycle;

import java.util.BitSet;

import fentarel.android.map.Constant;

public interface IBase {

    enum MapStyle {
        NORMAL,
        SATELLITE,
        HYBRID
    }

    int TURN_OFF_ZOOM_BUTTON = 0;
    int TURN_OFF_LOG = 1;
    int TURN_ON_CUSTOM_STYLE = 2;
    int FIND_DRONE_MODE = 3;

    void init(BitSet initFlags);

    void setMiniMode(boolean mini);

    boolean isLoaded();

    void resetCompass();

    void updateDronePosition(double latitude, double longitude);

    void updateRCPosition(double latitude, double longitude);

    void updateRCAngle(float rcAngle);

    void updateDroneAngle(float droneAngle);

    void updateBackPointPosition(double latitude, double longitude);

    void useDynamicBackPoint(boolean flag);

    void centerDrone();

    void centerRC();

    void centerBackPoint();

    void autoCenter();

    void setMapStyle(MapStyle style);

    MapStyle getMapStyle();

    Constant.CenterPointType getCenterPointType();

    void addLifecycleObserver(Lifecycle observer);

}
