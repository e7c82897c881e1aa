/*
 * XG push receiver: it gets callbacks for registration, unregistration, tag set and delete, text
 * messages, and notifications shown or clicked. Each callback only writes a warning-level log line
 * under the class name; none of the results are acted on.
 */
package com.torlavio.di3xian.c.base;

import android.content.Context;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

public class PushReceiver extends XGPushBaseReceiver {

	private static final String TAG = PushReceiver.class.getName();

	@Override
	public void onRegisterResult(Context context, int errorCode,
	        XGPushRegisterResult xgPushRegisterResult) {

	    // Only the result object's text is logged here; errorCode is not included.
	    Log.w(TAG, "onRegisterResult:" + xgPushRegisterResult.toString());
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		Log.w(TAG, "onUnregisterResult errorCode:" + errorCode);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		Log.w(TAG, "onSetTagResult errorCode:" + errorCode
				+ ",  tagName:" + tagName);
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		Log.w(TAG, "onDeleteTagResult errorCode:" + errorCode
				+ ",  tagName:" + tagName);
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {
	    // Logs the message object's text form and does nothing else with the message.
	    Log.w(TAG, "onTextMessage:" + xgPushTextMessage.toString());
	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult xgPushClickedResult) {
	    Log.w(TAG, "onNotifactionClickedResult:" + xgPushClickedResult.toString());
	}

	@Override
	public void onNotifactionShowedResult(Context context,
										  XGPushShowedResult xgPushShowedResult) {
		Log.w(TAG, "onNotifactionShowedResult:" + xgPushShowedResult.toString());
	}
}
