/*
 * Lists merchants near the device one page at a time and lets the user pick one. initView
 * registers this fragment's listener with the application's shared LocationClient and starts it; a
 * fix stops the client, stores the coordinates in mLat and mLng and calls queryNearMerchant.
 * Pull-to-refresh clears the list and starts the client again, while load-more goes through the
 * Handler to query again with the stored coordinates. queryNearMerchant appends parsed merchants
 * to mNearList, with isLoading and isLastPage gating new requests, and a tapped row is passed to
 * MerchantSwitchListener before the fragment is popped.
 */
package com.torlavio.di3xian.c.merchant.near;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.torlavio.di3xian.c.LocationApplication;
import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.base.support.v4.SwipeRefreshLayout;
import com.torlavio.di3xian.c.home.HomeActivity;
import com.torlavio.di3xian.c.merchant.MerchantBean;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class NearFragment extends BaseFragment {
    private static final String TAG = NearFragment.class.getName();

    @ViewInject(R.id.navigation_bar) private NavigationBar mNavigationBar;
    @ViewInject(R.id.refresh_lay)    private SwipeRefreshLayout mRefreshLay;
    @ViewInject(R.id.list_view)      private ListView mListView;
    public LocationClient mLocationClient;

    /**
     * True from the moment a request is sent until a callback clears it; while set,
     * queryNearMerchant sends nothing.
     */
    private boolean isLoading;
    /**
     * Set when the server answers 206; it blocks further loads until a refresh or onPause clears
     * it.
     */
    private boolean isLastPage;
    /**
     * After the first successful page this same list object is also the adapter's data, so
     * clearing it empties the view.
     */
    private List<MerchantBean> mNearList;
    private double mLat;
    private double mLng;

    private NearAdapter mNearAdapter;
    private MerchantSwitchListener merchantSwitchListener;

    /**
     * Load-more requests arrive here; the message carries nothing, and the query uses the last
     * stored coordinates. Returning false lets the Handler go on to its own handleMessage.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            queryNearMerchant(mLat, mLng);
            return false;
        }
    });

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Clearing the list resets the Range offset to 0, and isLastPage must be cleared or
            // queryNearMerchant would return at once; the actual query waits for the new location
            // fix.
            mNearList.clear();
            mNearAdapter.notifyDataSetChanged();
            isLastPage = false;
            mLocationClient.start();
        }
    };

    SwipeRefreshLayout.OnLoadListener loadListener = new SwipeRefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            // Queued rather than called directly, so the query runs from the handler's message
            // loop after this callback returns.
            handler.sendMessage(new Message());
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.near,container,false);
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

    private void initView(){

        LocationApplication myApplication = (LocationApplication) getActivity().getApplication();
        mLocationClient = myApplication.mLocationClient;
        // The fragment registers as location user and sets its listener before start() below, so
        // the first fix reaches it.
        myApplication.setLocationUser(LocationApplication.LOCATION_USER.near.name());
        myApplication.setNearLocationListener(new LocationApplication.NearLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                Log.i(TAG, "near location");
                // Stopping the client after each fix gives one query per start call, whether from
                // initView or from a refresh.
                mLocationClient.stop();
                mLat = bdLocation.getLatitude();
                mLng = bdLocation.getLongitude();
                queryNearMerchant(mLat, mLng);
            }
        });

        mLocationClient.start();

        isLastPage = false;
        mNearList = new ArrayList<MerchantBean>();

        int color = R.color.orange;
        mRefreshLay.setOnRefreshListener(refreshListener);
        mRefreshLay.setOnLoadListener(loadListener);
        mRefreshLay.setColor(color, color, color, color);

        mNearAdapter = new NearAdapter(getActivity());
        mListView.setAdapter(mNearAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter returns the MerchantBean at that position; the switch listener is
                // told before the fragment is popped, and the host, which must be a HomeActivity,
                // shows its tab host again.
                MerchantBean nearBean = (MerchantBean) mNearAdapter.getItem(i);
                Log.i(TAG, "switch merchant name:" + nearBean.getName());
                if (merchantSwitchListener != null) {
                    merchantSwitchListener.onSwitch(nearBean);
                }
                popFragment();
                HomeActivity home = (HomeActivity)getActivity();
                home.showTabHost(true, true);
            }
        });

        mNavigationBar.setButtonText(getString(R.string.merchant), getString(R.string.near), null);
        mNavigationBar.setButtonClickListener(new NavigationBar.NavigationClickListener() {
            @Override
            public void onRightClick() {
            }
            @Override
            public void onTitleClick() {
            }

            @Override
            public void onLeftClick() {
                // Back does the same pop and tab-host restore as picking a merchant, but without
                // notifying the switch listener.
                popFragment();
                HomeActivity home = (HomeActivity)getActivity();
                home.showTabHost(true, true);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing isLastPage here lets the next load or refresh query again after the fragment
        // comes back.
        isLastPage = false;
    }

    private void queryNearMerchant(double _lat, double _lng){

        // Both early returns turn off the refreshing and loading states themselves, since no
        // request callback will do it.
        if(isLoading){
            mRefreshLay.setRefreshing(false);
            mRefreshLay.setLoading(false);
            return;
        }

        if(isLastPage){
            mRefreshLay.setRefreshing(false);
            mRefreshLay.setLoading(false);
            return;
        }

        isLoading = true;

        // Latitude 30.5 and longitude 114.3 give "/merchants?lat=30.5&lng=114.3"; the Range header
        // carries the count already loaded, so with 20 merchants in the list it is "20", and after
        // a refresh it is "0".
        String url = "/merchants?lat=" + _lat + "&lng=" + _lng;
        Header headerRange = new BasicHeader("Range", String.valueOf(mNearList.size()));
        Header[] headers = {headerRange};

        HttpClient.get(url, headers, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (isFinished()) {
                    return;
                }
                String errMsg = getResources().getString(R.string.query_err_hint);
                Log.e(TAG, "3queryNearMerchant onFailure:" + errMsg + ", responseBody:" + responseString);
                mRefreshLay.setRefreshing(false);
                mRefreshLay.setLoading(false);

                // isLoading is cleared so a later refresh or load can try again.
                isLoading = false;
                Toast.makeText(getActivity(), getString(R.string.query_err_hint) + ":" + statusCode, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response){
                if (isFinished()) {
                    return;
                }
                mRefreshLay.setRefreshing(false);
                mRefreshLay.setLoading(false);
                // A JSON object rather than an array is treated as no merchants found; the status
                // code still updates isLastPage.
                isLastPage = statusCode==206;
                isLoading = false;
                Toast.makeText(getActivity(), getString(R.string.not_found_merchant), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray merchants) {
                if (isFinished()) {
                    return;
                }
                mRefreshLay.setRefreshing(false);
                mRefreshLay.setLoading(false);

                // A 206 marks this page as the last; an empty or null array then shows the
                // not-found toast and leaves the list unchanged.
                isLastPage = statusCode==206;
                isLoading = false;

                Log.i(TAG, "queryNearMerchant onSuccess:" + merchants);
                if(merchants == null || merchants.length()==0){
                    Toast.makeText(getActivity(), getString(R.string.not_found_merchant), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    for (int i = 0; i < merchants.length(); i++) {
                        JSONObject jsonMerchant = merchants.getJSONObject(i);
                        // A missing "location", "stats", "address", "_id", "name" or "avatar" key
                        // throws into the outer catch and ends the loop. Merchants added before it
                        // stay in mNearList and are still shown below.
                        JSONObject jsonLocation = jsonMerchant.getJSONObject("location");
                        JSONObject jsonStats = jsonMerchant.getJSONObject("stats");

                        // Joins the types array with " / ", so ["a","b","c"] becomes "a / b / c";
                        // an empty array gives an empty string.
                        String types = "";
                        for(int j=0; j<jsonStats.getJSONArray("types").length(); j++){
                            types += jsonStats.getJSONArray("types").getString(j);
                            if(j<jsonStats.getJSONArray("types").length()-1){
                                types += " / ";
                            }
                        }

                        // City, district and street are appended with no separator, each in its
                        // own try so a missing one is just left out; city "A" and street "C" with
                        // no district give "AC".
                        StringBuffer addressD = new StringBuffer();
                        JSONObject jsonAddress = jsonLocation.getJSONObject("address");
                        try {
                            String city = jsonAddress.getString("city");
                            addressD.append(city);
                        }catch (Exception e){}

                        try {
                            String district = jsonAddress.getString("district");
                            addressD.append(district);
                        }catch (Exception e){}

                        try {
                            String street = jsonAddress.getString("street");
                            addressD.append(street);
                        }catch (Exception e){}

                        // Only id, name, address, types and icon URL are set on the bean.
                        MerchantBean nearBean = new MerchantBean();
                        nearBean.setId(jsonMerchant.getString("_id"));
                        nearBean.setName(jsonMerchant.getString("name"));
                        nearBean.setAddress(addressD.toString());
                        nearBean.setTypes(types);
                        nearBean.setIconUrl(jsonMerchant.getString("avatar"));
                        mNearList.add(nearBean);
                    }
                } catch (Exception ex){
                    Log.e(TAG, "queryNearMerchant onSuccess exception:" + ex.toString());
                }
                // The same mNearList is passed every time, so earlier pages stay and new merchants
                // follow them.
                mNearAdapter.setListData(mNearList);
                mNearAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Set by the caller before a row is tapped; with none set, a tap only pops the fragment and
     * restores the tab host.
     */
    public void setMerchantSwitchListener(MerchantSwitchListener listener) {
        merchantSwitchListener = listener;
    }

    public interface MerchantSwitchListener{
        void onSwitch(MerchantBean merchant);
    }
}
