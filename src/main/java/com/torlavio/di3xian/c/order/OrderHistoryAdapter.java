/*
 * Renders completed orders as list rows, one per OrderBean, each showing the order code, a
 * formatted creation time, the paid total and one nested cell per food entry in the order's JSON
 * detail array. The list comes from outside through setListData and is read by getCount, getItem
 * and getView, and the caller must call notifyDataSetChanged after changing it. Each row's
 * feedback button hands the OrderBean of the row it currently shows to an optional
 * FeedbackListener.
 */
package com.torlavio.di3xian.c.order;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlavio.di3xian.c.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderHistoryAdapter extends BaseAdapter {

    private static final String TAG = OrderHistoryAdapter.class.getName();
    private Context mContext;
    private List<OrderBean> mDataList;
    /**
     * Holder of the row most recently bound; getView reassigns it at the start of every call, so
     * it only means something within that call.
     */
    private ViewHolder mHolder;
    private FeedbackListener feedbackListener;

    public OrderHistoryAdapter(Context ctx) {
        mContext = ctx;
        mDataList = new ArrayList<>();
    }

    /**
     * Keeps the given list by reference rather than copying it, and does not refresh the view by
     * itself.
     */
    public void setListData(List<OrderBean> dataList) {

        mDataList = dataList;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int i) {
        return mDataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so an item's id changes whenever items before it are
        // added or removed.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row inflates the layout, caches its child views in a ViewHolder stored as the
        // view's tag, and attaches its click listener once; a recycled row reuses all three.
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.order_history_item, null, false);
            mHolder.orderCodeTv = (TextView) convertView.findViewById(R.id.order_code_tv);
            mHolder.orderTimeTv = (TextView) convertView.findViewById(R.id.order_time_tv);
            mHolder.orderCellLay = (LinearLayout) convertView.findViewById(R.id.order_detail_cell_lay);
            mHolder.totalPriceTv = (TextView) convertView.findViewById(R.id.total_price_tv);
            mHolder.feedbackBtn = (Button) convertView.findViewById(R.id.feedback_btn);
            mHolder.feedbackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (feedbackListener != null) {
                        // the button's tag holds the position of the row it currently shows
                        OrderBean orderHistoryBean = mDataList.get((Integer) view.getTag());
                        feedbackListener.onFeedback(orderHistoryBean);
                    }
                }
            });
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // The tag is refreshed on every bind so a recycled button reports its new row: a row
        // reused from position 0 for position 12 now reports 12 when tapped.
        mHolder.feedbackBtn.setTag(position);

        OrderBean orderHistoryBean = mDataList.get(position);
        DateTimeFormatter parser = ISODateTimeFormat.dateTime();
        // The time must be a full ISO date-time; a value that does not parse throws here, outside
        // the try blocks that guard the food cells.
        DateTime dateTime = parser.parseDateTime(orderHistoryBean.getTime());
        String orderCode = mContext.getResources().getString(R.string.order_code);
        mHolder.orderCodeTv.setText(orderCode + "[" + orderHistoryBean.getOrderCode() + "]");
        mHolder.orderTimeTv.setText(dateTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")));
        mHolder.totalPriceTv.setText(mContext.getString(R.string.payment_price) + ":¥" + orderHistoryBean.getPrice());
        // Clears the cells left from the order this recycled row showed before, so food entries do
        // not pile up across binds.
        mHolder.orderCellLay.removeAllViews();
        JSONArray foodsArray = orderHistoryBean.getDetail();
        for (int i = 0; i < foodsArray.length(); i++) {
            try {
                JSONObject jsonObject = foodsArray.getJSONObject(i);
                View cellView = LayoutInflater.from(mContext).inflate(R.layout.order_cell_item, null, false);
                TextView foodSummaryTv = (TextView) cellView.findViewById(R.id.food_summary_tv);
                TextView foodPriceTv = (TextView) cellView.findViewById(R.id.food_price_tv);
                double singlePrice = jsonObject.getDouble("price");
                double foodCount = jsonObject.getDouble("part");
                // The line total is unit price times quantity to two decimals: price 12.5 and part
                // 2 give ¥25.00.
                foodPriceTv.setText("¥" + String.format("%.2f", (singlePrice * foodCount)));
                // The unit label comes from the entry's count object; if that object or its unit
                // is absent the lookup throws and the catch uses the generic food_unit string.
                try{
                    JSONObject foodCountObject = jsonObject.getJSONObject("count");
                    String summary = jsonObject.getString("name")  + jsonObject.getInt("part") + foodCountObject.getString("unit");
                    foodSummaryTv.setText(summary);
                }catch (Exception e){
                    String summary = jsonObject.getString("name")  + jsonObject.getInt("part") + mContext.getString(R.string.food_unit);
                    foodSummaryTv.setText(summary);
                }
                mHolder.orderCellLay.addView(cellView);
            } catch (Exception e) {
                Log.e(TAG, "history orderBean exception:" + e.getMessage());
            }
        }

        return convertView;
    }

    public void setFeedbackListener(FeedbackListener listener) {
        feedbackListener = listener;
    }

    class ViewHolder {
        private TextView orderCodeTv;
        private TextView orderTimeTv;
        private LinearLayout orderCellLay;
        private TextView totalPriceTv;
        private Button feedbackBtn;
    }

    /**
     * Receives the OrderBean whose feedback button was tapped.
     */
    public interface  FeedbackListener {
        public void onFeedback(OrderBean orderBean);
    }
}
