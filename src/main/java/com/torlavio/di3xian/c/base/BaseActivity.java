/*
 * Base activity that removes the window title in onCreate, reports resume and pause to TCAgent,
 * and passes clicks to onClickAt only while the activity is not finishing. A Handler built on
 * demand calls back into handleMessage. A static list shared by every instance holds the
 * activities given to addActivity, so removeActivity and clearActivity can finish them from any
 * screen.
 */
package com.torlavio.di3xian.c.base;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity implements Handler.Callback, View.OnClickListener {

	private static final String TAG = BaseActivity.class.getName();

	private Handler mHandler;

	private static List<Activity> mActivityStack = new ArrayList<Activity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content view is set, so subclasses have to call
		// setContentView after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 添加统计
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 添加统计
		TCAgent.onPause(this);
	}

	/**
	 * Creates the Handler only once, and later calls keep the first one. Its messages go to
	 * handleMessage, which returns false until a subclass overrides it.
	 */
	public void initHandler() {
		if (mHandler == null) {
			mHandler = new Handler(this);
		}
	}

	private void addErrorProcess() {
		Thread.currentThread().setUncaughtExceptionHandler(
				mUncaughtExceptionHandler);
		Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
	}

	Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Log.e(TAG, "Thread ID:[" + thread.getName() + "]" + ex.getMessage()
					+ ex);
		}
	};

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive after finish() has been called are dropped instead of being passed to
		// onClickAt.
		if (!isFinishing()) {
			onClickAt(v);
		}
	}

	protected void onClickAt(View v) {

	}

	/** 添加Activity到堆栈 */
	public void addActivity(Activity activity) {
		if (mActivityStack == null) {
			mActivityStack = new ArrayList<Activity>();
		}

		mActivityStack.add(activity);
	}

	/**
	 * 从堆栈中删除Activity
	 */
	public void removeActivity(Activity activity) {
		// When the list is not empty, the activity is finished even if it was not in the list.
		// When the list is empty or null, nothing happens.
		if (mActivityStack != null && mActivityStack.size() > 0) {
			mActivityStack.remove(activity);
			activity.finish();
		}
	}

	/**
	 * Finishes every listed activity, then clears the list and sets it to null. A later
	 * addActivity call creates a new list.
	 */
	public void clearActivity() {
		int size = 0;
		if (mActivityStack == null) {
			size = 0;
		} else {
			size = mActivityStack.size();
		}

		for (int i = 0; i < size; i++) {
			Activity activity = mActivityStack.get(i);
			activity.finish();
		}

		if (mActivityStack != null) {
			mActivityStack.clear();
			mActivityStack = null;
		}
	}

}
