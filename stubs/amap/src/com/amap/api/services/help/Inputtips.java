/*
 * Stand-in (stubs/amap) for AMap's input tips: names in amap-places.tsv that contain the keyword,
 * in the query's city only when the city limit is on; at most 10, code 1000.
 */
package com.amap.api.services.help;

import android.content.Context;

import com.amap.api.services.core.PlaceData;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        List<Tip> tips = new ArrayList<>();
        for (String[] row : PlaceData.places()) {
            if (query.keyword != null && !query.keyword.isEmpty() && row[1].contains(query.keyword)
                    && (!query.cityLimit || row[4].equals(query.city)) && tips.size() < 10) {
                tips.add(new Tip(row[0].isEmpty() ? null : row[0], PlaceData.point(row), row[1], row[2]));
            }
        }
        PlaceData.deliver(() -> listener.onGetInputtips(tips, 1000));
    }

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }
}
