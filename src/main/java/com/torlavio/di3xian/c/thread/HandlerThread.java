/*
 * Keeps named Android looper threads and their handlers in two static maps keyed by thread name,
 * so callers get a Handler whose callback runs on its own background thread. newHandler starts a
 * thread and records both entries, first quitting any thread already stored under that name.
 * getExistHandler and getExistDefaultHandler look handlers up, and quitHandlerThread or quit stops
 * threads and drops the entries. Only the creation of the single instance is locked; the maps
 * themselves are accessed without locking. quit() must be the last call, because it sets both maps
 * to null and later calls that use them throw NullPointerException.
 */
package com.torlavio.di3xian.c.thread;

import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HandlerThread {

    private static final String LOG_TAG = HandlerThread.class.getSimpleName();

    private static final String DEF_THREAD_NAME = "default-handler-thread";

    /**
     * Limit on entries in handlerMap; the check in newHandler counts the name being replaced too,
     * so with five names stored even re-creating one of them is refused.
     */
    public static final int MAX_HANDLER_THREAD = 5;

    private static HandlerThread instance = null;

    private static Map<String, Handler> handlerMap = new HashMap<String, Handler>();

    private static Map<String, android.os.HandlerThread> handlerThreadMap = new HashMap<String, android.os.HandlerThread>();

    public static HandlerThread getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer one from each creating an instance.
        if (instance == null) {
            synchronized(HandlerThread.class) {
                if (instance == null) {
                    instance = new HandlerThread();
                }
            }
        }
        return instance;
    }

    private HandlerThread() {

    }

    public Handler newHandler(Handler.Callback callback) {

        return newHandler(DEF_THREAD_NAME, callback);
    }

    /**
     * Returns null when the limit is reached, otherwise a handler bound to a freshly started
     * thread named threadName.
     */
    public Handler newHandler(String threadName, Handler.Callback callback) {
        Handler handler = null;
        if (handlerMap.size() >= MAX_HANDLER_THREAD) {
            Log.e(LOG_TAG, "An error occured while new handler: handlerMap.size() >= MAX_HANDLER_THREAD");
        }
        else {
            // Removing before creating leaves the name tied only to the new thread; once the old
            // looper quits, messages sent to a handler previously returned for this name are no
            // longer handled.
            android.os.HandlerThread oldHandlerThread = handlerThreadMap.remove(threadName);
            if (oldHandlerThread != null) {
                // quit old handler
                Log.d(LOG_TAG, "quit handler thread:" + threadName);
                oldHandlerThread.quit();
            }
            // create the new handler and thread
            Log.d(LOG_TAG, "new handler:" + threadName);

            android.os.HandlerThread handlerThread = new android.os.HandlerThread(threadName);
            // The thread must be started first, since getLooper waits until the started thread has
            // prepared its looper.
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), callback);

            handlerThreadMap.put(threadName, handlerThread);
            handlerMap.put(threadName, handler);
        }
        return handler;
    }

    public Handler getExistHandler(String threadName) {
        Handler handler = null;
        if (threadName != null && handlerMap.containsKey(threadName)) {
            Log.d(LOG_TAG, "Get handler:" + threadName);
            handler = handlerMap.get(threadName);
        } else {
            Log.e(LOG_TAG, "Get \"" + threadName + "\" handler is null.");
        }
        return handler;
    }

    public Handler getExistDefaultHandler() {

        return handlerMap.get(DEF_THREAD_NAME);
    }

    /**
     * Hands out the map's live key view, so it changes as handlers are added or quit.
     */
    public Set getHandlerThreadNames() {

        return handlerMap.keySet();
    }

    /**
     * Returns false when no thread is stored under the name, otherwise the result of quitting its
     * looper.
     */
    public boolean quitHandlerThread(String threadName) {

        boolean removeSuccess = false;

        // Both entries go, so the name no longer counts toward the limit nor gives a dead handler.
        handlerMap.remove(threadName);
        android.os.HandlerThread handlerThread = handlerThreadMap.remove(threadName);
        if (handlerThread != null) {
            removeSuccess = handlerThread.quit();
        }
        return removeSuccess;
    }

    /**
     * Quits every stored thread, then clears and nulls both maps.
     */
    public void quit() {
        Set<String> handlerThreadSet = handlerThreadMap.keySet();
        Iterator<String> iterator = handlerThreadSet.iterator();
        while (iterator.hasNext()) {
            String threadName = iterator.next();
            Log.d(LOG_TAG, "quit thread:" + threadName);
            android.os.HandlerThread handlerThread = handlerThreadMap.get(threadName);
            handlerThread.quit();
        }
        handlerMap.clear();
        handlerThreadMap.clear();
        handlerMap = null;
        handlerThreadMap = null;
        Log.d(LOG_TAG, "HandlerThread quit done.");
    }
}
