/*
 * Replacement for the android-wheel (kankan) widget, which no registry serves.
 * A vertical list of all its adapter's items with the current one marked. Tapping an item reports
 * onItemClicked; changing the current item reports onChanged.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends LinearLayout {

    private ArrayWheelAdapter<?> adapter;
    private int currentItem = 0;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        rebuild();
    }

    /** Every item is shown, so the count asked for changes nothing. */
    public void setVisibleItems(int count) {
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Any index is taken here, even one out of range or with no adapter set, and listeners are
     * told of it; the android-wheel widget does nothing when it has no items and ignores an
     * out-of-range index on a wheel that is not cyclic.
     */
    public void setCurrentItem(int index) {
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        mark();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    private void rebuild() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            final int index = i;
            TextView item = new TextView(getContext());
            item.setText(adapter.getItemText(i));
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, 8, 0, 8);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(clickingListeners)) {
                        listener.onItemClicked(WheelView.this, index);
                    }
                }
            });
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        mark();
    }

    private void mark() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView item = (TextView) getChildAt(i);
            boolean current = i == currentItem;
            item.setSelected(current);
            item.setTextColor(current ? Color.BLACK : Color.GRAY);
            item.setBackgroundColor(current ? Color.parseColor("#FFE0C8") : Color.TRANSPARENT);
        }
    }
}
