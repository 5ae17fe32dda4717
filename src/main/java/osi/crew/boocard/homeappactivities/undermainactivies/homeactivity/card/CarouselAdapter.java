/*
 * Binds a list of cards into carousel item views, choosing one of two image paths per card from
 * its isBgSet flag. With the flag false, the image Uri is resized off the main thread by
 * TaskRunner and applied in a callback, guarded by a per-bind tag. With the flag true, the image
 * is set directly, a notification badge may be shown and the card scales in. A static counter
 * shared by every adapter instance makes the first five binds animate more slowly. The two change
 * methods edit fixed positions 2 and 3 in place and then ask for a rebind.
 */
package osi.crew.boocard.homeappactivities.undermainactivies.homeactivity.card;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import osi.crew.boocard.R;
import osi.crew.boocard.serverconnection.taskrunner.TaskRunner;

public class CarouselAdapter extends RecyclerView.Adapter<CarouselViewHolder> {

    private final List<Card> cards;
    private final Context context;
    /**
     * This counter is static, so it counts binds from every adapter for the life of the process.
     * Both bind branches increment it.
     */
    private static int LOGIN_COUNTER = 0;

    public List<Card> getCards() {
        return cards;
    }

    public CarouselAdapter(List<Card> cards, Context ctx) {
        this.cards = cards;
        this.context = ctx;
    }

    @Override
    public CarouselViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        View view;
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_card, viewGroup, false);
        return new CarouselViewHolder(view);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(CarouselViewHolder holder, int position) {
        // Each bind marks the holder, so an image load still running for an earlier bind of a
        // recycled holder can tell that the holder now shows another card.
        final Object bind = new Object();
        holder.getImage().setTag(bind);
        // A recycled holder may still show another card's badge; only a card with a count shows
        // it again below.
        holder.getNotifTv().setVisibility(View.GONE);
        if (!cards.get(position).isBgSet()) {
            holder.getBgImage().setVisibility(View.VISIBLE);
            holder.getImage().setVisibility(View.VISIBLE);

            // The increment happens after the comparison. The first five binds (counter 0 to 4)
            // get a 1500 ms fade after 200 ms, and every later bind gets a 500 ms fade after 100
            // ms.
            if (LOGIN_COUNTER++ < 5) {
                AlphaAnimation fadeIn1 = new AlphaAnimation(0.0f, 1.0f);
                fadeIn1.setDuration(1500);
                fadeIn1.setStartOffset(200);
                holder.getImage().setAnimation(fadeIn1);
                holder.getBgImage().setAnimation(fadeIn1);
                fadeIn1.start();
            } else {
                AlphaAnimation fadeIn2 = new AlphaAnimation(0.0f, 1.0f);
                fadeIn2.setDuration(500);
                fadeIn2.setStartOffset(100);
                holder.getImage().setAnimation(fadeIn2);
                holder.getBgImage().setAnimation(fadeIn2);
                fadeIn2.start();
            }

            // The card's Uri is resized to a bitmap, with 150 passed as the size argument. The
            // result comes back in the lambda below.
            TaskRunner executor = new TaskRunner();
            executor.executeAsync(new TaskRunner.UriResizeToBitmap(holder.getRootView().getContext(),
                            cards.get(position).getImage(), 150),
                    (dataBitmap) -> {
                        // Do nothing if the card list was cleared, or the holder bound again, in
                        // the meantime.
                        if (cards.isEmpty() || holder.getImage().getTag() != bind) return;

                        // A null bitmap leaves whatever drawable the view already had. If there is
                        // none, the placeholder is used instead.
                        if (dataBitmap != null) holder.getImage().setImageBitmap(dataBitmap);
                        if (holder.getImage().getDrawable() == null) {
                            holder.getImage().setImageResource(R.drawable.ic_profile_with_boo_circle);
                        }
                        else {
                            // Padding of 20 on every side is applied only when a real image is
                            // showing.
                            holder.getBgImage().setPaddingRelative(20, 20, 20, 20);
                        }
                        if (cards.get(position).getTransitionName() != null)
                            holder.getImage().setTransitionName(cards.get(position).getTransitionName());
                    });
        } else {
            // This loads the Uri synchronously on the main thread. If it fails, the view has no
            // drawable and the placeholder follows.
            holder.getImage().setImageURI(cards.get(position).getImage());
            if (holder.getImage().getDrawable() == null) {
                holder.getImage().setImageResource(R.drawable.ic_profile_with_boo_circle);
            }
            else if (cards.get(position).isBgSet()) {
                // In this branch a loaded image sits with zero padding, which undoes the 20 set on
                // the asynchronous path for a recycled holder.
                holder.getBgImage().setPaddingRelative(0, 0, 0, 0);
            }
            if (cards.get(position).getTransitionName() != null)
                holder.getImage().setTransitionName(cards.get(position).getTransitionName());

            // if notifCount was set, than view it in appropriate card
            if (cards.get(position).getNotifCount() >= 0) {
                holder.getNotifTv().setVisibility(View.VISIBLE);
                // The count is turned into text, for example 7 becomes "7".
                String notifCount = cards.get(position).getNotifCount() + "";
                holder.getNotifTv().setText(notifCount);
                // do animattion if has new notification
                if (cards.get(position).getNotifCount() > 0) {
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.notification_animation_bounce);
                    holder.getNotifTv().startAnimation(animation);
                }

            }

            // Early binds reveal and scale each card from its center after a 50 ms post. The start
            // offset grows with position: position 2 waits (2 + 1) * 200 = 600 ms, so the cards
            // appear one after another.
            if (LOGIN_COUNTER++ < 5) {
                new Handler().postDelayed(() -> {
                    holder.getImage().setVisibility(View.VISIBLE);
                    holder.getBgImage().setVisibility(View.VISIBLE);

                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(500);
                    scaleAnimation.setInterpolator(new BounceInterpolator());
                    scaleAnimation.setStartOffset((position + 1 )* 200);
                    holder.getImage().startAnimation(scaleAnimation);
                    holder.getBgImage().startAnimation(scaleAnimation);
                }, 50);
            } else {
                // Once the counter passes five, cards simply become visible with no scale
                // animation.
                holder.getImage().setVisibility(View.VISIBLE);
                holder.getBgImage().setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }
    /**
     * This needs at least four cards, because the badge always belongs to the card at index 3.
     */
    public void changeNotifCount(int notifCount) {
        cards.get(3).setNotifCount(notifCount);
        notifyItemChanged(3);
    }
    /**
     * A null name keeps the old name, but the image and the flag are always replaced. Setting the
     * flag to false makes the rebind use the asynchronous load.
     */
    public void changeProfile(String cardName, Uri image, boolean isBgSet) {
        if (cardName != null) cards.get(2).setCardName(cardName);
        cards.get(2).setImage(image);
        cards.get(2).setBgSet(isBgSet);
        notifyItemChanged(2);
    }
}
