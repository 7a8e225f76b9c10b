/*
 * Stand-in (stubs/amap) for AMap's location client. There is no device here: startLocation hands
 * the fix written in amap-location.properties to the listener on the main thread.
 */
package com.amap.api.location;

import android.content.Context;

import com.amap.api.services.core.PlaceData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class AMapLocationClient {
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * The option is ignored here; AMap's client applies its mode and interval.
     */
    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        Properties fix = new Properties();
        try (InputStreamReader reader = new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("amap-location.properties"), StandardCharsets.UTF_8)) {
            fix.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        AMapLocation location = new AMapLocation(fix.getProperty("country"), fix.getProperty("city"),
                Double.parseDouble(fix.getProperty("latitude")), Double.parseDouble(fix.getProperty("longitude")));
        // One fix per call here, not repeated at an interval.
        PlaceData.deliver(() -> listener.onLocationChanged(location));
    }

    public void stopLocation() {
    }
}
