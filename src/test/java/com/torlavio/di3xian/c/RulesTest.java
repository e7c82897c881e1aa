/*
 * Checks single classes against their rules, one test per class. Some tests launch the app only to
 * get the home activity as a context for building views; others use the application or build beans
 * and adapters directly. Together they cover cache expiry, address joining, page snapping, the
 * navigation bar, the double-tap guard, cart totals under another locale, location routing, food
 * and coupon row texts, and reading a pay result's status.
 */
package com.torlavio.di3xian.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.base.ScrollView;
import com.torlavio.di3xian.c.merchant.food.FoodAdapter;
import com.torlavio.di3xian.c.merchant.food.FoodBean;
import com.torlavio.di3xian.c.merchant.pay.Result;
import com.torlavio.di3xian.c.merchant.pay.ShoppingBar;
import com.torlavio.di3xian.c.utils.DataCache;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;
import com.torlavio.di3xian.c.wallet.CouponBean;
import com.torlavio.di3xian.c.wallet.WalletAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the screens rest on, one group per class. */
public class RulesTest extends AppDriver {

    @Test
    public void dataCacheExpiresAfterAWeek() {
        // The cache keeps a time_-prefixed timestamp beside each value; a 6-day-old stamp still
        // returns m1, an 8-day-old one returns the default, and so does a key never set.
        DataCache.set(app, "merchantId", "m1");
        assertEquals("m1", DataCache.get(app, "merchantId", "none"));
        long day = 24L * 3600 * 1000;
        SharedPreferencesUtils.put(app, "time_merchantId", String.valueOf(System.currentTimeMillis() - 6 * day));
        assertEquals("m1", DataCache.get(app, "merchantId", "none"));
        SharedPreferencesUtils.put(app, "time_merchantId", String.valueOf(System.currentTimeMillis() - 8 * day));
        assertEquals("none", DataCache.get(app, "merchantId", "none"));
        assertEquals("none", DataCache.get(app, "never", "none"));
    }

    @Test
    public void userAddressJoinsItsNonBlankParts() {
        // No user_info gives null, user_info without an address gives "", and blank parts are
        // dropped: B + 3F + 12 = B3F12.
        assertNull(SharedPreferencesUtils.getUserAddress(app));
        SharedPreferencesUtils.put(app, "user_info", "{\"name\":\"a\"}");
        assertEquals("", SharedPreferencesUtils.getUserAddress(app));
        SharedPreferencesUtils.put(app, "user_info", "{\"address\":{\"office\":\"B\",\"number\":\" \",\"floor\":\"3F\",\"room\":\"12\"}}");
        assertEquals("B3F12", SharedPreferencesUtils.getUserAddress(app));
    }

    /**
     * A swipe is just DOWN then UP 50 ms apart at the same height, with no MOVE events.
     */
    private void swipe(ScrollView pager, int fromX, int toX) {
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void scrollViewSnapsOnePagePerSwipe() {
        launch();
        ScrollView pager = new ScrollView(home);
        LinearLayout pages = new LinearLayout(home);
        for (int i = 0; i < 3; i++) {
            pages.addView(new View(home), new LinearLayout.LayoutParams(400, 100));
        }
        pager.addView(pages);
        // Three 400-px pages in a 400-px-wide pager, so each page fills the view.
        pager.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 400, 100);
        pager.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        List<Integer> changes = new ArrayList<Integer>();
        pager.setOnScrollViewListener(changes::add);

        // A 50-px drag stays on page 0; a 340-px drag moves exactly one page. From page 1 two more
        // swipes stop at page 2, the last one.
        swipe(pager, 300, 250);
        assertEquals(0, pager.getCurrentPage());
        swipe(pager, 350, 10);
        assertEquals(1, pager.getCurrentPage());
        swipe(pager, 350, 10);
        swipe(pager, 350, 10);
        assertEquals(2, pager.getCurrentPage());
        swipe(pager, 10, 350);
        assertEquals(1, pager.getCurrentPage());
        // Five swipes give four reports: the swipe past the last page adds none. scrollToPage
        // refuses index 3, beyond the three pages.
        assertEquals(Arrays.asList(0, 1, 2, 1), changes);
        assertFalse(pager.scrollToPage(3, false));
        assertTrue(pager.scrollToPage(0, false));
    }

    @Test
    public void navigationBarHidesBlankTextsAndSelectsSegments() {
        launch();
        NavigationBar bar = new NavigationBar(home);
        // A blank left text hides its view but keeps its space (INVISIBLE); the right text gets 〉
        // appended.
        bar.setButtonText(" ", "标题", "切换");
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.left_tv).getVisibility());
        assertEquals("切换〉", ((Button) bar.findViewById(R.id.right_tv)).getText().toString());
        View left = bar.findViewById(R.id.left_seg_btn), right = bar.findViewById(R.id.right_seg_btn);
        // Turning segments on selects the left one; a tap on the right moves the selection and
        // reports index 1.
        bar.useSegment(true);
        assertTrue(left.isSelected());

        List<Integer> taps = new ArrayList<Integer>();
        bar.setSegmentListener(taps::add);
        right.performClick();
        assertTrue(right.isSelected());
        assertFalse(left.isSelected());
        assertEquals(Arrays.asList(1), taps);
        // An index with no segment leaves both unselected.
        bar.setSegSelectIndex(2);
        assertFalse(left.isSelected() || right.isSelected());
    }

    @Test
    public void screensIgnoreASecondTapWithin300Ms() {
        launch();
        loginAsDemo();
        tab(3);
        waitUntil("Me", () -> shown(R.id.setting_feedback_lay));
        tap(R.id.setting_feedback_lay);
        waitUntil("feedback", () -> shown(R.id.issue1_btn));
        // The second click follows at once and must be ignored, so the button toggles only once
        // and stays selected.
        tap(R.id.issue1_btn);
        view(R.id.issue1_btn).performClick();
        assertTrue(view(R.id.issue1_btn).isSelected());
    }

    private FoodBean food(String id, double price) {
        FoodBean food = new FoodBean();
        food.setId(id);
        food.setPrice(price);
        return food;
    }

    /**
     * Trace: a twice plus b is 6.5 + 6.5 + 2 = 15.00; removing one a leaves two entries and 8.50.
     * Dropping an entry from getFoods() directly leaves 6.50 once sync recomputes.
     */
    @Test
    public void shoppingBarKeepsItsTotal() {
        launch();
        ShoppingBar bar = new ShoppingBar(home);
        TextView total = bar.findViewById(R.id.price_tv);
        bar.addFood(food("a", 6.5));
        bar.addFood(food("a", 6.5));
        bar.addFood(food("b", 2));
        assertEquals("¥15.00", total.getText().toString());
        bar.remove(food("a", 6.5));
        assertEquals("¥8.50", total.getText().toString());
        assertEquals(2, bar.getFoods().size());
        bar.getFoods().remove(1);
        bar.sync(null);
        assertEquals("¥6.50", total.getText().toString());
        bar.clear();
        assertEquals("¥0.00", total.getText().toString());
        // Under the German locale the total must still use a dot, 8.50, not a decimal comma; the
        // finally puts the old default back for later tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            bar.addFood(food("a", 6.5));
            bar.addFood(food("b", 2));
            assertEquals("¥8.50", total.getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void locationGoesToTheCurrentUserOnly() {
        // A fix goes only to the listener named by the current location user: none with no user,
        // then near, then merchant.
        LocationApplication application = (LocationApplication) app;
        List<String> got = new ArrayList<String>();
        application.setMerchantLocationListener(location -> got.add("merchant"));
        application.setNearLocationListener(location -> got.add("near"));
        BDLocation fix = new BDLocation(LAT, LNG);
        application.setLocationUser(null);
        application.mMyLocationListener.onReceiveLocation(fix);
        application.setLocationUser(LocationApplication.LOCATION_USER.near.name());
        application.mMyLocationListener.onReceiveLocation(fix);
        application.setLocationUser(LocationApplication.LOCATION_USER.merchant.name());
        application.mMyLocationListener.onReceiveLocation(fix);
        assertEquals(Arrays.asList("near", "merchant"), got);
    }

    @Test
    public void foodRowsShowWeightPriceAndDiscount() {
        // Trace: unit kg with weights 0.5 to 1.25 gives 每kg0.50-1.25斤, price 12.5 gives ¥12.50/kg,
        // discount 0.85 gives [8折].
        FoodBean priced = food("a", 12.5);
        priced.setUnit("kg");
        priced.setWeight(0.5);
        priced.setMaxWeight(1.25);
        priced.setDiscount(0.85);
        FoodBean soldOut = food("b", 3);
        soldOut.setCount(0);
        soldOut.setTxt("已售完");
        soldOut.setDiscount(1);
        FoodAdapter adapter = new FoodAdapter(app);
        adapter.setListData(Arrays.asList(priced, soldOut));
        adapter.setShowDiscount(true);
        View row = adapter.getView(0, null, new FrameLayout(app));
        assertEquals("每kg0.50-1.25斤", ((TextView) row.findViewById(R.id.weight_tv)).getText().toString());
        assertEquals("¥12.50/kg", ((TextView) row.findViewById(R.id.food_price_btn)).getText().toString());
        assertEquals("[8折]", ((TextView) row.findViewById(R.id.discount_tv)).getText().toString());
        // The second row reuses the first row's view and must replace all of its texts: a count of
        // 0 shows the given text instead of the price, and a discount of 1 hides the label.
        row = adapter.getView(1, row, new FrameLayout(app));
        assertEquals("每份", ((TextView) row.findViewById(R.id.weight_tv)).getText().toString());
        assertEquals("已售完", ((TextView) row.findViewById(R.id.food_price_btn)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.discount_tv).getVisibility());
    }

    /**
     * Sets the same JSON for all four coupon parts, so each type can read its own field from it.
     */
    private CouponBean coupon(String type, String json, boolean valid) throws Exception {
        CouponBean coupon = new CouponBean();
        coupon.setType(type);
        coupon.setValid(valid);
        JSONObject value = new JSONObject(json);
        coupon.setCoupon(value);
        coupon.setReduction(value);
        coupon.setGift(value);
        coupon.setDiscount(value);
        return coupon;
    }

    @Test
    public void couponRowsShowTheirValue() throws Exception {
        WalletAdapter adapter = new WalletAdapter(app);
        adapter.setListData(Arrays.asList(coupon("coupon", "{\"amount\":5}", true), coupon("gift", "{\"name\":\"鸡蛋\"}", true),
                coupon("discount", "{\"value\":0.85}", true), coupon("reduction", "{\"amount\":10}", false)));
        String[] texts = new String[4];
        TextView[] views = new TextView[4];
        for (int i = 0; i < 4; i++) {
            views[i] = adapter.getView(i, null, new FrameLayout(app)).findViewById(R.id.coupon_tv);
            texts[i] = views[i].getText().toString();
        }
        // Amount 5 shows ¥5, a gift shows its name, discount 0.85 shows ¥8, reduction 10 shows
        // ¥10; only the invalid coupon is struck through.
        assertEquals(Arrays.asList("¥5", "鸡蛋", "¥8", "¥10"), Arrays.asList(texts));
        assertEquals(0, views[0].getPaint().getFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, views[3].getPaint().getFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Test
    public void payResultStatusIsRead() {
        // The status is the text inside the braces after resultStatus=.
        assertEquals("9000", new Result("resultStatus={9000};memo={};result={success=\"true\"}").resultStatus);
        assertEquals("6001", new Result("resultStatus={6001};memo={取消};result={}").resultStatus);
    }
}
