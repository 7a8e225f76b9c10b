/*
 * Shows one order from shared preferences and, when entered with only an order number, fetches the
 * full record first. onCreate sets up the status bar, wires the back and phone buttons, and draws
 * whatever order_detail_* values are stored. If isFromMain is "1", it clears that flag, shows the
 * loading overlay and posts the number to /orderDetail. handlerAjax writes the reply's fields into
 * the same keys and calls initData again, so the screen is always redrawn from preferences, not
 * from the reply itself. initData also keeps the driver's number in driverMobile for the dial
 * button.
 */
package garlerix.com.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import garlerix.com.customer.tomtool.TomAjax;
import garlerix.com.customer.tomtool.TomCircleImage;

/**
 * Shows one order's details from the "shareData" preferences under order_detail_* keys, which
 * MyOrderActivity writes before starting this screen; a missing key shows as empty text. Opened
 * from MainActivity, it asks /orderDetail for the order under orderDetailNumber and stores those keys.
 */
public class OrderDetailActivity extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG = "OrderDetailActivity";
    private Context myContext;

    /**
     * ajax响应
     */
    private Handler handlerAjax = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The overlay is hidden on every message, whether success or failure, so any answer
            // takes it down.
            findViewById(R.id.loadingPage).setVisibility(View.GONE);


            // Code 101 is shown as a network failure; nothing stored changes, so the screen keeps
            // what initData drew at start.
            if(msg.what == 101){
                Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
            // The /orderDetail reply for an order opened from MainActivity: its fields are stored
            // under the order_detail_* keys that MyOrderActivity writes, then shown.
            if(msg.what == 200){
                try {
                    // The body's "data" member is read with getString, which gives its text
                    // whether it was sent as an object or as a quoted JSON string, and that text
                    // is then parsed as an object; a missing member or bad JSON lands in the catch
                    // below.
                    JSONObject data = new JSONObject(new JSONObject(msg.obj.toString()).getString("data"));
                    SharedPreferences.Editor editor = getSharedPreferences("shareData", Context.MODE_PRIVATE).edit();
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Each value is stored as text under a prefixed key: orderStatusInt
                        // becomes order_detail_orderStatusInt, and every other key gets
                        // order_detail_S, so driverName becomes order_detail_SdriverName, the name
                        // initData reads. Numbers become strings (35.5 → "35.5") and a JSON null
                        // becomes the text "null".
                        editor.putString((key.equals("orderStatusInt") ? "order_detail_" : "order_detail_S") + key, data.getString(key));
                    }
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // the initData call just after already sees the new values.
                    editor.apply();
                    initData();
                } catch (JSONException e) {
                    // Nothing is stored on a malformed reply, because the editor is only applied
                    // after the whole loop succeeds.
                    Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Dial target for the phone button; it is empty until initData runs, and an empty value still
     * opens the dialer with a bare "tel:" URI.
     */
    private String driverMobile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        myContext = this;

        // 初始化状态栏
        initTrans();
        // Runs after initTrans and replaces its visibility flags outright rather than adding to
        // them, leaving full-screen layout plus the light-status-bar flag (dark icons).
        setAndroidNativeLightStatusBar((Activity) myContext, true);

        initView();
        // Stored values are drawn first even when a fetch follows, so values left from an earlier
        // order can show until the reply redraws the screen.
        initData();

        // MainActivity hands over only the order number (orderDetailNumber, with isFromMain "1"),
        // so that order's detail is asked for here.
        if ("1".equals(getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("isFromMain", null))) {
            // Clearing the flag before posting means the fetch happens once per hand-over; a later
            // onCreate, such as after recreation, only redraws the stored keys.
            getSharedPreferences("shareData", Context.MODE_PRIVATE).edit().putString("isFromMain", "0").apply();
            findViewById(R.id.loadingPage).setVisibility(View.VISIBLE);
            Map<String, String> map = new HashMap<>();
            // A missing orderDetailNumber is sent as an empty string.
            map.put("orderNumber", getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("orderDetailNumber", ""));
            new TomAjax().post(map, this, "/orderDetail", handlerAjax);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.pageLogin1_back) {
            finish();
        }
        if(view.getId() == R.id.phone){
            callPhone();
        }

    }

    private void callPhone() {

        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + driverMobile);
        intent.setData(data);
        startActivity(intent);
    }

    private void initView() {

        // 安排监听器
        findViewById(R.id.pageLogin1_back).setOnClickListener(this);
        findViewById(R.id.phone).setOnClickListener(this);

    }

    private void initData() {

        // 从文件里获取基本数据
        String order_detail_SorderEndCity = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderEndCity", "");
        String order_detail_SorderStartDistrict = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderStartDistrict", "");
        String order_detail_SorderStartProvince = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderStartProvince", "");
        String order_detail_SorderStartPrice = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderStartPrice", "");
        String order_detail_SorderStartCity = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderStartCity", "");
        String order_detail_SorderStatus = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderStatus", "");
        String order_detail_SorderStartAddress = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderStartAddress", "");
        String order_detail_SorderStartPlace = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderStartPlace", "");
        String order_detail_SorderEndPlace = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderEndPlace", "");
        String order_detail_SorderEndServiceTime = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderEndServiceTime", "");
        String order_detail_SorderCancelTime = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderCancelTime", "");
        String order_detail_SorderCreateTime = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderCreateTime", "");
        String order_detail_SorderEtartProvince = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderEtartProvince", "");
        String order_detail_SorderPrice = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderPrice", "");
        String order_detail_SorderPayTime = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderPayTime", "");
        String order_detail_SorderEndAddress = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderEndAddress", "");
        String order_detail_SorderEndDistrict = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderEndDistrict", "");
        String order_detail_SorderCencelPrice = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderCencelPrice", "");
        String order_detail_orderStatusInt = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_orderStatusInt", "");
        String order_detail_SorderTotalPrice = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SorderTotalPrice", "");
        String order_detail_SdriverName = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SdriverName", "");
        String order_detail_SdriverCarNumber = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SdriverCarNumber", "");
        String order_detail_SdriverMobile = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SdriverMobile", "");
        String order_detail_SdriverCarImg = getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("order_detail_SdriverCarImg", "");

        // 获取页面元素
        TextView startPlace = findViewById(R.id.startPlace);
        TextView endPlace = findViewById(R.id.endPlace);
        TextView orderTotalPrice = findViewById(R.id.orderTotalPrice);
        TextView orderCreateTime = findViewById(R.id.orderCreateTime);
        TextView orderEndServiceTime = findViewById(R.id.orderEndServiceTime);
        TextView orderStatus = findViewById(R.id.orderStatus);
        TextView driverName = findViewById(R.id.driverName);
        TextView driverCarNumber = findViewById(R.id.driverCarNumber);

        // 赋值
        startPlace.setText(order_detail_SorderStartPlace);
        // A JSON null arrives here as the text "null" (see the handler) and is shown as "-"; a key
        // never written reads as "" and shows blank.
        endPlace.setText(order_detail_SorderEndPlace.equals("null") ? "-" : order_detail_SorderEndPlace);
        // The yuan suffix is always appended, so a missing price shows as " 元".
        orderTotalPrice.setText(order_detail_SorderTotalPrice + " 元");
        orderCreateTime.setText(order_detail_SorderCreateTime);
        orderEndServiceTime.setText(order_detail_SorderEndServiceTime.equals("null") ? "-" : order_detail_SorderEndServiceTime);
        orderStatus.setText(order_detail_SorderStatus);
        driverName.setText(order_detail_SdriverName);
        driverCarNumber.setText(order_detail_SdriverCarNumber);
        // Saved for callPhone, which reads it when the phone button is tapped.
        driverMobile = order_detail_SdriverMobile;

        // 注入图片
        TomCircleImage customerImage = (TomCircleImage)findViewById(R.id.driverImage);
        // The stored image URL is passed as is; an absent key passes an empty string.
        customerImage.setImageURL(order_detail_SdriverCarImg);

    }

    @Override
    public void finish(){
        super.finish();
        // Plays the mirror of the opening slide (in from the left, out to the right), so the back
        // arrow and any other finish() call animate alike.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    /**
     * On API 19–20 the translucent flag is added and then cleared, so only the layout flags
     * remain; on 21+ the window draws the bar itself and makes it transparent, with content laid
     * out beneath it.
     */
    private void initTrans(){
        // 4.4及以上版本开启
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // 4.4及以上版本Flag沉浸模式
        View decorView = getWindow().getDecorView();
        // The existing flags are read and ORed so that earlier visibility settings are kept.
        int uiOptions = decorView.getSystemUiVisibility();

        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(uiOptions);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 状态栏设为透明
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    // 设置状态栏黑色字体图标， 仅适用于Android 6.0 以上
    private void setAndroidNativeLightStatusBar(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();
        // true asks for dark status-bar icons via LIGHT_STATUS_BAR; false sets the stable
        // full-screen layout flags instead. Either branch replaces all the visibility flags.
        if (dark) {

            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
