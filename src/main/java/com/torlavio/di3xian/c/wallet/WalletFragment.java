/*
 * Shows the user's wallet balance and coupon list, lets them redeem a card code, and, when opened
 * with order data, lets them pick a valid coupon for that order. Once the activity is created, the
 * view is set up and queryWallet runs after a short delay; it loads the balance and the first
 * coupon page and replaces the list. Pulling to load more reaches queryCoupon through a Handler.
 * That call requests the next page by sending the current list size in a Range header and appends
 * the results. The isLoading and isLastPage flags, shared by both queries, block overlapping
 * requests and any request after the server has answered with status 206.
 */
package com.torlavio.di3xian.c.wallet;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.base.support.v4.SwipeRefreshLayout;
import com.torlavio.di3xian.c.home.HomeActivity;
import com.torlavio.di3xian.c.merchant.pay.PaymentFragment;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;
import com.torlavio.di3xian.c.utils.StringUtils;
import com.torlavio.di3xian.c.welcome.LoginFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class WalletFragment extends BaseFragment {
	private static final String TAG = WalletFragment.class.getName();
	@ViewInject(R.id.navigation_bar)
	private NavigationBar mNavigationBar;
	@ViewInject(R.id.list_view)
	private ListView mListView;
	@ViewInject(R.id.refresh_lay)
	private SwipeRefreshLayout mRefreshLay;
	@ViewInject(R.id.input_code_edit)
	private EditText mCodeEdit;
	@ViewInject(R.id.submit_code_btn)
	private Button mSubmitCodeBtn;
	@ViewInject(R.id.balance_btn)
	private Button mBalanceBtn;

	private WalletAdapter mWalletAdapter;
	/**
	 * Coupons shown so far: queryWallet replaces this list, queryCoupon appends to it, and its
	 * size is the offset of the next page.
	 */
	private List<CouponBean> mCouponBeanList;

	/**
	 * Set through setCouponListener; while it is null, tapping a coupon does nothing.
	 */
	private CouponListener couponListener;
	/**
	 * Order the wallet is opened for, read from the "orderData" argument; when present it changes
	 * the title and is sent with each query.
	 */
	private PaymentFragment.OrderData mOrderData;
	/**
	 * True while a query is in flight; both queries return early while it is set.
	 */
	private boolean isLoading;
	/**
	 * Set from a 206 reply; it blocks both queries until a successful recharge, onPause or
	 * initView clears it.
	 */
	private boolean isLastPage;
	/**
	 * Whether to show the home tab host again when leaving this screen; set through setShowTabs.
	 */
	private boolean mShow = true;

	public interface CouponListener {
		public void didSelectedAt(CouponBean couponBean);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.wallet_fragment, container,
				false);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order data must be read before initView, because the title depends on it.
		if (getArguments() != null) {
			mOrderData = (PaymentFragment.OrderData) getArguments().getSerializable("orderData");
		}
		initView();
		// The first query runs 300 ms later, after initView has created the adapter and list it
		// fills.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				queryWallet();
			}
		}, 300);

	}

	public void setShowTabs(boolean show) {
		mShow = show;
	}

	private void initView() {
		// The same color resource id is passed for all four refresh colors.
		int color = R.color.orange;
		mRefreshLay.setOnLoadListener(loadListener);
		mRefreshLay.setRefreshing(false);
		mRefreshLay.setColor(color, color, color, color);

		String title=getString(R.string.wallet);
		if (mOrderData!=null) {
			// With order data, the title shows the order total with two decimals, e.g. 23.456
			// becomes ":¥23.46".
			title=getString(R.string.order_total_price)+":¥"+String.format("%.2f",mOrderData.getTotalPrice());
		}
		mNavigationBar.setButtonText(getString(R.string.back), title, null);
		mNavigationBar
				.setButtonClickListener(new NavigationBar.NavigationClickListener() {

					@Override
					public void onRightClick() {}

					@Override
					public void onTitleClick() {}

					@Override
					public void onLeftClick() {
						popFragment();
						if (mShow)
							((HomeActivity) getActivity()).showTabHost(true, false);
					}
				});

		isLastPage = false;
		mWalletAdapter = new WalletAdapter(getActivity()
				.getApplicationContext());
		mListView.setAdapter(mWalletAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// id equals the position because WalletAdapter.getItemId returns the position.
				CouponBean couponBean = (CouponBean) mWalletAdapter.getItem((int) id);
				if (couponListener!=null) {
					// A valid coupon goes to the listener and the screen closes; for an invalid
					// one the screen stays open and a dialog shows its description.
					if (couponBean.isValid()) {
						couponListener.didSelectedAt(couponBean);
						popFragment();
					}else {
						AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
						builder.setTitle(getString(R.string.coupon_error));
						builder.setMessage(couponBean.getDescription());
						builder.setNegativeButton(getString(R.string.confirm), null);
						builder.show();
					}
				}
			}
		});
		mCouponBeanList = new ArrayList<CouponBean>();
		
		mSubmitCodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recharge();
			}
		});
		
		// Placeholder balance shown until queryWallet returns the real one.
		mBalanceBtn.setText(getString(R.string.balance)+"\n¥0.00");
	}

	SwipeRefreshLayout.OnLoadListener loadListener = new SwipeRefreshLayout.OnLoadListener() {
		@Override
		public void onLoad() {
			// Load requests go through the handler below, which calls queryCoupon to fetch the
			// next page.
			handler.sendMessage(new Message());
		}
	};

	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			queryCoupon();
			return false;
		}
	});

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the last-page flag lets loading try again once the screen comes back.
		isLastPage = false;
	}

	// 充值
	public void recharge() {
		// An empty code only shows a hint; no request is sent.
		if (StringUtils.isEmpty(mCodeEdit.getText().toString())) {
			Toast.makeText(getActivity(), getString(R.string.pls_input_code), Toast.LENGTH_SHORT).show();
		} else {
			startLoading();
			RequestParams requestParams = new RequestParams();// 进行参数的保存
			requestParams.put("type", "card");
			requestParams.put("number", mCodeEdit.getText().toString());

			HttpClient.post("/wallet/recharge", requestParams,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							// Returns before touching any view when isFinished() reports true.
							if (isFinished()) {
								return;
							}
							stopLoading();
							
							// Hides the soft keyboard if the window has a decor view.
							View view = getActivity().getWindow().peekDecorView();
					        if (view != null) {
					            InputMethodManager inputManger = (InputMethodManager) getActivity()
					                    .getSystemService(Context.INPUT_METHOD_SERVICE);
					            inputManger.hideSoftInputFromWindow(view.getWindowToken(), 0);
					        }
							
							if (mCodeEdit!=null) {
								mCodeEdit.setText("");
							}
							// Both flags are cleared so the following queryWallet is not blocked
							// and reloads the balance and coupons from the first page.
							isLoading = false;
							isLastPage = false;

							try {
								// The server's message is shown; if it is missing, the exception
								// is only logged.
								String string=response.getString("message");
								Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							queryWallet();
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							if (isFinished()) {
								return;
							}
							try {
								String string=errorResponse.getString("message");
								Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
							failure(statusCode);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							if (isFinished()) {
								return;
							}
							Toast.makeText(getActivity(),
									responseString + ":" + statusCode,
									Toast.LENGTH_SHORT).show();
							failure(statusCode);
						};
						
						// Shared by both failure callbacks: stops the loading indicator and hides
						// the keyboard. On 401 it also deletes the stored user_info entry, pops
						// this fragment and, if mShow is set, shows the tabs again.
						public void failure(int statusCode) {
							stopLoading();
							View view = getActivity().getWindow().peekDecorView();
					        if (view != null) {
					            InputMethodManager inputManger = (InputMethodManager) getActivity()
					                    .getSystemService(Context.INPUT_METHOD_SERVICE);
					            inputManger.hideSoftInputFromWindow(view.getWindowToken(), 0);
					        }
							if (statusCode == 401) {

								SharedPreferencesUtils.delete(getActivity(),
										"user_info");
								popFragment();
								if (mShow)
									((HomeActivity) getActivity()).showTabHost(
											true, false);
							}
						}
			});
		}
	}

	// 查询数据钱包和优惠券
	public void queryWallet() {
		// While a query is in flight, this call only ends the pull-to-load indicator.
		if (isLoading) {
			mRefreshLay.setLoading(false);
			return;
		}

		// After a 206 reply no more pages are requested, and the user is told this is the last
		// page.
		if (isLastPage) {
			mRefreshLay.setLoading(false);
			Toast.makeText(getActivity(),
					getString(R.string.last_page),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Set before sending, so a second call during the request returns early.
		isLoading = true;// 开始某些参数之前，先判断是否正在某些网络请求
		startLoading();

		String url = "/wallet/query";
		RequestParams requestParams = null;
		// Without order data no parameters are sent; with it, the order's merchant, price, weight,
		// payment type, booking flag, foods and address go under "order".
		if (mOrderData != null) {
			requestParams = new RequestParams();// 进行参数的保存
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("merchantId", mOrderData.getMerchantId());
			params.put("price", mOrderData.getTotalPrice());
			params.put("weight", mOrderData.getTotalWeight());
			params.put("payType", mOrderData.getPayType());
			params.put("hasBook", mOrderData.isBook() ? "true" : "false");
			params.put("foods", mOrderData.getFoodsArray());
			params.put("address", mOrderData.getAddress());
			requestParams.put("order", params);
		}

		HttpClient.post(url, requestParams, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {// 206表示已到最后一页
				isLoading = false;
				// Status 206 marks the last page, so a 206 reply stops later loads while a 200
				// reply leaves more pages to fetch.
				isLastPage = statusCode == 206;
				mRefreshLay.setLoading(false);
				stopLoading();
				Log.i(TAG, "query wallet onSuccess:" + response);

				// A fresh list is built, so this reply replaces what was shown rather than
				// extending it; queryCoupon then pages on from its size.
				mCouponBeanList = new ArrayList<CouponBean>();
				try {
					// Balance is shown with two decimals, e.g. 12.5 becomes "¥12.50". If balance
					// or coupon.data is missing, the exception skips the rest and leaves the list
					// empty.
					double balance=response.getDouble("balance");
					mBalanceBtn.setText(getString(R.string.balance)+"\n¥"+String.format("%.2f",balance));
					JSONArray jsonArray = response.getJSONObject("coupon").getJSONArray(
							"data");
					parseJsonArray(jsonArray);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mWalletAdapter.setListData(mCouponBeanList);
				mWalletAdapter.notifyDataSetChanged();
				// Scrolls back to the top because the whole list was replaced.
				mListView.setSelection(0);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				failure(statusCode);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				failure(statusCode);
			}

			// On 401 the stored user_info is deleted and the login screen is opened; any other
			// status shows an error with its code. isLoading is reset either way so queries can
			// run again.
			public void failure(int statusCode) {
				stopLoading();
				isLoading = false;
				mRefreshLay.setLoading(false);
				if (statusCode == 401) { // 没有权限需要重新登录
					SharedPreferencesUtils.delete(getActivity(), "user_info");
					LoginFragment loginFragment = new LoginFragment();
					presentFragment(loginFragment);
					if (mShow)
						((HomeActivity) getActivity()).showTabHost(true, false);
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.query_err_hint) + ":" + statusCode,
							Toast.LENGTH_SHORT).show();
				}
			};
		});
	}

	// 查询优惠券
	public void queryCoupon() {
		if (isLoading) {
			mRefreshLay.setLoading(false);
			return;
		}

		if (isLastPage) {
			mRefreshLay.setLoading(false);
			Toast.makeText(getActivity(),
					getString(R.string.last_page),
					Toast.LENGTH_SHORT).show();
			return;
		}

		isLoading = true;

		String url = "/coupon/query";
		RequestParams requestParams = null;
		if (mOrderData != null) {
			requestParams=new RequestParams();// 进行参数的保存
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("merchantId", mOrderData.getMerchantId());
			params.put("price", mOrderData.getTotalPrice());
			params.put("weight", mOrderData.getTotalWeight());
			params.put("payType", mOrderData.getPayType());
			params.put("hasBook", mOrderData.isBook() ? "true" : "false");
			params.put("foods", mOrderData.getFoodsArray());
			params.put("address", mOrderData.getAddress());
			requestParams.put("order", params);
		}
		
		// Range，用于发起分段请求。
		Header header = new BasicHeader("Range",
				String.valueOf(mCouponBeanList == null ? 0 : mCouponBeanList.size()));
		Header[] headers = new Header[1];
		headers[0] = header;
		HttpClient.post(url, requestParams, headers,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {// 206表示已到最后一页
						isLoading = false;
						isLastPage = statusCode == 206;
						mRefreshLay.setLoading(false);

						Log.i(TAG, "query Coupon onSuccess:" + response);
						parseJsonArray(response);

						mWalletAdapter.setListData(mCouponBeanList);
						mWalletAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						failure(statusCode);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						failure(statusCode);
					}

					// Same handling as queryWallet's failure, except that no loading indicator is
					// stopped, because queryCoupon never starts one.
					public void failure(int statusCode) {
						isLoading = false;
						mRefreshLay.setLoading(false);
						if (statusCode == 401) { // 没有权限需要重新登录
							SharedPreferencesUtils.delete(getActivity(), "user_info");
							LoginFragment loginFragment = new LoginFragment();
							presentFragment(loginFragment);

							if (mShow)
								((HomeActivity) getActivity()).showTabHost(true,
										false);
						} else {
							Toast.makeText(getActivity(),
									getString(R.string.query_err_hint) + ":" + statusCode,
									Toast.LENGTH_SHORT).show();
						}
					};
				});
	}

	/**
	 * Appends one CouponBean per array element to mCouponBeanList, which must already exist. Each
	 * element is parsed in its own try, so an element missing a required field such as _id,
	 * rule.expire_at or valid is logged and skipped while the rest are still added.
	 */
	private void parseJsonArray(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject json = jsonArray.getJSONObject(i);
				CouponBean couponBean = new CouponBean();
				couponBean.setId(json.getString("_id"));
				couponBean.setUser(json.getString("user"));
				couponBean.setName(json.getString("name"));
				couponBean.setDescription(json.getString("description"));
				couponBean.setType(json.getString("type"));
				couponBean.setExpire_at(json.getJSONObject("rule").getString("expire_at"));
				couponBean.setValid(json.getBoolean("valid"));
				
				// price 字段可选
				try {
					couponBean.setPrice(json.getJSONObject("price"));
				} catch (Exception e) {}
				
				// Only the detail object matching the type is stored, which is the one
				// WalletAdapter reads for the price text; a coupon of any other type stores none
				// and is still added.
				if (json.getString("type").equals("coupon"))
					couponBean.setCoupon(json.getJSONObject("coupon"));
				else if (json.getString("type").equals("reduction"))
					couponBean.setReduction(json.getJSONObject("reduction"));
				else if (json.getString("type").equals("gift"))
					couponBean.setGift(json.getJSONObject("gift"));
				else if (json.getString("type").equals("discount"))
					couponBean.setDiscount(json.getJSONObject("discount"));
				mCouponBeanList.add(couponBean);
			} catch (Exception e) {
				Log.e(TAG, "parse coupon exception:"+e.getMessage());
			}
		}
	}

	/**
	 * List taps select coupons only once a listener has been set here.
	 */
	public void setCouponListener(CouponListener couponListener) {
		this.couponListener = couponListener;
	}
}
