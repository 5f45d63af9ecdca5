/*
 * Checks the bridge's app lookup, launch, link, log upload and device calls against a Robolectric
 * package manager that is seeded before each test with two user games and one game flagged as a
 * system app. The page activity is built first, and each launch or link test reads the intents
 * that were started from that page's shadow. The log tests post to a local mock HTTP server and
 * decrypt the bodies with BouncyCastleEX to read the JSON inside.
 */
package com.sg.talvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sg.talvovan.jsBridge.JSBridge;
import com.sg.talvovan.util.BouncyCastleEX;
import com.sg.talvovan.vo.Traffic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import io.dcloud.PandoraEntryActivity;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Installed games, launching, links, log uploads and device facts. */
@RunWith(RobolectricTestRunner.class)
public class AppsAndLogsTest extends Host {
    /**
     * Shadow of the application's package manager, used to install fake packages and register
     * activities.
     */
    private final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    private Activity page;

    /**
     * Builds a minimal PackageInfo with the given label and flags; its versionName 1.0 is what the
     * name__version values checked below end with.
     */
    private void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        pm.installPackage(info);
    }

    @Before
    public void installGames() {
        // The launch and link tests read the intents that were started from this page's shadow.
        page = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        install("com.game.one", "Game One", 0);
        install("com.game.two", "Game Two", 0);
        // FLAG_SYSTEM marks the package that getAllApps must leave out.
        install("com.system.game", "System Game", ApplicationInfo.FLAG_SYSTEM);
    }

    @Test
    public void installedGamesAreFoundByNameOrPackage() {
        // getAllApps answers empty until the lookup calls below have recorded apps in its static
        // map.
        assertEquals("", JSBridge.getAllApps());
        JSONObject one = JSON.parseArray(JSBridge.getInstalledAppInfo("[\"Game One\",\"System Game\"]", "[]")).getJSONObject(0);
        assertEquals("com.game.one", one.getString("packageName"));
        // Three requested entries, one by name and two by package, come back as two results.
        assertEquals(2, JSON.parseArray(JSBridge.getInstalledAppInfo("[\"Game One\"]", "[\"com.game.two\",\"com.system.game\"]")).size());
        assertEquals("Game Two", JSON.parseObject(JSBridge.getAppInfo("com.game.two")).getString("appName"));
        assertEquals("", JSBridge.getAppInfo("com.not.installed"));
        // Each value is the label and versionName joined by two underscores.
        assertEquals("Game One__1.0", JSON.parseObject(JSBridge.getAllApps()).getString("com.game.one"));
        assertFalse(JSBridge.getAllApps().contains("com.system.game"));
        // A match by label returns the package even when the given package is not installed, and a
        // match by package alone works as well.
        assertEquals("com.game.two", JSBridge.appInstalled("Game Two", "com.none"));
        assertEquals("com.game.one", JSBridge.appInstalled("Nothing", "com.game.one"));
        assertEquals("", JSBridge.appInstalled("Nothing", "com.none"));
        // An empty name gives an empty answer even though the package is installed.
        assertEquals("", JSBridge.appInstalled("", "com.game.one"));
    }

    @Test
    public void appIconComesAsPngDataUri() {
        String icon = JSBridge.getAppIconBase64("com.game.one");
        assertTrue(icon.startsWith("data:image/png;base64,"));
        // Decoding the Base64 part back into a bitmap shows the URI carries real PNG bytes.
        byte[] png = Base64.decode(icon.substring("data:image/png;base64,".length()), Base64.DEFAULT);
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
        assertEquals("", JSBridge.getAppIconBase64("com.not.installed"));
    }

    @Test
    public void launchOpenAndJoinStartActivitiesFromThePage() {
        ComponentName main = new ComponentName("com.game.one", "com.game.one.Main");
        // A MAIN/LAUNCHER filter lets the package manager resolve a launch intent for the game.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        JSBridge.launchApp("com.game.one");
        assertEquals(main, shadowOf(page).getNextStartedActivity().getComponent());
        JSBridge.launchApp("com.not.installed");
        // An uninstalled package has no launch intent, so nothing is started.
        assertNull(shadowOf(page).getNextStartedActivity());
        JSBridge.openURL("https://example.com/");
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/", view.getDataString());
        // With this check on, Robolectric refuses intents that no activity resolves, so
        // joinQQGroup returns false until a handler for its link scheme is registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(JSBridge.joinQQGroup("12345"));
        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.Join");
        pm.addActivityIfNotPresent(qq);
        IntentFilter join = new IntentFilter(Intent.ACTION_VIEW);
        join.addCategory(Intent.CATEGORY_DEFAULT);
        join.addDataScheme("mqqopensdkapi");
        pm.addIntentFilterForActivity(qq, join);
        assertTrue(JSBridge.joinQQGroup("12345"));
        // The group key travels URL-encoded, with the '=' before it written as %3D.
        assertTrue(shadowOf(page).getNextStartedActivity().getDataString().endsWith("k%3D12345"));
    }

    @Test
    public void logsGoUpEncryptedWithTheToken() throws Exception {
        // The mock server records each request so that its headers and body can be read.
        MockWebServer server = new MockWebServer();
        server.start();
        // A known upload count, so the log's txBytes field can be checked.
        Traffic.upBytes.set(123);
        JSBridge.sendLog_vpnEnd(server.url("/vpnEnd").toString(), "token1", "device1");
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("token1", request.getHeader("Authorization"));
        // The body is raw encrypted bytes; re-encoding it as Base64 lets BouncyCastleEX.decode
        // read it.
        JSONObject log = JSON.parseObject(BouncyCastleEX.decode(Base64.encodeToString(request.getBody().readByteArray(), Base64.DEFAULT)));
        assertEquals("device1", log.getString("deviceId"));
        assertEquals("123", log.getString("txBytes"));
        // The log holds exactly one field beyond the keys of Traffic.getLog.
        assertEquals(Traffic.getLog().keySet().size() + 1, log.size());

        // With no apps recorded yet this call sends nothing, since the next request taken carries
        // token2.
        JSBridge.sendLog_happy(server.url("/happy").toString(), "token1", "device1");
        JSBridge.getAppInfo("com.game.one");
        JSBridge.sendLog_happy(server.url("/happy").toString(), "token2", "device1");
        request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("token2", request.getHeader("Authorization"));
        log = JSON.parseObject(BouncyCastleEX.decode(Base64.encodeToString(request.getBody().readByteArray(), Base64.DEFAULT)));
        assertEquals("Game One__1.0", log.getJSONObject("apps").getString("com.game.one"));
        // appVer carries the same version name that getAppVersionName reports.
        assertEquals("2.0.4", log.getString("appVer"));
        // No third request arrives, so the first happy call did not send late.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        server.shutdown();
    }

    @Test
    public void deviceFactsAndLogSwitch() {
        assertEquals("2.0.4", JSBridge.getAppVersionName());
        // INTERNET is granted and CAMERA is not, so hasPermission reports true for the first and
        // false for the second.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertTrue(JSBridge.hasPermission(Manifest.permission.INTERNET));
        assertFalse(JSBridge.hasPermission(Manifest.permission.CAMERA));
        JSBridge.setLogEnable(true);
        JSBridge.log("shown");
        JSBridge.setLogEnable(false);
        JSBridge.log("hidden");
        // Only the message logged while the switch was on reaches the log under JSBridge.TAG.
        assertEquals("[shown]", ShadowLog.getLogsForTag(JSBridge.TAG).stream().map(l -> l.msg).collect(Collectors.toList()).toString());
    }
}
