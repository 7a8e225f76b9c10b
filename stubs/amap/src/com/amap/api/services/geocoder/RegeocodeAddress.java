/* Stand-in (stubs/amap) for AMap's reverse geocoded address: places nearby and a formatted address. */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

public class RegeocodeAddress {
    private final List<PoiItem> pois;
    private final String formatAddress;

    public RegeocodeAddress(List<PoiItem> pois, String formatAddress) {
        this.pois = pois;
        this.formatAddress = formatAddress;
    }

    public List<PoiItem> getPois() {
        return pois;
    }

    public String getFormatAddress() {
        return formatAddress;
    }
}
