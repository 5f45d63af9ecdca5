/*
 * Debug log gate: d forwards to Log.d only while the static enable flag is true.
 */
package com.sg.talvovan.util;

import android.util.Log;

public class SgLog {
    /**
     * 日志开关，由 JSBridge.setLogEnable 设置
     */
    public static boolean enable = false;

    public static void d(String tag, String msg) {
        if (enable) {
            Log.d(tag, msg);
        }
    }
}
