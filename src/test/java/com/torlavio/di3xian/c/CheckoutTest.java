/*
 * Drives checkout through AppDriver. fillCart logs in as the demo user, adds three items from the
 * first category and opens the checkout screen. Each test then checks one step: deleting lines and
 * paying from the balance, the unpaid Alipay path, choosing a coupon, setting the address, and the
 * wallet's pages and recharges. Amounts come from the stub backend's seed data.
 */
package com.torlavio.di3xian.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Checking out and paying, the wallet and its coupons. */
public class CheckoutTest extends AppDriver {

    /**
     * Two of the first food and one of the third make ¥15.00. Checkout later shows the first line
     * at ¥13.00, so the second line is ¥2.00.
     */
    private void fillCart() {
        setLocation(LAT, LNG);
        launch();
        loginAsDemo();
        tab(0);
        waitUntil("foods", () -> foodList(0) != null && rows(foodList(0)) > 0);
        addToCart(0, 0);
        addToCart(0, 0);
        addToCart(0, 2);
        assertEquals("¥15.00", cartTotal());
        tap(R.id.shopping_bar);
        waitUntil("checkout", () -> shown(R.id.payment_btn));
    }

    private String line(int position, int id) {
        return ((TextView) row(view(R.id.list_view), position).findViewById(id)).getText().toString();
    }

    /**
     * Waits until the orders tab shows four rows, then reads the first row, which these tests
     * treat as the order just placed.
     */
    private String onlyOrderRow() {
        tab(1);
        waitUntil("orders", () -> shown(R.id.list_view) && rows(view(R.id.list_view)) == 4);
        return ((TextView) row(view(R.id.list_view), 0).findViewById(R.id.total_price_tv)).getText().toString();
    }

    @Test
    public void checkoutNeedsALoginAndAFilledCart() {
        setLocation(LAT, LNG);
        launch();
        waitUntil("foods", () -> foodList(0) != null);
        // Without a login, tapping the bar leads to the login screen. After logging in, the second
        // tap only reports the empty cart, because nothing was added.
        tap(R.id.shopping_bar);
        waitUntil("login", () -> shown(R.id.login_btn));
        type(R.id.username_edt, "13800000000");
        type(R.id.password_edt, "123456");
        tap(R.id.login_btn);
        waitUntil("merchant again", () -> shown(R.id.shopping_bar));
        tap(R.id.shopping_bar);
        assertEquals("购物车还是空的", toast());
    }

    @Test
    public void linesCanBeDeletedAndBalancePays() {
        fillCart();
        assertEquals("每天9:00-19:00送货上门", text(R.id.deliver_suggest_tv));
        assertEquals(2, rows(view(R.id.list_view)));
        assertEquals("有机菠菜 x2份", line(0, R.id.food_tv));
        assertEquals("¥13.00", line(0, R.id.price_tv));
        assertEquals("科技园A座3层301", text(R.id.address_tv));
        assertEquals("13800000000", text(R.id.phone_tv));
        assertEquals("原价:¥15.00", text(R.id.original_price));

        // Deleting the ¥2.00 line leaves ¥13.00 as both the original price and the bar total, so
        // the two stay in step.
        tap(row(view(R.id.list_view), 1).findViewById(R.id.del_btn));
        assertEquals(1, rows(view(R.id.list_view)));
        assertEquals("原价:¥13.00", text(R.id.original_price));
        assertEquals("¥13.00", cartTotal());

        // Alipay is selected by default, as the next test shows, so balance payment has to be
        // chosen explicitly.
        tap(R.id.balance_pay_btn);
        assertTrue(view(R.id.balance_pay_btn).isSelected());
        tap(R.id.payment_btn);
        waitUntil("order placed", () -> shown(R.id.shopping_bar) && tabBarShown());
        assertEquals("¥0.00", cartTotal());
        // The order list shows one decimal place where the cart shows two. The balance then drops
        // from ¥100.00 to ¥87.00.
        assertEquals("实付:¥13.0", onlyOrderRow());
        tab(3);
        waitUntil("Me", () -> shown(R.id.name_tv));
        tap(R.id.bank_account_detail_tv);
        waitUntil("balance", () -> shown(R.id.bank_balance_money_tv) && text(R.id.bank_balance_money_tv).equals("¥87.00"));
    }

    @Test
    public void alipayAnswersUnpaidAndTheOrderWaits() {
        fillCart();
        assertTrue(view(R.id.ali_pay_btn).isSelected());
        tap(R.id.payment_btn);
        // The payment reports failure by toast, and the order stays open with a cancel button and
        // a pay-again label.
        waitUntil("pay result", () -> "支付失败".equals(toast()));
        onlyOrderRow();
        View row = row(view(R.id.list_view), 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.cancel_btn).getVisibility());
        assertEquals("重新支付", ((TextView) row.findViewById(R.id.fun_btn)).getText().toString());
    }

    @Test
    public void couponFromTheWalletLowersTheOfflinePrice() {
        fillCart();
        tap(R.id.coupon_btn);
        waitUntil("coupons", () -> shown(R.id.list_view) && rows(view(R.id.list_view)) == 5);
        assertEquals("订单总价:¥15.00", title());
        ListView coupons = view(R.id.list_view);
        // Row 1 is a coupon with a spending minimum the ¥15.00 order does not reach, so an alert
        // explains the condition instead of applying it.
        coupons.performItemClick(row(coupons, 1), 1, 1);
        idle();
        assertEquals("订单满50元可用", shadowOf(alert()).getMessage().toString());
        alert().dismiss();

        // Row 0 is a ¥5 coupon, so the ¥15.00 order comes to ¥10.00.
        coupons.performItemClick(row(coupons, 0), 0, 0);
        waitUntil("checkout again", () -> shown(R.id.payment_btn));
        assertEquals("五元代金券", text(R.id.coupon_btn));
        assertEquals("实付:¥10.00", text(R.id.payment_price));
        tap(R.id.offline_pay_btn);
        tap(R.id.payment_btn);
        waitUntil("order placed", () -> shown(R.id.shopping_bar));
        assertEquals("实付:¥10.0", onlyOrderRow());
    }

    @Test
    public void addressIsSetFromCheckoutForTheMerchantsOffices() {
        fillCart();
        tap(R.id.contact_lay);
        // The offices request carries the fixed coordinates and the URL-encoded delivery address.
        waitUntil("merchant's offices", () -> requested("GET /merchant/offices?lat=" + LAT + "&lng=" + LNG
                + "&address=%E4%B8%8A%E6%B5%B7%E5%B8%82%E9%BB%84%E6%B5%A6%E5%8C%BA%E5%8D%97%E4%BA%AC%E4%B8%9C%E8%B7%AF100%E5%8F%B7"));
        tap(R.id.room_lay);
        // Entering room 808 replaces room 301 in the address. navRight saves it, and the checkout
        // screen keeps the tab bar hidden.
        Dialog alert = ShadowDialog.getLatestDialog();
        ((TextView) alert.findViewById(R.id.input_tv)).setText("808");
        tap(alert.findViewById(R.id.confirm_btn));
        navRight();
        waitUntil("checkout again", () -> shown(R.id.payment_btn));
        assertEquals("科技园A座3层808", text(R.id.address_tv));
        assertFalse(tabBarShown());
    }

    @Test
    public void walletShowsBalancePagesCouponsAndRecharges() {
        setLocation(LAT, LNG);
        launch();
        loginAsDemo();
        tab(0);
        navLeft();
        // The wallet shows a balance of ¥100.00 and a first page of five coupons.
        waitUntil("wallet", () -> shown(R.id.balance_btn) && rows(view(R.id.list_view)) == 5);
        assertEquals("余额\n¥100.00", text(R.id.balance_btn));
        ListView coupons = view(R.id.list_view);
        assertEquals("¥5", ((TextView) row(coupons, 0).findViewById(R.id.coupon_tv)).getText().toString());
        assertEquals("有效期[2027-12-31]", ((TextView) row(coupons, 0).findViewById(R.id.expire_tv)).getText().toString());
        // The first pull loads a second page and the list grows to seven rows. The next pull only
        // gets the last-page toast.
        pullUp();
        waitUntil("second page", () -> rows(view(R.id.list_view)) == 7);
        pullUp();
        assertEquals("已经是最后一页了", toast());

        // An empty card number is refused before any request. CARD-0001 adds ¥50.00, so the
        // balance goes from 100 to 150, and using it again is refused by the backend.
        tap(R.id.submit_code_btn);
        assertEquals("请输入充值卡号", toast());
        type(R.id.input_code_edit, "CARD-0001");
        tap(R.id.submit_code_btn);
        waitUntil("recharged", () -> text(R.id.balance_btn).equals("余额\n¥150.00"));
        assertEquals("充值成功，到账¥50.00", toast());
        type(R.id.input_code_edit, "CARD-0001");
        tap(R.id.submit_code_btn);
        waitUntil("refused", () -> "充值卡无效或已使用".equals(toast()));
        type(R.id.input_code_edit, "CARD-0002");
        // CARD-0002 is submitted and the app is destroyed before the answer arrives.
        leaveBeforeTheAnswer("POST /wallet/recharge", () -> tap(R.id.submit_code_btn));
    }
}
