/*
 * Lets the user set a delivery address made of a building, a unit, a floor and a room. Once the
 * shared location client reports a fix, the code asks the server for nearby offices, or for a
 * merchant's offices when an address argument was passed. It fills three linked wheels from the
 * reply: building names, the unit names of each building, and one flat list of floor labels with
 * one entry per unit. The picker, the room dialog and the save button all write into the same row
 * indexes and confirmed-value fields. Saving sends {"address": {...}} with a PUT to /user, tells
 * the listener and closes the screen.
 */
package com.torlavio.di3xian.c.me;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.torlavio.di3xian.c.LocationApplication;
import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.home.HomeActivity;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;
import com.torlavio.di3xian.c.utils.StringUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.apache.http.Header;
import org.apache.http.entity.InputStreamEntity;
import org.json.JSONArray;
import org.json.JSONObject;

//设置地址
public class AddressFragment extends BaseFragment implements OnWheelChangedListener, OnWheelClickedListener {
	private static final String TAG = AddressFragment.class.getName();
	@ViewInject(R.id.navigation_bar)
	private NavigationBar mNavigationBar;
	@ViewInject(R.id.address_lay)
	private RelativeLayout mAddressLay;
	@ViewInject(R.id.room_lay)
	private RelativeLayout mRoomLay;
	@ViewInject(R.id.address_tv)
	private TextView mAddressTv;
	@ViewInject(R.id.room_tv)
	private TextView mRoomTv;
	@ViewInject(R.id.picker_ctrl_lay)
	private LinearLayout mPickerCtrlLay;
	@ViewInject(R.id.picker_cancel_btn)
	private Button mPickerCancelBtn;
	@ViewInject(R.id.picker_save_btn)
	private Button mPickerSaveBtn;
	@ViewInject(R.id.picker_lay)
	private LinearLayout mPickerLay;

	/**
	 * Latitude and longitude of the last fix, written only by the near-location callback before
	 * the office query.
	 */
	private double mLat;
	private double mLng;
	/**
	 * Taken from the application object in initView, so it is the application's client and not one
	 * owned by this fragment.
	 */
	public LocationClient mLocationClient;
	@ViewInject(R.id.office_item)
	private WheelView mOffice;

	/**
	 * One building name per element of the office reply; it stays null until a query succeeds, and
	 * the address row refuses to open the picker while it is null or empty.
	 */
	private String[] mOfficeArray;
	@ViewInject(R.id.number_item)
	private WheelView mNumber;
	/**
	 * Entry i holds the unit names of building i, in reply order.
	 */
	private List<String[]> mOfficeNumberList;
	@ViewInject(R.id.floor_item)
	private WheelView mFloor;
	/**
	 * Flat list with one floor-label array per (building, unit) pair, in building order and then
	 * unit order; getFloorArrayIndex turns a building row and a unit row into an index here.
	 */
	private List<String[]> mOfficeNumberFloorList;
	/**
	 * Rows now chosen on the three wheels; a building change resets the other two to 0, and a unit
	 * change resets the floor row.
	 */
	private int mOfficeSelectRow = 0;
	private int mOfficeNumberSelectRow = 0;
	private int mOfficeNumberFloorSelectRow = 0;

	private boolean showTabHost;  //是否显示底部标签栏
	/**
	 * Set true by any wheel move or tap and by the picker's save button, set false by its cancel
	 * button; save uses it to choose between the wheel rows and mPickedAddress.
	 */
	private boolean mPickerHasSelected = false;
	/**
	 * 商家详情中的地址,没有商家就传空
	 */
	private String mMerchantAddress;
	/**
	 * 回调,已修改地址信息
	 */
	private AddressUpdateListener addressUpdateListener;
	private AlertDialog mAlertDialog = null;
	private EditText mInputValue = null;   //弹出对话框编辑框
	/**
	 * Set only when the room dialog is confirmed with non-empty text; while null, save sends no
	 * room.
	 */
	private String mRoom = null;   //确认过的房间号
	/**
	 * Snapshot taken by pickerDone, and save's fallback once the picker has been cancelled.
	 */
	private Map<String, String> mPickedAddress = null;   //确认过的地址
	public void setShowTabHost(boolean showTabHost) {
		this.showTabHost = showTabHost;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.address_fragment, container, false);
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The shared location client stops, and lets go of this screen's listener, with it.
		mLocationClient.stop();
		((LocationApplication) getActivity().getApplication()).setNearLocationListener(null);
	}
	/**
	 * Reads the optional merchant address, hooks the location callback, wires the navigation bar
	 * and wheels, then prefills both rows from the stored user info.
	 */
	public void initView(){


		Bundle bundle = getArguments();
		if (bundle != null){ //获取商家详情中传来的商家地址
			mMerchantAddress = bundle.getString("address");
		}
		//定位到附近的办公楼
		final LocationApplication application = (LocationApplication) getActivity().getApplication();
		mLocationClient = application.mLocationClient;
		// The location user and the near-listener are set before start() so that the first fix
		// reaches the callback below.
		application.setLocationUser(LocationApplication.LOCATION_USER.near.name());
		application.setNearLocationListener(new LocationApplication.NearLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				Log.i(TAG, "office location");
				//获取到位置后便不继续定位
				mLocationClient.stop();
				mLat = location.getLatitude();
				mLng = location.getLongitude();
				// The office query runs once per fix; the client is stopped just above, so it does
				// not fire again on later updates.
				queryNearOffice(mLat, mLng);
			}
		});
		mLocationClient.start();

		mNavigationBar.setButtonText(getActivity().getString(R.string.back), getActivity().getString(R.string.setting) + getActivity().getString(R.string.order_address), getActivity().getString(R.string.save));
		mNavigationBar.setButtonClickListener(new NavigationBar.NavigationClickListener() {
			@Override
			public void onTitleClick() {

			}

			@Override
			public void onLeftClick() {
				popFragment();
				if (showTabHost){
					((HomeActivity)getActivity()).showTabHost(true, false);
				}

			}

			@Override
			public void onRightClick() {
				save();
			}
		});

		// Each wheel gets a one-item empty-string adapter, so it has something to draw until the
		// office reply replaces it.
		String[] defaultAddressArr = {""};
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(getActivity(), defaultAddressArr);
		mOffice.setViewAdapter(adapter);
		adapter = new ArrayWheelAdapter<String>(getActivity(), defaultAddressArr);
		mNumber.setViewAdapter(adapter);
		adapter = new ArrayWheelAdapter<String>(getActivity(), defaultAddressArr);
		mFloor.setViewAdapter(adapter);
		mOffice.addChangingListener(this);
		mOffice.addClickingListener(this);
		mNumber.addChangingListener(this);
		mNumber.addClickingListener(this);
		mFloor.addChangingListener(this);
		mFloor.addClickingListener(this);

		mOffice.setVisibleItems(5);
		mNumber.setVisibleItems(5);
		mFloor.setVisibleItems(5);

		// These rows and buttons, and later the dialog buttons, are all handled by id in
		// onClickAt.
		mAddressLay.setOnClickListener(this);
		mRoomLay.setOnClickListener(this);
		mPickerCancelBtn.setOnClickListener(this);
		mPickerSaveBtn.setOnClickListener(this);


		/* **************** 初始化选择楼排、座位号、及楼层 **************************/
		StringBuffer address = new StringBuffer();
		// Each part is read in its own try, so a missing key drops only that part; office "A" plus
		// floor "3层" with no number shows "A3层". The outer catch covers stored info that is
		// missing or not valid JSON.
		String userinfo = SharedPreferencesUtils.get(getActivity(), "user_info");
		try {
			JSONObject obj = new JSONObject(userinfo);
			try {
				String office = obj.getJSONObject("address").getString("office");
				address.append(office);
			}catch (Exception e){

			}
			try {
				String number = obj.getJSONObject("address").getString("number");
				address.append(number);
			}catch (Exception e){

			}
			try {
				String floor = obj.getJSONObject("address").getString("floor");
				address.append(floor);
			}catch (Exception e){

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//初始化房间号
		try {
			// The room is parsed again from the same stored string; any parse failure or blank
			// value shows the prompt text instead.
			String room = new JSONObject(userinfo).getJSONObject("address").getString("room");
			if (room != null && room.trim().length() > 0) {
				mRoomTv.setText(room);
			}else{
				mRoomTv.setText(getString(R.string.click_set_room));
			}
		}catch (Exception e){
			mRoomTv.setText(getString(R.string.click_set_room));

		}
		// When all three parts are missing or blank, the row shows a prompt and not an empty
		// label.
		if (address.toString().trim().length() > 0) {
			mAddressTv.setText(address.toString());
		}else{
			mAddressTv.setText(getString(R.string.click_set_address));
		}
	}
	/**
	 * 按钮点击事件的监听
	 * @param view
	 */
	@Override
	protected void onClickAt(View view){

		switch (view.getId()){
			case R.id.address_lay://地址地址框的点击监听
				// The picker only opens after an office reply has filled mOfficeArray; until then
				// a hint toast is shown.
				if (mOfficeArray == null || mOfficeArray.length == 0){
					Toast.makeText(getActivity(), getString(R.string.address_setting_suggest), Toast.LENGTH_SHORT).show();
					return;
				}

				mPickerLay.setVisibility(View.VISIBLE);
				mPickerCtrlLay.setVisibility(View.VISIBLE);
				break;
			case R.id.room_lay://房间号地址框的点击监听
				// The picker is hidden first so it does not stay open behind the room dialog.
				mPickerLay.setVisibility(View.GONE);
				mPickerCtrlLay.setVisibility(View.GONE);

				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				RelativeLayout alterDiloagLay = (RelativeLayout) inflater.inflate(R.layout.alert, null);
				mAlertDialog = new AlertDialog.Builder(getActivity()).create();
				mAlertDialog.setView(alterDiloagLay);
				mAlertDialog.show();


				TextView titleTV = (TextView) alterDiloagLay.findViewById(R.id.title_tv);
				mInputValue = (EditText) alterDiloagLay.findViewById(R.id.input_tv);
				// Room input is limited to six characters.
				mInputValue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
				Button cancelBtn = (Button) alterDiloagLay.findViewById(R.id.cancel_btn);
				Button confirmBtn = (Button) alterDiloagLay.findViewById(R.id.confirm_btn);

				titleTV.setText(getString(R.string.hint));
				mInputValue.setHint(getString(R.string.input_room_number));

				// Both dialog buttons come back into this method, through the cancel_btn and
				// confirm_btn cases.
				cancelBtn.setOnClickListener(this);
				confirmBtn.setOnClickListener(this);

				break;
			case R.id.picker_save_btn://保存地址修改
				mPickerLay.setVisibility(View.GONE);
				mPickerCtrlLay.setVisibility(View.GONE);
				pickerDone();
				break;
			case R.id.picker_cancel_btn://取消地址修改
				mPickerLay.setVisibility(View.GONE);
				mPickerCtrlLay.setVisibility(View.GONE);
				// Cancelling only clears the flag; the label and mPickedAddress keep the last
				// confirmed pick, and save falls back to that pick.
				mPickerHasSelected = false;
				break;
			case R.id.cancel_btn://取消输入房间号
				mAlertDialog.dismiss();
				break;
			case R.id.confirm_btn://输入房间号完成

				// Empty input keeps the dialog open and shows a toast; valid input updates the
				// label and mRoom and then closes the dialog.
				if(mInputValue != null && !StringUtils.isEmpty(mInputValue.getText().toString())){
					mRoomTv.setText(mInputValue.getText().toString());
					mRoom = mInputValue.getText().toString();
					mAlertDialog.dismiss();
				}else{
					Toast.makeText(getActivity(), getString(R.string.pls_input), Toast.LENGTH_SHORT).show();
				}


				break;
		}
	}
	/**
	 * 地址选择框保存按钮点击事件
	 */
	private void pickerDone(){

		// Reads the three current rows. With building row 1, unit row 2, and building 0 having 2
		// units, the floor array index is 2 + 2 = 4.
		mPickerHasSelected = true;

		int arrIndex = getFloorArrayIndex(mOfficeSelectRow, mOfficeNumberSelectRow);
		String office = mOfficeArray[mOfficeSelectRow];
		String number = mOfficeNumberList.get(mOfficeSelectRow)[mOfficeNumberSelectRow];
		String floor = mOfficeNumberFloorList.get(arrIndex)[mOfficeNumberFloorSelectRow];
		Map<String, String> address = new HashMap<String, String>();
		address.put("office", office);
		address.put("number", number);
		address.put("floor", floor);

		// The label joins the parts with no separator, the same way initView builds it.
		mAddressTv.setText(office + number + floor);
		mPickedAddress = address;

	}

	/**
	 * 调用保存地址接口
	 */
	private void save(){
		// With the picker flag set, the address comes from the live wheel rows; otherwise from the
		// last confirmed pick. The room is added on top of either.
		Map<String, String> address = new HashMap<String, String>();
		//地址信息有变化时上传地址信息
		if (mPickerHasSelected) {
			int arrIndex = getFloorArrayIndex(mOfficeSelectRow, mOfficeNumberSelectRow);
			String office = mOfficeArray[mOfficeSelectRow];
			String number = mOfficeNumberList.get(mOfficeSelectRow)[mOfficeNumberSelectRow];
			String floor = mOfficeNumberFloorList.get(arrIndex)[mOfficeNumberFloorSelectRow];
			address.put("office", office);
			address.put("number", number);
			address.put("floor", floor);
		}else {
			// A cancelled picker keeps the address that was confirmed before it.
			if(mPickedAddress != null) {
				address.putAll(mPickedAddress);
			}
		}
		if(mRoom != null) {
			address.put("room", mRoom);
		}
		// If nothing was picked and no room was entered, the map is empty and no request is sent.
		if(address.keySet().size() != 0){
			updateAddress(address);
		}
	}

	/**
	 * 地址信息改变调用接口
	 * @param address
	 */
	public void updateAddress(final Map address){
			// Loading starts before the body is built; the body wraps the map under "address", for
			// example {"address":{"office":"A","number":"1","floor":"3层","room":"502"}}.
			startLoading();
			try {
				Map<String, Map> request = new HashMap<String, Map>();
				request.put("address", address);
				String json = new Gson().toJson(request);
				InputStream inputStream = new ByteArrayInputStream(json.getBytes("utf-8"));

				// The entity length is the UTF-8 byte count and not the character count; it
				// matters because each Chinese character takes three bytes.
				InputStreamEntity inputStreamEntity = new InputStreamEntity(inputStream, json.getBytes("utf-8").length);
				inputStreamEntity.setContentType("application/json");

				HttpClient.put("/user", inputStreamEntity, new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
						stopLoading();
						Toast.makeText(getActivity(), getString(R.string.query_err_hint), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String response) {
						stopLoading();
						if (addressUpdateListener != null){
							// The listener receives the same map that was sent. The screen then
							// closes and, when requested, the home tab bar is shown again.
							addressUpdateListener.onUpdated(address);
						}
						popFragment();
						if (showTabHost){
							((HomeActivity)getActivity()).showTabHost(true, false);
						}
					}
				});
			}catch (Exception e){

			}
	}

	/**
	 * 获取附近(没有传商家地址)或商家(传商家地址)的楼宇地址
	 */
	private void queryNearOffice(double lat, double lng) {

		// A loading indicator is shown until a response or failure arrives.
		startLoading();

		String offices_api_url = "/merchant/offices" + "?lat=" + lat + "&lng=" + lng;
		// Without a merchant address the query is by location only; with one, the address is
		// URL-encoded and added as a third parameter.
		if (mMerchantAddress != null){
			try {
				offices_api_url += ("&address="+ URLEncoder.encode(mMerchantAddress, "utf-8"));
			}catch (Exception e){

			}

		}
		HttpClient.get(offices_api_url, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable responseString, JSONObject errorResponse) {
				// Each callback returns at once when isFinished() is true, so no toast or view
				// change happens.
				if (isFinished()) {
					return;
				}
				Toast.makeText(getActivity(), getString(R.string.query_err_hint) + ":" + statusCode, Toast.LENGTH_SHORT).show();
				stopLoading();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
				if (isFinished()) {
					return;
				}
				Toast.makeText(getActivity(), getString(R.string.query_err_hint) + ":" + statusCode, Toast.LENGTH_SHORT).show();
				stopLoading();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				if (isFinished()) {
					return;
				}
				Log.i(TAG, "office success:"+response);
				stopLoading();
				// An empty or null array keeps the wheels as they were and shows a not-found
				// toast.
				if (response != null && response.length() != 0) {
					int len = response.length();
					mOfficeArray = new String[len];
					mOfficeNumberList = new ArrayList<String[]>();
					mOfficeNumberFloorList = new ArrayList<String[]>();

					for (int i = 0; i < len; i++) {
						try {
							mOfficeArray[i] = response.getJSONObject(i).getString("name");
							JSONArray officeNumberJsonArr = response.getJSONObject(i).getJSONArray("office");
							String[] officeNumberArr = new String[officeNumberJsonArr.length()];
							for (int j = 0; j < officeNumberJsonArr.length(); j++) {
								try {
									officeNumberArr[j] = officeNumberJsonArr.getJSONObject(j).getString("name");

									// Labels run from the lowest basement up and skip zero: floors
									// 3 with underground 2 gives "-2层", "-1层", "1层", "2层", "3层".
									int floorNumber = officeNumberJsonArr.getJSONObject(j).getInt("floors");
									int undergroundFloorNumber = officeNumberJsonArr.getJSONObject(j).getInt("underground");
									//楼层总数包括地下层和非地下
									String[] floorArr = new String[floorNumber + undergroundFloorNumber];

									int t = 0;
									for (int k = -1 * undergroundFloorNumber; k < 0; k++) {
										floorArr[t++] = k+"层";
									}
									for (int k = 0; k < floorNumber; k++) {
										floorArr[t++] = k + 1+"层";
									}
									mOfficeNumberFloorList.add(floorArr);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							mOfficeNumberList.add(officeNumberArr);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// After parsing, the unit wheel shows building 0's units and the floor wheel
					// shows the first floor array, the one for building 0, unit 0.
					mOffice.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), mOfficeArray));
					mNumber.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), mOfficeNumberList.get(0)));
					mFloor.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), mOfficeNumberFloorList.get(0)));

				} else {
					Toast.makeText(getActivity(), R.string.not_found_merchant, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	//layout_position:楼排号
	//position:栋座号
	public int getFloorArrayIndex(int layout_position, int position){
		// Sums the unit counts of all buildings before layout_position, then adds position. Unit
		// counts [2, 3] with layout_position 1 and position 2 give 2 + 2 = 4. A null list gives 0.
		int i = 0;
		if(mOfficeNumberList == null){
			return 0;
		}
		for(int j = 0; j < mOfficeNumberList.size(); j++){
			if(j == layout_position){
				break;
			}
			i += mOfficeNumberList.get(j).length;
		}
		i += position;
		return i;
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Scrolling and tapping both go through onPickerChanged with the new row.
		onPickerChanged(wheel.getId(), newValue);
	}

	@Override
	public void onItemClicked(WheelView wheel, int itemIndex) {
		onPickerChanged(wheel.getId(), itemIndex);
	}

	/**
	 * Any change marks the picker as used. A building change resets the unit and floor rows to 0
	 * and swaps both adapters. A unit change resets and swaps only the floor wheel. A floor change
	 * only records its row.
	 */
	public void onPickerChanged(int id, int itemIndex){
		mPickerHasSelected = true;
		switch (id) {
			case R.id.office_item:
				Log.i(TAG, "office itemIndex:" + itemIndex);
				mOfficeSelectRow = itemIndex;
				mOfficeNumberSelectRow = 0;
				mOfficeNumberFloorSelectRow = 0;
				mOffice.setCurrentItem(itemIndex);
				mNumber.setCurrentItem(0);
				mFloor.setCurrentItem(0);
				int offsetFloorIndex = getFloorArrayIndex(itemIndex, 0);
				mNumber.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), mOfficeNumberList.get(itemIndex)));
				mFloor.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), mOfficeNumberFloorList.get(offsetFloorIndex)));
				break;
			case R.id.number_item:
				Log.i(TAG, "number itemIndex:" + itemIndex);
				mOfficeNumberSelectRow = itemIndex;
				mOfficeNumberFloorSelectRow = 0;
				mNumber.setCurrentItem(itemIndex);
				mFloor.setCurrentItem(0);
				int offsetFloorIndex2 = getFloorArrayIndex(mOfficeSelectRow, itemIndex);
				mFloor.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), mOfficeNumberFloorList.get(offsetFloorIndex2)));
				break;
			case R.id.floor_item:
				Log.i(TAG, "floor itemIndex:"+itemIndex);
				mOfficeNumberFloorSelectRow = itemIndex;
				mFloor.setCurrentItem(itemIndex);
				break;
			default:
				break;
		}
	}

	/**
	 * The listener is called once, after the PUT to /user succeeds.
	 */
	public void setAddressUpdateListener(AddressUpdateListener addressUpdateListener) {
		this.addressUpdateListener = addressUpdateListener;
	}
	/**
	 * onUpdated receives the address map that was sent, with any of the keys office, number, floor
	 * and room.
	 */
	public interface AddressUpdateListener{
		void onUpdated(Map address);
	}
}
