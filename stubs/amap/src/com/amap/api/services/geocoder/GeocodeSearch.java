/*
 * Stand-in (stubs/amap) for AMap's reverse geocoding: the places of amap-places.tsv within the
 * query's radius, nearest first, and the address of the nearest place as the formatted address.
 */
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        List<PoiItem> pois = new ArrayList<>();
        String formatAddress = "";
        double nearest = Double.MAX_VALUE;
        for (String[] row : PlaceData.places()) {
            LatLonPoint point = PlaceData.point(row);
            if (row[0].isEmpty() || point == null) {
                continue;
            }
            double distance = PlaceData.distance(query.point, point);
            if (distance <= query.radius) {
                pois.add(PlaceData.poiItem(row, (int) Math.round(distance)));
            }
            if (distance < nearest) {
                nearest = distance;
                formatAddress = row[3] + (row[3].equals(row[4]) ? "" : row[4]) + row[2];
            }
        }
        pois.sort(Comparator.comparingInt(PoiItem::getDistance));
        RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(pois, formatAddress));
        // Always reports 1000, AMap's success code; unlike the online service, this stub never
        // reports a network or key error code.
        PlaceData.deliver(() -> listener.onRegeocodeSearched(result, 1000));
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
