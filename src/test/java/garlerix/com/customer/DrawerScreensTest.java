/*
 * Drives the launcher screen, and the screens its drawer opens, against the stub server under
 * Robolectric. Checks cover the paths the server records in calls, list paging, empty layouts,
 * dialogs, toasts and started intents. Most tests start the server, log in with loginAs, open
 * FinalMainActivity with startMain, then reach a screen through open. Replies arrive on OkHttp
 * threads, so tests wait with idleUntil or settle. The launcher's 5 s poll fires only when a test
 * advances pollClock.
 */
package garlerix.com.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Polling, updates, coupons, orders, feedback, settings, drawer and back key. */
public class DrawerScreensTest extends AppTestBase {

    /** Chooses a drawer item and starts the screen it opens. */
    private <T extends Activity> T open(FinalMainActivity main, int item, Class<T> screen) {
        // Calling the listener directly skips the drawer animation. The next started intent must
        // name the expected screen, and setup then runs create, start and resume on it.
        main.onNavigationItemSelected(new RoboMenuItem(item));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void loadMore(Activity screen) {
        ((RefreshLayout) screen.findViewById(R.id.refreshLayout)).autoLoadMore();
        // autoLoadMore posts delayed steps to the main looper, so the looper's fake clock is moved
        // 2 s to run them. The reply itself arrives later and is awaited by the caller.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void refresh(Activity screen) {
        ((RefreshLayout) screen.findViewById(R.id.refreshLayout)).autoRefresh();
        // Same as loadMore, for the pull-to-refresh path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Pages a list screen: 20 rows, the rest on load more, then nothing more is asked. After a
     * pull to refresh, load more reaches the rest again.
     */
    private void pageThrough(Activity screen, int total) {
        RecyclerView list = screen.findViewById(R.id.my_recycler_view);
        // The first page must hold exactly 20 rows and have laid out at least one child before
        // more is asked for.
        idleUntil(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
        loadMore(screen);
        idleUntil(() -> list.getAdapter().getItemCount() == total);
        // Counts requests so far. With all rows loaded, a further load more must send nothing. For
        // example, 25 coupons page as 20 then 5, and a third request would make calls grow by one
        // and fail the check.
        int asked = server.calls.size();
        loadMore(screen);
        settle();
        assertEquals(asked, server.calls.size());

        // A refresh drops back to exactly 20 rows, which shows paging restarted from the first
        // page instead of appending.
        refresh(screen);
        idleUntil(() -> list.getAdapter().getItemCount() == 20);
        loadMore(screen);
        idleUntil(() -> list.getAdapter().getItemCount() == total);
    }

    @Test
    public void theOrderStateIsPolledEveryFiveSeconds() throws Exception {
        startServer();
        loginAs(MOBILE);
        startMain();
        settle();
        // The count is taken after startMain and settle, so the launcher's first poll is already
        // included.
        int polls = Collections.frequency(server.calls, "/checkOrder");
        pollClock.advanceTimeBy(5, TimeUnit.SECONDS);
        // One 5 s period adds exactly one /checkOrder request.
        idleUntil(() -> Collections.frequency(server.calls, "/checkOrder") == polls + 1);
        // Four more seconds make 9 s in all. The next tick, due at 10 s, must not have fired.
        pollClock.advanceTimeBy(4, TimeUnit.SECONDS);
        settle();
        assertEquals(polls + 1, Collections.frequency(server.calls, "/checkOrder"));

        // a closed screen polls no more
        mainController.pause().stop().destroy();
        // After destroy the subscription must be gone, so even a full period brings no request.
        pollClock.advanceTimeBy(5, TimeUnit.SECONDS);
        settle();
        assertEquals(polls + 1, Collections.frequency(server.calls, "/checkOrder"));
    }

    @Test
    public void aNewerVersionOnTheServerOffersTheMarketPage() throws Exception {
        startServer();
        // Against the server's default latest version, the first launch must ask for checkupdate
        // and show no dialog.
        FinalMainActivity current = startMain();
        settle();
        assertTrue(server.calls.contains("/index.php/checkupdate"));
        assertNull(latestDialog());

        // Setting latestVersion to 1.1 makes the next launch see a newer version and open the
        // update dialog.
        server.latestVersion = "1.1";
        FinalMainActivity outdated = startMain();
        idleUntil(() -> latestDialog() != null);
        assertEquals("有新的版本更新，确定更新?", message(latestDialog()));
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the market page for the app's package, and the earlier
        // launcher is not finished by it.
        assertEquals("market://details?id=garlerix.com.customer", shadowOf(outdated).getNextStartedActivity().getDataString());
        assertFalse(current.isFinishing());
    }

    @Test
    public void myCouponsPageTwentyAtATimeUntilAShortPage() throws Exception {
        startServer();
        loginAs(MOBILE);
        FinalCouponsActivity coupons = open(startMain(), R.id.itemMoney, FinalCouponsActivity.class);
        // Opening coupons from the drawer must store isFromChooseCoupon as 0. The 25 coupons then
        // page as 20 and 5.
        assertEquals("0", shareData().getString("isFromChooseCoupon", null));
        pageThrough(coupons, 25);

        ((RecyclerView) coupons.findViewById(R.id.my_recycler_view)).getChildAt(0).performClick();
        // With isFromChooseCoupon at 0, a row tap leaves the screen open.
        assertFalse(coupons.isFinishing());
    }

    @Test
    public void noCouponsShowTheEmptyLayout() throws Exception {
        startServer();
        // The second mobile has no coupons on the stub server, so the empty layout shows and the
        // list layout is gone.
        loginAs("13800000002");
        FinalCouponsActivity coupons = open(startMain(), R.id.itemMoney, FinalCouponsActivity.class);
        idleUntil(() -> coupons.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, coupons.findViewById(R.id.listLayout).getVisibility());
    }

    @Test
    public void myOrdersPageAndOpenTheTappedOrdersDetail() throws Exception {
        startServer();
        loginAs(MOBILE);
        MyOrderActivity orders = open(startMain(), R.id.itemOrder, MyOrderActivity.class);
        // 23 orders page as 20 then 3.
        pageThrough(orders, 23);
        RecyclerView list = orders.findViewById(R.id.my_recycler_view);

        // The first row's start place is kept so it can be compared on the detail screen.
        String start = ((TextView) list.getChildAt(0).findViewById(R.id.itemStartPlace)).getText().toString();
        // a tap while the rows are being rebound is ignored
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(0).performClick();
        // One second of fake time gives any delayed start a chance to happen, and none may.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(orders).peekNextStartedActivity());
        // A second tap, after the rebind has settled, does open the detail.
        list.getChildAt(0).performClick();
        idleUntil(() -> shadowOf(orders).peekNextStartedActivity() != null);
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                shadowOf(orders).getNextStartedActivity()).setup().get();
        // The detail is built from the started intent and must show the same start place, and a
        // price ending in " 元".
        assertEquals(start, ((TextView) detail.findViewById(R.id.startPlace)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.orderTotalPrice)).getText().toString().endsWith(" 元"));
        detail.findViewById(R.id.phone).performClick();
        // The phone button opens the dialer with a tel: URI; only the number's prefix is checked.
        assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().startsWith("tel:1390000000"));
    }

    @Test
    public void anEmptyOrderListShowsTheOrdersARefreshFinds() throws Exception {
        startServer();
        loginAs("13800000002");
        MyOrderActivity orders = open(startMain(), R.id.itemOrder, MyOrderActivity.class);
        idleUntil(() -> orders.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);
        // The second mobile starts with no orders. One order created directly on the server under
        // the same token must appear after a refresh, which also swaps the empty layout for the
        // list.
        post("/orderNew", "token", shareData().getString("token", null), "startLat", "30.2742", "startLng", "120.1551",
                "startPlace", "武林广场");
        refresh(orders);
        idleUntil(() -> ((RecyclerView) orders.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, orders.findViewById(R.id.listLayout).getVisibility());
        assertEquals(View.GONE, orders.findViewById(R.id.emptyLayout).getVisibility());
    }

    @Test
    public void myOrdersWhenLoggedOutOpensLoginInstead() {
        FinalMainActivity main = startMain();
        // Logged out, with siteUrl on the closed port, the order item starts no activity and shows
        // the first login step fragment instead.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.itemOrder));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("fragment_final_login_step1"));
    }

    @Test
    public void feedbackSendsTheChosenTagAndText() throws Exception {
        startServer();
        loginAs(MOBILE);
        FinalSuggestActivity suggest = open(startMain(), R.id.itemSuggest, FinalSuggestActivity.class);
        suggest.findViewById(R.id.submit).performClick();
        // Submitting with no text shows the dialog asking for content.
        assertEquals("请输入内容", message(latestDialog()));

        // tag1 is what the server records as the feedback category, as the final check shows.
        suggest.findViewById(R.id.tag1).performClick();
        ((EditText) suggest.findViewById(R.id.editText)).setText("司机很准时");
        // a failed send takes the loading overlay away again, so the text can be sent again
        shareData().edit().putString("siteUrl", CLOSED).apply();
        suggest.findViewById(R.id.submit).performClick();
        idleUntil(() -> "请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, suggest.findViewById(R.id.loadingPage).getVisibility());
        // With siteUrl restored, the same text goes through. The server stores mobile, tag and
        // text, compared here joined with |.
        shareData().edit().putString("siteUrl", server.url()).apply();
        suggest.findViewById(R.id.submit).performClick();
        idleUntil(() -> latestDialog() != null && "提交成功".equals(message(latestDialog())));
        assertEquals(Collections.singletonList("13800000001|体验问题|司机很准时"),
                Collections.singletonList(String.join("|", server.feedback().get(0))));
        // Confirming the success dialog closes the screen.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(suggest.isFinishing());
    }

    @Test
    public void feedbackWithoutAStoredLoginCloses() {
        // No loginAs call here, so there is no stored login and submit finishes the screen at
        // once.
        FinalSuggestActivity suggest = Robolectric.buildActivity(FinalSuggestActivity.class).setup().get();
        suggest.findViewById(R.id.submit).performClick();
        assertTrue(suggest.isFinishing());
    }

    @Test
    public void settingsOpenTheRulePagesAndLogoutAsksForLoginAgain() throws Exception {
        startServer();
        loginAs(MOBILE);
        SettingActivity settings = open(startMain(), R.id.itemSetting, SettingActivity.class);
        // The service item starts WebViewActivity, whose WebView must load exactly the rule page
        // URL.
        settings.findViewById(R.id.service).performClick();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("https://h5.customer.example/rule/zcxy.html",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        page.findViewById(R.id.pageLogin1_back).performClick();
        assertTrue(page.isFinishing());

        settings.findViewById(R.id.quit).performClick();
        // Quitting finishes settings and leaves token as an empty string, not removed.
        assertTrue(settings.isFinishing());
        assertEquals("", shareData().getString("token", null));
        FinalMainActivity main = startMain();
        // A new launcher then reaches order state 44 and shows the first login step.
        idleUntil(() -> "44".equals(main.getOrderState()));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("fragment_final_login_step1"));
    }

    /** Draws frames while the fake clock moves, as the screen would while the drawer slides. */
    private static void slide(View screen) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Each of the 40 frames moves the fake clock 20 ms, 800 ms in all, and draws the decor
        // view so the drawer animation advances.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            screen.draw(canvas);
        }
        // A final idle runs whatever the last frame posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userIconTogglesTheDrawerAndBackClosesItThenExitsOnASecondPress() {
        FinalMainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.imageViewUser).performClick();
        slide(main.getWindow().getDecorView());
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only closes the open drawer.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        slide(main.getWindow().getDecorView());
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The second press shows the press-again toast without finishing the screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The third press, following the toast, finishes the launcher.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
