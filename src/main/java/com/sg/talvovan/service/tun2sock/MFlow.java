/*
 * Writes each packet returned by the tunnel core whole to the VPN interface's output stream and
 * adds its length to the shared download byte counter.
 */
package com.sg.talvovan.service.tun2sock;

import android.util.Log;

import com.sg.talvovan.vo.Traffic;

import java.io.FileOutputStream;
import java.io.IOException;

import tun2socks.PacketFlow;

/**
 * tun2socks 返回的数据包写入vpn的输出流，并统计下行流量
 */
public class MFlow implements PacketFlow {
    private final String TAG = "sgdebug.MFlow";
    private final FileOutputStream outputStream;

    public MFlow(FileOutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void writePacket(byte[] packet) {
        try {
            outputStream.write(packet);
            // The count is added only after a successful write, so a packet that fails to write
            // adds nothing.
            Traffic.downBytes.addAndGet(packet.length);
        } catch (IOException e) {
            Log.e(TAG, "failed to write bytes to TUN fd");
        }
    }
}
