/*
 * Shows one merchant's menu. The merchant is found by an id cached through DataCache or, when no
 * id is cached, by starting the shared location client and querying merchants near the first fix.
 * queryMerchant keeps the JSON reply in mQueryJsonResult, caches the merchant id for later
 * launches and calls showResult. showResult rebuilds the category buttons and one ListView per
 * category for the current segment: 0 for delivery, 1 for booking. Tapping a food adds it to the
 * ShoppingBar; tapping the bar passes the cart to PaymentFragment, or opens login when no user
 * info is stored.
 */
package com.torlavio.di3xian.c.merchant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.torlavio.di3xian.c.LocationApplication;
import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.base.ScrollView;
import com.torlavio.di3xian.c.base.ScrollViewListener;
import com.torlavio.di3xian.c.home.HomeActivity;
import com.torlavio.di3xian.c.merchant.food.FoodAdapter;
import com.torlavio.di3xian.c.merchant.food.FoodBean;
import com.torlavio.di3xian.c.merchant.food.FoodDetailFragment;
import com.torlavio.di3xian.c.merchant.near.NearFragment;
import com.torlavio.di3xian.c.merchant.pay.PaymentFragment;
import com.torlavio.di3xian.c.merchant.pay.ShoppingBar;
import com.torlavio.di3xian.c.utils.DataCache;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.torlavio.di3xian.c.utils.ProjectConfig;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;
import com.torlavio.di3xian.c.utils.StringUtils;
import com.torlavio.di3xian.c.utils.WebImage;
import com.torlavio.di3xian.c.wallet.WalletFragment;
import com.torlavio.di3xian.c.welcome.LoginFragment;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class MerchantFragment extends BaseFragment {
    private static final String TAG = MerchantFragment.class.getName();
    /**
     * Used only in showResult to turn the whole reply into nested untyped Maps, where Gson gives
     * every JSON number as a Double; this is why the numeric fields there are cast to Double.
     */
    private Gson mGson = new Gson(); //json工具类

    @ViewInject(R.id.navigation_bar) private NavigationBar mNavigationBar;

    //商家信息
    @ViewInject(R.id.merchant_info_lay) private RelativeLayout mMerchantInfoLay;
    @ViewInject(R.id.merchant_icon_iv) private ImageView mMerchantIconIv;
    @ViewInject(R.id.merchant_name_tv) private TextView mMerchantNameTv;
    @ViewInject(R.id.merchant_address_tv) private TextView mMerchantAddressTv;

    //商家离附近没有数据View
    @ViewInject(R.id.merchant_not_result_lay) private LinearLayout mMerchantNotResultLay;
    @ViewInject(R.id.merchant_not_result_img) private ImageView mMerchantNotResultImg;

    //商家外卖+订餐view
    @ViewInject(R.id.merchant_result_lay) private LinearLayout mMerchantResultLay;
    @ViewInject(R.id.food_segment_lay) private LinearLayout mFoodSegment;                  //分段：菜肴
    @ViewInject(R.id.food_segment_scroll) private HorizontalScrollView mFoodSegmentScroll; //分段：菜肴
    @ViewInject(R.id.list_view_scroll) private ScrollView mListViewScroll;                 //分段：列表
    @ViewInject(R.id.list_view_root) private FrameLayout mListViewRootLay;                 //分段：列表的父类
    @ViewInject(R.id.list_view_container) private LinearLayout mListViewContainer;
    @ViewInject(R.id.shopping_bar) private ShoppingBar mShoppingBar;
    
    //变量
    private int mSegmentIndex = 0;        //记录上次点击
    /**
     * True only while segment 1 is selected. It picks the sale price over the original price for
     * each FoodBean and picks the "book" inform text. It also goes to PaymentFragment.
     */
    private boolean mBook;                //是否预定
    /**
     * Kept across onCreateView calls so the built menu survives the fragment being shown again;
     * isCacheRootView is true only on the call that inflated it.
     */
    private View mMerchantView;           //缓存的根view
    private boolean isCacheRootView = false;//是否缓存根view
    /**
     * Last successful reply; noResult sets it to null, and then segment clicks and showResult do
     * nothing until a later query succeeds.
     */
    private JSONObject mQueryJsonResult;  //查询结果缓存
    private double mLat;                  //定位纬度
    private double mLng;                  //定位经度
    private String mBookInfo;             //预定提示
    private String mDeliverInfo;          //送货提示
    private boolean mDeliverStatus;       //送货状态
    private MerchantBean mMerchantBean;   //缓存商家信息
    private ResumeReceiver mResumeReceiver; //系统弹出框处理的广播回调
    private LoginReceiver mLoginReceiver; //用户未登录的广播回调
    /**
     * Taken from LocationApplication. queryLogic starts it, and each listener stops it on the
     * first fix, so one start gives one nearby query.
     */
    public LocationClient mLocationClient; //定位客户端

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        //注册找不到商家弹出框的回调
        if(mResumeReceiver==null){
            mResumeReceiver = new ResumeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torlavio.di3xian.resume");
            activity.registerReceiver(mResumeReceiver, filter);
        }
        
        //注册用户没有登录的回调
        String userInfo = SharedPreferencesUtils.get(getActivity(), "user_info");
        if(mLoginReceiver==null&&StringUtils.isEmpty(userInfo)){
            mLoginReceiver = new LoginReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torlavio.di3xian.login");
            activity.registerReceiver(mLoginReceiver, filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate only the first time; later calls reuse the same tree with its lists and
        // listeners already built.
        if(mMerchantView==null){
            mMerchantView = inflater.inflate(R.layout.merchant, container, false);
            isCacheRootView = true;
        }else{
            isCacheRootView = false;
        }
        
        //移除其他父类view
        ViewGroup parent = (ViewGroup)mMerchantView.getParent();
        if(parent!=null){
            parent.removeView(mMerchantView);
        }
        
        // Runs on every call so the @ViewInject fields point into the cached tree.
        ViewUtils.inject(this, mMerchantView);
        return mMerchantView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView runs only after a fresh inflation; running it again would re-add listeners and
        // restart the query.
        if(isCacheRootView){
            initView();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onResume() {
        super.onResume();

        LocationApplication application = (LocationApplication)getActivity().getApplication();
        mLocationClient = application.mLocationClient;
        application.setLocationUser(LocationApplication.LOCATION_USER.merchant.name());
        application.setMerchantLocationListener(new LocationApplication.MerchantLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                Log.i(TAG, "onResume merchant location");
                mLocationClient.stop();
                //赋值
                mLat = location.getLatitude();
                mLng = location.getLongitude();
                //query
                queryMerchantByNear(mLat, mLng);
            }
        });
    }
    
    /**
     * Unregisters only the receivers this instance created, from the hosting activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mResumeReceiver!=null){
            getActivity().unregisterReceiver(mResumeReceiver);
        }
        if(mLoginReceiver!=null){
            getActivity().unregisterReceiver(mLoginReceiver);
        }
    }

    @Override
    public void fragmentDidLoad() {

    }
    
    private void initView(){
        // Wires the navigation bar, segments, paged scroll and cart, then installs the location
        // listener. queryLogic comes last so the listener is in place before the client can start
        // and report a fix.
        mFoodSegmentScroll.setHorizontalScrollBarEnabled(false);
        mListViewScroll.setOnScrollViewListener(new ScrollViewListener() {
            @Override
            public void onPageChangeListener(int pageIndex) {
                for (int index=0; index< mFoodSegment.getChildCount();index++){
                    Button view = (Button)mFoodSegment.getChildAt(index);
                    int vIndex = (Integer)view.getTag();
                    if(vIndex==pageIndex){
                        view.setSelected(true);
                    }else{
                        view.setSelected(false);
                    }
                }
            }
        });
        
        mNavigationBar.setButtonText(getString(R.string.wallet), getString(R.string.merchant), getString(R.string.switch_merchant));
        mNavigationBar.useSegment(true);
        mNavigationBar.setButtonClickListener(new NavigationBar.NavigationClickListener() {
            @Override public void onTitleClick() {}
            @Override
            public void onRightClick() {
                NearFragment nearFragment = new NearFragment();
                nearFragment.setMerchantSwitchListener(new NearFragment.MerchantSwitchListener() {
                    @Override
                    public void onSwitch(final MerchantBean merchantBean) {
                        queryMerchantById(merchantBean.getId());
                    }
                });
                pushFragment(nearFragment);
                //navigation
                ((HomeActivity)getActivity()).showTabHost(false, true);
            }
            @Override
            public void onLeftClick() {
                String userInfo = SharedPreferencesUtils.get(getActivity(), "user_info");
                if(StringUtils.isEmpty(userInfo)){
                    LoginFragment loginFragment = new LoginFragment();
                    presentFragment(loginFragment);
                }else{
                    WalletFragment wallet = new WalletFragment();
                    presentFragment(wallet);
                }
                //navigation
                HomeActivity activity = (HomeActivity)getActivity();
                activity.showTabHost(false, false);
            }
        });
        
        mNavigationBar.setSegmentListener(new NavigationBar.SegmentListener() {
            @Override
            public void onSegmentClick(int segmentIndex) {
                // Ignored when the same segment is tapped again or when there is no data. The cart
                // is emptied because FoodBean prices depend on the segment: sale price in booking,
                // original price in delivery.
                if(mSegmentIndex!=segmentIndex && mQueryJsonResult!=null){
                    mSegmentIndex = segmentIndex;
                    mBook = segmentIndex == 1;
                    //控件初始化
                    mShoppingBar.clear();
                    mListViewScroll.scrollToPage(0 ,false);
                    //有数据则展示
                    showResult();
                }
            }
        });
        
        mShoppingBar.setOnClickListener(this);
        
        int width = (int)(ProjectConfig.screenDensity*60);
        
        //query logic
        LocationApplication application = (LocationApplication)getActivity().getApplication();
        mLocationClient = application.mLocationClient;
        application.setLocationUser(LocationApplication.LOCATION_USER.merchant.name());
        application.setMerchantLocationListener(new LocationApplication.MerchantLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                Log.i(TAG, "merchant location");
                mLocationClient.stop();
                //赋值
                mLat = location.getLatitude();
                mLng = location.getLongitude();
                //query
                queryMerchantByNear(mLat, mLng);
            }
        });
        
        queryLogic();
    }
    
    @Override
    protected void onClickAt(View v) {
        if(v instanceof Button){
            Button button = (Button)v;
            // The tag is the category index, which is also the page index of that category's list.
            int tag = (Integer)button.getTag();
            mListViewScroll.scrollToPage(tag, false);
            for (int index=0; index< mFoodSegment.getChildCount();index++){
                Button view = (Button)mFoodSegment.getChildAt(index);
                int vIndex = (Integer)view.getTag();
                if(vIndex==tag){
                    view.setSelected(true);
                }else{
                    view.setSelected(false);
                }
            }
        }else if(v instanceof ShoppingBar){
            String userInfo = SharedPreferencesUtils.get(getActivity(), "user_info");
            // Checkout needs stored user info; without it, the cart stays as it is and login is
            // presented.
            if(StringUtils.isEmpty(userInfo)){
                LoginFragment loginFragment = new LoginFragment();
                presentFragment(loginFragment);
                //navigation
                HomeActivity activity = (HomeActivity)getActivity();
                activity.showTabHost(false, false);
            }else{
                List<FoodBean> foods = mShoppingBar.getFoods();
                // A null or empty cart shows the shopping hint toast instead of opening payment.
                if(foods!=null && foods.size()!=0){
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("foodList", (ArrayList<FoodBean>)foods);
                    bundle.putSerializable("merchant", mMerchantBean);
                    bundle.putBoolean("book", mBook);//是否是预定外卖：0-送货上门；1-预定外卖；
                    PaymentFragment paymentFragment = new PaymentFragment();
                    paymentFragment.setArguments(bundle);
                    paymentFragment.setPaymentListener(new PaymentFragment.PaymentListener() {
                        @Override
                        public void onPaymentSuccess(String orderId) {
                            //清空购物车
                            if(orderId!=null){
                                mShoppingBar.clear();
                            }
                        }
                        @Override
                        public void onPaymentEdit(FoodBean foodBean) {
                            mShoppingBar.sync(foodBean);
                        }
                    });
                    pushFragment(paymentFragment);
                    //navigation
                    HomeActivity activity = (HomeActivity)getActivity();
                    activity.showTabHost(false, true);
                }else{
                    Toast.makeText(getActivity(), getString(R.string.shopping_hint), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 一进app查询
     */
    private void queryLogic() {
        // A cached id always wins; location is used only when none is stored, and nothing happens
        // if the client is null.
        String merchantId = DataCache.get(getActivity(), "merchantId", null);
        if(StringUtils.isEmpty(merchantId)){
            Log.i(TAG, "use location query merchant");
            if(mLocationClient!=null){
                mLocationClient.start();
            }
        }else{
            Log.i(TAG, "use cache merchant id = "+merchantId);
            queryMerchantById(merchantId);
        }
    }

    /**
     * 查询商家附近定位数据
     * @param lat
     * @param lng
     */
    private void queryMerchantByNear(double lat, double lng){
        // For example, lat 31.2 and lng 121.5 give "/merchants?lat=31.2&lng=121.5&foods=true".
        String url = "/merchants"+"?lat="+lat+"&lng="+lng+"&foods=true";
        queryMerchant(url);
    }
    
    /**
     * 查询商家数据：merchant：根据商家id
     * @param merchantId
     */
    private void queryMerchantById(String merchantId){
        // For example, id "abc" gives "/merchant/abc/foods"; both URLs go through the same handler
        // and are read for "merchant" and "foods".
        String url = "/merchant"+"/"+merchantId+"/foods";
        queryMerchant(url);
    }
    
    /**
     * 后台查询逻辑
     * @param url
     */
    private void queryMerchant(String url){
        // Loading starts here, and every success and failure path calls stopLoading.
        startLoading();
        HttpClient.get(url, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                stopLoading();
                // A 204 or an empty body is treated like a failure: the no-result image is shown
                // and the cached reply is cleared.
                if(statusCode==204 || response==null){
                    noResult();
                }else{
                    Log.i(TAG, "queryMerchant onSuccess:"+response);
                    mQueryJsonResult = response;
                    //查询成功后存入cache
                    try {
                        JSONObject merchant = mQueryJsonResult.getJSONObject("merchant");
                        DataCache.set(getActivity(), "merchantId", merchant.getString("_id"));
                        Log.i(TAG, "Cache new merchant id :"+merchant.getString("_id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //成功切换上次操作索引
                    mSegmentIndex = 0;
                    mListViewScroll.scrollToPage(0, false);
                    mNavigationBar.setSegSelectIndex(0);
                    mBook = false;
                    showResult();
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
            // The status code is not used; every failure shows the no-result view.
            public void failure(int statusCode){
                stopLoading();
                noResult();
            }
        });
    }
    
    /**
     * 无结果，商家未找到
     */
    private void noResult() {
        mMerchantNotResultImg.setImageResource(R.drawable.merchant_no_result);
        mMerchantNotResultLay.setVisibility(View.VISIBLE);
        mMerchantResultLay.setVisibility(View.GONE);
        mQueryJsonResult = null;//清除结果
    }

    /**
     * 无服务，商家未营业
     */
    private void noService() {
        mMerchantNotResultImg.setImageResource(R.drawable.merchant_close);
        mMerchantNotResultLay.setVisibility(View.VISIBLE);
        mMerchantResultLay.setVisibility(View.GONE);
    }
    
    /**
     * 有结果，展示商家
     */
    private void showResult() {
        // Rebuilds everything from the cached reply each time. Old buttons and lists are removed
        // first, so a segment switch replaces them instead of adding more. A missing key or a
        // wrong type outside the category loop is caught and logged by the outer catch.
        if(mQueryJsonResult!=null){
            Log.i(TAG, "mQueryJsonResult:"+mQueryJsonResult.toString());
            Map<String, Object> queryMap = mGson.fromJson(mQueryJsonResult.toString(), Map.class);
            try {
                mFoodSegment.removeAllViews();
                mListViewContainer.removeAllViews();
                //服务+位置
                Map<String, Object> merchant = (Map<String, Object>)queryMap.get("merchant");
                Map<String, Object> service = (Map<String, Object>)merchant.get("service");
                Map<String, Object> deliver = (Map<String, Object>)service.get("deliver");
                Map<String, Object> book = (Map<String, Object>)service.get("book");
                mBookInfo = (String) book.get("info");
                mDeliverInfo = (String) deliver.get("info");
                mDeliverStatus = (Boolean) deliver.get("status");
                //如果没有送货服务而选择外卖
                if(mSegmentIndex==0 && !mDeliverStatus){
                    noService();
                    return;
                }
                //显示商家信息
                mMerchantNotResultLay.setVisibility(View.GONE);
                mMerchantResultLay.setVisibility(View.VISIBLE);
                Map<String, Object> location = (Map<String, Object>)merchant.get("location");
                Map<String, Object> address = (Map<String, Object>)location.get("address");
                StringBuffer buffer = new StringBuffer();
                String city = (String)address.get("city");
                String district = (String)address.get("district");
                String street = (String)address.get("street");
                // The parts are joined with no separator: "A", "B" and "C" become "ABC".
                buffer.append(city);
                buffer.append(district);
                buffer.append(street);
                //缓存商家信息数据
                mMerchantBean = new MerchantBean();
                mMerchantBean.setMerchantMap(merchant);
                mMerchantBean.setId((String)merchant.get("_id"));
                mMerchantBean.setName((String)merchant.get("name"));
                mMerchantBean.setAddress(buffer.toString());
                mMerchantBean.setIconUrl((String)merchant.get("avatar"));
                //赋值
                mMerchantIconIv.setImageResource(R.drawable.avatar);
                mMerchantNameTv.setText(mMerchantBean.getName());
                mMerchantAddressTv.setText(mMerchantBean.getAddress());
                mMerchantInfoLay.setOnClickListener(this);
                WebImage.getInstance(getActivity()).setImageUrl(mMerchantIconIv, R.drawable.avatar, mMerchantBean.getIconUrl());
                
                // The joined address is also stored in shared preferences under "merchantAddress".
                SharedPreferencesUtils.put(getActivity(), "merchantAddress", mMerchantBean.getAddress());
                
                //菜肴
                Map<String, Object> foodsMap = (Map<String, Object>)queryMap.get("foods");
                List<Map<String, Object>> list = null;
                // Segment 0 reads the "deliver" category list and every other index reads "book".
                if(mSegmentIndex==0){
                    list = (List<Map<String, Object>>)foodsMap.get("deliver");
                }else{
                    list = (List<Map<String, Object>>)foodsMap.get("book");
                }
                
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                
                //菜肴索引,列表
                for (int index=0; index<list.size(); index++) {
                    //单个分类出错时跳过该分类，继续处理后面的
                    try {
                        Map<String, Object> foodsMap1 = list.get(index);
                        //segment：按钮
                        Button sgButton = new Button(getActivity());
                        sgButton.setLayoutParams(lp);
                        sgButton.setBackgroundColor(Color.TRANSPARENT);
                        sgButton.setTextSize(14);
                        // This tag links the button to its list page; onClickAt and the scroll
                        // listener both depend on it.
                        sgButton.setTag(index);
                        sgButton.setTextColor(getResources().getColorStateList(R.drawable.segment_text_color_selector));
                        sgButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.segment_bg_selector));
                        sgButton.setOnClickListener(this);
                        sgButton.setText((String)foodsMap1.get("type"));
                        System.out.println("button.getText().toString():"+sgButton.getText().toString());
                        if(index==0){
                            sgButton.setSelected(true);
                        }
                        mFoodSegment.addView(sgButton);
                        
                        //每一段的商品
                        List<FoodBean> foodList = new ArrayList<FoodBean>();
                        List<Map<String, Object>> segList = (List<Map<String, Object>>)foodsMap1.get("list");
                        for (int j=0; j<segList.size(); j++) {
                            Map<String, Object> segmentMap = segList.get(j);
                            Map<String, Object> weigt = (Map<String, Object>)segmentMap.get("weight");
                            Map<String, Object> price = (Map<String, Object>)segmentMap.get("price");

                            //组装
                            FoodBean food = new FoodBean();
                            food.setId((String)segmentMap.get("_id"));
                            food.setBaseId((String)segmentMap.get("base"));
                            food.setName((String)segmentMap.get("name"));
                            food.setIconUrl((String)segmentMap.get("image"));
                            food.setType((String)foodsMap1.get("type"));
                            // For example, with sale 8.0 and original 10.0, the price is 8.0 in
                            // booking and 10.0 in delivery.
                            food.setPrice(mBook?(Double)price.get("sale"):(Double)price.get("original"));
                            food.setSalePrice((Double)price.get("sale"));
                            food.setOriginalPrice((Double)price.get("original"));
                            food.setWeight((Double)weigt.get("min"));
                            food.setMaxWeight((Double)weigt.get("max"));
                            food.setDiscount((Double)price.get("discount"));
                            // hasDetail is read from the category map, so every food in a category
                            // gets the same flag.
                            food.setDetail((Boolean)foodsMap1.get("hasDetail"));

                            //detail
                            if(food.isDetail()){
                                Map<String, Object> detail = (Map<String, Object>)segmentMap.get("detail");
                                food.setDetailMap(detail);
                            }
                            
                            //count
                            Map<String, Object> count = (Map<String, Object>)segmentMap.get("count");
                            if(count!=null && count.keySet().size()>0){
                                // Gson gives the value as a Double, so 3.0 becomes 3. setCount is
                                // called only when the count map has keys.
                                int countV = (int)(double)(Double)count.get("value");
                                food.setCount(countV);
                                food.setUnit((String)count.get("unit"));
                                food.setTxt((String)count.get("txt"));
                            }
                            //tag + description
                            food.setTag((String)segmentMap.get("tag"));
                            food.setDescription((String)segmentMap.get("description"));
                            foodList.add(food);
                        }
                        
                        //listView:内容
                        final FoodAdapter foodAdapter = new FoodAdapter(getActivity());
                        // Discounts are shown only in the booking segment.
                        foodAdapter.setShowDiscount(mSegmentIndex==1);
                        foodAdapter.setListData(foodList);
                        foodAdapter.setBook(mBook);
                        foodAdapter.setOnItemButtonClickListener(new FoodAdapter.OnItemButtonClickListener() {
                            @Override public void onItemButtonClick(View v, int group, long position) {
                                FoodBean food = (FoodBean)foodAdapter.getItem((int)position);
                                // A food with count 0 gets no animation and is not added to the
                                // cart.
                                if(food.getCount()==0){
                                    return;
                                }
                                Log.i(TAG, "x:"+v.getX()+",    y:"+v.getY());
                                showAnimation(v, food);
                                mShoppingBar.addFood(food);
                                
                                // A food with details is added to the cart and then also opens its
                                // detail page.
                                if(food.isDetail()){
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("food", food);
                                    FoodDetailFragment detailFragment = new FoodDetailFragment();
                                    detailFragment.setArguments(bundle);
                                    pushFragment(detailFragment);
                                }
                            }
                        });
                        
                        TextView timeInfo = null;
                        try {
                            // Header text depends on the segment; a missing inform map throws, is
                            // caught here, and the list gets no header.
                            Map<String, Object> inform = (Map<String, Object>)foodsMap1.get("inform");
                            String info;
                            if(mBook){
                                info = (String)inform.get("book");
                            }else{
                                info = (String)inform.get("deliver");
                            }
                            if(info!=null&&info.trim().length()>0){
                                timeInfo = new TextView(getActivity());
                                timeInfo.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
                                timeInfo.setTextColor(Color.parseColor("#FD7F23"));
                                timeInfo.setTextSize(14);
                                timeInfo.setText(info);
                                // 20 dp at the sides: with density 1.5 that is 30 px. The top
                                // padding of 10 is in raw pixels.
                                timeInfo.setPadding((int)(ProjectConfig.screenDensity*20), 10, (int)(ProjectConfig.screenDensity*20), 0);
                                timeInfo.setGravity(Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        View footView = new View(getActivity());
                        // A blank footer 50 dp tall, for example 100 px at density 2.
                        footView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int)(50*ProjectConfig.screenDensity)));
                        
                        ListView listView = new ListView(getActivity());
                        // Each category list gets the full screen width.
                        listView.setLayoutParams(new ListView.LayoutParams(ProjectConfig.screenWidth, ListView.LayoutParams.MATCH_PARENT));
                        listView.addFooterView(footView);
                        if(timeInfo!=null){
                            listView.addHeaderView(timeInfo);
                        }
                        listView.setAdapter(foodAdapter);
                        mListViewContainer.addView(listView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "showResult exception:"+e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds two short-lived views to the list root: the food image and its price. Each plays its
     * XML animation set plus a 500 ms translate and is removed when it ends. The removal is posted
     * through a Handler so the view tree is not changed inside the animation callback.
     */
    private void showAnimation(View view, final FoodBean food){
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(lp);
        WebImage.getInstance(getActivity()).setImageUrl(imageView, 0, food.getIconUrl());
        mListViewRootLay.addView(imageView);
        final AnimationSet addFood = (AnimationSet)AnimationUtils.loadAnimation(getActivity(), R.anim.add_food);
        // The density is cut to an int before the multiply, so density 1.5 gives 1 * 5 = 5.
        int dx = (int)ProjectConfig.screenDensity*5;
        // The image moves in x from dx to 20 dp, and in y from just above the tapped view down to
        // the root's height.
        TranslateAnimation at = new TranslateAnimation(dx, ProjectConfig.screenDensity*20, view.getY()-dx, mListViewRootLay.getHeight());
        at.setDuration(500);
        addFood.addAnimation(at);
        addFood.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().post(new Runnable() { public void run() {mListViewRootLay.removeView(imageView);}});
            }
            @Override public void onAnimationRepeat(Animation animation) {}
        });
        imageView.startAnimation(addFood);
        
        //price
        final TextView price = new TextView(getActivity());
        price.setLayoutParams(lp);
        price.setTextSize(25);
        price.setTextColor(Color.parseColor("#FD7F23"));
        // For example, a price of 12.5 shows as "¥12.50".
        price.setText("¥"+String.format("%.2f", food.getPrice()));
        price.getPaint().setFakeBoldText(true);
        mListViewRootLay.addView(price);
        final AnimationSet priceAnim = (AnimationSet)AnimationUtils.loadAnimation(getActivity(), R.anim.price);
        int screenMiddle = (int)(ProjectConfig.screenDensity*60);
        // At x = 60 dp the price rises from 50 dp above the bottom to the middle; at height 800
        // and density 2 that is from 700 to 400 at x 120.
        TranslateAnimation atPrice = new TranslateAnimation(screenMiddle, screenMiddle, mListViewRootLay.getHeight()-50*ProjectConfig.screenDensity, mListViewRootLay.getHeight()/2);
        atPrice.setDuration(500);
        priceAnim.addAnimation(atPrice);
        priceAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().post(new Runnable() { public void run() {mListViewRootLay.removeView(price);}});
            }
            @Override public void onAnimationRepeat(Animation animation) {}
        });
        price.startAnimation(priceAnim);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {
        Animation animation = null;
        if(nextAnim!=0){
            if(nextAnim==R.anim.push_in){
                Log.i(TAG, "push in");
            }
            if(nextAnim==R.anim.pop_out){
                Log.i(TAG, "pop out");
            }
            if(nextAnim==R.anim.push_out){
               Log.i(TAG, "push out");
            }
            if(nextAnim==R.anim.pop_in){
               Log.i(TAG, "pop in");
               LocationApplication application = (LocationApplication)getActivity().getApplication();
               application.setLocationUser(LocationApplication.LOCATION_USER.merchant.name());
            }
            
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Log.w(TAG, "start:"+animation.toString());
                }
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    Log.w(TAG, "end:"+animation.toString());
                    if(nextAnim==R.anim.pop_in){
                        mListViewScroll.scrollToPage(mListViewScroll.getCurrentPage(), false);//刷新图片
                    }
                }
            });
        }
        return animation;
    }
    
    /**
     * On the login broadcast, presents login and hides the tab host.
     */
    public class LoginReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            LoginFragment loginFragment = new LoginFragment();
            presentFragment(loginFragment);
            HomeActivity activity = (HomeActivity)getActivity();
            activity.showTabHost(false, false);
        }
    }
    
    /**
     * Runs the startup lookup again; a cached merchant id, stored by any successful query, is used
     * before location.
     */
    public class ResumeReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            //一进app查询
            queryLogic();
        }
    }

}
