/*
 * A data holder for a company's name, contact and tax details that can move between Android
 * components as a Parcel or be written with Java serialization. The Parcel constructor and
 * writeToParcel handle the same eleven string fields in one fixed order, and CREATOR rebuilds an
 * instance from a parcel through that constructor. Outside of parcels, instances start empty from
 * the no-argument constructor and are filled through setters. toString prints every field and
 * shows a null field as empty text.
 */
package osi.crew.boocard.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Company implements Parcelable, Serializable {

    private String id;
    private String companyName;
    private String companyCommercialTitle;
    /**
     * The dialling country code is kept apart from the number in companyGsm, and each is parcelled
     * and printed as its own field.
     */
    private String companyGsmCountryCode;
    private String companyGsm;
    private String companyEmail;
    private String companyTaxOffice;
    private String companyWebSite;
    private String companyTaxNumber;
    private String companyPostcode;
    private String address;

    /**
     * Fields are read in exactly the order writeToParcel writes them. Moving or adding a field on
     * one side only would shift every later value into the wrong field. A null written with
     * writeString comes back as null from readString, so unset fields survive the round trip.
     */
    protected Company(Parcel in) {
        id = in.readString();
        companyName = in.readString();
        companyCommercialTitle = in.readString();
        companyGsmCountryCode = in.readString();
        companyGsm = in.readString();
        companyEmail = in.readString();
        companyTaxOffice = in.readString();
        companyWebSite = in.readString();
        companyTaxNumber = in.readString();
        companyPostcode = in.readString();
        address = in.readString();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        // The order here must match the Parcel constructor field for field, from id through
        // address.
        dest.writeString(id);
        dest.writeString(companyName);
        dest.writeString(companyCommercialTitle);
        dest.writeString(companyGsmCountryCode);
        dest.writeString(companyGsm);
        dest.writeString(companyEmail);
        dest.writeString(companyTaxOffice);
        dest.writeString(companyWebSite);
        dest.writeString(companyTaxNumber);
        dest.writeString(companyPostcode);
        dest.writeString(address);
    }

    /**
     * Parcelable needs a public static CREATOR field to rebuild objects. newArray returns an array
     * whose slots are all null until filled.
     */
    public static final Creator<Company> CREATOR = new Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel in) {
            return new Company(in);
        }
        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };

    /**
     * Every field stays null until a setter runs. toString still works on such an instance because
     * it replaces each null.
     */
    public Company() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyCommercialTitle() {
        return companyCommercialTitle;
    }

    public void setCompanyCommercialTitle(String companyCommercialTitle) {
        this.companyCommercialTitle = companyCommercialTitle;
    }

    public String getCompanyEmail() {
        return companyEmail;
    }

    public void setCompanyEmail(String companyEmail) {
        this.companyEmail = companyEmail;
    }

    public String getCompanyTaxOffice() {
        return companyTaxOffice;
    }

    public void setCompanyTaxOffice(String companyTaxOffice) {
        this.companyTaxOffice = companyTaxOffice;
    }

    public String getCompanyWebSite() {
        return companyWebSite;
    }

    public void setCompanyWebSite(String companyWebSite) {
        this.companyWebSite = companyWebSite;
    }

    public String getCompanyGsm() {
        return companyGsm;
    }

    public void setCompanyGsm(String companyGsm) {
        this.companyGsm = companyGsm;
    }

    public String getCompanyTaxNumber() {
        return companyTaxNumber;
    }

    public void setCompanyTaxNumber(String companyTaxNumber) {
        this.companyTaxNumber = companyTaxNumber;
    }

    public String getCompanyPostcode() {
        return companyPostcode;
    }

    public void setCompanyPostcode(String companyPostcode) {
        this.companyPostcode = companyPostcode;
    }

    public String getCompanyGsmCountryCode() {
        return companyGsmCountryCode;
    }

    public void setCompanyGsmCountryCode(String companyGsmCountryCode) {
        this.companyGsmCountryCode = companyGsmCountryCode;
    }

    @Override
    public String toString() {
        // A null field prints as '' so a missing value and an empty string look the same here. For
        // example, with only id set to "7", the output begins Company{id='7', companyName='', and
        // every remaining field also shows ''.
        return "Company{" +
                "id='" + (this.id != null ? this.id : "") + '\'' +
                ", companyName='" + (this.companyName != null ? this.companyName : "") + '\'' +
                ", companyCommercialTitle='" + (this.companyCommercialTitle != null ? this.companyCommercialTitle : "") + '\'' +
                ", companyGsmCountryCode='" + (this.companyGsmCountryCode != null ? this.companyGsmCountryCode : "") + '\'' +
                ", companyGsm='" + (this.companyGsm != null ? this.companyGsm : "") + '\'' +
                ", companyEmail='" + (this.companyEmail != null ? this.companyEmail : "") + '\'' +
                ", companyTaxOffice='" + (this.companyTaxOffice != null ? this.companyTaxOffice : "") + '\'' +
                ", companyWebSite='" + (this.companyWebSite != null ? this.companyWebSite : "") + '\'' +
                ", companyTaxNumber='" + (this.companyTaxNumber != null ? this.companyTaxNumber : "") + '\'' +
                ", companyPostcode='" + (this.companyPostcode != null ? this.companyPostcode : "") + '\'' +
                ", address='" + (this.address != null ? this.address : "") + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcelled content is only strings and holds no file descriptors.
        return 0;
    }
}
