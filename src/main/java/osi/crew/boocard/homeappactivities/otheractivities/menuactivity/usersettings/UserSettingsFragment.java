/*
 * Settings screen that routes each of its three rows to a confirmation screen: deleting the active
 * account, deleting the main account or deactivating the main account. Each row asks the parent
 * MenuContainerFragment to add a new screen, passing its title string and 2. The
 * delete-active-account row first checks that the current user has more than one account.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.usersettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.MenuContainerFragment;

public class UserSettingsFragment extends Fragment {

    public UserSettingsFragment() {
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
        return inflater.inflate(R.layout.fragment_user_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,@Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // parent menu container
        MenuContainerFragment menuFragment = (MenuContainerFragment) getParentFragment();

        // settings items
        LinearLayout llDeleteActiveAccount = view.findViewById(R.id.ll_delete_my_active_account);
        // Looked up once when the view is created and reused by the click handler below.
        MainActivity mainActivity = (MainActivity) getActivity();
        llDeleteActiveAccount.setOnClickListener(clickedView->{
            // With 1 account the tap only shows a toast, and with 2 or more the delete screen
            // opens. DeleteActiveAccountFragment checks the same limit again before sending a
            // request.
            if (MainActivity.CURRENT_USER.getAccounts().size()>1){
                // getParentFragment() gives null when this fragment is not nested in another, and
                // the cast above requires the parent to be a MenuContainerFragment. With null the
                // tap does nothing.
                if (menuFragment != null) {
                    menuFragment.addAndChangeFragment(new DeleteActiveAccountFragment(),
                            getString(R.string.delete_active_account_str), 2);
                }
            }else {
                // get current activity
                if (mainActivity != null) {
                    // cannot delete last account
                    mainActivity.showMainActivityToastMessage(getString(R.string.last_account_cannot_be_deleted_str),
                            1000);
                }
            }
        });

        LinearLayout llDeleteMainAccount = view.findViewById(R.id.ll_delete_main_account);
        llDeleteMainAccount.setOnClickListener(clickedView->{
            // add delete fragment on top
            if (menuFragment != null) {
                // A new screen instance is created on every tap.
                menuFragment.addAndChangeFragment(new DeleteMainAccountFragment(),
                        getString(R.string.delete_main_account_str), 2);
            }
        });

        LinearLayout llDeactiveMainAccount = view.findViewById(R.id.ll_deactive_main_account);
        llDeactiveMainAccount.setOnClickListener(clickedView->{
            // add deactivate fragment on top
            if (menuFragment != null) {
                menuFragment.addAndChangeFragment(new DeactiveMainAccountFragment(),
                        getString(R.string.deactivate_main_account_str),2);
            }
        });
    }
}
