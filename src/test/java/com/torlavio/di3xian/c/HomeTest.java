/*
 * Tests HomeActivity's start and navigation. They cover the four tab titles, push registration and
 * the push service, the update dialog at start and on resume, the login check on other tabs, the
 * back key that pops screens then asks before leaving, and the push receiver's logging of a text
 * message. Log lines are read from Robolectric's captured logs by tag.
 */
package com.torlavio.di3xian.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;
import com.torlavio.di3xian.c.home.HomeActivity;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The start, the tab guard, the back key and the push callbacks. */
public class HomeTest extends AppDriver {

    /**
     * Collects the message text of every captured log item for the tag, in order.
     */
    private List<String> logged(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void startShowsTabsRegistersPushAndOffersTheUpdate() {
        // The user is stored before launch, so the app starts logged in and sets the push account
        // to the stored phone.
        SharedPreferencesUtils.put(app, "user_info", "{\"_id\":\"u1\",\"phone\":\"13800000000\"}");
        launch();
        List<String> titles = new ArrayList<String>();
        ViewGroup tabs = home.getTabHost();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Tab host children without a tv_icon are skipped, so only titled tabs are compared.
            TextView title = tabs.getChildAt(i).findViewById(R.id.tv_icon);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        assertEquals(List.of("商家", "订单", "消息", "我"), titles);
        assertEquals(0, home.getTabHost().getCurrentTab());
        assertTrue(shown(R.id.merchant_info_lay) || shown(R.id.merchant_not_result_lay));
        assertTrue(logged(HomeActivity.class.getName()).contains("set push account:13800000000"));
        assertTrue(logged("com.torlavio.di3xian.c.base.PushReceiver").get(0).startsWith("onRegisterResult:XGPushRegisterResult"));
        // The first service the app started is the push library's service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(XGPushService.class.getName(), service.getComponent().getClassName());

        waitUntil("update dialog", () -> alert() != null);
        String message = shadowOf(alert()).getMessage().toString();
        assertTrue(message, message.startsWith("发现新版本1.1.0"));
        alert().dismiss();
        // Clearing the shadow's dialog record makes the next wait pass only if resume shows a new
        // update dialog.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        waitUntil("update dialog on resume", () -> alert() != null);
    }

    @Test
    public void otherTabsNeedALogin() {
        launch();
        tab(1);
        waitUntil("login screen", () -> shown(R.id.login_btn));
        // The tab stays at 0 while the login screen covers it with the tab bar hidden. navLeft
        // leaves the login screen and brings the bar back.
        assertEquals(0, home.getTabHost().getCurrentTab());
        assertFalse(tabBarShown());
        navLeft();
        assertTrue(tabBarShown());
        assertFalse(shown(R.id.login_btn));
        tab(2);
        tab(1);
        assertEquals("a second tab right after the first still needs a login", 0, home.getTabHost().getCurrentTab());
    }

    @Test
    public void backPopsThenAsksBeforeLeaving() {
        setLocation(LAT, LNG);
        launch();
        // The near-merchants screen is pushed with the tab bar hidden, and one back press pops it,
        // leaving the back stack empty.
        navRight();
        waitUntil("near screen", () -> "附近商家".equals(title()));
        assertFalse(tabBarShown());
        back();
        waitUntil("merchant screen", () -> shown(R.id.shopping_bar) && tabBarShown());
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());

        // At the root, the first back press only shows a toast. The second one finishes the
        // activity.
        back();
        assertEquals("再按一次退出程序", toast());
        assertFalse(home.isFinishing());
        back();
        assertTrue(home.isFinishing());
    }

    @Test
    public void pushReceiverLogsEachCallback() {
        launch();
        // The broadcast uses the push library's feedback action with a text type, title and
        // content, limited to the app's package so its receiver gets it.
        Intent text = new Intent(XGPushManager.ACTION_FEEDBACK).setPackage(app.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_TEXT)
                .putExtra(XGPushBaseReceiver.EXTRA_TITLE, "到货通知").putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "您的订单已送达");
        app.sendBroadcast(text);
        idle();
        List<String> lines = logged("com.torlavio.di3xian.c.base.PushReceiver");
        assertTrue(lines.toString(), lines.contains("onTextMessage:XGPushTextMessage [title=到货通知, content=您的订单已送达]"));
    }
}
