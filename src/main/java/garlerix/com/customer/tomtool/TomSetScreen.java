package garlerix.com.customer.tomtool;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Lays the content under a transparent status bar, as the screens' own initTrans do. fullScreen
 * also hides the status bar; darkText gives dark status bar icons on API 23+.
 */
public class TomSetScreen {

    public void setTransparent(Activity activity, boolean fullScreen, boolean darkText) {
        View decorView = activity.getWindow().getDecorView();
        int option = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (fullScreen) {
            option |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (darkText && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            option |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(option);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
