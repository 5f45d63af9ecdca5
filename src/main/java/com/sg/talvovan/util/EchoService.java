/*
 * Measures line latency with single UDP echo round trips. ping counts a line reachable only if the
 * same bytes come back within TIMEOUT. The one lazily created instance holds a cached pool for
 * one-off tasks and batch pings, and a two-thread scheduler for repeating pings. batchPing runs
 * all pings in parallel, writes each result into its NodePing and then sorts the array in place.
 * pingAtFixedRate wraps the scheduled task in a PingFuture so the caller can stop it.
 */
package com.sg.talvovan.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 线路测速：向 ip:pingPort 发一个UDP包，超时内原样返回即可达，延迟为往返毫秒数
 */
public class EchoService {
    /**
     * 超时毫秒数，超时未返回即不可达
     */
    private static final int TIMEOUT = 1000;
    private static EchoService instance;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    private EchoService() {
    }

    public static synchronized EchoService getInstance() {
        if (instance == null) {
            instance = new EchoService();
        }
        return instance;
    }

    public interface Callback {
        void onResult(Result result);
    }

    public static class Result {
        private final boolean reachable;
        private final long delay;

        Result(boolean reachable, long delay) {
            this.reachable = reachable;
            this.delay = delay;
        }

        public boolean isReachable() {
            return reachable;
        }

        public long getDelay() {
            return delay;
        }
    }

    /**
     * 后台执行任务
     */
    public void exec(Runnable task) {
        executor.execute(task);
    }

    public Result ping(String ip, int port) {
        // The nanoTime suffix makes each probe's bytes differ from earlier ones, and the reply is
        // compared against exactly these bytes.
        byte[] payload = ("echo" + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT);
            // Connecting limits receive to datagrams from that address, and may let an unreachable
            // port surface as an exception before the timeout.
            socket.connect(new InetSocketAddress(ip, port));
            long start = System.nanoTime();
            socket.send(new DatagramPacket(payload, payload.length));
            // The buffer is one byte larger than the payload, so a longer reply keeps a different
            // length and fails the comparison.
            DatagramPacket reply = new DatagramPacket(new byte[payload.length + 1], payload.length + 1);
            socket.receive(reply);
            // Nanoseconds become whole milliseconds, truncated; 2,500,000 ns gives 2.
            long delay = (System.nanoTime() - start) / 1000000;
            if (Arrays.equals(Arrays.copyOf(reply.getData(), reply.getLength()), payload)) {
                return new Result(true, delay);
            }
        } catch (IOException | RuntimeException e) {
            // 超时或端口不可达
        }
        // Timeouts, socket errors and mismatched replies all end here as unreachable with delay
        // -1.
        return new Result(false, -1);
    }

    /**
     * 同时ping所有线路，全部完成后返回；数组按 可用在前、延迟低在前 排序
     */
    public void batchPing(NodePing[] nodes) {
        List<Future<Result>> results = new ArrayList<>();
        for (NodePing node : nodes) {
            results.add(executor.submit(() -> ping(node.getIp(), node.getPingPort())));
        }
        for (int i = 0; i < nodes.length; i++) {
            Result res;
            try {
                // get blocks, so the method returns only after every ping has finished; a failed
                // or interrupted task counts as unreachable.
                res = results.get(i).get();
            } catch (Exception e) {
                res = new Result(false, -1);
            }
            nodes[i].setAvailable(res.isReachable());
            nodes[i].setDelay(res.getDelay());
        }
        // Available lines come first, and lower delay wins within a group; A unavailable -1, B
        // available 40 and C available 12 sort to C, B, A.
        Arrays.sort(nodes, (a, b) -> a.isAvailable() != b.isAvailable()
                ? (a.isAvailable() ? -1 : 1) : Long.compare(a.getDelay(), b.getDelay()));
    }

    /**
     * 定时ping，每次结果回调给 callback
     */
    public PingFuture pingAtFixedRate(String ip, int port, long initialDelay, long period, Callback callback) {
        // A fixed-rate task never overlaps itself, so a ping blocked for up to TIMEOUT delays the
        // next run, and an exception thrown by the callback stops all later runs.
        return new PingFuture(scheduler.scheduleAtFixedRate(() -> callback.onResult(ping(ip, port)),
                initialDelay, period, TimeUnit.MILLISECONDS));
    }
}
