/*
 * Caches the child views of one follower-notification row, so an adapter can fill the icon, name,
 * message and two action buttons without looking them up again.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.follownotificationlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import osi.crew.boocard.R;

public class FollowerNotifViewHolder extends RecyclerView.ViewHolder {
    private final ImageView followerIcon;
    private final TextView name;
    private final TextView msg;
    private final TextView firstButton;
    private final TextView secondButton;
    private final View rootView;

    /**
     * Each id must be present in the inflated row layout; if one is missing, the matching field
     * holds null.
     */
    public FollowerNotifViewHolder(View view) {
        super(view);
        rootView = view;
        followerIcon = view.findViewById(R.id.follower_request_image);
        name = view.findViewById(R.id.tv_name);
        msg = view.findViewById(R.id.tv_message);
        firstButton = view.findViewById(R.id.tv_first_button);
        secondButton = view.findViewById(R.id.tv_second_button);
    }

    public ImageView getFollowerIcon() {
        return followerIcon;
    }

    public TextView getName() {
        return name;
    }

    public TextView getMsg() {
        return msg;
    }

    public TextView getFirstButton() {
        return firstButton;
    }

    public TextView getSecondButton() {
        return secondButton;
    }

    /**
     * Returns the same view that was passed to the constructor, which is also the row's itemView.
     */
    public View getRootView() {
        return rootView;
    }
}
