package com.tencent.mars.xlog;

/**
 * Stand-in for Tencent Mars xlog's Log, which no registry here serves: the called members only,
 * handing on to android.util.Log.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
