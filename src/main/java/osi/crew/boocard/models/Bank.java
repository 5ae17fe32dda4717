/*
 * Carries an id and up to three slots of bank name, branch, IBAN and account number, with plain
 * getters and setters, and travels between components as a Parcelable or through Java
 * serialization. The Parcel constructor and writeToParcel share one fixed field order. toString
 * prints empty text for any null field.
 */
package osi.crew.boocard.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Bank implements Parcelable, Serializable {

    /**
     * Fields ending in 1, 2 and 3 form three slots, each made of a name, a branch, an IBAN and an
     * account number with that suffix.
     */
    private String id;
    private String name1;
    private String branch1;
    private String iban1;


    private String name2;
    private String branch2;
    private String iban2;


    private String name3;
    private String branch3;
    private String iban3;
    /**
     * In the parcel, the account numbers come after all three name/branch/IBAN groups rather than
     * next to their own slot.
     */
    private String accountNumber1;
    private String accountNumber2;
    private String accountNumber3;

    /**
     * readParcelable in Account finds this static CREATOR field by name to rebuild a Bank through
     * the Parcel constructor; newArray lets the framework allocate typed arrays.
     */
    public static final Creator<Bank> CREATOR = new Creator<Bank>() {
        @Override
        public Bank createFromParcel(Parcel in) {
            return new Bank(in);
        }

        @Override
        public Bank[] newArray(int size) {
            return new Bank[size];
        }
    };

    /**
     * Leaves every field null; the setters fill it in afterwards.
     */
    public Bank() {
    }

    /**
     * Reads thirteen strings in the same order writeToParcel writes them: id, then name, branch
     * and IBAN for slots 1 to 3, then account numbers 1 to 3. Any mismatch shifts every later
     * value into the wrong field.
     */
    public Bank(Parcel in) {
        id = in.readString();
        name1 = in.readString();
        branch1 = in.readString();
        iban1 = in.readString();
        name2 = in.readString();
        branch2 = in.readString();
        iban2 = in.readString();
        name3 = in.readString();
        branch3 = in.readString();
        iban3 = in.readString();
        accountNumber1 = in.readString();
        accountNumber2 = in.readString();
        accountNumber3 = in.readString();
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the contract for the Parcel constructor above. A field added to one must
     * be added at the same position in the other, or older parcels misread.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name1);
        parcel.writeString(branch1);
        parcel.writeString(iban1);
        parcel.writeString(name2);
        parcel.writeString(branch2);
        parcel.writeString(iban2);
        parcel.writeString(name3);
        parcel.writeString(branch3);
        parcel.writeString(iban3);
        parcel.writeString(accountNumber1);
        parcel.writeString(accountNumber2);
        parcel.writeString(accountNumber3);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getBranch1() {
        return branch1;
    }

    public void setBranch1(String branch1) {
        this.branch1 = branch1;
    }

    public String getIban1() {
        return iban1;
    }

    public void setIban1(String iban1) {
        this.iban1 = iban1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getBranch2() {
        return branch2;
    }

    public void setBranch2(String branch2) {
        this.branch2 = branch2;
    }

    public String getIban2() {
        return iban2;
    }

    public void setIban2(String iban2) {
        this.iban2 = iban2;
    }

    public String getName3() {
        return name3;
    }

    public void setName3(String name3) {
        this.name3 = name3;
    }

    public String getBranch3() {
        return branch3;
    }

    public void setBranch3(String branch3) {
        this.branch3 = branch3;
    }

    public String getIban3() {
        return iban3;
    }

    public void setIban3(String iban3) {
        this.iban3 = iban3;
    }

    public String getAccountNumber1() {
        return accountNumber1;
    }

    public void setAccountNumber1(String accountNumber1) {
        this.accountNumber1 = accountNumber1;
    }

    public String getAccountNumber2() {
        return accountNumber2;
    }

    public void setAccountNumber2(String accountNumber2) {
        this.accountNumber2 = accountNumber2;
    }

    public String getAccountNumber3() {
        return accountNumber3;
    }

    public void setAccountNumber3(String accountNumber3) {
        this.accountNumber3 = accountNumber3;
    }

    @Override
    public String toString() {
        // Each null field prints as empty text instead of the word null. For example, a Bank with
        // only id b1 set gives id='b1', name1='' and so on. Account numbers are printed without
        // quotes.
        return "Bank{" +
                "id='" + (id != null? id: "") + '\'' +
                ", name1='" + (name1 != null? name1: "") + '\'' +
                ", branch1='" + (branch1 != null? branch1: "") + '\'' +
                ", iban1='" + (iban1 != null? iban1: "") + '\'' +
                ", name2='" + (name2 != null? name2: "")+ '\'' +
                ", branch2='" + (branch2 != null? branch2: "")+ '\'' +
                ", iban2='" + (iban2 != null? iban2: "")+ '\'' +
                ", name3='" + (name3 != null? name3: "")+ '\'' +
                ", branch3='" + (branch3 != null? branch3: "")+ '\'' +
                ", iban3='" + (iban3 != null? iban3: "")+ '\'' +
                ", accountNumber1=" + (accountNumber1 != null? accountNumber1: "") +
                ", accountNumber2=" + (accountNumber2 != null? accountNumber2: "") +
                ", accountNumber3=" + (accountNumber3 != null? accountNumber3: "") +
                '}';


    }
}
