// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.amap.api.maps;

import mapstub.MapEngine;

public interface CameraUpdate {
    void apply(MapEngine engine);
}
