/*
 * Builds one POST form per call and sends it asynchronously with OkHttp. Every outcome becomes a
 * message on the caller's Handler, so screens react on that handler's looper.
 */
package garlerix.com.customer.tomtool;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts form fields, plus the stored token when there is one, to the stored siteUrl + path. The
 * reply text goes to the handler as what 200; a failed request or any other status as 101.
 */
public class TomAjax {

    public void post(Map<String, String> data, Context context, String path, Handler handler) {
        // The token is looked up on every call, so a login or logout takes effect from the next
        // request on.
        String token = new TomLocalData().getLocalToken(context, "token");
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        if (token != null) {
            builder.add("token", token);
        }
        HttpUrl url = HttpUrl.parse(new TomLocalData().getLocalToken(context, "siteUrl") + path);
        if (url == null) {
            handler.sendEmptyMessage(101);
            return;
        }
        // A new client is built per call, with 10 s connect and read limits and no automatic
        // retry, so a dropped connection fails once as 101.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        Request request = new Request.Builder().url(url).addHeader("Connection", "close").post(builder.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handler.sendEmptyMessage(101);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // string() reads the whole body and closes it. The else branch closes the response
                // itself because no body is read there.
                if (response.code() == 200 && response.body() != null) {
                    handler.sendMessage(handler.obtainMessage(200, response.body().string()));
                } else {
                    response.close();
                    handler.sendEmptyMessage(101);
                }
            }
        });
    }
}
