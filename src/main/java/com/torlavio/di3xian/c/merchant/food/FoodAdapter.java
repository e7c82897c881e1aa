/*
 * Binds a list of FoodBean items to rows inflated from food_item, caching one ViewHolder in each
 * row's tag so recycled rows skip the findViewById calls. getView builds the weight, price and
 * discount texts from the bean and hands the image URL to WebImage. Callers replace the data with
 * setListData and hear about taps on the price button through OnItemButtonClickListener, which
 * receives the row view and its position. The showDiscount flag decides whether discount labels
 * can appear at all.
 */
package com.torlavio.di3xian.c.merchant.food;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.utils.StringUtils;
import com.torlavio.di3xian.c.utils.WebImage;

import java.util.ArrayList;
import java.util.List;

public class FoodAdapter extends BaseAdapter {
    private static final String TAG = FoodAdapter.class.getName();
    /**
     * Holds the holder of the row bound most recently; getView reassigns it on every call, so it
     * only means something inside that call.
     */
    private ViewHolder mHolder;
    private Context mContext;
    /**
     * Starts as an empty list, so getCount is 0 until setListData supplies data.
     */
    private List<FoodBean> mDataList;

    private OnItemButtonClickListener onItemButtonClickListener;

    public boolean showDiscount;
    private boolean pick;
    private boolean book;

    public FoodAdapter(Context context) {
        mContext = context;
        mDataList = new ArrayList<FoodBean>();
    }

    public boolean isShowDiscount() {
        return showDiscount;
    }
    public void setShowDiscount(boolean showDiscount) {
        this.showDiscount = showDiscount;
    }

    public boolean isBook() {
        return book;
    }
    public void setBook(boolean book) {
        this.book = book;
    }

    public boolean isPick() {
        return pick;
    }
    public void setPick(boolean pick) {
        this.pick = pick;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    /**
     * The position doubles as the id, so ids shift whenever the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A null convertView means a new row, so it is inflated and its holder is stored in the
        // tag; otherwise the tag already holds the holder made when that row was built.
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.food_item, null, false);
            mHolder.foodImg         = (ImageView) convertView.findViewById(R.id.food_Image);
            mHolder.foodNameTv      = (TextView) convertView.findViewById(R.id.food_name_tv);
            mHolder.foodTagTv       = (TextView) convertView.findViewById(R.id.food_tag_tv);
            mHolder.discountTv      = (TextView) convertView.findViewById(R.id.discount_tv);
            mHolder.foodWeightTv    = (TextView) convertView.findViewById(R.id.weight_tv);
            mHolder.foodPriceBtn    = (Button) convertView.findViewById(R.id.food_price_btn);
            mHolder.descriptionTv   = (TextView) convertView.findViewById(R.id.description_tv);

            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        final FoodBean foodBean = mDataList.get(position);

        // set Weight display
        StringBuffer foodWeight = new StringBuffer(mContext.getString(R.string.per));
        // The weight text is the per string plus the unit when present, then a range only if both
        // weights are non-zero; weight 0.5 and maxWeight 1 append "0.50-1.00" followed by the
        // weight string.
        if (!StringUtils.isEmpty(foodBean.getUnit())) {
            foodWeight.append(foodBean.getUnit());
        }
        if (foodBean.getWeight() == 0 || foodBean.getMaxWeight() == 0) {

        } else {
            foodWeight.append(String.format("%.2f", foodBean.getWeight())
                            + "-" + String.format("%.2f", foodBean.getMaxWeight())
                            + mContext.getString(R.string.weight));
        }

        // A count of 0 shows the bean's own text on the button instead of a price; otherwise price
        // 12.5 with unit kg reads "¥12.50/kg".
        if (foodBean.getCount() == 0) {
            mHolder.foodPriceBtn.setText(foodBean.getTxt());
        } else {
            mHolder.foodPriceBtn.setText("¥"
                    + String.format("%.2f", foodBean.getPrice())
                    + "/" + foodBean.getUnit());
        }

        mHolder.foodNameTv.setText(foodBean.getName());
        mHolder.foodWeightTv.setText(foodWeight.toString());
        mHolder.descriptionTv.setText(foodBean.getDescription());
        mHolder.foodTagTv.setText(foodBean.getTag());

        // The label shows only when discounts are enabled and the discount is neither 0 nor 1; the
        // factor times ten is truncated, so 0.85 shows as 8 followed by the discount string.
        if(isShowDiscount()) {
            if(foodBean.getDiscount() != 1 && foodBean.getDiscount() != 0){
                mHolder.discountTv.setVisibility(View.VISIBLE);
                int dis = (int) (foodBean.getDiscount() * 10);
                mHolder.discountTv.setText("[" + dis + mContext.getString(R.string.discount) + "]");
            } else {
                mHolder.discountTv.setVisibility(View.GONE);
            }
        } else {
            mHolder.discountTv.setVisibility(View.GONE);
        }

        // The listener is set again on every bind because a recycled row would otherwise report
        // the position it was first bound to; the position is passed both as position and as id.
        final View itemView = convertView;
        mHolder.foodPriceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemButtonClickListener != null) {
                    onItemButtonClickListener.onItemButtonClick(itemView, position, position);
                }
            }
        });

        // load image
        WebImage.getInstance(mContext).setImageUrl(mHolder.foodImg, 0, foodBean.getIconUrl());

        return convertView;
    }

    /**
     * Replaces the list reference without notifying, so the caller must call notifyDataSetChanged
     * for the list view to redraw; later changes to the same list object show on the next redraw.
     */
    public void setListData(List<FoodBean> list){
        mDataList = list;
    }

    class ViewHolder{
        private ImageView foodImg;
        private TextView foodNameTv;
        private TextView foodTagTv;
        private TextView discountTv;
        private TextView foodWeightTv;
        private Button foodPriceBtn;
        private TextView descriptionTv;
    }

    public void setOnItemButtonClickListener(OnItemButtonClickListener onClickListener) {
        this.onItemButtonClickListener = onClickListener;
    }

    public interface OnItemButtonClickListener {
        public void onItemButtonClick(View view, int position, long id);
    }
}
