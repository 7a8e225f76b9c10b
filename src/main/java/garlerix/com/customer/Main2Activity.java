/*
 * Tracks the customer's current ride order on an AMap map and updates the screen as the order
 * moves through its states. Order data reaches one TomMyhandler by two paths: a POST to
 * /checkOrderNew on each onStart, and broadcasts on the garlerix.com.customer action, received
 * while the activity is also bound to GarleRixLocationService. Between onResume and onPause, a
 * 3-second Rx timer posts the latest broadcast payload to that handler again. The handler's
 * success callback switches on the reply's error code to close the screen, to show the waiting
 * view with an elapsed-time counter, or to draw a driving route with a moving car through
 * drawPolyline. Cancelling goes through cancelOrder, which sends a first request, shows a dialog,
 * and sends again with isConfirm set to 1.
 */
package garlerix.com.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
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
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import garlerix.com.customer.tomtool.TomAjax;
import garlerix.com.customer.tomtool.TomCircleImage;
import garlerix.com.customer.tomtool.TomException;
import garlerix.com.customer.tomtool.TomGotoWithAnmi;
import garlerix.com.customer.tomtool.TomMyhandler;
import garlerix.com.customer.tomtool.TomMyhandlerListener;
import garlerix.com.customer.tomtool.TomPhone;
import garlerix.com.customer.tomtool.TomSetScreen;

/**
 * Handles its own view clicks and drawer menu picks; initClickListener wires the view ids that
 * onClick reacts to.
 */
public class Main2Activity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    private String TAG = "Main2Activity";
    private Activity mActivity;
    //声明 views
    private AMap aMap;
    private MapView mMapView;
    /**
     * Zoom used by every moveCamera call here. It starts at 18 and is replaced by the zoom the
     * user leaves the map at, through the camera listener in initMap.
     */
    private float zoomLevel = 18f;
    private TomMyhandler tomMyhandler;
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * is always more than 2000 ms later.
     */
    private long mExitTime;
    /**
     * Set after the first state-7 update, so the camera move and the counter start happen once per
     * activity, even though the same state keeps arriving every 3 seconds.
     */
    private boolean isMoveCamara0 = false;
    private Chronometer time_counter;
    /**
     * Seconds shown by time_counter. It is seeded with the order's age and raised by one on each
     * chronometer tick.
     */
    private int counterTimeInt;
    /**
     * Route line currently on the map. It is removed before a new one is added, so only one route
     * is shown.
     */
    private Polyline polylineAll;
    private SmoothMoveMarker smoothMoveMarker;
    /**
     * Counts route draws. It starts at 10, so the very first draw already meets checkedTimes % 10
     * == 0 and fits the camera to the route; after that every tenth draw does so again (10, 20, 30
     * ...).
     */
    private int checkedTimes = 10;
    /**
     * End marker of the drawn route, either the pickup point or the destination. It is replaced on
     * each draw and removed in state 4 when no destination is set.
     */
    private Marker markerStart;
    /**
     * Handle of the 3-second timer made in onResume; cancelCheck disposes it from onPause and
     * onDestroy.
     */
    private Disposable subscribe;
    /**
     * Set by each order update. It stays null until one arrives, and the phone button does nothing
     * while it is null.
     */
    private String driverMobile;
    /**
     * Last raw order JSON from a broadcast. The timer posts it again every 3 seconds, so the
     * screen keeps redrawing from it between broadcasts.
     */
    private String orderDataFromService;
    private MyContentReceiver myContentReceiver;
    private MyServiceConn conn;
    /**
     * Parsed order from the latest update in states 7, 6, 5 or 4; the locate button reads the
     * pickup point from it.
     */
    private JSONObject orderData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        mActivity = this;
        new TomSetScreen().setTransparent(mActivity, false, true);
        //绑定views
        mMapView = (MapView) findViewById(R.id.mMapView);
        //通过mMapView 初始化高德地图的方法
        mMapView.onCreate(savedInstanceState); // 此方法必须重写
        // The map has to exist before any order update moves its camera or adds overlays to it.
        initMap();
        //监听click
        initClickListener();
        //开始旋转动画
        rotate();
        // 初始化 handler
        tomMyhandler = new TomMyhandler(mActivity, new TomMyhandlerListener() {
            // Called with order replies through tomMyhandler, the handler given to both the
            // /checkOrderNew request and the posted broadcast messages. The error field is read as
            // the order state and checked with separate ifs; a code with no branch leaves the
            // screen as it is.
            @Override
            public void success(JSONObject data) {
                try {
                    String error = data.getString("error");
                    //未登录
                    if (error.equals("44")) {
                        goLogin();
                    }
                    //异常
                    if (error.equals("0") || error.equals("1")) {
                        // States 0, 1, 2 and 3 all close the screen, through the overridden finish
                        // with its slide-out animation.
                        finish();
                    }
                    //订单没有开始
                    if (error.equals("2")) {
                        finish();
                    }

                    //订单已经完成
                    if (error.equals("3")) {
                        finish();

                    }

                    //预约成功  等待司机确认
                    if (error.equals("7")) {
                        //绑定现在的司机等状态
                        findViewById(R.id.rotate_box_0).setVisibility(View.VISIBLE);//显示 旋转图象
                        // State 7 shows the waiting spinner and the cancel button but keeps the
                        // driver panel hidden. The driver fields are still filled, so they are
                        // ready when a later state shows driverBox.
                        findViewById(R.id.rotate_index_car_box).setVisibility(View.GONE);//车轮显示框
                        findViewById(R.id.bottomContentBox).setVisibility(View.VISIBLE);//底部显示框
                        findViewById(R.id.buttonbox).setVisibility(View.VISIBLE);//取消显示框
                        findViewById(R.id.driverBox).setVisibility(View.GONE);//司机信息显示框 先隐藏起来
                        findViewById(R.id.buttonCancel).setVisibility(View.VISIBLE);//允许取消
                        //获取到订单信息
                        JSONObject orderData = new JSONObject(data.getString("data"));
                        // Also stored in the field so the locate button can read the pickup point;
                        // inside this branch the local of the same name shadows the field.
                        Main2Activity.this.orderData = orderData;
                        //获取到司机手机号码
                        driverMobile = orderData.getString("driverMobile");
                        //绑定司机姓名 车牌号 车图片
                        ((TextView) findViewById(R.id.driverName)).setText(orderData.getString("driverName"));
                        ((TextView) findViewById(R.id.driverCarNumber)).setText(orderData.getString("driverCarNumber"));
                        ((TomCircleImage) findViewById(R.id.driverImage)).setImageURL(orderData.getString("driverCarImg"));
                        String orderStartLat = orderData.getString("orderStartLat");
                        String orderStartLng = orderData.getString("orderStartLng");
                        String orderStartPlace = orderData.getString("orderStartPlace");
                        // org.json hands back a JSON null through getString as the text "null", so
                        // both that and an empty string fall back to a fixed label.
                        if (orderStartPlace.equals("") || orderStartPlace.equals("null")) {
                            orderStartPlace = "定位点";
                        }
                        String orderEndPlace = orderData.getString("orderEndPlace");
                        if (orderEndPlace.equals("") || orderEndPlace.equals("null")) {
                            orderEndPlace = "未设置";
                        }
                        String orderTime = orderData.getString("orderCreateTime");
                        //对地图进行设置
                        //先移动镜头 到起始位置

                        if (!isMoveCamara0) {
                            // Only the first state-7 update centres the map on the pickup point
                            // and fills the place labels; later ones leave the map where the user
                            // moved it.
                            LatLng latLng = new LatLng(Double.valueOf(orderStartLat), Double.valueOf(orderStartLng));
                            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                            //设置下面的 订单设置
                            TextView startPlace = (TextView) findViewById(R.id.startPlace);
                            startPlace.setText(orderStartPlace);
                            TextView endPlace = (TextView) findViewById(R.id.endPlace);
                            endPlace.setText(orderEndPlace);
                            //设置时间计时距离 初始化的时候运行一次
                            int startTime = getTimeBetween(orderTime);

                            //开启计时器
                            time_counter = (Chronometer) findViewById(R.id.time_counter);
                            // The counter starts at the order's age in seconds. For example, an
                            // order created 185 s ago starts at 185, and the first tick raises it
                            // to 186, shown as 03:06.
                            counterTimeInt = startTime;
                            // The base only drives the chronometer's own ticking. The text shown
                            // comes from counterTimeInt, which the tick listener writes on each
                            // tick.
                            time_counter.setBase(SystemClock.elapsedRealtime());
                            //下面这个是每秒预留出一个事件监听
                            time_counter.setOnChronometerTickListener(chronometer -> {
                                //改变记时 counter Time Int 进行更新

                                counterTimeInt++;
                                time_counter.setText(formatMiss(counterTimeInt));
                            });
                            time_counter.start();
                            //防止重复移动镜头
                            isMoveCamara0 = true;
                        }

                    }

                    //司机开始来接单
                    if (error.equals("6")) {
                        //绑定现在的司机等状态
                        findViewById(R.id.rotate_box_0).setVisibility(View.GONE);//不显示 旋转图象
                        // State 6 (driver on the way) swaps the spinner for the wheel view and
                        // shows the driver panel; cancelling is still allowed.
                        findViewById(R.id.rotate_index_car_box).setVisibility(View.VISIBLE);//车轮显示框
                        findViewById(R.id.rotate_index_car_box1).setVisibility(View.GONE);//车轮显示框
                        findViewById(R.id.bottomContentBox).setVisibility(View.VISIBLE);//底部显示框
                        findViewById(R.id.buttonbox).setVisibility(View.VISIBLE);//取消显示框
                        findViewById(R.id.driverBox).setVisibility(View.VISIBLE);//司机信息显示框
                        findViewById(R.id.buttonCancel).setVisibility(View.VISIBLE);//允许取消
                        ((TextView) findViewById(R.id.car_desc)).setText("司机正在赶来");
                        //获取到订单信息
                        JSONObject orderData = new JSONObject(data.getString("data"));
                        Main2Activity.this.orderData = orderData;
                        //获取到司机手机号码
                        driverMobile = orderData.getString("driverMobile");
                        //绑定司机姓名 车牌号 车图片
                        ((TextView) findViewById(R.id.driverName)).setText(orderData.getString("driverName"));
                        ((TextView) findViewById(R.id.driverCarNumber)).setText(orderData.getString("driverCarNumber"));
                        ((TomCircleImage) findViewById(R.id.driverImage)).setImageURL(orderData.getString("driverCarImg"));
                        String orderStartLat = orderData.getString("orderStartLat");
                        String orderStartLng = orderData.getString("orderStartLng");
                        String orderCurrentLat = orderData.getString("orderCurrentLat");
                        String orderCurrentLng = orderData.getString("orderCurrentLng");
                        String orderStartPlace = orderData.getString("orderStartPlace");
                        if (orderStartPlace.equals("") || orderStartPlace.equals("null")) {
                            orderStartPlace = "定位点";
                        }
                        String orderEndPlace = orderData.getString("orderEndPlace");
                        if (orderEndPlace.equals("") || orderEndPlace.equals("null")) {
                            orderEndPlace = "未设置";
                        }

                        TextView startPlace = (TextView) findViewById(R.id.startPlace);
                        startPlace.setText(orderStartPlace);
                        TextView endPlace = (TextView) findViewById(R.id.endPlace);
                        endPlace.setText(orderEndPlace);

                        // The route runs from the driver's current position to the pickup point;
                        // passing true ends it with the pickup icon.
                        LatLonPoint mStartPoint = new LatLonPoint(Double.valueOf(orderCurrentLat), Double.valueOf(orderCurrentLng));
                        LatLonPoint mEndPoint = new LatLonPoint(Double.valueOf(orderStartLat), Double.valueOf(orderStartLng));
                        //从司机当前位置到上车点的驾车路线
                        drawPolyline(mStartPoint, mEndPoint, true);
                    }
                    //司机到达目的点
                    if (error.equals("5")) {
                        //绑定现在的司机等状态
                        findViewById(R.id.rotate_box_0).setVisibility(View.GONE);//不显示 旋转图象
                        // State 5 (driver arrived) shows the same panels and the same
                        // driver-to-pickup route as state 6; only the status text differs.
                        findViewById(R.id.rotate_index_car_box).setVisibility(View.VISIBLE);//车轮显示框
                        findViewById(R.id.rotate_index_car_box1).setVisibility(View.GONE);//车轮显示框
                        findViewById(R.id.bottomContentBox).setVisibility(View.VISIBLE);//底部显示框
                        findViewById(R.id.buttonbox).setVisibility(View.VISIBLE);//取消显示框
                        findViewById(R.id.driverBox).setVisibility(View.VISIBLE);//司机信息显示框
                        findViewById(R.id.buttonCancel).setVisibility(View.VISIBLE);//允许取消
                        ((TextView) findViewById(R.id.car_desc)).setText("司机已到达约定地点");
                        //获取到订单信息
                        JSONObject orderData = new JSONObject(data.getString("data"));
                        Main2Activity.this.orderData = orderData;
                        //获取到司机手机号码
                        driverMobile = orderData.getString("driverMobile");
                        //绑定司机姓名 车牌号 车图片
                        ((TextView) findViewById(R.id.driverName)).setText(orderData.getString("driverName"));
                        ((TextView) findViewById(R.id.driverCarNumber)).setText(orderData.getString("driverCarNumber"));
                        ((TomCircleImage) findViewById(R.id.driverImage)).setImageURL(orderData.getString("driverCarImg"));
                        String orderStartLat = orderData.getString("orderStartLat");
                        String orderStartLng = orderData.getString("orderStartLng");
                        String orderCurrentLat = orderData.getString("orderCurrentLat");
                        String orderCurrentLng = orderData.getString("orderCurrentLng");
                        String orderStartPlace = orderData.getString("orderStartPlace");
                        if (orderStartPlace.equals("") || orderStartPlace.equals("null")) {
                            orderStartPlace = "定位点";
                        }
                        String orderEndPlace = orderData.getString("orderEndPlace");
                        if (orderEndPlace.equals("") || orderEndPlace.equals("null")) {
                            orderEndPlace = "未设置";
                        }

                        TextView startPlace = (TextView) findViewById(R.id.startPlace);
                        startPlace.setText(orderStartPlace);
                        TextView endPlace = (TextView) findViewById(R.id.endPlace);
                        endPlace.setText(orderEndPlace);

                        LatLonPoint mStartPoint = new LatLonPoint(Double.valueOf(orderCurrentLat), Double.valueOf(orderCurrentLng));
                        LatLonPoint mEndPoint = new LatLonPoint(Double.valueOf(orderStartLat), Double.valueOf(orderStartLng));
                        //从司机当前位置到上车点的驾车路线
                        drawPolyline(mStartPoint, mEndPoint, true);
                    }
                    //订单司机已经载上自己了 等着飞回来
                    if (error.equals("4")) {
                        //绑定现在的司机等状态
                        findViewById(R.id.rotate_box_0).setVisibility(View.GONE);//不显示旋转图象
                        // State 4 (in trip) hides the cancel button, so cancelOrder can no longer
                        // be started from this screen.
                        findViewById(R.id.rotate_index_car_box).setVisibility(View.VISIBLE);//车轮显示框
                        findViewById(R.id.rotate_index_car_box1).setVisibility(View.GONE);
                        findViewById(R.id.bottomContentBox).setVisibility(View.VISIBLE);//底部显示框
                        findViewById(R.id.driverBox).setVisibility(View.VISIBLE);//司机信息显示框
                        findViewById(R.id.buttonCancel).setVisibility(View.GONE);//不允许取消
                        findViewById(R.id.buttonbox).setVisibility(View.VISIBLE);

                        ((TextView) findViewById(R.id.car_desc)).setText("行程中");
                        //获取到订单信息
                        JSONObject orderData = new JSONObject(data.getString("data"));
                        Main2Activity.this.orderData = orderData;
                        //获取到司机手机号码
                        driverMobile = orderData.getString("driverMobile");
                        //绑定司机姓名 车牌号 车图片
                        ((TextView) findViewById(R.id.driverName)).setText(orderData.getString("driverName"));
                        ((TextView) findViewById(R.id.driverCarNumber)).setText(orderData.getString("driverCarNumber"));
                        ((TomCircleImage) findViewById(R.id.driverImage)).setImageURL(orderData.getString("driverCarImg"));
                        String orderEndLat = orderData.getString("orderEndLat");
                        String orderEndLng = orderData.getString("orderEndLng");
                        String orderCurrentLat = orderData.getString("orderCurrentLat");
                        String orderCurrentLng = orderData.getString("orderCurrentLng");
                        String orderStartPlace = orderData.getString("orderStartPlace");
                        if (orderStartPlace.equals("") || orderStartPlace.equals("null")) {
                            orderStartPlace = "定位点";
                        }
                        String orderEndPlace = orderData.getString("orderEndPlace");
                        if (orderEndPlace.equals("") || orderEndPlace.equals("null")) {
                            orderEndPlace = "未设置";
                        }

                        TextView startPlace = (TextView) findViewById(R.id.startPlace);
                        startPlace.setText(orderStartPlace);
                        TextView endPlace = (TextView) findViewById(R.id.endPlace);
                        endPlace.setText(orderEndPlace);

                        // The fallback label also serves as the no-destination test. Without a
                        // destination there is no route, so the old marker and line are removed
                        // and the camera just centres on the current position.
                        if (orderEndPlace.equals("未设置")) {
                            if (markerStart != null) {
                                markerStart.remove();
                            }
                            if (null != polylineAll) {
                                polylineAll.remove();
                                polylineAll = null;
                            }
                            //移动镜头到当前位置
                            LatLng latLng = new LatLng(Double.valueOf(orderCurrentLat), Double.valueOf(orderCurrentLng));
                            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                        } else {
                            // With a destination set, the route runs from the current position to
                            // it, and passing false ends it with the destination icon.
                            LatLonPoint mStartPoint = new LatLonPoint(Double.valueOf(orderCurrentLat), Double.valueOf(orderCurrentLng));
                            LatLonPoint mEndPoint = new LatLonPoint(Double.valueOf(orderEndLat), Double.valueOf(orderEndLng));
                            //从当前位置到终点的驾车路线
                            drawPolyline(mStartPoint, mEndPoint, false);
                        }
                    }
                } catch (JSONException e) {
                    // A missing key or malformed JSON skips the rest of that update; the screen
                    // keeps what the last good update set.
                    e.printStackTrace();
                }
            }

            // Failures are ignored here; the screen keeps its state until another update arrives.
            @Override
            public void error() {

            }
        });

    }

    /**
     * Binds GarleRixLocationService and registers the order receiver; onStart calls it.
     */
    private void doRegisterReceiver() {
        //onStart runs again after each return to this screen; bind and register only once, so
        //onDestroy releases them
        if (conn != null) {
            return;
        }
        //这个是绑定服务
        conn = new MyServiceConn();
        Intent service = new Intent(this, GarleRixLocationService.class);
        // BIND_AUTO_CREATE creates the service if needed and keeps it created while this binding
        // lasts.
        bindService(service, conn, BIND_AUTO_CREATE);

        // The receiver gets only the garlerix.com.customer action, and only from senders holding
        // the ORDER_DATA permission.
        myContentReceiver = new MyContentReceiver();
        //定义一个Filter 来接定这个通知的
        IntentFilter intentFilter = new IntentFilter("garlerix.com.customer");
        //将这个接定器放到本页面中
        registerReceiver(myContentReceiver, intentFilter, "garlerix.com.customer.permission.ORDER_DATA", null);
    }

    //进行时间比较
    //比较两个时间 getcurtime 比 orderTime 大 正，小 负
    private int getTimeBetween(String orderTime) {

        // Stays 0 when orderTime does not match the pattern, so the counter then starts from zero.
        int diff = 0;
        try {
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date begin = dfs.parse(orderTime);
            Date end = new Date();
            //现在的时间 需要转化成字符串的形式

            SimpleDateFormat endStringDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String endStringDateStr = endStringDate.format(end);
            // Formatting now and parsing it back drops the milliseconds, so both dates are whole
            // seconds. For example, an order at 12:00:00 and a time now of 12:03:05.700 give
            // 185000 ms, which is 185 s.
            Date parse = endStringDate.parse(endStringDateStr);
            //两个都是相同的格式
            long between = (parse.getTime() - begin.getTime());// 得到两者的毫秒数
            //之差进行

            diff = (int) between / 1000;
            return diff;
        } catch (ParseException e) {
            e.printStackTrace();
            return diff;
        }
    }


    /**
     * Formats a second count as mm:ss and drops whole hours. 125 gives 02:05, and 3725 also gives
     * 02:05 because 3725 % 3600 is 125. Minutes and seconds under 10 get a leading zero.
     */
    private String formatMiss(int counter) {

        //去掉整小时后剩余的秒数
        int count_h = counter % 3600;
        //计算 分钟
        int count_m = count_h / 60;

        String count_m_str = "";
        if (count_m > 9) {
            count_m_str = count_m + "";
        } else {
            count_m_str = "0" + count_m;
        }
        //计算 秒
        int count_s = count_h % 60;
        String count_s_str = "";
        if (count_s > 9) {
            count_s_str = count_s + "";
        } else {
            count_s_str = "0" + count_s;
        }

        return count_m_str + ":" + count_s_str;
    }

    /**
     * Starts the waiting animations: rotate_index on the spinner and rotate_car on the four tyres.
     * The tyres share one Animation object, so they turn in step.
     */
    private void rotate() {
        // 使用ImageView显示动画
        Animation rotate_index = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_index);
        LinearInterpolator linearInterpolator = new LinearInterpolator(); // 一直匀速
        rotate_index.setInterpolator(linearInterpolator);
        findViewById(R.id.rotate_index).startAnimation(rotate_index);

        Animation rotate_car = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_car);
        LinearInterpolator linearInterpolator1 = new LinearInterpolator(); // 一直匀速
        rotate_car.setInterpolator(linearInterpolator1);
        findViewById(R.id.tyre_01).startAnimation(rotate_car);
        findViewById(R.id.tyre_02).startAnimation(rotate_car);
        findViewById(R.id.tyre_03).startAnimation(rotate_car);
        findViewById(R.id.tyre_04).startAnimation(rotate_car);

    }

    /**
     * No other screen is opened here; the method only finishes this one.
     */
    private void goLogin() {
        //关闭当前页面
        finish();
    }

    /**
     * Stops the 3-second replay timer. Calling it again after disposal does nothing, so onPause
     * and onDestroy can both call it.
     */
    private void cancelCheck() {
        //停止定时器
        if (null != subscribe) {
            if (!subscribe.isDisposed()) {
                subscribe.dispose();
            }
        }

    }

    /**
     * Routes the user, locate, cancel and phone views to onClick, and drawer menu picks to
     * onNavigationItemSelected.
     */
    private void initClickListener() {

        findViewById(R.id.imageViewUser).setOnClickListener(this);

        findViewById(R.id.imageViewLocation).setOnClickListener(this);

        findViewById(R.id.buttonCancel).setOnClickListener(this);
        findViewById(R.id.phone).setOnClickListener(this);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Menu item text takes its colours from a colour state list, so the colour can follow the
        // item's state.
        navigationView.setItemTextColor(getBaseContext().getResources().getColorStateList(R.color.navigation_menu_item_color));
    }


    //重写要写的方法
    @Override
    protected void onResume() {
        // Each resume creates a new timer whose first tick fires at once and then every 3 seconds.
        // onPause disposes it, so the pair keeps one timer running while the screen is in the
        // foreground. Ticks arrive off the main thread, which is why checkOrderByService only
        // posts a message and never touches views.
        super.onResume();
        //在activity执行onResume时必须调用mMapView.onResume () ，重新绘制加载地图
        mMapView.onResume();
        //开启定时器
        subscribe = Observable.interval(0, 3, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(aLong -> checkOrderByService(tomMyhandler));
    }

    /**
     * Replays the last broadcast payload to the given handler as message 200. Before any broadcast
     * it does nothing, so until then the checkOrder reply is the only update.
     */
    private void checkOrderByService(TomMyhandler tomMyhandler) {
        //定时器毫秒执行 刷新
        //如果orderDataFromService 不为空的话，那么 就可以进行写状态了
        if (orderDataFromService != null) {

            //查看订单的业务层
            Message msg = new Message();
            msg.what = 200;
            msg.obj = orderDataFromService;

            tomMyhandler.sendMessage(msg);
        }
    }

    /**
     * Asks /checkOrderNew for the order state, sending the last position stored in shareData and
     * passing tomMyhandler as the reply handler.
     */
    private void checkOrder() {
        //查看订单

        Map<String, String> map = new HashMap<String, String>();
        //获取当前位置
        String currentLat = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("currentLat", null);
        String currentLon = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("currentLon", null);

        // A missing stored coordinate is sent as an empty string rather than null.
        if (currentLon == null) {
            currentLon = "";
        }
        if (currentLat == null) {
            currentLat = "";
        }

        map.put("currentLat", currentLat);
        map.put("currentLon", currentLon);

        //通过post 地址 获取当前订单的确切状态
        new TomAjax().post(map, mActivity, "/checkOrderNew", tomMyhandler);
    }

    @Override
    protected void onStart() {
        // Each start sends one state request and makes sure the service binding and receiver
        // exist; later starts repeat only the request.
        super.onStart();
        //开始启动时 查看当前订单的状态
        checkOrder();
        doRegisterReceiver();
    }

    //监听物理返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //不同情况做不同的事情
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Only the first event of a held back key is handled. Returning true blocks the
            // default back action, which would close the screen without the double-press check.
            DrawerLayout layout = (DrawerLayout) findViewById(R.id.drawer_layout);

            if (layout.isDrawerOpen(Gravity.START)) {
                layout.closeDrawer(Gravity.START);
            } else {
                //双击返回退出
                exitApp();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void exitApp() {

        // A second press within 2000 ms of the toast finishes the screen; a later one shows the
        // toast again and restarts the window. For example, presses at 0 s and 1.5 s exit, while
        // presses at 0 s and 3 s do not.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(mActivity, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时必须调用mMapView.onPause ()，暂停地图的绘制
        mMapView.onPause();

        //停止定时器
        cancelCheck();
    }

    @Override
    public void finish() {
        // Every close of this screen goes through here, including the state codes, goLogin and the
        // back-key exit, so each one gets the slide-out animation.
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    @Override
    protected void onDestroy() {
        // Releases the binding and receiver set up once in doRegisterReceiver. If onPause has
        // already stopped the timer, cancelCheck does nothing.
        super.onDestroy();
        //在activity执行onDestroy时必须调用mMapView.onDestroy()，销毁地图
        mMapView.onDestroy();
        //取消绑定服务
        unbindService(conn);
        //解绑定广播
        unregisterReceiver(myContentReceiver);
        cancelCheck();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，保存地图当前的状态
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        // getMap is called only when aMap is still unset.
        if (aMap == null) {
            aMap = mMapView.getMap();
        }
        //设置map 控制器
        UiSettings uiSettings = aMap.getUiSettings();
        // Zoom buttons, rotation and tilt gestures are turned off; other gestures keep their
        // defaults.
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);


        //设置打车人 在高德地图上的样式
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(6);
        // The my-location layer refreshes every 10000 ms. Both circle colours set below have alpha
        // 0, so the accuracy circle around the position is fully transparent.
        myLocationStyle.interval(10000);
        //打车人的条纹颜色
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));
        //打车人的内部颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
        //把设置的样式应用到 map上
        aMap.setMyLocationStyle(myLocationStyle);

        //让我的坐标 自动显示
        aMap.setMyLocationEnabled(true);

        //移动之后的回调方法
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                //重新获取相机高度
                zoomLevel = cameraPosition.zoom;
            }
        });
    }


    /**
     * Each view id is checked separately. The locate action needs orderData from an order update,
     * and the phone action needs driverMobile.
     */
    @Override
    public void onClick(View v) {
        //控件点击监听的一些处理
        int viewId = v.getId();

        //启动侧边面板
        if (viewId == R.id.imageViewUser) {
            DrawerLayout layout = (DrawerLayout) findViewById(R.id.drawer_layout);

            if (layout.isDrawerOpen(Gravity.START)) {
                layout.closeDrawer(Gravity.START);
            } else {
                layout.openDrawer(Gravity.START);
            }

        }

        //直接拨打电话
        if (viewId == R.id.phone) {

            if (driverMobile != null) {
                new TomPhone().call(driverMobile, mActivity);

            }
        }

        //移动镜头到 上车点
        if (viewId == R.id.imageViewLocation && orderData != null) {
            String orderStartLat;
            try {
                orderStartLat = orderData.getString("orderStartLat");
                String orderStartLng = orderData.getString("orderStartLng");
                if (orderStartLat != null && orderStartLng != null) {
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(orderStartLat), Double.valueOf(orderStartLng)), zoomLevel));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //立即取消叫车

        if (viewId == R.id.buttonCancel) {
            // Starts the unconfirmed cancel; the reply decides which dialog follows.
            cancelOrder("0");
        }
    }

    /**
     * Cancels in two steps. With isConfirm 0, the reply picks a dialog, and the dialog's confirm
     * button calls this method again with 1. The cancel button stays disabled while a request is
     * out and is enabled again on success or error, so repeated taps cannot send overlapping
     * requests.
     */
    private void cancelOrder(String isConfirm) {
        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setEnabled(false);

        Map<String, String> map = new HashMap<>();
        map.put("isConfirm", isConfirm);

        new TomAjax().post(map, mActivity, "/cancelOrderNew", new TomMyhandler(mActivity, new TomMyhandlerListener() {
            @Override
            public void success(JSONObject data) {
                buttonCancel.setEnabled(true);
                try {
                    String error = data.getString("error");
                    //未登录
                    if (error.equals("44")) {
                        goLogin();
                        return;
                    }
                    //2 代表系统繁忙
                    if (error.equals("2")) {
                        new TomException().toastNetMessage(mActivity, "系统繁忙，请稍候再试");
                        return;
                    }
                    //1 代表要支付空驶费
                    if (error.equals("1")) {
                        //要支付空驶费
                        String cancelFee = data.getString("cancelFee");
                        // Error 1 carries cancelFee. With isConfirm 0, the fee is shown in a
                        // confirm dialog; with 1, the cancel is treated as done and the app
                        // returns to MainActivity.
                        if (!isConfirm.equals("1")) {
                            //弹出dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setIcon(R.drawable.logo_driver);
                            builder.setTitle("温馨提示");
                            builder.setMessage("此时取消需要支付空驶费 " + cancelFee + "，确定取消？");
                            builder.setPositiveButton("确定", (dialog, which) -> {
                                cancelOrder("1");
                            });
                            builder.setNegativeButton("取消", (dialog, which) -> {
                            });
                            builder.create();
                            // The dialog is not cancelable, so only its two buttons close it; the
                            // negative button just dismisses it, and nothing is sent.
                            builder.setCancelable(false);
                            builder.show();
                        } else {
                            //取消成功
                            new TomGotoWithAnmi().redirect(mActivity, MainActivity.class);
                        }

                        return;
                    }

                    // For any other code, a confirmed request goes straight to MainActivity, and
                    // an unconfirmed one asks for a plain confirmation first.
                    if (isConfirm.equals("1")) {
                        //直接跳转
                        new TomGotoWithAnmi().redirect(mActivity, MainActivity.class);
                    } else {
                        //跳转为先询问
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setIcon(R.drawable.logo_driver);
                        builder.setTitle("温馨提示");
                        builder.setMessage("确定取消？");
                        builder.setPositiveButton("确定", (dialog, which) -> {
                            cancelOrder("1");
                        });
                        builder.setNegativeButton("取消", (dialog, which) -> {
                        });
                        builder.create();
                        builder.setCancelable(false);
                        builder.show();
                    }


                } catch (JSONException e) {
                    // An unreadable reply is reported to the user as a network error toast.
                    new TomException().toastNetWorkWrong(mActivity);
                }
            }

            @Override
            public void error() {
                // Re-enabling the button here lets the user retry after a failed request.
                buttonCancel.setEnabled(true);
                new TomException().toastNetWorkWrong(mActivity);

            }
        }));
    }

    //计算驾车路线 画出轨迹并标出终点
    private void drawPolyline(LatLonPoint mStartPoint, LatLonPoint mEndPoint, boolean isFromStart) {
        // Starts an asynchronous drive-route search from mStartPoint to mEndPoint with the default
        // driving mode; the listener below draws the result.
        RouteSearch mRouteSearch = new RouteSearch(mActivity);
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mStartPoint, mEndPoint);
        RouteSearch.DriveRouteQuery driveRouteQuery = new RouteSearch.DriveRouteQuery(fromAndTo, RouteSearch.DrivingDefault, null, null, "");
        mRouteSearch.calculateDriveRouteAsyn(driveRouteQuery);

        mRouteSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override
            public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

            }

            @Override
            public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {
                // A route is drawn only when the result code is 1000 and at least one path is
                // returned; otherwise the previous route stays on screen.
                if (i == 1000) {
                    if (null != driveRouteResult && null != driveRouteResult.getPaths()) {
                        if (driveRouteResult.getPaths().size() > 0) {
                            //拿到 要划线的信息
                            DrivePath drivePath = driveRouteResult.getPaths().get(0);
                            List<DriveStep> steps = drivePath.getSteps();
                            List<LatLng> positions = new ArrayList<>();
                            for (DriveStep step : steps) {
                                if (null != step) {
                                    for (LatLonPoint item : step.getPolyline()) {
                                        positions.add(new LatLng(item.getLatitude(), item.getLongitude()));
                                    }
                                }
                            }
                            // Removing the old marker first keeps a single end marker on the map
                            // across repeated redraws.
                            if (markerStart != null) {
                                markerStart.remove();
                            }
                            //划线之后 再创建最后一个点
                            LatLng latLng = new LatLng(positions.get(positions.size() - 1).latitude, positions.get(positions.size() - 1).longitude);
                            // The marker goes on the route's last point. isFromStart picks the
                            // pickup icon for the driver-to-pickup route; otherwise the
                            // destination icon is used.
                            if (isFromStart) {
                                markerStart = aMap.addMarker(new MarkerOptions().position(latLng)
                                        .icon(BitmapDescriptorFactory
                                                .fromBitmap(BitmapFactory.decodeResource(getResources(),
                                                        R.drawable.customer_point))));
                            } else {
                                markerStart = aMap.addMarker(new MarkerOptions().position(latLng)
                                        .icon(BitmapDescriptorFactory
                                                .fromBitmap(BitmapFactory.decodeResource(getResources(),
                                                        R.drawable.end_point))));
                            }

                            //删除上个时间走的轨迹
                            if (null != polylineAll) {
                                polylineAll.remove();
                                polylineAll = null;
                            }


                            // The new line uses the textured options from GetPolylineOptions and
                            // passes through every route point.
                            PolylineOptions polylineOptions = GetPolylineOptions();

                            polylineAll = aMap.addPolyline(polylineOptions.addAll(positions)
                                    .color(Color.argb(255, 1, 1, 1)).useGradient(true));

                            //每10次划线 放大一下
                            if (checkedTimes % 10 == 0) {
                                //自动缩放镜头以查看全路径
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                // The bounds cover every route point, and the 400-pixel padding
                                // keeps the route inside the screen edges during the 1000 ms
                                // camera animation.
                                for (int j = 0; j < positions.size(); j++) {
                                    builder.include(new LatLng(positions.get(j).latitude, positions.get(j).longitude));
                                }
                                //最大的数值 是对应的像素点，数值越小，那么镜头越近
                                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 400), 1000, null);

                            }
                            // The count is raised after the check, so the fits happen on the draws
                            // where the count was 10, 20, 30 and so on.
                            checkedTimes++;

                            // The old moving car is destroyed before a new one is made, so only
                            // one car moves along the current route.
                            if (smoothMoveMarker != null) {
                                smoothMoveMarker.destroy();
                                smoothMoveMarker = null;
                            }
                            // The car slides from the route's start to its end over 10000 ms, and
                            // each redraw starts a new car at the start.
                            smoothMoveMarker = new SmoothMoveMarker(aMap);
                            // 设置滑动的图标
                            smoothMoveMarker.setDescriptor(BitmapDescriptorFactory.fromResource(R.drawable.car));
                            //设置滑动的平均轨迹
                            smoothMoveMarker.setPoints(positions);
                            // 设置滑动的总时间
                            smoothMoveMarker.setTotalDuration(10000);
                            // 开始滑动
                            smoothMoveMarker.startSmoothMove();
                        }
                    }
                }

            }

            @Override
            public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

            }
        });
    }

    //设置图片的样式

    private PolylineOptions GetPolylineOptions() {
        // Builds textured line options: three texture entries, all loaded from line_blue.png,
        // mapped to indices 0, 1 and 2, with a line width of 50.
        List<BitmapDescriptor> customTextureList = new ArrayList<BitmapDescriptor>();
        BitmapDescriptor redTexture = BitmapDescriptorFactory.fromAsset("line_blue.png");
        BitmapDescriptor yewllTexture = BitmapDescriptorFactory.fromAsset("line_blue.png");
        BitmapDescriptor greenTexture = BitmapDescriptorFactory.fromAsset("line_blue.png");

        customTextureList.add(redTexture);
        customTextureList.add(yewllTexture);
        customTextureList.add(greenTexture);
        List<Integer> textureIndexList = new ArrayList<Integer>();
        textureIndexList.add(0);
        textureIndexList.add(1);
        textureIndexList.add(2);

        PolylineOptions options = new PolylineOptions();
        options.setCustomTextureList(customTextureList);
        options.setCustomTextureIndex(textureIndexList);
        options.setUseTexture(true);// 必须要设置为true，不然无法显示
        options.width(50);
        return options;
    }

    /**
     * Opens the chosen screen with the slide-in animation and closes the drawer for any item;
     * returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        //侧边导航栏的工具
        int itemId = item.getItemId();

        if (itemId == R.id.itemOrder) {
            Intent intent = new Intent(mActivity, MyOrderActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }
        if (itemId == R.id.itemSuggest) {
            Intent intent = new Intent(mActivity, FinalSuggestActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }
        if (itemId == R.id.itemMoney) {
            //首先是保存在本地的sharepreference内
            getSharedPreferences("shareData", Context.MODE_PRIVATE).edit().putString("isFromChooseCoupon", "0").apply();
            Intent intent = new Intent(mActivity, FinalCouponsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }
        if (itemId == R.id.itemSetting) {
            Intent intent = new Intent(mActivity, SettingActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }
        DrawerLayout layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        layout.closeDrawer(Gravity.START);

        return true;
    }

    //定义一个内部类 继承BraodcastReceiver
    public class MyContentReceiver extends BroadcastReceiver {

        //定义一个接定方法
        @Override
        public void onReceive(Context context, Intent intent) {
            //获取订单信息
            orderDataFromService = intent.getStringExtra("orderData");
            //如果orderDataFromService 不为空的话，那么 就可以进行写状态了
            if (orderDataFromService != null) {

                //查看订单的业务层
                Message msg = new Message();
                // The raw JSON is posted at once as message 200, and the stored copy is what the
                // timer from onResume replays. A broadcast without orderData sets the field to
                // null, which also stops the replays until the next payload arrives.
                msg.what = 200;
                msg.obj = orderDataFromService;
                tomMyhandler.sendMessage(msg);
            }

        }
    }

    // 自定义的服务链接 ， 控制服务的开始与结束

    public class MyServiceConn implements ServiceConnection {

        /**
         * Nothing is read from the service. The binding's only effect here is that
         * BIND_AUTO_CREATE keeps the service created until onDestroy unbinds it.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //关联成功后的方法
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //解除关联后的方法
        }
    }
}
