/*
 * Runs the checkout screen for a cart that arrives in the arguments with the merchant and a book
 * flag. onActivityCreated reads these, and initView wires the list, buttons and navigation, then
 * draws the pay type, contact and lines. showLines folds the cart into one line per food id, sums
 * the prices and applies a chosen coupon's payment figure. Removing a line edits the cart list,
 * tells the listener and drops the coupon. submitOrder posts the order; for alipay it hands the
 * returned order string to PayTask on a worker thread, and the result comes back through a
 * Handler.
 */
package com.torlavio.di3xian.c.merchant.pay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.home.HomeActivity;
import com.torlavio.di3xian.c.me.AddressFragment;
import com.torlavio.di3xian.c.merchant.MerchantBean;
import com.torlavio.di3xian.c.merchant.food.FoodBean;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;
import com.torlavio.di3xian.c.utils.StringUtils;
import com.torlavio.di3xian.c.wallet.CouponBean;
import com.torlavio.di3xian.c.wallet.WalletFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.entity.BodyParamsEntity;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Checkout: the cart grouped into lines, the delivery address and phone, the pay type and an
 * optional coupon. Submitting creates the order; Alipay orders then go through PayTask.
 */
public class PaymentFragment extends BaseFragment {
    private static final String TAG = PaymentFragment.class.getName();
    /**
     * The what code of the Message that carries the PayTask result from the worker thread to the
     * Handler in pay.
     */
    private static final int SDK_PAY_FLAG = 1;

    @ViewInject(R.id.navigation_bar) private NavigationBar mNavigationBar;
    @ViewInject(R.id.deliver_suggest_tv) private TextView mDeliverSuggestTv;
    @ViewInject(R.id.list_view) private ListView mListView;
    @ViewInject(R.id.contact_lay) private View mContactLay;
    @ViewInject(R.id.address_tv) private TextView mAddressTv;
    @ViewInject(R.id.phone_tv) private TextView mPhoneTv;
    @ViewInject(R.id.ali_pay_btn) private Button mAliPayBtn;
    @ViewInject(R.id.balance_pay_btn) private Button mBalancePayBtn;
    @ViewInject(R.id.offline_pay_btn) private Button mOfflinePayBtn;
    @ViewInject(R.id.coupon_btn) private Button mCouponBtn;
    @ViewInject(R.id.clear_coupon_btn) private Button mClearCouponBtn;
    @ViewInject(R.id.original_price) private TextView mOriginalPriceTv;
    @ViewInject(R.id.payment_price) private TextView mPaymentPriceTv;
    @ViewInject(R.id.payment_btn) private Button mPaymentBtn;

    private List<FoodBean> mFoodList;     //购物车，与ShoppingBar共用同一列表
    /**
     * One entry per distinct food id. The adapter holds this very list, so showLines refills it in
     * place and never replaces it.
     */
    private List<FoodBean> mLines = new ArrayList<FoodBean>();
    private MerchantBean mMerchant;
    /**
     * Picks the merchant's book or deliver service note, is handed to the adapter and is sent as
     * hasBook.
     */
    private boolean mBook;
    /**
     * One of alipay, balance or offline. Only alipay leads to PayTask once the order exists.
     */
    private String mPayType = "alipay";
    /**
     * Null means no coupon. It is set by WalletFragment's callback and cleared by the clear button
     * or by any line removal.
     */
    private CouponBean mCoupon;
    private PaymentAdapter mAdapter;
    private PaymentListener mPaymentListener;

    /**
     * onPaymentSuccess receives the server's order id once the order is created, just before the
     * screen closes. onPaymentEdit receives the food whose cart entries were all removed.
     */
    public interface PaymentListener {
        void onPaymentSuccess(String orderId);

        void onPaymentEdit(FoodBean foodBean);
    }

    /**
     * The order as WalletFragment sends it with its coupon queries.
     */
    public static class OrderData implements Serializable {
        private String merchantId;
        private double totalPrice;
        /**
         * Summed over every cart entry, not per line, so two entries of a 0.5 food count as 1.0.
         */
        private double totalWeight;
        private String payType;
        private boolean book;
        /**
         * One map per line holding _id and part, in line order.
         */
        private ArrayList<HashMap<String, Object>> foodsArray;
        private String address;

        public String getMerchantId() { return merchantId; }
        public double getTotalPrice() { return totalPrice; }
        public double getTotalWeight() { return totalWeight; }
        public String getPayType() { return payType; }
        public boolean isBook() { return book; }
        public ArrayList<HashMap<String, Object>> getFoodsArray() { return foodsArray; }
        public String getAddress() { return address; }
    }

    public void setPaymentListener(PaymentListener listener) {
        mPaymentListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.payment, container, false);
        // Fills the @ViewInject fields from the inflated view. They are first used in
        // onActivityCreated, which runs after this.
        ViewUtils.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expects the keys foodList, merchant and book in the arguments.
        Bundle bundle = getArguments();
        mFoodList = (List<FoodBean>) bundle.getSerializable("foodList");
        mMerchant = (MerchantBean) bundle.getSerializable("merchant");
        mBook = bundle.getBoolean("book");
        initView();
    }

    private void initView() {
        mNavigationBar.setButtonText(getString(R.string.back), getString(R.string.payment), null);
        mNavigationBar.setButtonClickListener(new NavigationBar.NavigationClickListener() {
            @Override public void onTitleClick() {}
            @Override public void onRightClick() {}
            @Override
            public void onLeftClick() {
                close();
            }
        });

        // The note is looked up as merchantMap.service.book.info or
        // merchantMap.service.deliver.info. A missing level or a value of the wrong type lands in
        // the catch, and the text view keeps its laid-out text.
        try {
            Map<String, Object> service = (Map<String, Object>) mMerchant.getMerchantMap().get("service");
            Map<String, Object> info = (Map<String, Object>) service.get(mBook ? "book" : "deliver");
            mDeliverSuggestTv.setText((String) info.get("info"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mAdapter = new PaymentAdapter(getActivity());
        mAdapter.setBook(mBook);
        mAdapter.setListData(mLines);
        mAdapter.setOnFoodRemoveListener(new PaymentAdapter.OnFoodRemoveListener() {
            @Override
            public void onFoodRemove(FoodBean foodBean) {
                removeLine(foodBean);
            }
        });
        mListView.setAdapter(mAdapter);

        // The fragment is the click listener for all seven views; onClickAt tells them apart by
        // id.
        mContactLay.setOnClickListener(this);
        mAliPayBtn.setOnClickListener(this);
        mBalancePayBtn.setOnClickListener(this);
        mOfflinePayBtn.setOnClickListener(this);
        mCouponBtn.setOnClickListener(this);
        mClearCouponBtn.setOnClickListener(this);
        mPaymentBtn.setOnClickListener(this);

        // showLines comes after the adapter is set, because it notifies the adapter.
        showPayType();
        showContact();
        showLines();
    }

    @Override
    protected void onClickAt(View view) {
        switch (view.getId()) {
            // The three pay buttons act as one choice: each sets mPayType and showPayType
            // reselects them.
            case R.id.ali_pay_btn:
                mPayType = "alipay";
                showPayType();
                break;
            case R.id.balance_pay_btn:
                mPayType = "balance";
                showPayType();
                break;
            case R.id.offline_pay_btn:
                mPayType = "offline";
                showPayType();
                break;
            case R.id.contact_lay:
                // The address screen opens with the merchant's address. An update is saved to
                // preferences first, so that showContact reads the new value.
                AddressFragment addressFragment = new AddressFragment();
                Bundle bundle = new Bundle();
                bundle.putString("address", mMerchant.getAddress());
                addressFragment.setArguments(bundle);
                addressFragment.setAddressUpdateListener(new AddressFragment.AddressUpdateListener() {
                    @Override
                    public void onUpdated(Map address) {
                        SharedPreferencesUtils.putUserAddress(getActivity(), address);
                        showContact();
                    }
                });
                pushFragment(addressFragment);
                break;
            case R.id.coupon_btn:
                // The order data is built at tap time from the current lines, and the wallet opens
                // without its tabs. Picking a coupon stores it and redraws the prices.
                Bundle walletBundle = new Bundle();
                walletBundle.putSerializable("orderData", getOrderData());
                WalletFragment wallet = new WalletFragment();
                wallet.setArguments(walletBundle);
                wallet.setShowTabs(false);
                wallet.setCouponListener(new WalletFragment.CouponListener() {
                    @Override
                    public void didSelectedAt(CouponBean couponBean) {
                        mCoupon = couponBean;
                        showLines();
                    }
                });
                pushFragment(wallet);
                break;
            case R.id.clear_coupon_btn:
                mCoupon = null;
                showLines();
                break;
            case R.id.payment_btn:
                submitOrder();
                break;
        }
    }

    /**
     * One line per food, its part counting how often the food is in the cart.
     */
    private void showLines() {
        // LinkedHashMap keeps the first-seen order of ids. With cart A, B, A the lines are A with
        // part 2, then B with part 1.
        Map<String, FoodBean> lines = new LinkedHashMap<String, FoodBean>();
        for (FoodBean food : mFoodList) {
            if (!lines.containsKey(food.getId())) {
                food.setPart(0);
                lines.put(food.getId(), food);
            }
            FoodBean line = lines.get(food.getId());
            line.setPart(line.getPart() + 1);
        }
        // Clearing and refilling keeps the list object the adapter holds.
        mLines.clear();
        mLines.addAll(lines.values());
        mAdapter.notifyDataSetChanged();

        double total = getTotalPrice();
        double payment = total;
        // The payable sum comes from the coupon's price JSON under payment, falling back to the
        // total when that key is absent. With a total of 30 and payment 25, the screen shows 30.00
        // and 25.00.
        if (mCoupon != null && mCoupon.getPrice() != null) {
            payment = mCoupon.getPrice().optDouble("payment", total);
        }
        mCouponBtn.setText(mCoupon == null ? getString(R.string.select_coupon) : mCoupon.getName());
        mOriginalPriceTv.setText(getString(R.string.original_price) + ":¥" + String.format("%.2f", total));
        mPaymentPriceTv.setText(getString(R.string.payment_price) + ":¥" + String.format("%.2f", payment));
    }

    /**
     * Deleting a line takes the food out of the cart; the coupon was judged for the old cart, so it
     * is dropped. The last line closes the screen.
     */
    private void removeLine(FoodBean foodBean) {
        // Walking backwards keeps the indexes valid while removing. Removing A from A, A, B visits
        // index 2 (B, kept), then 1 and 0 (both removed), leaving B.
        for (int i = mFoodList.size() - 1; i >= 0; i--) {
            if (mFoodList.get(i).getId().equals(foodBean.getId())) {
                mFoodList.remove(i);
            }
        }
        if (mPaymentListener != null) {
            mPaymentListener.onPaymentEdit(foodBean);
        }
        mCoupon = null;
        if (mFoodList.isEmpty()) {
            close();
        } else {
            showLines();
        }
    }

    /**
     * Exactly one button is selected while mPayType holds one of the three values.
     */
    private void showPayType() {
        mAliPayBtn.setSelected("alipay".equals(mPayType));
        mBalancePayBtn.setSelected("balance".equals(mPayType));
        mOfflinePayBtn.setSelected("offline".equals(mPayType));
    }

    /**
     * Reads the saved address and phone afresh on every call. A blank address shows the update
     * hint instead.
     */
    private void showContact() {
        String address = SharedPreferencesUtils.getUserAddress(getActivity());
        mAddressTv.setText(StringUtils.isBlank(address) ? getString(R.string.update_address_hint) : address);
        mPhoneTv.setText(SharedPreferencesUtils.getUserPhone(getActivity()));
    }

    /**
     * Adds price once per cart entry, with no discount or coupon applied. Entries at 10, 10 and 5
     * give 25.
     */
    private double getTotalPrice() {
        double total = 0;
        for (FoodBean food : mFoodList) {
            total += food.getPrice();
        }
        return total;
    }

    /**
     * The lines come from mLines, so they reflect the last showLines call. The weight comes from
     * the full cart list.
     */
    private OrderData getOrderData() {
        OrderData data = new OrderData();
        data.merchantId = mMerchant.getId();
        data.totalPrice = getTotalPrice();
        data.payType = mPayType;
        data.book = mBook;
        data.address = SharedPreferencesUtils.getUserAddress(getActivity());
        data.foodsArray = new ArrayList<HashMap<String, Object>>();
        for (FoodBean line : mLines) {
            HashMap<String, Object> food = new HashMap<String, Object>();
            food.put("_id", line.getId());
            food.put("part", line.getPart());
            data.foodsArray.add(food);
        }
        for (FoodBean food : mFoodList) {
            data.totalWeight += food.getWeight();
        }
        return data;
    }

    private void submitOrder() {
        OrderData data = getOrderData();
        // Without a saved address nothing is sent; only the hint appears.
        if (StringUtils.isBlank(data.getAddress())) {
            Toast.makeText(getActivity(), getString(R.string.update_address_hint), Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("merchantId", data.getMerchantId());
        params.put("payType", data.getPayType());
        params.put("hasBook", data.isBook() ? "true" : "false");
        params.put("address", data.getAddress());
        params.put("phone", SharedPreferencesUtils.getUserPhone(getActivity()));
        params.put("foods", data.getFoodsArray());
        // The coupon is sent by id and only when one is chosen.
        if (mCoupon != null) {
            params.put("coupon", mCoupon.getId());
        }
        // Each callback below calls stopLoading, so the loading state ends on success and on both
        // kinds of failure.
        startLoading();
        HttpClient.post("/order", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                stopLoading();
                try {
                    // A missing _id, or a missing order key for alipay, throws into the catch.
                    // Then neither the listener nor close runs.
                    String orderId = response.getString("_id");
                    // For balance and offline, creating the order is the last step taken here.
                    if ("alipay".equals(mPayType)) {
                        pay(orderId, response.getString("order"));
                    }
                    if (mPaymentListener != null) {
                        mPaymentListener.onPaymentSuccess(orderId);
                    }
                    close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                stopLoading();
                // The server's message is preferred. Otherwise the hint and status code are shown,
                // for example the hint followed by :500.
                String message = errorResponse == null ? null : errorResponse.optString("message", null);
                Toast.makeText(getActivity(), message != null ? message : getString(R.string.query_err_hint) + ":" + statusCode, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                stopLoading();
                // A failure without a JSON body always shows the hint and the status code.
                Toast.makeText(getActivity(), getString(R.string.query_err_hint) + ":" + statusCode, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Pays the order through Alipay on a worker thread and reports the result as the orders list
     * does. The handler belongs to the activity's looper, so it outlives this closed screen.
     */
    private void pay(final String orderId, final String orderInfo) {
        // Taken while the fragment is still attached. The handler and the thread keep using this
        // activity after close has popped the fragment.
        final Activity activity = getActivity();
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The status string from Result chooses the branch. A success toast also triggers
                // a PUT that marks the order paid; a pending toast and a failure toast only inform
                // the user.
                String resultStatus = new Result((String) msg.obj).resultStatus;
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
                    BodyParamsEntity requestParams = new BodyParamsEntity();
                    requestParams.addParameter("status", "paid");
                    // Both callbacks of the paid update are empty, so its outcome never reaches
                    // the user.
                    HttpClient.put("/order/" + orderId, requestParams, new TextHttpResponseHandler() {
                        @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
                        @Override public void onSuccess(int statusCode, Header[] headers, String responseString) {}
                    });
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    Toast.makeText(activity, "支付结果确认中", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        // PayTask.pay blocks until the payment ends, so it runs off the main thread and only posts
        // its result string back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = new PayTask(activity).pay(orderInfo);
                handler.sendMessage(handler.obtainMessage(SDK_PAY_FLAG, result));
            }
        }).start();
    }

    /**
     * Pops this screen and shows the home tab host again. The host activity must be a
     * HomeActivity.
     */
    private void close() {
        popFragment();
        ((HomeActivity) getActivity()).showTabHost(true, true);
    }
}
