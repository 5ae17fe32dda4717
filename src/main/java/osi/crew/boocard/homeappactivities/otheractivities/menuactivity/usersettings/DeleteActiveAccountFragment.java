package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.usersettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.models.Account;
import osi.crew.boocard.models.ServerResponses;
import osi.crew.boocard.serverconnection.APIService;
import osi.crew.boocard.serverconnection.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Deletes the currently selected account of CURRENT_USER. The settings list opens this screen only
 * when the user has more than one account.
 */
public class DeleteActiveAccountFragment extends Fragment {
    /**
     * Holds the prompt currently shown, so the cancel button and both API callbacks can close it.
     */
    private Dialog dialog;

    public DeleteActiveAccountFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_delete_active_account, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvDeleteAccountBtn = view.findViewById(R.id.tv_delete_my_active_account);

        tvDeleteAccountBtn.setOnClickListener(clickedView->{

            // start building delete account prompt
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.CustomDialog);
            View v = getLayoutInflater().inflate(R.layout.delete_contact_prompt_layout, null);
            TextView tvText = v.findViewById(R.id.prompt_ask_text_view);
            tvText.setText(R.string.sure_to_delete_active_account_str);
            dialogBuilder.setView(v);

            // set prompt buttons
            TextView tvNegative = v.findViewById(R.id.tv_negative_button);
            TextView tvPositive = v.findViewById(R.id.tv_positive_button);
            ProgressBar pb = v.findViewById(R.id.pb_contact_delete_pop_up);

            tvNegative.setOnClickListener(vi -> dialog.dismiss());

            tvPositive.setOnClickListener(view1->{
                // start pop up loader
                pb.setVisibility(View.VISIBLE);
                // This branch runs when only one account is left; otherwise the request is
                // sent. Both paths disable the buttons below, so after this branch the prompt can
                // only be closed by tapping outside it.
                if (MainActivity.CURRENT_USER.getAccounts().size() <= 1){
                    // cannot delete last account
                    // get current activity
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.showMainActivityToastMessage(getString(R.string.last_account_cannot_be_deleted_str),
                            1000, RelativeLayout.CENTER_IN_PARENT);
                }else {
                    // call api to delete active account
                    callDeleteActiveAccountApi();
                }
                // disable button
                tvNegative.setEnabled(false);
                tvPositive.setEnabled(false);
            });
            dialog = dialogBuilder.create();
            // Unlike the main-account prompts, this one can be dismissed by touching outside, even
            // while the request is running.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        });
    }
    private void callDeleteActiveAccountApi(){
        // call api for delete active account
        APIService mAPIService = RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER));
        // The id is captured before sending, so the response removes the account that was active
        // when the request was made.
        String curAccID = MainActivity.CURRENT_USER.getCurrentAccount().getId();
        mAPIService.postActiveAccountDelete(curAccID
        ).enqueue(new Callback<ServerResponses>() {
            @Override
            public void onResponse(Call<ServerResponses> call, Response<ServerResponses> response) {
                // dismiss loader
                dialog.dismiss();
                // check response
                if (response.body() != null && response.body().getResponseCode().equals("true")){

                    // remove account by it's id
                    for (Account a:MainActivity.CURRENT_USER.getAccounts()){
                        // The break right after the removal means the iterator never advances over
                        // the changed list.
                        if (a.getId().equals(curAccID)){
                            MainActivity.CURRENT_USER.getAccounts().remove(a);
                            // shift active account index
                            MainActivity.CURRENT_USER.setActiveAccount(Math.max(0, MainActivity.CURRENT_USER.getActiveAccount()-1));
                            break;
                        }
                    }
                    // The local account list is updated even if the fragment has been detached;
                    // only the toast needs the activity.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity == null) return;

                    // show toast
                    mainActivity.showMainActivityToastMessage(getString(R.string.account_deleted_str),
                            1000);
                    // A response code other than "true", or a reply without a body, only closes
                    // the prompt, and no message is shown.
                    return;
                }
            }
            @Override
            public void onFailure(Call<ServerResponses> call, Throwable t) {
                // dismiss loader
                dialog.dismiss();
                // show error toast
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.showMainActivityToastMessage(getString(R.string.something_went_wrong2_str), 1000);
                }
            }
        });
    }
}
