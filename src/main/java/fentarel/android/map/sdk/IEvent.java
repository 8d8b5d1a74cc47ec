/*
 * Camera-change listener registration, typed as Object, plus a user-gesture notification.
 */
package fentarel.android.map.sdk;

public interface IEvent {

    void addOnCameraChangeListener(Object listener);

    void userGesture();
}
