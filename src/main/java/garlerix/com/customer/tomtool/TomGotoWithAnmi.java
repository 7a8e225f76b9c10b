package garlerix.com.customer.tomtool;

import android.app.Activity;
import android.content.Intent;

import garlerix.com.customer.R;

/**
 * Opens a screen with the slide-in animation; redirect also closes the current one.
 */
public class TomGotoWithAnmi {

    public void start(Activity activity, Class<?> target) {
        activity.startActivity(new Intent(activity, target));
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
    }

    public void redirect(Activity activity, Class<?> target) {
        start(activity, target);
        activity.finish();
    }
}
