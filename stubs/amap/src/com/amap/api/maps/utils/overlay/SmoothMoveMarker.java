/*
 * Stand-in (stubs/amap) for AMap's moving marker. The plain map does not animate: a started move
 * puts the car on the route's first point, and it stays there until the next start.
 */
package com.amap.api.maps.utils.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.List;

public class SmoothMoveMarker {
    private final AMap map;
    private BitmapDescriptor descriptor;
    private List<LatLng> points;
    private Marker marker;

    public SmoothMoveMarker(AMap map) {
        this.map = map;
    }

    public void setDescriptor(BitmapDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }

    public void setTotalDuration(int seconds) {
    }

    public void startSmoothMove() {
        destroy();
        marker = map.addMarker(new MarkerOptions().position(points.get(0)).icon(descriptor));
    }

    public void stopMove() {
    }

    public void destroy() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }
}
