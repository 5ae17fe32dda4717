/*
 * Shows one saved contact's card and offers actions on it: the profile image, phone, email, firm,
 * web site, address and up to three bank entries. onCreate reads cid, cName and oldVersion from
 * the launching intent. It then shows the cached Contact from the files directory when its update
 * version matches oldVersion; otherwise it fetches the contact through Retrofit, shows it and
 * rewrites the cache. displayUserInformation fills the views and enables the call, SMS, WhatsApp
 * and email buttons, whose handlers build intents from the country code picker's full number or
 * the email field. The contact field is shared by display, full-screen image and add-to-contacts.
 * The delete and removed-account paths drop the contact from MainActivity.CURRENT_USER's current
 * account and finish with a result code carrying cName.
 */
package osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.hbb20.CountryCodePicker;

import java.io.File;
import java.io.Serializable;

import osi.crew.boocard.R;
import osi.crew.boocard.fileorganization.FileOrganizer;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;
import osi.crew.boocard.models.ServerResponses;
import osi.crew.boocard.serverconnection.RetrofitClient;
import osi.crew.boocard.serverconnection.taskrunner.TaskRunner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactBooDetailsActivity extends AppCompatActivity {

    private static final String TAG = "ContactBooDetailsActivity";
    /**
     * Result codes handed back through setResult: DELETE_CONTACT after a confirmed server delete,
     * DELETE_REMOVED_ACCOUNT when the fetch answers false. RQ_IMAGE_FULL_SCREEN is the request
     * code for opening FullScreenImageActivity; onActivityResult here only reacts to the
     * add-to-contacts code.
     */
    public static final int DELETE_CONTACT = 1023, DELETE_REMOVED_ACCOUNT = 1024, RQ_IMAGE_FULL_SCREEN = 1025;
    private ClipboardManager myClipboard;
    /**
     * Contact id from the launching intent. It names both the cached contact file and the cached
     * image file cid.jpeg in the files directory, and it is sent to the server in the fetch and
     * delete calls.
     */
    private String cid;
    /**
     * Name from the intent, shown in the header before any data arrives and put in the result
     * intent when the contact is deleted or removed.
     */
    private String cName;
    /**
     * Contact currently shown; null until the cache read or the server fetch succeeds. The image
     * click, add-to-contacts and display paths read it at the moment they run.
     */
    private Contact contact;
    /**
     * Kept as a field so the dialog's negative button and the delete API callbacks can dismiss it;
     * replaced each time onClickDeleteContact builds a new dialog.
     */
    private AlertDialog dialog;

    // *************** UI ************************
    private TextView contactName;
    private ImageView contactImage;
    /**
     * Bound to gsm in onCreate. Its full number with a plus, the chosen country code followed by
     * the digits in gsm, is what dial, call, SMS, WhatsApp and the gsm long press use, rather than
     * the raw text of gsm.
     */
    private CountryCodePicker ccp;
    private EditText gsm;
    private TextInputEditText email;
    private TextInputEditText firmName;
    private TextInputEditText webAddress;
    private TextInputEditText address;
    private TextInputEditText bank;
    private TextInputEditText iban;
    // *************************************************

    // *************** FINALS ********************

    private final int CALL_REQUEST_CODE = 0;
    /**
     * Request code for the system insert-contact screen; onActivityResult only logs when it
     * returns.
     */
    private final int ADD_TO_CONTACTS_REQUEST_CODE = 1;

    // *********************************************

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            TextInputEditText editText = (TextInputEditText) v;
            if (editText.getText() != null) {
                String textToCopy = editText.getText().toString();
                ClipData myClip = ClipData.newPlainText("text", textToCopy);
                myClipboard.setPrimaryClip(myClip);
                showContactActToastMessage(editText.getHint() + " " + getString(R.string.copied_str), 1500);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_boo_details);

        // action buttons stay disabled until contact data is shown
        findViewById(R.id.sendEmailContainer).setEnabled(false);
        findViewById(R.id.callPhoneContainer).setEnabled(false);
        findViewById(R.id.sendSMSContainer).setEnabled(false);
        findViewById(R.id.sendWhatsappContainer).setEnabled(false);

        Log.i(TAG, "onCreate: ");
        // ********************* ON CREATE *****************************************

        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        Intent intent = getIntent();
        cid = intent.getStringExtra("cid");
        cName = intent.getStringExtra("cName");
        // Version the caller expects the contact to be at. It defaults to -1 when absent, so the
        // cache is used only when its stored update version equals exactly that value; in every
        // other case the server is asked.
        int oldVersion = intent.getIntExtra("oldVersion", -1);

        // ********************* UI INSTANTIATION ***********************************
        contactImage = findViewById(R.id.profile_image);
        // Shows a cached profile image at once, before the contact data is known;
        // displayUserInformation checks for an image file again later, by contact id.
        File file = new File(getFilesDir(), cid + ".jpeg");
        if (file.exists()) {
            contactImage.setImageURI(Uri.fromFile(file));
        }
        // Opens the full-screen viewer with the current contact as a Serializable extra and a
        // shared-element transition on the profile card view. The contact is read at click time,
        // so it is whatever the cache or the server has set by then.
        contactImage.setOnClickListener(v -> {
            CardView cardView = findViewById(R.id.transitionCardViewPP);
            Intent imageViewIntent = new Intent(ContactBooDetailsActivity.this, FullScreenImageActivity.class);
            imageViewIntent.putExtra("contact", (Serializable) contact);
            startActivityForResult(imageViewIntent, RQ_IMAGE_FULL_SCREEN,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(ContactBooDetailsActivity.this, cardView, ViewCompat.getTransitionName(cardView))
                            .toBundle());
        });

        contactName = findViewById(R.id.user_name);
        ccp = findViewById(R.id.contact_prof_ccp);
        gsm = findViewById(R.id.contact_gsm_edit_text);
        // Registering gsm lets the picker combine its selected country code with the digits in
        // gsm; every getFullNumberWithPlus call below relies on this link.
        ccp.registerCarrierNumberEditText(gsm);
        email = findViewById(R.id.contact_email_edit_text);
        firmName = findViewById(R.id.contact_firm_edit_text);
        webAddress = findViewById(R.id.contact_webSite_edit_text);
        address = findViewById(R.id.contact_address_edit_text);
        bank = findViewById(R.id.contact_bank_edit_text);
        iban = findViewById(R.id.contact_iban_edit_text);

        // ************************ UI INSTANTIATION END ****************************

        contact = FileOrganizer.readContactObject(getFilesDir() + "/" + cid);
        // Example: the intent carries oldVersion 3 and the cached contact has update version 3, so
        // the cache is shown with no network call. If the cached version is 2, or no cache exists,
        // the server fetch runs and later overwrites the cache.
        if (contact != null && contact.getUpdateVersion() == oldVersion) {
            contactName.setText(cName);
            displayUserInformation(contact);
        } else {
            callApiServiceGetContact(cid, cName);
        }


        // *********************************** LISTENERS ***************************
        gsm.setOnLongClickListener(v -> {
            EditText editText = (EditText) v;
            if (editText.getText() != null) {
                String textToCopy = ccp.getFullNumberWithPlus();
                ClipData myClip = ClipData.newPlainText("text", textToCopy);
                myClipboard.setPrimaryClip(myClip);
                showContactActToastMessage(editText.getHint() + " " + getString(R.string.copied_str), 1500);
                return true;
            }
            return false;
        });
        email.setOnLongClickListener(longClickListener);
        firmName.setOnLongClickListener(longClickListener);
        webAddress.setOnLongClickListener(longClickListener);
        address.setOnLongClickListener(longClickListener);
        bank.setOnLongClickListener(longClickListener);
        iban.setOnLongClickListener(longClickListener);
        //*************************** END LISTENERS *********************************

    }

    /**
     * Returns RESULT_OK with a scene transition bundle for the profile card in the extras, then
     * finishes after the shared-element transition runs.
     */
    public void onClickBackImageView(View view) {
        Intent intent = new Intent();
        CardView cardView = findViewById(R.id.transitionCardViewPP);
        intent.putExtra("transition", ActivityOptions.makeSceneTransitionAnimation(ContactBooDetailsActivity.this, cardView, ViewCompat.getTransitionName(cardView))
                .toBundle());

        ContactBooDetailsActivity.this.setResult(RESULT_OK, intent);
        supportFinishAfterTransition();
    }

    /**
     * Fetches the contact for the current account from the server. The name is set first, so the
     * header shows cName while the request is in flight. A null body or a network failure only
     * reaches the log, and the screen keeps what it showed.
     */
    private void callApiServiceGetContact(String cid, String cName) {
        contactName.setText(cName);
        RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER))
                .booGetContact(MainActivity.CURRENT_USER.getCurrentAccount().getId(), cid).enqueue(new Callback<ServerResponses>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponses> call, @NonNull Response<ServerResponses> response) {
                Log.i(TAG, "onResponse: " + response);
                if (response.body() != null) {
                    // The server answers with a string code, and each case decides whether the
                    // activity stays open.
                    switch (response.body().getResponseCode()) {
                        // Treated as a removed account: the contact is dropped locally, and the
                        // activity finishes with DELETE_REMOVED_ACCOUNT and cName so the caller
                        // can refer to it.
                        case "false":
                            Log.i(TAG, "onResponse: " + cName);
                            // drop the contact from the current account
                            MainActivity.CURRENT_USER.getCurrentAccount().deleteContactWithId(cid);
                            Intent intent = new Intent();
                            intent.putExtra("cName", cName);
                            setResult(DELETE_REMOVED_ACCOUNT, intent);
                            finish();

                            break;
                        case "true":
                            // The contact is shown first and then written to the cache under cid,
                            // so the next open with a matching version skips the network.
                            contact = response.body().getContact();
                            displayUserInformation(contact);
                            FileOrganizer.writeFile(getFilesDir() + "/" + cid, contact);
                            // **************************** DOWNLOAD BITMAP ******************************
                            if (contact.getProfileImageUrl() != null) {
                                final TaskRunner taskRunner = new TaskRunner();
                                taskRunner.executeAsync(new TaskRunner.DownloadImage(contact.getProfileImageUrl(),
                                        BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_profile_image)), result -> {
                                    if (result != null) {
                                        contactImage.setImageBitmap(result);
                                        if (contactImage.getDrawable() != null) {
                                            File file = new File(getFilesDir(), cid + ".jpeg");
                                            taskRunner.executeAsync(new TaskRunner.SaveBitmap(result, file, 100), res -> {
                                            });
                                        } else {
                                            contactImage.setImageResource(R.drawable.ic_contact_profile_image);
                                        }
                                    }
                                });
                            }


                            // **************** DOWNLOAD BITMAP END **************************************
                            break;

                        // freezeUser and any unknown code only show a toast; the activity stays
                        // open with whatever fields were already filled.
                        case "freezeUser":
                            ContactBooDetailsActivity.this.showContactActToastMessage(ContactBooDetailsActivity.this.getString(R.string.deactivated_account_get_str),
                                    1500);
                            break;
                        default:
                            ContactBooDetailsActivity.this.showContactActToastMessage(ContactBooDetailsActivity.this.getString(R.string.something_went_wrong_str),
                                    1000);
                            break;
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponses> call, @NonNull Throwable t) {
                // A network failure is not shown to the user.
                Log.i(TAG, "onFailure: " + t);
            }
        });
    }


    /**
     * Fills the views from a contact and ignores a null one. Each section is revealed only when
     * its value is non-null and non-empty. The call, SMS and WhatsApp buttons follow the GSM value
     * and the email button follows the email value, but only when company data exists; otherwise
     * they keep their earlier state.
     */
    private void displayUserInformation(Contact contact) {
        if (contact == null) return;
        final TaskRunner taskRunner = new TaskRunner();
        // The image is looked up by contact.getId(), while onCreate and the fetch path use cid, so
        // both must agree for the cached image to be found here.
        File file = new File(getFilesDir(), contact.getId() + ".jpeg");
        if (file.exists()) {
            contactImage.setImageURI(Uri.fromFile(file));
        } else {
            if (contact.getProfileImageUrl() != null) {
                // With no cached file, the download passes null as the second argument; a null
                // result leaves the placeholder set below.
                taskRunner.executeAsync(new TaskRunner.DownloadImage(contact.getProfileImageUrl(), null), result -> {
                    if (result != null) {
                        contactImage.setImageBitmap(result);

                        if (contactImage.getDrawable() != null) {
                            taskRunner.executeAsync(new TaskRunner.SaveBitmap(result, file, 100), res -> {
                            });
                        }
                    }
                });
            }
        }

        // This runs before any async download can finish, so when nothing is loaded yet the
        // placeholder appears and is replaced later if the download returns a bitmap.
        if (contactImage.getDrawable() == null) {
            contactImage.setImageResource(R.drawable.ic_contact_profile_image);
        }

        // ************************** DISPLAY COMPANY INFORMATION ********************************
        if (contact.getCompany() != null) {
            // GSM
            if (contact.getCompany().getCompanyGsm() != null && !contact.getCompany().getCompanyGsm().equals("")) {
                // The country code must contain a plus. Example: +90 becomes 90 once the plus is
                // removed, and the picker switches to that country before the number is set.
                // Without a plus the picker keeps its current country.
                if (contact.getCompany().getCompanyGsmCountryCode() != null && !contact.getCompany().getCompanyGsmCountryCode().isEmpty() && contact.getCompany().getCompanyGsmCountryCode().contains("+")) {
                    int code = Integer.parseInt(contact.getCompany().getCompanyGsmCountryCode().replace("+", ""));
                    ccp.setCountryForPhoneCode(code);
                }
                gsm.setText(contact.getCompany().getCompanyGsm());
                findViewById(R.id.contact_gsm_edit_text_container).setVisibility(View.VISIBLE);
                findViewById(R.id.callPhoneContainer).setEnabled(true);
                findViewById(R.id.sendSMSContainer).setEnabled(true);
                findViewById(R.id.sendWhatsappContainer).setEnabled(true);
            } else {
                findViewById(R.id.callPhoneContainer).setEnabled(false);
                findViewById(R.id.sendSMSContainer).setEnabled(false);
                findViewById(R.id.sendWhatsappContainer).setEnabled(false);
            }
            // EMAIL
            if (contact.getCompany().getCompanyEmail() != null && !contact.getCompany().getCompanyEmail().equals("")) {
                email.setText(contact.getCompany().getCompanyEmail());
                findViewById(R.id.contact_email_edit_text_container).setVisibility(View.VISIBLE);
                findViewById(R.id.sendEmailContainer).setEnabled(true);
            } else {
                findViewById(R.id.sendEmailContainer).setEnabled(false);
            }
            // NAME
            if (contact.getCompany().getCompanyName() != null && !contact.getCompany().getCompanyName().equals("")) {
                firmName.setText(contact.getCompany().getCompanyName());
                findViewById(R.id.contact_firm_edit_text_container).setVisibility(View.VISIBLE);
            }

            // WEB SITE
            if (contact.getCompany().getCompanyWebSite() != null && !contact.getCompany().getCompanyWebSite().equals("")) {
                webAddress.setText(contact.getCompany().getCompanyWebSite());
                findViewById(R.id.contact_webSite_edit_text_container).setVisibility(View.VISIBLE);
                View.OnClickListener clickListener = v -> {
                    if (webAddress.getText() != null) {
                        String site = webAddress.getText().toString();
                        if (!(site.startsWith("http://") || site.startsWith("https://"))) {
                            site = "http://" + site;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(site));
                        startActivity(intent);
                    }
                };
                findViewById(R.id.contact_webSite_edit_text_container).setOnClickListener(clickListener);
                webAddress.setOnClickListener(clickListener);
            }
            // ADDRESS
            if (contact.getCompany().getAddress() != null && !contact.getCompany().getAddress().equals("")) {
                address.setText(contact.getCompany().getAddress());
                findViewById(R.id.contact_address_edit_text_container).setVisibility(View.VISIBLE);
            }
        }
        // ************************** DISPLAY COMPANY INFORMATION END ****************************

        // ************************** DISPLAY BANK INFORMATION *********************************
        if (contact.getBank() != null) {
            // Three bank entries, each a name and an IBAN. The shared bank container appears when
            // either value of an entry is non-null, even if empty, while each row appears only for
            // a non-empty value. So name1 empty and iban1 null shows the container with no rows.
            if (contact.getBank().getName1() != null || contact.getBank().getIban1() != null) {
                findViewById(R.id.contact_bank_container).setVisibility(View.VISIBLE);
                if (contact.getBank().getName1() != null && !contact.getBank().getName1().equals("")) {
                    findViewById(R.id.contact_bank_edit_text_container).setVisibility(View.VISIBLE);
                    bank.setText(contact.getBank().getName1());
                }
                if (contact.getBank().getIban1() != null && !contact.getBank().getIban1().equals("")) {
                    iban.setText(contact.getBank().getIban1());
                    findViewById(R.id.contact_iban_edit_text_container).setVisibility(View.VISIBLE);
                }
            }
            if (contact.getBank().getName2() != null || contact.getBank().getIban2() != null) {
                findViewById(R.id.contact_bank_container).setVisibility(View.VISIBLE);
                if (contact.getBank().getName2() != null && !contact.getBank().getName2().equals("")) {
                    findViewById(R.id.contact_bank2_edit_text_container).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.contact_bank2_edit_text)).setText(contact.getBank().getName2());
                }
                if (contact.getBank().getIban2() != null && !contact.getBank().getIban2().equals("")) {
                    findViewById(R.id.contact_iban2_edit_text_container).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.contact_iban2_edit_text)).setText(contact.getBank().getIban2());
                }
            }
            if (contact.getBank().getName3() != null || contact.getBank().getIban3() != null) {
                findViewById(R.id.contact_bank_container).setVisibility(View.VISIBLE);
                if (contact.getBank().getName3() != null && !contact.getBank().getName3().equals("")) {
                    findViewById(R.id.contact_bank3_edit_text_container).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.contact_bank3_edit_text)).setText(contact.getBank().getName3());
                }
                if (contact.getBank().getIban3() != null && !contact.getBank().getIban3().equals("")) {
                    findViewById(R.id.contact_iban3_edit_text_container).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.contact_iban3_edit_text)).setText(contact.getBank().getIban3());
                }
            }
        }
        // ********************************** DISPLAY BANK INFORMATION END **************************
    }


    /**
     * Opens the dialer prefilled with the full number. ACTION_DIAL needs no CALL_PHONE permission,
     * unlike the direct call in requestPhoneCallPermission.
     */
    public void onClickDial(View view) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + ccp.getFullNumberWithPlus()));
        startActivity(intent);
    }

    /**
     * Places a direct ACTION_CALL when CALL_PHONE is granted; otherwise it asks for the
     * permission. On a grant, onRequestPermissionsResult calls this method again, and that second
     * call takes the call branch.
     */
    private void requestPhoneCallPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                    CALL_REQUEST_CODE);
        } else {
            // permission granted: place the call
            if (gsm.getText() != null) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + ccp.getFullNumberWithPlus()));
                startActivity(intent);
            }
        }
    }

    /**
     * Opens an SMS app addressed to the full number, with the fixed body BooCard passed as the
     * sms_body extra.
     */
    public void onClickSendSms(View view) {
        if (gsm.getText() != null) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + ccp.getFullNumberWithPlus()));
            intent.putExtra("sms_body", "BooCard");
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the call permission request is handled, and grantResults[0] is read as the result
        // for the single permission asked for.
        switch (requestCode) {
            case CALL_REQUEST_CODE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    requestPhoneCallPermission();
                } else {
                    // permission has not granted
                    showContactActToastMessage(getString(R.string.call_permission_has_not_given_str), 1000);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Opens the WhatsApp send link with the full number, plus sign included, through whatever app
     * handles that URL.
     */
    public void onClickSendWhatsapp(View view) {
        if (gsm.getText() != null) {
            String url = "https://api.whatsapp.com/send?phone=" + ccp.getFullNumberWithPlus();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    public void onClickSendEmail(View view) {
        if (email.getText() != null) {
            // The recipient is read from the email field before the local Intent named email
            // shadows it; after the next line, email means the intent.
            String to = email.getText().toString();
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.auto_boocard_subject_str));
            email.putExtra(Intent.EXTRA_TEXT, getString(R.string.auto_email_body_str));
            //need this to prompts email client only
            email.setType("message/rfc822");
            // A chooser is always shown, with a localized title, instead of sending straight to a
            // default app.
            startActivity(Intent.createChooser(email, getString(R.string.choose_an_email_client_str)));

        }

    }

    /**
     * Empty click handler; tapping does nothing.
     */
    public void onClickMenuIcon(View view) {

    }

    public void onClickAddToContacts(View view) {
        // Nothing to add until the contact is loaded.
        if (contact == null)
            return;
        // Opens the system insert-contact screen prefilled from the loaded contact. Each company
        // value is added only when non-null, so empty strings are still passed through. The web
        // site goes under the raw key data1 rather than an Insert constant.
        Intent addContactInApp = new Intent(Intent.ACTION_INSERT);
        addContactInApp.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        // A contact without company data is added with its name only.
        addContactInApp.putExtra(ContactsContract.Intents.Insert.NAME, contact.getName());
        if (contact.getCompany() != null) {
            if (contact.getCompany().getCompanyGsm() != null)
                addContactInApp.putExtra(ContactsContract.Intents.Insert.PHONE, contact.getCompany().getCompanyGsm());
            if (contact.getCompany().getCompanyEmail() != null)
                addContactInApp.putExtra(ContactsContract.Intents.Insert.EMAIL, contact.getCompany().getCompanyEmail());
            if (contact.getCompany().getCompanyName() != null)
                addContactInApp.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.getCompany().getCompanyName());
            if (contact.getCompany().getCompanyCommercialTitle() != null)
                addContactInApp.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact.getCompany().getCompanyCommercialTitle());
            if (contact.getCompany().getCompanyWebSite() != null)
                addContactInApp.putExtra("data1", contact.getCompany().getCompanyWebSite());
            if (contact.getCompany().getAddress() != null)
                addContactInApp.putExtra(ContactsContract.Intents.Insert.POSTAL, contact.getCompany().getAddress());
        }
        // Started for a result, but onActivityResult only logs the return.
        startActivityForResult(addContactInApp, ADD_TO_CONTACTS_REQUEST_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_TO_CONTACTS_REQUEST_CODE) {
            Log.i(TAG, "onActivityResult: ADD TO CONTACTS");
        }
    }

    /**
     * Shows msg in a custom view added to the root RelativeLayout instead of a system Toast. It
     * fades in over 1200 ms. When that ends the fade-out is attached with a start offset of
     * duration, so with 1500 the text stays fully visible about 1500 ms, then fades over 1200 ms
     * and is removed. Each call adds its own view.
     */
    public void showContactActToastMessage(String msg, int duration) {
        RelativeLayout viewGroup = findViewById(R.id.CONTACT_RELATIVE_LAYOUT);

        final TextView toast = (TextView) getLayoutInflater().inflate(R.layout.boo_custom_toast, viewGroup, false);
        toast.setText(msg);
        viewGroup.addView(toast);

        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeIn.setDuration(1200);
        fadeOut.setDuration(1200);

        // fillAfter keeps each animation's final alpha, so the toast stays opaque between the two
        // fades and stays transparent until it is removed.
        fadeIn.setFillAfter(true);
        fadeOut.setFillAfter(true);
        // fadeIn has no start offset, so this offset is just duration.
        fadeOut.setStartOffset(fadeIn.getStartOffset() + duration);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                toast.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Swaps in the fade-out once the fade-in has finished; its offset delays the
                // actual fade.
                toast.setAnimation(fadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing the view here keeps old toast views from piling up in the layout.
                viewGroup.removeView(toast);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        toast.startAnimation(fadeIn);
    }

    /**
     * Builds a custom confirm dialog that an outside touch cannot cancel. The positive button
     * shows a spinner and starts the server delete, whose callbacks dismiss the dialog.
     */
    public void onClickDeleteContact(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ContactBooDetailsActivity.this, R.style.CustomDialog);
        View promptView = getLayoutInflater().inflate(R.layout.delete_contact_prompt_layout, null);
        builder.setView(promptView);
        TextView negativeButton = promptView.findViewById(R.id.tv_negative_button);
        TextView positiveButton = promptView.findViewById(R.id.tv_positive_button);
        ProgressBar progressBar = promptView.findViewById(R.id.pb_contact_delete_pop_up);

        negativeButton.setOnClickListener(v -> dialog.dismiss());
        positiveButton.setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            // server call
            callDeleteContactApi();
        });
        // Assigned to the field before show, so both button handlers and the API callbacks reach
        // this instance.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Deletes the contact for the current account on the server. The dialog is dismissed on every
     * response and on failure. Only a true code removes the contact locally and finishes with
     * DELETE_CONTACT plus cName; any other code is just logged and the activity stays open.
     */
    private void callDeleteContactApi() {
        RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER))
                .postContactDelete(MainActivity.CURRENT_USER.getCurrentAccount().getId(), cid).enqueue(new Callback<ServerResponses>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponses> call, @NonNull Response<ServerResponses> response) {
                if (dialog != null) dialog.dismiss();
                if (response.body() != null) {
                    if (response.body().getResponseCode().equals("true")) {
                        MainActivity.CURRENT_USER.getCurrentAccount().deleteContactWithId(cid);
                        Intent intent = new Intent();
                        intent.putExtra("cName", cName);
                        setResult(DELETE_CONTACT, intent);
                        finish();
                    }
                    Log.i(TAG, "onResponse: " + response.body());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponses> call, @NonNull Throwable t) {
                if (dialog != null) dialog.dismiss();
                Log.i(TAG, "onFailure: " + t.getMessage());
            }
        });
    }


}
