/*
 * Shows and edits the signed-in user's profile (name, phone number with country code, date of
 * birth, gender and social media usernames), all prefilled from the shared CURRENT_USER.
 * onViewCreated binds the views and wires the listeners. It then fills the map of addable social
 * media types with init, and addSocialMediaItemsToLinearLayout takes out the types the user
 * already has and adds a row for each. The map, the row container and the add button are exposed
 * through getters so the child bottom sheet can take types out and append rows. isEdited compares
 * the field contents with CURRENT_USER.
 */
package osi.crew.boocard.homeappactivities.profileactivities.personalprofile;

import static osi.crew.boocard.homeappactivities.MainActivity.CURRENT_USER;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import osi.crew.boocard.R;
import osi.crew.boocard.models.SocialMediaModel;

public class PersonalProfileFragment extends Fragment {
    private EditText name;
    private EditText gsm;
    private LinearLayout addSocialMediaAccount;
    private EditText dateOfBirth;
    private CountryCodePicker ccp;
    private LinearLayout socialMediaLL;
    /**
     * Keyed by each type's getVal(), this holds the types the user can still add. Entries leave it
     * when a filled-in row is shown or when a type is picked in the sheet, and once it is empty
     * the add button is hidden.
     */
    private final HashMap<Integer, SocialMediaModel.SocialMedia> allSocialMedia = new HashMap<>();
    private Spinner genderSpinner;
    private TextView verifyTv;
    private boolean isEdited = false;


    public LinearLayout getAddSocialMediaAccount() {
        return addSocialMediaAccount;
    }

    public LinearLayout getSocialMediaLL() {
        return socialMediaLL;
    }

    public HashMap<Integer, SocialMediaModel.SocialMedia> getAllSocialMedia() {
        return allSocialMedia;
    }

    public void setEdited(boolean edited) {
        this.isEdited = edited;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_profile_personal, container, false);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addSocialMediaAccount = view.findViewById(R.id.add_social_media_layout);
        ccp = view.findViewById(R.id.p_prof_ccp);
        verifyTv = view.findViewById(R.id.tv_verify);
        // The verify label starts hidden only when the stored number is already verified.
        if (CURRENT_USER.isGsmVerified()) {
            verifyTv.setVisibility(View.GONE);
        } else {
            verifyTv.setVisibility(View.VISIBLE);
        }
        genderSpinner = view.findViewById(R.id.p_profile_gender_spinner);
        // Changing the country re-runs the same check as typing does, so choosing a different code
        // shows the label even when the digits are unchanged.
        ccp.setOnCountryChangeListener(() -> {
            if (gsm.getText().toString().replace(" ", "").equals(CURRENT_USER.getGsm())
                    && ccp.getSelectedCountryCodeWithPlus().equals(CURRENT_USER.getGsmCountryCode())
                    && CURRENT_USER.isGsmVerified()) {
                verifyTv.setVisibility(View.GONE);
            } else {
                verifyTv.setVisibility(View.VISIBLE);
            }
        });
        addSocialMediaAccount.setOnClickListener(v -> {
            SocialMediaBotSheetFragment botSheetFragment = new SocialMediaBotSheetFragment();
            botSheetFragment.show(getChildFragmentManager(), "SocialMedia");
        });
        name = view.findViewById(R.id.p_profile_namesurname_edit_text);
        gsm = view.findViewById(R.id.p_profile_gsm_edit_text);
        // Registering the field lets the picker read the typed number with the selected country,
        // which isValidFullNumber below relies on.
        ccp.registerCarrierNumberEditText(gsm);
        if (CURRENT_USER.getGsmCountryCode() != null) {
            // A stored code such as "+90" becomes 90 and selects that country; the code must be
            // digits once the plus is removed, or parseInt throws.
            int code = Integer.parseInt(CURRENT_USER.getGsmCountryCode().replace("+", ""));
            ccp.setCountryForPhoneCode(code);
        }
        gsm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Spaces are removed before comparing, so a field showing "532 123 45 67" still
                // matches a stored "5321234567"; all three conditions must hold to hide the label.
                if (s.toString().replace(" ", "").equals(CURRENT_USER.getGsm()) &&
                        ccp.getSelectedCountryCodeWithPlus().equals(CURRENT_USER.getGsmCountryCode()) &&
                        CURRENT_USER.isGsmVerified()) {
                    verifyTv.setVisibility(View.GONE);
                } else {
                    verifyTv.setVisibility(View.VISIBLE);
                    // A validity error is shown only for a number that differs from the verified
                    // one, and is cleared as soon as the picker accepts the full number.
                    if (ccp.isValidFullNumber()) {
                        gsm.setError(null);
                    } else {
                        gsm.setError(getString(R.string.gsm_is_not_valid_str));
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        dateOfBirth = view.findViewById(R.id.p_profile_date_of_birth_edit_text);
        socialMediaLL = view.findViewById(R.id.social_media_list_view);
        // init has to run first, because addSocialMediaItemsToLinearLayout removes entries from
        // the map that init fills.
        init();
        addSocialMediaItemsToLinearLayout();
        name.setText(CURRENT_USER.getName());
        // Setting the text fires the phone watcher above, so the label and error are worked out
        // once for the stored number.
        gsm.setText(CURRENT_USER.getGsm());
        dateOfBirth.setText(CURRENT_USER.getDateOfBirth());
        // Man maps to position 1, woman to 2, and anything else, null included, to 3. isEdited
        // compares the selected item's text with the stored gender, so spinner entries need to
        // match those strings.
        if (CURRENT_USER.getGender() != null && CURRENT_USER.getGender().equals(getString(R.string.man_str))) {
            genderSpinner.setSelection(1);
        } else if (CURRENT_USER.getGender() != null && CURRENT_USER.getGender().equals(getString(R.string.woman_str))) {
            genderSpinner.setSelection(2);
        } else {
            genderSpinner.setSelection(3);
        }
        Calendar myCalendar = Calendar.getInstance();
        // The calendar is shared with the click handler, so the dialog opens on the last picked
        // date, or on today the first time; the text uses the format string resource with
        // Locale.CANADA.
        DatePickerDialog.OnDateSetListener datePicker = (view1, year, month, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String myFormat = getString(R.string.format_of_date);
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.CANADA);
            dateOfBirth.setText(sdf.format(myCalendar.getTime()));
        };
        dateOfBirth.setOnClickListener(v -> new DatePickerDialog(getContext(),
                datePicker,
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show());
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        name.addTextChangedListener(textWatcher);
        gsm.addTextChangedListener(textWatcher);
        dateOfBirth.addTextChangedListener(textWatcher);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    // Start with every social media type available to be added
    private void init() {
        // Each type is stored under its getVal(); two types with the same value would leave only
        // the later one.
        for (SocialMediaModel.SocialMedia socialMedia : SocialMediaModel.SocialMedia.values()) {
            SocialMediaModel socialMediaModel = new SocialMediaModel();
            socialMediaModel.setWhichSocialMedia(socialMedia);
            allSocialMedia.put(socialMedia.getVal(), socialMedia);
        }

    }

    // Shows the user's filled-in accounts and removes them from the addable ones
    public void addSocialMediaItemsToLinearLayout() {
        if (CURRENT_USER.getSocialMedia() != null) {
            for (SocialMediaModel social : CURRENT_USER.getSocialMedia()) {
                // Only accounts with a non-null, non-empty username get a row and leave the
                // addable map; the rest can still be picked in the sheet.
                if (social.getUserName() != null && !social.getUserName().equals("")) {
                    allSocialMedia.remove(social.getWhichSocialMediaInteger());
                    View item = LayoutInflater.from(getContext()).inflate(R.layout.social_media_item, socialMediaLL, false);
                    TextInputLayout textInputLayout = item.findViewById(R.id.social_media_edit_text_container);
                    TextInputEditText textInputEditText = item.findViewById(R.id.social_media_edit_text);
                    ImageView imageView = item.findViewById(R.id.social_media_icon);
                    imageView.setImageResource(social.getWhichSocialMedia().getImgRes());
                    textInputEditText.setText(social.getUserName());
                    textInputLayout.setHint(social.getWhichSocialMedia().getUrl());
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
                    // The 5 is in raw pixels, not dp.
                    params.topMargin = 5;
                    item.setLayoutParams(params);
                    // The tag holds the type's integer value, the same key used in the map, so
                    // each row can be traced to its type.
                    item.setTag(social.getWhichSocialMediaInteger());
                    socialMediaLL.addView(item);
                }
            }
        }
        // Nothing here makes the button visible again, so it stays hidden once every type is in
        // use.
        if (allSocialMedia.size() <= 0) {
            addSocialMediaAccount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map and rows are emptied so that they hold no entries or rows when this instance is
        // destroyed.
        allSocialMedia.clear();
        socialMediaLL.removeAllViews();
    }

    /**
     * Returns true as soon as any field differs from CURRENT_USER; social media rows are not
     * compared. With a null stored name, even an empty name field counts as edited, because ""
     * does not equal null.
     */
    public boolean isEdited() {
        return !name.getText().toString().equals(CURRENT_USER.getName()) ||
                !gsm.getText().toString().replace(" ", "").equals(CURRENT_USER.getGsm()) ||
                !ccp.getSelectedCountryCodeWithPlus().equals(CURRENT_USER.getGsmCountryCode()) ||
                !dateOfBirth.getText().toString().equals(CURRENT_USER.getDateOfBirth()) ||
                !genderSpinner.getSelectedItem().toString().equals(CURRENT_USER.getGender());
    }


}
