/*
 * Binds a list of CouponBean items to rows of the coupon_item layout for a ListView. getView
 * reuses recycled rows through a ViewHolder kept in the view tag. It fills the price text
 * according to the coupon type, and grays out and strikes through coupons that are not valid. The
 * list starts empty and setListData swaps it wholesale; the fragment calls notifyDataSetChanged
 * afterwards to redraw.
 */
package com.torlavio.di3xian.c.wallet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlavio.di3xian.c.R;

import java.util.ArrayList;
import java.util.List;

public class WalletAdapter extends BaseAdapter{
	private static final String TAG=WalletAdapter.class.getName();
	private Context mContext;
	private List<CouponBean> mDataList;
	/**
	 * Holder of the row currently being bound; it is reassigned on every getView call, so it is
	 * only meaningful within that call.
	 */
	private ViewHolder mHolder;
	
	//StatusEnum，0提示，1菜市，2养生，3领取
	private enum StatusEnum{
		notice,market,health,receive
	}
	
	/**
	 * Caches the four text views of one row so recycled rows skip findViewById.
	 */
	class ViewHolder {
		private TextView couponTv,nameTv,expireTv,descriptionTv;
	}
	
	public WalletAdapter(Context context) {
		mContext = context;
		mDataList = new ArrayList<CouponBean>();
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself, which the fragment's click listener relies on to look
		// the item back up.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// holder stored in the tag; otherwise the holder saved earlier is reused.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.coupon_item, null, false);
			mHolder.couponTv = (TextView) convertView
					.findViewById(R.id.coupon_tv);
			mHolder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			mHolder.expireTv = (TextView) convertView
					.findViewById(R.id.expire_tv);
			mHolder.descriptionTv = (TextView) convertView
					.findViewById(R.id.description_tv);
			convertView.setTag(mHolder);
		} else
			mHolder = (ViewHolder) convertView.getTag();

		CouponBean couponBean = mDataList.get(position);
		String type = couponBean.getType();
		String priceText = null;
		// Coupon and reduction show their amount after a yen sign, gift shows its name, and
		// discount shows value times ten cut to an int, e.g. 0.75 gives 7.5 and then "¥7". For any
		// other type, or when a field is missing and the exception is caught, priceText stays
		// null.
		try {
			if (type.equals("coupon"))
				priceText = "¥" + couponBean.getCoupon().getString("amount");
			else if (type.equals("reduction"))
				priceText = "¥"
						+ couponBean.getReduction().getString("amount");
			else if (type.equals("gift"))
				priceText = couponBean.getGift().getString("name");
			else if (type.equals("discount"))
				priceText = "¥"
						+ String.valueOf((int) (couponBean.getDiscount()
								.getDouble("value") * 10));
		} catch (Exception e) {
			e.printStackTrace();
		}

		mHolder.couponTv.setText(priceText);
		mHolder.nameTv.setText(couponBean.getName());
		mHolder.expireTv.setText(mContext.getString(R.string.expire) + "["
				+ couponBean.getExpire_at() + "]");
		mHolder.descriptionTv.setText(couponBean.getDescription());

		// The strike-through flag is cleared or set explicitly, and every color is reset, because
		// a recycled row keeps the paint flags and colors of the coupon it last showed.
		if (couponBean.isValid()) { // 优惠券有效
			int colorDark=Color.parseColor("#FD7F23");
			mHolder.couponTv.getPaint().setFlags(mHolder.couponTv.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			mHolder.couponTv.setTextColor(colorDark);
			mHolder.nameTv.setTextColor(Color.BLACK);
			mHolder.expireTv.setTextColor(Color.BLACK);
			mHolder.descriptionTv.setTextColor(Color.BLACK);
		} else {
			mHolder.couponTv.getPaint().setFlags(mHolder.couponTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			mHolder.couponTv.setTextColor(Color.parseColor("#ffcbcccd"));
			mHolder.nameTv.setTextColor(Color.parseColor("#ffcbcccd"));
			mHolder.expireTv.setTextColor(Color.parseColor("#ffcbcccd"));
			mHolder.descriptionTv.setTextColor(Color.parseColor("#ffcbcccd"));
		}
		return convertView;
	}
	
	/**
	 * Stores the passed list itself rather than a copy, and does not redraw on its own.
	 */
	public void setListData(List<CouponBean> dataList){
		mDataList=dataList;
	}
}
