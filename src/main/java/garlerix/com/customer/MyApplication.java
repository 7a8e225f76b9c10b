/*
 * Application class that adds multidex support through MultiDexApplication, with no code of its
 * own.
 */
package garlerix.com.customer;

import android.support.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication {
}
