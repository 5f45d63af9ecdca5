package tun2socks;

/** Stand-in type of the tun2socks core (see Tun2socks): keeps the core's own sockets out of the VPN. */
public interface SocketProtector {
    boolean protect(long fd);
}
