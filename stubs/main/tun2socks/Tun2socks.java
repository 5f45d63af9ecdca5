package tun2socks;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the gomobile tun2socks/v2ray core (a native library, not served). It routes nothing:
 * it keeps what the app hands it (flow, protector, config, DNS, each packet from the TUN) where a
 * caller can read it, and refuses a config that is not JSON, as the core does.
 */
public class Tun2socks {
    public static PacketFlow flow;
    public static SocketProtector protector;
    public static String config;
    public static String localDNS;
    public static final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();

    public static void touch() {
    }

    public static boolean setNonblock(long fd, boolean nonblock) {
        return true;
    }

    public static void setLocalDNS(String dns) {
        localDNS = dns;
    }

    public static long startV2Ray(PacketFlow flow, SocketProtector protector, LogService logService,
                                  byte[] configBytes, String tag, String sniffing, String assetPath) {
        String text = new String(configBytes, StandardCharsets.UTF_8);
        try {
            JSON.parseObject(text);
        } catch (RuntimeException e) {
            return 1;
        }
        Tun2socks.flow = flow;
        Tun2socks.protector = protector;
        Tun2socks.config = text;
        return 0;
    }

    public static void inputPacket(byte[] packet) {
        packets.add(packet);
    }

    public static void stopV2Ray() {
        flow = null;
        protector = null;
    }
}
