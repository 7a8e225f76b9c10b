/*
 * Shows the signed-in customer's orders as a paged list with pull-to-refresh and load-more, and
 * opens an order's details when a row is tapped. Both requests read the token and base URL from
 * the "shareData" preferences and post a form with OkHttp off the main thread. Results go to
 * MyHandler as messages: 100 or 101 for the list, 200 or 201 for the details. Parsing and view
 * updates therefore run on the main thread. The list depends on the shared fields page, loadType
 * and isLoadFinished, which the refresh listener resets and the handler advances. Details are
 * saved to "shareData" under "order_detail_" keys before OrderDetailActivity is started.
 */
package garlerix.com.customer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.Window;
import android.view.WindowManager;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the back button is wired to this OnClickListener; row taps go through
 * onRecyclerItemClickListener instead.
 */
public class MyOrderActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MyOrderActivity";
    /**
     * Set to this in onCreate, so it is the activity itself; it is used for preferences, toasts
     * and the adapter's color lookups.
     */
    private Context myContext;
    /**
     * Created once in onCreate with an empty list; the handler fills it through refreshData or
     * loadMore, and the row listener reads its live list.
     */
    private  MyAdapter mAdapter;
    /**
     * Zero-based index of the next page to request, sent as the "page" form field. It is reset to
     * 0 on pull-to-refresh and incremented after each response whose error is "0". Example: the
     * first load sends 0, success makes it 1, so the next load-more sends 1.
     */
    private int page = 0;
    /**
     * The handler reads this when a response arrives, not when the request was sent, so its value
     * at that moment decides whether rows are appended or replace the list.
     */
    private int loadType = 0;  //加载的类型 0 刷新 1 加载更多
    /**
     * Set by the handler once a page brings back fewer than 20 orders; while true, onLoadMore
     * sends no request. Only pull-to-refresh clears it.
     */
    private boolean isLoadFinished = false;
    /**
     * Created in onCreate on the main thread, so its messages are handled there; the OkHttp
     * callbacks run on background threads and only post messages into it.
     */
    private MyHandler myHandler;

    /**
     * Looks up the tapped row's "orderNumber" in the adapter's current list and requests that
     * order's details; ViewHolder already drops taps with no position.
     */
    private OnRecyclerItemClickListener onRecyclerItemClickListener = new OnRecyclerItemClickListener() {
        @Override
        public void onItemClick(int position) {
            getOrderDetail(mAdapter.getDatas().get(position).get("orderNumber"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);

        myContext = this;

        // initTrans must run first because, on API 23+, setAndroidNativeLightStatusBar overwrites
        // the decor view's whole system UI flag set instead of adding to it.
        initTrans();
        setAndroidNativeLightStatusBar((Activity)myContext);

        // Must exist before initView, because init() enqueues a request whose callback posts to
        // this handler.
        myHandler = new MyHandler(this);

        //初始化RecyclerView
        RecyclerView mRecyclerView = findViewById(R.id.my_recycler_view);
        //初始化LayoutManager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        //设置melanager
        mRecyclerView.setLayoutManager(mLayoutManager);
        //设置Item分割线
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        //设置固定大小
        mRecyclerView.setHasFixedSize(true);
        //初始化自定义的适配器
        mAdapter = new MyAdapter(new ArrayList<HashMap<String, String>>(), myContext);
        //为mRecyclerView设置适配器
        mRecyclerView.setAdapter(mAdapter);

        // Wires the refresh listeners and the back button, then sends the first page request with
        // page 0 and loadType 0.
        initView();
    }

    @Override
    public void onClick(View v) {
        // finish() is overridden below, so closing here also plays the exit slide.
        switch (v.getId()) {
            case R.id.pageLogin1_back:
                finish();
                break;
        }
    }

    /**
     * Styles the refresh header and footer, registers the refresh and load-more listeners, and
     * triggers the first load.
     */
    private void initView() {

        final RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);

        //设置 Footer 为 球脉冲 样式
        refreshLayout.setRefreshFooter(new BallPulseFooter(this).setSpinnerStyle(SpinnerStyle.Scale));
        //设置 Header 为 Material 样式
        refreshLayout.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(true));
        refreshLayout.setPrimaryColorsId(R.color.colorPrimary, android.R.color.white);
        refreshLayout.setOnMultiListener(new SimpleMultiListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                //Refresh
                page = 0;
                loadType = 0;
                isLoadFinished = false;
                init();

                // Closes the refresh spinner after 1000 ms whatever happens to the request; the
                // data arrives separately through the handler.
                refreshLayout.finishRefresh(1000);
            }

            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                //Load
                if (!isLoadFinished) {
                    // loadType stays 1 until the next pull-to-refresh sets it back to 0.
                    loadType = 1;
                    init();
                }

                refreshLayout.finishLoadMore(1000);
            }
        });

        findViewById(R.id.pageLogin1_back).setOnClickListener(this);

        init();
    }

    /**
     * Shown for every non-"0" error code and for JSON parse failures, not only for network
     * trouble.
     */
    private void myToastWrong() {
        Toast.makeText(myContext, "请检查网络", Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches the page held in the page field. It posts token and page as a form to siteUrl +
     * "/getOrderAll" and reports to myHandler: 100 with the body text on HTTP 200, or 101 on a
     * connection failure or any other status.
     */
    private void init() {

        SharedPreferences preferences = myContext.getSharedPreferences("shareData", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        // Without a stored token no request is made, and the activity closes through goLogin.
        if (token == null) {
            goLogin();
            return;
        }

        // A new client is built for each call, with 10-second connect, write and read timeouts and
        // no automatic retry after a failed connection.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS).retryOnConnectionFailure(false).build();

        Log.d(TAG, "init: " + page);
        Map<String,String> map = new HashMap<>();
        map.put("token", token);
        // Form values are strings, so the int is joined with "" (page 2 becomes "2").
        map.put("page", page + "");
        FormBody.Builder builder = new FormBody.Builder();
        for(Map.Entry<String, String> entry : map.entrySet()){
            builder.add(entry.getKey(), entry.getValue()); //add keys and values
        }
        RequestBody requestBody = builder.build();

        String siteUrl = preferences.getString("siteUrl", null);
        // The Connection: close header asks the server not to keep the socket open. enqueue runs
        // the call on OkHttp's threads, so the callbacks below touch no views and only send
        // messages.
        okHttpClient.newCall(new Request.Builder()
                .url(siteUrl + "/getOrderAll")
                .addHeader("Connection","close").post(requestBody).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Message message = new Message();
                message.what = 101;
                myHandler.sendMessage(message);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Only HTTP 200 counts as success; body().string() reads the whole body and closes
                // it, so this path needs no separate close.
                if (response.code() == 200) {
                    Message message = new Message();
                    message.what = 100;
                    if (response.body() != null) {
                        message.obj = response.body().string();
                    }
                    myHandler.sendMessage(message);
                }
                else {
                    // The body is never read on this path, so the response is closed explicitly.
                    response.close();
                    Message message = new Message();
                    message.what = 101;
                    myHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Uses the same pattern as init, but posts token and orderNumber to siteUrl + "/orderDetail"
     * and reports with 200 (body text) or 201. It shows the full-screen loadingPage before
     * sending; the handler hides it when any message arrives.
     */
    private void getOrderDetail(String orderNumber) {

        SharedPreferences preferences = myContext.getSharedPreferences("shareData", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            goLogin();
            return;
        }

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS).retryOnConnectionFailure(false).build();
        Map<String,String> map = new HashMap<>();
        map.put("token", token);
        map.put("orderNumber", orderNumber);
        findViewById(R.id.loadingPage).setVisibility(View.VISIBLE);
        FormBody.Builder builder = new FormBody.Builder();
        for(Map.Entry<String, String> entry : map.entrySet()){
            builder.add(entry.getKey(), entry.getValue()); //add keys and values
        }
        RequestBody requestBody = builder.build();

        String siteUrl = preferences.getString("siteUrl", null);
        okHttpClient.newCall(new Request.Builder()
                .url(siteUrl + "/orderDetail")
                .addHeader("Connection","close").post(requestBody).build()).enqueue(new Callback() {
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
                }
                else {
                    response.close();
                    Message message = new Message();
                    message.what = 201;
                    myHandler.sendMessage(message);
                }
            }
        });



    }

    /**
     * Static, so it holds no hidden reference to the activity; the weak reference lets a closed
     * activity be collected while a request is pending, and a message arriving after that is
     * dropped.
     */
    static class MyHandler extends Handler {

        WeakReference<MyOrderActivity> mWeakReference;

        MyHandler(MyOrderActivity myActivity) {
            mWeakReference = new WeakReference<>(myActivity);
        }

        @SuppressLint("CommitTransaction")
        @Override
        public void handleMessage(Message msg) {
            //弱引用
            final MyOrderActivity activity = mWeakReference.get();
            if (activity != null) {
                // Runs for every message, including 101 and 201, whose only effect is hiding this
                // overlay.
                activity.findViewById(R.id.loadingPage).setVisibility(View.GONE);
                // List response: error "44" finishes the activity, any other non-"0" code shows
                // the toast, and "0" advances page and fills the list.
                if (msg.what == 100) {
                    try {
                        //获取到的数据
                        JSONObject json = new JSONObject(msg.obj.toString());
                        Log.d(TAG, "handleMessage 获取数据: " + json);
                        String error = json.getString("error");
                        if (error.equals("44")) {
                            activity.goLogin();
                        } else if (!error.equals("0")) {
                            activity.myToastWrong();
                            return;
                        //以下只剩下error = 0的情况
                        } else {
                            //更新下一页
                            activity.page ++;

                            // Load-more path: rows are appended. The fewer-than-20 rule marks the
                            // last page. Example: 20 rows keep load-more enabled; 7 rows set
                            // isLoadFinished to true.
                            if (activity.loadType != 0) {
                                JSONArray data = json.getJSONArray("data");
                                //如果返回的订单数少于20则这是最后一页了，不在加载
                                if (data == null)
                                    activity.isLoadFinished = true;
                                else if (data.length() < 20)
                                    activity.isLoadFinished = true;

                                // Each order becomes a map keyed by the names the adapter reads:
                                // orderCreateTime becomes "orderTime", status becomes
                                // "orderStatus" and totalFee becomes "orderFee". A missing field
                                // makes getString throw, which drops the whole page and shows the
                                // toast.
                                List<HashMap<String, String>> list = new ArrayList<>();
                                if (data != null) {
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject itemData = data.getJSONObject(i);
                                        HashMap<String, String> itemMap = new HashMap<>();
                                        itemMap.put("orderTime", itemData.getString("orderCreateTime"));
                                        itemMap.put("orderStatus", itemData.getString("status"));
                                        itemMap.put("orderStartPlace", itemData.getString("orderStartPlace"));
                                        itemMap.put("orderEndPlace", itemData.getString("orderEndPlace"));
                                        itemMap.put("orderFee", itemData.getString("totalFee"));
                                        itemMap.put("orderNumber", itemData.getString("orderNumber"));
                                        list.add(itemMap);
                                    }
                                }

                                // An empty page appends nothing; otherwise loadMore adds the rows
                                // and rebinds the whole list.
                                if (list.size() > 0) {
                                    activity.mAdapter.loadMore(list);
                                }

                            } else {
                                //如果返回订单为空，代表没有信息
                                JSONArray data = json.getJSONArray("data");
                                // Refresh path: the same fewer-than-20 rule decides whether
                                // load-more stays enabled after the first page.
                                if (data == null)
                                    activity.isLoadFinished = true;
                                else if (data.length() < 20)
                                    activity.isLoadFinished = true;
                                List<HashMap<String,String>> list = new ArrayList<>();
                                if (data != null) {
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject itemData = data.getJSONObject(i);
                                        HashMap<String, String> itemMap = new HashMap<>();
                                        //... 添加数据
                                        itemMap.put("orderTime", itemData.getString("orderCreateTime"));
                                        itemMap.put("orderStatus", itemData.getString("status"));
                                        itemMap.put("orderStartPlace", itemData.getString("orderStartPlace"));
                                        itemMap.put("orderEndPlace", itemData.getString("orderEndPlace"));
                                        itemMap.put("orderFee", itemData.getString("totalFee"));
                                        itemMap.put("orderNumber", itemData.getString("orderNumber"));
                                        list.add(itemMap);
                                    }
                                }

                                // An empty first page swaps listLayout for emptyLayout and hides
                                // errorLayout; otherwise listLayout is shown and refreshData
                                // replaces all rows.
                                if (list.size() == 0) {
                                    //无数据，显示无数据
                                    activity.findViewById(R.id.emptyLayout).setVisibility(View.VISIBLE);
                                    activity.findViewById(R.id.errorLayout).setVisibility(View.GONE);
                                    activity.findViewById(R.id.listLayout).setVisibility(View.GONE);
                                } else {
                                    activity.findViewById(R.id.emptyLayout).setVisibility(View.GONE);
                                    activity.findViewById(R.id.listLayout).setVisibility(View.VISIBLE);
                                    activity.mAdapter.refreshData(list);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        activity.myToastWrong();
                    }
                }
                //获取订单详细数据
                if (msg.what == 200) {
                    try {
                        //获取到的数据
                        JSONObject json = new JSONObject(msg.obj.toString());
                        Log.d(TAG, "handleMessage 获取单条数据: " + json);
                        String error = json.getString("error");
                        if (error.equals("44")) {
                            activity.goLogin();
                        } else if (!error.equals("0")) {
                            activity.myToastWrong();
                            return;
                            //以下只剩下error = 0的情况
                        } else {

                            // data is read as a string and parsed again, so it works whether the
                            // server sends an object or a string holding JSON; getString on an
                            // object returns its JSON text.
                            JSONObject data = new JSONObject(json.getString("data"));
                            // Every key below is required: a missing one throws JSONException,
                            // which skips saving and navigation and shows the toast. A JSON null
                            // comes back as the text "null".
                            String orderEndCity = data.getString("orderEndCity");
                            String orderStartDistrict = data.getString("orderStartDistrict");
                            String orderStartProvince = data.getString("orderStartProvince");
                            String orderStartPrice = data.getString("orderStartPrice");
                            String orderStartCity = data.getString("orderStartCity");
                            String orderStatus = data.getString("orderStatus");
                            String orderStartAddress = data.getString("orderStartAddress");
                            String orderStartPlace = data.getString("orderStartPlace");
                            String orderEndPlace = data.getString("orderEndPlace");
                            String orderEndServiceTime = data.getString("orderEndServiceTime");
                            String orderCancelTime = data.getString("orderCancelTime");
                            String orderCreateTime = data.getString("orderCreateTime");
                            String orderEtartProvince = data.getString("orderEtartProvince");
                            String orderPrice = data.getString("orderPrice");
                            String orderPayTime = data.getString("orderPayTime");
                            String orderEndAddress = data.getString("orderEndAddress");
                            String orderEndDistrict = data.getString("orderEndDistrict");
                            String orderCencelPrice = data.getString("orderCencelPrice");
                            String orderStatusInt = data.getString("orderStatusInt");
                            String orderTotalPrice = data.getString("orderTotalPrice");
                            String driverName = data.getString("driverName");
                            String driverCarNumber = data.getString("driverCarNumber");
                            String driverMobile = data.getString("driverMobile");
                            String driverCarImg = data.getString("driverCarImg");

                            // Each value is saved under "order_detail_" plus "S" and the field
                            // name, except orderStatusInt, whose key has no "S"; readers must use
                            // these exact keys. apply() updates the in-memory preferences at once
                            // and writes to disk in the background.
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderEndCity",orderEndCity).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderStartDistrict",orderStartDistrict).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderStartProvince",orderStartProvince).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderStartPrice",orderStartPrice).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderStartCity",orderStartCity).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderEndCity",orderEndCity).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderStatus",orderStatus).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderStartAddress",orderStartAddress).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderStartPlace",orderStartPlace).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderEndPlace",orderEndPlace).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderEndServiceTime",orderEndServiceTime).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderCancelTime",orderCancelTime).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderCreateTime",orderCreateTime).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderEtartProvince",orderEtartProvince).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderPrice",orderPrice).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderPayTime",orderPayTime).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderEndAddress",orderEndAddress).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderEndDistrict",orderEndDistrict).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderCencelPrice",orderCencelPrice).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_orderStatusInt",orderStatusInt).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SorderTotalPrice",orderTotalPrice).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SdriverName",driverName).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SdriverCarNumber",driverCarNumber).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SdriverMobile",driverMobile).apply();
                            activity.getSharedPreferences("shareData",Context.MODE_PRIVATE).edit().putString("order_detail_SdriverCarImg",driverCarImg).apply();

                            // Navigation happens only after every value is stored; this
                            // right-to-left slide mirrors the one played in finish().
                            activity.startActivity(new Intent(activity, OrderDetailActivity.class));
                            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        activity.myToastWrong();
                    }
                }
            }
        }
    }

    /**
     * Inner (non-static) so that ViewHolder can reach the activity's onRecyclerItemClickListener.
     * It holds one map per order with the keys orderTime, orderStatus, orderStartPlace,
     * orderEndPlace, orderFee and orderNumber.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        //数据源
        private List<HashMap<String, String>> datas;
        /**
         * Used only to look up the status text colors.
         */
        private Context context;

        //创建ViewHolder
        private class ViewHolder extends RecyclerView.ViewHolder {

            private TextView itemTime;
            private TextView itemStartPlace;
            private TextView itemEndPplace;
            private TextView itemMoney;
            private TextView itemStatus;

            /**
             * Looks up the five text views once per row view, so binding does no view lookups.
             */
            private ViewHolder(View view) {
                super(view);
                itemTime = view.findViewById(R.id.itemTime);
                itemStartPlace = view.findViewById(R.id.itemStartPlace);
                itemEndPplace = view.findViewById(R.id.itemEndPplace);
                itemMoney = view.findViewById(R.id.itemMoney);
                itemStatus = view.findViewById(R.id.itemStatus);
                // A row tapped while the list is being rebound has no position yet; the tap is
                // ignored.
                view.setOnClickListener(v -> {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        onRecyclerItemClickListener.onItemClick(getAdapterPosition());
                    }
                });
            }

        }

        //MyAdapter的构造方法
        private MyAdapter(List<HashMap<String, String>> datas, Context context) {
            this.datas = datas;
            this.context = context;
        }

        /**
         * Returns the live list, not a copy; the row click listener indexes it with the adapter
         * position.
         */
        private List<HashMap<String, String>> getDatas() {
            return datas;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_item_order, parent,false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder , int position ) {

            Log.d(TAG, "onBindViewHolder: " + position);

            // Rows are bound only when a status is present; otherwise the holder keeps whatever
            // text it showed before.
            if (datas != null) {
                holder.itemTime.setText(datas.get(position).get("orderTime"));
                String status = datas.get(position).get("orderStatus");
                if (status != null) {
                    // Only the "进行中" status is recolored to the primary color; a reused row
                    // gets the plain text color back.
                    if (status.equals("进行中"))
                        holder.itemStatus.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    else
                        holder.itemStatus.setTextColor(context.getResources().getColor(R.color.text));
                    holder.itemStatus.setText(status);
                    holder.itemStartPlace.setText(datas.get(position).get("orderStartPlace"));
                    String endPlace = datas.get(position).get("orderEndPlace");
                    // The list parser stores a JSON null as the text "null", and such an end place
                    // is shown as "-". Example: {"orderEndPlace": null} displays "-".
                    if (endPlace != null && endPlace.equals("null"))
                        endPlace = "-";
                    holder.itemEndPplace.setText(endPlace);
                    holder.itemMoney.setText(datas.get(position).get("orderFee"));
                }
            }
        }

        @Override
        public int getItemCount() {
            if (datas == null) {
                return 0;
            } else {
                return datas.size();
            }
        }

        /**
         * Appends to the existing list in order, so rows already loaded keep their positions, then
         * rebinds every row.
         */
        private void loadMore(List<HashMap<String, String>> datas) {
            for (HashMap<String, String> item : datas) {
                this.datas.add(item);
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces the list with a new copy of the given rows, so later loadMore calls append to
         * this new list, not to the caller's list.
         */
        private void refreshData(List<HashMap<String, String>> datas) {
            this.datas = new ArrayList<>();
            for (HashMap<String, String> item : datas) {
                this.datas.add(item);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Lets content draw under a transparent status bar by requesting a stable fullscreen layout.
     * On API 19+ the translucent-status flag is added and then cleared again. What remains is the
     * layout flags and, on API 21+, a transparent bar whose background the window draws itself.
     */
    private void initTrans() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        View decorView = getWindow().getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | option);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * On API 23+ this assigns exactly LIGHT_STATUS_BAR and LAYOUT_FULLSCREEN for dark status
     * icons, so the LAYOUT_STABLE flag set by initTrans is no longer set. Below API 23 nothing
     * changes.
     */
    private void setAndroidNativeLightStatusBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Only closes this screen and starts no other activity; through the override below, it also
     * plays the exit slide.
     */
    private void goLogin() {
        finish();
    }

    /**
     * Every exit path, the back button and goLogin alike, plays this left-to-right slide, the
     * reverse of the one used when opening details.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }
}
