/*
 * Runs a device VPN that captures IPv4 traffic from a chosen list of apps and hands each packet to
 * the Tun2socks engine, which forwards it through a SOCKS5-over-TLS proxy described by a JSON
 * routing config. onCreate registers a receiver for STOP_VPN and PING broadcasts and a network
 * callback that tracks the underlying network. onStartCommand passes intent extras to startVpn,
 * which builds the tunnel on a background thread, fills the config template, starts the engine and
 * then stays in handlePackets reading packets. The running flag, pfd and the two streams are
 * shared between that thread and the main thread, and stopVpn tears them all down. Outcomes are
 * reported as VPN_START_SUCCESS, VPN_START_FAILED, VPN_STOPED and PONG broadcasts.
 */
package com.sg.talvovan.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.sg.talvovan.R;
import com.sg.talvovan.service.tun2sock.MFlow;
import com.sg.talvovan.service.tun2sock.MService;
import com.sg.talvovan.util.SgLog;
import com.sg.talvovan.vo.Traffic;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import tun2socks.Tun2socks;

public class GameVpnService extends VpnService {
    public final String TAG = "sgdebug.GameVpnService";
    /**
     * The process id serves as the foreground notification id, so it stays fixed for the life of
     * the process.
     */
    private static final int NOTIFICATION_ID = android.os.Process.myPid();
    /**
     * Last network reported by the callback; null before any callback arrives and after onLosing,
     * and read by startVpn when it builds the tunnel.
     */
    private Network underlyingNetwork;
    private NetworkRequest defaultNetworkRequest;
    private ConnectivityManager.NetworkCallback defaultNetworkCallback;
    /**
     * Used both as the tunnel MTU and to size the read buffer, so one packet read never exceeds
     * the buffer.
     */
    final int VPN_MTU = 1500;
    final String PRIVATE_VLAN4_CLIENT = "10.233.233.233";
    final String PRIVATE_VLAN4_DNS = "223.5.5.5";
    private ParcelFileDescriptor pfd;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Reused for every read in handlePackets, which is its only user; 1500 + 1 = 1501 bytes.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(VPN_MTU + 1);
    /**
     * Volatile because stopVpn writes it on whichever thread calls it while the packet loop on the
     * background thread reads it.
     */
    private volatile boolean running = true;
    /**
     * Default template used when no cfgTemplate is supplied. __address__ appears twice: once as
     * the proxy server and once in a routing rule that sends traffic for that address direct.
     * __port__ is unquoted, so the port text must be a bare number. __userInfo__ becomes either
     * the filled user object or nothing.
     */
    private static String v2rayConfig = "{" +
            "\"dns\": {" +
            "\"disableFallbackIfMatch\": true," +
            "\"hosts\": {}," +
            "\"queryStrategy\": \"UseIPv4\"," +
            "\"servers\": [{" +
            "\"address\": \"tls://223.5.5.5/dns-query\"," +
            "\"concurrency\": true" +
            "}]" +
            "}," +
            "\"inbounds\": []," +
            "\"log\": {" +
            "\"loglevel\": \"none\"" +
            "}," +
            "\"outbounds\": [{" +
            "\"domainStrategy\": \"UseIPv4\"," +
            "\"protocol\": \"socks\"," +
            "\"settings\": {" +
            "\"servers\": [{" +
            "\"address\": \"__address__\"," +
            "\"port\": __port__," +
            "\"users\": [__userInfo__]" +
            "}]," +
            "\"version\": \"5\"" +
            "}," +
            "\"streamSettings\": {" +
            "\"network\": \"tcp\"," +
            "\"security\": \"tls\"," +
            "\"tlsSettings\": {" +
            "\"allowInsecure\": false" +
            "}" +
            "}," +
            "\"tag\": \"proxy\"" +
            "}," +
            "{" +
            "\"protocol\": \"freedom\"," +
            "\"tag\": \"direct\"" +
            "}," +
            "{" +
            "\"protocol\": \"blackhole\"," +
            "\"tag\": \"block\"" +
            "}," +
            "{" +
            "\"protocol\": \"freedom\"," +
            "\"tag\": \"bypass\"" +
            "}," +
            "{" +
            "\"protocol\": \"dns\"," +
            "\"tag\": \"dns-out\"" +
            "}" +
            "]," +
            "\"ping\": {" +
            "\"disableIPv6\": true," +
            "\"protocol\": \"unprivileged\"" +
            "}," +
            "\"policy\": {" +
            "\"levels\": {" +
            "\"1\": {" +
            "\"connIdle\": 120," +
            "\"bufferSize\": 2" +
            "}" +
            "}" +
            "}," +
            "\"routing\": {" +
            "\"domainStrategy\": \"AsIs\"," +
            "\"domainMatcher\": \"mph\"," +
            "\"rules\": [{" +
            "\"outboundTag\": \"dns-out\"," +
            "\"protocol\": [" +
            "\"dns\"" +
            "]," +
            "\"type\": \"field\"" +
            "}," +
            "{" +
            "\"ip\": [" +
            "\"geoip:private\"" +
            "]," +
            "\"outboundTag\": \"direct\"," +
            "\"type\": \"field\"" +
            "}," +
            "{" +
            "\"ip\": [" +
            "\"__address__\"" +
            "]," +
            "\"outboundTag\": \"direct\"," +
            "\"type\": \"field\"" +
            "}" +
            "]" +
            "}," +
            "\"stats\": {}" +
            "}";
    /**
     * Filled with the user name and password and spliced in at __userInfo__; the filled text is
     * also what gets masked before the config is logged.
     */
    private static String v2rayUserConfig = "{" +
            "\"user\": \"__user__\"," +
            "\"pass\": \"__pass__\"," +
            "\"level\": 0" +
            "}";
    /**
     * Only the latest thread is kept; a second start replaces the reference without touching the
     * earlier thread.
     */
    private Thread bgThread;

    public void onCreate() {
        super.onCreate();
        // 处理停止VPN和PING广播
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, intent == null ? "null intent" : intent.getAction());
                // Guards the switch below, because switching on a null action from a null intent
                // would throw.
                if (intent == null) {
                    return;
                }
                switch (intent.getAction()) {
                    //停止vpn服务
                    case "STOP_VPN":
                        //调用stopVpn函数停止线程
                        stopVpn();
                        break;
                    case "PING":
                        if(running){
                            sendBroadcast(new Intent("PONG"));
                        }
                        break;
                }
            }
        };
        // Registered before any start so underlyingNetwork may already be set when the builder
        // runs.
        addNetworkChangeListener();
        //注册广播
        registerReceiver(broadcastReceiver, new IntentFilter("STOP_VPN"));
        registerReceiver(broadcastReceiver, new IntentFilter("PING"));

    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        //启动Vpn服务
        startVpn(intent.getStringExtra("sk5_ip"), intent.getStringExtra("sk5_port"), intent.getStringExtra("sk5_userName"), intent.getStringExtra("sk5_userPwd"), intent.getStringExtra("sk5_bypassPackage"), intent.getStringExtra("sk5_cfgTemplate"));
        // START_NOT_STICKY keeps the system from recreating the service after killing it, so a
        // restart must come from a new start request.
        return START_NOT_STICKY;
    }

    /**
     * 启动vpn服务
     *
     */
    public void startVpn(String serverIp, String serverPort, String serverUserName, String serverUserPwd, String bypassPackage, String cfgTemplate) {
        // Reset before the thread starts so a stop left over from an earlier run does not end the
        // new packet loop at once.
        running = true;
        // Setup runs off the calling thread because establishing the tunnel, copying files and
        // starting the engine all block.
        bgThread = new Thread(() -> {
            Log.d(TAG, "startVpn");
            Builder builder = new Builder();
            // 设置VPN名称
            builder.setSession("sgGameAcclerater");
            // 设置MTU
            builder.setMtu(VPN_MTU);
            // 设置VPN的IP地址
            builder.addAddress(PRIVATE_VLAN4_CLIENT, 30);
            // 设置默认路由
            builder.addRoute("0.0.0.0", 0);
            // 为VPN连接指定DNS服务器
            builder.addDnsServer(PRIVATE_VLAN4_DNS);
            try {
                // bypassPackage is comma-separated, e.g. "a.b,c.d" gives two entries, each passed
                // to addAllowedApplication, so only those apps are routed into the tunnel. An
                // unknown package ends the thread with VPN_START_FAILED before any tunnel exists.
                String[] bypassPackages = bypassPackage.split(",");
                for (int i = 0; i < bypassPackages.length; i++) {
                    builder.addAllowedApplication(bypassPackages[i]);
                    SgLog.d(TAG,"add AllowedApplication: "+bypassPackages[i]);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The package doesn't exist
                sendBroadcast(new Intent("VPN_START_FAILED"));
                return;
            }
            // setUnderlyingNetworks exists from API 22; the array holds whatever network the
            // callback last reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                builder.setUnderlyingNetworks(new Network[]{underlyingNetwork});
            }
            //使用builder建立vpn通道
            pfd = builder.establish();
            //如果建立失败
            if (pfd == null || !Tun2socks.setNonblock(pfd.getFd(), false)) {
                sendBroadcast(new Intent("VPN_START_FAILED"));
                return;
            }
            // Both streams wrap the one tunnel descriptor: the input side feeds the packet loop,
            // the output side goes to the engine through MFlow.
            inputStream = new FileInputStream(pfd.getFileDescriptor());
            outputStream = new FileOutputStream(pfd.getFileDescriptor());
            MFlow writer = new MFlow(outputStream);
            MService socksProtector = new MService(this);

            String tmpConfig = v2rayConfig;
            // A null or empty template falls back to the built-in default; anything else is used
            // verbatim and must carry the same placeholders to be filled.
            if (cfgTemplate == null || cfgTemplate.equals("")) {
                Log.d(TAG, "startVpn: 使用默认配置");
                tmpConfig = v2rayConfig;
            } else {
                Log.d(TAG, "startVpn: 使用服务器自定义配置");
                tmpConfig = cfgTemplate;
            }
            String tmpUserConfig = v2rayUserConfig;
            // String.replace changes every occurrence, so both __address__ spots get the server
            // address; a port of "8443" yields "port": 8443.
            tmpConfig = tmpConfig.replace("__address__", serverIp).replace("__port__", serverPort);
            tmpUserConfig = tmpUserConfig.replace("__user__", serverUserName).replace("__pass__", serverUserPwd);
            // The users array is left empty only when both name and password are empty; if only
            // one is empty, the user object is still inserted.
            if (serverUserName.equals("") && serverUserPwd.equals("")) {
                tmpConfig = tmpConfig.replace("__userInfo__", "");
            } else {
                tmpConfig = tmpConfig.replace("__userInfo__", tmpUserConfig);
            }
            //copy geoip.dat and geosite.dat
            try {
                // The geo data files are copied from raw resources only when either is missing
                // from the files directory, which is later passed to the engine as its working
                // path.
                List fileList = Arrays.asList(getFilesDir().list());
                if (!fileList.contains("geoip.dat") || !fileList.contains("geosite.dat")) {
                    InputStream rawIp = getResources().openRawResource(R.raw.geoip);
                    byte[] buffer = new byte[rawIp.available()];
                    rawIp.read(buffer);
                    rawIp.close();
                    FileOutputStream f = openFileOutput("geoip.dat", MODE_PRIVATE);
                    f.write(buffer);
                    f.close();
                    InputStream rawSite = getResources().openRawResource(R.raw.geosite);
                    buffer = new byte[rawSite.available()];
                    rawSite.read(buffer);
                    rawSite.close();
                    f = openFileOutput("geosite.dat", MODE_PRIVATE);
                    f.write(buffer);
                    f.close();
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "geoip.dat or geosite.dat missed");
                stopVpn();
                sendBroadcast(new Intent("VPN_START_FAILED"));
                return;
            } catch (IOException e) {
                Log.e(TAG, "geoip.dat or geosite.dat copy failed");
                stopVpn();
                sendBroadcast(new Intent("VPN_START_FAILED"));
                return;
            }
            // 日志中隐藏用户名和密码
            SgLog.d(TAG, "config-> " + tmpConfig.replace(tmpUserConfig, "***"));

            // The engine's local DNS is set to the tunnel's DNS server on port 53 before it
            // starts.
            Tun2socks.setLocalDNS(PRIVATE_VLAN4_DNS + ":53");
            // The config goes in as bytes in the platform default charset; any nonzero return
            // counts as failure and tears the tunnel down.
            long ret = Tun2socks.startV2Ray(writer, socksProtector, null, tmpConfig.getBytes(), "tun2socks", "http,tls", getFilesDir().getAbsolutePath());
            if (ret != 0) {
                stopVpn();
                Log.e(TAG, "Tun2socks.startV2Ray failed");
                sendBroadcast(new Intent("VPN_START_FAILED"));
                return;
            }
            Log.d(TAG, "startVpn success! " + running);
            // running turns false here only if a stop arrived during setup, so the freshly started
            // engine is stopped again instead of announcing success.
            if (!running) {
                stopVpn();
                Log.d(TAG, "vpn不用继续启动，已被停止 ");
                return;
            }
            sendBroadcast(new Intent("VPN_START_SUCCESS"));
            // Blocks this thread in the read loop until running turns false.
            handlePackets();

        });
        bgThread.start();
        // The notification is built on the calling thread right after the background thread
        // starts, so the service goes foreground while setup is still under way.
        Intent nfIntent = new Intent(GameVpnService.this, GameVpnService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);
        //创建notification
        Notification.Builder builder = new Notification.Builder(GameVpnService.this)
                .setContentTitle("松果加速器").setContentText("加速器已经启动").setContentIntent(pendingIntent).setWhen(System.currentTimeMillis());
        //安卓8.0以上创建Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "com.sg.TalvoVan";
            String CHANNEL_ONE_NAME = "ChannelOne";
            // A minimum-importance channel with no lights, no badge and secret lock-screen
            // visibility; recreating an existing channel id on each start is allowed by the
            // platform.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(CHANNEL_ONE_ID);
        }
        //获取Notification实例
        Notification notification = builder.build();
        //设置Notification的默认效果
        notification.defaults = Notification.DEFAULT_SOUND;
        //启动前台服务
        startForeground(NOTIFICATION_ID, notification);
    }

    //数据包循环处理
    private void handlePackets() {
        // Each pass reads one packet; read errors are logged and the loop continues, leaving only
        // running turning false to end it.
        while (running) {
            //如果VPN服务的输入流不为空
            try {
                if (inputStream != null) {
                    //读取vpn的输入流字节数据
                    int len = inputStream.read(buffer.array());
                    //计算流量
                    Traffic.upBytes.addAndGet(len);
                    // Arrays.copyOf gives the engine its own array of exactly len bytes, so
                    // reusing buffer on the next read cannot alter a packet already handed over.
                    if (len > 0) {
                        ((Buffer) buffer).limit(len);
                        //将vpn服务的输入流字节数据传递到tun2sock后台处理
                        Tun2socks.inputPacket(Arrays.copyOf(buffer.array(), len));
                        ((Buffer) buffer).clear();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "failed to read bytes from TUN fd");
            }
        }
    }

    private void addNetworkChangeListener() {
        // listen network changes
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Asks for a network with internet access that is not restricted; the callback stays
        // active until onDestroy unregisters it.
        defaultNetworkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .build();
        defaultNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                //尝试更新基础网络
                Log.d(TAG, "ConnectivityManager.NetworkCallback onAvailable");
                GameVpnService.this.updateUnderlyingNetwork(network);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                Log.d(TAG, "ConnectivityManager.NetworkCallback onCapabilitiesChanged " + networkCapabilities.toString());
                GameVpnService.this.updateUnderlyingNetwork(network);
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                Log.d(TAG, "ConnectivityManager.NetworkCallback onLosing " + maxMsToLive);
                // Clearing the network leads to setUnderlyingNetworks(null), which lets the
                // platform fall back to its default network.
                GameVpnService.this.updateUnderlyingNetwork(null);
            }

        };
        cm.requestNetwork(defaultNetworkRequest, defaultNetworkCallback);
    }

    /**
     * Stores the network for the next startVpn and, on API 22 and later, pushes it to an already
     * running VPN at once.
     */
    private void updateUnderlyingNetwork(Network network) {
        underlyingNetwork = network;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (underlyingNetwork == null) {
                setUnderlyingNetworks(null);
            } else {
                setUnderlyingNetworks(new Network[]{underlyingNetwork});
            }
        }
    }

    /**
     * 停止vpn服务
     */
    public void stopVpn() {
        Log.d(TAG, "stopVpn");
        stopForeground(true);
        Tun2socks.stopV2Ray();
        try {
            if (pfd != null) {
                pfd.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "pfd.close or inputStream.close outputStream.close failed");
        }
        inputStream = null;
        outputStream = null;
        running = false;
        sendBroadcast(new Intent("VPN_STOPED"));
        stopForeground(true);
        //停止vpn后台服务
        stopSelf();
    }

    /**
     * stopVpn runs only if still running, so a service already stopped is not torn down twice,
     * then both registrations from onCreate are removed.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        if (running) {
            stopVpn();
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(defaultNetworkCallback);
    }


}
