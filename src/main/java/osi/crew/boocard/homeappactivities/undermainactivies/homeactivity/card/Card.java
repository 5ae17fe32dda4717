/*
 * A mutable model for one carousel card. It holds a display name, an image Uri, a flag that picks
 * how the adapter loads the image, an optional shared-element transition name and a notification
 * count.
 */
package osi.crew.boocard.homeappactivities.undermainactivies.homeactivity.card;

import android.net.Uri;

public class Card {

    private String cardName;
    private Uri image;
    private boolean isBgSet;
    private String transitionName;
    /**
     * A value of -1 means the card has no count, and the adapter shows a badge only for counts of
     * 0 or more.
     */
    private int notifCount = -1;

    public Card(String cardName, Uri image) {
        this.cardName = cardName;
        this.image = image;
        // Both short constructors set the flag to true, so their cards take the adapter's direct
        // image-loading branch.
        isBgSet = true;
    }
    public Card(String cardName, Uri image, int notifCount) {
        this.cardName = cardName;
        this.image = image;
        this.notifCount = notifCount;
        isBgSet = true;
    }
    /**
     * This is the only constructor that sets a transition name or lets the flag be false. A false
     * flag sends the card through the adapter's asynchronous bitmap load.
     */
    public Card(String cardName, Uri image, String transitionName, boolean isBgSet) {
        this.cardName = cardName;
        this.image = image;
        this.isBgSet = isBgSet;
        this.transitionName = transitionName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardName() {
        return this.cardName;
    }

    public Uri getImage() {
        return this.image;
    }

    public void setImage(Uri image) {
        this.image = image;
    }

    public boolean isBgSet() {
        return isBgSet;
    }

    public void setBgSet(boolean bgSet) {
        isBgSet = bgSet;
    }
    public String getTransitionName() {
        return transitionName;
    }

    public int getNotifCount() {
        return notifCount;
    }
    public void setNotifCount(int notifCount) {
        this.notifCount = notifCount;
    }
}
