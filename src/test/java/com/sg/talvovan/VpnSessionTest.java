/*
 * Drives a whole acceleration session as the page does: startVpn, the consent activity, the
 * service start that Robolectric only records, and stopVpn. It checks the status codes, the
 * messages JS receives and the config handed to the tunnel core. The observed statuses are 1 after
 * consent, 2 once running, 3 right after stopVpn, and 0 after a stop, a refusal or a failure. The
 * tun and core test classes expose the packets, config and protected descriptors for checking.
 */
package com.sg.talvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sg.talvovan.jsBridge.JSBridge;
import com.sg.talvovan.jsBridge.SgEventManager;
import com.sg.talvovan.service.GameVpnService;
import com.sg.talvovan.vo.Traffic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import io.dcloud.PandoraEntryActivity;
import tun.ShadowTunBuilder;
import tun.ShadowTunService;
import tun2socks.Tun2socks;

/** The app's start and an acceleration session driven as the uniapp page drives it. */
@RunWith(RobolectricTestRunner.class)
public class VpnSessionTest extends Host {
    /**
     * The application, used to read started services and sent broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private List<String> js;
    private Activity page;
    private DatagramSocket echo;

    @Before
    public void openPage() throws Exception {
        page = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        // JS registers after the page is up, so the show-page message is its first entry and start
        // results come at index 1.
        js = js();
        echo = echo();
    }

    /** startVpn from the page, with the VPN consent answered with result. */
    private void askVpn(String userName, String userPwd, String game, String cfgTemplate, int result) {
        // The line's pingPort is the local echo, so the session's ping gets answers.
        JSBridge.startVpn("127.0.0.1", "1080", userName, userPwd, game, "auth1", "" + echo.getLocalPort(), cfgTemplate);
        // Idling runs startVpn's posted work, which starts HelpActivity from the page.
        shadowOf(Looper.getMainLooper()).idle();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        // HelpActivity asks for the system consent; answering it with result sends the outcome
        // back into the app.
        shadowOf(help).receiveResult(shadowOf(help).getNextStartedActivityForResult().intent, result, null);
    }

    /** Android starts the service that the app asked for and the session comes to an end state. */
    private ServiceController<GameVpnService> runService(int endStatus) throws Exception {
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric only records the start request; building the service from that intent and
        // calling startCommand runs it.
        ServiceController<GameVpnService> controller = Robolectric.buildService(GameVpnService.class, service).create().startCommand(0, 1);
        // Also waits for a second JS message, the start result that follows the show-page one.
        waitFor(() -> JSBridge.getVpnStatus() == endStatus && js.size() > 1);
        return controller;
    }

    private void stop() throws Exception {
        JSBridge.stopVpn();
        // stopVpn sets 3 at once, and the drop to 0 comes later.
        assertEquals(3, JSBridge.getVpnStatus());
        waitFor(() -> JSBridge.getVpnStatus() == 0);
    }

    @Test
    public void appStartKeepsThePageAndTellsJsToShowIt() {
        // The application object is the TalvoVan singleton, and it keeps the created page.
        assertSame(app, TalvoVan.getInstance());
        assertSame(page, TalvoVan.getInstance().uniappActivity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        // On startup JS hears exactly one message, the show-page command with empty data.
        assertEquals(Arrays.asList(msg("JAVA_2_JS__SHOW_UNIAPP", "")), js);
    }

    @Test
    public void consentStartsTheSessionAndItsPing() throws Exception {
        askVpn("user", "pass", "com.sg.talvovan", "", Activity.RESULT_OK);
        // Consent alone gives status 1, before any service runs.
        assertEquals(1, JSBridge.getVpnStatus());
        runService(2);
        assertEquals(msg("JAVA_2_JS__VPN_START_RESULT", 1), js.get(1));
        // The default config writes address and port as given and builds one users entry with
        // level 0 from the name and password.
        assertTrue(Tun2socks.config, Tun2socks.config.contains("\"address\": \"127.0.0.1\",\"port\": 1080,"
                + "\"users\": [{\"user\": \"user\",\"pass\": \"pass\",\"level\": 0}]"));
        assertTrue(Tun2socks.config.contains("\"allowInsecure\": false"));
        waitFor(() -> Traffic.successCount.get() >= 2);
        String[] info = JSBridge.getTrafficData().split(",");
        assertTrue(Long.parseLong(info[2]) < 999);
        assertTrue(Long.parseLong(info[3]) >= 2 && Long.parseLong(info[4]) >= 2);
        assertNotNull(TalvoVan.getInstance().ping);
        stop();
    }

    @Test
    public void configLeavesOutEmptyUserAndTakesTheServersTemplate() throws Exception {
        askVpn("", "", "com.sg.talvovan", "", Activity.RESULT_OK);
        runService(2);
        // An empty name and password give an empty users array.
        assertTrue(Tun2socks.config.contains("\"users\": []"));
        stop();
        // A template has its __address__, __port__ and __userInfo__ placeholders filled and is
        // then used as the whole config.
        askVpn("u", "p", "com.sg.talvovan", "{\"to\":\"__address__:__port__\",\"users\":[__userInfo__]}", Activity.RESULT_OK);
        runService(2);
        assertEquals("{\"to\":\"127.0.0.1:1080\",\"users\":[{\"user\": \"u\",\"pass\": \"p\",\"level\": 0}]}", Tun2socks.config);
        stop();
    }

    @Test
    public void refusedConsentAnswersMinusTwo() throws Exception {
        // A refusal leaves status 0, sends -2 to JS and starts no service.
        askVpn("user", "pass", "com.sg.talvovan", "", Activity.RESULT_CANCELED);
        assertEquals(0, JSBridge.getVpnStatus());
        assertEquals(msg("JAVA_2_JS__VPN_START_RESULT", -2), js.get(1));
        assertNull(shadowOf(app).getNextStartedService());
        // A prepareResult event replays the consent answer: 0 sends -2 again, while 1 proceeds as
        // if consent had been given.
        SgEventManager.java2Java("prepareResult", 0);
        assertEquals(msg("JAVA_2_JS__VPN_START_RESULT", -2), js.get(2));
        SgEventManager.java2Java("prepareResult", 1);
        assertEquals(1, JSBridge.getVpnStatus());
        runService(2);
        stop();
    }

    @Test
    public void startFailsForAMissingGameAndARefusedConfig() throws Exception {
        // With a game that is not installed the service still runs, but the session ends at 0 and
        // JS gets -1.
        askVpn("user", "pass", "com.not.installed", "", Activity.RESULT_OK);
        runService(0);
        assertEquals(msg("JAVA_2_JS__VPN_START_RESULT", -1), js.get(1));
        // A template the core refuses also ends at 0, and the -1 may arrive later, hence the wait
        // for a third message; no ping handle remains.
        askVpn("user", "pass", "com.sg.talvovan", "not a config", Activity.RESULT_OK);
        runService(0);
        waitFor(() -> js.size() > 2);
        assertEquals(msg("JAVA_2_JS__VPN_START_RESULT", -1), js.get(2));
        assertNull(TalvoVan.getInstance().ping);
    }

    @Test
    public void packetsPassBetweenTunAndCoreAndCount() throws Exception {
        askVpn("user", "pass", "com.sg.talvovan", "", Activity.RESULT_OK);
        runService(2);
        byte[] up = {0x45, 0, 0, 20, 1, 2, 3, 4};
        // Bytes written on the network side of the tun reach the core's packet queue and count as
        // upload.
        ShadowTunBuilder.network.write(ByteBuffer.wrap(up));
        byte[] got = Tun2socks.packets.take();
        // Only the prefix is compared, since the packet taken may be longer than the bytes sent.
        assertTrue(Arrays.equals(up, Arrays.copyOf(got, up.length)));
        assertEquals(up.length, Traffic.upBytes.get());
        byte[] down = {0x45, 0, 0, 20, 9, 8, 7};
        // A packet from the core's flow reaches the tun's network side and counts as download.
        Tun2socks.flow.writePacket(down);
        ByteBuffer received = ByteBuffer.allocate(64);
        ShadowTunBuilder.network.read(received);
        assertEquals(ByteBuffer.wrap(down), received.flip());
        assertEquals(down.length, Traffic.downBytes.get());
        // The core's protector forwards the descriptor to VpnService.protect, which records it.
        assertTrue(Tun2socks.protector.protect(42));
        assertTrue(ShadowTunService.protectedFds.contains(42));
        stop();
    }

    @Test
    public void pingIsAnsweredWithPongWhileRunning() throws Exception {
        askVpn("user", "pass", "com.sg.talvovan", "", Activity.RESULT_OK);
        runService(2);
        // Forcing status 1 and then broadcasting PING shows that a running session brings the
        // status back to 2.
        TalvoVan.getInstance().vpnStatus = 1;
        app.sendBroadcast(new Intent("PING"));
        waitFor(() -> JSBridge.getVpnStatus() == 2);
        stop();
    }

    @Test
    public void stopEndsTheSessionAndItsPingOnce() throws Exception {
        askVpn("user", "pass", "com.sg.talvovan", "", Activity.RESULT_OK);
        ServiceController<GameVpnService> service = runService(2);
        stop();
        // Stopping clears the session's ping handle.
        assertNull(TalvoVan.getInstance().ping);
        service.destroy();
        // Destroying the service leaves no network callbacks registered.
        assertTrue(shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().isEmpty());
        Thread.sleep(200); // a ping under way when closed may still report
        long pings = Traffic.pingCount.get();
        Thread.sleep(1500);
        assertEquals(pings, Traffic.pingCount.get());
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        // A second stopVpn while idle keeps status 0 and sends no broadcast.
        JSBridge.stopVpn();
        assertEquals(0, JSBridge.getVpnStatus());
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
    }
}
