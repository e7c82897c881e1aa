/*
 * Tests the Me tab and the screens it opens. openMe logs in as the demo user and shows the
 * profile. The tests check the profile against the stub backend, including when the backend is
 * down or has been reset, and exercise name, address and avatar editing, feedback, update check,
 * about, log out and the account screens. Several tests check user_info in shared preferences
 * afterwards to show that an edit was stored.
 */
package com.torlavio.di3xian.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The Me screen and what it opens. */
public class MeTest extends AppDriver {

    /**
     * Switching to tab 0 and back to tab 3 after the login makes the profile load as a logged-in
     * user. The wait ends only once GET /user has been requested.
     */
    private void openMe() {
        setLocation(LAT, LNG);
        launch();
        loginAsDemo();
        tab(0);
        tab(3);
        waitUntil("profile", () -> shown(R.id.name_tv) && requested("GET /user"));
    }

    /**
     * ShadowDialog covers the app's custom input dialogs, which alert() would not return.
     */
    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void profileShowsTheUserAndKeepsItWhenTheServerIsDown() {
        openMe();
        assertEquals("张三", text(R.id.name_tv));
        assertEquals("13800000000", text(R.id.phone_tv));
        assertEquals("科技园A座3层301", text(R.id.address_tv));
        assertEquals("V1.0.0", text(R.id.version_code_tv));

        // The server is stopped and its field nulled, so the next test builds a new one. The
        // profile still shows the name from the stored user info.
        server.stop();
        server = null;
        tab(0);
        tab(3);
        assertEquals("张三", text(R.id.name_tv));
    }

    @Test
    public void expiredSessionLeadsToLogin() throws Exception {
        openMe();
        // Resetting the backend mid-test makes it reject the current session, so the next profile
        // load clears the stored user and opens the login screen.
        server.reset();
        tab(0);
        tab(3);
        waitUntil("login after 401", () -> shown(R.id.login_btn));
        assertNull(userInfo());
        assertFalse(tabBarShown());
    }

    @Test
    public void editNameRejectsEmptyAndSavesOnTheServer() throws Exception {
        openMe();
        tap(R.id.name_lay);
        Dialog alert = dialog();
        ((TextView) alert.findViewById(R.id.input_tv)).setText("");
        tap(alert.findViewById(R.id.confirm_btn));
        assertEquals("请输入内容", toast());
        assertTrue(alert.isShowing());
        ((TextView) alert.findViewById(R.id.input_tv)).setText("李四");
        tap(alert.findViewById(R.id.confirm_btn));
        waitUntil("new name", () -> "李四".equals(text(R.id.name_tv)));
        assertEquals("李四", new JSONObject(userInfo()).getString("name"));
    }

    @Test
    public void addressIsPickedFromTheWheelsAndSaved() throws Exception {
        openMe();
        tap(R.id.address_lay);
        waitUntil("address screen", () -> shown(R.id.room_lay));
        // Once two offices have loaded, the floor wheel starts at -2 and shows floor 1 at index 2.
        waitUntil("offices", () -> ((ViewGroup) home.findViewById(R.id.office_item)).getChildCount() == 2);
        tap(R.id.address_lay);
        assertTrue(shown(R.id.picker_lay));
        ViewGroup floors = view(R.id.floor_item);
        assertEquals("-2层", ((TextView) floors.getChildAt(0)).getText().toString());
        assertEquals("1层", ((TextView) floors.getChildAt(2)).getText().toString());

        // Choosing the second building rebuilds the floor wheel with six entries. Saving floor
        // index 3 sets the address to building B, floor 3.
        tap(((ViewGroup) view(R.id.number_item)).getChildAt(1));
        floors = view(R.id.floor_item);
        assertEquals(6, floors.getChildCount());
        tap(floors.getChildAt(3));
        tap(R.id.picker_save_btn);
        assertEquals("科技园B座3层", text(R.id.address_tv));
        // Reopening the picker and cancelling leaves the address unchanged.
        tap(R.id.address_lay);
        tap(R.id.picker_cancel_btn);

        tap(R.id.room_lay);
        Dialog alert = dialog();
        ((TextView) alert.findViewById(R.id.input_tv)).setText("1208");
        tap(alert.findViewById(R.id.confirm_btn));
        assertEquals("1208", text(R.id.room_tv));
        tap(R.id.room_lay);
        alert = dialog();
        ((TextView) alert.findViewById(R.id.input_tv)).setText("9999");
        // Cancelling discards 9999, so room 1208 stays. navRight then saves the full address into
        // the stored user.
        tap(alert.findViewById(R.id.cancel_btn));
        navRight();
        waitUntil("back on Me", () -> shown(R.id.name_tv) && !shown(R.id.room_lay));
        assertEquals("科技园B座3层1208", text(R.id.address_tv));
        assertTrue(tabBarShown());
        JSONObject address = new JSONObject(userInfo()).getJSONObject("address");
        assertEquals("B座", address.getString("number"));
    }

    @Test
    public void avatarIsUploadedFromThePickedImage() throws Exception {
        // External storage is reported as mounted before opening the screen, because the picker
        // flow is only offered then.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openMe();
        tap(R.id.avatar_lay);
        shadowOf(alert()).clickOnItem(0);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        File output = new File(((Uri) pick.getParcelableExtra("output")).getPath());
        // A sample image is copied to the output path the pick intent asked for, then RESULT_OK is
        // delivered. The file and its directory are deleted afterwards.
        Files.copy(new File("stubs/server/files/user.png").toPath(), output.toPath());
        try {
            shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent());
            waitUntil("new avatar", () -> {
                try {
                    // A missing user or avatar field throws, which counts as not yet uploaded.
                    return new JSONObject(userInfo()).getString("avatar").contains("/files/upload-");
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            output.delete();
            output.getParentFile().delete();
        }
    }

    @Test
    public void answersAfterLeavingAreDropped() throws Exception {
        openMe();
        tap(R.id.setting_feedback_lay);
        waitUntil("feedback screen", () -> shown(R.id.submit_feedback_btn));
        tap(R.id.issue1_btn);
        leaveBeforeTheAnswer("POST /feedback", () -> tap(R.id.submit_feedback_btn));

        // The log is cleared before relaunching, so the profile wait below only matches the new
        // GET /user.
        forgetRequests();
        launch();
        tab(3);
        waitUntil("profile", () -> shown(R.id.bank_account_detail_tv) && requested("GET /user"));
        server.reset();
        leaveBeforeTheAnswer("GET /merchant/wallet", () -> tap(R.id.bank_account_detail_tv));
    }

    @Test
    public void checkUpdateOffersTheNewVersion() {
        openMe();
        // Clearing the dialog record keeps the update dialog from startup from satisfying the
        // wait.
        ShadowAlertDialog.reset();
        tap(R.id.check_update_lay);
        waitUntil("update dialog", () -> alert() != null);
        AlertDialog alert = alert();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("发现新版本1.1.0,是否更新？"));
    }

    @Test
    public void feedbackSendsTheChosenIssues() {
        openMe();
        tap(R.id.setting_feedback_lay);
        waitUntil("feedback screen", () -> shown(R.id.submit_feedback_btn));
        // Submitting with no issue chosen sends nothing.
        tap(R.id.submit_feedback_btn);
        assertFalse(requested("POST /feedback"));

        // The sent content holds only issues 2 and 5, so the two taps on issue 3 leave it
        // unchosen.
        tap(R.id.issue2_btn);
        tap(R.id.issue3_lay);
        tap(R.id.issue3_btn);
        type(R.id.issue5_edit, "希望增加水果品类");
        tap(R.id.submit_feedback_btn);
        waitUntil("thanks", () -> "感谢您的反馈".equals(toast()));
        waitUntil("back on Me", () -> shown(R.id.name_tv) && tabBarShown());
        // The backend keeps each feedback body it received, and the first one is read here.
        Map<String, Object> sent = (Map<String, Object>) server.feedback().get(0);
        List<Map<String, Object>> content = (List<Map<String, Object>>) sent.get("content");
        assertEquals(2, content.size());
        assertEquals("送货太慢", content.get(0).get("issue"));
        assertEquals("2", content.get(0).get("num"));
        assertEquals("5", content.get(1).get("num"));
        assertEquals("希望增加水果品类", content.get(1).get("issue"));
    }

    @Test
    public void aboutOpensTheHomepage() {
        openMe();
        tap(R.id.setting_about_lay);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.app-homepage.example", view.getDataString());
    }

    @Test
    public void logOutForgetsTheUser() {
        openMe();
        tap(R.id.setting_quit_lay);
        // Logging out clears the stored user, returns to tab 0 and sends the logout request.
        waitUntil("logged out", () -> userInfo() == null);
        assertEquals(0, home.getTabHost().getCurrentTab());
        assertTrue(requested("DELETE /user/logout"));
    }

    @Test
    public void accountShowsBalanceAndHistory() {
        openMe();
        tap(R.id.bank_account_detail_tv);
        // Waits until the balance text is non-empty, so the value has loaded before it is
        // compared.
        waitUntil("balance", () -> shown(R.id.bank_balance_money_tv) && text(R.id.bank_balance_money_tv).length() > 0);
        assertEquals("¥100.00", text(R.id.bank_balance_money_tv));
        assertFalse(tabBarShown());
        tap(R.id.account_history_lay);
        waitUntil("history", () -> "账户明细".equals(title()) && rows(view(R.id.list_view)) == 2);
        ListView list = view(R.id.list_view);
        TextView date = row(list, 0).findViewById(R.id.date_tv);
        // The first history row carries a full date and time and a +50.00 amount. Two navLeft
        // calls go back through history and account to Me.
        assertTrue(date.getText().toString().matches("2026-1[12]-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("+50.00", ((TextView) row(list, 0).findViewById(R.id.price_tv)).getText().toString());
        navLeft();
        navLeft();
        waitUntil("back on Me", () -> shown(R.id.name_tv) && tabBarShown());
    }
}
