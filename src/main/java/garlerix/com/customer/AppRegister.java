/*
 * Registers this app's WeChat ID each time this receiver gets a broadcast, whatever the intent's
 * action.
 */
package garlerix.com.customer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 收到广播时向微信注册本应用的APP ID。
 */
public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// No app ID is bound here; registerApp below supplies it.
		final IWXAPI api = WXAPIFactory.createWXAPI(context, null, false);

		// 将该app注册到微信
		api.registerApp(Constants.APP_ID);
	}
}
