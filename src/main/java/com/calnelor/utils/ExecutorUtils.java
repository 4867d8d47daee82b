package com.calnelor.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers for building and stopping thread pools.
 */
public final class ExecutorUtils {

    private static final long AWAIT_TERMINATION_SECONDS = 30;

    private ExecutorUtils() {
    }

    /**
     * Thread factory naming its non-daemon threads "namePrefix-1", "namePrefix-2", ...
     */
    public static ThreadFactory buildNameThreadFactory(String namePrefix) {
        return buildNameThreadFactory(namePrefix, false);
    }

    /**
     * Thread factory naming its threads "namePrefix-1", "namePrefix-2", ...
     */
    public static ThreadFactory buildNameThreadFactory(String namePrefix, boolean daemon) {
        final AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, namePrefix + "-" + counter.incrementAndGet());
            thread.setDaemon(daemon);
            return thread;
        };
    }

    /**
     * Stops accepting tasks, waits for the running ones, and interrupts them if they do not end in time.
     */
    public static void shutdownAndAwaitTermination(ExecutorService pool) {
        if (pool == null) {
            return;
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(AWAIT_TERMINATION_SECONDS, TimeUnit.SECONDS)) {
                pool.shutdownNow();
                pool.awaitTermination(AWAIT_TERMINATION_SECONDS, TimeUnit.SECONDS);
            }
        } catch (InterruptedException ex) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
