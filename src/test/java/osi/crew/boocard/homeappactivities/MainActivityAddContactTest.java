package osi.crew.boocard.homeappactivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static osi.crew.boocard.TestServer.accountId;
import static osi.crew.boocard.TestServer.idleUntil;
import static osi.crew.boocard.TestServer.shows;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.socket.client.Socket;
import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.fileorganization.CardReader;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;

/**
 * Contacts added from outside the app (NFC tag with an NDEF message, shared link, NFC card) and the notice the added
 * user gets. No NFC radio or other phone here: cards are Android's mock tag with IsoDep answered by ShadowCard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityAddContactTest.ShadowCard.class)
public class MainActivityAddContactTest {

    private static final String PW = "secret1";
    /** SELECT of AID F0 "BOOCARD", as CardReader sends it. */
    private static final byte[] SELECT = {0, (byte) 0xA4, 4, 0, 8, (byte) 0xF0, 'B', 'O', 'O', 'C', 'A', 'R', 'D', 0};

    /** The other phone's card: records the APDU, answers reply (null: the tag is gone). */
    @Implements(IsoDep.class)
    public static class ShadowCard extends ShadowIsoDep {
        static byte[] reply;
        static byte[] received;

        @Implementation
        @Override
        protected byte[] transceive(byte[] data) throws IOException {
            received = data;
            if (reply == null) throw new IOException("Tag was lost.");
            return reply;
        }
    }

    private static Tag tag(int... techs) {
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}), ClassParameter.from(int[].class, techs),
                ClassParameter.from(Bundle[].class, new Bundle[techs.length]), ClassParameter.from(long.class, 0L));
    }

    /** The card answers reply: its text, then the status word (90 00 = OK), one char a byte. */
    private static void card(String reply) {
        ShadowCard.reply = reply.getBytes(StandardCharsets.ISO_8859_1);
        ShadowCard.received = null;
    }

    private static String link(String id) {
        return RuntimeEnvironment.getApplication().getString(R.string.boocard_with_get_id_url) + id;
    }

    /** A tag as another phone writes it: the app's record and text/plain. */
    private static Intent ndefIntent(String text) {
        NdefMessage message = new NdefMessage(NdefRecord.createApplicationRecord("osi.crew.boocard"),
                NdefRecord.createMime("text/plain", text.getBytes(StandardCharsets.UTF_8)));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{message});
    }

    /** A new user logged in on a phone with NFC: the home screen. */
    private static ActivityController<MainActivity> home() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        String email = TestServer.newEmail();
        TestServer.createUser(email, PW, "Nina Reader");
        return TestServer.logIn(email, PW);
    }

    /**
     * A tag or link reaches such a phone while the app runs: as its manifest entry says, Android hands it to the
     * running MainActivity (single top) or starts a new one with it.
     */
    private static MainActivity startWith(Intent intent) throws Exception {
        ActivityController<MainActivity> running = home();
        if (running.get().getPackageManager().getActivityInfo(running.get().getComponentName(), 0).launchMode
                == ActivityInfo.LAUNCH_SINGLE_TOP) {
            return running.newIntent(intent).get();
        }
        // resumed, not yet drawn: Robolectric's first frame runs the fade of a message shown at launch to its end
        return Robolectric.buildActivity(MainActivity.class, intent).create().start().postCreate(null).resume().get();
    }

    /** A card held to the home screen arrives as ACTION_TAG_DISCOVERED (foreground dispatch). */
    private static MainActivity holdCard(Tag tag) throws Exception {
        return home().newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).get();
    }

    /** Message shown, contact on the server ("neutral"). Not the local list: such a launch also reloads the user at once. */
    private static void assertAdded(MainActivity main, String name, String id) throws Exception {
        assertTrue(idleUntil(() -> shows(main.getWindow().getDecorView(),
                "\"" + name + "\" " + main.getString(R.string.successfully_added_str)), 10000));
        assertEquals("neutral", TestServer.post("/boocontact/contact-post",
                "_id", MainActivity.CURRENT_USER.getCurrentAccount().getId(), "cid", id).getString("responseCode"));
    }

    @Test
    public void ndefMessageAndDeepLinkWithShareLinkAddContact() throws Exception {
        String tagId = accountId(TestServer.createUser(TestServer.newEmail(), PW, "Ned Tag"));
        assertAdded(startWith(ndefIntent(link(tagId))), "Ned Tag", tagId);
        String linkId = accountId(TestServer.createUser(TestServer.newEmail(), PW, "Lena Link"));
        assertAdded(startWith(new Intent(Intent.ACTION_VIEW, Uri.parse(link(linkId)))), "Lena Link", linkId);
    }

    @Test
    public void tagWithoutBooIdShowsMessage() throws Exception {
        MainActivity main = startWith(ndefIntent("hello tag"));
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.not_a_valid_tag_str)));
    }

    @Test
    public void addedUserGetsCardNoticeWithAddersName() throws Exception {
        String email = TestServer.newEmail();
        String mine = accountId(TestServer.createUser(email, PW, "Rita Realtime"));
        String adder = accountId(TestServer.createUser(TestServer.newEmail(), PW, "Adam Adder"));
        MainActivity main = TestServer.logIn(email, PW).get();
        Socket socket = ReflectionHelpers.getField(main, "mSocket");
        assertTrue(idleUntil(socket::connected, 10000));

        TestServer.post("/boocontact/contact-post", "_id", adder, "cid", mine);   // added on another phone
        assertTrue(idleUntil(() -> shows(main.getWindow().getDecorView(),
                main.getString(R.string.user_get_your_card_notification_str) + " Adam Adder"), 10000));
    }

    @Test
    public void cardHeldToPhoneAddsContact() throws Exception {
        String otherId = accountId(TestServer.createUser(TestServer.newEmail(), PW, "Cora Card"));
        card(otherId + "END\u0090\u0000");
        MainActivity main = holdCard(tag(TagTechnology.NFC_A, TagTechnology.ISO_DEP));
        assertArrayEquals(SELECT, ShadowCard.received);
        assertTrue(idleUntil(() -> shows(main.getWindow().getDecorView(),
                "\"Cora Card\" " + main.getString(R.string.successfully_added_str)), 10000));
        assertTrue(MainActivity.CURRENT_USER.getCurrentAccount().getContacts().stream().map(Contact::getId).anyMatch(otherId::equals));
    }

    @Test
    public void onlyAnIsoDepCardAnsweringOkWithABooIdIsAdded() throws Exception {
        List<String> read = new ArrayList<>();
        CardReader reader = new CardReader(read::add);
        card("ABCDE12345\u0090\u0000");
        reader.onTagDiscovered(tag(TagTechnology.NFC_A));   // no ISO-DEP: nothing is sent
        assertNull(ShadowCard.received);
        card("ABCDE12345\u006A\u0082");                       // the card has no such application
        reader.onTagDiscovered(tag(TagTechnology.ISO_DEP));
        ShadowCard.reply = null;                             // the tag left before answering
        reader.onTagDiscovered(tag(TagTechnology.ISO_DEP));
        card("ABCDE12345\u0090\u0000");
        reader.onTagDiscovered(tag(TagTechnology.ISO_DEP));
        assertEquals(List.of("ABCDE12345"), read);

        card("ABC123END\u0090\u0000");
        MainActivity main = holdCard(tag(TagTechnology.ISO_DEP));
        assertTrue(shows(main.getWindow().getDecorView(), "ABC123 " + main.getString(R.string.is_not_a_boo_id_str)));
    }

    @Test
    public void aLaunchTagIsAddedOnceThoughTheAppResumesAgain() throws Exception {
        String tagId = accountId(TestServer.createUser(TestServer.newEmail(), PW, "Tom Tag"));
        home();
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, ndefIntent(link(tagId)))
                .create().start().postCreate(null).resume();
        assertAdded(launched.get(), "Tom Tag", tagId);
        List<String> shown = TestServer.messages(launched.get());
        launched.pause().resume();                                   // e.g. the screen turned off and on
        TestServer.idleFor(1000);
        assertFalse(shown.contains("\"Tom Tag\" " + launched.get().getString(R.string.already_on_contact_list_str)));
    }
}
