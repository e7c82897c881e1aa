/*
 * Base class for the app's Robolectric UI tests. Before each test it starts the stub backend, or
 * resets the one already running, and clears the captured server log. A test then typically calls
 * setLocation, launch and waitUntil, and drives the screens with tap, type, tab, back and the pull
 * gestures. Reads go through view, which only finds views that are shown. The serverLog list,
 * filled from the stub server's logger, lets tests check which requests were sent and read SMS
 * codes.
 */
package com.torlavio.di3xian.c;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlavio.di3xian.c.home.HomeActivity;
import com.torlavio.di3xian.c.utils.SharedPreferencesUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Drives the app as a user does: starts HomeActivity against the stub backend, taps what is
 * shown and reads the screen back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {

    /**
     * Fixed coordinates that tests pass to setLocation. Their exact values also appear in the
     * offices request that CheckoutTest expects.
     */
    public static final double LAT = 31.2305, LNG = 121.4738;
    /**
     * Static, so the server is started once and reused by later tests, which only reset it. MeTest
     * stops it and nulls this field, which makes the next startBackend build a fresh server.
     */
    protected static StubServer server;
    /**
     * Every server log message in arrival order. Every access synchronizes on the list itself,
     * because publish runs on whichever thread the server logs from.
     */
    protected static final List<String> serverLog = new ArrayList<String>();
    protected Application app;
    protected HomeActivity home;
    protected ActivityController<HomeActivity> controller;

    @Before
    public void startBackend() throws Exception {
        if (server == null) {
            // The port comes from the stub.port system property. The seed file path is relative to
            // the working directory the tests run in.
            server = new StubServer(Integer.getInteger("stub.port"), new File("stubs/server/seed.json"));
            server.start();
            // The handler is added only when the server is created, so each log message is
            // recorded once, not once per test.
            StubServer.LOG.addHandler(new Handler() {
                @Override public void publish(LogRecord record) { synchronized (serverLog) { serverLog.add(record.getMessage()); } }
                @Override public void flush() {}
                @Override public void close() {}
            });
        }
        // Resetting the server and clearing the log here keeps data and requests from an earlier
        // test out of this one. requested and smsCode then only see this test's traffic.
        server.reset();
        synchronized (serverLog) { serverLog.clear(); }
        app = RuntimeEnvironment.getApplication();
    }

    protected void setLocation(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        // The fix goes through the shadow location manager. Tests call this before launch so a
        // location already exists when the screens first ask for one.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    protected HomeActivity launch() {
        // setup() takes the activity through create, start and resume. The short idle that follows
        // lets work posted during startup run.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        idle();
        return home;
    }

    protected void idle() {
        // The main looper is paused under Robolectric, so this advances its clock by 50 ms and
        // runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Each round advances the looper clock by 10 ms, checks the condition, then sleeps 10 ms of
     * real time so background network threads can progress. After 20 s of real time, assertTrue
     * fails the test with the given label. On success, one more idle lets follow-up posts settle.
     */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                idle();
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The shown view with this id: hidden screens below the top one are skipped. */
    protected <T extends View> T view(int id) {
        // find returns null when no shown view has the id. That null passes straight through,
        // which is what shown relies on.
        View found = find(home.getWindow().getDecorView(), id);
        return (T) found;
    }

    private View find(View view, int id) {
        // A hidden or gone view prunes its whole subtree. A visible child inside a hidden screen
        // is therefore never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched from last to first, so when stacked screens share an id the
            // one added last wins. For example, with two list_view screens both visible, the upper
            // one is returned.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected boolean shown(int id) {
        return view(id) != null;
    }

    protected String text(int id) {
        // When the id is not shown, view returns null and this line throws a NullPointerException.
        return ((TextView) view(id)).getText().toString();
    }

    /** A tap, made after the screens' 300 ms double-tap guard has passed. */
    protected void tap(View view) {
        try {
            // The 310 ms real sleep gets past the 300 ms guard, so every tap adds about a third of
            // a second to a test.
            Thread.sleep(310);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Tapping a view that is not shown fails the test instead of clicking something the user
        // could not reach.
        assertTrue("tapped view is shown", view.isShown());
        view.performClick();
        idle();
    }

    protected void tap(int id) {
        tap(view(id));
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void navLeft() {
        // The lookup is scoped to the navigation bar found by view, so a left_tv in another layout
        // is never hit.
        tap(view(R.id.navigation_bar).findViewById(R.id.left_tv));
    }

    protected void navRight() {
        tap(view(R.id.navigation_bar).findViewById(R.id.right_tv));
    }

    protected String title() {
        return ((TextView) view(R.id.navigation_bar).findViewById(R.id.title_tv)).getText().toString();
    }

    protected void tab(int index) {
        // The tab is switched through the tab host, so the activity's tab-change handling runs.
        // HomeTest relies on this when a tab without a login falls back to tab 0.
        home.getTabHost().setCurrentTab(index);
        idle();
    }

    protected boolean tabBarShown() {
        return home.getTabHost().getVisibility() == View.VISIBLE;
    }

    protected void back() {
        // A down event and an up event are both sent, as a real key press would produce.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The list scrolled to its end, then a finger moving up over it: this asks for more. */
    protected void pullUp() {
        ListView list = view(R.id.list_view);
        // getCount includes header and footer views, so this selects the very last item, which may
        // be a footer.
        list.setSelection(list.getCount() - 1);
        idle();
        // The finger moves from y 300 to y 100, a 200 px drag upward over the refresh layout.
        drag(300, 100);
    }

    /** The list scrolled to its top, then a finger moving down over it: this refreshes it. */
    protected void pullDown() {
        ((ListView) view(R.id.list_view)).setSelection(0);
        idle();
        // The finger moves from y 100 to y 450, a 350 px drag downward.
        drag(100, 450);
    }

    private void drag(int fromY, int toY) {
        View layout = view(R.id.refresh_lay);
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        // Five evenly spaced moves, 10 ms apart, with integer steps. For 300 to 100 the y values
        // are 260, 220, 180, 140 and 100, and the up event follows at t + 60.
        for (int i = 1; i <= 5; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 5, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, toY, 0));
        idle();
    }

    /** The latest alert dialog that is not a loading spinner, or null. */
    protected AlertDialog alert() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so a showing spinner would otherwise count. When the
        // newest dialog is a spinner this returns null, even if an older real alert exists.
        return latest instanceof ProgressDialog ? null : latest;
    }

    protected String toast() {
        // This is the latest toast of the test, which may have been shown several steps earlier.
        return ShadowToast.getTextOfLatestToast();
    }

    protected String userInfo() {
        // The stored JSON string of the logged-in user. Tests treat null as logged out.
        return SharedPreferencesUtils.get(app, "user_info");
    }

    /** Rows of the shown list, laid out so their views can be read and tapped. */
    protected View row(ListView list, int position) {
        // Measuring and laying out at 480 by 8000 px makes the list build child views for its
        // rows. Without layout getChildAt finds nothing, and the large height lets many rows exist
        // at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        // The child index is position minus the first visible adapter position plus the header
        // count. With one header and first visible 0, data position 2 is child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition() + list.getHeaderViewsCount());
    }

    protected int rows(ListView list) {
        // Only data rows are counted, and a list without an adapter counts as 0. For example, an
        // adapter count of 7 with one header and one footer gives 5.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The list page of the index-th category. */
    protected ListView foodList(int index) {
        ViewGroup pages = home.findViewById(R.id.list_view_container);
        // Returns null instead of throwing while the category pages have not loaded yet, so
        // waitUntil can poll it.
        return index < pages.getChildCount() ? (ListView) pages.getChildAt(index) : null;
    }

    protected String price(int category, int position) {
        return ((Button) row(foodList(category), position).findViewById(R.id.food_price_btn)).getText().toString();
    }

    protected void addToCart(int category, int position) {
        tap(row(foodList(category), position).findViewById(R.id.food_price_btn));
    }

    protected String cartTotal() {
        // Found with findViewById, which ignores visibility, so the total can be read even while
        // another screen covers the bar.
        return ((TextView) home.findViewById(R.id.shopping_bar).findViewById(R.id.price_tv)).getText().toString();
    }

    /** Opens the Me tab while logged out and logs in there as the seeded demo user. */
    protected void loginAsDemo() {
        tab(3);
        waitUntil("login screen", () -> shown(R.id.login_btn));
        type(R.id.username_edt, "13800000000");
        type(R.id.password_edt, "123456");
        tap(R.id.login_btn);
        // Waits both for the stored user info and for the login screen to go away, so the next
        // step runs against the screen the login returns to.
        waitUntil("logged in", () -> userInfo() != null && !shown(R.id.login_btn));
    }

    protected String smsCode(String phone) {
        synchronized (serverLog) {
            // The log is scanned newest first, so after repeated sends the latest code for that
            // phone wins. The text after the prefix is returned, or null if none was logged.
            for (int i = serverLog.size() - 1; i >= 0; i--) {
                if (serverLog.get(i).startsWith("SMS code for " + phone + ": ")) {
                    return serverLog.get(i).substring(("SMS code for " + phone + ": ").length());
                }
            }
        }
        return null;
    }

    protected void forgetRequests() {
        synchronized (serverLog) {
            serverLog.clear();
        }
    }

    protected boolean requested(String request) {
        synchronized (serverLog) {
            // A whole log message must match exactly, for example GET /user.
            return serverLog.contains(request);
        }
    }

    /**
     * The steps run while the backend holds its answers; the user then leaves the app, which is
     * destroyed, and only after that does the answer to the request reach it.
     */
    protected void leaveBeforeTheAnswer(String request, Runnable steps) {
        // The log is cleared first, so the wait below can only be satisfied by a request sent
        // during the given steps.
        forgetRequests();
        synchronized (server) {
            steps.run();
            // The steps run and the activity is paused, stopped and destroyed while the test holds
            // the server object's monitor, so destruction is finished before the monitor is
            // released.
            controller.pause().stop().destroy();
        }
        waitUntil(request, () -> requested(request));
        // Once the request is logged, 500 ms more real time passes with the looper idling, so a
        // callback from the answer runs against the destroyed activity before the test ends.
        long answered = System.currentTimeMillis() + 500;
        waitUntil("the answer", () -> System.currentTimeMillis() > answered);
    }
}
