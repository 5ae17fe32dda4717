/*
 * Holds one follower notification: the contact it concerns, its ids, two date strings and a type
 * string that chooses how the adapter shows the row and which buttons it offers. The adapter
 * changes the type in place to move a row between states. It implements Serializable, so Contact
 * must also be serializable for an instance to be written.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.follownotificationlist;

import java.io.Serializable;

import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;

public class FollowerNotificationModel implements Serializable {

    private Contact contact;
    /**
     * Passed together with _id when a follow request is accepted.
     */
    private String contactNotifId;
    // one of the values in NotifTypes
    private String type;
    private String created_on;
    private String notifyDate;
    /**
     * The notification's own server id, used to approve or delete it.
     */
    private String _id;


    public String getContactNotifId() {
        return contactNotifId;
    }

    public void setContactNotifId(String contactNotifId) {
        this.contactNotifId = contactNotifId;
    }

    public String getNotifyDate() {
        return notifyDate;
    }

    public void setNotifyDate(String notifyDate) {
        this.notifyDate = notifyDate;
    }

    public String getCreated_on() {
        return created_on;
    }

    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getType() {
        return type;
    }

    /**
     * The adapter switches on this value; only the six values in NotifTypes give a row a message
     * and buttons.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * These values must match the string cases in the adapter's switch, since the adapter compares
     * the raw type against literals rather than these fields.
     */
    public static class NotifTypes {
        public static String WANTS_TO_FOLLOW = "wantsToFollow";
        public static String REQUEST_APPROVED_ME = "requestApprovedMe";
        public static String REQUEST_APPROVED_CONTACT = "requestApprovedContact";
        public static String UNK_FOLLOWER = "unkFollower";
        public static String CONTACT_FOLLOWER = "contactFollower";
        public static String REQUEST_SENT = "requestSent";
    }
}
