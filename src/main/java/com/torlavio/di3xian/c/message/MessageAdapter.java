/*
 * Renders message rows: an icon picked from the message type, the title, the creation time
 * reformatted from ISO-8601, and the content's "text" field. setListData takes a list reference
 * without copying, so the caller calls notifyDataSetChanged afterwards, as MessageFragment does.
 * Rows are recycled through a ViewHolder stored in each view's tag, and mHolder is reassigned on
 * every getView call.
 */
package com.torlavio.di3xian.c.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlavio.di3xian.c.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class MessageAdapter extends BaseAdapter {
	private static final String TAG = MessageAdapter.class.getName();
	private Context mContext;
	private List<MessageBean> mDataList;
	private ViewHolder mHolder;
	/**
	 * Constant names must equal the type strings exactly, case included, because setStatusImage
	 * looks them up with valueOf.
	 */
	private enum StatusEnum{
	    notice,
	    market,
	    health,
	    receive;
	}

	public MessageAdapter(Context context) {
		mContext = context;
		mDataList = new ArrayList<MessageBean>();
	}

    private void setStatusImage(String status, ImageView statusImg){
        // valueOf throws IllegalArgumentException for a type outside the four names and
        // NullPointerException for null; nothing here catches either, so the exception leaves
        // getView.
        switch (StatusEnum.valueOf(status)) {
        case notice:
            // The icon is set as the view's background, not as its image source.
            statusImg.setBackgroundDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.notice));
            break;
        case market:
            statusImg.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.market));
            break;
        case health:
            statusImg.setBackgroundDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.health));
            break;
        case receive:
            statusImg.setBackgroundDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.receive));
            break;
        default:
            break;
        }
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.message_item, null, false);			
			mHolder.messageImg	= (ImageView) convertView.findViewById(R.id.message_image);
			mHolder.titleTv	= (TextView) convertView.findViewById(R.id.title_tv);
			mHolder.timeTv	= (TextView) convertView.findViewById(R.id.time_tv);
			mHolder.contentTv = (TextView) convertView.findViewById(R.id.content_tv);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		MessageBean messageBean = mDataList.get(position);
		setStatusImage(messageBean.getType(), mHolder.messageImg);
        mHolder.titleTv.setText(messageBean.getTitle());
        // ISODateTimeFormat.dateTime expects the full form with milliseconds and offset,
        // yyyy-MM-dd'T'HH:mm:ss.SSSZZ; text in any other shape throws IllegalArgumentException.
        DateTimeFormatter isoParser = ISODateTimeFormat.dateTime();
        // Joda converts the parsed instant into the default time zone, so the row shows
        // device-local time rather than the offset in the string.
        DateTime jodaDateTime = isoParser.parseDateTime(messageBean.getTime());
		// HH gives a 24-hour clock.
		mHolder.timeTv.setText(jodaDateTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")));
		// If content has no "text" key, the row still shows its title and time, with no content.
		try {
            mHolder.contentTv.setText(messageBean.getContent().getString("text"));
        } catch (Exception e) {
            mHolder.contentTv.setText("");
        }
        
		return convertView;
	}

	public void setListData(List<MessageBean> dataList) {
		mDataList = dataList;
	}

	class ViewHolder {
        private ImageView messageImg;        
        private TextView titleTv;
        private TextView timeTv;
		private TextView contentTv;
	}
}
