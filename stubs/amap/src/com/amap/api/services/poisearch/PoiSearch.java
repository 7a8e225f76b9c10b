/*
 * Stand-in (stubs/amap) for AMap's place search: searches amap-places.tsv by keyword, type list
 * ('|'-separated), city and bound radius, nearest first, one page of the query's size, code 1000.
 */
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        List<String> types = Arrays.asList(query.category.split("\\|"));
        ArrayList<PoiItem> found = new ArrayList<>();
        for (String[] row : PlaceData.places()) {
            LatLonPoint point = PlaceData.point(row);
            if (row[0].isEmpty() || point == null
                    || (query.keyword != null && !row[1].contains(query.keyword))
                    || (!query.category.isEmpty() && !types.contains(row[5]))
                    || (query.city != null && !query.city.isEmpty() && !row[4].equals(query.city))) {
                continue;
            }
            int distance = bound == null ? -1 : (int) Math.round(PlaceData.distance(bound.center, point));
            if (bound == null || distance <= bound.radius) {
                found.add(PlaceData.poiItem(row, distance));
            }
        }
        found.sort(Comparator.comparingInt(PoiItem::getDistance));
        // Always the first page of pageSize places; AMap's Query also takes a page number, which
        // this stub lacks.
        ArrayList<PoiItem> page = new ArrayList<>(found.subList(0, Math.min(query.pageSize, found.size())));
        // Code 1000 is AMap's success code; no error code is ever reported here.
        PlaceData.deliver(() -> listener.onPoiSearched(new PoiResult(page), 1000));
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String keyword;
        private final String category;
        private final String city;
        private int pageSize = 20;

        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
            this.category = category == null ? "" : category;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }
}
