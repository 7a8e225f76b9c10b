package garlerix.com.customer.tomtool;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives TomAjax replies on the main thread. Every message hides the loading view; 200 carries
 * the reply text for success, and any other code, or a reply that is not JSON, is an error.
 */
public class TomMyhandler extends Handler {
    private final Activity activity;
    private final TomMyhandlerListener listener;

    public TomMyhandler(Activity activity, TomMyhandlerListener listener) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        new TomException().hideLoading(activity);
        if (msg.what == 200) {
            JSONObject data;
            try {
                data = new JSONObject(msg.obj.toString());
            } catch (JSONException e) {
                listener.error();
                return;
            }
            listener.success(data);
        } else {
            listener.error();
        }
    }
}
