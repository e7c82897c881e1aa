/*
 * A feedback screen: the user toggles any of four preset issues, can type a free-text issue, and
 * then posts the result to "/feedback". initView registers the fragment itself as the click
 * listener of every issue row and button. onClickAt flips each button's selected state, and
 * submitFeedback later reads that state as the only record of what was chosen. After a success or
 * a failed request, loading stops and the screen either pops, routes to login or shows an error.
 * mShowTabs decides whether the home tab bar is shown again when the screen leaves.
 */
package com.torlavio.di3xian.c.me;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.home.HomeActivity;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;
import com.torlavio.di3xian.c.utils.StringUtils;
import com.torlavio.di3xian.c.welcome.LoginFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class FeedbackFragment extends BaseFragment {

    private static final String TAG = FeedbackFragment.class.getName();

    @ViewInject(R.id.navigation_bar)
    private NavigationBar mNavigationBar;

    @ViewInject(R.id.issue1_lay)
    private RelativeLayout mIssue1Lay;

    @ViewInject(R.id.issue1_btn)
    private Button mIssue1Btn;

    @ViewInject(R.id.issue2_lay)
    private RelativeLayout mIssue2Lay;

    @ViewInject(R.id.issue2_btn)
    private Button mIssue2Btn;

    @ViewInject(R.id.issue3_lay)
    private RelativeLayout mIssue3Lay;

    @ViewInject(R.id.issue3_btn)
    private Button mIssue3Btn;

    @ViewInject(R.id.issue4_lay)
    private RelativeLayout mIssue4Lay;

    @ViewInject(R.id.issue4_btn)
    private Button mIssue4Btn;

    @ViewInject(R.id.issue5_edit)
    private EditText mIssueEdit;

    @ViewInject(R.id.submit_feedback_btn)
    private Button mSubmitFeedbackBtn;

    /**
     * Index i pairs with mIssue[i] and is sent as issue number i + 1; initView builds both arrays,
     * so submitFeedback must not run before it.
     */
    private Button[] mIssueBtns;

    private String[] mIssue;

    /**
     * Read from the "orderId" argument; it stays null when no arguments were given, and then no
     * order is attached to the request.
     */
    private String mOrderId;

    /**
     * Defaults to true; callers change it through setShowTabs before the screen is left.
     */
    private boolean mShowTabs = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.feedback_fragment, container, false);
        // Fills the @ViewInject fields from the inflated view; initView in onActivityCreated
        // depends on these fields being set here first.
        ViewUtils.inject(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();

        if (getArguments() != null) {
            mOrderId = getArguments().getString("orderId");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void setShowTabs(boolean showTabs) {
        mShowTabs = showTabs;
    }

    public void initView() {
        mNavigationBar.setButtonText(getActivity().getString(R.string.back), getActivity().getString(R.string.feedback), null);
        mNavigationBar.setButtonClickListener(new NavigationBar.NavigationClickListener() {

            @Override
            public void onLeftClick() {
                // Pops this screen, then re-shows the tab bar; the cast needs the host to be a
                // HomeActivity, or it throws ClassCastException.
                popFragment();

                if (mShowTabs) {
                    HomeActivity home = (HomeActivity) getActivity();
                    home.showTabHost(true, true);
                }
            }

            @Override
            public void onRightClick() {

            }

            @Override
            public void onTitleClick() {

            }
        });

        mIssue1Lay.setOnClickListener(this);
        mIssue1Btn.setOnClickListener(this);
        mIssue2Lay.setOnClickListener(this);
        mIssue2Btn.setOnClickListener(this);
        mIssue3Lay.setOnClickListener(this);
        mIssue3Btn.setOnClickListener(this);
        mIssue4Lay.setOnClickListener(this);
        mIssue4Btn.setOnClickListener(this);
        mSubmitFeedbackBtn.setOnClickListener(this);

        // The order must match mIssue below, so that issue1_btn pairs with the issue1 string.
        mIssueBtns = new Button[]{mIssue1Btn, mIssue2Btn, mIssue3Btn, mIssue4Btn};
        mIssue = new String[]{getString(R.string.issue1), getString(R.string.issue2), getString(R.string.issue3), getString(R.string.issue4)};
    }

    @Override
    public void onClickAt(View v) {
        switch (v.getId()) {
            case R.id.issue1_lay:
            case R.id.issue1_btn:
                // The row and its button both land in the same case, so tapping either one flips
                // the same button.
                mIssue1Btn.setSelected(!mIssue1Btn.isSelected());
                break;
            case R.id.issue2_lay:
            case R.id.issue2_btn:
                mIssue2Btn.setSelected(!mIssue2Btn.isSelected());
                break;
            case R.id.issue3_lay:
            case R.id.issue3_btn:
                mIssue3Btn.setSelected(!mIssue3Btn.isSelected());
                break;
            case R.id.issue4_lay:
            case R.id.issue4_btn:
                mIssue4Btn.setSelected(!mIssue4Btn.isSelected());
                break;
            case R.id.submit_feedback_btn:
                submitFeedback();
                break;
            default:
                break;
        }
    }

    public void submitFeedback() {
        // Each entry is a map with "num" and "issue". For example, issues 1 and 3 selected plus
        // the typed text "late" give [{num:1}, {num:3}, {num:5, issue:"late"}].
        List content = new ArrayList();

        for (int i = 0; i < mIssueBtns.length; i++) {
            Button button = mIssueBtns[i];
            if (button.isSelected()) {
                Map map = new HashMap();
                map.put("num", i + 1);
                map.put("issue", mIssue[i]);
                content.add(map);
            }
        }

        if (!StringUtils.isEmpty(mIssueEdit.getText().toString())) {
            Map map = new HashMap();
            // Free text always takes the number after the last preset, 4 + 1 = 5.
            map.put("num", mIssueBtns.length + 1);
            map.put("issue", mIssueEdit.getText().toString());
            content.add(map);
        }

        // When nothing is selected and the text is empty, it returns without a request or a
        // loading indicator.
        if (content.size() == 0) {
            return;
        }

        startLoading();
        RequestParams params = new RequestParams();
        params.put("content", content);

        // The order is sent only for a non-empty id, as a map holding just "_id".
        if (!StringUtils.isEmpty(mOrderId)) {
            Map map = new HashMap();
            map.put("_id", mOrderId);
            params.put("order", map);
        }

        HttpClient.post("/feedback", params, new TextHttpResponseHandler() {

            public void failure(int statusCode) {
                // When isFinished() returns true, the handler stops here without stopping loading
                // or touching views.
                if (isFinished()) {
                    return;
                }
                stopLoading();
                // A 401 deletes the stored "user_info" and presents the login screen instead of
                // showing an error toast.
                if (statusCode == 401) {
                    SharedPreferencesUtils.delete(getActivity(), "user_info");
                    LoginFragment loginFragment = new LoginFragment();
                    presentFragment(loginFragment);

                    if (mShowTabs) {
                        HomeActivity home = (HomeActivity) getActivity();
                        home.showTabHost(true, true);
                    }
                } else {
                    // Other codes show the hint with the code appended, for example "<hint>:500".
                    Toast.makeText(getActivity(), getString(R.string.query_err_hint) + ":" + statusCode, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                // Every failure, whatever the headers or throwable, is handled only by its status
                // code.
                failure(statusCode);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String s) {
                if (isFinished()) {
                    return;
                }
                stopLoading();
                Toast.makeText(getActivity(), getString(R.string.feedback_success), Toast.LENGTH_LONG).show();

                //隐藏键盘
                View view = getActivity().getWindow().peekDecorView();
                // peekDecorView can return null, so the keyboard is hidden only when a decor view
                // exists to supply a window token.
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // On success the screen leaves the same way as the back button, tab bar included.
                popFragment();

                if (mShowTabs) {
                    HomeActivity home = (HomeActivity) getActivity();
                    home.showTabHost(true, true);
                }
            }
        });
    }

}
