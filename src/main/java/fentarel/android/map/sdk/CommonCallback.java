/*
 * Callback with no-op defaults, so subclasses override only the hooks they need.
 */
package fentarel.android.map.sdk;

public abstract class CommonCallback<T> {

    public void onResult(T data){}

    public void onLatLonChange(double latitude, double longitude){}

}
