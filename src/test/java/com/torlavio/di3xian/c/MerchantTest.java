/*
 * Drives the merchant screen through the shared AppDriver helpers. Each test either sets a
 * location or caches a merchant id, launches, and waits for the server's answer before checking
 * what the screen shows. The tests cover the category segments and swipe paging, the switch to
 * booked foods, the no-result and closed pictures, picking another merchant from the near list,
 * and the running cart total. openMerchant is what makes the later view lookups land on a settled
 * screen.
 */
package com.torlavio.di3xian.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlavio.di3xian.c.utils.DataCache;

import org.junit.Test;

/** The merchant screen, switching merchant, filling the cart. */
public class MerchantTest extends AppDriver {

    /**
     * Sets the fix before launching so the first merchant query uses it. Because && binds tighter
     * than ||, the wait ends on the no-result layout, or on a first food list that is non-null and
     * has rows; the null check keeps rows() from seeing a missing list.
     */
    private void openMerchant(double lat, double lng) {
        setLocation(lat, lng);
        launch();
        waitUntil("merchant query answered", () -> shown(R.id.merchant_not_result_lay) || foodList(0) != null && rows(foodList(0)) > 0);
    }

    /**
     * Reads, through Robolectric's shadow, which drawable resource the image was created from, so
     * tests compare resource ids instead of pixels.
     */
    private int imageRes(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void nearestMerchantShowsItsCategoriesAndSegments() {
        openMerchant(LAT, LNG);
        assertEquals("鲜味生鲜店", text(R.id.merchant_name_tv));
        assertEquals("上海市黄浦区南京东路100号", text(R.id.merchant_address_tv));
        assertEquals("m1", DataCache.get(app, "merchantId", null));
        ViewGroup categories = view(R.id.food_segment_lay);
        // One button per category; the second one is 肉类, and the container below holds one list
        // per category.
        assertEquals(2, categories.getChildCount());
        assertEquals("肉类", ((Button) categories.getChildAt(1)).getText().toString());
        assertEquals(2, ((ViewGroup) view(R.id.list_view_container)).getChildCount());
        assertEquals("¥6.50/份", price(0, 0));
        // A sold-out row shows the 已售完 text where the price would be.
        assertEquals("已售完", price(0, 1));

        // Builds a right-to-left drag: DOWN at width-20, MOVE to width-60 and then 20, UP at 20.
        // The t += 20 inside obtain spaces the events 20 ms apart.
        View pager = view(R.id.list_view_scroll);
        int width = pager.getWidth();
        long t = SystemClock.uptimeMillis();
        for (int x : new int[]{width - 20, width - 60, 20}) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, x == width - 20 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 100, 0));
        assertTrue("a swipe selects the next category", categories.getChildAt(1).isSelected());
        tap(categories.getChildAt(0));
        assertTrue(categories.getChildAt(0).isSelected());
        assertFalse(categories.getChildAt(1).isSelected());

        // The right segment of the navigation bar switches to booked foods, which come as the
        // single 预订套餐 category priced per basket.
        tap(view(R.id.navigation_bar).findViewById(R.id.right_seg_btn));
        waitUntil("book foods", () -> ((ViewGroup) view(R.id.food_segment_lay)).getChildCount() == 1);
        assertEquals("预订套餐", ((Button) ((ViewGroup) view(R.id.food_segment_lay)).getChildAt(0)).getText().toString());
        assertEquals("¥46.40/篮", price(0, 0));
        TextView discount = row(foodList(0), 0).findViewById(R.id.discount_tv);
        assertEquals("[8折]", discount.getText().toString());
    }

    @Test
    public void cachedMerchantIsShownWithoutALocation() {
        // The id is cached before launch and no location is set, so the screen must load m3 from
        // the cache alone; the request check proves its foods were fetched by id.
        DataCache.set(app, "merchantId", "m3");
        launch();
        waitUntil("cached merchant", () -> shown(R.id.merchant_name_tv) && "海鲜码头".equals(text(R.id.merchant_name_tv)));
        assertTrue(requested("GET /merchant/m3/foods"));
    }

    @Test
    public void noMerchantInReachOrNoDeliveryShowsItsPicture() {
        // At 0,0 no merchant is in reach, so only the no-result picture shows.
        openMerchant(0, 0);
        assertEquals(R.drawable.merchant_no_result, imageRes(R.id.merchant_not_result_img));
        assertFalse(shown(R.id.merchant_result_lay));

        // With m2 cached, the test expects pause then resume to reload and show the
        // closed-merchant picture instead.
        DataCache.set(app, "merchantId", "m2");
        controller.pause().resume();
        waitUntil("closed merchant", () -> shown(R.id.merchant_not_result_img) && imageRes(R.id.merchant_not_result_img) == R.drawable.merchant_close);
    }

    @Test
    public void switchMerchantFromTheNearList() {
        openMerchant(LAT, LNG);
        navRight();
        waitUntil("near list", () -> shown(R.id.list_view) && rows(view(R.id.list_view)) == 3);
        ListView list = view(R.id.list_view);
        View second = row(list, 1);
        assertEquals("海鲜码头", ((TextView) second.findViewById(R.id.merchant_name_tv)).getText().toString());
        assertEquals("上海市黄浦区复兴中路20号", ((TextView) second.findViewById(R.id.merchant_address_tv)).getText().toString());
        // The sale line joins a merchant's categories with " / ".
        assertEquals("蔬菜 / 肉类", ((TextView) row(list, 0).findViewById(R.id.merchant_sale_tv)).getText().toString());

        // Three rows are the whole near list, so pulling up adds none.
        pullUp();
        assertEquals(3, rows(list));
        // Clears the recorded requests so the later check sees only the refresh's own GET.
        forgetRequests();
        // The pull-down and the count check run while this test holds server's monitor, so any
        // server code that synchronizes on it waits until the check has seen the emptied list.
        synchronized (server) {
            pullDown();
            assertEquals("the list lets go of the old rows at once", 0, list.getCount());
        }
        waitUntil("refreshed", () -> requested("GET /merchants?lat=" + LAT + "&lng=" + LNG) && rows(view(R.id.list_view)) == 3);
        second = row(list, 1);
        // Clicking row 1 picks 海鲜码头; the test then expects its id m3 in the cache and the tab bar
        // visible again.
        list.performItemClick(second, 1, 1);
        waitUntil("switched", () -> shown(R.id.merchant_name_tv) && "海鲜码头".equals(text(R.id.merchant_name_tv)));
        assertEquals("m3", DataCache.get(app, "merchantId", null));
        assertTrue(tabBarShown());
    }

    @Test
    public void cartAddsPricedFoodsAndOpensDetails() {
        openMerchant(LAT, LNG);
        // Trace: food 0,0 adds 6.50; the sold-out 0,1 adds nothing; 0,2 adds 2.00 for 8.50; the
        // booked food 1,0 adds 32.00 for 40.50 and opens its detail screen.
        addToCart(0, 0);
        assertEquals("¥6.50", cartTotal());
        addToCart(0, 1);
        assertEquals("¥6.50", cartTotal());
        addToCart(0, 2);
        assertEquals("¥8.50", cartTotal());

        addToCart(1, 0);
        assertEquals("¥40.50", cartTotal());
        waitUntil("detail screen", () -> "详情".equals(title()));
        ViewGroup detail = view(R.id.detail_lay);
        // Detail children are read by position: 1 is the ingredients heading, 2 the first
        // ingredient, 6 the steps heading.
        assertEquals("配料:", ((TextView) detail.getChildAt(1)).getText().toString());
        assertEquals("猪肋排 500克", ((TextView) detail.getChildAt(2)).getText().toString());
        assertEquals("步骤:", ((TextView) detail.getChildAt(6)).getText().toString());
        // Going back must keep the cart, so the total is still 40.50.
        navLeft();
        waitUntil("merchant again", () -> shown(R.id.shopping_bar));
        assertEquals("¥40.50", cartTotal());
    }
}
