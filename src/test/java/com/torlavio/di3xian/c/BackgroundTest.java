/*
 * Checks the thread helpers together. A ThreadTask run on the pool delivers its message to a
 * handler's callback on that handler's own named thread. Asking for an existing name replaces the
 * handler and ends the old thread. Five names can exist at once, a sixth request returns null, and
 * quitting a name succeeds only once.
 */
package com.torlavio.di3xian.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.torlavio.di3xian.c.thread.HandlerThread;
import com.torlavio.di3xian.c.thread.ThreadPool;
import com.torlavio.di3xian.c.thread.ThreadTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A ThreadTask run on the pool hands its message to a named handler thread. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void taskReachesItsNamedThreadWithinTheLimits() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // The thread name and message code are recorded together, so net:7 proves both where the
        // message ran and which message it was.
        Handler.Callback callback = msg -> received.add(Thread.currentThread().getName() + ":" + msg.what);
        HandlerThread threads = HandlerThread.getInstance();
        Handler net = threads.newHandler("net", callback);
        ThreadPool.getInstance().executeTask(new ThreadTask(net, net.obtainMessage(7)));
        // poll waits up to 5 s and returns null on timeout, which fails the comparison.
        assertEquals("net:7", received.poll(5, TimeUnit.SECONDS));

        Handler again = threads.newHandler("net", callback);
        assertSame(again, threads.getExistHandler("net"));
        net.getLooper().getThread().join(2000);
        assertFalse("the replaced thread quits", net.getLooper().getThread().isAlive());
        for (String name : new String[]{"a", "b", "c", "d"}) {
            threads.newHandler(name, callback);
        }
        // With net and a through d, five named threads exist, so a sixth name gets no handler.
        assertNull(threads.newHandler("e", callback));
        assertTrue(threads.quitHandlerThread("a"));
        assertFalse(threads.quitHandlerThread("a"));
        assertFalse(threads.getHandlerThreadNames().contains("a"));
        // Stops the remaining threads so they do not outlive the test.
        threads.quit();
    }
}
