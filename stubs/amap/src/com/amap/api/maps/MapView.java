/*
 * Stand-in (stubs/amap) for AMap's map view: the renderer needs native libraries and map tiles, so
 * the map shows as a plain field with its centre written on it.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class MapView extends View {
    private final AMap map = new AMap();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(226, 236, 218));
        paint.setColor(Color.rgb(90, 110, 90));
        paint.setTextSize(36);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public AMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(String.format(Locale.ROOT, "地图 %.5f, %.5f", map.getCameraPosition().target.latitude,
                map.getCameraPosition().target.longitude), getWidth() / 2f, getHeight() / 3f, paint);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
