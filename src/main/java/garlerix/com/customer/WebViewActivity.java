/*
 * Hosts one WebView that loads a stored address, with its own back button and a reversed slide
 * animation on close.
 */
package garlerix.com.customer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows the page whose address SettingActivity stored under "webViewSiteUrl"; back closes it.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        findViewById(R.id.pageLogin1_back).setOnClickListener(v -> finish());
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl(getSharedPreferences("shareData", MODE_PRIVATE).getString("webViewSiteUrl", ""));
    }

    @Override
    public void finish() {
        // Overriding finish gives the reverse slide for both the back button and the system back
        // key, because both end in finish.
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }
}
