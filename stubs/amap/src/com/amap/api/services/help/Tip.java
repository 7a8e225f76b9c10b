/* Stand-in (stubs/amap) for AMap's input tip; the id or the point is null when the place has none. */
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class Tip {
    private final String poiId;
    private final LatLonPoint point;
    private final String name;
    private final String address;

    public Tip(String poiId, LatLonPoint point, String name, String address) {
        this.poiId = poiId;
        this.point = point;
        this.name = name;
        this.address = address;
    }

    public String getPoiID() {
        return poiId;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
