/*
 * Stand-in (stubs/amap): AMap's search servers are not reachable here, so the search classes of
 * this folder answer from the place data file amap-places.tsv. This class reads that file, measures
 * distances and delivers answers on the main thread, as the SDK's callbacks arrive.
 */
package com.amap.api.services.core;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PlaceData {

    public static List<String[]> places() {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PlaceData.class.getClassLoader().getResourceAsStream("amap-places.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.isEmpty()) {
                    rows.add(line.split("\t", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /** The row's point, or null when the row has none. */
    public static LatLonPoint point(String[] row) {
        return row[6].isEmpty() ? null : new LatLonPoint(Double.parseDouble(row[6]), Double.parseDouble(row[7]));
    }

    public static PoiItem poiItem(String[] row, int distance) {
        return new PoiItem(row[0], point(row), row[1], row[2], row[3], distance);
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    public static double distance(LatLonPoint a, LatLonPoint b) {
        return distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    public static void deliver(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
