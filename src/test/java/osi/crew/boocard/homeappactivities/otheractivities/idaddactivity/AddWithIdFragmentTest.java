/*
 * Exercises the add-with-ID screen end to end. Each test creates users through TestServer, logs
 * one in, opens the screen from the home header and types IDs into its field. It then polls with
 * idleUntil until the looked-up name, the Add button's enabled state or a message appears. Results
 * are checked in the app's in-memory CURRENT_USER account and by posting to the server's contact
 * endpoint directly. The tests cover a found ID, an unknown one, one already in the contacts, one
 * replaced mid-lookup and a reply arriving after the screen is left.
 */
package osi.crew.boocard.homeappactivities.otheractivities.idaddactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static osi.crew.boocard.TestServer.accountId;
import static osi.crew.boocard.TestServer.idleUntil;
import static osi.crew.boocard.TestServer.shows;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;

@RunWith(RobolectricTestRunner.class)
public class AddWithIdFragmentTest {

    /**
     * Shared password for every user these tests create and log in with.
     */
    private static final String PW = "secret1";

    /** A new user (who has already added contactIds) on "add with ID", opened from the home header. */
    private static MainActivity openAddWithId(String... contactIds) throws Exception {
        String email = TestServer.newEmail();
        String mine = accountId(TestServer.createUser(email, PW, "Ida Adder"));
        // Contacts are posted straight to the server before log-in, so the logged-in account
        // starts with them already added.
        for (String cid : contactIds) TestServer.post("/boocontact/contact-post", "_id", mine, "cid", cid);
        MainActivity main = TestServer.logIn(email, PW).get();
        main.findViewById(R.id.home_add_with_id_text_view).performClick();
        // The ID field exists only after the click's fragment is shown, so this waits up to 5000
        // ms for it instead of failing at once.
        assertTrue(idleUntil(() -> main.findViewById(R.id.id_edit_text) != null, 5000));
        return main;
    }

    private static boolean shown(MainActivity main, String prefix, int text) {
        // Searches the whole decor view, so the message counts wherever it appears in the window;
        // prefix holds the quoted name some messages begin with, or is empty.
        return shows(main.getWindow().getDecorView(), prefix + main.getString(text));
    }

    @Test
    public void typedIdShowsNameAndAddAddsContact() throws Exception {
        String otherId = accountId(TestServer.createUser(TestServer.newEmail(), PW, "Otto Other"));
        MainActivity main = openAddWithId();
        View add = main.findViewById(R.id.add_id_button);

        ((EditText) main.findViewById(R.id.id_edit_text)).setText(otherId.toLowerCase());
        assertTrue(idleUntil(add::isEnabled, 10000));
        assertEquals("Otto Other", ((TextView) main.findViewById(R.id.contact_name_textView)).getText().toString());
        add.performClick();
        assertTrue(idleUntil(() -> shown(main, "\"Otto Other\" ", R.string.successfully_added_str), 10000));
        // The new contact must appear in the signed-in account's own contact list, not only on the
        // server.
        assertTrue(MainActivity.CURRENT_USER.getCurrentAccount().getContacts().stream().map(Contact::getId).anyMatch(otherId::equals));
        assertEquals("neutral", TestServer.post("/boocontact/contact-post",   // already added on the server
                "_id", MainActivity.CURRENT_USER.getCurrentAccount().getId(), "cid", otherId).getString("responseCode"));
    }

    @Test
    public void unknownAndAlreadyAddedIdsShowTheirMessages() throws Exception {
        String otherId = accountId(TestServer.createUser(TestServer.newEmail(), PW, "Olga Old"));
        MainActivity main = openAddWithId(otherId);
        EditText id = main.findViewById(R.id.id_edit_text);
        View add = main.findViewById(R.id.add_id_button);

        // An ID the test expects no account to have.
        id.setText("ZZZZZZZZZ0");
        assertTrue(idleUntil(() -> shown(main, "", R.string.user_id_not_found_str), 10000));
        // An unknown ID leaves Add disabled.
        assertFalse(add.isEnabled());

        id.setText(otherId);
        assertTrue(idleUntil(add::isEnabled, 10000));
        add.performClick();
        // Olga was posted as a contact before log-in, so Add reports her as already on the list,
        // and the list keeps its single entry.
        assertTrue(idleUntil(() -> shown(main, "\"Olga Old\" ", R.string.already_on_contact_list_str), 10000));
        assertEquals(1, MainActivity.CURRENT_USER.getCurrentAccount().getContacts().size());
    }

    @Test
    public void anIdChangedWhileItsLookupRunsIsLookedUpItself() throws Exception {
        String firstId = accountId(TestServer.createUser(TestServer.newEmail(), PW, "Fay First"));
        String secondId = accountId(TestServer.createUser(TestServer.newEmail(), PW, "Sam Second"));
        MainActivity main = openAddWithId();
        EditText id = main.findViewById(R.id.id_edit_text);
        id.setText(firstId);
        id.setText(secondId);                                        // before the first reply
        TextView name = main.findViewById(R.id.contact_name_textView);
        // Only the second ID's name may end up shown; if the first lookup's reply landed last, the
        // field would read Fay First.
        assertTrue(idleUntil(() -> "Sam Second".contentEquals(name.getText()), 10000));
        assertTrue(main.findViewById(R.id.add_id_button).isEnabled());
    }

    @Test
    public void aReplyAfterLeavingTheScreenStillShowsItsMessage() throws Exception {
        MainActivity main = openAddWithId();
        ((EditText) main.findViewById(R.id.id_edit_text)).setText("ZZZZZZZZZ0");
        main.onBackPressed();                                       // leaves before the reply
        // Runs the pending pop now, so the fragment is really gone before the lookup's reply comes
        // back.
        main.getSupportFragmentManager().executePendingTransactions();
        // The not-found message must still reach the window after its fragment has left.
        assertTrue(idleUntil(() -> shown(main, "", R.string.user_id_not_found_str), 10000));
    }
}
