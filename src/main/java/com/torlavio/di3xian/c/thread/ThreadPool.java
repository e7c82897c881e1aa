/*
 * Runs Runnables on a single shared fixed-size pool of named worker threads. getInstance creates
 * the pool once; executeTask queues work on it and shutdown stops it for good, since the instance
 * is never recreated.
 */
package com.torlavio.di3xian.c.thread;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

    private static final String LOG_TAG = ThreadPool.class.getSimpleName();

    private static final int KEEP_ALIVE_TIME = 5;

    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Two workers on any multi-core device, one on a single core; with 8 processors the pool still
     * has 2 threads.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors() != 1 ? 2 : 1;

    private final ExecutorService mExecutorService;

    /**
     * Unbounded queue: tasks beyond the busy workers wait here instead of starting extra threads.
     */
    private final BlockingQueue<Runnable> mTaskWorkQueue = new LinkedBlockingQueue<Runnable>();

    private final ThreadFactory mThreadFactory = new ThreadFactory() {

        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Numbers start at 1 and rise per created thread, giving names like
            // "pool-handler-thread-1".
            String threadName = "pool-handler-thread-" + mCount.getAndIncrement();
            Log.d(LOG_TAG, "mThreadFactory new:" + threadName);
            return new Thread(r, threadName);
        }
    };

    private static ThreadPool instance = null;

    public static ThreadPool getInstance() {
        if (instance == null) {
            synchronized(ThreadPool.class) {
                if (instance == null) {
                    instance = new ThreadPool();
                }
            }
        }
        return instance;
    }

    private ThreadPool() {

        // Core and maximum sizes are equal, so the keep-alive time does not shrink the pool.
        mExecutorService = new ThreadPoolExecutor(
                NUMBER_OF_CORES,
                NUMBER_OF_CORES,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mTaskWorkQueue,
                mThreadFactory
        );
    }

    public void executeTask(Runnable task) {

        mExecutorService.execute(task);
    }

    /**
     * Clearing first drops tasks not yet started; running ones finish, and later executeTask calls
     * are rejected.
     */
    public void shutdown() {
        mTaskWorkQueue.clear();
        mExecutorService.shutdown();
        Log.d(LOG_TAG, "Showdown thread pool done.");
    }
}
