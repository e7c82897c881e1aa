/*
 * Last step of password recovery: requests an SMS code for the phone passed in as the "phone"
 * argument, then submits the code and the new password to /user/findPassword. A runnable posted to
 * a Handler counts down from 60 once per second. It keeps the resend button disabled while
 * counting and enables it again at zero. The resend listener acts only when the counter sits at
 * its start value. On success the VerifyListener is told and the fragment pops itself.
 */
package com.torlavio.di3xian.c.welcome;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * 修改密码时填写验证码并修改密码
 */
public class VerifyFindPasswordFragment extends BaseFragment {
	private static final String TAG = VerifyFindPasswordFragment.class.getName();
	private static final int START_TIME = 60;
	/**
	 * Static, so every instance shares it and a reopened page sees the value the last one left;
	 * the countdown then resumes rather than restarting.
	 */
	private static int mCountdown = START_TIME;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the runnable updates views,
	 * so that thread has to be the main thread.
	 */
	private Handler mHandler = new Handler();
	@ViewInject(R.id.navigation_bar)
	private NavigationBar mNavigationBar;
	@ViewInject(R.id.verify_code_edt)
	private EditText mVerifyEdt;
	@ViewInject(R.id.password_edt)
	private EditText mPasswordEdt;
    @ViewInject(R.id.repassword_edt)
	private EditText mRepasswordEdt;
	@ViewInject(R.id.send_hint_edt)
	private TextView mSendHintEdt; 
	@ViewInject(R.id.resend_message_btn)
	private Button mResendBtn;

	private String mPhone;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.verify_find_password, container, false);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getArguments() is not null-checked here, so the fragment must be created with a bundle
		// that holds "phone".
		mPhone = getArguments().getString("phone");
		mSendHintEdt.setText(getString(R.string.sms_verify_send_hint) + mPhone);		
		initView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void initView() {
		mNavigationBar.setButtonText(getString(R.string.back), getString(R.string.update)+getString(R.string.password), getString(R.string.done));
		mNavigationBar.setButtonClickListener(mNavigationClickListener);
		mResendBtn.setOnClickListener(mResendClickListener);
        Log.d(TAG, "mCountdown1:" + mCountdown);
        mHandler.postDelayed(runnable, 1000); // 1000毫秒（1秒）后调用runnable
        // A new SMS is requested only when no countdown is running. If the static counter is
        // mid-count, for example 42 from an earlier visit, the page resumes ticking from 42
        // without sending another request.
        if(mCountdown==START_TIME){
        	getVerifySmsCode();
        }
	}

    private void getVerifySmsCode() {
    	
    	/**
    	 * 参数：手机号码
    	 * 描述：修改密码时获取验证码
    	 */
		RequestParams params = new RequestParams();
		params.put("phone", mPhone);
		HttpClient.post("/sms/findPassword", params, new TextHttpResponseHandler() {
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
	
	/**
	 * 修改密码
	 */
	private void updatePassword() {
		/**
		 * 参数：手机号码,验证码,密码
		 * 描述：输入短信验证码和新密码
		 */
		RequestParams params = new RequestParams();
		// The password and code are sent as typed, untrimmed, once the checks in onRightClick have
		// passed.
		params.put("phone", mPhone);
		params.put("password", mPasswordEdt.getText().toString());
		params.put("smsCode", mVerifyEdt.getText().toString());
		HttpClient.post("/user/findPassword", params, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
				Toast.makeText(getActivity(), getString(R.string.query_err_hint), Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				// The listener is told before popFragment, while this fragment is still on the
				// stack.
				if (verifyListener != null) {
					verifyListener.onSuccess();
				}
				popFragment();
				
			}
		});
	}

	private NavigationBar.NavigationClickListener mNavigationClickListener = new NavigationBar.NavigationClickListener() {

		@Override
		public void onRightClick() {
			
			// Checks run in order: an empty trimmed code, then either password field empty after
			// trimming, then an exact match of the untrimmed texts. updatePassword is called only
			// when all of them pass. For example "abc " and "abc" pass the emptiness checks but
			// fail the match.
			if(mVerifyEdt.getText().toString().trim().length() == 0){
				Toast.makeText(getActivity(), getString(R.string.input_hint)+getString(R.string.sms_verify_code), Toast.LENGTH_SHORT).show();
			}else if (mPasswordEdt.getText().toString().trim().length() == 0||mRepasswordEdt.getText().toString().trim().length() == 0) {
				Toast.makeText(getActivity(), getString(R.string.please)+getString(R.string.input_verify_password), Toast.LENGTH_SHORT).show();
			}else{
				 if(!mPasswordEdt.getText().toString().equals(mRepasswordEdt.getText().toString())){
					 Toast.makeText(getActivity(), getString(R.string.verify_password_error), Toast.LENGTH_SHORT).show();
				 }else{
					 updatePassword();
				 }
				
			}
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
			// A counter equal to START_TIME means no countdown is running: either the first tick
			// has not fired yet, or the last run reached zero and reset it. During a countdown a
			// click does nothing, on top of the button being disabled.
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
			// Trace: the first run turns 60 into 59, and each later run steps down once a second.
			// The run that finds 0 resets the counter to 60 and enables the button without
			// rescheduling itself, so the loop stops there. The button label shows the new value
			// after each step.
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
		// Removing the pending tick stops view updates once the views are gone; the static counter
		// keeps its current value.
		mHandler.removeCallbacks(runnable);
	}

    public interface VerifyListener {  
        public void onSuccess(); 
    } 
   

    VerifyListener verifyListener;  
    public void setVerifyListener(VerifyListener verifyListener) {  
            this.verifyListener = verifyListener;  
    }  
}
