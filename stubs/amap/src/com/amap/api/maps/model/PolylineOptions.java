/* Stand-in (stubs/amap) for AMap's line options; the plain map keeps only the points. */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng latLng : latLngs) {
            points.add(latLng);
        }
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    /**
     * Colour, gradient, width and textures are dropped here; AMap keeps them for drawing.
     */
    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions useGradient(boolean useGradient) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public void setCustomTextureList(List<BitmapDescriptor> textures) {
    }

    public void setCustomTextureIndex(List<Integer> indexes) {
    }

    public PolylineOptions setUseTexture(boolean useTexture) {
        return this;
    }
}
