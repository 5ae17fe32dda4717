/*
 * Holds one server reply, with Gson's @SerializedName keys mapping the JSON members onto these
 * fields. Every call declared in APIService returns this type, so any field a given reply lacks
 * stays null. A reply can also be saved to an app-private file with Java object serialization.
 */
package osi.crew.boocard.models;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.follownotificationlist.FollowerNotificationModel;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;

public class ServerResponses implements Serializable {

    public ServerResponses(){}

    @SerializedName("response")
    @Expose
    private String response;

    @SerializedName("responseCode")
    @Expose
    private String responseCode;

    /**
     * The JSON key is "allData", not "userData", so renaming the field is fine but changing the
     * annotation breaks parsing.
     */
    @SerializedName("allData")
    @Expose
    private UserDetails userData;

    @SerializedName("contact")
    @Expose
    private Contact contact;

    /**
     * Filled from the "notifications" array. It stays null, not empty, when the reply has no such
     * key.
     */
    @SerializedName("notifications")
    @Expose
    private ArrayList<FollowerNotificationModel> followerNotifications;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public UserDetails getUserData() {
        return userData;
    }

    public void setUserData(UserDetails userDetails) {
        this.userData = userDetails;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    @Override
    public String toString() {
        // Nested objects are printed through their own toString, and null fields appear as null.
        return "ServerResponses{" +
                "response='" + response + '\'' +
                ", responseCode='" + responseCode + '\'' +
                ", userData=" + userData +
                ", contact=" + contact +
                ", followerNotifications=" + followerNotifications +
                '}';
    }

    /**
     * writeObject serializes the whole object graph, so UserDetails, Contact and
     * FollowerNotificationModel must also be Serializable. A field of a type that is not
     * Serializable throws NotSerializableException, which is an IOException and is only printed
     * here. MODE_PRIVATE replaces any existing file of the same name. The try-with-resources
     * closes both streams even when writing fails.
     */
    public void writeResponsesToFile(Context context, String nameOfFile){
        try (FileOutputStream fileOut = context.openFileOutput(nameOfFile, Context.MODE_PRIVATE);
             ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {
            objectOut.writeObject(this);
        } catch (IOException i) {
            i.printStackTrace();
        }
    }

    public ArrayList<FollowerNotificationModel> getFollowerNotifications() {
        return followerNotifications;
    }

    public void setFollowerNotifications(ArrayList<FollowerNotificationModel> followerNotifications) {
        this.followerNotifications = followerNotifications;
    }
}
