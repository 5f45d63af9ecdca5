/*
 * Application class that holds the app-wide VPN state and links the web UI's events to the VPN
 * service. On startup it registers the "prepareVpn" and "prepareResult" listeners, a non-exported
 * receiver for the service's start, stop and pong actions, and an activity callback that captures
 * the uniapp activity. These handlers move vpnStatus between stopped, starting, running and
 * stopping. While the VPN runs, startPing collects latency samples into the Traffic counters, and
 * stopPing and stopVpn tear things down.
 */
package com.sg.talvovan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.sg.talvovan.constant.VpnStatus;
import com.sg.talvovan.jsBridge.SgEventManager;
import com.sg.talvovan.service.GameVpnService;
import com.sg.talvovan.util.EchoService;
import com.sg.talvovan.util.PingFuture;
import com.sg.talvovan.util.SgLog;
import com.sg.talvovan.vo.SK5Config;
import com.sg.talvovan.vo.Traffic;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.application.DCloudApplication;

import tun2socks.Tun2socks;

public class TalvoVan extends DCloudApplication {
    public final String TAG = "sgdebug.TalvoVan";
    /**
     * Static singleton set in onCreate; getInstance returns null until then, and in a process
     * where onCreate returned early.
     */
    @SuppressLint("StaticFieldLeak")
    private static TalvoVan instance;

    public static TalvoVan getInstance() {
        return instance;
    }

    /**
     * 用来连接远程加速服务器的参数
     */
    public SK5Config sk5Config;

    /**
     * uniapp 的activity
     */
    public Activity uniappActivity;
    /**
     * vpn的状态
     * 0 stoped
     * 1 starting
     * 2 started
     * 3 stopping
     */
    public int vpnStatus;

    /**
     * Handle for the running latency probe; only startPing assigns it and stopPing closes and
     * clears it, so at most one probe stays referenced.
     */
    public PingFuture ping;


    @Override
    public void onCreate() {
        super.onCreate();
        // Only a main-thread call wires up the singleton, receivers and listeners; on any other
        // thread nothing below runs.
        if(!isMainThread()){
            return;
        }
        try {
            // Wrapped so that an exception here is only printed and startup continues.
            Tun2socks.touch();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Set before the receiver and listeners are registered, since their handlers call
        // getInstance.
        instance = this;
        Log.d(TAG, "onCreate：");
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        // 定义广播接收器
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                // VPN_START_SUCCESS sets RUNNING, reports 1 and starts pinging; VPN_START_FAILED
                // sets STOPED, reports -1 and stops pinging; VPN_STOPED sets STOPED and stops
                // pinging; PONG only reasserts RUNNING. Any other action is ignored.
                switch (action) {
                    case "VPN_START_SUCCESS":
                        getInstance().vpnStatus = VpnStatus.RUNNING;
                        // 成功
                        SgEventManager.java2Js("JAVA_2_JS__VPN_START_RESULT", 1);
                        startPing();
                        break;
                    case "VPN_START_FAILED":
                        getInstance().vpnStatus = VpnStatus.STOPED;
                        // vpn开启失败
                        SgEventManager.java2Js("JAVA_2_JS__VPN_START_RESULT", -1);
                        stopPing();
                        break;
                    case "VPN_STOPED":
                        getInstance().vpnStatus = VpnStatus.STOPED;
                        // vpn关闭了
                        stopPing();
                        break;
                    case "PONG":
                        getInstance().vpnStatus = VpnStatus.RUNNING;
                        break;

                }
            }
        };
        // 注册广播接收器
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("VPN_START_SUCCESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The same receiver instance is registered once per action; RECEIVER_NOT_EXPORTED keeps
        // other apps from delivering these actions.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("VPN_START_FAILED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("VPN_STOPED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("PONG"), ContextCompat.RECEIVER_NOT_EXPORTED);
        init();
    }

    private BroadcastReceiver broadcastReceiver;
    // 定义活动生命周期回调
    private final ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
            // Exact class match, so only the entry activity itself, not a subclass, is remembered
            // as the activity that later launches HelpActivity.
            if (activity.getClass()== PandoraEntryActivity.class){
                TalvoVan.this.uniappActivity=activity;
            }
            // Every activity created in this process is forced to portrait.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.d(TAG, "onActivityCreated: " +activity.getClass());
        }

        public void onActivityStarted(@NonNull Activity activity) {
        }

        public void onActivityResumed(@NonNull Activity activity) {
        }

        public void onActivityPaused(@NonNull Activity activity) {
        }

        public void onActivityStopped(@NonNull Activity activity) {
        }

        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        }

        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    };

    /**
     * 初始化监听器
     */
    public void init() {
        Log.d(TAG, "do init listeners");
        SgEventManager myEventManager = SgEventManager.getMyEventManager();
        // The payload is cast to SK5Config, so any other payload type throws ClassCastException
        // inside the listener.
        myEventManager.addListener("prepareVpn", e -> {
            sk5Config = (SK5Config) e.getData();
            Log.d(TAG, "设置sk5 config");
            prepareVpn();
        });
        myEventManager.addListener("prepareResult", e -> {
            onVpnPrepare((Integer) e.getData());
        });
        // 通知uniapp显示界面
        SgEventManager.java2Js("JAVA_2_JS__SHOW_UNIAPP","");

    }

    private void prepareVpn() {
        Log.d(TAG, "prepareVpn: "+getInstance().vpnStatus);
        // vpn不在启动中时打开授权页面
        if (getInstance().vpnStatus != VpnStatus.STARTING) {
            // The STARTING check keeps a second consent screen from opening while a start is
            // underway; uniappActivity must already be captured, or this call throws a
            // NullPointerException.
            uniappActivity.startActivity(new Intent(uniappActivity, HelpActivity.class));
        }
    }

    private void onVpnPrepare(int result) {
        Log.d(TAG, "onVpnPrepare," + result);
        // Same sequence as HelpActivity.onActivityResult: 1 sets STARTING and starts
        // GameVpnService with the same six extras; any other value, e.g. 0, sets STOPED and sends
        // -2 to the web layer.
        if (result == 1) {
            // 用户同意
            getInstance().vpnStatus = VpnStatus.STARTING;
            // 开启vpn
            // 启动服务
            Intent serviceIntent = new Intent(this, GameVpnService.class);
            // 将参数添加到Intent中
            serviceIntent.putExtra("sk5_ip", sk5Config.ip);
            serviceIntent.putExtra("sk5_port", sk5Config.port);
            serviceIntent.putExtra("sk5_userName", sk5Config.userName);
            serviceIntent.putExtra("sk5_userPwd", sk5Config.userPwd);
            serviceIntent.putExtra("sk5_bypassPackage", sk5Config.bypassPackage);
            serviceIntent.putExtra("sk5_cfgTemplate", sk5Config.cfgTemplate);

            // 启动前台服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } else {
            // 用户拒绝
            getInstance().vpnStatus = VpnStatus.STOPED;
            // 通知uniapp
            SgEventManager.java2Js("JAVA_2_JS__VPN_START_RESULT", -2);
        }
    }

    public void startPing() {
        // Closing any earlier probe and clearing Traffic first means a restart never leaves two
        // probes counting into the same statistics.
        stopPing();
        Traffic.clear();
        // sk5 config 为空直接返回
        if (sk5Config == null) {
            Log.d(TAG, "sk5 config 为空！！！！！！");
            return;
        }
        if (sk5Config != null) {
            Traffic.start(
                    sk5Config.ip,
                    sk5Config.port,
                    sk5Config.bypassPackage,
                    sk5Config.authId
            );
        }
        SgLog.d(TAG, "startPing: " + Traffic.connectIp);
        Traffic.startTime.set(System.currentTimeMillis());
        // pingPort is parsed from a string here, so a non-numeric value throws
        // NumberFormatException before any probe starts.
        ping = EchoService.getInstance().pingAtFixedRate(sk5Config.ip, Integer.parseInt(sk5Config.pingPort), 1000, 1000, (res) -> {
                    Traffic.pingCount.addAndGet(1);
                    if (res.isReachable()) {
                        Traffic.successCount.addAndGet(1);
                        Traffic.lastPing.set(res.getDelay());
                        // 延迟统计
                        Integer sum = Traffic.pingDic.putIfAbsent("" + res.getDelay(), 1);
                        if (sum != null) {
                            Traffic.pingDic.put("" + res.getDelay(), sum + 1);
                        }
                    } else {
                        // An unreachable sample records 999 as the last ping and counts in
                        // pingCount but not in successCount.
                        Traffic.lastPing.set(999);
                    }
                }
        );
    }

    public void stopPing() {
        if (ping != null) {
            ping.close();
            Log.d(TAG, "stopPing");
        }
        // Cleared even when it is already null, so stopPing can be called repeatedly without harm.
        ping = null;
    }

    /**
     * Compares thread ids to tell whether the caller is on the main looper's thread.
     */
    public boolean isMainThread() {
        return Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
    }

    public void stopVpn() {
        Log.d(TAG, "stopVpn: 开始停止vpn");
        // Repeated stop calls return here; the status goes back to STOPED only when the VPN_STOPED
        // broadcast arrives.
        if (vpnStatus == VpnStatus.STOPING || vpnStatus == VpnStatus.STOPED) {
            // 已经stopping 或者stoped
            Log.d(TAG, "stopVpn: 已经stopping或者stoped" + vpnStatus);
            return;
        }
        vpnStatus = VpnStatus.STOPING;
        // This class does not listen for STOP_VPN, so the actual stop depends on whichever
        // component handles that action.
        Intent intent = new Intent("STOP_VPN");
// 用于关闭vpn
        sendBroadcast(intent);
    }


    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex is installed on the base context before the superclass attaches it, so classes
        // in secondary dex files can be loaded from the start.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }
}
