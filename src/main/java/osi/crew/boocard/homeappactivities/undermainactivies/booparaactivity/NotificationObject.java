package osi.crew.boocard.homeappactivities.undermainactivies.booparaactivity;

/**
 * One row of the BooPara notification list: a message, its date and whether it is still unread.
 */
public class NotificationObject {

    private final String notificationMessage;
    private final String notificationDate;
    private boolean isNew;

    public NotificationObject(String notificationMessage, String notificationDate, boolean isNew) {
        this.notificationMessage = notificationMessage;
        this.notificationDate = notificationDate;
        this.isNew = isNew;
    }

    /**
     * An older notification, already read.
     */
    public NotificationObject(String notificationMessage, String notificationDate) {
        this(notificationMessage, notificationDate, false);
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public String getNotificationDate() {
        return notificationDate;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
