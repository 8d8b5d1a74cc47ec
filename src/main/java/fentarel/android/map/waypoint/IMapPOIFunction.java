/*
 * Contract for a map layer of points of interest: a touch listener, on/off and edit-mode switches,
 * clearing, and reloading every point.
 */
package fentarel.android.map.waypoint;

import android.view.View;

public interface IMapPOIFunction {

    View.OnTouchListener getOnTouchListener();

    void turnOn();

    void turnOff();

    void inEditMode();

    void outEditMode();

    void clear();

    void loadAllPOI();

}
