/*
 * Holds one account's profile image reference, id, company, bank, contacts and follower count,
 * annotated for Gson under the SerializedName keys and passed around as a Parcelable or
 * Serializable. Contacts can be edited in place. downloadImagesBackground fetches each contact's
 * profile picture and saves it to a file named after the contact id. The parcel constructor and
 * writeToParcel must read and write the same fields in the same order.
 */
package osi.crew.boocard.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.follownotificationlist.FollowerNotificationModel;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;
import osi.crew.boocard.serverconnection.taskrunner.TaskRunner;

public class Account  implements Parcelable, Serializable{

    /**
     * The JSON key profileImage maps to this field, and _id maps to id below.
     */
    @Expose
    @SerializedName("profileImage")
    private String image;
    @Expose
    @SerializedName("_id")
    private String id;
    @Expose
    @SerializedName("company")
    private Company company ;
    @Expose
    @SerializedName("bank")
    private Bank banks;
    @Expose
    @SerializedName("contacts")
    private ArrayList<Contact> contacts = new ArrayList<>();
    @Expose
    @SerializedName("followerCount")
    private int followerCount = 0;

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    /**
     * Removes only the first contact whose id equals contactId. Breaking right after remove avoids
     * the ConcurrentModificationException the for-each iterator would throw on its next step.
     * contactId must not be null, since equals is called on it.
     */
    public void deleteContactWithId(String contactId) {
        for (Contact contact: contacts){
            if (contact != null){
                if (contactId.equals(contact.getId())){
                    contacts.remove(contact);
                    break;
                }
            }
        }
    }

    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    /**
     * A contact already present, as judged by contains and Contact.equals, is skipped.
     */
    public void addContacts(Contact contact) {
        if (!this.contacts.contains(contact)){
            this.contacts.add(contact);
            Log.i("DELETE ME", "addContacts: " + contact);
        }
    }

    public Account(){}


    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public Bank getBanks() {
        return banks;
    }

    public void setBanks(Bank banks) {
        this.banks = banks;
    }

    public static Creator<Account> getCREATOR() {
        return CREATOR;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: image, id, company, bank,
     * contacts, followerCount. Changing one side alone misreads every later field.
     */
    protected Account(Parcel in) {
        image = in.readString();
        id = in.readString();
        company = in.readParcelable(Company.class.getClassLoader());
        banks = in.readParcelable(Bank.class.getClassLoader());
        contacts = in.createTypedArrayList(Contact.CREATOR);
        followerCount = in.readInt();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(image);
        parcel.writeString(id);
        parcel.writeParcelable(company, i);
        parcel.writeParcelable(banks, i);
        parcel.writeTypedList(contacts);
        parcel.writeInt(followerCount);
    }
    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {

            return new Account[size];
        }
    };

    @Override
    public String toString() {
        return "Account{" +
                "image='" + image + '\'' +
                ", id='" + id + '\'' +
                ", company=" + company +
                ", banks=" + banks +
                ", contacts=" + contacts +
                ", followerCount=" + followerCount +
                '}';
    }

    /**
     * Starts one async download for each non-null contact that has a non-null profile image URL. A
     * non-null bitmap is then passed to a second async task that saves it to
     * fileDir/<contactId>.jpeg, with an empty completion callback.
     */
    public void downloadImagesBackground(File fileDir){
        TaskRunner taskRunner = new TaskRunner();


        for (int i = 0; i < contacts.size(); i++){
            if (contacts.get(i) != null) {
                if (contacts.get(i).getProfileImageUrl() != null){
                    // The id is copied into a final local because the lambda runs later and cannot
                    // capture the changing loop index.
                    final String contactId = contacts.get(i).getId();
                    taskRunner.executeAsync(new TaskRunner.DownloadImage(contacts.get(i).getProfileImageUrl(), null), (bitmap) -> {
                        if (bitmap != null){
                            String fileName = contactId + ".jpeg";

                            File file = new File(fileDir, fileName);
                            taskRunner.executeAsync(new TaskRunner.SaveBitmap(bitmap, file, 100), (result) -> {

                            });
                        }
                    });


                }
            }
        }
    }

    public ArrayList<FollowerNotificationModel> getFollowerNotifs() {
        return followerNotifs;
    }

    public void setFollowerNotifs(ArrayList<FollowerNotificationModel> followerNotifs) {
        this.followerNotifs = followerNotifs;
    }

    /**
     * This field is not written to the parcel, so an Account rebuilt from a Parcel leaves it null.
     */
    private ArrayList<FollowerNotificationModel> followerNotifs;
}
