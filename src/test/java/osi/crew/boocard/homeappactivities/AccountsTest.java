package osi.crew.boocard.homeappactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static osi.crew.boocard.homeappactivities.MainActivity.CURRENT_USER;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.fileorganization.FileOrganizer;
import osi.crew.boocard.homeappactivities.profileactivities.ProfilesContainerFragment;

/** The accounts sheet (long press on the profile tab): listing, switching, adding accounts; the subscription. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private static final String PW = "secret1";
    /**
     * These are set by twoAccounts or by the test itself; serverAccounts logs in with email and
     * PW, so it must run after them.
     */
    private String email, uid, acc0, acc1;

    @Test
    public void sheetListsAccountsWithCompanyFollowersAndTick() throws Exception {
        // Account 0 has no company and one follower (Bob added it), and account 1 is "Beta Ltd".
        // The current account is the first, so only row 0 shows the tick.
        MainActivity main = twoAccounts();
        ListView list = openSheet(main);
        assertEquals(2, list.getCount());
        assertEquals(main.getString(R.string.anonymous_company_str), text(list.getChildAt(0), R.id.name_bottom_sheet));
        assertEquals("Beta Ltd", text(list.getChildAt(1), R.id.name_bottom_sheet));
        assertEquals("1 followers", text(list.getChildAt(0), R.id.follower_count_bottom_sheet));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.is_current_tick_image_view).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.is_current_tick_image_view).getVisibility());

        // Counts are shortened, never rounded.
        int[] counts = {999, 1234, 12345, 123456, 1234567};
        String[] shown = {"999 followers", "1.234 followers", "12.3 K followers", "123 K followers", "1.2 M followers"};
        for (int i = 0; i < counts.length; i++) {
            CURRENT_USER.getCurrentAccount().setFollowerCount(counts[i]);
            // getView is given row 0 as the view to reuse, so the adapter rebinds the shown row
            // with the new count without waiting for a layout pass. The counts cross each size
            // step: 1234 keeps all its digits as "1.234", while 12345 becomes "12.3 K".
            View row = list.getAdapter().getView(0, list.getChildAt(0), list);
            assertEquals(shown[i], text(row, R.id.follower_count_bottom_sheet));
        }
    }

    @Test
    public void switchPastFirstAccountNeedsSubscriptionAndPagesFollow() throws Exception {
        MainActivity main = twoAccounts();
        List<String> messages = TestServer.messages(main);
        // The count already includes the purchase check at start, so the click is judged against
        // the count just before it.
        int asked = storeAsked();
        // While unsubscribed, picking the second account must leave account 0 active, show the
        // resubscription message and query the store once.
        openSheet(main).getChildAt(1).performClick();
        TestServer.idleFor(200);
        assertEquals(0, CURRENT_USER.getActiveAccount());
        assertTrue(messages.contains(main.getString(R.string.need_resubscription_inform_str)));
        assertEquals(asked + 1, storeAsked());
        assertFalse(main.isSubscribed());

        // With the flag set directly, the same click switches accounts: the card, the shown id and
        // the contacts list now belong to acc1, whose contact is Bob.
        main.setSubscribed(true);
        openSheet(main).getChildAt(1).performClick();
        TestServer.idleFor(300);
        assertEquals(acc1, CURRENT_USER.getCurrentAccount().getId());
        assertEquals("Beta Ltd", text(main, R.id.card_name));
        assertEquals(acc1, text(main, R.id.my_id_tv));
        assertTrue(TestServer.shows(main.findViewById(R.id.contacts_expandable_list_view), "Bob Contact"));
        // Opening the profile tab checks that the profile page follows the switch too.
        main.findViewById(R.id.nav_my_profile_layout).performClick();
        TestServer.idleFor(300);
        assertEquals("Beta Ltd", text(main, R.id.c_profile_firmName_edit_text));

        // The first account is always open.
        main.setSubscribed(false);
        openSheet(main).getChildAt(0).performClick();
        TestServer.idleFor(300);
        assertEquals(acc0, CURRENT_USER.getCurrentAccount().getId());
        // Account 0 was never given a company, so its firm name field is empty.
        assertEquals("", text(main, R.id.c_profile_firmName_edit_text));
    }

    @Test
    public void addAccountUnsubscribedStartsPurchaseAndStaysUnpaid() throws Exception {
        MainActivity main = twoAccounts();
        assertEquals(1, storeAsked()); // the purchase check at start: no Play Store here, so no purchase
        List<String> messages = TestServer.messages(main);
        // Adding while unsubscribed closes the sheet, leaving no "Accounts" fragment, and creates
        // nothing: the server still holds only the two accounts twoAccounts made.
        sheetView(main, R.id.rl_addNewAccount).performClick();
        TestServer.idleFor(300);
        assertTrue(messages.contains(main.getString(R.string.inform_the_user_subscription_required)));
        assertEquals(2, storeAsked());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Accounts"));
        assertFalse(main.isSubscribed());
        assertEquals(2, serverAccounts().length());
    }

    @Test
    public void addAccountSubscribedCreatesItAndHidesAddRowAtFive() throws Exception {
        // The two extra "create" calls give four accounts before the click, so the added one is
        // the fifth, the count at which the test expects the add row to be hidden.
        MainActivity main = twoAccounts("create", "create");
        main.setSubscribed(true);
        List<String> messages = TestServer.messages(main);
        View addRow = sheetView(main, R.id.rl_addNewAccount);
        assertEquals(View.VISIBLE, addRow.getVisibility());
        addRow.performClick();
        // The account is created on the server and reaches CURRENT_USER through a reply from
        // another thread, so the looper runs until five accounts are listed, for at most 5 s.
        assertTrue(TestServer.idleUntil(() -> CURRENT_USER.getAccounts().size() == 5, 5000));
        TestServer.idleFor(300);
        String added = CURRENT_USER.getCurrentAccount().getId();
        // The new id must be ten capitals or digits and must equal the server's fifth account, at
        // index 4.
        assertTrue(added.matches("[A-Z0-9]{10}"));
        assertEquals(added, serverAccounts().getJSONObject(4).getString("_id"));
        assertTrue(messages.contains(main.getString(R.string.account_created_successfully_str)));
        assertTrue(main.getSelected() instanceof ProfilesContainerFragment);
        assertEquals(main.getString(R.string.anonymous_company_str), text(main, R.id.c_profile_firmName_edit_text));
        // sheetView long-presses again, so the row is read from a freshly opened sheet.
        assertEquals(View.GONE, sheetView(main, R.id.rl_addNewAccount).getVisibility());
    }

    @Test
    public void closingWithAnAccountWithoutCompanySavesItAsDefault() throws Exception {
        email = TestServer.newEmail();
        TestServer.createUser(email, PW, "Ann");
        ActivityController<MainActivity> controller = TestServer.logIn(email, PW);
        CURRENT_USER.getCurrentAccount().setCompany(null);           // an account sent without company data
        // The test expects that closing the activity writes the credentials file read below,
        // naming the company-less account as default with an empty name.
        controller.pause().stop().destroy();
        JSONObject saved = FileOrganizer.readJsonObject(controller.get().getFilesDir() + "/"
                + controller.get().getString(R.string.app_user_credentials_info_file_name));
        assertEquals(CURRENT_USER.getCurrentAccount().getId(), saved.getString("defAcc"));
        assertEquals("", saved.getString("defAccName"));
    }

    /** Logs in Ann: account 1 followed by Bob, account 2 "Beta Ltd" with Bob as contact, plus one per "create". */
    private MainActivity twoAccounts(String... more) throws Exception {
        TestServer.ensureRunning();
        email = TestServer.newEmail();
        JSONObject ann = TestServer.createUser(email, PW, "Ann");
        uid = ann.getString("_id");
        acc0 = TestServer.accountId(ann);
        // account-post with control "create" answers with the new account's id under "response".
        acc1 = TestServer.post("/boocard/account-post", "_id", uid, "control", "create").getString("response");
        // Control "c" with accId sets that account's company name.
        TestServer.post("/boocard/account-post", "_id", uid, "control", "c", "accId", acc1, "companyName", "Beta Ltd");
        String bob = TestServer.accountId(TestServer.createUser(TestServer.newEmail(), PW, "Bob Contact"));
        // acc1 adds Bob as a contact; on the next line Bob adds acc0, which gives acc0 its one
        // follower.
        TestServer.post("/boocontact/contact-post", "_id", acc1, "cid", bob);
        TestServer.post("/boocontact/contact-post", "_id", bob, "cid", acc0);
        // Each extra control value, such as "create", is sent as one more account-post for Ann.
        for (String control : more) TestServer.post("/boocard/account-post", "_id", uid, "control", control);
        return TestServer.logIn(email, PW).get();
    }

    /**
     * Reads the accounts as the server holds them by logging in over HTTP again, independent of
     * the app's CURRENT_USER.
     */
    private JSONArray serverAccounts() throws Exception {
        return TestServer.post("/boocard/boouser-login", "email", email, "password", PW).getJSONObject("allData").getJSONArray("accounts");
    }

    private static ListView openSheet(MainActivity main) throws Exception {
        return (ListView) sheetView(main, R.id.listview_bottom_sheet);
    }

    /**
     * Each call long-presses the profile tab and idles 200 ms so that the sheet fragment is
     * attached. If no fragment tagged "Accounts" exists, the lookup throws a NullPointerException.
     */
    private static View sheetView(MainActivity main, int id) throws Exception {
        main.findViewById(R.id.nav_my_profile_layout).performLongClick();
        TestServer.idleFor(200);
        return main.getSupportFragmentManager().findFragmentByTag("Accounts").getView().findViewById(id);
    }

    /**
     * Reads a TextView's text under a given root such as a sheet row; the overload below searches
     * the whole activity.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Times the app asked the store and heard billing is unavailable (no Play Store here). */
    private static int storeAsked() {
        // Only log lines under this tag whose message starts with the given prefix count, so other
        // billing results are ignored.
        return (int) ShadowLog.getLogsForTag("BooBillingClient.class").stream()
                .filter(log -> log.msg.startsWith("onBillingSetupFinished: 3 ")).count();
    }
}
