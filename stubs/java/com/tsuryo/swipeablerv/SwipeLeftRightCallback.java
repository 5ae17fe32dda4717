/*
 * Stand-in for the com.tsuryo.swipeablerv library (SwipeLeftRightCallback), written from the
 * app's calls only.
 *
 * Does: an androidx ItemTouchHelper callback allowing swipes to the left and right (no drag); a
 * finished swipe calls Listener.onSwipedLeft / onSwipedRight with the row's adapter position.
 * Doesn't: draw backgrounds, icons or texts behind the swiped row; no XML attributes.
 */
package com.tsuryo.swipeablerv;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeLeftRightCallback extends ItemTouchHelper.SimpleCallback {

    public interface Listener {
        void onSwipedLeft(int position);

        void onSwipedRight(int position);
    }

    private Listener listener;

    SwipeLeftRightCallback() {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        Listener current = listener;
        if (current == null) {
            return;
        }
        int position = viewHolder.getAdapterPosition();
        if (direction == ItemTouchHelper.LEFT) {
            current.onSwipedLeft(position);
        } else if (direction == ItemTouchHelper.RIGHT) {
            current.onSwipedRight(position);
        }
    }
}
