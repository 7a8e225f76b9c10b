/*
 * Lists the signed-in user's coupons page by page and, when the screen was opened for choosing,
 * lets a tap send the chosen coupon to the server. Each list or select request is posted with
 * OkHttp using the token and site URL from the "shareData" preferences. Its callback runs off the
 * main thread and forwards the outcome as a Message to MyHandler, which updates the views. The
 * refresh listeners set page, loadType and isLoadFinished before a request, and the handler reads
 * and advances them afterwards. A missing token, server error code "44" or a confirmed selection
 * closes the screen.
 */
package garlerix.com.customer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.scwang.smart.refresh.footer.BallPulseFooter;
import com.scwang.smart.refresh.header.MaterialHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener;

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
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the back button registered in initView.
 */
public class FinalCouponsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "FinalCouponsActivity";
    /**
     * Created in onCreate on the main thread, so messages sent from OkHttp worker threads are
     * handled on the main thread.
     */
    private MyHandler myHandler;
    private Context myContext;
    private MyAdapter mAdapter;
    /**
     * Zero-based page number sent with the next list request. The handler increments it after each
     * successful page, so after the first page the next load-more asks for page 1; pull-to-refresh
     * resets it to 0.
     */
    private int page = 0;
    /**
     * Set once a page returns fewer than 20 rows; while true, load-more sends no request.
     */
    private boolean isLoadFinished;
    /**
     * 0 tells the handler to replace the whole list with the response, 1 to append to it; set just
     * before init() is called.
     */
    private int loadType = 0;
    /**
     * Read once in onCreate; only the exact value "1" makes row taps select a coupon.
     */
    private String isFromChooseCoupon;
    /**
     * Stays null until a row is tapped; compared by string equality against each row's couponId
     * when the select reply arrives.
     */
    private String currentNeedChangeCouponId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_coupons);
        myContext = this;
        initTrans();
        setAndroidNativeLightStatusBar(myContext);
        myHandler = new MyHandler(this);
        // A missing key yields null, which never equals "1", so selection stays off.
        SharedPreferences sp = getSharedPreferences("shareData", MODE_PRIVATE);
        isFromChooseCoupon = sp.getString("isFromChooseCoupon", null);
        RecyclerView mRecyclerView = findViewById(R.id.my_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(FinalCouponsActivity.this,
                DividerItemDecoration.VERTICAL));
        mRecyclerView.setHasFixedSize(true);
        // Starts empty; the first successful list response replaces it through refreshData.
        mAdapter = new MyAdapter(new ArrayList<HashMap<String, String>>());
        mRecyclerView.setAdapter(mAdapter);
        initView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pageLogin1_back) {
            finish();
        }
    }

    private void initView() {
        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshFooter(new BallPulseFooter(this).setSpinnerStyle(SpinnerStyle.Scale));
        refreshLayout.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(true));
        refreshLayout.setPrimaryColorsId(R.color.colorPrimary, android.R.color.white);
        refreshLayout.setOnMultiListener(new SimpleMultiListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Resetting page, mode and end flag before init() makes the request fetch page 0
                // and replace the current rows.
                page = 0;
                loadType = 0;
                isLoadFinished = false;
                init();
                // The header closes after a fixed 1000 ms delay, not when the response arrives.
                refreshLayout.finishRefresh(1000);
            }

            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Once the end has been reached no request is sent, but the footer is still closed
                // below so it does not keep spinning.
                if (!isLoadFinished) {
                    loadType = 1;
                    init();
                }
                refreshLayout.finishLoadMore(1000);
            }
        });
        findViewById(R.id.pageLogin1_back).setOnClickListener(this);
        // First load uses the initial page 0 and loadType 0, so it replaces the empty list.
        init();
    }

    /**
     * Requests one page of coupons for the current page value. The result reaches MyHandler as
     * message 100 carrying the body text, or 101 on failure; page itself is advanced only by the
     * handler.
     */
    private void init() {
        SharedPreferences sp = myContext.getSharedPreferences("shareData", MODE_PRIVATE);
        String token = sp.getString("token", null);
        if (token == null) {
            // goLogin only closes this screen.
            goLogin();
            return;
        }
        // Covers the list until the handler hides it, which it does for every message, success or
        // failure.
        findViewById(R.id.loadingPage).setVisibility(View.VISIBLE);
        // A new client is built per request with 10-second limits and no automatic retry, so a
        // dropped connection goes straight to onFailure.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        Map<String, String> uploadMap = new HashMap<>();
        uploadMap.put("token", token);
        uploadMap.put("page", "" + page);
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry entity : uploadMap.entrySet()) {
            builder.add(entity.getKey().toString(), entity.getValue().toString());
        }
        RequestBody body = builder.build();
        // Read at call time, so a changed stored site URL applies to the next request.
        String siteUrl = sp.getString("siteUrl", null);
        Request request = new Request.Builder()
                .url(siteUrl + "/coupons")
                .addHeader("Connection", "close")
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Runs on an OkHttp worker thread; only a Message is sent, so all view work
                // happens in the handler.
                Message message = new Message();
                message.what = 101;
                myHandler.sendMessage(message);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.code() == 200) {
                    Message message = new Message();
                    message.what = 100;
                    if (response.body() != null) {
                        // string() reads the whole body and closes it. If the body is null, obj
                        // stays null and the handler's parse throws, ending in the network toast.
                        message.obj = response.body().string();
                    }
                    myHandler.sendMessage(message);
                } else {
                    // Non-200 replies are closed unread and reported the same way as a network
                    // failure.
                    response.close();
                    Message message = new Message();
                    message.what = 101;
                    myHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Same request shape as init(), but it posts couponId to /couponSelect and reports through
     * codes 200 and 201, so the handler can tell the two replies apart.
     */
    private void selectCoupon(String couponId) {
        SharedPreferences sp = myContext.getSharedPreferences("shareData", MODE_PRIVATE);
        String token = sp.getString("token", null);
        if (token == null) {
            goLogin();
            return;
        }
        findViewById(R.id.loadingPage).setVisibility(View.VISIBLE);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        Map<String, String> uploadMap = new HashMap<>();
        uploadMap.put("token", token);
        uploadMap.put("couponId", couponId);
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry entity : uploadMap.entrySet()) {
            builder.add(entity.getKey().toString(), entity.getValue().toString());
        }
        RequestBody body = builder.build();
        String siteUrl = sp.getString("siteUrl", null);
        Request request = new Request.Builder()
                .url(siteUrl + "/couponSelect")
                .addHeader("Connection", "close")
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Message message = new Message();
                message.what = 201;
                myHandler.sendMessage(message);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.code() == 200) {
                    Message message = new Message();
                    message.what = 200;
                    if (response.body() != null) {
                        message.obj = response.body().string();
                    }
                    myHandler.sendMessage(message);
                } else {
                    response.close();
                    Message message = new Message();
                    message.what = 201;
                    myHandler.sendMessage(message);
                }
            }
        });
    }

    private OnRecyclerItemClickListener onRecyclerItemClickListener = position -> {
        // Taps do nothing unless the screen was opened for choosing and the tapped row carries a
        // couponId.
        if ("1".equals(isFromChooseCoupon)) {
            if (mAdapter.datas.get(position).get("couponId") != null) {
                // remember the chosen coupon so the list can be re-marked after the server confirms
                currentNeedChangeCouponId = mAdapter.datas.get(position).get("couponId");
                selectCoupon(mAdapter.datas.get(position).get("couponId"));
            }
        }
    };

    /**
     * Holds each coupon as a map of string fields filled by the handler, which also edits these
     * maps directly when a selection is confirmed.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        private List<HashMap<String, String>> datas;

        private MyAdapter(List<HashMap<String, String>> datas) {
            this.datas = datas;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.activity_item_coupon, viewGroup, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
            if (datas != null) {
                String couponIsSelect = datas.get(position).get("couponIsSelect");
                // Resetting to white first matters because row views are reused: without it a
                // recycled view from a selected row would stay grey. Example: couponIsSelect "1"
                // gives #cccccc, while "0" or a missing value stays #ffffff.
                viewHolder.relativeCouponBox.setBackgroundColor(Color.parseColor("#ffffff"));
                if (couponIsSelect != null && couponIsSelect.equals("1")) {
                    viewHolder.relativeCouponBox.setBackgroundColor(Color.parseColor("#cccccc"));
                }
                viewHolder.coupon_name.setText(datas.get(position).get("couponName"));
                viewHolder.coupon_type.setText(datas.get(position).get("couponType"));
                viewHolder.coupon_type_name.setText(datas.get(position).get("couponCallNameString"));
                viewHolder.coupon_money.setText(datas.get(position).get("couponMoney"));
                viewHolder.coupon_available_time.setText(datas.get(position).get("couponAvailableTime"));
            }
        }

        @Override
        public int getItemCount() {
            return datas == null ? 0 : datas.size();
        }

        private void loadMore(List<HashMap<String, String>> datas) {
            // Appends to the list already held and redraws every row.
            this.datas.addAll(datas);
            notifyDataSetChanged();
        }

        private void refreshData(List<HashMap<String, String>> datas) {
            // Copies the rows into a fresh list, so later appends never touch the list the handler
            // built.
            this.datas = new ArrayList<>();
            this.datas.addAll(datas);
            notifyDataSetChanged();
        }

        private void setDatas(List<HashMap<String, String>> datas) {
            // Keeps the given list itself rather than a copy; the handler passes back the same
            // list it just edited.
            this.datas = datas;
            notifyDataSetChanged();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private TextView coupon_name, coupon_type, coupon_type_name, coupon_money, coupon_available_time;
            private RelativeLayout relativeCouponBox;

            private ViewHolder(View itemView) {
                super(itemView);
                coupon_name = itemView.findViewById(R.id.coupon_name);
                coupon_type = itemView.findViewById(R.id.coupon_type);
                coupon_type_name = itemView.findViewById(R.id.coupon_type_name);
                coupon_money = itemView.findViewById(R.id.coupon_money);
                coupon_available_time = itemView.findViewById(R.id.coupon_available_time);
                relativeCouponBox = itemView.findViewById(R.id.relativeCouponBox);
                // The position is read at click time, so it matches the row's current place after
                // inserts or refreshes. A row tapped while the list is being rebound has no
                // position yet; the tap is ignored.
                itemView.setOnClickListener(v -> {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        onRecyclerItemClickListener.onItemClick(getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * Lets content draw under a transparent status bar. The layout flags extend content behind the
     * bar, the translucent flag added on KitKat and later is cleared again, and on Lollipop and
     * later the window paints the bar itself in transparent.
     */
    private void initTrans() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        View decorView = getWindow().getDecorView();
        int option = decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(option);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    //设置原生状态栏字体颜色
    private void setAndroidNativeLightStatusBar(Context context) {
        Activity activity = (Activity) context;
        View decor = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and later this assigns the whole visibility value rather than adding to
            // it, so only dark status-bar icons and full-screen layout remain set; the
            // LAYOUT_STABLE flag from initTrans is not kept.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);//设置状态栏黑色字体
        }
    }

    private void goLogin() {
        // Only closes the screen; no other screen is opened here.
        finish();
    }

    static class MyHandler extends Handler {//防止内存泄漏
        WeakReference<FinalCouponsActivity> mWeakReference;

        MyHandler(FinalCouponsActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @SuppressLint("CommitTransaction")
        @Override
        public void handleMessage(Message msg) {
            // When the activity has already been collected, get() returns null and the message is
            // dropped without any view change.
            FinalCouponsActivity activity = mWeakReference.get();
            if (activity != null) {
                // Hidden for every message code, so any finished request removes the loading
                // cover.
                activity.findViewById(R.id.loadingPage).setVisibility(View.GONE);
                if (msg.what == 100) {
                    try {
                        JSONObject dataJson = new JSONObject(msg.obj.toString());
                        Log.d(TAG, "handleMessage 获取数据: " + dataJson);
                        if (dataJson.getString("error").equals("44")) {
                            //需要登录重新登录
                            activity.finish();
                        }
                        if (dataJson.getString("error").equals("0")) {
                            JSONArray data = dataJson.getJSONArray("data");
                            if (data == null) {
                                activity.isLoadFinished = true;
                                return;
                            }
                            // A full page is 20 rows. A page of 20 leaves more to load, while a
                            // page of 7 marks the end so later load-more sends nothing. When the
                            // total is an exact multiple of 20, the end is only seen on a
                            // following page with fewer rows, possibly zero.
                            if (data.length() < 20) {
                                activity.isLoadFinished = true;
                            }
                            // Incremented before any row is parsed.
                            activity.page++;
                            List<HashMap<String, String>> mData = new ArrayList<>();
                            // Refresh or first load: rows replace the whole list, and an empty
                            // result shows the empty layout instead.
                            if (activity.loadType == 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    // getString throws if any field is absent, which aborts the
                                    // whole page and shows the toast in the catch below.
                                    JSONObject jsonObject = data.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("couponId", jsonObject.getString("couponId"));
                                    map.put("couponName", jsonObject.getString("couponName"));
                                    map.put("couponType", jsonObject.getString("couponType"));
                                    map.put("couponMoney", jsonObject.getString("couponMoney"));
                                    map.put("couponDesc", jsonObject.getString("couponDesc"));
                                    map.put("couponCallNameString", jsonObject.getString("couponCallNameString"));
                                    map.put("couponAvailableTime", jsonObject.getString("couponAvailableTime"));
                                    map.put("couponIsSelect", jsonObject.getString("couponIsSelect"));
                                    mData.add(map);
                                }
                                if (mData.size() == 0) {
                                    //空
                                    activity.findViewById(R.id.emptyLayout).setVisibility(View.VISIBLE);
                                    activity.findViewById(R.id.errorLayout).setVisibility(View.GONE);
                                    activity.findViewById(R.id.listLayout).setVisibility(View.GONE);
                                } else {
                                    activity.findViewById(R.id.emptyLayout).setVisibility(View.GONE);
                                    activity.findViewById(R.id.listLayout).setVisibility(View.VISIBLE);
                                    activity.mAdapter.refreshData(mData);
                                }
                            } else {
                                // Load-more: rows are appended, and an empty page changes nothing
                                // visible.
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject jsonObject = data.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("couponId", jsonObject.getString("couponId"));
                                    map.put("couponName", jsonObject.getString("couponName"));
                                    map.put("couponType", jsonObject.getString("couponType"));
                                    map.put("couponMoney", jsonObject.getString("couponMoney"));
                                    map.put("couponDesc", jsonObject.getString("couponDesc"));
                                    map.put("couponCallNameString", jsonObject.getString("couponCallNameString"));
                                    map.put("couponAvailableTime", jsonObject.getString("couponAvailableTime"));
                                    map.put("couponIsSelect", jsonObject.getString("couponIsSelect"));
                                    mData.add(map);
                                }
                                if (mData.size() > 0) {
                                    activity.mAdapter.loadMore(mData);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Covers JSON errors and a null body alike; both show the same network
                        // message.
                        e.printStackTrace();
                        Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }
                if (msg.what == 101) {
                    Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                }
                if (msg.what == 201) {
                    Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                }
                // The reply is parsed only to be logged, so any JSON body marks the tapped coupon.
                // Every row is reset to "0" and only the row whose id equals
                // currentNeedChangeCouponId becomes "1"; then the screen closes.
                if (msg.what == 200) {
                    try {
                        JSONObject dataJson = new JSONObject(msg.obj.toString());
                        Log.d(TAG, "handleMessage 选择的结果: " + dataJson);
                        List<HashMap<String, String>> datas = activity.mAdapter.datas;
                        for (int i = 0; i < datas.size(); i++) {
                            datas.get(i).put("couponIsSelect", "0");
                            String couponId = datas.get(i).get("couponId");
                            if (couponId != null) {
                                if (couponId.equals(activity.currentNeedChangeCouponId)) {
                                    datas.get(i).put("couponIsSelect", "1");
                                }
                            }
                        }
                        // Redraws from the same, now edited list just before the screen closes.
                        activity.mAdapter.setDatas(datas);
                        activity.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Every close, including those from the handler and goLogin, plays the slide transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }
}
