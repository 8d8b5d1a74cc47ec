/*
 * Map entry point: a provider code plus base and advanced features.
 */
package fentarel.android.map.sdk;

public interface IMap {

    int getMapProvider();

    IBase getIBase();

    IAdvance getIAdvance();
}
