/*
 * Backs a list of wallet transactions, one row per AccountHistoryBean showing a reformatted
 * timestamp and a signed amount. Rows reuse recycled views through a ViewHolder kept in each
 * view's tag. setListData replaces the whole list, after which the caller must call
 * notifyDataSetChanged for the list to redraw.
 */
package com.torlavio.di3xian.c.me;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlavio.di3xian.c.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class AccountHistoryAdapter extends BaseAdapter {
    private static final String TAG = AccountHistoryAdapter.class.getName();

    private List<AccountHistoryBean> mDataList = null;
	/**
	 * Holds only the holder of the row being bound; each row's own holder lives in its view's tag.
	 */
	private ViewHolder mHolder;
	private Context mContext;


	public AccountHistoryAdapter(Context context) {
		mContext = context;
		mDataList = new ArrayList<AccountHistoryBean>();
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
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.account_history_item, null, false);
			mHolder.dateTv = (TextView)convertView.findViewById(R.id.date_tv);
			mHolder.priceTv = (TextView) convertView.findViewById(R.id.price_tv);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		AccountHistoryBean historyBean = mDataList.get(position);
		DateTimeFormatter isoParser = ISODateTimeFormat.dateTime();
        // Dates must match Joda's full ISO date-time format, otherwise parsing throws from
        // getView; the parsed instant is then printed in the device's default time zone.
        DateTime time = isoParser.parseDateTime(historyBean.getDate());
		mHolder.dateTv.setText(time.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")));
		// Type "in" shows a black amount with a plus sign; any other type shows red with a minus
		// sign. Example: price 8 as "in" gives +8.00, otherwise -8.00.
		if (historyBean.getType().equals("in")) {
			mHolder.priceTv.setText(String.format("+%.2f", historyBean.getPrice()));
			mHolder.priceTv.setTextColor(Color.BLACK);
		}else{
			mHolder.priceTv.setText(String.format("-%.2f", historyBean.getPrice()));
			mHolder.priceTv.setTextColor(Color.RED);
		}
		
		return convertView;
	}


	class ViewHolder {
		private TextView dateTv;
		private TextView priceTv;
	}

	public void setListData(List<AccountHistoryBean> list) {
		// The caller's list is kept by reference, not copied, so later changes to it show after
		// the next notifyDataSetChanged.
		mDataList = list;
	}

}
