package garlerix.com.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import garlerix.server.StubServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs each test with the app's settings pointed at this machine: a closed port, or the stub
 * server once a test starts it. The screens' 5 s polls tick only when a test moves the poll clock.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String CLOSED = "http://127.0.0.1:9";
    static final String MOBILE = "13800000001";
    final TestScheduler pollClock = new TestScheduler();
    StubServer server;
    ActivityController<FinalMainActivity> mainController;

    @Before
    public void pointAtThisMachine() {
        System.setProperty("siteUrl", CLOSED);
        System.setProperty("updateUrl", CLOSED + "/index.php/checkupdate");
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> pollClock);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        RxJavaPlugins.reset();
        if (server != null) {
            server.stop();
        }
    }

    void startServer() throws IOException {
        server = new StubServer().start();
        System.setProperty("siteUrl", server.url());
        System.setProperty("updateUrl", server.url() + "/index.php/checkupdate");
    }

    /** Logs in through the stub server's SMS endpoints and stores what the app keeps after a login. */
    void loginAs(String mobile) throws Exception {
        post("/logingetsms", "mobile", mobile);
        JSONObject reply = post("/loginbysms", "mobile", mobile, "captcha", server.smsCode(mobile));
        shareData().edit().putString("siteUrl", server.url()).putString("loginMobile", mobile)
                .putString("token", reply.getJSONObject("data").getString("token")).apply();
    }

    JSONObject post(String path, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url(server.url() + path).post(form.build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** The launcher screen, once the first fix has made a pickup point. */
    FinalMainActivity startMain() {
        mainController = Robolectric.buildActivity(FinalMainActivity.class).setup();
        FinalMainActivity activity = mainController.get();
        pollClock.triggerActions();
        idleUntil(() -> shareData().getString("currentLat", null) != null
                && "武林广场".equals(((TextView) activity.findViewById(R.id.textViewTips)).getText().toString()));
        return activity;
    }

    /** Logs in, opens the launcher and calls a car without an end, confirming the dialog. */
    FinalMainActivity callACar() throws Exception {
        startServer();
        loginAs(MOBILE);
        FinalMainActivity activity = startMain();
        idleUntil(() -> "0".equals(activity.getOrderState()));
        activity.findViewById(R.id.buttonCall).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals("未设置终点，确定叫车？", message(confirm));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> "11".equals(activity.getOrderState()));
        return activity;
    }

    /** Moves the poll clock one period at a time until the screen shows the order state. */
    void pollUntil(FinalMainActivity activity, String state) {
        for (int i = 0; i < 10 && !state.equals(activity.getOrderState()); i++) {
            // each reply the screen handles makes a new payData
            HashMap<String, String> before = FinalMainActivity.payData;
            pollClock.advanceTimeBy(5, TimeUnit.SECONDS);
            idleUntil(() -> FinalMainActivity.payData != before);
        }
        assertEquals(state, activity.getOrderState());
    }

    static SharedPreferences shareData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shareData", Context.MODE_PRIVATE);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a dialog button and runs what it posted. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets replies already on their way reach the main thread. */
    static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    /** Runs the main looper, letting background replies arrive, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        throw new AssertionError("condition not reached");
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
