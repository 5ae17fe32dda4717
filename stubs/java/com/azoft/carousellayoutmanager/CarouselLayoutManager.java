/*
 * Stand-in for the com.azoft.carousellayoutmanager library (CarouselLayoutManager), written
 * from the app's calls only.
 *
 * Does: a horizontal carousel of same-sized items. The item at the scroll offset is centred and
 * the others sit at whole item widths to its left and right. With circleLayout the positions wrap
 * modulo the item count, so scrolling never ends. scrollToPosition, smoothScrollToPosition and
 * horizontal drags/flings work; the item selection listeners hear each change of the centred
 * item; a post-layout listener (CarouselZoomPostLayoutListener) transforms each laid out child.
 *
 * Doesn't: vertical orientation (the constructor rejects it), predictive item animations,
 * saved scroll state, items of differing sizes (the first item's size is used for all).
 */
package com.azoft.carousellayoutmanager;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    private final boolean circleLayout;
    private final List<OnCenterItemSelectionListener> selectionListeners = new ArrayList<>();
    private CarouselZoomPostLayoutListener postLayoutListener;

    /**
     * Scroll offset in pixels: layout index i is centred when it equals i * itemWidth.
     */
    private int scrollOffset = 0;
    private int itemWidth = 0;
    private int pendingPosition = RecyclerView.NO_POSITION;
    private int lastCenterPosition = RecyclerView.NO_POSITION;

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        if (orientation != RecyclerView.HORIZONTAL) {
            throw new IllegalArgumentException("Only RecyclerView.HORIZONTAL is supported");
        }
        this.circleLayout = circleLayout;
    }

    public void setPostLayoutListener(CarouselZoomPostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    public void addOnItemSelectionListener(OnCenterItemSelectionListener listener) {
        selectionListeners.add(listener);
    }

    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int count = getItemCount();
        if (count == 0 || itemWidth <= 0 || position < 0 || position >= count) {
            return;
        }
        int dx = layoutIndexNearCenter(position) * itemWidth - scrollOffset;
        if (dx != 0) {
            recyclerView.smoothScrollBy(dx, 0);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (count == 0) {
            removeAndRecycleAllViews(recycler);
            lastCenterPosition = RecyclerView.NO_POSITION;
            return;
        }
        detachAndScrapAttachedViews(recycler);

        // All items have the same size: measure the first one.
        View probe = recycler.getViewForPosition(0);
        addView(probe);
        measureChildWithMargins(probe, 0, 0);
        int newItemWidth = Math.max(1, decoratedWidthWithMargins(probe));
        detachAndScrapView(probe, recycler);

        if (pendingPosition != RecyclerView.NO_POSITION) {
            scrollOffset = Math.max(0, Math.min(pendingPosition, count - 1)) * newItemWidth;
            pendingPosition = RecyclerView.NO_POSITION;
        } else if (itemWidth > 0 && itemWidth != newItemWidth) {
            scrollOffset = Math.round(scrollOffset / (float) itemWidth) * newItemWidth;
        }
        itemWidth = newItemWidth;
        scrollOffset = normalizeOffset(scrollOffset, count);

        fill(recycler, count);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (count == 0 || itemWidth <= 0 || getChildCount() == 0) {
            return 0;
        }
        int consumed = dx;
        if (!circleLayout) {
            int max = (count - 1) * itemWidth;
            int target = Math.max(0, Math.min(max, scrollOffset + dx));
            consumed = target - scrollOffset;
        }
        scrollOffset = normalizeOffset(scrollOffset + consumed, count);
        detachAndScrapAttachedViews(recycler);
        fill(recycler, count);
        return consumed;
    }

    /**
     * Lays out the items around the centre, then recycles whatever is left in the scrap.
     */
    private void fill(RecyclerView.Recycler recycler, int count) {
        int center = Math.round(scrollOffset / (float) itemWidth);
        int reach = (int) Math.ceil(getWidth() / 2f / itemWidth) + 1;
        int first;
        int last;
        if (circleLayout) {
            // At most one view per adapter position.
            first = Math.max(center - reach, center - (count - 1) / 2);
            last = Math.min(center + reach, center + count / 2);
        } else {
            first = Math.max(0, center - reach);
            last = Math.min(count - 1, center + reach);
        }

        int parentCenterX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = first; i <= last; i++) {
            int adapterPosition = circleLayout ? Math.floorMod(i, count) : i;
            View child = recycler.getViewForPosition(adapterPosition);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int w = decoratedWidthWithMargins(child);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int h = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
            int left = parentCenterX - w / 2 + i * itemWidth - scrollOffset;
            int top = getPaddingTop() + Math.max(0, (innerHeight - h) / 2);
            layoutDecoratedWithMargins(child, left, top, left + w, top + h);
            if (postLayoutListener != null) {
                postLayoutListener.transformChild(child, (i * itemWidth - scrollOffset) / (float) itemWidth);
            }
        }

        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }

        int centerPosition = getCenterItemPosition();
        if (centerPosition != lastCenterPosition) {
            lastCenterPosition = centerPosition;
            for (OnCenterItemSelectionListener listener : new ArrayList<>(selectionListeners)) {
                listener.onCenterItemChanged(centerPosition);
            }
        }
    }

    private int decoratedWidthWithMargins(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
    }

    private int normalizeOffset(int offset, int count) {
        if (circleLayout) {
            return Math.floorMod(offset, count * itemWidth);
        }
        return Math.max(0, Math.min((count - 1) * itemWidth, offset));
    }

    /**
     * Layout index showing the adapter position that is closest to the current centre.
     */
    private int layoutIndexNearCenter(int adapterPosition) {
        int count = getItemCount();
        int center = Math.round(scrollOffset / (float) itemWidth);
        if (!circleLayout) {
            return adapterPosition;
        }
        int diff = Math.floorMod(adapterPosition - center, count);
        if (diff > count / 2) {
            diff -= count;
        }
        return center + diff;
    }

    /**
     * Adapter position of the centred item, or NO_POSITION when there are no items.
     */
    int getCenterItemPosition() {
        int count = getItemCount();
        if (count == 0 || itemWidth <= 0) {
            return RecyclerView.NO_POSITION;
        }
        int center = Math.round(scrollOffset / (float) itemWidth);
        return circleLayout ? Math.floorMod(center, count) : Math.max(0, Math.min(count - 1, center));
    }

    /**
     * Pixels to scroll so that the nearest item sits exactly in the centre.
     */
    int getOffsetToCenter() {
        if (itemWidth <= 0) {
            return 0;
        }
        return Math.round(scrollOffset / (float) itemWidth) * itemWidth - scrollOffset;
    }
}
