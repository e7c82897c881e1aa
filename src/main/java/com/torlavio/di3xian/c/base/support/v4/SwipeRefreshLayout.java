/*
 * Extends the support SwipeRefreshLayout so that, besides its own pull-down refresh, it asks an
 * OnLoadListener for more rows in two cases: when its ListView child comes to rest with the last
 * row visible, or when an upward drag longer than the touch slop ends on a list that cannot scroll
 * further down. onLayout finds the ListView once and hooks its scroll listener. dispatchTouchEvent
 * records the down position and refresh state, then checks them on release. load() is gated by
 * mLoading: after onLoad fires, no further load is asked for until the owner calls
 * setLoading(false), and none is asked for while refreshing.
 */
package com.torlavio.di3xian.c.base.support.v4;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Pull down at the top to refresh, and scroll or pull the list past its end to load more.
 * In Mode.PULL_FROM_END only loading more is offered.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    /**
     * PULL_FROM_END disables only the parent's pull gesture; the load triggers in this class still
     * run.
     */
    public enum Mode { BOTH, PULL_FROM_END }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }

    private OnRefreshListener mOnRefreshListener;
    private OnLoadListener mOnLoadListener;
    /**
     * Refresh state at ACTION_DOWN, so on release the class can tell whether this gesture started
     * the spinner.
     */
    private boolean mWasRefreshing;
    private ListView mListView;
    /**
     * Set true by load() and cleared only through setLoading, so the owner must reset it when its
     * page arrives.
     */
    private boolean mLoading;
    private float mDownY;
    /**
     * Minimum upward travel in pixels for a release to count as a pull for more.
     */
    private final int mTouchSlop;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    /**
     * Pass false once a load has finished, or neither trigger will call onLoad again.
     */
    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    public void setMode(Mode mode) {
        setEnabled(mode != Mode.PULL_FROM_END);
    }

    /**
     * The four arguments are color resource ids, handed straight to setColorSchemeResources.
     */
    public void setColor(int color1, int color2, int color3, int color4) {
        setColorSchemeResources(color1, color2, color3, color4);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs only until a ListView child is found; the loop does not stop at the first match, so
        // with several ListView children the last one is kept, and each of them gets a scroll
        // listener that replaces any it had.
        if (mListView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof ListView) {
                    mListView = (ListView) getChildAt(i);
                    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            // Example: with 20 rows, load fires when scrolling stops and the last
                            // visible position is 19.
                            if (scrollState == SCROLL_STATE_IDLE && view.getCount() > 0
                                    && view.getLastVisiblePosition() == view.getCount() - 1) {
                                load();
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int first, int visible, int total) {
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Kept for ACTION_UP: a down at y=500 and an up at y=480 give 20, which counts as
                // a pull when it exceeds the slop.
                mDownY = event.getY();
                mWasRefreshing = isRefreshing();
                break;
            case MotionEvent.ACTION_UP:
                // A pull upwards on a list that cannot scroll further down asks for the next page.
                if (mDownY - event.getY() > mTouchSlop && mListView != null
                        && !mListView.canScrollVertically(1)) {
                    load();
                }
                break;
        }
        // The parent must see the release first, because its handling is what starts the spinner
        // checked below.
        boolean handled = super.dispatchTouchEvent(event);
        // The spinner starts when a pull down is released far enough; that is when to refresh.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !mWasRefreshing && isRefreshing()
                && mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        }
        return handled;
    }

    /**
     * Skips the call while a load is pending or a refresh is showing.
     */
    private void load() {
        if (mOnLoadListener != null && !mLoading && !isRefreshing()) {
            mLoading = true;
            mOnLoadListener.onLoad();
        }
    }
}
