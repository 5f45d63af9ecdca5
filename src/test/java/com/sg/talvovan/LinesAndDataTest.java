/*
 * Covers line probing, decryption of server data and the event manager. A local UDP echo port
 * serves as the live line and a just-closed port as the dead one. Before each test the line JSON
 * is built afresh from those two ports.
 */
package com.sg.talvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sg.talvovan.jsBridge.JSBridge;
import com.sg.talvovan.jsBridge.SgEventManager;
import com.sg.talvovan.jsBridge.SgListener;
import com.sg.talvovan.util.BouncyCastleEX;
import com.sg.talvovan.vo.SK5Config;
import com.sg.talvovan.vo.Traffic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Line latency, data from the server and the event manager. */
@RunWith(RobolectricTestRunner.class)
public class LinesAndDataTest extends Host {
    private int echoPort;
    private int deadPort;
    private String lines;

    @Before
    public void lines() throws Exception {
        // The echo answers on a free local port for as long as the test runs.
        echoPort = echo().getLocalPort();
        // Binding and then closing a socket leaves a port with nothing listening, so probes to it
        // go unanswered.
        DatagramSocket closed = new DatagramSocket();
        deadPort = closed.getLocalPort();
        closed.close();
        // The dead line is listed first, so picking the live one shows the choice follows the
        // probe and not the list order.
        lines = "[{\"id\":\"dead\",\"ip\":\"127.0.0.1\",\"port\":1081,\"pingPort\":" + deadPort + ",\"priority\":1},"
                + "{\"id\":\"live\",\"ip\":\"127.0.0.1\",\"port\":1080,\"pingPort\":" + echoPort + ",\"priority\":2}]";
    }

    @Test
    public void pingByLinesAnswersEveryLine() {
        // Every input line comes back with available and delay filled in, unreachable ones
        // included.
        JSONArray result = JSON.parseArray(JSBridge.pingByLines(lines));
        assertEquals(2, result.size());
        for (int i = 0; i < 2; i++) {
            JSONObject line = result.getJSONObject(i);
            boolean live = line.getString("id").equals("live");
            assertEquals(live, line.getBooleanValue("available"));
            assertEquals(live, line.getLongValue("delay") >= 0);
        }
    }

    @Test
    public void chooseFastLineTakesTheAnsweringLine() {
        JSONObject line = JSON.parseObject(JSBridge.chooseFastLine(lines));
        assertEquals(1080, line.getIntValue("port"));
        assertEquals(echoPort, line.getIntValue("pingPort"));
        // When every pingPort points at the dead port no line answers and the result is the empty
        // string; empty input gives the same.
        assertEquals("", JSBridge.chooseFastLine(lines.replace("" + echoPort, "" + deadPort)));
        assertEquals("", JSBridge.chooseFastLine(""));
    }

    @Test
    public void startPingCountsLatencyAndShows999WhenUnreachable() throws Exception {
        TalvoVan app = TalvoVan.getInstance();
        // Set directly so that startPing probes the echo port with no VPN session; the arguments
        // follow the order of startVpn's.
        app.sk5Config = new SK5Config("127.0.0.1", "1080", "u", "p", "com.sg.talvovan", "a", "" + echoPort, "");
        app.startPing();
        waitFor(() -> Traffic.successCount.get() >= 2);
        // Comma-separated fields: the third is the last ping in ms, and the fourth and fifth are
        // counts that reach at least two here.
        String[] info = JSBridge.getTrafficData().split(",");
        assertEquals("" + Traffic.lastPing.get(), info[2]);
        assertTrue(Long.parseLong(info[3]) >= 2 && Long.parseLong(info[4]) >= 2);
        // pingDic tallies the pings, and its counts add up to at least the two successes.
        assertTrue(Traffic.pingDic.values().stream().mapToInt(Integer::intValue).sum() >= 2);
        app.sk5Config.pingPort = "" + deadPort;
        // Restarting against the dead port resets the counters: after one probe lastPing shows 999
        // and successCount is back to 0.
        app.startPing();
        waitFor(() -> Traffic.pingCount.get() >= 1);
        assertEquals(999, Traffic.lastPing.get());
        assertEquals(0, Traffic.successCount.get());
        app.stopPing();
        // After a settling pause the ping count must stay still for 1.5 s, longer than one probe
        // timeout.
        Thread.sleep(200); // a ping under way when closed may still report
        long pings = Traffic.pingCount.get();
        Thread.sleep(1500);
        assertEquals(pings, Traffic.pingCount.get());
    }

    @Test
    public void serverDataIsDecrypted() throws Exception {
        // Encrypting and then Base64-encoding builds the server's form, which wangwang reverses.
        String games = Base64.encodeToString(BouncyCastleEX.encodeAsBytes("[{\"game\":\"one\"}]"), Base64.DEFAULT);
        assertEquals("[{\"game\":\"one\"}]", JSBridge.wangwang(games));
        assertNull(JSBridge.wangwang("bm90IGRhdGE="));
        // Dropping the first four characters shifts every byte, so decryption fails and gives
        // null.
        assertNull(JSBridge.wangwang(games.substring(4)));
        File file = File.createTempFile("games", ".txt");
        Files.write(file.toPath(), games.getBytes(StandardCharsets.UTF_8));
        // With an empty path, getGamesJsonFromAssets reads the file named by gameListPath; a given
        // path is read directly.
        JSBridge.setConfig("{\"gameListPath\":\"" + file.getPath() + "\"}");
        assertEquals("[{\"game\":\"one\"}]", JSBridge.getGamesJsonFromAssets(""));
        Files.write(file.toPath(), "not data".getBytes(StandardCharsets.UTF_8));
        assertNull(JSBridge.getGamesJsonFromAssets(file.getPath()));
    }

    @Test
    public void eventsWaitForJsAndReachOnlyTheirListeners() {
        // Events sent before any JS listener exists are held and then delivered in order once js()
        // registers, together with the show-page message.
        SgEventManager.java2Js("EARLY", 7);
        SgEventManager.java2Js("NEXT", 8);
        List<String> js = js();
        assertTrue(js.indexOf(msg("EARLY", 7)) < js.indexOf(msg("NEXT", 8)));
        assertTrue(js.contains(msg("JAVA_2_JS__SHOW_UNIAPP", "")));
        SgEventManager.java2Js("LATER", "x");
        // Once a listener exists, new events arrive at once and land last in the inbox.
        assertEquals(msg("LATER", "x"), js.get(js.size() - 1));

        List<Object> heard = new ArrayList<>();
        SgListener listener = SgEventManager.getMyEventManager().addListener("mine", e -> heard.add(e.getData()));
        SgEventManager.java2Java("mine", "a");
        // Other event names never reach the listener, and once it is removed nothing more arrives.
        SgEventManager.java2Java("other", "b");
        SgEventManager.getMyEventManager().removeListener(listener);
        SgEventManager.java2Java("mine", "c");
        assertEquals(List.of("a"), heard);

        // Two listeners each remove themselves on their first call: the first event reaches both,
        // giving d twice, and the second reaches neither.
        SgListener[] once = new SgListener[2];
        for (int i = 0; i < 2; i++) {
            int k = i;
            once[k] = SgEventManager.getMyEventManager().addListener("once", e -> {
                heard.add(e.getData());
                SgEventManager.getMyEventManager().removeListener(once[k]);
            });
        }
        SgEventManager.java2Java("once", "d");
        SgEventManager.java2Java("once", "e");
        assertEquals(List.of("a", "d", "d"), heard);
    }
}
