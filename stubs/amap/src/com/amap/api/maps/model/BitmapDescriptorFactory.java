/* Stand-in (stubs/amap) for AMap's marker image factory. */
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.view.View;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }

    public static BitmapDescriptor fromAsset(String assetName) {
        return new BitmapDescriptor(assetName);
    }

    /**
     * Keeps the view itself; AMap's renders it into an image.
     */
    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor(view);
    }
}
