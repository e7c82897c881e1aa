/*
 * Custom title bar that inflates R.layout.navigation_bar into itself. It shows left and right
 * buttons with a title between them, or a two-button segment control in place of the title. One
 * internal click listener serves all five child views and passes each tap to the
 * NavigationClickListener or SegmentListener set by the host. A segment tap updates the selection
 * before the callback runs. Either listener may be null; segment taps then still change the
 * selection but notify nobody.
 */
package com.torlavio.di3xian.c.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.utils.StringUtils;

public class NavigationBar extends FrameLayout {

	private Button mLeftBtn;
	private TextView mTitleTv;
	private Button mRightBtn;
	private LinearLayout mSegmentLay;
	private Button mLeftSeg;
	private Button mRightSeg;

	private NavigationClickListener mClickListener;

	private SegmentListener mSegmentListener;

	public NavigationBar(Context context) {
		super(context);
		initView();
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * All three constructors run this, so the child references exist before any setter is called.
	 * The layout must contain all six ids, or the setOnClickListener calls fail on a null view.
	 */
	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.navigation_bar, this,
				true);

		mLeftBtn = (Button) findViewById(R.id.left_tv);
		mTitleTv = (TextView) findViewById(R.id.title_tv);
		mRightBtn = (Button) findViewById(R.id.right_tv);
		mSegmentLay = (LinearLayout) findViewById(R.id.segment_lay);
		mLeftSeg = (Button) findViewById(R.id.left_seg_btn);
		mRightSeg = (Button) findViewById(R.id.right_seg_btn);

		mLeftBtn.setOnClickListener(listener);
		mTitleTv.setOnClickListener(listener);
		mRightBtn.setOnClickListener(listener);
		mLeftSeg.setOnClickListener(listener);
		mRightSeg.setOnClickListener(listener);
	}

	/**
	 * Turning the segment on always selects the left segment and hides the title. Turning it off
	 * keeps the current selection.
	 */
	public void useSegment(boolean use) {
		if (use) {
			mLeftSeg.setSelected(true);
			mSegmentLay.setVisibility(View.VISIBLE);
			mTitleTv.setVisibility(View.GONE);
		} else {
			mSegmentLay.setVisibility(View.GONE);
			mTitleTv.setVisibility(View.VISIBLE);
		}
	}

	public void setButtonText(String leftString, String centerString,
			String rightString) {
		// Blank text hides a button with INVISIBLE, not GONE, so the button keeps its space.
		// Example: ("Back", "Orders", null) shows "〈Back" and the title, and leaves an empty slot
		// on the right.
		if (StringUtils.isBlank(leftString)) {
			mLeftBtn.setVisibility(View.INVISIBLE);
		} else {
			mLeftBtn.setVisibility(View.VISIBLE);
			mLeftBtn.setText("〈" + leftString);
		}

		if (StringUtils.isBlank(centerString)) {
			mTitleTv.setVisibility(View.INVISIBLE);
		} else {
			mTitleTv.setVisibility(View.VISIBLE);
			mTitleTv.setText(centerString);
		}

		if (StringUtils.isBlank(rightString)) {
			mRightBtn.setVisibility(View.INVISIBLE);
		} else {
			mRightBtn.setVisibility(View.VISIBLE);
			mRightBtn.setText(rightString + "〉");
		}
	}

	public void setButtonClickListener(NavigationClickListener listener) {
		mClickListener = listener;
	}

	public void setSegmentListener(SegmentListener mSegmentListener) {
		this.mSegmentListener = mSegmentListener;
	}

	public void setSegSelectIndex(int index) {
		// Only 0 and 1 select a segment; any other index clears both.
		mLeftSeg.setSelected(index == 0 ? true : false);
		mRightSeg.setSelected(index == 1 ? true : false);
	}

	public interface NavigationClickListener {
		public void onLeftClick();

		public void onTitleClick();

		public void onRightClick();
	}

	public interface SegmentListener {
		public void onSegmentClick(int index);
	}

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Matches by identity against the stored child views; a view that is not one of the
			// five is ignored.
			if (view == null) {
				return;
			}

			if (view == mLeftBtn) {
				if (mClickListener != null) {
					mClickListener.onLeftClick();
				}
			} else if (view == mRightBtn) {
				if (mClickListener != null) {
					mClickListener.onRightClick();
				}
			} else if (view == mTitleTv) {
				if (mClickListener != null) {
					mClickListener.onTitleClick();
				}
			} else if (view == mLeftSeg) {
				// The selection changes before the listener is called, so a listener that reads
				// isSelected sees the new state.
				mLeftSeg.setSelected(true);
				mRightSeg.setSelected(false);
				if (mSegmentListener != null) {
					mSegmentListener.onSegmentClick(0);
				}
			} else if (view == mRightSeg) {
				mLeftSeg.setSelected(false);
				mRightSeg.setSelected(true);

				if (mSegmentListener != null) {
					mSegmentListener.onSegmentClick(1);
				}
			}
		}
	};
}
