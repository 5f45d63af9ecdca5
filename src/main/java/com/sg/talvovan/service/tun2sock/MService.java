/*
 * Lets the tunnel core keep its own sockets out of the VPN by passing each descriptor to
 * VpnService.protect and returning its answer.
 */
package com.sg.talvovan.service.tun2sock;

import android.net.VpnService;

import tun2socks.SocketProtector;

/**
 * 保护tun2socks自己的socket不走vpn
 */
public class MService implements SocketProtector {
    private final VpnService vpnService;

    public MService(VpnService vpnService) {
        this.vpnService = vpnService;
    }

    @Override
    public boolean protect(long fd) {
        return vpnService.protect((int) fd);
    }
}
