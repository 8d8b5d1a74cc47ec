/*
 * Contract that a map backend implements to draw and edit an electronic fence: the caller picks a
 * shape, then sets its center, radius and center-change callback, and can place extra views over
 * the map.
 */
package fentarel.android.map.efence;

import android.view.View;

import fentarel.android.map.sdk.CommonCallback;

public interface IMapEFenceFunction {
    /**关闭地图电子围栏功能*/
    void turnOff();

    void inEditMode();

    void outEditMode();

    void addView(View view);

    void removeView(View view);

    void clear();

    void setShape(SHAPE shape);

    void setShapeCircleCenter(double x1, double y1);

    void setShapeCircleCenterChangeCallback(CommonCallback circleCenterChangeCallback);

    void setShapeCircleRadius(float radius);

    void turnOn();
}
