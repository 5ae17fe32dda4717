package osi.crew.boocard.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The signed-in user with all of his accounts. Gson fills it from the "allData" part of a server
 * reply, and FileOrganizer stores it whole through Java serialization.
 */
public class UserDetails implements Serializable {

    /**
     * JSON keys are the server's; "_id" maps to id.
     */
    @Expose
    @SerializedName("_id")
    private String id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("gsm")
    private String gsm;
    @Expose
    @SerializedName("gsmCountryCode")
    private String gsmCountryCode;
    @Expose
    @SerializedName("gender")
    private String gender;
    @Expose
    @SerializedName("dateOfBirth")
    private String dateOfBirth;
    @Expose
    @SerializedName("socialMedia")
    private ArrayList<SocialMediaModel> socialMedia;
    @Expose
    @SerializedName("gsmVerified")
    private boolean gsmVerified = false;
    @Expose
    @SerializedName("booMoney")
    private double booMoney = 0;
    @Expose
    @SerializedName("booGift")
    private double booGift = 0;
    @Expose
    @SerializedName("accounts")
    private ArrayList<Account> accounts = new ArrayList<>();

    /**
     * Index of the account in use. Not sent by the server; it starts at 0 and is restored from
     * the credentials file ("defAccIndex").
     */
    private int activeAccount = 0;

    public UserDetails() {}

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getGsm() {
        return gsm;
    }

    public void setGsm(String gsm) {
        this.gsm = gsm;
    }

    public String getGsmCountryCode() {
        return gsmCountryCode;
    }

    public void setGsmCountryCode(String gsmCountryCode) {
        this.gsmCountryCode = gsmCountryCode;
    }

    public boolean isGsmVerified() {
        return gsmVerified;
    }

    public void setGsmVerified(boolean gsmVerified) {
        this.gsmVerified = gsmVerified;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    /**
     * May be null when the server sent no list.
     */
    public ArrayList<SocialMediaModel> getSocialMedia() {
        return socialMedia;
    }

    public void setSocialMedia(ArrayList<SocialMediaModel> socialMedia) {
        this.socialMedia = socialMedia;
    }

    public double getBooMoney() {
        return booMoney;
    }

    public double getBooGift() {
        return booGift;
    }

    /**
     * The live list: removing from it removes the account.
     */
    public ArrayList<Account> getAccounts() {
        return accounts;
    }

    public void addAccount(Account account) {
        this.accounts.add(account);
    }

    public int getActiveAccount() {
        return activeAccount;
    }

    /**
     * The index is not checked against the list, so it may be set to the size of the list just
     * before a new account is added.
     */
    public void setActiveAccount(int activeAccount) {
        this.activeAccount = activeAccount;
    }

    public Account getCurrentAccount() {
        return getAccounts().get(getActiveAccount());
    }

    @Override
    public String toString() {
        return "UserDetails{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", gsm='" + gsm + '\'' +
                ", gsmCountryCode='" + gsmCountryCode + '\'' +
                ", gsmVerified=" + gsmVerified +
                ", gender='" + gender + '\'' +
                ", dateOfBirth='" + dateOfBirth + '\'' +
                ", socialMedia=" + socialMedia +
                ", booMoney=" + booMoney +
                ", booGift=" + booGift +
                ", accounts=" + accounts +
                ", activeAccount=" + activeAccount +
                '}';
    }
}
