/*
 * Integer VPN states numbered zero to three: stopped, starting, running, stopping.
 */
package com.sg.talvovan.constant;

public class VpnStatus {
    public static final int STOPED=0;
    public static final int STARTING=1;
    public static final int RUNNING=2;
    public static final int STOPING=3;
}
