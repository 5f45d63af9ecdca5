/*
 * Asks Android for VPN permission and, once it is granted, starts GameVpnService with the SOCKS5
 * settings held in the TalvoVan singleton. onCreate either shows the system consent screen or, if
 * consent already exists, calls onActivityResult itself with RESULT_OK. The result handler then
 * records the VPN status and either starts the service or reports -2 to the web layer, and finally
 * closes the activity.
 */
package com.sg.talvovan;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.annotation.Nullable;

import com.sg.talvovan.constant.VpnStatus;
import com.sg.talvovan.jsBridge.SgEventManager;
import com.sg.talvovan.service.GameVpnService;
import com.sg.talvovan.vo.SK5Config;

public class HelpActivity extends ComponentActivity {
    private final String TAG = "sgdebug.HelpActivity";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // VpnService.prepare returns null when this app is already the approved VPN, so no dialog
        // is needed.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            // 返回intent 需要用户同意
            this.startActivityForResult(prepare, 1);
        } else {
            // Reuses the result handler so both paths share one start sequence; the request code
            // is not checked there.
            onActivityResult(1, Activity.RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,resultCode+","+requestCode);
        if (resultCode == Activity.RESULT_OK) {
            // 用户同意
            Log.d(TAG,"用户同意Vpn");
            TalvoVan.getInstance().vpnStatus = VpnStatus.STARTING;
            // 开启vpn
            // 启动服务
            Intent serviceIntent = new Intent(this, GameVpnService.class);
            // 将参数添加到Intent中
            SK5Config sk5Config=TalvoVan.getInstance().sk5Config;
            // sk5Config comes from the singleton, so the prepareVpn listener must have set it
            // before this activity opened, or these reads throw.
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
            Log.d(TAG,"用户拒绝Vpn");
            TalvoVan.getInstance().vpnStatus = VpnStatus.STOPED;
            SgEventManager.java2Js("JAVA_2_JS__VPN_START_RESULT", -2);
        }
        // Runs in every branch, so this screen never stays on the back stack.
        finish();
    }
}
