/*
 * Handle for one repeating ping; close cancels later runs without interrupting a ping already in
 * progress.
 */
package com.sg.talvovan.util;

import java.util.concurrent.Future;

/**
 * 定时ping的句柄，close() 停止该定时ping
 */
public class PingFuture {
    private final Future<?> future;

    public PingFuture(Future<?> future) {
        this.future = future;
    }

    public void close() {
        future.cancel(false);
    }
}
