/*
 * Runs the customer's main ride screen: an AMap map, a navigation drawer and three fragment
 * containers whose visibility follows the order state reported by the server. A 5-second poll
 * posts the token and pickup point to /checkOrder, and each reply sets orderState and rebuilds
 * payData before checkView rearranges the views and the map overlays. All network calls run on
 * OkHttp's background threads and post numbered Message codes to MyHandler, which updates the
 * activity on the main thread. The pickup point follows the camera centre, is refined by a POI
 * search or a reverse geocode, and is kept in the "shareData" preferences that later requests read
 * back. Login by SMS, creating and cancelling orders, WeChat and Alipay payment, and an update
 * check all go through the same request-then-handler path.
 */
package garlerix.com.customer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.google.android.flexbox.FlexboxLayout;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import garlerix.com.customer.tomtool.TomCircleImage;

/**
 * Acts as its own drawer-item listener and click listener. Its public methods (createOrder,
 * cancelOrder, getSms, login, wxpayAjax, alipayAjax, setStartPlace, setEndPlace, moveCamara and
 * the getters) are entry points for other classes. Each request method reads its inputs from
 * fields or from the "shareData" preferences and hands its result to MyHandler by message code, so
 * none of them returns data directly.
 */
public class FinalMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * The request code passed to requestPermissions; onRequestPermissionsResult ignores any result
     * whose request code differs from it.
     */
    private static final int mRequestCode = 100;
    private MapView mMapView;
    /**
     * Taken from mMapView only once, in initMap; every marker, polyline and camera move in the
     * class goes through this instance.
     */
    private AMap aMap;
    /**
     * Set from the "restTime" field of a successful SMS-code reply (message 4040). It is static,
     * so it can be read without a reference to this activity.
     */
    public static int restTime;
    /**
     * Null until chosen; the index panel then shows its hint, and calling a car asks for a start
     * or confirms a trip without an end.
     */
    private String startPlace;
    /**
     * Set only by setEndPlace together with endLat and endLng, and held in memory only.
     * createOrder sends an end point only when all three are non-null.
     */
    private String endPlace;
    /**
     * Overwritten with the zoom at the end of every camera move and reused by every later
     * moveCamera call. It is also the divisor in the POI marker-spacing test. Being static, it
     * outlives this instance within the process, so a recreated screen opens at the last zoom
     * used.
     */
    private static float camaraZoomLevel = 18f;
    /**
     * Holds the "error" field of the latest /checkOrder reply, or "44" once goLogin runs. It stays
     * null until the first reply. The camera listener tests it for null; checkView is only called
     * from the handler after it has been set.
     */
    public String orderState;
    private FragmentManager fragmentManager;
    private PoiSearch poiSearch;
    /**
     * The pickup markers now on the map. Each successful POI search removes them all and rebuilds
     * the list; the list also serves as the reference set for the spacing test.
     */
    private List<Marker> markerList = new ArrayList<>();
    private Context myContext;
    /**
     * Set false only in onCreate. The first accepted location fix moves the camera, and later
     * fixes only update the stored values, including after initMap runs again on login.
     */
    private boolean isInitLocation;
    private AMapLocationClient mLocationClient;
    /**
     * The 5-second polling subscription. It is kept so onStart creates it only once, and onDestroy
     * disposes of it.
     */
    private Disposable subscribe;
    /**
     * Static map of the current order's fields. Each 4000 reply replaces it with a new HashMap, so
     * a reference obtained earlier through getPayData does not see later replies.
     */
    public static HashMap<String, String> payData;
    /**
     * Stays null until the waiting state "11" is first shown or a new order succeeds. Once it is
     * set, checkView no longer installs its own tick listener or resumes the stored count.
     */
    private Chronometer time_counter;
    /**
     * The seconds spent waiting for a car. Each chronometer tick adds 1 and writes the value to
     * "counterTimeInt", so a new instance can resume from it.
     */
    private int counterTimeInt;
    private final static String TAG = "FinalMainActivity";
    /**
     * Created in onCreate on the main thread; every network callback and the Alipay thread send
     * their results through it.
     */
    private MyHandler myHandler;
    private IWXAPI api;
    /**
     * The driver position used for the previous route draw; drawPolyline compares it with the new
     * one to start or stop the car animation.
     */
    private String orderLastLat;
    private String orderLastLng;
    /**
     * The route line, the moving car and the pickup marker below are the three overlays that
     * clearDraw removes.
     */
    private Polyline polylineAll;
    private SmoothMoveMarker smoothMoveMarker;
    private Marker markerStart;
    private AlertDialog mPermissionDialog;
    /**
     * The end point's coordinates as decimal strings, written by setEndPlace and sent by
     * createOrder only together with endPlace.
     */
    private String endLat;
    private String endLng;
    /**
     * Rebuilt by initPermission from the entries of permissions not yet granted; only its size is
     * used, to decide whether to ask at all.
     */
    private List<String> mPermissionList = new ArrayList<>();
    /**
     * The full list passed to requestPermissions, including entries that may already be granted.
     */
    private String[] permissions = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE};
    /**
     * The key of the object in the update-check reply that supplies "version" and "scheme".
     */
    private static final String MARKETPAKAGE = "oppo";

    /**
     * Steps run in a set order. The window flags go first. siteUrl is written to preferences
     * before any request reads it. mMapView.onCreate gets the saved state before initMap calls
     * getMap. myHandler is created before checkUpate, whose callbacks post to it. initPoisearch
     * must run before the first finished camera move reaches poiSearch.
     */
    @Override
    @SuppressLint("CommitTransaction")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_final);
        myContext = FinalMainActivity.this;
        isInitLocation = false;
        checkPermission();
        initTrans();
        setAndroidNativeLightStatusBar((Activity) myContext);
        fragmentManager = getSupportFragmentManager();

        api = WXAPIFactory.createWXAPI(myContext, null);
        api.registerApp("YOUR_WECHAT_APP_ID");
        
        // siteUrl is rewritten on every launch, from the system property when set and otherwise
        // from the default. Every request method builds its URL from this stored value.
        getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("siteUrl", System.getProperty("siteUrl", "https://customer.ride-app.example")).apply();
        // Reset to "0" on every launch, whatever an earlier run stored.
        getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("isToAnotherCity", "0").apply();
        
        mMapView = findViewById(R.id.mMapView);
        // MapView needs each lifecycle call forwarded; this one also restores the saved map state
        // before getMap is used.
        mMapView.onCreate(savedInstanceState);
        initMap();
        
        // Must exist before any callback can fire, since checkUpate below and the poll started in
        // onStart both post to it.
        myHandler = new MyHandler(this);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemTextColor(getBaseContext().getResources().getColorStateList(R.color.navigation_menu_item_color));
        findViewById(R.id.imageViewUser).setOnClickListener(FinalMainActivity.this);
        findViewById(R.id.imageViewLocation).setOnClickListener(FinalMainActivity.this);
        rotate();
        checkUpate();
        initPoisearch();
    }
    
    /**
     * On API 23 and above, replaces the whole system-UI flag set with layout-fullscreen plus dark
     * status-bar icons. Because it runs after initTrans, this value wins, and the LAYOUT_STABLE
     * flag that initTrans added is no longer set.
     */
    private void setAndroidNativeLightStatusBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
    
    /**
     * Starts the index spinner and both tyre animations. Each is given a LinearInterpolator so it
     * turns at a constant speed. The two tyres share one Animation object and so stay in step.
     */
    public void rotate() {
        Animation rotate = AnimationUtils.loadAnimation(myContext, R.anim.rotate_index);
        LinearInterpolator interpolator = new LinearInterpolator();
        rotate.setInterpolator(interpolator);
        findViewById(R.id.rotate_index).startAnimation(rotate);
        Animation rotate1 = AnimationUtils.loadAnimation(myContext, R.anim.rotate_car);
        LinearInterpolator interpolator1 = new LinearInterpolator();
        rotate1.setInterpolator(interpolator1);
        findViewById(R.id.tyre_01).startAnimation(rotate1);
        findViewById(R.id.tyre_02).startAnimation(rotate1);
    }
    
    /**
     * The map view is destroyed before super.onDestroy; the 5-second poll is disposed and the
     * location client stopped. fragmentManager is cleared, and checkView and the handler test it
     * for null.
     */
    @Override
    protected void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        if (subscribe != null) {
            subscribe.dispose();
        }
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
        fragmentManager = null;
        super.onDestroy();
    }
    
    /**
     * Only forwards the pause to the map view after the superclass call.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }
    
    /**
     * Clears isRePoiSearched so rePoiSearch can run again, and drops the moving car so the next
     * route draw makes a new one and re-fits the camera. The state is polled once straight away.
     */
    @Override
    protected void onResume() {
        isRePoiSearched = false;
        initCheck();
        smoothMoveMarker = null;
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    /**
     * Forwards the bundle to the map view so its state is restored in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    /**
     * The index fragment is added only if missing. The 5-second poll fires at once and is created
     * once per instance, since subscribe is kept. Each tick runs initCheck on the main thread,
     * as goLogin changes views and fragments.
     */
    @Override
    protected void onStart() {
        if (fragmentManager.findFragmentByTag("fragment_final_index") == null) {
            showFragment(new FinalFragmentIndex(), "fragment_final_index");
        }
        if (subscribe == null) {
            subscribe = Observable.interval(0, 5, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .subscribe(tick -> {
                        runOnUiThread(this::initCheck);
                    });
        }

        super.onStart();
    }

    /**
     * Each menu id is tested on its own, and the drawer closes after any choice. Returning true
     * marks the item as selected. The order history needs a login: while orderState is "44",
     * goLogin runs instead of opening the screen.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        
        if (id == R.id.itemOrder) {
            if ("44".equals(orderState)) {
                goLogin();
            } else {
                startActivity(new Intent(myContext, MyOrderActivity.class));
                overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
            }
        } 

        if (id == R.id.itemSuggest) {
            startActivity(new Intent(myContext, FinalSuggestActivity.class));
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }

        if (id == R.id.itemMoney) {
            // Written as "0" before the coupon list opens from the drawer, so that screen is
            // reached with the flag cleared.
            getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("isFromChooseCoupon", "0").apply();
            startActivity(new Intent(myContext, FinalCouponsActivity.class));
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }

        if (id == R.id.itemSetting) {
            startActivity(new Intent(myContext, SettingActivity.class));
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * The avatar button toggles the drawer. The location button recentres on the last real fix
     * ("currentLatReal"/"currentLonReal", written by the location listener), not on the pickup
     * point, which follows the camera centre.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageViewUser) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                drawer.openDrawer(Gravity.START);
            }
        }
        if (v.getId() == R.id.imageViewLocation) {
            String currentLatReal = getSharedPreferences("shareData", MODE_PRIVATE).getString("currentLatReal", null);
            String currentLonReal = getSharedPreferences("shareData", MODE_PRIVATE).getString("currentLonReal", null);
            if (currentLatReal != null && currentLonReal != null) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(currentLatReal), Double.valueOf(currentLonReal)), camaraZoomLevel));
            } else {
                // Shown while no location fix has been stored yet, so the camera stays where it
                // is.
                Toast.makeText(myContext, "正在定位中，请稍候", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public String getOrderState() {
        return orderState;
    }

    /**
     * Formats seconds as MM:SS and keeps only minutes within the hour. Example: 3725 gives 3725 %
     * 3600 / 60 = 2 minutes and 3725 % 60 = 5 seconds, so "02:05"; the whole hour is dropped.
     * Values under 10 get a leading zero.
     */
    private String formatMiss(int second) {
        int minute = second % (60 * 60) / 60;
        String strMin = minute > 9 ? (minute + "") : ("0" + minute);
        second = second % 60;
        String strSec = second > 9 ? (second + "") : ("0" + second);
        return strMin + ":" + strSec;
    }

    public HashMap<String, String> getPayData() {
        return payData;
    }

    /**
     * Maps orderState onto the index container (myFrameLayout), the login container
     * (myFrameLayout1), the pay container (myFrameLayout2), the two spinner boxes and the map
     * overlays. Each state is a separate if, not an else-if, so the only overlap is the "44"/else
     * block at the top. A state not listed below changes nothing except what that block does.
     * Every branch tests fragmentManager, which onDestroy clears.
     */
    private void checkView(Activity activity) {
        // State "44" shows only the login container and adds the first login step unless step 1 or
        // step 2 is already there, so a poll does not reset a code entry in progress.
        if (orderState.equals("44")) {
            activity.findViewById(R.id.myFrameLayout).setVisibility(View.GONE);
            activity.findViewById(R.id.myFrameLayout1).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.myFrameLayout2).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_index_box).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_index_car_box).setVisibility(View.GONE);
            if (fragmentManager != null && fragmentManager.findFragmentByTag("fragment_final_login_step1") == null && fragmentManager.findFragmentByTag("fragment_final_login_step2") == null) {
                fragmentManager.beginTransaction().replace(R.id.myFrameLayout1, new FinalFragmentLoginStep1(), "fragment_final_login_step1").commit();
            }
            clearDraw();
        } else {
            // For any state other than "44", an existing pay fragment keeps the login container
            // hidden.
            if (fragmentManager != null && fragmentManager.findFragmentByTag("fragment_final_pay") != null) {
                activity.findViewById(R.id.myFrameLayout1).setVisibility(View.GONE);
            }
        }

        // State "11" shows the index container with the spinner and a waiting counter, fills in
        // the order's start and end, swaps the call button for the cancel button, and clears the
        // route overlays.
        if (orderState.equals("11")) {
            activity.findViewById(R.id.myFrameLayout).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.myFrameLayout1).setVisibility(View.GONE);
            activity.findViewById(R.id.myFrameLayout2).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_index_box).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.rotate_index_car_box).setVisibility(View.GONE);
            TextView textViewTips = findViewById(R.id.textViewTips);
            textViewTips.setText("寻车中");
            
            // Runs once per instance. Example of the resume: stored count 40 and last tick at
            // 100000 ms elapsedRealtime, now 130000 ms, gives 130 - 100 = 30 extra seconds, so the
            // counter starts from 70.
            if (time_counter == null) {
                time_counter = findViewById(R.id.time_counter);
    
                String counterTimeIntString = getSharedPreferences("shareData", MODE_PRIVATE).getString("counterTimeInt", null);
                if (counterTimeIntString != null) {
                    counterTimeInt = Integer.valueOf(counterTimeIntString);
                } else {
                    counterTimeInt = 0;
                }
                time_counter.setBase(SystemClock.elapsedRealtime());
    
                String lastWaitingTimeString = getSharedPreferences("shareData", MODE_PRIVATE).getString("lastWaitingTime", null);
                if (lastWaitingTimeString != null) {
                    long lastWaitingTime = Long.valueOf(lastWaitingTimeString);
                    int lastWaitingTimeInt = (int) ((SystemClock.elapsedRealtime() / 1000) - (lastWaitingTime / 1000));
                    counterTimeInt += lastWaitingTimeInt;
                }
                
                // The chronometer calls this about once a second. The count is shown through
                // formatMiss in place of the chronometer's own text, and both the count and the
                // tick time are stored for the resume step above.
                time_counter.setOnChronometerTickListener(chronometer -> {
                    counterTimeInt += 1;
                    time_counter.setText(formatMiss(counterTimeInt));
                    getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("counterTimeInt", counterTimeInt + "").apply();
                    getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("lastWaitingTime", SystemClock.elapsedRealtime() + "").apply();
                });
                time_counter.start();
            }

            // The index fragment's view is null until it is laid out, so the fields are filled
            // only when both the fragment and its view exist. The camera centres on the order's
            // start only when both coordinates are in payData.
            if (fragmentManager != null && fragmentManager.findFragmentByTag("fragment_final_index") != null) {
                View view = fragmentManager.findFragmentByTag("fragment_final_index").getView();
                if (view != null) {
                    TextView startPlace = view.findViewById(R.id.startPlace);
                    startPlace.setText(payData.get("orderStartPlace"));
                    TextView endPlace = view.findViewById(R.id.endPlace);
                    endPlace.setText(payData.get("orderEndPlace"));
                    view.findViewById(R.id.buttonCall).setVisibility(View.GONE);
                    view.findViewById(R.id.buttonCancell).setVisibility(View.VISIBLE);
                    if (payData != null && payData.get("orderStartLat") != null && payData.get("orderStartLng") != null) {
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(payData.get("orderStartLat")), Double.valueOf(payData.get("orderStartLng"))), camaraZoomLevel));
                    }
                }
            }
            clearDraw();
        }

        // State "7" shows the pay container and hides the pickup box. The pay fragment is added
        // once; later polls call its onResume directly, which runs its refresh logic without a
        // lifecycle change.
        if (orderState.equals("7")) {
            activity.findViewById(R.id.myFrameLayout).setVisibility(View.GONE);
            activity.findViewById(R.id.myFrameLayout1).setVisibility(View.GONE);
            activity.findViewById(R.id.myFrameLayout2).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.locationBox).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_index_box).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_index_car_box).setVisibility(View.GONE);


            if (fragmentManager != null) {
                Fragment payFragment;
                if ((payFragment = fragmentManager.findFragmentByTag("fragment_final_pay")) == null) {
                    fragmentManager.beginTransaction().replace(R.id.myFrameLayout2, new FinalFragmentPay(), "fragment_final_pay").commit();
                } else {
                    payFragment.onResume();
                }
            }
            clearDraw();
        }

        // State "10" shows the car spinner and the driver's details, hides the pickup box, and
        // draws the route from the driver to the pickup point on every poll.
        if (orderState.equals("10")) {
            activity.findViewById(R.id.myFrameLayout).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.myFrameLayout1).setVisibility(View.GONE);
            activity.findViewById(R.id.myFrameLayout2).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_index_box).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_index_car_box).setVisibility(View.VISIBLE);
            TextView car_desc = activity.findViewById(R.id.car_desc);
            car_desc.setText("司机正在赶来");
            activity.findViewById(R.id.locationBox).setVisibility(View.GONE);

            if (fragmentManager != null && fragmentManager.findFragmentByTag("fragment_final_index") != null) {
                View view = fragmentManager.findFragmentByTag("fragment_final_index").getView();
                if (view != null) {
                    view.findViewById(R.id.buttonCall).setVisibility(View.GONE);
                    view.findViewById(R.id.buttonCancell).setVisibility(View.VISIBLE);
                    TomCircleImage driverImage = view.findViewById(R.id.driverImage);
                    String imgURL = payData.get("driverCarImg");
                    if (imgURL != null) {
                        // Strips the JSON-array brackets around a single URL, so ["car.png"]
                        // becomes car.png before it is loaded.
                        imgURL = imgURL.replace("[\"", "").replace("\"]", "");
                        driverImage.setImageURL(imgURL);
                    }
                    TextView driverName = view.findViewById(R.id.driverName);
                    driverName.setText(payData.get("driverName"));
                    TextView driverCarNumber = view.findViewById(R.id.driverCarNumber);
                    driverCarNumber.setText(payData.get("driverCarNumber"));
                    view.findViewById(R.id.driverBox).setVisibility(View.VISIBLE);
                }
            }
            drawMap();
        }

        // States "0", "1", "2", "3", "5" and "6" return the index container to its idle layout:
        // the call button and pickup box show, and the driver box and cancel button hide.
        // myFrameLayout1 is not touched here.
        if (orderState.equals("0") || orderState.equals("1") || orderState.equals("2") || orderState.equals("3") || orderState.equals("5") || orderState.equals("6")) {
            activity.findViewById(R.id.myFrameLayout).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.myFrameLayout2).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_index_box).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_index_car_box).setVisibility(View.GONE);
            activity.findViewById(R.id.locationBox).setVisibility(View.VISIBLE);

            if (fragmentManager != null && fragmentManager.findFragmentByTag("fragment_final_index") != null) {
                View view = fragmentManager.findFragmentByTag("fragment_final_index").getView();
                if (view != null) {
                    view.findViewById(R.id.buttonCall).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.buttonCancell).setVisibility(View.GONE);
                    view.findViewById(R.id.driverBox).setVisibility(View.GONE);
                }
            }
            clearDraw();
        }

        // State "9" matches "10" apart from the text shown. Here drawMap also depends on
        // fragmentManager being non-null, not on the index fragment existing.
        if (orderState.equals("9")) {
            activity.findViewById(R.id.myFrameLayout).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.myFrameLayout1).setVisibility(View.GONE);
            activity.findViewById(R.id.myFrameLayout2).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_index_box).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_index_car_box).setVisibility(View.VISIBLE);
            TextView car_desc = activity.findViewById(R.id.car_desc);
            car_desc.setText("司机已到达出发点");
            activity.findViewById(R.id.locationBox).setVisibility(View.GONE);

            if (fragmentManager != null) {
                if (fragmentManager.findFragmentByTag("fragment_final_index") != null) {
                    View view = fragmentManager.findFragmentByTag("fragment_final_index").getView();
                    if (view != null) {
                        view.findViewById(R.id.buttonCall).setVisibility(View.GONE);
                        view.findViewById(R.id.buttonCancell).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.driverBox).setVisibility(View.VISIBLE);
                        TomCircleImage driverImage = view.findViewById(R.id.driverImage);
                        String imgURL = payData.get("driverCarImg");
                        if (imgURL != null) {
                            imgURL = imgURL.replace("[\"", "").replace("\"]", "");
                            driverImage.setImageURL(imgURL);
                        }
                        TextView driverName = view.findViewById(R.id.driverName);
                        driverName.setText(payData.get("driverName"));
                        TextView driverCarNumber = view.findViewById(R.id.driverCarNumber);
                        driverCarNumber.setText(payData.get("driverCarNumber"));
                        view.findViewById(R.id.driverBox).setVisibility(View.VISIBLE);
                    }
                }
                drawMap();
            }
        }

        // State "8" keeps the driver's details, hides both the call and cancel buttons, and
        // removes the route overlays rather than drawing them.
        if (orderState.equals("8")) {
            activity.findViewById(R.id.myFrameLayout).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.myFrameLayout1).setVisibility(View.GONE);
            activity.findViewById(R.id.myFrameLayout2).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_index_box).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_index_car_box).setVisibility(View.VISIBLE);
            TextView car_desc = activity.findViewById(R.id.car_desc);
            activity.findViewById(R.id.locationBox).setVisibility(View.GONE);
            car_desc.setText("行程中");
            if (fragmentManager != null) {
                if (fragmentManager.findFragmentByTag("fragment_final_index") != null) {
                    View view = fragmentManager.findFragmentByTag("fragment_final_index").getView();
                    if (view != null) {
                        view.findViewById(R.id.buttonCall).setVisibility(View.GONE);
                        view.findViewById(R.id.buttonCancell).setVisibility(View.GONE);
                        view.findViewById(R.id.driverBox).setVisibility(View.VISIBLE);
                        TomCircleImage driverImage = view.findViewById(R.id.driverImage);
                        String imgURL = payData.get("driverCarImg");
                        if (imgURL != null) {
                            imgURL = imgURL.replace("[\"", "").replace("\"]", "");
                            driverImage.setImageURL(imgURL);
                        }
                        TextView driverName = view.findViewById(R.id.driverName);
                        driverName.setText(payData.get("driverName"));
                        TextView driverCarNumber = view.findViewById(R.id.driverCarNumber);
                        driverCarNumber.setText(payData.get("driverCarNumber"));
                        view.findViewById(R.id.driverBox).setVisibility(View.VISIBLE);
                    }
                }
                clearDraw();
            }
        }

        // State "4" shows the second pay fragment in myFrameLayout2, added only if missing. Its
        // title comes from payData, set in the handler. The map overlays are left unchanged.
        if (orderState.equals("4")) {
            activity.findViewById(R.id.rotate_index_box).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_index_car_box).setVisibility(View.GONE);
            activity.findViewById(R.id.myFrameLayout).setVisibility(View.GONE);
            activity.findViewById(R.id.myFrameLayout1).setVisibility(View.GONE);
            activity.findViewById(R.id.myFrameLayout2).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.locationBox).setVisibility(View.GONE);

            if (fragmentManager != null && fragmentManager.findFragmentByTag("fragment_final_pay1") == null) {
                fragmentManager.beginTransaction().replace(R.id.myFrameLayout2, new FinalFragmentPay1(), "fragment_final_pay1").commit();
            }
        }
    }

    /**
     * Guard for rePoiSearch. It is cleared in onResume and after a confirmed cancellation.
     */
    private boolean isRePoiSearched;
    /**
     * Rebuilds the pickup markers around the stored pickup point, at most once per reset of
     * isRePoiSearched.
     */
    private void rePoiSearch() {
        if (!isRePoiSearched) {
            isRePoiSearched = true;
            String currentLat = getSharedPreferences("shareData", MODE_PRIVATE).getString("currentLat", null);
            String currentLon = getSharedPreferences("shareData", MODE_PRIVATE).getString("currentLon", null);
            if (currentLat != null && currentLon != null) {
                poiSearch(Double.valueOf(currentLat), Double.valueOf(currentLon));
            }
        }
    }

    /**
     * The pickup marker is removed but its reference is kept. The line and the car are nulled, so
     * the next drawPolyline builds new ones and refits the camera.
     */
    private void clearDraw() {
        if (markerStart != null) {
            markerStart.remove();
        }
        if (polylineAll != null) {
            polylineAll.remove();
            polylineAll = null;
        }
        if (smoothMoveMarker != null) {
            smoothMoveMarker.destroy();
            smoothMoveMarker = null;
        }
    }

    /**
     * Draws the route from the driver's reported position (orderCurrentLat/Lng in payData) to the
     * stored pickup point. If either pair is missing, nothing is requested and any overlays
     * already drawn stay as they are.
     */
    private void drawMap() {
        String currentLat = getSharedPreferences("shareData", MODE_PRIVATE).getString("currentLat", null);
        String currentLng = getSharedPreferences("shareData", MODE_PRIVATE).getString("currentLon", null);
        if (currentLat != null && currentLng != null) {
            String orderCurrentLat = payData.get("orderCurrentLat");
            String orderCurrentLng = payData.get("orderCurrentLng");
            if (orderCurrentLat == null || orderCurrentLng == null) {
                return;
            }
            drawPolyline(new LatLonPoint(Double.valueOf(orderCurrentLat), Double.valueOf(orderCurrentLng)), new LatLonPoint(Double.valueOf(currentLat), Double.valueOf(currentLng)));
        }
    }

    /**
     * Each call makes its own RouteSearch with the default driving strategy and no waypoints or
     * avoid areas. Only the driving callback does work, and 1000 is the only code it treats as
     * success.
     */
    private void drawPolyline(LatLonPoint start, LatLonPoint end) {
        RouteSearch routeSearch = new RouteSearch(myContext);
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(start, end);
        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, RouteSearch.DrivingDefault, null, null, "");
        routeSearch.calculateDriveRouteAsyn(query);
        routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override
            public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

            }

            @Override
            public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int errorCode) {
                // Only the first path is used. The points of every non-null step are joined in
                // order into one list that drives the polyline, the pickup marker and the car
                // animation.
                if (errorCode == 1000 && driveRouteResult != null && driveRouteResult.getPaths() != null && driveRouteResult.getPaths().size() > 0) {
                    List<DriveStep> steps = driveRouteResult.getPaths().get(0).getSteps();
                    List<LatLng> latLngs = new ArrayList<>();
                    // If the step durations are fractional, the compound += truncates after each
                    // addition, e.g. 0 + 12.7 gives 12, then 12 + 3.6 gives 15.
                    int totalDuration = 0;
                    for (DriveStep step : steps) {
                        if (step != null) {
                            totalDuration += step.getDuration();
                            List<LatLonPoint> polipoints = step.getPolyline();
                            for (LatLonPoint point : polipoints) {
                                latLngs.add(new LatLng(point.getLatitude(), point.getLongitude()));
                            }
                        }
                    }

                    if (markerStart != null) {
                        markerStart.remove();
                    }
                    // The route ends at the query's end point, the pickup point, so the last route
                    // point is where the customer marker goes; it replaces the previous marker.
                    LatLng start = new LatLng(latLngs.get(latLngs.size() - 1).latitude, latLngs.get(latLngs.size() - 1).longitude);
                    markerStart = aMap.addMarker(new MarkerOptions().position(start).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.customer_point))));

                    if (polylineAll != null) {
                        polylineAll.remove();
                        polylineAll = null;
                    }

                    // Texture, width and index list come from GetPolylineOptions; the colour and
                    // gradient are set on top of them.
                    polylineAll = aMap.addPolyline(GetPolylineOptions().addAll(latLngs).color(Color.argb(255, 1, 1, 1)).useGradient(true));

                    // A new moving car is made only when none exists. onResume and clearDraw clear
                    // it, so the camera fits the whole route once per resume or new route rather
                    // than on every poll. The bounds get 10 px padding and animate over 1000 ms.
                    if (smoothMoveMarker == null) {
                        smoothMoveMarker = new SmoothMoveMarker(aMap);
                        smoothMoveMarker.setDescriptor(BitmapDescriptorFactory.fromResource(R.drawable.car));
                        LatLngBounds bounds1 = createBounds(latLngs.get(0).latitude, latLngs.get(0).longitude, latLngs.get(latLngs.size() - 1).latitude, latLngs.get(latLngs.size() - 1).longitude);
                        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds1, 10), 1000, null);
                    }

                    // Points and duration are reset on every route draw, so the car follows the
                    // latest route even when it was created earlier.
                    smoothMoveMarker.setPoints(latLngs);
                    smoothMoveMarker.setTotalDuration(totalDuration);

                    String orderCurrentLat = payData.get("orderCurrentLat");
                    String orderCurrentLng = payData.get("orderCurrentLng");

                    // The car moves only when the driver's position has changed since the last
                    // draw; an unchanged position stops it. On the first draw after a reset,
                    // orderLastLat is null, so neither call is made and only the remembered
                    // position is set.
                    if (orderCurrentLat != null && orderCurrentLng != null && orderLastLat != null && orderLastLng != null) {
                        if (orderCurrentLat.equals(orderLastLat) && orderCurrentLng.equals(orderLastLng)) {
                            smoothMoveMarker.stopMove();
                        } else {
                            smoothMoveMarker.startSmoothMove();
                        }
                    }
                    orderLastLat = orderCurrentLat;
                    orderLastLng = orderCurrentLng;
                }
            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

            }

            @Override
            public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

            }
        });
    }

    /**
     * Orders the two corners so lat1/lng1 hold the larger values, then passes the smaller pair as
     * southwest and the larger as northeast. Example: (30, 120) and (31, 119) become lat1 31, lat2
     * 30, lng1 120, lng2 119, giving bounds from (30, 119) to (31, 120).
     */
    public LatLngBounds createBounds(Double lat1, Double lng1, Double lat2, Double lng2) {
        if (!(lat1 >= lat2)) {
            Double x = lat1;
            lat1 = lat2;
            lat2 = x;
        }
        if (!(lng1 >= lng2)) {
            Double y = lng1;
            lng1 = lng2;
            lng2 = y;
        }
        LatLng l1 = new LatLng(lat1, lng1);
        LatLng l2 = new LatLng(lat2, lng2);
        return new LatLngBounds(l2, l1);
    }

    /**
     * Builds a textured line: three descriptors loaded from the same asset, the index list 0, 1, 2
     * and a width of 50. Each call creates new descriptors.
     */
    public PolylineOptions GetPolylineOptions() {
        List<BitmapDescriptor> customTextureList = new ArrayList<>();
        BitmapDescriptor mRedTexture = BitmapDescriptorFactory.fromAsset("line_blue.png");
        BitmapDescriptor mBlueTexture = BitmapDescriptorFactory.fromAsset("line_blue.png");
        BitmapDescriptor mGreenTexture = BitmapDescriptorFactory.fromAsset("line_blue.png");
        customTextureList.add(mRedTexture);
        customTextureList.add(mBlueTexture);
        customTextureList.add(mGreenTexture);
        List<Integer> textureIndexList = new ArrayList<Integer>();
        textureIndexList.add(0);
        textureIndexList.add(1);
        textureIndexList.add(2);
        PolylineOptions mGreenPolylineOptions = new PolylineOptions();
        mGreenPolylineOptions.setCustomTextureList(customTextureList);
        mGreenPolylineOptions.setCustomTextureIndex(textureIndexList);
        mGreenPolylineOptions.setUseTexture(true);
        mGreenPolylineOptions.width(50f);
        return mGreenPolylineOptions;
    }

    /**
     * With no stored token, the login view is shown and no request is sent. Otherwise it posts the
     * token, plus the pickup point when both parts are stored, to /checkOrder with 10-second
     * timeouts and no retry. A 200 reply posts 4000 with the body, another status posts 4001 and a
     * network failure posts 4401. For the last two, the handler only hides the loading page.
     */
    private void initCheck() {
        String token = myContext.getSharedPreferences("shareData", MODE_PRIVATE).getString("token", null);
        if (token == null) {
            goLogin();
            return;
        }

        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        Map<String, String> data = new HashMap<>();
        data.put("token", token);
        String currentLat = getSharedPreferences("shareData", MODE_PRIVATE).getString("currentLat", null);
        String currentLon = getSharedPreferences("shareData", MODE_PRIVATE).getString("currentLon", null);
        // The pickup coordinates are sent only as a pair; with either part missing, the request
        // carries the token alone.
        if (currentLat != null && currentLon != null) {
            data.put("currentLat", currentLat);
            data.put("currentLon", currentLon);
        }
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        FormBody requestBody = builder.build();
        String siteUrl = getSharedPreferences("shareData", MODE_PRIVATE).getString("siteUrl", null);
        Request request = new Request.Builder()
                .url(siteUrl + "/checkOrder")
                .addHeader("Connection", "close")
                .post(requestBody)
                .build();

        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Message message = new Message();
                message.what = 4401;
                myHandler.sendMessage(message);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.code() == 200) {
                    Message message = new Message();
                    message.what = 4000;
                    // The body is read here, on OkHttp's thread, because string() consumes the
                    // stream and must not run on the main thread.
                    if (response.body() != null) {
                        message.obj = response.body().string();
                    }
                    myHandler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 4001;
                    myHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Checks are made in order: token, the start place's name, then the stored latitude and
     * longitude, each failure returning before the loading page appears. The end point is added
     * only when its name and both coordinates are set. A 200 reply posts 4050; any other status or
     * a failure posts 4051.
     */
    public void createOrder() {
        String token = myContext.getSharedPreferences("shareData", MODE_PRIVATE).getString("token", null);
        if (token == null) {
            goLogin();
            return;
        }

        OkHttpClient mOkHttpClient = new OkHttpClient();
        Map<String, String> data = new HashMap<>();
        data.put("token", token);
        String currentLat = getSharedPreferences("shareData", MODE_PRIVATE).getString("currentLat", null);
        String currentLon = getSharedPreferences("shareData", MODE_PRIVATE).getString("currentLon", null);
        if (startPlace == null) {
            Toast.makeText(myContext, "请选择出发点", Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentLat == null) {
            Toast.makeText(myContext, "请选择出发点", Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentLon == null) {
            Toast.makeText(myContext, "请选择出发点", Toast.LENGTH_SHORT).show();
            return;
        }

        data.put("startLat", currentLat);
        data.put("startLng", currentLon);
        data.put("startPlace", startPlace);

        if (endPlace != null && endLat != null && endLng != null) {
            // Start and end are compared by their display text only, so two different points with
            // the same name are also refused.
            if (startPlace.equals(endPlace)) {
                Toast.makeText(myContext, "起点与终点不能一致", Toast.LENGTH_SHORT).show();
                return;
            }
            data.put("endLat", endLat);
            data.put("endLng", endLng);
            data.put("endPlace", endPlace);
        }

        this.findViewById(R.id.loadingPage).setVisibility(View.VISIBLE);
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        FormBody requestBody = builder.build();
        String siteUrl = getSharedPreferences("shareData", MODE_PRIVATE).getString("siteUrl", null);
        Request request = new Request.Builder()
                .url(siteUrl + "/orderNew")
                .addHeader("Connection", "close")
                .post(requestBody)
                .build();

        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Message message = new Message();
                message.what = 4051;
                myHandler.sendMessage(message);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.code() == 200) {
                    Message message = new Message();
                    message.what = 4050;
                    if (response.body() != null) {
                        message.obj = response.body().string();
                    }
                    myHandler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 4051;
                    myHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * A cancellation takes two steps. Step 0 asks the server and answers 4080 or 4081; the
     * handler's dialog then calls step 1, which answers 4070 or 4071. Any step other than 0 takes
     * the confirm codes. The loading page is shown before the request and hidden by the handler.
     */
    public void cancelOrder(final int step) {

        String token = myContext.getSharedPreferences("shareData", MODE_PRIVATE).getString("token", null);
        if (token == null) {
            goLogin();
            return;
        }

        this.findViewById(R.id.loadingPage).setVisibility(View.VISIBLE);

        OkHttpClient mOkHttpClient = new OkHttpClient();
        Map<String, String> data = new HashMap<>();
        data.put("token", token);
        // The step number is sent as text, so step 0 posts isConfirm=0 and step 1 posts
        // isConfirm=1.
        data.put("isConfirm", step + "");

        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        FormBody requestBody = builder.build();
        String siteUrl = getSharedPreferences("shareData", MODE_PRIVATE).getString("siteUrl", null);
        Request request = new Request.Builder()
                .url(siteUrl + "/cancelOrder")
                .addHeader("Connection", "close")
                .post(requestBody)
                .build();

        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (step == 0) {
                    Message message = new Message();
                    message.what = 4081;
                    myHandler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 4071;
                    myHandler.sendMessage(message);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.code() == 200) {
                    if (step == 0) {
                        Message message = new Message();
                        message.what = 4080;
                        if (response.body() != null) {
                            message.obj = response.body().string();
                        }
                        myHandler.sendMessage(message);
                    } else {
                        Message message = new Message();
                        message.what = 4070;
                        if (response.body() != null) {
                            message.obj = response.body().string();
                        }
                        myHandler.sendMessage(message);
                    }
                } else {
                    if (step == 0) {
                        Message message = new Message();
                        message.what = 4081;
                        myHandler.sendMessage(message);
                    } else {
                        Message message = new Message();
                        message.what = 4071;
                        myHandler.sendMessage(message);
                    }
                }
            }
        });
    }

    /**
     * Needs no token. It posts the stored login mobile, or an empty string when none is stored, to
     * /logingetsms; the reply arrives as 4040, and a failure or non-200 status as 4041.
     */
    public void getSms() {
        this.findViewById(R.id.loadingPage).setVisibility(View.VISIBLE);

        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        Map<String, String> data = new HashMap<>();
        String mobile = getSharedPreferences("shareData", MODE_PRIVATE).getString("loginMobile", null);
        data.put("mobile", mobile == null ? "" : mobile);
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        FormBody requestBody = builder.build();
        String siteUrl = getSharedPreferences("shareData", MODE_PRIVATE).getString("siteUrl", null);
        Request request = new Request.Builder()
                .url(siteUrl + "/logingetsms")
                .addHeader("Connection", "close")
                .post(requestBody)
                .build();

        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Message message = new Message();
                message.what = 4041;
                myHandler.sendMessage(message);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.code() == 200) {
                    Message message = new Message();
                    message.what = 4040;
                    if (response.body() != null) {
                        message.obj = response.body().string();
                    }
                    myHandler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 4041;
                    myHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Returns silently, before the loading page is shown, when the stored mobile or captcha is
     * missing. Otherwise it posts both to /loginbysms and the reply arrives as 4010 or 4011; a
     * success stores the token that every other request needs.
     */
    public void login() {
        Map<String, String> data = new HashMap<>();
        String mobile = getSharedPreferences("shareData", MODE_PRIVATE).getString("loginMobile", null);
        if (mobile == null) {
            return;
        }

        String code = getSharedPreferences("shareData", MODE_PRIVATE).getString("loginCaptcha", null);
        if (code == null) {
            return;
        }

        data.put("mobile", mobile);
        data.put("captcha", code);
        this.findViewById(R.id.loadingPage).setVisibility(View.VISIBLE);

        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        FormBody requestBody = builder.build();
        String siteUrl = getSharedPreferences("shareData", MODE_PRIVATE).getString("siteUrl", null);

        Request request = new Request.Builder()
                .url(siteUrl + "/loginbysms")
                .addHeader("Connection", "close")
                .post(requestBody)
                .build();

        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Message message = new Message();
                message.what = 4011;
                myHandler.sendMessage(message);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.code() == 200) {
                    Message message = new Message();
                    message.what = 4010;
                    if (response.body() != null) {
                        message.obj = response.body().string();
                    }
                    myHandler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 4011;
                    myHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Needs a token and a non-empty orderNumber in payData, and returns without showing the
     * loading page when either is missing. The reply (8800 or 8801) carries the fields the handler
     * copies into a WeChat PayReq.
     */
    public void wxpayAjax() {
        String token;
        token = myContext.getSharedPreferences("shareData", MODE_PRIVATE).getString("token", null);
        if (token == null) {
            goLogin();
            return;
        }

        if (payData == null) {
            return;
        }
        String orderNumber = payData.get("orderNumber");
        if (orderNumber == null) {
            return;
        }

        if (orderNumber.equals("")) {
            return;
        }

        this.findViewById(R.id.loadingPage).setVisibility(View.VISIBLE);
        Map<String, String> data = new HashMap<>();

        data.put("token", token);
        data.put("orderNumber", orderNumber);

        String siteUrl = getSharedPreferences("shareData", MODE_PRIVATE).getString("siteUrl", null);
        String wxpayUrl = siteUrl + "/wxpay";
        // couponIsSelect is stored in payData only by a state "7" reply, so in other states the
        // plain endpoint is always chosen. With "1" and a couponId, the coupon endpoint is used
        // and the id is sent.
        String couponIsSelect = payData.get("couponIsSelect");
        if (couponIsSelect != null && couponIsSelect.equals("1")) {
            String couponId = payData.get("couponId");
            if (couponId != null) {
                data.put("couponId", couponId);
                wxpayUrl = siteUrl + "/wxpayWithCoupon";
            }
        }

        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        FormBody requestBody = builder.build();

        Request request = new Request.Builder()
                .url(wxpayUrl)
                .addHeader("Connection", "close")
                .post(requestBody)
                .build();

        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Message message = new Message();
                message.what = 8801;
                myHandler.sendMessage(message);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.code() == 200) {
                    Message message = new Message();
                    message.what = 8800;
                    if (response.body() != null) {
                        message.obj = response.body().string();
                    }
                    myHandler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 8801;
                    myHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Uses the same guards and coupon switch as wxpayAjax. The reply (8000 or 8001) carries the
     * order string that alipay hands to the payment SDK.
     */
    public void alipayAjax() {
        String token;
        token = myContext.getSharedPreferences("shareData", MODE_PRIVATE).getString("token", null);
        if (token == null) {
            goLogin();
            return;
        }

        if (payData == null) {
            return;
        }
        String orderNumber = payData.get("orderNumber");
        if (orderNumber == null) {
            return;
        }

        if (orderNumber.equals("")) {
            return;
        }

        this.findViewById(R.id.loadingPage).setVisibility(View.VISIBLE);
        Map<String, String> data = new HashMap<>();

        data.put("token", token);
        data.put("orderNumber", orderNumber);

        String siteUrl = getSharedPreferences("shareData", MODE_PRIVATE).getString("siteUrl", null);
        String aliPayUrl = siteUrl + "/alipay";
        String couponIsSelect = payData.get("couponIsSelect");
        if (couponIsSelect != null && couponIsSelect.equals("1")) {
            String couponId = payData.get("couponId");
            if (couponId != null) {
                data.put("couponId", couponId);
                aliPayUrl = siteUrl + "/alipayWithCoupon";
            }
        }

        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        FormBody requestBody = builder.build();

        Request request = new Request.Builder()
                .url(aliPayUrl)
                .addHeader("Connection", "close")
                .post(requestBody)
                .build();

        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Message message = new Message();
                message.what = 8001;
                myHandler.sendMessage(message);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.code() == 200) {
                    Message message = new Message();
                    message.what = 8000;
                    if (response.body() != null) {
                        message.obj = response.body().string();
                    }
                    myHandler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 8001;
                    myHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * PayTask.payV2 returns only when the payment flow ends, so it runs on a new thread. Its
     * result map is posted to the handler with code 8008.
     */
    private void alipay(String orderInfo) {
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(((Activity)myContext));
            Map<String, String> result = alipay.payV2(orderInfo, true);
            Message msg = new Message();
            msg.what = 8008;
            msg.obj = result;
            myHandler.sendMessage(msg);
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Posts an empty form to the update URL, taken from the system property when set and otherwise
     * from the default. A 200 reply with a body posts 1500; anything else posts 1501.
     */
    public void checkUpate() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody requestBody = new FormBody.Builder()
                .build();
        Request request = new Request.Builder()
                .addHeader("Connection", "close")
                .url(System.getProperty("updateUrl", "https://files.ride-app.example/index.php/checkupdate"))
                .post(requestBody)
                .build();

        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@Nullable Call call, @Nullable IOException e) {
                Message message = new Message();
                message.what = 1501;
                myHandler.sendMessage(message);
            }

            @Override
            public void onResponse(@Nullable Call call, @Nullable Response response) throws IOException {
                // The callback parameters are declared nullable, so a null response is dropped
                // without sending any message.
                if (response == null) {
                    return;
                }
                if (response.code() == 200 && response.body() != null) {
                    Message message = new Message();
                    message.what = 1500;
                    message.obj = response.body().string();
                    myHandler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 1501;
                    myHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Marks the state "44" so the next checkView and the drawer's order item both lead to login.
     * Step 1 is added only when neither login step exists, so a code entry in progress is kept.
     */
    private void goLogin() {
        orderState = "44";
        findViewById(R.id.myFrameLayout).setVisibility(View.GONE);
        findViewById(R.id.myFrameLayout1).setVisibility(View.VISIBLE);
        findViewById(R.id.rotate_index_box).setVisibility(View.GONE);
        findViewById(R.id.rotate_index_car_box).setVisibility(View.GONE);
        if (fragmentManager.findFragmentByTag("fragment_final_login_step1") == null && fragmentManager.findFragmentByTag("fragment_final_login_step2") == null) {
            fragmentManager.beginTransaction().replace(R.id.myFrameLayout1, new FinalFragmentLoginStep1(), "fragment_final_login_step1").commit();
        }
    }

    /**
     * Unlike goLogin, this always installs a new first step and leaves orderState unchanged.
     */
    public void reLogin() {
        findViewById(R.id.myFrameLayout).setVisibility(View.GONE);
        findViewById(R.id.myFrameLayout1).setVisibility(View.VISIBLE);
        findViewById(R.id.rotate_index_box).setVisibility(View.GONE);
        findViewById(R.id.rotate_index_car_box).setVisibility(View.GONE);
        showFragment1(new FinalFragmentLoginStep1(), "fragment_final_login_step1");
    }

    /**
     * Shows the index container, hides the login one and replaces the index container's fragment
     * under the given tag.
     */
    public void showFragment(Fragment replaceFragment, String tag) {
        findViewById(R.id.myFrameLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.myFrameLayout1).setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(R.id.myFrameLayout, replaceFragment, tag).commit();
    }

    /**
     * Shows only the login container and replaces its fragment under the given tag.
     */
    public void showFragment1(Fragment replaceFragment, String tag) {
        findViewById(R.id.myFrameLayout).setVisibility(View.GONE);
        findViewById(R.id.myFrameLayout1).setVisibility(View.VISIBLE);
        findViewById(R.id.myFrameLayout2).setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(R.id.myFrameLayout1, replaceFragment, tag).commit();
    }

    /**
     * Stores the pickup point as decimal strings in "currentLat"/"currentLon", which initCheck,
     * createOrder, drawMap, rePoiSearch and the reverse geocode read back. It also sets the tip
     * text and the index fragment's start field. The camera is not moved.
     */
    public void setStartPlace(double latitude, double longitude, String showTxt) {
        getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("currentLat", (latitude) + "").apply();
        getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("currentLon", (longitude) + "").apply();
        TextView textViewTips = this.findViewById(R.id.textViewTips);
        textViewTips.setText(showTxt);
        startPlace = showTxt;

        if (fragmentManager.findFragmentByTag("fragment_final_index") != null) {
            View view = fragmentManager.findFragmentByTag("fragment_final_index").getView();
            if (view != null) {
                TextView startPlace = view.findViewById(R.id.startPlace);
                startPlace.setText(showTxt);
            }
        }
    }

    /**
     * Recentres at the current camaraZoomLevel rather than at a fixed zoom.
     */
    public void moveCamara(double latitude, double longitude) {
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), camaraZoomLevel));
    }

    public String getStartPlace() {
        return startPlace;
    }

    /**
     * Unlike setStartPlace, nothing is written to preferences, so the end point lasts only as long
     * as this instance.
     */
    public void setEndPlace(double latitude, double longitude, String showTxt) {
        endLat = (latitude) + "";
        endLng = (longitude) + "";
        endPlace = showTxt;
        if (fragmentManager.findFragmentByTag("fragment_final_index") != null) {
            View view = fragmentManager.findFragmentByTag("fragment_final_index").getView();
            if (view != null) {
                TextView endPlace = view.findViewById(R.id.endPlace);
                endPlace.setText(showTxt);
            }
        }
    }

    public String getEndPlace() {
        return endPlace;
    }

    /**
     * Runs from onCreate and again after a successful login. getMap is called only the first time,
     * but the UI settings, location style, camera listener and location client are applied again
     * on each run. The location style refreshes every 10000 ms, and its accuracy circle is
     * invisible because both colours have zero alpha.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mMapView.getMap();
        }
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setTiltGesturesEnabled(false);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(6);
        myLocationStyle.interval(10000);
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationEnabled(true);
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // In states "4", "7", "8", "9", "10" and "11", a camera move leaves the pickup tip
                // unchanged.
                if (orderState != null && (orderState.equals("4") || orderState.equals("7") || orderState.equals("8") || orderState.equals("9") || orderState.equals("11") || orderState.equals("10"))) {
                    return;
                }
                TextView textViewTips = findViewById(R.id.textViewTips);
                textViewTips.setText("••• 查找最佳上车点中 •••");
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Zoom is saved before the state check, so it is kept on every move.
                // camaraZoomLevel is reused by all later camera moves.
                camaraZoomLevel = cameraPosition.zoom;
                if (orderState != null && (orderState.equals("4") || orderState.equals("7") || orderState.equals("8") || orderState.equals("9") || orderState.equals("11") || orderState.equals("10"))) {
                    return;
                }

                // Outside those states, the centre becomes the stored pickup point and each
                // finished move searches for POIs around it.
                getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("currentLat", (cameraPosition.target.latitude) + "").apply();
                getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("currentLon", (cameraPosition.target.longitude) + "").apply();
                poiSearch(cameraPosition.target.latitude, cameraPosition.target.longitude);
            }
        });
        // A run after login stops the client of the run before.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
        mLocationClient = new AMapLocationClient(this);
        AMapLocationClientOption option = new AMapLocationClientOption();
        
        // A fix is used only with error code 0, a non-empty city and a country equal to the
        // literal tested below. Each such fix stores the city and the real coordinates, and only
        // the first one also moves the camera.
        mLocationClient.setLocationListener(amapLocation -> {
            if (amapLocation != null && amapLocation.getErrorCode() == 0 && amapLocation.getCity() != null && !amapLocation.getCity().equals("")){
                if (amapLocation.getCountry().equals("中国")) {
                    if (!isInitLocation) {
                        isInitLocation = true;
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()), camaraZoomLevel));
                    }
                    getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("currentCity", amapLocation.getCity()).apply();
                    getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("currentLatReal", amapLocation.getLatitude() + "").apply();
                    getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("currentLonReal", amapLocation.getLongitude() + "").apply();
                }
            }
        });
        // Mock locations are accepted, the high-accuracy mode is used and the interval is 8000 ms.
        // Stopping before starting makes the new option take effect on a client that may already
        // be running.
        option.setMockEnable(true);
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setInterval(8000);
        mLocationClient.setLocationOption(option);
        mLocationClient.stopLocation();
        mLocationClient.startLocation();
    }

    /**
     * Builds the single PoiSearch reused by every search: an empty keyword, the type filter from
     * Constants.poiSearchFilter() and 10 results per page. The search area is set for each call in
     * poiSearch.
     */
    private void initPoisearch() {
        PoiSearch.Query query = new PoiSearch.Query("", Constants.poiSearchFilter(), "");
        query.setPageSize(10);
        poiSearch = new PoiSearch(this, query);
        
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int errorCode) {
                // A failed search or an empty result falls back to reverse geocoding the stored
                // pickup point, and the markers already on the map stay.
                if (errorCode != 1000) {
                    transLatAndLngToLocation();
                    return;
                }
                if (poiResult.getPois().size() == 0) {
                    transLatAndLngToLocation();
                    return;
                }
    
                for (Marker m : markerList) {
                    m.remove();
                }
                markerList.clear();
                
                // A POI is skipped when its distance in metres to any marker already added,
                // divided by the zoom, is below 0.7. At zoom 18 the threshold is 12.6 m: a POI 10
                // m away gives 0.56 and is skipped, one 15 m away gives 0.83 and is kept. The
                // first POI is always added because the list starts empty.
                for (int i=0; i<poiResult.getPois().size(); i++) {
                    boolean isAdd = true;
                    for (int k=0; k<markerList.size(); k++) {
                        double distance = AMapUtils.calculateLineDistance(new LatLng(poiResult.getPois().get(i).getLatLonPoint().getLatitude(), poiResult.getPois().get(i).getLatLonPoint().getLongitude()), new LatLng(markerList.get(k).getPosition().latitude, markerList.get(k).getPosition().longitude));
                        distance = distance / camaraZoomLevel;
                        if (distance < 0.7) {
                            isAdd = false;
                        }
                    }
                    if (isAdd) {
                        // The label side is chosen by longitude against the first POI. At or east
                        // of it, side 0 uses the right-hand layout; west of it, side 1 uses the
                        // left-hand one. The first POI compares equal to itself, so it gets side
                        // 0.
                        if (poiResult.getPois().get(i).getLatLonPoint().getLongitude() >= poiResult.getPois().get(0).getLatLonPoint().getLongitude()) {
                            Marker marker = aMap.addMarker(new MarkerOptions().position(new LatLng(poiResult.getPois().get(i).getLatLonPoint().getLatitude(), poiResult.getPois().get(i).getLatLonPoint().getLongitude())).icon(BitmapDescriptorFactory.fromView(getMarkerView(poiResult.getPois().get(i).getTitle(), 0))));
                            markerList.add(marker);
                        } else {
                            Marker marker = aMap.addMarker(new MarkerOptions().position(new LatLng(poiResult.getPois().get(i).getLatLonPoint().getLatitude(), poiResult.getPois().get(i).getLatLonPoint().getLongitude())).icon(BitmapDescriptorFactory.fromView(getMarkerView(poiResult.getPois().get(i).getTitle(), 1))));
                            markerList.add(marker);
                        }
                    }
                }
                // The first POI becomes the pickup point: the camera centres on it, and
                // setStartPlace overwrites the stored coordinates with the POI's own.
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(poiResult.getPois().get(0).getLatLonPoint().getLatitude(), poiResult.getPois().get(0).getLatLonPoint().getLongitude()), camaraZoomLevel));
                setStartPlace(poiResult.getPois().get(0).getLatLonPoint().getLatitude(), poiResult.getPois().get(0).getLatLonPoint().getLongitude(), poiResult.getPois().get(0).getTitle());
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {

            }
        });
    }
    
    /**
     * Searches within 50 m of the given point. The result arrives in the listener set in
     * initPoisearch, so that method must have run first.
     */
    private void poiSearch(double latitude, double longitude) {
        PoiSearch.SearchBound bound = new PoiSearch.SearchBound(new LatLonPoint(latitude, longitude), 50);
        poiSearch.setBound(bound);
        poiSearch.searchPOIAsyn();
    }
    
    /**
     * Reverse geocodes the stored pickup point within 50 m. If the address has nearby POIs, the
     * first becomes the pickup point with its own coordinates. Otherwise the formatted address is
     * used with the stored coordinates. A non-1000 code leaves the pickup point unchanged.
     */
    private void transLatAndLngToLocation() {
        String currentLat = getSharedPreferences("shareData", MODE_PRIVATE).getString("currentLat", null);
        String currentLon = getSharedPreferences("shareData", MODE_PRIVATE).getString("currentLon", null);
        if (currentLat != null && currentLon != null) {
            GeocodeSearch geocodeSearch = new GeocodeSearch(this);
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int errorCode) {
                    if (errorCode == 1000) {
                        List<PoiItem> firstList = regeocodeResult.getRegeocodeAddress().getPois();
                        if (firstList.size() > 0) {
                            setStartPlace(firstList.get(0).getLatLonPoint().getLatitude(), firstList.get(0).getLatLonPoint().getLongitude(), regeocodeResult.getRegeocodeAddress().getPois().get(0).getTitle());
                        } else {
                            setStartPlace(Double.valueOf(currentLat), Double.valueOf(currentLon), regeocodeResult.getRegeocodeAddress().getFormatAddress());
                        }
                    }
                }
    
                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                    Log.d(TAG, "onGeocodeSearched: " + geocodeResult);
                }
            });
            RegeocodeQuery regeocodeQuery = new RegeocodeQuery(new LatLonPoint(Double.valueOf(currentLat), Double.valueOf(currentLon)), 50, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(regeocodeQuery);
        }
    }

    /**
     * Inflates the right- or left-hand marker layout, converts the title to full-width and removes
     * middle dots. It then pads the box by 30 px per remaining character on the side the layout
     * names. Example: "Gate 3" keeps 6 characters, so the padding is 180.
     */
    protected View getMarkerView(String text, int side) {
        View view;
        FlexboxLayout markerBox;
        TextView number;
        String halfText;
        if (side == 0) {
            view = getLayoutInflater().inflate(R.layout.activity_main_marker_right, null);
            number = view.findViewById(R.id.textViewMarker);
            markerBox = view.findViewById(R.id.markerBox);
            halfText = half2Full(text).replace("·", "");
            markerBox.setPadding(halfText.length() * 30, 0, 0, 0);
            number.setText(halfText);
        } else {
            view = getLayoutInflater().inflate(R.layout.activity_main_marker_left, null);
            number = view.findViewById(R.id.textViewMarker);
            markerBox = view.findViewById(R.id.markerBox);
            halfText = half2Full(text).replace("·", "");
            markerBox.setPadding(0, 0, halfText.length() * 30, 0);
            number.setText(halfText);
        }
        return view;
    }

    /**
     * Shifts ASCII to the full-width block: space (32) becomes U+3000 (12288), and every other
     * character below 127 is raised by 65248, so 'A' (65) becomes 65313, full-width A. Characters
     * from 127 up stay as they are, the length never changes, and null or empty input gives "".
     */
    public static String half2Full(String input) {
        if (isEmpty(input)) {
            return "";
        }
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 32) {
                c[i] = (char) 12288;
            } else if (c[i] < 127) {
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }

    /**
     * True for null or a zero-length string; a string of spaces is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
    
    /**
     * Runtime permissions exist only from API 23, so older versions skip the check.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initPermission();
        }
    }
    
    /**
     * Any missing permission triggers a request for the whole permissions array, not only the
     * missing entries.
     */
    private void initPermission() {
    
        mPermissionList.clear();
        
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(myContext, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }
        if (mPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        }
    }
    
    /**
     * Only answers to this screen's own request code are handled; a dialog opens when any result
     * is a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mRequestCode == requestCode) {
            boolean hasPermissionDismiss = false;
            for (int grantResult : grantResults) {
                // A single denial is enough to show the dialog.
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                }
            }
            if (hasPermissionDismiss) {
                showPermissionDialog();
            }
        }
    }
    
    /**
     * The dialog is built once and reused. The positive button opens this app's details page in
     * system settings; the negative button closes the dialog and finishes the activity.
     */
    private void showPermissionDialog() {
        if (mPermissionDialog == null) {
            mPermissionDialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.xiaobailogo)
                    .setTitle("温馨提示")
                    .setMessage("青鸟出行需要您的授权，前往设置？")
                    .setPositiveButton("设置", (dialog, which) -> {
                        cancelPermissionDialog();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + myContext.getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                    })
                    .setNegativeButton("关闭青鸟", (dialog, which) -> {
                        cancelPermissionDialog();
                        this.finish();
                    })
                    .create();
        }
        mPermissionDialog.show();
    }
    
    private void cancelPermissionDialog() {
        mPermissionDialog.cancel();
    }
    
    /**
     * Lays the content out under the status bar. The translucent flag is added and then cleared,
     * and on API 21 and above the app draws a transparent status-bar background itself.
     */
    private void initTrans() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        View decorView = getWindow().getDecorView();
        int option = getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(option);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
    
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always shows the toast.
     */
    private long mExitTime;
    
    /**
     * An unrepeated back press closes the open drawer first and otherwise goes to exitApp.
     * Returning true stops the default back action from finishing the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                exitApp();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Example: a press at t = 10000 ms shows the toast and stores the time. A second press at
     * 11500 is 1500 ms later, within 2000, so the activity finishes; at 12500 it is 2500 ms later,
     * so the toast shows again and the timer restarts.
     */
    private void exitApp() {
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(myContext, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }
    
    /**
     * Returns the installed versionName, or an empty string if the package lookup fails.
     */
    private String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity alive; once
     * it is gone, messages are dropped. It is built in onCreate, so it runs on the main thread.
     * Every message first hides the loading page, then each code is tested in its own if.
     */
    static class MyHandler extends Handler {
        WeakReference<FinalMainActivity> mWeakReference;

        MyHandler(FinalMainActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            FinalMainActivity activity = mWeakReference.get();
            if (activity != null) {
                activity.findViewById(R.id.loadingPage).setVisibility(View.GONE);
                // Code 4000 sets orderState from "error" and builds a new payData. It is filled in
                // two separate try blocks, so a missing key in the place group does not stop the
                // driver and fee group. Within a group, getString throws at the first missing key
                // and the rest of that group is skipped.
                if (msg.what == 4000) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        activity.orderState = jsonObject.getString("error");
                        Log.d(TAG, "handleMessage: " + jsonObject);
                        activity.payData = new HashMap<>();

                        try {
                            JSONObject jsonData = new JSONObject(jsonObject.getString("data"));
                            activity.payData.put("orderStartPlace", jsonData.getString("orderStartPlace"));
                            activity.payData.put("orderStartLat", jsonData.getString("orderStartLat"));
                            activity.payData.put("orderStartLng", jsonData.getString("orderStartLng"));
                            String orderEndPlace = jsonData.getString("orderEndPlace");
                            // The server's literal "null" end place is replaced with a placeholder
                            // label for display.
                            orderEndPlace = orderEndPlace.equals("null") ? "未设置" : orderEndPlace;
                            activity.payData.put("orderEndPlace", orderEndPlace);
                        } catch (Exception e) {
                            Log.d(TAG, "handleMessage: ");
                        }

                        try {
                            JSONObject jsonObject1 = new JSONObject(jsonObject.getString("data"));
                            activity.payData.put("orderFee", jsonObject1.getString("orderTotalPrice"));
                            activity.payData.put("orderCreateTime", jsonObject1.getString("orderCreateTime"));
                            activity.payData.put("orderEndServiceTime", jsonObject1.getString("orderEndServiceTime"));
                            activity.payData.put("driverMobile", jsonObject1.getString("driverMobile"));
                            activity.payData.put("driverCarImg", jsonObject1.getString("driverCarImg"));
                            activity.payData.put("driverName", jsonObject1.getString("driverName"));
                            activity.payData.put("orderStatus", jsonObject1.getString("orderStatus"));
                            activity.payData.put("driverCarNumber", jsonObject1.getString("driverCarNumber"));
                            activity.payData.put("orderNumber", jsonObject1.getString("orderNumber"));
                            activity.payData.put("orderCurrentLat", jsonObject1.getString("orderCurrentLat"));
                            activity.payData.put("orderCurrentLng", jsonObject1.getString("orderCurrentLng"));
                            // Coupon and discount fields are read only in state "7"; in any other
                            // state they are absent, and the payment requests take their plain
                            // endpoints.
                            if (activity.orderState.equals("7")) {
                                activity.payData.put("couponIsSelect", jsonObject1.getString("couponIsSelect"));
                                activity.payData.put("couponTotal", jsonObject1.getString("couponTotal"));
                                activity.payData.put("orderTotalPriceDis", jsonObject1.getString("orderTotalPriceDis"));
                                activity.payData.put("orderDisMoney", jsonObject1.getString("orderDisMoney"));
                                activity.payData.put("couponId", jsonObject1.getString("couponId"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // States "4" and "7" get a title entry for the pay fragments to display.
                        if (activity.orderState.equals("4")) {
                            activity.payData.put("title", "请支付空驶费");
                        }
                        if (activity.orderState.equals("7")) {
                            activity.payData.put("title", "行程结束，请支付订单");
                        }
                        // Runs only after payData is fully rebuilt, so every checkView branch
                        // reads this reply's values.
                        activity.checkView(activity);
                    } catch (JSONException e) {

                    }
                }

                // Code 8800 copies the reply's signed fields into a PayReq and sends it through
                // the API object registered in onCreate.
                if (msg.what == 8800) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        Log.d(TAG, "handleMessage 微信支付: " + jsonObject);
                        PayReq request = new PayReq();
                        request.appId = jsonObject.getString("appid");
                        request.partnerId = jsonObject.getString("partnerid");
                        request.prepayId = jsonObject.getString("prepayid");
                        request.nonceStr = jsonObject.getString("noncestr");
                        request.timeStamp = jsonObject.getString("timestamp");
                        request.packageValue = jsonObject.getString("package");
                        request.sign = jsonObject.getString("sign");
                        activity.api.sendReq(request);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }

                if (msg.what == 8801) {
                    Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                }

                // Code 8000: an "error" of "44" sends the user to login. Otherwise the "msg" field
                // is the order string passed to alipay.
                if (msg.what == 8000) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        String error = jsonObject.getString("error");
                        Log.d(TAG, "handleMessage alipay: " + jsonObject);

                        if (error.equals("44")) {
                            activity.goLogin();
                            return;
                        }
                        String orderInfo = jsonObject.getString("msg");
                        activity.alipay(orderInfo);
                    } catch (JSONException e) {
                        Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }

                // Code 4080: when the query answers "7", the dialog quotes the "cancelFee" field;
                // any other answer gets a plain confirmation. In both cases, confirming calls
                // cancelOrder(1), dismissing does nothing, and back cannot close the dialog.
                if (msg.what == 4080) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        Log.d(TAG, "handleMessage 取消订单前的查询: " + jsonObject);
                        String error = jsonObject.getString("error");
                        if (error.equals("44")) {
                            activity.goLogin();
                            return;
                        }
                        if (error.equals("7")) {
                            String cancelFee = jsonObject.getString("cancelFee");
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setIcon(R.drawable.xiaobailogo);
                            builder.setTitle("温馨提示");
                            builder.setMessage("此时取消需要支付空驶费 " + cancelFee + "，确定取消？");
                            builder.setPositiveButton("确定", (dialog, which) -> activity.cancelOrder(1));
                            builder.setNegativeButton("取消", (dialog, which) -> {

                            });
                            builder.create();
                            builder.setCancelable(false);
                            builder.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setIcon(R.drawable.xiaobailogo);
                            builder.setTitle("温馨提示");
                            builder.setMessage("确定取消？");
                            builder.setPositiveButton("确定", (dialog, which) -> activity.cancelOrder(1));
                            builder.setNegativeButton("取消", (dialog, which) -> {

                            });
                            builder.create();
                            builder.setCancelable(false);
                            builder.show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }

                if (msg.what == 4081) {
                    Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                }

                if (msg.what == 4070) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        Log.d(TAG, "handleMessage 确认取消订单: " + jsonObject);
                        String error = jsonObject.getString("error");
                        if (error.equals("44")) {
                            activity.goLogin();
                            return;
                        }
                        // Clearing isRePoiSearched lets rePoiSearch run once more, so the pickup
                        // markers are rebuilt around the stored point. The order state is then
                        // polled again.
                        activity.isRePoiSearched = false;
                        activity.rePoiSearch();
                        activity.initCheck();
                    } catch (JSONException e) {
                        Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }

                if (msg.what == 4071) {
                    Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                }

                // Code 4040: "3" and "5" show toasts. "4" and "0" open the code-entry step handled
                // below.
                if (msg.what == 4040) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        Log.d(TAG, "handleMessage 获取短信: " + jsonObject);
                        String error = jsonObject.getString("error");
                        if (error.equals("3")) {
                            Toast.makeText(activity, "帐号不存在", Toast.LENGTH_SHORT).show();
                        }
                        // Both "4" and "0" lead to the code-entry step. The step-2 fragment
                        // replaces the one in myFrameLayout1, and restTime is stored in the
                        // static field.
                        if (error.equals("4") || error.equals("0")) {
                            JSONObject jsonObjectData = new JSONObject(jsonObject.getString("data"));
                            String rest = jsonObjectData.getString("restTime");
                            activity.restTime = Integer.valueOf(rest);
                            if (activity.fragmentManager != null) {
                                activity.fragmentManager.beginTransaction().replace(R.id.myFrameLayout1, new FinalFragmentLoginStep2(), "fragment_final_login_step2").commit();
                            }
                        }
                        if (error.equals("5")) {
                            Toast.makeText(activity, "短信发送失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }

                if (msg.what == 4041) {
                    Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                }

                // Code 4010: "6" and the codes listed below show toasts. On "0", initMap runs
                // again, the token is stored, the index fragment is installed and the hidden login
                // container is given a blank fragment. Then the order state is polled straight
                // away.
                if (msg.what == 4010) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        Log.d(TAG, "handleMessage 登录: " + jsonObject.optString("error"));
                        String error = jsonObject.getString("error");
                        if (error.equals("6")) {
                            Toast.makeText(activity, "帐号不存在", Toast.LENGTH_SHORT).show();
                        }
                        if (error.equals("7") || error.equals("8") || error.equals("9") || error.equals("10") || error.equals("1")) {
                            Toast.makeText(activity, "验证码不正确", Toast.LENGTH_SHORT).show();
                        }
                        if (error.equals("0")) {
                            activity.initMap();
                            JSONObject jsonObjectData = new JSONObject(jsonObject.getString("data"));
                            String token = jsonObjectData.getString("token");
                            activity.getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("token", token).apply();
                            if (activity.fragmentManager != null) {
                                //切记每次判断是否为空
                                activity.fragmentManager.beginTransaction().replace(R.id.myFrameLayout, new FinalFragmentIndex(), "fragment_final_index").commit();
                                activity.findViewById(R.id.myFrameLayout1).setVisibility(View.GONE);
                                activity.fragmentManager.beginTransaction().replace(R.id.myFrameLayout1, new BlankFragment(), "fragment_empty").commit();
                                activity.initCheck();
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }

                if (msg.what == 4011) {
                    Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                }

                if (msg.what == 4050) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        Log.d(TAG, "handleMessage 叫车: " + jsonObject);
                        String error = jsonObject.getString("error");
                        if (error.equals("44")) {
                            activity.goLogin();
                            return;
                        }
                        // New order accepted, so the waiting counter restarts from 0. Because
                        // time_counter is now set, the "11" branch of checkView will not install
                        // its own listener, so this one stays in effect. Like that one, it stores
                        // counterTimeInt and lastWaitingTime.
                        if (error.equals("0")) {
                            activity.initCheck();
                            activity.time_counter = activity.findViewById(R.id.time_counter);
                            activity.counterTimeInt = 0;
                            activity.time_counter.setBase(SystemClock.elapsedRealtime());
                            activity.time_counter.setOnChronometerTickListener(chronometer -> {
                                activity.counterTimeInt += 1;
                                activity.time_counter.setText(activity.formatMiss(activity.counterTimeInt));
                                activity.getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("counterTimeInt", activity.counterTimeInt + "").apply();
                                activity.getSharedPreferences("shareData", MODE_PRIVATE).edit().putString("lastWaitingTime", SystemClock.elapsedRealtime() + "").apply();
                            });
                            activity.time_counter.start();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }

                if (msg.what == 4051) {
                    Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                }

                // Code 1500 compares the local versionName with the "version" of the MARKETPAKAGE
                // object, both parsed as doubles. Example: local "1.2" against remote "1.3" opens
                // the dialog. Confirming opens a market view intent with the "scheme" value as the
                // package id.
                if (msg.what == 1500) {
                    String v = activity.getVerName(activity);
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        JSONObject oppo = new JSONObject(jsonObject.getString(MARKETPAKAGE));
                        double newVersion = Double.valueOf(oppo.getString("version"));
                        double localVersion = Double.valueOf(v);
                        if (localVersion < newVersion) {
                            String packName = oppo.getString("scheme");
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setIcon(R.drawable.xiaobailogo);
                            builder.setTitle("温馨提示");
                            builder.setMessage("有新的版本更新，确定更新?");
                            builder.setNegativeButton("取消", (dialog, which) -> {

                            });
                            builder.setPositiveButton("确定", (dialog, which) -> {
                                Intent intent =new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id="+packName));
                                activity.startActivity(intent);
                            });
                            builder.create();
                            builder.setCancelable(false);
                            builder.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
