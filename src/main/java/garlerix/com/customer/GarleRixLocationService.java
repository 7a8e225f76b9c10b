/*
 * Runs two independent loops for as long as the service lives. AMap location fixes arrive every 8
 * s, and each successful one is written to the shareData preferences. An RxJava tick every 3 s
 * posts the stored position through TomAjax, whose replies come back on orderHandler. Only a what
 * 200 reply is rebroadcast; failure messages are dropped without any notice. onDestroy stops both
 * loops, the tick subscription first.
 */
package garlerix.com.customer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import garlerix.com.customer.tomtool.TomAjax;

/**
 * Started and bound by MainActivity and Main2Activity. Keeps the device fix in shareData
 * (currentLatReal, currentLonReal, currentCity) and every 3 s posts /checkOrderNew, broadcasting
 * each reply as extra "orderData" with action "garlerix.com.customer", to holders of the app's
 * signature permission "garlerix.com.customer.permission.ORDER_DATA".
 */
public class GarleRixLocationService extends Service {
    private AMapLocationClient mLocationClient;
    private Disposable subscribe;

    /**
     * Bound to the main looper, so sendBroadcast runs on the main thread whichever OkHttp thread
     * delivered the reply. msg.obj is the reply text that TomAjax attached to the message.
     */
    private final Handler orderHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 200) {
                Intent intent = new Intent("garlerix.com.customer");
                intent.putExtra("orderData", msg.obj.toString());
                sendBroadcast(intent, "garlerix.com.customer.permission.ORDER_DATA");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationClient = new AMapLocationClient(this);
        mLocationClient.setLocationListener(aMapLocation -> {
            // Fixes with a nonzero error code are ignored, so the stored values keep the last good
            // fix. Coordinates are stored as strings by concatenation, e.g. latitude 30.2742
            // becomes "30.2742".
            if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                getSharedPreferences("shareData", MODE_PRIVATE).edit()
                        .putString("currentLatReal", aMapLocation.getLatitude() + "")
                        .putString("currentLonReal", aMapLocation.getLongitude() + "")
                        .putString("currentCity", aMapLocation.getCity())
                        .apply();
            }
        });
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setInterval(8000);
        mLocationClient.setLocationOption(option);
        mLocationClient.startLocation();
        // interval(0, 3, SECONDS) fires the first tick at once and then every 3 s. Ticks do not
        // wait for earlier replies, so requests overlap whenever the server takes longer than 3 s
        // to answer.
        subscribe = Observable.interval(0, 3, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(tick -> checkOrder());
    }

    private void checkOrder() {
        Map<String, String> maps = new HashMap<>();
        // Reads the currentLat and currentLon keys, sending empty strings when they are absent.
        String currentLat = getSharedPreferences("shareData", MODE_PRIVATE).getString("currentLat", "");
        String currentLon = getSharedPreferences("shareData", MODE_PRIVATE).getString("currentLon", "");
        maps.put("currentLat", currentLat);
        maps.put("currentLon", currentLon);
        new TomAjax().post(maps, this, "/checkOrderNew", orderHandler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The returned Binder exposes no methods, so bound clients get nothing to call.
        return new Binder();
    }

    @Override
    public void onDestroy() {
        subscribe.dispose();
        mLocationClient.stopLocation();
        super.onDestroy();
    }
}
