/*
 * Shows and edits up to three bank entries of the current user's active account in twelve text
 * fields, each entry having a name, branch, account number and iban. onViewCreated binds the
 * fields and fills them through notifyAccountChanged. Only after that does it attach one shared
 * watcher, so the initial fill leaves isEdited false. After each edit the watcher rebuilds a Bank
 * from all twelve fields and compares it with the stored one. So isEdited tells whether the form
 * differs from the saved data, not whether anything was typed, and callers read and reset it
 * through the accessors.
 */
package osi.crew.boocard.homeappactivities.profileactivities.bankprofile;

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

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.models.Bank;

public class BankProfileFragment extends Fragment {
    private static final String TAG = "BankProfileFragment";
    private EditText name1, branch1, accountNumber1, iban1,
                     name2, branch2, accountNumber2, iban2,
                     name3, branch3, accountNumber3, iban3;

    /**
     * False until a watched field changes. After that it holds the result of the latest
     * comparison, so typing a field back to its saved value sets it back to false.
     */
    private boolean isEdited = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_profile_bank, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        name1 = view.findViewById(R.id.b_profile_bankName_edit_text);
        branch1 = view.findViewById(R.id.b_profile_bankBranch_edit_text);
        accountNumber1 = view.findViewById(R.id.b_profile_accountNumber_edit_text);
        iban1 = view.findViewById(R.id.b_profile_iban_edit_text);

        name2 = view.findViewById(R.id.b_profile_bankName2_edit_text);
        branch2 = view.findViewById(R.id.b_profile_bankBranch2_edit_text);
        accountNumber2 = view.findViewById(R.id.b_profile_accountNumber2_edit_text);
        iban2 = view.findViewById(R.id.b_profile_iban2_edit_text);

        name3 = view.findViewById(R.id.b_profile_bankName3_edit_text);
        branch3 = view.findViewById(R.id.b_profile_bankBranch3_edit_text);
        accountNumber3 = view.findViewById(R.id.b_profile_accountNumber3_edit_text);
        iban3 = view.findViewById(R.id.b_profile_iban3_edit_text);

        // Runs before the watcher below is attached, so filling the fields here triggers no
        // comparison. Any later call from outside fires the watcher once per setText.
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
                // Looked up on every change, so the form is compared against whichever account is
                // current at that moment.
                Bank savedBank = MainActivity.CURRENT_USER.getCurrentAccount().getBanks();

                Bank bank = new Bank();
                bank.setName1(name1.getText().toString());
                bank.setBranch1(branch1.getText().toString());
                bank.setAccountNumber1(accountNumber1.getText().toString());
                bank.setIban1(iban1.getText().toString());
                bank.setName2(name2.getText().toString());
                bank.setBranch2(branch2.getText().toString());
                bank.setAccountNumber2(accountNumber2.getText().toString());
                bank.setIban2(iban2.getText().toString());
                bank.setName3(name3.getText().toString());
                bank.setBranch3(branch3.getText().toString());
                bank.setAccountNumber3(accountNumber3.getText().toString());
                bank.setIban3(iban3.getText().toString());
                // A missing saved bank is treated as an empty Bank, the same fallback
                // notifyAccountChanged shows in the form.
                if(savedBank == null){
                    savedBank = new Bank();
                }
                // Equality goes by toString text, so a field affects isEdited only as far as
                // Bank.toString includes it.
                isEdited = !bank.toString().equals(savedBank.toString());
            }
        };
        name1.addTextChangedListener(changeing);
        branch1.addTextChangedListener(changeing);
        accountNumber1.addTextChangedListener(changeing);
        iban1.addTextChangedListener(changeing);
        name2.addTextChangedListener(changeing);
        branch2.addTextChangedListener(changeing);
        accountNumber2.addTextChangedListener(changeing);
        iban2.addTextChangedListener(changeing);
        name3.addTextChangedListener(changeing);
        branch3.addTextChangedListener(changeing);
        accountNumber3.addTextChangedListener(changeing);
        iban3.addTextChangedListener(changeing);

    }
    /**
     * Copies the active account's bank data into the twelve fields, using an empty Bank when none
     * is stored. It does nothing when there is no current user or the fragment has no context.
     * Otherwise it needs onViewCreated to have bound the fields first.
     */
    public void notifyAccountChanged()
    {
        if(MainActivity.CURRENT_USER != null && getContext() != null){
            Bank UserBank = (MainActivity.CURRENT_USER.getAccounts().get(MainActivity.CURRENT_USER.getActiveAccount())).getBanks();
            if(UserBank == null)
                UserBank = new Bank();

            name1.setText(UserBank.getName1());
            branch1.setText(UserBank.getBranch1());
            accountNumber1.setText(UserBank.getAccountNumber1());
            iban1.setText(UserBank.getIban1());
            name2.setText(UserBank.getName2());
            branch2.setText(UserBank.getBranch2());
            accountNumber2.setText(UserBank.getAccountNumber2());
            iban2.setText(UserBank.getIban2());
            name3.setText(UserBank.getName3());
            branch3.setText(UserBank.getBranch3());
            accountNumber3.setText(UserBank.getAccountNumber3());
            iban3.setText(UserBank.getIban3());
        }

    }
    public boolean isEdited() {
        return isEdited;
    }

    /**
     * Lets callers clear or force the flag; the watcher overwrites it on the next text change.
     */
    public void setEdited(boolean edited) {
        isEdited = edited;
    }
}
