/*
 * Runs the login screen and its exits to registration and password recovery. doLogin rejects a
 * blank phone or password, then posts both trimmed values to "/user/login" while a loading
 * indicator shows. On success it registers push messaging with the phone from the response, starts
 * the push service and saves the whole response JSON under "user_info". It then pops the screen,
 * shows the tab host and hides the keyboard. Failures stop the loading indicator and toast a
 * message chosen by status code. The register path pushes UserInfoFragment and pops twice when it
 * reports success.
 */
package com.torlavio.di3xian.c.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.home.HomeActivity;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;
import com.torlavio.di3xian.c.utils.StringUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.List;

public class LoginFragment extends BaseFragment {

	private static final String TAG = LoginFragment.class.getName();

	@ViewInject(R.id.navigation_bar)
	private NavigationBar mNavigationBar;
	@ViewInject(R.id.username_edt)
	private EditText mPhoneEdt;
	@ViewInject(R.id.password_edt)
	private EditText mPasswordEdt;
	@ViewInject(R.id.forget_password_btn)
	private Button mForgetPasswordBtn;
	@ViewInject(R.id.login_btn)
	private Button mLoginBtn;
	@ViewInject(R.id.register_btn)
	private Button mRegisterBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.login, container, false);
		ViewUtils.inject(this, rootView);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Clicks are told apart by view identity; the login and register buttons get this fragment as
	 * their listener in initView.
	 */
	@Override
	public void onClickAt(View v) {
		if (v == mLoginBtn) {
			doLogin();
		} else if (v == mRegisterBtn) {
			UserInfoFragment userInfoFragment = new UserInfoFragment();
			// The register screen reports success through a RegisterFragment.RegisterListener,
			// even though the pushed screen is a UserInfoFragment.
			userInfoFragment.setRegisterListener(new RegisterFragment.RegisterListener() {
				
				@Override
				public void onSuccess() {
					// Prints every fragment the manager currently holds to standard output, before
					// any pop.
					List<Fragment> fragmentList = getFragmentManager().getFragments();
					for(Fragment f : fragmentList)
					{
						System.out.println("fragment:" + f.getId() + ",  name:" + f.toString());
					}
					
					// Pops twice, then shows the tab host with the same (true, false) arguments
					// used after a normal login.
					popFragment();
					popFragment();
					((HomeActivity)getActivity()).showTabHost(true, false);
				}
			});
			pushFragment(userInfoFragment);
		}
	}

	private void initView() {
		mNavigationBar.setButtonText(getString(R.string.back),
				getString(R.string.login), null);
		mNavigationBar.setButtonClickListener(new NavigationBar.NavigationClickListener() {

			@Override
			public void onRightClick() {
				doLogin();
			}

			@Override
			public void onLeftClick() {
				// Leaving without logging in restores the tab host the same way a successful login
				// does.
				popFragment();
				((HomeActivity)getActivity()).showTabHost(true, false);
			}

			@Override
			public void onTitleClick() {
			}
		});
		mForgetPasswordBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FindPasswordFragment findPasswordFragment = new FindPasswordFragment();
				pushFragment(findPasswordFragment);
			}
		});
		// Login is reachable from this button and from the navigation bar's right button; both end
		// in doLogin.
		mLoginBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void doLogin() {
		// Trimming before the blank test rejects whitespace-only input. The password is trimmed
		// again when sent, so " abc " goes out as "abc".
		if (StringUtils.isBlank(mPhoneEdt.getText().toString().trim())
				|| StringUtils.isBlank(mPasswordEdt.getText().toString()
						.trim())) {
			Toast.makeText(getActivity(), "请输入手机号和密码", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// 显示对话框
		startLoading();
		// 发起请求
		RequestParams reqParams = new RequestParams();
		reqParams.put("phone", mPhoneEdt.getText().toString().trim());
		reqParams.put("password", mPasswordEdt.getText().toString().trim());
		// Both onFailure overloads funnel into failure, so the loading indicator stops on every
		// failure path as well as in onSuccess.
		HttpClient.post("/user/login", reqParams, new JsonHttpResponseHandler() {

			public void failure(int statusCode) {
				// 隐藏对话框
				stopLoading();
				String msg = "";
				// A 401 maps to login_fail_hint; any other code maps to login_err_hint, so a 500
				// gets login_err_hint.
				switch (statusCode) {
				case 401:
					msg = getResources().getString(R.string.login_fail_hint);
					break;
				default:
					msg = getResources().getString(R.string.login_err_hint);
					break;
				}
				// 提示错误消息
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}

			public void onFailure(int statusCode, Header[] headers,
			        String responseString, Throwable throwable) {
				failure(statusCode);
			}

			public void onFailure(int statusCode, Header[] headers,
			        Throwable throwable, JSONObject errorResponse) {
				failure(statusCode);
			}

			public void onSuccess(int statusCode, Header[] headers,
			        JSONObject response) {
				// 隐藏对话框
				stopLoading();
				String account = null;
				// The account is this login's phone. If "phone" is absent, the
				// exception is logged and account stays null.
				try {
					account = response.getString("phone");
				} catch (Exception ex) {
					Log.e(TAG, "get user info exception:" + ex.getMessage());
				}

				Log.i(TAG, "set push account:" + account);
				// 注册信鸽
				XGIOperateCallback xgiOperateCallback = new XGIOperateCallback() {
					public void onSuccess(Object data, int flag) {
						Log.w(TAG, "XGIOperateCallback success:" + data);
					}

					public void onFail(Object data, int errCode, String msg) {
						Log.w(TAG, "XGIOperateCallback fail:" + data);
					}
				};
				// With a phone in the response, push is registered against that account; without
				// one, an account-free registration is made. The callback only logs either result.
				if (account != null) {
					XGPushManager.registerPush(getActivity(), account, xgiOperateCallback);
				} else {
					XGPushManager.registerPush(getActivity(), xgiOperateCallback);
				}
				// The push service is started right after requesting registration, without waiting
				// for the callback.
				Intent service = new Intent(getActivity(), XGPushService.class);
				getActivity().startService(service);

				Log.d(TAG, "doLogin onSuccess:" + response);
				// Stores the raw response text, not selected fields, so whatever the server
				// returned is kept.
				SharedPreferencesUtils.put(getActivity(), "user_info", response.toString());
				// 跳转至主页
				popFragment();
				((HomeActivity)getActivity()).showTabHost(true, false);
				// peekDecorView returns null if the window has no decor view yet; then the
				// keyboard is simply left as is.
				View view = getActivity().getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});
	}
}
