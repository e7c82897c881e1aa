/*
 * Final registration step: posts the phone number and the entered SMS code to /user/sms/verify. On
 * a JSON success reply it stores the reply, registers the device for Tencent XG push under the
 * returned phone, starts the push service, reports success through the RegisterListener, pops
 * itself and hides the soft keyboard. The phone and password come from the arguments. A static
 * counter and a Handler runnable drive a 60-second resend countdown. Opening the page sends no
 * code request; only the resend button does, and only when the counter is idle.
 */
package com.torlavio.di3xian.c.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;
import com.torlavio.di3xian.c.utils.StringUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 页面：验证码页面
 */
public class VerifyRegisterFragment extends BaseFragment {
	private static final String TAG = VerifyRegisterFragment.class.getName();
	private static final int START_TIME = 60;
	/**
	 * Static, so it carries over between instances; the resend listener treats the value
	 * START_TIME as an idle counter.
	 */
	private static int mCountdown = START_TIME;
	private Handler mHandler = new Handler();
	@ViewInject(R.id.navigation_bar)
	private NavigationBar mNavigationBar;
	@ViewInject(R.id.verify_code_edt)
	private EditText mVerifyEdt;
	@ViewInject(R.id.send_hint_edt)
	private TextView mSendHintEdt;
	@ViewInject(R.id.resend_message_btn)
	private Button mResendBtn;

	private String mPhone;
	private String mPassword;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.verify, container, false);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView runs before the arguments are read; it does not use mPhone, and the hint text
		// is filled in afterwards.
		initView();
		Bundle bundle = getArguments();
		// Without arguments mPhone stays null and the hint line is not set.
		if(bundle!=null){
			mPhone = bundle.getString("phone");
			mPassword = bundle.getString("password");
			mSendHintEdt.setText(getString(R.string.sms_verify_send_hint) + mPhone);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void initView() {

		mNavigationBar.setButtonText(getString(R.string.back), getString(R.string.register_third_title),  getString(R.string.done));
		mNavigationBar.setButtonClickListener(mNavigationClickListener);
		mResendBtn.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {              
        		
            }
        });
		mResendBtn.setOnClickListener(mResendClickListener);
        Log.d(TAG, "mCountdown1:" + mCountdown);
        // The first tick fires one second after the page opens, disables the resend button and
        // counts from 60 to 59.
        mHandler.postDelayed(runnable, 1000); // 1000毫秒（1秒）后调用runnable
	}

    /**
     * Requests a new code for mPhone; within this class only the resend listener calls it.
     */
    private void getVerifySmsCode() {
		RequestParams params = new RequestParams();
		params.put("phone", mPhone);
		HttpClient.post("/sms/code", params, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
				if (isFinished()) {
					return;
				}
				Toast.makeText(getActivity(), getString(R.string.query_err_hint), Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				
			}
		});
	}
	
	public void doVerify(){
      // A code that is blank after trimming stops here with a toast, and no request is sent.
      if(StringUtils.isBlank(mVerifyEdt.getText().toString().trim())){
    	  Toast.makeText(getActivity(), "请输入验证码", Toast.LENGTH_SHORT).show(); 
      }else{
          
 		 RequestParams params = new RequestParams();
 		 params.put("phone", mPhone);
		 params.put("smsCode", mVerifyEdt.getText().toString().trim());
		 HttpClient.post("/user/sms/verify", params, new JsonHttpResponseHandler(){
              @Override
              public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
            	  String errMsg = getResources().getString(R.string.verify_err_hint);
                  Log.e(TAG,"doVerify onFailure:"+errMsg+",    responseBody:"+responseBody);
                  Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
              }
              @Override
              public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                  onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
              }
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				    Log.d(TAG,"doVerify onSuccess:"+response);
	                // A null response is stored as the empty string, so the "user_info" entry is
	                // overwritten on every success.
	                SharedPreferencesUtils.put(getActivity(), "user_info", response==null ? "" : response.toString());
	                String userAccount = null;
	                try {
		                // Any failure here, whether a missing "phone" key or a null response, is
		                // caught and leaves userAccount null.
		                userAccount=new JSONObject(response.toString()).getString("phone");
	                } catch (Exception e) {
	                	  Log.e(TAG,"get user info exception:"+e.getMessage());
	                }
	                Log.i(TAG,"set push account:"+userAccount);
	                //注册腾讯推送
	                XGIOperateCallback registCallback = new XGIOperateCallback() {  
	                    @Override  
	                    public void onSuccess(Object data, int flag) {  
	                        Log.w(TAG,"XGIOperateCallback success:"+data);  
	                    }  
	                    @Override  
	                    public void onFail(Object data, int errCode, String msg) { 
	                        Log.w(TAG,"XGIOperateCallback fail:"+data);  
	                    }  
	                };
	                // With an account the device is bound to that phone number; without one it
	                // registers for push without an account.
	                if(userAccount != null){
		         	    XGPushManager.registerPush(getActivity(), userAccount, registCallback);
	                }else{
				         XGPushManager.registerPush(getActivity(), registCallback);
	                }
				    Intent service = new Intent(getActivity(), XGPushService.class);
			        getActivity().startService(service);
	                
					// The listener runs before the pop and passes success up through
					// RegisterFragment to UserInfoFragment.
					if (registerListener != null) {
						registerListener.onSuccess();
					}					
					VerifyRegisterFragment.this.popFragment();
				  // peekDecorView returns null when the window has no decor view yet, and in that
				  // case the keyboard is not hidden.
				  View view = VerifyRegisterFragment.this.getActivity().getWindow().peekDecorView();
				  if (view != null) {
				    InputMethodManager inputManger = 
				    	(InputMethodManager) 
				    		VerifyRegisterFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    inputManger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				  }
			}
          });
     }
   }
	
  private NavigationBar.NavigationClickListener mNavigationClickListener = new NavigationBar.NavigationClickListener() {

		@Override
		public void onRightClick() {			
			doVerify();
		}

		@Override
		public void onLeftClick() {
			popFragment();
		}

		@Override
		public void onTitleClick() {

		}
	};

	private View.OnClickListener mResendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The same idle check as in password recovery: clicks during a countdown do nothing.
			if (mCountdown == START_TIME) {
				mHandler.removeCallbacks(runnable); // 先撤下打开页面时排好的那一次，免得两路一起倒计时
				mHandler.postDelayed(runnable, 100); // 100毫秒后开始倒计时
				getVerifySmsCode();
			}
		}
	};

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "mCountdown2:" + mCountdown);
			// At 0 the counter resets to 60 and the loop ends because nothing is reposted;
			// otherwise it steps down and schedules the next tick a second later, so a full run
			// takes about 60 seconds.
			if (mCountdown == 0) {
				mCountdown = START_TIME;
				mResendBtn.setEnabled(true);
				mResendBtn.setText(getString(R.string.message_resend) + "(" + mCountdown + ")");
			} else {
				mCountdown--;
				mResendBtn.setEnabled(false);
				mHandler.postDelayed(this, 1000); // 1000毫秒（1秒）后重新调用runnable
				mResendBtn.setText(getString(R.string.message_resend) + "(" + mCountdown + ")");
			}
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the pending tick so nothing touches the destroyed views; mCountdown keeps its
		// value for the next instance.
		mHandler.removeCallbacks(runnable);
	}

	
    public void setRegisterListener(RegisterFragment.RegisterListener registerListener) {
            this.registerListener = registerListener;
    }  

    /**
     * Null unless the pushing RegisterFragment sets it; while it is null, success is not reported.
     */
    private RegisterFragment.RegisterListener registerListener; 

}
