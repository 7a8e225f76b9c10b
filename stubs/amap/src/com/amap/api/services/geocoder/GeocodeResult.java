/* Stand-in (stubs/amap) for AMap's geocoding answer; nothing here asks for one. */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
