package tun;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the phone's TUN device, which Robolectric (the host here) lacks: a shadow of
 * VpnService.Builder, registered in robolectric.properties. It accepts the session's settings,
 * refuses an app that the PackageManager does not know (as Android does), and establish() gives a
 * descriptor on one end of a local socket pair as the TUN; the other end, {@link #network}, is the
 * network side, where the packets that the TUN sends leave and those for it come in.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The network side of the last TUN established. */
    public static SocketChannel network;
    private static SocketChannel device;
    @RealObject private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Path path = Files.createTempDirectory("tun").resolve("tun.sock");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            network = SocketChannel.open(server.getLocalAddress());
            device = server.accept();
        }
        Files.delete(path);
        // Robolectric's ParcelFileDescriptor wraps a file; its descriptor is pointed at the device end.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        int fd = ReflectionHelpers.getField(device, "fdVal");
        ReflectionHelpers.setField(pfd.getFileDescriptor(), "fd", fd);
        return pfd;
    }
}
