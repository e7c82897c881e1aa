/*
 * Binds MerchantBean items to rows inflated from near_list_item, caching a ViewHolder in each
 * row's tag so recycled rows reuse their looked-up views. Each row shows the merchant's name,
 * address and types text and loads its icon from the bean's URL through WebImage; NearFragment
 * fills the list through setListData.
 */
package com.torlavio.di3xian.c.merchant.near;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.merchant.MerchantBean;
import com.torlavio.di3xian.c.utils.WebImage;

import java.util.ArrayList;
import java.util.List;

public class NearAdapter extends BaseAdapter {
    private static final String TAG = NearAdapter.class.getName();
    private ViewHolder mHolder;
    private Context mContext;
    private List<MerchantBean> mDataList;

    public NearAdapter(Context context) {
        mContext = context;
        mDataList = new ArrayList<MerchantBean>();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            mHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.near_list_item,null,false);
            mHolder.iconImg = (ImageView) convertView.findViewById(R.id.merchant_icon_iv);
            mHolder.nameTv = (TextView) convertView.findViewById(R.id.merchant_name_tv);
            mHolder.addressTv = (TextView) convertView.findViewById(R.id.merchant_address_tv);
            mHolder.statsTv = (TextView) convertView.findViewById(R.id.merchant_stats_tv);
            mHolder.saleTv = (TextView) convertView.findViewById(R.id.merchant_sale_tv);

            convertView.setTag(mHolder);
        }else
            mHolder = (ViewHolder) convertView.getTag();

        MerchantBean nearBean = mDataList.get(position);

        // The icon is reset to the avatar before the URL is handed to WebImage, so a reused row
        // starts from that image rather than the previous merchant's.
        mHolder.iconImg.setImageResource(R.drawable.avatar);
        mHolder.nameTv.setText(nearBean.getName());
        mHolder.addressTv.setText(nearBean.getAddress());
        // The stats text, order_count plus the count plus order_unit, is filled in, but the view
        // is hidden right after.
        mHolder.statsTv.setText(mContext.getString(R.string.order_count) + nearBean.getStats() + mContext.getString(R.string.order_unit));
        mHolder.statsTv.setVisibility(View.GONE);
        // The types text arrives already joined with " / " by NearFragment.
        mHolder.saleTv.setText(nearBean.getTypes());

        // load image
        WebImage.getInstance(mContext).setImageUrl(mHolder.iconImg, R.drawable.avatar, nearBean.getIconUrl());
        return convertView;
    }

    /**
     * Keeps the given list by reference without notifying; NearFragment calls notifyDataSetChanged
     * right after.
     */
    public void setListData(List<MerchantBean> list){
        mDataList = list;
    }

    class ViewHolder{
        private ImageView iconImg;
        private TextView nameTv;
        private TextView addressTv;
        private TextView statsTv;
        private TextView saleTv;
    }
}
