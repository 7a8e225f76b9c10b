/* Stand-in (stubs/amap) for AMap's distance helper: the great-circle distance in metres. */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.PlaceData;

public class AMapUtils {

    public static float calculateLineDistance(LatLng a, LatLng b) {
        return (float) PlaceData.distance(a.latitude, a.longitude, b.latitude, b.longitude);
    }
}
