/*
 * String action names for VPN lifecycle messages: prepare, ping and pong, start success, start
 * failure, stop request and stopped notice. Each value equals its constant's name.
 */
package com.sg.talvovan.constant;

public class SgAction {
    public static final String PREPARE_VPN  ="PREPARE_VPN";

    public static final String PING         ="PING";
    public static final String PONG         ="PONG";

    /**
     * 隧道已开启
     */
    public static final String VPN_START_SUCCESS         ="VPN_START_SUCCESS";
    /**
     * 隧道开启失败
     */
    public static final String VPN_START_FAILED          = "VPN_START_FAILED";
    public static final String STOP_VPN                  = "STOP_VPN";
    public static final String VPN_STOPED                = "VPN_STOPED";
}
