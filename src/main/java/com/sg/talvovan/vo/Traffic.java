/*
 * Keeps one process-wide set of static session values. start records the endpoint, package and
 * authId, and other code bumps the atomic counters and the ping map. getInfo, getLogPer10s and
 * getLog read these into a comma-separated line or a JSON report with device and app details.
 * clear resets the counters and endpoint fields between sessions.
 */
package com.sg.talvovan.vo;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.sg.talvovan.jsBridge.JSBridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Traffic {

    public static String connectIp;
    public static String connectPort;
    public static String authId;
    public static String pkg;
    /**
     * Atomic counters accept concurrent updates, but the report methods read each one separately,
     * so a report is not a single consistent snapshot.
     */
    public static AtomicLong upBytes = new AtomicLong();
    public static AtomicLong downBytes = new AtomicLong();
    public static AtomicLong pingCount = new AtomicLong();
    public static AtomicLong successCount = new AtomicLong();
    public static AtomicLong lastPing = new AtomicLong();
    public static AtomicLong startTime = new AtomicLong();
    public static ConcurrentHashMap<String, Integer> pingDic = new ConcurrentHashMap<>();

    /**
     * Only the four identity fields are set here; the counters and startTime are left as they are.
     */
    public static void start(String connectIp, String connectPort, String pkg, String authId) {
        Traffic.connectIp = connectIp;
        Traffic.connectPort = connectPort;
        Traffic.pkg = pkg;
        Traffic.authId = authId;
    }

    public static void clear() {
        upBytes.set(0);
        downBytes.set(0);
        pingCount.set(0);
        successCount.set(0);
        lastPing.set(0);
        pingDic.clear();
        // authId and startTime survive clear, so a later report still shows the previous authId
        // unless start is called again.
        connectIp = "";
        connectPort = "";
        pkg = "";


    }

    // Comma-separated: up bytes, down bytes, last ping, successes, pings, elapsed ms
    public static String getInfo() {
        // Neither start nor clear sets startTime; if it stays 0, the last value is the current
        // epoch time in milliseconds.
        return upBytes.get() + "," + downBytes.get() + "," + lastPing.get() + "," + successCount.get() + "," + pingCount.get() + "," + (System.currentTimeMillis() - startTime.get());
    }

    public static String getLogPer10s() {
        JSONObject object = new JSONObject();
        object.put("txBytes", "" + upBytes.get());
        object.put("rxBytes", "" + downBytes.get());
        object.put("successCount", "" + successCount.get());
        object.put("pingCount", "" + pingCount.get());
        object.put("playTimeMs", "" + (System.currentTimeMillis() - startTime.get()));
        // pingDic is stored here as its toString text, whereas getLog stores the live map, which
        // serializes as a nested object.
        object.put("pingDic", "" + pingDic);

        // Concatenating with an empty string turns a null field into the text null rather than
        // dropping the key.
        object.put("ip", "" + connectIp);
        object.put("port", "" + connectPort);
        object.put("authId", "" + authId);
        object.put("pkg", "" + pkg);

        object.put("brand", "" + Build.BRAND);
        object.put("model", "" + Build.MODEL);
        object.put("os", "Android" + " " + Build.VERSION.RELEASE);
        object.put("device", "" + Build.DEVICE);
        object.put("appVer", "" + JSBridge.getAppVersionName());
        object.put("channel", "" + JSBridge.getChannelName());

        return object.toJSONString();
    }

    public static JSONObject getLog() {
        JSONObject object = new JSONObject();
        object.put("txBytes", "" + upBytes.get());
        object.put("rxBytes", "" + downBytes.get());
        object.put("successCount", "" + successCount.get());
        object.put("pingCount", "" + pingCount.get());
        object.put("playTimeMs", "" + (System.currentTimeMillis() - startTime.get()));
        object.put("pingDic", pingDic);

        object.put("ip", "" + connectIp);
        object.put("port", "" + connectPort);
        object.put("authId", "" + authId);
        object.put("pkg", "" + pkg);

        object.put("brand", "" + Build.BRAND);
        object.put("model", "" + Build.MODEL);
        object.put("os", "Android" + " " + Build.VERSION.RELEASE);
        object.put("device", "" + Build.DEVICE);
        object.put("appVer", "" + JSBridge.getAppVersionName());
        object.put("channel", "" + JSBridge.getChannelName());

        return object;
    }
}
