/*
 * Covers the order life cycle inside FinalMainActivity: calling a car, following the driver
 * through the order states, cancelling with and without a fee, and paying with or without a
 * coupon. callACar and pollUntil come from AppTestBase, and pollUntil is given the order state a
 * test expects next. The states used here run "10", "9", "8", "7" from a driver on the way to the
 * pay panel, with "4" for a fee to pay and "0" for no order. tripToPay chains a call with polls up
 * to state "7", so the payment tests start on the pay panel.
 */
package garlerix.com.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Call a car, follow it, cancel, pay, and choose a coupon for the payment. */
public class OrderFlowTest extends AppTestBase {

    private static String text(FinalMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void callingWithoutAnEndWaitsForACar() throws Exception {
        FinalMainActivity activity = callACar();
        // Calling with no end place still creates an order and shows the searching panel with a
        // cancel button.
        assertTrue(server.calls.contains("/orderNew"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rotate_index_box).getVisibility());
        assertEquals("寻车中", text(activity, R.id.textViewTips));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonCancell).getVisibility());
        Chronometer counter = activity.findViewById(R.id.time_counter);
        // Each tick is invoked by hand and counts one second, so 63 ticks read as 1 minute 3
        // seconds, "01:03".
        for (int second = 0; second < 63; second++) {
            counter.getOnChronometerTickListener().onChronometerTick(counter);
        }
        assertEquals("01:03", counter.getText().toString());
    }

    @Test
    public void startEqualToEndIsRefused() throws Exception {
        startServer();
        loginAs(MOBILE);
        FinalMainActivity activity = startMain();
        // The end is set to the start coordinates, so the call is refused with a toast before any
        // /orderNew request.
        activity.setEndPlace(30.2742, 120.1551, "武林广场");
        activity.findViewById(R.id.buttonCall).performClick();
        assertEquals("起点与终点不能一致", ShadowToast.getTextOfLatestToast());
        assertFalse(server.calls.contains("/orderNew"));
    }

    @Test
    public void followingTheOrderShowsTheDriverThenThePayPanel() throws Exception {
        FinalMainActivity activity = callACar();
        pollUntil(activity, "10");
        assertEquals("司机正在赶来", text(activity, R.id.car_desc));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.driverBox).getVisibility());
        assertEquals("王师傅", text(activity, R.id.driverName));
        activity.findViewById(R.id.phone).performClick();
        // The phone button dials the driver through a tel: URI.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:13900000001", dial.getDataString());

        pollUntil(activity, "9");
        assertEquals("司机已到达出发点", text(activity, R.id.car_desc));
        pollUntil(activity, "8");
        assertEquals("行程中", text(activity, R.id.car_desc));
        // In the trip stage ("8") the cancel button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonCancell).getVisibility());
        pollUntil(activity, "7");
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_final_pay"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myFrameLayout2).getVisibility());
        assertEquals("行程结束，请支付订单", text(activity, R.id.title));
        // The pay panel shows the order total, 8.00 here, which the coupon test later reduces.
        assertEquals("8.00", text(activity, R.id.pagePay_orderTotalPrice));
    }

    @Test
    public void cancellingBeforeADriverComesAsksPlainlyAndEndsTheOrder() throws Exception {
        FinalMainActivity activity = callACar();
        activity.findViewById(R.id.buttonCancell).performClick();
        // Before a driver comes, the prompt is a plain confirmation with no fee.
        idleUntil(() -> latestDialog() != null && "确定取消？".equals(message(latestDialog())));
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> "0".equals(activity.getOrderState()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonCall).getVisibility());
    }

    @Test
    public void cancellingAfterTheDriverCameAsksTheFeeThenAsksForIt() throws Exception {
        FinalMainActivity activity = callACar();
        pollUntil(activity, "10");
        pollUntil(activity, "10");
        activity.findViewById(R.id.buttonCancell).performClick();
        idleUntil(() -> latestDialog() != null && message(latestDialog()).startsWith("此时取消需要支付空驶费"));
        // Strips the fixed prefix and suffix to leave the fee, e.g. a message carrying 6.00 gives
        // "6.00", which must later equal the pay panel total.
        String fee = message(latestDialog()).replace("此时取消需要支付空驶费 ", "").replace("，确定取消？", "");
        assertTrue(Double.parseDouble(fee) > 5.0);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // State "4" means a fee is owed, and it is shown in its own pay fragment with its own
        // title.
        idleUntil(() -> "4".equals(activity.getOrderState()));
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_final_pay1"));
        assertEquals("请支付空驶费", text(activity, R.id.title));
        assertEquals(fee, text(activity, R.id.pagePay_orderTotalPrice));
    }

    private FinalMainActivity tripToPay() throws Exception {
        FinalMainActivity activity = callACar();
        pollUntil(activity, "7");
        settle();
        return activity;
    }

    @Test
    public void payingWithoutACouponUsesThePlainEndpoints() throws Exception {
        FinalMainActivity activity = tripToPay();
        activity.findViewById(R.id.wxpay).performClick();
        idleUntil(() -> server.calls.contains("/wxpay"));
        activity.findViewById(R.id.alipay).performClick();
        idleUntil(() -> server.calls.contains("/alipay"));
        // Without a chosen coupon, WeChat payment goes to /wxpay and never to /wxpayWithCoupon.
        assertFalse(server.calls.contains("/wxpayWithCoupon"));
        activity.findViewById(R.id.pay_phone).performClick();
        assertEquals("tel:13900000001", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aChosenCouponLowersTheTotalAndPaysThroughTheCouponEndpoint() throws Exception {
        FinalMainActivity activity = tripToPay();
        activity.findViewById(R.id.flexChooseCoupon).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // Opening the coupon list stores the flag "1" and records a start of FinalCouponsActivity,
        // which is built here from that intent.
        assertEquals("1", shareData().getString("isFromChooseCoupon", null));
        FinalCouponsActivity coupons = Robolectric.buildActivity(FinalCouponsActivity.class, open).setup().get();
        RecyclerView list = coupons.findViewById(R.id.my_recycler_view);
        // Twenty coupons are listed, and at least one row has a view to click.
        idleUntil(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
        // a tap while the rows are being rebound is ignored
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(0).performClick();
        // A second of idling shows that the ignored tap sent no /couponSelect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(server.calls.contains("/couponSelect"));
        // Once the rows are bound, a tap selects the coupon and closes the list.
        list.getChildAt(0).performClick();
        idleUntil(coupons::isFinishing);
        assertTrue(server.calls.contains("/couponSelect"));

        pollUntil(activity, "7");
        // Five more seconds let the next poll refresh the pay panel with the chosen coupon.
        pollClock.advanceTimeBy(5, java.util.concurrent.TimeUnit.SECONDS);
        idleUntil(() -> "优惠券 [ 已选 ]".equals(text(activity, R.id.couponTitle)));
        assertEquals("- 3.00", text(activity, R.id.discountNum));
        // 8.00 minus the 3.00 discount leaves 5.00, and paying then goes through the coupon
        // endpoint.
        assertEquals("5.00", text(activity, R.id.pagePay_orderTotalPrice));
        activity.findViewById(R.id.wxpay).performClick();
        idleUntil(() -> server.calls.contains("/wxpayWithCoupon"));
    }
}
