/* Stand-in (stubs/amap) for AMap's place: one row of amap-places.tsv and its distance in metres. */
package com.amap.api.services.core;

public class PoiItem {
    private final String poiId;
    private final LatLonPoint point;
    private final String title;
    private final String snippet;
    private final String provinceName;
    private final int distance;

    public PoiItem(String poiId, LatLonPoint point, String title, String snippet, String provinceName, int distance) {
        this.poiId = poiId;
        this.point = point;
        this.title = title;
        this.snippet = snippet;
        this.provinceName = provinceName;
        this.distance = distance;
    }

    public String getPoiId() {
        return poiId;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public int getDistance() {
        return distance;
    }
}
