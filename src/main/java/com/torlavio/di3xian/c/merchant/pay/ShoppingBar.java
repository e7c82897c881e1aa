/*
 * Cart summary bar: it inflates the shopping_bar layout into itself, binds the cart icon, price
 * label and pay button through xUtils injection, and tracks the foods added. The price label
 * itself holds the running total. addFood and remove parse the number after the currency sign, add
 * or subtract one food's price and write it back; sync rebuilds it from the whole list; clear
 * resets both list and label to empty and ¥0.00. Prices are formatted with Locale.US, so the label
 * keeps a dot decimal that Float.parseFloat can read back.
 */
package com.torlavio.di3xian.c.merchant.pay;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.merchant.food.FoodBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShoppingBar extends RelativeLayout {
    private static final String TAG = ShoppingBar.class.getName();
    @ViewInject(R.id.cart_iv)
    private ImageView mCartIv;
    @ViewInject(R.id.price_tv)
    private TextView mPriceTv;
    @ViewInject(R.id.pay_btn)
    private Button mPayBtn;
    private List<FoodBean> mFoodList;

    public ShoppingBar(Context context) {
        super(context);
        init(context);
    }

    public ShoppingBar(Context context, AttributeSet attrs) {
        // Passes defStyle 0 so both XML constructors reach init.
        this(context, attrs, 0);
    }

    public ShoppingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mFoodList = new ArrayList<>();
        View view = LayoutInflater.from(context).inflate(R.layout.shopping_bar, null, false);
        // Injection must come before initView, because the annotated fields stay null until it
        // runs.
        ViewUtils.inject(this, view);
        this.addView(view);
        initView();
    }

    private void initView() {
        mCartIv.setImageResource(R.drawable.cart);
        mPriceTv.setText("\u00A5" + "0.00");
    }

    public void addFood(FoodBean foodBean) {
        // The label "¥10.00" gives 10.0 from index 1 onward; adding a price of 3.5 writes
        // "¥13.50".
        float oldPrice = Float.parseFloat(mPriceTv.getText().toString()
                .substring(1, mPriceTv.getText().toString().length()));
        mPriceTv.setText("\u00A5" + String.format(Locale.US, "%.2f", Double.valueOf(oldPrice + foodBean.getPrice())));
        mFoodList.add(foodBean);
    }

    public List<FoodBean> getFoods() {
        // Returns the live list, so changes made through it do not update the price label.
        return mFoodList;
    }

    public void clear() {
        mFoodList.clear();
        mPriceTv.setText("\u00A5" + "0.00");
    }

    public void sync(FoodBean foodBean) {
        double totalPrice = 0;
        // Sums every entry's price, e.g. entries of 3.5 and 6 show "¥9.50", whatever the previous
        // label said.
        for (FoodBean foodItem : mFoodList) {
            totalPrice += foodItem.getPrice();
        }
        mPriceTv.setText("\u00A5" + String.format(Locale.US, "%.2f", Double.valueOf(totalPrice)));
        Log.d(TAG, "mPriceTv : " + mPriceTv.getText().toString());
    }

    public void remove(FoodBean foodBean) {
        for (int i = 0; i < mFoodList.size(); i++) {
            FoodBean foodItem = mFoodList.get(i);
            // Matches by id and removes only the first match, then stops; when no entry matches,
            // neither the list nor the label changes.
            if (foodBean.getId().equals(foodItem.getId())) {
                // 移除
                float oldPrice = Float.parseFloat(mPriceTv.getText().toString()
                        .substring(1, mPriceTv.getText().toString().length()));
                mPriceTv.setText("\u00A5" + String.format(Locale.US, "%.2f", Double.valueOf(oldPrice - foodBean.getPrice())));
                mFoodList.remove(i);
                break;
            }
        }
    }
}
