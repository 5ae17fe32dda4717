/*
 * Stand-in for the com.azoft.carousellayoutmanager library (CenterScrollListener), written from
 * the app's calls only.
 *
 * Does: when the RecyclerView stops scrolling (SCROLL_STATE_IDLE) and its layout manager is a
 * CarouselLayoutManager, smooth-scrolls the nearest item into the centre.
 * Doesn't: anything for other layout managers.
 */
package com.azoft.carousellayoutmanager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class CenterScrollListener extends RecyclerView.OnScrollListener {

    public CenterScrollListener() {
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (newState != RecyclerView.SCROLL_STATE_IDLE || !(layoutManager instanceof CarouselLayoutManager)) {
            return;
        }
        int dx = ((CarouselLayoutManager) layoutManager).getOffsetToCenter();
        if (dx != 0) {
            recyclerView.smoothScrollBy(dx, 0);
        }
    }
}
