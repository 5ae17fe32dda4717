/*
 * Lets the user delete their main account after confirming with their password in a pop-up prompt.
 * Tapping the button builds a prompt from the shared delete-prompt layout and adds a password
 * field to it in code. Confirming with a non-empty password shows a spinner, disables both buttons
 * and sends the current user's id with that password. The Retrofit callbacks close the prompt
 * stored in the dialog field. On a "true" reply they send the user to the login screen; otherwise
 * they show a message that tells a wrong password apart from other failures.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.usersettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.loginregisteractivities.LoginActivity;
import osi.crew.boocard.models.ServerResponses;
import osi.crew.boocard.serverconnection.APIService;
import osi.crew.boocard.serverconnection.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeleteMainAccountFragment extends Fragment {

    /**
     * Prompt created by the latest tap. The cancel button and the network callbacks dismiss
     * whatever this holds, so it is set before the prompt is shown.
     */
    private Dialog dialog;

    public DeleteMainAccountFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_delete_main_account, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvDeleteAccountBtn = view.findViewById(R.id.tv_delete_my_main_account);

        tvDeleteAccountBtn.setOnClickListener(clickedView->{

            // start building delete account prompt
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.CustomDialog);
            View v = getLayoutInflater().inflate(R.layout.delete_contact_prompt_layout, null);
            TextView tvText = v.findViewById(R.id.prompt_ask_text_view);
            tvText.setText(R.string.sure_to_delete_main_account_str);
            dialogBuilder.setView(v);

            // add password input to the prompt layout
            EditText etPassword = new EditText(v.getContext());
            ((LinearLayout) v).addView(etPassword);
            // The field is created in code and appended as the last child of the prompt's root
            // view, which the cast above requires to be a LinearLayout.
            etPassword.setHint(getString(R.string.password));
            etPassword.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.boo_pop_up_edit_text_style));
            etPassword.requestFocus();// focus password input

            // set prompt buttons
            TextView tvNegative = v.findViewById(R.id.tv_negative_button);
            TextView tvPositive = v.findViewById(R.id.tv_positive_button);
            ProgressBar pb = v.findViewById(R.id.pb_contact_delete_pop_up);

            tvNegative.setOnClickListener(vi -> dialog.dismiss());

            tvPositive.setOnClickListener(view1 -> {
                // Only an empty string is rejected. With "" the warning is shown and the buttons
                // stay enabled, so the user can type and confirm again. A single space " " passes
                // and is sent as the password.
                if (etPassword.getText().toString().isEmpty()) {
                    // prompt warning: no password entered
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.showMainActivityToastMessage(getString(R.string.please_enter_your_password_str),
                            1000);
                } else {
                    // start pop up loader
                    pb.setVisibility(View.VISIBLE);
                    // call api to delete main account
                    callDeleteMainAccountApi(etPassword.getText().toString());
                    // disable button
                    tvNegative.setEnabled(false);
                    tvPositive.setEnabled(false);
                }
            });
            dialog = dialogBuilder.create();
            dialog.setCanceledOnTouchOutside(false);// stay open until finished
            dialog.show();
        });
    }
    /**
     * Sends the password exactly as typed, with no trimming, together with the current user's id.
     * The request runs asynchronously and its outcome is only seen in the callback.
     */
    private void callDeleteMainAccountApi(String password){
        // call api for delete main account
        APIService mAPIService = RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER));
        mAPIService.postMainAccountDelete(MainActivity.CURRENT_USER.getId(), password
        ).enqueue(new Callback<ServerResponses>() {
            @Override
            public void onResponse(Call<ServerResponses> call, Response<ServerResponses> response) {
                // dismiss loader
                dialog.dismiss();
                // check response
                MainActivity mainActivity = (MainActivity) getActivity();
                // If the fragment was detached before the reply, getActivity() is null and nothing
                // beyond closing the prompt happens.
                if (mainActivity == null) return;

                // "falsePassword" gets its own message, and "false" and unknown codes get the
                // generic ones; a reply without a body counts as an unknown code. The prompt is
                // closed in every case, so a retry means opening it again.
                switch (response.body() != null ? response.body().getResponseCode() : ""){
                    case "true":
                        // successful delete
                        Toast.makeText(mainActivity, getString(R.string.account_deleted_str),
                                Toast.LENGTH_LONG).show();

                        // log out
                        Intent intent = new Intent(mainActivity, LoginActivity.class);
                        // Starting the login screen and finishing MainActivity takes MainActivity
                        // off the back stack once the account is gone.
                        startActivity(intent);
                        mainActivity.finish();

                        break;
                    case "false":
                        mainActivity.showMainActivityToastMessage(getString(R.string.something_went_wrong_str), 1000);
                        break;
                    // A wrong password is the only server answer with its own message.
                    case "falsePassword":
                        mainActivity.showMainActivityToastMessage(getString(R.string.wrong_password_str), 1000);
                        break;
                    default:
                        mainActivity.showMainActivityToastMessage(getString(R.string.something_went_wrong2_str), 1300);
                        break;
                }
            }
            @Override
            public void onFailure(Call<ServerResponses> call, Throwable t) {
                // dismiss loader and show error toast
                dialog.dismiss();
                MainActivity mainActivity = (MainActivity) getActivity();
                // Reached on network or conversion errors with no usable reply; it shows the same
                // message, with the same duration argument, as an unknown reply code.
                if (mainActivity == null) return;
                mainActivity.showMainActivityToastMessage(getString(R.string.something_went_wrong2_str), 1300);
            }
        });

    }
}
