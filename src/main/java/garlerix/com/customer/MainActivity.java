/*
 * Main booking screen for a ride-hailing customer: an AMap map, a three-tab booking panel, a
 * nearby-car list, a side drawer and order polling. When the camera stops, the map centre goes
 * through a 50 m POI search, with a reverse geocode as fallback, and the result becomes the pickup
 * point. createOrder posts one of three order types chosen by the tab. On resume it checks for an
 * open order, then polls every 3 seconds for order data that a broadcast receiver caches from a
 * location service; the shared handler then redirects to login, the trip screen or order detail.
 */
package garlerix.com.customer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.android.flexbox.FlexboxLayout;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garlerix.com.customer.tomtool.TomAjax;
import garlerix.com.customer.tomtool.TomException;
import garlerix.com.customer.tomtool.TomGotoWithAnmi;
import garlerix.com.customer.tomtool.TomMyhandler;
import garlerix.com.customer.tomtool.TomMyhandlerListener;
import garlerix.com.customer.tomtool.TomSetScreen;

/**
 * Implements the click, text-watcher and drawer-menu callbacks itself, so one onClick routes by
 * view id and the text watcher only ever serves the mobile number field.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener , TextWatcher , NavigationView.OnNavigationItemSelectedListener{
    private String TAG="MainActivity";
    private Activity mActivity;
    /**
     * Guards against opening the trip screen twice while the 3-second poll keeps delivering the
     * same order state; onResume resets it.
     */
    private boolean isOpenningMain2=false;
    /**
     * Same guard as isOpenningMain2, for the order-detail redirect.
     */
    private boolean isOpenningDetail=false;
    private MapView mMapView;
    private AMap aMap;
    /**
     * 0, 1 or 2, set from the selected tab's label; it picks the validation branch and endpoint in
     * createOrder.
     */
    private int orderType=0;
    /**
     * Zoom reused for every programmatic camera move and as the divisor in marker spacing; it is
     * updated each time the camera stops.
     */
    private float camaraZoomLevel=18f;
    /**
     * Ensures only the first usable location fix moves the camera, so later fixes do not pull the
     * map away from where the user dragged it.
     */
    private boolean isInitLocation=false;
    private PoiSearch poiSearch;
    private AMapLocationClient mLocationClient;
    private List<Marker> markerList = new ArrayList<>();
    /**
     * True while a POI search is in flight; doPoiSearch drops new requests until onPoiSearched
     * clears it.
     */
    private boolean isDoPoiSearching;
    private String startPlace="";
    private String endPlace;
    /**
     * Coordinates of 0 mean "not chosen yet" for createOrder's checks, so a point exactly at 0
     * latitude or longitude counts as unset.
     */
    private double startLat=0;
    private double startLng=0;
    private double endLat=0;
    private double endLng=0;
    /**
     * A separate pickup/destination set for the third tab, so booking for someone else does not
     * overwrite the user's own points.
     */
    private String startPlace2="";
    private String endPlace2;
    private double startLat2=0;
    private double startLng2=0;
    private double endLat2=0;
    private double endLng2=0;
    private List<MainActivityDriverData> myList;
    private MainActivityDriverListAdapter mainActivityDriverListAdapter;
    /**
     * Car picked from the nearby list; reset to null on each new search so an order cannot
     * reference a car from an older list.
     */
    private String carId;
    /**
     * "1" while a place-search screen is opening, blocking double taps on the place fields;
     * onResume puts it back to "0".
     */
    private String isStartingActivity="0";
    private  MyServiceConn conn;
    private Disposable subscribe;
    private TomMyhandler tomMyhandler;
    /**
     * Latest order JSON string from the broadcast; it stays set until another broadcast replaces
     * it, so every poll tick forwards it again.
     */
    private String orderDataFromService;
    private MyContentReceiver myContentReceiver;

    /**
     * Setup order matters: the MapView must get onCreate before initMap asks it for its map, and
     * the tab, list and listener setup needs the content view to be set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mActivity=this;
        new TomSetScreen().setTransparent(mActivity,false,true);
        mMapView = (MapView) findViewById(R.id.mMapView);
        mMapView.onCreate(savedInstanceState);
        initMap();
        initTabLayout();
        initPoisearch();
        initLocation();
        initClickListener();
        initList();
        // Writes the server base address into shareData on every creation, using the siteUrl
        // system property if present and a default otherwise.
        getSharedPreferences("shareData",MODE_PRIVATE).edit().putString("siteUrl",System.getProperty("siteUrl","https://app.example")).apply();
        //返回 44登录 4-7进行中订单 2、3订单详情
        tomMyhandler = new TomMyhandler(mActivity, new TomMyhandlerListener() {
            @Override
            public void success(JSONObject data) {

                // Shared handler used by both checkOrder and the 3-second poll. Only one error
                // code can match per response; codes 4 to 7 all redirect to the trip screen, and 2
                // or 3 go to order detail.
                try {
                    String error = data.getString("error");
                    if(error.equals("44")){
                        goLogin();
                    }
                    if(error.equals("7")){
                        // Returning here skips the rest of the response, so repeated poll ticks
                        // cannot stack several trip screens.
                        if(isOpenningMain2){return;}
                        isOpenningMain2 = true;
                        TomGotoWithAnmi tomGotoWithAnmi = new TomGotoWithAnmi();
                        tomGotoWithAnmi.redirect(mActivity,Main2Activity.class);
                    }
                    if(error.equals("6")){
                        if(isOpenningMain2){return;}
                        isOpenningMain2 = true;
                        TomGotoWithAnmi tomGotoWithAnmi = new TomGotoWithAnmi();
                        tomGotoWithAnmi.redirect(mActivity,Main2Activity.class);
                    }
                    if(error.equals("5")){
                        if(isOpenningMain2){return;}
                        isOpenningMain2 = true;
                        TomGotoWithAnmi tomGotoWithAnmi = new TomGotoWithAnmi();
                        tomGotoWithAnmi.redirect(mActivity,Main2Activity.class);
                    }
                    if(error.equals("4")){
                        if(isOpenningMain2){return;}
                        isOpenningMain2 = true;
                        TomGotoWithAnmi tomGotoWithAnmi = new TomGotoWithAnmi();
                        tomGotoWithAnmi.redirect(mActivity,Main2Activity.class);
                    }
                    // The nested "data" field is itself a JSON string, so it is parsed a second
                    // time to read orderNumber.
                    if(error.equals("3") || error.equals("2")){

                        if(isOpenningDetail){return;}
                        isOpenningDetail=true;

                        JSONObject jsondata = new JSONObject(data.getString("data"));
                        String orderNumber = jsondata.getString("orderNumber");
                        // Both values are stored before the redirect so the detail screen can read
                        // the order number and know it came from this screen.
                        getSharedPreferences("shareData",MODE_PRIVATE).edit().putString("orderDetailNumber",orderNumber).apply();//保存单号
                        getSharedPreferences("shareData",MODE_PRIVATE).edit().putString("isFromMain","1").apply();
                        TomGotoWithAnmi tomGotoWithAnmi = new TomGotoWithAnmi();
                        tomGotoWithAnmi.redirect(mActivity,OrderDetailActivity.class);
                    }

                } catch (JSONException e) {
                    // A malformed response, or one missing any key read above, ends here with a
                    // generic network toast.
                    e.printStackTrace();
                    new TomException().toastNetWorkWrong(mActivity);
                }

            }

            // Transport errors on the order check are ignored, so a failed poll stays silent and
            // the next tick simply tries again.
            @Override
            public void error() {
            }
        });

        // Started as well as bound, so the service keeps running when onDestroy unbinds it.
        Intent serviceIntent = new Intent(MainActivity.this,GarleRixLocationService.class);
        startService(serviceIntent);

        doRegisterReceiver();

    }




    /**
     * Binds to the location service and listens for order broadcasts; onDestroy undoes both, so
     * this must run exactly once per creation.
     */
    private void doRegisterReceiver() {

        conn = new MyServiceConn();
        Intent serviceIntent = new Intent(MainActivity.this,GarleRixLocationService.class);
        bindService(serviceIntent,conn, Context.BIND_AUTO_CREATE);

        myContentReceiver = new MyContentReceiver();
        IntentFilter intentFilter = new IntentFilter("garlerix.com.customer");
        // The permission argument means only senders holding that permission can deliver to this
        // receiver.
        MainActivity.this.registerReceiver(myContentReceiver,intentFilter,"garlerix.com.customer.permission.ORDER_DATA",null);

    }

    public class MyContentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only caches the order string; delivery to the handler happens on the next tick of
            // the poll started in onResume.
            orderDataFromService = intent.getStringExtra("orderData");
            if(orderDataFromService != null){
                Message message = new Message();
                message.what = 200;
                message.obj = orderDataFromService;
            }
        }
    }

    /**
     * Both callbacks are empty; the instance is kept so the same connection can be passed to
     * unbindService.
     */
    public class MyServiceConn implements ServiceConnection{

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {}

        @Override
        public void onServiceDisconnected(ComponentName componentName) {}

    }

    /**
     * The adapter shares myList, so selection flags set on the items show up after setData
     * refreshes the view.
     */
    private void initList() {
        mainActivityDriverListAdapter = new MainActivityDriverListAdapter(mActivity,R.id.bottomContentBoxInner1);
        myList = new ArrayList<>();
        mainActivityDriverListAdapter.setData(myList);
        ListView driverListView=(ListView)findViewById(R.id.bottomContentBoxInner1List);
        driverListView.setAdapter(mainActivityDriverListAdapter);
        driverListView.setOnItemClickListener((parent, view, position, id) -> {
            // Single selection: every item is cleared before the tapped one is marked. The car id
            // is kept for the nearby-car order.
            for (int i = 0; i < myList.size(); i++) {
                myList.get(i).setSelected(false);
            }
            myList.get(position).setSelected(true);
            carId = myList.get(position).getCarId();
            mainActivityDriverListAdapter.setData(myList);
        });
    }

    /**
     * Needs the device's real position, read from the currentLatReal/currentLonReal keys rather
     * than the map-centre keys; without them it only shows a wait toast.
     */
    private void searchNearBy(){
        String currentLatReal = getSharedPreferences("shareData",MODE_PRIVATE).getString("currentLatReal",null);
        String currentLonReal = getSharedPreferences("shareData",MODE_PRIVATE).getString("currentLonReal",null);

        if(currentLatReal == null || currentLonReal == null){
            new TomException().toastNetMessage(mActivity,"请等待定位完成");
            return;
        }

        // Shows the loading state and clears the list before the request, so stale cars are not
        // visible while it runs.
        new TomException().showLoading(mActivity);
        findViewById(R.id.listNodataLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.listNodataTips).setVisibility(View.GONE);
        mainActivityDriverListAdapter.setData(new ArrayList<>());

        Map<String,String> maps = new HashMap<>();
        maps.put("lat",currentLatReal);
        maps.put("lng",currentLonReal);
        carId = null;

        new TomAjax().post(maps, mActivity,"/SearchNearBy", new TomMyhandler(mActivity, new TomMyhandlerListener() {
            @Override
            public void success(JSONObject data) {

                try{

                    String error = data.getString("error");

                    if(error.equals("44")){
                        goLogin(); return;
                    }

                    // Only code 0 is parsed; for any other code besides 44 the list stays cleared
                    // and the loading indicator stays visible.
                    if(error.equals("0")){
                        JSONArray jsonArray = new JSONArray(data.getString("data"));
                        List<MainActivityDriverData> list = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonInner = jsonArray.getJSONObject(i);
                            MainActivityDriverData mainActivityDriverData = new MainActivityDriverData();
                            mainActivityDriverData.setCarId(jsonInner.getString("carId"));
                            mainActivityDriverData.setCarImg(jsonInner.getString("carImg"));
                            mainActivityDriverData.setCarNumber(jsonInner.getString("carNumber"));
                            mainActivityDriverData.setDriverName(jsonInner.getString("driverName"));
                            // Units are appended for display, e.g. distance "350" becomes "350 米"
                            // and duration "90" becomes "90秒".
                            mainActivityDriverData.setDistance(jsonInner.getString("distance")+" 米");
                            mainActivityDriverData.setDuration(jsonInner.getString("duration")+"秒");

                            list.add(mainActivityDriverData);
                        }

                        // myList is replaced, not filled, so the item click handler indexes the
                        // new list; when it is empty the adapter keeps the empty list set before
                        // the request.
                        myList = list;

                        if(myList.size() > 0){
                            mainActivityDriverListAdapter.setData(myList);
                            findViewById(R.id.listNodataTips).setVisibility(View.GONE);
                            findViewById(R.id.listNodataLoading).setVisibility(View.GONE);
                            findViewById(R.id.bottomContentBoxInner1List).setVisibility(View.VISIBLE);
                        }else{
                            findViewById(R.id.listNodataTips).setVisibility(View.VISIBLE);
                            findViewById(R.id.listNodataLoading).setVisibility(View.GONE);
                            findViewById(R.id.bottomContentBoxInner1List).setVisibility(View.GONE);
                        }

                    }

                }catch (JSONException e){
                    e.printStackTrace();
                    new TomException().toastNetWorkWrong(mActivity);
                }

            }

            @Override
            public void error() {
                new TomException().toastNetWorkWrong(mActivity);
            }
        }));

    }

    /**
     * Builds the order request according to orderType; each branch checks its own fields and
     * returns before any request on the first failure.
     */
    private void createOrder() {
        Map<String,String> maps = new HashMap<>();
        String postUrl = "/orderNew";

        //订单节点
        if(orderType == 0){

            // Pickup is required; zero coordinates mean no place was ever set through the POI
            // search, reverse geocode or place picker.
            if(startPlace == null || startLat == 0 || startLng == 0){
                new TomException().toastNetMessage(mActivity,"请选择出发点");
                return;
            }else{
                maps.put("startLat",startLat+"");
                maps.put("startLng",startLng+"");
                maps.put("startPlace",startPlace);
            }

            // Destination is optional; it is sent if any of its three fields is set, but it is
            // rejected when its coordinates exactly equal the pickup.
            if(endPlace != null || endLat != 0 || endLng != 0){
                if(endLat == startLat && endLng == startLng){
                    new TomException().toastNetMessage(mActivity,"起点与终点不能一致");
                    return;
                }
                maps.put("endLat",endLat+"");
                maps.put("endLng",endLng+"");
                maps.put("endPlace",endPlace);
            }
        }

        //附近车辆节点
        if(orderType == 1){
            // The nearby-car order sends only the pickup coordinates and the chosen carId, without
            // place names.
            postUrl = "/orderNearBy";
            if(startLat == 0 || startLng == 0){
                new TomException().toastNetMessage(mActivity,"请选择出发点");
                return;
            }

            if(carId == null){
                new TomException().toastNetMessage(mActivity,"请选择车辆");
                return;
            }

            maps.put("lat",startLat+"");
            maps.put("lng",startLng+"");
            maps.put("carId",carId+"");

        }

        if(orderType == 2){
            // Booking for another person uses the second pickup/destination set plus a mobile
            // number that must pass checkMobile.
            postUrl = "/orderByAnother";
            if(startPlace2 == null || startLat2 == 0 || startLng2 == 0){
                new TomException().toastNetMessage(mActivity,"请选择出发点");
                return;
            }

            String moblieEditText = ((EditText)findViewById(R.id.editTextMobile)).getText().toString();
            if(!checkMobile(moblieEditText)){
                new TomException().toastNetMessage(mActivity,"请输入正确的手机号码");
                return;
            }else{
                maps.put("mobile",moblieEditText);
            }

            maps.put("startLat",startLat2+"");
            maps.put("startLng",startLng2+"");
            maps.put("startPlace",startPlace2);

            if(endPlace2 != null || endLat2 != 0 || endLng2 != 0){
                if(endLat2 == startLat2 && endLng2 == startLng2){
                    new TomException().toastNetMessage(mActivity,"起点与终点不能一致");
                    return;
                }
                maps.put("endLat",endLat2+"");
                maps.put("endLng",endLng2+"");
                maps.put("endPlace",endPlace2);
            }

        }

        // Disabled until a success or error callback re-enables it, so repeated taps cannot post
        // duplicate orders.
        Button buttonCall = (Button)findViewById(R.id.buttonCall);
        buttonCall.setEnabled(false);

        new TomAjax().post(maps, mActivity, postUrl, new TomMyhandler(mActivity, new TomMyhandlerListener() {
            @Override
            public void success(JSONObject data) {
                buttonCall.setEnabled(true);
                try {
                    String error = data.getString("error");
                    if(error.equals("44")){
                        goLogin();
                        return;
                    }

                    // "msg" is read for every non-44 response, so a response without it goes to
                    // the catch branch and shows the network toast.
                    String errormsg = data.getString("msg");

                    if(error.equals("1")){
                        new TomException().toastNetMessage(mActivity,errormsg);
                    }

                    // On success the trip screen opens; any other code besides 1 and 44 shows
                    // nothing.
                    if(error.equals("0")){
                        TomGotoWithAnmi tomGotoWithAnmi = new TomGotoWithAnmi();
                        tomGotoWithAnmi.start(mActivity,Main2Activity.class);
                    }

                } catch (JSONException e) {
                    new TomException().toastNetWorkWrong(mActivity);
                }
            }

            @Override
            public void error() {
                buttonCall.setEnabled(true);
                new TomException().toastNetWorkWrong(mActivity);
            }
        }));
    }



    /**
     * Accepts exactly 11 digits whose first two are 13 to 19; a number starting 12, or one with 10
     * digits, fails.
     */
    private boolean checkMobile(String mobile){
        Pattern pattern = Pattern.compile("^(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$");
        Matcher matcher = pattern.matcher(mobile);
        return matcher.matches();
    }

    private void goLogin(){
        TomGotoWithAnmi tomGotoWithAnmi = new TomGotoWithAnmi();
        tomGotoWithAnmi.redirect(mActivity,LoginActivity.class);
    }

    /**
     * Stops the 3-second order poll. It is called from both onPause and onDestroy, and the check
     * keeps the second call harmless.
     */
    private void cancelCheck(){
        if(subscribe != null && !subscribe.isDisposed()){
            subscribe.dispose();
        }
    }



    /**
     * All listed views share the activity's onClick, which tells them apart by id.
     */
    private void initClickListener() {
        findViewById(R.id.startPlace).setOnClickListener(this);
        findViewById(R.id.endPlace).setOnClickListener(this);
        findViewById(R.id.imageViewUser).setOnClickListener(this);
        findViewById(R.id.imageViewLocation).setOnClickListener(this);
        findViewById(R.id.buttonCall).setOnClickListener(this);
        findViewById(R.id.listNodataTips).setOnClickListener(this);

        findViewById(R.id.startPlace2).setOnClickListener(this);
        findViewById(R.id.endPlace2).setOnClickListener(this);
        findViewById(R.id.textViewMobile).setOnClickListener(this);
        findViewById(R.id.mobileConfirm).setOnClickListener(this);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemTextColor(getBaseContext().getResources().getColorStateList(R.color.navigation_menu_item_color));
    }



    /**
     * The tabs are recognised by their label text, so changing a label here also requires changing
     * the matching test below.
     */
    private void initTabLayout() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.myTabLayout);
        String[] tableText = {"快速叫车","附近车辆","代客叫车"};
        for (String aTableText : tableText) {
            tabLayout.addTab(tabLayout.newTab().setText(aTableText));
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String text = String.valueOf(tab.getText());

                // All three panels are hidden first so exactly one is shown after the label match.
                findViewById(R.id.bottomContentBoxInner0).setVisibility(View.GONE);
                findViewById(R.id.bottomContentBoxInner1).setVisibility(View.GONE);
                findViewById(R.id.bottomContentBoxInner2).setVisibility(View.GONE);

                //快速叫车
                if(text.equals("快速叫车")){
                    // The quick-call and nearby tabs hide the mobile number helper; the third tab
                    // leaves it as it was.
                    orderType = 0;
                    findViewById(R.id.bottomContentBoxInner0).setVisibility(View.VISIBLE);
                    findViewById(R.id.mobileHelperBox).setVisibility(View.GONE);
                }

                //附近车辆
                if(text.equals("附近车辆")){
                    // Switching to the nearby tab always runs a fresh search, which also clears
                    // the chosen car.
                    orderType = 1;
                    findViewById(R.id.bottomContentBoxInner1).setVisibility(View.VISIBLE);
                    findViewById(R.id.mobileHelperBox).setVisibility(View.GONE);

                    searchNearBy();
                }

                //代客叫车
                if(text.equals("代客叫车")){
                    orderType = 2;
                    findViewById(R.id.bottomContentBoxInner2).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


    }

    /**
     * On every return to this screen the nearby list and open-order check are refreshed, and the
     * navigation guards are reset so redirects and pickers work again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        searchNearBy();
        checkOrder();
        isOpenningMain2 = false;
        isOpenningDetail = false;
        isStartingActivity="0";

        //这里处理定时请求，用到了rxjava
        subscribe = Observable.interval(0, 3, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe( (value) -> {
                    // interval(0, 3) fires at once and then every 3 seconds on an io thread; each
                    // tick forwards the cached broadcast data until onPause disposes it.
                    checkOrderByService(tomMyhandler);
                });
    }


    //从广播中读数据
    private void checkOrderByService(TomMyhandler tomMyhandler) {
        // Wraps the cached order JSON in a message with what = 200 and sends it to the handler
        // passed in, the same one that receives checkOrder responses.
        if(orderDataFromService != null){
            Message message = new Message();
            message.what = 200;
            message.obj = orderDataFromService;
            tomMyhandler.sendMessage(message);
        }
    }


    /**
     * Sends the last map-centre position stored by onCameraChangeFinish, or empty strings if the
     * camera has not settled yet.
     */
    private void checkOrder(){
        Map<String,String> maps = new HashMap<>();
        String currentLat = getSharedPreferences("shareData",MODE_PRIVATE).getString("currentLat",null);
        String currentLon = getSharedPreferences("shareData",MODE_PRIVATE).getString("currentLon",null);

        if(currentLat == null){currentLat = "";}
        if(currentLon == null){currentLon = "";}
        maps.put("currentLat",currentLat);
        maps.put("currentLon",currentLon);

        new TomAjax().post(maps, mActivity,"/checkOrderNew", tomMyhandler);
    }

    /**
     * Stops the poll in onPause so no order redirects fire while another screen is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        cancelCheck();
    }

    /**
     * Tears down what onCreate set up: map, location client, service binding, receiver and poll.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        mLocationClient.stopLocation();
        unbindService(conn);
        unregisterReceiver(myContentReceiver);
        cancelCheck();
    }

    /**
     * Forwards saved state to the map view, which the map SDK expects alongside the other
     * lifecycle calls.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }


    ///////////////////////////////地图代码//////////////////////////////////////////////////////////////

    private void initMap() {
        // The map is fetched once and reused; later calls keep the existing instance.
        if (aMap == null) {
            aMap = mMapView.getMap();
        }

        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setTiltGesturesEnabled(false);

        // 自定义定位蓝点样式
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // The location dot refreshes every 10000 ms; a transparent stroke and fill hide the
        // accuracy circle around it.
        myLocationStyle.myLocationType(6);
        myLocationStyle.interval(10000);
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
        aMap.setMyLocationStyle(myLocationStyle);
        // 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
        aMap.setMyLocationEnabled(true);

        // While the camera moves, the tip shows a searching message; when it stops, the new centre
        // is stored and searched.
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                TextView textViewTips = (TextView) findViewById(R.id.textViewTips);
                textViewTips.setText("••• 查找最佳上车点中 •••");
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {

                // The final zoom is kept so later camera moves and marker spacing use what the
                // user last chose.
                float zoom = cameraPosition.zoom;
                double lat = cameraPosition.target.latitude;
                double lng = cameraPosition.target.longitude;

                camaraZoomLevel = zoom;

                //记录当前屏幕中点
                getSharedPreferences("shareData",MODE_PRIVATE).edit().putString("currentLat",lat+"").apply();
                // The centre is stored as text in shareData; checkOrder and
                // transLatAndLngToLocation read these keys back.
                getSharedPreferences("shareData",MODE_PRIVATE).edit().putString("currentLon",lng+"").apply();

                doPoiSearch(lat,lng);
            }
        });

    }

    /**
     * Fixes arrive every 8000 ms in high-accuracy mode; only the first one with a non-empty city
     * in "中国" recentres the map.
     */
    private void initLocation() {

        mLocationClient = new AMapLocationClient(this);
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();

        mLocationClient.setLocationListener(aMapLocation -> {

            if (aMapLocation != null) {

                if (aMapLocation.getErrorCode() == 0) {
                    if (aMapLocation.getCity() != null && !aMapLocation.getCity().equals("") ) {
                        // isInitLocation is set before moving so later fixes, including ones
                        // before the camera settles, are ignored.
                        if (aMapLocation.getCountry().equals("中国") && !isInitLocation) {
                            isInitLocation = true;

                            double latitude = aMapLocation.getLatitude();
                            double longitude = aMapLocation.getLongitude();
                            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude), camaraZoomLevel));
                        }
                    }
                }
            }
        });
        mLocationOption.setMockEnable(true);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setInterval(8000);
        mLocationClient.setLocationOption(mLocationOption);
        // Stopping before starting makes the start apply the options just set.
        mLocationClient.stopLocation();
        mLocationClient.startLocation();
    }

    /**
     * One PoiSearch is reused for every lookup: an empty keyword, the category filter from
     * Constants and up to 10 results, with the bound changed per search in doPoiSearch.
     */
    private void initPoisearch() {
        PoiSearch.Query query = new PoiSearch.Query("", Constants.poiSearchFilter(),"");
        query.setPageSize(10);
        poiSearch = new PoiSearch(mActivity,query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int i) {

                // Cleared first, on every path, so the next camera stop can start a new search
                // even if this one fails.
                isDoPoiSearching = false;

                // Any result code other than 1000, or a result with no POIs, falls back to reverse
                // geocoding the stored centre.
                if(i != 1000){
                    transLatAndLngToLocation();
                    return;
                }

                if(poiResult.getPois().size() == 0){
                    transLatAndLngToLocation();
                    return;
                }



                //清除所有标记点
                for (Marker marker : markerList) {
                    marker.remove();
                }
                markerList.clear();

                // Markers too close on screen are thinned: a POI is skipped when it lies within
                // 0.7 metres per zoom unit of a marker already placed, e.g. 12.6 m at zoom 18.
                for(int m=0;m<poiResult.getPois().size();m++){
                    boolean needAddMarker  = true;

                    for(int mm=0;mm<markerList.size();mm++){
                        // Only markers added earlier in this same loop are compared, since the
                        // list was cleared above.
                        float distance = AMapUtils.calculateLineDistance(new LatLng(poiResult.getPois().get(m).getLatLonPoint().getLatitude(),poiResult.getPois().get(m).getLatLonPoint().getLongitude()),new LatLng(markerList.get(mm).getPosition().latitude,markerList.get(mm).getPosition().longitude));
                        if(distance/camaraZoomLevel < 0.7){
                            needAddMarker = false;
                        }
                    }

                    // POIs at or east of the first result get the right-hand label and the rest
                    // the left-hand one; the first POI itself is always drawn on the right.
                    if(needAddMarker){

                        //添加标记点
                        if(poiResult.getPois().get(m).getLatLonPoint().getLongitude() >= poiResult.getPois().get(0).getLatLonPoint().getLongitude()){
                            //在右边
                            Marker marker = aMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(poiResult.getPois().get(m).getLatLonPoint().getLatitude(),poiResult.getPois().get(m).getLatLonPoint().getLongitude()))
                                    .icon(BitmapDescriptorFactory.fromView(getMarkerView(poiResult.getPois().get(m).getTitle(),0))));
                            markerList.add(marker);
                        }else{
                            //在左边
                            Marker marker = aMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(poiResult.getPois().get(m).getLatLonPoint().getLatitude(),poiResult.getPois().get(m).getLatLonPoint().getLongitude()))
                                    .icon(BitmapDescriptorFactory.fromView(getMarkerView(poiResult.getPois().get(m).getTitle(),1))));
                            markerList.add(marker);
                        }
                    }
                }

                // The map is centred on the first result, which also becomes the pickup point.
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(poiResult.getPois().get(0).getLatLonPoint().getLatitude(),poiResult.getPois().get(0).getLatLonPoint().getLongitude()), camaraZoomLevel));
                setStartPlace(poiResult.getPois().get(0).getLatLonPoint().getLatitude(),poiResult.getPois().get(0).getLatLonPoint().getLongitude(),poiResult.getPois().get(0).getTitle());
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {
            }
        });
    }

    //在给定坐标50米范围内搜索poi
    private void doPoiSearch(double lat,double lng) {

        // Drops calls while a search is in flight instead of queueing them, so only the centre at
        // the time the search started is used.
        if(isDoPoiSearching){
            return;
        }else{
            isDoPoiSearching = true;
        }

        // Limits the search to a 50 m radius around the given point.
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(lat,lng),50));
        poiSearch.searchPOIAsyn();

    }


    /**
     * Reverse-geocodes the stored map centre; it does nothing if no centre has been stored or the
     * result code is not 1000.
     */
    private void transLatAndLngToLocation(){
        String currentLat = getSharedPreferences("shareData",MODE_PRIVATE).getString("currentLat",null);
        String currentLon = getSharedPreferences("shareData",MODE_PRIVATE).getString("currentLon",null);
        if(currentLat == null || currentLon == null){
            return;
        }

        GeocodeSearch geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                // The first nearby POI's position and title are preferred; without one, the stored
                // centre is used with the formatted address as title.
                if(i == 1000){
                    List<PoiItem> poiItems = regeocodeResult.getRegeocodeAddress().getPois();
                    if(poiItems.size() > 0){
                        setStartPlace(poiItems.get(0).getLatLonPoint().getLatitude(),poiItems.get(0).getLatLonPoint().getLongitude(),regeocodeResult.getRegeocodeAddress().getPois().get(0).getTitle());
                    }else{
                        setStartPlace(Double.valueOf(currentLat),Double.valueOf(currentLon),regeocodeResult.getRegeocodeAddress().getFormatAddress());
                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {}
        });

        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(Double.valueOf(currentLat),Double.valueOf(currentLon)), 50,GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }

    /**
     * 0 selects the right-hand marker layout and anything else the left. The padding grows by 30
     * px per character on the side away from the label, e.g. a 5-character title gets 150 px.
     */
    private View getMarkerView(String title, int leftOrRight) {

        if(leftOrRight == 0){
            View markerView = getLayoutInflater().inflate(R.layout.activity_main_marker_right, null);
            TextView textView = (TextView) markerView.findViewById(R.id.textViewMarker);
            FlexboxLayout flexboxLayout = (FlexboxLayout) markerView.findViewById(R.id.markerBox);
            // The title is widened to full-width characters and "·" removed, so the per-character
            // padding applies to evenly sized glyphs.
            String fulltitle = half2Full(title).replace("·","");
            flexboxLayout.setPadding(fulltitle.length() * 30,0,0,0);
            textView.setText(fulltitle);
            return markerView;
        }else{
            View markerView = getLayoutInflater().inflate(R.layout.activity_main_marker_left, null);
            TextView textView = (TextView) markerView.findViewById(R.id.textViewMarker);
            FlexboxLayout flexboxLayout = (FlexboxLayout) markerView.findViewById(R.id.markerBox);
            String fulltitle = half2Full(title).replace("·","");
            flexboxLayout.setPadding(0,0,fulltitle.length() * 30,0);

            textView.setText(fulltitle);
            return markerView;
        }


    }

    /**
     * Sets the pickup used by the first two order types and shows the title both in the map tip
     * and in the pickup field.
     */
    private void setStartPlace(double lat,double lng,String title) {

        startLat = lat;
        startLng = lng;

        TextView textViewTips = (TextView) findViewById(R.id.textViewTips);
        textViewTips.setText(title);

        startPlace = title;
        TextView textViewPlace = (TextView) findViewById(R.id.startPlace);
        textViewPlace.setText(title);

    }

    /**
     * Same as setStartPlace, but for the third tab's pickup field and coordinates.
     */
    private void setStartPlace2(double lat,double lng,String title) {

        startLat2 = lat;
        startLng2 = lng;

        TextView textViewTips = (TextView) findViewById(R.id.textViewTips);
        textViewTips.setText(title);

        startPlace2 = title;
        TextView textViewPlace = (TextView) findViewById(R.id.startPlace2);
        textViewPlace.setText(title);

    }


    /**
     * 半角转全角
     * @param input String.
     * @return 全角字符串.
     */
    private String half2Full(String input) {
        // Null or empty input returns an empty string, so callers never get null back.
        if (isEmpty(input)) {
            return "";
        }
        // Works on a char array copy and builds a new string, leaving the input untouched.
        char c[] = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // Example: a space (32) becomes 12288, the full-width space.
            if (c[i] == 32) { //半角空格
                c[i] = (char) 12288;
                continue;
            }
            // Example: 'A' (65) plus 65248 gives 65313, its full-width form; any char below 127 is
            // shifted the same way.
            if (c[i] < 127) { //其他字符半角(33-126)与全角(65281-65374)的对应关系是：均相差65248
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }




    /**
     * 字符串是否为空
     * @param input String.
     * @return 空返回true, 否则返回false.
     */
    private boolean isEmpty(String input) {
        // Length zero or null both count as empty.
        return null == input || 0 == input.length();
    }



    ///////////////////////////////////点击事件////////////////////////////////////////////////////////
    @Override
    public void onClick(View view) {
        // Every click first hides the mobile helper and the keyboard; the mobile field branch
        // below shows the helper again.
        findViewById(R.id.mobileHelperBox).setVisibility(View.GONE);
        closeKeyBoard();

        int id = view.getId();

        // Tapping the mobile label opens the helper and, after a 400 ms delay, focuses the edit
        // box and asks for the soft keyboard.
        if(id == R.id.textViewMobile){
            findViewById(R.id.mobileHelperBox).setVisibility(View.VISIBLE);

            EditText editTextMobile = (EditText)findViewById(R.id.editTextMobile);
            editTextMobile.addTextChangedListener(this);
            editTextMobile.postDelayed(() -> {
                editTextMobile.requestFocus();
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.showSoftInput(editTextMobile, 0);
                }
            },400);
        }

        // Place pickers use request codes 0/1 for the first tab's pickup/destination and 2/3 for
        // the third tab's; searchPoiFrom "0" is used for pickup and "1" for destination.
        if(id == R.id.startPlace2){
            if(isStartingActivity.equals("1")){
                return;
            }else{
                isStartingActivity = "1";
            }

            Intent intent = new Intent(mActivity,SearchPoiActivity.class);
            intent.putExtra("searchPoiFrom","0");
            startActivityForResult(intent,2);
        }

        if(id == R.id.endPlace2){
            if(isStartingActivity.equals("1")){
                return;
            }else{
                isStartingActivity = "1";
            }

            Intent intent = new Intent(mActivity,SearchPoiActivity.class);
            intent.putExtra("searchPoiFrom","1");
            startActivityForResult(intent,3);
        }


        // Tapping the empty-list tip retries the nearby search.
        if(id == R.id.listNodataTips){
            searchNearBy();
        }


        //用户按钮
        if(id == R.id.imageViewUser){
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
        }

        //刷新定位
        if(id == R.id.imageViewLocation){
            // Recentres on the device's real position if known; the resulting camera stop triggers
            // a new POI search for the pickup.
            String currentLatReal = getSharedPreferences("shareData",MODE_PRIVATE).getString("currentLatReal",null);
            String currentLonReal = getSharedPreferences("shareData",MODE_PRIVATE).getString("currentLonReal",null);
            if(currentLatReal != null && currentLonReal != null){
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(currentLatReal),Double.valueOf(currentLonReal)), camaraZoomLevel));
            }
        }

        //起点按钮
        if(id == R.id.startPlace){
            // The flag blocks a second picker launch until onResume resets it after returning.
            if(isStartingActivity.equals("1")){
                return;
            }else{
                isStartingActivity = "1";
            }

            Intent intent = new Intent(mActivity,SearchPoiActivity.class);
            intent.putExtra("searchPoiFrom","0");
            startActivityForResult(intent,0);
        }

        //终点按钮
        if(id == R.id.endPlace){
            if(isStartingActivity.equals("1")){
                return;
            }else{
                isStartingActivity = "1";
            }

            Intent intent = new Intent(mActivity,SearchPoiActivity.class);
            intent.putExtra("searchPoiFrom","1");
            startActivityForResult(intent,1);
        }

        //叫车按钮
        if(id == R.id.buttonCall){
            // All validation happens inside createOrder, which returns early on bad input.
            createOrder();
        }

    }

    /**
     * Each request code maps to one pickup or destination set; results are taken only when
     * resultCode is 0 and data is present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A chosen pickup also moves the camera there, then sets the pickup directly from the
        // picker's title.
        if(requestCode == 0 && resultCode == 0 && data!=null){
            String lat = data.getStringExtra("poiLat");
            String lng = data.getStringExtra("poiLng");
            String title = data.getStringExtra("title");
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(lat),Double.valueOf(lng)), camaraZoomLevel));
            setStartPlace(Double.valueOf(lat),Double.valueOf(lng),title);
        }

        // A chosen destination is only stored and shown; the map does not move.
        if(requestCode == 1 && resultCode == 0 && data!=null){
            String lat = data.getStringExtra("poiLat");
            String lng = data.getStringExtra("poiLng");
            String title = data.getStringExtra("title");

            endLat = Double.valueOf(lat);
            endLng = Double.valueOf(lng);
            endPlace = title;

            TextView textViewPlace = (TextView) findViewById(R.id.endPlace);
            textViewPlace.setText(title);

        }

        // Same as request 0 but fills the third tab's pickup fields.
        if(requestCode == 2 && resultCode == 0 && data!=null){
            String lat = data.getStringExtra("poiLat");
            String lng = data.getStringExtra("poiLng");
            String title = data.getStringExtra("title");
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(lat),Double.valueOf(lng)), camaraZoomLevel));
            setStartPlace2(Double.valueOf(lat),Double.valueOf(lng),title);
        }

        // Same as request 1 but fills the third tab's destination fields.
        if(requestCode == 3 && resultCode == 0 && data!=null){
            String lat = data.getStringExtra("poiLat");
            String lng = data.getStringExtra("poiLng");
            String title = data.getStringExtra("title");

            endLat2 = Double.valueOf(lat);
            endLng2 = Double.valueOf(lng);
            endPlace2 = title;

            TextView textViewPlace = (TextView) findViewById(R.id.endPlace2);
            textViewPlace.setText(title);
        }

    }


    /////////////////////////////输入手机号码//////////////////////////////////////////////////////////////
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Mirrors each edit into the mobile label; createOrder reads the number from the edit box
     * itself.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        ((TextView)findViewById(R.id.textViewMobile)).setText(editable.toString());
    }

    /**
     * Hides the keyboard only when an input method is active and a focused view with a window
     * token exists, so calling it without focus does nothing.
     */
    public void closeKeyBoard(){
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputMethodManager.isActive() && getCurrentFocus() != null){
            if (getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }


    /**
     * Each menu item opens its screen with the same slide animation; the coupon item first stores
     * isFromChooseCoupon "0" for that screen to read.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.itemOrder) {
            startActivity(new Intent(mActivity,MyOrderActivity.class));
            overridePendingTransition(R.anim.in_from_right,R.anim.out_from_left);
        }

        if (id == R.id.itemSuggest) {
            startActivity(new Intent(mActivity,FinalSuggestActivity.class));
            overridePendingTransition(R.anim.in_from_right,R.anim.out_from_left);
        }

        if (id == R.id.itemMoney) {
            getSharedPreferences("shareData",MODE_PRIVATE).edit().putString("isFromChooseCoupon","0").apply();
            startActivity(new Intent(mActivity,FinalCouponsActivity.class));
            overridePendingTransition(R.anim.in_from_right,R.anim.out_from_left);
        }

        if (id == R.id.itemSetting) {
            startActivity(new Intent(mActivity,SettingActivity.class));
            overridePendingTransition(R.anim.in_from_right,R.anim.out_from_left);
        }

        // The drawer closes after any item, and returning true marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

}
