/*
 * Stand-in for Tencent XG push (needs its remote push service). Hands each push broadcast it
 * receives to the matching callback.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_TAG = "tag";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";

    public static final String TYPE_REGISTER = "register";
    public static final String TYPE_UNREGISTER = "unregister";
    public static final String TYPE_SET_TAG = "setTag";
    public static final String TYPE_DELETE_TAG = "deleteTag";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_CLICKED = "clicked";
    public static final String TYPE_SHOWED = "showed";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(EXTRA_TYPE);
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        // Of the shown stubs, only XGPushManager.registerPush sends such a broadcast, and only of
        // the register type, so the text, showed and clicked branches run only for intents sent
        // from elsewhere; the XG push service, by contrast, delivers pushed messages and
        // notification events to these callbacks.
        if (TYPE_REGISTER.equals(type)) {
            onRegisterResult(context, errorCode, new XGPushRegisterResult(
                    intent.getStringExtra(EXTRA_TOKEN), intent.getStringExtra(EXTRA_ACCOUNT)));
        } else if (TYPE_UNREGISTER.equals(type)) {
            onUnregisterResult(context, errorCode);
        } else if (TYPE_SET_TAG.equals(type)) {
            onSetTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG));
        } else if (TYPE_DELETE_TAG.equals(type)) {
            onDeleteTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG));
        } else if (TYPE_TEXT.equals(type)) {
            onTextMessage(context, new XGPushTextMessage(title, content));
        } else if (TYPE_CLICKED.equals(type)) {
            onNotifactionClickedResult(context, new XGPushClickedResult(title, content));
        } else if (TYPE_SHOWED.equals(type)) {
            onNotifactionShowedResult(context, new XGPushShowedResult(title, content));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
