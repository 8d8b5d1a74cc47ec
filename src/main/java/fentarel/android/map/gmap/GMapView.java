/*
 * Implements IMap with a Google MapView inside a FrameLayout. GMapBase and GMapAdvance are both
 * created around the same MapView. A scale view is laid over the map and updated on every camera
 * change reported through the IBase's event interface.
 */
package fentarel.android.map.gmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapView;

import fentarel.android.map.R;
import fentarel.android.map.adapter.OnCameraChangeListenerAdapter;
import fentarel.android.map.sdk.IAdvance;
import fentarel.android.map.sdk.IBase;
import fentarel.android.map.sdk.IEvent;
import fentarel.android.map.sdk.IMap;
import fentarel.android.map.utils.MapScaleView;

public class GMapView extends FrameLayout implements IMap {

    private IBase iBase;
    private IAdvance iAdvance;

    public GMapView(Context context) {
        this(context, null);
    }

    public GMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        MapView mapView = new MapView(context);
        // The MapView is added first, so the scale view inflated afterwards is drawn on top of it.
        addView(mapView);

        iBase = new GMapBase(mapView);
        iAdvance = new GMapAdvance(mapView);

        View mapScaleView = LayoutInflater.from(context)
                .inflate(R.layout.map_scale_view, this, true)
                .findViewById(R.id.mapScaleView);
        // The cast requires the IBase instance to also implement IEvent. Its camera callback
        // passes mPerPx to the scale view's setMPerP.
        IEvent.class.cast(iBase)
                .addOnCameraChangeListener(new OnCameraChangeListenerAdapter() {
                    @Override
                    public void onCameraChange(float mPerPx) {
                        MapScaleView scaleView = (MapScaleView) mapScaleView;
                        scaleView.setMPerP(mPerPx);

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
        return 2;
    }
}
