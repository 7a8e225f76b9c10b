package garlerix.com.customer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test with the app's settings pointed at a closed port on this machine, unless a test
 * starts the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String CLOSED = "http://127.0.0.1:9";

    @Before
    public void pointAtThisMachine() {
        System.setProperty("siteUrl", CLOSED);
        System.setProperty("updateUrl", CLOSED + "/index.php/checkupdate");
    }

    static SharedPreferences shareData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shareData", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, letting background replies arrive, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("condition not reached");
    }
}
