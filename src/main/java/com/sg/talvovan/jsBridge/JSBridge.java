/*
 * Static entry points that return plain strings, booleans or ints, covering device and app
 * queries, line pinging, VPN start and stop, app launching and report uploads. The installed-app
 * lookups getAppInfo and getInstalledAppInfo fill the shared allApps map, which getAllApps and
 * sendLog_happy later read, so an app report only has content after a lookup has run. Reports are
 * built and serialized as JSON on the caller's thread, then encoded by BouncyCastleEX and posted
 * through okHttpPost inside a task handed to EchoService.exec. startVpn starts nothing itself; it
 * hands an SK5Config to SgEventManager under "prepareVpn". Most Android access goes through the
 * TalvoVan instance.
 */
package com.sg.talvovan.jsBridge;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sg.talvovan.TalvoVan;
import com.sg.talvovan.util.BouncyCastleEX;
import com.sg.talvovan.util.EchoService;
import com.sg.talvovan.util.NodePing;
import com.sg.talvovan.util.SgLog;
import com.sg.talvovan.vo.SK5Config;
import com.sg.talvovan.vo.Traffic;

import dc.squareup.okhttp3.MediaType;
import dc.squareup.okhttp3.OkHttpClient;
import dc.squareup.okhttp3.Request;
import dc.squareup.okhttp3.RequestBody;
import dc.squareup.okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JSBridge {
    public static final String TAG = "sgdebug.JSBridge";

    private PackageManager pm;

    public static void log(String s) {
        SgLog.d(TAG, s);
    }

    public static String[] getCpuType() {
        return Build.SUPPORTED_ABIS;
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Builds the body from Traffic.getLog() plus deviceId and serializes it immediately. Inside an
     * EchoService task it posts the BouncyCastleEX-encoded bytes with token as the Authorization
     * header. Nothing is sent when encoding returns null, and the HTTP reply is discarded.
     */
    public static void sendLog_vpnEnd(String url, String token, String deviceId) {
        log("sendLog_vpnEnd: ");
        JSONObject body= Traffic.getLog();
        body.put("deviceId",deviceId);
        String msg=body.toJSONString();
        EchoService.getInstance().exec(() -> {
            byte[] bytes= BouncyCastleEX.encodeAsBytes(msg);
            if (bytes!=null)
                okHttpPost(url,token,bytes);
        });
    }

    public static void sendLog_happy(String url, String token, String deviceId) {
        log("sendLog_happy: ");
        // An empty allApps means no installed-app lookup has run yet, so no report is sent at all.
        if (allApps.size()==0) return;
        JSONObject logObj= new JSONObject();
        // Each app appears as package name mapped to "label__version", followed by build fields,
        // this app's version and the fixed channel name.
        logObj.put("apps",allApps);
        logObj.put("deviceId",deviceId);
        logObj.put("brand", Build.BRAND);
        logObj.put("model",Build.MODEL);
        logObj.put("os","Android "+ Build.VERSION.RELEASE);
        logObj.put("device", Build.DEVICE);
        logObj.put("appVer",getAppVersionName());
        logObj.put("channel",getChannelName());

        // Serializing here takes a snapshot, so later additions to allApps do not change a report
        // that is already queued.
        String msg=logObj.toJSONString();
        EchoService.getInstance().exec(() -> {
            byte[] bytes= BouncyCastleEX.encodeAsBytes(msg);
            if (bytes!=null)
                okHttpPost(url,token,bytes);
        });
    }

    public static  String getAllApps(){
        // Returns an empty string, not "{}", while allApps is still empty.
        if (allApps.size()==0) return "";
        return JSONObject.toJSONString(allApps);
    }
    public static void setLogEnable(boolean enable) {
        SgLog.enable = enable;
    }

    /**
     * ping多条线路
     * @param nodeJson
     * @return
     */
    public static String pingByLines(String nodeJson){
        // Null or empty input yields an empty string rather than an empty JSON array.
        if (nodeJson == null || nodeJson.isEmpty())
            return "";
        JSONObject nodeObj;
        // Expects a JSON array of objects with id, ip, pingPort, port and priority. getIntValue
        // turns a missing numeric field into 0.
        JSONArray nodeList=JSONArray.parseArray(nodeJson);

        NodePing[] nodes = new NodePing[nodeList.size()];
        for (int i = 0; i< nodeList.size(); i++){
            nodeObj= nodeList.getJSONObject(i);

            nodes[i] =new NodePing();

            nodes[i].setId(nodeObj.getString("id"));
            nodes[i].setIp(nodeObj.getString("ip"));
            nodes[i].setPingPort(nodeObj.getIntValue("pingPort"));
            nodes[i].setPort(nodeObj.getIntValue("port"));
            nodes[i].setPriority(nodeObj.getIntValue("priority"));
        }
        EchoService echoService=EchoService.getInstance();
        // The loop below reads delay and availability back from these same NodePing objects after
        // batchPing returns. The output keeps the array's order, e.g. two nodes give two objects,
        // each holding id, delay and available.
        echoService.batchPing(nodes);

        JSONArray result=new JSONArray();
        for ( NodePing node : nodes) {
            JSONObject itemObj=new JSONObject();
            itemObj.put("id",node.getId());
            itemObj.put("delay",node.getDelay());
            itemObj.put("available",node.isAvailable());
            result.add(itemObj);
        }
        return result.toJSONString();
    }

    /**
     * 优选线路
     * @param nodeJson
     * @return 无可用线路返回空串
     */
    public static String chooseFastLine(String nodeJson){
        if (nodeJson == null || nodeJson.isEmpty())
            return "";
        JSONObject nodeObj;
        // Same input shape as pingByLines, except that id is not read.
        JSONArray nodeList=JSONArray.parseArray(nodeJson);

        NodePing[] nodes = new NodePing[nodeList.size()];
        for (int i = 0; i< nodeList.size(); i++){
            nodeObj= nodeList.getJSONObject(i);

            nodes[i] =new NodePing();

            nodes[i].setIp(nodeObj.getString("ip"));
            nodes[i].setPingPort(nodeObj.getIntValue("pingPort"));
            nodes[i].setPort(nodeObj.getIntValue("port"));
            nodes[i].setPriority(nodeObj.getIntValue("priority"));
        }
        EchoService echoService=EchoService.getInstance();
        echoService.batchPing(nodes);
        // 取第一条可用线路
        NodePing fastNode=null;
        // The first available entry wins and delay is never compared here. For example, with A
        // unavailable, B at 80 ms and C at 20 ms in that order, B is returned. Priority is only
        // copied through, never used to rank.
        for ( NodePing node : nodes) {
            if(!node.isAvailable()){
                continue;
            }
            fastNode=node;
            break;
        }

        if (fastNode==null){
            Log.d(TAG, "chooseFastLine: 线路均不可用");
            return "";
        }


        // The result carries the chosen node's connection fields but no id or delay.
        JSONObject result=new JSONObject();
        result.put("ip",fastNode.getIp());
        result.put("port",fastNode.getPort());
        result.put("pingPort",fastNode.getPingPort());
        result.put("priority",fastNode.getPriority());



        String ret=result.toJSONString();
        SgLog.d(TAG, "chooseFastLine: "+ret);
        return ret;
    }
    public static void setConfig(String json) {
        // Only the gameListPath key is applied; any other key is ignored.
        JSONObject cmd = JSONObject.parseObject(json);
        if (cmd.containsKey("gameListPath")) {
            gameListPath = cmd.getString("gameListPath");
        }
    }

    public static String wangwang(String data) {
        // Returns whatever BouncyCastleEX.decode produces and also logs it.
        String ret= BouncyCastleEX.decode(data);
        log("wangwang: "+ret);
        return ret;
    }

    public static void reboot() {
        // The app's own launcher intent is wrapped in a one-shot PendingIntent. AlarmManager fires
        // it one second later, after System.exit has already ended this process, and that is what
        // reopens the app.
        Intent intent = TalvoVan.getInstance().getPackageManager().
                getLaunchIntentForPackage(TalvoVan.getInstance().getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(
                TalvoVan.getInstance().getApplicationContext(), 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) TalvoVan.getInstance().getSystemService(
                Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
                restartIntent); // 1秒钟后重启应用
        System.exit(0);
    }

    public static void stopVpn(){
        TalvoVan.getInstance().stopVpn();
    }

    public static boolean joinQQGroup(String qq) {
        Intent intent = new Intent();
        // The argument is appended to the link unencoded.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + qq));
        // Returns true once startActivity accepts the intent, false when it throws, e.g. when no
        // installed app handles the scheme.
        try {
            TalvoVan.getInstance().uniappActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            return false;
        }
    }

    public static void openURL(String s) {
        Log.d(TAG, "openURL: " + s);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(s);
        // NEW_TASK lets the view intent start in its own task. Exceptions from startActivity, such
        // as no handler for the URI, are not caught here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        TalvoVan.getInstance().uniappActivity.startActivity(intent);
    }

    public static String getAppVersionName() {
        String versionName = "";
        try {
            PackageManager pm = TalvoVan.getInstance().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(TalvoVan.getInstance().getPackageName(), 0);
            versionName = pi.versionName;
            // A null or empty version name, or any lookup failure caught below, yields an empty
            // string.
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }
    public static String getBuildMode() {
        return "prod";
    }

    /**
     * Fixed value that also fills the channel field of sendLog_happy reports.
     */
    public static String getChannelName() {
        return "ali";
    }

    public static String getSelfAppPackage() {
        return "com.sg.talvovan";
    }

    public static boolean isWgtDebugMode() {
        // Reports debug mode when the bundled control XML asset contains the text debug="true"
        // anywhere. A missing asset or read error returns false.
        InputStream in = null;
        try {
            in = TalvoVan.getInstance().getAssets().open("data/dcloud_control.xml");
            // in.available() is used as the whole asset length for a single read.
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();
            String xmlStr = new String(buffer, "utf8");
            int index = xmlStr.indexOf("debug=\"true\"");
            if (index != -1) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static String getGamesJsonFromAssets(String path) {
        // A non-empty path replaces the shared gameListPath for this call and all later ones.
        // Otherwise the last path set here or by setConfig is reused.
        if (path != null && path.length()>0) {
            gameListPath = path;
        }
        String json = "";
        // Reads the file as UTF-8 and passes it through BouncyCastleEX.decode. Any failure,
        // including a path that was never set (new File(null) throws), returns an empty string.
        try {
            File file = new File(gameListPath);
            InputStream in = new FileInputStream(file);
            int len = in.available();
            byte[] buffer = new byte[len];
            in.read(buffer);
            in.close();
            json = new String(buffer, "utf8");
            json = BouncyCastleEX.decode(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Maps package name to "label__version", e.g. label Foo with version 1.2 gives "Foo__1.2", and
     * a null version gives "Foo__null". Filled by getAppInfo and getInstalledAppInfo, never
     * cleared, and a repeat package overwrites its earlier entry.
     */
    private static HashMap<String,String>  allApps= new HashMap<>();
    private static String gameListPath;

    public static String getAppInfo(String packageName){
        // Looks up one package, records it in allApps and returns its label, package name and
        // version as JSON. An unknown package makes getPackageInfo throw NameNotFoundException, so
        // an empty string is returned.
        PackageManager pm=TalvoVan.getInstance().getPackageManager();
        try {
            PackageInfo pi=pm.getPackageInfo(packageName,0);
            String appName = String.valueOf(pm.getApplicationLabel(pi.applicationInfo));
            String pkName=pi.packageName;
            String versionName = pi.versionName;

            allApps.put(pkName,appName+"__"+versionName);

            JSONObject obj=new JSONObject();
            obj.put("appName",appName);
            obj.put("packageName",pkName);
            obj.put("versionName",versionName);

            return obj.toJSONString();
        }catch (Exception e){
            return "";
        }


    }
    public static String getInstalledAppInfo(String appNamesStr, String pkgNamesStr) {

        // Both arguments are JSON string arrays: one of app labels, one of package names.
        JSONArray appNames=JSONArray.parseArray(appNamesStr);
        JSONArray pkgNames=JSONArray.parseArray(pkgNamesStr);

        Set<String> appNamesSet=new HashSet<>();
        Set<String> pkgNamesSet=new HashSet<>();
        for (int i = 0; i < appNames.size(); i++) {
            appNamesSet.add(appNames.getString(i));
        }
        for (int i = 0; i < pkgNames.size(); i++) {
            pkgNamesSet.add(pkgNames.getString(i));
        }
        long timeStart = System.currentTimeMillis();

        JSONArray result=new JSONArray();
        PackageManager pm=TalvoVan.getInstance().getPackageManager();
        // Every non-system package is added to allApps, even when it matches neither set.
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        if (packages!=null){
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo pi=packages.get(i);
                // FLAG_SYSTEM is bit value 1, so comparing the masked flags with 1 tests exactly
                // that bit.
                boolean isSystemApp=((pi.applicationInfo.flags& ApplicationInfo.FLAG_SYSTEM)==1);
                if (isSystemApp)
                    continue;
                String appName = String.valueOf(pm.getApplicationLabel(pi.applicationInfo));
                String pkName=pi.packageName;
                String versionName = pi.versionName;
                allApps.put(pkName,appName+"__"+versionName);
                // A match on either the label or the package name is enough to include the app.
                if (appNamesSet.contains(appName)||pkgNamesSet.contains(pkName)){
                    JSONObject obj=new JSONObject();
                    obj.put("appName",appName);
                    obj.put("packageName",pkName);
                    obj.put("versionName",versionName);
                    result.add(obj);
                }
            }
        }


        String ret=result.toJSONString();
        SgLog.d(TAG, "getInstalledAppInfo: "+ret);

        // Logs how long the full package scan took.
        Log.d(TAG, "getInstalledAppInfo cost ms: "+ (System.currentTimeMillis() - timeStart));
        return ret;
    }

    public static String getTrafficData(){
        return Traffic.getInfo();
    }

    public static String getAppIconBase64(String packageName) {
        PackageManager pm = TalvoVan.getInstance().getPackageManager();
        String iconBase64="";
        try {
            // Draws the icon at its intrinsic size onto an ARGB bitmap and returns it as a PNG
            // data URI. An unknown package yields an empty string.
            Drawable icon = pm.getApplicationInfo(packageName,0).loadIcon(pm);
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(new Canvas(bitmap));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 60 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 60, bos);//compress
            bos.flush();
            bos.close();
            byte[] arr=bos.toByteArray();
            iconBase64 = "data:image/png;base64,"+Base64.encodeToString(arr, Base64.NO_WRAP);

        } catch (PackageManager.NameNotFoundException | IOException e) {
        }

        return iconBase64;
    }
    public static String appInstalled(String appNamesStr,String pkgNamesStr )  {
        // Unlike getInstalledAppInfo, this takes comma-separated lists, does not skip system apps
        // and leaves allApps untouched. It returns the package name of the first installed match,
        // or an empty string if either list is empty or nothing matches.
        if (appNamesStr == null || appNamesStr.equals(""))
            return "";
        if (pkgNamesStr == null || pkgNamesStr.equals(""))
            return "";

        Set<String> appNames=new HashSet<>();
        // split does not trim, so "a, b" yields " b" with a leading space, which only matches a
        // name with that space.
        String[] appNameItems = appNamesStr.split(",");
        for (int i = 0; i < appNameItems.length; i++) {
            appNames.add(appNameItems[i]);
        }
        Set<String> pkgNames=new HashSet<>();
        String[] pkgNameItems = pkgNamesStr.split(",");
        for (int i = 0; i < pkgNameItems.length; i++) {
            pkgNames.add(pkgNameItems[i]);
        }

        List<PackageInfo> infos=TalvoVan.getInstance().getPackageManager().getInstalledPackages(0);
        if (infos!=null) {
            for (int i = 0; i < infos.size(); i++) {
                PackageInfo info=infos.get(i);
                String name=String.valueOf(TalvoVan.getInstance().getPackageManager()
                        .getApplicationLabel(info.applicationInfo));
                String pkgName = info.packageName;
                if (appNames.contains(name) || pkgNames.contains(pkgName))
                    return pkgName;
            }
        }

        return "";
    }

    public static boolean hasPermission(String permission) {
        // True only when this app currently holds the given permission.
        return ContextCompat.checkSelfPermission(
                TalvoVan.getInstance(),
                permission
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public static void startVpn(String ip, String port, String userName, String userPwd, String bypassPackage, String authId, String pingPort, String cfgTemplate){
        // A null template becomes an empty string before everything is packed into SK5Config.
        if (cfgTemplate==null) cfgTemplate="";
        Log.d(TAG, "1111 startVpn: "+cfgTemplate);
        // The listener registered under "prepareVpn" does the actual work. If none is registered,
        // java2Java drops the event and nothing happens.
        SgEventManager.java2Java("prepareVpn", new SK5Config(ip,port,userName,userPwd,bypassPackage,authId,pingPort,cfgTemplate));
    }

    public static int getVpnStatus(){
        // Returns the int status field kept on the TalvoVan instance.
        return TalvoVan.getInstance().vpnStatus;
    }

    public static void initHmsPush(){

    }

    public static void launchApp(String packageName) {
        // Does nothing when getAppOpenInfo finds no launcher activity for the package.
        Intent intent = getAppOpenInfo(packageName);
        if (intent != null)
            TalvoVan.getInstance().uniappActivity.startActivity(intent);
    }
    private static Intent getAppOpenInfo(String packageName) {
        // 有些程序的包名与主Activity并不是同一个
        boolean flag = false;
        // Builds a MAIN/LAUNCHER intent, resolves every launcher activity and takes the first one
        // belonging to packageName. The matched class becomes the explicit component, so the
        // intent opens exactly that activity. Null is returned when nothing matches.
        PackageManager manager = TalvoVan.getInstance().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent,PackageManager.GET_ACTIVITIES);
        String activityClassName = null;
        for (int i = 0; i < apps.size(); i++) {
            ResolveInfo info = apps.get(i);
            if (info.activityInfo.packageName.equals(packageName)) {
                flag = true;
                activityClassName = info.activityInfo.name;
                break;
            }
        }
        //如果未找到，则返回空
        if (!flag || activityClassName==null || activityClassName=="") {
            return null;
        }
        ComponentName cn = new ComponentName(packageName, activityClassName);
        mainIntent.setComponent(cn);
        return mainIntent;
    }

    /**
     * Created on the first post and reused by every later call.
     */
    private static OkHttpClient okHttpClient;

    public static String okHttpPost(String url,String headerValue, byte[] bytes) {
        // Sends bytes as an octet-stream body with headerValue as the Authorization header and
        // returns the reply body as text. execute() blocks the calling thread until the reply
        // arrives. Any exception, such as a network failure, returns an empty string.
        MediaType mediaType = MediaType.parse("application/octet-stream;charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, bytes);
        Request.Builder builder = new Request.Builder().url(url);
        builder.addHeader("Authorization", headerValue);
        Request request = builder.post(body).build();
        try {
            if (null == okHttpClient){
                okHttpClient = new OkHttpClient();
            }
            Response response = okHttpClient.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            Log.d(TAG, "HTTP POST同步请求失败" + " URL:");
            return "";
        }
    }
}
