/*
 * Shows the current account's contacts in an expandable list grouped by first letter, with a
 * column of letter labels that jump to their group, a search box that filters the list, and an
 * add-contact layout shown when there are no groups. Views and the adapter are set up in a posted
 * runnable, so adapter stays null until that runs, and both notify methods return early before
 * then. After each data change, every group is expanded and the letter column is cleared and
 * rebuilt through addTVsToLL, which also switches between the list and the add-contact layout.
 */
package osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;

public class ContactsFragment extends Fragment {
    private static final String TAG ="ContactsFragment";
    private EditText searchEditText;
    private ExpandableListView expListView;
    private CustomExpandableListAdapter adapter;
    private LinearLayout addAccLL;
    private ArrayList<TextView> textViews = new ArrayList<>();
    private LinearLayout fastScrollLL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A zero delay still defers setup to a later pass of this thread's looper, so the fields
        // are not set when onViewCreated returns.
        new Handler().postDelayed(()-> {
            searchEditText = view.findViewById(R.id.search_edit_text);
            expListView = view.findViewById(R.id.contacts_expandable_list_view);
            // A null contact list becomes an empty one, so the adapter starts with zero groups and
            // the add-contact layout is shown.
            if (MainActivity.CURRENT_USER.getCurrentAccount().getContacts() == null) {
                adapter = new CustomExpandableListAdapter(new ArrayList<>(), getActivity());
            } else
                adapter = new CustomExpandableListAdapter(MainActivity.CURRENT_USER.getCurrentAccount().getContacts(), getActivity());
            expListView.setAdapter(adapter);
            expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning true consumes taps on an expanded group, so groups cannot be
                    // collapsed by tapping; a tap on a collapsed group falls through to the
                    // default handling, which expands it.
                    if (parent.isGroupExpanded(groupPosition))
                        return true;
                    else return false;
                }
            });
            fastScrollLL = view.findViewById(R.id.fast_scroll_text_views_container);
            addAccLL = view.findViewById(R.id.show_when_no_contact_ll);

            // Must come after the list, adapter and both layouts are assigned, because addTVsToLL
            // reads all of them.
            addTVsToLL(fastScrollLL);

            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // filterData replaces the shown groups with those holding a name or company
                    // that starts with the query, ignoring case; each remaining group is then
                    // expanded.
                    adapter.filterData(s.toString());
                    Log.i(TAG, "onTextChanged: "+adapter.getGroupCount());
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        expListView.expandGroup(i);
                    }
                    // The letters are rebuilt for the groups now shown, so each one selects its
                    // own group. With no match the list stays, empty, instead of the add-contact
                    // layout.
                    fastScrollLL.removeAllViews();
                    if (adapter.getGroupCount() > 0) addTVsToLL(fastScrollLL);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        },0);
    }


    public void notifyContactAdded(Contact contact) {
        if (adapter == null)
            return;
        // Only a new letter group changes the label column. For example, adding "Anna" when an A
        // group is shown returns false and the labels stay; adding "Bob" with no B group returns
        // true and the column is rebuilt.
        if (adapter.addContactAndNotifyData(contact)) {
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                expListView.expandGroup(i);
            }
            fastScrollLL.removeAllViews();
            addTVsToLL(fastScrollLL);
        }
    }

    public void notifyAccountChanged() {
        if (adapter == null)
            return;
        ArrayList<Contact> contacts = MainActivity.CURRENT_USER.getCurrentAccount().getContacts();
        // Rebuilds all groups from the new account's list, which also drops any active search
        // filter; a null list is treated as empty.
        adapter.setAndNotifyNewData(contacts == null ? new ArrayList<>() : contacts);
        adapter.notifyDataSetChanged();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expListView.expandGroup(i);
        }
        fastScrollLL.removeAllViews();
        addTVsToLL(fastScrollLL);
    }

    /**
     * Appends one centred label per group in adapter order, so label i selects group i. It only
     * appends, which is why every caller clears the container first.
     */
    private void addTVsToLL(LinearLayout fastScrollLL) {
        //If groupCount is zero, the user has no contacts and has to add some.
        if (adapter.getGroupCount() == 0) {
            addAccLL.setVisibility(View.VISIBLE);
            expListView.setVisibility(View.GONE);
        } else {
            addAccLL.setVisibility(View.GONE);
            expListView.setVisibility(View.VISIBLE);
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                expListView.expandGroup(i);
                //If the fragment is currently detached, null is returned.
                if (getContext() == null)
                    return;
                TextView tv = new TextView(getContext());
                textViews.add(tv);
                tv.setText(adapter.getGroup(i).toString());
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.boo_color_general));
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));          // Layout (width, height)
                tv.setTypeface(ResourcesCompat.getFont(getContext(), R.font.gilroy_semibold));
                tv.setGravity(Gravity.CENTER);
                // A final copy of i lets each label's listener keep its own group position.
                int finalI = i;
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expListView.setSelectedGroup(finalI);
                    }
                });
                fastScrollLL.addView(tv);
            }
        }
    }
}
