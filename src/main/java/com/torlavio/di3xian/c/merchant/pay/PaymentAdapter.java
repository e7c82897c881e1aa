/*
 * Backs a list view of the foods chosen for payment: each row shows the food's name with its part
 * count and unit, the line total, and a delete button. Callers fill it with setListData and then
 * notify the adapter. getView recycles rows through a ViewHolder kept in each row's tag. The
 * delete button does not touch the list; it hands the row's FoodBean to the registered
 * OnFoodRemoveListener, which must update the data. The book flag decides whether the name gets an
 * extra left margin.
 */
package com.torlavio.di3xian.c.merchant.pay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.merchant.food.FoodBean;
import com.torlavio.di3xian.c.utils.ProjectConfig;

import java.util.ArrayList;
import java.util.List;

public class PaymentAdapter extends BaseAdapter {
    private static final String TAG = PaymentAdapter.class.getName();
    private Context mContext;
    private List<FoodBean> mDataList;
    /**
     * Reassigned on every getView call, so it only refers to the row being bound in the current
     * call.
     */
    private ViewHolder mHolder;
    private boolean book;
    /**
     * Read only through isPick and set only through setPick; getView reads the book flag, not this
     * one.
     */
    private boolean pick;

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

    public PaymentAdapter(Context context) {
        mContext = context;
        // Starts empty, so getCount returns 0 until setListData supplies a list.
        mDataList = new ArrayList<>();
    }

    public int getCount() {
        return mDataList.size();
    }

    public Object getItem(int position) {
        return mDataList.get(position);
    }

    public long getItemId(int position) {
        // The id is the position itself, so an id follows the slot and not the food when the list
        // changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.payment_list_item, null, false);

            mHolder.foodNameTv = (TextView) convertView.findViewById(R.id.food_tv);
            mHolder.foodPriceTv = (TextView) convertView.findViewById(R.id.price_tv);
            mHolder.delBtn = (Button) convertView.findViewById(R.id.del_btn);

            // Keeping the holder in the tag lets a recycled row skip the findViewById lookups.
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        final FoodBean foodBean = mDataList.get(position);
        // A food "Rice" with part 2 and unit "bowl" shows "Rice x2bowl", with no space before the
        // unit.
        mHolder.foodNameTv.setText(foodBean.getName() + " x" + foodBean.getPart() + foodBean.getUnit());

        if(!isBook()){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mHolder.foodNameTv.getLayoutParams();
            // 20 dp: a density of 1.5 gives 30 px.
            layoutParams.leftMargin = (int)(ProjectConfig.screenDensity * 20);
            mHolder.foodNameTv.setLayoutParams(layoutParams);
        }


        // The total is price times part, e.g. 12.5 × 2 shows "¥25.00"; String.format without a
        // Locale uses the device default for the decimal separator.
        mHolder.foodPriceTv.setText("\u00a5" + String.format("%.2f", Double.valueOf(foodBean.getPrice() * foodBean.getPart())));
        // A new listener on each bind captures this position's food, so a recycled row never
        // reports the food it showed before.
        mHolder.delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onFoodRemoveListener != null) {
                    onFoodRemoveListener.onFoodRemove(foodBean);
                }
            }
        });

        return convertView;
    }

    public void setListData(List<FoodBean> dataList) {
        // Keeps the caller's list reference without copying and does not call
        // notifyDataSetChanged, so the caller must do that.
        mDataList = dataList;
    }

    public interface OnFoodRemoveListener {
        void onFoodRemove(FoodBean foodBean);
    }

    /**
     * While this is null, delete clicks do nothing.
     */
    public OnFoodRemoveListener onFoodRemoveListener;

    public void setOnFoodRemoveListener(OnFoodRemoveListener listener) {
        onFoodRemoveListener = listener;
    }


    class ViewHolder {
        private TextView foodNameTv;
        private TextView foodPriceTv;
        private Button delBtn;
    }
}
