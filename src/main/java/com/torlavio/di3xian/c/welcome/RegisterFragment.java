/*
 * Second registration step: collects a phone number and password, checks them locally, and posts
 * them with a name received as an argument to /user/register. Arguments are read in
 * onActivityCreated before initView wires up the navigation bar. The right button starts
 * doRegister and the left button pops back. On success it pushes the SMS verification step with
 * the phone and password, and passes that step's success on through its own RegisterListener, so a
 * chain of listeners carries the result back up the fragment stack.
 */
package com.torlavio.di3xian.c.welcome;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.torlavio.di3xian.c.utils.StringUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * 页面：用户注册页面
 */
public class RegisterFragment extends BaseFragment {

    private static final String TAG = RegisterFragment.class.getName();

    @ViewInject(R.id.navigation_bar)
    private NavigationBar mNavigationBar;

    /**
     * Holds the phone number even though its view id is the username field; its text is sent as
     * "phone".
     */
    @ViewInject(R.id.username_edt)
    private EditText mPhoneEdt;
    @ViewInject(R.id.password_edt)
    private EditText mPasswordEdt;

    /**
     * Name handed in under the "username" argument key and posted as "name"; it stays null when
     * the fragment has no arguments.
     */
    private String mUsername;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.register, container, false);
        // Injection must follow inflation so the @ViewInject fields point at views in this layout;
        // initView later depends on them being set.
        ViewUtils.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            mUsername = getArguments().getString("username");
        }
        initView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * 事件
     */
    @Override
    public void onClickAt(View v) {
        switch (v.getId()) {
        }
    }

    private void initView() {
        // Left, title and right texts; the right button acts as the submit action for this step.
        mNavigationBar.setButtonText(getString(R.string.back), getString(R.string.register_second_title), getString(R.string.next));
        mNavigationBar.setButtonClickListener(mNavigationClickListener);
    }

    private NavigationBar.NavigationClickListener mNavigationClickListener = new NavigationBar.NavigationClickListener() {
        @Override
        public void onRightClick() {
            doRegister();
        }

        @Override
        public void onLeftClick() {
            popFragment();
        }

        @Override
        public void onTitleClick() {

        }
    };

    /**
     * Checks run in order and stop at the first failure: first a blank phone or password, then a
     * trimmed password shorter than six characters. For example "abc12" (5 characters) shows the
     * length toast and sends nothing, while "abc123" passes.
     */
    private void doRegister() {
        if (StringUtils.isBlank(mPhoneEdt.getText().toString().trim()) || StringUtils.isBlank(mPasswordEdt.getText().toString().trim())) {
            Toast.makeText(getActivity(), "请输入手机号和密码", Toast.LENGTH_SHORT).show();
        } else if (mPasswordEdt.getText().toString().trim().length()<6){
            Toast.makeText(getActivity(), "请输入6位以上密码", Toast.LENGTH_SHORT).show();
        }else {
            RequestParams params = new RequestParams();
            params.put("phone", mPhoneEdt.getText().toString().trim());
            params.put("password", mPasswordEdt.getText().toString().trim());
            params.put("name", mUsername);
            // Loading starts before the request and is stopped first in both callbacks, so either
            // outcome clears it.
            startLoading();
            HttpClient.post("/user/register", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                    stopLoading();
                    String errMsg = "";
                    // 404 and 409 get their own hint strings; any other status falls through to
                    // the general registration error hint.
                    switch (statusCode) {
                        case 404:
                            errMsg = getResources().getString(R.string.register_404_hint);
                            break;
                        case 409:
                            errMsg = getResources().getString(R.string.register_409_hint);
                            break;
                        default:
                            errMsg = getResources().getString(R.string.register_err_hint);
                    }
                    Log.e(TAG, "onFailure:" + errMsg + ",    responseBody:" + responseBody);
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                    stopLoading();
                    //注册完输入验证码
                    Bundle bundle = new Bundle();
                    // The phone is passed untrimmed here while the password is trimmed, so the
                    // verify step sees the raw field text for the phone.
                    bundle.putString("phone", mPhoneEdt.getText().toString());
                    bundle.putString("password", mPasswordEdt.getText().toString().trim());
                    VerifyRegisterFragment verifyRegisterFragment = new VerifyRegisterFragment();
                    verifyRegisterFragment.setArguments(bundle);
                    // The verify step's success is forwarded to this fragment's own listener if
                    // one is set; this fragment does not pop itself here.
                    verifyRegisterFragment.setRegisterListener(new RegisterListener() {
                        @Override
                        public void onSuccess() {
                            if (registerListener != null) {
                                registerListener.onSuccess();
                            }
                        }
                    });
                    pushFragment(verifyRegisterFragment);
                }
            });
        }
    }

    /**
     * Raised once the SMS verification that follows registration succeeds.
     */
    public interface RegisterListener {
        public void onSuccess();
    }

    /**
     * Set by the fragment that pushed this one; while it is null, success is not reported any
     * further.
     */
    private RegisterListener registerListener;

    public void setRegisterListener(RegisterListener registerListener) {
        this.registerListener = registerListener;
    }
}
