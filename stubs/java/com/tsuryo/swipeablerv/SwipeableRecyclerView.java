/*
 * Stand-in for the com.tsuryo.swipeablerv library (SwipeableRecyclerView), written from the
 * app's calls only.
 *
 * Does: an XML-inflatable RecyclerView whose rows can be swiped left or right (androidx
 * ItemTouchHelper with SwipeLeftRightCallback); setListener sets (or replaces) who hears the
 * swipes, with the adapter position of the swiped row.
 * Doesn't: draw swipe backgrounds/icons/texts or read any XML attributes of its own.
 */
package com.tsuryo.swipeablerv;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeableRecyclerView extends RecyclerView {

    private final SwipeLeftRightCallback callback = new SwipeLeftRightCallback();

    public SwipeableRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public SwipeableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new ItemTouchHelper(callback).attachToRecyclerView(this);
    }

    public void setListener(@Nullable SwipeLeftRightCallback.Listener listener) {
        callback.setListener(listener);
    }
}
