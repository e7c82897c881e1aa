/*
 * Sets up shared app state at startup: it turns on HttpClient's cookie store, records the screen
 * width and density in ProjectConfig's static fields, and builds a Baidu LocationClient whose
 * fixes all arrive at MyLocationListener. That listener reads the locationUser string and forwards
 * each fix to the merchant or the near listener. A screen that wants fixes sets locationUser to a
 * LOCATION_USER name and registers its own listener here.
 */
package com.torlavio.di3xian.c;

import android.app.Application;
import android.os.Vibrator;
import android.util.DisplayMetrics;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.torlavio.di3xian.c.utils.ProjectConfig;

public class LocationApplication extends Application {

	public GeofenceClient mGeofenceClient;
	public LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	public Vibrator mVibrator;
	
	private MerchantLocationListener merchantLocationListener;
	private NearLocationListener nearLocationListener;
	/**
	 * 判断当前调用定位信息的地点
	 * merchant 商铺地址
	 * near 附近商铺
	 */
	public String locationUser;
	

	
	public interface MerchantLocationListener{
		public void onReceiveLocation(BDLocation location);
	}
	
	public interface NearLocationListener{
		public void onReceiveLocation(BDLocation location);
	}
	
	public enum LOCATION_USER{merchant,near}

	@Override
	public void onCreate() {
		super.onCreate();
		HttpClient.enableCookieStore(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Application.onCreate runs before any activity, so later code can read these static
		// values.
		ProjectConfig.screenWidth = metrics.widthPixels;
		ProjectConfig.screenDensity = metrics.density;
		/***
		 * 初始化定位sdk，建议在Application中创建
		 */
		/*注意：
		* 设定坐标系为gcj02
		* */
		LocationClientOption locationClientOption = new LocationClientOption();
		locationClientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
		locationClientOption.setCoorType("gcj02");//返回的定位结果坐标系为gcj02
		// With a 1000 ms span a new fix is requested about every second, and each one goes through
		// MyLocationListener.
		locationClientOption.setScanSpan(1000);//设置发起定位请求的间隔时间为1000ms
		locationClientOption.setIsNeedAddress(false);//返回的定位结果不包含地址信息
		locationClientOption.setNeedDeviceDirect(false);//返回的定位结果不包含手机机头的方向
		locationClientOption.setOpenGps(true);//设置是否使用gps
		mMyLocationListener = new MyLocationListener();
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.setLocOption(locationClientOption);
		mLocationClient.registerLocationListener(mMyLocationListener);
		mGeofenceClient = new GeofenceClient(getApplicationContext());
		mVibrator = (Vibrator) getApplicationContext().getSystemService(getApplicationContext().VIBRATOR_SERVICE);
		
	}
	/**
	 * 监听函数，有新位置的时候，按当前调用地点转发给对应的监听器
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// While locationUser is null, fixes are dropped.
			if(locationUser!=null){
				// valueOf matches the exact, case-sensitive constant name, so only "merchant" or
				// "near" get through; any other string throws IllegalArgumentException.
				switch(LOCATION_USER.valueOf(locationUser)){
				case merchant:
					if(merchantLocationListener!=null){
						merchantLocationListener.onReceiveLocation(location);
					}
					break;
				case near:
					if(nearLocationListener!=null){
						nearLocationListener.onReceiveLocation(location);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Each route holds one listener, so a new call replaces the old one, and null turns that route
	 * off.
	 */
	public void setMerchantLocationListener(MerchantLocationListener merchantLocationListener) {
		this.merchantLocationListener = merchantLocationListener;
	}
	
	public void setNearLocationListener(NearLocationListener nearLocationListener) {
		this.nearLocationListener = nearLocationListener;
	}
	
	

	public String getLocationUser() {
		return locationUser;
	}

	/**
	 * This must be an exact LOCATION_USER name, such as "near", because the routing in
	 * MyLocationListener depends on it.
	 */
	public void setLocationUser(String locationUser) {
		this.locationUser = locationUser;
	}
	
	

}
