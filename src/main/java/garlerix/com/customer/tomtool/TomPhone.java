package garlerix.com.customer.tomtool;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the dialer with the number filled in, as the other screens' call buttons do.
 */
public class TomPhone {

    public void call(String mobile, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile)));
    }
}
