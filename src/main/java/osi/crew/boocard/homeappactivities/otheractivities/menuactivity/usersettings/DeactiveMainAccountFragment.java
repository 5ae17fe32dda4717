/*
 * Lets the user deactivate their main account after confirming in a pop-up prompt. Tapping the
 * button builds a prompt from the shared delete-prompt layout with the deactivation text.
 * Confirming shows a spinner, sends the request for the id of MainActivity.CURRENT_USER and
 * disables both prompt buttons. The Retrofit callbacks close the prompt held in the dialog field.
 * On a "true" reply they send the user to the login screen; otherwise they show an error message
 * through MainActivity.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.usersettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class DeactiveMainAccountFragment extends Fragment {
    /**
     * The prompt created by the latest tap. The cancel button and both network callbacks dismiss
     * whatever this holds when they run, so it is assigned before the prompt is shown.
     */
    private Dialog dialog;
    public DeactiveMainAccountFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_deactive_main_account, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvDeactivateAccountBtn = view.findViewById(R.id.tv_deactivate_account);

        tvDeactivateAccountBtn.setOnClickListener(clickedView->{

            // start building deactivate prompt
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.CustomDialog);
            // Inflated with no parent because the dialog hosts the view; only the question text
            // differs from the other prompts that reuse this layout.
            View v = getLayoutInflater().inflate(R.layout.delete_contact_prompt_layout, null);
            TextView tvText = v.findViewById(R.id.prompt_ask_text_view);
            tvText.setText(R.string.sure_to_deactivate_account_str);
            dialogBuilder.setView(v);

            // set prompt buttons
            TextView tvNegative = v.findViewById(R.id.tv_negative_button);
            TextView tvPositive = v.findViewById(R.id.tv_positive_button);
            ProgressBar pb = v.findViewById(R.id.pb_contact_delete_pop_up);

            // Closes the prompt without sending anything.
            tvNegative.setOnClickListener(vi -> dialog.dismiss());

            // The request is only enqueued here and returns at once, so disabling both buttons
            // right after keeps a second tap from sending another request while the first is
            // pending.
            tvPositive.setOnClickListener(view1->{
                // start pop up loader
                pb.setVisibility(View.VISIBLE);
                // call api to deactivate main account
                callDeactivateAccountApi();
                // disable button
                tvNegative.setEnabled(false);
                tvPositive.setEnabled(false);
            });
            dialog = dialogBuilder.create();
            dialog.setCanceledOnTouchOutside(false);// stay open until finished
            dialog.show();
        });
    }

    /**
     * Sends the deactivate request asynchronously with the current user's id. The result arrives
     * only through the callback below, which runs after the caller has already disabled the prompt
     * buttons.
     */
    private void callDeactivateAccountApi(){
        // call api for deactivate account
        APIService mAPIService = RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER));
        mAPIService.postDeactivateAccount(MainActivity.CURRENT_USER.getId()
        ).enqueue(new Callback<ServerResponses>() {
            @Override
            public void onResponse(Call<ServerResponses> call, Response<ServerResponses> response) {
                // dismiss loader
                dialog.dismiss();
                // check response
                MainActivity mainActivity = (MainActivity) getActivity();
                // The fragment may be detached by the time the reply arrives; getActivity() then
                // gives null and only the prompt is closed.
                if (mainActivity == null) return;

                // "true" means success and "false" a failure reported by the server. Any other
                // code, or a reply without a body, gets the second generic message.
                switch (response.body() != null ? response.body().getResponseCode() : ""){
                    case "true":
                        // successful deactivate
                        Toast.makeText(mainActivity, getString(R.string.account_deactivated_str),
                                Toast.LENGTH_LONG).show();

                        // log out
                        Intent intent = new Intent(mainActivity, LoginActivity.class);
                        // Starting the login screen and then finishing MainActivity leaves
                        // MainActivity off the back stack behind it.
                        startActivity(intent);
                        mainActivity.finish();

                        break;
                    case "false":
                        mainActivity.showMainActivityToastMessage(getString(R.string.something_went_wrong_str), 1000);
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
                // Reached when no usable reply was received, such as on a network error; the same
                // null check as in onResponse applies.
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.showMainActivityToastMessage(getString(R.string.something_went_wrong2_str), 1000);
                }
            }
        });

    }
}
