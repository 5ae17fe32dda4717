/*
 * Holds one carousel item's root view together with its foreground image, its background image and
 * its notification text. The adapter reads these through getters on every bind.
 */
package osi.crew.boocard.homeappactivities.undermainactivies.homeactivity.card;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import osi.crew.boocard.R;

public class CarouselViewHolder extends RecyclerView.ViewHolder {

    private final View rootView;
    private final ImageView image;
    private final ImageView bgImage;
    private final TextView notifTv;

    /**
     * The views are looked up once here so that each rebind of a recycled holder reuses them. An
     * id missing from the layout would leave its field null.
     */
    public CarouselViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        image = itemView.findViewById(R.id.image);
        bgImage = itemView.findViewById(R.id.imageBackground);
        notifTv = itemView.findViewById(R.id.notification_text_view);
    }

    public ImageView getImage() {
        return image;
    }
    public ImageView getBgImage() {
        return bgImage;
    }
    public View getRootView() {
        return rootView;
    }
    public TextView getNotifTv() {
        return notifTv;
    }
}
