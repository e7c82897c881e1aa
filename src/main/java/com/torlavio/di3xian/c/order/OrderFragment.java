/*
 * Shows the user's paid and unpaid orders in a paged list with pull-to-refresh. onActivityCreated
 * wires the refresh layout and navigation bar, attaches an OrderAdapter, and loads the first page
 * only when stored user info exists. Refresh and load-more both post a message to handler, which
 * calls queryOrder. queryOrder uses isLoading and isLastPage to drop overlapping or exhausted
 * requests, and sends the count of orders already held as the Range header. It appends parsed
 * OrderBeans to mOrderBeanList and hands that same list to the adapter, and on a 401 it clears
 * user info and presents the login screen.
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
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderFragment extends BaseFragment {
    private final static String TAG = OrderFragment.class.getName();
    /**
     * The injected views are filled by ViewUtils.inject in onCreateView and are null before that.
     */
    @ViewInject(R.id.refresh_lay)
    private SwipeRefreshLayout mRefreshLay;
    @ViewInject(R.id.navigation_bar)
    private NavigationBar mNavigationBar;
    @ViewInject(R.id.list_view)
    private ListView mListGrid;

    private OrderAdapter mOrderAdapter;
    /**
     * Accumulates every page loaded so far. Its size is the Range offset, and the adapter holds
     * this same list object.
     */
    private List<OrderBean> mOrderBeanList;

    /**
     * Set when a request goes out and cleared on any response, so refresh or load triggers that
     * arrive meanwhile are dropped.
     */
    private boolean isLoading;
    /**
     * Set by a 206 response and cleared by refresh or pause; while it is set, load requests only
     * show a last-page toast.
     */
    private boolean isLastPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.order_fragment, container, false);
        ViewUtils.inject(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();

        mOrderAdapter = new OrderAdapter(getActivity());
        mListGrid.setAdapter(mOrderAdapter);

        // Orders are queried up front only when a user_info entry is stored.
        String userInfo = SharedPreferencesUtils.get(getActivity(), "user_info");
        if(!StringUtils.isEmpty(userInfo)){
            queryOrder();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing isLastPage on pause lets load-more ask the server again after the user returns.
        isLastPage = false;
    }

    private void initView() {
        // The same color resource is passed for all four refresh colors.
        int offset = R.color.orange;
        mRefreshLay.setOnRefreshListener(refreshListener);
        mRefreshLay.setOnLoadListener(loadListener);
        mRefreshLay.setColor(offset, offset, offset, offset);

        mNavigationBar.setButtonText(null, getString(R.string.order), getString(R.string.history));
        mNavigationBar.setButtonClickListener(new NavigationBar.NavigationClickListener() {
            @Override
            public void onRightClick() {
                toOrderHistory();
            }

            @Override
            public void onTitleClick() {
            }

            @Override
            public void onLeftClick() {
            }
        });

        // The list is created here, before any refresh or load callback can use it.
        mOrderBeanList = new ArrayList<>();
    }

    /**
     * Every message, whatever its content, triggers queryOrder. Returning false lets the Handler
     * also run its own handleMessage.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            queryOrder();

            return false;
        }
    });

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Clearing the list resets the Range offset to 0, so the next query fetches the first
            // page again.
            mOrderBeanList.clear();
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

    private void queryOrder(){
        // A request is already in flight: both spinners are stopped and this trigger is ignored.
        if(isLoading){
            mRefreshLay.setRefreshing(false);
            mRefreshLay.setLoading(false);
            return;
        }

        if(isLastPage){
            mRefreshLay.setRefreshing(false);
            mRefreshLay.setLoading(false);

            Toast.makeText(getActivity(), getString(R.string.last_page), Toast.LENGTH_SHORT).show();
            return;
        }else{
            isLoading = true;
        }

        // Range carries only the number of orders already held; for example, it is 20 once 20
        // orders are loaded, so the server returns what follows them.
        Header range = new BasicHeader("Range", String.valueOf(mOrderBeanList.size()));
        Header[] headers = {range};
        HttpClient.get("/orders?status=paid,non-payment", headers, new JsonHttpResponseHandler() {

            public void failure(int statusCode){
                mRefreshLay.setRefreshing(false);
                mRefreshLay.setLoading(false);
                isLoading = false;

                // A 401 means the stored login is no longer accepted: user info is deleted and the
                // login fragment is presented.
                if (statusCode == HttpStatus.SC_UNAUTHORIZED){
                    //if token has expired, then redirect to login view;
                    SharedPreferencesUtils.delete(getActivity(), "user_info");
                    LoginFragment loginFragment = new LoginFragment();
                    presentFragment(loginFragment);
                    // This cast assumes the hosting activity is HomeActivity.
                    HomeActivity home = (HomeActivity) getActivity();
                    home.showTabHost(false,false );

                } else {
                    Toast.makeText(getActivity(), getString(R.string.query_err_hint) + ":" + statusCode, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                failure(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                failure(statusCode);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                mRefreshLay.setRefreshing(false);
                mRefreshLay.setLoading(false);

                try {
                    // a 206 response is treated as the last page
                    isLastPage = (statusCode == HttpStatus.SC_PARTIAL_CONTENT) ? true : false;
                    isLoading = false;

                    Log.i(TAG, "queryOrder onSuccess:" + response);
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject item = response.getJSONObject(i);
                        OrderBean orderBean = new OrderBean();

                        // Every field is read with a throwing getter. An item missing any of them
                        // ends the loop, and the items parsed before it stay in the list.
                        orderBean.setTime(item.getString("create_at"));
                        orderBean.setDetail(item.getJSONArray("foods"));
                        orderBean.setOrderCode(item.getString("code"));
                        orderBean.setStatus(item.getString("status"));
                        orderBean.setBook(item.getBoolean("hasBook"));
                        orderBean.setPayType(item.getString("payType"));
                        orderBean.setId(item.getString("_id"));
                        orderBean.setDeliverTime(item.getString("deliver_time"));
                        orderBean.setPrice(item.getDouble("price"));
                        orderBean.setMerchant(item.getJSONObject("merchant"));

                        mOrderBeanList.add(orderBean);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "queryOrder onSuccess exception:" + e.getMessage());
                }
                // The adapter gets the same list object each time, so newly appended pages appear
                // after this notify.
                mOrderAdapter.setListData(mOrderBeanList);
                mOrderAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Hides the tab host before pushing the history screen on top.
     */
    private void toOrderHistory(){
        ((HomeActivity)getActivity()).showTabHost(false, true);
        OrderHistoryFragment historyFragment = new OrderHistoryFragment();
        pushFragment(historyFragment);
    }
}
