// Stand-in for the platform: thread pools (daemon threads).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private static final ExecutorService SHARED = Executors.newCachedThreadPool(factory("faf-shared"));

    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        int size = Math.max(coreSize, maxSize);
        ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                factory(name));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public static void executeOnce(String name, Runnable task) {
        SHARED.execute(task);
    }

    /**
     * This runs exactly like executeOnce, so the caller's request context does not reach the task,
     * while the platform carries that context over to the worker thread.
     */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        SHARED.execute(task);
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger seq = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
