/*
 * Static helpers that build AMap LatLng values, either through a supplied CoordinateConverter or
 * by turning a GCJ-02 position into WGS-84 with CSConverter.
 */
package fentarel.android.map.amap;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;

import fentarel.android.map.utils.CSConverter;

public class AMapUtils {

    /**
     * 根据转换器的坐标类型，获得LatLng
     * @param converter         坐标转换器
     * @param latitude          纬度
     * @param longitude         经度
     * @return 经纬度实例
     */
    public static LatLng getConvertedLatLng(CoordinateConverter converter, double latitude, double longitude) {
        LatLng latLng = new LatLng(latitude, longitude);
        // The converter's input is set to this point before converting it.
        converter.coord(latLng);
        return converter.convert();
    }

    public static LatLng getGPSLatLng(LatLng latLng) {
        CSConverter.LatLng l = CSConverter.gcj02ToWgs84(latLng.latitude, latLng.longitude);
        return new LatLng(l.latitude, l.longitude);
    }
}
