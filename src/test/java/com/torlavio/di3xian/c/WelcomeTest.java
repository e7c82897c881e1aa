/*
 * Walks the logged-out flows from the Me tab: logging in, the multi-step registration with its SMS
 * code, the terms page, password recovery and a recovery SMS whose answer arrives after the user
 * has left. Each test opens the login screen first, types into the fields, moves on with the
 * navigation bar's right button, and waits for the toast, screen or stored user that the step
 * produces. smsCode reads the code sent to a phone, so a test can type the right code or one that
 * must fail.
 */
package com.torlavio.di3xian.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlavio.di3xian.c.base.PushReceiver;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Log in, register, read the terms, recover the password. */
public class WelcomeTest extends AppDriver {

    /**
     * Tab 3 shows the login screen while no one is logged in.
     */
    private void openLogin() {
        launch();
        tab(3);
        waitUntil("login screen", () -> shown(R.id.login_btn));
    }

    @Test
    public void logInChecksFieldsAndStoresTheUser() throws Exception {
        openLogin();
        type(R.id.username_edt, "13800000000");
        // A blank password is refused locally with a toast, before any request is made.
        type(R.id.password_edt, "   ");
        tap(R.id.login_btn);
        assertEquals("请输入手机号和密码", toast());
        assertFalse(requested("POST /user/login"));

        type(R.id.password_edt, "wrong1");
        tap(R.id.login_btn);
        waitUntil("refusal", () -> "手机号或密码错误".equals(toast()));
        assertNull(userInfo());

        type(R.id.password_edt, "123456");
        tap(R.id.login_btn);
        waitUntil("login", () -> userInfo() != null);
        assertEquals("张三", new JSONObject(userInfo()).getString("name"));
        // The push receiver's last log line must end with the logged-in phone as account.
        List<ShadowLog.LogItem> push = ShadowLog.getLogsForTag(PushReceiver.class.getName());
        assertTrue(push.get(push.size() - 1).msg.endsWith("account=13800000000]"));
        waitUntil("tabs back", () -> !shown(R.id.login_btn) && tabBarShown());
        // After login the tabs come back with an empty back stack.
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void registerVerifiesTheSmsCodeAndLogsIn() throws Exception {
        openLogin();
        tap(R.id.register_btn);
        waitUntil("name step", () -> shown(R.id.clause_btn));
        type(R.id.username_edt, "王五");
        navRight();
        waitUntil("phone step", () -> "手机号和密码".equals(title()));
        type(R.id.username_edt, "13900000001");
        // A 5-character password is refused; 6 is the minimum accepted.
        type(R.id.password_edt, "12345");
        navRight();
        assertEquals("请输入6位以上密码", toast());

        type(R.id.password_edt, "654321");
        navRight();
        waitUntil("sms step", () -> shown(R.id.verify_code_edt));
        assertEquals("验证码已发送至13900000001", text(R.id.send_hint_edt));
        // After the code is sent, the resend button counts down and stays disabled.
        waitUntil("resend countdown", () -> text(R.id.resend_message_btn).startsWith("重新发送(5"));
        assertFalse(view(R.id.resend_message_btn).isEnabled());
        // Types whichever of 000000 and 111111 differs from the code really sent, so the step must
        // fail.
        type(R.id.verify_code_edt, smsCode("13900000001").equals("000000") ? "111111" : "000000");
        navRight();
        waitUntil("wrong code", () -> "验证码错误".equals(toast()));

        type(R.id.verify_code_edt, smsCode("13900000001"));
        navRight();
        waitUntil("registered", () -> userInfo() != null);
        JSONObject user = new JSONObject(userInfo());
        assertEquals("王五", user.getString("name"));
        assertEquals("13900000001", user.getString("phone"));
        waitUntil("back to the tabs", () -> home.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertTrue(tabBarShown());

        // Switching away and back to Me shows the new user's name.
        tab(0);
        tab(3);
        waitUntil("new user on Me", () -> shown(R.id.name_tv) && "王五".equals(text(R.id.name_tv)));
    }

    @Test
    public void registeringAKnownPhoneIsRefused() {
        openLogin();
        tap(R.id.register_btn);
        waitUntil("name step", () -> shown(R.id.clause_btn));
        navRight();
        waitUntil("phone step", () -> "手机号和密码".equals(title()));
        // 13800000000 is already registered, so the phone step stops with the 该手机号已注册 hint and
        // never reaches the SMS step.
        type(R.id.username_edt, "13800000000");
        type(R.id.password_edt, "654321");
        navRight();
        waitUntil("409 hint", () -> "该手机号已注册".equals(toast()));
        assertFalse(shown(R.id.verify_code_edt));
    }

    @Test
    public void termsOpenFromTheNameStep() {
        openLogin();
        tap(R.id.register_btn);
        waitUntil("name step", () -> shown(R.id.clause_btn));
        tap(R.id.clause_btn);
        waitUntil("terms", () -> shown(R.id.clause_tv));
        assertEquals("服务条款", title());
        assertTrue(text(R.id.clause_tv).startsWith("服务条款："));
        // Going back from the terms returns to the name step.
        navLeft();
        waitUntil("name step again", () -> shown(R.id.clause_btn) && !shown(R.id.clause_tv));
    }

    @Test
    public void recoverPasswordWithTheSmsCode() {
        openLogin();
        tap(R.id.forget_password_btn);
        waitUntil("phone step", () -> shown(R.id.phone_edt));
        // A 10-digit phone is refused.
        type(R.id.phone_edt, "1380000000");
        navRight();
        assertEquals("请输入手机号", toast());
        assertFalse(shown(R.id.verify_code_edt));

        type(R.id.phone_edt, "13800000000");
        navRight();
        waitUntil("code sent", () -> shown(R.id.verify_code_edt) && smsCode("13800000000") != null);
        type(R.id.verify_code_edt, smsCode("13800000000"));
        type(R.id.password_edt, "abcdef");
        // Mismatched passwords are refused before any request.
        type(R.id.repassword_edt, "abcdeg");
        navRight();
        assertEquals("两次输入的密码不一致", toast());

        type(R.id.repassword_edt, "abcdef");
        navRight();
        waitUntil("back on login", () -> shown(R.id.login_btn) && !shown(R.id.phone_edt));
        type(R.id.username_edt, "13800000000");
        type(R.id.password_edt, "abcdef");
        tap(R.id.login_btn);
        // Logging in with the new password proves the reset took effect.
        waitUntil("login with the new password", () -> userInfo() != null);
    }

    @Test
    public void smsRefusalAfterLeavingIsDropped() {
        openLogin();
        tap(R.id.forget_password_btn);
        waitUntil("phone step", () -> shown(R.id.phone_edt));
        type(R.id.phone_edt, "13900009999");
        // Leaves the recovery screen before the answer to the findPassword request arrives; the
        // test expects that answer to be dropped.
        leaveBeforeTheAnswer("POST /sms/findPassword", this::navRight);
    }
}
