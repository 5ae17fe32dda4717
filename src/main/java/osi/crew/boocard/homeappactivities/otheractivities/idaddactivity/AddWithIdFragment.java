/*
 * Lets the user add a contact by typing its ten-character ID. A text watcher looks the ID up on
 * the server when exactly ten characters are present, shows the contact's name and company, and
 * enables the add button on a "true" reply; a non-ten length clears the preview and disables the
 * button. The add button posts the upper-cased ID for the active account and, on success, adds the
 * returned contact to the current account in CURRENT_USER. Both requests report through
 * MainActivity's toast.
 */
package osi.crew.boocard.homeappactivities.otheractivities.idaddactivity;

import static osi.crew.boocard.homeappactivities.MainActivity.CURRENT_USER;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;
import osi.crew.boocard.models.ServerResponses;
import osi.crew.boocard.serverconnection.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddWithIdFragment  extends Fragment {
    private static final String TAG = "AddWithIdFragment";

    /**
     * Set only when attached to a MainActivity; every toast and the lookup's base URL go through
     * it.
     */
    private MainActivity callerMainActivity;

    public AddWithIdFragment() {
    }

    /**
     * True while a name lookup is in flight, which keeps a second lookup from starting. Each reply
     * clears it before checking whether the field has changed.
     */
    private boolean isWaitingResponseForGETNAME = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            this.callerMainActivity = (MainActivity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.fragment_add_with_id, container, false);
    }

    @Override
    public void onViewCreated(@NonNull  View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextInputEditText idEditText = view.findViewById(R.id.id_edit_text);
        final Button             addBtn = view.findViewById(R.id.add_id_button);
        final TextView contactName      = view.findViewById(R.id.contact_name_textView);
        final TextView contactCompany   = view.findViewById(R.id.contact_company_name_textView);

        idEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a length of exactly ten starts a lookup. Text changes while a lookup is
                // pending fall to the else branch and clear the preview; the reply then catches up
                // with the current text.
                if(s.length() == 10 && !isWaitingResponseForGETNAME){
                    isWaitingResponseForGETNAME = true;

                    // IDs are compared and sent upper-cased, so differently cased input is the
                    // same lookup.
                    final String id = s.toString().toUpperCase();
                    Call<ServerResponses> call = RetrofitClient.getAPIService(callerMainActivity.getString(R.string.BASE_URL_SERVER)).booContactGetName(id);

                    call.enqueue(new Callback<ServerResponses>() {
                        @Override
                        public void onResponse( Call<ServerResponses> call,  Response<ServerResponses> response) {
                            isWaitingResponseForGETNAME = false;
                            // The ID was changed while this lookup ran: its reply is dropped and the
                            // ID now in the field is looked up instead.
                            if(!id.equals(String.valueOf(idEditText.getText()).toUpperCase())){
                                // Re-runs the same rules on the current text: a ten-character ID
                                // starts a new lookup, and any other length clears the preview.
                                onTextChanged(idEditText.getText(), 0, 0, 0);
                                return;
                            }

                            // An empty body leaves the preview and the button as they were.
                            if(response.body() != null){
                                String result = response.body().getResponseCode();
                                // "true" shows the found contact, "false" means the ID is unknown,
                                // and any other code is reported as an error. Both of the latter
                                // disable the button.
                                if(result.equals("true")){
                                    addBtn.setEnabled(true);
                                    Contact user = response.body().getContact();
                                    contactName.setText(user.getName());
                                    if(user.getCompany() != null) contactCompany.setText(user.getCompany().getCompanyName());

                                }else if(result.equals("false")){
                                    callerMainActivity.showMainActivityToastMessage(callerMainActivity.getString(R.string.user_id_not_found_str), 1500);
                                    addBtn.setEnabled(false);

                                }else{
                                    callerMainActivity.showMainActivityToastMessage(callerMainActivity.getString(R.string.something_went_wrong_str), 1500);
                                    addBtn.setEnabled(false);
                                }

                            }
                        }

                        @Override
                        public void onFailure( Call<ServerResponses> call,  Throwable t) {
                            callerMainActivity.showMainActivityToastMessage(callerMainActivity.getString(R.string.server_get_contact_onFailure_str), 2000);
                            isWaitingResponseForGETNAME = false;
                            // After a failure, a changed ID is still looked up, so the field and
                            // preview stay in step.
                            if(!id.equals(String.valueOf(idEditText.getText()).toUpperCase())) onTextChanged(idEditText.getText(), 0, 0, 0);

                        }
                    });
                }else{
                    // Any length but ten, or a change while a lookup is pending, clears the
                    // preview and disables adding.
                    contactName.setText("");
                    contactCompany.setText("");
                    addBtn.setEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        addBtn.setOnClickListener((v)->{
            // If the field has no text yet, tapping does nothing.
            if(idEditText.getText() == null) return;

            final String inputId = idEditText.getText().toString().toUpperCase();

            // The contact is added under the account at getActiveAccount(), with the last three
            // arguments sent as null.
            Call<ServerResponses> call = RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER))
                    .booContactAdd(CURRENT_USER.getAccounts().get(CURRENT_USER.getActiveAccount()).getId(), inputId, null, null, null);

            call.enqueue(new Callback<ServerResponses>() {
                @Override
                public void onResponse( Call<ServerResponses> call,  Response<ServerResponses> response) {
                    if(response.body() != null){

                        Contact addedContact = response.body().getContact();

                        switch (response.body().getResponseCode()) {
                            // On "true", the returned contact is stored in the current account's
                            // contacts, so other screens reading CURRENT_USER see it.
                            case "true":
                                CURRENT_USER.getCurrentAccount().addContacts(addedContact);
                                callerMainActivity.showMainActivityToastMessage("\"" + addedContact.getName() + "\" " + callerMainActivity.getString(R.string.successfully_added_str), 1500);
                                break;
                            case "false":
                                callerMainActivity.showMainActivityToastMessage("\"" + inputId + "\" " + callerMainActivity.getString(R.string.user_id_not_found_str), 1500);
                                addBtn.setEnabled(false);
                                break;
                            // "neutral" means the contact is already in the list; the button stays
                            // enabled.
                            case "neutral":
                                callerMainActivity.showMainActivityToastMessage("\"" + addedContact.getName() + "\" " + callerMainActivity.getString(R.string.already_on_contact_list_str), 1500);
                                break;

                            // Unknown codes disable the button, so the user has to retype the ID
                            // to trigger a new lookup.
                            default:
                                callerMainActivity.showMainActivityToastMessage(callerMainActivity.getString(R.string.user_could_not_added_str), 1500);
                                addBtn.setEnabled(false);
                                break;
                        }
                    }
                }
                @Override
                public void onFailure( Call<ServerResponses> call,  Throwable t) {
                    // A transport failure only shows a toast; the button state is unchanged.
                    callerMainActivity.showMainActivityToastMessage(callerMainActivity.getString(R.string.server_issue_user_could_not_added_str), 1500);
                }
            });
        });

    }
}
