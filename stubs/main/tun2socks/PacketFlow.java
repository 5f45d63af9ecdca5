package tun2socks;

/** Stand-in type of the tun2socks core (see Tun2socks): where the core writes packets for the TUN. */
public interface PacketFlow {
    void writePacket(byte[] packet);
}
