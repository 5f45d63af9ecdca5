package tun;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone's VPN routing, part of the TUN device (see ShadowTunBuilder): a socket
 * that VpnService.protect(fd) is asked to keep out of the VPN is noted in {@link #protectedFds}.
 */
@Implements(VpnService.class)
public class ShadowTunService extends ShadowVpnService {
    public static final List<Integer> protectedFds = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean protect(int socket) {
        return protectedFds.add(socket);
    }
}
