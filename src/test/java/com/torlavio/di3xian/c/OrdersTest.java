/*
 * Checks the logged-in order and message lists. Each test launches, logs in as the demo user and
 * opens a tab (1 for orders, 2 for messages), then works through the list: row texts and icons,
 * paging by pull-up until the 已经是最后一页了 toast, refresh by pull-down, paying and cancelling an
 * order, the history list with feedback, and the login screen that appears once the server forgets
 * the session.
 */
package com.torlavio.di3xian.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

/** Current orders, order history, messages. */
public class OrdersTest extends AppDriver {

    /**
     * Waits for at least one row, so every test starts on a filled list.
     */
    private void openTab(int index) {
        launch();
        loginAsDemo();
        tab(index);
        waitUntil("list", () -> shown(R.id.list_view) && rows(view(R.id.list_view)) > 0);
    }

    /**
     * Reads a text view from the list's row at the given position.
     */
    private String rowText(int position, int id) {
        return ((TextView) row(view(R.id.list_view), position).findViewById(id)).getText().toString();
    }

    @Test
    public void currentOrdersCancelRepayAndPage() {
        openTab(1);
        assertEquals(3, rows(view(R.id.list_view)));
        assertEquals("订单号[20260003]", rowText(0, R.id.order_code_tv));
        // The function button shows the order's state, or the delivery time for a booked order,
        // which also shows the book icon; an order in delivery has no cancel button.
        assertEquals("配送中", rowText(0, R.id.fun_btn));
        assertEquals("将于明天11:00送达", rowText(1, R.id.fun_btn));
        assertEquals(View.VISIBLE, row(view(R.id.list_view), 1).findViewById(R.id.book_img).getVisibility());
        assertEquals("有机菠菜2份", ((TextView) row(view(R.id.list_view), 2).findViewById(R.id.food_summary_tv)).getText().toString());
        assertEquals(View.GONE, row(view(R.id.list_view), 0).findViewById(R.id.cancel_btn).getVisibility());
        // Three orders fit on one page, so pulling up only shows the last-page toast.
        pullUp();
        assertEquals("已经是最后一页了", toast());

        // Paying order o1 posts to the server; the pay answer comes back as failed and is reported
        // as a toast.
        tap(row(view(R.id.list_view), 2).findViewById(R.id.fun_btn));
        waitUntil("pay result", () -> "支付失败".equals(toast()));
        assertTrue(requested("POST /order/o1/pay"));

        tap(row(view(R.id.list_view), 2).findViewById(R.id.cancel_btn));
        // Cancelling needs the dialog's positive button; the row then drops out, leaving 2.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("cancelled", () -> rows(view(R.id.list_view)) == 2);
        forgetRequests();
        pullDown();
        // The refresh asks for both paid and unpaid orders, and the cancelled 20260001 must not
        // come back.
        waitUntil("refreshed", () -> requested("GET /orders?status=paid,non-payment") && rows(view(R.id.list_view)) == 2);
        assertFalse(rowText(1, R.id.order_code_tv).contains("20260001"));
    }

    @Test
    public void historyAsksForALoginOnceTheSessionEnds() throws Exception {
        openTab(1);
        // Resetting the server ends the demo session, so opening history must fall back to the
        // login screen with no stored user.
        server.reset();
        navRight();
        waitUntil("login", () -> shown(R.id.login_btn));
        assertNull(userInfo());
    }

    @Test
    public void historyPagesAndSendsFeedbackForAnOrder() {
        openTab(1);
        navRight();
        // History opens as a pushed screen without the tab bar; its first page holds 5 orders,
        // newest first.
        waitUntil("history", () -> "历史订单".equals(title()) && rows(view(R.id.list_view)) == 5);
        assertFalse(tabBarShown());
        assertEquals("订单号[20250006]", rowText(0, R.id.order_code_tv));
        assertEquals("实付:¥24.0", rowText(0, R.id.total_price_tv));
        // The second page adds one order for 6; a further pull-up only shows the last-page toast.
        pullUp();
        waitUntil("second page", () -> rows(view(R.id.list_view)) == 6);
        pullUp();
        assertEquals("已经是最后一页了", toast());

        // Feedback for row 0 (order 20250006) must send that order, whose _id is h6, and then
        // return to history, still without the tab bar.
        tap(row(view(R.id.list_view), 0).findViewById(R.id.feedback_btn));
        waitUntil("feedback", () -> shown(R.id.submit_feedback_btn));
        tap(R.id.issue1_btn);
        tap(R.id.submit_feedback_btn);
        waitUntil("sent", () -> !server.feedback().isEmpty());
        Map<String, Object> sent = (Map<String, Object>) server.feedback().get(0);
        assertEquals("h6", ((Map<String, Object>) sent.get("order")).get("_id"));
        waitUntil("history again", () -> "历史订单".equals(title()));
        assertFalse(tabBarShown());
    }

    @Test
    public void messagesShowTypeIconsTimesAndPages() {
        openTab(2);
        ListView list = view(R.id.list_view);
        // First page: 5 messages, newest first; the type picks the icon drawn as the row's
        // background.
        assertEquals(5, rows(list));
        assertEquals("消息7", rowText(0, R.id.title_tv));
        assertEquals("第7条消息内容", rowText(0, R.id.content_tv));
        assertTrue(rowText(0, R.id.time_tv).matches("2026-12-0\\d \\d\\d:\\d\\d:\\d\\d"));
        ImageView icon = row(list, 0).findViewById(R.id.message_image);
        assertEquals(R.drawable.health, shadowOf(icon.getBackground()).getCreatedFromResId());
        icon = row(list, 1).findViewById(R.id.message_image);
        assertEquals(R.drawable.market, shadowOf(icon.getBackground()).getCreatedFromResId());
        pullUp();
        // The second page adds 2 messages for 7; pulling down goes back to the first page's 5.
        waitUntil("second page", () -> rows(view(R.id.list_view)) == 7);
        assertEquals(R.drawable.receive, shadowOf(((ImageView) row(list, 3).findViewById(R.id.message_image)).getBackground()).getCreatedFromResId());
        pullUp();
        assertEquals("已经是最后一页了", toast());
        pullDown();
        waitUntil("first page again", () -> rows(view(R.id.list_view)) == 5);
    }
}
