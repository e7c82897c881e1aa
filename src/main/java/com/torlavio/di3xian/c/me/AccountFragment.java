/*
 * Shows the wallet balance, fetched when the fragment's activity is created, and opens the
 * transaction history screen. queryWallet reads a numeric balance from GET /merchant/wallet into
 * an AccountBean and formats it. A 401 clears the stored user info and presents the login fragment
 * with the tab bar hidden; other failures show a toast with the status code. The back button pops
 * this fragment and slides the tab bar back in, so the host must be a HomeActivity.
 */
package com.torlavio.di3xian.c.me;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.home.HomeActivity;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;
import com.torlavio.di3xian.c.welcome.LoginFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class AccountFragment extends BaseFragment {
	private static final String TAG = AccountFragment.class.getName();
	
	@ViewInject(R.id.navigation_bar) private NavigationBar mNavigationBar;
	@ViewInject(R.id.bank_balance_money_tv) private TextView mBankMoney;
	@ViewInject(R.id.account_history_lay) private RelativeLayout mAccountHistoryLay;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bankcard_fragment, container, false);
		ViewUtils.inject(this, view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		queryWallet();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	private void initView() {
		mNavigationBar.setButtonText(getActivity().getResources().getString(R.string.me), getActivity().getResources().getString(R.string.wallet), null);
		mNavigationBar.setButtonClickListener(new NavigationBar.NavigationClickListener() {
			@Override
			public void onTitleClick() {
			}
			@Override
			public void onRightClick() {
			}
			@Override
			public void onLeftClick() {
				popFragment();
				// The cast requires the hosting activity to be a HomeActivity.
				HomeActivity home = (HomeActivity) getActivity();
				home.showTabHost(true,true);
			}
		});
		mAccountHistoryLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The history screen is pushed on top, and its back button pops back to this one.
				pushFragment(new AccountHistoryFragment());
			}
		});
	}
	
	private void queryWallet(){
		HttpClient.get("/merchant/wallet", new JsonHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				stopLoading();
				Log.w("JsonHttpResponseHandler", "onSuccess:" + response);
				try {
					AccountBean accountBean = new AccountBean();
					// A missing or non-numeric balance throws and is only logged, leaving the
					// previous balance text on screen.
					accountBean.setAccountMoney(response.getDouble("balance"));
					updateView(accountBean);
				} catch (Exception e) {
					Log.e(TAG, "query transaction onSuccess exception:");
					e.printStackTrace();
				}
			}
		
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// When isFinished reports true, the handler returns before touching the activity
				// or showing anything.
				if (isFinished()) {
					return;
				}
				stopLoading();
				Log.w("JsonHttpResponseHandler", "onFailure:", throwable);
				// A 401 means the server rejected the credentials: deleting user info makes the
				// tab listener's check see a logged-out user, and the tab bar is hidden at once,
				// without animation, under the login screen.
				if (statusCode == 401) {
					SharedPreferencesUtils.delete(getActivity(), "user_info");
					LoginFragment fragment = new LoginFragment();
					presentFragment(fragment);
					HomeActivity home = (HomeActivity) getActivity();
					home.showTabHost(false,false);
				} else {
					Toast.makeText(getActivity(), getString(R.string.query_err_hint) + ":" + statusCode, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void updateView(AccountBean accountBean){
		// Example: a balance of 12.5 is shown as ¥12.50; %.2f rounds to two decimals in the
		// default locale.
		mBankMoney.setText("¥" + String.format("%.2f", accountBean.getAccountMoney()));
	}

}
