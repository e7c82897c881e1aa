/*
 * Shows and edits the signed-in user's profile, caching the server's user JSON in
 * SharedPreferences under "user_info" and rendering the screen from that cache. onActivityCreated
 * renders the cached copy, then refreshes it from GET /user when it exists. Edits take three
 * routes. Name changes go through PUT /user and a re-query. Address changes are written straight
 * into the cache. Avatar changes start a gallery or camera activity that writes to mUploadPath,
 * which onActivityResult then uploads before merging the returned URL into the cache. A 401 on the
 * profile or update query clears the cache and presents the login fragment, while logout clears
 * the cache whether or not the server call succeeds.
 */
package com.torlavio.di3xian.c.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.home.HomeActivity;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;
import com.torlavio.di3xian.c.utils.StringUtils;
import com.torlavio.di3xian.c.utils.WebImage;
import com.torlavio.di3xian.c.welcome.LoginFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.entity.BodyParamsEntity;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Registered as the click listener for the profile rows and for the input dialog's buttons; those
 * clicks are handled in onClickAt, switched on the view id.
 */
public class MeFragment extends BaseFragment {
	
	private static final String TAG = MeFragment.class.getName();
	
	/**
	 * State shared between showAlert and the cancel/confirm branches of onClickAt; each showAlert
	 * call replaces the dialog and edit box, and mInputKey names the server field that confirm
	 * sends.
	 */
	private AlertDialog mAlertDialog = null;
	private String mInputKey = null;
	private EditText mInputValue = null;
	
	/**
	 * Passed as both outputX and outputY with a 1:1 aspect, so the crop is requested at 180 by
	 * 180.
	 */
	private int mCrop = 180;
	/**
	 * Set when a photo source is chosen, before the other activity starts, and read back in
	 * onActivityResult as the file to upload.
	 */
	private String mUploadPath = null;
	
	/**
	 * Created on the first updateView and then reused, so a failed parse leaves the previous
	 * values on screen, or nulls on the first call.
	 */
	private UserInfoBean mUserInfoBean;
	
	@ViewInject(R.id.navigation_bar)
	private NavigationBar mNavigationBar;
	
	@ViewInject(R.id.avatar_img)
	private ImageView mAvatarImg;
	@ViewInject(R.id.name_tv)
	private TextView mUsernameTv;
	@ViewInject(R.id.phone_tv)
	private TextView mPhoneTv;
	@ViewInject(R.id.address_tv)
	private TextView mAddressTv;
	
	@ViewInject(R.id.version_code_tv)
	private TextView mVersionCodeTv;
	
	@ViewInject(R.id.avatar_lay)
	private View mAvatarLay;
	
	@ViewInject(R.id.name_lay)
	private View mNameLay;
	@ViewInject(R.id.mobile_lay)
	private View mMobileLay;
	@ViewInject(R.id.address_lay)
	private View mAddressLay;
	
	@ViewInject(R.id.setting_quit_lay)
	private View mQuitLay;
	@ViewInject(R.id.setting_feedback_lay)
	private View mFeedBackLay;
	@ViewInject(R.id.check_update_lay)
	private View mUpdateLay;
	@ViewInject(R.id.setting_about_lay)
	private View mAboutLay;
	@ViewInject(R.id.bank_account_detail_tv)
	private View mAccountLay;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.me_fragmement, container, false);
		// Binds the @ViewInject fields from the inflated view; initView dereferences them, so this
		// must run before onActivityCreated.
		ViewUtils.inject(this, view);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Renders whatever is cached first. The server refresh below runs only when a cached user
		// exists, so a signed-out user triggers no request.
		this.initView();
		
		String userInfo = SharedPreferencesUtils.get(this.getActivity(), "user_info");
		if (!StringUtils.isEmpty(userInfo)) {
			queryUserInfo();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Fetches the profile. On success the whole cache entry is replaced by the response and the
	 * screen is re-rendered. A null response is stored as an empty string, which updateView cannot
	 * parse, so the old values stay shown.
	 */
	public void queryUserInfo() {
		String url = "/user";
		
		HttpClient.get(url, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				
				// A 401 clears the cached user, so the next onActivityCreated skips the refresh.
				// It then shows the login fragment with the tab host hidden. Any other failure
				// only shows a toast with the status code.
				if (statusCode==401) {
					SharedPreferencesUtils.delete(getActivity(), "user_info");
					
					 LoginFragment loginFragment = new LoginFragment();
					 presentFragment(loginFragment);
					 
					 HomeActivity home = (HomeActivity)getActivity();
					 home.showTabHost(false, false);

				}else {
					Toast.makeText(getActivity(), getString(R.string.query_err_hint) + ":" + statusCode, Toast.LENGTH_SHORT).show();;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "queryMessage onSuccess:" + response);
				SharedPreferencesUtils.put(getActivity(), "user_info", response==null?"":response.toString());
				
				updateView();
			}
		});
	}
	
	/**
	 * Asks the server whether a newer build exists and offers to open its download URL in another
	 * app.
	 */
	public void checkUpdate() {
		startLoading();
		
		// If the package lookup throws, currentVersion stays null and the query string becomes
		// "?version=null".
		String currentVersion = null;
		try {
			PackageInfo packageInfo = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
			currentVersion = packageInfo.versionName;
		} catch (Exception e) {}
		
		String url = "/android/update" + "?version=" + currentVersion;
		
		HttpClient.get(url, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				
				MeFragment.this.stopLoading();
				
				try {
					// Expects "isNew" plus a "version" object with url, notes and code. A missing
					// key throws into the empty catch, so the user sees neither the dialog nor a
					// toast. The loading indicator has already been stopped above.
					boolean update = response.getBoolean("isNew");
					
					if (update) {
						// Declared final so the confirm listener below can capture it and open it
						// with ACTION_VIEW.
						final String url = response.getJSONObject("version").getString("url");
						String newVersionContent = response.getJSONObject("version").getString("notes");
						String newVersionCode = response.getJSONObject("version").getString("code");
						
						AlertDialog.Builder alert = new AlertDialog.Builder(MeFragment.this.getActivity());
				        
					    alert.setTitle(MeFragment.this.getString(R.string.hint));
					    alert.setMessage(MeFragment.this.getString(R.string.new_version) + newVersionCode + "," +
					    		MeFragment.this.getString(R.string.is_update) + "\n" + newVersionContent);
					    
					    alert.setNegativeButton(MeFragment.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int which) {
				    		}
				    	});
					    
					    alert.setPositiveButton(MeFragment.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int which) {
				    			Intent intent = new Intent("android.intent.action.VIEW");
								intent.setData(Uri.parse(url));
								startActivity(intent);
				    		}
				    	});
					    
				    	alert.show();
							
					}else {
						Toast.makeText(getActivity(), getString(R.string.no_need_update), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				
				MeFragment.this.stopLoading();
				
				if (statusCode==401) {
					SharedPreferencesUtils.delete(getActivity(), "user_info");
					
					 LoginFragment loginFragment = new LoginFragment();
					 presentFragment(loginFragment);
					 
					 HomeActivity home = (HomeActivity)getActivity();
					 home.showTabHost(false, false);

				}else {
					Toast.makeText(getActivity(), getString(R.string.query_err_hint) + ":" + statusCode, Toast.LENGTH_SHORT).show();
				}
			}
			
		});
	}
	
	/**
	 * Posts the image at uploadPath as multipart field "file" to /user/upload. If building the
	 * file part throws, the exception is only logged and the request is still posted.
	 */
	public void uploadUserInfo(String uploadPath) {
		startLoading();
		
		RequestParams params = new RequestParams();
		try {
			params.put("file", new File(uploadPath));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		HttpClient.post("/user/upload", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
				MeFragment.this.stopLoading();
				Log.e(TAG, "upload onSuccess:" + responseBody);
				
				try {
					// Merges the returned "url" into the cached JSON as "avatar" instead of
					// re-querying. If the cache is empty or the response lacks "url", the
					// exception is swallowed and the screen is not refreshed.
					String strUserInfo = SharedPreferencesUtils.get(MeFragment.this.getActivity(), "user_info");
					
					JSONObject userInfo = new JSONObject(strUserInfo);
					userInfo.put("avatar", responseBody.getString("url"));
					
					SharedPreferencesUtils.put(MeFragment.this.getActivity(), "user_info", userInfo.toString());
					
					updateView();
				} catch(Exception e) {}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				MeFragment.this.stopLoading();
				Log.e(TAG, "upload onFailure:" + statusCode);
				Toast.makeText(getActivity(), getString(R.string.query_err_hint), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Sends one field as a form body in a PUT, for example key "name" with the typed value.
	 * Success ignores the body and calls queryUserInfo, so the cache and screen are reloaded from
	 * the server's copy.
	 */
	public void updateUserInfo(String key, String value) {
		startLoading();
		
		BodyParamsEntity requestParams = new BodyParamsEntity();
		requestParams.addParameter(key, value);
		
		HttpClient.put("/user", requestParams, new TextHttpResponseHandler() {
            
            @Override
            public void onFailure(int statusCode, Header[] headers,
            		String responseBody, Throwable throwable) {
            	MeFragment.this.stopLoading();
            	Log.e(TAG, "upload onFailure:" + statusCode);
            	Toast.makeText(getActivity(), getString(R.string.query_err_hint), Toast.LENGTH_SHORT).show();
            }

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				MeFragment.this.stopLoading();
				queryUserInfo();
			}
		});
	}
	
	/**
	 * Builds the single-line input dialog. Its cancel and confirm buttons report to onClickAt
	 * through this fragment.
	 */
	private void showAlert(String title, String hint, String text) {
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.alert, null);
        mAlertDialog = new AlertDialog.Builder(getActivity()).create();
        mAlertDialog.setView(layout);
        mAlertDialog.show();
        
        TextView titleTv = (TextView)layout.findViewById(R.id.title_tv);
        mInputValue = (EditText)layout.findViewById(R.id.input_tv);
        Button cancel = (Button)layout.findViewById(R.id.cancel_btn);
        Button confirm = (Button)layout.findViewById(R.id.confirm_btn);
        
        titleTv.setText(title);
        mInputValue.setHint(hint);
        // Pre-fills the current value and puts the cursor after it; for "Alice" the selection is
        // set to position 5.
        if (text != null) {
        	mInputValue.setText(text);
        	mInputValue.setSelection(text.length());
        }
        
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
	}
	
	/**
	 * Wires every row to this fragment's click handling, sets the title, then renders from the
	 * cache before any network reply arrives.
	 */
	private void initView() {
		mNavigationBar.setButtonText(null, getString(R.string.me), null);
		mAvatarLay.setOnClickListener(this);
		mNameLay.setOnClickListener(this);
		mMobileLay.setOnClickListener(this);
		mAddressLay.setOnClickListener(this);
		mQuitLay.setOnClickListener(this);
		mFeedBackLay.setOnClickListener(this);
		mUpdateLay.setOnClickListener(this);
		mAboutLay.setOnClickListener(this);
		mAccountLay.setOnClickListener(this);
		
		updateView();
	}
	
	/**
	 * Copies the cached JSON into mUserInfoBean and then into the views. Called after every
	 * successful query, upload or address change.
	 */
	private void updateView() {
		String strUserInfo = SharedPreferencesUtils.get(this.getActivity(), "user_info");
		Log.i(TAG, "strUserInfo=" + strUserInfo);

		
		try {
			
			if (mUserInfoBean == null) {
				mUserInfoBean = new UserInfoBean();
			}
			
			JSONObject userInfo = new JSONObject(strUserInfo);

			StringBuffer address = new StringBuffer();
			
			// Each address part has its own try, so a missing part is skipped and the rest still
			// joins. There is no separator: office "A", number "3", no floor and room "201" give
			// "A3201".
			try {
				String office = userInfo.getJSONObject("address").getString("office");
				address.append(office);
			} catch(Exception e) {}

			try {
				String number = userInfo.getJSONObject("address").getString("number");
				address.append(number);
			} catch(Exception e) {}
			
			try {
				String floor = userInfo.getJSONObject("address").getString("floor");
				address.append(floor);
			} catch(Exception e) {}
			
			try {
				String room = userInfo.getJSONObject("address").getString("room");
				address.append(room);
			} catch(Exception e) {}
			
			// Unlike the address, these use getString, which throws on a missing key and aborts
			// the rest of this block. A missing "phone" leaves the new name set but the address
			// and avatar at their previous values.
			mUserInfoBean.setName(userInfo.getString("name"));
			mUserInfoBean.setPhone(userInfo.getString("phone"));
			mUserInfoBean.setAddress(address.toString());
			mUserInfoBean.setAvatar(userInfo.getString("avatar"));
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		mUsernameTv.setText(mUserInfoBean.getName());
		mPhoneTv.setText(mUserInfoBean.getPhone());
		mAddressTv.setText(mUserInfoBean.getAddress());
		
		WebImage.getInstance(getActivity()).setImageUrl(mAvatarImg, R.drawable.avatar, mUserInfoBean.getAvatar());
		
		String currentVersion = null;
		try {
			PackageInfo packageInfo = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
			currentVersion = packageInfo.versionName;
		} catch (Exception e) {}
		
		// Shows the app's versionName with a "V" prefix; a failed lookup shows "Vnull".
		mVersionCodeTv.setText("V" + currentVersion);
	}
	
	/**
	 * Dispatches clicks by view id for both the profile rows and the dialog buttons created in
	 * showAlert.
	 */
	@Override
	protected void onClickAt(View paramView) {
		
		switch(paramView.getId()) {
			case R.id.name_lay:
				
				String name = getResources().getString(R.string.name);
				String update = getResources().getString(R.string.update);
				String hint = getResources().getString(R.string.input_hint);
				
				this.showAlert(update + name, hint + name, mUserInfoBean.getName());
				// Read only when the confirm button is pressed later, so setting it after
				// showAlert still takes effect.
				mInputKey = "name";
				
				break;
			case R.id.mobile_lay:
				Toast.makeText(this.getActivity(), "不能修改手机号码", Toast.LENGTH_SHORT).show();
				break;
			case R.id.address_lay:
				AddressFragment addressFragment = new AddressFragment();
				
				addressFragment.setShowTabHost(true);
				// The address screen hands back a map that is written into the cache and
				// re-rendered here. No request to the server is made in this fragment.
				addressFragment.setAddressUpdateListener(new AddressFragment.AddressUpdateListener() {
					
					@Override
					public void onUpdated(Map newAddressMap) {
						Log.i(TAG, "newAddressMap:" + newAddressMap.toString());
						
						SharedPreferencesUtils.putUserAddress(MeFragment.this.getActivity(), newAddressMap);
						
						MeFragment.this.updateView();
					}	
				});
				
				presentFragment(addressFragment);
				
				HomeActivity home = (HomeActivity)getActivity();
				// Hides the tab host while the child fragment is shown.
				home.showTabHost(false, false);
				
				break;
			case R.id.cancel_btn:
				mAlertDialog.dismiss();
				break;
			case R.id.confirm_btn:
				// Empty input keeps the dialog open and shows a toast; only non-empty text is sent
				// and the dialog dismissed.
				if (mInputValue == null || StringUtils.isEmpty(mInputValue.getText().toString())) {
					Toast.makeText(getActivity(), getString(R.string.pls_input), Toast.LENGTH_SHORT).show();
				}else {
					updateUserInfo(mInputKey, mInputValue.getText().toString());
					mAlertDialog.dismiss();
				}
				break;
			case R.id.avatar_lay:
				
				
				String items[] = new String[]{getResources().getString(R.string.choose_photo), getResources().getString(R.string.take_photo)};
				AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
		        alert.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Log.i(TAG, "i = " + i);
						
						// Stops before creating the fixed directory when external storage is not
						// mounted.
						String sdStatus = Environment.getExternalStorageState();
						if (!sdStatus.equals(android.os.Environment.MEDIA_MOUNTED)) { 
							Toast.makeText(MeFragment.this.getActivity(), "SD卡不能使用", Toast.LENGTH_SHORT).show();
							return;
						}
						
						File file = new File("/sdcard/torlavio/");
						if(!file.exists()){
							file.mkdirs();
						}
						
						// The pattern yields a 14-digit name to the second, so two picks within
						// the same second share one path.
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
						String fileName = format.format(new Date());
						mUploadPath = file.getPath() + File.separator + fileName + ".JPEG";
						File output = new File(mUploadPath);
						
						Log.i(TAG, "filePath:" + mUploadPath);
						
						Intent intent;
						
						// Item 0 picks from the gallery and item 1 takes a photo, with the request
						// code equal to the index. Both ask the other app to crop and write the
						// result to the output file. onActivityResult does not read the returned
						// data.
						switch(i) {
						case 0:
							intent = new Intent(Intent.ACTION_PICK);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							intent.putExtra("output", Uri.fromFile(output));
						    intent.putExtra("crop", "true");
						    intent.putExtra("aspectX", 1);
						    intent.putExtra("aspectY", 1);
						    intent.putExtra("outputX", mCrop);
						    intent.putExtra("outputY", mCrop);
						    intent.putExtra("outputFormat", "JPEG");
						    startActivityForResult(intent, 0);
							break;
						case 1:
							
							intent = new Intent("android.media.action.IMAGE_CAPTURE");
							intent.putExtra("output", Uri.fromFile(output));
						    intent.putExtra("crop", "true");
						    intent.putExtra("aspectX", 1);
						    intent.putExtra("aspectY", 1);
						    intent.putExtra("outputX", mCrop);
						    intent.putExtra("outputY", mCrop);
						    intent.putExtra("outputFormat", "JPEG");
						    startActivityForResult(intent, 1);
						}
					}
				});
		        
		        alert.show(); 
				
				break;
			case R.id.check_update_lay:
				checkUpdate();
				break;
			case R.id.setting_feedback_lay:
				FeedbackFragment feedbackFragment = new FeedbackFragment();
				pushFragment(feedbackFragment);
				
				HomeActivity home1 = (HomeActivity)getActivity();
				home1.showTabHost(false, true);
				break;
			case R.id.bank_account_detail_tv:
				pushFragment(new AccountFragment());
				((HomeActivity)getActivity()).showTabHost(false, true);
				break;
			case R.id.setting_about_lay:
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse("http://www.app-homepage.example"));
				startActivity(intent);
				break;
			case R.id.setting_quit_lay:
				// Both outcomes clear the cached user and switch to tab 0, so the user is signed
				// out locally even when the server call fails.
				startLoading();
				HttpClient.delete("/user/logout", new TextHttpResponseHandler() {
		            
		            @Override
		            public void onFailure(int statusCode, Header[] headers,
		            		String responseBody, Throwable throwable) {
		            	MeFragment.this.stopLoading();
		            	
						String hint = getResources().getString(R.string.query_err_hint);
						
						Log.e(TAG, "logout onFailure:" + hint + ",    responseBody:" + responseBody);
		            	
		            	SharedPreferencesUtils.delete(getActivity(), "user_info");
		            
		            	((HomeActivity)getActivity()).setCurrentTab(0);
		            }

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseBody) {
						MeFragment.this.stopLoading();
						
						Log.e(TAG, "logout onSuccess:" + statusCode + ",    responseBody:" + responseBody);
		            	
						SharedPreferencesUtils.delete(getActivity(), "user_info");
		            
		            	((HomeActivity)getActivity()).setCurrentTab(0);
					}
				});
				break;
		}
		
		   
	}
	
	/**
	 * Ignores the request code and returned intent; on RESULT_OK it uploads the file at
	 * mUploadPath that the gallery or camera was asked to write.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK){
			uploadUserInfo(mUploadPath);
		}
	}
	
	/**
	 * Resolves a local image path from the returned intent and only logs it; nothing is uploaded
	 * or cached.
	 */
	public void onActivityResult_bak(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			
			String filePath = null;
			
			switch (requestCode) {
			case 0:
				// Gallery result: reads the DATA column of the first row for the returned content
				// URI to get a file path.
				Uri selectedImage = data.getData();
				String[] filePathColumns = {MediaStore.Images.Media.DATA};
				Cursor c = getActivity().getContentResolver().query(selectedImage, filePathColumns, null, null, null);
				c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePathColumns[0]);
				filePath = c.getString(columnIndex);
				c.close();
				break;
			case 1:
				
				String sdStatus = Environment.getExternalStorageState();
				if (!sdStatus.equals(android.os.Environment.MEDIA_MOUNTED)) { 
					Toast.makeText(getActivity(), "SD卡不能使用", Toast.LENGTH_SHORT).show();
					return;
				}
				
				File file = new File("/sdcard/torlavio/");
				if(!file.exists()){
					file.mkdirs();
				}
				
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				String fileName = format.format(new Date());
				filePath = file.getPath() + File.separator + fileName + ".jpg";
				
				// Camera result: takes the "data" extra as a Bitmap and writes it as JPEG at
				// quality 100 to a timestamped .jpg. The stream is flushed and closed in the
				// finally block.
				Bitmap bitmap = (Bitmap)(data.getExtras().get("data"));
				
				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(filePath);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100,outputStream);
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (outputStream != null) {
						try {
							outputStream.flush();
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}  
					}
				}
				
				break;
			}
			
			Log.i(TAG, "filePath:" + filePath);
			
			
			
		}
	}
}
