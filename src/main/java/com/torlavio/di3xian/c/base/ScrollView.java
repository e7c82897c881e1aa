/*
 * Horizontal scroller that pages its content. After each measure it records the left edge of every
 * page in its single child container. When the finger lifts, it snaps to the previous, next or
 * current page, depending on how far the finger moved since it went down. A page with no width
 * yet, or a page count given through setSubviews for an empty container, falls back to multiples
 * of ProjectConfig.screenWidth. The page index is kept in mCurrentPage and reported to
 * ScrollViewListener after each snap.
 */
package com.torlavio.di3xian.c.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.torlavio.di3xian.c.utils.ProjectConfig;

import java.util.ArrayList;

public class ScrollView extends HorizontalScrollView {

	private static final String TAG = ScrollView.class.getName();

	private int mDownX = 0;
	private int mCurrentPage = 0;
	private int mSubChildCount = 0;
	private ViewGroup mSubViewGroup = null;

	/**
	 * Left x offset of each page, in page order; rebuilt on every measure.
	 */
	private ArrayList<Integer> mPointList = new ArrayList<Integer>();

	private ScrollViewListener mListener;

	public int getSubviews() {
		return subviews;
	}

	public void setSubviews(int subviews) {
		this.subviews = subviews;
	}

	/**
	 * Page count used only when the container has no child views.
	 */
	private int subviews;

	public ScrollView(Context context) {
		super(context);
		init();
	}

	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// A HorizontalScrollView hosts one direct child: the container that holds the pages.
		mSubViewGroup = (ViewGroup) getChildAt(0);

		if (mSubViewGroup != null) {
			mSubChildCount = mSubViewGroup.getChildCount();

			if (mSubChildCount == 0) {
				mSubChildCount = subviews;
			}

			if (mPointList != null) {
				mPointList.clear();
			}

			for (int i = 0; i < mSubChildCount; i++) {
				// with no real children the page positions fall back to screen widths
				View child = mSubViewGroup.getChildAt(i);
				// Before the first layout, children report a width of 0, so the fallback is used.
				// Example: with screenWidth 720, page 2 maps to 1440.
				int width = child != null ? child.getWidth() : 0;
				if (width > 0) {
					mPointList.add(child.getLeft());
				} else {
					mPointList.add(ProjectConfig.screenWidth * i);
				}
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Records the down position after dispatch, so the start of a drag is known even when a
		// child consumes the down event and onTouchEvent never receives it.
		boolean result = super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = (int) ev.getX();
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int eventAction = ev.getAction();
		switch (eventAction) {
		case MotionEvent.ACTION_DOWN:
			// No break here, so after the position is recorded the down event falls through to
			// super like any other action.
			if (ev.getX() > 0) {
				mDownX = (int) ev.getX();
			}

		default:
			return super.onTouchEvent(ev);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The threshold is the width divided by the page count, with a divisor of at least 4.
			// Example: width 720 with 3 pages gives 180 px; with 6 pages it gives 120. A longer
			// move to the right goes to the previous page, to the left goes to the next page, and
			// a shorter move snaps back. Up and cancel events are not passed to super.
			if ((Math.abs((ev.getX() - mDownX)) > (getWidth() / (mSubChildCount > 4 ? mSubChildCount
					: 4)))) {
				if (ev.getX() - mDownX > 0) {
					smoothScrollToPrePage();
				} else {
					smoothScrollToNextPage();
				}
			} else {
				smoothScrollToCurrent();
			}

			return true;
		}
	}

	private void smoothScrollToCurrent() {
		if (mPointList == null || mPointList.size() == 0) {
			return;
		}
		smoothScrollTo((mPointList.get(mCurrentPage)), 0);
		if (mListener != null) {
			mListener.onPageChangeListener(mCurrentPage);
		}
	}

	private void smoothScrollToNextPage() {
		if (mPointList == null || mPointList.size() == 0) {
			return;
		}

		// On the last page nothing scrolls and no callback is made; the same holds on page 0 for
		// the previous-page case.
		if (mCurrentPage < (mSubChildCount - 1)) {
			++mCurrentPage;
			smoothScrollTo((mPointList.get(mCurrentPage)), 0);
			if (mListener != null) {
				mListener.onPageChangeListener(mCurrentPage);
			}
		}
	}

	private void smoothScrollToPrePage() {
		if (mPointList == null || mPointList.size() == 0) {
			return;
		}
		if (mCurrentPage > 0) {
			--mCurrentPage;
			smoothScrollTo((mPointList.get(mCurrentPage)), 0);
			if (mListener != null) {
				mListener.onPageChangeListener(mCurrentPage);
			}
		}
	}

	/**
	 * Returns false when there are no page positions yet or when destPage is past the last page.
	 * Unlike the snap methods, it never calls the listener.
	 */
	public boolean scrollToPage(int destPage, boolean smooth) {
		if (mPointList == null || mPointList.size() == 0) {
			return false;
		}

		if ((mPointList.size() - 1) < destPage) {
			return false;
		}

		if (smooth) {
			smoothScrollTo((mPointList.get(destPage)), 0);
		} else {
			scrollTo((mPointList.get(destPage)), 0);
		}
		mCurrentPage = destPage;
		return true;
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public void setOnScrollViewListener(ScrollViewListener l) {
		mListener = l;
	}
}
