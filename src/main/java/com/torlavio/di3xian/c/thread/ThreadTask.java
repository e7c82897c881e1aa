/*
 * Runnable that, when run on a pool thread, posts one Message through one Handler so the message
 * is handled on that handler's looper thread.
 */
package com.torlavio.di3xian.c.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ThreadTask implements Runnable {

    private static final String LOG_TAG = ThreadTask.class.getSimpleName();

    private Handler mHandler;

    private Message mMessage;

    public ThreadTask() {
    }

    public ThreadTask(Handler handler, Message message) {
        mHandler = handler;
        mMessage = message;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setMessage(Message message) {
        mMessage = message;
    }

    @Override
    public void run() {
        Log.d(LOG_TAG, "start thread:" + Thread.currentThread().getName());

        // Handler and message must both be set, by the constructor or setters, before run;
        // otherwise nothing is sent and only an error is logged.
        if (mHandler != null && mMessage != null) {
            mHandler.sendMessage(mMessage);
        } else {
            Log.e(LOG_TAG, "An error occured while executing task: handler[" + mHandler + "]    message[" + mMessage + "]");
        }
    }
}
