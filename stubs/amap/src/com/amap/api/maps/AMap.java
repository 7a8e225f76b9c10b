/*
 * Stand-in (stubs/amap) for AMap's map: the renderer, with its native libraries, cannot run here.
 * It keeps the camera, markers and lines; a camera move that changes the camera reaches the camera
 * listener on the main thread, as a real map reports the end of a move.
 */
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f);
    private OnCameraChangeListener cameraListener;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
    }

    /**
     * Ignored here; AMap shows the location dot.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.applyTo(camera);
        if (next.sameAs(camera)) {
            return;
        }
        camera = next;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraListener != null) {
                cameraListener.onCameraChange(next);
                cameraListener.onCameraChangeFinish(next);
            }
        });
    }

    /**
     * Moves at once and never calls the callback; AMap animates over the duration and then calls
     * onFinish or onCancel.
     */
    public void animateCamera(CameraUpdate update, long duration, CancelableCallback callback) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    /**
     * Gives every marker not removed; AMap's gives only those on screen.
     */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(polylines, options);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
