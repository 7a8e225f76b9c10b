/* Stand-in (stubs/amap) for AMap's marker image; the plain map draws none, so it only keeps its source. */
package com.amap.api.maps.model;

public class BitmapDescriptor {
    final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }
}
