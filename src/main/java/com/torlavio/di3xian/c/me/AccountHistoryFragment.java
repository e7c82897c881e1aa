/*
 * Lists the wallet's transactions from GET /merchant/transaction, which must answer with a JSON
 * array. The create_at and money fields of each element become an AccountHistoryBean marked "in",
 * and the new list replaces the adapter's data before a refresh. A loading indicator starts before
 * the request and stops in both the success and the failure handler. The back button pops back to
 * the wallet screen.
 */
package com.torlavio.di3xian.c.me;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountHistoryFragment  extends BaseFragment {
    private static final String TAG = AccountHistoryFragment.class.getName();

	@ViewInject(R.id.navigation_bar) private NavigationBar mNavigationBar;
	@ViewInject(R.id.list_view) private ListView mListView;
	
	/**
	 * Created in initView and used by the request handlers, so initView must run before
	 * queryHistory, as onActivityCreated orders them.
	 */
	private AccountHistoryAdapter mAccountHistoryAdapter = null;
	private List<AccountHistoryBean> mHistoryList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_history_fragmement, container,false);
		ViewUtils.inject(this, view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		queryHistory();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	public void initView(){
		mAccountHistoryAdapter = new AccountHistoryAdapter(getActivity());
		mListView.setAdapter(mAccountHistoryAdapter);
		mNavigationBar.setButtonText(getString(R.string.wallet),getString(R.string.account_detail), null);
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
			}
		});
	}

	public void queryHistory() {
		startLoading();
		HttpClient.get("/merchant/transaction", new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				stopLoading();
				Log.w("JsonHttpResponseHandler", "onSuccess:" + response);
				try {
					// A new list is built on each success, so a repeated query replaces the rows
					// instead of appending; an empty array gives an empty list.
					mHistoryList = new ArrayList<AccountHistoryBean>();
					int len = response.length();
					for (int i=0;i<len;i++){
						JSONObject jsonObject = response.getJSONObject(i);
						AccountHistoryBean accountHistoryBean = new AccountHistoryBean();
						accountHistoryBean.setDate(jsonObject.getString("create_at"));
						accountHistoryBean.setPrice(jsonObject.getDouble("money"));
						// Every entry is tagged "in", so the adapter draws each row as a black
						// amount with a plus sign.
						accountHistoryBean.setType("in");
						mHistoryList.add(accountHistoryBean);
					}
					mAccountHistoryAdapter.setListData(mHistoryList);
					mAccountHistoryAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					Log.e(TAG, "query transaction onSuccess exception:");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				stopLoading();
				Log.w("JsonHttpResponseHandler", "onFailure:", throwable);
				// Every failure, whatever the status code, shows the same toast, without the code.
				Toast.makeText(getActivity(), getString(R.string.query_err_hint), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
