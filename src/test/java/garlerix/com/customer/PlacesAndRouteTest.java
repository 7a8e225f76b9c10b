/*
 * Robolectric tests of the customer main screen running on the AMap stubs. They cover the pickup
 * chosen from the location fix and from camera moves, the label markers, the location button, the
 * start and end search panel, and the line drawn for the driver's route. Each test gets a
 * FinalMainActivity and acts on it through clicks, text and camera moves. It then runs the main
 * looper, because the stubs post camera and location callbacks and search answers to it rather
 * than running them at once. Results are read from view text and visibility, shared data, and the
 * stub map's camera, marker list and polyline list.
 */
package garlerix.com.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Pickup from the map, place search and the driver's route. */
public class PlacesAndRouteTest extends AppTestBase {

    /**
     * MapView keeps one AMap for its life, so repeated calls read and move the same camera,
     * markers and polylines.
     */
    private static AMap map(FinalMainActivity activity) {
        return ((MapView) activity.findViewById(R.id.mMapView)).getMap();
    }

    private static String text(FinalMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The titles the search panel lists. */
    private static List<String> rows(FinalMainActivity activity) {
        // A RecyclerView creates no row views until it is measured and laid out; the 4000 px tall
        // layout leaves room for the rows so getChildCount counts them, where a short height would
        // lay out only those that fit.
        RecyclerView list = activity.findViewById(R.id.mRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 720, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewItem1)).getText().toString());
        }
        return titles;
    }

    /**
     * The click opens the panel by a fragment transaction, which commits only when the main looper
     * runs, so the looper is idled before the lookup by tag; when no panel opens the result is
     * null.
     */
    private static FinalFragmentSearchPoi openSearch(FinalMainActivity activity, int box) {
        activity.findViewById(box).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (FinalFragmentSearchPoi) activity.getSupportFragmentManager().findFragmentByTag("fragment_final_search_poi");
    }

    private static void search(FinalMainActivity activity, String keyword) {
        ((EditText) activity.findViewById(R.id.searchEdit)).setText(keyword);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFirstFixMakesTheNearestPlaceThePickup() {
        FinalMainActivity activity = startMain();
        // The stub map starts centred on its own default point, so a latitude of 30.27420 shows
        // the app moved the camera to the first fix.
        LatLng centre = map(activity).getCameraPosition().target;
        assertEquals(30.27420, centre.latitude, 1e-9);
        assertEquals("武林广场", text(activity, R.id.startPlace));
        assertEquals("杭州市", shareData().getString("currentCity", null));
        // both places within 50 m get a label marker
        assertEquals(2, map(activity).getMapScreenMarkers().size());
    }

    @Test
    public void twoPlacesOnOneLatitudeFartherApartThanTheZoomsLimitGetTwoLabels() {
        FinalMainActivity activity = startMain();
        // 上海博物馆 is 38 m east of 人民广场
        map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(31.2310, 121.4752), 18f));
        // Either place may become the pickup, so the wait accepts both; what is checked afterwards
        // is the marker count.
        idleUntil(() -> text(activity, R.id.startPlace).equals("人民广场") || text(activity, R.id.startPlace).equals("上海博物馆"));
        settle();
        assertEquals(2, map(activity).getMapScreenMarkers().size());
    }

    @Test
    public void withNoPlaceWithin50mTheAddressNamesThePickup() {
        FinalMainActivity activity = startMain();
        // Moving the camera posts the stub's camera-finish callback; idleUntil runs the looper
        // until the tips text shows the address for this point.
        map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.2700, 120.1500), 18f));
        idleUntil(() -> text(activity, R.id.textViewTips).startsWith("浙江省杭州市"));
        // The stored latitude follows the camera, not the fix: the centre 30.2700 reads back as
        // 30.27.
        assertEquals("30.27", shareData().getString("currentLat", null));
        assertEquals(text(activity, R.id.textViewTips), text(activity, R.id.startPlace));
    }

    @Test
    public void theLocationButtonRecentresOnTheLastFixOrSaysItIsLocating() {
        // Only create() is called and the looper is not idled, so any fix the stub posts has not
        // run when the button is pressed.
        FinalMainActivity waiting = Robolectric.buildActivity(FinalMainActivity.class).create().get();
        waiting.findViewById(R.id.imageViewLocation).performClick();
        assertEquals("正在定位中，请稍候", ShadowToast.getTextOfLatestToast());

        FinalMainActivity activity = startMain();
        map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.2780, 120.1630), 18f));
        idleUntil(() -> "西湖文化广场".equals(text(activity, R.id.startPlace)));
        // Once the pickup has followed the moved camera, the button must bring the centre back
        // from 30.2780 to the fix latitude 30.274.
        activity.findViewById(R.id.imageViewLocation).performClick();
        assertEquals(30.274, map(activity).getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void searchingAStartListsNearbyPlacesAndChoosingOneMovesTheMap() {
        FinalMainActivity activity = startMain();
        openSearch(activity, R.id.startPlaceBox);
        assertEquals("从哪儿出发", ((EditText) activity.findViewById(R.id.searchEdit)).getHint().toString());
        // Waits for the list view to turn visible before reading rows, since the nearby answer is
        // delivered later on the main looper.
        idleUntil(() -> activity.findViewById(R.id.mRecyclerView).getVisibility() == View.VISIBLE);
        List<String> nearby = rows(activity);
        assertEquals("武林广场", nearby.get(0));
        assertTrue(nearby.contains("萧山国际机场"));
        assertFalse(nearby.contains("人民广场"));
        assertFalse(nearby.contains("武林加油站"));

        search(activity, "广场");
        // Waiting on the row count, not on a single idle, lets the posted search answer arrive
        // before rows are read.
        idleUntil(() -> rows(activity).size() == 2);
        activity.findViewById(R.id.imageViewClear).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.searchEdit)).getText().toString());
        search(activity, "文化");
        idleUntil(() -> rows(activity).size() == 1);
        ((RecyclerView) activity.findViewById(R.id.mRecyclerView)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the only row sets the start place, centres the camera on that place at 30.278
        // and hides the search frame.
        assertEquals("西湖文化广场", text(activity, R.id.startPlace));
        assertEquals(30.278, map(activity).getCameraPosition().target.latitude, 1e-9);
        assertEquals(View.GONE, activity.findViewById(R.id.myFrameLayout1).getVisibility());
    }

    @Test
    public void searchingAnEndUsesTipsInThisCityUnlessAnotherCityIsTicked() {
        FinalMainActivity activity = startMain();
        openSearch(activity, R.id.endPlace);
        search(activity, "武林");
        // 武林路 has no point and 西湖风景区 no id: neither is listed
        idleUntil(() -> rows(activity).size() == 2);
        assertEquals("[武林广场, 武林加油站]", rows(activity).toString());

        ((CheckBox) activity.findViewById(R.id.checkBoxIsToAnotherCity)).setChecked(true);
        // Ticking the box brings a new answer, so the test waits for a row the two this-city rows
        // did not include.
        idleUntil(() -> rows(activity).contains("武林大厦"));
        ((RecyclerView) activity.findViewById(R.id.mRecyclerView)).getChildAt(rows(activity).indexOf("武林大厦")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("武林大厦", text(activity, R.id.endPlace));
        // Choosing an end place leaves the start at the first fix's place.
        assertEquals("武林广场", text(activity, R.id.startPlace));
    }

    @Test
    public void anEmptyResultShowsTheEmptyBoxAndCloseReturns() {
        FinalMainActivity activity = startMain();
        openSearch(activity, R.id.startPlaceBox);
        search(activity, "无此地点");
        // A keyword that matches nothing shows the empty box instead of the list.
        idleUntil(() -> activity.findViewById(R.id.emptybox).getVisibility() == View.VISIBLE);
        search(activity, "");
        // With the keyword cleared, a click on wifiError brings the nearby list back once the
        // looper runs the new answer.
        activity.findViewById(R.id.wifiError).performClick();
        idleUntil(() -> activity.findViewById(R.id.mRecyclerView).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.textViewClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing returns to the main frame and hides the search frame.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myFrameLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.myFrameLayout1).getVisibility());
    }

    @Test
    public void theDriversRouteIsDrawnWhileComingAndClearedWhenIdle() throws Exception {
        FinalMainActivity activity = callACar();
        activity.findViewById(R.id.startPlaceBox).performClick();
        // While a car is called, clicking the start box opens no search panel.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_final_search_poi"));

        pollUntil(activity, "10");
        idleUntil(() -> map(activity).getPolylines().size() == 1);
        List<LatLng> route = map(activity).getPolylines().get(0).getPoints();
        // Points run from where the route starts, latitude 30.282, to the pickup at 30.2742, the
        // latitude saved as currentLat at the end of this test.
        assertEquals(30.2742, route.get(route.size() - 1).latitude, 1e-6);
        assertEquals(30.282, route.get(0).latitude, 1e-6);
        // Taken before the car moves: the stub SmoothMoveMarker adds one marker only when a move
        // starts, so onMap + 1 below means the car set off.
        int onMap = map(activity).getMapScreenMarkers().size();

        // the driver came closer: the car starts moving along the new route, which still ends
        // at the pickup although the camera was fitted to the first route
        pollClock.advanceTimeBy(5, TimeUnit.SECONDS);
        idleUntil(() -> map(activity).getMapScreenMarkers().size() == onMap + 1);
        // Still one line: the first route's line is gone and the new one is drawn in its place.
        assertEquals(1, map(activity).getPolylines().size());
        route = map(activity).getPolylines().get(0).getPoints();
        assertEquals(30.2742, route.get(route.size() - 1).latitude, 1e-6);
        assertEquals(120.1551, route.get(route.size() - 1).longitude, 1e-6);

        loginAs("13800000002");
        pollUntil(activity, "0");
        assertEquals(0, map(activity).getPolylines().size());
        // onMap - 1 is two fewer than the onMap + 1 markers shown while the car moved.
        assertEquals(onMap - 1, map(activity).getMapScreenMarkers().size());
        assertEquals("30.2742", shareData().getString("currentLat", null));
    }
}
