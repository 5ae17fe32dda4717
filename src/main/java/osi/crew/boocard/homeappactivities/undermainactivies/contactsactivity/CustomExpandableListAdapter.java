package osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;
import osi.crew.boocard.serverconnection.taskrunner.TaskRunner;

/**
 * Groups contacts by the uppercased first character of their name. Null or nameless contacts go
 * into the '#' group. characters and contactsOrginal hold the full data set, while chs and
 * contacts hold what is currently shown, which filterData may have narrowed.
 */
public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    //Arraylist of all characters.
    private ArrayList<Character> characters;
    //Arraylist of all characters copy. (Will get changed.)
    private ArrayList<Character> chs;
    /**
     * Unfiltered groups that filterData matches against. The HashMap copy is shallow, so each
     * group's list is the same object in both maps until filterData replaces contacts.
     */
    private HashMap<Character, ArrayList<Contact>> contactsOrginal = new HashMap<>();
    //Hashmap of all the contacts
    private HashMap<Character, ArrayList<Contact>> contacts = new HashMap<>();
    //ContactsFragments context
    private final Context context;

    public CustomExpandableListAdapter(ArrayList<Contact> contacts, Context context) {
        this.context = context;
        createLists(contacts);
        // chs is a separate list from characters, so filtering can clear and refill it while
        // characters keeps every group.
        chs = new ArrayList<>(this.characters);
        this.contactsOrginal = new HashMap<>(this.contacts);
    }

    /**
     * Contact must be Comparable for Collections.sort. Characters sort by code value, so '#'
     * (0x23) comes before digits and 'A' (0x41).
     */
    private void contactsSorter(HashMap<Character, ArrayList<Contact>> contacts, ArrayList<Character> chs) {
        //Sort the list of every group, then the group characters.
        for (int i = 0; i < chs.size(); i++) {
            ArrayList<Contact> cList = contacts.get(chs.get(i));
            if (cList != null) {
                Collections.sort(cList);
            }
        }
        Collections.sort(chs);
    }

    /**
     * Returns true when the contact opened a new shown letter group. The '#' branch never sets
     * false, so it always returns true. The contact also goes into the full set, which a search
     * may have narrowed the shown groups from.
     */
    public boolean addContactAndNotifyData(Contact contact) {
        boolean isNewGroup = true;
        //Check if the first character of the contacts name is present in the Hashmap contacts.
        if (contact != null && contact.getName() != null && !contact.getName().isEmpty()) {
            // Uppercasing puts "anna" and "Anna" in the same group 'A'. It uses the default
            // locale.
            char firstChar = contact.getName().toUpperCase().charAt(0);
            if (contacts.get(firstChar) == null) {
                contacts.put(firstChar, new ArrayList<>());
                // A search may have hidden a group that the full set still has.
                if (contactsOrginal.get(firstChar) == null) {
                    contactsOrginal.put(firstChar, contacts.get(firstChar));
                    characters.add(firstChar);
                }
                chs.add(firstChar);
                contactsSorter(contacts,chs);
                Collections.sort(characters);
            } else {
                isNewGroup = false;
            }
            // The contact is added after any sorting, so it lands at the end of its group, even
            // when the group already existed.
            contacts.get(firstChar).add(contact);
            // While a search is active the shown list is a filtered copy, not the full set's list.
            if (contactsOrginal.get(firstChar) != contacts.get(firstChar))
                contactsOrginal.get(firstChar).add(contact);
        } else {
            //Check if the character for tag "no name"-group is in the hashmap, if not add character and new array.
            if (contacts.get('#') == null) {
                contacts.put('#', new ArrayList<>());
                if (contactsOrginal.get('#') == null) {
                    contactsOrginal.put('#', contacts.get('#'));
                    characters.add('#');
                }
                chs.add('#');
                // Sorted as a full rebuild does, so '#' comes before the letters.
                contactsSorter(contacts,chs);
                Collections.sort(characters);
            }
            contacts.get('#').add(contact);
            if (contactsOrginal.get('#') != contacts.get('#'))
                contactsOrginal.get('#').add(contact);
        }
        notifyDataSetChanged();
        return isNewGroup;
    }

    /**
     * Clears all four structures and rebuilds them from newContacts, which must not be null. chs
     * and contactsOrginal are then re-derived from the new lists.
     */
    public void setAndNotifyNewData(ArrayList<Contact> newContacts) {
        this.contacts.clear();
        this.contactsOrginal.clear();
        this.characters.clear();
        this.chs.clear();
        createLists(newContacts);
        this.chs= new ArrayList<>(characters);
        this.contactsOrginal = new HashMap<>(contacts);
        notifyDataSetChanged();
    }

    private void createLists(ArrayList<Contact> contacts) {
        this.contacts = new HashMap<>();
        this.characters = new ArrayList<>();
        // A null or nameless contact, including a null entry, goes into '#'. The group key is then
        // added to characters once, in first-seen order, until contactsSorter orders it.
        for (Contact contact : contacts) {

            //If the contact has a name, insert the name char in chars, see if the corresponding array exist in map and add if not.
            if (contact == null || contact.getName() == null || contact.getName().isEmpty()) {
                //Check if the character for tag "no name"-group is in the hashmap, if not add character and new array.
                if (this.contacts.get('#') == null) {
                    this.contacts.put('#', new ArrayList<>());
                    this.characters.add('#');
                }
                this.contacts.get('#').add(contact);
            } else {
                char firstChar = contact.getName().toUpperCase().charAt(0);
                if (this.contacts.get(firstChar) == null) {
                    this.contacts.put(firstChar, new ArrayList<>());
                    this.characters.add(firstChar);
                }
                this.contacts.get(firstChar).add(contact);
            }
        }
        contactsSorter(this.contacts, this.characters);
    }

    //Return the number of groups.
    @Override
    public int getGroupCount() {
        // Counts the shown groups in chs, not the full set in characters.
        return this.chs.size();
    }

    //Return the number of contacts in a group.
    @Override
    public int getChildrenCount(int groupPosition) {
        // Every character in chs must have a list in contacts, or this throws.
        return this.contacts.get(this.chs.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.chs.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.contacts.get(this.chs.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View view;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // convertView is not reused, so every call inflates a new row.
        view = layoutInflater.inflate(R.layout.contacts_exp_listview_group, parent, false);
        TextView textView = view.findViewById(R.id.text1);
        textView.setText(getGroup(groupPosition).toString());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        row = layoutInflater.inflate(R.layout.contacts_listview_row, parent, false);
        final Contact c = (Contact) getChild(groupPosition, childPosition);
        // The '#' group can hold a null contact. Its row is left as inflated, with no data and no
        // click handler.
        if (c != null) {
            TextView tvName = row.findViewById(R.id.contact_boo_name);
            TextView tvCompany = row.findViewById(R.id.contact_boo_company);
            ImageView imageView = row.findViewById(R.id.contact_s_boo_image);

            tvName.setText(c.getName());
            if (c.getCompany() != null)
                tvCompany.setText(c.getCompany().getCompanyName());

            //Load profile image
            File bitmapFile = new File(parent.getContext().getFilesDir(), c.getId() + ".jpeg");
            // The cache file is "<contact id>.jpeg" in the app files dir, the same name
            // FullScreenImageActivity reads and writes. A download saved here is loaded from disk
            // next time.
            if (bitmapFile.exists()) {
                TaskRunner taskRunner = new TaskRunner();
                taskRunner.executeAsync(new TaskRunner.UriResizeToBitmap(parent.getContext(), Uri.fromFile(bitmapFile), 100),
                        bitmap -> {
                            imageView.setImageBitmap(bitmap);
                            // A failed decode leaves no drawable, so the default image is shown
                            // instead.
                            if (imageView.getDrawable() == null)
                                imageView.setImageResource(R.drawable.ic_user_default_image);
                        });
            } else if (c.getProfileImageUrl() != null) {
                if (!c.getProfileImageUrl().equals("")) {
                    TaskRunner taskRunner = new TaskRunner();
                    taskRunner.executeAsync(new TaskRunner.DownloadImage(c.getProfileImageUrl(), BitmapFactory.decodeResource(parent.getResources(), R.drawable.ic_user_default_image)),
                            bitmap -> {
                                if (bitmap != null) {
                                    imageView.setImageBitmap(bitmap);
                                    if (imageView.getDrawable() != null) {
                                        // The bitmap is saved to the cache file only after it was
                                        // actually set on the view.
                                        taskRunner.executeAsync(new TaskRunner.SaveBitmap(bitmap, bitmapFile, 100),
                                                saved -> {
                                                });
                                    } else imageView.setImageResource(R.drawable.ic_user_default_image);

                                }
                            });
                }
            } else
                imageView.setImageResource(R.drawable.ic_user_default_image);

            LinearLayout container = row.findViewById(R.id.contacts_contact_container);
            container.setOnClickListener(v -> {
                // context must be MainActivity, because it is cast for the transition and
                // startActivityForResult. The fragment passes getActivity().
                Intent intent = new Intent(context, ContactBooDetailsActivity.class);
                Contact contact = (Contact) getChild(groupPosition, childPosition);
                intent.putExtra("cid", contact.getId());
                intent.putExtra("cName", contact.getName());
                intent.putExtra("oldVersion", contact.getUpdateVersion());
                //Create a transition animation so that the image of the contact is moving smoothly to details page.
                ActivityOptions transitionActivityOptions = ActivityOptions.makeSceneTransitionAnimation((MainActivity)context, imageView,
                        ViewCompat.getTransitionName(imageView));
                ((MainActivity)context).startActivityForResult(intent, MainActivity.RQ_CONTACT_DETAILS, transitionActivityOptions.toBundle());
            });
        }
        return row;
    }

    /**
     * An empty query restores the full set. Otherwise a contact matches when its name or company
     * name starts with the query, ignoring case. For example, "an" matches "Anna" but not
     * "Joanna", and "a.b" only matches a literal "a.b".
     */
    public void filterData(String query) {
        final String lowerCaseQuery = query.toLowerCase();
        // A new map is used so that clearing or refilling contacts never touches the lists in
        // contactsOrginal.
        this.contacts = new HashMap<>();
        chs.clear();
        if (lowerCaseQuery.isEmpty()) {
            this.chs.addAll(characters);
            this.contacts.putAll(this.contactsOrginal);
        } else {
            //The query is matched literally as a prefix.
            String pattern = Pattern.quote(lowerCaseQuery) +".*";
            // Copy matching contacts to sortedNewList for HashMap
            for (Character ch : contactsOrginal.keySet()) {
                // Groups are visited in HashMap order; chs is sorted after the loop.
                ArrayList<Contact> orginalList = contactsOrginal.get(ch);
                ArrayList<Contact> sortedNewList = new ArrayList<>();
                if (orginalList != null) {
                    for (Contact contact : orginalList) {
                        boolean nameMatches = contact != null && contact.getName() != null
                                && Pattern.compile(pattern).matcher(contact.getName().toLowerCase()).matches();
                        boolean companyMatches = contact != null && contact.getCompany() != null
                                && contact.getCompany().getCompanyName() != null
                                && Pattern.compile(pattern).matcher(contact.getCompany().getCompanyName().toLowerCase()).matches();
                        if (nameMatches || companyMatches)
                            sortedNewList.add(contact);
                    }
                }
                // Groups without matches are left out, so the group count can drop to zero.
                if (sortedNewList.size() > 0) {
                    this.contacts.put(ch, sortedNewList);
                    this.chs.add(ch);
                }
            }
            Collections.sort(chs);
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
