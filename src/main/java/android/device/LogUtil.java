/*
 * Static helpers that write debug and error messages to android.util.Log, always under the same
 * fixed tag.
 */
package android.device;

import android.util.Log;

/** Log output of the device management clients. */
public class LogUtil {
    private static final String TAG = "USDKPlus";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
