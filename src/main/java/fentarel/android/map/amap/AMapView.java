/*
 * Wraps an AMap TextureMapView in a FrameLayout and exposes it through IMap as a base interface
 * and an advanced interface, both built around the same map view. A scale bar is inflated over the
 * map and updated from camera change events delivered through the base interface.
 */
package fentarel.android.map.amap;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.amap.api.maps.TextureMapView;

import fentarel.android.map.R;
import fentarel.android.map.adapter.OnCameraChangeListenerAdapter;
import fentarel.android.map.sdk.IAdvance;
import fentarel.android.map.sdk.IBase;
import fentarel.android.map.sdk.IEvent;
import fentarel.android.map.sdk.IMap;
import fentarel.android.map.utils.MapScaleView;

public class AMapView extends FrameLayout implements IMap {

    private IBase iBase;

    private IAdvance iAdvance;

    public AMapView(@NonNull Context context) {
        this(context, null);
    }

    public AMapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AMapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //---1.初始化地图视图
        TextureMapView mapView = new TextureMapView(context);
        addView(mapView);
        //---2.初始化地图基础功能接口
        iBase = new AMapBase(mapView);
        iAdvance = new AMapAdvance(mapView);

        // With attachToRoot true, inflate returns this layout, so findViewById finds the scale
        // view just added after the map view.
        MapScaleView mapScaleView = (MapScaleView) LayoutInflater.from(context).inflate(R.layout.map_scale_view, this, true).findViewById(R.id.mapScaleView);
        // The cast needs AMapBase to also implement IEvent, otherwise construction fails with a
        // ClassCastException.
        IEvent.class.cast(iBase).addOnCameraChangeListener(new OnCameraChangeListenerAdapter() {
            @Override
            public void onCameraChange(float mPerP) {
                mapScaleView.setMPerP(mPerP);
            }
        });

    }

    @Override
    public IBase getIBase() {
        return iBase;
    }

    @Override
    public IAdvance getIAdvance() {
        return iAdvance;
    }

    @Override
    public int getMapProvider() {
        return 1;
    }
}
