package tun2socks;

/** Stand-in type of the tun2socks core (see Tun2socks): its log sink, which the app passes as null. */
public interface LogService {
}
