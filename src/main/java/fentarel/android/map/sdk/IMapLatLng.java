/*
 * Read access to a latitude and longitude pair.
 */
package fentarel.android.map.sdk;

public interface IMapLatLng {

    double getMapLatitude();

    double getMapLongitude();

}
