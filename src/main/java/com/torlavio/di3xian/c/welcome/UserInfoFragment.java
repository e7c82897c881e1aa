/*
 * First registration step: takes a user name and passes it to RegisterFragment as the "username"
 * argument when the right navigation button is pressed. The clause button pushes ClauseFragment,
 * and the left button pops back. A RegisterListener attached to the pushed RegisterFragment passes
 * success on to this fragment's own listener and then pops this fragment.
 */
package com.torlavio.di3xian.c.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class UserInfoFragment extends BaseFragment {
    private static final String TAG = UserInfoFragment.class.getName();
    @ViewInject(R.id.navigation_bar)
    private NavigationBar mNavigationBar;
    @ViewInject(R.id.username_edt)
    private EditText mUsernameEdt;
    @ViewInject(R.id.clause_btn)
    private Button mClauseBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.user_info, container, false);
        ViewUtils.inject(this, view);
        return view;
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
        // The title uses the first-step string, which pairs with RegisterFragment's second-step
        // title.
        mNavigationBar.setButtonText(getString(R.string.back), getString(R.string.register_first_title), getString(R.string.next));
        mNavigationBar.setButtonClickListener(mNavigationClickListener);
        mClauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClauseFragment clauseFragment = new ClauseFragment();
                pushFragment(clauseFragment);
            }
        });
    }

    private NavigationBar.NavigationClickListener mNavigationClickListener = new NavigationBar.NavigationClickListener() {
        @Override
        public void onRightClick() {
            Bundle bundle = new Bundle();
            // The name is passed as typed, with no trimming and no blank check, so an empty field
            // still reaches the next step.
            bundle.putString("username", mUsernameEdt.getText().toString());
            RegisterFragment registerFragment = new RegisterFragment();
            registerFragment.setArguments(bundle);
            registerFragment.setRegisterListener(new RegisterFragment.RegisterListener() {
                @Override
                public void onSuccess() {
                    // The onward notice and popFragment both happen only when a listener is set;
                    // with no listener, this fragment stays on the stack after success.
                    if (registerListener != null) {
                        registerListener.onSuccess();
                        popFragment();
                    }
                }
            });
            pushFragment(registerFragment);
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
     * Supplied by the caller that opens registration; it receives the success passed up from the
     * verification step.
     */
    private RegisterFragment.RegisterListener registerListener;

    public void setRegisterListener(RegisterFragment.RegisterListener registerListener) {
        this.registerListener = registerListener;
    }
}
