/*
 * Lazily creates the SDK's single-thread executor, so tasks run one at a time in the order given.
 * init only forces creation.
 */
package com.obretor.data;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's one background executor. */
public class SdkInitializer {
    private static ExecutorService executor;

    private static synchronized ExecutorService executor() {
        // Runs under the class lock, so concurrent first calls create just one executor.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    public static void init() {
        executor();
    }

    public static void submit(Runnable task) {
        executor().submit(task);
    }

    public static void execute(Runnable task) {
        executor().execute(task);
    }
}
