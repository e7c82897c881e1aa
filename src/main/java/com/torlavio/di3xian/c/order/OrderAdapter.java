/*
 * Renders the user's orders as list rows and handles cancelling and Alipay re-payment from each
 * row. getView binds an OrderBean into a recycled row, builds one cell per food item and wires two
 * buttons that carry their row position as a view tag. Cancel asks for confirmation, then
 * orderCancel sends an HTTP DELETE and drops the row on success. Re-payment fetches a payment
 * string through orderRePayment and runs PayTask on a worker thread, which posts a PayResult to
 * mHandler. On the main thread mHandler marks the order paid, redraws the list and reports the
 * change through updateOrder.
 */
package com.torlavio.di3xian.c.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.merchant.pay.Result;
import com.torlavio.di3xian.c.utils.HttpClient;
import com.lidroid.xutils.http.client.entity.BodyParamsEntity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderAdapter extends BaseAdapter {
    private static final String TAG = OrderAdapter.class.getName();
    private FragmentActivity mContext;
    private List<OrderBean> mDataList;
    /**
     * Holder for the row currently being bound; getView reassigns it on every call, so it only
     * means something during that call.
     */
    private ViewHolder mHolder;

    /**
     * 支付宝
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Codes for mHandler messages: SDK_PAY_FLAG messages carry a PayResult, and SDK_CHECK_FLAG
     * messages carry an object that is shown in a toast.
     */
    private static final int SDK_CHECK_FLAG = 2;

    /**
     * The Handler binds to the looper of the thread that builds the adapter, which is the UI
     * thread in onActivityCreated. That lets handleMessage show toasts and redraw the list even
     * though pay results come from a worker thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the PayResult built on the pay thread, pairing the row position
                    // with PayTask's raw result string.
                    PayResult payResult = (PayResult) msg.obj;
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿下来校验。
                    Result resultObj = new Result(payResult.result);
                    // resultStatus alone decides between three outcomes: success, pending
                    // confirmation, or failure.
                    String resultStatus = resultObj.resultStatus;

                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 将订单状态设为已支付并同步到服务端
                        Toast.makeText(mContext, "支付成功", Toast.LENGTH_SHORT).show();
                        // The row is found by the position captured when re-payment started. The
                        // local bean is updated first so the redraw hides the cancel button and
                        // the re-pay label; the server is told afterwards.
                        OrderBean orderBean = mDataList.get(payResult.position);
                        orderBean.setStatus("paid");
                        notifyDataSetChanged();
                        updateOrder(orderBean.getId());
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(mContext, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    Toast.makeText(mContext, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Caches a row's child views in the row's tag, so findViewById runs once per inflated row
     * rather than on every bind.
     */
    class ViewHolder {
        private TextView orderCode;
        private TextView orderTime;
        private TextView totalPrice;
        private ImageView bookImg;
        private Button funBtn;
        private Button cancelBtn;
        private LinearLayout orderDetail;
    }

    /**
     * Carries one payment outcome from the worker thread to mHandler: the list position and
     * PayTask's unparsed result string.
     */
    class PayResult {
        int position;
        String result;
    }

    /**
     * Starts with an empty private list; setListData later swaps in the caller's list.
     */
    public OrderAdapter(FragmentActivity context) {
        mContext = context;
        mDataList = new ArrayList<OrderBean>();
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
        // The position doubles as the id, so ids shift whenever rows are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are inflated and looked up only for a new row; a recycled row gets its holder back
        // from the tag set below.
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.order_list_item, null, false);
            mHolder.orderCode = (TextView) convertView.findViewById(R.id.order_code_tv);
            mHolder.orderTime = (TextView) convertView.findViewById(R.id.order_time_tv);
            mHolder.bookImg = (ImageView) convertView.findViewById(R.id.book_img);
            mHolder.totalPrice = (TextView) convertView.findViewById(R.id.total_price_tv);
            mHolder.funBtn = (Button) convertView.findViewById(R.id.fun_btn);
            mHolder.cancelBtn = (Button) convertView.findViewById(R.id.cancel_btn);
            mHolder.orderDetail = (LinearLayout) convertView.findViewById(R.id.order_detail_cell_lay);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // row in listview
        OrderBean order = mDataList.get(position);
        // 固定时间格式，这样方便转换
        DateTimeFormatter isoParser = ISODateTimeFormat.dateTime();
        // 解析成datetime格式
        DateTime time = isoParser.parseDateTime(order.getTime());
        String orderCodeLabel = mContext.getResources().getString(R.string.order_code);
        mHolder.orderCode.setText(orderCodeLabel+"["+order.getOrderCode()+"]");
        // time came from the ISO dateTime parser, which expects milliseconds and an offset and
        // converts to the default zone. For example, 2015-03-01T08:05:09.000Z in a UTC zone
        // displays as 2015-03-01 08:05:09. A time string in any other shape makes parseDateTime
        // throw.
        mHolder.orderTime.setText(time.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")));
        // The price is appended as a plain double, so 12.5 shows as ¥12.5 and not ¥12.50.
        mHolder.totalPrice.setText(mContext.getString(R.string.payment_price) + ":" + "¥" + order.getPrice());
        mHolder.bookImg.setVisibility(order.isBook() ? View.VISIBLE : View.GONE);
        // Positions are stored as tags so each listener reads the row that is bound to its view at
        // click time.
        mHolder.cancelBtn.setTag(position);
        mHolder.funBtn.setTag(position);
        mHolder.cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = (Integer) v.getTag();

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
                alertBuilder.setTitle(mContext.getResources().getString(R.string.hint));
                alertBuilder.setMessage(mContext.getResources().getString(R.string.del_order_confirm));
                alertBuilder.setPositiveButton(mContext.getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The bean is looked up when the user confirms, not when the
                                // dialog opens.
                                OrderBean orderBean = mDataList.get(position);
                                orderCancel(orderBean, position);
                            }
                        });
                alertBuilder.setNegativeButton(mContext.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertBuilder.show();
            }
        });
        mHolder.funBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                final OrderBean orderBean;

                orderBean = mDataList.get(position);
                String payType = orderBean.getPayType();
                String payStatus = orderBean.getStatus();

                // Only an unpaid Alipay order starts re-payment; any other order just shows the
                // dispatch text. Both payType and status must be non-null, or equals throws.
                if (payType.equals("alipay") && payStatus.equals("non-payment")) {
                    orderRePayment(orderBean, position);
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.dispatch_text), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Recycled rows still hold the food cells of their previous order, so those cells are
        // cleared before this order's cells are added.
        mHolder.orderDetail.removeAllViews();

        JSONArray detailArray = order.getDetail();
        for (int j = 0; j < detailArray.length(); j++) {
            try {
                JSONObject item = detailArray.getJSONObject(j);
                String summary;
                View orderCell = LayoutInflater.from(mContext).inflate(R.layout.order_cell_item, null, false);
                TextView foodSummaryTv = (TextView) orderCell.findViewById(R.id.food_summary_tv);
                TextView foodPriceTv = (TextView) orderCell.findViewById(R.id.food_price_tv);

                // The line total is unit price times part count, formatted to two decimals. For
                // example, price 12.5 with part 3 shows ¥37.50.
                foodPriceTv.setText("¥" + String.format("%.2f", (item.getDouble("price") * item.getInt("part"))));

                // The unit comes from the nested count object when present. If count or its unit
                // is missing, the generic food unit string is used instead; for example, name
                // Rice, part 2 and unit bowl gives Rice2bowl.
                try {
                    JSONObject count = item.getJSONObject("count");
                    summary = item.getString("name") + item.getInt("part") + count.getString("unit");
                    foodSummaryTv.setText(summary);
                } catch (Exception e) {
                    summary = item.getString("name") + item.getInt("part") + mContext.getString(R.string.food_unit);
                    foodSummaryTv.setText(summary);
                }
                mHolder.orderDetail.addView(orderCell);
            } catch (Exception e) {
                Log.e(TAG, "list orderBean exception:" + e.getMessage());
            }
        }

        // The button label is set in two passes: booking time or dispatch first, then the
        // re-payment label below for unpaid Alipay orders.
        if (order.isBook()) {
            mHolder.funBtn.setText(mContext.getString(R.string.will) + order.getDeliverTime() + mContext.getString(R.string.delivery));
        } else {
            mHolder.funBtn.setText(mContext.getResources().getString(R.string.dispatch));
        }

        if (order.getPayType().equals("alipay")) {
            if (order.getStatus().equals("non-payment")) {
                // The cancel button appears only for unpaid Alipay orders; every other case hides
                // it, because the view may be recycled from a row that showed it.
                mHolder.cancelBtn.setVisibility(View.VISIBLE);
                mHolder.funBtn.setText(mContext.getResources().getString(R.string.repayment));
                mHolder.cancelBtn.setText(mContext.getResources().getString(R.string.cancel) + mContext.getResources().getString(R.string.order));
            } else {
                mHolder.cancelBtn.setVisibility(View.GONE);
            }
        } else {
            mHolder.cancelBtn.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * A null list empties the current list. Otherwise the adapter keeps the caller's list object
     * itself, so the caller's later changes show at the next notifyDataSetChanged. This method
     * does not notify by itself.
     */
    public void setListData(List<OrderBean> list) {
        if (list == null) {
            mDataList.clear();
        } else {
            mDataList = list;
        }
    }

    /**
     * Shows a progress dialog and sends DELETE /order/{id}. On success the row at position is
     * removed and the list redrawn; on failure the dialog is dismissed and the status logged. The
     * list is the fragment's own list, so removal also lowers the Range offset of its next page
     * request.
     */
    public void orderCancel(final OrderBean order, final int position) {
        final ProgressDialog progressDialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.loading_hint));

        HttpClient.delete("/order/" + order.getId(), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                progressDialog.dismiss();
                Log.e(TAG, "order cancel onFailure:" + statusCode);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                progressDialog.dismiss();
                Log.w(TAG, "order cancel onSuccess:" + s);
                mDataList.remove(position);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * POSTs to /order/{id}/pay with no body. The response must be a JSON object whose order field
     * holds the payment string passed to PayTask.
     */
    public void orderRePayment(final OrderBean order, final int position) {
        final ProgressDialog progressDialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.loading_hint));

        String url = "/order/" + order.getId() + "/pay";
        HttpClient.post(url, null, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
                Log.e(TAG, "order payment onFailure:" + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A non-JSON failure body is routed to the JSON overload, so both failure kinds
                // dismiss the dialog and log the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                progressDialog.dismiss();
                Log.w(TAG, "order payment onSuccess:" + jsonObject);
                try {
                    final String order = jsonObject.getString("order");
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // PayTask.pay blocks until the Alipay flow returns, which is why it
                            // runs on its own thread; the result reaches the UI only through
                            // mHandler.
                            PayTask alipay = new PayTask(mContext);
                            // 调用支付接口
                            String result = alipay.pay(order);
                            PayResult payResult = new PayResult();
                            payResult.position = position;
                            payResult.result = result;

                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = payResult;
                            mHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();

                } catch (Exception e) {
                    // A response without an order field ends here with no payment started; the
                    // dialog is already dismissed by this point.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends PUT /order/{id} with status=paid as body parameters; neither success nor failure
     * changes local state.
     */
    private void updateOrder(String orderId) {
        BodyParamsEntity requestParams = new BodyParamsEntity();
        requestParams.addParameter("status", "paid");
        String url = "/order/" + orderId;
        HttpClient.put(url, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

            }

        });
    }
}
