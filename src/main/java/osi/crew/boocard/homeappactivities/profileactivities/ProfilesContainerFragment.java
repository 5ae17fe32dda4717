/*
 * Hosts the personal, company and bank profile pages in a CustomViewPager and shows the signed-in
 * user's mail, name and account image, all read from MainActivity.CURRENT_USER. Selecting a page
 * colours the matching top label, and leaving a page whose fragment reports isEdited() sends the
 * pager back to it with a toast. The save button reads the current page's fields from the pager's
 * view tree, writes them into CURRENT_USER, and posts them to the server through Retrofit. A
 * successful reply clears that page's edited flag. onAttach and onViewCreated must run before
 * changePage, notifyAccountChanged or onClickSaveButton, because those use the views and the host
 * activity they set.
 */
package osi.crew.boocard.homeappactivities.profileactivities;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.hbb20.CountryCodePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.profileactivities.bankprofile.BankProfileFragment;
import osi.crew.boocard.homeappactivities.profileactivities.companyprofile.CompanyProfileFragment;
import osi.crew.boocard.homeappactivities.profileactivities.personalprofile.PersonalProfileFragment;
import osi.crew.boocard.homeappactivities.undermainactivies.CustomViewPager;
import osi.crew.boocard.models.Bank;
import osi.crew.boocard.models.Company;
import osi.crew.boocard.models.ServerResponses;
import osi.crew.boocard.models.SocialMediaModel;
import osi.crew.boocard.serverconnection.RetrofitClient;
import osi.crew.boocard.serverconnection.taskrunner.TaskRunner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *kullanıcının bilgilerini göstereceği veya gireceği üç ekranı tutan fragment
 */
public class ProfilesContainerFragment extends Fragment {

    private static final String TAG = "ProfilesContainerFragment";

    /**
     * Set only when the host context is a MainActivity. The page-change and save callbacks call it
     * without a null check, so they depend on that host.
     */
    private MainActivity callerMainActivity;

    /**
     * Disabled on each click and re-enabled in both Retrofit callbacks, so repeated taps do not
     * send another request while one is pending.
     */
    private Button saveButton;

    /**
     * Null until onViewCreated has run.
     */
    public CustomViewPager getViewPager() {
        return viewPager;
    }

    private CustomViewPager viewPager;

    /**
     * Null until the setupPages runnable posted from onViewCreated has run, not just until
     * onViewCreated returns.
     */
    public ViewPagerAdapter getVpa() {
        return vpa;
    }

    /**
     * Replacing the adapter here does not reattach it to viewPager; only setupPages calls
     * setAdapter.
     */
    public void setVpa(ViewPagerAdapter vpa) {
        this.vpa = vpa;
    }

    private ViewPagerAdapter vpa;

    /**
     * Indexed like the pager positions: 0 personal, 1 company, 2 bank.
     */
    private final TextView[] profilesTextViews = new TextView[3]; // profil ekranın üst kısmındaki yazan Personal, Company, Bank yazıları 

    private TextView userMail;
    private TextView userName;
    private ImageView profileImage;

    /**
     * Created once per container, so the getters, the adapter and the edited checks in
     * onPageSelected all refer to the same three instances.
     */
    private final PersonalProfileFragment ppf = new PersonalProfileFragment();
    private final CompanyProfileFragment cpf = new CompanyProfileFragment();
    private final BankProfileFragment bpf = new BankProfileFragment();

    /**
     * Holds 0, 1 or 2. The constructor gives the opening page, and onPageSelected and changePage
     * keep it current.
     */
    private int whichPage; //şimdiki hangi tabdan veri gözest istendiği- default açılış p - c - b

    public ProfilesContainerFragment(int whichPage) {
        this.whichPage = whichPage;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            callerMainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Only inflates the layout; every view lookup happens in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profiles_container, container, false);
    }

    public PersonalProfileFragment getPpf() {
        return ppf;
    }

    public CompanyProfileFragment getCpf() {
        return cpf;
    }

    public BankProfileFragment getBpf() {
        return bpf;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The button is disabled before the request is built, so a second tap cannot start a
        // parallel save.
        saveButton = view.findViewById(R.id.p_profile_save_button);
        saveButton.setOnClickListener(clickedView -> {
            saveButton.setEnabled(false);
            onClickSaveButton();
        });

        userMail = view.findViewById(R.id.profile_user_mail);
        userName = view.findViewById(R.id.profile_user_name);
        profileImage = view.findViewById(R.id.profile_image);

        viewPager = view.findViewById(R.id.profiles_view_pager);
        userMail.setText(MainActivity.CURRENT_USER.getEmail());
        userName.setText(MainActivity.CURRENT_USER.getName());

        // An image is loaded only when the account's image field is non-null and non-empty and a
        // file named after the account id exists in the app's files directory. For example,
        // account id "abc" reads files/abc.jpeg. It is resized asynchronously with 150 as the size
        // argument.
        if(MainActivity.CURRENT_USER.getCurrentAccount().getImage() != null && !MainActivity.CURRENT_USER.getCurrentAccount().getImage().equals("")){
            File file = new File(getContext().getFilesDir(), MainActivity.CURRENT_USER.getCurrentAccount().getId() + ".jpeg");
            if(file.exists()){
                TaskRunner taskRunner = new TaskRunner();
                taskRunner.executeAsync(new TaskRunner.UriResizeToBitmap(getContext(),  Uri.fromFile(file), 150),
                        new TaskRunner.Callback<Bitmap>() {
                            @Override
                            public void onComplete(Bitmap result) {

                                Log.i("TAGGG", "prof_pp size: " + result.getByteCount());
                                profileImage.setImageBitmap(result);
                                // If setImageBitmap leaves no drawable, for example with a null
                                // bitmap, the add-image placeholder is shown instead.
                                if (profileImage.getDrawable() == null)
                                    profileImage.setImageResource(R.drawable.ic_add_profile_image);
                            }
                        });
            }
        }


        profilesTextViews[0] = view.findViewById(R.id.text_View_personal);
        profilesTextViews[1] = view.findViewById(R.id.text_View_company);
        profilesTextViews[2] = view.findViewById(R.id.text_View_bank);
        // Highlights the label of the opening page and greys the other two. changePage and
        // onPageSelected repeat the same loop.
        for (int i = 0; i < profilesTextViews.length; i++) {
            if (i == whichPage) {
                profilesTextViews[i].setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.boo_color_general));
            } else {
                profilesTextViews[i].setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.boo_grey_color));
            }
        }


        // A Handler with no looper argument uses the current thread's looper, the main thread
        // here.
        Handler handler = new Handler();
        ProgressBar pb = view.findViewById(R.id.profile_progress_bar);

        Runnable setupPages = new Runnable() {
            @Override
            public void run() {
                // A new adapter is built on the child fragment manager each time the view is
                // created. The legacy behaviour flag makes the pager drive setUserVisibleHint on
                // the pages.
                vpa = new ViewPagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT);
                vpa.addFragment(ppf, "Personal"); //0
                vpa.addFragment(cpf, "Company"); //1
                vpa.addFragment(bpf, "Bank"); //2

                viewPager.setAdapter(vpa);
                // The page listener is already attached when this runs. For a non-zero opening
                // page the selection reaches onPageSelected with position equal to lastPage, so no
                // send-back branch matches.
                viewPager.setCurrentItem(whichPage);

                pb.setVisibility(View.GONE);
            }
        };
        pb.setVisibility(View.VISIBLE);
        // With a 0 ms delay, adapter setup still waits until onViewCreated has returned, and the
        // progress bar is visible in the meantime.
        handler.postDelayed(setupPages, 0);

        // One-element array so the anonymous listener below can update the previous page; captured
        // locals must be effectively final. It starts at the page opened first.
        final int[] lastPage = {whichPage};
        // Only onPageSelected has a body; the scroll callbacks are empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Updated before the edited checks, so whichPage records the requested page even
                // when the checks send the pager back.
                whichPage = position;
                for (int i = 0; i < profilesTextViews.length; i++) {
                    if (i == position) {
                        profilesTextViews[i].setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.boo_color_general));
                    } else {
                        profilesTextViews[i].setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.boo_grey_color));
                    }
                }

                Log.i(TAG, "onPageSelected: curr: " + position);
                Log.i(TAG, "onPageSelected: last: " + lastPage[0]);

                // Each branch fires only when the pager leaves the page the user came from and
                // that page has unsaved edits. Example: the user is on Personal (lastPage 0) with
                // ppf edited and swipes to Company (position 1). The first branch returns the
                // pager to 0 and shows the personal-page toast. A further selection of page 0
                // matches no branch, because position then equals the page being checked.
                if ((position != 0 && lastPage[0] == 0 && ppf.isEdited())) {
                    viewPager.setCurrentItem(0);
                    // The toast text is the save string, a blank line, then the page name. It
                    // shows for 1000 ms, centred in the parent.
                    callerMainActivity.showMainActivityToastMessage(getString(R.string.save) + "\n" + "\n" + getString(R.string.personal), 1000, RelativeLayout.CENTER_IN_PARENT);
                } else if ((position != 1 && lastPage[0] == 1 && cpf.isEdited())) {
                    viewPager.setCurrentItem(1);
                    callerMainActivity.showMainActivityToastMessage(getString(R.string.save) + "\n" + "\n" + getString(R.string.Company), 1000, RelativeLayout.CENTER_IN_PARENT);
                } else if ((position != 2 && lastPage[0] == 2 && bpf.isEdited())) {
                    viewPager.setCurrentItem(2);
                    callerMainActivity.showMainActivityToastMessage(getString(R.string.save) + "\n" + "\n" + getString(R.string.Bank), 1000, RelativeLayout.CENTER_IN_PARENT);
                }
                // Recorded after the checks above, so they compare against the page the user came
                // from; after a send-back that is the page the pager returned to, not position.
                lastPage[0] = viewPager.getCurrentItem();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * Reloads the profile image for the newly active account and tells the company and bank pages;
     * the personal page is not notified. Unlike onViewCreated, it does not check that the image
     * file exists. A failed load leaves no drawable, and the placeholder is shown.
     */
    public void notifyAccountChanged() {
        if(MainActivity.CURRENT_USER.getCurrentAccount().getImage() != null && !MainActivity.CURRENT_USER.getCurrentAccount().getImage().equals("")){
            TaskRunner taskRunner = new TaskRunner();
            taskRunner.executeAsync(new TaskRunner.UriResizeToBitmap(getContext(),  Uri.fromFile(new File(getContext().getFilesDir(), MainActivity.CURRENT_USER.getCurrentAccount().getId() + ".jpeg")), 150) ,
                    new TaskRunner.Callback<Bitmap>() {
                        @Override
                        public void onComplete(Bitmap result) {
                            // The result is null-checked only for logging; a null bitmap still
                            // goes to setImageBitmap, and the drawable check below handles it.
                            if (result != null) Log.i("TAGGG", "prof_PP size: " + result.getByteCount());
                            profileImage.setImageBitmap(result);
                            if (profileImage.getDrawable() == null)
                                profileImage.setImageResource(R.drawable.ic_add_profile_image);

                        }
                    });
        }else{
            // An account without an image name shows the placeholder straight away, without any
            // file access.
            profileImage.setImageResource(R.drawable.ic_add_profile_image);
        }
        cpf.notifyAccountChanged();
        bpf.notifyAccountChanged();
    }

    /**
     * üst taraftaki p - c - b yazılarının olduğu yerden hangi sekmeye gidileceğine göre üst taraftaki yazıları renklendiren
     * ve pager ün bulunduğu sayfaya this.whichPage == i
     * this.whichPage atamasını da yapar.
     */
    public void changePage(int whichPage) {
        this.whichPage = whichPage;
        Log.i("TAG", "changePage: " + whichPage);
        for (int i = 0; i < profilesTextViews.length; i++) {
            if (i == whichPage) {
                profilesTextViews[i].setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.boo_color_general));
            } else {
                profilesTextViews[i].setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.boo_grey_color));
            }
        }
        // The move still goes through onPageSelected, so a page with unsaved edits can send the
        // pager back even after the labels have been recoloured here.
        viewPager.setCurrentItem(whichPage);
    }


    /**
     * kaydet butonuna tıklandığında buraya geliyor.
     * pager in o an gösterdiği ekranın (ppf, cpf veya bpf) edit text lerini okuyup sunucuya gönderiyor,
     * kayıt başarılı olursa o ekran için setEdited(false) yapıyor
     */
    public void onClickSaveButton() {


        // Chooses which page's fields are read. Any value outside 0 to 2 would post a map holding
        // only "_id".
        int currentItem = viewPager.getCurrentItem();

        // The keys are the form-field names sent to the server. "control" marks the section as p,
        // c or b, and the response callback reads it back to clear that page's edited flag.
        final HashMap<String, String> map = new HashMap<>();
        map.put("_id", MainActivity.CURRENT_USER.getId());

        switch (currentItem) {
            case 0:
                map.put("control", "p");
                // The ids carry page prefixes (p_, c_, b_), so searching the whole pager finds
                // only the current page's fields. The page being shown is always attached to the
                // pager.
                EditText username = viewPager.findViewById(R.id.p_profile_namesurname_edit_text);
                CountryCodePicker ccp = viewPager.findViewById(R.id.p_prof_ccp);
                EditText gsm = viewPager.findViewById(R.id.p_profile_gsm_edit_text);
                Spinner gender = viewPager.findViewById(R.id.p_profile_gender_spinner);
                LinearLayout layout = viewPager.findViewById(R.id.social_media_list_view);

                EditText dBirth = viewPager.findViewById(R.id.p_profile_date_of_birth_edit_text);

                // CURRENT_USER is changed before the request is sent, so local state shows the new
                // values even if the save later fails.
                MainActivity.CURRENT_USER.setName(username.getText().toString());
                userName.setText(MainActivity.CURRENT_USER.getName());
                map.put("name", MainActivity.CURRENT_USER.getName());

                MainActivity.CURRENT_USER.setGsmCountryCode(ccp.getSelectedCountryCodeWithPlus());
                map.put("gsmCountryCode", MainActivity.CURRENT_USER.getGsmCountryCode());

                // Spaces are removed from the number, so "555 123 45 67" becomes "5551234567".
                MainActivity.CURRENT_USER.setGsm(gsm.getText().toString().replace(" ", ""));
                map.put("gsm", MainActivity.CURRENT_USER.getGsm());

                MainActivity.CURRENT_USER.setGender(gender.getSelectedItem().toString());
                map.put("gender", MainActivity.CURRENT_USER.getGender());

                MainActivity.CURRENT_USER.setDateOfBirth(dBirth.getText().toString());
                map.put("dateOfBirth", MainActivity.CURRENT_USER.getDateOfBirth());

                ArrayList<SocialMediaModel> smModels = new ArrayList<>();
                PersonalProfileFragment pf = (PersonalProfileFragment) vpa.getItem(0);
                // Each row is a RelativeLayout whose tag holds the network's integer code.
                // Integer.parseInt throws if a tag is not numeric. A row with a user name becomes
                // a SocialMediaModel. A row left empty has its network put back into the personal
                // page's getAllSocialMedia map under the same code. Example: rows tagged 0, 2 and
                // 5 holding "a", "" and "b" give two models, and code 2 goes back into the map.
                for (int i = 0; i < layout.getChildCount(); i++) {
                    RelativeLayout rl = (RelativeLayout) layout.getChildAt(i);
                    final Object tag = rl.getTag();
                    int whichSocialMedia = Integer.parseInt(tag.toString());

                    EditText smUserEditText = rl.findViewById(R.id.social_media_edit_text);

                    String userName = smUserEditText.getText().toString();
                    if (!userName.equals("")) {
                        SocialMediaModel smm = new SocialMediaModel();
                        smm.setWhichSocialMedia(SocialMediaModel.SocialMedia.fromValue(whichSocialMedia));
                        smm.setUserName(userName);
                        smModels.add(smm);
                    } else {
                        pf.getAllSocialMedia().put(whichSocialMedia, SocialMediaModel.SocialMedia.fromValue(whichSocialMedia));
                    }

                }
                // Clearing and rebuilding happen after the loop because the loop reads the rows
                // being replaced. The rebuild comes after setSocialMedia, so it runs with the
                // filtered list already stored.
                pf.getSocialMediaLL().removeAllViews();
                MainActivity.CURRENT_USER.setSocialMedia(smModels);
                pf.addSocialMediaItemsToLinearLayout();

                // The list is sent as its toString() form, so the wire format depends on
                // SocialMediaModel.toString.
                map.put("socialMedia", smModels.toString());
                Log.i(TAG, "onClickSaveButton: \nsmModels.toString():\n" + map);

                break;
            case 1:
                map.put("control", "c");
                String cID = MainActivity.CURRENT_USER.getCurrentAccount().getId();// "accId" paremetresinö eklemek için cmpannynin dbde idsi yaratıldı mı yoksa yeni mi yaratılacak
                // Only an id of exactly 10 characters is sent as accId. A null id, or any other
                // length, sends "create". For example, "a1b2c3d4e5" is sent unchanged, while a
                // 9-character id becomes "create".
                if (cID != null && cID.length() == 10) {
                    map.put("accId", cID);
                } else {
                    map.put("accId", "create");
                }

                EditText fName = viewPager.findViewById(R.id.c_profile_firmName_edit_text);
                EditText commercialTitle = viewPager.findViewById(R.id.c_profile_commercialTitle_edit_text);
                CountryCodePicker companyGsmCountryCode = viewPager.findViewById(R.id.c_prof_ccp);
                EditText companyGsm = viewPager.findViewById(R.id.c_profile_gsm_edit_text);
                EditText fMail = viewPager.findViewById(R.id.c_profile_email_edit_text);
                EditText taxOffice = viewPager.findViewById(R.id.c_profile_taxOffice_edit_text);
                EditText taxNumber = viewPager.findViewById(R.id.c_profile_taxNumber_edit_text);
                EditText address = viewPager.findViewById(R.id.c_profile_address_edit_text);
                EditText companyPostcode = viewPager.findViewById(R.id.c_profile_postcode_edit_text);
                EditText companyWebSite = viewPager.findViewById(R.id.c_profile_webSite_edit_text);

                Company company = new Company();

                company.setCompanyName(fName.getText().toString());
                company.setCompanyCommercialTitle(commercialTitle.getText().toString());

                company.setCompanyGsmCountryCode(companyGsmCountryCode.getSelectedCountryCodeWithPlus());
                company.setCompanyGsm(companyGsm.getText().toString().replace(" ", ""));

                company.setCompanyEmail(fMail.getText().toString());
                company.setCompanyTaxOffice(taxOffice.getText().toString());
                company.setCompanyTaxNumber(taxNumber.getText().toString());
                company.setAddress(address.getText().toString());
                company.setCompanyPostcode(companyPostcode.getText().toString());
                company.setCompanyWebSite(companyWebSite.getText().toString());

                // The company is stored on the account at index getActiveAccount(), while the bank
                // page below uses getCurrentAccount().
                MainActivity.CURRENT_USER.getAccounts().get(MainActivity.CURRENT_USER.getActiveAccount()).setCompany(company);
                map.put("companyName", company.getCompanyName());
                map.put("companyCommercialTitle", company.getCompanyCommercialTitle());
                map.put("companyGsmCountryCode", company.getCompanyGsmCountryCode());
                map.put("companyGsm", company.getCompanyGsm());
                map.put("companyEmail", company.getCompanyEmail());
                map.put("companyTaxOffice", company.getCompanyTaxOffice());
                // The "" + prefix turns whatever the getter returns into a String for the map.
                map.put("companyTaxNumber", "" + company.getCompanyTaxNumber());
                map.put("companyAddress", company.getAddress());
                map.put("companyPostcode", "" + company.getCompanyPostcode());
                map.put("companyWebSite", company.getCompanyWebSite());
                break;
            case 2:
                map.put("control", "b");
                String aID = MainActivity.CURRENT_USER.getCurrentAccount().getId();// "accId" paremetresinö eklemek için cmpannynin dbde idsi yaratıldı mı yoksa yeni mi yaratılacak
                // Same 10-character rule as the company branch: otherwise accId is "create".
                if (aID != null && aID.length() == 10) {
                    map.put("accId", aID);
                } else {
                    map.put("accId", "create");
                }
                EditText bankName1 = viewPager.findViewById(R.id.b_profile_bankName_edit_text);
                EditText bankBranch1 = viewPager.findViewById(R.id.b_profile_bankBranch_edit_text);
                EditText bankAccountNumber1 = viewPager.findViewById(R.id.b_profile_accountNumber_edit_text);
                EditText bankIban1 = viewPager.findViewById(R.id.b_profile_iban_edit_text);

                EditText bankName2 = viewPager.findViewById(R.id.b_profile_bankName2_edit_text);
                EditText bankBranch2 = viewPager.findViewById(R.id.b_profile_bankBranch2_edit_text);
                EditText bankAccountNumber2 = viewPager.findViewById(R.id.b_profile_accountNumber2_edit_text);
                EditText bankIban2 = viewPager.findViewById(R.id.b_profile_iban2_edit_text);

                EditText bankName3 = viewPager.findViewById(R.id.b_profile_bankName3_edit_text);
                EditText bankBranch3 = viewPager.findViewById(R.id.b_profile_bankBranch3_edit_text);
                EditText bankAccountNumber3 = viewPager.findViewById(R.id.b_profile_accountNumber3_edit_text);
                EditText bankIban3 = viewPager.findViewById(R.id.b_profile_iban3_edit_text);

                Bank bank = new Bank();
                bank.setName1(bankName1.getText().toString());
                bank.setBranch1(bankBranch1.getText().toString());
                bank.setAccountNumber1(bankAccountNumber1.getText().toString());
                bank.setIban1(bankIban1.getText().toString());

                bank.setName2(bankName2.getText().toString());
                bank.setBranch2(bankBranch2.getText().toString());
                bank.setAccountNumber2(bankAccountNumber2.getText().toString());
                bank.setIban2(bankIban2.getText().toString());

                bank.setName3(bankName3.getText().toString());
                bank.setBranch3(bankBranch3.getText().toString());
                bank.setAccountNumber3(bankAccountNumber3.getText().toString());
                bank.setIban3(bankIban3.getText().toString());

                // Like the company branch, this changes local state before the server replies.
                MainActivity.CURRENT_USER.getCurrentAccount().setBanks(bank);
                map.put("name1", bank.getName1());
                map.put("branch1", bank.getBranch1());
                map.put("accountNumber1", bank.getAccountNumber1());
                map.put("iban1", bank.getIban1());

                map.put("name2", bank.getName2());
                map.put("branch2", bank.getBranch2());
                map.put("accountNumber2", bank.getAccountNumber2());
                map.put("iban2", bank.getIban2());

                map.put("name3", bank.getName3());
                map.put("branch3", bank.getBranch3());
                map.put("accountNumber3", bank.getAccountNumber3());
                map.put("iban3", bank.getIban3());

                break;
        }

        // All three sections post to the same endpoint and differ only in the map's keys. Retrofit
        // on Android delivers enqueue callbacks on the main thread, so the views can be touched
        // directly.
        RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER)).postNewDataCompBank(map)
                .enqueue(new Callback<ServerResponses>() {
                    @Override
                    public void onResponse(@NonNull Call<ServerResponses> call, @NonNull Response<ServerResponses> response) {
                        // Re-enabled before the body check, so the button becomes usable again
                        // even when the body is null, a case that shows no toast.
                        saveButton.setEnabled(true);
                        if (response.body() != null) {
                            // Success is the response code compared as the string "true".
                            if (response.body().getResponseCode().equals("true")) {
                                // The section comes from the captured map rather than the pager,
                                // because the user may have changed page while the request was
                                // pending.
                                String whichPage = map.get("control");
                                if (whichPage != null) {
                                    if (whichPage.equals("p")) {
                                        ppf.setEdited(false);
                                    } else if (whichPage.equals("b")) {
                                        bpf.setEdited(false);
                                    } else if (whichPage.equals("c")) {
                                        cpf.setEdited(false);
                                    }
                                }

                                // The returned id is stored only when the account had a null id
                                // and the reply carries user data. Ids of other lengths were also
                                // sent as "create", but they are not replaced here.
                                if (MainActivity.CURRENT_USER.getCurrentAccount().getId() == null && response.body().getUserData() != null) {
                                    MainActivity.CURRENT_USER.getCurrentAccount().setId(response.body().getResponse());
                                }
                                callerMainActivity.showMainActivityToastMessage(getString(R.string.info_saved_successfully_str), 2000);

                            } else {
                                callerMainActivity.showMainActivityToastMessage(getString(R.string.error_while_save_info_str), 2000);
                            }

                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ServerResponses> call, @NonNull Throwable t) {
                        // On a network failure the page's edited flag stays set, so leaving that
                        // page is still blocked.
                        saveButton.setEnabled(true);
                        callerMainActivity.showMainActivityToastMessage(getString(R.string.error_while_save_info_str), 2000);
                    }
                });

    }


    /**
     * Keeps fragments and titles in two parallel lists. The order of addFragment calls defines the
     * positions, which match profilesTextViews and the save switch.
     */
    public static class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private final ArrayList<Fragment> fragments = new ArrayList<>();
        private final ArrayList<String> fragmentsTitle = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        /**
         * Each call appends to both lists, so index i always pairs a fragment with its title.
         * Adding the same fragment twice would place it at two positions.
         */
        public void addFragment(Fragment f, String tittle) {
            fragments.add(f);
            fragmentsTitle.add(tittle);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentsTitle.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE tells the pager that every item has changed on notifyDataSetChanged,
            // so it destroys and recreates all page views rather than reusing them.
            return POSITION_NONE;
        }
    }


}
