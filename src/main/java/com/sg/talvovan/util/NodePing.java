/*
 * Mutable record of one line. id, address, port and pingPort come from the input list, and delay
 * and available are filled in by EchoService.batchPing.
 */
package com.sg.talvovan.util;

/**
 * 一条线路及其ping结果
 */
public class NodePing {
    private String id;
    private String ip;
    private int port;
    private int pingPort;
    private int priority;
    /**
     * Round-trip milliseconds of the last probe, or -1 when it went unanswered.
     */
    private long delay;
    /**
     * Stays false until a ping result is written.
     */
    private boolean available;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPingPort() {
        return pingPort;
    }

    public void setPingPort(int pingPort) {
        this.pingPort = pingPort;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
