import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sg.talvovan.HelpActivity;
import com.sg.talvovan.jsBridge.JSBridge;
import com.sg.talvovan.jsBridge.SgEventManager;
import com.sg.talvovan.service.GameVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.PandoraEntryActivity;

/**
 * Plays the uniapp page, which is not in this repo, against the app started by Android (here
 * Robolectric): it picks the fastest line, starts acceleration, shows the status and traffic, and
 * stops. -Dlines=JSON and -Dgame=PACKAGE change the lines and the game.
 */
@RunWith(RobolectricTestRunner.class)
public class UniappPage {
    @Test
    public void play() throws Exception {
        String lines = System.getProperty("lines", "[{\"id\":\"a\",\"ip\":\"127.0.0.1\",\"port\":1080,\"pingPort\":7777},"
                + "{\"id\":\"b\",\"ip\":\"127.0.0.1\",\"port\":1081,\"pingPort\":7778}]");
        SgEventManager.getMyEventManager().addListener("JAVA_2_JS", e -> System.out.println("JS heard: " + e.getData()));
        Activity page = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        String fast = JSBridge.chooseFastLine(lines);
        System.out.println("chooseFastLine: " + fast);
        if (fast.isEmpty()) {
            return;
        }
        JSONObject line = JSON.parseObject(fast);
        JSBridge.startVpn(line.getString("ip"), line.getString("port"), "", "", System.getProperty("game", "com.sg.talvovan"),
                "example", line.getString("pingPort"), "");
        shadowOf(Looper.getMainLooper()).idle();
        // The system's VPN consent dialog, answered OK; then Android starts the service asked for.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        shadowOf(help).receiveResult(shadowOf(help).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Robolectric.buildService(GameVpnService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        for (int i = 0; i < 4; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("getVpnStatus: " + JSBridge.getVpnStatus() + ", getTrafficData: " + JSBridge.getTrafficData());
        }
        JSBridge.stopVpn();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("stopVpn -> getVpnStatus: " + JSBridge.getVpnStatus());
    }
}
