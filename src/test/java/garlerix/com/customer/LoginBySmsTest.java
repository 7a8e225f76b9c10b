/*
 * Drives the two-step SMS login of FinalMainActivity against the test server. Step 1 takes a
 * mobile number and requests a code; step 2 shows six one-digit boxes, a resend countdown and a
 * login button. askCode fills step 1 and returns the code boxes, or null when the server refuses
 * the number, and type fills those boxes from the first one. The server exposes the code it sent
 * through smsCode, so tests can type the real code or a deliberately changed one, and a stored
 * token is the sign of a successful login.
 */
package garlerix.com.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Login by SMS on the launcher screen. */
public class LoginBySmsTest extends AppTestBase {

    /**
     * Precondition: the number must enable the next button, which the assert checks before
     * clicking.
     */
    private FlexboxLayout askCode(FinalMainActivity activity, String mobile) {
        EditText edit = activity.findViewById(R.id.pageLogin0_mobileEdit);
        edit.setText(mobile);
        Button next = activity.findViewById(R.id.pageLogin0_nextButton);
        assertTrue(next.isEnabled());
        // Cleared so a toast left by an earlier call cannot end the wait below.
        ShadowToast.reset();
        next.performClick();
        // Either outcome ends the wait: the step-2 code boxes appear, or a toast reports the
        // refusal and the lookup below returns null.
        idleUntil(() -> activity.findViewById(R.id.pageLogin1_editBox) != null || ShadowToast.getLatestToast() != null);
        return activity.findViewById(R.id.pageLogin1_editBox);
    }

    /**
     * Sets one character per box starting at box 0, so a shorter string fills only the leading
     * boxes, and a string longer than the box count would run past the last child.
     */
    private static void type(FlexboxLayout boxes, String code) {
        for (int i = 0; i < code.length(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
    }

    @Test
    public void smsCodeLogsInAndShowsTheIndexPanel() throws Exception {
        startServer();
        FinalMainActivity activity = startMain();
        EditText mobile = activity.findViewById(R.id.pageLogin0_mobileEdit);
        mobile.setText("12800000001");
        // This 11-digit number beginning 128 is not accepted, so the next button stays disabled.
        assertFalse(activity.findViewById(R.id.pageLogin0_nextButton).isEnabled());

        FlexboxLayout boxes = askCode(activity, MOBILE);
        assertEquals(6, boxes.getChildCount());
        assertEquals(MOBILE, ((TextView) activity.findViewById(R.id.pageLogin1_mobileTextView)).getText().toString());
        String code = server.smsCode(MOBILE);
        // One digit in the first box moves focus to the second box, which the next line checks.
        type(boxes, code.substring(0, 1));
        assertTrue(boxes.getChildAt(1).isFocused());
        // Typing again from box 0 overwrites the digit already there and fills all six boxes.
        type(boxes, code);
        Button login = activity.findViewById(R.id.pageLogin1_loginButton);
        assertTrue(login.isEnabled());
        login.performClick();

        // Order state "0" after login goes with the empty fragment shown in the index frame.
        idleUntil(() -> "0".equals(activity.getOrderState()));
        assertNotNull(shareData().getString("token", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myFrameLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.myFrameLayout1).getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_empty"));
    }

    @Test
    public void wrongCodeAndUnknownAccountAreToldAndStoreNoToken() throws Exception {
        startServer();
        FinalMainActivity activity = startMain();
        assertNull(askCode(activity, "13900009999"));
        assertEquals("帐号不存在", ShadowToast.getTextOfLatestToast());

        FlexboxLayout boxes = askCode(activity, MOBILE);
        String code = server.smsCode(MOBILE);
        // Changes only the first digit: a '1' becomes '2' and anything else becomes '1'. So code
        // 123456 is typed as 223456 and 654321 as 154321, and the typed code never equals the real
        // one.
        type(boxes, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        activity.findViewById(R.id.pageLogin1_loginButton).performClick();
        idleUntil(() -> "验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shareData().getString("token", null));
    }

    @Test
    public void secondRequestWithinRestTimeCountsDownFromTheSecondsLeft() throws Exception {
        startServer();
        // A code is requested before the activity starts, so the server's rest time is already
        // running when askCode asks again.
        post("/logingetsms", "mobile", MOBILE);
        FinalMainActivity activity = startMain();
        askCode(activity, MOBILE);

        Button resend = activity.findViewById(R.id.pageLogin1_resendSms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(resend.isEnabled());
        // Strips the countdown suffix to read the seconds, e.g. "57秒后可重新获取" gives 57. A value
        // below 60 shows the countdown starts from the seconds the server reports as left, not
        // from a fresh full period.
        int left = Integer.parseInt(resend.getText().toString().replace("秒后可重新获取", ""));
        assertTrue(left > 50 && left < 60);
        // Sixty more seconds outlast any remaining count, so the button returns to its resend
        // label and is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新获取", resend.getText().toString());
        assertTrue(resend.isEnabled());
    }

    @Test
    public void afterTheCountdownResendSendsANewCodeThatLogsIn() throws Exception {
        startServer();
        FinalMainActivity activity = startMain();
        askCode(activity, MOBILE);
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("fragment_final_login_step2");
        // Idling past the 60-second countdown makes the resend button usable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Zero rest seconds lets the server send a fresh code instead of refusing the request.
        server.restSeconds = 0;
        activity.findViewById(R.id.pageLogin1_resendSms).performClick();
        idleUntil(() -> Collections.frequency(server.calls, "/logingetsms") == 2);
        // A new step-2 fragment instance is committed under the same tag, so the old reference no
        // longer matches.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_final_login_step2") != shown);

        // the panel on top is the one the user types into
        View panel = activity.getSupportFragmentManager().findFragmentByTag("fragment_final_login_step2").getView();
        assertEquals(MOBILE, ((TextView) panel.findViewById(R.id.pageLogin1_mobileTextView)).getText().toString());
        type(panel.findViewById(R.id.pageLogin1_editBox), server.smsCode(MOBILE));
        panel.findViewById(R.id.pageLogin1_loginButton).performClick();
        idleUntil(() -> "0".equals(activity.getOrderState()));
        assertNotNull(shareData().getString("token", null));
    }

    @Test
    public void deleteMovesBackAndBackReturnsToStep1() throws Exception {
        startServer();
        FinalMainActivity activity = startMain();
        FlexboxLayout boxes = askCode(activity, MOBILE);
        type(boxes, "12");
        EditText third = (EditText) boxes.getChildAt(2);
        assertTrue(third.isFocused());
        // DEL in the empty third box clears the second box and moves focus back to it.
        third.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("", ((EditText) boxes.getChildAt(1)).getText().toString());
        assertTrue(boxes.getChildAt(1).isFocused());

        // Back pops step 2 and leaves step 1 as the visible fragment.
        activity.findViewById(R.id.pageLogin1_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_final_login_step2"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_final_login_step1"));
    }

    @Test
    public void unknownTokenBringsBackTheLoginPanel() throws Exception {
        startServer();
        // A token the server does not know; the activity falls back to the logged-out state "44"
        // and shows step 1.
        shareData().edit().putString("token", "no-such-token").apply();
        FinalMainActivity activity = startMain();
        idleUntil(() -> "44".equals(activity.getOrderState()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myFrameLayout1).getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_final_login_step1"));
    }
}
