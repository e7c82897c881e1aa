/*
 * Shows the user's completed orders in a pull-to-load list, fetching them page by page from
 * /orders and appending each page to one growing list that is handed to OrderHistoryAdapter.
 * Loading starts in fragmentDidLoad and continues whenever the SwipeRefreshLayout reports a pull
 * from the end, which posts a message to the handler that calls queryOrderHistoryList. Two flags
 * guard that query: isLoading blocks overlapping requests and isLastPage stops paging once the
 * server answers 206. Tapping a row's feedback button pushes a FeedbackFragment for that order's
 * id, and a 401 reply clears the stored user info and presents the login screen.
 */
package com.torlavio.di3xian.c.order;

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
import com.torlavio.di3xian.c.me.FeedbackFragment;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;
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

public class OrderHistoryFragment extends BaseFragment {

    private static final String TAG = OrderHistoryFragment.class.getName();
    private OrderHistoryAdapter mOrderHistoryAdapter;
    /**
     * True from sending a request until one of its callbacks runs, so a second pull cannot request
     * the same offset twice.
     */
    private boolean isLoading;
    /**
     * Set from the status code of each successful reply; once it is true, further pulls only show
     * the last-page toast.
     */
    private boolean isLastPage;
    /**
     * Every order fetched so far. Its size is the offset for the next request, and the adapter is
     * given this same instance.
     */
    private List<OrderBean> mOrderHistoryList;
    @ViewInject(R.id.list_view)
    private ListView mListView;
    @ViewInject(R.id.refresh_lay)
    private SwipeRefreshLayout mRefreshLay;
    @ViewInject(R.id.navigation_bar)
    private NavigationBar mNavigationBar;

    /**
     * Runs the query for each posted message; returning false also lets the Handler's own
     * handleMessage run.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            queryOrderHistoryList();
            return false;
        }
    });

    SwipeRefreshLayout.OnLoadListener loadListener = new SwipeRefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            // Posting defers the query to a later pass of the main looper instead of running it
            // inside the layout's callback.
            handler.sendMessage(new Message());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.order_history_fragment, container, false);
        ViewUtils.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        initView();
        // Created after initView, so the injected views and the order list already exist when the
        // adapter is attached.
        mOrderHistoryAdapter = new OrderHistoryAdapter(getActivity());
        mOrderHistoryAdapter.setFeedbackListener(new OrderHistoryAdapter.FeedbackListener() {
            @Override
            public void onFeedback(OrderBean orderBean) {
                Bundle bundle = new Bundle();
                // FeedbackFragment receives the order's server id under the key orderId.
                bundle.putString("orderId", orderBean.getId());
                FeedbackFragment feedbackFragment = new FeedbackFragment();
                feedbackFragment.setShowTabs(false);
                feedbackFragment.setArguments(bundle);
                pushFragment(feedbackFragment);
            }
        });

        mListView.setAdapter(mOrderHistoryAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void fragmentDidLoad() {
        queryOrderHistoryList();
    }

    private void initView() {
        mNavigationBar.setButtonText(getString(R.string.order), getString(R.string.order_history), null);
        mNavigationBar.setButtonClickListener(new NavigationBar.NavigationClickListener() {
            @Override
            public void onLeftClick() {
                // Back pops this screen and shows the home tab host again.
                popFragment();
                HomeActivity home = (HomeActivity) getActivity();
                home.showTabHost(true, true);
            }

            @Override
            public void onRightClick() {

            }

            @Override
            public void onTitleClick() {

            }
        });
        // The same colour resource id is passed for all four colour slots of the refresh
        // indicator.
        int color = R.color.orange;
        mRefreshLay.setOnLoadListener(loadListener);
        mRefreshLay.setColor(color, color, color, color);
        // Only a pull from the end of the list triggers loading, which suits paging that only
        // appends.
        mRefreshLay.setMode(SwipeRefreshLayout.Mode.PULL_FROM_END);
        // queryOrderHistoryList reads this list's size, so it must exist before the first query.
        mOrderHistoryList = new ArrayList<>();
    }

    private void queryOrderHistoryList() {
        // A pull during a running request just dismisses the spinners and returns, leaving that
        // request to deliver its page.
        if (isLoading) {
            mRefreshLay.setRefreshing(false);
            mRefreshLay.setLoading(false);
            return;
        }

        if (isLastPage) {
            mRefreshLay.setRefreshing(false);
            mRefreshLay.setLoading(false);
            Toast.makeText(getActivity(), getString(R.string.last_page), Toast.LENGTH_SHORT).show();
            return;
        } else {
            isLoading = true;
            // The Range header sends the number of orders already held as the offset: with 20
            // loaded, the next request sends Range: 20.
            Header rangeHeader = new BasicHeader("Range", String.valueOf(mOrderHistoryList.size()));
            Header headers[] = new Header[] { rangeHeader };
            HttpClient.get("/orders?status=complete", headers, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    isLoading = false;
                    mRefreshLay.setLoading(false);
                    // On 401 the saved user info is deleted, the login screen is presented and the
                    // tab host is hidden.
                    if (statusCode == 401) {
                        SharedPreferencesUtils.delete(getActivity(), "user_info");
                        LoginFragment loginFragment = new LoginFragment();
                        presentFragment(loginFragment);
                        HomeActivity home = (HomeActivity) getActivity();
                        home.showTabHost(false, false);
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.query_err_hint) + ":" + statusCode,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // JSON error bodies go through the same handling as text ones; a null body
                    // becomes the string "null".
                    onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                    Log.i(TAG, "queryOrderDetailList onSuccess:" + jsonArray);
                    isLoading = false;
                    try {
                        // A 206 reply marks the final page; any other success code leaves paging
                        // open.
                        isLastPage = statusCode == 206;
                        mRefreshLay.setLoading(false);
                        // Each order must carry foods, create_at, code, price and _id. A missing
                        // field throws out of the loop, so orders already added from this page
                        // stay in the list but the adapter is not notified.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            OrderBean orderHistoryBean = new OrderBean();
                            orderHistoryBean.setDetail(jsonObject.getJSONArray("foods"));
                            orderHistoryBean.setTime(jsonObject.getString("create_at"));
                            orderHistoryBean.setOrderCode(jsonObject.getString("code"));
                            orderHistoryBean.setPrice(jsonObject.getDouble("price"));
                            orderHistoryBean.setId(jsonObject.getString("_id"));
                            mOrderHistoryList.add(orderHistoryBean);
                        }
                        // The same list instance is passed again, and notifying redraws the list
                        // with the appended page.
                        mOrderHistoryAdapter.setListData(mOrderHistoryList);
                        mOrderHistoryAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e(TAG, "queryOrderDetailList onSuccess exception:" + e.getMessage());
                    }
                }
            });
        }
    }
}
