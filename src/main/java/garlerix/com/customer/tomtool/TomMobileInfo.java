/*
 * Static helpers that read device details: the model, IMEI, IMSI and mobile carrier name. getImei
 * and getImsi use a static context that an instance must set first, while getProvidersName takes
 * its own context. When READ_PHONE_STATE is not granted, each of the three phone lookups calls
 * TomPermissionPage.jumpPermissionPage and returns the text "no permission" instead of a value.
 */
package garlerix.com.customer.tomtool;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

public class TomMobileInfo {

    /**
     * Shared by every instance and overwritten by each constructor call; getImei and getImsi read
     * it, so an instance must be created before either is called.
     */
    private static Context context;
    private static final String TAG = "TomMobileInfo";

    public TomMobileInfo(Context _context) {
        context = _context;
    }

    // 获取手机的IMEI序列号
    // 需要android.permission.READ_PHONE_STATE权限
    public static String getImei() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);


        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "getImei: 失败");
            TomPermissionPage tomPermissionPage  = new TomPermissionPage(context);
            tomPermissionPage.jumpPermissionPage();

            // Callers must compare against this sentinel, since it is returned in place of an ID.
            return "no permission";
        } else {
            // Spaces are stripped, and a null ID becomes an empty string.
            return tm.getDeviceId() != null ? tm.getDeviceId().replace(" ", "") : "";
        }
    }

    // 获取手机的IMSI
    // 需要android.permission.READ_PHONE_STATE权限
    public static String getImsi() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "getImsi: 失败");
            TomPermissionPage tomPermissionPage  = new TomPermissionPage(context);
            tomPermissionPage.jumpPermissionPage();

            return "no permission";
        } else {
            return tm.getSubscriberId() != null ? tm.getSubscriberId().replace(" ", "") : "";
        }
    }

    // 获取手机类型
    // 无需权限
    public static String getMobleType(){
        String type = android.os.Build.MODEL;
        Log.d(TAG, "getMobleType: " + type);
        // Spaces are removed, so a model "AB 10" is returned as "AB10".
        return type.replace(" ", "");
    }


    /**
     * 获取手机网络运营商方法
     */
    public static String getProvidersName(Context context) {
        String ProvidersName = "";
        try {

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "getProvidersName: 失败");
                TomPermissionPage tomPermissionPage  = new TomPermissionPage(context);
                tomPermissionPage.jumpPermissionPage();

                return "no permission";
            } else {
                String IMSI = telephonyManager.getSubscriberId();
                // Matches on the first five IMSI digits, and any other prefix leaves the empty
                // string. A null IMSI throws here and ends in the catch, which also returns "".
                if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
                    ProvidersName = "中国移动";
                } else if (IMSI.startsWith("46001")) {
                    ProvidersName = "中国联通";
                } else if (IMSI.startsWith("46003")) {
                    ProvidersName = "中国电信";
                }
            }
        } catch (Exception exception) {
        }
        return ProvidersName;
    }
}
