/*
 * Exercises the activity-per-screen flow (LoginActivity, Login1Activity, MainActivity,
 * Main2Activity, OrderDetailActivity, SearchPoiActivity) and GarleRixLocationService against the
 * test server. startOldMain logs in, opens MainActivity and creates by hand the service
 * MainActivity asked to start, because Robolectric only records started services. That service
 * polls on pollClock, and its order replies reach the trip screen as broadcasts. next follows a
 * recorded activity start by building the target with the same intent, and followTo advances the
 * poll clock until the trip screen shows a wanted status. Several tests post /orderNew and
 * /checkOrderNew directly to put the server's order in a chosen stage before a screen opens.
 */
package garlerix.com.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The older version's screens and the location service. */
public class OlderScreensTest extends AppTestBase {

    private static String text(Activity activity, int id) {
        // Reads a TextView's current text; the id must name a TextView or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Waits until a start request is recorded before consuming it, since the request may come
        // from a server reply that is handled later.
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building with the captured intent passes its extras to the new screen, as a real start
        // would.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** MainActivity logged in, with the location service it started running. */
    private MainActivity startOldMain() throws Exception {
        startServer();
        loginAs(MOBILE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records the service start, so the service is created here from that
        // intent to get location and polling running.
        Robolectric.buildService(GarleRixLocationService.class, shadowOf(main).getNextStartedService()).create();
        // Runs the actions already due on the poll clock, so the first poll happens without
        // waiting.
        pollClock.triggerActions();
        // Ready once a real-fix latitude is stored and the start place shows the resolved place
        // name.
        idleUntil(() -> shareData().getString("currentLatReal", null) != null && "武林广场".equals(text(main, R.id.startPlace)));
        return main;
    }

    @Test
    public void loginAsksACodeThenLogsInAndOpensTheMainScreen() throws Exception {
        startServer();
        // LoginActivity sends its requests to the stored site URL, here the test server.
        shareData().edit().putString("siteUrl", server.url()).apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText mobile = login.findViewById(R.id.editTextMobile);
        // Ten digits keep the login button disabled; the full number then enables it.
        mobile.setText("1380000000");
        assertFalse(login.findViewById(R.id.buttonLogin).isEnabled());
        mobile.setText(MOBILE);
        login.findViewById(R.id.buttonLogin).performClick();
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The rest time from the code request is stored as "60" before Login1Activity opens.
        assertEquals("60", shareData().getString("restTime", null));

        Login1Activity code = next(login, Login1Activity.class);
        assertEquals(MOBILE, text(code, R.id.textViewMobile));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // One second into the countdown the button is still disabled.
        assertFalse(code.findViewById(R.id.getSmsButton).isEnabled());
        // View.performClick calls the click listener without checking the enabled state, so this
        // sends the second code request the next line waits for.
        code.findViewById(R.id.getSmsButton).performClick();
        idleUntil(() -> java.util.Collections.frequency(server.calls, "/logingetsms") == 2);
        settle();
        // After the new request the button shows a countdown again, ending in the seconds suffix.
        assertTrue(((TextView) code.findViewById(R.id.getSmsButton)).getText().toString().endsWith("秒后可重新获取"));
        EditText captcha = code.findViewById(R.id.editTextCaptcha);
        // Five digits of the six-digit code leave login disabled; the full code is typed next.
        captcha.setText(server.smsCode(MOBILE).substring(0, 5));
        assertFalse(code.findViewById(R.id.buttonLogin).isEnabled());
        captcha.setText(server.smsCode(MOBILE));
        code.findViewById(R.id.buttonLogin).performClick();
        // Login ends Login1Activity and starts MainActivity, with a non-empty token stored.
        idleUntil(code::isFinishing);
        assertTrue(shareData().getString("token", "").length() > 0);
        assertEquals(MainActivity.class.getName(), shadowOf(code).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quickCallOpensTheTripScreenWhichFollowsTheOrderThroughTheService() throws Exception {
        MainActivity main = startOldMain();
        main.findViewById(R.id.buttonCall).performClick();
        Main2Activity trip = next(main, Main2Activity.class);
        // The spinning box shows once the new order is in its searching stage.
        idleUntil(() -> trip.findViewById(R.id.rotate_box_0).getVisibility() == View.VISIBLE);
        assertEquals("武林广场", text(trip, R.id.startPlace));
        // No end was chosen, so the end label shows its unset text and the /orderNew form carries
        // no endLat.
        assertEquals("未设置", text(trip, R.id.endPlace));
        assertFalse(server.forms.get("/orderNew").containsKey("endLat"));
        // coming back to the trip screen does not bind the service again
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        trip.onStart();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        Chronometer counter = trip.findViewById(R.id.time_counter);
        // The tick listener is invoked directly; a few ticks in, the formatted time starts with
        // "00:0".
        counter.getOnChronometerTickListener().onChronometerTick(counter);
        assertTrue(counter.getText().toString().startsWith("00:0"));

        // the service's polls reach the trip screen as broadcasts
        followTo(trip, "司机正在赶来");
        // Once the driver is coming, exactly one route line is drawn on the map.
        idleUntil(() -> ((MapView) trip.findViewById(R.id.mMapView)).getMap().getPolylines().size() == 1);
        assertEquals(View.VISIBLE, trip.findViewById(R.id.driverBox).getVisibility());
        assertEquals("王师傅", text(trip, R.id.driverName));
        trip.findViewById(R.id.phone).performClick();
        // The phone button dials the driver's number through a tel: URI.
        assertEquals("tel:13900000001", shadowOf(trip).getNextStartedActivity().getDataString());
        trip.findViewById(R.id.imageViewLocation).performClick();
        // The location button recentres the camera on the start latitude 30.2742; the 1e-6 delta
        // absorbs floating-point error.
        assertEquals(30.2742, ((MapView) trip.findViewById(R.id.mMapView)).getMap().getCameraPosition().target.latitude, 1e-6);
        followTo(trip, "司机已到达约定地点");
        followTo(trip, "行程中");
        // In the trip stage the cancel button is hidden and the route line is then cleared.
        assertEquals(View.GONE, trip.findViewById(R.id.buttonCancel).getVisibility());
        idleUntil(() -> ((MapView) trip.findViewById(R.id.mMapView)).getMap().getPolylines().isEmpty());
        // One more poll after the trip stage ends the trip screen.
        pollClock.advanceTimeBy(3, TimeUnit.SECONDS);
        idleUntil(trip::isFinishing);
    }

    /**
     * At most eight polls are made, so a status not reached by then fails the final assert instead
     * of looping forever.
     */
    private void followTo(Main2Activity trip, String carDesc) {
        for (int i = 0; i < 8 && !carDesc.equals(text(trip, R.id.car_desc)); i++) {
            // The broadcast count is taken before the clock moves, so the wait below only ends on
            // a new reply.
            int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
            pollClock.advanceTimeBy(3, TimeUnit.SECONDS);
            idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() > sent);
            // The broadcast is delivered through the main looper, so the view updates only after
            // this idle.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(carDesc, text(trip, R.id.car_desc));
    }

    @Test
    public void cancellingWithAFeeAsksFirstThenCancels() throws Exception {
        MainActivity main = startOldMain();
        main.findViewById(R.id.buttonCall).performClick();
        Main2Activity trip = next(main, Main2Activity.class);
        followTo(trip, "司机正在赶来");
        trip.findViewById(R.id.buttonCancel).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt names the fee before anything is cancelled, and the screen stays open until
        // the user confirms.
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().startsWith("此时取消需要支付空驶费 5."));
        assertFalse(trip.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(trip::isFinishing);
        // Exactly two cancel requests are expected across the button press and the confirmation.
        assertEquals(2, java.util.Collections.frequency(server.calls, "/cancelOrderNew"));
    }

    @Test
    public void nearbyCarsListTheCloseOnesAndCallTheChosenCar() throws Exception {
        MainActivity main = startOldMain();
        TabLayout tabs = main.findViewById(R.id.myTabLayout);
        tabs.getTabAt(1).select();
        ListView cars = main.findViewById(R.id.bottomContentBoxInner1List);
        // Two cars are near the stored fix on the nearby tab.
        idleUntil(() -> cars.getAdapter().getCount() == 2);
        View first = cars.getAdapter().getView(0, null, cars);
        assertEquals("王师傅", ((TextView) first.findViewById(R.id.driverName)).getText().toString());
        // Each row's distance text ends with the metre unit " 米".
        assertTrue(((TextView) first.findViewById(R.id.distance)).getText().toString().endsWith(" 米"));

        main.findViewById(R.id.buttonCall).performClick();
        // Calling from this tab with no car chosen is refused with a toast and no order request.
        assertEquals("请选择车辆", ShadowToast.getTextOfLatestToast());
        // performItemClick passes the view, position 1 and id 1 to the list's item-click listener.
        cars.performItemClick(first, 1, 1);
        assertEquals(View.VISIBLE, cars.getAdapter().getView(1, null, cars).findViewById(R.id.unSelected).getVisibility());
        main.findViewById(R.id.buttonCall).performClick();
        // The chosen car is ordered through /orderNearBy before the trip screen starts.
        idleUntil(() -> server.calls.contains("/orderNearBy") && shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Main2Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Moving the stored fix to other coordinates and refreshing through the tips view leaves
        // no nearby cars, so the tips show and the list is hidden.
        shareData().edit().putString("currentLatReal", "39.9").putString("currentLonReal", "116.4").apply();
        main.findViewById(R.id.listNodataTips).performClick();
        idleUntil(() -> main.findViewById(R.id.listNodataTips).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cars.getVisibility());
    }

    @Test
    public void callingForAnotherNeedsAValidMobileAndPlacesFromTheSearchScreen() throws Exception {
        MainActivity main = startOldMain();
        ((TabLayout) main.findViewById(R.id.myTabLayout)).getTabAt(2).select();
        // Tapping the mobile label opens the helper box, whose edit text is mirrored into the
        // label.
        main.findViewById(R.id.textViewMobile).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.mobileHelperBox).getVisibility());
        ((EditText) main.findViewById(R.id.editTextMobile)).setText("1390000");
        assertEquals("1390000", text(main, R.id.textViewMobile));

        main.findViewById(R.id.startPlace2).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // The extra "0" marks this search as choosing the start; the place comes back as poiLat,
        // poiLng and title extras under request code 0.
        assertEquals("0", pick.getStringExtra("searchPoiFrom"));
        Intent chosen = new Intent().putExtra("poiLat", "30.278").putExtra("poiLng", "120.163").putExtra("title", "西湖文化广场");
        shadowOf(main).receiveResult(pick, 0, chosen);
        assertEquals("西湖文化广场", text(main, R.id.startPlace2));
        main.findViewById(R.id.buttonCall).performClick();
        // A 7-digit number is rejected before any order request is sent.
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.editTextMobile)).setText("13912345678");
        main.findViewById(R.id.buttonCall).performClick();
        next(main, Main2Activity.class);
        // Only a start was chosen, so the /orderByAnother form carries no endLat.
        assertFalse(server.forms.get("/orderByAnother").containsKey("endLat"));

        // Called again to bring the screen back after the trip screen opened.
        main.onResume();
        main.findViewById(R.id.endPlace2).performClick();
        // The same place is now chosen as the end, so it equals the start.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 0, chosen);
        ((EditText) main.findViewById(R.id.editTextMobile)).setText("13912345678");
        main.findViewById(R.id.buttonCall).performClick();
        assertEquals("起点与终点不能一致", ShadowToast.getTextOfLatestToast());
        // The refusal happens before any request, so the endpoint count stays at one.
        assertEquals(1, java.util.Collections.frequency(server.calls, "/orderByAnother"));

        main.onNavigationItemSelected(new RoboMenuItem(R.id.itemSuggest));
        assertEquals(FinalSuggestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachOrderCodeOpensItsScreen() throws Exception {
        startServer();
        // An empty token makes MainActivity finish and start LoginActivity.
        shareData().edit().putString("token", "").apply();
        MainActivity loggedOut = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(loggedOut::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

        loginAs(MOBILE);
        // Creates an order on the server for the logged-in user, so MainActivity opens the trip
        // screen instead of its own panels.
        post("/orderNew", "token", shareData().getString("token", null), "startLat", "30.2742", "startLng", "120.1551",
                "startPlace", "武林广场", "endLat", "30.2908", "endLng", "120.213", "endPlace", "杭州东站");
        MainActivity waiting = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(waiting::isFinishing);
        assertEquals(Main2Activity.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());

        // The tests treat each /checkOrderNew as moving the order one step; after eight posts
        // MainActivity opens the order detail screen.
        for (int i = 0; i < 8; i++) {
            post("/checkOrderNew", "token", shareData().getString("token", null));
        }
        MainActivity finished = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(finished::isFinishing);
        OrderDetailActivity detail = next(finished, OrderDetailActivity.class);
        idleUntil(() -> "杭州东站".equals(text(detail, R.id.endPlace)));
        assertEquals("武林广场", text(detail, R.id.startPlace));
        // The total must be digits, a point, two decimals and the currency unit, e.g. "8.00 元".
        assertTrue(text(detail, R.id.orderTotalPrice).matches("\\d+\\.\\d\\d 元"));
    }

    @Test
    public void inTripTheRouteRunsToTheEnd() throws Exception {
        startServer();
        loginAs(MOBILE);
        String token = shareData().getString("token", null);
        post("/orderNew", "token", token, "startLat", "30.2742", "startLng", "120.1551",
                "startPlace", "武林广场", "endLat", "30.2908", "endLng", "120.213", "endPlace", "杭州东站");
        // Six checks leave the order in its trip stage, so Main2Activity opens straight into it.
        for (int i = 0; i < 6; i++) {
            post("/checkOrderNew", "token", token);
        }
        Main2Activity trip = Robolectric.buildActivity(Main2Activity.class).setup().get();
        idleUntil(() -> ((MapView) trip.findViewById(R.id.mMapView)).getMap().getPolylines().size() == 1);
        assertEquals("行程中", text(trip, R.id.car_desc));
        List<com.amap.api.maps.model.LatLng> route = ((MapView) trip.findViewById(R.id.mMapView)).getMap().getPolylines().get(0).getPoints();
        // The route's last point is the end place latitude 30.2908.
        assertEquals(30.2908, route.get(route.size() - 1).latitude, 1e-6);
    }

    @Test
    public void searchScreenListsNearbyPlacesThenTipsAndReturnsTheChoice() throws Exception {
        // The search screen reads the stored fix and city, so they are written before it is built.
        shareData().edit().putString("currentLatReal", "30.274").putString("currentLonReal", "120.155")
                .putString("currentCity", "杭州市").apply();
        SearchPoiActivity search = Robolectric.buildActivity(SearchPoiActivity.class).setup().get();
        android.support.v7.widget.RecyclerView list = search.findViewById(R.id.mRecyclerView);
        // With an empty query six nearby places are listed.
        idleUntil(() -> list.getAdapter().getItemCount() == 6);
        ((EditText) search.findViewById(R.id.searchEdit)).setText("人民");
        // A query with no results shows the empty box.
        idleUntil(() -> search.findViewById(R.id.emptybox).getVisibility() == View.VISIBLE);
        ((EditText) search.findViewById(R.id.searchEdit)).setText("东站");
        idleUntil(() -> list.getAdapter().getItemCount() == 1 && list.getVisibility() == View.VISIBLE);
        // The RecyclerView has no child views until it is measured and laid out, so this must
        // happen before a row can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 720, 2000);
        list.getChildAt(0).performClick();
        // Choosing a row finishes the screen with the place in the result extras.
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("杭州东站", result.getStringExtra("title"));
        assertEquals("30.2908", result.getStringExtra("poiLat"));
    }

    @Test
    public void theLocationServiceKeepsTheFixAndBroadcastsEachOrderReply() throws Exception {
        startServer();
        loginAs(MOBILE);
        // Created with no intent and no activity; it stores the fix and the city by itself.
        Robolectric.buildService(GarleRixLocationService.class).create();
        idleUntil(() -> "杭州市".equals(shareData().getString("currentCity", null)));
        assertEquals("30.274", shareData().getString("currentLatReal", null));
        // One poll period later the service has broadcast the order reply.
        pollClock.advanceTimeBy(3, TimeUnit.SECONDS);
        idleUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The action is the package name, and orderData holds the raw JSON reply, here with error
        // "0".
        assertEquals("garlerix.com.customer", sent.get(0).getAction());
        assertTrue(sent.get(0).getStringExtra("orderData").contains("\"error\":\"0\""));
    }
}
