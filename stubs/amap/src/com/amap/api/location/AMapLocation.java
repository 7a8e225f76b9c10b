/* Stand-in (stubs/amap) for AMap's location fix. */
package com.amap.api.location;

public class AMapLocation {
    private final String country;
    private final String city;
    private final double latitude;
    private final double longitude;

    public AMapLocation(String country, String city, double latitude, double longitude) {
        this.country = country;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Always 0 here; AMap's gives a nonzero code when locating fails.
     */
    public int getErrorCode() {
        return 0;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
