/*
 * Hosts the main screen as a bottom bar of four tab fragments, built in setupTabView from three
 * parallel arrays indexed together. onCreate reads the JSON "user_info" preference to register
 * push under the stored phone number, or registers without an account when there is none, then
 * starts the push service. Switching to any tab other than 商家 while no user info is stored
 * broadcasts a login action and returns to tab 0. Each resume broadcasts a resume action and asks
 * the server whether a newer build exists, offering a download dialog. A back press pops stacked
 * fragments, or needs a second press within two seconds to exit.
 */
package com.torlavio.di3xian.c.home;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragmentActivity;
import com.torlavio.di3xian.c.me.MeFragment;
import com.torlavio.di3xian.c.merchant.MerchantFragment;
import com.torlavio.di3xian.c.message.MessageFragment;
import com.torlavio.di3xian.c.order.OrderFragment;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;
import com.torlavio.di3xian.c.utils.StringUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class HomeActivity extends BaseFragmentActivity {
	
	private final static String TAG = HomeActivity.class.getName();
	@ViewInject(R.id.tabHost) private FragmentTabHost mTabHost;
	@ViewInject(R.id.line) private View mLine;
	
	/**
	 * The three arrays are parallel: entry i of each describes tab i, so they must keep the same
	 * length and order, and setupTabView takes its loop count from this one.
	 */
	private Class<?> mFragmentArray[] = new Class<?>[]{MerchantFragment.class, OrderFragment.class, MessageFragment.class, MeFragment.class};
 
    private int mIconArray[] = new int[]{R.drawable.near_tab_selector, R.drawable.order_tab_selector, R.drawable.message_tab_selector, R.drawable.me_tab_selector};

    private int mTitleArray[] = new int[]{R.string.merchant, R.string.order, R.string.message, R.string.me};
    
    /**
     * Time in milliseconds of the last tab change that passed the early return; the listener reads
     * it to skip the re-entrant 商家 change that arrives within 500 ms.
     */
    long mTabChangeAt = 0;
    
    /**
     * Time of the first back press of an exit attempt; starting at 0 makes the first press always
     * exceed the 2000 ms gap and show the toast.
     */
    private long mExitTime = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		ViewUtils.inject(this);
		setupTabView(); 
		String phone = null;
		// If nothing is stored or the JSON has no phone key, the exception is only logged and
		// phone stays null, which selects the account-less registration below.
		String strUserInfo = SharedPreferencesUtils.get(this, "user_info");
		try {
			JSONObject jObject = new JSONObject(strUserInfo);
			phone = jObject.getString("phone");
		} catch (Exception e) {
			Log.e(TAG, "get user info exception:"+e.getMessage());
		}
		Log.i(TAG, "set push account:"+phone);
		XGIOperateCallback xgiOperateCallback = new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int flag) {
				Log.w(TAG, "XGIOperateCallback success:"+data);
			}
			@Override
			public void onFail(Object data, int errCode, String msg) {
				Log.w(TAG, "XGIOperateCallback fail:"+data);
			}
		} ;
		
		// With a phone the device is registered under that account name; without one, only the
		// device itself is registered.
		if (phone != null) {
			XGPushManager.registerPush(this, phone, xgiOperateCallback);
		} else {
			XGPushManager.registerPush(this, xgiOperateCallback);
		}

		//开启或者重启信鸽推送服务
		Intent service = new Intent(this, XGPushService.class);
		startService(service);
	}
	
	private void setupTabView() {
		// setup must run before any addTab, and it names the container that the tab fragments are
		// swapped into.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realTabContent);
		mTabHost.getTabWidget().setDividerDrawable(null);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The setCurrentTab(0) below fires this listener again for the merchant tab; because
				// mTabChangeAt was just set, that nested call returns here. Other tabs always reach
				// the login check.
				if ("商家".equals(tabId) && System.currentTimeMillis() - mTabChangeAt < 500) {
					return;
				}
				mTabChangeAt = System.currentTimeMillis();
				// A null tab id is handled like any non-商家 tab and goes through the login check.
				if (tabId == null || !tabId.equals("商家")) {
					String userInfo = SharedPreferencesUtils.get(HomeActivity.this, "user_info");
					// An empty stored user info counts as logged out: the login action is
					// broadcast for its receivers and the bar is sent back to index 0.
					if (StringUtils.isEmpty(userInfo)) {
						Intent loginIntent = new Intent();
						loginIntent.setAction("com.torlavio.di3xian.login");
						HomeActivity.this.sendBroadcast(loginIntent);
						mTabHost.setCurrentTab(0);
						return;
					}
				}
			}
		});
		int count = mFragmentArray.length;
		for (int i = 0; i < count; i++) 
		{
			//设置Tab按钮的图标和文字
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(getString(mTitleArray[i])).setIndicator(getTabItemView(i));
			mTabHost.addTab(tabSpec, mFragmentArray[i], null);
		} 
	}

	/**
	 * 给底部index的Tab设置 图标/文字。
	 */
	private View getTabItemView(int index) 
	{
		// A fresh indicator view is inflated for each tab; index must be a valid position in both
		// the icon and title arrays.
		View view = LayoutInflater.from(this).inflate(R.layout.tab_item_bottom, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.iv_icon);
		imageView.setImageResource(mIconArray[index]);
		TextView textView = (TextView) view.findViewById(R.id.tv_icon);
		textView.setText(mTitleArray[index]);
		return view;
	}

	/**
	 * 切换 tab
	 */
	public void setCurrentTab(int index) {
		mTabHost.setCurrentTab(index);
	}
	
	/**
	 * 显示或隐藏tabHost，可播放动画
	 * @param show
	 */
	public void showTabHost(final boolean show,boolean animation) {
		// Without animation the visibility changes at once; with animation it changes only in
		// onAnimationEnd, so the bar stays visible while it moves.
		if (!animation) {
			mTabHost.setVisibility(show?View.VISIBLE:View.GONE);
		}else{
			// The same set runs on the tab host and the divider line so they move together, but
			// only the tab host's visibility is set when it ends.
			int animRes = show?R.anim.pop_in:R.anim.push_out;
				Animation anim = AnimationUtils.loadAnimation(this, animRes); 
				AnimationSet animationSet =new AnimationSet(true);
				animationSet.addAnimation(anim);
				animationSet.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					@Override
					public void onAnimationEnd(Animation arg0) {
						mTabHost.setVisibility(show?View.VISIBLE:View.GONE);
					}
				});
				mTabHost.startAnimation(animationSet); 
				mLine.startAnimation(animationSet);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// With fragments stacked, the key goes to the superclass; when exactly one entry
			// remains, the tab bar is slid back in first, since that entry is the last pushed
			// screen.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
					showTabHost(true,true);
				}
				flag = super.onKeyDown(keyCode, event);
				break;
			}
			long nowTime = System.currentTimeMillis();
			// Example: a first press at t=10000 shows the toast and records 10000; a press at
			// t=11500 is 1500 ms later, so exit() runs, while one at t=12500 would show the toast
			// again.
			if (nowTime - mExitTime > 2000 ) {
				Toast.makeText(this, this.getString(R.string.confirm_exit), Toast.LENGTH_SHORT).show();
		      mExitTime = System.currentTimeMillis();
				return false;
			} else {
				exit();
			}
			return super.onKeyDown(keyCode, event);
		}
		default: {
			return super.onKeyDown(keyCode, event);
		}
		} 
		// Reached only from the back-stack branch, returning what the superclass reported.
		return flag;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
 
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so the update dialog can appear again on each
		// resume while the server still reports a newer version.
		Intent intent = new Intent();
		intent.setAction("com.torlavio.di3xian.resume");
		this.sendBroadcast(intent);
		checkUpdate();
	}
	
	public FragmentTabHost getTabHost() {
		return mTabHost;
	}
	
	/**
	 * Scans the running processes for one named after this package with foreground importance; a
	 * null process list gives false.
	 */
	public boolean applicationStateActive() {
		boolean active = false;
		ActivityManager activityManager = (ActivityManager) this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String pkgName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
				if (processInfo.processName.equals(pkgName)
						&& processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					active = true;
					break;
				}
			}
		}

		return active;
	}
	
	public void checkUpdate() {
		String versionName = null;
		try {
			// A failed lookup leaves versionName null, which string concatenation sends as the
			// text "null".
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		}catch (Exception e) {
		}
		HttpClient.get("/android/update?version=" + versionName, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// The reply must hold isNew and, when true, a version object with url, notes
					// and code; any missing key throws, is only printed, and no dialog appears.
					boolean isNew = response.getBoolean("isNew");
					if (isNew) {
						final String url = response.getJSONObject("version").getString("url");
						String newVersionContent = response.getJSONObject("version").getString("notes");
						final String newVersionCode = response.getJSONObject("version").getString("code");
						AlertDialog.Builder alert = new AlertDialog.Builder(HomeActivity.this);  
				        alert.setTitle(HomeActivity.this.getString(R.string.hint));  
				        alert.setMessage(HomeActivity.this.getString(R.string.new_version)+newVersionCode+","+HomeActivity.this.getString(R.string.is_update) + "\n" + newVersionContent);  
				        alert.setNegativeButton(HomeActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
				        });  
				        // Confirm hands the url to whichever app handles a VIEW intent for it;
				        // cancel only closes the dialog.
				        alert.setPositiveButton(HomeActivity.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
				        	@Override
				            public void onClick(DialogInterface dialog, int which) {
				                Intent intent = new Intent(Intent.ACTION_VIEW);
				                intent.setData(Uri.parse(url));
				                HomeActivity.this.startActivity(intent);
				            }
				        });  
				        alert.show();
					}
				} catch (Exception e) {
					e.printStackTrace();		
				}
			}

			// Request failures are ignored, so the user sees nothing when the check cannot reach
			// the server.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable arg3) {
			}
		});
	}
	
}
