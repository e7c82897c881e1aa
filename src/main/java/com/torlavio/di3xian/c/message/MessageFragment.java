/*
 * Shows the signed-in user's messages in a paged list with pull-to-refresh and load-more. Both
 * gestures post an empty Message to handler, whose callback calls queryMessage; a refresh first
 * clears the loaded list and the last-page flag. queryMessage asks for /messages/ plus the user id
 * with a Range header holding the count already loaded, appends each parsed entry to
 * mMessageBeanList and hands that same list to MessageAdapter. isLoading blocks a second request
 * while one is pending, a 206 reply sets isLastPage and stops further loads, and a 401 reply drops
 * the stored login and opens LoginFragment.
 */
package com.torlavio.di3xian.c.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.base.support.v4.SwipeRefreshLayout;
import com.torlavio.di3xian.c.home.HomeActivity;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;
import com.torlavio.di3xian.c.utils.StringUtils;
import com.torlavio.di3xian.c.welcome.LoginFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageFragment extends BaseFragment {
	private static final String TAG = MessageFragment.class.getName();
	@ViewInject(R.id.refresh_lay)
	private SwipeRefreshLayout mRefreshLay;
	@ViewInject(R.id.navigation_bar)
	private NavigationBar mNavigationBar;
	@ViewInject(R.id.list_view)
	private ListView mListView;

	/**
	 * Set from the status of each successful reply; cleared by refresh, initView and onPause.
	 */
	private boolean isLastPage;
	/**
	 * Set before a request starts and cleared in both the success and the failure paths.
	 */
	private boolean isLoading;	
	private MessageAdapter mMessageAdapter;
	private List<MessageBean> mMessageBeanList;

	/**
	 * A Handler built without a Looper binds to the thread that creates the fragment, and
	 * queryMessage runs there. Returning false lets Handler's own handleMessage run too.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			queryMessage();
			return false;
		}
	});
	
	SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {;
		@Override
		public void onRefresh() {
			// With the list empty, the next Range header is "0", so the reply fills the list from
			// the start.
			mMessageBeanList.clear();
			isLastPage = false;
			handler.sendMessage(new Message());
		}
	};
	
	SwipeRefreshLayout.OnLoadListener loadListener = new SwipeRefreshLayout.OnLoadListener() {
		@Override
		public void onLoad() {
			handler.sendMessage(new Message());
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);	
		View view = inflater.inflate(R.layout.message_fragment, container, false);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();

		// Skips the first load when no user info is stored; a refresh gesture still queries.
		String userInfo = SharedPreferencesUtils.get(getActivity(), "user_info");
		if (!StringUtils.isEmpty(userInfo)) {
		    queryMessage();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
		
	private void initView() {
		int color = R.color.orange;
		mRefreshLay.setOnRefreshListener(refreshListener);
		mRefreshLay.setOnLoadListener(loadListener);
		mRefreshLay.setColor(color, color, color, color);

		mNavigationBar.setButtonText(null, getString(R.string.message), null);
		
		this.isLastPage = false;
		mMessageAdapter = new MessageAdapter(getActivity().getApplicationContext());
		mListView.setAdapter(mMessageAdapter);
		mMessageBeanList = new ArrayList<MessageBean>();
	}

	@Override
	public void onPause() {
		super.onPause();		
		// Clearing the flag on pause lets a load after the fragment resumes request again.
		this.isLastPage = false;
	}

	public void queryMessage() {
		if (isLoading) {
			// Both early returns stop the spinners so that the gesture's indicator does not keep
			// spinning.
			mRefreshLay.setRefreshing(false);
			mRefreshLay.setLoading(false);
			return;
		}		
		
		if (isLastPage) {
			mRefreshLay.setRefreshing(false);
			mRefreshLay.setLoading(false);			
			Toast.makeText(getActivity(), getString(R.string.last_page), Toast.LENGTH_SHORT).show();
			return;
		}
		
		isLoading = true;
		final String url = "/messages/" + SharedPreferencesUtils.getUserId(getActivity());
		// With 20 messages loaded the request carries "Range: 20", so the server gets the offset
		// of the next page.
		Header range = new BasicHeader("Range", String.valueOf(mMessageBeanList.size()));
		Header[] headers = { range };
		HttpClient.get(url, headers, new JsonHttpResponseHandler() {
		    // Shared by both onFailure overloads, one for a JSON error body and one for a
		    // plain-text body.
		    public void failure(int statusCode) {
		        isLoading = false;
                mRefreshLay.setRefreshing(false);
                mRefreshLay.setLoading(false);
		        // 401 deletes user_info, presents LoginFragment and hides the tab host. The cast
		        // requires the fragment to be hosted by HomeActivity.
		        if(statusCode==401){
	                SharedPreferencesUtils.delete(getActivity(), "user_info");
                    LoginFragment loginFragment = new LoginFragment();
                    presentFragment(loginFragment);
                    HomeActivity home = (HomeActivity)getActivity();
                    home.showTabHost(false, false);		            
		        }else{		            
    		        Toast.makeText(getActivity(),
    		                getString(R.string.query_err_hint) + ":" + statusCode,
    		                Toast.LENGTH_SHORT).show();
		        }
		    };
		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
		        failure(statusCode);
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
		        failure(statusCode);
		    }

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
	            isLoading = false;
	            // Here a 206 marks the last page; any other success status leaves more to load.
	            isLastPage = statusCode == 206 ? true : false;
			    mRefreshLay.setRefreshing(false);
                mRefreshLay.setLoading(false);
                                
			    Log.i(TAG, "queryMessage onSuccess:" + response);

				// An entry missing the content object or any of the string fields throws
				// JSONException, is logged and skipped, while the other entries are still
				// appended.
				for (int i = 0; i < response.length(); i++) {
					try {
						JSONObject jsonObject = response.getJSONObject(i);
						MessageBean messageBean = new MessageBean();
						JSONObject obj = jsonObject.getJSONObject("content");
						messageBean.setContent(obj);
						messageBean.setId(jsonObject.getString("_id"));	
						messageBean.setTime(jsonObject.getString("create_at"));
						messageBean.setTitle(jsonObject.getString("title"));
						messageBean.setType(jsonObject.getString("type"));

						mMessageBeanList.add(messageBean);
					} catch (Exception e) {
					    Log.e(TAG, "set message bean exception:" + e.getMessage());
					}
				}

				// The adapter gets the same list object, so a later clear in onRefresh also
				// empties the adapter's data.
				mMessageAdapter.setListData(mMessageBeanList);
				mMessageAdapter.notifyDataSetChanged();
			}
		});
	}

}
