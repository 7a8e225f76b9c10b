/*
 * Collects user feedback: the user picks one of four category tags, types a message and submits
 * it. The chosen tag's label is kept in questionType and shown by swapping the tags' backgrounds.
 * sendSuggestion reads the login mobile and site URL from the "shareData" preferences and posts a
 * form asynchronously with OkHttp. Its callback turns the outcome into message code 4050 or 4051
 * for MyHandler, which on the main thread either shows a success dialog that closes the screen or
 * hides the loading overlay and shows a toast. initTrans and setAndroidNativeLightStatusBar lay
 * the content under a transparent status bar with dark icons.
 */
package garlerix.com.customer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FinalSuggestActivity extends AppCompatActivity implements View.OnClickListener {

    private Context myContext;
    /**
     * Created on the main thread, so handleMessage runs there; it holds the activity only weakly,
     * so a reply that arrives after the activity is collected is dropped.
     */
    private MyHandler myHandler;

    /**
     * The default matches tag0's label and is sent as the typestr field.
     */
    private String questionType = "功能异常";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_suggest);

        myContext = this;
        myHandler = new MyHandler(this);

        findViewById(R.id.tag0).setOnClickListener(this);
        findViewById(R.id.tag1).setOnClickListener(this);
        findViewById(R.id.tag2).setOnClickListener(this);
        findViewById(R.id.tag3).setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
        findViewById(R.id.pageLogin1_back).setOnClickListener(this);

        initTrans();
        // Runs after initTrans; on API 23 and later it replaces, rather than adds to, the UI flags
        // initTrans set.
        setAndroidNativeLightStatusBar(FinalSuggestActivity.this);
    }

    @Override
    public void onClick(View v) {
        // Every click, back and submit included, is handled only on API 23 or later; on older
        // versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            TextView tag0 = findViewById(R.id.tag0);
            TextView tag1 = findViewById(R.id.tag1);
            TextView tag2 = findViewById(R.id.tag2);
            TextView tag3 = findViewById(R.id.tag3);

            int id = v.getId();
            if (id == R.id.pageLogin1_back) {
                finish();
            }
            // Each tag highlights itself, resets the other three and sets questionType; for
            // example, tapping tag2 turns tag2 green and sends tag2's label on submit.
            if (id == R.id.tag0) {
                tag0.setBackgroundResource(R.drawable.border_all_green);
                tag1.setBackgroundResource(R.drawable.border_all);
                tag2.setBackgroundResource(R.drawable.border_all);
                tag3.setBackgroundResource(R.drawable.border_all);
                questionType = "功能异常";
            }
            if (id == R.id.tag1) {
                tag0.setBackgroundResource(R.drawable.border_all);
                tag1.setBackgroundResource(R.drawable.border_all_green);
                tag2.setBackgroundResource(R.drawable.border_all);
                tag3.setBackgroundResource(R.drawable.border_all);
                questionType = "体验问题";
            }
            if (id == R.id.tag2) {
                tag0.setBackgroundResource(R.drawable.border_all);
                tag1.setBackgroundResource(R.drawable.border_all);
                tag2.setBackgroundResource(R.drawable.border_all_green);
                tag3.setBackgroundResource(R.drawable.border_all);
                questionType = "新功能问题";
            }
            if (id == R.id.tag3) {
                tag0.setBackgroundResource(R.drawable.border_all);
                tag1.setBackgroundResource(R.drawable.border_all);
                tag2.setBackgroundResource(R.drawable.border_all);
                tag3.setBackgroundResource(R.drawable.border_all_green);
                questionType = "其它问题";
            }

            if (id == R.id.submit) {
                sendSuggestion();
            }
        }
    }

    /**
     * Without a stored login mobile the screen closes and nothing is sent.
     */
    public void sendSuggestion() {
        String loginMobile = myContext.getSharedPreferences("shareData", MODE_PRIVATE).getString("loginMobile", null);
        if (loginMobile == null) {
            finish();
            return;
        }

        String editTextString = ((EditText) findViewById(R.id.editText)).getText().toString();
        // Only an exactly empty string is rejected, so text made only of whitespace is sent; the
        // dialog's button just dismisses it.
        if (editTextString.equals("")) {
            AlertDialog.Builder normalDialog = new AlertDialog.Builder(myContext);
            normalDialog.setIcon(R.drawable.xiaobailogo);
            normalDialog.setTitle("温馨提示");
            normalDialog.setMessage("请输入内容");
            normalDialog.setPositiveButton("确定",
                    (dialog, which) -> {
                    });
            normalDialog.create();
            normalDialog.setCancelable(false);
            normalDialog.show();
            return;
        }

        // A new client is built for each submission.
        OkHttpClient httpClient = new OkHttpClient();

        // The server receives the fields mobile, typestr and content; they sit in a HashMap, so
        // their order in the form is not fixed.
        Map<String, String> params = new HashMap<>();
        params.put("mobile", loginMobile);
        params.put("typestr", questionType);
        params.put("content", editTextString);
        // The loading overlay is shown before the request is built. The result handler hides it
        // again when sending fails, so the text can be sent again.
        findViewById(R.id.loadingPage).setVisibility(View.VISIBLE);
        FormBody.Builder formBody = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            formBody.add(entry.getKey(), entry.getValue());
        }
        FormBody body = formBody.build();

        // With no stored siteUrl the URL becomes "null/order", which OkHttp's url(String) rejects
        // with an IllegalArgumentException.
        String siteUrl = getSharedPreferences("shareData", MODE_PRIVATE).getString("siteUrl", null);
        Request request = new Request.Builder()
                .url(siteUrl + "/order")
                .addHeader("Connection", "close")
                .post(body)
                .build();
        Call call = httpClient.newCall(request);
        // OkHttp runs these callbacks on a background thread, so results go through myHandler
        // instead of touching views here.
        call.enqueue(new Callback() {
            @SuppressWarnings("NullableProblems")
            @Override
            public void onFailure(@NonNull Call arg0, @NonNull IOException arg1) {
                Message msg = new Message();
                msg.what = 4051;
                myHandler.sendMessage(msg);
            }

            @SuppressWarnings("NullableProblems")
            @Override
            public void onResponse(@NonNull Call arg0, @NonNull Response response) throws IOException {
                // Only status 200 counts as success; the body is read into msg.obj, which
                // handleMessage does not use. Any other status closes the response to release the
                // connection.
                if (response.code() == 200) {
                    Message msg = new Message();
                    msg.what = 4050;
                    if (response.body() != null) {
                        msg.obj = response.body().string();
                    }
                    myHandler.sendMessage(msg);
                } else {
                    response.close();
                    Message msg = new Message();
                    msg.what = 4051;
                    myHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * The translucent flag is added and cleared again. What remains are the layout-stable and
     * fullscreen layout flags, OR-ed into the existing ones, and on API 21 and later a transparent
     * status bar drawn by the window.
     */
    private void initTrans() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        Window window = getWindow();
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | option);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * On API 23 and later this sets dark status bar icons and overwrites all earlier UI visibility
     * flags with this pair; below that it does nothing.
     */
    private void setAndroidNativeLightStatusBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(option);
        }
    }

    /**
     * Every close path, including back, the missing-login case and the success dialog, plays this
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    /**
     * Code 4050 shows a success dialog that cannot be cancelled, and its button closes the
     * activity, leaving the overlay up until then. Any other code hides the overlay and shows a
     * toast, so the user can submit again.
     */
    static class MyHandler extends Handler {
        WeakReference<FinalSuggestActivity> mWeakReference;

        MyHandler(FinalSuggestActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @SuppressLint("CommitTransaction")
        @Override
        public void handleMessage(android.os.Message msg) {
            final FinalSuggestActivity activity = mWeakReference.get();
            if (activity != null) {
                if (msg.what == 4050) {
                    AlertDialog.Builder normalDialog = new AlertDialog.Builder(activity);
                    normalDialog.setIcon(R.drawable.xiaobailogo);
                    normalDialog.setTitle("温馨提示");
                    normalDialog.setMessage("提交成功");
                    normalDialog.setPositiveButton("确定",
                            (dialog, which) -> activity.finish());
                    normalDialog.create();
                    normalDialog.setCancelable(false);
                    normalDialog.show();
                } else {
                    activity.findViewById(R.id.loadingPage).setVisibility(View.GONE);
                    Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
