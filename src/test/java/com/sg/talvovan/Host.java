package com.sg.talvovan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.sg.talvovan.jsBridge.JSBridge;
import com.sg.talvovan.jsBridge.SgEventManager;

import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import tun.ShadowTunBuilder;

/**
 * What the tests share: the JS side's inbox, a local UDP echo for a line, and waiting on the app.
 * After each test the app's static state goes, as a new process would start without it.
 */
public abstract class Host {
    @After
    public void newProcess() throws IOException {
        TalvoVan.getInstance().stopPing();
        if (ShadowTunBuilder.network != null) {
            ShadowTunBuilder.network.close();
        }
        ReflectionHelpers.setStaticField(SgEventManager.class, "sgEventManager", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(JSBridge.class, "allApps").clear();
    }

    /** A message as JS gets it from java2Js. */
    public static String msg(String cmd, Object data) {
        JSONObject body = new JSONObject();
        body.put("cmd", cmd);
        body.put("data", data);
        return body.toJSONString();
    }

    /** JS listening, as the uniapp page registers; returns what it hears. */
    public static List<String> js() {
        List<String> inbox = new CopyOnWriteArrayList<>();
        SgEventManager.getMyEventManager().addListener("JAVA_2_JS", e -> inbox.add((String) e.getData()));
        return inbox;
    }

    /** A UDP echo on 127.0.0.1, as a line's pingPort answers. */
    public static DatagramSocket echo() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            try {
                while (true) {
                    packet.setLength(1500);
                    socket.receive(packet);
                    socket.send(packet);
                }
            } catch (Exception closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
