/*
 * Shows and edits the company details of the current user's active account: nine text fields plus
 * a country code picker tied to the gsm field. onViewCreated binds the views, sets the picker from
 * the stored code and fills the form through notifyAccountChanged. Only then does it attach a
 * shared text watcher and a country change listener. Both listeners build a Company from the whole
 * form and compare it with savedOrPlaceholderCompany, so isEdited means the form differs from the
 * stored company, or from the placeholder when none is stored.
 */
package osi.crew.boocard.homeappactivities.profileactivities.companyprofile;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hbb20.CountryCodePicker;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.models.Company;

public class CompanyProfileFragment extends Fragment {
    private static final String TAG = "CompanyProfileFragment";
    private EditText companyName, title, gsm, email, taxOffice, taxNumber, address, postCode, webAddress;
    private CountryCodePicker ccp;
    private boolean isEdited = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_company, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        companyName = view.findViewById(R.id.c_profile_firmName_edit_text);
        title = view.findViewById(R.id.c_profile_commercialTitle_edit_text);
        gsm = view.findViewById(R.id.c_profile_gsm_edit_text);
        ccp = view.findViewById(R.id.c_prof_ccp);
        // Ties the gsm field to the picker, so the picker reads that field's text as the number
        // for the selected country.
        ccp.registerCarrierNumberEditText(gsm);
        if(MainActivity.CURRENT_USER.getCurrentAccount().getCompany() != null &&
                MainActivity.CURRENT_USER.getCurrentAccount().getCompany().getCompanyGsmCountryCode() != null){
            // Stored codes carry a leading plus, which is stripped before parsing: "+44" becomes
            // 44. Any other non-digit character makes parseInt throw NumberFormatException.
            int phoneCode = Integer.parseInt(MainActivity.CURRENT_USER.getCurrentAccount().getCompany().getCompanyGsmCountryCode().replace("+",""));
            ccp.setCountryForPhoneCode(phoneCode);
        }
        email = view.findViewById(R.id.c_profile_email_edit_text);
        taxOffice = view.findViewById(R.id.c_profile_taxOffice_edit_text);
        taxNumber = view.findViewById(R.id.c_profile_taxNumber_edit_text);
        address = view.findViewById(R.id.c_profile_address_edit_text);
        postCode = view.findViewById(R.id.c_profile_postcode_edit_text);
        webAddress = view.findViewById(R.id.c_profile_webSite_edit_text);

        // Filled before any listener below is attached, so the initial values leave isEdited
        // false.
        notifyAccountChanged();


        //DATA VALUE CHANGE LISTENER
        TextWatcher changeing = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Company savedCompany = savedOrPlaceholderCompany();
                Company company = new Company();
                company.setCompanyName(companyName.getText().toString());
                company.setCompanyCommercialTitle(title.getText().toString());
                // Spaces are removed, so a number shown as "555 123 4567" is compared as
                // "5551234567".
                company.setCompanyGsm(gsm.getText().toString().replace(" ",""));
                // The code comes from the picker in plus form, such as "+44", not from a text
                // field.
                company.setCompanyGsmCountryCode(ccp.getSelectedCountryCodeWithPlus());
                company.setCompanyEmail(email.getText().toString());
                company.setCompanyTaxOffice(taxOffice.getText().toString());
                company.setCompanyTaxNumber(taxNumber.getText().toString());
                company.setAddress(address.getText().toString());
                company.setCompanyPostcode(postCode.getText().toString());
                company.setCompanyWebSite(webAddress.getText().toString());
                isEdited = !company.toString().equals(savedCompany.toString());
            }
        };
        companyName.addTextChangedListener(changeing);
        title.addTextChangedListener(changeing);
        gsm.addTextChangedListener(changeing);
        email.addTextChangedListener(changeing);
        taxOffice.addTextChangedListener(changeing);
        taxNumber.addTextChangedListener(changeing);
        address.addTextChangedListener(changeing);
        postCode.addTextChangedListener(changeing);
        webAddress.addTextChangedListener(changeing);
        // Changing the country edits no watched field, so the picker gets its own listener running
        // the same comparison.
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Same field mapping as the text watcher. A field added to one must be added to
                // the other, or the two will disagree on isEdited.
                Company savedCompany = savedOrPlaceholderCompany();
                Company company = new Company();
                company.setCompanyName(companyName.getText().toString());
                company.setCompanyCommercialTitle(title.getText().toString());
                company.setCompanyGsm(gsm.getText().toString().replace(" ",""));
                company.setCompanyGsmCountryCode(ccp.getSelectedCountryCodeWithPlus());
                company.setCompanyEmail(email.getText().toString());
                company.setCompanyTaxOffice(taxOffice.getText().toString());
                company.setCompanyTaxNumber(taxNumber.getText().toString());
                company.setAddress(address.getText().toString());
                company.setCompanyPostcode(postCode.getText().toString());
                company.setCompanyWebSite(webAddress.getText().toString());
                isEdited = !company.toString().equals(savedCompany.toString());
            }
        });
    }
    /**
     * Loads the active account's company into the form, falling back to a Company holding only the
     * placeholder name. It needs a current user set, an attached fragment for getString and views
     * already bound by onViewCreated. When called after that, each setText fires the shared
     * watcher.
     */
    public void notifyAccountChanged()
    {
        Company company = (MainActivity.CURRENT_USER.getAccounts().get(MainActivity.CURRENT_USER.getActiveAccount())).getCompany();
        if(company == null){
            company = new Company();
            company.setCompanyName(getString(R.string.anonymous_company_str));
        }
        if(company.getCompanyName().equals(getString(R.string.anonymous_company_str))){
            // When the name is still the placeholder, focusing selects all of it so typing
            // replaces it. The first edit turns this off. It is set after setText, which fires the
            // watchers added by earlier calls.
            companyName.setText(company.getCompanyName());
            companyName.setSelectAllOnFocus(true);
            companyName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    companyName.setSelectAllOnFocus(false);
                }
            });
        }
        else{
            companyName.setText(company.getCompanyName());
            // Turns off select-all left on by an earlier placeholder fill, so a real name is not
            // selected whole on focus.
            companyName.setSelectAllOnFocus(false);
        }
        title.setText(company.getCompanyCommercialTitle());
        gsm.setText(company.getCompanyGsm());
        email.setText(company.getCompanyEmail());
        taxOffice.setText(company.getCompanyTaxOffice());
        taxNumber.setText(company.getCompanyTaxNumber());
        address.setText(company.getAddress());
        postCode.setText(company.getCompanyPostcode());
        webAddress.setText(company.getCompanyWebSite());
        // The picker shows this account's stored code, or its default when there is none, not the
        // previous account's. Set last, so its change listener compares the filled form.
        if (company.getCompanyGsmCountryCode() != null) {
            // Same plus-stripping as in onViewCreated: "+49" selects the country for phone code
            // 49.
            ccp.setCountryForPhoneCode(Integer.parseInt(company.getCompanyGsmCountryCode().replace("+", "")));
        } else {
            // With no stored code the picker returns to its default, the code
            // savedOrPlaceholderCompany also uses, so an untouched form compares equal.
            ccp.resetToDefaultCountry();
        }
    }
    /**
     * The account's company, or with none what notifyAccountChanged shows then: the placeholder
     * name and the picker's default code. The watchers compare the form against it.
     */
    private Company savedOrPlaceholderCompany() {
        // Read through getCurrentAccount on each call, while notifyAccountChanged indexes
        // getAccounts by getActiveAccount.
        Company savedCompany = MainActivity.CURRENT_USER.getCurrentAccount().getCompany();
        if (savedCompany == null) {
            savedCompany = new Company();
            savedCompany.setCompanyName(getString(R.string.anonymous_company_str));
            // Needs ccp bound, so it works only once onViewCreated has run; the listeners that
            // call it exist only after that.
            savedCompany.setCompanyGsmCountryCode(ccp.getDefaultCountryCodeWithPlus());
        }
        return savedCompany;
    }
    /**
     * Lets callers clear or force the flag; either listener overwrites it on the next change.
     */
    public void setEdited(boolean edited){
        isEdited = edited;
    }
    public boolean isEdited(){
        return isEdited;
    }
}
