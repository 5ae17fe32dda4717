package osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import osi.crew.boocard.models.Bank;
import osi.crew.boocard.models.Company;

/**
 * Another user's account as seen from the current account. Gson fills it from JSON; it is passed
 * as a Parcelable or Serializable and cached whole in a file named after its id.
 */
public class Contact implements Parcelable, Serializable, Comparable<Contact> {

    /**
     * JSON keys differ from field names: "_id" maps to id and "profileImage" to profileImageUrl.
     * The id is the 10-character BooID.
     */
    @Expose
    @SerializedName("_id")
    private String id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("profileImage")
    private String profileImageUrl;
    @Expose
    @SerializedName("company")
    private Company company;
    @Expose
    @SerializedName("bank")
    private Bank bank;
    /**
     * Raised by the server whenever the contact changes; a cached copy with another version is
     * fetched again.
     */
    @Expose
    @SerializedName("updateVersion")
    private int updateVersion = 0;

    public Contact() {}

    public String getId() {
        return id;
    }

    /**
     * May be null or empty.
     */
    public String getName() {
        return name;
    }

    /**
     * May be null or empty.
     */
    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public Company getCompany() {
        return company;
    }

    public Bank getBank() {
        return bank;
    }

    public int getUpdateVersion() {
        return updateVersion;
    }

    /**
     * Reads must follow the exact order of writeToParcel. Change both together.
     */
    protected Contact(Parcel in) {
        id = in.readString();
        name = in.readString();
        profileImageUrl = in.readString();
        company = in.readParcelable(Company.class.getClassLoader());
        bank = in.readParcelable(Bank.class.getClassLoader());
        updateVersion = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(profileImageUrl);
        parcel.writeParcelable(company, i);
        parcel.writeParcelable(bank, i);
        parcel.writeInt(updateVersion);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Orders by name, ignoring case. Null and empty names come first; a null contact counts as one
     * without a name.
     */
    @Override
    public int compareTo(Contact other) {
        String mine = this.name != null ? this.name : "";
        String theirs = other != null && other.name != null ? other.name : "";
        int result = mine.compareToIgnoreCase(theirs);
        return result != 0 ? result : mine.compareTo(theirs);
    }

    /**
     * Two contacts are the same when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((Contact) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @NonNull
    @Override
    public String toString() {
        return "Contact{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", profileImageUrl='" + profileImageUrl + '\'' +
                ", company=" + company +
                ", bank=" + bank +
                ", updateVersion=" + updateVersion +
                '}';
    }
}
