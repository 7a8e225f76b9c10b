/* Stand-in (stubs/amap) for AMap's camera: the centre of the map and its zoom level. */
package com.amap.api.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public boolean sameAs(CameraPosition other) {
        return target.latitude == other.target.latitude && target.longitude == other.target.longitude && zoom == other.zoom;
    }
}
