/*
 * Sends the user to the system app details screen for this package.
 */
package garlerix.com.customer.tomtool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's system settings page, where the user can grant permissions.
 */
public class TomPermissionPage {
    private final Context context;

    public TomPermissionPage(Context context) {
        this.context = context;
    }

    public void jumpPermissionPage() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets the start work from a non-Activity context such as the application, which
        // Android requires for starting an activity outside a task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
