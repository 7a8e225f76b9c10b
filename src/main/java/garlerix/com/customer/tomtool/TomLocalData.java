/*
 * Reads any named string from the shareData preferences; a missing key gives null, while a token
 * blanked by SettingActivity reads as "".
 */
package garlerix.com.customer.tomtool;

import android.content.Context;
import android.content.SharedPreferences;

public class TomLocalData {
    /**
     * 从本地获取token数据
     */
    public String getLocalToken(Context context, String name){
        SharedPreferences preferences = context.getSharedPreferences("shareData", Context.MODE_PRIVATE);

        return preferences.getString(name, null);
    }
}
