/* Stand-in (stubs/amap) for one step of a driving route: its points and its duration in seconds. */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class DriveStep {
    private final List<LatLonPoint> polyline;
    private final float duration;

    public DriveStep(List<LatLonPoint> polyline, float duration) {
        this.polyline = polyline;
        this.duration = duration;
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }

    public float getDuration() {
        return duration;
    }
}
