/*
 * Settings screen whose three rule rows each write a page address under webViewSiteUrl in
 * shareData and then start WebViewActivity with a slide, so the address travels only through that
 * shared key. The quit row blanks the stored token and closes the screen, as the back arrow also
 * does. onCreate binds the five click targets and then sets up the status bar; the light-icon call
 * runs second because it overwrites the flags initTrans set.
 */
package garlerix.com.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // 绑定点击事件
        findViewById(R.id.policy).setOnClickListener(this);
        findViewById(R.id.service).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.pageLogin1_back).setOnClickListener(this);
        findViewById(R.id.quit).setOnClickListener(this);

        initTrans();

        setAndroidNativeLightStatusBar(this);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        // Shared by the three rule branches; the ids differ, so at most one branch runs per click.
        Intent intent;

        // 获取数据
        if(id == R.id.policy){
            // apply updates the preferences in memory immediately, so any shareData read by the
            // next screen already sees the new address.
            getSharedPreferences("shareData", Context.MODE_PRIVATE).edit()
                    .putString("webViewSiteUrl", "https://h5.customer.example/rule/ystl.html")
                    .apply();

            // 启动活动
            intent = new Intent(SettingActivity.this, WebViewActivity.class);
            startActivity(intent);
            // Slides the new screen in from the right; finish below plays the mirror image.
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }

        if(id == R.id.service){
            getSharedPreferences("shareData", Context.MODE_PRIVATE).edit()
                    .putString("webViewSiteUrl", "https://h5.customer.example/rule/zcxy.html")
                    .apply();

            // 启动活动
            intent = new Intent(SettingActivity.this, WebViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }

        if(id == R.id.cancel){
            getSharedPreferences("shareData", Context.MODE_PRIVATE).edit()
                    .putString("webViewSiteUrl", "https://h5.customer.example/rule/cancel.html")
                    .apply();

            // 启动活动
            intent = new Intent(SettingActivity.this, WebViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }

        if(view.getId() == R.id.pageLogin1_back){
            finish();
        }

        if(view.getId() == R.id.quit){
            // The token becomes an empty string rather than a removed key, so
            // TomLocalData.getLocalToken returns "" afterwards, not null.
            getSharedPreferences("shareData", Context.MODE_PRIVATE).edit()
                    .putString("token", "")
                    .apply();

            // Only this screen closes; nothing here starts another screen.
            finish();
        }
    }

    /**
     * Same status-bar setup as in OrderDetailActivity: on API 19–20 the translucent flag is added
     * and then cleared, and on 21+ the bar is transparent over content laid out full-screen.
     */
    private void initTrans(){


        // 4.4及以上版本开启
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // 4.4及以上版本Flag沉浸模式
        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();

        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(uiOptions);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 状态栏设为透明
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    // 设置状态栏黑色字体图标， 仅适用于Android 6.0 以上
    private void setAndroidNativeLightStatusBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        //沉浸状态栏，字体可以设置为黑色，此API是6.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }
}
