/*
 * Drives the contacts page of MainActivity and the contact details screen against TestServer,
 * creating users, company and bank fields, contacts and images through its HTTP posts before
 * logging in. The helpers log in as a fresh user who already has the given accounts as contacts,
 * then read the expandable list's groups and the fast-scroll letter column back as compact
 * strings, so a whole list state is checked in one assertion. A row tap yields the request
 * MainActivity started, and its intent is replayed into ContactBooDetailsActivity or
 * FullScreenImageActivity built directly by Robolectric. Where the details screen ends with a
 * result, that result is handed back to MainActivity to check the emptied list.
 */
package osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;

/** Contacts page, contact details, deleting a contact and the full-screen image. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestServer.FdImageDecoder.class)
public class ContactsTest {
    /**
     * Every user created here gets this password, so logging in, deleting an account and
     * re-reading the login reply can all reuse it.
     */
    private static final String PW = "secret12";
    private MainActivity main;

    private static JSONObject user(String name) throws Exception {
        // Starting the server here lets any helper be the first call of a test.
        TestServer.ensureRunning();
        return TestServer.createUser(TestServer.newEmail(), PW, name);
    }

    /** A user "Bob" whose account has the given company fields (by default a company name only). */
    private static JSONObject bob(String... company) throws Exception {
        JSONObject bob = user("Bob");
        // Fields are alternating key and value strings posted with control "c"; with none given,
        // only the company-name pair is posted.
        accountPost(bob, "c", company.length > 0 ? company : new String[]{"companyName", "Zeta Corp"});
        return bob;
    }

    private static void accountPost(JSONObject user, String control, String... fields) throws Exception {
        // Stream.concat keeps the fixed _id, control and accId pairs ahead of the caller's pairs,
        // and toArray turns the whole list into the varargs array that post takes.
        TestServer.post("/boocard/account-post", Stream.concat(Stream.of("_id", user.getString("_id"), "control", control,
                "accId", acc(user)), Stream.of(fields)).toArray(String[]::new));
    }

    private static String acc(JSONObject user) throws Exception {
        // The account id, unlike the user's "_id", is what is posted as a contact "cid", names the
        // image file and is passed to onAccountReceived.
        return TestServer.accountId(user);
    }

    /** Logs in as a new user who has the given users as contacts and opens the contacts page. */
    private JSONObject openContactsWith(JSONObject... contacts) throws Exception {
        String email = TestServer.newEmail();
        JSONObject me = TestServer.createUser(email, PW, "Me");
        // Each given account is posted as a contact of the new user's account before logging in,
        // so the contacts are known when the page first opens.
        for (JSONObject c : contacts) TestServer.post("/boocontact/contact-post", "_id", acc(me), "cid", acc(c));
        main = TestServer.logIn(email, PW).get();
        main.findViewById(R.id.rb_bottom_nav_contact).performClick();
        // The wait requires both the list view and its adapter, so groups() and list() never meet
        // a null adapter afterwards.
        assertTrue(TestServer.idleUntil(() -> main.findViewById(R.id.contacts_expandable_list_view) != null
                && list().getExpandableListAdapter() != null, 5000));
        return me;
    }

    private ExpandableListView list() {
        return main.findViewById(R.id.contacts_expandable_list_view);
    }

    private String groups() {
        ExpandableListAdapter a = list().getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < a.getGroupCount(); g++) {
            // Each group is written as " header:" followed by every child's name and a comma; a
            // contact with an empty name in group "#" therefore still gives "#:,", and the leading
            // space is trimmed at the end.
            sb.append(' ').append(a.getGroup(g)).append(':');
            for (int c = 0; c < a.getChildrenCount(g); c++) sb.append(((Contact) a.getChild(g, c)).getName()).append(',');
        }
        return sb.toString().trim();
    }

    private String column() {
        ViewGroup letters = main.findViewById(R.id.fast_scroll_text_views_container);
        StringBuilder column = new StringBuilder();
        // Letter views are read in child order, e.g. "#ABCD" for groups #, A, B, C and D.
        for (int i = 0; i < letters.getChildCount(); i++) column.append(((TextView) letters.getChildAt(i)).getText());
        return column.toString();
    }

    /** Taps the row showing name and returns the started request. */
    private IntentForResult openRow(String name) {
        // Only rows currently laid out are children of the list, so the named row must be on
        // screen; every matching visible row is clicked.
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView tv = list().getChildAt(i).findViewById(R.id.contact_boo_name);
            if (tv != null && name.contentEquals(tv.getText())) list().getChildAt(i).performClick();
        }
        // The details screen must have been started for a result with RQ_CONTACT_DETAILS, which
        // returnToEmptyList later relies on.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.RQ_CONTACT_DETAILS, started.requestCode);
        return started;
    }

    private static ContactBooDetailsActivity details(Intent intent) throws Exception {
        ContactBooDetailsActivity d = Robolectric.buildActivity(ContactBooDetailsActivity.class, intent).setup().get();
        // The wait ends once the screen is finishing or shows the firm container, but its outcome
        // is not asserted, so each caller checks which of the two happened.
        TestServer.idleUntil(() -> d.isFinishing() || shown(d, R.id.contact_firm_edit_text_container), 8000);
        return d;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        // INVISIBLE and GONE both count as not shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Hands the details screen's result back to MainActivity: its message shows and the emptied list gives way. */
    private void returnToEmptyList(IntentForResult started, Activity details, int message) {
        // The details screen's result code is delivered for the original request with no data
        // intent, as the returning activity would.
        shadowOf(main).receiveResult(started.intent, shadowOf(details).getResultCode(), null);
        assertTrue(TestServer.shows(main.findViewById(R.id.MAIN_ACTIVITY_RELATIVE_LAYOUT), main.getString(message)));
        assertTrue(shown(main, R.id.show_when_no_contact_ll));
    }

    /** Whether d shows the contact's uploaded 48x36 image (the placeholders are 192x192). */
    private static boolean uploaded(Drawable d) {
        // Both sides are compared, so a 192x192 placeholder can never pass.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 48
                && ((BitmapDrawable) d).getBitmap().getHeight() == 36;
    }

    /** Uploads a 48x36 JPEG as the account's profile image, as the app's upload does. */
    private static void uploadImage(String accId) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 48x36 RGB image is encoded as JPEG in memory, giving the size that uploaded()
        // looks for.
        ImageIO.write(new BufferedImage(48, 36, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.URL + "/booimage/booimage-post").openConnection();
        c.setDoOutput(true);
        // The multipart body is written by hand: one part named "upload" whose file name is the
        // account id plus ".jpeg", headers ended by a blank line, and a closing boundary with a
        // trailing "--".
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"" + accId + ".jpeg\"\r\n\r\n").getBytes());
            out.write(jpeg.toByteArray());
            out.write("\r\n--XyZ--\r\n".getBytes());
        }
        // Reading the response code completes the request; anything but 200 fails the test.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void contactsPageGroupsSortsSearchesAndJumps() throws Exception {
        // The empty name and the lower-case "anna" check where unusual names are grouped and
        // sorted.
        openContactsWith(user("Dora"), bob(), user("anna"), user(""), user("Carl"), user("Alice"));
        // The empty name lands in "#", "anna" joins "Alice" under A regardless of case, and each
        // group's contacts are in alphabetical order.
        assertEquals("#:, A:Alice,anna, B:Bob, C:Carl, D:Dora,", groups());
        ViewGroup letters = main.findViewById(R.id.fast_scroll_text_views_container);
        assertEquals("#ABCD", column());
        assertFalse(shown(main, R.id.show_when_no_contact_ll));

        // Letter 1 is "A": its tap must scroll group 1's header to the top, its flat position
        // found from the packed group position; letter 0 ("#") scrolls back to position 0.
        letters.getChildAt(1).performClick();
        TestServer.idleFor(100);
        assertEquals(list().getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), list().getFirstVisiblePosition());
        letters.getChildAt(0).performClick();
        TestServer.idleFor(100);
        assertEquals(0, list().getFirstVisiblePosition());

        EditText search = main.findViewById(R.id.search_edit_text);
        // "zET" finds Bob only through his company "Zeta Corp", while "orp" finds nothing although
        // "Corp" contains it, so the expected lists show matching at the start only and ignoring
        // case; clearing the text restores every group.
        String[] typed = {"zET", "An", "orp", ""};
        String[] found = {"B:Bob,", "A:anna,", "", "#:, A:Alice,anna, B:Bob, C:Carl, D:Dora,"};
        String[] columns = {"B", "A", "", "#ABCD"}; // one letter per group shown, so each selects its own
        for (int i = 0; i < typed.length; i++) {
            search.setText(typed[i]);
            assertEquals(found[i], groups());
            assertEquals(columns[i], column());
        }

        // A newly received account is added while the page is open and, with no search active,
        // gets its own group E at the end.
        main.onAccountReceived(acc(user("Emre")));    // a card read while the page is open opens a new letter
        assertTrue(TestServer.idleUntil(() -> groups().endsWith(" E:Emre,"), 5000));
        search.setText("bo");
        // With "bo" in the search box, Bora joins Bob in B, and the next expectation also shows
        // Dylan in D although "bo" does not match that name.
        main.onAccountReceived(acc(user("Bora")));    // added while the search shows B only
        assertTrue(TestServer.idleUntil(() -> groups().equals("B:Bob,Bora,"), 5000));
        main.onAccountReceived(acc(user("Dylan")));
        assertTrue(TestServer.idleUntil(() -> groups().equals("B:Bob,Bora, D:Dylan,"), 5000));
        search.setText("");
        // Clearing the search shows every contact, the three new ones sorted into their groups.
        assertEquals("#:, A:Alice,anna, B:Bob,Bora, C:Carl, D:Dora,Dylan, E:Emre,", groups());
    }

    @Test
    public void addToContactsBeforeTheContactHasComeDoesNothing() throws Exception {
        JSONObject bob = bob();
        openContactsWith(bob);
        // After the freeze the details screen gets no account data, so it shows the deactivated
        // message instead of the firm container that details() waits for.
        TestServer.post("/boocard/boouser-freeze", "_id", bob.getString("_id")); // its data is then never sent
        ContactBooDetailsActivity d = Robolectric.buildActivity(ContactBooDetailsActivity.class, openRow("Bob").intent).setup().get();
        assertTrue(TestServer.idleUntil(() -> TestServer.shows(d.findViewById(R.id.CONTACT_RELATIVE_LAYOUT),
                d.getString(R.string.deactivated_account_get_str)), 8000));
        // Earlier started intents are cleared so that a null next intent can only mean the tap
        // started nothing.
        shadowOf(d).clearNextStartedActivities();
        d.findViewById(R.id.contact_add_to_contacts_text_view).performClick();
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void detailsShowFilledFieldsCopyThemAndStartIntents() throws Exception {
        // Every company field is filled, and control "b" adds only the first bank name and IBAN
        // pair.
        JSONObject bob = bob("companyName", "Zeta Corp", "companyGsmCountryCode", "+90", "companyGsm", "5321112233",
                "companyEmail", "bob@zeta.com", "companyWebSite", "zeta.com", "companyAddress", "Main St 1");
        accountPost(bob, "b", "name1", "ZBank", "iban1", "TR12");
        openContactsWith(bob);
        ContactBooDetailsActivity d = details(openRow("Bob").intent);

        assertEquals("Bob Zeta Corp Main St 1 TR12", text(d, R.id.user_name) + " " + text(d, R.id.contact_firm_edit_text)
                + " " + text(d, R.id.contact_address_edit_text) + " " + text(d, R.id.contact_iban_edit_text));
        for (int id : new int[]{R.id.contact_gsm_edit_text_container, R.id.contact_email_edit_text_container,
                R.id.contact_webSite_edit_text_container, R.id.contact_bank_edit_text_container}) assertTrue(shown(d, id));
        // Only the first bank pair was posted, so both second-pair containers must stay hidden.
        assertFalse(shown(d, R.id.contact_bank2_edit_text_container) || shown(d, R.id.contact_iban2_edit_text_container));

        ClipboardManager clipboard = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
        // A long click copies the field's text; for the phone the copy joins country code and
        // number, "+90" + "5321112233" giving "+905321112233".
        d.findViewById(R.id.contact_email_edit_text).performLongClick();
        assertEquals("bob@zeta.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(TestServer.shows(d.findViewById(R.id.CONTACT_RELATIVE_LAYOUT), "E-mail copied."));
        d.findViewById(R.id.contact_gsm_edit_text).performLongClick();
        assertEquals("+905321112233", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        int[] views = {R.id.callPhoneContainer, R.id.sendSMSContainer, R.id.sendWhatsappContainer,
                R.id.contact_webSite_edit_text_container, R.id.contact_add_to_contacts_text_view};
        StringBuilder started = new StringBuilder();
        Intent insert = null;
        for (int view : views) {
            d.findViewById(view).performClick();
            // getNextStartedActivity consumes each intent, so every tap is read in order; the last
            // one, the contact insert, stays in insert for its extras.
            insert = shadowOf(d).getNextStartedActivity();
            started.append(insert.getAction().replace("android.intent.action.", "")).append(' ').append(insert.getDataString()).append(' ');
        }
        assertEquals("DIAL tel:+905321112233 SENDTO smsto:+905321112233 VIEW https://api.whatsapp.com/send?phone=+905321112233 "
                + "VIEW http://zeta.com INSERT null", started.toString().trim());
        // The insert's phone extra holds the number without its country code.
        assertEquals("Bob 5321112233 bob@zeta.com Zeta Corp", insert.getStringExtra("name") + " " + insert.getStringExtra("phone")
                + " " + insert.getStringExtra("email") + " " + insert.getStringExtra("company"));
        d.findViewById(R.id.sendEmailContainer).performClick();
        // The e-mail tap starts an intent that wraps the mail intent in EXTRA_INTENT, and the
        // recipient is the first entry of EXTRA_EMAIL.
        Intent email = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bob@zeta.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void cachedCopyIsShownOnlyWhenItsUpdateVersionMatches() throws Exception {
        JSONObject bob = bob("companyName", "Old Ltd");
        openContactsWith(bob);
        Intent open = openRow("Bob").intent;
        // The first open shows the server's company name; the second, after the server changed it,
        // still shows the old name because the intent is unchanged.
        assertEquals("Old Ltd", text(details(open), R.id.contact_firm_edit_text));

        accountPost(bob, "c", "companyName", "New Ltd");
        assertEquals("Old Ltd", text(details(open), R.id.contact_firm_edit_text));
        // getIntExtra gives 0 when "oldVersion" is absent; raising it by one makes the next open
        // show the server's new value.
        open.putExtra("oldVersion", open.getIntExtra("oldVersion", 0) + 1);
        assertEquals("New Ltd", text(details(open), R.id.contact_firm_edit_text));
    }

    @Test
    public void contactWhoseAccountIsGoneIsDropped() throws Exception {
        JSONObject bob = bob();
        openContactsWith(bob);
        // With the account deleted, opening its details must finish the screen at once with
        // DELETE_REMOVED_ACCOUNT and drop the contact from the logged-in user's current account.
        TestServer.post("/boocard/boouser-delete", "_id", bob.getString("_id"), "password", PW);
        IntentForResult started = openRow("Bob");
        ContactBooDetailsActivity d = details(started.intent);
        assertTrue(d.isFinishing());
        assertEquals(ContactBooDetailsActivity.DELETE_REMOVED_ACCOUNT, shadowOf(d).getResultCode());
        assertTrue(MainActivity.CURRENT_USER.getCurrentAccount().getContacts().isEmpty());
        returnToEmptyList(started, d, R.string.removed_account_deleted_str);
    }

    @Test
    public void deleteContactAsksThenRemovesItOnTheServerAndFromTheList() throws Exception {
        JSONObject me = openContactsWith(bob());
        IntentForResult started = openRow("Bob");
        ContactBooDetailsActivity d = details(started.intent);
        d.findViewById(R.id.contact_delete_text_view).performClick();
        // getRootView lets the whole dialog be searched for the question text, not only the prompt
        // view.
        View prompt = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.prompt_ask_text_view).getRootView();
        assertTrue(TestServer.shows(prompt, d.getString(R.string.sure_to_delete_contact_str)));
        prompt.findViewById(R.id.tv_negative_button).performClick();
        // Cancelling must close the dialog and leave the contact in place, so the second tap below
        // can still delete it.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        d.findViewById(R.id.contact_delete_text_view).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_positive_button).performClick();
        assertTrue(TestServer.idleUntil(d::isFinishing, 8000));
        assertEquals(ContactBooDetailsActivity.DELETE_CONTACT, shadowOf(d).getResultCode());
        assertTrue(MainActivity.CURRENT_USER.getCurrentAccount().getContacts().isEmpty());
        // A fresh login reply must also hold no contacts for the first account, proving the
        // removal reached the server.
        assertEquals(0, TestServer.post("/boocard/boouser-login", "email", me.getString("email"), "password", PW)
                .getJSONObject("allData").getJSONArray("accounts").getJSONObject(0).getJSONArray("contacts").length());
        returnToEmptyList(started, d, R.string.contact_deleted_successfully_str);
    }

    @Test
    public void fullScreenImageShowsTheCachedImageOrDownloadsAndCachesIt() throws Exception {
        JSONObject bob = bob();
        uploadImage(acc(bob));
        openContactsWith(bob);
        ContactBooDetailsActivity d = details(openRow("Bob").intent);
        File cache = new File(d.getFilesDir(), acc(bob) + ".jpeg");
        assertTrue(TestServer.idleUntil(() -> uploaded(((ImageView) d.findViewById(R.id.profile_image)).getDrawable()), 8000));
        // The loop ends only when the cache file's modification time is unchanged across a 700 ms
        // idle, so no save is still running when the file is deleted below.
        for (long saved = -1; saved != cache.lastModified(); TestServer.idleFor(700)) saved = cache.lastModified(); // saves done
        d.findViewById(R.id.profile_image).performClick();
        Intent full = shadowOf(d).getNextStartedActivity();
        // With the cache file gone, the full-screen screen must download the image and write the
        // cache again.
        assertTrue(cache.delete());
        ImageView image = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get().findViewById(R.id.iv_fullScreen);
        assertTrue(TestServer.idleUntil(() -> uploaded(image.getDrawable()) && cache.length() > 0, 8000));

        uploadImage(acc(bob)); // the server drops the old image: only the cached copy can show it now
        // The same intent opened again must show the 48x36 image from the cache, since the server
        // now holds a replacement.
        FullScreenImageActivity cached = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
        TestServer.idleFor(300);
        assertTrue(uploaded(((ImageView) cached.findViewById(R.id.iv_fullScreen)).getDrawable()));
        cached.findViewById(R.id.full_screen_close_icon).performClick();
        assertTrue(cached.isFinishing());
        // Closing finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(cached).getResultCode());
    }
}
