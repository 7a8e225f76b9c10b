/*
 * Starts FinalMainActivity under Robolectric in different stored-token and permission situations
 * and checks which panel, fragment and order state result. Each test builds the activity through
 * setup(), so it is resumed before any assertion runs. shareData, pollClock and idleUntil come
 * from AppTestBase and tie together the preference store, the poll timer and the main looper. The
 * last test checks how the manifest routes one broadcast action, not the activity.
 */
package garlerix.com.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class FinalMainActivityStartTest extends AppTestBase {

    @Test
    public void startWithoutTokenShowsLoginStep1UnderMyApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        FinalMainActivity activity = Robolectric.buildActivity(FinalMainActivity.class).setup().get();
        // Queued main-looper work, such as fragment commits and animation starts, runs only when
        // the looper is idled, so the idle must come before the view checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.myFrameLayout1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.myFrameLayout).getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_final_login_step1"));
        assertNotNull(activity.findViewById(R.id.pageLogin0_mobileEdit));
        // With no token the order state is "44", the same value the unknown-token login test waits
        // for.
        assertEquals("44", activity.getOrderState());
        assertNotNull(activity.findViewById(R.id.rotate_index).getAnimation());
        assertNotNull(activity.findViewById(R.id.tyre_01).getAnimation());
    }

    @Test
    public void startWithTokenAndNoServerKeepsTheIndexPanel() {
        // Written before the activity is built so its start path sees a token; no server is
        // started in this test.
        shareData().edit().putString("token", "t-1").apply();
        FinalMainActivity activity = Robolectric.buildActivity(FinalMainActivity.class).setup().get();
        // Forced visible here so that the handler hiding it becomes something the test can
        // observe.
        activity.findViewById(R.id.loadingPage).setVisibility(View.VISIBLE);
        // the next poll fails; its message reaches the handler, which only hides the loading page
        pollClock.advanceTimeBy(5, TimeUnit.SECONDS);
        idleUntil(() -> activity.findViewById(R.id.loadingPage).getVisibility() == View.GONE);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.myFrameLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.myFrameLayout1).getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_final_index"));
        // The failed poll leaves the order state unset.
        assertNull(activity.getOrderState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonCall).getVisibility());
        // with the state still unknown, the order item opens the order list
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.itemOrder));
        assertEquals(MyOrderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionShowsTheSettingsOrCloseDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FinalMainActivity activity = Robolectric.buildActivity(FinalMainActivity.class).setup().get();
        // Read back so the result below can be answered with exactly the permissions that were
        // asked for.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, so the second of
        // these five answers is a denial; 100 is the request code handed back to the activity.
        activity.onRequestPermissionsResult(100, asked, new int[]{0, -1, 0, 0, 0});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("青鸟出行需要您的授权，前往设置？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button is the close choice; the idle lets the dismiss and the finish run.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void weChatRefreshBroadcastReachesAppRegister() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to receivers declared by this app.
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP").setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(refresh, 0);
        assertEquals(AppRegister.class.getName(), receivers.get(0).activityInfo.name);
        // Called directly; the test only requires that handling the refresh intent does not throw.
        new AppRegister().onReceive(app, refresh);
    }
}
