/*
 * Stand-in for the com.azoft.carousellayoutmanager library (DefaultChildSelectionListener),
 * written from the app's calls only.
 *
 * Does: puts a click listener on every item view of the RecyclerView (present and future). A
 * click on the centred item calls OnCenterItemClickListener.onCenterItemClicked; a click on a
 * side item smooth-scrolls that item into the centre.
 * Doesn't: keep click listeners the adapter set on the item root views (they are replaced while
 * the view is attached).
 */
package com.azoft.carousellayoutmanager;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class DefaultChildSelectionListener {

    public interface OnCenterItemClickListener {
        void onCenterItemClicked(@NonNull RecyclerView recyclerView,
                                 @NonNull CarouselLayoutManager carouselLayoutManager, @NonNull View v);
    }

    private final OnCenterItemClickListener listener;
    private final RecyclerView recyclerView;
    private final CarouselLayoutManager layoutManager;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onChildClicked(v);
        }
    };

    private DefaultChildSelectionListener(OnCenterItemClickListener listener, RecyclerView recyclerView,
                                          CarouselLayoutManager layoutManager) {
        this.listener = listener;
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnClickListener(clickListener);
        }
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(clickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                view.setOnClickListener(null);
            }
        });
    }

    public static DefaultChildSelectionListener initCenterItemListener(
            @NonNull OnCenterItemClickListener listener, @NonNull RecyclerView recyclerView,
            @NonNull CarouselLayoutManager layoutManager) {
        return new DefaultChildSelectionListener(listener, recyclerView, layoutManager);
    }

    private void onChildClicked(View child) {
        int position = recyclerView.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (position == layoutManager.getCenterItemPosition()) {
            listener.onCenterItemClicked(recyclerView, layoutManager, child);
        } else {
            recyclerView.smoothScrollToPosition(position);
        }
    }
}
