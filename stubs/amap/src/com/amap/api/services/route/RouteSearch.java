/*
 * Stand-in (stubs/amap) for AMap's route planning: a driving route runs along the start's latitude
 * to the end's longitude, then along that longitude to the end, as two steps of points whose
 * durations come from their lengths at 30 km/h.
 */
package com.amap.api.services.route;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RouteSearch {
    public static final int DrivingDefault = 0;
    private static final double METRES_PER_SECOND = 30000 / 3600.0;
    private static final int POINTS_PER_STEP = 4;
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        LatLonPoint from = query.fromAndTo.from;
        LatLonPoint to = query.fromAndTo.to;
        LatLonPoint corner = new LatLonPoint(from.getLatitude(), to.getLongitude());
        List<DriveStep> steps = Arrays.asList(step(from, corner), step(corner, to));
        DriveRouteResult result = new DriveRouteResult(Collections.singletonList(new DrivePath(steps)));
        // Always code 1000, AMap's success code, and exactly one path; no failure is ever
        // reported.
        PlaceData.deliver(() -> listener.onDriveRouteSearched(result, 1000));
    }

    private static DriveStep step(LatLonPoint a, LatLonPoint b) {
        List<LatLonPoint> points = new ArrayList<>();
        for (int i = 0; i <= POINTS_PER_STEP; i++) {
            double f = (double) i / POINTS_PER_STEP;
            points.add(new LatLonPoint(a.getLatitude() + f * (b.getLatitude() - a.getLatitude()),
                    a.getLongitude() + f * (b.getLongitude() - a.getLongitude())));
        }
        return new DriveStep(points, (float) (PlaceData.distance(a, b) / METRES_PER_SECOND));
    }

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);

        void onRideRouteSearched(RideRouteResult result, int rCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;

        /**
         * Only the start and end are kept; the mode, passing points, avoid polygons and avoid road
         * are ignored, though AMap's planner routes by them.
         */
        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidpolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
        }
    }
}
