/*
 * Thin wrapper over android.util.Log with one fixed tag and optional formatting.
 */
package jp.co.sellerex.camerakit;

import android.util.Log;

/**
 * The library's log: android.util.Log under one tag. A message is formatted only when
 * arguments are given, so a bare message is logged as it is.
 */
public class OLYCameraLog {

    private static final String TAG = "OLYCameraKit";

    private static String format(String format, Object... args) {
        // Skipping String.format for bare messages keeps a literal percent sign such as "100%"
        // from throwing; String.valueOf turns a null message into "null".
        return (args.length > 0) ? String.format(format, args) : String.valueOf(format);
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

}
