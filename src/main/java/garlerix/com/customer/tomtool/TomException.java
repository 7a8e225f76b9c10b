/*
 * Keeps the loading state as a tagged view inside the activity's content frame, so no field tracks
 * it. Because of that, show and hide work from any TomException instance.
 */
package garlerix.com.customer.tomtool;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Loading view and toasts for the screens that post through TomAjax.
 */
public class TomException {
    private static final String LOADING = "tomLoading";

    /**
     * Puts a spinner over the screen's content, once; TomMyhandler removes it with any reply.
     */
    public void showLoading(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tag lookup means repeated calls add only one spinner, and a single hideLoading then
        // removes it.
        if (content.findViewWithTag(LOADING) == null) {
            ProgressBar loading = new ProgressBar(activity);
            loading.setTag(LOADING);
            content.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    public void hideLoading(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Returns without effect when there is no content frame or no spinner, so hiding twice, or
        // hiding without showing, does nothing.
        View loading = content == null ? null : content.findViewWithTag(LOADING);
        if (loading != null) {
            content.removeView(loading);
        }
    }

    public void toastNetMessage(Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public void toastNetWorkWrong(Activity activity) {
        // Shows the fixed network message that screens use when a request fails.
        toastNetMessage(activity, "请检查网络");
    }
}
